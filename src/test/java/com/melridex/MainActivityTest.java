/*
 * Robolectric tests that drive MainActivity against LibraryApiServer, a local HTTP server started
 * for each test over a temporary folder of three files. The server's address reaches the app
 * through the melridex.api system property. The helpers start the activity as the launcher would,
 * wait by pumping the main looper while background threads work, and read back rows, the popup
 * list and strings. The tests act through the activity's fields, then check views, preferences,
 * started intents, dialogs, toasts, files and the FirebaseMessaging stub's topics.
 */
package com.melridex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melridex.ui.activities.Gdpr;
import com.melridex.ui.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.LibraryApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startApi() throws Exception {
        // The sizes fix the expected labels: 30000/1024 = 29.29 gives "29.3 KB", 2048 gives "2.0
        // KB", and 10 stays "10 B".
        Files.write(folder.newFile("alpha.pdf").toPath(), new byte[30000]);
        Files.write(folder.newFile("beta.pdf").toPath(), new byte[10]);
        Files.write(folder.newFile("gamma.pdf").toPath(), new byte[2048]);
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // URL.
        server = LibraryApiServer.start(folder.getRoot(), 0);
        System.setProperty("melridex.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/MelriDex/api/api.php");
    }

    @After
    public void stopApi() {
        server.stop(0);
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    static MainActivity start() throws Exception {
        // Going through the package manager tests whichever activity the manifest marks as
        // launcher; if that is not a MainActivity, the cast below fails.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melridex");
        Class<?> type = Class.forName(launcher.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(type.asSubclass(Activity.class), launcher).setup().get();
    }

    static MainActivity startLoaded() throws Exception {
        // With is_first false the guide is skipped and loading starts at once; it must be written
        // before start.
        prefs().edit().putBoolean("is_first", false).apply();
        MainActivity activity = start();
        // Three rows means all three served files have arrived.
        waitFor(() -> rows(activity).size() == 3);
        return activity;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, as the app's threads post to it, until done, for four seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Sleeping in real time lets worker threads such as downloads and requests progress, and
        // idleFor then runs whatever they posted to the main looper; 200 rounds of 20 ms make the
        // four seconds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checking once more makes a timeout fail the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        // Reads the laid-out children, not the adapter, so a row counts only once the RecyclerView
        // has laid it out; each entry is "title size".
        for (int i = 0; i < activity.bookList.getChildCount(); i++) {
            View row = activity.bookList.getChildAt(i);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /** Opens the more button's popup and returns its list. */
    static ListView popup(MainActivity activity) {
        activity.moreButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void firstStartShowsGuideAndOkLoadsBooks() throws Exception {
        MainActivity activity = start();
        // The counter turns waitFor into a fixed wait of about 26 rounds, giving a load time to
        // show up if it wrongly started before OK.
        int[] ticks = {0};
        waitFor(() -> ++ticks[0] > 25);
        assertTrue(activity.explainContainer.isShown());
        assertEquals(0, activity.adapter.getItemCount());

        activity.okButton.performClick();
        assertFalse(activity.explainContainer.isShown());
        assertFalse(prefs().getBoolean("is_first", true));
        waitFor(() -> rows(activity).size() == 3);
    }

    @Test
    public void laterStartLoadsAtOnceDownloadedFirst() throws Exception {
        File books = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MelriDex");
        // Creating an empty gamma.pdf is enough for the app to treat that book as downloaded; with
        // &&, createNewFile is not tried if mkdirs fails.
        assertTrue(books.mkdirs() && new File(books, "gamma.pdf").createNewFile());
        MainActivity activity = startLoaded();
        assertNull(activity.explainContainer.getParent());
        // The server lists alpha, beta, gamma by name, so gamma coming first shows that the app
        // moves downloaded books to the top.
        assertEquals(List.of("gamma 2.0 KB · downloaded", "alpha 29.3 KB", "beta 10 B"), rows(activity));
    }

    @Test
    public void failedRequestShowsToast() throws Exception {
        // Stopping the server before the app starts makes the book request fail, which should end
        // in the nonetchek toast.
        server.stop(0);
        prefs().edit().putBoolean("is_first", false).apply();
        start();
        waitFor(() -> string(R.string.nonetchek).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noNetworkBannerShowsAndTapLoadsAgain() throws Exception {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo up = network.getActiveNetworkInfo();
        // A null active network makes AppController.isNetworkAvailable false; up is kept so it can
        // be restored.
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity activity = startLoaded();
        assertEquals(View.VISIBLE, activity.noNetworkView.getVisibility());

        shadowOf(network).setActiveNetworkInfo(up);
        activity.noNetworkView.performClick();
        assertEquals(View.GONE, activity.noNetworkView.getVisibility());
        // The tap empties the list at once, and the rows return only after the new load.
        assertEquals(0, activity.adapter.getItemCount());
        waitFor(() -> rows(activity).size() == 3);
    }

    @Test
    public void searchFiltersByTitleAndBackRestores() throws Exception {
        MainActivity activity = startLoaded();
        // Item 0 of the popup is search.
        popup(activity).performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, activity.searchLayout.getVisibility());
        assertEquals(View.GONE, activity.toolbarTitle.getVisibility());

        // The uppercase text checks that matching ignores case; filtering runs on the Filter's
        // worker thread, hence the wait.
        activity.searchEditText.setText("BET");
        waitFor(() -> rows(activity).equals(List.of("beta 10 B")));
        // Back clears the text, and the emptied query lets all three rows return.
        activity.onBackPressed();
        assertEquals("", activity.searchEditText.getText().toString());
        assertEquals(View.GONE, activity.searchLayout.getVisibility());
        waitFor(() -> rows(activity).size() == 3);
    }

    @Test
    public void menuButtonOpensDrawerAndSecondTapClosesIt() throws Exception {
        MainActivity activity = startLoaded();
        activity.menuButton.performClick();
        waitFor(() -> {
            // computeScroll advances the drawer's settling animation on each check, so its open
            // state can change while waiting.
            activity.drawerLayout.computeScroll();
            return activity.drawerLayout.isDrawerOpen(Gravity.START);
        });
        activity.menuButton.performClick();
        waitFor(() -> {
            activity.drawerLayout.computeScroll();
            return !activity.drawerLayout.isDrawerVisible(Gravity.START);
        });
    }

    @Test
    public void drawerItemsOpenStoreShareAndAbout() throws Exception {
        MainActivity activity = startLoaded();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.ourapps, 0);
        // getNextStartedActivity takes one intent off the queue on each call, so every assertion
        // reads the intent of the item just performed.
        assertEquals("market://search?q=pub:ExampleDeveloper", shadowOf(activity).getNextStartedActivity().getDataString());
        drawer.performIdentifierAction(R.id.rateus, 0);
        assertEquals("market://details?id=com.melridex", shadowOf(activity).getNextStartedActivity().getDataString());

        drawer.performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps its SEND intent in a chooser, so the shared text is read from the wrapped
        // intent.
        assertEquals("http://play.google.com/store/apps/details?id=com.melridex",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        drawer.performIdentifierAction(R.id.about, 0);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(string(R.string.aboutt), ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void popupShowsOneNotificationItemAndTogglesIt() throws Exception {
        MainActivity activity = startLoaded();
        for (boolean enable : new boolean[] {true, false}) {
            ListView menu = popup(activity);
            assertEquals(3, menu.getAdapter().getCount());
            // Item 1 offers enabling or disabling, depending on the current state, so two rounds
            // check both labels.
            assertEquals(string(enable ? R.string.noty_enable : R.string.noty_disable), menu.getAdapter().getItem(1).toString());
            menu.performItemClick(null, 1, 0);
            // The default is the opposite of the expected value, so a missing key fails; the topic
            // check reads the FirebaseMessaging stub's set.
            assertEquals(enable, prefs().getBoolean("is_noty", !enable));
            assertEquals(enable, FirebaseMessaging.getInstance().topics.contains("books"));
        }
    }

    @Test
    public void gdprResetsConsentAndAcceptStoresIt() throws Exception {
        MainActivity activity = startLoaded();
        // Set to true first, so the reset to false by item 2 can be seen.
        prefs().edit().putBoolean("is_gdpr", true).apply();
        popup(activity).performItemClick(null, 2, 0);
        assertFalse(prefs().getBoolean("is_gdpr", true));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gdpr.class.getName(), intent.getComponent().getClassName());

        // Builds Gdpr from the started intent, as the system would.
        Gdpr gdpr = Robolectric.buildActivity(Gdpr.class, intent).setup().get();
        gdpr.findViewById(R.id.accept).performClick();
        assertTrue(prefs().getBoolean("is_gdpr", false));
        assertTrue(gdpr.isFinishing());
    }

    @Test
    public void tappingBookDownloadsItWithProgress() throws Exception {
        MainActivity activity = startLoaded();
        // Child 0 is alpha, which is not downloaded, so the tap starts BookAdapter's download
        // thread.
        activity.bookList.getChildAt(0).performClick();
        waitFor(() -> rows(activity).get(0).equals("alpha 29.3 KB · downloaded"));
        assertEquals(30000, new File(activity.getFilesDir(), "MelriDex/alpha.pdf").length());
        // The last broadcast carried 100, after which the bar removed itself from the window.
        assertEquals("100%", activity.progressBar.getText().toString());
        assertNull(activity.progressBar.getParent());
    }

    @Test
    public void unservableBookEndsInErrorAndNoFile() throws Exception {
        MainActivity activity = startLoaded();
        // alpha stays in the loaded list, but its file URL now gets a 404, so reading the response
        // throws and the download takes its error path.
        assertTrue(new File(folder.getRoot(), "alpha.pdf").delete());
        activity.bookList.getChildAt(0).performClick();
        waitFor(() -> string(R.string.some_error).equals(ShadowToast.getTextOfLatestToast()));
        // The folder was created before the request, and the .part file was deleted on error, so
        // it stays empty.
        assertEquals(0, new File(activity.getFilesDir(), "MelriDex").list().length);
    }
}
