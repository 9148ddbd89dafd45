package ba.euroexpress.kutak.activities;

import android.os.Bundle;

/**
 * The news list and articles: the welcome screen started in its news browse mode.
 */
public class NewsActivity extends WelcomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so WelcomeActivity sees it from the start.
        getIntent().putExtra("browseNews", true);
        super.onCreate(savedInstanceState);
    }
}
