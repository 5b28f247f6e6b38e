/*
 * Shows a one-time payment code with a countdown, fetching a new one from the repository or
 * reusing the stored session when its window has not passed. onActivityCreated reads the config
 * level, binds the views and either asks for overlay permission or calls refreshCode. refreshCode
 * leads to fetchBlikCode, whose callback parses the response, stores it through setSchedule and
 * calls showBlikCode; showError is the failure path for both. showBlikCode starts a CodeTimer
 * whose ticks redraw the progress bar, switch its colours near expiry and may open a pending
 * notification screen. The timer, its state flag and the view fields are shared by all of these
 * paths.
 */
package pl.alnedex.mobile2.fragment.blik;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.activities.BlikPaymentActivity;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.BlikSession;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;

/**
 * Every method here reads views bound by initViews, so none of them may run before
 * onActivityCreated has bound the views or after onDestroyView has nulled some of them.
 */
public class GenerateBlikFragment extends Fragment {

	/**
	 * Records whether a CodeTimer is counting; the constructor and onTick set STARTED and onFinish
	 * sets STOPPED.
	 */
	private enum TimerState {
		STARTED, STOPPED
	}
	BlikActivity activity;
	String expiresAt;
	private View rootView;
	private BlikSession blikData = null;
	private CardView codeCard;
	private ConstraintLayout codeItem;
	private TextView codeLabel;
	private ConstraintLayout codeProgressLayout;
	private TextView codeText;
	private ProgressBar codeProgress;
	private TextView progressText;
	private CardView codeFooter;
	private TextView blikLabel;
	private ImageView blikImageLabel;
	private MyNewButton newBlikButton;
	private Dialog progressDialog;
	private TextView phonePaymentButton;
	private TextView paymentRequestButton;


	/**
	 * Read in onActivityCreated and falls back to 1 when the stored value is missing or not a
	 * number; only a level of 2 or more lets fetchBlikCode split the extra text on '#'.
	 */
	private int configLevel = 1;
	private PushMessage blikNotification = null;
	/**
	 * showBlikCode reads this before it replaces a running timer, so that it cancels only a timer
	 * that is still counting.
	 */
	private TimerState timerState = TimerState.STOPPED;
	/**
	 * Only one countdown is kept; showBlikCode replaces it, and onDestroyView cancels it and
	 * clears it.
	 */
	private CodeTimer timer = null;
	/**
	 * Has no time zone set, so it parses and formats in the device default zone, unlike the
	 * Warsaw-zoned parser used in setData and onTick.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private boolean autoRefresh = true;
	private ConfirmDialogParams messageDialogHolder = null;
	private Dialog alertDialog = null;

	private String extraText = "";
	/**
	 * Replaced in initViews by the theme's text2pom attribute, and used as the colour of a
	 * non-negative available amount.
	 */
	private String accentColor = "#414141";
	int themeStyle = R.style.LightTheme;

	private ConstraintLayout refreshButton;
	private ImageView refreshButtonImage;
	private TextView refreshButtonText;

	private AppCompatImageView blikImage;
	private ImageView copyButtonImage;
	private TextView copyButtonText;
	private CardView juniorCodeCard;
	private TextView juniorCodeText;
	private CardView accountCodeCard;
	private TextView accountNameText;
	private MyAmountTextView availableMoney;
	/**
	 * Copied from the session in showBlikCode so that onTick can put the warning threshold at a
	 * quarter of it.
	 */
	private int validitySeconds;
	private Calendar calendar;
	private ConstraintLayout copyButton;

	/**
	 * Keeps at most one message dialog on screen, and builds a new one only when none exists or
	 * the last one has been closed.
	 */
	private void showMessage(String message) {


		if(alertDialog==null || !alertDialog.isShowing()){
			alertDialog = AppUtils.createAlertDialog(createMessageDialog(message));
			activity.styleDialog(alertDialog);
		}
	}

	/**
	 * The toast appears only when the system reports that a rationale should be shown, and the
	 * permission is requested either way.
	 */
	private void requestPermission(String permissionName, int permissionRequestCode) {

		if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), permissionName)) {
			Toast.makeText(getActivity(), getString(R.string.zezwol_dla_poprawnego_dzialania), Toast.LENGTH_LONG).show();
		}

		ActivityCompat.requestPermissions(getActivity(),
				new String[]{permissionName},
				permissionRequestCode);
	}

	/**
	 * Builds the two code arguments from extra: with configLevel 2 and "abc#def" they become "abc"
	 * and "def", while without a '#' after the first character the whole text goes first and the
	 * second is empty.
	 */
	private void fetchBlikCode(String extra, String registered) {

		String[] codes = new String[2];

		try {
			// The test is indexOf > 0, so a '#' in the first position is not treated as a
			// separator.
			if (extra.indexOf("#") > 0 && configLevel >= 2) {
				codes = extra.split("#");

				try {
					if (codes[0] == null) codes[0] = "";
					if (codes[1] == null) codes[1] = "";
				} catch (Exception e) {
					e.printStackTrace();
				}


			} else {
				codes[0] = extra;
				codes[1] = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			codes[0] = "";
			codes[1] = "";
		}


		// The host passed here gives the repository the activity and nothing else: it reports
		// itself active and returns null for the container, user and post.
		App.component.repository().requestBlikCode(codes[0], codes[1], registered, new ScreenHost<String>() {
			@Override
			public ViewGroup getContainer() {
				return null;
			}

			@Override
			public AppCompatActivity getHostActivity() {
				return activity;
			}

			@Override
			public boolean isActive() {
				return true;
			}

			@Override
			public MutableLiveData<Customer> getUserLiveData() {
				return null;
			}

			@Override
			public Customer getUser() {
				return null;
			}

			@Override
			public MedicalRecord getCurrentPost() {
				return null;
			}

			// Runs with the raw response text and decides between success and error using both
			// that text and the result of the session's last response.
			@Override
			public void setData(String response) {
				// The wait dialog is dismissed only while the activity is not finishing, so a late
				// callback does not touch a dialog that is being torn down.
				if (progressDialog != null && !activity.isFinishing()) {
					progressDialog.dismiss();
				}

				// Success needs the last response's result to equal "OK" and the trimmed body to
				// be neither "NOK" nor "error", case ignored.
				if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !response.trim().equalsIgnoreCase("NOK") && !response.trim().equalsIgnoreCase("error")) { //request succeeded
					String message = "";
					try {

						Gson gson = new GsonBuilder().create();
						// Any failure from here on (bad JSON, a bad date or a non-numeric
						// validity) falls to the catch and shows the generation error string.
						blikData = gson.fromJson(response, BlikSession.class);

						// createdAt is read as Warsaw time, so the Date it gives is an absolute
						// instant no matter which zone the device uses.
						final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sdf.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
						Date createdAt = sdf.parse(blikData.getCreatedAt());

						final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sdf2.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));

						Date date = new Date(createdAt.getTime());
						// Expiry is creation plus validity: with 120 seconds it is createdAt plus
						// 120000 ms, added in int arithmetic before it meets the long.
						Date aTime = new Date(date.getTime() + Integer.parseInt(blikData.getValiditySeconds()) * 1000);
						// Formatted with the default-zone dateFormat field, so the expiresAt text
						// is in device local time.
						expiresAt = dateFormat.format(aTime);
						blikData.setExpiresAt(expiresAt);
						// The parsed session is stored before it is drawn; refreshCode and the
						// copy button read it back through getSchedule.
						App.component.app().setSchedule(blikData);
						showBlikCode(blikData);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						message = getString(R.string.blad_generowania_blik);
					}
					// Reached only when the try block threw, because a successful parse returns
					// before this line.
					showError(message);
				} else {
					// The server's own message is preferred, and the generic fetch error string is
					// used only when that message is blank.
					if (!App.component.session().getCurrentOrder().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
						showError(App.component.session().getCurrentOrder().getLastResponse().getMessage());
					} else {
						showError(getString(R.string.blad_pobierania_blik));
					}
				}
			}

			@Override
			public void refresh() {
				// The repository calls this to show the wait dialog that setData later dismisses.
				progressDialog.show();
			}

		});

	}

	/**
	 * Fills the code screen from a session, sets the copy and payment buttons, and starts or
	 * restarts the countdown. Any exception in the main block opens MainActivity, and the junior
	 * section below still runs after that.
	 */
	private void showBlikCode(BlikSession blikData) {

		try {

			calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getDefault());


			// The first bank whose login matches the current user id and whose available-funds
			// flag is "yes" or "true" shows the account card, and the loop stops there.
			for (Bank bank : App.component.app().getSettings().getBanks()) {
				if (bank.getLogin().equalsIgnoreCase(App.component.app().getSettings().getUserId())) {
					if (bank.getAvailableFunds().trim().equalsIgnoreCase("yes") || bank.getAvailableFunds().trim().equalsIgnoreCase("true")) {

						accountCodeCard.setVisibility(View.VISIBLE);
						availableMoney.setVisibility(View.VISIBLE);
						accountNameText.setVisibility(View.VISIBLE);
						blikImage.setVisibility(View.VISIBLE);


						accountNameText.setText(blikData.getAccountName());
						try {
							// A leading minus makes the amount red, because Color.RED masked to 24
							// bits formats as "#FF0000"; other amounts use the theme accent
							// colour.
							if (blikData.getAmount().startsWith("-"))
								App.component.clock().setAmountText(blikData.getAmount(), " PLN", String.format("#%06X", (0xFFFFFF & Color.RED)), false, activity.getWindow().getDecorView(), R.id.blik_available_money);
							else
								App.component.clock().setAmountText(blikData.getAmount(), " PLN", accentColor, false, activity.getWindow().getDecorView(), R.id.blik_available_money);
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					}
				}
			}


			codeProgressLayout.setVisibility(View.VISIBLE);
			codeLabel.setVisibility(View.GONE);
			codeText.setVisibility(View.VISIBLE);
			codeText.setTextSize(56);
			// Shows the first six characters as two groups of three, so "123456" becomes "123
			// 456"; a shorter code throws and takes the outer catch path to MainActivity.
			codeText.setText(blikData.getCode().substring(0, 3) + " " + blikData.getCode().substring(3, 6));
			copyButton.setVisibility(View.VISIBLE);
			blikImageLabel.setVisibility(View.VISIBLE);
			blikLabel.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.GONE);
			newBlikButton.setVisibility(View.GONE);

			// The copy button is enabled only when the app-level flag is set, and otherwise it is
			// hidden and its listener removed.
			if (App.component.app().isFlagR()) {
				enableCopy();
			} else {
				disableCopy();
			}

			long timeLeft = 0;

			try {
				// Remaining time is creation plus validity minus the time elapsed since the last
				// sync; if createdAt cannot be parsed, timeLeft stays 0.
				timeLeft = dateFormat.parse(blikData.getCreatedAt()).getTime() + Integer.parseInt(blikData.getValiditySeconds()) * 1000L -
						(System.currentTimeMillis() - App.component.app().getLastSyncTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			validitySeconds = Integer.parseInt(blikData.getValiditySeconds());

			// Caps the countdown at the full validity, so with 120 seconds a computed 150000 ms
			// becomes 120000 ms.
			if ((int) timeLeft / 1000 > validitySeconds)
				timeLeft = validitySeconds * 1000;

			if (timeLeft >= 0) {


				// When a timer already exists, the bar is first set to max minus the remaining
				// seconds, so 90 seconds left on a max of 120 gives 30. A first timer starts
				// without this preset.
				if (timer != null) {
					if (timerState == TimerState.STARTED) {
						timer.cancel();
						int progress = codeProgress.getMax() - (int) (timeLeft / 1000);
						codeProgress.setProgress(progress);
						timer = new CodeTimer(timeLeft);
						timer.start();
					} else if (timerState == TimerState.STOPPED) {
						int progress = codeProgress.getMax() - (int) (timeLeft / 1000);
						codeProgress.setProgress(progress);
						timer = new CodeTimer(timeLeft);
						timer.start();
					}
				} else {
					// A timeLeft of exactly 0, which includes a createdAt that failed to parse,
					// still starts a timer of zero length.
					timer = new CodeTimer(timeLeft);
					timer.start();
				}

				refreshButton.setVisibility(View.GONE);
			} else {
				// showError clears getLoginDziecka(), so the junior check below then takes its
				// else branch and hides the junior card.
				showError(getString(R.string.kod_blik_wygasl));
				disableCopy();
			}

			// The payment buttons are considered only when confirm mode is "true" or "yes" and
			// access is enabled; otherwise both are hidden.
			if ((App.component.app().getSettings().getConfirmMode().equalsIgnoreCase("true") || App.component.app().getSettings().getConfirmMode().equalsIgnoreCase("yes"))
					&& App.component.app().getSettings().isAccessEnabled()) {
				boolean clientAvailable = false;

				// Phone payment needs a preferred account that is neither blank nor "0" and that
				// matches, after trimming, the number of an account marked primary.
				if (!App.component.app().getSettings().getPreferredAccount().trim().equalsIgnoreCase("") && !App.component.app().getSettings().getPreferredAccount().trim().equalsIgnoreCase("0")) {
					for (MedicalRecord post : App.component.app().getSettings().getAccounts()) {
						if (post.getNumber().trim().equalsIgnoreCase(App.component.app().getSettings().getPreferredAccount().trim()) && post.isPrimary()) {
							clientAvailable = true;
							break;
						}
					}
				}

				if (clientAvailable) {
					setPhonePaymentVisible(true);
				} else {
					setPhonePaymentVisible(false);
				}

				// An enabled request service with confirmation required shows a working button;
				// without confirmation it is shown at half opacity with no listener, and a
				// disabled service hides it.
				boolean requestEnabled = App.component.session().getCurrentOrder().isRequestServiceEnabled();

				if (requestEnabled) {
					if (App.component.app().getSettings().isRequireConfirm()) {
						setPaymentRequestVisible(true);
					} else
						setPaymentRequestState(false);
				} else {
					setPaymentRequestVisible(false);
				}
			} else {
				setPhonePaymentVisible(false);
				setPaymentRequestVisible(false);
			}
		} catch (Exception e) {
			// If activity is null, the junior check below dereferences it anyway.
			e.printStackTrace();
			if (activity != null)
				startActivity(new Intent(activity, MainActivity.class));
		}


		// This runs even when the block above failed. Non-blank text from getLoginDziecka()
		// switches to the junior layout, hiding the footer, refresh and new-code buttons.
		if (!activity.getLoginDziecka().trim().equalsIgnoreCase("")) {
			codeFooter.setVisibility(View.GONE);
			refreshButton.setVisibility(View.GONE);
			newBlikButton.setVisibility(View.GONE);

			juniorCodeCard.setVisibility(View.VISIBLE);
			juniorCodeText.setText(blikData.getJuniorCode());
		} else {

			juniorCodeCard.setVisibility(View.GONE);
		}

	}

	/**
	 * Showing the button also attaches its listener and hiding it removes the listener, so a
	 * hidden button never keeps a stale handler.
	 */
	private void setPhonePaymentVisible(boolean visible) {

		if (visible) {
			phonePaymentButton.setVisibility(View.VISIBLE);
			phonePaymentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without contacts permission a tap only requests it with code 3, so the
					// payment screen opens on a later tap made once permission is granted.
					if (ActivityCompat.checkSelfPermission(getActivity(),
							Manifest.permission.READ_CONTACTS)
							!= PackageManager.PERMISSION_GRANTED) {
						requestPermission(Manifest.permission.READ_CONTACTS, 3);
					} else {
						Intent phonePayment = new Intent(getActivity(), BlikPaymentActivity.class);
						phonePayment.putExtra("title", getString(R.string.przelew_na_telefon));
						startActivity(phonePayment);
					}
				}
			});

		} else {
			phonePaymentButton.setVisibility(View.GONE);
			phonePaymentButton.setOnClickListener(null);

		}
	}

	/**
	 * Both buttons fetch a fresh code with empty extra and registration text, whatever the
	 * getLoginDziecka() value is.
	 */
	private void setClickListeners() {
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchBlikCode("", "");
			}
		});

		newBlikButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchBlikCode("", "");
			}
		});
	}

	/**
	 * Called from onTick once the remaining time is under a quarter of the validity, and turns the
	 * bar into a red-to-lighter-red gradient.
	 */
	private void setProgressWarning() {
		int startColor = 0xffff0000;
		int endColor = App.component.clock().brightenColorValue(0xffff0000);

		LayerDrawable drawable = (LayerDrawable) codeProgress.getProgressDrawable();

		// Layer 1 of the progress drawable must be a RotateDrawable wrapping a GradientDrawable;
		// any other shape throws here, and onTick catches that.
		GradientDrawable progressDrawable = (GradientDrawable) ((RotateDrawable) drawable.getDrawable(1)).getDrawable();
		progressDrawable.setColors(new int[]{startColor, endColor});

		// The refresh button appears on warning only outside the junior layout, when
		// getLoginDziecka() is blank.
		if (!activity.getLoginDziecka().trim().equalsIgnoreCase("")) {
			refreshButton.setVisibility(View.GONE);
		} else {
			refreshButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restores the accent gradient above the warning threshold, so the colours return if a new
	 * code restarts the timer.
	 */
	private void setProgressNormal() {
		int[] colors = {ThemeColors.getInstance().getAccentColor(), App.component.clock().brightenColorValue(ThemeColors.getInstance().getAccentColor())};
		LayerDrawable drawable = (LayerDrawable) codeProgress.getProgressDrawable();

		GradientDrawable progressDrawable = (GradientDrawable) ((RotateDrawable) drawable.getDrawable(1)).getDrawable();
		progressDrawable.setColors(colors);
	}

	/**
	 * Runs from the CodeTimer constructor, so each new countdown restarts the app-level timer.
	 */
	private void notifyCodeStarted() {
		App.component.app().restartTimer();
	}

	/**
	 * The single OK button leads to the overlay-permission request, and the other callbacks do
	 * nothing.
	 */
	private ConfirmDialogParams createMessageDialog(String message) {
		ConfirmDialogParams dialogHolder =
				new ConfirmDialogParams(getActivity(), "", message,
						getString(R.string.ok), "",
						ThemeColors.getInstance().getAccentColor(),
						ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
					@Override
					public void onPositiveClick() {
						// Sends the user to the overlay settings, and the result comes back
						// through onActivityResult with code 123.
						requestOverlayPermission();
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

		// The params are kept in a field as well as returned to showMessage.
		messageDialogHolder = dialogHolder;

		return dialogHolder;
	}

	/**
	 * Binds every view field, hides the optional parts and applies theme colours. Any exception is
	 * printed and swallowed, so views after the failing one stay unbound.
	 */
	private void initViews(View viewList) {


		try {

			themeStyle = R.style.LightTheme;

			try {
				// LightTheme stays if the theme cannot be resolved, and that value picks the light
				// colour branch below.
				themeStyle = App.component.clock().resolveThemeResId(activity);
			} catch (Exception e) {
			}

			// The TypedArray is recycled right after its single attribute has been read.
			TypedArray typedArray = activity.getTheme().obtainStyledAttributes(themeStyle, new int[]{R.attr.text2pom});
			accentColor = typedArray.getString(0);
			typedArray.recycle();

			// Built here, before any fetch, because setData and refresh show and dismiss it.
			progressDialog = AppUtils.createWaitDialog(getActivity(), false);

			accountCodeCard = viewList.findViewById(R.id.blikCodeAccount);
			accountCodeCard.setVisibility(View.GONE);
			accountNameText = viewList.findViewById(R.id.blikAccountName);
			accountNameText.setVisibility(View.GONE);
			availableMoney = viewList.findViewById(R.id.blik_available_money);
			availableMoney.setVisibility(View.GONE);

			codeCard = viewList.findViewById(R.id.kod_blik_card);

			codeItem = viewList.findViewById(R.id.kod_blik_item);

			codeLabel = viewList.findViewById(R.id.kod_blik_label);

			codeLabel.setVisibility(View.GONE);

			codeText = viewList.findViewById(R.id.kod_blik);
			codeText.setVisibility(View.INVISIBLE);

			codeProgressLayout = viewList.findViewById(R.id.kod_blik_progress_cl);
			codeProgress = viewList.findViewById(R.id.kod_blik_progress);

			// The bar starts with the accent gradient, the same one setProgressNormal puts back.
			int[] coloArray = {ThemeColors.getInstance().getAccentColor(), App.component.clock().brightenColorValue(ThemeColors.getInstance().getAccentColor())};
			LayerDrawable drawable = (LayerDrawable) codeProgress.getProgressDrawable();
			GradientDrawable progressDrawable = (GradientDrawable) ((RotateDrawable) drawable.getDrawable(1)).getDrawable();
			progressDrawable.setColors(coloArray);


			progressText = viewList.findViewById(R.id.kod_blik_progress_text);

			blikImage = viewList.findViewById(R.id.blikImage);
			blikImage.setImageDrawable(getResources().getDrawable(R.drawable.blikmalutki, null));
			blikImage.setVisibility(View.GONE);

			blikImageLabel = viewList.findViewById(R.id.blik_image_label);
			blikImageLabel.setVisibility(View.GONE);

			blikLabel = viewList.findViewById(R.id.blik_label);
			blikLabel.setVisibility(View.GONE);

			copyButton = viewList.findViewById(R.id.kopiuj_blik_button);
			GradientDrawable backgroundGradientkopiuj = (GradientDrawable) copyButton.getBackground();

			backgroundGradientkopiuj.setStroke(3, ThemeColors.getInstance().getAccentColor());
			backgroundGradientkopiuj.setColor(ThemeColors.getInstance().getAccentColor());

			copyButton.setVisibility(View.GONE);

			copyButtonImage = viewList.findViewById(R.id.kopiuj_blik_button_image);
			copyButtonText = viewList.findViewById(R.id.kopiuj_blik_button_text);

			refreshButton = viewList.findViewById(R.id.odswiez_blik_button);
			GradientDrawable backgroundGradientOdsw = (GradientDrawable) refreshButton.getBackground();

			backgroundGradientOdsw.setStroke(3, ThemeColors.getInstance().getAccentColor());

			refreshButton.setVisibility(View.GONE);

			refreshButtonImage = viewList.findViewById(R.id.odswiez_blik_button_image);

			DrawableCompat.setTint(refreshButtonImage.getDrawable(), ThemeColors.getInstance().getAccentColor());


			refreshButtonText = viewList.findViewById(R.id.odswiez_blik_button_text);

			// The light theme uses a white refresh background and track with black progress text;
			// the dark theme uses a dark grey background and track with white text.
			if (themeStyle == R.style.LightTheme) {
				refreshButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
				progressText.setTextColor(Color.parseColor("#000000"));

				Drawable background = refreshButton.getBackground();
				if (background instanceof ShapeDrawable) {
					((ShapeDrawable) background).getPaint().setColor(Color.parseColor("#ffffff"));
				} else if (background instanceof GradientDrawable) {
					((GradientDrawable) background).setColor(Color.parseColor("#ffffff"));
				} else if (background instanceof ColorDrawable) {
					((ColorDrawable) background).setColor(Color.parseColor("#ffffff"));
				}

				// Layer 0 of the progress drawable is its track, coloured to match the button
				// background.
				background = drawable.getDrawable(0);
				if (background instanceof ShapeDrawable) {
					((ShapeDrawable) background).getPaint().setColor(Color.parseColor("#ffffff"));
				} else if (background instanceof GradientDrawable) {
					((GradientDrawable) background).setColor(Color.parseColor("#ffffff"));
				} else if (background instanceof ColorDrawable) {
					((ColorDrawable) background).setColor(Color.parseColor("#ffffff"));
				}

			} else {
				refreshButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
				progressText.setTextColor(Color.parseColor("#ffffff"));

				Drawable background = refreshButton.getBackground();
				if (background instanceof ShapeDrawable) {
					((ShapeDrawable) background).getPaint().setColor(Color.parseColor("#313131"));
				} else if (background instanceof GradientDrawable) {
					((GradientDrawable) background).setColor(Color.parseColor("#313131"));
				} else if (background instanceof ColorDrawable) {
					((ColorDrawable) background).setColor(Color.parseColor("#313131"));
				}

				background = drawable.getDrawable(0);
				if (background instanceof ShapeDrawable) {
					((ShapeDrawable) background).getPaint().setColor(Color.parseColor("#313131"));
				} else if (background instanceof GradientDrawable) {
					((GradientDrawable) background).setColor(Color.parseColor("#313131"));
				} else if (background instanceof ColorDrawable) {
					((ColorDrawable) background).setColor(Color.parseColor("#313131"));
				}

			}

			newBlikButton = viewList.findViewById(R.id.nowy_blik_button);
			newBlikButton.setVisibility(View.GONE);


			phonePaymentButton = viewList.findViewById(R.id.blik_phone_payment_button);
			phonePaymentButton.setTextColor(ThemeColors.getInstance().getAccentColor());
			phonePaymentButton.setVisibility(View.GONE);


			paymentRequestButton = viewList.findViewById(R.id.blik_payment_request_button);
			paymentRequestButton.setTextColor(ThemeColors.getInstance().getAccentColor());
			paymentRequestButton.setVisibility(View.GONE);

			codeFooter = viewList.findViewById(R.id.blikCodeFooter);

			juniorCodeCard = viewList.findViewById(R.id.blikCodeJuniorCard);
			juniorCodeCard.setVisibility(View.GONE);

			juniorCodeText = viewList.findViewById(R.id.blik_code_junior);

		} catch (Exception e) {
			// No fallback is taken here, unlike the catch blocks elsewhere that open MainActivity.
			e.printStackTrace();
		}
	}

	/**
	 * Like setPhonePaymentVisible, except that the permission request uses code 4 and the request
	 * screen opens with its own title.
	 */
	private void setPaymentRequestVisible(boolean visible) {

		if (visible) {
			paymentRequestButton.setVisibility(View.VISIBLE);

			paymentRequestButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (ActivityCompat.checkSelfPermission(getActivity(),
							Manifest.permission.READ_CONTACTS)
							!= PackageManager.PERMISSION_GRANTED) {
						requestPermission(Manifest.permission.READ_CONTACTS, 4);
					} else {
						Intent phonePayment = new Intent(getActivity(), BlikPaymentRequestActivity.class);
						phonePayment.putExtra("title", getString(R.string.pro_ba_o_przelew));
						startActivity(phonePayment);
					}
				}
			});


		} else {
			paymentRequestButton.setVisibility(View.GONE);
			paymentRequestButton.setOnClickListener(null);
		}

	}

	/**
	 * Puts the screen into the no-code state: message label, placeholder dashes, new-code button
	 * and footer shown, with copy, refresh, progress and junior card hidden.
	 */
	private void showError(String message) {
		try {

			// Clearing this means a later refreshCode may reuse the stored session, and
			// showBlikCode will not show the junior card.
			activity.setLoginDziecka("");

			codeLabel.setVisibility(View.VISIBLE);
			codeLabel.setText(message);
			codeProgressLayout.setVisibility(View.GONE);
			codeText.setVisibility(View.VISIBLE);
			codeText.setText("--- ---");
			blikImageLabel.setVisibility(View.VISIBLE);
			blikLabel.setVisibility(View.VISIBLE);
			copyButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.GONE);
			newBlikButton.setVisibility(View.VISIBLE);
			codeFooter.setVisibility(View.VISIBLE);
			juniorCodeCard.setVisibility(View.GONE);

			disableCopy();
		} catch (Exception e) {
			e.printStackTrace();
			if (getActivity() != null)
				startActivity(new Intent(getActivity(), MainActivity.class));
		}
	}

	/**
	 * Returns false only on a low-RAM device at API level Q or above, and such devices skip the
	 * overlay prompt in onActivityCreated.
	 */
	private boolean canShowOverlay() {

		boolean smallMemory = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();


		return !smallMemory || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
	}

	/**
	 * The copied code comes from the stored schedule, not from the session drawn on screen.
	 */
	private void enableCopy() {
		copyButton.setVisibility(View.VISIBLE);

		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					// Marks the stored session as shown before copying, so the flag is set even if
					// the clipboard step fails.
					App.component.app().getSchedule().setShown("true");

					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("blikCode", App.component.app().getSchedule().getCode());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(activity, getString(R.string.kod_blik_skopiowany), Toast.LENGTH_LONG).show();
				} catch (Exception e) {

					// On failure the shown flag is set again, but only when a schedule exists.
					if (App.component.app().getSchedule() != null)
						App.component.app().getSchedule().setShown("true");
				}
			}
		});
	}


	/**
	 * Removes the listener as well as hiding the button, so it cannot copy while it is gone.
	 */
	private void disableCopy() {
		copyButton.setVisibility(View.GONE);
		copyButton.setOnClickListener(null);
	}

	/**
	 * Active shows a working button at full opacity, and inactive shows it dimmed at half opacity
	 * with no click handler.
	 */
	private void setPaymentRequestState(boolean active) {
		if (active) {
			paymentRequestButton.setVisibility(View.VISIBLE);
			paymentRequestButton.setAlpha(1.0f);
			paymentRequestButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent paymentRequest = new Intent(getActivity(), BlikPaymentRequestActivity.class);
					startActivity(paymentRequest);
				}
			});
		} else {
			paymentRequestButton.setVisibility(View.VISIBLE);
			paymentRequestButton.setAlpha(0.5f);
			paymentRequestButton.setOnClickListener(null);
		}
	}

	/**
	 * With no stored session the method goes straight to a fetch; otherwise it either redraws the
	 * stored session or requests a new code.
	 */
	public void refreshCode() {
		if (App.component.app().getSchedule() != null) {

			calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getDefault());
			long timeLeft = 0;
			long validityMillis = 0;
			try {
				validityMillis = dateFormat.parse(App.component.app().getSchedule().getCreatedAt()).getTime() + Integer.parseInt(App.component.app().getSchedule().getValiditySeconds()) * 1000L;
			} catch (Exception e) {

			}

			try {
				// This is the time elapsed since the last sync, and it is compared below with the
				// validity bound computed above.
				timeLeft = System.currentTimeMillis() - App.component.app().getLastSyncTime();
			} catch (Exception e) {
				e.printStackTrace();
			}


			// The stored session is reused only when getLoginDziecka() is blank and the time
			// since the last sync is below the parsed createdAt value plus validity in ms. If
			// createdAt cannot be parsed, validityMillis stays 0 and a new code is always fetched.
			if (activity.getLoginDziecka().trim().equalsIgnoreCase("") && timeLeft < validityMillis) {
				showBlikCode(App.component.app().getSchedule());
				return;
			}
		}

		// The getLoginDziecka() text is passed as the second argument of the request, while the
		// extra text is always empty on this path.
		fetchBlikCode("", activity.getLoginDziecka());
	}

	/**
	 * Code 123 matches the request made by requestOverlayPermission, and other codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Check if request code is same that is using during permission request
		if (requestCode == 123 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check if this permission is enabled
			if (!Settings.canDrawOverlays(activity)) {
				// A refused overlay permission closes the whole activity rather than showing a
				// code.
				activity.finish();
			} else
				refreshCode();

		}
	}

	/**
	 * The view is stored because initViews runs later, in onActivityCreated, which the fragment
	 * lifecycle calls after this method.
	 */
	@Override
	public void onViewCreated(View viewList, Bundle savedInstanceState) {
		super.onViewCreated(viewList, savedInstanceState);
		rootView = viewList;
	}

	/**
	 * Does nothing below API M or when the permission is already granted.
	 */
	public void requestOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(activity))
				return;
			// Opens the system overlay settings page for this package.
			Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
			startActivityForResult(intent, 123);

		}
	}

	/**
	 * The layout is inflated without attaching it, and the fragment manager adds it to the
	 * container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_generate_blik, container, false);
	}

	/**
	 * Sets up the screen in a fixed order: config level, host activity, views, listeners, then
	 * either the overlay prompt or refreshCode.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {

			try {
				// The preference key is the current order's user id with a fixed suffix, and any
				// read or parse failure leaves the level at 1.
				configLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
			} catch (Exception e) {
				configLevel = 1;
			}

			// The cast needs a BlikActivity host; any other host throws, and the catch opens
			// MainActivity.
			activity = (BlikActivity) getActivity();

			initViews(rootView);
			setClickListeners();

			// While the overlay permission is missing, no code is loaded until onActivityResult
			// reports that it has been granted.
			if (canShowOverlay() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(activity)) {
				showMessage(getString(R.string.do_poprawnosci_dzialania_niezbedne_uprawinienia) + " " + getResources().getString(R.string.app_name) + " " + getString(R.string.do_wyswietlania_ponad_innymi));
			} else {
				refreshCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (getActivity() != null)
				startActivity(new Intent(getActivity(), MainActivity.class));
		}
	}

	/**
	 * Called from onFinish when a countdown ends, and stops the app-level timer.
	 */
	public void resetCode() {

		App.component.app().stopTimer();
	}

	/**
	 * Counts down one code's validity in one-second ticks, drives the progress bar and label, and
	 * opens a pending notification screen.
	 */
	private class CodeTimer extends CountDownTimer {

		/**
		 * Creating a timer already marks the state STARTED and restarts the app timer, before
		 * start() is called.
		 */
		CodeTimer(long ms) {
			super(ms, 1000);
			timerState = TimerState.STARTED;
			notifyCodeStarted();
		}

		/**
		 * An expired code shows the expiry error and the new-code button; if anything fails the
		 * activity is closed.
		 */
		@Override
		public void onFinish() {

			try {

				timerState = TimerState.STOPPED;
				resetCode();
				showError(getString(R.string.kod_blik_wygasl));


				newBlikButton.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				activity.finish();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// The remainder modulo 3600 is split into minutes and seconds, so 125000 ms gives 125
			// seconds, shown as 2:05.
			int seconds = (int) (millisUntilFinished / 1000);
			timerState = TimerState.STARTED;
			int hours = seconds % (3600);
			int minutes = hours / 60;
			int secs = hours % 60;

			if (codeProgress != null) {

				// The two max terms cancel, so the bar shows the seconds left: with a max of 120
				// and 45 seconds left, progress is 45.
				codeProgress.setProgress(codeProgress.getMax() - (codeProgress.getMax() - seconds));

				try {
					// With 120 seconds of validity the warning colours apply once fewer than 30
					// seconds remain.
					if (codeProgress.getMax() - (codeProgress.getMax() - seconds) < (double) validitySeconds * 0.25) {
						setProgressWarning();
					} else {
						setProgressNormal();
					}
				} catch (Exception e) {
					//ignore null
				}


				// Seconds below ten are padded, so 5 seconds shows as "0:05".
				if (secs <= 9)
					progressText.setText("" + minutes + ":0" + secs);
				else
					progressText.setText("" + minutes + ":" + secs);

				// every second tick, check for a pending BLIK notification and open it
				if (seconds % 2 == 0) {

					try {
						if (App.component.app().getSession() != null) {

							// Starts as the timeout in milliseconds and is used only if the
							// Warsaw-time calculation below fails.
							int validity = Integer.parseInt(App.component.app().getSession().getTimeoutSeconds()) * 1000;


							try {

								final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								sdf.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));

								// Seconds left on the pending session are its creation plus
								// timeout, minus the time since the last sync; the cast to int is
								// applied before the division by 1000.
								validity = (int) (sdf.parse(App.component.app().getSession().getCreatedAt()).getTime() + Integer.parseInt(App.component.app().getSession().getTimeoutSeconds()) * 1000 - (System.currentTimeMillis() - App.component.app().getLastSyncTime())) / 1000;
							} catch (Exception e) {
							}

							// The notification screen opens only for a session with time left and
							// state 0, and the session is passed in the bundle.
							if (validity > 0 && App.component.app().getSession().getState() == 0) {
								NavController controller = Navigation.findNavController(activity, R.id.my_nav_host_fragment);
								Bundle bundle = new Bundle();
								bundle.putParcelable("blikNotification", App.component.app().getSession());
								controller.navigate(R.id.action_generateBlikFragment_to_notificationBlikFragment, bundle);
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}


			}
		}
	}

	/**
	 * The timer is cancelled before the views go, so no tick touches a detached view; the fields
	 * after it are nulled.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (timer != null)
			timer.cancel();

		timer = null;
		// Only these views are nulled; the others stay referenced until the fragment itself is
		// released.
		accountCodeCard = null;
		accountNameText = null;
		availableMoney = null;
		blikImage = null;
		phonePaymentButton = null;
		paymentRequestButton = null;
		rootView = null;
	}

	/**
	 * Cancels once more in case a timer exists at destruction; after onDestroyView the field is
	 * already null.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
	}


}
