/*
 * Shows the contractor groups held by the host KontrahentActivity in a RecyclerView, and turns
 * each user action into either a navigation step or a server request. onActivityCreated runs setup
 * in a fixed order: it binds views, attaches GroupAdapter, paints the activity's list, and fetches
 * the first page only when the holder's load state is 0 and the list is empty. addGroup appends
 * each fetched page to that shared list and redraws it. Scrolling to the last row asks for more
 * while the load state is -1. Row taps and the GroupMenuFragment callbacks lead to the contractor
 * list, the contractor editor, a rename request or a delete confirmation screen.
 */
package pl.alnedex.mobile2.fragment.kontrahent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KontrahentActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.GroupMenuFragment;
import pl.alnedex.mobile2.model.AccountGroup;
import pl.alnedex.mobile2.model.AccountGroupList;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Contractor;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.dialog.InputDialog;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.WaitDialog;
import pl.alnedex.mobile2.view.base.ViewMarker;

/**
 * Screen listing contractor groups. The group list lives in the host activity
 * (getGroupsHolder().getGroups()), so it survives this fragment being recreated, and adapter
 * positions are used as indexes into that list.
 */
public class ListaGrupKontrahentowFragment extends Fragment implements LifecycleOwner, SimpleCallback, GroupMenuFragment.GroupActionListener, ViewMarker {
    /**
     * Assigned only in onActivityCreated by casting getActivity(), so every method that reaches
     * the groups holder, navigation or dialogs must run after that call.
     */
    KontrahentActivity activity;
    GroupAdapter adapter;

    /**
     * Set in onAttach by casting the context, so the host must implement ViewMarker or attaching
     * throws ClassCastException.
     */
    private ViewMarker viewMarker;
    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private RecyclerView recyclerView;
    private MyNewButton addButton;
    private ConstraintLayout fragmentLayout;
    private String defaultText = "";
    /**
     * The literal is only a starting value; bindViews replaces it with the string read from the
     * text2pom theme attribute.
     */
    private String textColorHex = "#414141";

    /**
     * Created in bindViews. addGroup and renameGroup show it in refresh() and dismiss it in
     * setData() only when their showProgress flag is true, while onStop dismisses it
     * unconditionally.
     */
    WaitDialog waitDialog;

    /**
     * Single dialog slot shared by the rename and delete flows. The rename OK callback reads its
     * input field and focused window from this field, so it must still hold the rename dialog when
     * OK is pressed.
     */
    private Dialog currentDialog = null;
    private ConfirmDialogParams confirmParams = null;
    /**
     * Starts as LightTheme and is replaced in bindViews by the theme that PackageManager reports
     * for the activity.
     */
    int themeResId = R.style.LightTheme;

    NavController navController ;
    MedicalRecord selectedRecord = null;

    /**
     * Builds yes/no confirmation params tinted with the accent colour and also keeps them in
     * confirmDialog. The positive button does not delete anything here: it navigates to
     * kontrahenciPotwierdzFragment with "akcja" set to "usun_grupe" and the group's id under
     * "idGrupy".
     */
    private ConfirmDialogParams createDeleteDialog(Activity activity, String text, final AccountGroup group)
    {
        confirmDialog = new ConfirmDialogParams(activity, "", text, getString(R.string.tak), getString(R.string.nie), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                try
                {
                    // A null group makes the positive click do nothing. NavController.navigate
                    // throws IllegalArgumentException when the action is unknown from the current
                    // destination, and the catch below only prints it.
                    if (group != null)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("akcja", "usun_grupe");
                        bundle.putInt("idGrupy", group.getGroupId());
                        navController.navigate(R.id.action_listaGrupKontrahentowFragment_to_kontrahenciPotwierdzFragment, bundle);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onDismiss() {
            }
        });

        return confirmDialog;
    }

    boolean pendingAction = false;

    /**
     * Tags every group with view type 1 so GroupAdapter builds a GroupHolder for it, then replaces
     * the adapter rows. It changes itemViewType on the shared group objects themselves. For
     * example, three groups give three type-1 rows, while an empty list falls through to
     * showEmptyState's single placeholder row.
     */
    private void showGroups(ArrayList<AccountGroup> records)
    {
        try
        {
            ArrayList<BaseModel> items = new ArrayList<>();
            for (AccountGroup item : records)
            {
                item.itemViewType = 1;
                items.add(item);
            }

            if (items.size() == 0)
            {
                showEmptyState();
            }
            else
            {
                adapter.clear();
                adapter.setItems(items);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Puts one ProductDetails placeholder with view type 2 into the adapter. onCreateViewHolder
     * sends every type other than 1 and 3 to EmptyHolder, so this row shows the no-groups layout.
     * GroupHolder casts its item to AccountGroup, so the placeholder must never carry type 1.
     */
    private void showEmptyState()
    {
        adapter.notifyDataSetChanged();
        ArrayList<BaseModel> item = new ArrayList<>();

        ProductDetails product = new ProductDetails();
        product.itemViewType = 2;
        item.add(product);

        adapter.setItems(item);
    }

    /**
     * Needs activity to be set already, because the nav controller, WaitDialog and theme lookup
     * all use it. setupToolbar is called only after the toolbar views are found, because it
     * dereferences them.
     */
    private void bindViews(View v)
    {
        navController = Navigation.findNavController(activity, R.id.my_nav_host_kontrahent_fragment);
        waitDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        themeResId = R.style.LightTheme;

        // If the activity lookup throws, the LightTheme default stays, so the attribute read below
        // still has a style to resolve.
        try
        {
            ActivityInfo info = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0);
            themeResId = info.getThemeResource();
        }
        catch (Exception exception)
        {}

        // Reads a single attribute from the resolved style. recycle() must come after getString,
        // because the TypedArray cannot be read once it is recycled.
        TypedArray states = activity.getTheme().obtainStyledAttributes(themeResId, new int[] {R.attr.text2pom});
        textColorHex = states.getString(0);
        states.recycle();

        fragmentLayout = (ConstraintLayout) v.findViewById(R.id.lista_grup_kontrahentow_fragment);
        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarText = v.findViewById(R.id.new_toolbar_text);
        toolbarMenu = v.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        recyclerView = (RecyclerView) v.findViewById(R.id.lista_grup_kontrahentow_recycler);
        addButton = (MyNewButton) v.findViewById(R.id.lista_grup_kontrahentow_button);
    }

    /**
     * Toolbar back image handler; it behaves the same as onAction, both deferring to the
     * activity's back handling.
     */
    private void onBackClick(View v)
    {
        activity.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lista_grup_kontrahentow, container,false);
    }

    /**
     * Sets the title, hides the toolbar menu frame, and tints the back image with the current
     * accent colour before wiring its click.
     */
    private void setupToolbar()
    {
        toolbarText.setText(getString(R.string.grupy_kontrahentow));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClick(view);
            }
        });
    }

    @Override
    public void onAction()
    {
        activity.onBackPressed();
    }

    /**
     * Passes the group as the parcelable "grupa" and shows the menu as a dialog fragment.
     * setTargetFragment with request code 300 is the only reference to this fragment that the menu
     * receives.
     */
    private void openGroupMenu(AccountGroup group)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("grupa", group);

        GroupMenuFragment groupMenuFragment = new GroupMenuFragment();
        groupMenuFragment.setArguments(bundle);
        groupMenuFragment.setTargetFragment(this, 300);
        groupMenuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * The prompt appends the current title in quotes, so a group titled Hurt gets the rename
     * prompt followed by "Hurt" in quotes. The positive callback sends the typed text through
     * renameGroup with the wait dialog enabled. The negative, neutral and dismiss callbacks do
     * nothing.
     */
    private InputDialog createRenameDialog(final AccountGroup group)
    {
        inputDialog = new InputDialog(activity, "", getString(R.string.zmie_nazw_grupy_kontrahent_w) + " \"" + group.getTitle() + "\"", getString(R.string.ok), getString(R.string.anuluj), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                try
                {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentDialog.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The input field is looked up on currentDialog, so the lookup depends on
                // showRenameDialog having stored the dialog built from these params.
                EditText editText = (EditText) currentDialog.findViewById(R.id.input);

                // Only an empty field is skipped. Whitespace-only text such as two spaces has
                // length 2 and is sent as the new name.
                if (editText.getText().toString().length() > 0)
                {
                    renameGroup(editText.getText().toString(), group, true);
                }

                // Hides the keyboard a second time using the field's own window token, outside the
                // try block, so this step runs even when the first attempt failed.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onDismiss() {
            }
        });

        return inputDialog;
    }

    private InputDialog inputDialog = null;


    private ConfirmDialogParams confirmDialog = null;

    /**
     * Dismisses any dialog already showing before replacing the shared slot, so only one dialog is
     * visible at a time. requestCode is passed straight to AppUtils.createInputDialog;
     * onRenameGroup passes 2.
     */
    public void showRenameDialog(int requestCode, AccountGroup group)
    {
        if (currentDialog != null && currentDialog.isShowing()) currentDialog.dismiss();
        currentDialog = AppUtils.createInputDialog(createRenameDialog(group), fragmentLayout, getString(R.string.wprowad_nazw), requestCode);
        activity.styleDialog(currentDialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        viewMarker = (ViewMarker) context;
    }

    /**
     * Both handlers serve GroupHolder. The menu icon calls onItemClick with the row position, and
     * the row body calls onItemBound with the group. Indexing the activity's list by adapter
     * position holds only while adapter rows mirror that list one-to-one, as showGroups sets them.
     */
    ItemClickListener onItemClick = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            final AccountGroup record = activity.getGroupsHolder().getGroups().get(position);

            // A null entry in the shared list closes the whole activity instead of opening a menu.
            if (record != null)
            {
                openGroupMenu(record);
            }
            else
            {
                activity.finish();
            }
        }

        @Override
        public void onItemBound(Object record) {
            try
            {
                final AccountGroup group = (AccountGroup) record;
                if (group != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("idGrupy", group.getGroupId());
                    navController.navigate(R.id.action_listaGrupKontrahentowFragment_to_listaKontrahentowFragment, bundle);
                }
                else
                {
                    activity.finish();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onItemAction(MedicalRecord record, String action) {

        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

    }

    /**
     * Fetches groups through the repository's getContractorGroups, passing accountGroupID and name
     * as given. The initial load passes "0", and requestNewGroup passes the held count plus one,
     * so twenty held groups yield "21". On a non-blank reply with an OK session status, the parsed
     * groups are appended and the list is redrawn. A blank reply or any other status leaves the
     * list unchanged.
     */
    public void addGroup(String accountGroupID, final String name, final boolean showProgress)
    {
        App.component.repository().getContractorGroups(accountGroupID, name, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (waitDialog != null && showProgress)
                {
                    waitDialog.dismiss();
                }

                if (data != null && !data.trim().equalsIgnoreCase(""))
                {
                    // The status comes from the session's last result, not from data, so it relies
                    // on the repository having recorded that result before calling setData.
                    String status = App.component.session().getSession().getLastResult().getStatus();

                    if (status.equalsIgnoreCase("OK"))
                    {
                        AccountGroupList groupList = App.component.navigator().parseGroups(data);

                        // Appends without checking against groups already held, so the same groups
                        // delivered twice appear twice. The load state stored next decides whether
                        // scrolling asks for more.
                        activity.getGroupsHolder().getGroups().addAll(groupList.getGroups());
                        activity.getGroupsHolder().setLoadState(groupList.getLoadState());
                        showGroups(activity.getGroupsHolder().getGroups());
                    }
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

                if (waitDialog != null && showProgress)
                {
                    waitDialog.show();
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

    /**
     * Builds the grupaKontrahentow XML request by string concatenation. It carries the session id,
     * an empty pass element, the active item's token, the group id, the new name, and isExpanded()
     * as krajowa. For group 7 renamed to A&B with isExpanded true, the params end with
     * <idGrupy>7</idGrupy><grupa>A&amp;B</grupa><krajowa>true</krajowa>. Any exception while
     * building returns silently: no request is sent and no wait dialog shows.
     */
    public void renameGroup(String name, AccountGroup group, final boolean showProgress)
    {
        String data = "";

        try
        {
            StringBuilder sb = new StringBuilder("<req><proc>grupaKontrahentow</proc><params><s>");
            sb.append(App.component.session().getSession().getSessionId());
            sb.append("</s><pass></pass><idProfOp>");
            sb.append(App.component.app().findActiveItem().getToken());
            sb.append("</idProfOp><idGrupy>");
            sb.append(group.getGroupId());
            sb.append("</idGrupy><grupa>");
            // The name is user input, so it is escaped before being put into the XML request
            sb.append(TextUtils.htmlEncode(name));
            sb.append("</grupa><krajowa>");
            sb.append(group.isExpanded());
            sb.append("</krajowa></params></req>");

            data = sb.toString();
        }
        catch (Exception e) {
            return;
        }
        App.component.database().sendRequest("",data, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (waitDialog != null && showProgress)
                {
                    waitDialog.dismiss();
                }

                if (data != null && !data.trim().equalsIgnoreCase(""))
                {
                    String status = App.component.navigator().parseStatus(data);

                    if (status.trim().equalsIgnoreCase("OK") && App.component.session().getSession().getLastResult().getStatus().equalsIgnoreCase("OK"))
                    {
                        // Renames only the first held group whose id matches, so the list shows
                        // the new title without a refetch, then opens the result screen with
                        // "wynik" set to true.
                        for (AccountGroup item : activity.getGroupsHolder().getGroups())
                        {
                            if (item.getGroupId() == group.getGroupId())
                            {
                                item.setTitle(name);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("wynik", true);
                        bundle.putString("text1", ListaGrupKontrahentowFragment.this.getString(R.string.grupa_kontr_zmieniona));
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                        bundle.putString("akcja", "grupa_kontr_zmieniona");
                        navController.navigate(R.id.action_listaGrupKontrahentowFragment_to_kontrahenciWynikFragment, bundle);
                    }
                    else
                    {
                        // On failure the result screen gets the server message as text1, or ""
                        // when the message is blank or only spaces. Both failure bundles differ
                        // only in text1, and "akcja" matches the success case so the result screen
                        // handles both outcomes.
                        String message = App.component.session().getSession().getLastResult().getMessage();
                        Bundle bundle = null;

                        if (!message.trim().equalsIgnoreCase(""))
                        {
                            bundle = new Bundle();
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", message);
                        }
                        else
                        {
                            bundle = new Bundle();
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", "");
                        }

                        bundle.putString("text2", ListaGrupKontrahentowFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", ListaGrupKontrahentowFragment.this.getString(R.string.sprobuj_ponownie_pozniej));
                        bundle.putString("akcja", "grupa_kontr_zmieniona");
                        navController.navigate(R.id.action_listaGrupKontrahentowFragment_to_kontrahenciWynikFragment, bundle);
                    }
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

                if (waitDialog != null && showProgress)
                {
                    waitDialog.show();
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

    /**
     * Row types come from each model's itemViewType: 1 is a group row, 3 is the paging spinner,
     * and any other value is the empty-list placeholder. Every holder implements IntegerCallback,
     * so binding just forwards the position to the holder.
     */
    class GroupAdapter extends RecyclerView.Adapter
    {
        private final ItemClickListener listener;
        private ArrayList<BaseModel> items = new ArrayList<>();

        public GroupAdapter(ItemClickListener listener)
        {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Taking the type from the model lets one list mix group rows, the placeholder and the
            // spinner.
            return items.get(position).itemViewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1)
            {
                return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grupa_kontrahentow_list_item, parent, false));
            }
            else if (viewType == 3)
            {
                return new LoadingHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false));
            }
            else
            {
                return new EmptyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.no_grupa_kontrahentow_list_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback) holder).onValue(position);
        }

        /**
         * Copies the references into the adapter's own list, so later additions to the caller's
         * list stay hidden until the next setItems call.
         */
        public void setItems(ArrayList<BaseModel> _items) {
            items.clear();
            items.addAll(_items);
            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * The insert is posted to the current thread's Looper rather than run at once, because
         * requestNewGroup calls this from onScrolled, and RecyclerView objects to adapter changes
         * made during its scroll callbacks. The spinner is an AccountGroup tagged with type 3.
         */
        public void showLoading() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    AccountGroup group = new AccountGroup();
                    group.itemViewType = 3;
                    items.add(group);
                    notifyItemInserted(items.size() - 1);
                }
            });
        }

        /**
         * Removes whatever row is last, not necessarily the spinner. With five rows, index 4 is
         * removed and notifyItemRemoved(4) is sent, since size() is already 4. It must run after
         * showLoading's posted insert has happened, which the two-second delay in requestNewGroup
         * provides.
         */
        public void removeLoading() {
            if (items.size() != 0) {
                items.remove(items.size() - 1);
                notifyItemRemoved(items.size());
            }
        }

        class LoadingHolder extends RecyclerView.ViewHolder implements IntegerCallback
        {
            ProgressBar progressBar;

            public LoadingHolder(View v)
            {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            }

            @Override
            public void onValue(Integer position) {

            }
        }

        class EmptyHolder extends RecyclerView.ViewHolder implements IntegerCallback
        {
            EmptyHolder(View v)
            {
                super(v);
            }

            @Override
            public void onValue(Integer position) {

            }
        }

        /**
         * Looks its views up again on every bind and casts the item to AccountGroup, so only
         * type-1 rows may reach it. isExpanded() true shows the typ_grupy_krajowa label, and false
         * shows typ_grupy_zagraniczna.
         */
        class GroupHolder extends RecyclerView.ViewHolder implements IntegerCallback
        {
            private final View root;

            GroupHolder(View v)
            {
                super(v);

                root = v;
            }

            @Override
            public void onValue(final Integer position) {
                TextView nazwaGrupy = (TextView) root.findViewById(R.id.nazwa_grupy);
                TextView typGrupy = (TextView) root.findViewById(R.id.typ_grupy);
                ImageView image = (ImageView) root.findViewById(R.id.grupa_menu_image);
                DrawableCompat.setTint(image.getDrawable(), ThemeColors.getInstance().getAccentColor());

                final AccountGroup group = (AccountGroup) items.get(position);
                nazwaGrupy.setText(group.getTitle());
                typGrupy.setText(group.isExpanded() ? ListaGrupKontrahentowFragment.this.getString(R.string.typ_grupy_krajowa) : ListaGrupKontrahentowFragment.this.getString(R.string.typ_grupy_zagraniczna));
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemBound(group);
                    }
                });

                FrameLayout layout = (FrameLayout) root.findViewById(R.id.grupa_menu);
                layout.setVisibility(View.VISIBLE);
                // The menu frame reports the position captured at this bind to onItemClick, which
                // uses it to index the activity's group list.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(view, position);
                    }
                });
            }
        }
    }

    /**
     * Shows the spinner and blocks further paging, then after 2000 ms requests the page numbered
     * held count plus one without the wait dialog. The spinner is removed and loadingMore cleared
     * as soon as the request is issued, not when the reply arrives.
     */
    private void requestNewGroup()
    {
        adapter.showLoading();
        loadingMore = true;

        new Handler().postDelayed(new Runnable() {
            public void run() {
                addGroup(String.valueOf(activity.getGroupsHolder().getGroups().size() + 1), "", false);
                adapter.removeLoading();
                loadingMore = false;
            }
        }, 2000);
    }

    boolean loadingMore = false;

    /**
     * Opens the add-group screen with no arguments; any new group comes back only through the
     * shared list or a later fetch.
     */
    private void setupAddButton() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigate(R.id.action_listaGrupKontrahentowFragment_to_kontrahenciDodajGrupeFragment);
            }
        });
    }

    /**
     * Must run before showEmptyState or showGroups, both of which dereference adapter.
     * setHasFixedSize tells RecyclerView that adapter changes never change its own size.
     */
    private void setupAdapter() {
        adapter = new GroupAdapter(onItemClick);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView mRecyclerView, int newState) {
                super.onScrollStateChanged(mRecyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Loads more groups once the last one is visible
                if (activity.getGroupsHolder().getLoadState() == -1 && !loadingMore  && layoutManager != null && activity.getGroupsHolder().getGroups().size() - 1 == layoutManager.findLastVisibleItemPosition())
                {
                    if (activity.getGroupsHolder().getLoadState() == -1)
                    {
                        requestNewGroup();
                        loadingMore = true;
                    }
                    else
                    {
                        adapter.removeLoading();
                        loadingMore = false;
                    }
                }
            }
        });
    }

    /**
     * Runs setup in dependency order: activity, views, adapter, then data. The placeholder is
     * shown first and replaced right away if the holder already has groups, as when returning to
     * this screen. The first fetch, with the wait dialog, happens only for load state 0 with no
     * groups held.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (KontrahentActivity) getActivity();
        bindViews(rootView);
        setupAdapter();
        showEmptyState();
        showGroups(activity.getGroupsHolder().getGroups());

        if (activity.getGroupsHolder().getLoadState() == 0 && activity.getGroupsHolder().getGroups().size() <= 0)
        {
            addGroup("0", "", true);
        }

        setupAddButton();
        setupScrollListener();
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }

    @Override
    public void onShowContractors(AccountGroup group)
    {
        if (group != null)
        {
            try
            {
                Bundle bundle = new Bundle();
                bundle.putInt("idGrupy", group.getGroupId());
                navController.navigate(R.id.action_listaGrupKontrahentowFragment_to_listaKontrahentowFragment, bundle);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAddContractor(AccountGroup group)
    {
        if (group != null)
        {
            try
            {
                Bundle bundle = new Bundle();
                bundle.putParcelable("grupa", group);
                bundle.putParcelable("kontrahent", new Contractor());
                navController.navigate(R.id.action_listaGrupKontrahentowFragment_to_kontrahentEdycjaFragment, bundle);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRenameGroup(AccountGroup group)
    {
        if (group != null)
        {
            try
            {
                showRenameDialog(2, group);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDeleteGroup(AccountGroup group)
    {
        if (group != null)
        {
            try
            {
                String text = getString(R.string.usun_grupe_kontrahentow);

                if (currentDialog == null)
                {
                    currentDialog = AppUtils.createAlertDialog(createDeleteDialog(activity, text, group));
                    activity.styleDialog(currentDialog);
                    TextView textView = (TextView) currentDialog.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
                else if (!currentDialog.isShowing())
                {
                    currentDialog = AppUtils.createAlertDialog(createDeleteDialog(activity, text, group));
                    activity.styleDialog(currentDialog);
                    TextView textView = (TextView) currentDialog.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();


        waitDialog.dismiss();
    }

}
