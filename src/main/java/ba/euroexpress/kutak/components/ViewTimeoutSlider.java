/*
 * Cycles through a caller-supplied list of views one at a time, cross-fading between them while a
 * progress bar fills toward the next switch. setupViews installs the list and resets the position.
 * start runs a 25 ms ticking timer that calls switchNext once the counted time passes the
 * interval, and stop cancels that timer. The wrap-around position in getNextIndex is shared by
 * timer ticks and direct switchNext calls.
 */
package ba.euroexpress.kutak.components;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ba.euroexpress.kutak.R;

import java.util.List;

public class ViewTimeoutSlider extends FrameLayout {

    private static final int SLIDER_ANIMATION_DURATION = 1000;

    private List<View> views;

    private ProgressBar progressBar;
    private FrameLayout container;

    /**
     * Null means the next switch fades this view itself in instead of cross-fading the container.
     */
    private View currentView;

    private CountDownTimer timer;

    private int currentIndex = 0;
    private long elapsedMillis = 0;

    public ViewTimeoutSlider(@NonNull Context context) {
        super(context);
        setupUi(context);
    }

    public ViewTimeoutSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setupUi(context);
    }

    public ViewTimeoutSlider(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupUi(context);
    }

    /**
     * Inflates the component layout without a parent and adds it as the only child, keeping its
     * content frame and progress bar for later switches.
     */
    private void setupUi(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View componentView = layoutInflater.inflate(R.layout.component_timeout_slider, null, false);

        container = componentView.findViewById(R.id.component_slider_content);
        progressBar = componentView.findViewById(R.id.component_slider_progress);

        addView(componentView);
    }

    public void setupViews(List<View> views) {
        this.views = views;

        // With currentView cleared, the next switchNext shows the first entry with a plain
        // fade-in.
        currentView = null;
        currentIndex = 0;
        container.removeAllViews();
    }

    public void start(final long interval) {
        // Cancelling the earlier timer keeps two timers from switching at once when start is
        // called again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        progressBar.setMax((int) interval);
        elapsedMillis = 0;

        // Time is counted by adding 25 per tick rather than read from a clock. With an interval of
        // 5000, tick 201 reaches 5025, which exceeds 5000, so the count resets and the view
        // switches. The Long.MAX_VALUE length keeps the timer from ending on its own.
        timer = new CountDownTimer(Long.MAX_VALUE, 25) {
            @Override
            public void onTick(long millisUntilFinished) {
                elapsedMillis += 25;
                if (elapsedMillis > interval) {
                    elapsedMillis = 0;
                    switchNext();
                } else {
                    progressBar.setProgress((int) elapsedMillis);
                }
            }

            @Override
            public void onFinish() {
            }
        };

        // Shows the first view at once rather than after a full interval.
        switchNext();
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;

        }
    }

    public void switchNext() {
        final int nextIndex = getNextIndex();
        // A null or empty list gives -1, which just empties the container.
        if (nextIndex == -1) {
            container.removeAllViews();
            return;
        }

        if (currentView == null) {
            currentView = views.get(nextIndex);
            currentView.setAlpha(0);

            container.addView(currentView);

            currentView.animate().alpha(1).setDuration(SLIDER_ANIMATION_DURATION);
        } else {
            // Fades the container out, and only when that ends swaps in the view chosen at the
            // start of the switch and fades back in, so each switch takes two fade durations.
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(SLIDER_ANIMATION_DURATION);
            container.startAnimation(animation);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    currentView = views.get(nextIndex);

                    container.removeAllViews();
                    container.addView(currentView);

                    AlphaAnimation viewAnimation = new AlphaAnimation(0, 1);
                    viewAnimation.setDuration(SLIDER_ANIMATION_DURATION);

                    container.startAnimation(viewAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }
    }

    /**
     * Returns the current position and advances it, wrapping to 0 past the end; three views give
     * 0, 1, 2, 0.
     */
    private int getNextIndex() {
        if (views == null) {
            return -1;
        }

        if (views.size() == 0) {
            return -1;
        }

        if (currentIndex >= views.size()) {
            currentIndex = 0;
        }

        return currentIndex++;
    }
}
