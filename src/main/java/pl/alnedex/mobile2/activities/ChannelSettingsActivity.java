/*
 * Shows up to five access-channel cards built from the app-wide transfer-detail list and lets the
 * user flip the switch on cards titled "Internet". onCreate empties that list, fetches it through
 * refreshChannels and repaints the cards in populateChannels, which then binds the switch and
 * pull-to-refresh listeners. A switch change opens a yes/no dialog. One branch adds a PIN fragment
 * whose result comes back through onFilter, and both branches end in sendChannelChange, whose
 * outcome appears in an info dialog that closes the screen on OK. alertDialog, progressDialog and
 * the pending channel fields are shared by these callbacks, and push updates are observed for the
 * activity's lifetime.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.confirm.PinConfirmFragment;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.TransferDetails;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * The overridden callbacks onText, onModel, onFilter and onRefresh2 come from these two interfaces
 * or from BaseActivity, and onFilter is where the PIN step's result is handled.
 */
public class ChannelSettingsActivity extends BaseActivity implements StringCallback, FormCallback {
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ConstraintLayout rootLayout;
    private TextView noChannelsText;

    /**
     * Cards, name texts, status texts and switches are parallel fixed slots: slot N shows entry
     * N-1 of the transfer-detail list, so at most five entries can ever appear.
     */
    private CardView channel1Card;
    private CardView channel2Card;
    private CardView channel3Card;
    private CardView channel4Card;
    private CardView channel5Card;

    private TextView channel1NameText;
    private TextView channel2NameText;
    private TextView channel3NameText;
    private TextView channel4NameText;
    private TextView channel5NameText;

    private TextView channel1StatusText;
    private TextView channel2StatusText;
    private TextView channel3StatusText;
    private TextView channel4StatusText;
    private TextView channel5StatusText;

    private MySwitchCompat channel1Switch;
    private MySwitchCompat channel2Switch;
    private MySwitchCompat channel3Switch;
    private MySwitchCompat channel4Switch;
    private MySwitchCompat channel5Switch;
    /**
     * Created in initViews, shown by each repository refresh() callback, and dismissed in setData
     * and in onPause.
     */
    WaitDialog progressDialog;

    /**
     * Read in onCreate from secure preferences and left at 1 when that fails. Only a value of 2 or
     * more lets sendChannelChange split its input on "#".
     */
    private int channelLimit = 1;

    /**
     * Holds whichever parameters were built last, by either buildConfirmDialog or buildInfoDialog.
     */
    private ConfirmDialogParams confirmDialog = null;
    /**
     * The single dialog on screen. showConfirmDialog and showInfoDialog dismiss it before
     * replacing it, so two dialogs are not stacked through these methods.
     */
    private Dialog alertDialog = null;

    private ArrayList<TransferDetails> channels = new ArrayList<TransferDetails>();
    /**
     * One fragment instance is reused for every PIN prompt, which is why showConfirmFragment
     * checks isAdded before adding it.
     */
    private final PinConfirmFragment confirmFragment = new PinConfirmFragment();
    /**
     * Set when the PIN fragment opens and read in onFilter, which sends the change for
     * pendingChannel once a usable result arrives.
     */
    private String pendingChannel = "";
    private String pendingValue = "";
    /**
     * Becomes false after the first populateChannels run that finds at least one entry.
     */
    boolean firstLoad = true;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Makes observePushes ignore the first onChanged delivery; it is set to false after every
     * delivery.
     */
    private boolean initialState = true;


    /**
     * Stores the channel title and value, then adds the PIN fragment over rootLayout with a 300 ms
     * fade in and out, on the back stack under "CONFIRM". A second call while the fragment is
     * still added does nothing, so the first pending values are kept.
     */
    private void showConfirmFragment(String channel, String value) {

        if (!confirmFragment.isAdded()) {
            pendingChannel = channel;
            pendingValue = value;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            PinConfirmFragment confirmFragment = this.confirmFragment;
            Fade transition = new Fade();
            transition.setDuration(300);
            confirmFragment.setEnterTransition(transition);
            confirmFragment.setExitTransition(transition);

            ft.addToBackStack("CONFIRM");
            ft.add(rootLayout.getId(), confirmFragment);
            ft.commit();
        }
    }

    /**
     * Turns the incoming string into a pair of parts and asks the repository to change the channel
     * named by alias to value. The second part goes first to blockChannel and the first part goes
     * last.
     */
    private void sendChannelChange(String channel, String alias, String value) {

        // The channel string is split into two parts on "#" only when more than one part is allowed
        String[] channelTable;
        try {
            // The empty literal passed by the confirm dialog's non-PIN branch takes this path, so
            // both parts are empty.
            if (channel == "") {

                channelTable = new String[2];
                channelTable[0] = "";
                channelTable[1] = "";

            } else if (channel.indexOf("#") > 0&&channelLimit>=2) {
                String separator = "#";
                channelTable = channel.split(separator);

                try{
                if (channelTable[0] == null) {
                    channelTable[0] = "";
                }
                if (channelTable[1] == null) {
                    channelTable[1] = "";
                }}catch (Exception throwable1){
                    channelTable = new String[]{channelTable[0], ""};
                }
            } else {
                channelTable = new String[2];
                channelTable[0] = channel;
                channelTable[1] = "";
            }
        } catch (Exception throwable) {
            // A null string throws in indexOf and ends here with two empty parts, so blockChannel
            // is still called.
            channelTable = new String[2];
            channelTable[0] = "";
            channelTable[1] = "";

        }

        App.component.repository().blockChannel(channelTable[1], alias, value, channelTable[0], new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String value) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Success needs both the session's last response result "OK" and a trimmed reply
                // other than "NOK" or "error". Only then is the confirm_blik text shown; otherwise
                // the server message is shown and the card area is swapped for the no-channels
                // text.
                try {
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") &&
                            !value.trim().equalsIgnoreCase("NOK") && !value.trim().equalsIgnoreCase("error")) {

                         // The info dialog's OK finishes the activity, so after a successful
                         // change that button closes the screen.
                         showInfoDialog(getString(R.string.confirm_blik));


                    } else {

                        showInfoDialog(App.component.session().getCurrentOrder().getLastResponse().getMessage());
                        rootLayout.setVisibility(View.GONE);
                        noChannelsText.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    // Any exception in the chained getters, such as a null reply or missing order,
                    // lands here with the generic wystapil_problem text.
                    showInfoDialog(getString(R.string.wystapil_problem));

                    rootLayout.setVisibility(View.GONE);
                    noChannelsText.setVisibility(View.VISIBLE);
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
                // Hides both the cards and the empty text, so only the wait dialog remains visible
                // until setData dismisses it.
                rootLayout.setVisibility(View.GONE);
                noChannelsText.setVisibility(View.GONE);
                if (progressDialog != null) {

                    progressDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Always reports the host as active, whatever its lifecycle state.
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return ChannelSettingsActivity.this;
            }
        });
    }

    private ConfirmDialogParams buildConfirmDialog(String message, String alias, String value,SwitchCompat switchView) {

        // A blank message is replaced by a question built from the alias: czy_aktywowac_kanal for
        // value "true", czy_zablokowac_kanal otherwise. For example, alias "Internet" gives that
        // string followed by "Internet ?".
        if (message.trim().equalsIgnoreCase("")) {

            if (value.equalsIgnoreCase("true")) {
                message = getString(R.string.czy_aktywowac_kanal) + alias + " ?";
            } else {
                message = getString(R.string.czy_zablokowac_kanal) + alias + " ?";
            }
        }

        confirmDialog = new ConfirmDialogParams(ChannelSettingsActivity.this, "", message,
                getString(R.string.tak), getString(R.string.nie),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {

                // Value "true" (switch turned on) goes through the PIN fragment, after which
                // onFilter sends "false" for this alias. Any other value is sent at once with an
                // empty channel string and value "true".
                if (value.equalsIgnoreCase("true")) {
                    showConfirmFragment(alias, "false");
                } else {
                    sendChannelChange("",alias, "true");
                }
            }

            @Override
            public void onNegativeClick() {

                // No switch has a listener at this point, so repainting from the stored list puts
                // the flipped switch back without reopening this dialog.
                populateChannels();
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

    /**
     * Builds a one-button dialog, passing an empty text for the second button. OK finishes the
     * activity whichever outcome of sendChannelChange is shown; dismissing it another way leaves
     * the screen open, since onDismiss is empty.
     */
    private ConfirmDialogParams buildInfoDialog(String message) {
        String posText = getString(R.string.ok);
        String negText = "";

        confirmDialog = new ConfirmDialogParams(ChannelSettingsActivity.this, "", message,
                posText, negText,
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {

                ChannelSettingsActivity.this.finish();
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


    /**
     * Must run after setContentView and before refreshChannels, because every callback and
     * populateChannels reads these fields. It starts with the card area hidden, the no-channels
     * text visible and all five cards gone. The wait dialog uses a theme resource resolved for
     * this activity.
     */
    private void initViews() {

        progressDialog = new WaitDialog(ChannelSettingsActivity.this, App.component.clock().resolveThemeResId(ChannelSettingsActivity.this));

        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);
        // The toolbar fields assigned just above must be set before setupToolbar uses them.
        setupToolbar();

         swipeRefresh = findViewById(R.id.channels_swipe_refresh_layout);

        rootLayout = findViewById(R.id.channels_settings_activity_root);
        rootLayout.setVisibility(View.GONE);

        noChannelsText = findViewById(R.id.no_channels_text);
        noChannelsText.setVisibility(View.VISIBLE);

        channel1NameText = findViewById(R.id.c1_setting_name);
        channel1StatusText =  findViewById(R.id.c1_setting_status);
        channel1Card =  findViewById(R.id.c1_setting);
        channel1Card.setVisibility(View.GONE);
        channel1Switch = findViewById(R.id.c1_setting_switch);

        channel2NameText = findViewById(R.id.c2_setting_name);
        channel2StatusText =   findViewById(R.id.c2_setting_status);
        channel2Card =  findViewById(R.id.c2_setting);
        channel2Card.setVisibility(View.GONE);
        channel2Switch =  findViewById(R.id.c2_setting_switch);

        channel3NameText = findViewById(R.id.c3_setting_name);
        channel3StatusText =   findViewById(R.id.c3_setting_status);
        channel3Card =  findViewById(R.id.c3_setting);
        channel3Card.setVisibility(View.GONE);
        channel3Switch =  findViewById(R.id.c3_setting_switch);

        channel4NameText = findViewById(R.id.c4_setting_name);
        channel4StatusText =  findViewById(R.id.c4_setting_status);
        channel4Card =  findViewById(R.id.c4_setting);
        channel4Card.setVisibility(View.GONE);
        channel4Switch =  findViewById(R.id.c4_setting_switch);

        channel5NameText = findViewById(R.id.c5_setting_name);
        channel5StatusText =   findViewById(R.id.c5_setting_status);
        channel5Card = findViewById(R.id.c5_setting);
        channel5Card.setVisibility(View.GONE);
        channel5Switch =  findViewById(R.id.c5_setting_switch);

    }

    /**
     * Observes the service manager's update LiveData with this activity as lifecycle owner, so
     * deliveries stop once it is destroyed. The first onChanged call only clears initialState;
     * each later one asks the service manager to route the current push to the callbacks below.
     */
    private void observePushes() {


        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long aLong) {
                if (!initialState) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushDisMessage() {

                        }

                        @Override
                        public void pushOnMessage() {

                            // Message and authorization-order pushes both lead to
                            // showNotificationsIfNeeded. The dismiss and other order callbacks do
                            // nothing on this screen.
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus returns true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }


                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void pushOnAuthOrder() {

                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushOnBlikAuthOrder() {

                        }

                        @Override
                        public void pushSwitchOperator() {

                            // An operator switch push refreshes accounts instead of the channel
                            // list shown here.
                            refreshAccounts();
                        }

                        @Override
                        public void pushOnBlikRequest() {

                            // Passes the service manager's current request id to
                            // handlePendingRequest, the same method onText uses.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            // Push handling acts on this activity as the current screen.
                            return ChannelSettingsActivity.this;
                        }

                        @Override
                        public void refreshProd() {

                            // Sets level 1 on the app's active item.
                            App.component.app().findActiveItem().setLevel(1);

                        }
                    });
                }

                initialState = false;
            }
        });
    }

    /**
     * Tints the toolbar image with the accent colour and makes it a back button that finishes the
     * activity; the toolbar menu is hidden.
     */
    private void setupToolbar() {
        toolbarText.setText(R.string.kanaly_dostepu);
        toolbarMenu.setVisibility(View.GONE);
        Drawable imageDrawable = toolbarImage.getDrawable();
        DrawableCompat.setTint(imageDrawable, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelSettingsActivity.this.finish();
            }
        });
    }

    /**
     * Repaints the cards from App's transfer-detail list. An empty list shows the no-channels text
     * and returns before bindSwitchListeners, so no pull-to-refresh listener is set in that case.
     * Indexes 0 to 4 each fill their slot, and entries from index 5 on match no case and are
     * skipped. Example: a list titled "Internet" and "Mobile" shows cards 1 and 2, with a switch
     * only on card 1.
     */
    private void populateChannels() {

        if (App.component.app().getTransferDetails().size() < 1) {
            rootLayout.setVisibility(View.GONE);
            noChannelsText.setVisibility(View.VISIBLE);
            return;
        }

        for (int index = 0; index < App.component.app().getTransferDetails().size(); index++) {
            switch (index) {
                case 0: {
                    channel1Card.setVisibility(View.VISIBLE);
                    // Only a title equal to "Internet" after trimming, ignoring case, gets a
                    // switch; every other channel is display-only.
                    if(App.component.app().getTransferDetails().get(index).getTitle().trim().equalsIgnoreCase("Internet")){
                        channel1Switch.setVisibility(View.VISIBLE);
                    }else{
                        channel1Switch.setVisibility(View.GONE);
                    }
                    channel1NameText.setText(App.component.app().getTransferDetails().get(index).getTitle());

                    // getFavorite drives both the status text (aktywny or nieaktywny) and, for a
                    // visible switch, its checked state.
                    if (App.component.app().getTransferDetails().get(index).getFavorite()) {
                        channel1StatusText.setText(getString(R.string.aktywny));
                    } else {
                        channel1StatusText.setText(getString(R.string.nieaktywny));
                    }
                    // When no listener is attached, as on the first load or after a switch change,
                    // setChecked here opens no dialog. Listeners come back only at the end of this
                    // method.
                    if(channel1Switch.getVisibility()==View.VISIBLE){
                        channel1Switch.setChecked(App.component.app().getTransferDetails().get(index).getFavorite());
                    }
                }
                break;
                case 1: {
                    channel2Card.setVisibility(View.VISIBLE);
                    if(App.component.app().getTransferDetails().get(index).getTitle().trim().equalsIgnoreCase("Internet")){
                        channel2Switch.setVisibility(View.VISIBLE);
                    }else{
                        channel2Switch.setVisibility(View.GONE);
                    }
                    channel2NameText.setText(App.component.app().getTransferDetails().get(index).getTitle());

                    if (App.component.app().getTransferDetails().get(index).getFavorite()) {
                        channel2StatusText.setText(getString(R.string.aktywny));
                    } else {
                        channel2StatusText.setText(getString(R.string.nieaktywny));
                    }
                    if(channel2Switch.getVisibility()==View.VISIBLE){
                        channel2Switch.setChecked(App.component.app().getTransferDetails().get(index).getFavorite());
                    }
                }
                break;
                case 2: {
                    channel3Card.setVisibility(View.VISIBLE);
                    if(App.component.app().getTransferDetails().get(index).getTitle().trim().equalsIgnoreCase("Internet")){
                        channel3Switch.setVisibility(View.VISIBLE);
                    }else{
                        channel3Switch.setVisibility(View.GONE);
                    }
                    channel3NameText.setText(App.component.app().getTransferDetails().get(index).getTitle());
                    if (App.component.app().getTransferDetails().get(index).getFavorite()) {
                        channel3StatusText.setText(getString(R.string.aktywny));
                    } else {
                        channel3StatusText.setText(getString(R.string.nieaktywny));
                    }
                    if(channel3Switch.getVisibility()==View.VISIBLE) {
                        channel3Switch.setChecked(App.component.app().getTransferDetails().get(index).getFavorite());
                    }

                }
                break;
                case 3: {
                    channel4Card.setVisibility(View.VISIBLE);
                    if(App.component.app().getTransferDetails().get(index).getTitle().trim().equalsIgnoreCase("Internet")){
                        channel4Switch.setVisibility(View.VISIBLE);
                    }else{
                        channel4Switch.setVisibility(View.GONE);
                    }

                    channel4NameText.setText(App.component.app().getTransferDetails().get(index).getTitle());

                    if (App.component.app().getTransferDetails().get(index).getFavorite()) {
                        channel4StatusText.setText(getString(R.string.aktywny));
                    } else {
                        channel4StatusText.setText(getString(R.string.nieaktywny));
                    }
                    if(channel4Switch.getVisibility()==View.VISIBLE){
                        channel4Switch.setChecked(App.component.app().getTransferDetails().get(index).getFavorite());
                    }
                }
                break;
                case 4: {
                    channel5Card.setVisibility(View.VISIBLE);
                    if(App.component.app().getTransferDetails().get(index).getTitle().trim().equalsIgnoreCase("Internet")){
                        channel5Switch.setVisibility(View.VISIBLE);
                    }else{
                        channel5Switch.setVisibility(View.GONE);
                    }

                    channel5NameText.setText(App.component.app().getTransferDetails().get(index).getTitle());

                    if (App.component.app().getTransferDetails().get(index).getFavorite()) {
                        channel5StatusText.setText(getString(R.string.aktywny));
                    } else {
                        channel5StatusText.setText(getString(R.string.nieaktywny));
                    }
                    if(channel5Switch.getVisibility()==View.VISIBLE){
                        channel5Switch.setChecked(App.component.app().getTransferDetails().get(index).getFavorite());
                    }

                }
                break;


            }

        }

        // Listeners are bound last, so they start from the checked states just set.
        firstLoad = false;
        bindSwitchListeners();
    }

    /**
     * Attaches pull-to-refresh and a change listener to each visible switch. Each listener reads
     * its fixed list index at the moment of the change and passes that entry's title as alias,
     * with "true" or "false" from the new checked state.
     */
    private void bindSwitchListeners() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull-to-refresh re-fetches the list; the listener is replaced each time
                // populateChannels reaches bindSwitchListeners.
                refreshChannels();
            }
        });

        if(channel1Switch.getVisibility()==View.VISIBLE){
        channel1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    showConfirmDialog("", App.component.app().getTransferDetails().get(0).getTitle(), "true",channel1Switch);

                } else {
                    showConfirmDialog("", App.component.app().getTransferDetails().get(0).getTitle(), "false",channel1Switch);

                }
                // Removing every switch listener right after the dialog opens leaves all switches
                // inert until populateChannels runs again. This lets a cancel revert the switch
                // without firing another dialog.
                unbindSwitchListeners();

            }
        });
        }
        if(channel2Switch.getVisibility()==View.VISIBLE){
            channel2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        showConfirmDialog("", App.component.app().getTransferDetails().get(1).getTitle(), "true",channel2Switch);
                    } else {
                        showConfirmDialog("", App.component.app().getTransferDetails().get(1).getTitle(), "false",channel2Switch);

                    }
                    unbindSwitchListeners();

                }
            });
        }

        if(channel3Switch.getVisibility()==View.VISIBLE){
            channel3Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        showConfirmDialog("", App.component.app().getTransferDetails().get(2).getTitle(), "true",channel3Switch);
                    } else {
                        showConfirmDialog("", App.component.app().getTransferDetails().get(2).getTitle(), "false",channel3Switch);

                    }
                    unbindSwitchListeners();

                }
            });
        }

        if(channel4Switch.getVisibility()==View.VISIBLE){

            channel4Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        showConfirmDialog("", App.component.app().getTransferDetails().get(3).getTitle(), "true",channel4Switch);
                    } else {
                        showConfirmDialog("", App.component.app().getTransferDetails().get(3).getTitle(), "false",channel4Switch);

                    }
                    unbindSwitchListeners();

                }
            });

        }

        if(channel5Switch.getVisibility()==View.VISIBLE){

            channel5Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        showConfirmDialog("", App.component.app().getTransferDetails().get(4).getTitle(), "true",channel5Switch);
                    } else {
                        showConfirmDialog("", App.component.app().getTransferDetails().get(4).getTitle(), "false",channel5Switch);
                    }
                unbindSwitchListeners();
                }
            });
        }
    }

    /**
     * Clears listeners only on visible switches, matching the visibility test used when binding.
     */
    private void unbindSwitchListeners() {

        if(channel1Switch.getVisibility()==View.VISIBLE){
            channel1Switch.setOnCheckedChangeListener(null);}

        if(channel2Switch.getVisibility()==View.VISIBLE){
        channel2Switch.setOnCheckedChangeListener(null);}

        if(channel3Switch.getVisibility()==View.VISIBLE){
        channel3Switch.setOnCheckedChangeListener(null);}

        if(channel4Switch.getVisibility()==View.VISIBLE){
        channel4Switch.setOnCheckedChangeListener(null);}

        if(channel5Switch.getVisibility()==View.VISIBLE){
        channel5Switch.setOnCheckedChangeListener(null);
    }}

    /**
     * Fetches the channel list through the repository. The reply text only decides success or
     * failure; populateChannels then reads the entries from App's transfer-detail list.
     */
    private void refreshChannels() {
        App.component.repository().fetchChannels(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String value) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A null reply changes no views.
                if (value == null) {
                    return;
                }

                // Success needs a non-blank reply and a last response result of "OK"; a blank
                // reply or any other result shows the no-channels text.
                if (!value.trim().equalsIgnoreCase("") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                    try {
                        rootLayout.setVisibility(View.VISIBLE);
                        noChannelsText.setVisibility(View.GONE);
                        populateChannels();
                    } catch (Exception e) {
                        rootLayout.setVisibility(View.GONE);
                        noChannelsText.setVisibility(View.VISIBLE);
                    }

                } else {
                    rootLayout.setVisibility(View.GONE);
                    noChannelsText.setVisibility(View.VISIBLE);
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
                // Stops the pull-to-refresh spinner. Any exception from it is swallowed so the
                // wait dialog still appears.
                try {
                    swipeRefresh.setRefreshing(false);

                } catch (Exception e) {

                }
                rootLayout.setVisibility(View.GONE);
                noChannelsText.setVisibility(View.GONE);
                if (progressDialog != null) {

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
                return ChannelSettingsActivity.this;
            }
        });
    }

    @Override
    public void onRefresh2() {

    }

    @Override
    public void onText(String text) {

        // Text delivered here is treated as a pending request id, as in the push request callback.
        handlePendingRequest(text);
    }



    /**
     * Dismisses a dialog that is still showing, then builds and styles the new one. Keeping the
     * single alertDialog reference lets onPause dismiss whichever one is current.
     */
    public void showConfirmDialog(String message, String alias, String value,SwitchCompat switchView) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = AppUtils.createAlertDialog(buildConfirmDialog(message, alias, value,switchView));
        styleDialog(alertDialog);
    }

    @Override
    public void onModel(PushMessage m) {
        // Hands the push message to openBlikOperation.
        openBlikOperation(m);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale wrapper before passing it on, so this
        // activity's resources resolve through the wrapped context.
        Context context = App.localeWrapper.wrap(newBase);
        super.attachBaseContext(context);
    }

    /**
     * Same replace-and-style sequence as showConfirmDialog, but with the one-button info dialog.
     */
    public void showInfoDialog(String message) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = AppUtils.createAlertDialog(buildInfoDialog(message));
        styleDialog(alertDialog);
    }



    @Override
    public void onFilter(String pin) {

        // The PIN fragment is removed first, whatever the result.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(confirmFragment).commit();

        // A blank result, "delete" or "error" repaints the cards so the switch returns to its
        // stored state, and "delete" also resets the session.
        if(pin.trim().equalsIgnoreCase("")||pin.equalsIgnoreCase("delete")||pin.equalsIgnoreCase("error")){
            populateChannels();
            if(pin.equalsIgnoreCase("delete")) {


                resetSession();

            }
        }else{
            // Any other text becomes the channel string for pendingChannel with value "false", so
            // channelLimit decides whether it is split on "#".
            sendChannelChange(pin,pendingChannel,"false");


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The secure flag, status bar colour and theme are applied before
        // setContentView. The channel limit is then read, and the shared list is emptied so no
        // earlier entries can be shown. Only after that are views bound, channels fetched and
        // pushes observed.
        super.onCreate(savedInstanceState);

        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        Window window = ChannelSettingsActivity.this.getWindow();
        window.setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_channel_settings);

        try {
            // The limit is stored as text under a key made of the current user id followed by
            // "15". A missing value, a non-number or a null session makes parseInt or a getter
            // throw, and the limit stays 1.
            channelLimit = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            channelLimit = 1;
        }

        App.component.app().setTransferDetails(new ArrayList<TransferDetails>());
        initViews();
        refreshChannels();
        observePushes();


    }

    @Override
    protected void onPause() {
        // Dismisses both dialogs when the activity leaves the foreground; onResume does not show
        // them again.
        super.onPause();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        // Only calls through to the superclass, and no state is restored here.
        super.onResume();
    }


}
