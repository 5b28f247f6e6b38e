/*
 * Shows customer profiles from a list handed in at construction and highlights the selected ones.
 * Binding goes through IntegerCallback.onValue, which styles the row from Customer.isSelected and
 * fills in the number and description. A tap reports the position to the ItemClickListener, clears
 * the blocked flag on each customer of the session's current order, sets it on the tapped profile,
 * and rebinds all rows.
 */
package pl.alnedex.mobile2.adapters;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.view.OvalBackgroundHolder;

public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The same list object as the caller's. The click handler changes flags on its entries in
     * place.
     */
    private final ArrayList<Customer> profiles;
    private final ItemClickListener listener;

    public ProfileAdapter(ArrayList<Customer> profiles, ItemClickListener listener) {
        this.profiles = profiles;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(
            R.layout.user_profile_list_item,
            parent,
            false
        );

        return new ProfileHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback)holder).onValue(position);
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    private class ProfileHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View itemView;
        private final Drawable background = new OvalBackgroundHolder().getBackgroundDrawable();

        ProfileHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public void onValue(final Integer position) {

            TextView profil_nazwa = itemView.findViewById(R.id.profil_nazwa);
            TextView profil_opis = itemView.findViewById(R.id.profil_opis);
            ConstraintLayout item = itemView.findViewById(R.id.profil_item_cl);

            Customer cust = profiles.get(position);
            // mutate() stops the stroke changes below from spreading to other views built from the
            // same drawable resource. The casts require the layout background to be a
            // GradientDrawable.
            item.getBackground().mutate();
            // Selected rows get a 3-pixel accent stroke and activated text views, and others get a
            // zero-width stroke. Both branches set everything explicitly because holders are
            // recycled.
            if (cust.isSelected()) {
                profil_nazwa.setActivated(true);
                profil_opis.setActivated(true);
                ((GradientDrawable)item.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
            } else {
                profil_nazwa.setActivated(false);
                profil_opis.setActivated(false);
                ((GradientDrawable)item.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());
            }

            profil_nazwa.setText(cust.getNumber());

            // An empty description hides the second line, but a whitespace-only one is still
            // shown. getDescription must not return null.
            if(!cust.getDescription().isEmpty()) {
                profil_opis.setText(cust.getDescription());
                profil_opis.setVisibility(View.VISIBLE);
            } else {
                profil_opis.setVisibility(View.GONE);
            }

            itemView.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onItemClick(view, position);

                            // The reset runs before the set, so the tapped profile ends up blocked
                            // even when it is also one of the order's customers.
                            for(Customer i : App.component.session().getCurrentOrder().getCustomers()) {
                                i.setBlocked(false);
                            }

                            profiles.get(position).setBlocked(true);
                            // A full refresh rebinds every row after the flags change.
                            notifyDataSetChanged();
                        }
                    }
            );
        }
    }

}
