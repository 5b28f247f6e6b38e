/*
 * Shows the blockades of the card selected in the host CardActivity. onViewCreated binds the views
 * and toolbar, takes the selected card, starts a repository fetch with an anonymous ScreenHost
 * callback, and builds the RecyclerView adapter. When the callback's setData runs, it looks the
 * card up again in the app's order list and then either fills the list or shows the no-blockades
 * card. The callback shows and hides a shared wait dialog, which the detach and destroy callbacks
 * also dismiss.
 */
package pl.alnedex.mobile2.fragment.cards;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapters.OperationAdapter;
import pl.alnedex.mobile2.activities.CardActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.HistoryItem;
import pl.alnedex.mobile2.model.ListItemBase;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;

public class CardBlockadesFragment extends Fragment {

    private CardActivity activity;

    /**
     * Starts as the activity's selected card; setData replaces it with the app order that has the
     * same code, and showBlockades reads that order's products.
     */
    private Order2 card = null;

    private View rootView;

    /**
     * list
     */
    private OperationAdapter blockadesAdapter;
    private RecyclerView blockadesRecycler;
    /**
     * Only showEmptyState fills this list, with a single placeholder row; the real blockades come
     * straight from card.getProducts().
     */
    private ArrayList<HistoryItem> blockadeItems = new ArrayList<>();

    private CardView  blockadesCard,
            noBlockadesCard;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;


    //Theme
    int theme = R.style.LightTheme;
    private String emptyText = "";
    /**
     * Overwritten in bindViews with the theme's text2pom attribute; the literal is only the value
     * before that.
     */
    private String textColor = "#414141";
    /**
     * Created in bindViews. The callback's refresh shows it, and setData dismisses it, as do
     * onDetach, onDestroyView and onDestroy, so it does not stay up once the view is gone.
     */
    private Dialog progressDialog;




        /**
         * Must run after the toolbar views are looked up, which bindViews does just before calling
         * it. The menu is hidden on this screen, and the back image, tinted with the theme accent,
         * forwards to the activity's onBackPressed.
         */
        private void setupToolbar(){
            toolbarMenu.setVisibility(View.GONE);
            toolbarText.setText(getString(R.string.blokady));
            DrawableCompat.setTint(toolbarImage.getDrawable(),  ThemeColors.getInstance().getAccentColor());
            toolbarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackClicked(view);
                }
            });
        }


    /**
     * Only setData, refresh and getHostActivity do work in this callback; the user, live data,
     * post and container getters return null, and isActive always reports true.
     */
    private void loadBlockades(Order2 _card){
        App.component.repository()
                .fetchBlockades(_card, new ScreenHost<String>(){
                    @Override
                    public Customer getUser() {
                        return null;
                    }

                    // setData does not read the data string: it dismisses the wait dialog and then
                    // searches the app's order list for the card again.
                    @Override
                    public void setData(String data) {
                        if (progressDialog!=null) {
                            progressDialog.dismiss();
                        }
                        try{
                            // Matches by code, ignoring case. If several orders share the code,
                            // the last one wins; with no match, the old card object stays.
                            for (Order2 c : App.component.app().getOrders()){
                                if (c.getCode().equalsIgnoreCase(card.getCode())){
                                    card = c;
                                }
                            }
                            showBlockades();
                        } catch (Exception e){
                            e.printStackTrace();
                            showEmptyState();
                        }
                    }

                    @Override
                    public MutableLiveData<Customer> getUserLiveData() {
                        return null;
                    }

                    @Override
                    public MedicalRecord getCurrentPost() {
                        return null;
                    }

                    @Override
                    public void refresh() {
                        // Shows the wait dialog; setData is what dismisses it.
                        if (progressDialog!=null) {
                            progressDialog.show();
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


    private void bindViews(View view){
        // Light theme is the default. If the clock component cannot resolve a theme for the
        // activity, the exception is swallowed and the default stays.
        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e){ }

        // Reads the one text2pom attribute from the resolved style; the TypedArray is recycled
        // right after the string is taken.
        TypedArray codeStyles = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        textColor = codeStyles.getString(0);
        codeStyles.recycle();

        progressDialog = AppUtils.createWaitDialog(activity, false);
        blockadesCard = view.findViewById(R.id.card_blockades);
        // Both cards start hidden, so nothing shows until showBlockades picks one.
        blockadesCard.setVisibility(View.GONE);
        noBlockadesCard = view.findViewById(R.id.no_blockades_list_item);
        noBlockadesCard.setVisibility(View.GONE);
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);
        setupToolbar();
        blockadesRecycler = view.findViewById(R.id.card_blockades_recycler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_blockades, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        // The cast assumes the host is a CardActivity; bindViews needs this field already set for
        // theming and for creating the wait dialog.
        activity = (CardActivity) getActivity();
        bindViews(view);
        try {
            activity.setToolbarTitle(getString(R.string.blokady));
            card = activity.getSelectedCard();
            // Without a selected card there is nothing to show, so the activity is closed; any
            // exception in this block closes it the same way.
            if (card!=null){
               loadBlockades(card);
               setupRecycler();
           } else {
               activity.finish();
           }
        }catch (Exception e){
            e.printStackTrace();
            activity.finish();
        }
    }


    private void onBackClicked(View view){
        activity.onBackPressed();
    }


    /**
     * An empty product list shows the no-blockades card; otherwise the list card is shown and the
     * products go to the adapter as SMALL_LIST rows. Any exception, such as null products or a
     * missing adapter, shows the no-blockades card.
     */
    private void showBlockades(){
        try {
            if (card.getProducts().size() == 0){
                noBlockadesCard.setVisibility(View.VISIBLE);
                blockadesCard.setVisibility(View.GONE);
            } else {
                noBlockadesCard.setVisibility(View.GONE);
                blockadesCard.setVisibility(View.VISIBLE);
                blockadesAdapter.setOperations(card.getProducts(), ListItemBase.ListItemType.SMALL_LIST);
            }
        } catch (Exception e){
            e.printStackTrace();
            noBlockadesCard.setVisibility(View.VISIBLE);
            blockadesCard.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces the list with one HistoryItem of priority 0, drawn as a NO_OPERATIONS row. Card
     * visibility is left as it was, so whichever card bindViews or showBlockades set stays.
     */
    private void showEmptyState(){
        try {
            HistoryItem empty = new HistoryItem();
            empty.setPriority(0);
            blockadeItems = new ArrayList<>();
            blockadeItems.add(empty);
            blockadesAdapter.setOperations(blockadeItems, ListItemBase.ListItemType.NO_OPERATIONS);
            blockadesAdapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * All three listener callbacks are empty, so rows react to no taps or actions. Fixed size
     * tells the RecyclerView that adapter changes do not alter its own size.
     */
    private void setupRecycler(){
        try {
            blockadesAdapter = new OperationAdapter(new ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {

                }

                @Override
                public void onItemBound(Object o) {

                }

                @Override
                public void onItemAction(MedicalRecord product, String action) {

                }
            }, activity);
            blockadesRecycler.setLayoutManager(new LinearLayoutManager(activity));
            blockadesRecycler.setItemAnimator(new DefaultItemAnimator());
            blockadesRecycler.setHasFixedSize(true);
            blockadesRecycler.setAdapter(blockadesAdapter);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Each teardown callback dismisses the dialog; dismissing a dialog that is not showing has
        // no effect.
        if (progressDialog!=null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog!=null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog!=null){
            progressDialog.dismiss();
        }
    }
}
