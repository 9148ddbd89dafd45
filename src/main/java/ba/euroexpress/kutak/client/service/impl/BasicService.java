/*
 * Performs each Service operation as a blocking HTTP call on the calling thread. reloadClient
 * builds a Retrofit proxy of Endpoints from the stored base URL, a Jackson converter and the HTTP
 * client held by CredentialManager. Most operations map their argument to one Endpoints call and
 * pass it to request, which executes it, hands the body to callback.onResolve on success and
 * throws BizzareException on failure. The two image operations skip Retrofit and fetch raw bytes
 * with the same OkHttp client from the images/image_get path under the base URL, decoding them
 * with BitmapFactory. Failures are thrown to the caller, never sent to onReject here.
 */
package ba.euroexpress.kutak.client.service.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroepxress.bizarre.api.model.common.PasswordResetRequest;
import ba.euroepxress.bizarre.api.model.common.TableStatistic;
import ba.euroepxress.bizarre.api.model.requests.ConfirmationRequest;
import ba.euroexpress.kutak.client.api.Endpoints;
import ba.euroexpress.kutak.client.exceptions.BizzareException;
import ba.euroexpress.kutak.client.model.menu.Menu;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.client.model.reservation.Building;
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
import ba.euroexpress.kutak.client.service.AsyncServiceCallback;
import ba.euroexpress.kutak.client.service.Service;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.TaggedBitmap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class BasicService implements Service {

    /**
     * Retrofit proxy rebuilt by reloadClient; operations read it at call time, so after a reload
     * new calls use the new client.
     */
    private Endpoints endpoints;

    /**
     * Base URL shared by Retrofit and by the image URLs built with String.format, so both target
     * the same server.
     */
    private final String endpoint;

    /**
     * Recreates internal HTTP client.
     */
    public void reloadClient() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Lets responses carry JSON fields the client model classes lack without failing
        // deserialization; such fields are dropped.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The HTTP client is read from CredentialManager at this moment, so reloadClient has to be
        // called again for Retrofit to use a client that CredentialManager later replaces.
        endpoints = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(CredentialManager.getCredentialManager().getHttpClient())
                .build()
                .create(Endpoints.class);
    }

    /**
     * Creates a fresh service pointing at a specified endpoint.
     * @param endpoint Endpoint to point to.
     */
    public BasicService(String endpoint) {
        // The endpoint has to be stored before reloadClient runs, since reloadClient passes it to
        // baseUrl.
        this.endpoint = endpoint;
        reloadClient();
    }

    @Override
    public void createReservation(Table table, AsyncServiceCallback<Reservation> callback) throws BizzareException {
        // A null table is sent as a null table number instead of failing on getTableNumber.
        request(table, callback, (t) -> endpoints.createReservation(t == null ? null : t.getTableNumber()));
    }

    @Override
    public void placeReservation(Reservation reservation, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(reservation, callback, endpoints::placeReservation);
    }

    @Override
    public void confirmReservation(ConfirmationDraft draft, AsyncServiceCallback<Void> callback) throws BizzareException {
        // A null draft makes the lambda throw NullPointerException inside request's try block, so
        // it reaches the caller wrapped in BizzareException.
        request(draft, callback, (t) -> endpoints.confirmReservation(t.getReservationToken(), t.getTableToken()));
    }

    @Override
    public void getSpecialOffers(AsyncServiceCallback<List<SpecialOffer>> callback) throws BizzareException {
        request(null, callback, (t) -> endpoints.getSpecialOffers());
    }

    @Override
    public void getMenu(AsyncServiceCallback<Menu> callback) throws BizzareException {
        request(null, callback, (t) -> endpoints.getMenu());
    }

    @Override
    public void getTables(AsyncServiceCallback<List<Table>> callback) throws BizzareException {
        request(null, callback, (t) -> endpoints.getTables());
    }

    @Override
    public void findTableByToken(String token, AsyncServiceCallback<Table> callback) throws BizzareException {
        request(token, callback, endpoints::findTableByToken);
    }

    @Override
    public void placeCart(Cart cart, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(cart, callback, endpoints::placeCart);
    }

    @Override
    public void getEventsForDay(long date, AsyncServiceCallback<List<Event>> callback) throws BizzareException {
        request(date, callback, endpoints::getEventsForDay);
    }

    @Override
    public void getEventStats(long day, AsyncServiceCallback<List<TableStatistic>> callback) throws BizzareException {
        // Maps to the Endpoints method named getStatsForDay; the long day is boxed to Long for
        // request and unboxed for the call.
        request(day, callback, endpoints::getStatsForDay);
    }

    @Override
    public void saveEvent(Event event, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(event, callback, endpoints::saveEvent);
    }

    @Override
    public void confirmEvent(Event event, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(event, callback, endpoints::confirmEvent);
    }

    @Override
    public void subscribeToNews(String token, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(token, callback, endpoints::subscribeToNews);
    }

    @Override
    public void getAllNewsArticles(AsyncServiceCallback<List<NewsArticle>> callback) throws BizzareException {
        request(null, callback, (p) -> endpoints.getAllNewsArticles());
    }

    @Override
    public void getNewsArticle(String articleId, AsyncServiceCallback<NewsArticle> callback) throws BizzareException {
        request(articleId, callback, endpoints::getNewsArticle);
    }

    @Override
    public void registerUser(User user, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(user, callback, endpoints::registerUser);
    }

    @Override
    public void confirmUser(ConfirmationRequest request, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(request, callback, endpoints::confirmUser);
    }

    @Override
    public void saveUser(User user, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(user, callback, endpoints::saveUser);
    }

    @Override
    public void resendConfirmation(AsyncServiceCallback<Void> callback) throws BizzareException {
        request(null, callback, (p) -> endpoints.resendConfirmation());
    }

    @Override
    public void resetPassword(PasswordResetRequest request, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(request, callback, endpoints::resetPassword);
    }

    @Override
    public void login(UsernamePasswordCredentials credentials, AsyncServiceCallback<TokenResponse> callback) throws BizzareException {
        request(credentials, callback, endpoints::login);
    }

    @Override
    public void logout(AsyncServiceCallback<Void> callback) throws BizzareException {
        request(null, callback, (p) -> endpoints.logout());
    }

    @Override
    public void getUserDetails(AsyncServiceCallback<User> callback) throws BizzareException {
        request(null, callback, (p) -> endpoints.getUserDetails());
    }

    @Override
    public void getMyReservations(String tableNumber, AsyncServiceCallback<List<Reservation>> callback) throws BizzareException {
        request(tableNumber, callback, endpoints::getMyReservations);
    }

    @Override
    public void checkReservationOverlap(Reservation reservation, AsyncServiceCallback<ReservationCheckResult> callback) throws BizzareException {
        request(reservation, callback, endpoints::checkReservationOverlap);
    }

    @Override
    public void cancelReservation(@NonNull Reservation reservation, AsyncServiceCallback<Void> callback)
            throws BizzareException {
        // This check runs before request, so a null reservation surfaces as a plain
        // NullPointerException rather than a BizzareException.
        if (reservation == null) {
            throw new NullPointerException("reservation");
        }

        request(reservation, callback, endpoints::cancelReservation);
    }

    @Override
    public void getActiveReservation(String tableNumber, AsyncServiceCallback<Reservation> callback) throws BizzareException {
        request(tableNumber, callback, endpoints::getActiveReservation);
    }

    @Override
    public void callWaiter(String tableNumber, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(tableNumber, callback, endpoints::callWaiter);
    }

    @Override
    public void walkin(String tableNumber, AsyncServiceCallback<Reservation> callback) throws BizzareException {
        request(tableNumber, callback, endpoints::walkin);
    }

    @Override
    public void getMyTickets(AsyncServiceCallback<List<WaiterTicket>> callback) throws BizzareException {
        request(null, callback, (p) -> endpoints.getMyTickets());
    }

    @Override
    public void resolveTicket(String ticketId, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(ticketId, callback, endpoints::resolveTicket);
    }

    @Override
    public void saveBatteryStatus(BatteryStatus status, AsyncServiceCallback<Void> callback) throws BizzareException {
        request(status, callback, endpoints::saveBatteryStatus);
    }

    @Override
    public void getBuildingBackgrounds(AsyncServiceCallback<List<Bitmap>> callback) throws BizzareException {

        try {
            // Fetches the building list synchronously; the image loop below starts only once this
            // list has arrived.
            Response<List<Building>> response = endpoints.getBuilding().execute();
            if (!response.isSuccessful()) {
                // Unlike request, this exception carries only a message with the status code in
                // it, not the code as a separate argument.
                throw new BizzareException("HTTP response is invalid: " + response.code());
            }

            List<Building> buildings = response.body();
            // Kept index-aligned with buildings: an invalid building or a failed fetch adds null
            // instead of being skipped, so entry i belongs to building i. With three buildings
            // where the second is invalid, the result is [image, null, image].
            List<Bitmap> images = new ArrayList<>();
            // Same client that Retrofit uses, so image requests go out with the same configuration
            // as the API calls.
            OkHttpClient httpClient = CredentialManager.getCredentialManager().getHttpClient();

            for (Building building : buildings) {
                if (!building.isValid()) {
                    images.add(null);
                    continue;
                }

                // The background's url value becomes the last path segment; for a url of abc the
                // request goes to the endpoint followed by /images/image_get/abc.
                String url = String.format("%s/images/image_get/%s",
                        endpoint,
                        building.getBackground().getUrl());

                Request imageRequest = new Request.Builder().url(url).build();

                // An IOException from any single building aborts the whole method through the
                // catch below, so no partial list is delivered.
                okhttp3.Response fetchResponse = httpClient.newCall(imageRequest).execute();

                if (!fetchResponse.isSuccessful()) {
                    // Closing releases the response's connection before moving on to the next
                    // building.
                    fetchResponse.close();
                    images.add(null);
                    continue;
                }

                // BitmapFactory.decodeStream returns null for bytes it cannot decode, so a null
                // entry can also mean an undecodable image, not only a failed fetch.
                Bitmap image = BitmapFactory.decodeStream(fetchResponse.body().byteStream());
                fetchResponse.close();

                images.add(image);
            }

            // The callback fires once, after every building has been processed, with a list the
            // same size as the building list.
            callback.onResolve(images);
        } catch (IOException e) {
            throw new BizzareException(e);
        }
    }

    @Override
    public void getImage(TaggedBitmap bitmap, AsyncServiceCallback<TaggedBitmap> callback) throws BizzareException {
        try {
            // The bitmap's tag names the image on the server and is appended with the same URL
            // scheme as getBuildingBackgrounds.
            String url = String.format("%s/images/image_get/%s",
                    endpoint,
                    bitmap.getTag());

            Request imageRequest = new Request.Builder().url(url).build();

            OkHttpClient httpClient = CredentialManager.getCredentialManager().getHttpClient();
            okhttp3.Response fetchResponse = httpClient.newCall(imageRequest).execute();

            if (!fetchResponse.isSuccessful()) {
                fetchResponse.close();
                // This exception is caught by the catch below and rethrown inside a new
                // BizzareException, so callers find it as the cause.
                throw new BizzareException("Image not found or failed to fetch: " + bitmap.getTag());
            }

            Bitmap image = BitmapFactory.decodeStream(fetchResponse.body().byteStream());
            fetchResponse.close();
            // The caller's TaggedBitmap is filled in place and the same instance is passed to
            // onResolve, so the caller can match the result to its request by tag.
            bitmap.setBitmap(image);

            callback.onResolve(bitmap);
        } catch (Exception e) {
            throw new BizzareException(e);
        }
    }

    /**
     * Common path for all Retrofit operations: the request lambda turns the payload into an
     * unexecuted Call, which is then executed on the current thread.
     */
    private <P, R> void request(P payload, AsyncServiceCallback<R> callback, Callable<P, R> request)
            throws BizzareException {
        try {
            Response<R> response = request.call(payload).execute();
            if (!response.isSuccessful()) {
                // Carries the HTTP status, for example 404, but the catch below wraps it in
                // another BizzareException, so the code is found on the cause.
                throw new BizzareException("HTTP error while fetching data: " + response.code(), response.code());
            }

            // onResolve runs inside the try, so an exception thrown by the callback is also
            // reported to the caller as a BizzareException.
            callback.onResolve(response.body());
        } catch (Exception e) {
            throw new BizzareException(e);
        }
    }

    /**
     * Maps a payload to a Retrofit Call without executing it; operations with no input ignore the
     * payload, which request then receives as null.
     */
    private interface Callable<T, R> {
        Call<R> call(T payload);
    }
}
