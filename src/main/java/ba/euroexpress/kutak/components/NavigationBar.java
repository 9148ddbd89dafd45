/*
 * A navigation bar of five image buttons, each starting an activity from the hosting context. When
 * the current user's role is waiter, the bar hides itself and sends the user to UserActivity
 * unless already there. Otherwise it stays visible and runs a one-time showcase tutorial over the
 * buttons. The tutorial listener is notified when the last step is dismissed, or at once if the
 * tutorial has already been shown.
 */
package ba.euroexpress.kutak.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.activities.MenuBrowseActivity;
import ba.euroexpress.kutak.activities.NewsActivity;
import ba.euroexpress.kutak.activities.ReservationActivity;
import ba.euroexpress.kutak.activities.UserActivity;
import ba.euroexpress.kutak.activities.WelcomeActivity;
import ba.euroexpress.kutak.annotations.Tutorial;
import ba.euroexpress.kutak.client.model.server.UserRole;
import ba.euroexpress.kutak.utils.CredentialManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class NavigationBar extends FrameLayout {
    private ImageButton home;
    private ImageButton reserve;
    private ImageButton menu;
    private ImageButton news;
    private ImageButton user;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Kept for the click handlers, the role check and the tutorial, all of which run after setup.
     */
    private Context context;

    @Tutorial
    TutorialListener tutorialListener;

    @Tutorial
    public interface TutorialListener{
        void onTutorialFinish();
    }

    public NavigationBar(@NonNull Context context) {
        super(context);
        setupUi(context);
    }

    public NavigationBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupUi(context);
    }

    public NavigationBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUi(context);
    }

    private void setupUi(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.component_layout_button_bar_master, null);

        news = view.findViewById(R.id.navigation_button_specialoffers);
        news.setOnClickListener(v -> context.startActivity(new Intent(context, NewsActivity.class)));

        home = view.findViewById(R.id.navigation_button_home);
        home.setOnClickListener(v -> context.startActivity(new Intent(context, WelcomeActivity.class)));

        menu = view.findViewById(R.id.navigation_button_menu);
        menu.setOnClickListener(v -> {
            Intent intent = new Intent(context, MenuBrowseActivity.class);
            // The menu is always opened with the "takeout" extra set to true.
            intent.putExtra("takeout", true);
            context.startActivity(intent);
        });

        reserve = view.findViewById(R.id.navigation_button_startreserve);
        reserve.setOnClickListener(v -> {
            context.startActivity(new Intent(context, ReservationActivity.class));
        });

        user = view.findViewById(R.id.navigation_button_settings);
        user.setOnClickListener(v -> context.startActivity(new Intent(context, UserActivity.class)));

        addView(view);

        // The tutorial starts only when the bar stays visible, that is, for users who are not
        // waiters.
        boolean hiddenForWaiters = hideUiForWaiters();
        if(!hiddenForWaiters)
            startTutorial();
    }

    /**
     * Rechecks the role and updates visibility and redirection; the tutorial is not started again.
     */
    public void reloadInterface() {
        hideUiForWaiters();
    }

    private boolean hideUiForWaiters() {
        if(CredentialManager.getCredentialManager().getUserRole() != UserRole.WAITER) {
            setVisibility(VISIBLE);
            return false;
        }
        else {
            if(!(context instanceof UserActivity)) {
                Intent intent = new Intent(context, UserActivity.class);
                // NEW_TASK lets the start work from a non-Activity context. CLEAR_TOP removes the
                // activities above an existing UserActivity in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
            setVisibility(GONE);
            return true;
        }
    }

    public void setTutorialListener(TutorialListener tutorialListener) {
        this.tutorialListener = tutorialListener;
    }

    private String string(int id) {
        return context.getString(id);
    }

    @Tutorial
    private void startTutorial() {
        // Posted so the showcase is built after the current UI work, when the buttons are in place
        // as targets.
        post(() -> {
            if(!(context instanceof Activity)) return;

            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(500);

            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((Activity)context);
            // Records under this key that the sequence has run, so hasFired is true on later runs.
            sequence.singleUse("SEQUENCE_NAVIGATION_BAR");

            // Already shown before: the listener is told at once that the tutorial has finished.
            if(sequence.hasFired()) {
                if(tutorialListener!=null)
                    tutorialListener.onTutorialFinish();
                return;
            }

            sequence.addSequenceItem(home, string(R.string.tut_home), string(R.string.ok_ex));
            sequence.addSequenceItem(news, string(R.string.tut_news), string(R.string.ok_ex));
            sequence.addSequenceItem(reserve, string(R.string.tut_reserve), string(R.string.ok_ex));
            sequence.addSequenceItem(menu, string(R.string.tut_menu), string(R.string.ok_ex));

            // The last step is built separately so a dismiss listener can be attached to it. That
            // dismissal marks the end of the whole tutorial.
            MaterialShowcaseView v = new MaterialShowcaseView.Builder((Activity)context)
                    .setTarget(user)
                    .setDismissText(R.string.ok_ex)
                    .setListener(new IShowcaseListener() {
                        @Override
                        public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                            if(tutorialListener!=null)
                                tutorialListener.onTutorialFinish();
                        }
                    })
                    .setContentText(R.string.tut_user)
                    .build();

            sequence.addSequenceItem(v);
            sequence.start();
        });
    }
}
