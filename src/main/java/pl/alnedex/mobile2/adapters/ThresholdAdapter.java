/*
 * Lists interest thresholds, given as Note items, with a range label and a rate for each row.
 * setData stores the list with a unit label and a period code but does not notify, so the caller
 * must refresh the adapter afterwards. For period code "M", each row is labelled by month.
 * Otherwise, each row runs from its own title to one cent below the next row's title, and the last
 * row has only a lower bound.
 */
package pl.alnedex.mobile2.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Note;

public class ThresholdAdapter extends RecyclerView.Adapter {

    private ArrayList<Note> items;
    private String unitLabel;
    private String periodCode;

    /**
     * Must run before any bind, because onValue calls trim on periodCode.
     */
    public void setData(ArrayList<Note> data, String unitLabel, String periodCode) {
        items = data;
        this.unitLabel = unitLabel;
        this.periodCode = periodCode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.lista_progow_list_item, parent, false);
        return new ThresholdHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback)holder).onValue(position);
    }

    @Override
    public int getItemCount() {
        int result = 0;

        if (items != null)
            result = items.size();
        return result;
    }

    class ThresholdHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View itemView;

        ThresholdHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
        }


        @Override
        public void onValue(Integer position) {
            final Note note = items.get(position);
            String rangeText = null;
            final DecimalFormat df = new DecimalFormat("0.0000");
            // The "M" check ignores case and surrounding whitespace.
            boolean m = periodCode.trim().equalsIgnoreCase("M");

            if (m) {
                // Shows the title plus one: title "0" gives "1. miesiąc" and "2" gives "3.
                // miesiąc". A non-integer title throws NumberFormatException.
                rangeText = String.valueOf(Integer.valueOf(note.getTitle()) + 1) + ". miesiąc";
            } else if (position == 0 && items.size() > 1) {
                rangeText = "do " + App.component.clock().formatAmount(
                    String.valueOf(Double.valueOf(items.get(1).getTitle()) - 0.01)) + " " + unitLabel;
            } else if (position > 0 && position < (items.size() - 1)) {
                rangeText = "od " + App.component.clock().formatAmount(items.get(position).getTitle()) + " "
                    + unitLabel + "\n" + "do " + App.component.clock()
                    .formatAmount(String.valueOf(Double.valueOf(items.get(position + 1).getTitle()) - 0.01)) + " " + unitLabel;
            } else if (position == (items.size() - 1)) {
                rangeText = "od " + App.component.clock().formatAmount(items.get(items.size() - 1).getTitle()) + " "
                    + unitLabel;
            }

            String value = String.valueOf(df.format(Double.valueOf(note.getContent())));

            // drop up to two trailing zeros of the four-digit fraction
            if (value.substring(value.length()-1).equalsIgnoreCase("0"))
                value = value.substring(0, value.length()-1);
            // Example: content "4.25" formats as "4.2500", then "4.250", then "4.25", and finally
            // becomes " 4.25 %".
            if (value.substring(value.length()-1).equalsIgnoreCase("0"))
                value = value.substring(0, value.length()-1);

            value = " " + value + " %";

            TextView range = itemView.findViewById(R.id.open_deposit_prog_lokaty_kwota);
            TextView percent = itemView.findViewById(R.id.open_deposit_prog_lokaty_procent);

            range.setText(rangeText);
            percent.setText(value);
            // Bold is applied on every bind, so recycled rows always show a bold rate.
            percent.setTypeface(null, Typeface.BOLD);
        }

    }

}
