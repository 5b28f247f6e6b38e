/*
 * Lists TaxContractor entries in a RecyclerView, where a null entry becomes a loading row with a
 * progress bar. getItemViewType picks the row kind from the entry, and onCreateViewHolder inflates
 * the matching layout. onBindViewHolder attaches a click listener to every row, then fills
 * contractor rows through bindTaxItem. The public taxItems list is the caller's list, read
 * directly on each call.
 */
package pl.alnedex.mobile2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyTextView;

public class TaxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns only these two values. onCreateViewHolder treats anything other than
     * TYPE_ITEM as a loading row.
     */
    private final int TYPE_ITEM = 0;
    private final int TYPE_LOADING = 1;

    /**
     * Held by reference and may be null, which getItemCount reports as zero rows.
     */
    public ArrayList<TaxContractor> taxItems;

    public final ItemClickListener listener;

    public TaxAdapter(ItemClickListener listener, ArrayList<TaxContractor> items){
        this.listener = listener;
        this.taxItems = items;
    }

    /**
     * Looks up its four views once at creation, so binding only sets text and visibility.
     */
    private class TaxHolder extends RecyclerView.ViewHolder {

        public TextView nameView1;
        public TextView nameView2;
        public TextView accountView;
        public MyTextView addressView;

        public TaxHolder(View v){
            super(v);
            addressView = v.findViewById(R.id.taxAdres);
            nameView1 = v.findViewById(R.id.taxName1);
            nameView2 = v.findViewById(R.id.taxName2);
            accountView = v.findViewById(R.id.taxAccount);
        }

    }

    private class LoadingHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingHolder(View view){
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tax_list_item, parent, false);
            holder = new TaxHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            holder = new LoadingHolder(v);
        }

        return holder;
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Loading rows receive the listener too, so tapping the progress row also reports its
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });

        if (holder instanceof TaxHolder) {
            bindTaxItem((TaxHolder) holder, position);
        } else if (holder instanceof LoadingHolder) {
            bindLoadingItem((LoadingHolder) holder, position);
        }

    }

    private void bindTaxItem(TaxHolder holder, int position){

        TaxContractor taxItem = taxItems.get(position);

        holder.addressView.setText(taxItem.getAddress());
        // The account number passes through UiHelpers.COMPANION.formatAccountNumber before it is
        // shown.
        holder.accountView.setText(UiHelpers.COMPANION.formatAccountNumber(taxItem.getAccountNumber()));

        holder.nameView1.setText(taxItem.getName1());

        // A blank second name is hidden. Otherwise visibility is reset to VISIBLE, because a
        // recycled holder may have hidden it.
        if (taxItem.getName2().trim().equalsIgnoreCase(""))
            holder.nameView2.setVisibility(View.GONE);
        else {
            holder.nameView2.setVisibility(View.VISIBLE);
            holder.nameView2.setText(taxItem.getName2());
        }
    }

    private void bindLoadingItem(LoadingHolder holder, int position){

    }

    // a null entry stands for the loading row
    @Override
    public int getItemViewType(int position) {
        // Works with getItemCount: a list ending in null shows a trailing progress row.
        return taxItems.get(position) == null ? TYPE_LOADING : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return taxItems == null ? 0 : taxItems.size();
    }
}
