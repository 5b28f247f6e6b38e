/*
 * Lists MenuSection groups in a RecyclerView, where a null entry becomes a progress-bar loading
 * row. getItemViewType picks the type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder sets a click listener and dispatches by holder class. A group row shows its
 * title with only the first letter upper-cased under the Polish locale.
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
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.model.MenuSection;

public class ContractorGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int viewTypeGroup = 0;
    private final int viewTypeLoading = 1;
    public final ItemClickListener listener;
    public ArrayList<MenuSection> items;


    public ContractorGroupAdapter(ItemClickListener listener, ArrayList<MenuSection> items) {
        this.listener = listener;
        this.items = items;
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView description;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            // Finds the title view once per holder.
            description = itemView.findViewById(R.id.contractorGroupDescription);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }

    }

    private void bindGroup (ContractorGroupAdapter.GroupViewHolder holder, final int position) {
        MenuSection contractorGroup = items.get(position);

        try {
            // Upper-cases the first character and lower-cases the rest under the Polish locale, so
            // "DOSTAWCY" becomes "Dostawcy".
            holder.description.setText(String.valueOf(contractorGroup.getTitle().substring(0, 1).toUpperCase(new Locale("pl", "PL")) + contractorGroup.getTitle().substring(1).toLowerCase(new Locale("pl", "PL"))));
        } catch (Exception e) {
            holder.description.setText(contractorGroup.getTitle());
        }

    }

    /**
     * Nothing to bind: the loading layout holds only the progress bar.
     */
    private void bindLoading(ContractorGroupAdapter.LoadingViewHolder holder, final int position) {
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(final int position) {
        // A null entry marks a loading placeholder.
        return (items.get(position) == null) ? viewTypeLoading : viewTypeGroup;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == viewTypeGroup) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contractor_group_list_item, parent, false);
            return new ContractorGroupAdapter.GroupViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new ContractorGroupAdapter.LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Re-set on each bind so that recycled rows report their current position, loading rows
        // included.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.onItemClick(view, position);
            }
        });

        // Dispatches by holder class; a loading holder gets only the click listener set above.
        if (holder instanceof ContractorGroupAdapter.GroupViewHolder) {
            bindGroup((ContractorGroupAdapter.GroupViewHolder) holder, position);
        } else if (holder instanceof ContractorGroupAdapter.LoadingViewHolder) {
            bindLoading((ContractorGroupAdapter.LoadingViewHolder) holder, position);
        }
    }
}
