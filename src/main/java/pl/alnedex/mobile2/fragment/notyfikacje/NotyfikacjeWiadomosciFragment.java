/*
 * Lists the active item's notification messages, lets the user open one, and lets the user mark
 * them all read. onViewCreated builds the adapter, binds the toolbar and swipe-to-refresh, and
 * fills the list from the active item's messages. Swipe refresh asks the repository for the
 * message list and redraws only when both the callback data and the session's last response result
 * are "OK". The toolbar menu is shown only while unread, non-important messages exist and opens
 * NotificationsMenuFragment with this fragment as its target. onTrigger calls markAllAsRead
 * through fetchMessages, then updates the local read state and redraws.
 */
package pl.alnedex.mobile2.fragment.notyfikacje;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.adapter.ActionCallback;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.NotificationsMenuFragment;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.TimelineEntry;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DateFormats;

/**
 * Implements ActionCallback, whose onTrigger starts the mark-all-read request.
 */
public class NotyfikacjeWiadomosciFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ActionCallback {
    NotyfikacjeActivity activity;
    NavController navController;
    private String bankAccount = "";
    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;
    /**
     * Created in setupRecycler, which must run before refreshList touches it.
     */
    private MessageAdapter adapter;
    /**
     * Created in initViews, shown through the markAllAsRead callback's refresh, and dismissed when
     * the result arrives or in onStop.
     */
    private Dialog loadingDialog;
    private String titleColor = "#414141";
    int themeId = R.style.LightTheme;
    /**
     * Stays null until initViews; loadMessages' callback dereferences it when silent is false.
     */
    private SwipeRefreshLayout swipeRefresh = null;

    /**
     * silent decides whether the callback stops the swipe spinner; the only caller, onRefresh,
     * passes false.
     */
    private void loadMessages(boolean silent) {
        App.component.repository().fetchMessageList(new ScreenHost<String>() {


            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (!silent) swipeRefresh.setRefreshing(false);
                // The list is redrawn only if the callback data and the session's last response
                // result both equal "OK", ignoring case.
                if (data.equalsIgnoreCase("OK")) {
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        refreshList();
                    }
                }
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
            public ViewGroup getContainer() {
                return null;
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
     * Sets this fragment as the dialog's target with request code 300 and shows it under the tag
     * "menu_dialog".
     */
    private void showMenuDialog() {
        NotificationsMenuFragment notyfikacjeMenu = new NotificationsMenuFragment();
        notyfikacjeMenu.setTargetFragment(this, 300);
        notyfikacjeMenu.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Runs after setupRecycler in onViewCreated; the theme and colour steps mirror the detail
     * screen, keeping the light theme if resolving the theme throws.
     */
    private void initViews(View view) {
        loadingDialog = AppUtils.createWaitDialog(getActivity(), false);
        navController = Navigation.findNavController(activity, R.id.my_nav_host_notyfikacje);
        themeId = R.style.LightTheme;
        try {
            themeId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ignored) {
        }
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(themeId, new int[] {R.attr.text2pom});
        titleColor = typedArray.getString(0);
        typedArray.recycle();
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();
        swipeRefresh = view.findViewById(R.id.odswiez_notyfikacje);
        // Pulling the list down calls onRefresh on this fragment.
        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Returns to the main fragment with only "odswiezWiadomosci" set to false.
     */
    private void onToolbarBack(View view) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("odswiezWiadomosci", false);
        navController.navigate(R.id.action_notyfikacjeWiadomosciFragment_to_notyfikacjeMainFragment, bundle);
    }

    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.powiadomienia));
        // The menu starts hidden; refreshList later shows it when unread, non-important messages
        // exist.
        toolbarMenu.setVisibility(View.GONE);
        Drawable drawable = toolbarImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(view -> onToolbarBack(view));
        toolbarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenuDialog();
            }

        });
    }

    /**
     * Opening a message is done in onItemBound; the row click calls onItemClick, left empty here,
     * and then onItemBound with the bound entry.
     */
    private void setupRecycler() {
        adapter = new MessageAdapter(new ItemClickListener() {


            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemBound(Object item) {
                TimelineEntry wiadomosc = (TimelineEntry) item;
                Bundle bundle = new Bundle();
                bundle.putParcelable("wiadomosc", wiadomosc);
                // "lista" makes the detail screen's back navigation return to this list.
                bundle.putString("from", "lista");
                navController.navigate(R.id.action_notyfikacjeWiadomosciFragment_to_notyfikacjeWiadomoscSzczegolyFragment, bundle);
            }

            @Override
            public void onItemAction(MedicalRecord item, String action) {

            }

        });
        // Reads rootView, so onViewCreated must assign it before calling this method.
        RecyclerView recyclerView = rootView.findViewById(R.id.notyfikacje_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows a single blank entry whose count is 2; the adapter uses count as the view type, but
     * every type uses the same row layout.
     */
    private void showEmptyState() {
        ArrayList<TimelineEntry> wiadomosci = new ArrayList<>();
        TimelineEntry message = new TimelineEntry();
        message.count = 2;
        wiadomosci.add(message);
        adapter.setItems(wiadomosci);
    }

    /**
     * With no messages, shows the placeholder row and leaves the menu visibility as it was.
     * Otherwise, counts the entries that are unread and not important; for example, one unread
     * normal, one unread important and one read message give 1, so the menu is shown.
     */
    private void refreshList() {
        if (App.component.app().findActiveItem().getMessages().size() == 0) //no messages
        {
            showEmptyState();
        } else {
            int unreadMessagesCount = 0;
            for (TimelineEntry wiad : App.component.app().findActiveItem().getMessages()) {
                if (!wiad.isRead() && !wiad.isImportant()) {
                    unreadMessagesCount++;
                }
            }

            if (unreadMessagesCount > 0) {
                toolbarMenu.setVisibility(View.VISIBLE);
            } else {
                toolbarMenu.setVisibility(View.GONE);
            }

            // Copies the active item's messages into the adapter's own list, replacing its
            // contents.
            adapter.items.clear();
            adapter.setItems(App.component.app().findActiveItem().getMessages());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Although named for fetching, this method sends markAllAsRead. The host's refresh shows the
     * wait dialog and setData dismisses it, but only while the fragment is still added.
     */
    private void fetchMessages() {
        App.component.repository().markAllAsRead(new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (loadingDialog != null && isAdded()) {
                    loadingDialog.dismiss();
                }
                // Skips the update when the data is "error" or empty, and also unless the
                // session's last result is "OK".
                if (!data.equalsIgnoreCase("error") && !data.equalsIgnoreCase("")) {
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        App.component.app().findActiveItem().setUnreadFlag("false");
                        for (TimelineEntry wiad : App.component.app().findActiveItem().getMessages()) {
                            // Important messages keep their read state; only the others are marked
                            // read.
                            if (!wiad.isImportant()) {
                                wiad.setRead(true);
                            }
                        }
                        // Afterwards only unread important messages can keep the flag "true"; for
                        // example, one unread important entry leaves it "true".
                        for (TimelineEntry wiad : App.component.app().findActiveItem().getMessages()) {
                            if (!wiad.isRead()) {
                                App.component.app().findActiveItem().setUnreadFlag("true");
                                break;
                            }
                        }
                        if (App.component.app().findActiveItem() == null) {
                            showEmptyState();
                        } else {
                            refreshList();
                        }
                        // Hides the menu after the redraw, even when refreshList has just shown
                        // it.
                        toolbarMenu.setVisibility(View.GONE);
                    }

                }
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
                if (loadingDialog != null) {
                    loadingDialog.show();
                }

            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }

        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notyfikacje_wiadomosci, container, false);
    }

    /**
     * The ActionCallback hook; it starts the mark-all-read request.
     */
    @Override
    public void onTrigger() {
        fetchMessages();
    }

    /**
     * Order matters: rootView is needed by setupRecycler, and refreshList needs both the adapter
     * and the toolbar views. Any exception sends the user back.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {
            activity = (NotyfikacjeActivity) getActivity();
            bankAccount = getResources().getString(R.string.bank_knr);
            setupRecycler();
            initViews(view);
            refreshList();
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
     * Dismisses the wait dialog so it does not stay on screen after the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        loadingDialog.dismiss();
    }

    /**
     * Keeps its own list of entries, which setItems refills by clearing it and copying the given
     * list.
     */
    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<TimelineEntry> items = new ArrayList<>();
        private final ItemClickListener listener;

        MessageAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the entry's count field, which is 2 for the placeholder row.
            return items.get(position).count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every view type inflates the same row layout.
            return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                                                 .inflate(R.layout.wiadomosc_list_item, parent, false));
        }

        /**
         * Binding is delegated to the holder's onValue with the adapter position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback) holder).onValue(position);
        }

        void setItems(ArrayList<TimelineEntry> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        private class MessageViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View itemView;

            MessageViewHolder(View view) {
                super(view);
                itemView = view;
            }

            /**
             * Resolves the title colour from the dark-mode setting: "" follows the system mode,
             * "true" forces the dark theme, and anything else uses the light theme. Without a
             * context the colour stays #414141.
             */
            @Override
            public void onValue(Integer position) {
                String titleColor = "#414141";
                if (getContext() != null) {
                    String theme = App.component.clock().getDarkModeSetting();
                    int themeId = R.style.LightTheme;
                    if ((theme.equals("") && App.component.clock().isSystemDarkMode(getContext())) || theme.equals("true")) {
                        themeId = R.style.DarkTheme;
                    } else {
                        themeId = R.style.LightTheme;
                    }
                    TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(themeId, new int[] {R.attr.text2pom});
                    titleColor = typedArray.getString(0);
                    typedArray.recycle();
                }
                TimelineEntry wiadomosc = items.get(position);
                ImageView wiadomoscWazna = (ImageView) itemView.findViewById(R.id.wiadomosc_wazna);
                TextView wiadomoscTytul = (TextView) itemView.findViewById(R.id.wiadomosc_tytul);
                TextView wiadomoscCzas = (TextView) itemView.findViewById(R.id.wiadomosc_czas);
                // The row background must be a GradientDrawable; unread rows get a 3px accent
                // stroke and a bold title in the accent colour, read rows get no stroke, a normal
                // title and the theme colour.
                if (!wiadomosc.isRead()) { //not read
                    ((GradientDrawable) itemView.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                    wiadomoscTytul.setTypeface(Typeface.create(wiadomoscTytul.getTypeface(), Typeface.BOLD));
                    wiadomoscTytul.setTextColor(ThemeColors.getInstance().getAccentColor());
                } else {
                    ((GradientDrawable) itemView.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());
                    wiadomoscTytul.setTypeface(Typeface.create(wiadomoscTytul.getTypeface(), Typeface.NORMAL));
                    wiadomoscTytul.setTextColor(Color.parseColor(titleColor));
                }
                // The important icon appears only on important messages that are still unread.
                if (wiadomosc.isImportant() && !wiadomosc.isRead()) {
                    wiadomoscWazna.setVisibility(View.VISIBLE);
                } else {
                    wiadomoscWazna.setVisibility(View.GONE);
                }
                if (wiadomosc.getDate() != null) {
                    wiadomoscCzas.setText(DateFormats.formatDate(wiadomosc.getDate()));
                }
                wiadomoscTytul.setText(wiadomosc.getTitle());
                // The listener captures the position and entry at bind time and passes both to the
                // listener on click.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(view, position);
                        listener.onItemBound(wiadomosc);
                    }

                });
            }
        }
    }

    /**
     * Swipe refresh reloads the list without the silent flag, so the callback stops the spinner.
     */
    @Override
    public void onRefresh() {
        loadMessages(false);
    }
}
