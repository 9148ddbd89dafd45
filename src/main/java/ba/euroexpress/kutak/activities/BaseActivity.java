package ba.euroexpress.kutak.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.LocaleManager;

/**
 * Common base of the app's activities: shows the chosen language, so a recreated activity picks up
 * a language switch, and brings back the saved login before the screen is built.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The language must be set on the base context before resources load; changing it later
        // leaves this activity as it is.
        super.attachBaseContext(LocaleManager.getInstance().wrap(base));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call this first, so the login is back before they build their screens.
        CredentialManager.getCredentialManager().restore(this);
    }
}
