package ba.euroexpress.kutak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ba.euroexpress.kutak.activities.MenuBrowseActivity;
import ba.euroexpress.kutak.activities.ReservationActivity;
import ba.euroexpress.kutak.activities.TablePickerActivity;
import ba.euroexpress.kutak.activities.UserActivity;
import ba.euroexpress.kutak.components.FloorElement;
import ba.euroexpress.kutak.fragments.v2.ReservationPreviewFragmentV2;
import ba.euroexpress.kutak.utils.TimestampUtils;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.ReservationType;
import ba.euroexpress.kutak.fragments.DatePickerFragment;
import ba.euroexpress.kutak.fragments.TimePickerFragment;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.server.StubServer;
import ba.euroexpress.kutak.utils.LocaleManager;
import ba.euroexpress.kutak.fragments.v2.CategoryBrowseFragmentV2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuBookingTest extends ServerTestCase {

    @Test
    public void menuTabsItemsPreviewAndCart() {
        MenuBrowseActivity activity = start(MenuBrowseActivity.class).get();
        CategoryBrowseFragmentV2 menu = menu(activity);
        View root = menu.getView();
        assertEquals("[Posebne ponude, Predjela, Glavna jela, Deserti]", tabs(root).toString());

        root.findViewById(R.id.component_category_type_spinner).performClick();
        settle();
        assertEquals("[Posebne ponude, Topli napici, Sokovi]", tabs(root).toString());
        root.findViewById(R.id.component_category_type_spinner).performClick();
        settle();

        // the toolbar's navigation button opens the picker, which selects that tab
        ((Toolbar) root.findViewById(R.id.component_category_toolbar)).getChildAt(0).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(1);
        settle();
        ViewPager pager = root.findViewById(R.id.component_category_viewpager);
        assertEquals(2, pager.getCurrentItem());

        // items by priority; the preview shows the price with active extras, count never below 1
        GridView grid = tab(menu, 2).getView().findViewById(R.id.component_tab_category_preview);
        assertEquals("Ćevapi (10 kom)", ((Item) grid.getItemAtPosition(0)).getTitle());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        View preview = dialog(menu, "ITEM_PREVIEW").getView();
        TextView price = preview.findViewById(R.id.component_dialog_item_preview_price);
        assertEquals("10.00 KM", price.getText().toString());
        ViewGroup decorators = preview.findViewById(R.id.component_dialog_item_preview_decorators);
        ((CheckBox) decorators.getChildAt(0)).performClick();
        assertEquals("11.50 KM", price.getText().toString());
        preview.findViewById(R.id.component_dialog_item_preview_takeout_ctr_decr).performClick();
        TextView count = preview.findViewById(R.id.component_dialog_item_preview_takeout_ctr);
        assertEquals("1", count.getText().toString());
        preview.findViewById(R.id.component_dialog_item_preview_takeout_ctr_incr).performClick();
        preview.findViewById(R.id.component_dialog_item_preview_order).performClick();
        settle();
        TextView badge = root.findViewById(R.id.component_category_cart_text);
        assertEquals("2", badge.getText().toString());

        // the cart lists the items with count and total; deleting updates total and badge
        root.findViewById(R.id.component_category_cart_button).performClick();
        settle();
        View cart = dialog(menu, "TAG_CART").getView();
        TextView summary = cart.findViewById(R.id.component_cart_dialog_items_text);
        assertEquals("Korpa (2 stavki, 23.00 KM)", summary.getText().toString());
        ListView list = cart.findViewById(R.id.component_cart_dialog_items_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.component_cart_item_delete).performClick();
        assertEquals("Korpa (1 stavki, 11.50 KM)", summary.getText().toString());
        assertEquals("1", badge.getText().toString());
        assertTrue(cart.findViewById(R.id.component_cart_dialog_takeout_available).isShown());
    }

    @Test
    public void menuOffersInactiveItemsEmptyCartAndLanguage() throws Exception {
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        ((ObjectNode) ((JsonNode) data.get(null)).at("/categories/0/items/2")).put("active", false);
        ActivityController<MenuBrowseActivity> controller = start(MenuBrowseActivity.class);
        CategoryBrowseFragmentV2 menu = menu(controller.get());
        View root = menu.getView();
        MenuBrowseActivity activity0 = controller.get();

        // an empty cart can't be checked out
        root.findViewById(R.id.component_category_cart_button).performClick();
        settle();
        assertFalse(dialog(menu, "TAG_CART").getView().findViewById(R.id.component_cart_dialog_checkout).isEnabled());
        dialog(menu, "TAG_CART").dismiss();

        // an inactive item says so and opens nothing
        GridView grid = tab(menu, 1).getView().findViewById(R.id.component_tab_category_preview);
        assertEquals("Šopska salata", ((Item) grid.getItemAtPosition(2)).getTitle());
        TextView inactive = grid.getAdapter().getView(2, null, grid).findViewById(R.id.component_browse_image_text_price);
        assertEquals("Trenutno nije dostupno", inactive.getText().toString());
        grid.performItemClick(null, 2, 2);
        settle();
        assertNull(dialog(menu, "ITEM_PREVIEW"));

        // an item that can't be taken out hides the takeout note
        GridView main = tab(menu, 2).getView().findViewById(R.id.component_tab_category_preview);
        main.performItemClick(null, 2, 2);
        settle();
        dialog(menu, "ITEM_PREVIEW").getView().findViewById(R.id.component_dialog_item_preview_order).performClick();
        settle();

        // an expired offer does nothing, an unexpired one opens and goes into the cart, listed first
        ListView offers = tab(menu, 0).getView().findViewById(R.id.component_action_browse_list);
        assertEquals("Ljetni meni", ((SpecialOffer) offers.getItemAtPosition(2)).getTitle());
        offers.performItemClick(null, 2, 2);
        settle();
        assertNull(dialog(menu, "SO_DIALOG"));
        offers.performItemClick(offers.getChildAt(0), 0, 0);
        settle();
        dialog(menu, "SO_DIALOG").getView().findViewById(R.id.component_offer_dialog_order).performClick();
        settle();
        assertEquals("2", ((TextView) root.findViewById(R.id.component_category_cart_text)).getText().toString());
        root.findViewById(R.id.component_category_cart_button).performClick();
        settle();
        View cart = dialog(menu, "TAG_CART").getView();
        ListView list = cart.findViewById(R.id.component_cart_dialog_items_list);
        assertTrue(list.getItemAtPosition(0) instanceof SpecialOffer);
        assertEquals("Korpa (2 stavki, 38.00 KM)", ((TextView) cart.findViewById(R.id.component_cart_dialog_items_text)).getText().toString());
        assertFalse(cart.findViewById(R.id.component_cart_dialog_takeout_available).isShown());
        dialog(menu, "TAG_CART").dismiss();

        // the language button switches to English: the menu comes again in English (the server
        // answers once the recreated window shows, as a network would)
        System.setProperty("kutak.hold", "true");
        root.findViewById(R.id.component_category_language_button).performClick();
        waitFor(() -> controller.get() != activity0);
        System.clearProperty("kutak.hold");
        settle();
        assertEquals("en", LocaleManager.getInstance().getLocale());
        assertEquals("[Special offers, Starters, Main courses, Desserts]", tabs(menu(controller.get()).getView()).toString());
    }

    @Test
    public void takeoutOrderPlacedForPickupTime() throws Exception {
        login("gost", "gost123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuBrowseActivity.class).putExtra("takeout", true);
        MenuBrowseActivity activity = start(MenuBrowseActivity.class, intent).get();
        long pickup = tomorrow() + 12 * 3600 + 30 * 60;
        order(menu(activity), 1, 0, activity, pickup);
        assertEquals("Narudžba za ponijeti je poslana", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Reservation takeout = myOrders().stream().filter(r -> r.getType() == ReservationType.TAKEOUT).findFirst().get();
        assertEquals(pickup, takeout.getReservedFrom());
        assertEquals("Begova čorba", takeout.getOrders().get(0).getOrders().get(0).getItems().get(0).getTitle());
    }

    @Test
    public void takeoutRefusedWhenLoggedOut() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuBrowseActivity.class).putExtra("takeout", true);
        MenuBrowseActivity activity = start(MenuBrowseActivity.class, intent).get();
        order(menu(activity), 1, 0, activity, tomorrow() + 12 * 3600);
        assertEquals("Došlo je do greške. ", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        login("gost", "gost123");
        assertTrue(myOrders().stream().noneMatch(r -> r.getType() == ReservationType.TAKEOUT));
    }

    /** Puts one item of the category into the cart, checks it out and, when asked, picks the time. */
    private static void order(CategoryBrowseFragmentV2 menu, int category, int position, FragmentActivity pickerHost, long time) {
        GridView grid = tab(menu, category).getView().findViewById(R.id.component_tab_category_preview);
        grid.performItemClick(null, position, position);
        settle();
        dialog(menu, "ITEM_PREVIEW").getView().findViewById(R.id.component_dialog_item_preview_order).performClick();
        menu.getView().findViewById(R.id.component_category_cart_button).performClick();
        settle();
        dialog(menu, "TAG_CART").getView().findViewById(R.id.component_cart_dialog_checkout).performClick();
        settle();
        if (pickerHost != null) {
            pick(pickerHost.getSupportFragmentManager(), time);
        }
    }

    /** Answers the date picker and then the time picker as their dialogs would. */
    private static void pick(FragmentManager fragments, long time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time * 1000);
        settle();
        DatePickerFragment date = (DatePickerFragment) fragments.findFragmentByTag("datePicker");
        date.onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        date.dismiss();
        settle();
        TimePickerFragment clock = (TimePickerFragment) fragments.findFragmentByTag("timePicker");
        clock.onTimeSet(null, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        clock.dismiss();
        settle();
    }

    private static long tomorrow() {
        return (System.currentTimeMillis() / 1000 / 86400 + 1) * 86400;
    }

    /** The guest's orders as the user screen's "my orders" list shows them. */
    private static List<Reservation> myOrders() {
        UserActivity user = start(UserActivity.class).get();
        user.findViewById(R.id.component_user_details_my_orders).performClick();
        settle();
        ListView list = user.findViewById(R.id.component_my_reservations_list);
        List<Reservation> orders = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            orders.add((Reservation) list.getItemAtPosition(i));
        }
        return orders;
    }

    @Test
    public void tableBookingWithFoodPlacedAndListed() throws Exception {
        login("gost", "gost123");
        ReservationActivity activity = start(ReservationActivity.class).get();
        View form = form(activity).getView();
        assertFalse(form.findViewById(R.id.component_preview_from).isEnabled());
        assertFalse(form.findViewById(R.id.component_preview_continue_button).isEnabled());

        pickTable(activity, "6");
        assertTrue(form.findViewById(R.id.component_preview_from).isEnabled());
        Spinner people = form.findViewById(R.id.component_preview_people_pick);
        assertEquals(2, people.getCount());
        people.setSelection(1);

        // continue checks from, then to; a "to" before "from" and a "from" after "to" are refused
        form.findViewById(R.id.component_preview_continue_button).performClick();
        assertEquals("Odaberite vrijeme dolaska", ShadowToast.getTextOfLatestToast());
        long from = tomorrow() + 12 * 3600, to = from + 2 * 3600;
        form.findViewById(R.id.component_preview_from).performClick();
        pick(form(activity).getChildFragmentManager(), from);
        form.findViewById(R.id.component_preview_continue_button).performClick();
        assertEquals("Odaberite vrijeme odlaska", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.component_preview_to).performClick();
        pick(form(activity).getChildFragmentManager(), from - 3600);
        assertEquals("Vrijeme odlaska mora biti poslije vremena dolaska", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.component_preview_to).performClick();
        pick(form(activity).getChildFragmentManager(), to);
        form.findViewById(R.id.component_preview_from).performClick();
        pick(form(activity).getChildFragmentManager(), to + 3600);
        assertEquals("Vrijeme dolaska mora biti prije vremena odlaska", ShadowToast.getTextOfLatestToast());

        // "pick food" opens the menu with the booking's cart; checkout brings the food back
        form.findViewById(R.id.component_preview_food_pick).performClick();
        settle();
        order(menu(activity), 1, 0, null, 0);
        form = form(activity).getView();
        assertEquals("1 stavki, 4.50 KM", ((TextView) form.findViewById(R.id.component_preview_food_pick_text)).getText().toString());

        form.findViewById(R.id.component_preview_continue_button).performClick();
        settle();
        Intent result = shadowOf(activity).getNextStartedActivity();
        UserActivity user = start(UserActivity.class, result).get();
        List<String> shown = texts(user.findViewById(R.id.component_user_fragment_container));
        assertTrue(shown.toString(), shown.contains(TimestampUtils.convertToShortTimestamp(from) + " - " + TimestampUtils.convertToShortTimestamp(to)));
        assertTrue(shown.contains("4.50 KM"));
        assertTrue(user.findViewById(R.id.component_fragment_user_payment_type).isShown());
        user.findViewById(R.id.component_fragment_user_order_my_orders_button).performClick();
        settle();
        ListView list = user.findViewById(R.id.component_my_reservations_list);
        Reservation placed = null;
        for (int i = 0; i < list.getCount(); i++) {
            Reservation reservation = (Reservation) list.getItemAtPosition(i);
            placed = "6".equals(reservation.getTableNumber()) ? reservation : placed;
        }
        assertEquals(from, placed.getReservedFrom());
        assertEquals(to, placed.getReservedTo());
        assertEquals(Integer.valueOf(2), placed.getNumberOfPeople());
        assertEquals(ReservationType.DYNAMIC, placed.getType());
    }

    private static ReservationPreviewFragmentV2 form(FragmentActivity activity) {
        return (ReservationPreviewFragmentV2) activity.getSupportFragmentManager().findFragmentById(R.id.activity_reservation_fragment_container);
    }

    /** Taps "pick table", picks the table on the floor plan (on the next floor when not on the first) and hands the result back. */
    private static void pickTable(ReservationActivity activity, String number) {
        form(activity).getView().findViewById(R.id.component_preview_table_pick).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        TablePickerActivity picker = start(TablePickerActivity.class, request).get();
        waitFor(() -> !tables(picker).isEmpty());
        if (!tables(picker).containsKey(number)) {
            picker.findViewById(R.id.activity_table_picker_next_floor).performClick();
            settle();
        }
        tables(picker).get(number).findViewById(R.id.component_floor_element_shade).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    /** The table elements on the shown floor, by table number. */
    private static Map<String, View> tables(Activity picker) {
        Map<String, View> tables = new TreeMap<>();
        collectTables(picker.findViewById(R.id.activity_table_picker_floor), tables);
        return tables;
    }

    private static void collectTables(View view, Map<String, View> tables) {
        if (view instanceof FloorElement) {
            tables.put(((TextView) view.findViewById(R.id.component_floor_element_number)).getText().toString().split("\n")[0], view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTables(((ViewGroup) view).getChildAt(i), tables);
            }
        }
    }

    private static CategoryBrowseFragmentV2 menu(FragmentActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.activity_menu_browse_fragment_container);
        return (CategoryBrowseFragmentV2) (shown != null ? shown : activity.getSupportFragmentManager().findFragmentById(R.id.activity_reservation_fragment_container));
    }

    private static List<String> tabs(View root) {
        TabLayout tabs = root.findViewById(R.id.component_category_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    /** Shows the pager's page at that position and gives its fragment. */
    private static Fragment tab(Fragment menu, int position) {
        ViewPager pager = menu.getView().findViewById(R.id.component_category_viewpager);
        pager.setCurrentItem(position);
        settle();
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private static DialogFragment dialog(Fragment host, String tag) {
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
    }
}
