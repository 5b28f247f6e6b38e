/*
 * Turns a raw server response into a one-button error dialog and connects that dialog's button to
 * app-wide broadcasts. sendResponse parses the text with XmlResponseParser and takes the first
 * matching error kind from a fixed order. It then fills shownText and buttonLabel and posts the
 * dialog to the host activity's UI thread. The positive button sends a LOGOUT or DELETE broadcast
 * through dismissAndLogout or dismissAndDelete. The dialog field is shared with ShowSpannedDialog
 * and LoginDialogCallbacks, and a dialog that is still showing blocks a new one.
 */
package pl.alnedex.mobile2.bank;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.OperationResult;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.OrderBook;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.XmlResponseParser;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

public abstract class BaseDialogFragment extends androidx.fragment.app.DialogFragment {

    private static final Pattern htmlTagPattern = !(TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>")) ? Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") : null;
    private final XmlResponseParser responseParser = new XmlResponseParser();
    /**
     * Holds the last parsed result; each sendResponse call replaces it and clearResponse sets it
     * to null.
     */
    private OperationResult response = new OperationResult();
    private String sessionErrorText = null;
    private String pinErrorText = null;
    private String deleteMessageText = null;
    private String noticeText = null;
    private Spanned pendingMessage;
    private String fallbackText = null;
    private String serverErrorText = null;
    private String appErrorText = null;
    private String maintenanceText = null;
    /**
     * Message of the dialog being built; each error branch also keeps its text in its own field,
     * and the button flags are computed from those fields.
     */
    private String shownText = null;
    /**
     * Package-private because LoginDialogCallbacks in the same package reads it together with
     * buttonLabel; it stays null until the first session error fills it from R.string.zaloguj.
     */
    String loginLabel = null;
    private String okLabel = null;
    String buttonLabel = null;
    /**
     * Current dialog, shared with ShowSpannedDialog; both replace it only when it is null or no
     * longer showing.
     */
    Dialog dialog;
    private Intent networkIntent = null;
    private Intent logoutIntent = null;
    private Intent deleteIntent = null;

    /**
     * True only for non-null text with at least one non-whitespace character: null, "" and "  "
     * all give false, so blank server descriptions fall back to resource strings.
     */
    private boolean isNotBlank(String str) {
        return str != null && !str.trim().equalsIgnoreCase("");
    }

    /**
     * Unlike the lazily cached network and logout intents, this makes a new Intent on every call
     * and keeps the latest one in deleteIntent.
     */
    private Intent createDeleteIntent() {
        deleteIntent = new Intent("DELETE");
        return deleteIntent;
    }

    /**
     * Removes the current user's entries from the stored history and clears the user's cached data.
     */
    private void resetMessageCache() {
        AppUtils storage = new AppUtils();
        ArrayList<Order> items = new ArrayList<>();
        String temp = SecurePreferences.companion.getInstance().getString("1");
        ArrayList<Order> history = storage.parseHistoryList(temp);
        // Matching entries are collected first and removed afterwards with removeAll, because
        // removing inside a for-each over the same list throws ConcurrentModificationException.
        for (Order item : history) {
            // User ids match after trimming and ignoring case, so " Ab " matches "ab".
            if (item.getUserId().trim().equalsIgnoreCase(App.component.session().getSession().getUserId().trim())) {
                items.add(item);
            }
        }
        history.removeAll(items);
        // The entries that remain pass through clearCachedDetails before they are serialised back
        // under the same key.
        String value = storage.toJson(App.component.clock().clearCachedDetails(history));

        SecurePreferences.companion.getInstance().putString("1", value);
        // Four per-user keys, each made of the session user id followed by a fixed suffix, are
        // removed outright.
        SecurePreferences.companion.getInstance().remove(App.component.session().getSession().getUserId() + "13");
        SecurePreferences.companion.getInstance().remove(App.component.session().getSession().getUserId() + "14");
        SecurePreferences.companion.getInstance().remove(App.component.session().getSession().getUserId() + "15");
        SecurePreferences.companion.getInstance().remove(App.component.session().getSession().getUserId() + "16");
    }

    private Context getAppContext() {
        return App.component.context();
    }

    private Intent getNetworkIntent() {
        // Created on first use and reused for every later broadcast.
        if (networkIntent == null) {
            networkIntent = new Intent("NETWORK_OPERATION");
        }
        return networkIntent;
    }

    private Intent getLogoutIntent() {
        if (logoutIntent == null) {
            logoutIntent = new Intent("LOGOUT");
        }
        return logoutIntent;
    }

    /**
     * Dismisses the dialog only if it is showing, but broadcasts DELETE in every case, even when
     * there is no dialog.
     */
    public void dismissAndDelete() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        App.component.context().sendBroadcast(createDeleteIntent());
    }

    OrderBook getSessionStore() {
        return App.component.session();
    }

    ApiClient getConfig() {
        return App.component.database();
    }

    Customer getCurrentUser() {
        return App.component.app().findActiveItem();
    }

    /**
     * Clear server response from memory
     */
    void clearResponse() {
        // After this, response stays null until the next sendResponse call assigns it again.
        response = null;
    }

    public void dismissAndLogout() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        App.component.context().sendBroadcast(getLogoutIntent());
    }

    void sendNetworkOperation() {
        App.component.context().sendBroadcast(getNetworkIntent());
    }

    String getAppVersion() {
        try {
            PackageManager manager = App.component.context().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    App.component.context().getPackageName(), 0);
            return info.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // Returns the string "-1" instead of throwing when the package lookup fails.
            return "-1";
        }
    }

    AppUtils getStorage() {
        return App.component.clock();
    }

    XmlResponseParser getPreferences() {
        return App.component.navigator();
    }

    /**
     * Parses the server response and, for a known error, shows a dialog with its message.
     *
     * @param raw      raw server response
     * @param callback host providing the activity to show the dialog in
     */
    public void sendResponse(final String raw, final ScreenHost callback) {
        // The parsed result is stored even when there is no activity and nothing is shown.
        response = responseParser.parse(raw);
        final Activity activity = callback.getHostActivity();
        boolean isActionOpen = false;
        // Without an activity no branch runs, isActionOpen stays false and the call only updates
        // response.
        if (activity != null) {
            // The OK label is read once and reused for all later dialogs.
            if (okLabel == null) {
                okLabel = getAppContext().getString(android.R.string.ok);
            }
            // Only the first matching check applies, in this order: session, bad PIN, HTTP, app,
            // delete, database. A response flagged both as a bad PIN and as an HTTP error shows
            // only the PIN message.
            if (response.isSessionError()) {
                // Example: a session error with a blank description shows R.string.session_error
                // with the login label, while a non-blank description is shown as the server sent
                // it.
                sessionErrorText = !isNotBlank(response.getErrorDesc()) ? activity.getString(R.string.session_error) : response.getErrorDesc();
                if (loginLabel == null) {
                    loginLabel = getAppContext().getString(R.string.zaloguj);
                }
                isActionOpen = true;
                buttonLabel = loginLabel;
                shownText = sessionErrorText;
            } else if (response.isBadPin()) {
                isActionOpen = true;
                pinErrorText = !isNotBlank(response.getErrorDesc()) ? activity.getString(R.string.nieprawidlowy_pin) : response.getErrorDesc();
                buttonLabel = okLabel;
                shownText = pinErrorText;
            } else if (response.isHttpError()) {
                isActionOpen = true;
                serverErrorText = !isNotBlank(response.getErrorDesc()) ? activity.getString(R.string.server_communication_error) : response.getErrorDesc();
                buttonLabel = okLabel;
                shownText = serverErrorText;
            } else if (response.isAppError()) {
                isActionOpen = true;
                appErrorText = !isNotBlank(response.getErrorDesc()) ? activity.getString(R.string.app_error) : response.getErrorDesc();
                buttonLabel = okLabel;
                shownText = appErrorText;
            } else if (response.isDeleteError()) {
                isActionOpen = true;
                // The stored history is cleared here, before the dialog appears and whichever
                // button is later pressed.
                resetMessageCache();
                deleteMessageText = !isNotBlank(response.getErrorDesc()) ? activity.getString(R.string.delete_message) : response.getErrorDesc();
                buttonLabel = okLabel;
                shownText = deleteMessageText;
            } else if (response.isDbError()) {
                isActionOpen = true;
                maintenanceText = !isNotBlank(response.getErrorDesc()) ? activity.getString(R.string.przerwa_konserwacyjna) : response.getErrorDesc();
                buttonLabel = okLabel;
                shownText = maintenanceText;
            }
        }
        if (isActionOpen) {
            // The three flags are captured now, when the dialog is built, so later changes to the
            // label fields don't change what this dialog's button does. loginLabel is null until a
            // session error occurs, and equals(null) returns false.
            final boolean isLoginAction = buttonLabel.equals(loginLabel);
            // deleteMessageText is null until a delete error has been handled, and
            // equalsIgnoreCase(null) returns false.
            final boolean isDeleteAction = shownText.equalsIgnoreCase(deleteMessageText);
            final boolean isServerErrorAction = shownText.equalsIgnoreCase(serverErrorText);
            final ConfirmDialogParams params = new ConfirmDialogParams(activity,
                    "",
                    shownText,
                    buttonLabel,
                    "",
                    ThemeColors.getInstance().getAccentColor(),
                    ThemeColors.getInstance().getAccentColor(),
                    false,
                    new DialogCallbacks() {
                        @Override
                        public void onPositiveClick() {
                            // The action depends on comparing the shown text and label with stored
                            // values when the dialog is built: session and server errors log out,
                            // and a delete error broadcasts DELETE.
                            if (isLoginAction) {
                                dismissAndLogout();
                            }
                            if (isDeleteAction) {
                                dismissAndDelete();
                            }
                            if (isServerErrorAction) {
                                dismissAndLogout();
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
            // Creating and showing the dialog are posted to the activity's UI thread, as Android
            // requires for view work, so callers on other threads still get the dialog.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Any exception while building or showing the dialog is swallowed, so a
                    // failure shows nothing and doesn't reach the caller.
                    try {
                        if (dialog == null) {
                            dialog = AppUtils.createAlertDialog(params);
                            dialog.show();
                        } else {
                            // A dialog still on screen is kept and the new message is dropped; a
                            // dismissed dialog is replaced.
                            if (dialog.isShowing()) {
                                return;
                            }
                            dialog = AppUtils.createAlertDialog(params);
                            dialog.show();
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
        }
    }
}
