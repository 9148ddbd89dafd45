/*
 * Retrofit interface that maps each server operation to an HTTP call. Every method returns an
 * unexecuted Call, which must be executed or enqueued before the request is sent. Call<Void> marks
 * operations whose response body is not read. Each path starts with "/", so Retrofit resolves it
 * against the root of the base URL's host, and any path in the base URL is dropped. @Query values
 * are appended to the URL as query parameters, while @Body objects are serialized by the client's
 * configured converter.
 */
package ba.euroexpress.kutak.client.api;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroepxress.bizarre.api.model.common.PasswordResetRequest;
import ba.euroepxress.bizarre.api.model.common.TableStatistic;
import ba.euroepxress.bizarre.api.model.requests.ConfirmationRequest;
import ba.euroexpress.kutak.client.model.menu.Menu;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.client.model.reservation.Building;
import ba.euroexpress.kutak.client.model.reservation.Cart;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.ReservationCheckResult;
import ba.euroexpress.kutak.client.model.reservation.Table;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.model.server.BatteryStatus;
import ba.euroexpress.kutak.client.model.server.TokenResponse;
import ba.euroexpress.kutak.client.model.server.User;
import ba.euroexpress.kutak.client.model.server.UsernamePasswordCredentials;
import ba.euroexpress.kutak.client.model.server.waiters.WaiterTicket;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface Endpoints {
    @POST("/api/v1/pub/user_register")
    public Call<Void> registerUser(@Body User request);

    @POST("/auth/confirm")
    public Call<Void> confirmUser(@Body ConfirmationRequest request);

    /**
     * Sends no body or parameters; the request identifies nothing on its own.
     */
    @POST("/api/v1/resend_confirmation")
    public Call<Void> resendConfirmation();

    /**
     * The token travels in the URL query string rather than in a body.
     */
    @GET("/api/v1/pub/news_subscribe")
    public Call<Void> subscribeToNews(@Query("token") String token);

    @GET("/api/v1/user_details")
    public Call<User> getUserDetails();

    @GET("/api/v1/waiter_tickets")
    public Call<List<WaiterTicket>> getMyTickets();

    /**
     * The ticket id is passed as the "ticket" query parameter of a GET request.
     */
    @GET("/api/v1/waiter_resolve")
    public Call<Void> resolveTicket(@Query("ticket") String ticketId);

    @POST("/api/v1/user_save")
    public Call<Void> saveUser(@Body User user);

    @GET("/api/v1/pub/get_menu")
    public Call<Menu> getMenu();

    @GET("/api/v1/pub/article_all")
    public Call<List<NewsArticle>> getAllNewsArticles();

    @GET("/api/v1/pub/article_get")
    public Call<NewsArticle> getNewsArticle(@Query("id") String id);

    @GET("/api/v1/pub/offers_get")
    public Call<List<SpecialOffer>> getSpecialOffers();

    @GET("/api/v2/pub/building_get")
    public Call<List<Building>> getBuilding();

    @POST("/auth/login")
    public Call<TokenResponse> login(@Body UsernamePasswordCredentials credentials);

    @GET("/api/v2/tables_get")
    public Call<List<Table>> getTables();

    @POST("/api/reservations/events/save")
    public Call<Void> saveEvent(@Body Event event);

    @POST("/api/reservations/events/confirm")
    public Call<Void> confirmEvent(@Body Event event);

    /**
     * The day is sent as a plain number in the "day" query parameter.
     */
    @GET("/api/reservations/events/day")
    public Call<List<Event>> getEventsForDay(@Query("day") long day);

    @GET("/api/reservations/events/stats")
    public Call<List<TableStatistic>> getStatsForDay(@Query("day") long day);

    @POST("/auth/reset")
    public Call<Void> resetPassword(@Body PasswordResetRequest request);

    @POST("/api/v1/check_overlap")
    public Call<ReservationCheckResult> checkReservationOverlap(@Body Reservation reservation);

    @POST("/api/v1/reservation_place")
    public Call<Void> placeReservation(@Body Reservation reservation);

    @POST("/api/v1/reservation_cancel")
    public Call<Void> cancelReservation(@Body Reservation reservation);

    @POST("/api/v1/reservation_cart_place")
    public Call<Void> placeCart(@Body Cart cart);

    /**
     * The argument is named tableNumber, but it is sent under the query key "tableId", unlike the
     * "table" key used by the table methods below.
     */
    @GET("/api/v1/my_reservations")
    public Call<List<Reservation>> getMyReservations(@Query("tableId") String tableNumber);

    @POST("/api/v1/logout")
    public Call<Void> logout();

    /**
     * Returns the created Reservation for the table given as the "table" query parameter.
     */
    @GET("/api/v1/walkin")
    public Call<Reservation> walkin(@Query("table") String tableNumber);

    @GET("/api/v1/reservation_create")
    public Call<Reservation> createReservation(@Query("table") String tableNumber);

    @GET("/api/v1/get_active_reservation")
    public Call<Reservation> getActiveReservation(@Query("table") String tableNumber);

    /**
     * Looks up a Table by the token in the query string; the response body is a single Table, not
     * a list.
     */
    @GET("/api/v1/table_find")
    public Call<Table> findTableByToken(@Query("token") String token);

    @GET("/api/v1/call_waiter")
    public Call<Void> callWaiter(@Query("table") String tableNumber);

    @POST("/api/v1/battery_save")
    public Call<Void> saveBatteryStatus(@Body BatteryStatus batteryStatus);

    /**
     * Both the reservation uuid and the table are sent as query parameters on a GET request.
     */
    @GET("/api/v1/reservation_validate")
    public Call<Void> confirmReservation(@Query("uuid") String uuid, @Query("table") String table);
}
