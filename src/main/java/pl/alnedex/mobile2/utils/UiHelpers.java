/*
 * Collects screen helpers behind one Companion instance: toolbar setup, building grouped list
 * items through ListItemUtils, theme color lookup and dp conversion, Base64 image loading, account
 * number grouping and attaching a CardNumberWatcher. Several helpers read the session or the
 * context through App.component, so that component must be set up before they are called.
 * ListItemUtils calls back into groupByTimestamp, so the two classes depend on each other.
 * BankAccountNumber and ThemeAttrs give static entry points that forward to the companion.
 */
package pl.alnedex.mobile2.utils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.adapter.TimestampSource;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.HistoryItem;
import pl.alnedex.mobile2.model.ListItemBase;
import pl.alnedex.mobile2.theme.ThemeColors;

public final class UiHelpers {
    /**
     * The single shared instance through which every helper is called, for example
     * UiHelpers.COMPANION.groupByTimestamp from ListItemUtils.
     */
    public static final Companion COMPANION = new Companion((DefaultConstructorMarker) null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored and the call forwards to the private constructor, which
         * lets the outer class create COMPANION.
         */
        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void setupToolbar(AppCompatActivity act, int toolbarId, String title, boolean displayHomeAsUpEnabled) {
            Intrinsics.checkNotNullParameter(act, "act");
            // The status bar is tinted with the accent color even when the toolbar id is not
            // found.
            act.getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
            Toolbar toolbar = act.findViewById(toolbarId);
            // If the toolbar is missing, the activity's action bar is left as it was, with no
            // title or up arrow set.
            if (toolbar != null) {
                act.setSupportActionBar(toolbar);
                ActionBar supportActionBar = act.getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setTitle((CharSequence) title);
                    supportActionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
                }
            }
        }

        public final ArrayList<ListItemBase> blockadesToItems(ArrayList<HistoryItem> blokady,
                                                          ListItemBase.ListItemType type) {
            Intrinsics.checkNotNullParameter(blokady, "blokady");
            Intrinsics.checkNotNullParameter(type, "type");
            ArrayList<ListItemBase> items = ListItemUtils.buildBlockadeItems(blokady);
            // Types are applied in place on the built list; if buildBlockadeItems failed partway,
            // the partial or empty list it returned is still typed.
            ListItemUtils.applyBlockadeType(items, type);
            Intrinsics.checkNotNullExpressionValue(items, "items");
            return items;
        }

        public final ArrayList<ListItemBase> historyToItems(ArrayList<History> history,
                                                        ListItemBase.ListItemType type) {
            Intrinsics.checkNotNullParameter(history, "history");
            Intrinsics.checkNotNullParameter(type, "type");
            // The list returned is the same object that buildHistoryItems filled and applyListType
            // then retyped.
            ArrayList<ListItemBase> items = ListItemUtils.buildHistoryItems(history);
            ListItemUtils.applyListType(items, type);
            Intrinsics.checkNotNullExpressionValue(items, "items");
            return items;
        }

        public final <T extends TimestampSource> Map<Long, List<T>> groupByTimestamp(
                ArrayList<T> operations) {
            Intrinsics.checkNotNullParameter(operations, "operations");
            // The LinkedHashMap keeps groups in the order each timestamp first occurs: timestamps
            // 5, 3, 5 give keys 5 then 3, and group 5 holds the first and third items.
            Map groups = new LinkedHashMap();
            Iterator iterator = ((Iterable) operations).iterator();
            while (iterator.hasNext()) {
                Object element = iterator.next();
                // A null timestamp is a valid LinkedHashMap key, so all items without a timestamp
                // land in one group.
                Long timestamp = ((TimestampSource) element).getTimestamp();
                Object group = groups.get(timestamp);
                if (group == null) {
                    Object obj = new ArrayList();
                    group = obj;
                    groups.put(timestamp, obj);
                }
                ((List) group).add(element);
            }
            Map groupsToSort = groups;
            for (Object entryObject : groupsToSort.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObject;
                List groupItems = (List) entry.getValue();
                CollectionsKt.sortedWith((Iterable) groupItems, (Comparator) new TimestampComparator());
            }
            return groups;
        }

        public final int resolveThemeColor(Context context, int attrColor) {
            Intrinsics.checkNotNullParameter(context, "<this>");
            TypedArray requiredAttrs = context.getTheme()
                    .obtainStyledAttributes(new int[]{attrColor});
            Intrinsics.checkNotNullExpressionValue(requiredAttrs, "theme.obtainStyledAttrib\u2026es(intArrayOf(attrColor))");
            // getColor falls back to 0 when the theme does not define the attribute.
            int i = requiredAttrs.getColor(0, 0);
            // recycle returns the TypedArray for reuse, so the color is read out before it and the
            // array is not used after it.
            requiredAttrs.recycle();
            return i;
        }

        public final float dpToPx(float value) {
            // Converts using the application context's display density: at density 2.0, 16 dp
            // gives 32 px.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    App.component.context().getResources().getDisplayMetrics());
        }

        public final boolean loadSavedImage(ImageView imageView) {
            Intrinsics.checkNotNullParameter(imageView, "imageView");
            boolean result = true;
            try {
                // Flag 0 is Base64.DEFAULT. Invalid Base64 throws and is caught, so the method
                // returns false; an empty result also returns false, and in both cases the view
                // keeps its current image.
                byte[] imageBytes = Base64.decode(App.component.session().getCurrentOrder().getCredentials().getSavedImage(), 0);
                Intrinsics.checkNotNullExpressionValue(imageBytes, "imageBytes");
                if (imageBytes.length == 0) {
                    result = false;
                }
                if (result) {
                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                }
            } catch (Exception ignored) {
                result = false;
            }
            return result;
        }

        public final boolean loadCustomImage(ImageView imageView) {
            Intrinsics.checkNotNullParameter(imageView, "imageView");
            boolean result = true;
            try {
                // Same steps as loadSavedImage, but the source is the credentials' custom image.
                byte[] imageBytes = Base64.decode(App.component.session().getCurrentOrder().getCredentials().getCustomImage(), 0);
                Intrinsics.checkNotNullExpressionValue(imageBytes, "imageBytes");
                if (imageBytes.length == 0) {
                    result = false;
                }
                if (result) {
                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                }
            } catch (Exception ignored) {
                result = false;
            }
            return result;
        }

        /**
         * Here the Base64 string comes from the caller; a null string fails the parameter check,
         * which throws before the try.
         */
        public final boolean loadImage(ImageView imageView, String obrazek) {
            Intrinsics.checkNotNullParameter(imageView, "imageView");
            Intrinsics.checkNotNullParameter(obrazek, "obrazek");
            boolean result = true;
            try {
                byte[] imageBytes = Base64.decode(obrazek, 0);
                Intrinsics.checkNotNullExpressionValue(imageBytes, "imageBytes");
                if (imageBytes.length == 0) {
                    result = false;
                }
                if (result) {
                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                }
            } catch (Exception ignored) {
                result = false;
            }
            return result;
        }

        public final String formatAccountNumber(String number) {
            Intrinsics.checkNotNullParameter(number, "number");
            try {
                // Two digits followed by six groups of four, 26 consecutive digits in all.
                Matcher matcher = Pattern.compile("(\\d{2})(\\d{4})(\\d{4})(\\d{4})(\\d{4})(\\d{4})(\\d{4})").matcher((CharSequence) number);
                // find takes the first run of 26 digits anywhere in the input and ignores what
                // surrounds it. With no match, group throws IllegalStateException and the catch
                // returns the input unchanged.
                matcher.find();
                StringBuilder stringBuilder = new StringBuilder();
                int i = 1;
                int groupCount = matcher.groupCount();
                if (1 <= groupCount) {
                    while (true) {
                        stringBuilder.append(matcher.group(i));
                        // A space follows every group except the seventh:
                        // "12345678901234567890123456" becomes "12 3456 7890 1234 5678 9012 3456".
                        if (i != matcher.groupCount()) {
                            stringBuilder.append(" ");
                        }
                        if (i == groupCount) {
                            break;
                        }
                        i++;
                    }
                }
                return String.valueOf(stringBuilder);
            } catch (Exception e) {
                return number;
            }
        }

        public final TextWatcher addCardNumberFormatter(EditText et, char separator,
                                                        String paymentMethodType) {
            Intrinsics.checkNotNullParameter(et, "et");
            Intrinsics.checkNotNullParameter(paymentMethodType, "paymentMethodType");
            // The watcher is registered on the field and also returned, so the caller can pass it
            // to removeTextChangedListener to detach it.
            CardNumberWatcher formatter = new CardNumberWatcher(et, separator,
                    paymentMethodType);
            et.addTextChangedListener((TextWatcher) formatter);
            return (TextWatcher) formatter;
        }
    }

    /** Account numbers as the history's screens show them (the companion's formatAccountNumber). */
    public static final class BankAccountNumber {
        private BankAccountNumber() {
        }

        /**
         * Forwards to COMPANION, so the result matches formatAccountNumber exactly, including
         * unmatched input returned unchanged.
         */
        public static String format(String number) {
            return COMPANION.formatAccountNumber(number);
        }
    }

    /** The companion's helpers as the defined-transfer screens call them statically. */
    public static final class ThemeAttrs {
        private ThemeAttrs() {
        }

        /**
         * Forwards to COMPANION in the same way as BankAccountNumber.format.
         */
        public static String formatAccountNumber(String number) {
            return COMPANION.formatAccountNumber(number);
        }
    }
}
