/*
 * Callback for code that wants to handle a back-button press itself.
 */
package ba.euroexpress.kutak.fragments;

public interface BackButtonListener {
    void onBackPressed();
}
