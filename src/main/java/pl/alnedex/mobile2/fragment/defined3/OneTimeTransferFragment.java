/*
 * Builds the one-time transfer screen by watching the host's customer LiveData and, on each
 * non-null customer, deciding for every transfer tile whether it is hidden, active, dimmed but
 * clickable, or dimmed and inert. bindTiles counts the active item's records by type, visibility,
 * currency and flags, then combines those counts with app-wide settings and the API version;
 * enableTile, lockTile, disableTile and hideView apply each decision to a tile. Active tiles open
 * PaymentActivity or one of the blik activities for a mobile-authorized customer, and otherwise
 * show a confirm dialog through MainActivity. The dialog field is shared by every click path and
 * by showMessage, and each path checks or dismisses it before making a new one. onAttach must run
 * before onViewCreated, because the observer is registered on the host set there.
 */
package pl.alnedex.mobile2.fragment.defined3;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;

import java.util.Iterator;

import pl.alnedex.mobile2.activities.BlikPaymentActivity;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.activities.BlikSettingsActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PaymentActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;

/**
 * Observation uses getViewLifecycleOwner rather than the fragment itself, so the observer is
 * removed when the view is destroyed and rebinding never touches a dead view hierarchy.
 */
public class OneTimeTransferFragment extends Fragment implements LifecycleOwner {

    /**
     * Set in onViewCreated from getActivity; every dialog is built and shown through it, so it is
     * null until the view has been created.
     */
    MainActivity mainActivity;
    private FrameLayout rootLayout;
    /**
     * Starts as the app's active item and is replaced by each non-null LiveData value; click
     * listeners read this field at click time, so they see the latest customer rather than the one
     * from when the tile was bound.
     */
    private Customer customer;
    /**
     * Set in onAttach by casting the context; its customer LiveData drives every call to
     * bindTiles.
     */
    private LiveDataSource host;
    /**
     * Inflated anew on each bind with a null parent, so this code never attaches it to the view
     * hierarchy.
     */
    private View optionDisabledView;
    private View scrollView;
    private View noAccessView;
    /**
     * The one dialog this fragment tracks, shared by showMessage, the settings dialog callbacks
     * and every tile click path.
     */
    private Dialog dialog;
    /**
     * Count of visible "RA" records that allow debit or transfer; gates the any, tax, qr, smart
     * and own tiles, and with foreignCount decides the no-access state.
     */
    private int activeCount = 0;
    /**
     * Count of "RA" records with a non-blank split account number that allow debit or transfer;
     * any such record enables the split tile.
     */
    private int titledCount = 0;
    /**
     * Count of visible "RA" records; the own-transfer tile needs at least two.
     */
    private int raCount = 0;
    /**
     * Count of visible "RA" records in PLN or EUR that allow foreign transfers.
     */
    private int foreignCount = 0;
    /**
     * Count of visible "RA" records whose currency is PLN or EUR.
     */
    private int currencyCount = 0;
    /**
     * Count of visible "RA" records that allow debit and do not disable phone transfer, always 0
     * for a business customer.
     */
    private int phoneCount = 0;
    /**
     * Count of visible "RA" records with their blik flag set.
     */
    private int blikCount = 0;
    /**
     * Result of the bank-settings scan in bindTiles; decides both the blikTransfer tile and the
     * blikRequest tile.
     */
    private boolean blikEnabled = false;
    /**
     * Built once by createSettingsDialog and reused on every later call.
     */
    private ConfirmDialogParams settingsDialogParams = null;

    /**
     * Replaces any showing dialog with the settings prompt carrying the given message.
     */
    public void showMessage(String message) {
        Dialog current = this.dialog;
        if (current != null && current.isShowing()) {
            // Dismissed before the field is overwritten; otherwise the old dialog would stay on
            // screen with nothing left referring to it.
            this.dialog.dismiss();
        }
        // The parameters come from createSettingsDialog, which builds them only on the first call
        // and returns the same object afterwards.
        Dialog newDialog = AppUtils.createAlertDialog(createSettingsDialog(message));
        this.dialog = newDialog;
        this.mainActivity.showDialog(newDialog);
    }

    /**
     * Wires the fragment to the host's customer LiveData; tiles are bound only when a non-null
     * customer arrives, not directly here.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must be a MainActivity or this cast throws ClassCastException.
        this.mainActivity = (MainActivity) getActivity();
        // Seeds the customer with the app's active item so the field is set before the first
        // LiveData delivery.
        this.customer = App.component.app().findActiveItem();
        // LiveData delivers its current value once the view lifecycle is started, so tiles are
        // bound even when the customer was set before this fragment appeared.
        this.host.getCustomerLiveData().observe(getViewLifecycleOwner(), new Observer<Customer>() {
            @Override
            public void onChanged(Customer customer) {
                // A null customer is ignored, so the tiles keep whatever state the last bind gave
                // them.
                if (customer != null) {
                    OneTimeTransferFragment.this.customer = customer;
                    // Rebinds using the view passed to onViewCreated, captured by this inner
                    // class.
                    OneTimeTransferFragment.this.bindTiles(view);
                }
            }
        });
    }

    /**
     * The host context must implement LiveDataSource or this cast throws ClassCastException.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        this.host = (LiveDataSource) context;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(pl.alnedex.mobile2.R.layout.fragment_one_time_transfer, container, false);
    }

    /**
     * Recomputes every tile from scratch: it counts records, hides all tiles, then re-enables or
     * locks each one by its own rule, and ends by showing either the scroll view or the no-access
     * view.
     */
    private void bindTiles(final View view) {
        this.rootLayout = (FrameLayout) view.findViewById(pl.alnedex.mobile2.R.id.ott_root);
        this.noAccessView = view.findViewById(pl.alnedex.mobile2.R.id.ott_no_access);
        this.optionDisabledView = LayoutInflater.from(getActivity()).inflate(pl.alnedex.mobile2.R.layout.option_disabled, null, false);
        this.scrollView = view.findViewById(pl.alnedex.mobile2.R.id.one_time_transfer_fragment_scroll_view);
        // The screen is usable only when the customer is non-business or the API version is at
        // least 8, and at least one record exists; for example a business customer at API version
        // 7 falls through to the no-access view below.
        if ((!this.customer.isBusiness() || App.component.app().getApiVersion() >= 8) && this.customer.getRecords().size() > 0) {
            this.noAccessView.setVisibility(View.GONE);
            this.scrollView.setVisibility(View.VISIBLE);
            // Counters are zeroed here because they are fields: without the reset a second
            // LiveData delivery would add to the previous totals.
            this.activeCount = 0;
            this.titledCount = 0;
            this.raCount = 0;
            this.foreignCount = 0;
            this.currencyCount = 0;
            this.phoneCount = 0;
            this.blikCount = 0;
            View anyTransfer = view.findViewById(pl.alnedex.mobile2.R.id.any_transfer);
            View splitTransfer = view.findViewById(pl.alnedex.mobile2.R.id.sp_transfer);
            View zusTransfer = view.findViewById(pl.alnedex.mobile2.R.id.zus_transfer);
            View taxTransfer = view.findViewById(pl.alnedex.mobile2.R.id.tax_transfer);
            View foreignTransfer = view.findViewById(pl.alnedex.mobile2.R.id.foreign_transfer);
            View blikTransfer = view.findViewById(pl.alnedex.mobile2.R.id.blik_transfer);
            View blikRequest = view.findViewById(pl.alnedex.mobile2.R.id.blik_request);
            View ownTransfer = view.findViewById(pl.alnedex.mobile2.R.id.own_transfer);
            View phoneTransfer = view.findViewById(pl.alnedex.mobile2.R.id.phone_transfer);
            View smartTransfer = view.findViewById(pl.alnedex.mobile2.R.id.smart_transfer);
            View qrTransfer = view.findViewById(pl.alnedex.mobile2.R.id.qr_transfer);
            // Records are read from App.component.app().findActiveItem() rather than from the
            // customer field, and only visible records of type "RA", compared case-insensitively,
            // are counted.
            for (MedicalRecord medicalRecord : App.component.app().findActiveItem().getRecords()) {
                if (medicalRecord.getType().equalsIgnoreCase("RA")) {
                    if (!medicalRecord.isHidden()) {
                        this.raCount++;
                        if (medicalRecord.isDebitAllowed() || medicalRecord.isTransferAllowed()) {
                            this.activeCount++;
                        }
                        if (medicalRecord.isBlikEnabled()) {
                            this.blikCount++;
                        }
                        // Phone transfer counts a record only for a non-business customer, with
                        // phone transfer not disabled on the record and debit allowed; a record
                        // that allows transfer but not debit adds to activeCount but not to
                        // phoneCount.
                        if (this.customer.isBusiness() || medicalRecord.isPhoneTransferDisabled() || !medicalRecord.isDebitAllowed()) {
                        } else {
                            this.phoneCount++;
                        }
                    }
                }
            }
            // Second pass over the same records, limited to visible "RA" records in PLN or EUR;
            // for example a visible USD record adds to raCount but to neither currencyCount nor
            // foreignCount.
            for (MedicalRecord medicalRecord : App.component.app().findActiveItem().getRecords()) {
                if (medicalRecord.getType().equalsIgnoreCase("RA") && !medicalRecord.isHidden()) {
                    if (medicalRecord.getCurrency().equalsIgnoreCase("PLN") || medicalRecord.getCurrency().equalsIgnoreCase("EUR")) {
                        this.currencyCount++;
                        if (medicalRecord.isForeignTransferAllowed()) {
                            this.foreignCount++;
                        }
                    }
                }
            }
            // This pass does not check the hidden flag, so a hidden "RA" record with a non-blank
            // split account number that allows debit or transfer still enables the split tile.
            for (MedicalRecord medicalRecord : App.component.app().findActiveItem().getRecords()) {
                if (medicalRecord.getType().equalsIgnoreCase("RA") && !medicalRecord.getSplitAccountNumber().trim().equalsIgnoreCase("") && (medicalRecord.isDebitAllowed() || medicalRecord.isTransferAllowed())) {
                    this.titledCount++;
                }
            }
            // Every tile is hidden first so the rules below only need to enable or lock; a tile no
            // rule touches stays GONE.
            hideView(splitTransfer);
            hideView(zusTransfer);
            hideView(foreignTransfer);
            hideView(blikTransfer);
            hideView(phoneTransfer);
            hideView(smartTransfer);
            hideView(anyTransfer);
            hideView(taxTransfer);
            hideView(ownTransfer);
            hideView(qrTransfer);
            hideView(blikRequest);
            // Phone transfer needs API version 3 or above, the app-wide phone transfer flag, and
            // at least one qualifying record.
            if (App.component.app().getApiVersion() < 3 || !App.component.app().isPhoneTransferEnabled() || this.phoneCount <= 0) {
                hideView(phoneTransfer);
            } else {
                enableTile(phoneTransfer, pl.alnedex.mobile2.R.id.phoneImageView, pl.alnedex.mobile2.R.id.phoneTextView);
            }
            if (this.titledCount > 0) {
                enableTile(splitTransfer, pl.alnedex.mobile2.R.id.spImageView, pl.alnedex.mobile2.R.id.spTextView);
            } else {
                hideView(splitTransfer);
            }
            // Own transfer needs two visible "RA" records and at least one active one; for example
            // raCount 1 and activeCount 1 hides it, while raCount 2 and activeCount 1 enables it.
            if (this.raCount < 2 || this.activeCount < 1) {
                hideView(ownTransfer);
            } else {
                enableTile(ownTransfer, pl.alnedex.mobile2.R.id.ownImageView, pl.alnedex.mobile2.R.id.ownTextView);
            }
            // With no active record, the any, tax, qr and smart tiles are left hidden from the
            // first pass.
            if (this.activeCount >= 1) {
                enableTile(anyTransfer, pl.alnedex.mobile2.R.id.anyImageView, pl.alnedex.mobile2.R.id.anyTextView);
                enableTile(taxTransfer, pl.alnedex.mobile2.R.id.taxImageView, pl.alnedex.mobile2.R.id.taxTextView);
                enableTile(qrTransfer, pl.alnedex.mobile2.R.id.qrImageView, pl.alnedex.mobile2.R.id.qrTextView);
                // Smart transfer also needs API version 2 or above and a smart transfer limit
                // above 0.
                if (App.component.app().getApiVersion() < 2 || App.component.app().getSmartTransferLimit() <= 0) {
                    hideView(smartTransfer);
                } else {
                    enableTile(smartTransfer, pl.alnedex.mobile2.R.id.smartImageView, pl.alnedex.mobile2.R.id.smartTextView);
                }
            }
            // Foreign transfer needs a qualifying PLN or EUR record and the app-wide flag matching
            // the active item's type: the personal flag for non-business, the business flag for
            // business.
            if (this.foreignCount >= 1 && ((App.component.app().isForeignTransferEnabledForPersonal() && !App.component.app().findActiveItem().isBusiness()) || (App.component.app().isForeignTransferEnabledForBusiness() && App.component.app().findActiveItem().isBusiness()))) {
                enableTile(foreignTransfer, pl.alnedex.mobile2.R.id.foreignImageView, pl.alnedex.mobile2.R.id.foreignTextView);
            } else {
                hideView(foreignTransfer);
            }
            // The blik tiles appear only when the active item's blik status is "true" or "yes",
            // compared case-insensitively, and blik is available; otherwise both tiles are hidden
            // in the else branch.
            if ((App.component.app().findActiveItem().getBlikStatus().equalsIgnoreCase("true") || App.component.app().findActiveItem().getBlikStatus().equalsIgnoreCase("yes")) && App.component.app().findActiveItem().isBlikAvailable()) {
                // A blank or "0" blik account number, after trimming, leaves the tile visible but
                // locked, so tapping it opens the settings message.
                if (App.component.app().findActiveItem().getBlikAccountNumber().trim().equalsIgnoreCase("") || App.component.app().findActiveItem().getBlikAccountNumber().trim().equalsIgnoreCase("0")) {
                    lockTile(blikTransfer, pl.alnedex.mobile2.R.id.blikImageView, pl.alnedex.mobile2.R.id.blikTextView);
                } else {
                    // The first active entry for this customer decides whether BLIK is enabled
                    this.blikEnabled = false;
                    // The first bank entry whose customer id matches and whose active flag is
                    // "yes" or "true" decides blikEnabled from its blik flag and ends the scan;
                    // inactive matching entries are skipped, and with no match the flag stays
                    // false.
                    Iterator<Bank> bankIterator = App.component.app().getSettings().getBanks().iterator();
                    while (true) {
                        if (!bankIterator.hasNext()) {
                            break;
                        }
                        Bank bank = bankIterator.next();
                        if (bank.getCustomerId().equalsIgnoreCase(this.customer.getCustomerId())) {
                            if (bank.getActiveFlag().trim().equalsIgnoreCase("yes") || bank.getActiveFlag().trim().equalsIgnoreCase("true")) {
                                if (bank.getBlikFlag().trim().equalsIgnoreCase("yes") || bank.getBlikFlag().trim().equalsIgnoreCase("true")) {
                                    this.blikEnabled = true;
                                } else {
                                    this.blikEnabled = false;
                                }
                                break;
                            }
                        }
                    }
                    // Looks for a record whose trimmed number equals the trimmed blik account
                    // number and whose blik flag is set; the first such record ends the search.
                    Iterator<MedicalRecord> recordIterator = App.component.app().findActiveItem().getRecords().iterator();
                    boolean hasBlikAccount = false;
                    while (true) {
                        if (!recordIterator.hasNext()) {
                            break;
                        }
                        MedicalRecord record = recordIterator.next();
                        if (record.getNumber().trim().equalsIgnoreCase(App.component.app().findActiveItem().getBlikAccountNumber().trim()) && record.isBlikEnabled()) {
                            hasBlikAccount = true;
                            break;
                        }
                    }
                    // Both a matching blik-enabled record and an enabled bank entry are needed for
                    // an active tile; failing either gives a locked tile that still responds to
                    // taps with the settings message.
                    if (!hasBlikAccount || !this.blikEnabled) {
                        lockTile(blikTransfer, pl.alnedex.mobile2.R.id.blikImageView, pl.alnedex.mobile2.R.id.blikTextView);
                    } else {
                        enableTile(blikTransfer, pl.alnedex.mobile2.R.id.blikImageView, pl.alnedex.mobile2.R.id.blikTextView);
                    }
                }
                // The request tile exists only when the settings allow blik requests, and is
                // active or locked by the same blikEnabled value as the transfer tile.
                if (App.component.app().getSettings().isBlikRequestEnabled()) {
                    if (!this.blikEnabled) {
                        lockTile(blikRequest, pl.alnedex.mobile2.R.id.blikRequestImageView, pl.alnedex.mobile2.R.id.blikRequestTextView);
                    } else {
                        enableTile(blikRequest, pl.alnedex.mobile2.R.id.blikRequestImageView, pl.alnedex.mobile2.R.id.blikRequestTextView);
                    }
                } else {
                    hideView(blikRequest);
                }
            } else {
                hideView(blikTransfer);
                hideView(blikRequest);
            }
            // For business customers phone and smart are hidden last, overriding the earlier
            // rules; this matters for smart, which the activeCount rule can enable for a business
            // customer.
            if (this.customer.isBusiness()) {
                hideView(phoneTransfer);
                hideView(smartTransfer);
            }
            // With no active record and no foreign-capable record, every tile is made visible but
            // dimmed and inert, and the whole scroll view is then hidden behind the no-access
            // view.
            if (this.activeCount <= 0 && this.foreignCount <= 0) {
                disableTile(splitTransfer, pl.alnedex.mobile2.R.id.spImageView, pl.alnedex.mobile2.R.id.spTextView);
                disableTile(foreignTransfer, pl.alnedex.mobile2.R.id.foreignImageView, pl.alnedex.mobile2.R.id.foreignTextView);
                disableTile(blikTransfer, pl.alnedex.mobile2.R.id.blikImageView, pl.alnedex.mobile2.R.id.blikTextView);
                disableTile(phoneTransfer, pl.alnedex.mobile2.R.id.phoneImageView, pl.alnedex.mobile2.R.id.phoneTextView);
                disableTile(smartTransfer, pl.alnedex.mobile2.R.id.smartImageView, pl.alnedex.mobile2.R.id.smartTextView);
                disableTile(anyTransfer, pl.alnedex.mobile2.R.id.anyImageView, pl.alnedex.mobile2.R.id.anyTextView);
                disableTile(taxTransfer, pl.alnedex.mobile2.R.id.taxImageView, pl.alnedex.mobile2.R.id.taxTextView);
                disableTile(ownTransfer, pl.alnedex.mobile2.R.id.ownImageView, pl.alnedex.mobile2.R.id.ownTextView);
                disableTile(qrTransfer, pl.alnedex.mobile2.R.id.qrImageView, pl.alnedex.mobile2.R.id.qrTextView);
                disableTile(blikRequest, pl.alnedex.mobile2.R.id.blikRequestImageView, pl.alnedex.mobile2.R.id.blikRequestTextView);
                this.noAccessView.setVisibility(View.VISIBLE);
                this.scrollView.setVisibility(View.GONE);
                return;
            }
            // Returning here skips the no-access fallback below, leaving the scroll view visible.
            return;
        }
        // Reached only when the first condition fails: a business customer below API version 8, or
        // a customer with no records.
        this.noAccessView.setVisibility(View.VISIBLE);
        this.scrollView.setVisibility(View.GONE);
    }

    /**
     * Shows a tile at full opacity and attaches the click action chosen by the tile's view id.
     */
    private void enableTile(View container, int imageId, int textId) {
        container.setVisibility(View.VISIBLE);
        container.findViewById(imageId).setAlpha(1.0f);
        container.findViewById(textId).setAlpha(1.0f);
        // The switch keys on the container's own id; an id not listed gets no new listener, so any
        // listener set earlier stays attached.
        switch (container.getId()) {
            case pl.alnedex.mobile2.R.id.any_transfer:
                try {
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Authorization is checked when the tile is tapped, not when it is
                            // bound, so a customer update between bind and tap is respected.
                            if (OneTimeTransferFragment.this.customer.isMobileAuthorized()) {
                                Intent intent = new Intent(OneTimeTransferFragment.this.getActivity(), PaymentActivity.class);
                                // Each PaymentActivity tile passes its own type string ("any",
                                // "dw", "own", "sp", "qr" or "tax") and a localized title.
                                intent.putExtra("type", "any");
                                intent.putExtra("title", OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.przelew_dowolny));
                                OneTimeTransferFragment.this.startActivity(intent);
                                return;
                            }
                            Dialog currentDialog = OneTimeTransferFragment.this.dialog;
                            // A new confirm dialog is made only when none is showing, so repeated
                            // taps do not stack dialogs.
                            if (currentDialog == null || !currentDialog.isShowing()) {
                                OneTimeTransferFragment.this.dialog = AppUtils.createAlertDialog(OneTimeTransferFragment.this.mainActivity.buildConfirmDialog(OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.mobile_auth_dialog_przelew), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.zamknij), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.aktywuj)));
                                OneTimeTransferFragment.this.mainActivity.showDialog(OneTimeTransferFragment.this.dialog);
                            }
                        }
                    });
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            // Same pattern as the any tile, launching PaymentActivity with type "dw".
            case pl.alnedex.mobile2.R.id.foreign_transfer:
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (OneTimeTransferFragment.this.customer.isMobileAuthorized()) {
                            Intent intent = new Intent(OneTimeTransferFragment.this.getActivity(), PaymentActivity.class);
                            intent.putExtra("type", "dw");
                            intent.putExtra("title", OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.przelew_europejski));
                            OneTimeTransferFragment.this.startActivity(intent);
                            return;
                        }
                        Dialog currentDialog = OneTimeTransferFragment.this.dialog;
                        if (currentDialog == null || !currentDialog.isShowing()) {
                            OneTimeTransferFragment.this.dialog = AppUtils.createAlertDialog(OneTimeTransferFragment.this.mainActivity.buildConfirmDialog(OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.mobile_auth_dialog_przelew), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.zamknij), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.aktywuj)));
                            OneTimeTransferFragment.this.mainActivity.showDialog(OneTimeTransferFragment.this.dialog);
                        }
                    }
                });
                return;
            case pl.alnedex.mobile2.R.id.phone_transfer:
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                return;
            // Same pattern as the any tile, launching PaymentActivity with type "own".
            case pl.alnedex.mobile2.R.id.own_transfer:
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (OneTimeTransferFragment.this.customer.isMobileAuthorized()) {
                            Intent intent = new Intent(OneTimeTransferFragment.this.getActivity(), PaymentActivity.class);
                            intent.putExtra("type", "own");
                            intent.putExtra("title", OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.przelew_wlasny));
                            OneTimeTransferFragment.this.startActivity(intent);
                            return;
                        }
                        Dialog currentDialog = OneTimeTransferFragment.this.dialog;
                        if (currentDialog == null || !currentDialog.isShowing()) {
                            OneTimeTransferFragment.this.dialog = AppUtils.createAlertDialog(OneTimeTransferFragment.this.mainActivity.buildConfirmDialog(OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.mobile_auth_dialog_przelew), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.zamknij), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.aktywuj)));
                            OneTimeTransferFragment.this.mainActivity.showDialog(OneTimeTransferFragment.this.dialog);
                        }
                    }
                });
                return;
            // Opens BlikPaymentRequestActivity for an authorized customer, first making sure
            // contact access is granted.
            case pl.alnedex.mobile2.R.id.blik_request:
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (OneTimeTransferFragment.this.customer.isMobileAuthorized()) {
                            // 0 is PackageManager.PERMISSION_GRANTED; without it the permission is
                            // requested with code 4 and the activity is not started on this tap.
                            if (ActivityCompat.checkSelfPermission(OneTimeTransferFragment.this.getActivity(), "android.permission.READ_CONTACTS") != 0) {
                                OneTimeTransferFragment.this.requestPermission("android.permission.READ_CONTACTS", 4);
                                return;
                            }
                            Intent intent = new Intent(OneTimeTransferFragment.this.getActivity(), BlikPaymentRequestActivity.class);
                            intent.putExtra("title", OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.pro_ba_o_przelew));
                            OneTimeTransferFragment.this.startActivity(intent);
                            return;
                        }
                        Dialog currentDialog = OneTimeTransferFragment.this.dialog;
                        if (currentDialog == null || !currentDialog.isShowing()) {
                            // The unauthorized prompt for requests uses its own text resource,
                            // unlike the transfer tiles.
                            OneTimeTransferFragment.this.dialog = AppUtils.createAlertDialog(OneTimeTransferFragment.this.mainActivity.buildConfirmDialog(OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.mobile_auth_dialog_p2pr), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.zamknij), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.aktywuj)));
                            OneTimeTransferFragment.this.mainActivity.showDialog(OneTimeTransferFragment.this.dialog);
                        }
                    }
                });
                return;
            // Same pattern as the any tile, launching PaymentActivity with type "sp".
            case pl.alnedex.mobile2.R.id.sp_transfer:
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (OneTimeTransferFragment.this.customer.isMobileAuthorized()) {
                            Intent intent = new Intent(OneTimeTransferFragment.this.getActivity(), PaymentActivity.class);
                            intent.putExtra("type", "sp");
                            intent.putExtra("title", OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.przelew_split));
                            OneTimeTransferFragment.this.startActivity(intent);
                            return;
                        }
                        Dialog currentDialog = OneTimeTransferFragment.this.dialog;
                        if (currentDialog == null || !currentDialog.isShowing()) {
                            OneTimeTransferFragment.this.dialog = AppUtils.createAlertDialog(OneTimeTransferFragment.this.mainActivity.buildConfirmDialog(OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.mobile_auth_dialog_przelew), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.zamknij), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.aktywuj)));
                            OneTimeTransferFragment.this.mainActivity.showDialog(OneTimeTransferFragment.this.dialog);
                        }
                    }
                });
                return;
            case pl.alnedex.mobile2.R.id.smart_transfer:
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                return;
            // Same pattern as the any tile, launching PaymentActivity with type "qr".
            case pl.alnedex.mobile2.R.id.qr_transfer:
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (OneTimeTransferFragment.this.customer.isMobileAuthorized()) {
                            Intent intent = new Intent(OneTimeTransferFragment.this.getActivity(), PaymentActivity.class);
                            intent.putExtra("type", "qr");
                            intent.putExtra("title", OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.przelew_qr));
                            OneTimeTransferFragment.this.startActivity(intent);
                            return;
                        }
                        Dialog currentDialog = OneTimeTransferFragment.this.dialog;
                        if (currentDialog == null || !currentDialog.isShowing()) {
                            OneTimeTransferFragment.this.dialog = AppUtils.createAlertDialog(OneTimeTransferFragment.this.mainActivity.buildConfirmDialog(OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.mobile_auth_dialog_przelew), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.zamknij), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.aktywuj)));
                            OneTimeTransferFragment.this.mainActivity.showDialog(OneTimeTransferFragment.this.dialog);
                        }
                    }
                });
                return;
            // Same pattern as the any tile, launching PaymentActivity with type "tax".
            case pl.alnedex.mobile2.R.id.tax_transfer:
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (OneTimeTransferFragment.this.customer.isMobileAuthorized()) {
                            Intent intent = new Intent(OneTimeTransferFragment.this.getActivity(), PaymentActivity.class);
                            intent.putExtra("type", "tax");
                            intent.putExtra("title", OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.przelew_podatkowy));
                            OneTimeTransferFragment.this.startActivity(intent);
                            return;
                        }
                        Dialog currentDialog = OneTimeTransferFragment.this.dialog;
                        if (currentDialog == null || !currentDialog.isShowing()) {
                            OneTimeTransferFragment.this.dialog = AppUtils.createAlertDialog(OneTimeTransferFragment.this.mainActivity.buildConfirmDialog(OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.mobile_auth_dialog_przelew), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.zamknij), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.aktywuj)));
                            OneTimeTransferFragment.this.mainActivity.showDialog(OneTimeTransferFragment.this.dialog);
                        }
                    }
                });
                return;
            // Opens BlikPaymentActivity after the same contact-permission check as the request
            // tile, but with request code 3 and a different unauthorized prompt.
            case pl.alnedex.mobile2.R.id.blik_transfer:
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (OneTimeTransferFragment.this.customer.isMobileAuthorized()) {
                            if (ActivityCompat.checkSelfPermission(OneTimeTransferFragment.this.getActivity(), "android.permission.READ_CONTACTS") != 0) {
                                OneTimeTransferFragment.this.requestPermission("android.permission.READ_CONTACTS", 3);
                                return;
                            }
                            Intent intent = new Intent(OneTimeTransferFragment.this.getActivity(), BlikPaymentActivity.class);
                            intent.putExtra("title", OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.przelew_na_telefon));
                            OneTimeTransferFragment.this.startActivity(intent);
                            return;
                        }
                        Dialog currentDialog = OneTimeTransferFragment.this.dialog;
                        if (currentDialog == null || !currentDialog.isShowing()) {
                            OneTimeTransferFragment.this.dialog = AppUtils.createAlertDialog(OneTimeTransferFragment.this.mainActivity.buildConfirmDialog(OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.mobile_auth_dialog_p2p), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.zamknij), OneTimeTransferFragment.this.getString(pl.alnedex.mobile2.R.string.aktywuj)));
                            OneTimeTransferFragment.this.mainActivity.showDialog(OneTimeTransferFragment.this.dialog);
                        }
                    }
                });
                return;
            default:
                return;
        }
    }

    /**
     * Shows a tile at half opacity that still takes taps; every tap shows the blik settings
     * message.
     */
    private void lockTile(View container, int imageId, int textId) {
        container.setVisibility(View.VISIBLE);
        container.findViewById(imageId).setAlpha(0.5f);
        container.findViewById(textId).setAlpha(0.5f);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                OneTimeTransferFragment.this.onBlikUnavailableClick(v);
            }
        });
    }

    /**
     * Shows a tile at half opacity and removes its click listener, so tapping does nothing.
     */
    private void disableTile(View container, int imageId, int textId) {
        container.setVisibility(View.VISIBLE);
        container.findViewById(imageId).setAlpha(0.5f);
        container.findViewById(textId).setAlpha(0.5f);
        container.setOnClickListener(null);
    }

    private void hideView(View container) {
        // GONE removes the tile from layout as well as from sight, so the remaining tiles close up
        // around it.
        container.setVisibility(View.GONE);
    }

    /**
     * Requests one runtime permission through the activity, so the result is delivered to the
     * activity's permission callback with the given request code.
     */
    private void requestPermission(String permissionFormat, int requestCode) {
        // The toast appears only when the system says a rationale should be shown, typically after
        // an earlier denial; the request is made in either case.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionFormat)) {
            Toast.makeText(getActivity(), getString(pl.alnedex.mobile2.R.string.zezwol_dla_poprawnego_dzialania), Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(getActivity(), new String[]{permissionFormat}, requestCode);
    }

    /**
     * Builds the settings prompt parameters on the first call and caches them, so the message of
     * that first call is the one kept.
     */
    private ConfirmDialogParams createSettingsDialog(final String message) {
        if (this.settingsDialogParams == null) {
            getString(pl.alnedex.mobile2.R.string.ok);
            this.settingsDialogParams = new ConfirmDialogParams(getActivity(), "", message, getString(pl.alnedex.mobile2.R.string.ustawienia), getString(pl.alnedex.mobile2.R.string.zamknij), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
                @Override
                public void onNegativeClick() {
                    // Dismisses whatever the shared dialog field holds, which showMessage has just
                    // set to the dialog built from these parameters.
                    OneTimeTransferFragment.this.dialog.dismiss();
                }

                @Override
                public void onPositiveClick() {
                    // The positive button opens BlikSettingsActivity; this callback does not
                    // dismiss the dialog itself.
                    Intent intent = new Intent(OneTimeTransferFragment.this.requireContext(), BlikSettingsActivity.class);
                    OneTimeTransferFragment.this.startActivity(intent);
                }

                @Override
                public void onDismiss() {
                }

                @Override
                public void onNeutralClick() {
                }
            });
        }
        return this.settingsDialogParams;
    }

    /**
     * Click target for locked tiles, routing every tap to showMessage with a fixed message.
     */
    private void onBlikUnavailableClick(View v) {
        showMessage("Usługa BLIK jest wyłączona. Aby ją włączyć przejdź do ustawień");
    }
}
