/*
 * Opens a time dialog preset to the device's current hour and minute and forwards the choice to an
 * optional listener.
 */
package ba.euroexpress.kutak.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * TimePicker in 24h notation, reports the picked time as seconds since midnight
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private OnTimePickListener onTimePickListener;

    public interface OnTimePickListener {
        void onTimePick(long secondsOfDay);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // The final true selects the 24-hour view.
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        long secondsOfDay = 0;

        // For example, 14:30 gives 14 * 3600 + 30 * 60 = 52200; the picker has no seconds field,
        // so the result is always a whole minute.
        secondsOfDay += hour * 60 * 60;
        secondsOfDay += minute * 60;

        // With no listener set, the picked time is dropped.
        if (onTimePickListener != null) {
            onTimePickListener.onTimePick(secondsOfDay);
        }
    }

    public void setOnTimePickListener(OnTimePickListener onTimePickListener) {
        this.onTimePickListener = onTimePickListener;
    }
}
