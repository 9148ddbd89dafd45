// Stand-in for MaterialShowcaseView's MaterialShowcaseView, which is not available here: one
// tutorial step, an overlay over the activity that frames a target view and explains it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimmed overlay added over the activity's content: a yellow frame around the target, the step's
 * text and a dismiss button. It takes every touch while shown; the button removes it and tells
 * the listeners.
 */
public class MaterialShowcaseView extends FrameLayout {
    private final Activity activity;
    private final List<IShowcaseListener> listeners = new ArrayList<>();

    private View target;
    private final View frame;
    private final TextView content;
    private final Button dismiss;

    /** Milliseconds to wait before showing, set by the sequence from its config. */
    long delay;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;

        setBackgroundColor(Color.argb(0xDD, 0, 0, 0));
        // Touches do not reach the views below while a step is shown.
        setClickable(true);

        GradientDrawable frameDrawable = new GradientDrawable();
        frameDrawable.setStroke(dp(3), Color.YELLOW);
        frame = new View(activity);
        frame.setBackground(frameDrawable);
        addView(frame, new LayoutParams(0, 0));

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(24), dp(24), dp(24), dp(24));

        content = new TextView(activity);
        content.setTextColor(Color.WHITE);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        content.setGravity(Gravity.CENTER);
        box.addView(content);

        dismiss = new Button(activity);
        dismiss.setOnClickListener(v -> dismiss());
        box.addView(dismiss);

        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    void setTarget(View target) {
        this.target = target;
    }

    void setContentText(CharSequence text) {
        content.setText(text);
    }

    void setDismissText(CharSequence text) {
        dismiss.setText(text);
    }

    void addListener(IShowcaseListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds the overlay over the activity's content, frames the target where it is on screen and
     * tells the listeners.
     */
    void show() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (target != null) {
            int[] targetLocation = new int[2];
            int[] rootLocation = new int[2];
            target.getLocationInWindow(targetLocation);
            root.getLocationInWindow(rootLocation);

            LayoutParams frameParams = new LayoutParams(target.getWidth() + dp(8),
                    target.getHeight() + dp(8));
            frameParams.leftMargin = targetLocation[0] - rootLocation[0] - dp(4);
            frameParams.topMargin = targetLocation[1] - rootLocation[1] - dp(4);
            frame.setLayoutParams(frameParams);
        }

        for (IShowcaseListener listener : new ArrayList<>(listeners)) {
            listener.onShowcaseDisplayed(this);
        }
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);

        for (IShowcaseListener listener : new ArrayList<>(listeners)) {
            listener.onShowcaseDismissed(this);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds one step for an activity.
     */
    public static class Builder {
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.setTarget(target);
            return this;
        }

        public Builder setContentText(int textResourceId) {
            showcaseView.setContentText(showcaseView.activity.getString(textResourceId));
            return this;
        }

        public Builder setDismissText(int textResourceId) {
            showcaseView.setDismissText(showcaseView.activity.getString(textResourceId));
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcaseView.addListener(listener);
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }
    }
}
