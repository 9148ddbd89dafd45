/*
 * Serves the booking app's HTTP calls from one in-memory JSON tree that start rebuilds from the
 * seed, together with a map from token to user name and a cache of drawn PNGs. Each request goes
 * through handle, which parses the query, the JSON body and the bearer token, then, under the
 * class lock, turns away non-public paths without a known token with 401, runs expire and
 * dispatches on the exact path in answer. Handlers change the shared tree in place, and the answer
 * is localized before it is written. A thrown Status becomes its own code, and any other exception
 * becomes 500. A booking's status moves on by wall-clock epoch seconds, and that is checked only
 * when a request arrives.
 */
package ba.euroexpress.kutak.server;

import ba.euroepxress.bizarre.api.model.PhoneNumber;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the restaurant's booking server, which can't be had: a small in-memory server
 * (the JDK's HTTP server and Jackson trees) answering every call of the app's client/api/Endpoints
 * plus GET /images/image_get/{id} (plain placeholder PNGs drawn at runtime). It is seeded from
 * stubs/server/seed.json (another file with -Dkutak.seed=...). Timestamps are epoch seconds.
 * Texts given in the seed as {"hr": ..., "en": ...} are answered in the request's Accept-Language.
 * Alone: main [port] (or -Dkutak.port, default 9001), bound to 127.0.0.1; in-process: start/stop.
 */
public class StubServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();
    /** Length of a booking that names no end, and how long a PENDING one waits for its guest. */
    private static final long DEFAULT_LENGTH = 2 * 3600, NO_SHOW_AFTER = 30 * 60;
    /** A PENDING booking is "active" (the table tablet shows its QR code) this long before it starts (-Dkutak.activeBefore seconds). */
    private static long activeBefore() {
        return Long.getLong("kutak.activeBefore", 15 * 60);
    }
    private static final String[] LIVE = {"PENDING", "CONFIRMED", "PREPARING", "EATING"};

    private static HttpServer server;
    private static ExecutorService executor;
    private static ObjectNode data;
    /** Issued tokens and the user name each belongs to. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** An answer other than 200. */
    static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("kutak.port", 9001);
        System.out.println("Booking server stand-in on http://127.0.0.1:" + start(port));
    }

    /** Loads the seed afresh and listens on 127.0.0.1:port (0 = any free port); returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        System.setProperty("java.awt.headless", "true");
        data = (ObjectNode) JSON.readTree(new File(System.getProperty("kutak.seed", "stubs/server/seed.json")));
        tokens.clear();
        images.clear();
        // Seeded bookings name their time relative to the start: "startsIn" and "lasts" seconds.
        for (JsonNode reservation : data.withArray("reservations")) {
            ObjectNode r = (ObjectNode) reservation;
            r.put("reservedFrom", now() + r.remove("startsIn").asLong());
            r.put("reservedTo", r.get("reservedFrom").asLong() + r.remove("lasts").asLong());
            r.put("timePlaced", now());
            finish(r);
        }
        // Offers name their menu items by id ("itemIds"), and their end relative to the start
        // ("endsIn" seconds, negative for an expired one) unless "validTill" is fixed (0: none).
        for (JsonNode offer : data.withArray("offers")) {
            if (offer.has("endsIn")) {
                ((ObjectNode) offer).put("validTill", now() + ((ObjectNode) offer).remove("endsIn").asLong());
            }
            ArrayNode items = ((ObjectNode) offer).putArray("items");
            for (JsonNode id : ((ObjectNode) offer).remove("itemIds")) {
                for (JsonNode category : data.withArray("categories")) {
                    items.addAll(filter((ArrayNode) category.get("items"), "id", id.asText()));
                }
            }
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    /** A copy of the data held under a seed key (e.g. "newsSubscribers"), for in-process checks. */
    public static synchronized JsonNode data(String key) {
        return data.get(key).deepCopy();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // AppLauncher holds the answers back (like a slow network) until its activity is on screen
            while (Boolean.getBoolean("kutak.hold")) {
                Thread.sleep(50);
            }
            if (path.startsWith("/images/image_get/")) {
                send(exchange, 200, "image/png", image(path.substring("/images/image_get/".length())));
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonNode body = read(exchange.getRequestBody());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
            String language = exchange.getRequestHeaders().getFirst("Accept-Language");
            JsonNode answer;
            synchronized (StubServer.class) {
                ObjectNode user = token == null || !tokens.containsKey(token) ? null : find("users", "username", tokens.get(token));
                // logging out needs no session: one that is not there is gone already
                if (user == null && !path.contains("/pub/") && !path.startsWith("/auth/") && !path.equals("/api/v1/logout")) {
                    throw new Status(401, "Not logged in");
                }
                expire();
                answer = answer(path, query, body, user, token);
            }
            String lang = language != null && language.toLowerCase().startsWith("en") ? "en" : "hr";
            send(exchange, 200, "application/json; charset=utf-8",
                    answer == null ? new byte[0] : JSON.writeValueAsBytes(localize(answer, lang)));
        } catch (Status status) {
            send(exchange, status.code, "text/plain; charset=utf-8", status.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonNode answer(String path, Map<String, String> query, JsonNode body, ObjectNode user, String token) throws Exception {
        switch (path) {
            // accounts
            case "/api/v1/pub/user_register": return register((ObjectNode) body);
            case "/auth/confirm": return confirm(body);
            case "/api/v1/resend_confirmation": sendCode(user); return null;
            case "/auth/login": return login(body);
            case "/api/v1/logout": if (token != null) tokens.remove(token); return null;
            case "/api/v1/user_details": return user.deepCopy().remove(Arrays.asList("password", "confirmationToken"));
            case "/api/v1/user_save": return saveUser(user, body);
            case "/auth/reset": return resetPassword(body);
            // reading
            case "/api/v1/pub/get_menu": return JSON.createObjectNode().set("categories", data.get("categories"));
            case "/api/v1/pub/article_all": return data.get("news");
            case "/api/v1/pub/article_get": return found(find("news", "id", query.get("id")), "No such article");
            case "/api/v1/pub/offers_get": return data.get("offers");
            case "/api/v2/pub/building_get": return data.get("buildings");
            case "/api/v2/tables_get": return tables();
            case "/api/v1/table_find": return tableFind(query.get("token"));
            case "/api/v1/pub/news_subscribe":
                System.out.println("News subscription for " + query.get("token"));
                data.withArray("newsSubscribers").add(query.get("token"));
                return null;
            // booking
            case "/api/v1/reservation_create": return createReservation(table(query.get("table")), user);
            case "/api/v1/check_overlap": return checkOverlap(body);
            case "/api/v1/reservation_place": return placeReservation((ObjectNode) body, user);
            case "/api/v1/reservation_cancel": return cancelReservation(body);
            case "/api/v1/my_reservations": return myReservations(user, query.get("tableId"));
            case "/api/v1/reservation_cart_place": return placeCart(body, user);
            case "/api/v1/reservation_validate": return validateReservation(query.get("uuid"), query.get("table"));
            case "/api/v1/walkin": return walkin(table(query.get("table")), user);
            case "/api/v1/get_active_reservation": return activeReservation(table(query.get("table")));
            // table tablets and waiters
            case "/api/v1/call_waiter": return callWaiter(table(query.get("table")));
            case "/api/v1/waiter_tickets": return filter(data.withArray("tickets"), "waiterId", user.path("id").asText());
            case "/api/v1/waiter_resolve":
                found(find("tickets", "id", query.get("ticket")), "No such ticket").put("status", "RESOLVED");
                return null;
            case "/api/v1/battery_save":
                data.withArray("batteries").remove(indexOf("batteries", "tableNumber", body.path("tableNumber").asText()));
                data.withArray("batteries").add(((ObjectNode) body).put("id", body.path("tableNumber").asText()));
                return null;
            // events
            case "/api/reservations/events/save": return saveEvent((ObjectNode) body);
            case "/api/reservations/events/confirm":
                found(find("events", "id", body.path("id").asText()), "No such event").put("confirmed", true);
                return null;
            case "/api/reservations/events/day": return eventsOfDay(Long.parseLong(query.get("day")));
            case "/api/reservations/events/stats": return statistics(Long.parseLong(query.get("day")));
            default: throw new Status(404, "No such path: " + path);
        }
    }

    //region accounts
    private static JsonNode register(ObjectNode user) {
        if (find("users", "username", user.path("username").asText()) != null) {
            throw new Status(409, "User exists");
        }
        user.put("id", UUID.randomUUID().toString()).put("role", "USER").put("active", false);
        user.putArray("additionalPermissions");
        data.withArray("users").add(user);
        sendCode(user);
        return null;
    }

    /** New confirmation code, "sent" by SMS, i.e. printed. */
    private static void sendCode(ObjectNode user) {
        String code = "B-" + (1000 + RANDOM.nextInt(9000));
        user.put("confirmationToken", code);
        System.out.println("SMS to " + user.path("phoneNumber").asText() + " (" + user.path("username").asText()
                + "): Vas kod za potvrdu je " + code);
    }

    private static JsonNode confirm(JsonNode request) {
        ObjectNode user = find("users", "username", request.path("username").asText());
        if (user == null || !request.path("confirmationCode").asText().equals(user.path("confirmationToken").asText())) {
            throw new Status(404, "No such code");
        }
        user.put("active", true).remove("confirmationToken");
        return null;
    }

    private static JsonNode login(JsonNode credentials) {
        ObjectNode user = find("users", "username", credentials.path("username").asText());
        if (user == null || !user.path("password").asText().equals(credentials.path("password").asText())) {
            throw new Status(401, "Bad user name or password");
        }
        ObjectNode payload = JSON.createObjectNode().put("sub", user.path("username").asText()).put("role", user.path("role").asText());
        ArrayNode permissions = payload.putArray("permissions");
        for (JsonNode permission : user.path("additionalPermissions")) {
            permissions.add(permission.path("id").asText());
        }
        byte[] signature = new byte[32];
        RANDOM.nextBytes(signature);
        String token = BASE64URL.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + BASE64URL.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8))
                + "." + BASE64URL.encodeToString(signature);
        tokens.put(token, user.path("username").asText());
        return JSON.createObjectNode().put("token", token);
    }

    private static JsonNode saveUser(ObjectNode user, JsonNode changes) {
        for (String field : new String[]{"realName", "phoneNumber", "address", "email", "password"}) {
            if (changes.hasNonNull(field) && !changes.get(field).asText().isEmpty()) {
                user.set(field, changes.get(field));
            }
        }
        return null;
    }

    private static JsonNode resetPassword(JsonNode request) {
        String phone = phone(request.path("phoneNumber").asText());
        for (JsonNode user : data.withArray("users")) {
            if (phone(user.path("phoneNumber").asText()).equals(phone)) {
                String password = String.valueOf(100000 + RANDOM.nextInt(900000));
                ((ObjectNode) user).put("password", password);
                System.out.println("SMS to " + user.path("phoneNumber").asText() + " (" + user.path("username").asText()
                        + "): Vasa nova sifra je " + password);
                return null;
            }
        }
        throw new Status(404, "No user with this phone number");
    }
    /** The number in the app's own international form, so "061 ..." finds "+38761...". */
    private static String phone(String number) {
        try {
            return PhoneNumber.from(number).getPhoneNumber();
        } catch (IllegalArgumentException e) {
            return number;
        }
    }
    //endregion

    //region tables and booking
    private static ObjectNode table(String tableNumber) {
        return found(find("tables", "tableNumber", tableNumber), "No such table");
    }

    /** Tables with their state now: RESERVED while seated, AWAITING_CUSTOMER shortly before a booking. */
    private static JsonNode tables() {
        ArrayNode tables = JSON.createArrayNode();
        for (JsonNode table : data.withArray("tables")) {
            ObjectNode current = current(table.path("tableNumber").asText());
            String status = current == null ? "FREE"
                    : !current.path("status").asText().equals("PENDING") ? (current.path("reservedFrom").asLong() <= now() ? "RESERVED" : "FREE")
                    : current.path("reservedFrom").asLong() - now() <= activeBefore() ? "AWAITING_CUSTOMER" : "FREE";
            tables.add(((ObjectNode) table).deepCopy().put("status", status));
        }
        return tables;
    }

    private static JsonNode tableFind(String token) {
        ObjectNode reservation = find("reservations", "reservationToken", token);
        return table(reservation != null ? reservation.path("tableNumber").asText() : token);
    }

    /** A NEW booking of the table for the caller, not stored until it is placed. */
    private static JsonNode createReservation(ObjectNode table, ObjectNode user) {
        ObjectNode reservation = JSON.createObjectNode()
                .put("id", UUID.randomUUID().toString())
                .put("reservationToken", UUID.randomUUID().toString())
                .put("tableNumber", table.path("tableNumber").asText())
                .put("status", "NEW")
                .put("numberOfPeople", 0);
        reservation.putArray("orders").addObject().put("index", 0).putArray("orders");
        return finish(owned(reservation, user));
    }

    private static JsonNode checkOverlap(JsonNode reservation) {
        String table = reservation.path("tableNumber").asText();
        long from = reservation.path("reservedFrom").asLong(), length = end(reservation) - from;
        List<ObjectNode> overlapping = overlapping(table, from, from + length, reservation.path("id").asText());
        long firstAvailable = from;
        // move past every booking in the way until the same length fits
        for (List<ObjectNode> inTheWay = overlapping; !inTheWay.isEmpty(); inTheWay = overlapping(table, firstAvailable, firstAvailable + length, reservation.path("id").asText())) {
            for (ObjectNode other : inTheWay) {
                firstAvailable = Math.max(firstAvailable, end(other));
            }
        }
        return JSON.createObjectNode().put("overlapping", !overlapping.isEmpty()).put("firstAvailable", firstAvailable);
    }

    private static JsonNode placeReservation(ObjectNode reservation, ObjectNode user) {
        ObjectNode stored = find("reservations", "id", reservation.path("id").asText());
        // a seated table ordering (more) food
        if (stored != null && stored.path("status").asText().matches("CONFIRMED|PREPARING|EATING")) {
            stored.set("orders", reservation.get("orders"));
            stored.set("type", reservation.get("type"));
            finish(stored);
            return null;
        }
        String table = table(reservation.path("tableNumber").asText()).path("tableNumber").asText();
        long from = reservation.path("reservedFrom").asLong();
        if (from < now() - 300) {
            throw new Status(410, "Reservation is in the past");
        }
        if (!overlapping(table, from, end(reservation), reservation.path("id").asText()).isEmpty()) {
            throw new Status(409, "Table is taken at that time");
        }
        if (stored != null) {
            data.withArray("reservations").remove(indexOf("reservations", "id", stored.path("id").asText()));
        }
        if (reservation.path("reservationToken").asText().isEmpty()) {
            reservation.put("reservationToken", UUID.randomUUID().toString());
        }
        reservation.put("id", reservation.path("id").asText(UUID.randomUUID().toString()))
                .put("status", "PENDING").put("timePlaced", now()).put("expired", false);
        data.withArray("reservations").add(finish(owned(reservation, user)));
        return null;
    }

    private static JsonNode cancelReservation(JsonNode reservation) {
        ObjectNode stored = found(find("reservations", "id", reservation.path("id").asText()), "No such reservation");
        if (!isLive(stored)) {
            throw new Status(410, "Reservation is over");
        }
        stored.put("status", "CANCELED");
        return null;
    }

    private static JsonNode myReservations(ObjectNode user, String tableId) {
        ArrayNode mine = filter(data.withArray("reservations"), "user", user.path("username").asText());
        return tableId == null ? mine : filter(mine, "tableNumber", tableId);
    }

    /** A TAKEOUT booking holding the cart, for its pickup time. */
    private static JsonNode placeCart(JsonNode cart, ObjectNode user) {
        ObjectNode reservation = JSON.createObjectNode()
                .put("id", UUID.randomUUID().toString())
                .put("reservationToken", UUID.randomUUID().toString())
                .put("type", "TAKEOUT").put("status", "PENDING").put("timePlaced", now())
                .put("reservedFrom", cart.path("pickupTime").asLong()).put("reservedTo", cart.path("pickupTime").asLong())
                .put("numberOfPeople", 0);
        ArrayNode orders = reservation.putArray("orders").addObject().put("index", 0).putArray("orders");
        for (JsonNode offer : cart.path("specialOffers")) {
            ObjectNode order = orders.addObject().put("totalPrice", offer.path("totalPrice").asDouble());
            order.set("items", offer.path("items"));
            order.set("specialOffer", offer);
        }
        if (cart.path("items").size() > 0) {
            double total = 0;
            for (JsonNode item : cart.path("items")) {
                total += price(item);
            }
            orders.addObject().put("totalPrice", total).set("items", cart.get("items"));
        }
        data.withArray("reservations").add(finish(owned(reservation, user)));
        System.out.println("Takeout for " + user.path("username").asText() + " at " + Instant.ofEpochSecond(cart.path("pickupTime").asLong()));
        return null;
    }

    /** The guest scanned the table's code: token and table must match a live booking. */
    private static JsonNode validateReservation(String token, String table) {
        ObjectNode reservation = find("reservations", "reservationToken", token);
        if (reservation == null || !isLive(reservation) || !reservation.path("tableNumber").asText().equals(table)) {
            throw new Status(404, "No such reservation at this table");
        }
        reservation.put("status", "CONFIRMED").put("timeConfirmed", now());
        return null;
    }

    /** Guests sat down without booking: confirmed from now until the next booking (at most the usual length). */
    private static JsonNode walkin(ObjectNode table, ObjectNode user) {
        String tableNumber = table.path("tableNumber").asText();
        long to = now() + DEFAULT_LENGTH;
        for (ObjectNode other : overlapping(tableNumber, now(), to, "")) {
            to = Math.min(to, other.path("reservedFrom").asLong());
        }
        if (to - now() < 600) {
            throw new Status(409, "Table is taken");
        }
        ObjectNode reservation = JSON.createObjectNode()
                .put("id", UUID.randomUUID().toString())
                .put("reservationToken", UUID.randomUUID().toString())
                .put("tableNumber", tableNumber)
                .put("type", "STATIC").put("status", "CONFIRMED")
                .put("timePlaced", now()).put("timeConfirmed", now())
                .put("reservedFrom", now()).put("reservedTo", to)
                .put("numberOfPeople", table.path("capacity").asInt());
        reservation.putArray("orders");
        data.withArray("reservations").add(finish(owned(reservation, user)));
        return reservation;
    }

    /** 423 when the table has no booking left today, else the next one, active shortly before it starts. */
    private static JsonNode activeReservation(ObjectNode table) {
        ObjectNode current = current(table.path("tableNumber").asText());
        if (current == null) {
            throw new Status(423, "No current reservation");
        }
        return current.deepCopy().put("active", current.path("status").asText().equals("PENDING")
                && current.path("reservedFrom").asLong() - now() <= activeBefore());
    }

    private static ObjectNode current(String tableNumber) {
        long endOfToday = dayStart(now()) + 86400;
        ObjectNode current = null;
        for (JsonNode r : data.withArray("reservations")) {
            if (isLive(r) && !r.path("type").asText().equals("TAKEOUT") && r.path("tableNumber").asText().equals(tableNumber)
                    && end(r) > now() && r.path("reservedFrom").asLong() < endOfToday
                    && (current == null || r.path("reservedFrom").asLong() < current.path("reservedFrom").asLong())) {
                current = (ObjectNode) r;
            }
        }
        return current;
    }

    private static List<ObjectNode> overlapping(String tableNumber, long from, long to, String exceptId) {
        List<ObjectNode> overlapping = new ArrayList<>();
        for (JsonNode r : data.withArray("reservations")) {
            if (isLive(r) && !r.path("type").asText().equals("TAKEOUT") && r.path("tableNumber").asText().equals(tableNumber)
                    && !r.path("id").asText().equals(exceptId) && r.path("reservedFrom").asLong() < to && from < end(r)) {
                overlapping.add((ObjectNode) r);
            }
        }
        return overlapping;
    }

    /** Bookings whose guests never came are canceled, seated ones whose time ran out completed. */
    private static void expire() {
        for (JsonNode r : data.withArray("reservations")) {
            String status = r.path("status").asText();
            if (status.equals("PENDING") && !r.path("type").asText().equals("TAKEOUT") && r.path("reservedFrom").asLong() + NO_SHOW_AFTER < now()) {
                ((ObjectNode) r).put("status", "CANCELED").put("expired", true);
            } else if (status.matches("CONFIRMED|PREPARING|EATING") && end(r) < now()) {
                ((ObjectNode) r).put("status", "COMPLETED");
            }
        }
    }

    private static boolean isLive(JsonNode reservation) {
        for (String status : LIVE) {
            if (status.equals(reservation.path("status").asText())) {
                return true;
            }
        }
        return false;
    }

    private static long end(JsonNode reservation) {
        long from = reservation.path("reservedFrom").asLong(), to = reservation.path("reservedTo").asLong();
        return to > from ? to : from + DEFAULT_LENGTH;
    }

    /** Fills the guest's name and contact from the account where the booking lacks them. */
    private static ObjectNode owned(ObjectNode reservation, ObjectNode user) {
        reservation.put("user", user.path("username").asText());
        for (String field : new String[]{"realName", "phoneNumber", "address"}) {
            if (reservation.path(field).asText().isEmpty()) {
                reservation.set(field, user.get(field));
            }
        }
        return reservation;
    }

    /** Total price and the cart (the ordered items and offers; empty when nothing is ordered). */
    private static ObjectNode finish(ObjectNode reservation) {
        double total = 0;
        ObjectNode cart = JSON.createObjectNode().put("pickupTime", reservation.path("reservedFrom").asLong());
        ArrayNode items = cart.putArray("items"), offers = cart.putArray("specialOffers");
        for (JsonNode group : reservation.withArray("orders")) {
            for (JsonNode order : group.path("orders")) {
                total += order.path("totalPrice").asDouble();
                if (order.hasNonNull("specialOffer")) {
                    offers.add(order.get("specialOffer"));
                } else {
                    items.addAll((ArrayNode) order.withArray("items"));
                }
            }
        }
        reservation.put("totalPrice", total).set("cart", cart);
        return reservation;
    }

    /** An item's price with its chosen extras. */
    private static double price(JsonNode item) {
        double price = item.path("price").asDouble();
        for (JsonNode decorator : item.path("decorators")) {
            price += decorator.path("active").asBoolean() ? decorator.path("price").asDouble() : 0;
        }
        return price;
    }
    //endregion

    //region waiters and events
    private static JsonNode callWaiter(ObjectNode table) {
        for (JsonNode ticket : data.withArray("tickets")) {
            if (ticket.path("tableNumber").asText().equals(table.path("tableNumber").asText()) && ticket.path("status").asText().equals("NEW")) {
                throw new Status(401, "The waiter is already called");
            }
        }
        data.withArray("tickets").addObject()
                .put("id", UUID.randomUUID().toString())
                .put("status", "NEW")
                .put("waiterId", table.path("assignedWaiter").asText())
                .put("tableNumber", table.path("tableNumber").asText())
                .put("timestamp", now());
        System.out.println("Table " + table.path("tableNumber").asText() + " calls waiter " + table.path("assignedWaiter").asText());
        return null;
    }

    private static JsonNode saveEvent(ObjectNode event) {
        if (!event.hasNonNull("id") || event.path("id").asText().isEmpty()) {
            event.put("id", UUID.randomUUID().toString());
        } else if (find("events", "id", event.path("id").asText()) != null) {
            data.withArray("events").remove(indexOf("events", "id", event.path("id").asText()));
        }
        data.withArray("events").add(event);
        return null;
    }

    private static ArrayNode eventsOfDay(long time) {
        ArrayNode events = JSON.createArrayNode();
        long start = dayStart(time);
        for (JsonNode event : data.withArray("events")) {
            if (event.path("from").asLong() >= start && event.path("from").asLong() < start + 86400) {
                events.add(event);
            }
        }
        return events;
    }

    /** Guests (events and bookings) per table that day, against its capacity. */
    private static JsonNode statistics(long time) {
        long start = dayStart(time);
        Map<String, Long> used = new HashMap<>();
        for (JsonNode event : eventsOfDay(time)) {
            used.merge(event.path("tableNumber").asText(), event.path("guestsMale").asLong() + event.path("guestsFemale").asLong(), Long::sum);
        }
        for (JsonNode r : data.withArray("reservations")) {
            if (isLive(r) && r.path("reservedFrom").asLong() >= start && r.path("reservedFrom").asLong() < start + 86400) {
                used.merge(r.path("tableNumber").asText(), r.path("numberOfPeople").asLong(), Long::sum);
            }
        }
        ArrayNode statistics = JSON.createArrayNode();
        for (JsonNode table : data.withArray("tables")) {
            statistics.addObject()
                    .put("tableNumber", table.path("tableNumber").asText())
                    .put("capacity", table.path("capacity").asInt())
                    .put("used", used.getOrDefault(table.path("tableNumber").asText(), 0L));
        }
        return statistics;
    }
    //endregion

    //region images
    /** One solid shape in the seed's colour, on a transparent ground; drawn once per id. */
    private static byte[] image(String id) throws IOException {
        JsonNode spec = data.path("images").path(id);
        if (spec.isMissingNode()) {
            throw new Status(404, "No such image");
        }
        if (!images.containsKey(id)) {
            int w = spec.path("width").asInt(), h = spec.path("height").asInt();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.decode(spec.path("color").asText()));
            switch (spec.path("shape").asText()) {
                case "circle": g.fillOval(0, 0, w, h); break;
                case "triangle": g.fillPolygon(new int[]{w / 2, w, 0}, new int[]{0, h, h}, 3); break;
                case "diamond": g.fillPolygon(new int[]{w / 2, w, w / 2, 0}, new int[]{0, h / 2, h, h / 2}, 4); break;
                case "rounded": g.fillRoundRect(0, 0, w, h, Math.min(w, h) / 4, Math.min(w, h) / 4); break;
                default: g.fillRect(0, 0, w, h);
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            images.put(id, png.toByteArray());
        }
        return images.get(id);
    }
    //endregion

    //region plumbing
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Days are UTC days, as the app's date picker gives them (midnight UTC). */
    private static long dayStart(long time) {
        return time - Math.floorMod(time, 86400L);
    }

    private static ObjectNode find(String list, String field, String value) {
        int index = indexOf(list, field, value);
        return index < 0 ? null : (ObjectNode) data.withArray(list).get(index);
    }

    private static int indexOf(String list, String field, String value) {
        ArrayNode array = data.withArray(list);
        for (int i = 0; i < array.size(); i++) {
            if (value != null && value.equals(array.get(i).path(field).asText())) {
                return i;
            }
        }
        return -1;
    }

    private static ObjectNode found(ObjectNode node, String message) {
        if (node == null) {
            throw new Status(404, message);
        }
        return node;
    }

    private static ArrayNode filter(ArrayNode array, String field, String value) {
        ArrayNode matching = JSON.createArrayNode();
        for (JsonNode node : array) {
            if (node.path(field).asText().equals(value)) {
                matching.add(node);
            }
        }
        return matching;
    }

    /** Replaces every {"hr": ..., "en": ...} by the text in the asked language. */
    private static JsonNode localize(JsonNode node, String language) {
        if (node.isObject() && node.size() == 2 && node.has("hr") && node.has("en")) {
            return node.get(language);
        }
        if (node.isObject()) {
            ObjectNode copy = JSON.createObjectNode();
            node.fields().forEachRemaining(field -> copy.set(field.getKey(), localize(field.getValue(), language)));
            return copy;
        }
        if (node.isArray()) {
            ArrayNode copy = JSON.createArrayNode();
            node.forEach(element -> copy.add(localize(element, language)));
            return copy;
        }
        return node;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static JsonNode read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.size() == 0 ? JSON.createObjectNode() : JSON.readTree(bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        System.out.println("[server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + code);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
    //endregion
}
