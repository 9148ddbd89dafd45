package ba.euroexpress.kutak.activities;

import ba.euroexpress.kutak.annotations.Tutorial;

/**
 * Tutorial provider
 */
@Tutorial
public interface TutorialProvider {

    /**
     * Pokreće tutorijal na ui
     */
    void startTutorial();
}
