package pl.alnedex.mobile2.adapters;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.theme.ThemeColors;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ItemClickListener listener;

    public UserListAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared user store. The position later passed to onValue
        // indexes that same list.
        return App.component.session().getOrders().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false));
    }

    /**
     * Every holder this adapter creates implements IntegerCallback, so the cast holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback) holder).onValue(position);
    }

    class UserViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View row;

        UserViewHolder(View row) {
            super(row);
            this.row = row;
        }

        @Override
        public void onValue(final Integer pos) {
            TextView name = (TextView) row.findViewById(R.id.usernameTextView);
            TextView company = (TextView) row.findViewById(R.id.bankNameTextView);
            CardView card = (CardView) row.findViewById(R.id.itemCard);
            ConstraintLayout layout  = (ConstraintLayout) row.findViewById(R.id.user_item_cl);
            // Assumes every store entry is an Order.
            final Order order = (Order) App.component.session().getOrders().get(pos);
            company.setText(order.getBankInfo().getName()+" "+order.getBankInfo().getSecondaryName()+" "+order.getBankInfo().getCity());
            name.setText(order.getCredentials().getLabel());
            layout.getBackground().mutate();
            // Both branches set the activated state and the stroke, because recycled rows keep
            // whatever the previous item left. Stroke width 0 hides the accent border.
            if(order.isSelected()){
                name.setActivated(true);
                company.setActivated(true);
                ((GradientDrawable)layout.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
            }else{
                name.setActivated(false);
                company.setActivated(false);
                ((GradientDrawable)layout.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());
            }
            // A new listener is set on each bind and captures this bind's order, so a recycled row
            // reports its current item.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemBound(order);
                }
            });
        }
    }
}
