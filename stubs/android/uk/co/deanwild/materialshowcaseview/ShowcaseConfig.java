// Stand-in for MaterialShowcaseView's ShowcaseConfig, which is not available here: settings shared
// by the steps of a showcase sequence.
package uk.co.deanwild.materialshowcaseview;

/**
 * Settings a sequence gives the steps added after it is set.
 */
public class ShowcaseConfig {
    private long delay;

    /**
     * Milliseconds each step waits before it is shown.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    long getDelay() {
        return delay;
    }
}
