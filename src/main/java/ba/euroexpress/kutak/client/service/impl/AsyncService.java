/*
 * Runs each Service operation of a wrapped BasicService on a freshly started thread, so the caller
 * returns at once. Every public operation funnels through requestAsync, which starts the thread
 * and hands the request value and the caller's callback to a CallableAsync. The BasicService
 * method then blocks on the network and calls the callback with the result itself. A
 * BizzareException from that call is turned into callback.onReject, so results and failures both
 * arrive on the worker thread, never on the caller's. All threads share the single wrapped
 * service, and calls started one after another may finish in any order.
 */
package ba.euroexpress.kutak.client.service.impl;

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
import ba.euroexpress.kutak.client.service.AsyncServiceCallback;
import ba.euroexpress.kutak.client.service.Service;
import ba.euroexpress.kutak.utils.TaggedBitmap;

import java.util.List;

/**
 * An asynchronous wrapper around a BasicService; each call runs on its own thread.
 */
public class AsyncService implements Service {

    /**
     * Synchronous implementation that does the real work; every worker thread calls into this one
     * shared instance, and reloadClient delegates to it.
     */
    private BasicService service;

    public AsyncService(String endpoint, BasicService service) {
        this.service = service;
    }

    @Override
    public void createReservation(Table table, AsyncServiceCallback<Reservation> callback) {
        // Method references fit CallableAsync because each BasicService method takes (value,
        // callback) and declares BizzareException; here P is Table and R is Reservation.
        requestAsync(table, callback, service::createReservation);
    }

    @Override
    public void placeReservation(Reservation reservation, AsyncServiceCallback<Void> callback) {
        requestAsync(reservation, callback, service::placeReservation);
    }

    @Override
    public void confirmReservation(ConfirmationDraft draft, AsyncServiceCallback<Void> callback) {
        requestAsync(draft, callback, service::confirmReservation);
    }

    @Override
    public void getSpecialOffers(AsyncServiceCallback<List<SpecialOffer>> callback) {
        // Operations without an argument pass null as the request and use a lambda that ignores p,
        // so they can still go through the same two-argument requestAsync.
        requestAsync(null, callback, (p, cb) -> service.getSpecialOffers(cb));
    }

    @Override
    public void getMenu(AsyncServiceCallback<Menu> callback) {
        requestAsync(null, callback, (p, cb) -> service.getMenu(cb));
    }

    @Override
    public void getTables(AsyncServiceCallback<List<Table>> callback) {
        requestAsync(null, callback, (p, cb) -> service.getTables(cb));
    }

    @Override
    public void getBuildingBackgrounds(AsyncServiceCallback<List<Bitmap>> callback) {
        requestAsync(null, callback, (p, cb) -> service.getBuildingBackgrounds(cb));
    }

    @Override
    public void getImage(TaggedBitmap bitmap, AsyncServiceCallback<TaggedBitmap> callback) {
        requestAsync(bitmap, callback, service::getImage);
    }

    @Override
    public void findTableByToken(String token, AsyncServiceCallback<Table> callback) {
        requestAsync(token, callback, service::findTableByToken);
    }

    @Override
    public void placeCart(Cart cart, AsyncServiceCallback<Void> callback) {
        requestAsync(cart, callback, service::placeCart);
    }

    @Override
    public void getEventsForDay(long date, AsyncServiceCallback<List<Event>> callback) {
        // The primitive long is boxed to Long as P and unboxed again when the method reference
        // calls getEventsForDay(long, callback).
        requestAsync(date, callback, service::getEventsForDay);
    }

    @Override
    public void getEventStats(long day, AsyncServiceCallback<List<TableStatistic>> callback) {
        requestAsync(day, callback, service::getEventStats);
    }

    @Override
    public void saveEvent(Event event, AsyncServiceCallback<Void> callback) {
        // The lambda passes the captured event rather than p; both refer to the same object, so
        // the outcome matches a method reference.
        requestAsync(event, callback, (p, cb) -> service.saveEvent(event, cb));
    }

    @Override
    public void confirmEvent(Event event, AsyncServiceCallback<Void> callback) {
        requestAsync(event, callback, (p, cb) -> service.confirmEvent(event, cb));
    }

    @Override
    public void subscribeToNews(String token, AsyncServiceCallback<Void> callback) {
        requestAsync(token, callback, service::subscribeToNews);
    }

    @Override
    public void getAllNewsArticles(AsyncServiceCallback<List<NewsArticle>> callback) {
        requestAsync(null, callback, (p, cb) -> service.getAllNewsArticles(cb));
    }

    @Override
    public void getNewsArticle(String articleId, AsyncServiceCallback<NewsArticle> callback) {
        requestAsync(articleId, callback, service::getNewsArticle);
    }

    @Override
    public void registerUser(User user, AsyncServiceCallback<Void> callback) {
        requestAsync(user, callback, service::registerUser);
    }

    @Override
    public void confirmUser(ConfirmationRequest request, AsyncServiceCallback<Void> callback) {
        requestAsync(request, callback, service::confirmUser);
    }

    @Override
    public void saveUser(User user, AsyncServiceCallback<Void> callback) {
        requestAsync(user, callback, service::saveUser);
    }

    @Override
    public void resendConfirmation(AsyncServiceCallback<Void> callback) {
        requestAsync(null, callback, (p, cb) -> service.resendConfirmation(cb));
    }

    @Override
    public void resetPassword(PasswordResetRequest request, AsyncServiceCallback<Void> callback) {
        requestAsync(request, callback, service::resetPassword);
    }

    @Override
    public void login(UsernamePasswordCredentials credentials, AsyncServiceCallback<TokenResponse> callback) {
        requestAsync(credentials, callback, service::login);
    }

    @Override
    public void logout(AsyncServiceCallback<Void> callback) {
        requestAsync(null, callback, (p, cb) -> service.logout(cb));
    }

    @Override
    public void getUserDetails(AsyncServiceCallback<User> callback) {
        requestAsync(null, callback, (p, cb) -> service.getUserDetails(cb));
    }

    @Override
    public void getMyReservations(String tableNumber, AsyncServiceCallback<List<Reservation>> callback) {
        requestAsync(tableNumber, callback, service::getMyReservations);
    }

    @Override
    public void checkReservationOverlap(Reservation reservation, AsyncServiceCallback<ReservationCheckResult> callback) {
        requestAsync(reservation, callback, service::checkReservationOverlap);
    }

    @Override
    public void cancelReservation(Reservation reservation, AsyncServiceCallback<Void> callback) {
        requestAsync(reservation, callback, service::cancelReservation);
    }

    @Override
    public void getActiveReservation(String tableNumber, AsyncServiceCallback<Reservation> callback) {
        requestAsync(tableNumber, callback, service::getActiveReservation);
    }

    @Override
    public void callWaiter(String tableNumber, AsyncServiceCallback<Void> callback) {
        requestAsync(tableNumber, callback, service::callWaiter);
    }

    @Override
    public void walkin(String tableNumber, AsyncServiceCallback<Reservation> callback) {
        requestAsync(tableNumber, callback, service::walkin);
    }

    @Override
    public void getMyTickets(AsyncServiceCallback<List<WaiterTicket>> callback) {
        requestAsync(null, callback, (p, cb) -> service.getMyTickets(cb));
    }

    @Override
    public void resolveTicket(String ticketId, AsyncServiceCallback<Void> callback) {
        requestAsync(ticketId, callback, service::resolveTicket);
    }

    @Override
    public void saveBatteryStatus(BatteryStatus status, AsyncServiceCallback<Void> callback) {
        requestAsync(status, callback, service::saveBatteryStatus);
    }

    /**
     * Starts one new, unpooled thread per call and returns immediately without waiting for it;
     * nothing is returned, so the callback is the only way the outcome reaches the caller.
     */
    private <P, R> void requestAsync(P request, AsyncServiceCallback<R> callback, CallableAsync<P, R> call) {
        new Thread(() -> {
            try {
                // The wrapped method runs on the worker thread and calls callback.onResolve there
                // itself, so a callback that touches Android views must switch back to the main
                // thread.
                call.call(request, callback);
            } catch (BizzareException e) {
                // Only BizzareException is routed to onReject; any other exception thrown by the
                // call, such as the NullPointerException BasicService.cancelReservation raises for
                // a null reservation, is not caught here and ends the thread without invoking the
                // callback.
                callback.onReject(e);
            }
        }).start();
    }

    /**
     * Reloads the HTTP client of the wrapped service.
     */
    public void reloadClient() {
        // Affects operations that read the endpoints proxy after the reload; a request already
        // executing on another thread keeps the proxy it started with.
        service.reloadClient();
    }

    /**
     * Shape shared by every BasicService operation: a request value plus the callback, with
     * BizzareException as the only checked exception, which is why requestAsync can catch exactly
     * that type.
     */
    private interface CallableAsync<P, R> {
        void call(P request, AsyncServiceCallback<R> callback) throws BizzareException;
    }
}
