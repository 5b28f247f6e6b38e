/*
 * Lists Contractor2 entries with their group names in a RecyclerView, where a null entry is a
 * loading row. getItemViewType maps null to viewTypeLoading, and onCreateViewHolder inflates
 * item_loading for it and contractor_us_list_item otherwise. A tap hands the item object itself to
 * listener.onItemBound instead of a position. A row shows the description in the accent color, the
 * formatted account number, the address and the group.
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

public class ContractorUsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int viewTypeContractor = 0;
    private final int viewTypeLoading = 1;
    public final ItemClickListener listener;
    public ArrayList<Contractor2> items;
    private boolean showDetails = false;


    public ContractorUsAdapter(ItemClickListener listener, ArrayList<Contractor2> items) {
        this.listener = listener;
        this.items = items;
    }


    /**
     * Holds the four text views of a row, found once when the holder is created.
     */
    private class ContractorUsViewHolder extends RecyclerView.ViewHolder {
        public TextView description;
        public TextView account;
        public TextView details;
        public TextView group;

        public ContractorUsViewHolder(@NonNull View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.contractorDescription);
            account = itemView.findViewById(R.id.contractorAccount);
            details = itemView.findViewById(R.id.contractorDetails);
            group = itemView.findViewById(R.id.contractorGroup);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }

    }

    private void bindContractorUs (ContractorUsViewHolder holder, final int position) {
        Contractor2 contractor = items.get(position);
        holder.description.setText(contractor.getDescription());
        // The description is colored with the accent color from ThemeColors on every bind.
        holder.description.setTextColor(ThemeColors.getInstance().getAccentColor());
        holder.account.setText(UiHelpers.COMPANION.formatAccountNumber(contractor.getAccountNumber()));
        // City, street, postal code and country, separated by single spaces; a null part prints as
        // null.
        holder.details.setText(String.valueOf(contractor.getCity() + " " + contractor.getStreet() + " " + contractor.getPostalCode() + " " + contractor.getCountry()));
        // Shows the contractor's group name in its own text view.
        holder.group.setText(contractor.getGroupName());
    }

    /**
     * Nothing to bind for loading rows.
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
        // Null entries are loading placeholders.
        return (items.get(position) == null) ? viewTypeLoading : viewTypeContractor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == viewTypeContractor) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contractor_us_list_item, parent, false);
            return new ContractorUsViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Fetches the entry at the bind-time position when tapped, so a loading row passes
                // null.
                listener.onItemBound(items.get(position));
            }
        });

        if (holder instanceof ContractorUsViewHolder) {
            bindContractorUs((ContractorUsViewHolder) holder, position);
        } else if (holder instanceof LoadingViewHolder) {
            bindLoading((LoadingViewHolder) holder, position);
        }
    }
}
