/*
 * Lists the user's messages. On start it empties the shared mail list held by App.component.app(),
 * shows the empty card, builds the adapter and asks the repository for messages. The fetch result
 * is not taken from setData's argument: showMails re-reads the shared list and copies it into the
 * adapter, or shows the empty card when the list has no items. Swipe-to-refresh repeats the fetch,
 * the add button opens the compose screen, and a Mail handed to onItemBound opens the details
 * screen with that Mail in its arguments.
 */
package pl.alnedex.mobile2.fragment.mail;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MailActivity;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapters.MailAdapter;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Mail;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.MyNewButton;

public class MailMainFragment extends Fragment {
    MailActivity activity;
    private MailAdapter mailAdapter;
    private View rootView;
    private MyNewButton addButton;
    NavController navController;
    private RecyclerView mailRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CardView noMailsCard;
    private Dialog loadingDialog;


    /**
     * Local copy of the shared list, rebuilt on each non-empty showMails call.
     */
    private ArrayList<Mail> mails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mail_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * The order is needed: the shared list is cleared first, so the first showMails takes the
     * empty branch and never touches mailAdapter, which exists only after setupRecyclerView. Any
     * exception is printed and stops the remaining steps.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {

            App.component.app().setMails(new ArrayList<>());

            activity = (MailActivity) getActivity();
            initViews(this.rootView);
            showMails();
            setupRecyclerView();
            fetchMails();
            setupListeners();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupRecyclerView() {
        mailAdapter = new MailAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemBound(Object data) {
                // Passes the Mail under the key mail, which MailDetailsFragment reads back; the
                // cast assumes the adapter hands over a Mail.
                Bundle bundle = new Bundle();


                bundle.putParcelable("mail", (Mail)data);
                navController.navigate(R.id.action_mailMainFragment_to_mailDetailsFragment, bundle);
            }

            @Override
            public void onItemAction(MedicalRecord data, String action) {

            }
        });

        mailRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mailRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mailRecyclerView.setAdapter(mailAdapter);

    }

    private void initViews(View viewRoot) {
        loadingDialog = AppUtils.createWaitDialog(getActivity(), false);

        activity.setToolbarTitle(getString(R.string.wiadomosci));

        swipeRefreshLayout = (SwipeRefreshLayout) viewRoot.findViewById(R.id.mail_swipe_refresh_layout);

        mailRecyclerView = (RecyclerView) viewRoot.findViewById(R.id.mail_main_fragment_recycler);

        addButton = viewRoot.findViewById(R.id.add_mail_button);
        noMailsCard = viewRoot.findViewById(R.id.no_mails);
        noMailsCard.setVisibility(View.GONE);
        navController = Navigation.findNavController(activity, R.id.my_nav_host_fragment_mail);

    }

    private void onAddClicked(View v){
        navController.navigate(R.id.action_mailMainFragment_to_addMailFragment);
    }

    private void setupListeners() {
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        addButton.setOnClickListener(this::onAddClicked);
    }

    /**
     * When the shared list has items, it shows the list, copies them into mails, replaces the
     * adapter's contents and calls setupListeners again, which swaps both listeners for identical
     * ones. When the list is empty, it hides the list and shows the no-mails card. Exceptions are
     * dropped without a trace.
     */
    private void showMails() {
        try {
            if (App.component.app().getMails().size() > 0) {
                mailRecyclerView.setVisibility(View.VISIBLE);
                noMailsCard.setVisibility(View.GONE);
                mails = new ArrayList<>();
                for (Mail item : App.component.app().getMails()) {
                    mails.add(item);
                }

                mailAdapter.mails.clear();

                mailAdapter.mails.addAll(mails);

                mailAdapter.notifyDataSetChanged();

                setupListeners();
            } else {
                mailRecyclerView.setVisibility(View.GONE);
                noMailsCard.setVisibility(View.VISIBLE);
            }
        } catch (Exception err) {
        }


    }

    private void fetchMails(){
        App.component.repository().fetchComplaints(new ScreenHost() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(Object data) {
                // setData ignores its argument and redraws from the shared list through showMails.
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                showMails();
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
                // Stops the swipe indicator, so during a swipe refresh the wait dialog is the only
                // sign of loading.
                swipeRefreshLayout.setRefreshing(false);
                if(loadingDialog != null){
                    loadingDialog.show();
                }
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
     * A refresh reuses fetchMails, so a swipe follows the same dialog and redraw path as the first
     * load.
     */
    private void onRefresh(){
        fetchMails();
    }
}
