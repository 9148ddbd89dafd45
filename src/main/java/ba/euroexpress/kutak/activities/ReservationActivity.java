package ba.euroexpress.kutak.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.Cart;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.Table;
import ba.euroexpress.kutak.fragments.v2.CategoryBrowseFragmentV2;
import ba.euroexpress.kutak.fragments.v2.ReservationPreviewFragmentV2;

/**
 * Table reservation: the preview form, and the menu for the food of the reservation. A "cart" extra
 * (food chosen first) is applied once a table is picked.
 */
public class ReservationActivity extends BaseActivity implements ReservationPreviewFragmentV2.FragmentEventListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);

        // A cart comes from MenuBrowseActivity when food was chosen before a table.
        Cart cart = (Cart) getIntent().getSerializableExtra("cart");
        showPreview(cart != null ? ReservationPreviewFragmentV2.create(cart) : ReservationPreviewFragmentV2.create(null, null));
    }

    private void showPreview(ReservationPreviewFragmentV2 fragment) {
        fragment.setFragmentEventListener(this);
        // Allowing state loss, so a commit after the state is saved does not throw.
        switchFragments(fragment).commitAllowingStateLoss();
    }

    private FragmentTransaction switchFragments(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The same zoom animations are used for every swap of the form and the menu.
        transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out);
        return transaction.replace(R.id.activity_reservation_fragment_container, fragment);
    }

    @Override
    public void onCartRequested(Reservation reservation, Table table) {
        // The menu opens with a cart built from the reservation.
        CategoryBrowseFragmentV2 fragment = CategoryBrowseFragmentV2.create(reservation.generateCart(), false);
        fragment.setFragmentEventListener(new CategoryBrowseFragmentV2.FragmentEventListener() {
            @Override
            public void exportCart(Cart cart) {
                // The chosen food goes into the same reservation the form was showing.
                reservation.applyCart(cart);
                // The menu is taken off the back stack before the updated form replaces it.
                getSupportFragmentManager().popBackStack();
                // A new form is built from the updated reservation and the same table.
                showPreview(ReservationPreviewFragmentV2.create(reservation, table));
            }

            @Override
            public void languageChanged() {
                // The menu reloads itself in the new language; recreating would lose the form.
            }
        });
        // On the back stack, so back from the menu returns to the form.
        switchFragments(fragment).addToBackStack(null).commitAllowingStateLoss();
    }
}
