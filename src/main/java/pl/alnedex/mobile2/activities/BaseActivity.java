/*
 * Shared base for the app's screens: onResume records the screen as the app's current activity,
 * pushes it on the activity stack, registers broadcast receivers and starts a five-minute idle
 * timer. When the timer expires it sets timeoutData to true, and timeoutObserver then calls
 * resetSession, which clears shared app state and either finishes or routes to SplashActivity. For
 * the screens isBlikScreen lists, onResume also resumes pending BLIK work. requestBlikStatus
 * parses a server reply into a PushMessage, stores it in the app and hands it to resultListener.
 * onPause unregisters the receivers, and onDestroy drops this screen from app state. The class
 * also holds device integrity checks and dialog styling helpers.
 */
package pl.alnedex.mobile2.activities;

import support.UnimplementedException;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.ModelCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.NetworkMonitor;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BlikSession;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.model.TransferDetails;
import pl.alnedex.mobile2.security.DetectionConfig;
import pl.alnedex.mobile2.service.PushNotificationHandler;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.OperationUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.notifications.NotificationHelper;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Abstract, so each concrete screen supplies the ModelCallback methods itself.
 */
@SuppressWarnings("ALL")
public abstract class BaseActivity extends AppCompatActivity implements ModelCallback {
	/**
	 * Set to this only in onResume, and only for isBlikScreen screens; while it is null,
	 * requestBlikStatus stores a parsed message without delivering it.
	 */
	protected ModelCallback resultListener;
	/**
	 * Filled on first use by getContentView.
	 */
	private ViewGroup contentView;
	/** Receives the titles a screen's fragments pass up; null while no receiver is set. */
	private StringCallback textCallback;

	/**
	 * Written only by ConnectivityReceiver, so it holds no value until the first connectivity
	 * broadcast arrives.
	 */
	private final MutableLiveData<Boolean> connectivityData = new MutableLiveData<>();
	/**
	 * Set to false by onEnable on each resume and to true when the idle timer finishes.
	 */
	private final MutableLiveData<Boolean> timeoutData = new MutableLiveData<>();
	/**
	 * Attached with observeForever in onResume and removed in onDestroy, so a timeout that fires
	 * while the screen is paused still resets the session. The null check covers a LiveData
	 * holding no Boolean.
	 */
	private final Observer<Boolean> timeoutObserver = new Observer<Boolean>() {
		@Override
		public void onChanged(Boolean timeout) {
			if (timeout != null && timeout) {
				BaseActivity.this.resetSession();
			}
		}
	};


	WaitDialog loadingView;
	/**
	 * Created lazily by restartIdleTimer and then reused; onDisable cancels it without clearing
	 * it.
	 */
	private CountDownTimer idleTimer = null;
	/**
	 * True during the two-second window after the exit toast; see handleBackPress.
	 */
	private boolean exitPending = false;
	private boolean backPressArmed = false;
	private boolean enabled = true;
	/**
	 * The last dialog built by showBlikDialog, kept so the next call can dismiss it before showing
	 * another.
	 */
	public Dialog dialog = null;

	/**
	 * Snapshot of the current order's customers, rebuilt by refreshAccounts.
	 */
	private ArrayList<Customer> accounts;
	/**
	 * Customer matching the service manager's operator id; fetchBills receives it as the host's
	 * user.
	 */
	private Customer selectedAccount;
	private ConfirmDialogParams blikDialog = null;

	private final BroadcastReceiver logoutReceiver = new LogoutReceiver();
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver();
	private final BroadcastReceiver networkReceiver;
	private final BroadcastReceiver screenRedirectReceiver;
	private final IntentFilter connectivityFilter;
	private final IntentFilter networkFilter;
	private final IntentFilter logoutFilter;
	private final IntentFilter deleteFilter;
	/**
	 * Captured once at construction, so the package checks do not see apps installed after the
	 * screen was created.
	 */
	private final List<ApplicationInfo> installedApps;
	private final DetectionConfig detectionConfig;

	/**
	 * Package-private, so only screens in this package can extend it; App.component must already
	 * be ready because the constructor queries the package manager.
	 */
	BaseActivity() {
		this.connectivityReceiver = new ConnectivityReceiver();
		this.networkReceiver = new NetworkOperationReceiver();
		this.screenRedirectReceiver = new ScreenRedirectReceiver();
		this.connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		this.networkFilter = new IntentFilter("NETWORK_OPERATION");
		this.logoutFilter = new IntentFilter("LOGOUT");
		this.deleteFilter = new IntentFilter("DELETE");
		this.installedApps = App.component.context().getPackageManager()
				.getInstalledApplications(0);
		this.detectionConfig = new DetectionConfig();
	}

	// Basic root checks
	private boolean getSentList() {
		// Looks for detectionConfig.magiskDir under both external storage and the app's files
		// directory; either one existing is enough.
		String sdcardDir = Environment.getExternalStorageDirectory().getPath() + this.detectionConfig.magiskDir;
		String privateDir = App.component.context().getFilesDir().getPath() + this.detectionConfig.magiskDir;
		boolean magiskExists = new File(sdcardDir).exists() || new File(privateDir).exists();

		if (magiskExists) {
			return true;
		}

		// Each configured entry is lowercased with the Polish locale and trimmed, and a hit means
		// it contains an installed package name. Example: an entry " Pkg.X " becomes "pkg.x",
		// which matches an installed package "pkg.x".
		for (ApplicationInfo appInfo : this.installedApps) {
			String itemId = appInfo.packageName;

			for (String magiskPackage : this.detectionConfig.magiskPackages) {
				if (magiskPackage
						.toLowerCase(new Locale("pl", "PL"))
						.trim()
						.contains(itemId)) {
					return true;
				}
			}
		}
		// Last step: a file named "magisk" in any detectionConfig.suPaths directory.
		return fileExistsInRoots("magisk");
	}

	/**
	 * A null Build.TAGS counts as no match.
	 */
	private boolean getDraftList() {
		String buildTags = Build.TAGS;
		return buildTags != null && buildTags.contains(this.detectionConfig.testKeys);
	}

	// Looks for system mount points mounted read-write
	private boolean getFolderList() {
		// getTagList never returns null; a failed or empty command gives an empty array, so this
		// method returns false.
		String[] systemMaps = this.getTagList();
		if (systemMaps == null) {
			return false;
		}
		boolean systemMapWrite = false;

		for (String map : systemMaps) {
			// Mount lines are split on single spaces, so field 1 is the mount point and field 3
			// the comma-separated options. Example: "a /b c d,e" gives mount point "/b" and
			// options "d" and "e". Lines with fewer than four fields are skipped.
			String[] mapElements = map.split(" ");
			if (mapElements.length >= 4) {
				String mountPoint = mapElements[1];
				String tags = mapElements[3];
				for (String sysMountPoint : this.detectionConfig.systemMountPoints) {
					if (mountPoint.equalsIgnoreCase(sysMountPoint)) {
						for (String i : tags.split(",")) {
							if (i.equalsIgnoreCase(this.detectionConfig.rw)) {
								systemMapWrite = true;
								// This break leaves only the options loop; scanning goes on, but
								// the flag never returns to false.
								break;
							}
						}
					}
				}
			}
		}
		return systemMapWrite;
	}

	private String[] getTagList() {
		String[] result = new String[]{};
		try {
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(this.detectionConfig.mount);
			InputStream is = proc.getInputStream();
			// The "\A" delimiter makes next() return all output as one token, which is then split
			// into lines; empty output throws NoSuchElementException and leaves the empty array.
			result = new Scanner(is).useDelimiter("\\A").next().split("\n");
		} catch (IOException | NoSuchElementException ignored) {
		}
		return result;
	}

	static boolean isAdbEnabled() {
		// ADB_ENABLED is read through Settings.Secure.getInt with a default of 0, so only a stored
		// value of 1 counts as enabled.
		int flagCheck = Settings.Secure.getInt(
				App.component.context().getContentResolver(),
				Settings.Global.ADB_ENABLED,
				0
		);
		return flagCheck == 1;
	}

	private ConfirmDialogParams onText(String requestId) {
		// Stores the parameters in blikDialog and returns them. Only the positive button acts; the
		// other three callbacks are empty.
		this.blikDialog = new ConfirmDialogParams(
				this,
				this.getString(R.string.pro_ba_o_przelew),
				this.getString(R.string.new_blik_transfer_order_message),
				this.getString(R.string.show),
				this.getString(R.string.ok),
				ThemeColors.getInstance().getAccentColor(),
				ThemeColors.getInstance().getAccentColor(),
				false,
				new DialogCallbacks() {
					@Override
					public void onPositiveClick() {
						PushNotificationHandler serviceManager = App.component
								.app()
								.getServiceManager();
						Intent prosbaIntent = new Intent(
								getApplicationContext(),
								BlikPaymentRequestActivity.class
						);
						// The screen opens only when there is an active item and requestId is
						// non-blank; the service manager's active and handled flags are cleared
						// just before launch.
						if (App.component.app().findActiveItem() != null) {
							if (requestId != null && !requestId.trim().equalsIgnoreCase("")) {
								serviceManager.setActive(false);
								serviceManager.setHandled(false);
								prosbaIntent.putExtra("requestId", requestId);
								startActivity(prosbaIntent);
							}
						}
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
				}
		);
		return this.blikDialog;
	}

	public static void clearCache(Context context) {
		try {
			// The cache directory itself is deleted along with its contents; any failure is
			// swallowed.
			File dir = context.getCacheDir();
			deleteRecursive(dir);

		} catch (Exception ignored) {
		}
	}

	private void openUrl(String url, View v) {
		try {
			// Any failure to start a viewer, such as no app handling the URL, is swallowed.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			this.startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	public static boolean deleteRecursive(File fileOrDirectory) {
		// Depth first: children are deleted before their directory, and the first failed delete
		// returns false and leaves the rest in place. A null or missing path returns false.
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			boolean result = false;
			String[] files = fileOrDirectory.list();
			for (int i = 0; i < files.length; i++) {
				result = deleteRecursive(new File(fileOrDirectory, files[i]));
				if (!result) {
					return false;
				}
			}
			result = fileOrDirectory.delete();
			return result;
		} else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
			return fileOrDirectory.delete();
		} else {
			return false;
		}
	}

	public static Point getScreenSize(Context context) {
		// Size of the default display in pixels, read through the legacy Display.getSize.
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		return point;
	}

	private boolean fileExistsInRoots(String checkItem) {
		boolean checkRootFlag = false;
		// Checks every configured directory without stopping early; any single match makes the
		// result true.
		for (String item : this.detectionConfig.suPaths) {
			if (new File(item, checkItem).exists()) {
				checkRootFlag = true;
			}
		}
		return checkRootFlag;
	}

	private void registerReceivers() {
		// Only screens listed in needsBroadcasts get the connectivity, network-operation and
		// logout receivers. The last two are registered on the application context as not
		// exported, so only broadcasts from this app reach them.
		if (this.needsBroadcasts()) {
			this.registerReceiver(this.connectivityReceiver, this.connectivityFilter);
			ContextCompat.registerReceiver(App.component.context(), this.networkReceiver,
					this.networkFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(App.component.context(), this.logoutReceiver,
					this.logoutFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		// Every screen registers the "DELETE" receiver.
		ContextCompat.registerReceiver(App.component.context(), this.screenRedirectReceiver,
				this.deleteFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		// Resuming counts as activity and restarts the five-minute countdown.
		this.restartIdleTimer();
	}

	private void unregisterReceivers() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException; the
		// catch keeps onPause from failing in that case.
		try {
			if (this.needsBroadcasts()) {
				this.unregisterReceiver(this.connectivityReceiver);
				App.component.context().unregisterReceiver(this.networkReceiver);
				App.component.context().unregisterReceiver(this.logoutReceiver);
			}
			App.component.context().unregisterReceiver(this.screenRedirectReceiver);
		} catch (Exception ignored) {
		}
	}

	private void refreshSession() {
		try {
			// Ends the server session only when the last known connectivity is online; the host
			// ignores the reply and supplies no user or container.
			if (this.connectivityData.getValue() == true) {
				App.component
						.repository()
						.endSession(false, new ScreenHost<String>() {
							@Override
							public Customer getUser() {
								return null;
							}

							@Override
							public void setData(String data) {
							}

							@Override
							public MutableLiveData<Customer> getUserLiveData() {
								return null;
							}

							@Override
							public MedicalRecord getCurrentPost() {
								return null;
							}

							@Override
							public void refresh() {
							}

							@Override
							public ViewGroup getContainer() {
								return null;
							}

							@Override
							public boolean isActive() {
								return false;
							}

							@Override
							public AppCompatActivity getHostActivity() {
								return null;
							}
						});
			}
		} catch (Exception ignored) {
		}
	}

	private LiveData<Boolean> onEnable() {
		// Clears the flag before the timer restarts. observeForever delivers the current value at
		// once, so a stale true would otherwise reset the session on resume.
		this.timeoutData.setValue(false);
		this.restartIdleTimer();
		return this.timeoutData;
	}

	private void onDisable() {
		if (this.idleTimer != null) {
			this.idleTimer.cancel();
		}
	}

	// Signals a session timeout after five minutes without interaction
	private void restartIdleTimer() {
		if (this.idleTimer == null) {
			// First call: a five-minute timer with one-second ticks that does nothing per tick.
			// Later calls cancel and restart it, so each call gives the full five minutes again.
			this.idleTimer = new CountDownTimer(TimeUnit.MINUTES.toMillis(5), TimeUnit.SECONDS.toMillis(1)) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					BaseActivity.this.timeoutData.setValue(true);
				}
			}.start();
		} else {
			this.idleTimer.cancel();
			this.idleTimer.start();
		}
	}

	private boolean needsBroadcasts() {
		// Lists the screens that need session broadcasts. Screens not listed get only the "DELETE"
		// receiver.
		if (this instanceof AboutActivity
				|| this instanceof AddContractorFromPaymentActivity
				|| this instanceof ATMPozyczkaActivity
				|| this instanceof BillDetailsActivity
				|| this instanceof BioActivity
				|| this instanceof BlikActivity
				|| this instanceof BlikPaymentActivity
				|| this instanceof BlikPaymentRequestActivity
				|| this instanceof BlikSettingsActivity
				|| this instanceof BlikSettingsBlockPhoneActivity
				|| this instanceof BlikSettingsOtherActivity
				|| this instanceof BlockadesActivity
				|| this instanceof CardActivity
				|| this instanceof ChangePinActivity
				|| this instanceof ChannelSettingsActivity
				|| this instanceof ChooseBillActivity
				|| this instanceof ChooseBillDefinedActivity
				|| this instanceof ContractorActivity
				|| this instanceof CreditDetailsActivity
				|| this instanceof DaneStartoweActivity
				|| this instanceof DefinedActivity
				|| this instanceof DefinedPaymentActivity
				|| this instanceof DisableBeActivity
				|| this instanceof DoladowanieActivity
				|| this instanceof HistoriaActivity
				|| this instanceof KoszykActivity
				|| this instanceof KredytActivity
				|| this instanceof LogActivity
				|| this instanceof LokataActivity
				|| this instanceof MailActivity
				|| this instanceof MainActivity
				|| this instanceof NotyfikacjeActivity
				|| this instanceof OczekujaceActivity
				|| this instanceof PaymentActivity
				|| this instanceof PendingTransferActivity
				|| this instanceof PersonalizationSettingsActivity
				|| this instanceof PowiadomieniaActivity
				|| this instanceof PrzelewyActivity
				|| this instanceof RachunekGlownyActivity
				|| this instanceof RachunekLimityActivity
				|| this instanceof SmartCardActivity
				|| this instanceof SmartKartaSettingsActivity
				|| this instanceof SmartWyplataActivity
				|| this instanceof SplashActivity
				|| this instanceof UstawieniaActivity
				|| this instanceof ZdefiniowaneActivity
				|| this instanceof ZPActivity
				|| this instanceof ZamawianieKartyActivity
				|| this instanceof KontrahentActivity) {
			return true;
		}
		return false;
	}

	private boolean isBlikScreen() {
		// Same list as needsBroadcasts without AboutActivity, LogActivity and SplashActivity. The
		// result decides BLIK handling in onResume and handlePendingRequest.
		if (this instanceof AddContractorFromPaymentActivity
				|| this instanceof ATMPozyczkaActivity
				|| this instanceof BillDetailsActivity
				|| this instanceof BioActivity
				|| this instanceof BlikActivity
				|| this instanceof BlikPaymentActivity
				|| this instanceof BlikPaymentRequestActivity
				|| this instanceof BlikSettingsActivity
				|| this instanceof BlikSettingsBlockPhoneActivity
				|| this instanceof BlikSettingsOtherActivity
				|| this instanceof BlockadesActivity
				|| this instanceof CardActivity
				|| this instanceof ChangePinActivity
				|| this instanceof ChannelSettingsActivity
				|| this instanceof ChooseBillActivity
				|| this instanceof ChooseBillDefinedActivity
				|| this instanceof ContractorActivity
				|| this instanceof CreditDetailsActivity
				|| this instanceof DaneStartoweActivity
				|| this instanceof DefinedActivity
				|| this instanceof DefinedPaymentActivity
				|| this instanceof DisableBeActivity
				|| this instanceof DoladowanieActivity
				|| this instanceof HistoriaActivity
				|| this instanceof KoszykActivity
				|| this instanceof KredytActivity
				|| this instanceof LokataActivity
				|| this instanceof MailActivity
				|| this instanceof MainActivity
				|| this instanceof NotyfikacjeActivity
				|| this instanceof OczekujaceActivity
				|| this instanceof PaymentActivity
				|| this instanceof PendingTransferActivity
				|| this instanceof PersonalizationSettingsActivity
				|| this instanceof PowiadomieniaActivity
				|| this instanceof PrzelewyActivity
				|| this instanceof RachunekGlownyActivity
				|| this instanceof RachunekLimityActivity
				|| this instanceof SmartCardActivity
				|| this instanceof SmartKartaSettingsActivity
				|| this instanceof SmartWyplataActivity
				|| this instanceof UstawieniaActivity
				|| this instanceof ZdefiniowaneActivity
				|| this instanceof ZPActivity
				|| this instanceof ZamawianieKartyActivity
				|| this instanceof KontrahentActivity) {
			return true;
		}
		return false;
	}

	private void handleBackPress() {
		// When armed, the first press only shows the exit toast and opens a two-second window. A
		// second press inside that window reaches super.onBackPressed. Unarmed screens go straight
		// to super.
		if (this.backPressArmed && !this.exitPending) {
			this.exitPending = true;
			Toast.makeText(this, R.string.exit_message, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							BaseActivity.this.exitPending = false;
						}
					},
					TimeUnit.SECONDS.toMillis(2)
			);
		} else {
			super.onBackPressed();
		}
	}

	private boolean getUserInfo() {
		String[] xposedElements;
		// A detectionConfig.xposedProp file alone is enough.
		if (new File(this.detectionConfig.xposedProp).exists()) {
			return true;
		}

		for (ApplicationInfo name : this.installedApps) {
			String itemPackage = name.packageName;
			xposedElements = this.detectionConfig.xposedPackages;

			for (String item : xposedElements) {

				// Both sides are lowercased with the Polish locale and trimmed before the
				// substring test. Example: package "a.bc" matches entry " BC ".
				if (itemPackage
						.toLowerCase(new Locale("pl", "PL"))
						.trim()
						.contains(item.toLowerCase((new Locale("pl", "PL"))).trim())) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean getInboxList() {
		String[] xposeds;
		// Same package test as getUserInfo, but against detectionConfig.hookPackages and with no
		// file check.
		for (ApplicationInfo installedApp : this.installedApps) {
			String itemPackage = installedApp.packageName;
			String itemApp = installedApp.name;
			xposeds = this.detectionConfig.hookPackages;

			for (String itemId : xposeds) {
				if (itemPackage
						.toLowerCase(new Locale("pl", "PL"))
						.trim()
						.contains(itemId.toLowerCase(new Locale("pl", "PL")).trim())) {
					return true;
				}
			}
		}
		return false;
	}

	public ViewGroup getContentView() {
		if (this.contentView == null) {
			this.contentView = (ViewGroup) this.findViewById(android.R.id.content);
		}
		return this.contentView;
	}

	public StringCallback getTextCallback() {
		return this.textCallback;
	}

	public void resetSession() {
		// Cancels the idle timer and pending requests, then empties the app's lists, flags and
		// identity strings. It also clears the payments of every account of every customer in the
		// current order, stops the app timer and drops the BLIK schedule and session. Any
		// exception is printed and the remaining steps are skipped.
		try {
			this.onDisable();
			App.component.repository().cancelRequests();
			App.component.app().setSessionActive(true);
			App.component.app().setMenuSections(new ArrayList<MenuSection>());
			App.component.app().setOrders(new ArrayList<Order2>());
			App.component.app().setPrimaryFavorites(new ArrayList<Favorite>());
			App.component.app().setSecondaryFavorites(new ArrayList<Favorite>());
			App.component.app().setTertiaryFavorites(new ArrayList<Favorite>());
			App.component.app().setTransferDetails(new ArrayList<TransferDetails>());
			App.component.app().setTransfersLoaded(false);
			App.component.app().setTransfers(new ArrayList<Transfer>());
			App.component.app().setLoggedIn(false);
			App.component.app().setDataLoaded(false);

			App.component.app().setDisplayName("");

			App.component.app().setLogin("");
			App.component.app().setBranch("");
			App.component.app().setBlikEnabled(false);
			App.component.app().setBlikRegistered(false);
			App.component.app().setPhoneNumber("");
			App.component.app().setEmail("");
			App.component.app().setDeviceId("");
			App.component.app().setSessionToken("");
			App.component.app().setPushToken("");

			List<Customer> items = App.component.session().getCurrentOrder().getCustomers();
			for (Customer k : items) {
				for (MedicalRecord p : k.getAccounts()) {
					p.setPayments(new ArrayList<Payment2>());
				}
			}
			App.component.app().stopTimer();
			App.component.app().setSchedule((BlikSession) null);
			App.component.app().setSession((PushMessage) null);
			// When NotificationHelper reports a login, this screen only finishes. Otherwise,
			// unless it is LogActivity, the server session is ended and SplashActivity starts
			// before finishing.
			if (NotificationHelper.Companion.isLoggedIn()) {
				this.finish();
			} else if (!(this instanceof LogActivity)) {
				this.refreshSession();
				Intent statusIntent = new Intent(this.getApplicationContext(), SplashActivity.class);
				this.startActivity(statusIntent);
				this.finish();
			}
			clearCache(this.getApplicationContext());
			// In every path that gets this far, all tracked activities are finished after the
			// cache is cleared.
			App.component.app().getActivityStack().finishAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void showNotificationsIfNeeded() {
		PushNotificationHandler serviceManager = App.component
				.app()
				.getServiceManager();

		// Acts only when the handled flag is set. Both flags are cleared before the type is
		// checked, so the notification is consumed even when no screen opens.
		if (serviceManager.isHandled()) {
			serviceManager.setActive(false);
			serviceManager.setHandled(false);
			Intent i;
			switch (serviceManager.getType()) {
				// Type 2 needs an active item; type 1 also needs that item to be
				// mobile-authorized. Any other type opens nothing.
				case 2:
					if (App.component.app().findActiveItem() != null) {
						i = new Intent(
								this.getApplicationContext(),
								NotyfikacjeActivity.class
						);
					} else {
						return;
					}
					break;
				case 1:
					if (App.component.app().findActiveItem() != null
							&& App.component.app().findActiveItem().isMobileAuthorized()) {
						i = new Intent(
								this.getApplicationContext(),
								NotyfikacjeActivity.class
						);
					} else {
						return;
					}
					break;
				default:
					return;
			}
			this.startActivity(i);
		}
	}

	void refreshAccounts() {
		// The shared lists are cleared even when no account matches the operator id.
		this.accounts = new ArrayList<>();
		this.accounts.addAll(App.component.session().getCurrentOrder().getCustomers());

		App.component.app().setMenuSections(new ArrayList<MenuSection>());
		App.component.app().setSessionActive(true);
		App.component.app().setOrders(new ArrayList<Order2>());
		App.component.app().setPrimaryFavorites(new ArrayList<Favorite>());
		App.component.app().setTertiaryFavorites(new ArrayList<Favorite>());
		App.component.app().setSecondaryFavorites(new ArrayList<Favorite>());
		App.component.app().setTransferDetails(new ArrayList<TransferDetails>());
		App.component.app().setTransfersLoaded(false);
		App.component.app().setTransfers(new ArrayList<Transfer>());

		String operationId = App.component.app().getServiceManager().getOperatorId();
		this.selectedAccount = OperationUtils.finder.findOperatorInList(operationId, this.accounts);
		if (this.selectedAccount != null) {
			// Every account is first unblocked; then each whose trimmed token equals the selected
			// account's token, ignoring case, is blocked. Loading then runs with notifications
			// enabled.
			for (Customer acc : this.accounts) {
				acc.setBlocked(false);
				if (acc.getToken().trim()
						.equalsIgnoreCase(
								this.selectedAccount.getToken().trim())) {
					acc.setBlocked(true);
				}
			}
			this.selectedAccount.setBlocked(true);
			this.loadAccounts(true);
		}
	}

	LiveData<Boolean> getConnectivityData() {
		return this.connectivityData;
	}

	boolean isDeviceRooted() {
		// Checks run in this order, and the first hit returns true; the mount command runs only
		// when every earlier check has failed.
		if (this.getSentList()) {
			return true;
		}
		if (this.getUserInfo()) {
			return true;
		}
		if (this.getInboxList()) {
			return true;
		}
		if (this.fileExistsInRoots("su")) {
			return true;
		}
		if (this.getFolderList()) {
			return true;
		}
		return this.getDraftList();
	}

	public void styleDialog(Dialog dialog) {
		if (dialog != null) {
			// The dialog is shown first because an alert dialog's message and title views are only
			// inflated once it is shown.
			dialog.show();
		}
		TextView textView;
		// Kept when the resource lookup fails, so that case takes the plain branch.
		String bankCode = "0000";
		try {
			bankCode = this.getString(R.string.bank_knr);
		} catch (Exception ex) {
		}

		// Both branches make links in the message clickable; the "9511" branch also applies the
		// regular font to message and title.
		if (bankCode.equalsIgnoreCase("9511")) {
			((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			((TextView) dialog.findViewById(android.R.id.message)).setLinksClickable(true);
			Typeface regularFont = ResourcesCompat.getFont(
					this,
					R.font.poppinsregular
			);
			// set dialog description font
			textView = (TextView) dialog.findViewById(android.R.id.message);
			if (textView != null) {
				textView.setTypeface(regularFont);
			}
			// set dialog title font
			textView = (TextView) dialog.findViewById(R.id.alertTitle);
			if (textView != null) {
				textView.setTypeface(regularFont);
			}
		} else {
			((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			((TextView) dialog.findViewById(android.R.id.message)).setLinksClickable(true);
		}
		Window window = dialog.getWindow();
		Point size = getScreenSize(dialog.getContext());
		WindowManager.LayoutParams lp = window.getAttributes();
		// Width is the screen width minus AppUtils.scaleByDensity(64); if that returned 192 on a
		// 1080-pixel screen, the dialog would be 888 pixels wide. Height wraps the content.
		lp.width = size.x - AppUtils.scaleByDensity(64);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}

	/** Shows and styles the dialog, as the legacy transfer panel and the defined-transfer screens call it. */
	public void showDialog(Dialog dialog) {
		styleDialog(dialog);
	}

	/** The same, as the payee and deposit screens call it. */
	public void displayDialog(Dialog dialog) {
		styleDialog(dialog);
	}

	public void bindLinkClick(TextView textView, String url) {
		// Clicking the view opens the URL in an external viewer.
		textView.setOnClickListener((v) -> this.openUrl(url, v));
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping here applies App.localeWrapper to the context before any resource lookup by the
		// screen.
		super.attachBaseContext(App.localeWrapper.wrap(newBase));
	}

	public void logLongMessage(String tag, String message) {
		int i = 0;
		for (; i <= message.length() / 1000; i++) {
			int endIndex = (i + 1) * 1000;
			if (endIndex > message.length()) {
				endIndex = message.length();
			}
		}
	}

	public void clearViewReferences(View v) {
	}

	public void requestBlikStatus(
			String orderId,
			String operatorId,
			String requestId
	) {
		// The reply reaches setData below, which acts only when the current order's last response
		// result is "OK" and the reply is not "error", "NOK" or blank, ignoring case and
		// surrounding spaces.
		App.component
				.repository()
				.fetchBlikAuth(orderId, operatorId, new ScreenHost<String>() {
					@Override
					public Customer getUser() {
						return null;
					}

					@Override
					public void setData(String data) {
						if (App.component.session().getCurrentOrder()
								.getLastResponse().getResult()
								.equalsIgnoreCase("OK")) {
							if (!data.trim().equalsIgnoreCase("error")) {
								if (!data.trim().equalsIgnoreCase("NOK")) {
									if (!data.trim().equalsIgnoreCase("")) {
										try {
											String[] elements = data.split(String.valueOf('\u0019'));

											// A reply made only of separators and spaces is
											// ignored.
											if (!data
													.replaceAll(
															Character.toString('\u0019'),
															""
													).trim().equalsIgnoreCase("")) {
												// At least 11 fields are needed. Fields 0 to 10 give
												// kind, operation id, title, text, sender,
												// reference, details, category, description, timeout
												// seconds and creation time. Optional fields 11 and
												// 12 give note and extra, which default to "".
												// Example: an 11-field reply gives an empty note and
												// extra.
												if (elements.length >= 11) {
													PushMessage message;
													if (App.component.app().getSession() == null) {
														message = new PushMessage();
														message.setKind(elements[0]);
														message.setText(elements[3]);
														message.setOperationId(elements[1]);
														message.setSender(elements[4]);
														message.setDetails(elements[6]);
														message.setTitle(elements[2]);
														message.setReference(elements[5]);
														message.setCategory(elements[7]);
														message.setDescription(elements[8]);
														message.setTimeoutSeconds(elements[9]);
														message.setCreatedAt(elements[10]);
														message.setRequestId(requestId);
														message.setOrderId(orderId);
														if (elements.length >= 12) {
															message.setNote(elements[11]);
														} else {
															message.setNote("");
														}
														if (elements.length >= 13) {
															message.setExtra(elements[12]);
														} else {
															message.setExtra("");
														}
														App.component.app().setSession(message);
														if (BaseActivity.this.resultListener == null) {
															return;
														}
														BaseActivity.this
																.resultListener
																.onModel(message);


													} else {
														// With a message already stored, a new one is built
														// only when its operation id differs from the stored
														// one after trimming, ignoring case. A repeat of the
														// same operation is therefore neither stored nor
														// delivered again.
														if (App.component.app()
																.getSession()
																.getOperationId()
																.trim().equalsIgnoreCase(elements[1].toString().trim())
																== false) {
															message = new PushMessage();
															message.setKind(elements[0]);
															message.setText(elements[3]);
															message.setOperationId(elements[1]);
															message.setSender(elements[4]);
															message.setDetails(elements[6]);
															message.setTitle(elements[2]);
															message.setReference(elements[5]);
															message.setCategory(elements[7]);
															message.setDescription(elements[8]);
															message.setTimeoutSeconds(elements[9]);
															message.setCreatedAt(elements[10]);
															message.setRequestId(requestId);
															message.setOrderId(orderId);
															if (elements.length >= 12) {
																message.setNote(elements[11]);
															} else {
																message.setNote("");
															}
															if (elements.length >= 13) {
																message.setExtra(elements[12]);
															} else {
																message.setExtra("");
															}
															App.component.app().setSession(message);
															if (BaseActivity.this.resultListener == null) {
																return;
															}
															BaseActivity.this
																	.resultListener
																	.onModel(message);

														}

													}
												}
											}
										} catch (Exception ex) {
											// Any parsing failure delivers an empty PushMessage
											// instead.
											BaseActivity.this.resultListener.onModel(
													new PushMessage()
											);
										}
									}
								}
							}
						}
					}

					@Override
					public MutableLiveData<Customer> getUserLiveData() {
						return null;
					}

					@Override
					public MedicalRecord getCurrentPost() {
						return null;
					}

					@Override
					public void refresh() {
					}

					@Override
					public ViewGroup getContainer() {
						return null;
					}

					@Override
					public boolean isActive() {
						return false;
					}

					@Override
					public AppCompatActivity getHostActivity() {
						return null;
					}
				});
	}

	public void openBlikOperation(PushMessage model) {
		try {
			Bundle bundle = new Bundle();
			// The model travels under the "blikOper" key; ForegroundActivity is started right
			// after BlikActivity.
			bundle.putParcelable("blikOper", model);
			Intent i = new Intent(getApplicationContext(), BlikActivity.class);
			i.putExtras(bundle);
			BaseActivity.this.startActivity(i);
			i = new Intent(
					getApplicationContext(),
					ForegroundActivity.class
			);

			BaseActivity.this.startActivity(i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void loadAccounts(boolean showNotifications) {
		App.component
				.repository()
				.fetchBills(new ScreenHost<String>() {
					@Override
					public Customer getUser() {
						return BaseActivity.this.selectedAccount;
					}

					@Override
					public void setData(String data) {
						// After the bills reply, pending notifications open only when the caller
						// asked for them.
						if (showNotifications) {
							BaseActivity.this.showNotificationsIfNeeded();
						}
					}

					@Override
					public MutableLiveData<Customer> getUserLiveData() {
						return null;
					}

					@Override
					public MedicalRecord getCurrentPost() {
						throw new UnimplementedException();
					}

					@Override
					public void refresh() {
					}

					@Override
					public ViewGroup getContainer() {
						return BaseActivity.this.getContentView();
					}

					@Override
					public boolean isActive() {
						return false;
					}

					@Override
					public AppCompatActivity getHostActivity() {
						return BaseActivity.this;
					}
				});
	}

	void setBackPressArmed(boolean backPressArmed) {
		this.backPressArmed = backPressArmed;
	}


	public void handlePendingRequest(String requestId) {
		// Only BLIK screens and LogActivity reach startActivity; every other screen returns early.
		Intent prosbaIntent = null;
		PushNotificationHandler serviceManager;
		String lastRequestId;
		if (this.isBlikScreen()) {
			serviceManager = App.component.app().getServiceManager();
			prosbaIntent =
					new Intent(getApplicationContext(), BlikPaymentRequestActivity.class);
			// Nothing happens without an active item, a non-blank requestId argument and a
			// non-blank stored request id.
			if (App.component.app().findActiveItem() == null) {
				return;
			}
			if (requestId == null || requestId.trim().equalsIgnoreCase("")) {
				return;
			}
			if (serviceManager == null
					|| serviceManager.getRequestId() == null
					|| serviceManager.getRequestId().trim().equalsIgnoreCase("")) {
				return;
			}
			// When the service dialog is missing or not showing, a BLIK dialog opens for the
			// stored id up to its first '#'. Example: "abc#2" gives "abc". The stored id is then
			// cleared.
			if (serviceManager.dialog == null) {
				serviceManager.setActive(false);
				serviceManager.setHandled(false);

				lastRequestId = serviceManager.getRequestId().split("#")[0];

				showBlikDialog(lastRequestId);

				serviceManager.setRequestId("");
				return;
			}
			boolean isDialogShowing = serviceManager.dialog.isShowing();
			serviceManager.setActive(false);
			serviceManager.setHandled(false);
			if (!isDialogShowing) {

				lastRequestId = serviceManager.getRequestId().split("#")[0];


				showBlikDialog(lastRequestId);

				serviceManager.setRequestId("");
				return;
			}
			// With the service dialog showing, the stored id is cleared and the payment request
			// screen opens with the argument requestId instead.
			serviceManager.setRequestId("");
			prosbaIntent.putExtra("requestId", requestId);
		} else if (this instanceof LogActivity) {
			serviceManager = App.component.app().getServiceManager();
			// LogActivity relaunches itself after the same active-item and requestId checks.
			prosbaIntent = new Intent(this.getApplicationContext(), LogActivity.class);
			if (App.component.app().findActiveItem() == null) {
				return;
			}
			if (requestId == null || requestId.trim().equalsIgnoreCase("")) {
				return;
			}
			serviceManager.setActive(false);
			serviceManager.setHandled(false);
		} else {
			return;
		}
		this.startActivity(prosbaIntent);
	}

	public void showBlikDialog(String requestId) {
		// A dialog from an earlier call is dismissed first, so at most one is kept in this.dialog.
		if (this.dialog != null) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}
		Dialog tempDialog = AppUtils.createAlertDialog(this.onText(requestId));
		this.dialog = tempDialog;

		// styleDialog also shows the dialog.
		this.styleDialog(tempDialog);
	}

	@Override
	public void onBackPressed() {
		this.handleBackPress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the app's current activity only if it is still this one, so a screen that already
		// resumed and registered itself is kept.
		if (this.equals(App.component.app().getActivity())) {
			App.component.app().setActivity((Activity) null);
		}
		App.component.app().getActivityStack().remove(this);
		this.onDisable();
		this.timeoutData.removeObserver(this.timeoutObserver);
		PushNotificationHandler serviceManager = App.component
				.app()
				.getServiceManager();
		// The service manager's dialog is dismissed and dropped, since it may have been shown from
		// this screen.
		if (serviceManager.dialog != null) {
			serviceManager.dialog.dismiss();
			serviceManager.dialog = null;
		}
	}

	@Override
	protected void onPause() {
		// Receivers are removed before super.onPause, and onResume registers them again.
		this.unregisterReceivers();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StringCallback cb = null;
		try {
			// Every screen in isBlikScreen must implement StringCallback; otherwise the cast throws
			// and the catch skips activity tracking and receiver registration for this resume.
			if (this.isBlikScreen()) {
				cb = (StringCallback) this;
				this.resultListener = this;
			}
			App.component.app().setActivity(this);
			App.component.app().getActivityStack().push(this);
			this.registerReceivers();

			if (this.isBlikScreen()) {
				// A stored BLIK session with status 0 reopens BlikActivity with it under
				// "blikOper" and then ForegroundActivity.
				if (App.component.app().getSession() != null) {
					if (App.component.app().getSession().getStatus() == 0) {
						try {
							Bundle bundle = new Bundle();
							bundle.putParcelable(
									"blikOper",
									App.component
											.app()
											.getSession()
							);
							Intent i = new Intent(
									getApplicationContext(),
									BlikActivity.class
							);
							i.putExtras(bundle);
							this.startActivity(i);
							i = new Intent(
									getApplicationContext(),
									ForegroundActivity.class
							);
							this.startActivity(i);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else {
					PushNotificationHandler serviceManager = App.component
							.app()
							.getServiceManager();
					if (serviceManager != null) {
						// Type 3 with a stored schedule asks for BLIK status using the schedule's
						// id, name and key as order, operator and request ids.
						if (serviceManager.getType()
								.intValue() == 3) {
							if (App.component.app().getSchedule() != null) {
								if (App.component.app().getSession() != null) {
									boolean flag = App.component.app()
											.getSchedule()
											.getId()
											.equalsIgnoreCase(
													App.component.app()
															.getSession()
															.getOrderId()
											);
									if (!flag) {
										String orderId = App.component.app()
												.getSchedule()
												.getId();
										String operatorId = App.component.app()
												.getSchedule()
												.getName();
										String requestId = App.component.app()
												.getSchedule()
												.getKey();
										this.requestBlikStatus(
												orderId,
												operatorId,
												requestId
										);
									}
								} else {
									// With no session stored, status is requested directly from
									// the schedule's values.
									String orderId = App.component.app().getSchedule().getId();
									String operatorId = App.component.app().getSchedule().getName();
									String requestId = App.component.app().getSchedule().getKey();
									this.requestBlikStatus(orderId, operatorId, requestId);
								}
							}
						} else if (serviceManager.getType()
								.intValue() == 4) {
							if (serviceManager
									.getRequestId() != null) {
								if (serviceManager
										.getRequestId().trim()
										.equalsIgnoreCase("") == false) {
									if (this.isBlikScreen()) {
										if (cb != null) {
											cb.onText(serviceManager.getRequestId());
										}
									}
								}
							}
						}
					}
				}
			} else {
				boolean isLog = this instanceof LogActivity;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs outside the try, so the idle timer and timeout observer are set even when the steps
		// above failed.
		this.onEnable().observeForever(this.timeoutObserver);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch or key event restarts the five-minute countdown.
		this.restartIdleTimer();
	}

	/**
	 * A menu opened from a screen's form counts as activity for the idle timer, like a touch.
	 */
	public void onMenuOpened() {
		this.restartIdleTimer();
	}

	/**
	 * A "NETWORK_OPERATION" broadcast counts as activity for the idle timer.
	 */
	public class NetworkOperationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			BaseActivity.this.restartIdleTimer();
		}
	}

	public class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The credential token is cleared before the reset runs.
			App.component.session().getCurrentOrder().getCredentials().setToken("");
			BaseActivity.this.resetSession();
		}
	}

	public class ScreenRedirectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// LogActivity always returns to SplashActivity. Other screens do so only when
			// NotificationHelper reports no login. All tracked activities are then finished in
			// every case.
			if (BaseActivity.this instanceof LogActivity) {
				Intent statusIntent = new Intent(context, SplashActivity.class);
				BaseActivity.this.startActivity(statusIntent);
				BaseActivity.this.finish();
			} else if (NotificationHelper.Companion.isLoggedIn()) {
			} else {
				Intent statusIntent = new Intent(context, SplashActivity.class);
				BaseActivity.this.startActivity(statusIntent);
				BaseActivity.this.finish();
			}
			App.component.app().getActivityStack().finishAll();
		}
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The online state comes from NetworkMonitor, not from the intent's extras.
			BaseActivity.this.connectivityData
					.setValue(NetworkMonitor.getInstance().isOnline());
		}
	}
}
