/*
 * Shows a special offer in a dialog with its items, original and discounted price, banner image
 * and a countdown, plus a button that adds it to the cart. create stores the offer in the
 * arguments; onCreateView restores it, binds the views and the order button, then rejects a null
 * offer and stops early for an expired one. For a live offer it adds one view per item, sizes the
 * limiter and banner, loads the image and starts a timer that ticks once per second. onDestroyView
 * cancels that timer, and the order button hands the offer to the listener, if set, before
 * closing.
 */
package ba.euroexpress.kutak.components.dialogs.v2;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.components.factories.ItemViewFactory;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.DialogUtils;
import ba.euroexpress.kutak.utils.TimestampUtils;

public class SpecialOfferDialogFragment extends DialogFragment {

    /**
     * Restored from the arguments in onCreateView; the order button's click handler reads it at
     * click time.
     */
    private SpecialOffer specialOffer;
    /**
     * Set from outside and not kept in the arguments, so a recreated dialog has none until it is
     * set again; without one the order button only closes the dialog.
     */
    private FragmentEventListener fragmentEventListener;

    private ImageView banner;
    private LinearLayout itemsContainer;

    private Button orderButton;

    private TextView title, desc, oldPrice, price, timerText;

    /**
     * Created only when validTill is non-zero and the view is fully built, so it can stay null;
     * onDestroyView checks for that.
     */
    private CountDownTimer timer;

    public static SpecialOfferDialogFragment create(SpecialOffer specialOffer) {
        SpecialOfferDialogFragment fragment = new SpecialOfferDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("specialOffer", specialOffer);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_offer_preview, container, false);
        specialOffer = (SpecialOffer) getArguments().getSerializable("specialOffer");

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        banner = rootView.findViewById(R.id.component_offer_dialog_banner);
        title = rootView.findViewById(R.id.component_offer_dialog_title);
        desc = rootView.findViewById(R.id.component_offer_dialog_description);

        oldPrice = rootView.findViewById(R.id.component_offer_dialog_old_price);
        // Draws the original price struck through, next to the current price.
        oldPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        price = rootView.findViewById(R.id.component_offer_dialog_price);
        timerText = rootView.findViewById(R.id.component_offer_dialog_timer);

        orderButton = rootView.findViewById(R.id.component_offer_dialog_order);
        // The handler is attached before the null and expired checks, but an expired offer
        // disables the button below.
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentEventListener != null) {
                    fragmentEventListener.onSpecialOfferAddToCart(specialOffer);
                }

                SpecialOfferDialogFragment.this.dismiss();
            }
        });

        itemsContainer = rootView.findViewById(R.id.component_offer_items_container);

        // This check runs after the views and the click listener are set up; a fragment recreated
        // by the system reads the offer from its arguments, so only a null offer fails here.
        if (specialOffer == null) {
            throw new IllegalArgumentException("The special offer passed to the fragment is null!");
        }

        // An expired offer shows only the expired title and cannot be ordered; items, prices,
        // banner and timer are skipped.
        if (specialOffer.isExpired()) {
            title.setText(R.string.offer_expired);
            orderButton.setEnabled(false);
            return rootView;
        }

        // One view per item from ItemViewFactory, added in list order.
        for (Item item : specialOffer.getItems()) {
            itemsContainer.addView(ItemViewFactory.create(getActivity(), null, item, true, null));
        }

        int preferredDialogHeight = DialogUtils.getPreferredDialogHeight(getActivity());
        int preferredBannerHeight = DialogUtils.getPreferredBannerHeight(getActivity());

        // The limiter gets the preferred dialog height and the banner the preferred banner height;
        // the casts need a RelativeLayout and a ConstraintLayout parent respectively.
        View limiter = rootView.findViewById(R.id.component_offer_dialog_limter);
        RelativeLayout.LayoutParams limiterParams = (RelativeLayout.LayoutParams) limiter.getLayoutParams();
        limiterParams.height = preferredDialogHeight;
        limiter.setLayoutParams(limiterParams);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) banner.getLayoutParams();
        params.height = preferredBannerHeight;
        banner.setLayoutParams(params);

        title.setText(specialOffer.getTitle());
        desc.setText(specialOffer.getDescription());
        // Both prices get two decimals and a KM suffix in the default locale, e.g. 10 and 7.5 show
        // as "10.00 KM" and "7.50 KM".
        oldPrice.setText(String.format("%.2f KM", specialOffer.getOriginalPrice()));
        price.setText(String.format("%.2f KM", specialOffer.getTotalPrice()));

        String imageUrl = ServiceFactory.getImageLocation(specialOffer.getImage());
        Drawable placeholder = AppCompatResources.getDrawable(getContext(), R.drawable.ic_placeholder);
        // Without a placeholder the method returns before the banner image loads and before any
        // timer starts.
        if (placeholder == null) {
            return rootView;
        }

        // No fit or crop is requested, so the image goes into the banner at its own size, with the
        // placeholder shown first.
        CredentialManager.getCredentialManager()
                .getPicasso()
                .load(imageUrl)
                .placeholder(placeholder)
                .into(banner);

        // A validTill of 0 means no countdown; otherwise the timer runs for validTill × 1000 ms
        // and ticks every 1000 ms, e.g. validTill 90 gives 90000 ms and about 90 ticks.
        if (specialOffer.getValidTill() != 0) {
            timer = new CountDownTimer(specialOffer.getValidTill() * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Each tick shows the time left from now until validTill (a long, so the
                    // multiply cannot overflow), not millisUntilFinished.
                    timerText.setText(TimestampUtils.getRemainingTimestamp(specialOffer.getValidTill() * 1000));
                }

                @Override
                public void onFinish() {

                }
            };
            timer.start();
        }

        return rootView;
    }

    /**
     * The timer is created only in onCreateView, so it runs while the dialog is paused and is
     * cancelled with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (timer != null) {
            timer.cancel();
        }
    }

    public void setFragmentEventListener(FragmentEventListener fragmentEventListener) {
        this.fragmentEventListener = fragmentEventListener;
    }

    public interface FragmentEventListener {
        void onSpecialOfferAddToCart(SpecialOffer specialOffer);
    }
}
