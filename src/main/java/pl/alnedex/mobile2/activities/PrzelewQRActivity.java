/*
 * Shows a scannable QR code for the record passed in the intent extra "product" and lets the user
 * edit a title and an amount, rebuilding the code after every edit. onCreate inflates the layout,
 * runs initViews and then bindRecord, in that order, because bindRecord and updateQrCode read both
 * the views and the medicalRecord field. The text from updateQrCode goes to showQrCode, then to
 * createQrBitmap, and the result is stored in qrBitmap, which shareQrImage later writes to a cache
 * file and sends through a FileProvider URI. observeSession passes every later service update to
 * handlePush with a callback bound to this activity.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.Refreshable;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;

public class PrzelewQRActivity extends BaseActivity implements StringCallback {

	private ImageView qrImage;
	private TextView dekretText;
	private TextView owner1;
	private TextView owner2;
	private TextView owner3;
	private TextView owner4;
	private TextView titleSize;
	private MyNewEditText titleEdit;
	private MyNewEditText amountEdit;
	private TextView currencyText;
	private MyNewButton sendButton;
	private ImageView toolbarImage;
	private TextView toolbarText;
	private FrameLayout toolbarMenu;
	private ImageView toolbarMenuImage;
	private Refreshable refreshable;
	/**
	 * Cleared after the first value reaches the session observer, so that first delivery never
	 * triggers push handling.
	 */
	private boolean firstLoad = true;
	private ScrollView scrollView;

	private MedicalRecord medicalRecord;
	private String bankKnr = "0000";
	private String defaultTextColor = "#414141";
	int themeRes = R.style.LightTheme;
	/**
	 * Shared between showQrCode, which replaces it on every rebuild, and shareQrImage, which
	 * exports whatever it holds.
	 */
	Bitmap qrBitmap = null;

	/**
	 * Encodes text with ZXing into a size×size module matrix with a margin of 2 and UTF-8 text,
	 * then copies it into a row-major ARGB pixel array, opaque black for set modules and opaque
	 * white otherwise.
	 */
	private Bitmap createQrBitmap(String text, int size) {
		Bitmap mbitmap = null;
		try {

			//generowanie QR - biblioteka com.google.zxing
			Map<com.google.zxing.EncodeHintType, Object> hintMap = new EnumMap<>(com.google.zxing.EncodeHintType.class);

			//charset
			hintMap.put(com.google.zxing.EncodeHintType.MARGIN, 2);
			hintMap.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8");

			com.google.zxing.qrcode.QRCodeWriter qRCodeWriter = new com.google.zxing.qrcode.QRCodeWriter();
			com.google.zxing.common.BitMatrix bitMatrix = qRCodeWriter.encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size, hintMap);

			int[] pixels = new int[size * size];
			for (int i = 0; i < size; i++) {
				for (int j = 0; j < size; j++) {
					// BitMatrix.get takes the column first, so j is x and i is y; with size 4, row
					// 1 column 2 lands at index 1*4+2=6.
					if (bitMatrix.get(j, i))
						pixels[i * size + j] = 0xFF000000;
					else
						pixels[i * size + j] = 0xFFFFFFFF;
				}
			}

			mbitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);

		} catch (com.google.zxing.WriterException e) {
			e.printStackTrace();
		}

		// Null when encoding threw a WriterException; showQrCode checks for this before
		// displaying.
		return mbitmap;
	}

	/**
	 * Back click
	 */
	private void onBackClick(View view) {
		finish();
	}

	/**
	 * Bind record
	 */
	private void bindRecord(MedicalRecord record) {
		int activityTheme = R.style.LightTheme;
		try {
			// Reads this activity's theme from its manifest entry; if the lookup throws,
			// LightTheme stays in place.
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
			activityTheme = info.getThemeResource();
		}
		catch (Exception e) {
		}


		TypedArray ta = getTheme().obtainStyledAttributes(activityTheme, new int[]{R.attr.text2pom});
		String defColor = ta.getString(0);
		ta.recycle();

		try {
			bankKnr = getString(R.string.bank_knr);

			// If any getter returns null, trim throws and the outer catch skips every step below,
			// including the listeners and the currency.
			dekretText.setText(record.getNumber());
			// A trimmed owner line is shown only when non-empty; blank lines are hidden with GONE
			// so they take no space.
			if (!record.getOwner1().trim().equalsIgnoreCase(""))
				owner1.setText(record.getOwner1().trim());
			else
				owner1.setVisibility(View.GONE);
			if (!record.getOwner2().trim().equalsIgnoreCase(""))
				owner2.setText(record.getOwner2().trim());
			else
				owner2.setVisibility(View.GONE);
			if (!record.getOwner3().trim().equalsIgnoreCase(""))
				owner3.setText(record.getOwner3().trim());
			else
				owner3.setVisibility(View.GONE);
			if (!record.getOwner4().trim().equalsIgnoreCase(""))
				owner4.setText(record.getOwner4().trim());
			else
				owner4.setVisibility(View.GONE);

			// Builds a first code right away, using dekretText filled just above and the default
			// title that updateQrCode substitutes for an empty field.
			updateQrCode();

			titleEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Only displays the length against 32; this watcher does not cut the text.
					titleSize.setText(editable.toString().length() + "/32");
					updateQrCode();
				}
			});
			// Set after the watcher is attached, so it fills the counter and rebuilds the code
			// with the default title.
			titleEdit.setText(getString(R.string.prosba_o_przelew));

			// Registered after the DecimalInputWatcher from initViews, so the code also rebuilds
			// after edits that the formatter makes to the field.
			amountEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					updateQrCode();
				}
			});

			currencyText.setText(record.getCurrency());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * wyświetlanie qr
	 */

	private void showQrCode(String dane) {
		try {
			// The base size of 200 is scaled to the display. qrBitmap is overwritten even with
			// null, so a failed encode leaves the old image on screen but gives sharing nothing to
			// export.
			qrBitmap = createQrBitmap(dane, scaleForDensity(200));
			if (qrBitmap != null)
				qrImage.setImageBitmap(qrBitmap);


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * skalowanie
	 */
	private int scaleForDensity(int px) {
		// Multiplies by horizontal dpi over 160; at xdpi 320 the factor is 2.0 and 200 becomes 400
		// pixels.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float internalDensity = (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
		int internal = Math.round(px * internalDensity);
		return internal;
	}

	/**
	 * Init the views
	 */
	private void initViews() {
		// The toolbar views are looked up before setupToolbar, which tints and wires them.
		toolbarImage = findViewById(R.id.new_toolbar_image);
		toolbarText = findViewById(R.id.new_toolbar_text);
		toolbarMenu = findViewById(R.id.new_toolbar_menu);
		toolbarMenuImage = findViewById(R.id.new_toolbar_menu_image);
		setupToolbar();
		scrollView = findViewById(R.id.przelew_qr_scroll);
		qrImage = findViewById(R.id.przelew_qr_image);
		dekretText = findViewById(R.id.przelew_qr_dekret);
		owner1 = findViewById(R.id.przelew_qr_wlasciciel_1);
		owner2 = findViewById(R.id.przelew_qr_wlasciciel_2);
		owner3 = findViewById(R.id.przelew_qr_wlasciciel_3);
		owner4 = findViewById(R.id.przelew_qr_wlasciciel_4);
		titleSize = findViewById(R.id.przelew_qr_tytul_size);
		titleEdit = findViewById(R.id.przelew_qr_tytul_edit);
		amountEdit = findViewById(R.id.przelew_qr_kwota_edit);

		//dodanie formatera pola kwotowego
		TextWatcher tw = new DecimalInputWatcher(amountEdit, PrzelewQRActivity.this);
		amountEdit.addTextChangedListener(tw);

		currencyText = findViewById(R.id.przelew_qr_kwota_edit_waluta);
		sendButton = findViewById(R.id.przelew_qr_button);
	}

	/**
	 * Setup the toolbar
	 */
	private void setupToolbar() {
		toolbarText.setText(getString(R.string.generuj_przelew_qr));
		DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
		// The menu frame is made visible and serves as the share button.
		toolbarMenu.setVisibility(View.VISIBLE);
		DrawableCompat.setTint(toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
		toolbarMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareQrImage();
			}
		});
		toolbarImage.setOnClickListener(this::onBackClick);
	}

	/**
	 * Activity lifecycle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots of this window and showing it on non-secure displays.
		if (App.component.app().isSecureScreen()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
		// The theme is applied before setContentView so the inflated views pick it up.
		ThemeManager.applyTheme(this);
		setContentView(R.layout.activity_przelew_qractivity);
		initViews();
		Bundle extras = getIntent().getExtras();
		// pobierz analog_key
		String analog_key = getString(R.string.bank_knr);
		if (extras != null) {
			//Grab data from intent
			medicalRecord = extras.getParcelable("product");
			// A missing bundle or a null record closes the screen; finish does not return from
			// onCreate, so observeSession still runs.
			if (medicalRecord != null)
				bindRecord(medicalRecord);
			else
				finish();
		} else {
			finish();
		}

		observeSession();
	}

	private void observeSession() {
		// The observation is tied to this activity's lifecycle.
		App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
			@Override
			public void onChanged(Long refreshTimer) {
				onSessionChanged(refreshTimer);
			}

			public void onSessionChanged(Long refreshTimer) {
				if (firstLoad == false) {
					// Most callbacks forward to BaseActivity helpers; pushDisAuthOrder,
					// pushOnBlikAuthOrder and pushOnAuthOrderMac do nothing here.
					App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
						@Override
						public BaseActivity pushGetActivity() {
							return PrzelewQRActivity.this;
						}

						@Override
						public void pushOnAuthOrder() {
							showNotificationsIfNeeded();
						}

						@Override
						public void pushOnMessage() {
							showNotificationsIfNeeded();
						}

						@Override
						public void pushDisMessage() {
							// refreshable is never assigned in this class, so this reload runs
							// only if something sets it.
							if (refreshable != null)
								refreshable.onReload();
						}

						@Override
						public void pushDisAuthOrder() {

						}

						@Override
						public void pushOnBlikAuthOrder() {

						}

						@Override
						public void pushOnBlikRequest() {
							handlePendingRequest(App.component.app().getServiceManager().getRequestId());
						}

						@Override
						public void pushOnAuthOrderMac() {

						}

						@Override
						public void pushSwitchOperator() {
							refreshAccounts();
						}

						@Override
						public void pushOnSwitchBank() {
							// The session is reset only when refreshStatus returns true.
							if (App.component.app().getServiceManager().refreshStatus())
								resetSession();
						}

						@Override
						public void refreshProd() {
							int n_action = 1;
							App.component.app().findActiveItem().setLevel(n_action);
						}
					});
				}
				firstLoad = false;
			}
		});

	}


	/**
	 * Update QR code
	 */
	private void updateQrCode() {
		// Builds a pipe-separated text with the fields PL, the digits of the number, the amount,
		// the owner, the title and two empty trailing fields, e.g.
		// |PL|12345678|001250|OWNER|TITLE|||.
		StringBuilder dane = new StringBuilder();
		String rodzaj = "PL";
		// Keeps only the digits of the displayed number, so "12 3456-78" becomes "12345678".
		String oplaty = dekretText.getText().toString().replaceAll("[^0-9]", "");
		String tytul = titleEdit.getText().toString().trim().equalsIgnoreCase("") ? getString(R.string.prosba_o_przelew) : titleEdit.getText().toString().trim();
		String kwota = "000000";
		if (!amountEdit.getText().toString().trim().equalsIgnoreCase("")) {
			try {
				// Non-digits are stripped from the formatted amount; if formatAmount gave "12,50",
				// this yields "1250".
				kwota = App.component.clock().formatAmount(amountEdit.getText().toString()).replaceAll("[^0-9]", "");
				// Left-pads to at least six digits, so "1250" becomes "001250"; longer values are
				// left as they are. A blank field or an exception keeps "000000".
				while (kwota.trim().length() < 6) {
					kwota = "0" + kwota;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Takes at most the first 20 characters of the trimmed first owner line; an exactly
		// 20-character name passes through unchanged.
		String wlasciciel = medicalRecord.getOwner1().trim().length() >= 20 ? medicalRecord.getOwner1().trim().substring(0, 20) : medicalRecord.getOwner1().trim();
		dane
				.append("|")
				.append(rodzaj)
				.append("|")
				.append(oplaty)
				.append("|")
				.append(kwota)
				.append("|")
				.append(wlasciciel)
				.append("|")
				.append(tytul)
				.append("|")
				.append("")
				.append("|")
				.append("")
				.append("|");
		showQrCode(dane.toString());
	}

	/**
	 * Share
	 */
	private void shareQrImage() {
		try {
			// Does nothing until a code has been generated.
			if (qrBitmap != null) {
				try {
					File cachePath = new File(getCacheDir(), "images");
					cachePath.mkdirs(); // don't forget to make the directory
					// A single fixed file in cache/images, replaced on every share.
					FileOutputStream stream = new FileOutputStream(cachePath + "/" + "qrimage.png"); // overwrites this image every time
					qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				//share the previously created image
				File imagePath = new File(getCacheDir(), "images");
				File newFile = new File(imagePath, "qrimage.png");
				// The authority string must match a FileProvider declared for the app, or
				// getUriForFile throws and the outer catch drops the share silently.
				Uri contentUri = FileProvider.getUriForFile(PrzelewQRActivity.this, "pl.alnedex.mobile2.fileprovider", newFile);

				if (contentUri != null) {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //temp permission for receiving app to read this file
					shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
					shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
					shareIntent.setType("image/png");

					// Each app that can handle the send is granted access to the URI, in addition
					// to the flag set on the intent.
					List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					startActivity(shareIntent);
				}


			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onText(String invoice) {
		handlePendingRequest(invoice);
	}

	@Override
	public void onModel(PushMessage message) {
		// Push messages received through the callback open the matching operation.
		openBlikOperation(message);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The base context is wrapped by App.localeWrapper before the activity attaches it, so
		// resources resolve through the wrapper.
		super.attachBaseContext(App.localeWrapper.wrap(newBase));
	}
}
