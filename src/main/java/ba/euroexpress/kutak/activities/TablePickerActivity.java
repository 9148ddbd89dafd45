package ba.euroexpress.kutak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ba.euroepxress.bizarre.api.model.common.TableStatistic;
import ba.euroepxress.bizarre.api.model.utils.ListWrapper;
import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.Table;
import ba.euroexpress.kutak.components.FloorView;

/**
 * Floor plan to pick a table from. Optional extras: "stats" (ListWrapper of TableStatistic) shades
 * the tables by use, "time" is handed back. The result carries "table" and "time" (-1 when none came).
 */
public class TablePickerActivity extends BaseActivity implements FloorView.OnTableClickListener {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_picker);

        FloorView floorView = findViewById(R.id.activity_table_picker_floor);
        View nextFloor = findViewById(R.id.activity_table_picker_next_floor);

        // Only the ListWrapper type is checked here; its elements are taken to be TableStatistic.
        ListWrapper<TableStatistic> stats = (ListWrapper<TableStatistic>) getIntent().getSerializableExtra("stats");
        if (stats != null) {
            // Stats go in before loadTables, the same order EventPlannerActivity uses.
            floorView.setStatsV3(stats.getList());
        }

        floorView.setOnTableClickListener(this);
        // The floors exist only once loaded, so the button waits for them.
        floorView.setOnTableLoadListener(() -> nextFloor.setEnabled(true));
        nextFloor.setOnClickListener(v -> floorView.switchNextFloor());
        // Loads last, so the click and load listeners are set before any table appears.
        floorView.loadTables(this);
    }

    @Override
    public void onTableClick(Table table) {
        Intent result = new Intent();
        result.putExtra("table", table);
        // The caller's "time" comes back with the table, or -1 if none was given.
        result.putExtra("time", getIntent().getLongExtra("time", -1));
        setResult(RESULT_OK, result);
        finish();
    }
}
