/*
 * Shows one mobile authorization request and lets the user accept or reject it. onViewCreated
 * binds the views, reads the Task from the "autoryzacja" argument and passes it to
 * showAuthorization. That method shows either a pending view, with a countdown and the two
 * decision buttons, or a read-only status view, and both fill their rows through fillDetails. The
 * inner AuthCountdownTimer and the lifecycle methods share countDownTimer and timerState: onStop
 * cancels the timer and marks it stopped, onStart redraws so a fresh timer starts from the current
 * clock, and onFinish marks the request no longer pending. A decision either navigates to a
 * confirmation fragment or goes through sendDecision, whose callback opens a result screen or
 * another activity.
 */
package pl.alnedex.mobile2.fragment.notyfikacje;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.WaitDialog;

public class NotyfikacjeAutoryzacjaSzczegolyFragment
	extends Fragment
	implements SimpleCallback
{
	/**
	 * Host activity, set in onViewCreated by casting getActivity(). It is used for the wait
	 * dialog, theme lookups, back presses, launching the next activity and finishing after a
	 * decision or a failed callback.
	 */
	NotyfikacjeActivity activity;

	/**
	 * Shown by the repository host's refresh() while a decision request is in flight, and
	 * dismissed in setData and in onStop.
	 */
	WaitDialog loadingDialog;

	private View rootView;

	/**
	 * The fragment and AuthCountdownTimer share this state. STARTED is set by the timer's
	 * constructor and by every tick, and STOPPED by onStop and onFinish. onStart and showPending
	 * read it to decide whether a replacement timer is needed.
	 */
	private enum TimerState {
		STARTED, STOPPED
	}

	private TextView dateLabel;
	private TextView dateText;
	private TextView senderNrbLabel;
	private TextView senderNrbText;
	private TextView commissionLabel;
	private TextView commissionText;
	private ConstraintLayout confirmButton;
	private TextView confirmButtonText;
	private ConstraintLayout rejectButton;
	private TextView rejectButtonText;
	/**
	 * Filled from a string resource in onViewCreated, just before the views are bound.
	 */
	private String bankKnr = "";
	/**
	 * Default kept until initViews replaces it with the theme's text2pom attribute, read as a
	 * string.
	 */
	private String textColor = "#414141";
	/**
	 * Style resource id resolved in initViews. It is compared with LightTheme to choose the white
	 * or dark fill for the reject button and the progress track.
	 */
	int theme = R.style.LightTheme;
	/**
	 * Replaced by the "from" argument in onViewCreated. onAction and onBackClick compare it
	 * case-insensitively to choose the back destination, and a value they do not match makes them
	 * do nothing.
	 */
	private String origin = "main";
	/**
	 * Null until the first pending render that has time left. Each later showPending call with
	 * time left builds a new instance, because a CountDownTimer's duration is fixed when it is
	 * constructed.
	 */
	private AuthCountdownTimer countDownTimer = null;
	/**
	 * Formats the Task timestamp that appears as the operation date in the status view.
	 */
	private final SimpleDateFormat dateTimeSecondsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	NavController navController;
		
	/**
	 * The Task on screen. It is read once in onViewCreated and reused by onStart, showStatus and
	 * the timer's onFinish, which sets its pending flag to false.
	 */
	private Task authorization;

	// toolbar
	private ImageView toolbarImage;
	private TextView toolbarText;
	private FrameLayout toolbarMenu;

	// banking views
	private CardView headerCard;
	private ConstraintLayout headerItem;
	private TextView headerText1;
	private TextView headerText2;
	private TextView headerText3;
	private ConstraintLayout progressContainer;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView statusLabel;
	private TextView statusText;
	private TextView operationDateLabel;
	private TextView operationDateText;
	private TextView operationTypeLabel;
	private TextView operationTypeText;
	private TextView amountLabel;
	private TextView amountText;
	private TextView titleLabel;
	private TextView titleText;
	private TextView recipientLabel;
	private TextView recipientText;
	private TextView recipientNrbLabel;
	private TextView recipientNrbText;
	private TimerState timerState;
	private int remainingSeconds;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates without attaching; the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_notyfikacje_autoryzacja_szczegoly, container, false);
	}

	/**
	 * Back action from the SimpleCallback contract. For "main" it returns to the main notification
	 * screen with both refresh flags false, and for "lista" it returns to the authorization list.
	 * Unlike onBackClick, it does nothing for "potwierdz".
	 */
	@Override
	public void onAction()
	{
		if (origin.equalsIgnoreCase("main"))
		{
			Bundle args = new Bundle();
			args.putBoolean("odswiezAutoryzacje",false);
			args.putBoolean("odswiezWiadomosci",false);
			navController.navigate(R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjeMainFragment, args);
		}
		else if (origin.equalsIgnoreCase("lista"))
		{
			navController.navigate(R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjeAutoryzacjeFragment);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		this.rootView = view;
		try
		{
			activity = (NotyfikacjeActivity) getActivity();
			// Without arguments, or without a Task under "autoryzacja", there is nothing to show,
			// so the screen backs out. Any exception during setup also becomes a back press,
			// including a failed drawable cast in initViews.
			if (getArguments() != null)
			{
				bankKnr = getResources().getString(R.string.bank_knr);
				// initViews must run before showAuthorization, because the render methods write
				// straight into the bound views and drive the progress bar from the timer.
				initViews(view);
				authorization = (Task) getArguments().getParcelable("autoryzacja");
				origin = getArguments().getString("from");
				if (authorization != null)
				{
					showAuthorization(authorization);
				}
				else
				{
					activity.onBackPressed();
				}
			}
			else
			{
				activity.onBackPressed();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			activity.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// Redraws only when onStop has cancelled an existing timer. showPending then
			// recomputes the remaining time from the clock and starts a new timer, so time spent
			// in the background is counted. If the request expired in the meantime, no timer
			// starts and the buttons stay visible.
			if (countDownTimer != null && timerState == TimerState.STOPPED)
			{
				showAuthorization(authorization);
			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		try
		{
			// Dismisses any in-flight dialog and cancels the timer, so no tick or finish callback
			// touches the views while the fragment is stopped. Any exception here is ignored.
			loadingDialog.dismiss();
			timerState = TimerState.STOPPED;
			if (countDownTimer != null)
			{
				countDownTimer.cancel();
			}
		}
		catch (Exception e)
		{

		}
	}

	private void initViews(View view)
	{
		// The wait dialog is themed with the same resolved style id that is computed for the theme
		// field below.
		loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

		navController = Navigation.findNavController(activity, R.id.my_nav_host_notyfikacje);

		// LightTheme stays in effect when resolving the theme throws.
		theme = R.style.LightTheme;
		try
		{
			theme = App.component.clock().resolveThemeResId(activity);
		}
		catch (Exception ex)
		{
		}

		// Reads text2pom as a string from the resolved style. recycle releases the TypedArray, so
		// it must come after the read.
		int[] attributes = new int[] { R.attr.text2pom };
		TypedArray typedArray = activity.getTheme().obtainStyledAttributes(theme, attributes);
		textColor = typedArray.getString(0);
		typedArray.recycle();

		toolbarImage = view.findViewById(R.id.new_toolbar_image);
		toolbarText = view.findViewById(R.id.new_toolbar_text);
		toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
		setupToolbar();

		headerCard = (CardView) view.findViewById(R.id.autoryzacja_szczegoly_header_card);
		headerItem = (ConstraintLayout) view.findViewById(R.id.autoryzacja_szczegoly_header_item);
		headerText1 = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_header_text1);
		headerText2 = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_header_text2);
		headerText3 = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_header_text3);

		progressContainer = (ConstraintLayout) view.findViewById(R.id.autoryzacja_progress_cl);
		progressBar = (ProgressBar) view.findViewById(R.id.autoryzacja_progress);
		// progress bar
		int[] color2 = {ThemeColors.getInstance().getAccentColor(), App.component.clock().brightenColorValue(ThemeColors.getInstance().getAccentColor())};
		// Assumes the progress drawable is a LayerDrawable whose layer 1 is a RotateDrawable
		// wrapping a GradientDrawable. Any other structure throws ClassCastException, which
		// reaches the catch in onViewCreated and backs out of the screen.
		LayerDrawable progressLayer = (LayerDrawable) progressBar.getProgressDrawable();
		RotateDrawable rotateDrawable = (RotateDrawable) progressLayer.getDrawable(1);
		GradientDrawable shape2 = (GradientDrawable) rotateDrawable.getDrawable();
		shape2.setColors(color2);
		progressText = (TextView) view.findViewById(R.id.autoryzacja_progress_text);

		statusLabel = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_status_label);
		statusText = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_status);
		operationDateLabel = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_data_operacji_label);
		operationDateText = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_data_operacji);
		operationTypeLabel = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_typ_operacji_label);
		operationTypeText = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_typ_operacji);

		amountLabel = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_kwota_operacji_label);
		amountText = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_kwota_operacji);
		titleLabel = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_tytul_operacji_label);
		titleText = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_tytul_operacji);
		recipientLabel = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_odbiorca_label);
		recipientText = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_odbiorca);
		recipientNrbLabel = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_odbiorca_nrb_label);
		recipientNrbText = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_odbiorca_nrb);
		dateLabel = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_data_label);
		dateText = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_data);
		senderNrbLabel = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_nadawca_nrb_label);
		senderNrbText = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_nadawca_nrb);
		commissionLabel = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_prowizja_label);
		commissionText = (TextView) view.findViewById(R.id.autoryzacja_szczegoly_prowizja);

		// potwierdz
		confirmButton = (ConstraintLayout) view.findViewById(R.id.potwierdz_button);
		// The confirm button background must be a GradientDrawable. It gets a 3 px accent outline
		// and an accent fill.
		GradientDrawable shapeDrawable = (GradientDrawable) confirmButton.getBackground();
		shapeDrawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
		shapeDrawable.setColor(ThemeColors.getInstance().getAccentColor());

		confirmButtonText = (TextView) view.findViewById(R.id.potwierdz_button_text);

		// odrzuc
		rejectButton = (ConstraintLayout) view.findViewById(R.id.odrzuc_button);
		rejectButtonText = (TextView) view.findViewById(R.id.odrzuc_button_text);

		try
		{
			// Both branches give the reject button accent text and an accent outline; only the
			// fill differs. It is white for LightTheme and #313131 otherwise, and layer 0 of the
			// progress drawable gets the same fill.
			if (theme == R.style.LightTheme)
			{
				rejectButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
				GradientDrawable shapeDrawable2 = (GradientDrawable) rejectButton.getBackground();
				shapeDrawable2.setStroke(3, ThemeColors.getInstance().getAccentColor());
				shapeDrawable2.setColor(Color.parseColor("#ffffff"));

				// Layer 0 may be a ShapeDrawable, a GradientDrawable or a ColorDrawable, and each
				// is colored through its own API. Any other type keeps its own color.
				Drawable drawable = progressLayer.getDrawable(0);
				if (drawable instanceof ShapeDrawable)
				{
					((ShapeDrawable) drawable).getPaint().setColor(Color.parseColor("#ffffff"));
				}
				else if (drawable instanceof GradientDrawable)
				{
					((GradientDrawable) drawable).setColor(Color.parseColor("#ffffff"));
				}
				else if (drawable instanceof ColorDrawable)
				{
					((ColorDrawable) drawable).setColor(Color.parseColor("#ffffff"));
				}
			}
			else
			{
				rejectButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
				GradientDrawable shapeDrawable2 = (GradientDrawable) rejectButton.getBackground();
				shapeDrawable2.setStroke(3, ThemeColors.getInstance().getAccentColor());
				shapeDrawable2.setColor(Color.parseColor("#313131"));

				Drawable drawable = progressLayer.getDrawable(0);
				if (drawable instanceof ShapeDrawable)
				{
					((ShapeDrawable) drawable).getPaint().setColor(Color.parseColor("#313131"));
				}
				else if (drawable instanceof GradientDrawable)
				{
					((GradientDrawable) drawable).setColor(Color.parseColor("#313131"));
				}
				else if (drawable instanceof ColorDrawable)
				{
					((ColorDrawable) drawable).setColor(Color.parseColor("#313131"));
				}
			}
		}
		catch (Exception ex)
		{
			// All views are already bound by this point, so a failure here only loses the
			// theme-dependent colors.
			ex.printStackTrace();
		}

	}

	/**
	 * A non-pending Task gets the status view, and a pending one gets the countdown and the
	 * buttons. A null Task draws nothing, and exceptions are ignored.
	 */
	private void showAuthorization(Task auth)
	{
		if (auth != null)
		{
			try
			{
				if (!auth.isPending())
				{
					showStatus(auth);
				}
				else
				{
					showPending(auth);
				}
			}
			catch (Exception e)
			{

			}
		}
	}

	private void showPending(Task auth)
	{
		try
		{
			// Header, progress and buttons are made visible here because showStatus may have
			// hidden them on an earlier render of this fragment.
			headerCard.setVisibility(View.VISIBLE);
			progressContainer.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			// The header subtitle is hidden when the trimmed type name equals "Autoryzacja",
			// ignoring case. Otherwise the subtitle shows the type name in the accent color.
			if (auth.getTypeName().trim().equalsIgnoreCase("Autoryzacja"))
			{
				headerText2.setVisibility(View.GONE);
			}
			else
			{
				headerText2.setVisibility(View.VISIBLE);
				headerText2.setTextColor(ThemeColors.getInstance().getAccentColor());
				headerText2.setText(auth.getTypeName());
			}
			headerText3.setVisibility(View.GONE);

			fillDetails(auth, true);

			String[] elements = auth.getContent().split(Character.toString((char) 0x19));

			// Remaining time is the Task timeout minus the device clock corrected by the session
			// time offset. For example, timeout 1,000,090,000, now 1,000,000,000 and offset 0 give
			// 90,000 ms, or 90 seconds. Zero or less starts no timer, but the buttons below are
			// still shown.
			long timerInterval = auth.getTimeoutMillis() - (System.currentTimeMillis() - App.component.session().getTimeOffset());
			remainingSeconds = (int) timerInterval / 1000;

			if (timerInterval > 0)
			{
				// A timer that is still running is cancelled first, so two timers never tick
				// against the same views. Whether it was running or stopped, a new timer built
				// from the current remaining time replaces it, and the progress is set before the
				// new timer's first tick.
				if (countDownTimer != null)
				{
					if (timerState == TimerState.STARTED)
					{
						countDownTimer.cancel();
						progressBar.setProgress(progressBar.getMax() - (int) (timerInterval / 1000));
						countDownTimer = new AuthCountdownTimer(timerInterval);
						countDownTimer.start();
					}
					else if (timerState == TimerState.STOPPED)
					{
						progressBar.setProgress(progressBar.getMax() - (int) (timerInterval / 1000));
						countDownTimer = new AuthCountdownTimer(timerInterval);
						countDownTimer.start();
					}
				}
				else
				{
					try
					{
						countDownTimer = new AuthCountdownTimer(timerInterval);
						countDownTimer.start();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			// Each listener captures this Task, so a later render replaces the listener together
			// with the Task it acts on.
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setOnClickListener(view -> confirmAuthorization(auth, view));

			rejectButton.setVisibility(View.VISIBLE);
			rejectButton.setOnClickListener(view -> rejectAuthorization(auth, view));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Hides and unhooks both buttons so no decision can be sent from a finished request, and hides
	 * the header and the progress area.
	 */
	private void showStatus(Task auth)
	{
		try
		{
			confirmButton.setVisibility(View.GONE);
			confirmButton.setOnClickListener(null);

			rejectButton.setVisibility(View.GONE);
			rejectButton.setOnClickListener(null);

			headerCard.setVisibility(View.GONE);
			progressContainer.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);

			fillDetails(auth, false);

			// Status is read from the authorization field, and every caller shown passes that same
			// field as auth. 0 shows inactive in the error color, 1 shows approved in the accent
			// color, and -1 shows rejected in the error color. Any other value leaves the status
			// text unchanged.
			switch (authorization.getStatus())
			{
				case 0:
					statusText.setTextColor(ThemeColors.getInstance().getErrorColor());
					statusText.setText(getString(R.string.nieaktywne));
					break;
				case 1:
					statusText.setTextColor(ThemeColors.getInstance().getAccentColor());
					statusText.setText(getString(R.string.zatwierdzone));
					break;
				case -1:
					statusText.setTextColor(ThemeColors.getInstance().getErrorColor());
					statusText.setText(getString(R.string.odrzucone));
					break;
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * The third character of the session auth method (substring 2..3) chooses the path. "B", in
	 * any case, sends the Task with "accept" to the confirmation fragment. Any other character
	 * sends the decision directly through sendDecision with an empty PIN.
	 */
	private void confirmAuthorization(Task auth, View view)
	{
		if (App.component.session().getSession().getAuthMethod().substring(2, 3).equalsIgnoreCase("B"))
		{
			Bundle args = new Bundle();
			args.putParcelable("auth", auth);
			args.putString("accept", "accept");

			// Navigation happens only while this fragment is the current destination. A repeated
			// tap after leaving would otherwise call an action the new destination lacks, and
			// NavController rejects that with an exception.
			if (navController.getCurrentDestination().getId() == R.id.notyfikacjeAutoryzacjaSzczegolyFragment)
			{
				navController.navigate(R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjaPotwierdzAutoryzacjeFragment, args);
			}
		}
		else
		{
			sendDecision("accept", "", auth);
		}
	}

	/**
	 * Mirrors confirmAuthorization but passes "reject" both to the confirmation fragment and to
	 * sendDecision.
	 */
	private void rejectAuthorization(Task auth, View view)
	{
		if (App.component.session().getSession().getAuthMethod().substring(2, 3).equalsIgnoreCase("B"))
		{
			Bundle args = new Bundle();
			args.putParcelable("auth", auth);
			args.putString("accept", "reject");

			if (navController.getCurrentDestination().getId() == R.id.notyfikacjeAutoryzacjaSzczegolyFragment)
			{
				navController.navigate(R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjaPotwierdzAutoryzacjeFragment, args);
			}
		}
		else
		{
			sendDecision("reject", "", auth);
		}
	}

	/**
	 * Hides the toolbar menu, tints the back arrow with the accent color and routes its clicks to
	 * onBackClick.
	 */
	private void setupToolbar()
	{
		toolbarMenu.setVisibility(View.GONE);
		Drawable arrow = toolbarImage.getDrawable();
		androidx.core.graphics.drawable.DrawableCompat.setTint(arrow, ThemeColors.getInstance().getAccentColor());
		toolbarImage.setOnClickListener(view -> onBackClick(view));
	}

	private void setToolbarText(String text)
	{
		toolbarText.setText(text);
	}

	/**
	 * Same routing as onAction, except that "potwierdz" also returns to the authorization list.
	 */
	private void onBackClick(View view)
	{
		if (origin.equalsIgnoreCase("main"))
		{
			Bundle args = new Bundle();
			args.putBoolean("odswiezAutoryzacje",false);
			args.putBoolean("odswiezWiadomosci",false);
			navController.navigate(R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjeMainFragment, args);
		}
		else if (origin.equalsIgnoreCase("lista") || origin.equalsIgnoreCase("potwierdz"))
		{
			navController.navigate(R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjeAutoryzacjeFragment);
		}
	}

	/**
	 * Fills the detail rows from the Task content, split on the 0x19 control character into
	 * positional fields. For example, "X"+0x19+"Rent"+0x19+"123" gives elements[1] "Rent" and
	 * elements[2] "123". An index past the end throws into the inner catch, so rows set before
	 * that point keep their new values and later rows keep their previous state.
	 */
	private void fillDetails(Task auth, boolean pending)
	{
		try
		{
			// the details are separated by the 0x19 control character
			String[] elements = auth.getContent().split(Character.toString((char) 0x19));

			// The timestamp, formatted as yyyy-MM-dd HH:mm:ss, appears only in the status view's
			// operation date row.
			String date = dateTimeSecondsFormat.format(new Date(auth.getTimestamp()));

			try
			{
				// Holds the name of the customer account whose number matches elements[2],
				// ignoring spaces and case. It stays empty when the formatted elements[2] is blank
				// or no account matches. It is appended on a new line under the account number in
				// several layouts.
				String mainAccount = "";
				if (!App.component.clock().formatAccountNumber(elements[2]).trim().replace(" ", "").equalsIgnoreCase(""))
				{
					for (MedicalRecord customerAccount : App.component.app().findActiveItem().getAccounts())
					{
						if (customerAccount.getNumber().trim().replace(" ", "").equalsIgnoreCase(elements[2].trim().replace(" ", "")))
						{
							mainAccount = customerAccount.getName();
							break;
						}
					}
				}

				// Types 70 and 71 take the toolbar title from elements[1]. Other types show the
				// operation-number label plus elements[8] when that field has at most 10
				// characters, so "12345" gives the label followed by " 12345". A longer or missing
				// elements[8] falls back to the generic operation label.
				if (auth.getType() == 70 || auth.getType() == 71)
				{
					setToolbarText(String.valueOf(elements[1]));
				}
				else
				{
					try
					{
						if (elements[8].length() <= 10)
						{
							setToolbarText(getString(R.string.operation_nr) + " " + elements[8]);
						}
						else
						{
							setToolbarText(getString(R.string.operacja));

						}
					}
					catch (Exception e)
					{
						setToolbarText(getString(R.string.operacja));
					}

				}

				// The status, operation date and operation type rows belong only to the finished
				// view, so a pending render hides them.
				if (pending)
				{
					statusLabel.setVisibility(View.GONE);
					statusText.setVisibility(View.GONE);
					operationDateLabel.setVisibility(View.GONE);
					operationDateText.setVisibility(View.GONE);
					operationTypeLabel.setVisibility(View.GONE);
					operationTypeText.setVisibility(View.GONE);
				}
				else
				{
					statusLabel.setVisibility(View.VISIBLE);
					statusText.setVisibility(View.VISIBLE);
					operationDateLabel.setVisibility(View.VISIBLE);
					operationDateText.setVisibility(View.VISIBLE);
					operationDateText.setText(date);
					operationTypeLabel.setVisibility(View.VISIBLE);
					operationTypeText.setVisibility(View.VISIBLE);
					operationTypeText.setText(auth.getTypeName());
				}

				// Each type chooses which rows appear and may relabel them, reusing the sender,
				// recipient, title, amount, date and commission rows for other fields. Type 10
				// only fills texts and hides the commission row, so its other rows keep whatever
				// visibility they already had.
				switch (auth.getType())
				{
					case 10:
						senderNrbText.setText(App.component.clock().formatAccountNumber(elements[2]) + "\n" + mainAccount);
						recipientNrbText.setText(App.component.clock().formatAccountNumber(elements[6]));
						recipientText.setText(elements[7]);
						titleText.setText(elements[1]);
						amountText.setText(elements[3] + " " + elements[4]);
						dateText.setText(elements[5]);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					// Type 11 relabels the recipient rows for a counterparty. The amount row is
					// hidden only when the trimmed elements[3] is exactly "0.00", so "0" or "0.0"
					// would still be shown.
					case 11:
						senderNrbLabel.setVisibility(View.GONE);
						senderNrbText.setVisibility(View.GONE);
						recipientNrbLabel.setText(getString(R.string.rachunek_kontrahenta));
						recipientNrbText.setText(App.component.clock().formatAccountNumber(elements[6]));
						recipientLabel.setText(getString(R.string.nazwa_kontrahenta));
						recipientText.setText(elements[7]);
						titleLabel.setVisibility(View.GONE);
						titleText.setVisibility(View.GONE);

						if (elements[3].trim().equalsIgnoreCase("0.00"))
						{
							amountLabel.setVisibility(View.GONE);
							amountText.setVisibility(View.GONE);
						}
						else
						{
							amountLabel.setVisibility(View.VISIBLE);
							amountText.setVisibility(View.VISIBLE);
							amountText.setText(elements[3] + " " + elements[4]);
						}

						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					// Type 12 fills the same fields as type 10 but also sets every row's
					// visibility explicitly, and hides the date row.
					case 12:
						senderNrbLabel.setVisibility(View.VISIBLE);
						senderNrbText.setVisibility(View.VISIBLE);
						senderNrbText.setText(App.component.clock().formatAccountNumber(elements[2]) + "\n" + mainAccount);
						recipientNrbLabel.setVisibility(View.VISIBLE);
						recipientNrbText.setVisibility(View.VISIBLE);
						recipientNrbText.setText(App.component.clock().formatAccountNumber(elements[6]));
						recipientLabel.setVisibility(View.VISIBLE);
						recipientText.setVisibility(View.VISIBLE);
						recipientText.setText(elements[7]);
						titleLabel.setVisibility(View.VISIBLE);
						titleText.setVisibility(View.VISIBLE);
						titleText.setText(elements[1]);
						amountLabel.setVisibility(View.VISIBLE);
						amountText.setVisibility(View.VISIBLE);
						amountText.setText(elements[3] + " " + elements[4]);
						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					// Type 13 relabels the sender row and the title row with their own strings and
					// hides both recipient rows.
					case 13:
						senderNrbLabel.setVisibility(View.VISIBLE);
						senderNrbLabel.setText(getString(R.string.rachunek_powiazany_lokaty));
						senderNrbText.setVisibility(View.VISIBLE);
						senderNrbText.setText(App.component.clock().formatAccountNumber(elements[2]) + "\n" + mainAccount);
						recipientNrbLabel.setVisibility(View.GONE);
						recipientNrbText.setVisibility(View.GONE);
						recipientLabel.setVisibility(View.GONE);
						recipientText.setVisibility(View.GONE);
						titleLabel.setVisibility(View.VISIBLE);
						titleLabel.setText(getString(R.string.nazwa_lokaty));
						titleText.setVisibility(View.VISIBLE);
						titleText.setText(elements[1]);
						amountLabel.setVisibility(View.VISIBLE);
						amountText.setVisibility(View.VISIBLE);
						amountText.setText(elements[3] + " " + elements[4]);
						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					// Type 14 shows only the title row, relabeled, with elements[1].
					case 14:
						senderNrbLabel.setVisibility(View.GONE);
						senderNrbText.setVisibility(View.GONE);
						recipientNrbLabel.setVisibility(View.GONE);
						recipientNrbText.setVisibility(View.GONE);
						recipientLabel.setVisibility(View.GONE);
						recipientText.setVisibility(View.GONE);
						titleLabel.setVisibility(View.VISIBLE);
						titleLabel.setText(getString(R.string.nazwa_urzadzenia));
						titleText.setVisibility(View.VISIBLE);
						titleText.setText(elements[1]);
						amountLabel.setVisibility(View.GONE);
						amountText.setVisibility(View.GONE);
						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					// Type 15 moves the amount into the sender row, the account with its matched
					// name into the recipient-number row and elements[1] into the recipient row,
					// each with its own label.
					case 15:
						senderNrbLabel.setVisibility(View.VISIBLE);
						senderNrbLabel.setText(getString(R.string.wartosc));
						senderNrbText.setVisibility(View.VISIBLE);
						senderNrbText.setText(elements[3] + " " + elements[4]);
						recipientNrbLabel.setVisibility(View.VISIBLE);
						recipientNrbLabel.setText(getString(R.string.rachunek));
						recipientNrbText.setVisibility(View.VISIBLE);
						recipientNrbText.setText(App.component.clock().formatAccountNumber(elements[2]) + "\n" + mainAccount);
						recipientLabel.setVisibility(View.VISIBLE);
						recipientLabel.setText(getString(R.string.opis_limitu));
						recipientText.setVisibility(View.VISIBLE);
						recipientText.setText(elements[1]);
						titleLabel.setVisibility(View.GONE);
						titleText.setVisibility(View.GONE);
						amountLabel.setVisibility(View.GONE);
						amountText.setVisibility(View.GONE);
						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					// Type 16 shows elements[2] unformatted in the sender row and elements[7] in
					// the recipient-number row. It is the only case that passes the amount through
					// formatAmount, and it shows the date from elements[5].
					case 16:
						senderNrbLabel.setVisibility(View.VISIBLE);
						senderNrbLabel.setText(getString(R.string.numer_uzytej_karty));
						senderNrbText.setVisibility(View.VISIBLE);
						senderNrbText.setText(elements[2]);
						recipientNrbLabel.setVisibility(View.VISIBLE);
						recipientNrbLabel.setText(getString(R.string.nazwa_sklepu));
						recipientNrbText.setVisibility(View.VISIBLE);
						recipientNrbText.setText(elements[7]);
						recipientLabel.setVisibility(View.GONE);
						recipientText.setVisibility(View.GONE);
						titleLabel.setVisibility(View.GONE);
						titleText.setVisibility(View.GONE);
						amountLabel.setVisibility(View.VISIBLE);
						amountText.setVisibility(View.VISIBLE);
						amountText.setText(App.component.clock().formatAmount(elements[3]) + " " + elements[4]);
						dateLabel.setVisibility(View.VISIBLE);
						dateText.setVisibility(View.VISIBLE);
						dateText.setText(elements[5]);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					// Type 17 shows elements[7] in the relabeled title row only when it is not
					// blank. Its elements[2] is also what sendDecision passes on after an accepted
					// decision.
					case 17:
						senderNrbLabel.setVisibility(View.GONE);
						senderNrbText.setVisibility(View.GONE);
						recipientNrbLabel.setVisibility(View.GONE);
						recipientNrbText.setVisibility(View.GONE);
						recipientLabel.setVisibility(View.GONE);
						recipientText.setVisibility(View.GONE);
						if (!elements[7].trim().equalsIgnoreCase(""))
						{
							titleLabel.setVisibility(View.VISIBLE);
							titleLabel.setText(getString(R.string.dane_dziecka));
							titleText.setVisibility(View.VISIBLE);
							titleText.setText(elements[7]);
						}
						else
						{
							titleLabel.setVisibility(View.GONE);
							titleText.setVisibility(View.GONE);
						}
						amountLabel.setVisibility(View.GONE);
						amountText.setVisibility(View.GONE);
						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					// Types 98 and 99 and the default case share one layout. Only the title row
					// with elements[1] appears, and it is hidden when that field is blank.
					case 98:
						senderNrbLabel.setVisibility(View.GONE);
						senderNrbText.setVisibility(View.GONE);
						recipientNrbLabel.setVisibility(View.GONE);
						recipientNrbText.setVisibility(View.GONE);
						recipientLabel.setVisibility(View.GONE);
						recipientText.setVisibility(View.GONE);
						if (!elements[1].trim().equalsIgnoreCase(""))
						{
							titleLabel.setVisibility(View.VISIBLE);
							titleText.setVisibility(View.VISIBLE);
							titleText.setText(elements[1]);
						}
						else
						{
							titleLabel.setVisibility(View.GONE);
							titleText.setVisibility(View.GONE);
						}
						amountLabel.setVisibility(View.GONE);
						amountText.setVisibility(View.GONE);
						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					case 99:
						senderNrbLabel.setVisibility(View.GONE);
						senderNrbText.setVisibility(View.GONE);
						recipientNrbLabel.setVisibility(View.GONE);
						recipientNrbText.setVisibility(View.GONE);
						recipientLabel.setVisibility(View.GONE);
						recipientText.setVisibility(View.GONE);
						if (!elements[1].trim().equalsIgnoreCase(""))
						{
							titleLabel.setVisibility(View.VISIBLE);
							titleText.setVisibility(View.VISIBLE);
							titleText.setText(elements[1]);
						}
						else
						{
							titleLabel.setVisibility(View.GONE);
							titleText.setVisibility(View.GONE);
						}
						amountLabel.setVisibility(View.GONE);
						amountText.setVisibility(View.GONE);
						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					// Type 70 shows elements[7] and elements[8] in bold in the sender row,
					// relabeled, and elements[2] unformatted as the account. The bold typeface
					// stays on that view for later renders.
					case 70:
						senderNrbLabel.setVisibility(View.VISIBLE);
						senderNrbLabel.setText(getString(R.string.kwota));
						senderNrbText.setVisibility(View.VISIBLE);
						senderNrbText.setText(elements[7] + " " + elements[8]);
						senderNrbText.setTypeface(null, Typeface.BOLD);
						recipientNrbLabel.setVisibility(View.VISIBLE);
						recipientNrbLabel.setText(getString(R.string.numer_rachunku));
						recipientNrbText.setVisibility(View.VISIBLE);
						recipientNrbText.setText(elements[2]);
						recipientLabel.setVisibility(View.GONE);
						recipientText.setVisibility(View.GONE);
						titleLabel.setVisibility(View.GONE);
						titleText.setVisibility(View.GONE);

						// The estimated commission from elements[11] appears in the amount row
						// only when the split produced at least 12 fields; with 11 fields the row
						// is hidden.
						if (elements.length >= 12)
						{
							amountLabel.setVisibility(View.VISIBLE);
							amountLabel.setText(getString(R.string.przewidywana_prowizja));
							amountText.setVisibility(View.VISIBLE);
							amountText.setText(elements[11]);
						}
						else
						{
							amountLabel.setVisibility(View.GONE);
							amountText.setVisibility(View.GONE);
						}

						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					// Type 71 uses the type 70 layout without the bold sender row.
					case 71:
						senderNrbLabel.setVisibility(View.GONE);
						senderNrbText.setVisibility(View.GONE);
						recipientNrbLabel.setVisibility(View.VISIBLE);
						recipientNrbLabel.setText(getString(R.string.numer_rachunku));
						recipientNrbText.setVisibility(View.VISIBLE);
						recipientNrbText.setText(elements[2]);
						recipientLabel.setVisibility(View.GONE);
						recipientText.setVisibility(View.GONE);
						titleLabel.setVisibility(View.GONE);
						titleText.setVisibility(View.GONE);
						if (elements.length >= 12)
						{
							amountLabel.setVisibility(View.VISIBLE);
							amountLabel.setText(getString(R.string.przewidywana_prowizja));
							amountText.setVisibility(View.VISIBLE);
							amountText.setText(elements[11]);
						}
						else
						{
							amountLabel.setVisibility(View.GONE);
							amountText.setVisibility(View.GONE);
						}
						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
					default:
						senderNrbLabel.setVisibility(View.GONE);
						senderNrbText.setVisibility(View.GONE);
						recipientNrbLabel.setVisibility(View.GONE);
						recipientNrbText.setVisibility(View.GONE);
						recipientLabel.setVisibility(View.GONE);
						recipientText.setVisibility(View.GONE);
						if (!elements[1].trim().equalsIgnoreCase(""))
						{
							titleLabel.setVisibility(View.VISIBLE);
							titleText.setVisibility(View.VISIBLE);
							titleText.setText(elements[1]);
						}
						else
						{
							titleLabel.setVisibility(View.GONE);
							titleText.setVisibility(View.GONE);
						}
						amountLabel.setVisibility(View.GONE);
						amountText.setVisibility(View.GONE);
						dateLabel.setVisibility(View.GONE);
						dateText.setVisibility(View.GONE);
						commissionLabel.setVisibility(View.GONE);
						commissionText.setVisibility(View.GONE);
						break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Ticks every 1000 ms. As an inner class, its callbacks write the fragment's fields and views
	 * directly. The constructor marks the state STARTED before start() is called.
	 */
	class AuthCountdownTimer
		extends CountDownTimer
	{

		AuthCountdownTimer(long millisInFuture)
		{
			super(millisInFuture, 1000);
			timerState = TimerState.STARTED;
		}

		@Override
		public void onFinish()
		{
			try
			{
				// Marks the timer stopped so that onStart redraws on return; showPending will
				// start no new timer, because the remaining time is no longer positive.
				if (timerState != null)
				{
					timerState = TimerState.STOPPED;
				}

				try
				{
					// Clears the pending flag on every authorization of the active item, not just
					// the one on screen. Failures are ignored.
					for (Task auth : App.component.app().findActiveItem().getAuthorizations())
					{
						auth.setPending(false);
					}
				}
				catch (Exception ex)
				{
				}

				// With its pending flag cleared, the Task is redrawn through showStatus, which
				// hides the buttons.
				if (authorization!=null)
				{
					authorization.setPending(false);
					showAuthorization(authorization);
				}

			}
			catch (Exception e)
			{
				// An exception while ending the countdown closes the whole activity.
				activity.finish();
			}
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			try
			{
				timerState=TimerState.STARTED;
				// Example: 125,000 ms left gives seconds 125, minutes 2 and secs 5, displayed as
				// "2:05". Seconds of 9 or less get a leading zero. The % 3600 drops whole hours,
				// so 3,725 seconds also displays as "2:05".
				int seconds = (int) (millisUntilFinished / 1000);
				int minutes = seconds % 3600 / 60;
				int secs = seconds % 3600 % 60;
				String time;
				// The expression reduces to seconds, so the progress equals the remaining whole
				// seconds, and ProgressBar clamps it to its maximum.
				progressBar.setProgress(progressBar.getMax() - (progressBar.getMax() - seconds));
				if (secs <= 9)
				{
					time = String.valueOf(minutes) + ":" + "0" + String.valueOf(secs);
					progressText.setText(time);
				}
				else
				{
					time = String.valueOf(minutes) + ":" + String.valueOf(secs);
					progressText.setText(time);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A PIN of "error" or a null Task sends nothing. Otherwise it splits the PIN into two parts
	 * and calls the repository with an anonymous host. That host's refresh shows the wait dialog,
	 * and its setData handles the result.
	 */
	private void sendDecision(final String decision, final String pin, final Task auth)
	{

		if (!pin.equalsIgnoreCase("error"))
		{
			if (auth != null)
			{
				int pinMode = 1;
				try
				{
					// Reads the PIN mode stored under the user id followed by "15". A missing or
					// non-numeric value leaves the mode at 1.
					pinMode = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
				}
				catch (Exception ex)
				{
				}

				String[] pinS = new String[2];
				try
				{
					// With mode 2 or higher and a '#' after the first character, the PIN is split,
					// so "1234#5678" gives "1234" and "5678". Otherwise the whole PIN is the first
					// part and the second is empty. Both calls in this fragment pass an empty PIN,
					// which gives two empty parts.
					if (pin.indexOf("#") > 0 && pinMode >= 2)
					{
						pinS = pin.split("#");
						try
						{
							if (pinS[0] == null)
							{
								pinS[0] = "";
							}
							if (pinS[1] == null)
							{
								pinS[1] = "";
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						pinS[0] = pin;
						pinS[1] = "";
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					pinS[0] = "";
					pinS[1] = "";
				}

				// Arguments are the decision, the first PIN part, the Task, the second PIN part
				// and the host that receives the result.
				App.component.repository().authorize(decision, pinS[0], auth, pinS[1], new ScreenHost<String>()
				{
					@Override
					public boolean isActive()
					{
						// The host always reports itself active and returns no container, user or
						// record; only setData, refresh and getHostActivity carry behavior.
						return true;
					}

					@Override
					public ViewGroup getContainer()
					{
						return null;
					}

					@Override
					public Customer getUser()
					{
						return null;
					}

					@Override
					public MutableLiveData<Customer> getUserLiveData()
					{
						return null;
					}

					@Override
					public MedicalRecord getCurrentPost()
					{
						return null;
					}

					@Override
					public void setData(String result)
					{
						// The dialog is dismissed before any branch runs, so it does not stay over
						// the next screen.
						if (loadingDialog != null)
						{
							loadingDialog.dismiss();
						}
						try
						{

							Bundle args;
							// The request counts as failed when the result is "error" or empty, or
							// when the session's last response result is not "OK", ignoring case.
							if (result.equalsIgnoreCase("error") || result.equalsIgnoreCase("") || !App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK"))
							{
								// Clears the active item's pending flag and cancels the timer, so
								// a later onFinish cannot redraw this fragment after navigation.
								App.component.app().findActiveItem().setPending(false);
								if (countDownTimer != null)
								{
									countDownTimer.cancel();
								}
								// Both failure screens get wynik false and the same two generic
								// lines. text1 carries the server message when it is not blank,
								// and is empty otherwise.
								if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
								{
									args = new Bundle();
									args.putBoolean("wynik", false);
									args.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
									args.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
									args.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));

									if (navController.getCurrentDestination().getId() == R.id.notyfikacjeAutoryzacjaSzczegolyFragment)
									{
										navController.navigate(R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjaAutoryzacjaWynikFragment, args);
									}
								}
								else
								{
									args = new Bundle();
									args.putBoolean("wynik", false);
									args.putString("text1", "");
									args.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
									args.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));

									if (navController.getCurrentDestination().getId() == R.id.notyfikacjeAutoryzacjaSzczegolyFragment)
									{
										navController.navigate(R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjaAutoryzacjaWynikFragment, args);
									}
								}
							}
							else
							{
								App.component.app().findActiveItem().setPending(false);
								if (countDownTimer != null)
								{
									countDownTimer.cancel();
								}

								// On success, every type except 17 opens the result screen with
								// wynik true and an accepted or rejected message matching the
								// decision.
								if (auth.getType() != 17)
								{
									args = new Bundle();
									args.putBoolean("wynik", true);
									if (decision.equalsIgnoreCase("accept"))
									{
										args.putString("text1", getString(R.string.mobilna_autoryzacja_zaakceptowana));
									}
									else
									{
										args.putString("text1", getString(R.string.mobilna_autoryzacja_odrzucona));
									}
									args.putString("text2", "");
									args.putString("text3", "");

									if (navController.getCurrentDestination().getId() == R.id.notyfikacjeAutoryzacjaSzczegolyFragment)
									{
										navController.navigate(R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjaAutoryzacjaWynikFragment, args);
									}
								}
								else
								{
									// For type 17, an accepted decision opens BlikActivity with
									// elements[2] under "loginDziecka" and finishes the
									// notification activity. A rejected one opens the result
									// screen like the other types.
									if (decision.equalsIgnoreCase("accept"))
									{
										String[] elements = auth.getContent().split(Character.toString((char) 0x19));
										Intent intent = new Intent(activity, BlikActivity.class);
										intent.putExtra("loginDziecka",elements[2]);
										NotyfikacjeAutoryzacjaSzczegolyFragment.this.startActivity(intent);
										activity.finish();
									}
									else
									{
										args = new Bundle();
										args.putBoolean("wynik", true);
										args.putString("text1", getString(R.string.mobilna_autoryzacja_odrzucona));
										args.putString("text2", "");
										args.putString("text3", "");

										if (navController.getCurrentDestination().getId() == R.id.notyfikacjeAutoryzacjaSzczegolyFragment)
										{
											navController.navigate(R.id.action_notyfikacjeAutoryzacjaSzczegolyFragment_to_notyfikacjaAutoryzacjaWynikFragment, args);
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							// Any exception while handling the result finishes the activity.
							activity.finish();
						}

					}

					@Override
					public void refresh()
					{
						// The repository calls this to indicate the request is running; the wait
						// dialog stays up until setData or onStop dismisses it.
						if (loadingDialog != null)
						{
							loadingDialog.show();
						}
					}

					@Override
					public AppCompatActivity getHostActivity()
					{
						// Returns the notification activity cast in onViewCreated.
						return activity;
					}
				});
			}
		}
	}

}
