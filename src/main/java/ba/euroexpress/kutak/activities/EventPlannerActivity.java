/*
 * Keeps one day, dayStart, as the state that the day button, the new-event dialog and every reload
 * read. onCreate sets it to midnight UTC of today's local date, wires the controls and fetches the
 * tables once. forceRefresh then chains three steps: events, table statistics and finally the
 * floor reload, each started from the previous one's result. Saving from an edit dialog comes back
 * through eventSave, which stores the event and refreshes the day.
 */
package ba.euroexpress.kutak.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroepxress.bizarre.api.model.common.TableStatistic;
import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.Table;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.FloorView;
import ba.euroexpress.kutak.components.adapters.EventAdapter;
import ba.euroexpress.kutak.components.dialogs.v2.EventEditDialogFragment;
import ba.euroexpress.kutak.fragments.DatePickerFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Event planning for one day (today first): the day's events as a list and on the floor plan,
 * shaded by how many guests each table has that day.
 */
public class EventPlannerActivity extends BaseActivity implements EventEditDialogFragment.SaveCallback {

    /**
     * Every server call of this activity goes through this one service, with results delivered to
     * UIAsyncServiceAdapter callbacks bound to this activity.
     */
    private final AsyncService service = ServiceFactory.createAsync();
    private Button dayButton;
    private EventAdapter adapter;
    private FloorView floorView;
    /**
     * Set only by the getTables call in onCreate, and handed to both kinds of edit dialog; it
     * stays unset until that call resolves.
     */
    private List<Table> tables;
    /**
     * Midnight UTC of the day in epoch seconds, as DatePickerFragment gives it.
     */
    private long dayStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_planner);

        // The date fields come from the local calendar, so at 00:30 local time in a UTC+2 zone
        // dayStart is still today's date, although the UTC instant belongs to the previous day.
        Calendar today = Calendar.getInstance();
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Without clearing, set(year, month, day) would keep the hour, minute and millisecond of
        // now, and dayStart would not fall on midnight.
        midnight.clear();
        midnight.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // Divided down to seconds, the unit DatePickerFragment takes and returns.
        dayStart = midnight.getTimeInMillis() / 1000;

        dayButton = findViewById(R.id.activity_event_planner_day);
        dayButton.setOnClickListener(v -> {
            DatePickerFragment picker = DatePickerFragment.at(dayStart);
            picker.show(getSupportFragmentManager(), "datePicker");
            picker.setOnDatePickListener(date -> {
                // The picked day replaces dayStart before the reload, so every request in
                // forceRefresh asks for the new day.
                dayStart = date;
                forceRefresh();
            });
        });

        findViewById(R.id.activity_event_planner_add).setOnClickListener(v -> {
            EventEditDialogFragment dialog = new EventEditDialogFragment();
            dialog.setSaveCallback(this);
            // The dialog gets dayStart, so a new event is created on the day being shown.
            dialog.createNew(getSupportFragmentManager(), tables, dayStart);
        });

        ListView list = findViewById(R.id.activity_event_planner_list);
        adapter = new EventAdapter(this, R.layout.event_list_view, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            EventEditDialogFragment dialog = new EventEditDialogFragment();
            dialog.setSaveCallback(this);
            dialog.edit(getSupportFragmentManager(), adapter.getItem(position), tables);
        });

        floorView = findViewById(R.id.activity_event_planner_floor);
        View nextFloor = findViewById(R.id.activity_event_planner_next_floor);
        // The floors exist only once loaded, so the button waits for them.
        floorView.setOnTableLoadListener(() -> nextFloor.setEnabled(true));
        nextFloor.setOnClickListener(v -> floorView.switchNextFloor());

        // Tables are fetched once per creation of the activity; forceRefresh does not reload them.
        service.getTables(new UIAsyncServiceAdapter<List<Table>>(this) {
            @Override
            public void onResolveUI(List<Table> result) {
                tables = result;
            }
        });

        // First load, for today.
        forceRefresh();
    }

    /**
     * Reloads the day's events, then its table statistics, then rebuilds the floor plan with both.
     */
    @Override
    public void forceRefresh() {
        // Formatted in UTC to match dayStart; in a UTC-5 zone local formatting would show the
        // previous day, because midnight UTC is 19:00 there.
        DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        dayButton.setText(format.format(new Date(dayStart * 1000L)));

        service.getEventsForDay(dayStart, new UIAsyncServiceAdapter<List<Event>>(this) {
            @Override
            public void onResolveUI(List<Event> events) {
                // Clearing first makes the list hold only the new day's events instead of adding
                // them to the old ones.
                adapter.clear();
                adapter.addAll(events);
                floorView.setEvents(events);

                // Statistics are requested only after the events arrive, so the floor reload below
                // runs with both events and statistics already set.
                service.getEventStats(dayStart, new UIAsyncServiceAdapter<List<TableStatistic>>(EventPlannerActivity.this) {
                    @Override
                    public void onResolveUI(List<TableStatistic> stats) {
                        floorView.setStatsV3(stats);
                        // Loaded after setStatsV3, so the tables are drawn with this day's
                        // shading.
                        floorView.loadTables(EventPlannerActivity.this);
                    }
                });
            }
        });
    }

    @Override
    public void eventSave(Event event) {
        service.saveEvent(event, new UIAsyncServiceAdapter<Void>(this) {
            @Override
            public void onResolveUI(Void result) {
                // Refreshing after the save makes the list and floor show the saved event.
                forceRefresh();
            }
        });
    }
}
