/*
 * Bridges server callbacks to an Activity's UI thread. onResolve and onReject first check that the
 * activity exists and its decor view is shown. If so, they post onResolveUI or onRejectUI followed
 * by onRequestComplete. Otherwise the response is logged as discarded and no UI hook runs. The
 * default onRejectUI shows the error message in a long Toast.
 */
package ba.euroexpress.kutak.client.service;

import android.app.Activity;
import android.widget.Toast;

import ba.euroexpress.kutak.client.exceptions.BizzareException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UIAsyncServiceAdapter<T> implements AsyncServiceCallback<T> {

    private Activity activity;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public UIAsyncServiceAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResolve(final T object) throws BizzareException{

        if(activity != null && !isContextInvalid(activity)){

            activity.runOnUiThread(() -> {

                onResolveUI(object);

                // Runs after onResolveUI on the UI thread, mirroring the reject path, so work
                // common to both outcomes belongs here.
                onRequestComplete();

            });

        } else {
            logger.warn("!!! DISCARDING SERVER RESPONSE BECAUSE OF INVALID ACTIVITY INSTANCE !!!");
        }

    }

    @Override
    public void onReject(final Throwable throwable) {

        if (activity != null && !isContextInvalid(activity)) {

            // The failure is logged only at trace level before being handed to the UI.
            logger.trace(throwable.getMessage(), throwable);

            activity.runOnUiThread(() -> {

                onRejectUI(throwable);

                onRequestComplete();

            });

        } else {
            logger.warn("!!! DISCARDING SERVER RESPONSE BECAUSE OF INVALID ACTIVITY INSTANCE !!!");
        }

    }

    /**
     * Empty hook that runs on the UI thread after either outcome's handler.
     */
    public void onRequestComplete(){}


    public abstract void onResolveUI(T object);

    // Ako se razlikuje od podrazumijevanog, override-aj
    public void onRejectUI(final Throwable throwable) {

        if (activity != null && !isContextInvalid(activity)) {

            // When reached from onReject this code is already on the UI thread, where
            // runOnUiThread runs the Runnable immediately.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(activity,
                            throwable.getMessage(),
                            Toast.LENGTH_LONG)
                            .show();
                }
            });
        } else {
            logger.warn("!!! DISCARDING SERVER RESPONSE BECAUSE OF INVALID ACTIVITY INSTANCE !!!");
        }

    }

    private boolean isContextInvalid(Activity activity){
        // Treats the activity as unusable whenever its window's decor view is not currently shown.
        return ! activity.getWindow().getDecorView().isShown();
    }

}
