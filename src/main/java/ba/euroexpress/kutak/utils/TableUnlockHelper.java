/*
 * startScan launches the scanner for a result, and the hosting activity has to pass its
 * onActivityResult arguments to onScanResult. That method splits the code at the first '?' into a
 * table token and a reservation token, sends them as a ConfirmationDraft, and reports the outcome
 * in a toast.
 */
package ba.euroexpress.kutak.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.ConfirmationDraft;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;

/**
 * Unlocks a table by scanning the QR code its tablet shows, "TABLE_<table>?<reservationToken>",
 * with a ZXing scanner app, and confirming that reservation on the server.
 */
public class TableUnlockHelper {

    /**
     * Fits in 16 bits, which support-library activities require of request codes, and lets
     * onScanResult ignore other requests.
     */
    private static final int REQUEST_SCAN = 0x7AB1;

    private static final String TABLE_PREFIX = "TABLE_";

    private final Activity activity;

    public TableUnlockHelper(Activity activity) {
        this.activity = activity;
    }

    public void startScan() {
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        scan.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            activity.startActivityForResult(scan, REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.qr_scanner_missing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles only this helper's own request; a cancelled scan does nothing.
     */
    public void onScanResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SCAN || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        String code = data.getStringExtra("SCAN_RESULT");
        // A null code gets -1, so the check below returns before startsWith would be called on it.
        int separator = code == null ? -1 : code.indexOf('?');
        if (separator < 0 || !code.startsWith(TABLE_PREFIX)) {
            Toast.makeText(activity, R.string.table_unlock_failed, Toast.LENGTH_LONG).show();
            return;
        }

        ConfirmationDraft draft = new ConfirmationDraft();
        // For "TABLE_12?abc" the separator is at 8, giving table token "12" and reservation token
        // "abc"; "TABLE_?abc" gives an empty table token.
        draft.setTableToken(code.substring(TABLE_PREFIX.length(), separator));
        draft.setReservationToken(code.substring(separator + 1));

        ServiceFactory.createAsync().confirmReservation(draft, new UIAsyncServiceAdapter<Void>(activity) {
            @Override
            public void onResolveUI(Void result) {
                Toast.makeText(activity, R.string.table_unlocked, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRejectUI(Throwable throwable) {
                Toast.makeText(activity, R.string.table_unlock_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
