/*
 * Shows Order2 entries as card rows in a RecyclerView, with a placeholder layout for entries whose
 * getPosition value is not 1. setCards swaps the shared list and triggers a full rebind, and
 * onBindViewHolder forwards the position to the holder's onValue. A card row shows getUrl as its
 * name, getTitle as its number, getDescription as its status and an image decoded from Base64 text
 * in getComment. Rows whose status equals "zastrzeżona", ignoring case, are dimmed and ignore
 * taps.
 */
package pl.alnedex.mobile2.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.utils.AppUtils;

public class CardAdapter extends RecyclerView.Adapter {
    private final ItemClickListener listener;
    private ArrayList<Order2> cards;

    public CardAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is a card row; any other value gets the placeholder, whose onValue binds
        // nothing.
        if (viewType == 1) {
            return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_list_item, parent, false));
        } else {
            return new NoCardsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.no_cards_list_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((IntegerCallback)holder).onValue(position);

    }

    @Override
    public int getItemCount() {
        // An adapter with no list set yet reports zero rows.
        return (cards != null) ? cards.size() : 0;
    }

    @Override
    public int getItemViewType(final int position) {
        // The entry's getPosition value serves as the view type and so decides between card row
        // and placeholder.
        return cards.get(position).getPosition();
    }

    public void setCards(ArrayList<Order2> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }

    class CardViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View rootView;


        CardViewHolder(View view) {
            super(view);
            rootView = view;
        }

        /**
         * Alpha, texts and the click listener are set on every path, so none of them carry over
         * from the card a recycled row showed before.
         */
        public void onValue(final Integer position) {
            CardView cardView = rootView.findViewById(R.id.cardView);
            TextView cardName = rootView.findViewById(R.id.card_name);
            TextView cardNumber = rootView.findViewById(R.id.card_number);
            ImageView cardImage = rootView.findViewById(R.id.card_image);
            TextView cardStatLabel = rootView.findViewById(R.id.card_status_label);
            TextView cardStat = rootView.findViewById(R.id.card_status);

            final Order2 card = cards.get(position);
            // The other branch resets alpha to 1.0 because the holder may previously have shown a
            // dimmed card.
            if(card.getDescription().equalsIgnoreCase("zastrzeżona")) {
                cardView.setAlpha((float) 0.5);
            } else {
                cardView.setAlpha((float) 1.0);
            }
            cardName.setText(card.getUrl());
            cardNumber.setText(card.getTitle());
            cardStatLabel.setVisibility(View.VISIBLE);
            cardStat.setVisibility(View.VISIBLE);
            cardStat.setText(card.getDescription().trim());
            // Fixes the image to the pixel sizes AppUtils.dpToPx returns for 80 and 110; the cast
            // expects the image to sit in a ConstraintLayout.
            ConstraintLayout.LayoutParams params= (ConstraintLayout.LayoutParams) cardImage.getLayoutParams();
            params.height= AppUtils.dpToPx(80);
            params.width= AppUtils.dpToPx(110);
            cardImage.setLayoutParams(params);

            // A blank or whitespace-only comment skips decoding and leaves the image view
            // untouched.
            if(!card.getComment().trim().equalsIgnoreCase("")) {
                // Any error from Base64 decoding or bitmap handling is swallowed, and the image is
                // then not replaced.
                try {
                    byte[] decodedString = Base64.decode(card.getComment(), Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    cardImage.setImageBitmap(AppUtils.roundBitmapCorners(decodedByte));
                } catch (Exception e) {
                }
            }

            if(!card.getDescription().equalsIgnoreCase("zastrzeżona")) {
                rootView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        listener.onItemClick(view, position);
                    }
                });
            } else {
                // Clearing the listener matters because a recycled row may still hold the listener
                // of an earlier, tappable card.
                rootView.setOnClickListener(null);
            }

        }

    }

    class NoCardsViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        NoCardsViewHolder(View view) {
            super(view);
        }

        public void onValue(final Integer position) {

        }
    }
}
