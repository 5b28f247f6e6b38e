/*
 * Shows MedicalRecord entries as deposit rows in a RecyclerView, with a placeholder layout for
 * view types other than 1. setDeposits replaces the shared list and rebinds, and onBindViewHolder
 * forwards the position to the holder's onValue. A deposit row shows a number, a trimmed name, a
 * date formatted by the record from getCreatedAt, and a balance colored for the theme resolved
 * from the current activity. The menu frame sends the record to onItemAction and is shown only
 * when App.component.app().getApiVersion() is at least 5. The row itself always reports its
 * position to onItemClick.
 */
package pl.alnedex.mobile2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;

/**
 * Adapter which binds dynamic collection of [Deposit] object to view on [Deposits] Screen.
 *
 * @param listener that is fired on action
 * @param context that the theme is associated with
 */
public class DepositAdapter extends RecyclerView.Adapter {
    private final ItemClickListener listener;
    private ArrayList<MedicalRecord> deposits;
    private Context context;


    public DepositAdapter(ItemClickListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 gets a deposit row; anything else gets the empty no-deposits placeholder.
        if (viewType == 1) {
            return new DepositViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.deposit_list_item, parent, false)
            );
        } else {
            return new NoDepositsViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.no_deposits_list_item, parent, false)
            );
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((IntegerCallback)holder).onValue(position);
    }

    @Override
    public int getItemViewType(final int position) {
        // Reads the view type from the record, so the list must already be set.
        return deposits.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        // No null check here: setDeposits must supply a list before the first layout.
        return deposits.size();
    }

    public void setDeposits(ArrayList<MedicalRecord> deposits) {
        this.deposits = deposits;
        // The list reference is replaced, so every row is rebound.
        notifyDataSetChanged();
    }

    class NoDepositsViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        NoDepositsViewHolder(View view) {
            super(view);
        }
        public void onValue(Integer position) {

        }
    }

    class DepositViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View rootView;

        DepositViewHolder(View view) {
            super(view);
            rootView = view;
        }

        /**
         * Binds the row at position; there is no bounds check, so position must be valid for
         * deposits.
         */
        public void onValue(final Integer position) {

            TextView accountNumber = rootView.findViewById(R.id.deposit_account_number_text_view);
            TextView desription = rootView.findViewById(R.id.deposit_name_text_view);
            final TextView interestEnd = rootView.findViewById(R.id.deposit_interest_end_text_view);
            FrameLayout depositMenu = rootView.findViewById(R.id.deposit_menu2);
            // Shown at first; the version check further down decides the final visibility.
            depositMenu.setVisibility(View.VISIBLE);

            final ImageView depositMenuImage = rootView.findViewById(R.id.deposit_menu_image);
            // The menu icon is tinted with the app's accent color on every bind.
            DrawableCompat.setTint(
                    depositMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor()
            );
            final MedicalRecord deposit = deposits.get(position);

            accountNumber.setText(deposit.getNumber());
            // Trims the name so that surrounding whitespace does not shift the text.
            desription.setText(deposit.getName().trim());

            // set balance
            // set amount text with regard to theme
            try {
                // With no current activity there is no theme to resolve, so the light-theme color
                // "#313131" is used.
                if (App.component.app().getActivity() != null) {
                    int style = App.component.clock().resolveThemeResId(App.component.app().getActivity());

                    try {
                        // LightTheme gets "#313131"; any other style gets "#ffffff".
                        if (style == R.style.LightTheme) {
                            App.component.clock().setAmountText(deposit.getBalance(),
                                    deposit.getCurrency(), "#313131", false, rootView, R.id.deposit_balance_text_view);
                        } else {
                            App.component.clock().setAmountText(deposit.getBalance(),
                                    deposit.getCurrency(), "#ffffff", false, rootView, R.id.deposit_balance_text_view);
                        }
                    } catch (Exception e) {
                        // A failure while writing the amount is only logged and leaves the balance
                        // view unchanged.
                        e.printStackTrace();
                    }
                } else {
                    App.component.clock().setAmountText(deposit.getBalance(),
                            deposit.getCurrency(), "#313131", false, rootView, R.id.deposit_balance_text_view);
                }
            } catch (Exception e) {
                // Any exception from the theme lookup or from the no-activity branch lands here,
                // and the amount is written with "#313131".
                App.component.clock().setAmountText(deposit.getBalance(),
                        deposit.getCurrency(), "#313131", false, rootView, R.id.deposit_balance_text_view);
            }

            // The record formats its creation date, and the result goes into the interest-end
            // view.
            interestEnd.setText(deposit.formatDate(deposit.getCreatedAt()));
            // the deposit menu is only offered from this access level on
            if (App.component.app().getApiVersion() >= 5) {
                depositMenu.setVisibility(View.VISIBLE);
                depositMenu.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        listener.onItemAction(deposit, "");
                    }
                });
            } else {
                // GONE hides the frame and removes its space from the layout; no click listener is
                // attached in this case.
                depositMenu.setVisibility(View.GONE);
            }
            // The row tap reports the position captured at bind time.
            rootView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                }
            });
        }
    }
}
