package pl.alnedex.mobile2.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.model.HistoryItem;
import pl.alnedex.mobile2.model.Link;
import pl.alnedex.mobile2.model.ListItemBase;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.UiHelpers;

/**
 * Shows a mixed list of timestamp headers, blockade items and an empty-state row, picked by each
 * item's type.
 */
public class OperationAdapter extends RecyclerView.Adapter {
    private ArrayList<ListItemBase> items = new ArrayList<>();
    private ItemClickListener listener;
    private Context context;
    private int selectedPosition = 0;

    public OperationAdapter(ItemClickListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if(items == null){
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any failure reading the type, such as an out-of-range position, falls back to type 1.
        try{
            return items.get(position).getType();
        }catch(Exception ex){
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types that match none of the ListItemBase constants get an empty default row.
        if(viewType == ListItemBase.TYPE_SMALL_LIST_HEADER.intValue()){
            return new TimestampHeaderViewHolder(LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.operation_timestamp_header, parent, false));
        }else if(viewType == ListItemBase.TYPE_SMALL_LIST_MAIN_ITEM.intValue()){
            return new BlockadeItemViewHolder(LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.blockade_list_item, parent, false));
        }else if(viewType == ListItemBase.TYPE_NO_OPERATIONS.intValue()){
            return new NoOperationsViewHolder(LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.no_blockades_list_item, parent, false));
        }
        return new DefaultViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.default_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback) holder).onValue(position);
    }

    /**
     * Items are rebuilt through UiHelpers and replace the list contents in place. If building
     * throws, the old items stay, since clear runs only after it returns.
     */
    public void setOperations(ArrayList<HistoryItem>operationList, ListItemBase.ListItemType itemType) {
        try{
            ArrayList<ListItemBase> childList = new ArrayList<>();
            ArrayList<ListItemBase> tempList = UiHelpers.COMPANION.blockadesToItems(operationList, itemType);
            items.clear();
            items.addAll(tempList);
            for(ListItemBase i :tempList){
            }
            notifyDataSetChanged();
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }



    class BlockadeItemViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View row;

        BlockadeItemViewHolder(View row) {
            super(row);
            this.row = row;
        }

        @Override
        public void onValue(final Integer pos) {
            // Assumes items of the main-item type are HistoryItem instances.
            final HistoryItem blockade = (HistoryItem)items.get(pos);
            ImageView image = (ImageView)row.findViewById(R.id.blokada_item_image);
                        DrawableCompat.setTint(
                                image.getDrawable(),
                                ThemeColors.getInstance().getAccentColor()
                        );
            TextView text = (TextView) row.findViewById(R.id.blokada_item_text);
            text.setText(blockade.getSubtitle());
            // Same colour logic as BlockadeAdapter: the theme's text2pom colour when a context
            // exists, otherwise black with the true flag.
            if(context != null){
                int themeId ;
                // Light theme stays in use if resolving the theme throws.
                themeId = R.style.LightTheme;
                try{
                    themeId = App.component.clock().resolveThemeResId(context);
                }catch(Exception ex){

                }
                TypedArray typedArray = context.getTheme()
                        .obtainStyledAttributes(themeId, new int[] {R.attr.text2pom});
                String color = typedArray.getString(0);
                typedArray.recycle();

                App.component.clock().setAmountText(blockade.getTitle(), blockade.getFooter(), color, false, row, R.id.blokada_item_kwota);
            }else{
                App.component.clock().setAmountText(blockade.getTitle(), blockade.getFooter(), "#000000", true, row, R.id.blokada_item_kwota);
            }
        }
    }


    class TimestampHeaderViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

        private final View row;

        TimestampHeaderViewHolder(View row) {
            super(row);
            this.row = row;
        }

        @Override
        public void onValue(final Integer pos) {
            TextView headerText = (TextView) row.findViewById(R.id.header_timestamp);
            // The size is set on each bind, so it overrides the layout's value.
            headerText.setTextSize(12);
            // Header items are Link instances; their URL value is the header text.
            Link tempLink = (Link)items.get(pos);
            headerText.setText(String.valueOf(tempLink.getUrl()));
        }
    }

    class DefaultViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        DefaultViewHolder(View row) {
            super(row);
        }
        @Override
        public void onValue(final Integer pos) {

        }
    }

    class NoOperationsViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        NoOperationsViewHolder(View row) {
            super(row);
        }

        @Override
        public void onValue(final Integer pos) {

        }
    }

}
