// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence, which is not available here: a
// tutorial of showcase steps shown one after another.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its steps in turn, each after its delay, the next once the one before is dismissed. With
 * {@link #singleUse(String)} a finished sequence is remembered in preferences under its key and
 * is not shown again.
 */
public class MaterialShowcaseSequence {
    private static final String PREFERENCES = "showcase_sequences";
    private static final String FIRED_PREFIX = "fired_";

    private final Activity activity;
    private final List<MaterialShowcaseView> steps = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ShowcaseConfig config;
    private String singleUseKey;
    private int nextStep;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    /**
     * Applies to the steps added after this call.
     */
    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    /**
     * Shows the sequence only until it has once been gone through to its end.
     */
    public void singleUse(String key) {
        this.singleUseKey = key;
    }

    /**
     * Whether this single-use sequence was already gone through; false without a key.
     */
    public boolean hasFired() {
        return singleUseKey != null && preferences().getBoolean(FIRED_PREFIX + singleUseKey, false);
    }

    /**
     * Adds a step that frames the target with the content text and a dismiss button.
     */
    public void addSequenceItem(View target, String content, String dismissText) {
        MaterialShowcaseView step = new MaterialShowcaseView(activity);
        step.setTarget(target);
        step.setContentText(content);
        step.setDismissText(dismissText);
        addSequenceItem(step);
    }

    public void addSequenceItem(MaterialShowcaseView step) {
        if (config != null) {
            step.delay = config.getDelay();
        }
        step.addListener(new IShowcaseListener() {
            @Override
            public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
            }

            @Override
            public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                showNext();
            }
        });
        steps.add(step);
    }

    /**
     * Shows the first step, unless this single-use sequence has already fired.
     */
    public void start() {
        if (hasFired()) {
            return;
        }
        nextStep = 0;
        showNext();
    }

    private void showNext() {
        if (nextStep >= steps.size()) {
            if (singleUseKey != null) {
                preferences().edit().putBoolean(FIRED_PREFIX + singleUseKey, true).apply();
            }
            return;
        }
        MaterialShowcaseView step = steps.get(nextStep++);
        handler.postDelayed(step::show, step.delay);
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
