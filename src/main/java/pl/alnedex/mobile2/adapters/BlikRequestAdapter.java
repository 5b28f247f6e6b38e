package pl.alnedex.mobile2.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.model.BlikRequest;
import pl.alnedex.mobile2.theme.ThemeColors;

public class BlikRequestAdapter extends RecyclerView.Adapter {

    /**
     * Public and used as it stands, so callers fill or replace it directly.
     */
    public ArrayList<BlikRequest> requests = new ArrayList();
    private final ItemClickListener listener;

    public BlikRequestAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new BlikRequestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.blik_request_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback) holder).onValue(position);
    }

    class BlikRequestViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View row;

        BlikRequestViewHolder(View row) {
            super(row);
            this.row = row;
        }

        @Override
        public void onValue(final Integer pos) {
            TextView requestName = (TextView) row.findViewById(R.id.blik_request_name);
            TextView requestTitle = (TextView) row.findViewById(R.id.blik_request_title);
            TextView requestDate = (TextView) row.findViewById(R.id.blik_request_date);
            TextView requestAmount = (TextView) row.findViewById(R.id.blik_request_amount);
            TextView requestOpis = (TextView) row.findViewById(R.id.blik_request_opis);
            final BlikRequest request = requests.get(pos);
            requestName.setText(request.getRecipientName());
            requestTitle.setText(request.getTitle());
            try {
                // The incoming date has millisecond precision. It is shown without seconds and
                // milliseconds.
                SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Date formatapiDate = apiFormat.parse(request.getCreateDate());
                SimpleDateFormat desiredFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                requestDate.setText(row.getContext().getString(R.string.wykonano) + desiredFormat.format(formatapiDate));

            } catch (Exception ex) {
                requestDate.setText(row.getContext().getString(R.string.wykonano) + request.getCreateDate());
            }
            // The amount is always labelled PLN, whatever the request holds.
            requestAmount.setText(request.getAmount()+" PLN");
            // Only status "0" gets the accent colour on the description.
            if(request.getStatus().equalsIgnoreCase("0")){
                requestOpis.setTextColor(ThemeColors.getInstance().getAccentColor());
            }
            requestOpis.setText(request.getDescription());
            // Unread requests are shown in bold in every text field.
            if(!request.isRead()){
                requestName.setTypeface(null, Typeface.BOLD);
                requestTitle.setTypeface(null, Typeface.BOLD);
                requestDate.setTypeface(null, Typeface.BOLD);
                requestAmount.setTypeface(null, Typeface.BOLD);
                requestOpis.setTypeface(null, Typeface.BOLD);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the whole request to the listener, not its position.
                    listener.onItemBound(request);
                }
            });
        }
    }
}
