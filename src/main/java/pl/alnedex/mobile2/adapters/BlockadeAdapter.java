package pl.alnedex.mobile2.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.model.HistoryItem;
import androidx.core.graphics.drawable.DrawableCompat;
import pl.alnedex.mobile2.theme.ThemeColors;

/**
 * The view type is the item's priority. Priority 1 shows a blockade row, and any other value shows
 * the no-blockades placeholder.
 */
public class BlockadeAdapter extends RecyclerView.Adapter {

    private ArrayList<HistoryItem> blockades;
    private Context context;

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter works before setBlockades is called.
        if(blockades != null){
            return blockades.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Reached only when the count is non-zero, so the list is set here.
        return blockades.get(position).getPriority();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if(type == 1){
            return new BlockadeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.blockade_list_item, parent, false));
        }
        return new NoBlockadesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.no_blockades_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback) holder).onValue(position);
    }


    public void setBlockades(ArrayList<HistoryItem> alerts) {
        // Stores the reference without calling notifyDataSetChanged; the caller must refresh the
        // view.
        this.blockades = alerts;
    }

    class BlockadeViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View row;

        BlockadeViewHolder(View row) {
            super(row);
            this.row = row;
        }

        @Override
        public void onValue(final Integer pos) {
            final HistoryItem blockade = blockades.get(pos);
            ImageView image = (ImageView)row.findViewById(R.id.blokada_item_image);
            DrawableCompat.setTint(
                    image.getDrawable(),
                    ThemeColors.getInstance().getAccentColor()
            );
            TextView text = (TextView) row.findViewById(R.id.blokada_item_text);
            text.setText(blockade.getSubtitle());
            if(context != null){
                // Light theme is the default when resolving the theme throws.
                int themeId = R.style.LightTheme;
                try{
                    themeId = App.component.clock().resolveThemeResId(context);
                }catch(Exception ex){

                }
                // The amount colour is read as a string from the text2pom attribute of the
                // resolved theme. The array is recycled right after the read.
                TypedArray typedArray = context.getTheme()
                        .obtainStyledAttributes(themeId, new int[] {R.attr.text2pom});
                String color = typedArray.getString(0);
                typedArray.recycle();

                App.component.clock().setAmountText(blockade.getTitle(), blockade.getFooter(), color, false, row, R.id.blokada_item_kwota);
            }else{
                // Without a context the amount falls back to black. The true flag is passed only
                // on this path.
                App.component.clock().setAmountText(blockade.getTitle(), blockade.getFooter(), "#000000", true, row, R.id.blokada_item_kwota);
            }
        }
    }

    class NoBlockadesViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        NoBlockadesViewHolder(View row) {
            super(row);
        }

        @Override
        public void onValue(final Integer pos) {

        }
    }
}
