/*
 * Collects request path strings as public constants so every class that needs a path reads one
 * shared spelling of it. The paths group by prefix: versioned /api/v1 and /api/v2 routes, some
 * with an extra pub segment, unversioned /api/<area> routes, and separate /auth, /bug and /images
 * roots. Each value is a compile-time constant, which Java copies into every class that reads it.
 * After changing one, recompile those classes too.
 */
package ba.euroepxress.bizarre.api.model.common;

/**
 * Declared abstract with only static members, so it is never instantiated. The annotation silences
 * every warning on the class.
 */
@SuppressWarnings("ALL")
public abstract class API {

    /**
     * Constant names mirror their paths, with slashes turned into underscores. The entries below
     * follow this pattern, with one exception noted further down.
     */
    public static final String API_V1_CHECK_OVERLAP      = "/api/v1/check_overlap";
    public static final String API_V1_RESERVATION_CREATE = "/api/v1/reservation_create";

    public static final String API_V1_RESERVATION_CANCEL = "/api/v1/reservation_cancel";
    public static final String API_V1_MY_RESERVATIONS = "/api/v1/my_reservations";
    public static final String API_V1_TABLE_FIND = "/api/v1/table_find";

    /**
     * Versions are mixed here: the panorama read path carries /v1/pub, while the save and kitchen
     * routes have no version segment and share no prefix with it.
     */
    public static final String API_V1_PUB_PANORAMA = "/api/v1/pub/panorama";
    public static final String API_PANORAMA_SAVE = "/api/panorama/save";
    public static final String API_KITCHEN_PIN_RESERVATION = "/api/kitchen/pin_reservation";

    /**
     * The v1 and v2 variants of building_get are separate constants. Removing either breaks
     * compilation wherever it is still referenced.
     */
    public static final String API_V1_PUB_BUILDING_GET = "/api/v1/pub/building_get";
    public static final String API_V2_PUB_BUILDING_GET = "/api/v2/pub/building_get";

    /**
     * Restaurant routes sit under the unversioned /api/restaurant prefix.
     */
    public static final String API_RESTAURANT_BUILDING_TABLES       = "/api/restaurant/building_tables";
    public static final String API_RESTAURANT_BUILDING_TABLE_RESERVATIONS       = "/api/restaurant/building_table_reservations";
    public static final String API_RESTAURANT_BUILDING_SAVE         = "/api/restaurant/building_save";
    public static final String API_RESTAURANT_TABLE_CREATE         = "/api/restaurant/table_create";

    public static final String API_V1_RESERVATION_PLACE     = "/api/v1/reservation_place";
    public static final String API_V1_RESERVATION_CART_PLACE     = "/api/v1/reservation_cart_place";
    /**
     * This path and API_USERS_USER_SAVE further down end in the same user_save segment but differ
     * in prefix, so they are two distinct paths.
     */
    public static final String API_V1_USER_SAVE             = "/api/v1/user_save";
    public static final String API_V1_PASSWORD_CHANGE       = "/api/v1/password_change";
    public static final String API_V1_TABLES_GET            = "/api/v1/tables_get";
    /**
     * Second version of tables_get, kept beside the v1 path above.
     */
    public static final String API_V2_TABLES_GET            = "/api/v2/tables_get";
    public static final String API_V1_PUB_PLACE_SIMPLE      = "/api/v1/pub/place_simple";
    public static final String API_V1_RESERVATION_VALIDATE  = "/api/v1/reservation_validate";
    public static final String API_V1_PUB_GET_MENU          = "/api/v1/pub/get_menu";
    /**
     * Menu read routes share the unversioned /api/menu prefix with the menu write routes further
     * down.
     */
    public static final String API_MENU_CATEGORIES          = "/api/menu/categories";
    public static final String API_MENU_ITEMS_ALL           = "/api/menu/items_all";

    /**
     * Camera routes nest one level deeper, under /api/v1/pub/cameras.
     */
    public static final String API_V1_PUB_CAMERAS_VALIDATE = "/api/v1/pub/cameras/validate";
    public static final String API_V1_PUB_CAMERAS_GENERATE = "/api/v1/pub/cameras/generate";
    public static final String API_V1_PUB_OFFERS_GET = "/api/v1/pub/offers_get";

    /**
     * Only the registration path carries the pub segment; the details path beside it does not.
     */
    public static final String API_V1_PUB_USER_REGISTER     = "/api/v1/pub/user_register";
    public static final String API_V1_USER_DETAILS          = "/api/v1/user_details";

    /**
     * Authentication routes live outside /api, under their own /auth root.
     */
    public static final String AUTH_LOGIN = "/auth/login";
    public static final String AUTH_REGISTER = "/auth/register";
    public static final String AUTH_RESET = "/auth/reset";
    public static final String AUTH_CONFIRM = "/auth/confirm";
    /**
     * Reservation routes under /api/reservations. Where a path repeats the word reservation, its
     * constant name repeats it too.
     */
    public static final String API_RESERVATIONS_AGGREGATE = "/api/reservations/aggregate";
    public static final String API_RESERVATIONS_SEARCH = "/api/reservations/search";
    public static final String API_RESERVATIONS_RESERVATION_GET_ALL = "/api/reservations/reservation_get_all";
    public static final String API_RESERVATIONS_GET_TABLE_NUMBER = "/api/reservations/get_table_number";
    public static final String API_RESERVATIONS_RESERVATION_BY_TOKEN = "/api/reservations/reservation_by_token";

    /**
     * Event routes nest under /api/reservations/events.
     */
    public static final String API_RESERVATIONS_EVENTS_STATS = "/api/reservations/events/stats";
    public static final String API_RESERVATIONS_EVENTS_SAVE = "/api/reservations/events/save";
    public static final String API_RESERVATIONS_EVENTS_ALL = "/api/reservations/events/all";
    public static final String API_RESERVATIONS_EVENTS_DAY = "/api/reservations/events/day";
    public static final String API_RESERVATIONS_EVENTS_DELETE = "/api/reservations/events/delete";
    public static final String API_RESERVATIONS_EVENTS_CONFIRM = "/api/reservations/events/confirm";

    /**
     * Five more /api/reservations routes whose last segments name queue, finalize, assign and
     * preparation steps.
     */
    public static final String API_RESERVATIONS_RESERVATION_QUEUE = "/api/reservations/reservation_queue";
    public static final String API_RESERVATIONS_RESERVATION_FINALIZE = "/api/reservations/reservation_finalize";
    public static final String API_RESERVATIONS_RESERVATION_ASSIGN = "/api/reservations/reservation_assign";
    public static final String API_RESERVATIONS_RESERVATION_START_PREPARE = "/api/reservations/reservation_start_prepare";
    public static final String API_RESERVATIONS_RESERVATIONS_IN_PREPARATION = "/api/reservations/reservations_in_preparation";

    /**
     * The bug report route uses its own /bug root.
     */
    public static final String BUG_REPORT = "/bug/report";

    public static final String IMAGES_IMAGE_UPLOAD = "/images/image_upload";
    /**
     * The {id} segment is a path template placeholder. This string is therefore a pattern, not a
     * literal path, and must be filled in or matched with an id value.
     */
    public static final String IMAGES_IMAGE_GET_ID = "/images/image_get/{id}";
    public static final String IMAGES_IMAGES_ALL = "/images/images_all";

    /**
     * Device battery route under the /api/devices prefix.
     */
    public static final String API_DEVICES_BATTERY_STATUSES = "/api/devices/battery_statuses";

    /**
     * Menu write routes, on the same /api/menu prefix as the read routes above.
     */
    public static final String API_MENU_DELETE_CATEGORY = "/api/menu/delete_category";
    public static final String API_MENU_SAVE_CATEGORIES = "/api/menu/save_categories";
    public static final String API_MENU_SAVE_CATEGORY = "/api/menu/save_category";
    public static final String API_MENU_CREATE_CATEGORY = "/api/menu/create_category";
    public static final String API_MENU_CREATE_ITEM = "/api/menu/create_item";

    public static final String API_USERS_USERS_ALL = "/api/users/users_all";
    public static final String API_USERS_GET_ALL_WAITERS = "/api/users/get_all_waiters";
    /**
     * The one constant whose name does not mirror its path: the path ends in loyalty_users, the
     * name in LOYALTY.
     */
    public static final String API_USERS_LOYALTY = "/api/users/loyalty_users";
    public static final String API_USERS_USER_CREATE = "/api/users/user_create";
    public static final String API_USERS_USER_DELETE = "/api/users/user_delete";
    public static final String API_USERS_USER_SAVE = "/api/users/user_save";

    /**
     * News article routes under /api/news.
     */
    public static final String API_NEWS_ARTICLE_CREATE = "/api/news/article_create";
    public static final String API_NEWS_ARTICLE_DELETE = "/api/news/article_delete";
    public static final String API_NEWS_ARTICLE_SAVE = "/api/news/article_save";
    public static final String API_NEWS_ARTICLE_ALL = "/api/news/article_all";
    public static final String API_NEWS_ARTICLE_PUSH = "/api/news/article_push";

    /**
     * Offer write routes. The offers read path is API_V1_PUB_OFFERS_GET, which sits under
     * /api/v1/pub instead.
     */
    public static final String API_OFFERS_OFFER_CREATE = "/api/offers/offer_create";
    public static final String API_OFFERS_OFFER_DELETE = "/api/offers/offer_delete";
    public static final String API_OFFERS_OFFER_SAVE = "/api/offers/offer_save";

    /**
     * Article read paths under the pub segment, separate from the /api/news routes above.
     */
    public static final String API_V1_PUB_ARTICLE_GET = "/api/v1/pub/article_get";
    public static final String API_V1_PUB_ARTICLE_ALL = "/api/v1/pub/article_all";

    public static final String API_V1_PUB_CONTACT_FORM = "/api/v1/pub/contact_form";
    public static final String API_V1_PUB_NEWS_SUBSCRIBE = "/api/v1/pub/news_subscribe";

    public static final String API_V1_PARKING_TICKET = "/api/v1/parking_ticket";

    /**
     * Three /api/v1 routes for getting reservations, listing transferable tables and transferring
     * a reservation.
     */
    public static final String API_V1_GET_RESERVATIONS = "/api/v1/get_reservations";
    public static final String API_V1_GET_TRANSFERABLE_TABLES = "/api/v1/get_transferable_tables";
    public static final String API_V1_TRANSFER_RESERVATION = "/api/v1/transfer_reservation";

    public static final String API_V1_WALKIN = "/api/v1/walkin";

    /**
     * Active-reservation and call-waiter routes, followed below by waiter ticket and resolve
     * routes.
     */
    public static final String API_V1_GET_ACTIVE_RESERVATION = "/api/v1/get_active_reservation";
    public static final String API_V1_CALL_WAITER = "/api/v1/call_waiter";

    public static final String API_V1_WAITER_TICKETS = "/api/v1/waiter_tickets";
    public static final String API_V1_WAITER_RESOLVE = "/api/v1/waiter_resolve";

    /**
     * Logout and battery_save routes under /api/v1, distinct from the /api/devices battery path
     * above.
     */
    public static final String API_V1_LOGOUT = "/api/v1/logout";
    public static final String API_V1_BATTERY_SAVE = "/api/v1/battery_save";

    /**
     * Last constant. A new path added here should keep the naming pattern so it can be found by
     * its path.
     */
    public static final String API_V1_RESEND_CONFIRMATION = "/api/v1/resend_confirmation";

}
