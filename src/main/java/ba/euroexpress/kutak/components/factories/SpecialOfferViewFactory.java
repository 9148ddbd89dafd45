/*
 * Binds a special offer to a tile that must be an ExtrasFrameLayout, whose extras slot holds the
 * countdown timer of the offer last shown in it. Each bind first cancels that timer. It then fills
 * the title, struck-through old price, new price, banner and discount percentage. An offer with a
 * nonzero validity is either shown disabled as expired or given a new countdown, which is stored
 * back in the tile for the next bind to cancel.
 */
package ba.euroexpress.kutak.components.factories;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.components.adapters.ExtrasFrameLayout;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.TimestampUtils;

import java.util.Locale;

public class SpecialOfferViewFactory
{
    public static View create(@NonNull final Context context, @Nullable View convertView, final SpecialOffer specialOffer)
    {
        final View view;

        // A null context returns the given row unchanged, and that row may itself be null.
        if (context == null)
            return convertView;

        if (convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.component_action_image_item, null);
        } else
            view = convertView;

        // Only an ExtrasFrameLayout can hold the timer, so any other root view throws.
        if (!(view instanceof ExtrasFrameLayout))
            throw new RuntimeException("Parent has no extras! (Timer)");

        final ExtrasFrameLayout extrasFrameLayout = (ExtrasFrameLayout) view;

        // Cancelling the previous timer stops it from writing into this recycled tile after the
        // tile shows another offer.
        Object recentCountdownTimer = extrasFrameLayout.getExtras();
        if (recentCountdownTimer != null)
            ((CountDownTimer) recentCountdownTimer).cancel();

        TextView discount = view.findViewById(R.id.component_action_item_discout);
        TextView title = view.findViewById(R.id.component_action_item_title);
        TextView oldPrice = view.findViewById(R.id.component_action_item_price_old);
        TextView newPrice = view.findViewById(R.id.component_action_item_price);
        final TextView validTill = view.findViewById(R.id.component_action_item_valid);
        ImageView banner = view.findViewById(R.id.component_action_item_banner);
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // A null offer returns once the old timer is cancelled, leaving the rest of the tile as it
        // was.
        if (specialOffer == null)
            return view;

        title.setText(specialOffer.getTitle());

        oldPrice.setText(String.format(Locale.ENGLISH, "%.2f KM", specialOffer.getOriginalPrice()));
        // setPaintFlags replaces all of the view's paint flags with strike-through alone.
        oldPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        newPrice.setText(String.format(Locale.ENGLISH, "%.2f KM", specialOffer.getTotalPrice()));
        // Hidden by default and shown again only for a valid, unexpired offer; the tile is enabled
        // again in case it last showed an expired one.
        validTill.setVisibility(View.GONE);
        view.setEnabled(true);

        // If the placeholder cannot be loaded, the method returns before the banner, discount and
        // countdown are set.
        Drawable placeHolder = AppCompatResources.getDrawable(context, R.drawable.ic_placeholder);
        if (placeHolder == null)
            return view;

        String itemImageUrl = ServiceFactory.getImageLocation(specialOffer.getImage());

        CredentialManager
                .getCredentialManager()
                .getPicasso()
                .load(itemImageUrl)
                .fit()
                .centerCrop()
                .placeholder(placeHolder)
                .into(banner);

        //100 -
        //x - total price
        //-----------------
        //x = 100 * total / old
        double discountNumber = 100 - ((specialOffer.getTotalPrice() / specialOffer.getOriginalPrice()) * 100);
        // For example, an old price of 20.00 and a new price of 15.00 give 100 - 75 = 25, shown as
        // "- 25%". %.0f rounds the result to a whole number.
        discount.setText(String.format(Locale.ENGLISH, "- %.0f%%", discountNumber));

        // A validity of zero skips both expiry handling and the countdown, so the tile stays
        // enabled with its validity text hidden.
        if (specialOffer.getValidTill() != 0)
        {
            // An expired offer disables the tile, replaces the title and blanks both prices, and
            // no timer is started.
            if (specialOffer.isExpired())
            {
                view.setEnabled(false);
                title.setText(R.string.offer_expired);

                newPrice.setText("");
                oldPrice.setText("");
            } else
            {
                validTill.setVisibility(View.VISIBLE);

                // The timer's duration is the validity multiplied by 1000, and it ticks once per
                // second. onFinish does nothing, so the last text stays shown.
                CountDownTimer countDownTimer = new CountDownTimer(specialOffer.getValidTill() * 1000, 1000)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        // Each tick rebuilds the text from the offer's validity in milliseconds
                        // rather than from millisUntilFinished.
                        String timestamp = TimestampUtils.getRemainingTimestamp(specialOffer.getValidTill() * 1000);

                        validTill.setText(timestamp);
                    }

                    @Override
                    public void onFinish()
                    {
                    }
                };
                countDownTimer.start();

                // Storing the timer in the tile lets the next bind of this tile find and cancel
                // it.
                extrasFrameLayout.setExtras(countDownTimer);
            }
        }

        return view;
    }
}
