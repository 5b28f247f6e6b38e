/*
 * Binds MedicalRecord entries to bill rows in a RecyclerView, each showing a number, a name and a
 * colored balance. setBills swaps the shared list and asks for a full rebind. onBindViewHolder
 * then hands the position to the holder's onValue, which reads from that same list. The balance
 * color follows the theme picked from the dark-mode setting, and negative amounts are drawn in
 * red.
 */
package pl.alnedex.mobile2.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;

/**
 * Adapter which binds dynamic collection of [Bill] object to view on [Bills] Screen.
 *
 * @param listener that is fired on action
 * @param context that the theme is associated with
 */
public class BillAdapter extends RecyclerView.Adapter {
    private final ItemClickListener listener;
    private ArrayList<MedicalRecord> bills;
    /**
     * Used to read theme attributes; when it is null the balance is written with fixed black text.
     */
    private Context context;

    public BillAdapter(ItemClickListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both view types produce a BillViewHolder on bill_list_item, so the cast to
        // IntegerCallback in onBindViewHolder holds for every row.
        if (viewType == 1) {
            return new BillViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.bill_list_item, parent, false)
            );
        } else {
            return new BillViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.bill_list_item, parent, false)
            );
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((IntegerCallback)holder).onValue(position);
    }

    @Override
    public int getItemCount() {
        // Reads the list without a null check, so setBills must supply a list before the first
        // layout.
        return bills.size();
    }

    @Override
    public int getItemViewType(int position) {
        return bills.get(position).getViewType();
    }

    public void setBills(ArrayList<MedicalRecord> bills) {
        this.bills = bills;
        // The whole list reference is replaced, so every row is rebound.
        notifyDataSetChanged();
    }

    class BillViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View rootView;

        BillViewHolder(View view) {
            super(view);
            this.rootView = view;
        }

        /**
         * Looks up the row's views on every bind and fills them from the bills entry at position.
         */
        public void onValue(final Integer position) {
            TextView accountNumber = rootView.findViewById(R.id.bill_account_number);
            TextView desription = rootView.findViewById(R.id.bill_account_name);

            MedicalRecord bill = bills.get(position);
            accountNumber.setText(bill.getNumber());
            desription.setText(bill.getName());

            // set balance
            if (context != null) {
                // set amount text with regard to theme
                String darkModeSetting = App.component.clock().getDarkModeSetting();
                String positiveColor;
                int style = 0;

                // Dark mode is on when the setting is "true", or when the setting is empty and the
                // system reports dark mode for this context.
                boolean darkMode = ((darkModeSetting.equals("") || darkModeSetting.equals("")) && App.component.clock().isSystemDarkMode(context))
                        || darkModeSetting.equals("true");

                style = darkMode ? R.style.DarkTheme : R.style.LightTheme;

                // Reads the text2pom attribute of the chosen style as a string color; the
                // TypedArray is recycled once the value is copied out.
                int[] textSize = new int[]{R.attr.text2pom};
                TypedArray a = context.getTheme().obtainStyledAttributes(style, textSize);
                positiveColor = a.getString(0);
                a.recycle();

                // A leading minus marks a negative amount, drawn in red: Color.RED is 0xFFFF0000,
                // the mask keeps 0xFF0000, and "#%06X" turns that into "#FF0000".
                if (bill.getAmount().startsWith("-")) {
                    App.component.clock().setAmountText(bill.getAmount(), bill.getCurrency(), String.format("#%06X", (0xFF0000 & Color.RED)), false, rootView, R.id.bill_available_money);
                } else {
                    App.component.clock().setAmountText(bill.getAmount(), bill.getCurrency(), positiveColor, false, rootView, R.id.bill_available_money);
                }
            } else {
                // Without a context both signs get "#000000"; only the boolean passed to
                // setAmountText differs, false for negative amounts and true otherwise.
                if (bill.getAmount().startsWith("-")) {
                    App.component.clock().setAmountText(bill.getAmount(), bill.getCurrency(), "#000000", false, rootView, R.id.bill_available_money);
                } else {
                    App.component.clock().setAmountText(bill.getAmount(), bill.getCurrency(), "#000000", true, rootView, R.id.bill_available_money);
                }
            }

            // Re-set on each bind so that a recycled row reports its current position.
            rootView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.onItemClick(view, position);
                }
            });
        }

    }
}
