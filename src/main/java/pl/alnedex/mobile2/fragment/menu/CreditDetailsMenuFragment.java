/*
 * Shows a centred dialog menu for one loan, with optional rows for loan details, the repayment
 * schedule and the details of one instalment. Each action opens KredytActivity with an "akcja"
 * extra naming the chosen view. The loan, the instalment and three boolean flags come from the
 * fragment arguments, and the flags decide which rows are shown and which handlers are attached.
 * No host callback is involved: the loan and, for instalments, the instalment go to the activity
 * as extras. All setup runs inside one try block, so an error stops the remaining steps and is
 * only printed.
 */
package pl.alnedex.mobile2.fragment.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KredytActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Contact;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;

public class CreditDetailsMenuFragment extends androidx.fragment.app.DialogFragment {
    private ConstraintLayout rootLayout;
    private CardView cardLayout;
    private ConstraintLayout headerLayout;
    private TextView headerText;
    private ImageView headerClose;
    private ConstraintLayout bodyLayout;
    private ImageView detailsIcon;
    private TextView detailsText;
    private ImageView scheduleIcon;
    private TextView scheduleText;
    private View rootView;
    /**
     * Loan read from "kredyt"; every handler that starts the activity checks it for null before
     * building the intent.
     */
    private MedicalRecord loan;
    androidx.activity.OnBackPressedCallback backCallback;
    String hexColor = "#414141";
    /**
     * Row flags start as false, and Bundle.getBoolean also gives false for a missing key, so a row
     * is enabled only when the caller sets its flag.
     */
    private boolean showDetails = false;
    private boolean showSchedule = false;
    /**
     * Instalment read from "rataKredytu"; it feeds the header and is forwarded for the
     * instalment-details action.
     */
    private Contact installment;
    private boolean showInstallmentDetails = false;

    // Consumes the release of the back key so the dialog does not react to it.
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }

    /**
     * The header shows R.string.data, " : " and installment.getEmail() when instalment details are
     * requested, otherwise the loan title. If no loan was supplied the dialog is dismissed, but
     * the rest of the setup still runs.
     */
    private void setupContent() {
        if (loan != null) {
            if (showInstallmentDetails)
                headerText.setText(getString(R.string.data) + " : " + installment.getEmail());
            else
            headerText.setText(loan.getTitle());
        } else
            dismiss();

        headerClose.setOnClickListener(this::onCloseClick);
        // The details flag makes the row visible and attaches the loan-details handlers, which
        // send "szczegoly".
        if (showDetails) {
            detailsIcon.setVisibility(View.VISIBLE);
            detailsText.setVisibility(View.VISIBLE);
            detailsIcon.setOnClickListener(this::onDetailsIconClick);
            detailsText.setOnClickListener(this::onDetailsTextClick);
        } else {
            detailsIcon.setVisibility(View.GONE);
            detailsText.setVisibility(View.GONE);
        }
        // With the schedule flag set only listeners are attached, and visibility is left as
        // inflated. These handlers close with dismiss() and then start the activity with
        // "harmonogram".
        if (showSchedule) {
            scheduleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loan != null) {
                        dismiss();
                        Intent intent = new Intent(getActivity(), KredytActivity.class);
                        intent.putExtra("akcja", "harmonogram");
                        intent.putExtra("kredyt", loan);
                        startActivity(intent);
                    }
                }
            });
            scheduleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loan != null) {
                        dismiss();
                        Intent intent = new Intent(getActivity(), KredytActivity.class);
                        intent.putExtra("akcja", "harmonogram");
                        intent.putExtra("kredyt", loan);
                        startActivity(intent);
                    }
                }
            });
        } else {
            scheduleIcon.setVisibility(View.GONE);
            scheduleText.setVisibility(View.GONE);
        }
        // The instalment flag reuses the details row: it makes the row visible and replaces its
        // listeners, because setOnClickListener keeps only the last one. So with both details
        // flags set, a click sends "szczegolyRaty" rather than "szczegoly".
        if (showInstallmentDetails) {
            detailsIcon.setVisibility(View.VISIBLE);
            detailsText.setVisibility(View.VISIBLE);
            detailsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before the null check, so a click always closes the menu even when
                    // no activity is started.
                    dismissAllowingStateLoss();
                    if (loan != null) {
                        Intent intent = new Intent(getActivity(), KredytActivity.class);
                        intent.putExtra("akcja", "szczegolyRaty");
                        intent.putExtra("rataKredytu", installment);
                        intent.putExtra("kredyt", loan);
                        startActivity(intent);
                    }
                }
            });
            detailsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    if (loan != null) {
                        Intent intent = new Intent(getActivity(), KredytActivity.class);
                        intent.putExtra("akcja", "szczegolyRaty");
                        intent.putExtra("rataKredytu", installment);
                        intent.putExtra("kredyt", loan);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Dark theme when the setting is "true", or when it is empty and the system is in dark mode;
     * otherwise light. It reads text2pom into hexColor and colours the header, which needs
     * bindViews to have run.
     */
    private void applyTheme() {
        int theme;
        String status = App.component.clock().getDarkModeSetting();
        if (status.equals("") && App.component.clock().isSystemDarkMode(getActivity()) || status.equals("true")) {
            theme = R.style.DarkTheme;
        } else
            theme = R.style.LightTheme;
        TypedArray attributes = getActivity().getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        hexColor = attributes.getString(0);
        if (theme == R.style.LightTheme)
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        else
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));
    }

    /**
     * The root is tinted at 50% alpha with "#80" plus the six digits of hexColor, using the value
     * held when this runs, before applyTheme. The close icon, unlike the other icons, is not
     * tinted here.
     */
    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.fragment_credit_details_menu_root);
        rootLayout.setBackgroundColor(Color.parseColor("#80"+hexColor.replace("#","")));
        cardLayout = view.findViewById(R.id.fragment_credit_details_menu_card);
        headerLayout = view.findViewById(R.id.fragment_credit_details_menu_header);
        headerText = view.findViewById(R.id.fragment_credit_details_menu_header_text);
        headerClose = view.findViewById(R.id.fragment_credit_details_menu_header_close);
        bodyLayout = view.findViewById(R.id.fragment_credit_details_menu_body);
        detailsIcon = view.findViewById(R.id.fragment_credit_details_menu_body_szczegoly);
        DrawableCompat.setTint(detailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        detailsText = view.findViewById(R.id.fragment_credit_details_menu_body_szczegoly_text);
        detailsText.setTextColor(ThemeColors.getInstance().getAccentColor());
        scheduleIcon = view.findViewById(R.id.fragment_credit_details_menu_body_harmonogram);
        DrawableCompat.setTint(scheduleIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        scheduleText = view.findViewById(R.id.fragment_credit_details_menu_body_harmonogram_text);
        scheduleText.setTextColor(ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Closes first, then opens the loan details only if a loan was supplied.
     */
    private void onDetailsTextClick(View view) {
        dismissAllowingStateLoss();
        if (loan != null) {
            Intent intent = new Intent(getActivity(), KredytActivity.class);
            intent.putExtra("akcja", "szczegoly");
            intent.putExtra("kredyt", loan);
            startActivity(intent);
        }
    }

    private void onDetailsIconClick(View view) {
        dismissAllowingStateLoss();
        if (loan != null) {
            Intent intent = new Intent(getActivity(), KredytActivity.class);
            intent.putExtra("akcja", "szczegoly");
            intent.putExtra("kredyt", loan);
            startActivity(intent);
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the menu whenever the activity stops; failures of the dismissal are ignored.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_credit_details_menu, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Any exception, such as a missing arguments bundle or a "kredyt" value that is not a
        // MedicalRecord, is printed. The view then stays in whatever state the setup had reached.
        try {
            Bundle args = getArguments();
            loan = (MedicalRecord) args.getParcelable("kredyt");
            showDetails = args.getBoolean("szczegoly");
            showSchedule = args.getBoolean("harmonogram");
            installment = args.getParcelable("rataKredytu");
            showInstallmentDetails = args.getBoolean("szczegolyRaty");
            bindViews(view);
            applyTheme();
            setupContent();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Back presses through the dispatcher close the menu; the registration follows this
        // fragment's lifecycle.
        backCallback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                CreditDetailsMenuFragment.this.dismiss();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches and cancelling are disabled, so the dialog closes only through dismiss
        // calls.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // Transparent background inset 20 pixels on each side, so only the inflated layout is
        // visible.
        InsetDrawable inset = new InsetDrawable(back, 20);

        dialog.getWindow().setBackgroundDrawable(inset);

        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> isBackKey(dialogInterface, i, keyEvent));
        return dialog;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        Point size = new Point();

        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // The width is 90% of the display, e.g. 1440 px gives 1296 px, and the height wraps the
        // content. The layout is set before super.onResume().
        int width = (int) (size.x * 0.9);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }
}
