/*
 * Shows a deposit's details next to a chosen source account, then passes both to a confirmation
 * destination that closes the deposit. Once the activity exists, onActivityCreated binds the
 * views, reads the theme colour, picks a default account, fills the deposit fields from the
 * "lokata" argument or from the activity, and only then arms the close button. Choosing another
 * account goes through ChooseBillActivity under request code 9004, and onActivityResult replaces
 * selectedAccount with the returned "prod" record. The deposit and selectedAccount fields link
 * this setup to the close button's listener, which reads both only when tapped.
 */
package pl.alnedex.mobile2.fragment.lokata;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;

public class ZamknijLokateFragment extends Fragment {

	private View rootView;

	/**
	 * Set in onActivityCreated by casting getActivity(). Every binding, colouring and navigation
	 * call goes through it, so none of them may run before that cast.
	 */
	LokataActivity lokataActivity;


	private ConstraintLayout rachunekChangeItem;

	private TextView rachunekChangeNazwa;

	private TextView rachunekChangeDekret;

	private MyAmountTextView rachunekChangeSaldo;

	private ImageView rachunekChangeImage;

	private FrameLayout rachunekChangeFrame;

	private TextView lokaNameText;

	private MyAmountTextView lokaBalanceText;

	private TextView maturityDateText;

	private TextView decreeLabel;

	private TextView decreeText;

	private TextView ownerLabel;

	private TextView owner1Text;

	private TextView owner2Text;

	private TextView owner3Text;

	private TextView owner4Text;

	private TextView kindLabel;

	private TextView kindText;

	private TextView rateLabel;

	private TextView rateText;

	private TextView periodLabel;

	private TextView periodText;

	private TextView currentInterestLabel;

	private MyAmountTextView currentInterestAmount;

	private TextView endInterestLabel;

	private MyAmountTextView endInterestAmount;

	private MyNewButton closeButton;

	private ImageView toolbarImage;

	private TextView toolbarText;

	private FrameLayout toolbarMenu;


	// Negative amounts are shown in red, except for bank 9511 which uses the theme colour.
	private String bankCode = "";
	/**
	 * The account sent as "rachSrodki". pickSelectedAccount sets it and the ChooseBillActivity
	 * result may replace it. It stays null when no active, visible "RA" account exists.
	 */
	private MedicalRecord selectedAccount = null;

	/**
	 * Called only after a deposit is known, because the listener reads deposit. It reads
	 * selectedAccount at tap time, so an account chosen later is the one sent.
	 */
	private void initCloseButton() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Bundle bundle = new Bundle();
					bundle.putString("akcja", "zamknij");
					bundle.putString("rachLokaty", deposit.getAccountId());
					// If selectedAccount is null here, getAccountId throws. The catch below prints
					// the error and no navigation happens.
					bundle.putString("rachSrodki", selectedAccount.getAccountId());
					bundle.putParcelable("lokata", deposit);
					// Navigates through the activity's nav host rather than this fragment's own
					// controller, carrying the action, both account ids and the whole deposit
					// record.
					Navigation.findNavController(lokataActivity, R.id.lokata_nav_host_fragment).navigate(R.id.action_zamknijLokateFragment_to_lokataPotwierdzFragment, bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Repeats the display half of pickSelectedAccount for an account returned by
	 * ChooseBillActivity. A null account backs out of the screen instead.
	 */
	private void showChosenAccount(MedicalRecord account) {
		if (account != null) {
			rachunekChangeNazwa.setText(account.getName());
			rachunekChangeDekret.setText(App.component.clock().formatAccountNumber(account.getAccountNumber()));

			if (account.getBalance().startsWith("-")) {
				// String.format("#%06X", 0xFF0000) gives "#FF0000", the red used for negative
				// balances.
				App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), String.format("#%06X", 0xFF0000), false, lokataActivity.getWindow().getDecorView(), R.id.rachunek_change_saldo);
				if (bankCode.equalsIgnoreCase("9511")) {
					// Masking with 0xFFFFFF drops the alpha byte, so an accent of 0xFF336699
					// becomes "#336699". This second call overwrites the red set just above.
					App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, lokataActivity.getWindow().getDecorView(), R.id.rachunek_change_saldo);
				}
			} else {
				App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), accentColor, false, lokataActivity.getWindow().getDecorView(), R.id.rachunek_change_saldo);
			}
		} else lokataActivity.onBackPressed();
	}

	/**
	 * Fallback colour for non-negative amounts. bindViews replaces it with the theme's text2pom
	 * value before any amount is drawn.
	 */
	private String accentColor = "#414141";

	private void bindViews(View view) {
		// Stays LightTheme if the activity's declared theme cannot be read, because the lookup
		// error is ignored.
		int themeId = R.style.LightTheme;
		try {

			themeId = lokataActivity.getPackageManager().getActivityInfo(lokataActivity.getComponentName(), 0).getThemeResource();
		} catch (Exception ignored) {}
		final Resources.Theme theme = lokataActivity.getTheme();
		// Reads the single text2pom attribute from the resolved theme style. The array must be
		// recycled right after, as done below.
		TypedArray arr =
				theme.obtainStyledAttributes(themeId, new int[]{
						R.attr.text2pom
				});
		accentColor = arr.getString(0);
		arr.recycle();

		toolbarImage = view.findViewById(R.id.new_toolbar_image);
		toolbarText = view.findViewById(R.id.new_toolbar_text);
		toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
		setupToolbar();

		rachunekChangeItem = view.findViewById(R.id.rachunek_change_item);
		// The item's background must be a GradientDrawable, otherwise this cast throws and
		// onActivityCreated's outer catch opens MainActivity.
		GradientDrawable bgShape = (GradientDrawable)rachunekChangeItem.getBackground();
		bgShape.setStroke(3, ThemeColors.getInstance().getAccentColor());

		rachunekChangeNazwa = view.findViewById(R.id.rachunek_change_nazwa);
		rachunekChangeDekret = view.findViewById(R.id.rachunek_change_dekret);
		rachunekChangeSaldo = view.findViewById(R.id.rachunek_change_saldo);
		rachunekChangeFrame = view.findViewById(R.id.rachunek_change_frame);
		rachunekChangeImage = view.findViewById(R.id.rachunek_change_image);


		Drawable rachunekChangeImageDrawable = rachunekChangeImage.getDrawable();
		DrawableCompat.setTint(rachunekChangeImageDrawable, ThemeColors.getInstance().getAccentColor());

		// Must come after the rachunekChange views are found, because it writes into them. It does
		// not touch the deposit views found below.
		pickSelectedAccount();

		lokaNameText = view.findViewById(R.id.zamknij_lokate_nazwa_lokaty);
		lokaBalanceText = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_saldo);
		maturityDateText = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_data_zapadania);
		decreeLabel = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_dekret_label);
		decreeText = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_dekret);
		ownerLabel = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_wlasciciel_label);
		owner1Text = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_wlasciciel_1);
		owner2Text = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_wlasciciel_2);
		owner3Text = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_wlasciciel_3);
		owner4Text = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_wlasciciel_4);
		kindLabel = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_rodzaj_label);
		kindText = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_rodzaj);
		rateLabel = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_oprocentowanie_label);
		rateText = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_oprocentowanie);
		periodLabel = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_okres_label);
		periodText = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_okres);
		currentInterestLabel = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_odsetki_biezace_label);
		currentInterestAmount = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_odsetki_biezace);
		endInterestLabel = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_odsetki_koniec_label);
		endInterestAmount = view.findViewById(R.id.zamknij_lokate_szczegoly_lokaty_odsetki_koniec);
		// Found last. initCloseButton and onActivityResult both rely on this field being set.
		closeButton = view.findViewById(R.id.zamknij_lokate_button);
	}

	/**
	 * Fills the deposit section. It expects every string getter used here to be non-null, since
	 * startsWith and trim are called on them directly.
	 */
	private void bindDetails(MedicalRecord deposit) {
		lokaNameText.setText(deposit.getName());

		if (deposit.getBalance().startsWith("-")) {
			App.component.clock().setAmountText(deposit.getBalance(), deposit.getCurrency(), String.format("#%06X", 0xFF0000), false, lokataActivity.getWindow().getDecorView(), R.id.zamknij_lokate_szczegoly_lokaty_saldo);
			if (bankCode.equalsIgnoreCase("9511")) {
				App.component.clock().setAmountText(deposit.getBalance(), deposit.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, lokataActivity.getWindow().getDecorView(), R.id.zamknij_lokate_szczegoly_lokaty_saldo);
			}
		} else {
			App.component.clock().setAmountText(deposit.getBalance(), deposit.getCurrency(), accentColor, false, lokataActivity.getWindow().getDecorView(), R.id.zamknij_lokate_szczegoly_lokaty_saldo);
		}
		maturityDateText.setText(deposit.formatDate(deposit.getCreatedAt()));
		decreeText.setText(deposit.getAccountNumber());

		// Each owner line is trimmed. One that is blank after trimming hides its row, so a deposit
		// with two owners shows only two lines.
		if (!(deposit.getOwner1().trim()).equalsIgnoreCase("")) { owner1Text.setText(deposit.getOwner1().trim()); }
		else { owner1Text.setVisibility(View.GONE); }

		if (!(deposit.getOwner2().trim()).equalsIgnoreCase("")) { owner2Text.setText(deposit.getOwner2().trim()); }
		else { owner2Text.setVisibility(View.GONE); }

		if (!(deposit.getOwner3().trim()).equalsIgnoreCase("")) { owner3Text.setText(deposit.getOwner3().trim()); }
		else { owner3Text.setVisibility(View.GONE); }

		if (!(deposit.getOwner4().trim()).equalsIgnoreCase("")) { owner4Text.setText(deposit.getOwner4().trim()); }
		else { owner4Text.setVisibility(View.GONE); }

		// Defaults to "nieodnawialna" and switches only when getRenewable is neither "false" nor
		// "no", ignoring case. So "No" keeps the default, while "true", "yes" or an empty value
		// give "odnawialna".
		String kind = "nieodnawialna";
		if (!deposit.getRenewable().equalsIgnoreCase("false") && !deposit.getRenewable().equalsIgnoreCase("no")) { kind = "odnawialna"; }
		kindText.setText(kind);

		String rate = "stałe ";
		if (deposit.isVariableRate()) { rate = "zmienne "; }
		// For a variable rate of "2.5" this shows "zmienne 2.5 %". For a fixed rate it shows
		// "stałe 2.5 %".
		rateText.setText(rate + deposit.getInterestRate() + " %");

		periodText.setText(deposit.getPeriod());

		if (deposit.getCurrentInterest().startsWith("-")) {
			App.component.clock().setAmountText(deposit.getCurrentInterest(), deposit.getCurrency(), String.format("#%06X", 0xFF0000), false, lokataActivity.getWindow().getDecorView(), R.id.zamknij_lokate_szczegoly_lokaty_odsetki_biezace);
			if (bankCode.equalsIgnoreCase("9511")) {
				App.component.clock().setAmountText(deposit.getCurrentInterest(), deposit.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, lokataActivity.getWindow().getDecorView(), R.id.zamknij_lokate_szczegoly_lokaty_odsetki_biezace);
			}
		} else {
			App.component.clock().setAmountText(deposit.getCurrentInterest(), deposit.getCurrency(), accentColor, false, lokataActivity.getWindow().getDecorView(), R.id.zamknij_lokate_szczegoly_lokaty_odsetki_biezace);
		}

		if (deposit.getCurrentInterest().startsWith("-")) {
			App.component.clock().setAmountText(deposit.getEndInterest(), deposit.getCurrency(), String.format("#%06X", 0xFF0000), false, lokataActivity.getWindow().getDecorView(), R.id.zamknij_lokate_szczegoly_lokaty_odsetki_koniec);
			if (bankCode.equalsIgnoreCase("9511")) {
				App.component.clock().setAmountText(deposit.getEndInterest(), deposit.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, lokataActivity.getWindow().getDecorView(), R.id.zamknij_lokate_szczegoly_lokaty_odsetki_koniec);
			}
		} else {
			App.component.clock().setAmountText(deposit.getEndInterest(), deposit.getCurrency(), accentColor, false, lokataActivity.getWindow().getDecorView(), R.id.zamknij_lokate_szczegoly_lokaty_odsetki_koniec);
		}

	}


	/**
	 * Started from the fragment so the result comes back to this fragment's onActivityResult.
	 * There 9004 is matched, and "wyk" tells the chooser which flow started it.
	 */
	private void launchChooseBill(View view) {
		Intent intent = new Intent(lokataActivity, ChooseBillActivity.class);

		intent.putExtra("wyk", "likwidacjaLokata");
		startActivityForResult(intent, 9004);
	}

	/**
	 * Set once in onActivityCreated, either from the "lokata" argument or from
	 * lokataActivity.getLokata(). The close listener reads it.
	 */
	private MedicalRecord deposit;


	/**
	 * Hides the toolbar menu, tints the back image with the accent colour and makes it close the
	 * screen.
	 */
	private void setupToolbar() {

		toolbarText.setText(getString(R.string.zamykanie_lokaty));

		toolbarMenu.setVisibility(View.GONE);

		Drawable toolbarImageDrawable = toolbarImage.getDrawable();
		DrawableCompat.setTint(toolbarImageDrawable, ThemeColors.getInstance().getAccentColor());

		toolbarImage.setOnClickListener(this::onBackClick);


	}

	private void onBackClick(View v) {
		// Finishes the whole activity rather than popping back to an earlier destination in the
		// nav graph.
		lokataActivity.finish();
	}

	// Picks the source account for the funds; the account matching the default one wins.
	private void pickSelectedAccount() {

		// Counts only active, visible "RA" accounts. It decides whether the chooser frame is
		// offered at all.
		int count = 0;

		for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {

			if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()) {
				if (account.isActive()) {

					// Account numbers are compared with spaces removed and case ignored, so "12
					// 34" matches "1234". The first qualifying account is taken when nothing is
					// set yet. For accounts A, B (the default) and C, A is set first, B replaces
					// it, and C leaves B in place.
					if (account.getAccountNumber().replace(" ", "").trim().equalsIgnoreCase(account.getDefaultAccountNumber().replace(" ", "").trim()) || selectedAccount == null) {
						selectedAccount = account;
					}
					count++;
				}

			}
		}
		try {
			// With zero or one qualifying account there is nothing to choose, so the frame is
			// hidden. With more, tapping it opens ChooseBillActivity.
			if (count <= 1) {
				rachunekChangeFrame.setVisibility(View.GONE);
			} else {
				rachunekChangeFrame.setOnClickListener(this::launchChooseBill);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (selectedAccount != null) {
			rachunekChangeNazwa.setText(selectedAccount.getName());
			rachunekChangeDekret.setText(App.component.clock().formatAccountNumber(selectedAccount.getAccountNumber()));

			if (selectedAccount.getBalance().startsWith("-")) {
				App.component.clock().setAmountText(selectedAccount.getBalance(), selectedAccount.getCurrency(), String.format("#%06X", 0xFF0000), false, lokataActivity.getWindow().getDecorView(), R.id.rachunek_change_saldo);
				if (bankCode.equalsIgnoreCase("9511")) {
					App.component.clock().setAmountText(selectedAccount.getBalance(), selectedAccount.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, lokataActivity.getWindow().getDecorView(), R.id.rachunek_change_saldo);
				}
			} else {
				App.component.clock().setAmountText(selectedAccount.getBalance(), selectedAccount.getCurrency(), accentColor, false, lokataActivity.getWindow().getDecorView(), R.id.rachunek_change_saldo);
			}
		} else {
			// With no usable source account the screen backs out, because closing needs somewhere
			// to send the funds.
			lokataActivity.onBackPressed();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates without attaching. The container only supplies layout parameters, and binding
		// waits until onActivityCreated.
		return inflater.inflate(R.layout.fragment_zamknij_lokate, container, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9004) {
			// Only result code 1 is treated as a successful choice. Any other code keeps the
			// current account.
			if (resultCode == 1) {
				try {
					if (data != null) {
						// Extras missing makes requireNonNull throw. The catch below ignores it,
						// leaving the old choice shown.
						selectedAccount = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
						// A result without a "prod" record hides the close button, so nothing can
						// be sent without an account.
						if (selectedAccount != null) {
							showChosenAccount(selectedAccount);
						} else closeButton.setVisibility(View.GONE);
					}

				} catch (Exception ignored) {
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Kept because onActivityCreated, which runs after this, does the binding against this
		// root view.
		rootView = view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// Fails if the host is not a LokataActivity. The outer catch then opens MainActivity.
			lokataActivity = (LokataActivity)getActivity();
			bindViews(rootView);

			try {
				// The deposit comes from the "lokata" argument. Failing that, it comes from
				// lokataActivity.getLokata(). With neither, the activity finishes.
				if (getArguments() != null) {
					deposit = getArguments().getParcelable("lokata");

					if (deposit != null) {
						bindDetails(deposit);
						// The close button gets its listener once a deposit is known.
						initCloseButton();
					} else {
						// Tried only when arguments exist but hold no "lokata". With no arguments
						// at all, the activity finishes without trying this.
						deposit = lokataActivity.getLokata();
						if (deposit != null) {
							bindDetails(deposit);
							initCloseButton();
						} else lokataActivity.finish();
					}
				} else lokataActivity.finish();
			} catch (Exception e) {
				e.printStackTrace();
				lokataActivity.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Errors from the cast or from bindViews end up here. If the fragment is still
			// attached, MainActivity is opened instead of finishing this activity.
			if (getActivity() != null) startActivity(new Intent(getActivity(), MainActivity.class));
		}


	}
}
