/*
 * Runs the profile-name step of device registration: it marks step two as current in the step
 * indicator, greys steps three and four, and checks the typed name before moving on. In
 * onActivityCreated it gets the host activity, reads the minimum name length, collects the labels
 * of the session's orders, binds and styles the views, attaches the listeners, and restores any
 * saved name. The next button checks the name and shows an alert if the check fails. If it passes,
 * the button writes the name into the RegisterData shared with the activity and navigates to the
 * next phase, passing that data in a bundle under "register".
 */
package pl.alnedex.mobile2.fragment.register;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ActivityHelper;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;

public class RegisterAccountNameFragment extends Fragment {

	/**
	 * Shared registration state, taken from the activity or newly created in onActivityCreated,
	 * then given the profile name and handed to the next screen.
	 */
	private RegisterData registerData;
	private String profileName = "";
	/**
	 * Replaced in bindViews by the theme's text2pom attribute, so this default only holds before
	 * binding.
	 */
	private String textColorHex = "#414141";
	int themeResId = R.style.LightTheme;
	/**
	 * Credential labels of every order in the session. A name whose trimmed text equals one of
	 * them, case-sensitively, is rejected.
	 */
	private ArrayList<String> existingNames;
	private int minNameLength;
	/**
	 * Last alert shown by validateName, kept so a new alert is not opened while one is still
	 * showing.
	 */
	private Dialog activeDialog = null;
	private ConfirmDialogParams confirmParams = null;

	// views
	private View rootView;
	private ImageView toolbarImage;
	private TextView toolbarTitle;
	private FrameLayout toolbarMenu;
	private RelativeLayout step2Rl;
	private TextView step2RlText;
	private TextView step2Text;
	private RelativeLayout step3Rl;
	private TextView step3RlText;
	private TextView step3Text;
	private RelativeLayout step4Rl;
	private TextView step4RlText;
	private TextView step4Text;
	private TextInputLayout nameInputLayout;
	private EditText nameEdit;
	private MyNewButton nextButton;

	RegisterDeviceActivity activity;
	private InputMethodManager inputMethodManager;

	/**
	 * Also stores the result in confirmParams. All callbacks are empty, so the dialog only informs
	 * and OK simply closes it.
	 */
	private ConfirmDialogParams createErrorParams(@NonNull String descriptionString) {

		return confirmParams = new ConfirmDialogParams(activity,
				// get string by resource ID
				getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
				descriptionString,
				// get string by resource ID
				getString(android.R.string.ok),
				"",
				ThemeColors.getInstance().getAccentColor(),
				ThemeColors.getInstance().getAccentColor(), false,
				new DialogCallbacks() {
			@Override
			public void onPositiveClick() {
			}

			@Override
			public void onNegativeClick() {
			}

			@Override
			public void onNeutralClick() {
			}

			@Override
			public void onDismiss() {
			}
		});
	}

	private void setupToolbar() {
		toolbarTitle.setText(getString(R.string.aktywacja_konta));
		toolbarMenu.setVisibility(View.GONE);

		Drawable navDr = toolbarImage.getDrawable();
		DrawableCompat.setTint(
				navDr, ThemeColors.getInstance().getAccentColor());

		// The back arrow delegates to the activity's back handling.
		final RegisterAccountNameFragment fr = this;
		toolbarImage.setOnClickListener(fr::onBackClick);
	}

	private void fillName(RegisterData registerData)
	{
		// Copies only a name that is non-blank after trimming, so a blank saved name leaves the
		// field untouched.
		if (registerData != null && !registerData.getProfileName().trim().equalsIgnoreCase("")) {
			nameEdit.setText(registerData.getProfileName());
		}
	}

	private void bindViews(View view) {

		// theme resource ID from the app's theme provider, falls back to the light theme
		themeResId = R.style.LightTheme;
		// Any failure while resolving the theme is ignored and the light theme set above is kept.
		try {
			themeResId = App.component.clock().
					resolveThemeResId(activity); // get theme resource ID
		} catch (Exception ex) {
		}

		TypedArray array2 = activity.getTheme().obtainStyledAttributes(
				themeResId, new int[]{
						R.attr.text2pom
				});
		textColorHex = array2.getString(0);
		// The TypedArray must be recycled once the value is read.
		array2.recycle();

		toolbarImage = view.findViewById(R.id.new_toolbar_image);
		toolbarTitle = view.findViewById(R.id.new_toolbar_text);
		toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
		setupToolbar();

		step2Rl = view.findViewById(R.id.krok2_rl);
		step2RlText = view.findViewById(R.id.krok2_rl_text);
		step2Text = view.findViewById(R.id.krok2_text);
		step3Rl = view.findViewById(R.id.krok3_rl);
		step3RlText = view.findViewById(R.id.krok3_rl_text);
		step3Text = view.findViewById(R.id.krok3_text);
		step4Rl = view.findViewById(R.id.krok4_rl);
		step4RlText = view.findViewById(R.id.krok4_rl_text);
		step4Text = view.findViewById(R.id.krok4_text);
		// Needs the step views found just above, so it must follow these lookups.
		applyStepStyles();

		nameInputLayout = view.findViewById(R.id.register_name_til);
		nameEdit = view.findViewById(R.id.register_name_edit);

		nextButton = view.findViewById(R.id.register_account_name_next_button);
	}

	private void onBackClick(View v) {
		activity.onBackPressed();
	}

	private void applyStepStyles() {
		// Assumes the step backgrounds are GradientDrawables, because the cast throws otherwise.
		GradientDrawable colorStep = (GradientDrawable) step2Rl.getBackground();
		colorStep.setColor(ThemeColors.getInstance().getAccentColor());
		step2RlText.setTextColor(
				Color.parseColor("#ffffff")); // always white
		step2Text.setTypeface(null, Typeface.BOLD);

		colorStep = (GradientDrawable) step3Rl.getBackground();
		colorStep.setColor(Color.parseColor("#dbdbdb"));
		colorStep = (GradientDrawable) step4Rl.getBackground();
		colorStep.setColor(Color.parseColor("#dbdbdb"));
	}


	/**
	 * Must run after bindViews, since both listeners use the bound name field and button.
	 */
	private void setupListeners() {

		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				int strokeColor;
				int strokeWidth;
				GradientDrawable nameDr = (GradientDrawable)
						nameEdit.getBackground();

				// A focused field gets a 2-pixel accent outline. Losing focus hides the keyboard
				// and switches to the theme's strColor at 3 pixels.
				if (focused) {
					strokeColor =
							ThemeColors.getInstance().getAccentColor();
					strokeWidth = 2;
				} else {
					inputMethodManager.hideSoftInputFromWindow(getView()
							.getWindowToken(), 0);
					strokeColor = UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor);
					strokeWidth = 3;
				}

				nameDr.setStroke(strokeWidth, strokeColor);
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (getActivity() != null) ActivityHelper.hideKeyboard(getActivity());

				// On failure validateName has already shown the alert and refocused the field, so
				// the handler just stops.
				if( !validateName() ) return;

				registerData.setProfileName(nameEdit.getText().toString());
				// Saved on the activity before navigating, so returning to this step can restore
				// the name through fillName.
				activity.setRegistration(registerData);
				final Bundle bundle = new Bundle();
				bundle.putParcelable("register", registerData);
				final NavController navController = Navigation.findNavController(getActivity(),  R.id.register_nav_host_fragment);
				navController.navigate(R.id.action_registerAccountNameFragment_to_registerPhase3Fragment, bundle);
			}
		});
	}

	/**
	 * Returns true only when both checks pass. The length check counts untrimmed text, so with a
	 * minimum of 3, "ab " passes it, and then its trimmed form "ab" is compared against
	 * existingNames.
	 */
	private Boolean validateName() {

		Boolean resoult = false;

		if (nameEdit.getText().toString().length() < minNameLength) {
			// Skips creating a second alert while one is visible, but still refocuses the field.
			if (activeDialog == null || !activeDialog.isShowing()) {
				activeDialog = AppUtils.createAlertDialog(
						createErrorParams(getString(R.string.too_short_profile_name)));
				activity.styleDialog(activeDialog);
			}
			nameEdit.requestFocus();
			return resoult;
		}

		if (existingNames.contains(nameEdit.getText().toString().trim())) {
			if (activeDialog == null || !activeDialog.isShowing()) {
				activeDialog = AppUtils.createAlertDialog(
						createErrorParams(getString(R.string.nazwa_profilu_istnieje)));
				activity.styleDialog(activeDialog);
			}
			nameEdit.requestFocus();
			return resoult;
		}
		return !resoult;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_register_account_name, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Kept because views are bound later in onActivityCreated, not here.
		rootView = view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast requires the host to be a RegisterDeviceActivity.
		activity = (RegisterDeviceActivity) getActivity();
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any keyboard left open by the previous step when this screen appears.
		inputMethodManager.hideSoftInputFromWindow(getView()
				.getWindowToken(), 0);
		minNameLength = getResources().getInteger(R.integer.minProfileNameLength);

		// Rebuilt each time the activity is created, so it reflects the session's current orders.
		existingNames = new ArrayList<>();
		for (final Order order : App.component.session().getOrders()) {
			existingNames.add(order.getCredentials().getLabel());
		}

		bindViews(rootView);
		setupListeners();

		// If reading the saved registration throws, the whole activity is closed and the
		// registration is abandoned.
		try {
			if (activity.getRegistration() != null) {
				registerData = activity.getRegistration();
				fillName(registerData);
			} else
				registerData = new RegisterData();
		} catch (Exception e) {
			e.printStackTrace();
			activity.finish();
		}
	}

}
