/*
 * Lists the customers of the session's current order and lets the user pick one as the active
 * profile. onViewCreated stores the host as MainActivity, then binds views and fills the list.
 * Tapping a row calls selectOperatorAt with that row's index and then goes back. Any exception
 * thrown while binding or filling makes the host activity finish.
 */
package pl.alnedex.mobile2.fragment.main;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapters.ProfileAdapter;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;

public class ProfileListaFragment extends Fragment {
    private View rootView = null;
    /**
     * Assigned in onViewCreated and used later by the toolbar and row click handlers.
     */
    MainActivity mainActivity;
    private RecyclerView recyclerView;
    private ProfileAdapter profileAdapter;
    private ArrayList<Customer> profiles;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    /**
     * The toolbar image is tinted with the accent colour and acts as a back button for this
     * screen.
     */
    private void setupToolbar() {

        toolbarText.setText(R.string.zmien_profil);
        toolbarMenu.setVisibility(View.GONE);

        Drawable drawable = toolbarImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onBackPressed();
            }
        });
    }

    private void bindViews(View rootView) {
        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);
        setupToolbar();
        // Looked up after setupToolbar, and later configured by setupRecycler.
        recyclerView =rootView.findViewById(R.id.profile_recycler_view);
    }

    /**
     * Copies the order's customers into a new list, so row positions match their order in
     * getCustomers(). selectOperatorAt therefore receives the same index as the chosen customer.
     */
    private void setupRecycler() {
        profiles=new ArrayList<>();
        profiles.addAll(App.component.session().getCurrentOrder().getCustomers());

        profileAdapter = new ProfileAdapter(profiles, new ItemClickListener() {

            @Override
            public void onItemClick(View v, final int position) {
                // The selection is applied before onBackPressed, so the previous screen is shown
                // with the new operator already chosen.
                mainActivity.selectOperatorAt(position);

                mainActivity.onBackPressed();
            }

            @Override
            public void onItemAction(MedicalRecord item, String replaceName) {

            }

            @Override
            public void onItemBound(Object item) {

            }

        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(profileAdapter);
    }


    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_lista,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        // The cast requires the host to be MainActivity, or it throws ClassCastException before
        // the try block is reached.
        mainActivity= (MainActivity)getActivity();
        try {
            bindViews(view);
            setupRecycler();
        } catch (Exception e) {
            e.printStackTrace();
            mainActivity.finish();
        }



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
    }




}
