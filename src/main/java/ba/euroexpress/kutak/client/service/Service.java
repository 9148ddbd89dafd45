/*
 * Declares the client's operations against the server. No method returns a value; each hands its
 * result or failure to the given AsyncServiceCallback through onResolve or onReject. Operations
 * with nothing to return use Void as the callback type, so the callback only signals success or
 * failure. ServiceFactory.create returns the shared BasicService as this type.
 */
package ba.euroexpress.kutak.client.service;

import android.graphics.Bitmap;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroepxress.bizarre.api.model.common.PasswordResetRequest;
import ba.euroepxress.bizarre.api.model.common.TableStatistic;
import ba.euroepxress.bizarre.api.model.requests.ConfirmationRequest;
import ba.euroexpress.kutak.client.exceptions.BizzareException;
import ba.euroexpress.kutak.client.model.menu.Menu;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.client.model.reservation.Cart;
import ba.euroexpress.kutak.client.model.reservation.ConfirmationDraft;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.ReservationCheckResult;
import ba.euroexpress.kutak.client.model.reservation.Table;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.model.server.BatteryStatus;
import ba.euroexpress.kutak.client.model.server.TokenResponse;
import ba.euroexpress.kutak.client.model.server.User;
import ba.euroexpress.kutak.client.model.server.UsernamePasswordCredentials;
import ba.euroexpress.kutak.client.model.server.waiters.WaiterTicket;
import ba.euroexpress.kutak.utils.TaggedBitmap;

import java.util.List;

public interface Service {

    void getAllNewsArticles(AsyncServiceCallback<List<NewsArticle>> callback) throws BizzareException;
    void getNewsArticle(String articleId, AsyncServiceCallback<NewsArticle> callback) throws BizzareException;
    void getSpecialOffers(AsyncServiceCallback<List<SpecialOffer>> callback) throws BizzareException;
    void placeCart(Cart cart, AsyncServiceCallback<Void> callback) throws BizzareException;
    void getTables(AsyncServiceCallback<List<Table>> callback)  throws BizzareException;
    void getMenu(AsyncServiceCallback<Menu> callback) throws BizzareException;
    void subscribeToNews(String token, AsyncServiceCallback<Void> callback) throws BizzareException;
    /**
     * Yields a Reservation for the given Table, the same type that checkReservationOverlap,
     * placeReservation and cancelReservation take.
     */
    void createReservation(Table table, AsyncServiceCallback<Reservation> callback) throws BizzareException;
    void placeReservation(Reservation reservation, AsyncServiceCallback<Void> callback) throws BizzareException;
    /**
     * Delivers a TokenResponse built from the username and password credentials.
     */
    void login(UsernamePasswordCredentials credentials, AsyncServiceCallback<TokenResponse> callback) throws BizzareException;
    /**
     * This is the only method that declares plain Exception instead of BizzareException, so
     * callers must catch the broader type here.
     */
    void getUserDetails(AsyncServiceCallback<User> callback) throws Exception;
    /**
     * Looks up the reservation by table number passed as a String, the same form walkin,
     * callWaiter and getMyReservations use.
     */
    void getActiveReservation(String tableNumber, AsyncServiceCallback<Reservation> callback) throws BizzareException;
    void checkReservationOverlap(Reservation reservation, AsyncServiceCallback<ReservationCheckResult> callback) throws BizzareException;
    void registerUser(User user, AsyncServiceCallback<Void> callback) throws BizzareException;
    void logout(AsyncServiceCallback<Void> callback) throws BizzareException;
    void cancelReservation(Reservation reservation, AsyncServiceCallback<Void> callback) throws BizzareException;
    void resendConfirmation(AsyncServiceCallback<Void> callback) throws BizzareException;
    void confirmUser(ConfirmationRequest request, AsyncServiceCallback<Void> callback) throws BizzareException;
    /**
     * Resolves a token string to a Table, which can then be handed to createReservation.
     */
    void findTableByToken(String token, AsyncServiceCallback<Table> callback) throws BizzareException;
    /**
     * Unlike createReservation, it takes a table number rather than a Table and delivers the
     * resulting Reservation.
     */
    void walkin(String tableNumber, AsyncServiceCallback<Reservation> callback) throws BizzareException;
    void resetPassword(PasswordResetRequest request, AsyncServiceCallback<Void> callback) throws BizzareException;
    void confirmReservation(ConfirmationDraft draft, AsyncServiceCallback<Void> callback) throws BizzareException;
    /**
     * Delivers WaiterTicket objects; a ticket's id field is the string resolveTicket expects.
     */
    void getMyTickets(AsyncServiceCallback<List<WaiterTicket>> callback) throws BizzareException;
    void getMyReservations(String tableNumber, AsyncServiceCallback<List<Reservation>> listAsyncServiceCallback) throws BizzareException;
    void resolveTicket(String ticketId, AsyncServiceCallback<Void> callback) throws BizzareException;
    /**
     * Takes the table number as a String, matching the tableNumber field of WaiterTicket.
     */
    void callWaiter(String tableNumber, AsyncServiceCallback<Void> callback) throws BizzareException;
    /**
     * Backgrounds arrive already decoded as Android Bitmap objects, not as URLs or Image models.
     */
    void getBuildingBackgrounds(AsyncServiceCallback<List<Bitmap>> listAsyncServiceCallback) throws BizzareException;
    /**
     * The day is given as a long timestamp, and getEventStats takes its day argument in the same
     * long form.
     */
    void getEventsForDay(long timestamp, AsyncServiceCallback<List<Event>> listAsyncServiceCallback)throws BizzareException;
    void confirmEvent(Event event, AsyncServiceCallback<Void> callback)throws BizzareException;
    void getEventStats(long day, AsyncServiceCallback<List<TableStatistic>> listAsyncServiceCallback)throws BizzareException;
    void saveBatteryStatus(BatteryStatus batteryStatus, AsyncServiceCallback<Void> callback)throws BizzareException;
    void saveEvent(Event event, AsyncServiceCallback<Void> callback)throws BizzareException;
    void saveUser(User user, AsyncServiceCallback<Void> callback)throws BizzareException;
    /**
     * Takes a TaggedBitmap and delivers a TaggedBitmap through the callback, so the caller can
     * match the result to its request by that object.
     */
    void getImage(TaggedBitmap taggedBitmap, AsyncServiceCallback<TaggedBitmap> callback)throws BizzareException;


}
