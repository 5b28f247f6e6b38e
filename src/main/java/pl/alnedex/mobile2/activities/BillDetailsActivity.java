package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;

/**
 * Account details: shows what the MedicalRecord passed under the extra "p" holds (name, number,
 * balance, available funds and owner). Opened from the home screen's account card and from the
 * accounts list and its menu.
 */
public class BillDetailsActivity extends BaseActivity implements StringCallback {

    private MedicalRecord product;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_bill_details);

        ImageView toolbarImage = findViewById(R.id.new_toolbar_image);
        TextView toolbarText = findViewById(R.id.new_toolbar_text);
        FrameLayout toolbarMenu = findViewById(R.id.new_toolbar_menu);
        toolbarText.setText(R.string.bill_details_title);
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(v -> finish());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            product = extras.getParcelable("p");
        }
        if (product != null) {
            bindDetails(product);
        }
    }

    /**
     * Amounts go through setAmountText in the theme's text colour; an empty amount hides its row.
     */
    private void bindDetails(MedicalRecord record) {
        TypedArray typedArray = getTheme().obtainStyledAttributes(
                App.component.clock().resolveThemeResId(this), new int[]{R.attr.text2pom});
        String textColor = typedArray.getString(0);
        typedArray.recycle();

        ((TextView) findViewById(R.id.bill_details_name)).setText(record.getName());
        ((TextView) findViewById(R.id.bill_details_number))
                .setText(App.component.clock().formatAccountNumber(record.getNumber()));
        App.component.clock().setAmountText(record.getBalance(), record.getCurrency(), textColor, false,
                getWindow().getDecorView(), R.id.bill_details_balance);
        App.component.clock().setAmountText(record.getAvailableAmount(), record.getCurrency(), textColor, false,
                getWindow().getDecorView(), R.id.bill_details_available);
        ((TextView) findViewById(R.id.bill_details_owner)).setText(record.getOwnerName());
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    @Override
    public void onModel(PushMessage model) {
        openBlikOperation(model);
    }
}
