/*
 * Shows one of three screens in a single container: welcome, news preview or the older-news list.
 * Launch extras, fragment callbacks and the back button decide which one is shown. onCreate reads
 * "headless" to hide the navigation bar, "browseNews" to open straight on the list, and "data" to
 * either forward to UserActivity or preview one article. switchFragments keeps currentFragment and
 * currentFragmentObj matched to what is displayed, and onBackPressed reads them, with
 * openedFromBrowse and browseNews, to pick the previous screen. QR scanning goes through
 * TableUnlockHelper, which receives its result through onActivityResult.
 */
package ba.euroexpress.kutak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.NavigationBar;
import ba.euroexpress.kutak.fragments.NewsBrowseFragment;
import ba.euroexpress.kutak.fragments.NewsPreviewFragment;
import ba.euroexpress.kutak.fragments.WelcomeFragment;
import ba.euroexpress.kutak.utils.TableUnlockHelper;

public class WelcomeActivity extends BaseActivity implements WelcomeFragment.WelcomeFragmentEventListener, NewsBrowseFragment.OnNewsArticleClickListener, NavigationBar.TutorialListener {

    private final AsyncService bizzareService = ServiceFactory.createAsync();

    private static final int FRAGMENT_WELCOME = 0;
    private static final int FRAGMENT_NEWS_PREVIEW = 1;
    private static final int FRAGMENT_NEWS_BROWSE = 2;
    private NavigationBar navigationBar;
    /**
     * -1 matches none of the fragment constants, so the first switchFragments call from onCreate
     * is never skipped as a repeat.
     */
    private int currentFragment = -1;
    /**
     * The instance last placed in the container; onTutorialFinish checks it to see whether the
     * shown screen can run a tutorial.
     */
    private Fragment currentFragmentObj = null;
    /**
     * Set only when a preview is opened from the browse list and cleared when backing out of that
     * preview, so back leads to the list rather than to the welcome screen.
     */
    private boolean openedFromBrowse = false;
    /**
     * True when the activity was launched directly on the list; back from the list then finishes
     * the activity instead of showing the welcome screen.
     */
    private boolean browseNews = false;

    private TableUnlockHelper unlockHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Intent intent = getIntent();
        unlockHelper = new TableUnlockHelper(this);

        boolean headless = intent.getBooleanExtra("headless", false);
        navigationBar = findViewById(R.id.component_navigation_bar_welcome);
        if (headless) {
            // In headless mode the bar gets no listener, so onTutorialFinish is not reached
            // through it.
            navigationBar.setTutorialListener(null);
            navigationBar.setVisibility(View.GONE);
        } else {
            navigationBar.setTutorialListener(this);
        }

        browseNews = intent.getBooleanExtra("browseNews", false);
        if (browseNews) {
            switchFragments(FRAGMENT_NEWS_BROWSE, null);
        } else {
            String data = intent.getStringExtra("data");
            // A "data" extra containing "call_waiter" is handed on to UserActivity, with the welcome
            // screen left underneath; any other non-null value is taken as a news article id.
            if (data != null && data.contains("call_waiter")) {
                // it's our ticket resolve notification!
                // show the user activity instead!
                Intent userIntent = new Intent(this, UserActivity.class);
                userIntent.putExtra("data", data);
                startActivity(userIntent);
                switchFragments(FRAGMENT_WELCOME, null);
            } else if (data != null) {
                NewsArticle article = new NewsArticle();
                // Only the id is known from the extra, so the article is marked partial before the
                // preview is built from it.
                article.setPartial(true);
                article.setId(data);
                switchFragments(FRAGMENT_NEWS_PREVIEW, article);
            } else {
                switchFragments(FRAGMENT_WELCOME, null);
            }
        }

    }

    /**
     * Asking for the fragment already shown does nothing, so the same type is never stacked or
     * recreated. params is only read for FRAGMENT_NEWS_PREVIEW and must then be a NewsArticle.
     */
    private void switchFragments(int fragment, Object params) {
        if (fragment == currentFragment) {
            return;
        }

        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out);

        switch (fragment) {
            case FRAGMENT_NEWS_BROWSE:
                NewsBrowseFragment browseFragment = new NewsBrowseFragment();
                currentFragmentObj = browseFragment;
                browseFragment.setOnNewsArticleClickListener(this);
                transaction.replace(R.id.component_welcome_fragment_container, browseFragment);
                break;

            case FRAGMENT_WELCOME:
                WelcomeFragment welcomeFragment = new WelcomeFragment();
                currentFragmentObj = welcomeFragment;
                welcomeFragment.setOnItemClickListener(this);
                transaction.replace(R.id.component_welcome_fragment_container, welcomeFragment);
                break;

            case FRAGMENT_NEWS_PREVIEW:
                // params is cast without a check, so a non-NewsArticle here throws
                // ClassCastException; a null params passes through as a null article.
                currentFragmentObj = NewsPreviewFragment.create((NewsArticle)params);
                transaction.replace(R.id.component_welcome_fragment_container, currentFragmentObj);
                break;

            default:
                break;
        }

        // Unlike commit(), this does not throw if the activity state has already been saved; the
        // change may then be lost when the state is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onSpecialOfferClick(SpecialOffer offer) {
        startActivity(new Intent(this, MenuBrowseActivity.class));
    }

    @Override
    public void onNewsArticleClick(NewsArticle article) {
        // openedFromBrowse stays unchanged here, so backing out of a preview opened from the
        // welcome screen returns to the welcome screen.
        switchFragments(FRAGMENT_NEWS_PREVIEW, article);
    }

    @Override
    public void viewOlderNews() {
        switchFragments(FRAGMENT_NEWS_BROWSE, null);
    }

    @Override
    public void requestQrScan() {
        unlockHelper.startScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is forwarded with its request code, so the scan started in requestQrScan
        // comes back to the helper through here.
        unlockHelper.onScanResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Example: welcome, then older news, then an article sets openedFromBrowse; the first back
        // returns to the list and clears the flag, and a second back returns to the welcome
        // screen.
        switch (currentFragment) {
            case FRAGMENT_NEWS_PREVIEW:
                if (openedFromBrowse) {
                    openedFromBrowse = false;
                    switchFragments(FRAGMENT_NEWS_BROWSE, null);
                } else {
                    switchFragments(FRAGMENT_WELCOME, null);
                }

                break;

            case FRAGMENT_NEWS_BROWSE:
                if (browseNews) {
                    finish();
                } else {
                    switchFragments(FRAGMENT_WELCOME, null);
                }
                break;

            case FRAGMENT_WELCOME:
                // Only the welcome screen falls through to the default back handling.
                super.onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onNewsItemClick(NewsArticle article) {
        openedFromBrowse = true;
        switchFragments(FRAGMENT_NEWS_PREVIEW, article);
    }

    @Override
    public void onTutorialFinish() {
        // Screens that do not implement TutorialProvider ignore the tutorial-finished event.
        if (!(currentFragmentObj instanceof TutorialProvider)) {
            return;
        }

        ((TutorialProvider)currentFragmentObj).startTutorial();
    }
}
