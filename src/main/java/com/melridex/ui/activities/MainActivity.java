/*
 * Main screen of a book catalogue app: it fetches a JSON list of books over HTTP with Volley,
 * orders them so books already saved on the device come first, and shows them in a RecyclerView
 * whose adapter receives the books list. A first-run guide, controlled by the "is_first"
 * preference, holds back the first load until its OK button is tapped. While the screen is
 * resumed, a broadcast receiver handles download error, success and progress actions by updating
 * one adapter row or a status-bar progress indicator. A navigation drawer, a toolbar popup menu
 * and a search bar surround this. Search text feeds the adapter's filter, and the popup toggles
 * topic notifications stored under "is_noty".
 */
package com.melridex.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.basel.ProgressStatusBar.ProgressStatusBar;
import com.melridex.R;
import com.melridex.app.AppController;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.BookAdapter;
import models.Book;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    static {
        // Lets compat widgets load vector drawables from resources; a static block runs this when
        // the class loads, before any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    public DrawerLayout drawerLayout;
    public RecyclerView bookList;
    public BookAdapter adapter;
    public ProgressStatusBar progressBar;
    /**
     * Passed to BookAdapter at creation; loadBooks and parseBooks change this list in place and
     * then call the adapter's notify methods so the rows match it.
     */
    public List<Book> books = new ArrayList<Book>();
    public RelativeLayout explainContainer, searchLayout;
    public ImageView explainImage;
    public Button okButton;
    /**
     * True while the search bar replaces the toolbar title; only toggleSearch flips it, and
     * onBackPressed reads it.
     */
    public boolean searchVisible;
    public TextWatcher searchWatcher;
    public EditText searchEditText;
    public AppCompatTextView noNetworkView;
    public ImageButton menuButton, moreButton;
    public TextView toolbarTitle;

    /**
     * Registered in onResume and unregistered in onPause, so download broadcasts are handled only
     * while this screen is in the foreground.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An error shows a toast and takes down the progress indicator; any exception from
            // either call is swallowed.
            if (intent.getAction().equals("com.melridex.DOWNLOAD_ERROR")) {
                try {
                    Toast.makeText(context, R.string.some_error, Toast.LENGTH_LONG).show();
                    progressBar.remove();
                } catch (Exception e) {

                }
            } else if (intent.getAction().equals("com.melridex.DOWNLOAD_SUCCESS")) {
                // A missing position extra reads as 0; only that one row is rebound, not the whole
                // list.
                int position = intent.getIntExtra("position", 0);
                adapter.notifyItemChanged(position);
            }
            // This is a separate if, but the three action strings differ, so at most one branch
            // runs per broadcast; a missing progress extra reads as 0.
            if (intent.getAction().equals("com.melridex.DOWNLOAD_PROGRESS")) {
                int progress = intent.getIntExtra("progress", 0);
                try {
                    progressBar.setProgress(progress, true);
                } catch (Exception e) {

                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RelativeLayout rootLayout = findViewById(R.id.main_container);
        menuButton = findViewById(R.id.toolbarMenu);
        moreButton = findViewById(R.id.toolbarMore);
        explainContainer = findViewById(R.id.explain_container);
        searchLayout = findViewById(R.id.search_layout);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        explainImage = findViewById(R.id.explain);
        okButton = findViewById(R.id.ok);
        searchEditText = findViewById(R.id.search_et);
        bookList = findViewById(R.id.rv);
        noNetworkView = findViewById(R.id.noNetwork);
        menuButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Four stops with the primary colour repeated widen the middle band between dark and
        // light; BR_TL runs the gradient from bottom-right to top-left.
        int[] colors = {ContextCompat.getColor(this, R.color.colorGradientDark), ContextCompat.getColor(this, R.color.colorGradientPrimary),
                ContextCompat.getColor(this, R.color.colorGradientPrimary), ContextCompat.getColor(this, R.color.colorGradientLight)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BR_TL, colors);
        gd.setCornerRadius(0f);
        rootLayout.setBackground(gd);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        bookList.setLayoutManager(layoutManager);
        adapter = new BookAdapter(this, books);
        bookList.setAdapter(adapter);

        // Created once per activity and coloured here; afterwards only the receiver and onPause
        // act on it.
        progressBar = new ProgressStatusBar(this);
        progressBar.setProgressTextColor(Color.parseColor("#212121"));
        progressBar.setBallsColor(Color.parseColor("#212121"));


        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Defaults to true, so on a fresh install the guide stays and books load only after OK is
        // tapped in onClick; on later launches the guide is removed from the layout and books load
        // at once.
        boolean showGuide = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_first", true);
        if (!showGuide) {
            rootLayout.removeView(explainContainer);
            loadBooks();

        }
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change sends the whole current text to the adapter's filter, so clearing
                // the field passes an empty string.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        searchEditText.addTextChangedListener(searchWatcher);

        // Tapping the no-network notice repeats the full load, including the clear and the network
        // check.
        noNetworkView.setOnClickListener(this::onNoNetworkClick);
    }

    @Override
    public void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melridex.DOWNLOAD_ERROR");
        intentFilter.addAction("com.melridex.DOWNLOAD_SUCCESS");
        intentFilter.addAction("com.melridex.DOWNLOAD_PROGRESS");
        // The filter lists the same three actions the receiver tests; registration happens before
        // super.onResume.
        registerReceiver(downloadReceiver, intentFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            // Unregistering and removing the indicator share one try, so if unregistering throws,
            // the indicator is left in place and the exception is only logged.
            unregisterReceiver(downloadReceiver);
            progressBar.remove();
        } catch (Exception e) {
            Log.d("mal", e.toString());
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // With search open, Back first clears the text, which refilters the adapter with an empty
        // string through searchWatcher, then hides the bar; Back leaves the screen only when
        // search is closed.
        if (searchVisible) {
            searchEditText.setText("");
            toggleSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Replaces books with the response's, so two responses to repeated requests list each book once.
     */
    private void parseBooks(String response) {
        try {
            Log.d("mal", "getBooks " + response);
            JSONObject object = new JSONObject(response);
            JSONArray arr = object.getJSONArray("books");

            // isNull(0) is true both for an empty array and for a JSON null first entry; the list
            // then keeps its current contents and no notify happens here. A missing "books" key
            // throws and reaches the catch below.
            if (!arr.isNull(0)) {
                books.clear();
                // Downloaded books are listed first
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obook = arr.getJSONObject(i);
                    Book book = new Book();
                    String url = obook.getString("url");
                    // Example: entries A, B and C where only B's file exists give the order B, A,
                    // C; each URL is checked on disk once in each pass, and each pass keeps the
                    // response order.
                    if (isBookDownloaded(url)) {
                        book.setId(obook.getString("id"));
                        book.setTitle(obook.getString("title"));
                        book.setUrl(url);
                        book.setSize(obook.getString("size"));
                        book.setImage(obook.getString("image"));
                        books.add(book);
                    }
                }

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obook = arr.getJSONObject(i);
                    Book book = new Book();
                    String url = obook.getString("url");
                    if (!isBookDownloaded(url)) {
                        book.setId(obook.getString("id"));
                        book.setTitle(obook.getString("title"));
                        book.setUrl(url);
                        book.setSize(obook.getString("size"));
                        book.setImage(obook.getString("image"));
                        books.add(book);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // Shows the books appended before the bad entry.
            adapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.nonetchek, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any Volley failure, including one that has used up its retries, gets the same toast as a
     * malformed response.
     */
    private void onLoadError(VolleyError e) {
        Toast.makeText(this, R.string.nonetchek, Toast.LENGTH_LONG).show();
    }

    public void toggleDrawer() {
        // Closed drawer opens and open drawer closes, always on the start edge.
        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        } else {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    public final boolean isBookDownloaded(String url) {
        // The file name is the last path segment of the URL, for example ".../files/a.pdf" gives
        // "a.pdf", checked under filesDir/MelriDex. With no "/", lastIndexOf gives -1, so the
        // whole URL is used as the name.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        return new File(getFilesDir(), "MelriDex/" + fileName).exists();
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.ourapps:
                // Tries the store app through a market URI; if no activity can handle it,
                // ActivityNotFoundException sends the user to the same listing on the web instead.
                final Uri uri = Uri.parse("market://search?q=pub:ExampleDeveloper");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                // NO_HISTORY keeps the launched screen out of the back stack once the user leaves
                // it; NEW_DOCUMENT with MULTIPLE_TASK opens it as its own task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT|
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")
                            )
                    );
                }
                break;
            case R.id.rateus:
                // Same market-then-web fallback as above, for this app's own details page.
                final Uri rateUri = Uri.parse("market://details?id=com.melridex");
                Intent goToRateUs = new Intent(Intent.ACTION_VIEW, rateUri);

                goToRateUs.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT|
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    startActivity(goToRateUs);
                } catch (ActivityNotFoundException e) {
                    startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.melridex")
                            )
                    );
                }
                break;
            case R.id.about:
                // The dialog is skipped once the activity is destroyed, because showing it needs a
                // live window.
                if (!isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.about));
                    builder.setMessage(getString(R.string.aboutt));
                    builder.setCancelable(true);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.melridex");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                break;
            // Only unhandled items close the drawer here; the four handled items leave it as it
            // is.
            default:
                drawerLayout.closeDrawer(Gravity.START);
                break;
        }
        // Returning true for every item marks it as the selected drawer item.
        return true;
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbarMenu:
                toggleDrawer();
                break;
            case R.id.toolbarMore:
                showPopupMenu();
                break;
            case R.id.ok:
                // OK hides the guide, drops its bitmap, stores is_first as false so later launches
                // skip the guide, and then starts the first load.
                explainContainer.setVisibility(View.GONE);
                explainImage.setImageBitmap(null);
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("is_first", false).apply();
                loadBooks();
                break;
        }
    }

    public void loadBooks() {
        // Clearing and redrawing before the request removes old entries while it runs; parseBooks
        // refills the list on success.
        books.clear();
        adapter.notifyDataSetChanged();

        // The "melridex.api" system property, when set, replaces the default base URL; the query
        // adds do=getBooks either way.
        String api = System.getProperty("melridex.api", "https://library-api.example/MelriDex/api/api.php") + "?do=getBooks";
        Log.d("mal", "getBooks " + api);
        StringRequest jsonReq = new StringRequest(Request.Method.GET, api,
                this::parseBooks, this::onLoadError);

        // Volley arguments: initial timeout 0 ms, up to 2 retries, the default backoff multiplier
        // (1.0) so the timeout does not grow between attempts.
        jsonReq.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request is queued even when offline; the check below only sets the no-network
        // notice, and a failed request still reaches onLoadError.
        AppController.getInstance().addToRequestQueue(jsonReq);

        if(!AppController.getInstance().isNetworkAvailable()){
            noNetworkView.setVisibility(View.VISIBLE);
        } else {
            noNetworkView.setVisibility(View.GONE);
        }
    }

    public void showPopupMenu() {
        // A new popup anchored to the overflow button is built on each tap, so the notification
        // item always reflects the current preference.
        PopupMenu popup = new PopupMenu(this, moreButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main_menu, popup.getMenu());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // is_noty defaults to false; only the item that flips the current state stays visible, so
        // with false only noty_enable shows.
        boolean isNoty = sp.getBoolean("is_noty", false);

        if (isNoty) {
            popup.getMenu().findItem(R.id.noty_enable).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.noty_disable).setVisible(false);
        }

        popup.setOnMenuItemClickListener(this::onPopupMenuItemClick);
        popup.show();
    }

    private boolean onPopupMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.noty_enable:
                // The preference and the "books" topic subscription change together, keeping the
                // menu's shown toggle in step with the subscription.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("is_noty", true).apply();
                FirebaseMessaging.getInstance().subscribeToTopic("books");
                break;
            case R.id.noty_disable:
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("is_noty", false).apply();
                FirebaseMessaging.getInstance().unsubscribeFromTopic("books");
                break;
                case R.id.gdpr:
                    // is_gdpr is stored as false before the Gdpr screen opens.
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("is_gdpr", false).apply();
                    startActivity(new Intent(MainActivity.this, Gdpr.class));
                    break;
            case R.id.search:
                toggleSearch();
                break;
        }
        // Every item, handled or not, consumes the click.
        return true;
    }

    private void onNoNetworkClick(View v) {
        loadBooks();
    }

    /**
     * Opening hides the title and shows the search bar. Closing hides the soft keyboard from
     * whichever view holds focus, if any, then restores the title.
     */
    public void toggleSearch() {
        if (searchVisible) {
            searchVisible = false;
            if (searchEditText != null) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
            // The search text is not cleared here; onBackPressed clears it before calling, but
            // closing from the popup keeps the current filter.
            searchLayout.setVisibility(View.GONE);
            toolbarTitle.setVisibility(View.VISIBLE);
        } else {
            searchVisible = true;
            toolbarTitle.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        }

    }
}
