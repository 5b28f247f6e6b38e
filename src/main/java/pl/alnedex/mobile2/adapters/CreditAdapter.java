/*
 * Shows MedicalRecord entries as credit rows in a RecyclerView, with a placeholder layout for any
 * record whose view type is not 1. setCredits replaces the shared list and rebinds everything, and
 * each bind passes the position to the holder's onValue. A credit row shows a number, a name and a
 * balance whose color follows the theme resolved from the current activity. Tapping the menu frame
 * sends the record to onItemAction, and tapping the row sends its position to onItemClick.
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
 * Adapter which binds dynamic collection of [Credit] object to view on [Credits] Screen.
 *
 * @param listener that is fired on action
 * @param context that the theme is associated with
 */
public class CreditAdapter extends RecyclerView.Adapter {
    private final ItemClickListener listener;
    private ArrayList<MedicalRecord> credits;
    private Context context;

    public CreditAdapter(ItemClickListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 gets a credit row; any other value gets the no-credits placeholder, whose
        // onValue does nothing.
        if (viewType == 1) {
            return new CreditViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.credit_list_item, parent, false)
            );
        } else {
            return new NoCreditsViewHolder(
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.no_credits_list_item, parent, false)
            );
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((IntegerCallback)holder).onValue(position);
    }

    @Override
    public int getItemCount() {
        // Read without a null check, so setCredits has to supply a list before the first layout.
        return credits.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // The record's own view type drives the choice in onCreateViewHolder.
        return credits.get(position).getViewType();
    }

    public void setCredits(ArrayList<MedicalRecord> credits) {
        // The list reference is replaced, so every row is rebound.
        this.credits = credits;
        notifyDataSetChanged();
    }

    class NoCreditsViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        NoCreditsViewHolder(View view) {
            super(view);
        }
        public void onValue(Integer position) {

        }
    }

    class CreditViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private View rootView;

        CreditViewHolder(View view) {
            super(view);
            this.rootView = view;
        }

        public void onValue(final Integer position) {

            final TextView accNumber = rootView.findViewById(R.id.credit_item_account_number_text_view);
            final TextView creditName = rootView.findViewById(R.id.credit_item_credit_name_text_view);
            FrameLayout cardMenu = rootView.findViewById(R.id.credit_menu);
            final ImageView cardMenuImage2 = rootView.findViewById(R.id.credit_menu_image2);
            // The menu icon is tinted with the accent color before the bounds check, so it is
            // tinted even when no record is bound.
            DrawableCompat.setTint(cardMenuImage2.getDrawable(), ThemeColors.getInstance().getAccentColor());
            // Guards against a position past the end of the list; such a row keeps its previous
            // texts and listeners.
            if (credits.size() > position) {
                final MedicalRecord credit = credits.get(position);

                accNumber.setText(credit.getNumber());
                creditName.setText(credit.getName());

                // set amount text with regard to theme
                try {
                    // With no current activity the theme cannot be resolved, so the light-theme
                    // text color "#313131" is used.
                    if (App.component.app().getActivity() != null) {
                        int style = App.component.clock().resolveThemeResId(App.component.app().getActivity());

                        try {
                            // Only the LightTheme style gets dark text "#313131"; every other
                            // resolved style gets white "#ffffff".
                            if (style == R.style.LightTheme) {
                                App.component.clock().setAmountText(credit.getBalance(),
                                        credit.getCurrency(), "#313131", false, rootView, R.id.credit_item_balance_text_view);
                            } else {
                                App.component.clock().setAmountText(credit.getBalance(),
                                        credit.getCurrency(), "#ffffff", false, rootView, R.id.credit_item_balance_text_view);
                            }
                        } catch (Exception e) {
                            // An error while writing the amount is only logged, and the balance
                            // view is then left as it was.
                            e.printStackTrace();
                        }
                    } else {
                        App.component.clock().setAmountText(credit.getBalance(),
                                credit.getCurrency(), "#313131", false, rootView, R.id.credit_item_balance_text_view);
                    }
                } catch (Exception e) {
                    // Any exception from the activity or theme lookup, or from the no-activity
                    // branch, ends here, and the amount is written again with "#313131".
                    App.component.clock().setAmountText(credit.getBalance(),
                            credit.getCurrency(), "#313131", false, rootView, R.id.credit_item_balance_text_view);
                }

                // The menu passes the whole record to onItemAction with an empty action string.
                cardMenu.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        listener.onItemAction(credit, "");
                    }
                });

                // The row tap reports the position captured when this row was bound.
                rootView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        listener.onItemClick(view, position);

                    }
                });
            }
        }
    }
}
