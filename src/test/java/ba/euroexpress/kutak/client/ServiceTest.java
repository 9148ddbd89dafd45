/*
 * Runs every service call against the stub server in one scripted story, once per service kind, so
 * each call's payload and answer are checked in both modes. Every request goes through call(),
 * which turns the callback into a future, waits up to ten seconds, and asserts when and on which
 * thread the answer came, according to the async flag. Users are switched by logging in and
 * handing the token to the credential manager. The server's printed output is captured to read SMS
 * codes and to check which requests were sent. Smaller tests cover a rewritten building seed, an
 * empty reservation and a null cancel.
 */
package ba.euroexpress.kutak.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroepxress.bizarre.api.model.common.PasswordResetRequest;
import ba.euroepxress.bizarre.api.model.common.TableStatistic;
import ba.euroepxress.bizarre.api.model.requests.ConfirmationRequest;
import ba.euroexpress.kutak.ServerTestCase;
import ba.euroexpress.kutak.client.exceptions.BizzareException;
import ba.euroexpress.kutak.client.model.Image;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.client.model.reservation.Cart;
import ba.euroexpress.kutak.client.model.reservation.ConfirmationDraft;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.ReservationCheckResult;
import ba.euroexpress.kutak.client.model.reservation.ReservationStatus;
import ba.euroexpress.kutak.client.model.reservation.ReservationType;
import ba.euroexpress.kutak.client.model.reservation.Table;
import ba.euroexpress.kutak.client.model.server.BatteryStatus;
import ba.euroexpress.kutak.client.model.server.User;
import ba.euroexpress.kutak.client.model.server.UsernamePasswordCredentials;
import ba.euroexpress.kutak.client.model.server.waiters.WaiterTicket;
import ba.euroexpress.kutak.client.model.server.waiters.WaiterTicketStatus;
import ba.euroexpress.kutak.client.service.AsyncServiceCallback;
import ba.euroexpress.kutak.client.service.Service;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.server.StubServer;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.TaggedBitmap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Every Service call against the server stand-in: BasicService answers on the caller's thread
 * before returning (and throws), AsyncService on another thread (errors through onReject).
 */
public class ServiceTest extends ServerTestCase {

    /**
     * A call that takes only a callback, so payload-less method references such as
     * service::getTables fit it.
     */
    private interface Request<T> {
        void send(AsyncServiceCallback<T> callback) throws Exception;
    }

    /**
     * A call that takes one payload and a callback, matching methods such as
     * service::getNewsArticle.
     */
    private interface RequestWith<P, T> {
        void send(P payload, AsyncServiceCallback<T> callback) throws Exception;
    }

    /**
     * Set by each test before it calls; call() checks timing and thread against it, so it must
     * match the service in use.
     */
    private boolean async;
    /** What the server prints: its request log and its SMS texts. */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The System.out in place before the test, restored afterwards so later tests print normally.
     */
    private PrintStream out;

    /**
     * Autoflush makes each println reach the buffer at once, so lastPrinted sees output printed
     * just before it.
     */
    @Before
    public void capturePrinted() {
        out = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void releasePrinted() {
        System.setOut(out);
    }

    @Test
    public void blockingServiceAnswersOnTheCallersThread() throws Exception {
        async = false;
        runThroughEveryCall(ServiceFactory.create());
    }

    @Test
    public void asyncServiceAnswersOnAnotherThread() throws Exception {
        async = true;
        runThroughEveryCall(ServiceFactory.createAsync());
    }

    /**
     * The steps depend on their order: each login switches the user for the calls after it, codes
     * and passwords are read from what the server just printed, and later checks read state that
     * earlier calls left on the server.
     */
    private void runThroughEveryCall(Service service) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // public reading, logged out
        List<NewsArticle> news = call(service::getAllNewsArticles);
        assertEquals(4, news.size());
        assertEquals(news.get(1).getTitle(), call(service::getNewsArticle, news.get(1).getId()).getTitle());
        // An unknown article id is rejected with 404.
        assertEquals(404, rejected(() -> call(service::getNewsArticle, "nema")));
        assertEquals(3, call(service::getSpecialOffers).size());
        assertNull(call(service::subscribeToNews, "gost@example.ba"));
        List<Bitmap> backgrounds = call(service::getBuildingBackgrounds);
        assertEquals(2, backgrounds.size());
        assertEquals(1920, backgrounds.get(1).getWidth());

        // a new guest registers, confirms the SMS code, renames, gets a new password by phone
        User user = new User();
        user.setUsername("novi");
        user.setPassword("novi123");
        user.setPhoneNumber("+38761999888");
        assertNull(call(service::registerUser, user));
        // Registering the same username again is rejected with 409.
        assertEquals(409, rejected(() -> call(service::registerUser, user)));
        login(service, "novi", "novi123");
        assertFalse(call(service::getUserDetails).isActive());
        call(service::resendConfirmation);
        ConfirmationRequest confirmation = new ConfirmationRequest();
        confirmation.setUsername("novi");
        // Taking the last match picks the most recently printed code, the one from the resend just
        // made.
        confirmation.setConfirmationCode(lastPrinted("kod za potvrdu je (B-\\d+)"));
        call(service::confirmUser, confirmation);
        User changes = new User();
        changes.setRealName("Novi Gost");
        call(service::saveUser, changes);
        User details = call(service::getUserDetails);
        assertTrue(details.isActive());
        assertEquals("Novi Gost", details.getRealName());
        PasswordResetRequest reset = new PasswordResetRequest();
        reset.setPhoneNumber("+38761999888");
        call(service::resetPassword, reset);
        call(service::logout);
        // After logout the old token no longer works, and the call is rejected with 401.
        assertEquals(401, rejected(() -> call(service::getUserDetails)));
        // Logging in with the password from the reset SMS shows that the reset took effect.
        login(service, "novi", lastPrinted("nova sifra je (\\d+)"));

        // a guest books table 1 after the seeded evening booking, cancels, unlocks the seeded one, orders takeout
        login(service, "gost", "gost123");
        List<Table> tables = call(service::getTables);
        assertEquals(9, tables.size());
        TaggedBitmap tableImage = new TaggedBitmap(tables.get(0).getImage());
        // getImage answers with the same TaggedBitmap it was given, now holding the decoded image.
        assertSame(tableImage, call(service::getImage, tableImage));
        assertEquals(160, tableImage.getBitmap().getWidth());
        Reservation reservation = call(service::createReservation, tables.get(0));
        assertEquals("1", reservation.getTableNumber());
        reservation.setReservedFrom(now + 3 * 3600);
        reservation.setNumberOfPeople(2);
        ReservationCheckResult check = call(service::checkReservationOverlap, reservation);
        // Three hours ahead overlaps an existing booking; the check offers the first free start,
        // which placeReservation then accepts.
        assertTrue(check.isOverlapping());
        reservation.setReservedFrom(check.getFirstAvailable());
        call(service::placeReservation, reservation);
        // mine reads the reservation back by id, so the status comes from the server's copy.
        assertEquals(ReservationStatus.PENDING, mine(service, "1", reservation.getId()).getStatus());
        call(service::cancelReservation, reservation);
        assertEquals(ReservationStatus.CANCELED, mine(service, "1", reservation.getId()).getStatus());
        ConfirmationDraft draft = new ConfirmationDraft();
        draft.setReservationToken("r-stol1-vecer-token");
        draft.setTableToken("1");
        call(service::confirmReservation, draft);
        assertEquals(ReservationStatus.CONFIRMED, mine(service, "1", "r-stol1-vecer").getStatus());
        assertEquals("1", call(service::findTableByToken, "r-stol1-vecer-token").getTableNumber());
        Cart cart = new Cart();
        cart.add(call(service::getMenu).getCategories().get(0).getItems().get(0));
        cart.setPickupTime(now + 3600);
        call(service::placeCart, cart);
        // Passing null instead of a table number still finds the takeout order, matched by its
        // type and pickup time.
        assertTrue(call(service::getMyReservations, null).stream()
                .anyMatch(r -> r.getType() == ReservationType.TAKEOUT && r.getReservedFrom() == now + 3600));

        // table 1's tablet seats walk-in guests at table 4, calls the waiter, reports its battery
        login(service, "stol1", "stol123");
        Reservation walkin = call(service::walkin, "4");
        assertEquals(ReservationStatus.CONFIRMED, walkin.getStatus());
        // A walk-in becomes its table's active reservation; table 2 has none and is rejected with
        // 423.
        assertEquals(walkin.getId(), call(service::getActiveReservation, "4").getId());
        assertEquals(423, rejected(() -> call(service::getActiveReservation, "2")));
        call(service::callWaiter, "1");
        BatteryStatus battery = new BatteryStatus();
        battery.setTableNumber("1");
        battery.setPercentage(80);
        call(service::saveBatteryStatus, battery);

        // the waiter resolves the call
        login(service, "konobar", "konobar123");
        List<WaiterTicket> tickets = call(service::getMyTickets);
        assertEquals("1", tickets.get(0).getTableNumber());
        call(service::resolveTicket, tickets.get(0).getId());
        assertEquals(WaiterTicketStatus.RESOLVED, call(service::getMyTickets).get(0).getStatus());

        // the admin plans and confirms an event a week ahead
        login(service, "admin", "admin123");
        // now / 86400 counts whole days since the epoch, so this is midnight UTC seven days ahead:
        // with now = 1,000,000 it is (11 + 7) × 86400 = 1,555,200, and the event starts at 20:00
        // that day.
        long day = (now / 86400 + 7) * 86400;
        Event event = new Event();
        event.setFrom(day + 20 * 3600);
        event.setTableNumber("6");
        event.setGuestsMale(3);
        event.setGuestsFemale(2);
        call(service::saveEvent, event);
        Event saved = call(service::getEventsForDay, day).get(0);
        call(service::confirmEvent, saved);
        assertTrue(call(service::getEventsForDay, day).get(0).isConfirmed());
        // Stats come one per table in table order, so index 5 is table 6; its 5 used places are
        // the event's 3 + 2 guests.
        TableStatistic six = call(service::getEventStats, day).get(5);
        assertEquals("6", six.getTableNumber());
        assertEquals(5, six.getUsed());
    }

    /**
     * Restarts the server with a seed whose five buildings have a usable image, no background, a
     * blank one, an unknown one and another usable one. The result keeps one entry per building,
     * in seed order.
     */
    @Test
    public void buildingBackgroundsKeepOneEntryPerBuildingAndAMissingImageRejects() throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode seed = (ObjectNode) json.readTree(new File("stubs/server/seed.json"));
        seed.set("buildings", json.readTree("[{\"id\":\"a\",\"background\":{\"url\":\"table-square\"}},{\"id\":\"b\"},"
                + "{\"id\":\"c\",\"background\":{\"url\":\"\"}},{\"id\":\"d\",\"background\":{\"url\":\"nema\"}},"
                + "{\"id\":\"e\",\"background\":{\"url\":\"table-long\"}}]"));
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        json.writeValue(file, seed);
        // The rewritten seed is handed over by system property, which is cleared in finally so it
        // does not outlive this start even if starting fails.
        System.setProperty("kutak.seed", file.getPath());
        try {
            // The port is whatever follows the last colon in the endpoint, for example 8080 from a
            // URL ending in :8080.
            StubServer.start(Integer.parseInt(ServiceFactory.ENDPOINT.replaceAll(".*:", "")));
        } finally {
            System.clearProperty("kutak.seed");
        }
        async = true;
        List<Bitmap> backgrounds = call(ServiceFactory.createAsync()::getBuildingBackgrounds);
        assertEquals(5, backgrounds.size());
        assertEquals(160, backgrounds.get(0).getWidth());
        // Buildings b, c and d keep their places as nulls, so indexes still line up with the
        // buildings.
        assertEquals(Arrays.asList(null, null, null), backgrounds.subList(1, 4));
        assertEquals(300, backgrounds.get(4).getWidth());

        // An image the server lacks is rejected in both modes and leaves the bitmap unset;
        // rejected is used here only to fail if no exception comes.
        TaggedBitmap missing = new TaggedBitmap(new Image("nema"));
        rejected(() -> call(ServiceFactory.createAsync()::getImage, missing));
        async = false;
        rejected(() -> call(ServiceFactory.create()::getImage, missing));
        assertNull(missing.getBitmap());
    }

    @Test
    public void reservationWithAnEmptyCartForNoPeopleIsFull() throws Exception {
        // Zero people with an empty cart counts as a full reservation.
        Reservation reservation = new ObjectMapper().readValue("{\"numberOfPeople\": 0}", Reservation.class);
        reservation.applyCart(new Cart());
        assertTrue(reservation.isReservationFull());
    }

    @Test
    public void nullReservationToCancelFailsBeforeAnyRequest() throws Exception {
        login("gost", "gost123");
        assertThrows(NullPointerException.class, () -> ServiceFactory.create().cancelReservation(null, null));
        // The server's request log has no cancel line, so the exception came before anything was
        // sent.
        assertFalse(printed.toString().contains("reservation_cancel"));
    }

    private void login(Service service, String username, String password) throws Exception {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
        credentials.setUsername(username);
        credentials.setPassword(password);
        // The token from the login answer goes to the credential manager, and the calls that
        // follow run as this user.
        CredentialManager.getCredentialManager().login(call(service::login, credentials).getToken());
    }

    /**
     * Finds the reservation by id among the user's reservations for the given table, and fails the
     * test if it is absent.
     */
    private Reservation mine(Service service, String table, String id) throws Exception {
        return call(service::getMyReservations, table).stream()
                .filter(r -> r.getId().equals(id)).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * Returns group 1 of the last match in everything printed so far, or null if nothing matched.
     */
    private String lastPrinted(String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(printed.toString());
        String last = null;
        while (matcher.find()) {
            last = matcher.group(1);
        }
        return last;
    }

    private <T> T call(Request<T> request) throws Exception {
        // Routes payload-less calls through the two-argument form with a null payload, so both
        // share one checking path.
        return this.<Object, T>call((payload, callback) -> request.send(callback), null);
    }

    /** The answer; checks it came on the caller's thread (blocking) or another one (async). */
    private <P, T> T call(RequestWith<P, T> request, P payload) throws Exception {
        // The caller's thread is kept so the finally block can compare it with the thread the
        // answer came on.
        Thread caller = Thread.currentThread();
        AtomicReference<Thread> answeredOn = new AtomicReference<>();
        CompletableFuture<T> answer = new CompletableFuture<>();
        try {
            request.send(payload, new AsyncServiceCallback<T>() {
                @Override
                public void onResolve(T object) {
                    answeredOn.set(Thread.currentThread());
                    answer.complete(object);
                }

                @Override
                public void onReject(Throwable throwable) {
                    answeredOn.set(Thread.currentThread());
                    answer.completeExceptionally(throwable);
                }
            });
            // In blocking mode the callback must already have fired when send returns.
            if (!async) {
                assertTrue("answered before the call returned", answer.isDone());
            }
        } catch (BizzareException e) {
            assertFalse("async errors go to onReject", async);
            answeredOn.set(caller);
            answer.completeExceptionally(e);
        }
        try {
            // A call that never answers fails with a timeout after ten seconds.
            return answer.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Rethrows the service's own exception so rejected() can read its code.
            throw (Exception) e.getCause();
        } finally {
            // Runs on success and failure alike: the answering thread must differ from the caller
            // exactly when async is set.
            assertEquals("answered on another thread", async, answeredOn.get() != caller);
        }
    }

    /** The status code of the BizzareException the call fails with. */
    private int rejected(Callable<?> attempt) throws Exception {
        // Returns the status code when the attempt throws BizzareException, fails if the attempt
        // returns normally, and lets any other exception through.
        try {
            attempt.call();
        } catch (BizzareException e) {
            return e.getCode();
        }
        throw new AssertionError("not rejected");
    }
}
