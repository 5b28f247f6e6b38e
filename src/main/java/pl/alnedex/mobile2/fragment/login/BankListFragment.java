/*
 * Shows the stored profiles in a RecyclerView through UserListAdapter, with an add card that opens
 * RegisterDeviceActivity and a toolbar image that acts as back. onViewCreated casts the host to
 * LogActivity and then runs initViews, which looks up and tints the views. setupRecyclerView runs
 * after it because it needs the RecyclerView that initViews assigns. When the adapter reports an
 * Order through onItemBound, its user id is stored under preference key "3", the session is
 * cleared and synced, and the host activity is relaunched with its own intent. Dialer mode on the
 * host is switched off at setup, on resume, on visibility change and after a selection.
 */
package pl.alnedex.mobile2.fragment.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapters.UserListAdapter;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

public class BankListFragment extends Fragment {

    private View rootView;
    /**
     * Assigned in onViewCreated by casting getActivity(); onResume and onHiddenChanged use it, so
     * this fragment only works inside LogActivity.
     */
    LogActivity activity;
    private CardView addButton;
    private RecyclerView banksRecyclerView;
    private ImageView addImage;
    private ImageView addImageSecondary;
    private TextView addLabel;
    private UserListAdapter adapter;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    /**
     * Runs from initViews after the three toolbar views are found, because reading toolbarImage's
     * drawable before that would throw. The menu frame is hidden and given a listener that does
     * nothing.
     */
    private void setupToolbar() {
        toolbarText.setText(R.string.zmien_profil);
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        toolbarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Persists the chosen user id under key "3", then clears and syncs the session before the
     * restart. The launch intent is read before finish() so that the same intent restarts the
     * activity, which then starts over with the new selection.
     */
    private void saveSelectionAndRestart(String selection) {
        SecurePreferences appSettings = SecurePreferences.companion.getInstance();
        appSettings.putString("3", selection);
        App.component.session().clearSession();
        App.component.app().syncSession();
        Intent myIntent = activity.getIntent();
        activity.finish();
        startActivity(myIntent);
    }

    private void initViews(View rootView) {
        toolbarImage = (ImageView) rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) rootView.findViewById(R.id.new_toolbar_menu);
        setupToolbar();
        this.banksRecyclerView = (RecyclerView) rootView.findViewById(R.id.banks_recycler_view);
        this.addButton = (CardView) rootView.findViewById(R.id.bank_list_dodaj);
        // Finishing after starting registration takes this login activity off the back stack.
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, RegisterDeviceActivity.class);
                startActivity(intent);
                activity.finish();
            }
        });
        this.addImage = (ImageView) rootView.findViewById(R.id.bank_list_dodaj_image);
        DrawableCompat.setTint(addImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        this.addImageSecondary = (ImageView) rootView.findViewById(R.id.bank_list_dodaj_image1);
        DrawableCompat.setTint(addImageSecondary.getDrawable(), ThemeColors.getInstance().getAccentColor());
        this.addLabel = (TextView) rootView.findViewById(R.id.bank_list_dodaj_label);
        addLabel.setTextColor(ThemeColors.getInstance().getAccentColor());
        activity.setDialerMode(false);

    }

    /**
     * Only onItemBound acts, because clicks and item actions are left empty, so a selection
     * happens when the adapter hands an Order back to this listener.
     */
    private void setupRecyclerView() {
        adapter = new UserListAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemBound(Object item) {
                // Items that are not an Order are ignored. Example: an Order whose getUserId() is
                // 42 stores "42" and relaunches the activity.
                if (item instanceof Order) {
                    String selection;
                    selection = String.valueOf(((Order) item).getUserId());
                    saveSelectionAndRestart(selection);
                    activity.setDialerMode(false);


                }
            }

            @Override
            public void onItemAction(MedicalRecord entity, String action) {

            }
        });
        this.banksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.banksRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated here and in onHiddenChanged so dialer mode stays off whenever this list comes
        // back into view.
        activity.setDialerMode(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bank_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        this.activity = (LogActivity) getActivity();
        // Any failure while finding views or wiring the list closes the host activity instead of
        // leaving a half-built screen.
        try {
            initViews(rootView);
            setupRecyclerView();
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        activity.setDialerMode(false);
    }
}
