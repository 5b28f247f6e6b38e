/*
 * Shows one notification message in full and then returns to the screen it was opened from.
 * onViewCreated reads a TimelineEntry under "wiadomosc" and a source tag under "from" from the
 * arguments, binds the views, and passes the entry to showMessage. showMessage reports the message
 * as read, fills time and title, then Base64-decodes the content and renders it as HTML in a
 * WebView with JavaScript off. The back image and onAction use the same two-way navigation keyed
 * on the source tag. As an Html.ImageGetter the fragment hands out empty placeholder drawables
 * that an AsyncTask later fills with downloaded, resized bitmaps.
 */
package pl.alnedex.mobile2.fragment.notyfikacje;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.TimelineEntry;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.DateFormats;
import pl.alnedex.mobile2.utils.UiHelpers;

/**
 * Implements SimpleCallback so a host can request the same back navigation as the toolbar image,
 * through onAction.
 */
public class NotyfikacjeWiadomoscSzczegolyFragment extends Fragment implements Html.ImageGetter, SimpleCallback {
    /**
     * Matches a paired tag with content, a self-closing tag, or a named entity such as &amp;.
     * DOTALL lets the content between paired tags span lines.
     */
    public static final Pattern HTML_TAG_PATTERN = Pattern.compile(
            "(<\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)>.*</\\w+>)|(<\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/>)|(&[a-zA-Z][a-zA-Z0-9]+;)",
            Pattern.DOTALL);
    /**
     * Assigned in onViewCreated by casting getActivity(), so the host must be a
     * NotyfikacjeActivity; it stays null before then.
     */
    NotyfikacjeActivity activity;
    NavController navController;
    private String bankAccount = "";
    private View rootView;
    private TimelineEntry message;
    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;
    private TextView timeView;
    private TextView titleView;
    private TextView contentView;
    private WebView webView;
    private String titleColor = "#414141";
    /**
     * Starts as the light theme and is replaced in initViews; loadHtml compares it with LightTheme
     * to choose the text colour.
     */
    int themeId = R.style.LightTheme;
    /**
     * Overwritten by the "from" argument; only "main" and "lista" (case-insensitive) lead anywhere
     * when going back.
     */
    private String sourceTag = "main";

    /**
     * Switches the visible content from the TextView to the WebView first, then does the HTML
     * wrapping and loading inside runOnUiThread.
     */
    private void loadHtml(String html) {
        try {
            contentView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(false);
            activity.runOnUiThread(() -> {
                String datax = "<font color='#414141'>";
                datax += html;
                datax += "</font>";
                webView.setBackgroundColor(Color.TRANSPARENT);
                // Any theme other than LightTheme gets white text; for example, the light theme
                // turns "<b>Hi</b>" into "<font color='#414141'><b>Hi</b></font>".
                if (themeId == R.style.LightTheme) {
                    datax = "<font color='#414141'>" + html + "</font>";
                } else {
                    datax = "<font color='#FFFFFF'>" + html + "</font>";
                }
                // A null base URL loads the page as about:blank, so relative references in the
                // HTML have nothing to resolve against.
                webView.loadDataWithBaseURL(null, datax, "text/html", "UTF-8", null);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * markAsRead fires its request before anything is shown, so the read report does not wait for
     * rendering.
     */
    private void showMessage(TimelineEntry wiadomosc) {
        markAsRead(String.valueOf(wiadomosc.getId()));
        timeView.setText(DateFormats.formatDate(wiadomosc.getDate()));
        titleView.setText(wiadomosc.getTitle());
        String data = wiadomosc.getContent();
        // Malformed Base64 throws IllegalArgumentException, which reaches onViewCreated's catch
        // and sends the user back; the bytes become a String in the platform default charset.
        byte[] valueDecoded = Base64.decode(data.getBytes(), Base64.DEFAULT);
        data = new String(valueDecoded);
        loadHtml(data);
    }

    /**
     * Must run after activity is set, because the NavController lookup and the theme attribute
     * reads go through it.
     */
    private void initViews(View view) {
        navController = Navigation.findNavController(activity, R.id.my_nav_host_notyfikacje);
        themeId = R.style.LightTheme;
        try {
            // If resolving the theme throws, themeId keeps the light theme assigned just above.
            themeId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ignored) {
        }
        // Reads the text2pom attribute of the chosen theme as a colour string; the TypedArray is
        // recycled right after the read.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(themeId, new int[] {R.attr.text2pom});
        titleColor = typedArray.getString(0);
        typedArray.recycle();
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        // setupToolbar dereferences the three toolbar views, so they must be found first.
        setupToolbar();
        timeView = view.findViewById(R.id.wiadomosc_czas);
        titleView = view.findViewById(R.id.wiadomosc_tytul);
        contentView = view.findViewById(R.id.wiadomosc_tresc);
        webView = view.findViewById(R.id.wiadomosc_tresc_wv);
        // The WebView stays hidden until loadHtml shows it in place of the TextView.
        webView.setVisibility(View.GONE);
    }

    /**
     * The ScreenHost passed here does real work only in setData and getHostActivity; its other
     * members return null or false or do nothing.
     */
    private void markAsRead(final String wiadomoscId) {
        App.component.repository().markMessageRead(wiadomoscId, new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                // Ids are compared as trimmed strings, ignoring case, so every entry with a
                // matching id is marked read, duplicates included.
                List<TimelineEntry> wiadomosci = App.component.app().findActiveItem().getMessages();
                for (TimelineEntry wiad : wiadomosci) {
                    if (String.valueOf(wiad.getId()).trim().equalsIgnoreCase(wiadomoscId)) {
                        wiad.setRead(true);
                    }
                }
                // Resets the active item's unread flag and sets it back to "true" at the first
                // unread entry; for messages 5 read and 7 unread with id "7", no unread entry
                // remains, so the flag stays "false".
                App.component.app().findActiveItem().setUnreadFlag("false");
                for (TimelineEntry wiad : App.component.app().findActiveItem().getMessages()) {
                    if (!wiad.isRead()) {
                        App.component.app().findActiveItem().setUnreadFlag("true");
                        break;
                    }
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {

            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }

        });
    }

    /**
     * "main" returns to the main fragment with both refresh flags false, "lista" returns to the
     * list screen with no arguments, and any other tag leaves the screen in place.
     */
    private void onBackClicked(View v) {
        if (sourceTag.equalsIgnoreCase("main")) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("odswiezWiadomosci", false);
            bundle.putBoolean("odswiezAutoryzacje", false);
            navController.navigate(R.id.action_notyfikacjeWiadomoscSzczegolyFragment_to_notyfikacjeMainFragment, bundle);
        } else if (sourceTag.equalsIgnoreCase("lista")) {
            navController.navigate(R.id.action_notyfikacjeWiadomoscSzczegolyFragment_to_notyfikacjeWiadomosciFragment);
        }
    }

    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.powiadomienie));
        toolbarMenu.setVisibility(View.GONE);
        Drawable drawable = toolbarImage.getDrawable();
        // Tints the drawable already set on the toolbar image with the theme's accent colour.
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(view -> onBackClicked(view));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notyfikacje_wiadomosc_szczegoly, container, false);
    }

    /**
     * Uses the same branching and arguments as onBackClicked.
     */
    @Override
    public void onAction() {
        if (sourceTag.equalsIgnoreCase("main")) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("odswiezWiadomosci", false);
            bundle.putBoolean("odswiezAutoryzacje", false);
            navController.navigate(R.id.action_notyfikacjeWiadomoscSzczegolyFragment_to_notyfikacjeMainFragment, bundle);
        } else if (sourceTag.equalsIgnoreCase("lista")) {
            navController.navigate(R.id.action_notyfikacjeWiadomoscSzczegolyFragment_to_notyfikacjeWiadomosciFragment);
        }
    }

    /**
     * A missing argument bundle, a missing message, or any exception while setting up sends the
     * user back through onBackPressed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {
            activity = (NotyfikacjeActivity) getActivity();
            if (getArguments() != null) {
                bankAccount = getResources().getString(R.string.bank_knr);
                initViews(view);
                message = getArguments().getParcelable("wiadomosc");
                sourceTag = getArguments().getString("from");
                if (message != null) {
                    showMessage(message);
                } else {
                    activity.onBackPressed();
                }
            } else {
                activity.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns an empty LevelListDrawable at once and starts the download; re-setting the current
     * text makes the TextView lay out again.
     */
    @Override
    public Drawable getDrawable(String source) {
        LevelListDrawable levelListDrawable = new LevelListDrawable();
        CharSequence t = contentView.getText();
        contentView.setText(t);
        new ImageLoadTask().execute(source, levelListDrawable);
        return levelListDrawable;
    }

    /**
     * The download runs in doInBackground on a worker thread, and the drawable is updated in
     * onPostExecute on the main thread.
     */
    class ImageLoadTask extends AsyncTask {
        private LevelListDrawable drawable;

        protected Bitmap decodeImage(Object... params) {
            String source = (String) params[0];
            // Keeps the placeholder passed by getDrawable so that showImage can fill that same
            // object later.
            drawable = (LevelListDrawable) params[1];
            try {
                // Any failure to open or read the URL is printed and gives null, and showImage
                // then does nothing.
                InputStream is = new URL(source).openStream();
                return BitmapFactory.decodeStream(is);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The target width is the screen width minus six times the 32dp margin, and the height
         * keeps the image's aspect ratio.
         */
        protected void showImage(Bitmap bitmap) {
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                int padding = (int) UiHelpers.COMPANION.dpToPx(16f);
                int windowMargin = (int) UiHelpers.COMPANION.dpToPx(32f);
                int width = Resources.getSystem().getDisplayMetrics().widthPixels - (windowMargin * 6);
                float aspectRatio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
                int height = (int) (width / aspectRatio);
                // For example, if the screen is 1080px and the conversions give 96px and 48px:
                // width = 1080 − 576 = 504. A 200×100 image gives height 252 and is smaller in
                // both, so it keeps 200×100 with padding (504 − 200) / 2 = 152; a larger image is
                // scaled to 504 wide with padding 48.
                if (drawable.getIntrinsicWidth() < width && drawable.getIntrinsicHeight() < height) {
                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                    padding = (Resources.getSystem().getDisplayMetrics().widthPixels - windowMargin * 6 - width) / 2;
                }
                // The bitmap covers only level 1, and setLevel(1) switches the placeholder from
                // empty to the bitmap; re-setting the text then redraws it.
                this.drawable.addLevel(1, 1, drawable);
                this.drawable.setBounds(padding, padding, width + padding, height + padding);
                this.drawable.setLevel(1);

                CharSequence t = contentView.getText();
                contentView.setText(t);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return decodeImage(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showImage((Bitmap) o);
        }
    }

}
