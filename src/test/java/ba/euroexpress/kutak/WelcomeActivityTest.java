/*
 * Checks that the welcome screen, taken through its full startup with no server or login, shows
 * the navigation bar and has the welcome fragment added to its container.
 */
package ba.euroexpress.kutak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ba.euroexpress.kutak.activities.WelcomeActivity;
import ba.euroexpress.kutak.components.NavigationBar;
import ba.euroexpress.kutak.fragments.WelcomeFragment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void startsWithNavigationBarAndWelcomeFragment() {
        // setup() runs create, start and resume and makes the activity visible, so the fragment
        // transaction has already run before the lookup below.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        View navigationBar = activity.findViewById(R.id.component_navigation_bar_welcome);
        assertTrue(navigationBar instanceof NavigationBar);
        assertEquals(View.VISIBLE, navigationBar.getVisibility());

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.component_welcome_fragment_container);
        assertTrue(fragment instanceof WelcomeFragment);
        assertTrue(fragment.isAdded());
    }
}
