/*
 * Exercises two components inside a started WelcomeActivity: the order-type picker dialog and the
 * order list adapter. The picker test opens a fresh dialog once per option and checks its two
 * texts. It clicks the option, checks that the dialog closed, and records which listener callback
 * ran. The adapter test loads a menu and the special offers through ServiceFactory and builds
 * three orders: two menu items, an empty order and one special offer. It checks each row's texts,
 * icon, delete and click callbacks, then repeats with the adapter's last flag set to true.
 */
package ba.euroexpress.kutak.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.ServerTestCase;
import ba.euroexpress.kutak.activities.WelcomeActivity;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.menu.Menu;
import ba.euroexpress.kutak.client.model.reservation.Order;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.service.AsyncServiceCallbackAdapter;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.components.adapters.OrderAdapter;
import ba.euroexpress.kutak.components.dialogs.OrderTypePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Components no screen uses yet, called directly inside the app's welcome screen. */
public class UnusedComponentsTest extends ServerTestCase {

    @Test
    public void orderTypePickerReportsThePickAndCloses() {
        Activity activity = start(WelcomeActivity.class).get();
        List<String> picks = new ArrayList<>();
        OrderTypePickerDialog.DialogEventListener listener = new OrderTypePickerDialog.DialogEventListener() {
            @Override
            public void onCustomPicked() {
                picks.add("custom");
            }

            @Override
            public void onSpecialOfferPicked() {
                picks.add("offer");
            }
        };
        // The custom option is clicked first and the actions option second, so picks must end up
        // as custom then offer. A new dialog is built each pass because the click on the previous
        // one closed it.
        for (int container : new int[]{R.id.component_pick_order_custom_container, R.id.component_pick_order_actions_container}) {
            new OrderTypePickerDialog.Builder(activity).eventListener(listener).build().show();
            // getLatestDialog returns the dialog just shown by build().show(), cast to its own
            // type so findViewById and isShowing can be used on it.
            OrderTypePickerDialog dialog = (OrderTypePickerDialog) ShadowDialog.getLatestDialog();
            assertEquals(Arrays.asList(activity.getString(R.string.layout_pick_order_custom), activity.getString(R.string.special_offers)),
                    texts(dialog.getWindow().getDecorView()));
            dialog.findViewById(container).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(Arrays.asList("custom", "offer"), picks);
    }

    @Test
    public void orderRowsShowSummaryAndPriceAndReportDeleteAndClick() throws Exception {
        Activity activity = start(WelcomeActivity.class).get();
        AtomicReference<Menu> menu = new AtomicReference<>();
        AtomicReference<List<SpecialOffer>> offers = new AtomicReference<>();
        ServiceFactory.create().getMenu(new AsyncServiceCallbackAdapter<Menu>() {
            @Override
            public void onResolve(Menu object) {
                menu.set(object);
            }
        });
        ServiceFactory.create().getSpecialOffers(new AsyncServiceCallbackAdapter<List<SpecialOffer>>() {
            @Override
            public void onResolve(List<SpecialOffer> object) {
                offers.set(object);
            }
        });
        List<Item> items = menu.get().getCategories().get(0).getItems();
        Order food = new Order();
        food.addItem(items.get(0));
        food.addItem(items.get(1));
        Order offer = new Order();
        offer.applySpecialOffer(offers.get().get(0));
        // The empty order in the middle checks the placeholder row: its texts are the
        // no_elements_order string and "0.00 KM".
        List<Order> orders = Arrays.asList(food, new Order(), offer);
        List<Order> deleted = new ArrayList<>();
        List<Order> clicked = new ArrayList<>();
        OrderAdapter adapter = new OrderAdapter(activity, 0, orders, false);
        adapter.setOnOrderDeleteListener(deleted::add);
        adapter.setOnOrderClickListener(clicked::add);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        settle();

        View row = list.getChildAt(0);
        // The summary joins item titles with ", ". The price is the sum of item prices with two
        // decimals plus " KM", for example 3.5 and 2 give "5.50 KM"; Locale.ENGLISH keeps a dot as
        // the decimal separator.
        assertEquals(Arrays.asList(items.get(0).getTitle() + ", " + items.get(1).getTitle(),
                String.format(Locale.ENGLISH, "%.2f KM", items.get(0).getPrice() + items.get(1).getPrice())), texts(row));
        assertEquals(View.GONE, row.findViewById(R.id.component_reservation_order_food_icon).getVisibility());
        // Delete is clicked before the row itself, so deleted ends as [food]. Clicking the delete
        // button adds nothing to clicked; only the row click does.
        row.findViewById(R.id.component_reservation_order_food_delete).performClick();
        row.performClick();
        assertEquals(Arrays.asList(activity.getString(R.string.no_elements_order), "0.00 KM"), texts(list.getChildAt(1)));
        row = list.getChildAt(2);
        assertEquals(Arrays.asList(offer.getSpecialOffer().getTitle(),
                String.format(Locale.ENGLISH, "%.2f KM", offer.getSpecialOffer().getTotalPrice())), texts(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.component_reservation_order_food_icon).getVisibility());
        row.performClick();
        // the offer's row, recycled for the empty order, shows the plain icon instead of the star
        ImageView icon = adapter.getView(1, row, list).findViewById(R.id.component_reservation_order_food_icon);
        assertEquals(R.drawable.ic_baseline_fastfood_24px_light, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList(food), deleted);
        assertEquals(Arrays.asList(food, offer), clicked);

        // A new adapter over the same orders with the flag true; settle() runs again before the
        // rows are read.
        list.setAdapter(new OrderAdapter(activity, 0, orders, true));
        settle();
        assertEquals(Arrays.asList(items.get(0).getTitle() + ", " + items.get(1).getTitle()), texts(list.getChildAt(0)));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.component_reservation_order_food_delete).getVisibility());
    }
}
