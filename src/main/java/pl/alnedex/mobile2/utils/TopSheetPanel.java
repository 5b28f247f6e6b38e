/*
 * Drives a collapsible panel at the top of an activity that can show the last operation of the
 * current order and the available funds, either as a balance in the order's currency or as a
 * percentage. The constructor runs setupViews, loadSettings and updateVisibility in that order:
 * views and listeners must exist before content is written, and the flags and amount mode that
 * updateVisibility reads are filled by loadSettings. Expansion goes through the TopSheetBehavior
 * state and is mirrored in the expanded flag and the arrow's selected state by toggle, expand,
 * collapse and hide. Amounts are written into views through App.component.clock().setAmountText
 * with a color string.
 */
package pl.alnedex.mobile2.utils;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.TransferSettings;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.TopSheetDialog.TopSheetBehavior;

public class TopSheetPanel {

    /**
     * Replaced in setupViews by the resolved theme and compared with LightTheme to choose the
     * arrow tint.
     */
    int theme = R.style.LightTheme;
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    private CardView cardView;
    private ImageView arrowImageView;
    private View topSheetContainer;
    private boolean expanded = false;

    /**
     * Distance in pixels from the arrow's top edge that separates a directional swipe from a tap
     * in the touch listener.
     */
    private final float threshold = 75;
    private TopSheetBehavior<View> topSheetBehavior;
    private String knrLabel = "";
    private MyAmountTextView availableMoneyAmountView;
    private View availableMoneyView;
    private View lastOperationView;
    private TextView lastOperationPersonNameView;

    private boolean showLastOperation = false;
    private boolean showAvailableMoney = false;

    /**
     * 0 shows the balance in currency; any other value shows a percentage through
     * showOperationAmount.
     */
    private int amountMode = 0;
    private String accountNumber;
    /**
     * Reference amount from the settings that the balance is divided by when the order carries no
     * percentage.
     */
    private float ratio;
    private float lastValue = 0f;
    private TransferSettings settings;
    private MyAmountTextView operationMoneyAmountView;
    private ArrayList<TransferSettings> accountList = new ArrayList<>();
    private ItemList bankRepository;

    public TopSheetPanel(final Activity parentView) {
        setupViews(parentView);
        loadSettings();
        updateVisibility(parentView);
    }

    private void setupViews(Activity parentView) {
        knrLabel = parentView.getResources().getString(R.string.bank_knr);
        theme = R.style.LightTheme;
        theme = App.component.clock().resolveThemeResId(parentView);

        TypedArray typedArray = parentView.getTheme().obtainStyledAttributes(theme, new int[] {R.attr.text2pom});
        String textColor = typedArray.getString(0);
        typedArray.recycle();

        cardView = parentView.findViewById(R.id.top_sheet);
        arrowImageView = parentView.findViewById(R.id.arrow_image_view);
        topSheetContainer = parentView.findViewById(R.id.topSheetContainer);

        availableMoneyAmountView = parentView.findViewById(R.id.available_money_amount_text_view);
        availableMoneyView = parentView.findViewById(R.id.available_money_view);
        lastOperationView = parentView.findViewById(R.id.last_operation_view);
        operationMoneyAmountView = parentView.findViewById(R.id.operation_money_amount_text_view);
        lastOperationPersonNameView = parentView.findViewById(R.id.last_operation_person_name_text_view);

        topSheetBehavior = TopSheetBehavior.from(topSheetContainer);
        topSheetBehavior.setHideable(true);

        Drawable myDrawable = ContextCompat.getDrawable(App.component.context(), R.drawable.ic_arrow_down);
        Drawable myDrawable2 = ContextCompat.getDrawable(App.component.context(), R.drawable.ic_arrow_up);

        // Black arrows on the light theme, white on any other.
        String theme = "#000000"; // Default
        if (this.theme != R.style.LightTheme)
            theme = "#ffffff";
        DrawableCompat.setTint(myDrawable, Color.parseColor(theme));
        DrawableCompat.setTint(myDrawable2, Color.parseColor(theme));

        // The selected state shows the up arrow and the unselected state the down arrow;
        // setArrowSelected switches between them.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_selected}, myDrawable2);
        selector.addState(new int[]{-android.R.attr.state_selected}, myDrawable);
        arrowImageView.setImageDrawable(selector);

        topSheetBehavior.setTopSheetCallback(new TopSheetBehavior.TopSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset, Boolean collapsed) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Whenever the behavior reports state 1, it is pushed straight to state 3, the
                // state expand() sets.
                if (newState == 1) {
                    topSheetBehavior.setState(3);
                }
            }
        });

        arrowImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the release counts, and its y is used as a signed distance: at 75 or more
                // from the top edge, y below 0 only closes an expanded panel and y above 0 only
                // opens a collapsed one, while closer releases always toggle. E.g. y = 120 opens a
                // collapsed panel but leaves an expanded one alone; y = 30 toggles either way.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float velocity = event.getY();

                    if (Math.abs(velocity) >= threshold) {
                        if ((velocity < 0 && isExpanded()) || (velocity > 0 && !isExpanded())) {
                            toggle();
                        }
                    } else {
                        toggle();
                    }
                }
                // Every touch is consumed, so no other touch or click handling on the arrow sees
                // it.
                return true;
            }
        });
    }

    private void setArrowSelected(boolean me) {
        arrowImageView.setSelected(me);
    }

    private void updateVisibility(Activity activity) {
        // INVISIBLE rather than GONE keeps the container's space in the layout when both sections
        // are off.
        topSheetContainer.setVisibility((showLastOperation || showAvailableMoney) ? View.VISIBLE : View.INVISIBLE);

        if (showLastOperation) {
            showLastOperation(activity);
        } else {
            lastOperationView.setVisibility(View.GONE);
        }

        if (showAvailableMoney) {
            showAvailableAmount(activity);
        } else {
            availableMoneyView.setVisibility(View.GONE);
        }
    }

    private void showAvailableAmount(Activity root) {
        if (amountMode == 0) {
            // A trimmed balance starting with "-" is negative and is drawn in red; Color.RED
            // masked with 0xFF0000 formats as "#FF0000".
            if (App.component.session().getCurrentOrder().getBalance().trim().startsWith("-")) {
                App.component.clock().setAmountText(App.component.session().getCurrentOrder().getBalance(),
                        App.component.session().getCurrentOrder().getCurrency(),
                        String.format("#%06X", (0xFF0000 & Color.RED)),
                        false, root.getWindow().getDecorView(), R.id.available_money_amount_text_view);
                // Only when the bank_knr string equals "9511" is the red text redrawn in the
                // accent color; otherwise the red stays.
                if (!knrLabel.equalsIgnoreCase("9511")) {
                    return;
                } else {
                    App.component.clock().setAmountText(App.component.session().getCurrentOrder().getBalance(),
                            App.component.session().getCurrentOrder().getCurrency(),
                            String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())),
                            false, root.getWindow().getDecorView(), R.id.available_money_amount_text_view);

                    return;
                }
            } else {
                // The accent color is masked to its RGB bits, so the format yields six hex digits
                // without alpha.
                App.component.clock().setAmountText(App.component.session().getCurrentOrder().getBalance(),
                        App.component.session().getCurrentOrder().getCurrency(),
                        String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())),
                        false, root.getWindow().getDecorView(), R.id.available_money_amount_text_view);
                return;
            }
        } else {
            // Any non-zero mode shows a percentage in the same amount view instead of a balance.
            showOperationAmount(root);
            return;
        }

    }


    private void showLastOperation(final Activity mActivity) {
        lastOperationView.setVisibility(View.VISIBLE);
        History dict = App.component.session().getCurrentOrder().getLastOperation();
        // Picks the name line by operation kind: kind "Operacja kartowa" and any kind containing
        // "BLIK" show getTytul1–4; other kinds show getOdbiorca1–4 when isWn() is true and
        // getNadawca1–4 otherwise, falling back to getTytul1–4 if those join to blank.
        if (dict != null) {
            if (dict.getRodzaj().trim().equalsIgnoreCase("Operacja kartowa")) {
                lastOperationPersonNameView.setText(dict.getTytul1() + " " + dict.getTytul2() + " " + dict.getTytul3() + " " + dict.getTytul4());
            } else {
                if (dict.getRodzaj().trim().indexOf("BLIK") >= 0) {
                    lastOperationPersonNameView.setText(dict.getTytul1() + " " + dict.getTytul2() + " " + dict.getTytul3() + " " + dict.getTytul4());
                } else {
                    if (dict.isWn())
                        lastOperationPersonNameView.setText(dict.getOdbiorca1() + " " + dict.getOdbiorca2() + " " + dict.getOdbiorca3() + " " + dict.getOdbiorca4());
                    else
                        lastOperationPersonNameView.setText(dict.getNadawca1() + " " + dict.getNadawca2() + " " + dict.getNadawca3() + " " + dict.getNadawca4());

                    if (lastOperationPersonNameView.getText().toString().trim().equalsIgnoreCase("")) {
                        lastOperationPersonNameView.setText(dict.getTytul1() + " " + dict.getTytul2() + " " + dict.getTytul3() + " " + dict.getTytul4());
                    }
                }
            }
            // The section stays visible only when a non-blank amount is written; a null operation
            // or a blank amount falls through to hiding it.
            if (!dict.getKwota().trim().equals("")) {
                App.component.clock().setAmountText(dict.getKwota(),
                        App.component.session().getCurrentOrder().getCurrency(),
                        String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())),
                        false, mActivity.getWindow().getDecorView(), R.id.operation_money_amount_text_view);
                return;
            }
        }
        lastOperationView.setVisibility(View.GONE);
    }

    /**
     * Reads the stored TransferSettings list under key "0", lets SortHelper pick the current
     * setting, and copies its flags, mode and ratio into fields.
     */
    private void loadSettings() {
        Customer operator = OperationUtils.finder.findActiveOperator();
        List<MedicalRecord> list = OperationUtils.finder.filterRaOperations(operator);
        bankRepository = SecurePreferences.companion.getInstance().getObject("0", ItemList.class);
        accountList = bankRepository.getItems();
        settings = SortHelper.INSTANCE.findCurrentSetting(accountList);
        accountNumber = settings.getAccount();
        // With no stored account, the first "RA" account of the pending customer is used and
        // written into the settings object; this needs at least one such account, since
        // list.get(0) throws on an empty list.
        if (accountNumber == null || accountNumber.isEmpty()) {
            accountNumber = list.get(0).getNumber();
            settings.setAccount(accountNumber);
        }
        showLastOperation = settings.getShowLastOperation();
        showAvailableMoney = settings.getShowAvailableMoney();
        amountMode = settings.getAvailableMoneyType();
        ratio = settings.getMoney();
        accountNumber = settings.getAccount();
    }


    /**
     * Shows a percentage capped at 100. A non-blank availablePercent is used after removing spaces
     * and turning a comma into a dot, e.g. "42,345" shows 42.35 and "105,5" shows 100. Otherwise
     * the percentage is balance / ratio rounded to two decimals before multiplying by 100, so
     * balance 1234 and ratio 2000 give 0.62 and show 62.00.
     */
    private void showOperationAmount(final Activity mActivity) {
        boolean equalsIgnoreCase = App.component.session().getCurrentOrder().getAvailablePercent().trim().equalsIgnoreCase("");
        String str = "";
        try {
            if (!equalsIgnoreCase) {
                str = App.component.session().getCurrentOrder().getAvailablePercent().replaceAll("\\s+", "");
                String replace = str.replace(",", ".");
                if (!replace.isEmpty()) {
                    try {
                        BigDecimal bigDecimal = new BigDecimal(String.valueOf(replace)).setScale(2, RoundingMode.HALF_UP);
                        // compareTo returning 1 means the value is above 100.
                        if (bigDecimal.compareTo(new BigDecimal("100")) == BigDecimal.ONE.intValue()) {
                            App.component.clock().setAmountText("100", "%", String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, mActivity.getWindow().getDecorView(), R.id.available_money_amount_text_view);
                        } else {
                            App.component.clock().setAmountText(bigDecimal.toString(), "%",  String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, mActivity.getWindow().getDecorView(), R.id.available_money_amount_text_view);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        availableMoneyAmountView.setVisibility(View.GONE);
                    }
                }
            } else {
                str = App.component.session().getCurrentOrder().getBalance().replaceAll("\\s+", "");
                String replace2 = str.replace(",", ".");
                if (!replace2.isEmpty()) {
                    try {
                        BigDecimal bigDecimal2 = new BigDecimal(replace2).setScale(2, RoundingMode.HALF_UP);
                        BigDecimal bigDecimal3 = new BigDecimal(String.valueOf(this.ratio)).setScale(2, RoundingMode.HALF_UP);
                        // A ratio of 0 makes divide throw ArithmeticException, which the catch
                        // below turns into hiding the amount view.
                        BigDecimal scale = bigDecimal2.divide(bigDecimal3, 2, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                        if (scale.compareTo(new BigDecimal("100")) == BigDecimal.ONE.intValue()) {
                            App.component.clock().setAmountText("100", "%", String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, mActivity.getWindow().getDecorView(), R.id.available_money_amount_text_view);
                        } else {
                            App.component.clock().setAmountText(scale.toString(), "%", String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, mActivity.getWindow().getDecorView(), R.id.available_money_amount_text_view);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        availableMoneyAmountView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e3) {
            // Failures outside the inner parsing, such as a null balance string, hide the whole
            // available-funds section.
            e3.printStackTrace();
            availableMoneyView.setVisibility(View.GONE);
        }
    }

    private boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        // Moves to state 3 unless already in state 3 or 2, in which case it moves to state 4;
        // expanded is flipped on every call rather than read from the behavior.
        if (topSheetBehavior.getState() != 3 && topSheetBehavior.getState() != 2) {
            topSheetBehavior.setState(3);
            setArrowSelected(true);
        } else {
            topSheetBehavior.setState(4);
            setArrowSelected(false);
        }

        expanded = !expanded;
    }

    /**
     * collapse, expand and hide set states 4, 3 and 5 directly and keep the arrow and the expanded
     * flag in step.
     */
    public void collapse() {
        topSheetBehavior.setState(4);
        setArrowSelected(false);
        expanded = false;
    }

    public void expand() {
        topSheetBehavior.setState(3);
        setArrowSelected(true);
        expanded = true;
    }

    public void hide() {
        topSheetBehavior.setState(5);
        setArrowSelected(false);
        expanded = false;
    }
}
