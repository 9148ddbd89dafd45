/*
 * Edits an Event in a form dialog: five FormDialogItem fields write their text back into the event
 * through onTextChanged, and the time and table are picked through a chain of a date picker, a
 * time picker, a statistics fetch and TablePickerActivity, whose result lands in onActivityResult.
 * Save closes the dialog and passes the edited event to SaveCallback, while confirm asks the
 * AsyncService to confirm an already stored event. For a new event, createNew raises pickOnStart
 * so the first onStart starts that picking chain. Every server call shows a blocking progress
 * dialog until UIAsyncServiceAdapter reports the outcome.
 */
package ba.euroexpress.kutak.components.dialogs.v2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroepxress.bizarre.api.model.common.TableStatistic;
import ba.euroepxress.bizarre.api.model.utils.ListWrapper;
import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.activities.TablePickerActivity;
import ba.euroexpress.kutak.client.model.reservation.Table;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.FormDialogItem;
import ba.euroexpress.kutak.fragments.DatePickerFragment;
import ba.euroexpress.kutak.fragments.TimePickerFragment;
import ba.euroexpress.kutak.utils.TimestampUtils;

import java.util.List;

/**
 * Dialog to create or edit an Event; show it through createNew or edit, which set event before
 * onCreateView reads it. The event is saved with the instance state, so a dialog recreated by the
 * system reads it back.
 */
public class EventEditDialogFragment extends DialogFragment implements FormDialogItem.EventListener {

    private AsyncService service = ServiceFactory.createAsync();
    private Event event;
    private List<Table> tables;
    /**
     * Start point of the date picker: the preset passed to createNew, or the event's current time
     * in edit.
     */
    private long initialNewTime;
    /**
     * Set by createNew after show; show only commits a fragment transaction that runs later, so
     * the flag is already true when onStart first reads it.
     */
    private boolean pickOnStart = false;
    private TextView stats;
    private Button confirm;
    private SaveCallback saveCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_dialog_event_edit, container, false);
        if (savedInstanceState != null) {
            event = (Event) savedInstanceState.getSerializable("event");
        }
        LinearLayout layout = view.findViewById(R.id.form_dialog_item_list);
        // formItem is reused for each field so the listener and numeric flag can be set after adding.
        FormDialogItem formItem;

        // event must be set before this runs; each field starts from the event's current value and
        // reports edits under its key, which onTextChanged switches on.
        layout.addView(formItem = new FormDialogItem(getContext(), R.string.name_and_surname, "name", event.getName()));
        formItem.setEventListener(this);
        layout.addView(formItem = new FormDialogItem(getContext(), R.string.phone_number, "phone", event.getPhone()));
        formItem.setEventListener(this);
        layout.addView(formItem = new FormDialogItem(getContext(), R.string.guests_male, "g_m", Long.toString(event.getGuestsMale())));
        formItem.setEventListener(this);
        formItem.setNumerical(true);
        layout.addView(formItem = new FormDialogItem(getContext(), R.string.guests_female, "g_f", Long.toString(event.getGuestsFemale())));
        formItem.setEventListener(this);
        formItem.setNumerical(true);
        layout.addView(formItem = new FormDialogItem(getContext(), R.string.note, "note", event.getNote()));
        formItem.setEventListener(this);

        // Save only dismisses and hands the same, already edited event object to the callback;
        // nothing is sent to the service here.
        view.findViewById(R.id.event_dialog_save).setOnClickListener(v -> {
            dismiss();
            if(saveCallback != null) {
                saveCallback.eventSave(event);
            }
        });

        view.findViewById(R.id.event_dialog_pick_time).setOnClickListener(v -> {
            pickStart();
        });

        // Reuses the event's current time, so only the table is picked again, without the date and
        // time pickers.
        view.findViewById(R.id.event_dialog_pick_table).setOnClickListener(v -> {
            pickTable(event.getFrom());
        });

        confirm = view.findViewById(R.id.event_dialog_confirm);
        confirm.setOnClickListener(v -> {
            confirmEvent();
        });

        stats = view.findViewById(R.id.form_dialog_item_stats);

        setStatsText(event);

        return view;
    }

    private void confirmEvent() {
        if(event == null) {
            return;
        }

        handleConfirmButton();

        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setTitle(R.string.confirming_event);
        dialog.setIndeterminate(true);
        dialog.setMessage(getContext().getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        dialog.show();

        service.confirmEvent(event, new UIAsyncServiceAdapter<Void>(getActivity()) {
            @Override
            public void onResolveUI(Void result) {
                dialog.dismiss();
                // On success both the progress dialog and this dialog close, and the callback is
                // asked to reload its data.
                dismiss();

                if(saveCallback != null) {
                    saveCallback.forceRefresh();
                }

                Toast.makeText(getContext(), "OK!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRejectUI(Throwable error) {
                super.onRejectUI(error);
                // On failure only the progress dialog closes; this dialog stays open with the
                // unconfirmed event, after the base adapter's own error handling.
                dialog.dismiss();
            }
        });
    }

    private void setStatsText(Event event) {
        stats.setText(String.format("%s - Stol %s", TimestampUtils.convertTimestamp(event.getFrom()), event.getTableNumber()));
    }

    private void pickTable(long preset) {
        fetchStatsForDay(preset, (statistics) -> {
            Intent tablePicker = new Intent(getContext(), TablePickerActivity.class);

            // The statistics are wrapped in ListWrapper to travel as one extra, next to the chosen
            // time.
            tablePicker.putExtra("stats", new ListWrapper(statistics));
            tablePicker.putExtra("time", preset);

            // Started from the fragment rather than the activity, so the result comes back to this
            // fragment's onActivityResult with request code 123.
            EventEditDialogFragment.this.startActivityForResult(tablePicker, 123, null);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 123 || resultCode == Activity.RESULT_OK) {
            if(data == null) {
                return;
            }

            Table table = (Table) data.getSerializableExtra("table");
            // -1 is the default when the picker returned no time; the event is then left
            // unchanged.
            long timestamp = data.getLongExtra("time", -1);

            if(timestamp == -1) {
                Toast.makeText(getContext(), "Vrije odabrano nije validno", Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(getContext(), "Odabran sto " + table.getTableNumber(), Toast.LENGTH_SHORT).show();
            Toast.makeText(getContext(), "Odabrano " + TimestampUtils.convertTimestamp(timestamp), Toast.LENGTH_SHORT).show();

            // Time and table are written together and the summary line redrawn, so the summary
            // matches the last pick.
            event.setFrom(timestamp);
            event.setTableNumber(table.getTableNumber());

            setStatsText(event);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("event", event);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs in onStart, after onCreateView has found confirm, which handleConfirmButton needs.
        handleConfirmButton();

        fetchStatsForDay(event.getFrom(), (statistics) -> {
            if (pickOnStart) {
                // Cleared before picking, so later onStart calls, such as after returning from
                // TablePickerActivity, do not open the date picker again.
                pickOnStart = false;
                pickStart();
            }
        });
    }

    @Override
    public void onTextChanged(String input, String key) {
        switch (key) {
            case "name":
                this.event.setName(input);
                break;
            case "phone":
                this.event.setPhone(input);
                break;
            case "note":
                this.event.setNote(input);
                break;
            case "g_m":
                // Guest counts are parsed after trimming: " 12 " gives 12, while empty or
                // non-numeric input is ignored and the previous count stays.
                try {
                    this.event.setGuestsMale(Integer.parseInt(input.trim()));

                } catch (NumberFormatException ignored) {
                }
                break;
            case "g_f":
                try {
                    this.event.setGuestsFemale(Integer.parseInt(input.trim()));
                } catch (NumberFormatException ignored) {
                }
                break;
        }
    }

    public void createNew(FragmentManager manager, List<Table> tables, long preset) {
        this.initialNewTime = preset;
        this.tables = tables;

        // createNew replaces any earlier event with a fresh one before showing the dialog.
        event = new Event();

        show(manager, "EVENT_DIALOG");

        pickOnStart = true;
    }

    private void handleConfirmButton() {
        // Confirm shows only for an event that has an id and is not yet confirmed; a stored but
        // unconfirmed event shows it, an event with a null id does not.
        if(event.getId() == null || event.isConfirmed()) {
            confirm.setVisibility(View.GONE);
        } else {
            confirm.setVisibility(View.VISIBLE);
        }
    }


    public void edit(FragmentManager manager, Event event, List<Table> tables) {
        initialNewTime = event.getFrom();
        this.tables = tables;
        this.event = event;

        show(manager, "EVENT_DIALOG");
    }

    private void pickStart() {
        DatePickerFragment picker = DatePickerFragment.at(initialNewTime);

        picker.show(getChildFragmentManager(), "datePicker");

        picker.setOnDatePickListener((datePicked) -> {
            TimePickerFragment timePickerFragment = new TimePickerFragment();

            timePickerFragment.show(getChildFragmentManager(), "timePicker");
            timePickerFragment.setOnTimePickListener((timePicked) -> {
                // The date and time values are added, so the picked time is taken as an offset on
                // top of the picked date.
                datePicked(datePicked + timePicked);
            });
        });
    }

    private void datePicked(long timestamp) {
        // Loads the day's statistics for the new time, then pickTable loads them again for the
        // same time before opening TablePickerActivity.
        fetchStatsForDay(timestamp, (statistics) -> {
            pickTable(timestamp);
        });
    }

    /**
     * Shows a non-cancelable progress dialog while stats load; cb runs only on success.
     */
    private void fetchStatsForDay(long day, StatsCallback cb) {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setTitle(R.string.loading_stats);
        dialog.setIndeterminate(true);
        dialog.setMessage(getContext().getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        dialog.show();

        service.getEventStats(day, new UIAsyncServiceAdapter<List<TableStatistic>>(getActivity()) {
            @Override
            public void onResolveUI(List<TableStatistic> result) {
                dialog.dismiss();
                cb.statsLoaded(result);
            }

            @Override
            public void onRejectUI(Throwable error) {
                super.onRejectUI(error);
                dialog.dismiss();
                // On failure the whole edit dialog closes too, so any pick in progress ends and
                // unsaved edits are not handed to SaveCallback.
                dismiss();
                Toast.makeText(getContext(), R.string.error_getting_stats, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setSaveCallback(SaveCallback saveCallback) {
        this.saveCallback = saveCallback;
    }

    private interface StatsCallback {
        void statsLoaded(List<TableStatistic> statistics);
    }

    /**
     * eventSave gets the edited event on save; forceRefresh follows a successful confirm.
     */
    public interface SaveCallback {
        void eventSave(Event event);
        void forceRefresh();
    }
}
