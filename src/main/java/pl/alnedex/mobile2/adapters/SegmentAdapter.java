/*
 * Binds SearchPage segments into a RecyclerView, using a segment card for view type 1 and a
 * placeholder row for any other type. setSegments swaps the list and refreshes, and the holders
 * bind through IntegerCallback.onValue. The segment card shows a title and description. Depending
 * on hasEdoApplication, it either exposes two action rows, or a single button that calls onQuery
 * with the application link. Of the two rows, one hands the segment to onSelectItem and the other
 * hands its application link to onQuery.
 */
package pl.alnedex.mobile2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemCallback;
import pl.alnedex.mobile2.model.SearchPage;
import pl.alnedex.mobile2.view.MyButton;

public class SegmentAdapter extends RecyclerView.Adapter {

    /**
     * Null until setSegments is called; getItemCount reports zero rows in that state.
     */
    private ArrayList<SearchPage> segments;
    private ItemCallback listener;

    public SegmentAdapter(ItemCallback listener) {
        this.listener = listener;
    }

    public void setSegments(ArrayList<SearchPage> segments) {
        this.segments = segments;
        notifyDataSetChanged();
    }

    class EmptySegmentHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        EmptySegmentHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onValue(Integer position) {

        }
    }

    class SegmentHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View itemView;

        SegmentHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
        }

        @Override
        public void onValue(final Integer position) {
            // Every child view is searched inside the R.id.cardView layout.
            ConstraintLayout segment_item = itemView.findViewById(R.id.cardView);
            TextView segment_tytul = segment_item.findViewById(R.id.segment_tytul);
            TextView segment_opis = segment_item.findViewById(R.id.segment_opis);

            ConstraintLayout edo_zloz_wniosek_item = segment_item.findViewById(R.id.edo_zloz_wniosek_item);
            MyButton edo_zloz_wniosek_button = segment_item.findViewById(R.id.edo_zloz_wniosek_button);

            ConstraintLayout zloz_wniosek_item = segment_item.findViewById(R.id.zloz_wniosek_item);
            MyButton zloz_wniosek_button = segment_item.findViewById(R.id.zloz_wniosek_button);

            MyButton zloz_wniosek_button2 = segment_item.findViewById(R.id.zloz_wniosek_button2);

            segment_tytul.setText(segments.get(position).getTitle());
            segment_opis.setText(segments.get(position).getDescription());

            // Both branches set the visibility of every action view, so a recycled holder never
            // keeps the other variant's buttons. Example: a row first bound with an edo
            // application and later bound without one hides both action rows and shows
            // zloz_wniosek_button2.
            if (segments.get(position).hasEdoApplication()) {
                edo_zloz_wniosek_item.setVisibility(View.VISIBLE);
                // Listeners are replaced on each bind, so no listener from an earlier binding
                // stays attached.
                edo_zloz_wniosek_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // segments.get(position) runs at click time, so it sees whatever the list
                        // holds at that index then.
                        listener.onSelectItem(segments.get(position));
                    }
                });

                zloz_wniosek_item.setVisibility(View.VISIBLE);
                zloz_wniosek_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the application link string is passed, not the segment.
                        listener.onQuery(segments.get(position).getApplicationLink());
                    }
                });

                zloz_wniosek_button2.setVisibility(View.GONE);
            } else {
                edo_zloz_wniosek_item.setVisibility(View.GONE);
                zloz_wniosek_item.setVisibility(View.GONE);
                zloz_wniosek_button2.setVisibility(View.VISIBLE);
                zloz_wniosek_button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onQuery(segments.get(position).getApplicationLink());
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        int result = 0;

        if (segments != null) {
            result = segments.size();
        }

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // The model chooses the layout: 1 gives the segment card, and anything else gives the
        // no_cards_list_item placeholder.
        return segments.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        RecyclerView.ViewHolder itemViewHolder = null;

        // Unknown types fall back to the placeholder, so every position gets a holder.
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_client_segment_list_item, parent, false);
            itemViewHolder = new SegmentHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_cards_list_item, parent, false);
            itemViewHolder = new EmptySegmentHolder(itemView);
        }

        return itemViewHolder;
    }

    /**
     * Both holder classes implement IntegerCallback, so the cast holds for every row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback)holder).onValue(position);
    }

}
