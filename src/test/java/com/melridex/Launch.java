/*
 * Prints instead of asserting, except that waitFor fails if neither rows nor a toast appear within
 * its four seconds. It reuses MainActivityTest's start, waitFor and rows helpers but not its
 * setup, so it neither starts LibraryApiServer nor sets melridex.api itself.
 */
package com.melridex;

import android.view.View;

import com.melridex.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric: starts the launcher activity, taps the first-run
 * guide's OK, and prints the toolbar title and the book list, or the toast shown instead.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // The guide is shown only on a first start, and tapping OK there is what starts loading.
        if (activity.explainContainer.isShown()) {
            activity.okButton.performClick();
        }
        // Either outcome ends the wait: rows from a served list, or a toast such as the one for a
        // failed request.
        MainActivityTest.waitFor(() -> !MainActivityTest.rows(activity).isEmpty() || ShadowToast.getLatestToast() != null);
        System.out.println(activity.toolbarTitle.getText());
        if (activity.noNetworkView.getVisibility() == View.VISIBLE) {
            System.out.println(activity.noNetworkView.getText());
        }
        MainActivityTest.rows(activity).forEach(System.out::println);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println(ShadowToast.getTextOfLatestToast());
        }
    }
}
