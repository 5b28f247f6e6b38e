/*
 * Displays deposit product types in a RecyclerView. An item whose count field is 1 gets a product
 * card, and any other item gets a placeholder row. The adapter keeps its own list, which setItems
 * refills and clearItems empties, each followed by a full refresh. Binding goes through
 * IntegerCallback.onValue. The product card casts the item to ProductDetails, builds a rate label
 * from the rate type and thresholds, dims products that carry a note, and on click reports both
 * the position and the product to the ItemClickListener.
 */
package pl.alnedex.mobile2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.theme.ThemeColors;

public class DepositTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ItemClickListener listener;

    /**
     * Owned list: setItems copies the entries into it, so adding to or removing from the caller's
     * list afterwards does not affect the adapter until setItems runs again.
     */
    private final ArrayList<BaseModel> items = new ArrayList<>();

    public void setItems(ArrayList<BaseModel> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }


    public DepositTypeAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem;
        RecyclerView.ViewHolder holder;

        // Any view type other than 1, including 0, inflates the placeholder layout.
        if (viewType != 1) {
            viewItem = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.no_deposit_types_list_item,
                parent,
                false
            );

            holder = new EmptyDepositHolder(viewItem);
        } else {
            viewItem = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.deposit_type_list_item,
                parent,
                false
            );

            holder = new DepositTypeHolder(viewItem);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback) holder).onValue(position);
    }

    @Override
    public int getItemViewType(int position) {
        // BaseModel's count field serves as the view type, matching onCreateViewHolder: 1 gives a
        // product card, and anything else gives the placeholder.
        return items.get(position).count;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class EmptyDepositHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        EmptyDepositHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onValue(Integer position) {
        }
    }

    private class DepositTypeHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View itemView;

        DepositTypeHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        @Override
        public void onValue(final Integer position) {
            // The cast requires every item with view type 1 to be a ProductDetails.
            final ProductDetails product = (ProductDetails) (items.get(position));
            String inactiveNote = product.getNote().trim();

            // Products with a non-blank note are drawn at 0.8 alpha, and the rest at full alpha.
            // Alpha is set on every bind because holders are reused.
            itemView.setAlpha(inactiveNote.equalsIgnoreCase("") ? 1 : 0.8f);

            TextView product_name = itemView.findViewById(R.id.deposit_type_item_name);
            TextView product_percent = itemView.findViewById(R.id.deposit_percent_item);
            TextView product_okres = itemView.findViewById(R.id.deposit_okres_item);
            TextView product_currency = itemView.findViewById(R.id.deposit_currency_item);

            product_name.setText(product.getName());
            product_name.setTextColor(ThemeColors.getInstance().getAccentColor());

            String percentText = "";

            // Rate type "Z" or "S", in any case, picks a string resource as the label prefix. Any
            // other code leaves the prefix empty.
            if (product.getRateType().equalsIgnoreCase("Z"))
                percentText = App.component.context().getString(R.string.zmienne);
            else if (product.getRateType().equalsIgnoreCase("S"))
                percentText = App.component.context().getString(R.string.stale);

            DecimalFormat df = new DecimalFormat("0.0000");

            // With more than one threshold, no single rate is shown. Threshold type "M" appends
            // one resource directly, and any other type appends another resource after a space.
            // With one threshold, that threshold's content is formatted as the rate. An empty list
            // makes get(0) throw.
            if (product.getThresholds().size() > 1) {
                percentText = product.getThresholdType().equalsIgnoreCase("M") ?
                        percentText + App.component.context().getString(R.string.zalezne_od_liczby) :
                        percentText + " " + App.component.context().getString(R.string.zalezne_od_kwoty);
            } else {
                // DecimalFormat("0.0000") always prints four fraction digits, using the default
                // locale's separator. The threshold content must parse with Double.valueOf.
                String value = String.valueOf(df.format(Double.valueOf(product.getThresholds().get(0).getContent())));

                // drop up to two trailing zeros of the four-digit fraction
                if (value.substring(value.length()-1).equalsIgnoreCase("0"))
                    value = value.substring(0, value.length()-1);
                // Example: content "3.5" formats as "3.5000", the first cut gives "3.500" and this
                // one gives "3.50", so at least two fraction digits remain. "2.125" becomes
                // "2.1250" and then "2.125", which this check leaves alone.
                if (value.substring(value.length()-1).equalsIgnoreCase("0"))
                    value = value.substring(0, value.length()-1);

                // The result reads like "<prefix> 3.50 %", keeping the leading space even when the
                // prefix is empty.
                percentText = percentText + " " + value;
                percentText = percentText + " %";
            }


            product_percent.setText(percentText);
            product_okres.setText(product.getPeriod());

            product_currency.setText(product.getCurrency());

            // The product is captured at bind. The click passes the view and position first, then
            // the product, to the same listener.
            itemView.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, position);
                    listener.onItemBound(product);
                }
            });
        }
    }
}
