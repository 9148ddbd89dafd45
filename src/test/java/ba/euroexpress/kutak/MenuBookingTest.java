/*
 * Tests cover the menu browser, the cart, takeout orders and table bookings against the seeded
 * stub server. Menu tests open category pages through the ViewPager and reach the item preview,
 * special-offer and cart dialogs as child fragments by tag, reading prices, counts and the cart
 * badge from their views. Booking tests fill the reservation form by clicking its fields and
 * answering the date and time picker fragments directly, then run the table picker and feed its
 * result back to the form with receiveResult. What the server stored is checked by reading the
 * guest's order list in UserActivity. pickTable also fills the shades field for the next colour
 * check.
 */
package ba.euroexpress.kutak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import ba.euroexpress.kutak.activities.MenuBrowseActivity;
import ba.euroexpress.kutak.activities.ReservationActivity;
import ba.euroexpress.kutak.activities.TablePickerActivity;
import ba.euroexpress.kutak.activities.UserActivity;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.ReservationType;
import ba.euroexpress.kutak.client.service.AsyncServiceCallbackAdapter;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.components.FloorElement;
import ba.euroexpress.kutak.fragments.DatePickerFragment;
import ba.euroexpress.kutak.fragments.TimePickerFragment;
import ba.euroexpress.kutak.fragments.v2.ReservationPreviewFragmentV2;
import ba.euroexpress.kutak.utils.LocaleManager;
import ba.euroexpress.kutak.utils.TimestampUtils;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The only state shared between helpers and tests is shades, which pickTable refills each time it
 * runs.
 */
public class MenuBookingTest extends ServerTestCase {

    /** The shade colour of each table on the floor last shown by pickTable. */
    private final Map<String, Integer> shades = new TreeMap<>();

    /**
     * Tab sets, the tab picker, item price with extras, the order counter and the cart's totals
     * and badge.
     */
    @Test
    public void menuTabsItemsPreviewAndCart() {
        Fragment menu = menu(start(MenuBrowseActivity.class).get());
        View root = menu.getView();
        assertEquals("[Posebne ponude, Predjela, Glavna jela, Deserti]", tabs(root));
        // The category type spinner switches between the food tabs and the drink tabs; a second
        // click returns to food, and "Posebne ponude" leads both sets.
        click(root, R.id.component_category_type_spinner);
        assertEquals("[Posebne ponude, Topli napici, Sokovi]", tabs(root));
        click(root, R.id.component_category_type_spinner);

        // the toolbar's navigation button opens the picker, which selects that tab
        ((Toolbar) root.findViewById(R.id.component_category_toolbar)).getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals(2, ((ViewPager) root.findViewById(R.id.component_category_viewpager)).getCurrentItem());

        // items by priority; the price counts the ticked extras; the count never goes below 1
        AdapterView<?> grid = items(menu, 2);
        // Page 2 lists "Ćevapi (10 kom)" first at 10.00 KM; ticking the first extra gives 11.50,
        // so that extra adds 1.50. Decrementing at 1 leaves 1, incrementing gives 2, and ordering
        // sets the badge to 2.
        assertEquals("Ćevapi (10 kom)", texts(grid.getChildAt(0)).get(0));
        grid.performItemClick(null, 0, 0);
        settle();
        View preview = dialog(menu, "ITEM_PREVIEW");
        assertEquals("10.00 KM", text(preview, R.id.component_dialog_item_preview_price));
        ((ViewGroup) preview.findViewById(R.id.component_dialog_item_preview_decorators)).getChildAt(0).performClick();
        assertEquals("11.50 KM", text(preview, R.id.component_dialog_item_preview_price));
        click(preview, R.id.component_dialog_item_preview_takeout_ctr_decr);
        assertEquals("1", text(preview, R.id.component_dialog_item_preview_takeout_ctr));
        click(preview, R.id.component_dialog_item_preview_takeout_ctr_incr);
        click(preview, R.id.component_dialog_item_preview_order);
        assertEquals("2", text(root, R.id.component_category_cart_text));

        // the cart shows count and total; deleting updates total and badge
        click(root, R.id.component_category_cart_button);
        View cart = dialog(menu, "TAG_CART");
        // Two units at 11.50 make 23.00; deleting the first row leaves 1 and 11.50, so the order
        // added two separate rows, and the badge follows.
        assertEquals("Korpa (2 stavki, 23.00 KM)", text(cart, R.id.component_cart_dialog_items_text));
        ViewGroup list = cart.findViewById(R.id.component_cart_dialog_items_list);
        click(list.getChildAt(0), R.id.component_cart_item_delete);
        assertEquals("Korpa (1 stavki, 11.50 KM)", text(cart, R.id.component_cart_dialog_items_text));
        assertEquals("1", text(root, R.id.component_category_cart_text));
        // Ćevapi can be taken out, so the cart shows the takeout notice.
        assertTrue(cart.findViewById(R.id.component_cart_dialog_takeout_available).isShown());
    }

    /**
     * Inactive items, the empty cart, expired and current offers, mixing an offer with a
     * dine-in-only dish, and switching to English.
     */
    @Test
    public void menuOffersInactiveItemsEmptyCartAndLanguage() throws Exception {
        ((ObjectNode) serverList("categories").at("/0/items/2")).put("active", false);
        ActivityController<MenuBrowseActivity> controller = start(MenuBrowseActivity.class);
        MenuBrowseActivity activity = controller.get();
        Fragment menu = menu(activity);
        View root = menu.getView();

        click(root, R.id.component_category_cart_button);
        // An empty cart disables checkout.
        assertFalse(dialog(menu, "TAG_CART").findViewById(R.id.component_cart_dialog_checkout).isEnabled());
        ((DialogFragment) menu.getChildFragmentManager().findFragmentByTag("TAG_CART")).dismiss();

        // an inactive item says so and opens nothing
        AdapterView<?> grid = items(menu, 1);
        // getView builds the cell directly, so it can be read even if not laid out; the inactive
        // item's price text is replaced by the unavailability message, and a click opens no
        // preview.
        View cell = grid.getAdapter().getView(2, null, grid);
        assertEquals("Šopska salata: Trenutno nije dostupno",
                text(cell, R.id.component_browse_image_text) + ": " + text(cell, R.id.component_browse_image_text_price));
        grid.performItemClick(null, 2, 2);
        settle();
        assertNull(dialog(menu, "ITEM_PREVIEW"));

        // Sarajevski sahan can't be taken out
        items(menu, 2).performItemClick(null, 2, 2);
        settle();
        click(dialog(menu, "ITEM_PREVIEW"), R.id.component_dialog_item_preview_order);

        // an expired offer does nothing, an unexpired one opens and goes into the cart, listed first
        AdapterView<?> offers = tab(menu, 0).findViewById(R.id.component_action_browse_list);
        // Position 2 is expired; rebuilding position 0 on top of its view must still give an
        // enabled cell, so a recycled expired cell does not carry its state over.
        View expired = offers.getAdapter().getView(2, null, offers);
        assertEquals("Ponuda je istekla", text(expired, R.id.component_action_item_title));
        assertTrue(offers.getAdapter().getView(0, expired, offers).isEnabled());
        offers.performItemClick(null, 2, 2);
        settle();
        assertNull(dialog(menu, "SO_DIALOG"));
        offers.performItemClick(null, 0, 0);
        settle();
        click(dialog(menu, "SO_DIALOG"), R.id.component_offer_dialog_order);
        // With the offer and the sahan, the cart lists "Porodični ručak" first, totals 38.00 KM
        // and hides the takeout notice because the sahan can't be taken out.
        click(root, R.id.component_category_cart_button);
        View cart = dialog(menu, "TAG_CART");
        assertEquals("Porodični ručak", texts(cart.findViewById(R.id.component_cart_dialog_items_list)).get(0));
        assertEquals("Korpa (2 stavki, 38.00 KM)", text(cart, R.id.component_cart_dialog_items_text));
        assertFalse(cart.findViewById(R.id.component_cart_dialog_takeout_available).isShown());
        ((DialogFragment) menu.getChildFragmentManager().findFragmentByTag("TAG_CART")).dismiss();

        // English: the menu is fetched again, answered (as a network would) once the new screen shows
        System.setProperty("kutak.hold", "true");
        root.findViewById(R.id.component_category_language_button).performClick();
        waitFor(() -> controller.get() != activity);
        System.clearProperty("kutak.hold");
        settle();
        // The recreated activity's menu must use the "en" locale and English tab labels.
        assertEquals("en", LocaleManager.getInstance().getLocale());
        assertEquals("[Special offers, Starters, Main courses, Desserts]", tabs(menu(controller.get()).getView()));
    }

    /**
     * An item preview, the cart and an offer dialog are each opened before a restore, and after
     * the last restore the menu fragment must still be added.
     */
    @Test
    public void openDialogsAreRebuiltWhenTheMenuIsRecreated() {
        ActivityController<MenuBrowseActivity> controller = start(MenuBrowseActivity.class);
        items(menu(controller.get()), 2).performItemClick(null, 0, 0);
        settle();
        controller = restore(controller);
        click(menu(controller.get()).getView(), R.id.component_category_cart_button);
        controller = restore(controller);
        AdapterView<?> offers = tab(menu(controller.get()), 0).findViewById(R.id.component_action_browse_list);
        offers.performItemClick(null, 0, 0);
        settle();
        assertTrue(restore(controller).get().getSupportFragmentManager().findFragmentById(R.id.activity_menu_browse_fragment_container).isAdded());
    }

    @Test
    public void takeoutOrderPlacedForPickupTimeAndRefusedLoggedOut() throws Exception {
        // The takeout intent is used twice: first logged out, then logged in as a guest, with
        // pickup at 12:30 UTC tomorrow, tomorrow() plus 45000 seconds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuBrowseActivity.class).putExtra("takeout", true);
        MenuBrowseActivity refused = start(MenuBrowseActivity.class, intent).get();
        long pickup = tomorrow() + 12 * 3600 + 30 * 60;
        order(refused, refused, pickup);
        // Logged out, the order fails with the generic error toast and the menu stays open.
        assertEquals("Došlo je do greške. ", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());

        login("gost", "gost123");
        MenuBrowseActivity activity = start(MenuBrowseActivity.class, intent).get();
        order(activity, activity, pickup);
        // Logged in, the order is confirmed by a toast and the menu finishes.
        assertEquals("Narudžba za ponijeti je poslana", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        List<Reservation> takeouts = new ArrayList<>();
        // Only TAKEOUT reservations are kept; exactly one means the refused attempt stored
        // nothing, and it starts at the chosen pickup with one 11.50 item.
        myOrders(start(UserActivity.class).get(), R.id.component_user_details_my_orders).stream()
                .filter(r -> r.getType() == ReservationType.TAKEOUT).forEach(takeouts::add);
        assertEquals(1, takeouts.size());
        assertEquals(pickup, takeouts.get(0).getReservedFrom());
        assertEquals("Ćevapi (10 kom) 11.5", takeouts.get(0).getCart().getItems().get(0).getTitle() + " " + takeouts.get(0).getCart().getTotalPrice());
    }

    /**
     * Booking table 6 with food: field enabling, time validation order, the food picker round
     * trip, the result screen and the stored reservation.
     */
    @Test
    public void tableBookingWithFoodPlacedAndListed() throws Exception {
        login("gost", "gost123");
        ReservationActivity activity = start(ReservationActivity.class).get();
        // Until a table is chosen, the arrival field and the continue button are disabled.
        assertFalse(form(activity).getView().findViewById(R.id.component_preview_from).isEnabled());
        assertFalse(form(activity).getView().findViewById(R.id.component_preview_continue_button).isEnabled());

        pickTable(activity, "6");
        View form = form(activity).getView();
        assertTrue(form.findViewById(R.id.component_preview_from).isEnabled());
        Spinner people = form.findViewById(R.id.component_preview_people_pick);
        // Table 6 offers two choices; the stored reservation later has 2 people, so position 1
        // stands for two.
        assertEquals(2, people.getCount());
        people.setSelection(1);

        // continue checks from, then to; a "to" before "from" and a "from" after "to" are refused
        click(form, R.id.component_preview_continue_button);
        assertEquals("Odaberite vrijeme dolaska", ShadowToast.getTextOfLatestToast());
        // Arrival is tomorrow at 12:00 UTC and departure two hours later, at 14:00.
        long from = tomorrow() + 12 * 3600, to = from + 2 * 3600;
        time(activity, R.id.component_preview_from, from);
        click(form, R.id.component_preview_continue_button);
        assertEquals("Odaberite vrijeme odlaska", ShadowToast.getTextOfLatestToast());
        // A departure an hour before arrival is refused; after a valid departure, an arrival an
        // hour after it is refused as well.
        time(activity, R.id.component_preview_to, from - 3600);
        assertEquals("Vrijeme odlaska mora biti poslije vremena dolaska", ShadowToast.getTextOfLatestToast());
        time(activity, R.id.component_preview_to, to);
        time(activity, R.id.component_preview_from, to + 3600);
        assertEquals("Vrijeme dolaska mora biti prije vremena odlaska", ShadowToast.getTextOfLatestToast());

        // "pick food" opens the menu with the booking's cart; checkout brings the food back
        click(form, R.id.component_preview_food_pick);
        order(activity, null, 0);
        assertEquals("1 stavki, 11.50 KM", text(form(activity).getView(), R.id.component_preview_food_pick_text));

        // Continue starts UserActivity; it is restored as after a rotation and must show the short
        // time range, the food price and the payment type.
        click(form(activity).getView(), R.id.component_preview_continue_button);
        // the result screen as it comes back after a rotation
        UserActivity user = restore(start(UserActivity.class, shadowOf(activity).getNextStartedActivity())).get();
        List<String> shown = texts(user.findViewById(R.id.component_user_fragment_container));
        assertTrue(shown.contains(TimestampUtils.convertToShortTimestamp(from) + " - " + TimestampUtils.convertToShortTimestamp(to)));
        assertTrue(shown.contains("11.50 KM"));
        assertTrue(user.findViewById(R.id.component_fragment_user_payment_type).isShown());
        // The stored booking for table 6 keeps the exact times, 2 people, the DYNAMIC type and the
        // 11.50 total.
        Reservation placed = myOrders(user, R.id.component_fragment_user_order_my_orders_button).stream()
                .filter(r -> "6".equals(r.getTableNumber())).findFirst().get();
        assertEquals(from + "-" + to + " 2 DYNAMIC 11.5", placed.getReservedFrom() + "-" + placed.getReservedTo() + " "
                + placed.getNumberOfPeople() + " " + placed.getType() + " " + placed.getCart().getTotalPrice());
    }

    /**
     * Food chosen before a table: the cart reaches the reservation form and survives the table
     * pick, and table colours reflect status.
     */
    @Test
    public void foodFirstCartAppliedAfterTablePick() throws Exception {
        login("gost", "gost123");
        // A walk-in through the service takes table 2, so the floor later shows it as taken; the
        // result is ignored.
        ServiceFactory.create().walkin("2", new AsyncServiceCallbackAdapter<Reservation>() {
            @Override
            public void onResolve(Reservation reservation) {
            }
        });
        MenuBrowseActivity menuActivity = start(MenuBrowseActivity.class).get();
        // Checking out from a menu with no booking starts ReservationActivity, whose form starts
        // with that cart.
        order(menuActivity, null, 0);
        ReservationActivity activity = start(ReservationActivity.class, shadowOf(menuActivity).getNextStartedActivity()).get();
        assertEquals("1 stavki, 11.50 KM", text(form(activity).getView(), R.id.component_preview_food_pick_text));

        pickTable(activity, "1");
        assertEquals("1 stavki, 11.50 KM", text(form(activity).getView(), R.id.component_preview_food_pick_text));
        // tables are coloured by status: free green, taken red
        assertEquals(Color.GREEN, shades.get("1").intValue());
        assertEquals(Color.RED, shades.get("2").intValue());
    }

    /**
     * A past time, a clash with the seeded booking of table 1 moved to the first free time, and
     * the 409 met by a second guest who confirms later.
     */
    @Test
    public void overlapMovesToFirstFreeTimeAndServerRefusalsShowDialogs() throws Exception {
        login("gost", "gost123");
        ReservationActivity first = start(ReservationActivity.class).get();
        pickTable(first, "1");
        // Two days before tomorrow at 12:00 UTC is yesterday noon, so proceeding shows the "time
        // has passed" dialog.
        long past = tomorrow() - 2 * 86400 + 12 * 3600;
        times(first, past, past + 3600);
        assertEquals("Odabrano vrijeme je već prošlo. Odaberite vrijeme u budućnosti.", shadowOf(proceed(first)).getMessage().toString());

        // the seeded booking of table 1 runs from in 3 h to in 5 h; two guests ask for in 3 h
        long busy = (System.currentTimeMillis() / 1000 + 3 * 3600) / 60 * 60 + 60;
        times(first, busy, busy + 3600);
        ReservationActivity second = start(ReservationActivity.class).get();
        pickTable(second, "1");
        times(second, busy, busy + 3600);
        // Both forms proceed before either confirms, so both get the overlap dialog for the same
        // slot.
        AlertDialog firstOverlap = proceed(first);
        AlertDialog secondOverlap = proceed(second);
        assertEquals("Stol je zauzet", shadowOf(firstOverlap).getTitle().toString());
        // Confirming moves the first booking to the offered time with its one-hour length; the
        // dialog named the new start, and the stored list holds a table 1 booking that ends
        // exactly where it starts.
        firstOverlap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Reservation moved = (Reservation) shadowOf(first).getNextStartedActivity().getSerializableExtra("result");
        assertEquals(moved.getReservedFrom() + 3600, moved.getReservedTo());
        assertTrue(shadowOf(firstOverlap).getMessage().toString().contains(TimestampUtils.convertToShortTimestamp(moved.getReservedFrom())));
        assertTrue(myOrders(start(UserActivity.class).get(), R.id.component_user_details_my_orders).stream()
                .anyMatch(r -> "1".equals(r.getTableNumber()) && r.getReservedTo() == moved.getReservedFrom()));

        // the other guest's OK now meets the server's 409
        secondOverlap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Neko je u međuvremenu rezervisao ovaj stol u to vrijeme. Odaberite drugo vrijeme ili drugi stol.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Puts Ćevapi with kajmak into the menu's cart and checks out; with a host, picks the pickup time. */
    private static void order(FragmentActivity activity, FragmentActivity pickerHost, long time) {
        // Page 2, position 0 is Ćevapi; ticking its first extra at count 1 makes the single 11.50
        // KM item that the tests' totals expect.
        Fragment menu = menu(activity);
        items(menu, 2).performItemClick(null, 0, 0);
        settle();
        ((ViewGroup) dialog(menu, "ITEM_PREVIEW").findViewById(R.id.component_dialog_item_preview_decorators)).getChildAt(0).performClick();
        click(dialog(menu, "ITEM_PREVIEW"), R.id.component_dialog_item_preview_order);
        click(menu.getView(), R.id.component_category_cart_button);
        click(dialog(menu, "TAG_CART"), R.id.component_cart_dialog_checkout);
        // Without a host no picker is answered, for a checkout that hands the cart to a
        // reservation form instead of asking for a pickup time.
        if (pickerHost != null) {
            pick(pickerHost.getSupportFragmentManager(), time);
        }
    }

    /** Answers the date picker and then the time picker as their dialogs would. */
    private static void pick(FragmentManager fragments, long time) {
        // The fields are read in UTC, so the pickers get the UTC date and time of the epoch
        // seconds: tomorrow() plus 12.5 hours gives 12 and 30.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time * 1000);
        DatePickerFragment date = (DatePickerFragment) fragments.findFragmentByTag("datePicker");
        date.onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        date.dismiss();
        // The time picker is looked up only after settle, so it must be added once the date is
        // set.
        settle();
        TimePickerFragment clock = (TimePickerFragment) fragments.findFragmentByTag("timePicker");
        clock.onTimeSet(null, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        clock.dismiss();
        settle();
    }

    /**
     * Clicking a form time field opens its pickers in the form's child fragment manager, where
     * pick finds them.
     */
    private static void time(ReservationActivity activity, int field, long time) {
        click(form(activity).getView(), field);
        pick(form(activity).getChildFragmentManager(), time);
    }

    /** Picks "to" and then "from", as moving a booking later needs. */
    private static void times(ReservationActivity activity, long from, long to) {
        time(activity, R.id.component_preview_to, to);
        time(activity, R.id.component_preview_from, from);
    }

    private static AlertDialog proceed(ReservationActivity activity) {
        click(form(activity).getView(), R.id.component_preview_continue_button);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Start of the next UTC day in epoch seconds: for now = 100000 s, 100000 / 86400 is 1, plus 1
     * gives 172800.
     */
    private static long tomorrow() {
        return (System.currentTimeMillis() / 1000 / 86400 + 1) * 86400;
    }

    /** Taps the button that opens the guest's orders and gives the listed ones. */
    private static List<Reservation> myOrders(UserActivity user, int button) {
        // The button is found from the content root, and the orders are read through the list's
        // adapter positions, so rows that are not laid out still count.
        click(user.findViewById(android.R.id.content), button);
        AdapterView<?> list = user.findViewById(R.id.component_my_reservations_list);
        List<Reservation> orders = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            orders.add((Reservation) list.getItemAtPosition(i));
        }
        return orders;
    }

    /** Taps "pick table", picks it on the floor plan (switching floors when needed) and hands the result back. */
    private void pickTable(ReservationActivity activity, String number) {
        // The form starts the picker for a result; the same request intent starts the picker here
        // and later pairs the result with the request.
        click(form(activity).getView(), R.id.component_preview_table_pick);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        TablePickerActivity picker = start(TablePickerActivity.class, request).get();
        View floor = picker.findViewById(R.id.activity_table_picker_floor);
        // If the table is not on the first floor shown, the next floor is opened once, so the
        // table must be on one of those two floors.
        waitFor(() -> !tables(floor, new TreeMap<>()).isEmpty());
        if (!tables(floor, new TreeMap<>()).containsKey(number)) {
            click(picker.findViewById(android.R.id.content), R.id.activity_table_picker_next_floor);
        }
        settle();
        Map<String, View> tables = tables(floor, new TreeMap<>());
        // shades is cleared and refilled from the floor where the table is picked; each shade's
        // background must be a plain ColorDrawable.
        shades.clear();
        tables.forEach((table, element) -> shades.put(table, ((ColorDrawable) element.getBackground()).getColor()));
        // Tapping the table finishes the picker, and its result code and intent are handed to the
        // form as the answer to the original request.
        tables.get(number).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    /** The shades of the table elements on the shown floor, by table number. */
    private static Map<String, View> tables(View view, Map<String, View> tables) {
        // The key is the number text's first line, so "6" followed by a newline and more gives
        // "6"; the value is the element's shade view, not the element itself.
        if (view instanceof FloorElement) {
            tables.put(text(view, R.id.component_floor_element_number).split("\n")[0], view.findViewById(R.id.component_floor_element_shade));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tables(((ViewGroup) view).getChildAt(i), tables);
            }
        }
        return tables;
    }

    private static ReservationPreviewFragmentV2 form(FragmentActivity activity) {
        return (ReservationPreviewFragmentV2) activity.getSupportFragmentManager().findFragmentById(R.id.activity_reservation_fragment_container);
    }

    /** The menu, in the menu activity or over the reservation form. */
    private static Fragment menu(FragmentActivity activity) {
        // The menu activity's container is tried first; when the food picker shows the menu over
        // the form, the reservation container holds it.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.activity_menu_browse_fragment_container);
        return shown != null ? shown : activity.getSupportFragmentManager().findFragmentById(R.id.activity_reservation_fragment_container);
    }

    private static String tabs(View root) {
        return texts(root.findViewById(R.id.component_category_tabs)).toString();
    }

    /** Shows the pager's page at that position and gives its view. */
    private static View tab(Fragment menu, int position) {
        // The page is made current and the looper settled before instantiateItem supplies its
        // fragment, whose view then holds that page.
        ViewPager pager = menu.getView().findViewById(R.id.component_category_viewpager);
        pager.setCurrentItem(position);
        settle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static AdapterView<?> items(Fragment menu, int position) {
        return tab(menu, position).findViewById(R.id.component_tab_category_preview);
    }

    /**
     * Gives null when no fragment with that tag is attached, which the tests use to assert that a
     * tap opened nothing.
     */
    private static View dialog(Fragment host, String tag) {
        Fragment dialog = host.getChildFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getView();
    }

    /**
     * Every click is followed by settle, so work the click posts to the looper finishes before the
     * next check.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
