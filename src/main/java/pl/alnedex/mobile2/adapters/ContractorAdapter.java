/*
 * Lists Contractor2 entries in a RecyclerView, where a null entry in items stands for a loading
 * row with a progress bar. getItemViewType maps null to viewTypeLoading and anything else to
 * viewTypeContractor, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * attaches a click listener and dispatches to a bind method by holder class. The items list is
 * public and shared with the caller, so changes show once the adapter is notified.
 */
package pl.alnedex.mobile2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.UiHelpers;

public class ContractorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int viewTypeContractor = 0;
    private final int viewTypeLoading = 1;
    public final ItemClickListener listener;
    public ArrayList<Contractor2> items;
    private boolean showDetails = false;


    public ContractorAdapter(ItemClickListener listener, ArrayList<Contractor2> items) {
        this.listener = listener;
        this.items = items;
    }

    public ContractorAdapter(ItemClickListener listener, ArrayList<Contractor2> items, boolean showDetails) {
        this.listener = listener;
        this.items = items;
        this.showDetails = showDetails;
    }

    private class ContractorViewHolder extends RecyclerView.ViewHolder {
        public TextView description;
        public TextView account;
        public TextView details;

        /**
         * Finds the three text views once per holder, so binding does not search the layout again.
         */
        public ContractorViewHolder(@NonNull View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.contractorDescription);
            account = itemView.findViewById(R.id.contractorAccount);
            details = itemView.findViewById(R.id.contractorDetails);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }

    }

    private void bindContractor (ContractorViewHolder holder, final int position) {
        Contractor2 contractor = items.get(position);
        holder.description.setText(contractor.getDescription());
        // The description takes the accent color from ThemeColors on every bind.
        holder.description.setTextColor(ThemeColors.getInstance().getAccentColor());
        // The account number is shown as UiHelpers formats it.
        holder.account.setText(UiHelpers.COMPANION.formatAccountNumber(contractor.getAccountNumber()));
        // Joins city, street, postal code and country with single spaces in that order; a null
        // part appears as the word null.
        holder.details.setText(String.valueOf(contractor.getCity() + " " + contractor.getStreet() + " " + contractor.getPostalCode() + " " + contractor.getCountry()));
    }

    /**
     * Loading rows show only the progress bar from their layout, so nothing is bound.
     */
    private void bindLoading(LoadingViewHolder holder, final int position) {
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(final int position) {
        return (items.get(position) == null) ? viewTypeLoading : viewTypeContractor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == viewTypeContractor) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contractor_list_item, parent, false);
            return new ContractorViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Set for loading rows too; it reports the position captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.onItemClick(view, position);
            }
        });

        if (holder instanceof ContractorViewHolder) {
            bindContractor((ContractorViewHolder) holder, position);
        } else if (holder instanceof LoadingViewHolder) {
            bindLoading((LoadingViewHolder) holder, position);
        }
    }
}
