/*
 * A dialog offering two order types, custom or special offer, built only through its Builder. The
 * Builder creates the dialog instance up front, so eventListener can be called before build; build
 * then inflates component_pick_order_type, sets it as the dialog's content and wires its two
 * containers. Tapping either container tells the listener which type was chosen and dismisses the
 * dialog.
 */
package ba.euroexpress.kutak.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ba.euroexpress.kutak.R;

public class OrderTypePickerDialog extends AlertDialog {

    private DialogEventListener dialogEventListener;

    /**
     * Constructors are private, so only the nested Builder can create the dialog.
     */
    private OrderTypePickerDialog(@NonNull Context context) {
        super(context);
    }

    private OrderTypePickerDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    private OrderTypePickerDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setDialogEventListener(DialogEventListener dialogEventListener) {
        this.dialogEventListener = dialogEventListener;
    }

    public static class Builder {
        private final Context context;

        /**
         * Created in the Builder's constructor and returned by build, so every build call on one
         * Builder configures and returns the same dialog.
         */
        private OrderTypePickerDialog pickerDialog;

        public Builder(Context context) {
            this.context = context;
            pickerDialog = new OrderTypePickerDialog(context);
        }

        public Builder eventListener(DialogEventListener eventListener) {
            pickerDialog.dialogEventListener = eventListener;
            return this;
        }

        public OrderTypePickerDialog build() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root's XML layout parameters are not applied here.
            View contentView = inflater.inflate(R.layout.component_pick_order_type, null, false);

            ViewGroup customContainer = contentView.findViewById(R.id.component_pick_order_custom_container);
            ViewGroup actionsContainer = contentView.findViewById(R.id.component_pick_order_actions_container);

            pickerDialog.setView(contentView);

            customContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so one set later through
                    // setDialogEventListener still receives the choice; the dialog is dismissed
                    // whether or not a listener is set.
                    if(pickerDialog.dialogEventListener != null) {
                        pickerDialog.dialogEventListener.onCustomPicked();
                    }
                    pickerDialog.dismiss();
                }
            });

            actionsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(pickerDialog.dialogEventListener != null) {
                        pickerDialog.dialogEventListener.onSpecialOfferPicked();
                    }
                    pickerDialog.dismiss();
                }
            });

            return pickerDialog;
        }
    }

    public interface DialogEventListener {
        void onCustomPicked();

        void onSpecialOfferPicked();
    }


}
