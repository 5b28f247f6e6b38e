package pl.alnedex.mobile2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;

/**
 * Rows with view type 1 show a bill. Any other type shows the no-bills placeholder.
 */
public class BillListAdapter extends RecyclerView.Adapter {

    private final ItemClickListener listener;
    private ArrayList<MedicalRecord> bills = new ArrayList<>();
    private Context context;

    public BillListAdapter(ItemClickListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return bills.size();
    }


    @Override
    public int getItemViewType(int position) {
        // The view type comes from the record itself. See onCreateViewHolder for the mapping.
        return bills.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if(type == 1 ){
            return new BillViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_list_item, parent, false));
        }
        return new NoBillsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.no_bills_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback) holder).onValue(position);
    }

    public void setBills(ArrayList<MedicalRecord> bills) {
        // Keeps the caller's list reference. clearBills empties that same list object.
        this.bills = bills;
        notifyDataSetChanged();
    }

    public void clearBills() {
        bills.clear();
        notifyDataSetChanged();
    }

    class NoBillsViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        NoBillsViewHolder(View row) {
            super(row);
        }

        @Override
        public void onValue(final Integer pos) {

        }
    }

    class BillViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View row;

        BillViewHolder(View row) {
            super(row);
            this.row = row;
        }

        @Override
        public void onValue(final Integer pos) {
            TextView accountNumber = (TextView) row.findViewById(R.id.bill_account_number);
            TextView accountName = (TextView) row.findViewById(R.id.bill_account_name);
            ImageView billMenu2Image = (ImageView)row.findViewById(R.id.bill_menu2_image);
            // The tint is reapplied on every bind so the icon follows the current accent colour.
            DrawableCompat.setTint(billMenu2Image.getDrawable(), ThemeColors.getInstance().getAccentColor());

            Button szybkaPozyczkaButton = (Button)row.findViewById(R.id.szybkaPozyczkaButton);
            ImageView szybkaPozyczkaImage= (ImageView)row.findViewById(R.id.szybkaPozyczkaImage);
            DrawableCompat.setTint(szybkaPozyczkaImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

            final MedicalRecord bill = bills.get(pos);

            accountNumber.setText(bill.getNumber());
            accountName.setText(bill.getName());

            // Amount colour: dark on the light theme, white on any other. With no context, or when
            // the outer block throws, dark #313131 is used.
            try {
                if(App.component.context() != null ) {
                    int themeId = App.component.clock().resolveThemeResId(App.component.context());
                    try{
                        if(themeId == R.style.LightTheme){
                            App.component.clock().setAmountText(bill.getAvailableAmount(), bill.getCurrency(), "#313131", false, row, R.id.bill_available_money);
                        }else{
                            App.component.clock().setAmountText(bill.getAvailableAmount(), bill.getCurrency(), "#ffffff", false, row, R.id.bill_available_money);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }else {
                    App.component.clock().setAmountText(bill.getAvailableAmount(), bill.getCurrency(), "#313131", false, row, R.id.bill_available_money);
                }
            } catch (Exception ex) {
                App.component.clock().setAmountText(bill.getAvailableAmount(), bill.getCurrency(), "#313131", false, row, R.id.bill_available_money);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured at bind time, not the adapter's current
                    // position.
                    listener.onItemClick(v, pos);
                }
            });
            FrameLayout menu2 = (FrameLayout) row.findViewById(R.id.bill_menu2);

            // Shown first. The access-level check below may hide it again.
            menu2.setVisibility(View.VISIBLE);

            // The loan shortcut needs access level 6 or more. Below that neither branch runs, so
            // these two views keep their current visibility.
            if(App.component.app().getApiVersion() >= 6) {
                // Every condition must hold: PLN currency (any case), account not closed, loan
                // eligible, customer not restricted, no active loan, quick loan enabled.
                if(bill.getCurrency().equalsIgnoreCase("PLN") &&
                        !bill.isClosed() && bill.isLoanEligible() &&
                        !App.component.app().findActiveItem().isRestricted() &&
                        !bill.hasActiveLoan() && bill.isQuickLoanEnabled()){

                    szybkaPozyczkaButton.setTextColor(ThemeColors.getInstance().getAccentColor());
                    szybkaPozyczkaButton.setVisibility(View.VISIBLE);
                    szybkaPozyczkaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button and the image send the same "pozyczka" action.
                            listener.onItemAction(bill, "pozyczka");
                        }
                    });
                    szybkaPozyczkaImage.setVisibility(View.VISIBLE);
                    szybkaPozyczkaImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemAction(bill, "pozyczka");
                        }
                    });
                }else {
                    szybkaPozyczkaImage.setVisibility(View.GONE);
                    szybkaPozyczkaButton.setVisibility(View.GONE);
                }
            }

            // The row menu needs access level 5 or more. It sends the action with an empty string.
            if(App.component.app().getApiVersion() >= 5){
                menu2.setVisibility(View.VISIBLE);
                menu2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemAction(bill, "");
                    }
                });
            }else {
                menu2.setVisibility(View.GONE);
            }
        }
    }
}
