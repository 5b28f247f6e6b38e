/*
 * Lists Mail messages in a RecyclerView with one layout per row, binding through
 * IntegerCallback.onValue. getItemCount and the holder read the public mails list directly, so
 * callers that change it must notify the adapter themselves. Each row shows title, date and type,
 * switches between a reply marker and a no-reply marker, and passes the mail to the
 * ItemClickListener on tap.
 */
package pl.alnedex.mobile2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.model.Mail;
import pl.alnedex.mobile2.theme.ThemeColors;

public class MailAdapter extends RecyclerView.Adapter {

    /**
     * Public and mutable. Nothing in this class calls notify after it changes, so outside edits
     * need an explicit notify call to appear.
     */
    public ArrayList<Mail> mails = new ArrayList<>();

    private final ItemClickListener listener;

    public MailAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return mails.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(
            R.layout.mail_list_item,
            parent,
            false
        );

        return new MailHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback)holder).onValue(position);
    }

    class MailHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View itemView;

        MailHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
        }

        @Override
        public void onValue(final Integer position) {
            TextView mailTitle = itemView.findViewById(R.id.mail_title);
            TextView mailDate = itemView.findViewById(R.id.mail_date);
            TextView mailType = itemView.findViewById(R.id.mail_type);
            TextView mail_no_response = itemView.findViewById(R.id.mail_no_response);

            // Both markers take ThemeColors' accent color on each bind, before their visibility is
            // decided.
            mail_no_response.setTextColor(ThemeColors.getInstance().getAccentColor());

            TextView mail_response = itemView.findViewById(R.id.mail_response);

            mail_response.setTextColor(ThemeColors.getInstance().getAccentColor());

            final Mail mail = mails.get(position);

            mailTitle.setText(mail.getTitle());
            mailDate.setText(mail.getDate());
            mailType.setText(mail.getType());

            // the reply marker is shown only when both reply fields are filled
            if (mail.getResponse().trim().equalsIgnoreCase("") || mail.getResponseDate().trim().equalsIgnoreCase("")) {
                // A response or response date that is blank or whitespace only counts as missing.
                // Both getters must return non-null strings.
                mail_no_response.setVisibility(View.VISIBLE);
                mail_response.setVisibility(View.GONE);
            } else {
                mail_no_response.setVisibility(View.GONE);
                mail_response.setVisibility(View.VISIBLE);
            }

            // Only onItemBound is called, with the mail captured at bind; onItemClick is not used
            // by this adapter.
            itemView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemBound(mail);
                }
            });
        }
    }

}
