/*
 * Hosts one CategoryBrowseFragmentV2 and takes its exportCart and languageChanged callbacks.
 * exportCart either starts ReservationActivity with the cart, or runs a chain of date picker, time
 * picker and placeCart, each step started from the previous one's listener. placeCart sends the
 * cart with its pickup time to the server; on success the activity finishes, and on failure it
 * stays open with the cart still set.
 */
package ba.euroexpress.kutak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.Cart;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.fragments.DatePickerFragment;
import ba.euroexpress.kutak.fragments.TimePickerFragment;
import ba.euroexpress.kutak.fragments.v2.CategoryBrowseFragmentV2;

/**
 * Menu browser. With the "takeout" extra the exported cart is ordered for pickup at a chosen date
 * and time; otherwise it is taken on to a table reservation.
 */
public class MenuBrowseActivity extends BaseActivity implements CategoryBrowseFragmentV2.FragmentEventListener {

    private final AsyncService service = ServiceFactory.createAsync();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_browse);

        CategoryBrowseFragmentV2 fragment = CategoryBrowseFragmentV2.create(null, false);
        fragment.setFragmentEventListener(this);
        // commitAllowingStateLoss does not throw when the activity's state has already been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_menu_browse_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void exportCart(Cart cart) {
        // A missing extra counts as false, so without it the cart goes to a reservation.
        if (!getIntent().getBooleanExtra("takeout", false)) {
            Intent intent = new Intent(this, ReservationActivity.class);
            // ReservationActivity reads this "cart" extra back as a Serializable.
            intent.putExtra("cart", cart);
            startActivity(intent);
            return;
        }

        // The date is picked first, then the time of day, which is added to it.
        DatePickerFragment picker = new DatePickerFragment();
        picker.show(getSupportFragmentManager(), "datePicker");

        picker.setOnDatePickListener(date -> {
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.show(getSupportFragmentManager(), "timePicker");

            // The time listener closes over the picked date, so a cart is placed only after both
            // pickers have returned a value.
            fragment.setOnTimePickListener(time -> placeCart(cart, date + time));
        });
    }

    private void placeCart(Cart cart, long pickupTime) {
        cart.setPickupTime(pickupTime);
        service.placeCart(cart, new UIAsyncServiceAdapter<Void>(this) {
            @Override
            public void onResolveUI(Void result) {
                Toast.makeText(MenuBrowseActivity.this, R.string.takeout_order_placed, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onRejectUI(Throwable error) {
                // No finish here, so the order can be tried again from this screen.
                Toast.makeText(MenuBrowseActivity.this, R.string.error_occured, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void languageChanged() {
        // Recreating runs BaseActivity.attachBaseContext again, which applies the new language.
        recreate();
    }
}
