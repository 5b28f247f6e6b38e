/*
 * Shows a mixed RecyclerView list of headers, account-name rows, History operation rows, a
 * no-operations alert and a show-more footer. setOperations turns History records into
 * ListItemBase items through UiHelpers, stores the currency used by every amount, and may append
 * one ShowMoreItem footer. getItemViewType hands each item's type to onCreateViewHolder, which
 * picks an inner holder. onBindViewHolder passes only the position to that holder's onValue, so
 * each holder reads its data straight from the shared items list. Row clicks go to the optional
 * ItemClickListener, and account-name rows also rewrite the selection flags of all items.
 */
package pl.alnedex.mobile2.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.Link;
import pl.alnedex.mobile2.model.ListEntry;
import pl.alnedex.mobile2.model.ListItemBase;
import pl.alnedex.mobile2.model.ShowMoreItem;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyNewButton;

/**
 * Extends the raw Adapter type, so binding casts each holder to IntegerCallback instead of relying
 * on a typed holder.
 */
public class OperationAdapter2 extends RecyclerView.Adapter {
    /**
     * Starts empty so counting and clearing work before setOperations; each setOperations call
     * replaces the whole list with a new one rather than adding to it.
     */
    private ArrayList<ListItemBase> items = new ArrayList<>();
    /**
     * May be null, as the no-argument constructor leaves it; then rows and the footer button get
     * no click handlers.
     */
    private ItemClickListener listener;
    /**
     * Used by the operation rows for the bank_knr string and for theme attribute lookups.
     */
    private Context context;
    /**
     * Shown beside every operation amount; it stays empty until setOperations supplies one.
     */
    private String currency = "";
    /**
     * Holds the position of the most recently bound account-name row whose entry is selected.
     */
    private int selectedPosition = 0;

    /**
     * Leaves listener and context null.
     */
    public OperationAdapter2() {
    }

    public OperationAdapter2(ItemClickListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    private void addFooterItem() {
        if (items.size() > 0) {
            // The last-item check keeps a second footer from being added, and only lists whose
            // first item is an extended header get one; a list starting with a small header gets
            // no footer.
            if (!items.get(items.size() - 1).type.equals(ListItemBase.SHOW_MORE) && items.get(0).type.equals(ListItemBase.TYPE_EXTENDED_LIST_HEADER)) {
                items.add(new ShowMoreItem());
            }
        }
        // Notifies even when no footer was added.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type doubles as the view type, so the constants tested in
        // onCreateViewHolder must match the types UiHelpers gives the items.
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Small and extended headers share one layout, as do small and extended operation rows;
        // only their binding differs.
        if (viewType == ListItemBase.TYPE_SMALL_LIST_HEADER) {
            return new SmallHeaderViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.operation_timestamp_header, parent, false)
            );
        } else if (viewType == ListItemBase.TYPE_SMALL_LIST_MAIN_ITEM) {
            return new SmallItemViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.account_operation_item_view, parent, false)
            );
        } else if (viewType == ListItemBase.TYPE_EXTENDED_LIST_HEADER) {
            return new ExtendedHeaderViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.operation_timestamp_header, parent, false)
            );
        } else if (viewType == ListItemBase.TYPE_EXTENDED_LIST_MAIN_ITEM) {
            return new ExtendedItemViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.account_operation_item_view, parent, false)
            );
        } else if (viewType == ListItemBase.TYPE_NO_OPERATIONS) {
            return new NoOperationsViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.no_last_operations_alert, parent, false));
        } else if (viewType == ListItemBase.ONLY_ACCOUNT_NAME) {
            return new AccountNameViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.account_name_item, parent, false));
        } else if (viewType == ListItemBase.SHOW_MORE) {
            return new ShowMoreViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.show_more_recycler_button, parent, false));
        } else {
            // Any type not matched above gets an empty placeholder row.
            return new DefaultViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.default_item_layout, parent, false));
        }
    }

    /**
     * Every holder created above implements IntegerCallback, so the cast holds; the holder then
     * looks up its own item by position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((IntegerCallback) holder).onValue(position);
    }

    /**
     * Converts and replaces the whole list; a footer is tried only for a non-empty history, so an
     * empty one shows whatever historyToItems returns for it, with no footer.
     */
    public void setOperations(ArrayList<History> operations, ListItemBase.ListItemType listType, String currency) {
        this.items = UiHelpers.COMPANION.historyToItems(operations, listType);
        this.currency = currency;
        if (operations.size() > 0) {
            addFooterItem();
        }
        notifyDataSetChanged();
    }

    /**
     * Same as the three-argument form, except that addFooter false skips the footer even for a
     * non-empty history.
     */
    public void setOperations(ArrayList<History> operations, ListItemBase.ListItemType listType, String currency, boolean addFooter) {
        this.items = UiHelpers.COMPANION.historyToItems(operations, listType);
        this.currency = currency;
        if (operations.size() > 0 && addFooter) {
            addFooterItem();
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        // The size is read before clearing, because afterwards it is zero and the removed range
        // would be empty.
        int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
        notifyDataSetChanged();
    }

    /**
     * Header row for extended lists; the item at its position must be a Link.
     */
    class ExtendedHeaderViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        private final View itemView;

        ExtendedHeaderViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        @Override
        public void onValue(Integer position) {
            TextView header = itemView.findViewById(R.id.header_timestamp);
            header.setTextSize(12.0f);
            // A non-Link item at a header position makes this cast throw ClassCastException; the
            // Link's getUrl value becomes the header text.
            header.setText(String.valueOf(((Link) items.get(position)).getUrl()));
        }
    }

    /**
     * Binds one History operation: it picks the amount and currency colour from the theme, the
     * bank and the direction, then fills the person and title lines according to the operation
     * kind.
     */
    class ExtendedItemViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        private final View itemView;

        ExtendedItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        @Override
        public void onValue(Integer position) {
            TextView nadawcaTextView = itemView.findViewById(R.id.person_text_view);
            // Cleared first because some branches below never set this line, and the view may
            // still hold text from an earlier bind.
            nadawcaTextView.setText("");
            TextView tytulTextView = itemView.findViewById(R.id.title_text_view);
            TextView valuesTextView = itemView.findViewById(R.id.currency_text_view);
            ImageView imageViewArrow = itemView.findViewById(R.id.operation_type_image);
            imageViewArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());
            // Default amount colour: 0xFFFFFF & Color.BLACK is 0, so this gives "#000000".
            String kwotaColor = String.format("#%06X", (0xFFFFFF & Color.BLACK));
            String tytulColor;
            final History history = (History) items.get(position);
            int pom = R.style.LightTheme;
            // The bank_knr string selects the colour branch further down.
            String customBankName = context.getString(R.string.bank_knr);
            if (App.component.context() != null) {
                String darkMode = App.component.clock().getDarkModeSetting();
                // && binds tighter than ||, so the theme is dark when the stored setting is empty
                // and the system is dark, or when the setting is "true"; a setting of "false"
                // always gives LightTheme.
                if (darkMode.equals("") && App.component.clock().isSystemDarkMode(context) || darkMode.equals("true")) {
                    pom = R.style.DarkTheme;
                }
                // Both colours are read as strings from the chosen theme's text2pom and text5pom
                // attributes, and each TypedArray is recycled right after use.
                TypedArray typedArray = context.getTheme().obtainStyledAttributes(pom, new int[]{R.attr.text2pom});
                kwotaColor = typedArray.getString(0);
                typedArray.recycle();
                typedArray = context.getTheme().obtainStyledAttributes(pom, new int[]{R.attr.text5pom});
                tytulColor = typedArray.getString(0);
                typedArray.recycle();
            } else {
                // Without an app context the title colour falls back to a fixed grey, and the
                // amount colour stays black.
                tytulColor = "#929090";
            }
            if (!history.isWn()) {
                // Operations where isWn is false take the accent colour; the mask drops alpha, so
                // 0xFF1E88E5 gives "#1E88E5".
                kwotaColor = String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor()));
            }
            // Some banks use their own colours for the amount and currency
            if (customBankName.equalsIgnoreCase("8762")) {
                // For this bank and the next two, only the isWn case is overridden, so other
                // operations keep the theme's text5pom colour.
                if (history.isWn()) {
                    tytulColor = String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor()));
                }
            } else if (customBankName.equalsIgnoreCase("9511")) {
                if (history.isWn()) {
                    tytulColor = "#780500";
                }
            } else if (customBankName.equalsIgnoreCase("9206")) {
                if (history.isWn()) {
                    tytulColor = "#E31F25";
                }
            } else if (customBankName.equalsIgnoreCase("8149")) {
                if (history.isWn()) {
                    tytulColor = "#F39200";
                } else {
                    tytulColor = String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor()));
                }
            } else if (customBankName.equalsIgnoreCase("8973")) {
                if (history.isWn()) {
                    // For this bank, the isWn colour follows the theme chosen above.
                    if (pom == R.style.LightTheme) {
                        tytulColor = "#1a2c56";
                    } else {
                        tytulColor = "#ffffff";
                    }
                } else {
                    tytulColor = "#75c043";
                }
            } else {
                // For any other bank the colour is kwotaColor. That is the theme's text2pom colour
                // when isWn is true and the accent colour otherwise, or black when there is no app
                // context and isWn is true.
                tytulColor = kwotaColor;
            }

            // Kinds are compared trimmed and case-insensitively; for the two listed kinds the kind
            // itself becomes the person line.
            if (history.getRodzaj().trim().equalsIgnoreCase("Operacja kartowa") || history.getRodzaj().trim().equalsIgnoreCase("Prowizja")) {
                nadawcaTextView.setText(history.getRodzaj().trim());
                tytulTextView.setText(history.getTytul1().trim());
            } else {
                // indexOf is case-sensitive, so only an uppercase "BLIK" anywhere in the trimmed
                // kind takes this branch.
                if (history.getRodzaj().trim().indexOf("BLIK") >= 0) {
                    try {
                        // The four title parts are joined with no separator; for example "Shop A,"
                        // + "ref 12" + "" + "" gives "Shop A,ref 12".
                        String tytul = String.valueOf(history.getTytul1() + history.getTytul2() + history.getTytul3() + history.getTytul4());
                        // Only the text before the first comma is used. A joined title made only
                        // of commas splits into an empty array, so reading parts[0] throws and the
                        // catch below runs; an exception from any getter lands there too.
                        String[] parts = tytul.split(",");
                        if (!parts[0].trim().equalsIgnoreCase("")) {
                            tytulTextView.setText(parts[0].trim());
                            nadawcaTextView.setText(history.getNadawca1().trim());
                        } else {
                            // A blank first segment, as from a joined title that starts with a
                            // comma, falls back to the counterparty chosen by direction, while
                            // tytul1 stays the title.
                            if (history.isWn()) {
                                if (!history.getOdbiorca1().trim().equalsIgnoreCase("")) {
                                    nadawcaTextView.setText(history.getOdbiorca1().trim());
                                }
                                tytulTextView.setText(history.getTytul1().trim());
                            } else if (!history.isWn()) {
                                if (!history.getNadawca1().trim().equalsIgnoreCase("")) {
                                    nadawcaTextView.setText(history.getNadawca1().trim());
                                }
                                tytulTextView.setText(String.valueOf(history.getTytul1().trim()));
                            }

                        }
                    } catch (Exception e) {
                        // On failure only the title line is filled
                        if (history.isWn()) {
                            // In this fallback the counterparty name, when present, becomes the
                            // title instead of tytul1.
                            if (!history.getOdbiorca1().trim().equalsIgnoreCase("")) {
                                tytulTextView.setText(history.getOdbiorca1().trim());
                            } else {
                                tytulTextView.setText(history.getTytul1().trim());
                            }
                        } else if (!history.isWn()) {
                            if (!history.getNadawca1().trim().equalsIgnoreCase("")) {
                                tytulTextView.setText(history.getNadawca1().trim());
                            } else {
                                tytulTextView.setText(String.valueOf(history.getTytul1().trim()));
                            }
                        }
                    }
                } else {
                    // Other kinds: the person line is odbiorca1 when isWn is true and nadawca1
                    // otherwise, with the kind used instead when that name is blank.
                    if (history.isWn()) {
                        if (!history.getOdbiorca1().trim().equalsIgnoreCase("")) {
                            nadawcaTextView.setText(history.getOdbiorca1().trim());
                        } else {
                            nadawcaTextView.setText(history.getRodzaj().trim());
                        }
                        tytulTextView.setText(history.getTytul1().trim());
                    } else {
                        if (!history.getNadawca1().trim().equalsIgnoreCase("")) {
                            nadawcaTextView.setText(history.getNadawca1().trim());
                        } else {
                            nadawcaTextView.setText(history.getRodzaj().trim());
                        }
                        tytulTextView.setText(String.valueOf(history.getTytul1().trim()));
                    }
                }
            }
            // The amount and the currency label share tytulColor, so the bank rules above colour
            // both.
            App.component.clock().setAmountText(history.getKwota(), currency, tytulColor, history.isWn(), itemView, R.id.money_amount_text_view);
            // parseColor needs a colour string such as "#RRGGBB"; the formatted and literal
            // colours above have that form.
            valuesTextView.setTextColor(Color.parseColor(tytulColor));
            valuesTextView.setText(currency);
            // The handler keeps this bind's position and History; it reports the click first and
            // then the bound History.
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(itemView, position);
                        listener.onItemBound(history);
                    }
                });
            }
        }
    }

    /**
     * Header row for small lists, bound exactly like the extended header.
     */
    class SmallHeaderViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        private final View itemView;

        SmallHeaderViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        @Override
        public void onValue(Integer position) {
            TextView header = itemView.findViewById(R.id.header_timestamp);
            header.setTextSize(12.0f);
            header.setText(String.valueOf(((Link) items.get(position)).getUrl()));
        }
    }

    /**
     * Operation row for small lists.
     */
    class SmallItemViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        private final View itemView;

        SmallItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        /**
         * This follows the extended row's rules, except that the arrow is not tinted.
         */
        @Override
        public void onValue(Integer position) {
            TextView nadawcaTextView = itemView.findViewById(R.id.person_text_view);
            nadawcaTextView.setText("");
            TextView tytulTextView = itemView.findViewById(R.id.title_text_view);
            TextView valuesTextView = itemView.findViewById(R.id.currency_text_view);
            ImageView imageViewArrow = itemView.findViewById(R.id.operation_type_image);
            String kwotaColor = String.format("#%06X", (0xFFFFFF & Color.BLACK));
            String tytulColor;
            final History history = (History) items.get(position);
            // Unlike the extended row, this reads the bank_knr string through the app-wide
            // context, while the theme lookups below still use the adapter's context.
            String customBankName = App.component.context().getString(R.string.bank_knr);
            int pom = R.style.LightTheme;
            if (App.component.context() != null) {
                String darkMode = App.component.clock().getDarkModeSetting();
                if (darkMode.equals("") && App.component.clock().isSystemDarkMode(context) || darkMode.equals("true")) {
                    pom = R.style.DarkTheme;
                }
                TypedArray typedArray = context.getTheme().obtainStyledAttributes(pom, new int[]{R.attr.text2pom});
                kwotaColor = typedArray.getString(0);
                typedArray.recycle();
                typedArray = context.getTheme().obtainStyledAttributes(pom, new int[]{R.attr.text5pom});
                tytulColor = typedArray.getString(0);
                typedArray.recycle();
            } else {
                tytulColor = "#929090";
            }
            if (!history.isWn()) {
                kwotaColor = String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor()));
            }
            // Some banks use their own colours for the amount and currency
            if (customBankName.equalsIgnoreCase("8762")) {
                if (history.isWn()) {
                    tytulColor = String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor()));
                }
            } else if (customBankName.equalsIgnoreCase("9511")) {
                if (history.isWn()) {
                    tytulColor = "#780500";
                }
            } else if (customBankName.equalsIgnoreCase("9206")) {
                if (history.isWn()) {
                    tytulColor = "#E31F25";
                }
            } else if (customBankName.equalsIgnoreCase("8149")) {
                if (history.isWn()) {
                    tytulColor = "#F39200";
                } else {
                    tytulColor = String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor()));
                }
            } else if (customBankName.equalsIgnoreCase("8973")) {
                if (history.isWn()) {
                    if (pom == R.style.LightTheme) {
                        tytulColor = "#1a2c56";
                    } else {
                        tytulColor = "#ffffff";
                    }
                } else {
                    tytulColor = "#75c043";
                }
            } else {
                tytulColor = kwotaColor;
            }
            if (history.getRodzaj().trim().equalsIgnoreCase("Operacja kartowa") || history.getRodzaj().trim().equalsIgnoreCase("Prowizja")) {
                nadawcaTextView.setText(history.getRodzaj().trim());
                tytulTextView.setText(history.getTytul1().trim());
            } else {
                if (history.getRodzaj().trim().indexOf("BLIK") >= 0) {
                    try {
                        String tytul = String.valueOf(history.getTytul1() + history.getTytul2() + history.getTytul3() + history.getTytul4());
                        String[] parts = tytul.split(",");
                        if (!parts[0].trim().equalsIgnoreCase("")) {
                            tytulTextView.setText(parts[0].trim());
                            nadawcaTextView.setText(history.getNadawca1().trim());
                        } else {
                            if (history.isWn()) {
                                if (!history.getOdbiorca1().trim().equalsIgnoreCase("")) {
                                    nadawcaTextView.setText(history.getOdbiorca1().trim());
                                }
                                tytulTextView.setText(history.getTytul1().trim());
                            } else if (!history.isWn()) {
                                if (!history.getNadawca1().trim().equalsIgnoreCase("")) {
                                    nadawcaTextView.setText(history.getNadawca1().trim());
                                }
                                tytulTextView.setText(String.valueOf(history.getTytul1().trim()));
                            }
                        }
                    } catch (Exception e) {
                        // On failure only the title line is filled
                        if (history.isWn()) {
                            if (!history.getOdbiorca1().trim().equalsIgnoreCase("")) {
                                tytulTextView.setText(history.getOdbiorca1().trim());
                            } else {
                                tytulTextView.setText(history.getTytul1().trim());
                            }
                        } else if (!history.isWn()) {
                            if (!history.getNadawca1().trim().equalsIgnoreCase("")) {
                                tytulTextView.setText(history.getNadawca1().trim());
                            } else {
                                tytulTextView.setText(String.valueOf(history.getTytul1().trim()));
                            }
                        }
                    }
                } else {
                    if (!history.isWn()) {
                        if (!history.getNadawca1().trim().equalsIgnoreCase("")) {
                            nadawcaTextView.setText(history.getNadawca1().trim());
                        } else {
                            nadawcaTextView.setText(history.getRodzaj().trim());
                        }
                        tytulTextView.setText(String.valueOf(history.getTytul1().trim()));
                    } else {
                        if (!history.getOdbiorca1().trim().equalsIgnoreCase("")) {
                            nadawcaTextView.setText(history.getOdbiorca1().trim());
                        } else {
                            nadawcaTextView.setText(history.getRodzaj().trim());
                        }
                        tytulTextView.setText(history.getTytul1().trim());
                    }
                }
            }
            App.component.clock().setAmountText(history.getKwota(), currency, tytulColor, history.isWn(), itemView, R.id.money_amount_text_view);
            valuesTextView.setTextColor(Color.parseColor(tytulColor));
            valuesTextView.setText(currency);
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(itemView, position);
                        listener.onItemBound(history);
                    }
                });
            }
        }
    }

    /**
     * Static alert layout with nothing to bind.
     */
    class NoOperationsViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        NoOperationsViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onValue(Integer position) {
        }
    }

    /**
     * Placeholder for unknown view types; it binds nothing.
     */
    class DefaultViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        DefaultViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onValue(Integer position) {
        }
    }

    /**
     * Footer row holding the show-more button.
     */
    class ShowMoreViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        private final View itemView;

        ShowMoreViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        @Override
        public void onValue(Integer position) {
            if (listener != null) {
                final MyNewButton button = itemView.findViewById(R.id.show_more_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the button as the clicked view, together with the footer's own
                        // position.
                        listener.onItemClick(button, position);
                    }
                });
            }
        }
    }

    /**
     * Account-name row whose colours show the entry's selected flag.
     */
    class AccountNameViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
        private final View view;

        AccountNameViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            // This assigns the holder's own context field, which hides the adapter's field of the
            // same name; the three colours are read once per holder here, not on every bind.
            context = App.component.context();
            accentColor = ThemeColors.getInstance().getAccentColor();
            whiteColor = ContextCompat.getColor(context, R.color.white);
            textColor = ContextCompat.getColor(context, R.color.textColor);
        }

        private ListEntry account;
        private TextView nameView;
        private Context context;
        private int accentColor;
        private int whiteColor;
        private int textColor;

        /**
         * Styles nameView from the entry's selected flag and returns that flag; account and
         * nameView must already be set, as onValue does before calling it.
         */
        private boolean updateSelection() {
            boolean selected = account.isSelected();
            if (selected) {
                applySelectedStyle();
            } else {
                applyUnselectedStyle();
            }
            return selected;
        }

        /**
         * Selected entries show white text on the accent colour, and unselected ones show the text
         * colour on white.
         */
        private void applySelectedStyle() {
            nameView.setTextColor(whiteColor);
            nameView.setBackgroundColor(accentColor);
        }

        private void applyUnselectedStyle() {
            nameView.setTextColor(textColor);
            nameView.setBackgroundColor(whiteColor);
        }

        @Override
        public void onValue(Integer position) {
            account = (ListEntry) items.get(position);
            nameView = view.findViewById(R.id.user_account_name_text_view);
            nameView.setText(account.getLabel());
            // Only a selected entry updates selectedPosition; an unselected one leaves the earlier
            // value in place.
            if (updateSelection()) {
                selectedPosition = position;
            }
            if (listener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Walks every item, headers included, so that only the clicked position
                        // stays selected; clicking position 2 of 4 gives the flags false, false,
                        // true, false.
                        int counter = 0;
                        for (ListItemBase item : items) {
                            if (counter == position) {
                                item.setSelected(true);
                            } else {
                                item.setSelected(false);
                            }
                            counter += 1;
                        }
                        // The flags are set before notifying, so the rebind restyles every row
                        // from the new state before the listener hears of the click.
                        notifyDataSetChanged();
                        listener.onItemClick(view, position);

                    }
                });
            }
        }
    }
}
