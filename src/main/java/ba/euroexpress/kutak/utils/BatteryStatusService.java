package ba.euroexpress.kutak.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import ba.euroexpress.kutak.client.model.server.BatteryStatus;
import ba.euroexpress.kutak.client.service.AsyncServiceCallbackAdapter;
import ba.euroexpress.kutak.client.service.ServiceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the tablet's battery to the server for its table whenever the level or charging state
 * changes, while attached.
 */
public class BatteryStatusService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Context context;

    private String tableId;

    /**
     * Guards against registering twice and against unregistering an unregistered receiver, which
     * throws.
     */
    private boolean attached = false;

    /**
     * -1 never equals a real percentage, so the first reading is always sent.
     */
    private int lastPercentage = -1;

    private boolean lastCharging;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // With no scale given, the level is read as a percentage.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

            // A missing level or a zero scale is dropped; a zero scale would divide by zero.
            if (level < 0 || scale <= 0) {
                return;
            }

            // Integer division rounds down, e.g. level 57 of scale 200 gives 28.
            int percentage = level * 100 / scale;
            // A full battery also counts as charging.
            boolean charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                    || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;

            // The broadcast also comes for voltage and temperature changes; only a new level or
            // charging state is sent.
            if (percentage == lastPercentage && charging == lastCharging) {
                return;
            }
            lastPercentage = percentage;
            lastCharging = charging;

            send(percentage, charging);
        }
    };

    public BatteryStatusService(Context context) {
        this.context = context;
    }

    /**
     * Starts listening for the table; attaching again while attached only changes the table.
     */
    public void attach(String tableId) {
        // Set before the check, so attaching again changes the table of later reports only.
        this.tableId = tableId;

        if (attached) {
            return;
        }
        attached = true;
        // The current state is sent again once registered, as the broadcast is sticky.
        lastPercentage = -1;
        // Only registered once per attach, matching the single unregister in detach.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void detach() {
        if (!attached) {
            return;
        }
        attached = false;
        context.unregisterReceiver(receiver);
    }

    private void send(int percentage, boolean charging) {
        BatteryStatus status = new BatteryStatus();
        status.setPercentage(percentage);
        status.setCharging(charging);
        status.setTableNumber(tableId);
        status.setModel(Build.MODEL);
        // Epoch seconds, not milliseconds.
        status.setLastUpdate(System.currentTimeMillis() / 1000);

        // Only success is logged; a failed report is not retried.
        ServiceFactory.createAsync().saveBatteryStatus(status, new AsyncServiceCallbackAdapter<Void>() {
            @Override
            public void onResolve(Void result) {
                logger.info("Battery status sent: {}% {}", percentage, charging ? "charging" : "");
            }
        });
    }
}
