/*
 * Dialog click handler that reads which radio button is checked in the payment-type group and
 * writes the matching payment type onto the reservation it was given.
 */
package ba.euroexpress.kutak.fragments.v2;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.PaymentType;
import ba.euroexpress.kutak.client.model.reservation.Reservation;

/**
 * Applies the payment type checked in the radio group to the reservation.
 */
class PaymentTypeListener implements DialogInterface.OnClickListener {
    final ReservationPreviewFragmentV2 outer;
    final RadioGroup selected;
    final Reservation reservation;

    PaymentTypeListener(ReservationPreviewFragmentV2 outer, RadioGroup selected, Reservation reservation) {
        this.outer = outer;
        this.selected = selected;
        this.reservation = reservation;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The card button maps to CREDIT and the cash button to CASH. If nothing is checked (id
        // -1) or another id is checked, the reservation is left unchanged. The which argument,
        // naming the pressed dialog button, is not consulted.
        switch (selected.getCheckedRadioButtonId()) {
            case R.id.component_dialog_payment_type_card: {
                reservation.setPaymentType(PaymentType.CREDIT);
                break;
            }
            case R.id.component_dialog_payment_type_cash: {
                reservation.setPaymentType(PaymentType.CASH);
                break;
            }
        }
    }
}
