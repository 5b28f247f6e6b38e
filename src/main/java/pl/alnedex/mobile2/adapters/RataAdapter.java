/*
 * Lists Contact records as rows with an amount, a currency, a line of text and a delete button,
 * and alternates the row backgrounds by position. setItems hands in the list, and onBindViewHolder
 * forwards the position to RataViewHolder.onValue, which reads the Contact from the shared list.
 * The amount is the sum of two text fields parsed as numbers, coloured from the theme or red when
 * negative. Clicks on the row or on the delete button pass the Contact then at that position to
 * the ObjectCallback.
 */
package pl.alnedex.mobile2.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ObjectCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Contact;

public class RataAdapter extends RecyclerView.Adapter {
    /**
     * Null until setItems is called; getItemCount treats null as empty.
     */
    private ArrayList<Contact> items;
    private ObjectCallback listener;
    /**
     * When null, rows skip the theme lookup and use black text with light-theme striping.
     */
    private Context context;

    public RataAdapter(ObjectCallback listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RataViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rata_list_item, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback) holder).onValue(position);
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show after the
     * next notify.
     */
    public void setItems(ArrayList<Contact> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    class RataViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        private final View itemView;

        RataViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        @Override
        public void onValue(Integer position) {
            final Contact item = items.get(position);
            TextView data = itemView.findViewById(R.id.rata_data);
            FrameLayout deleteButton = itemView.findViewById(R.id.rata_menu);
            deleteButton.setVisibility(View.VISIBLE);
            int theme;
            // Both name fields must hold numbers: commas become dots and all whitespace is removed
            // before parsing, and the sum is printed with two decimals in the default locale. For
            // example "1 200,50" and "99,5" give 1200.5 + 99.5, shown as "1300.00". Text that is
            // still not a number makes Double.valueOf throw.
            String kwota = String.format("%.2f", Double.valueOf(item.getLastName().replace(",", ".").replaceAll("\\s","")) + Double.valueOf(item.getFirstName().replace(",", ".").replaceAll("\\s","")));
            String color = "#000000";

            if (context != null) {
                String darkMode = App.component.clock().getDarkModeSetting();
                // The theme is dark when the setting is empty and the system is dark, or when the
                // setting is "true"; the result also picks the stripe colours below.
                if (darkMode.equals("") && App.component.clock().isSystemDarkMode(context) || darkMode.equals("true")) {
                    theme = R.style.DarkTheme;
                } else {
                    theme = R.style.LightTheme;
                }
                TypedArray typedArray = context.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
                color = typedArray.getString(0);
                typedArray.recycle();

                // The sign is read from the formatted text; red is Color.RED masked to "#FF0000".
                // With a context the fourth setAmountText argument is always false.
                if (kwota.startsWith("-")) {
                    // Negative amounts are shown in red
                    color = String.format("#%06X", (0xFFFFFF & Color.RED));
                    App.component.clock().setAmountText(kwota, item.getPhone(), color, false, itemView,R.id.rata_kwota);
                } else {
                    App.component.clock().setAmountText(kwota, item.getPhone(), color, false, itemView,R.id.rata_kwota);
                }
            } else {
                // Without a context the colour stays black, and the fourth setAmountText argument
                // is true only for amounts that are not negative.
                theme = R.style.LightTheme;
                if (kwota.startsWith("-")) {
                    App.component.clock().setAmountText(kwota, item.getPhone(), color, false, itemView,R.id.rata_kwota);
                } else {
                    App.component.clock().setAmountText(kwota, item.getPhone(), color, true, itemView,R.id.rata_kwota);
                }
            }

            data.setText(item.getEmail());
            // Rows alternate by position parity: position 3 gets "#F3F5F8" in the light theme and
            // "#313131" in the dark one.
            if (theme == R.style.LightTheme) {
                if ((position % 2) == 0) {
                    itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                } else {
                    itemView.setBackgroundColor(Color.parseColor("#F3F5F8"));
                }
            } else {
                if ((position % 2) == 0) {
                    itemView.setBackgroundColor(Color.parseColor("#3c3c3c"));
                } else {
                    itemView.setBackgroundColor(Color.parseColor("#313131"));
                }
            }
            // Both handlers read items when clicked, so they get the Contact at the bound position
            // at that moment; listener must not be null here.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdd(items.get(position));
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRemoveItem(items.get(position));
                }
            });
        }
    }
}
