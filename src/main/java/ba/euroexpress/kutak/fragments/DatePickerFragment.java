/*
 * Shows a date picker dialog and reports the picked day as whole seconds since the epoch at UTC
 * midnight. The dialog opens on today in the device time zone, or, when built with at, on the day
 * of the given start time in seconds. The result goes to the OnDatePickListener if one is set.
 */
package ba.euroexpress.kutak.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {


    /**
     * -1 means no start time was given.
     */
    private long startTime = -1;

    public static DatePickerFragment at(long startTime){
        DatePickerFragment retVal = new DatePickerFragment();
        retVal.startTime = startTime;
        return retVal;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Calendar current = Calendar.getInstance(TimeZone.getDefault());

        if(startTime != -1){
            // startTime is in seconds, so it is multiplied by 1000 for Calendar; it is read in UTC,
            // as onDateSet gives it, so the dialog opens on the day that was picked.
            current.setTimeZone(TimeZone.getTimeZone("UTC"));
            current.setTimeInMillis(startTime*1000L);
        }
        int year = current.get(Calendar.YEAR);
        int month = current.get(Calendar.MONTH);
        int day = current.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH counts from 0, which is what DatePickerDialog takes, so no shift is
        // needed.
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Starting from epoch zero clears seconds and milliseconds, so only the picked date
        // remains and the result is a multiple of 86400 seconds.
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        if(onDatePickListener != null){
            // Dividing by 1000 turns milliseconds into the seconds that at expects back.
            onDatePickListener.onDatePick((calendar.getTimeInMillis()/1000));
        }
    }

    public interface OnDatePickListener{
        void onDatePick(long seconds);
    }

    public OnDatePickListener onDatePickListener;
    public void setOnDatePickListener(OnDatePickListener onDatePickListener){
        this.onDatePickListener = onDatePickListener;
    }

}
