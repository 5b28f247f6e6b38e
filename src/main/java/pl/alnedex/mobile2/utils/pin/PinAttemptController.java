/*
 * Limits PIN login to three wrong entries per bank and keeps the count in SecurePreferences under
 * a key derived from the bank's user id. submitPin shows progress and asks the repository for a
 * server time. Only when a usable time comes back does it run verifyPin and then write the updated
 * PinAttemptState; otherwise it hides progress and shows the connection error. verifyPin counts
 * the attempt before it trial-decrypts the stored key. On the third failure it shows the
 * REMOVE_ACCOUNT dialog, removes the bank from the stored list and resets the counter, and
 * dismissing that dialog locks the login through LoginProcedure.
 */
package pl.alnedex.mobile2.utils.pin;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import kotlin.NotImplementedError;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BaseActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.crypto.PinCipher;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

/**
 * Enforces a maximum of 3 wrong PIN attempts. Persists the attempt count in
 * [SecurePreferences] between app launches, asks the server for its timestamp
 * before each check, and on the third failure removes the bank from the
 * operator's account list and locks the login once the dialog is done.
 */
public final class PinAttemptController {

    /**
     * Dialog variants picked by showError: WRONG_PIN after the first failure, LAST_TRY_AND_DELETE
     * after the second, REMOVE_ACCOUNT after the third, and NO_SERVER_CONNECTION when no server
     * time could be read.
     */
    enum ErrorType {
        WRONG_PIN, REMOVE_ACCOUNT, NO_SERVER_CONNECTION, LAST_TRY_AND_DELETE
    }

    /**
     * Static accessor that the anonymous ScreenHost and DialogCallbacks inside this class use to
     * reach the procedure.
     */
    public static final LoginProcedure getProcedure(PinAttemptController pinAttemptController) {
        return pinAttemptController.procedure;
    }

    /**
     * Static bridge to the private verifyPin, called from setData once a server time has been
     * parsed.
     */
    public static final void verifyPinOf(PinAttemptController controller, String pin, long now) {
        controller.verifyPin(pin, now);
    }

    public static final void showErrorOf(PinAttemptController controller, ErrorType errorType) {
        controller.showError(errorType);
    }

    /** Trial-decrypt the stored bank key with [pin]; `null` if it does not unlock. */
    private String decryptKey(String pin) {
        // Any exception thrown while reading the order, building the cipher or decrypting becomes
        // null, so verifyPin treats it as a wrong PIN.
        try {
            // Reads the session's current order at call time instead of the bank field captured in
            // the constructor.
            Order bank = App.component.session().getCurrentOrder();

            PinCipher privKeyCipher = new PinCipher(pin, bank);
            String encryptedKey = bank.getCredentials().getEncryptedKey();
            Intrinsics.checkNotNullExpressionValue(encryptedKey, "bank.c.kluczPriv");

            return privKeyCipher.decrypt(encryptedKey);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Used by setData to persist the state right after verifyPin has changed it.
     */
    public static final PinAttemptState getAttemptState(PinAttemptController pinAttemptController) {
        return pinAttemptController.attemptState;
    }

    /** Removes the current bank from the stored list and, if that worked, resets and persists the attempt counter. */
    private void resetAttempts() {
        // The counter is reset only if the stored list was rewritten; if it was not, the state
        // keeps three attempts, and verifyPin's guard then ignores every later PIN.
        boolean isUpdated = updateAccountList();

        if (isUpdated) {
            // A fresh state has zero attempts, serverTimestamp -1 and firstTry true.
            attemptState = new PinAttemptState();
            // setData writes attemptState again afterwards, so the same new state is stored twice.
            SecurePreferences.companion.getInstance().putObject(storageKey, attemptState);
        }
    }


    // asks the server for its timestamp first; a missing answer or 403 counts as no connection
    public final void submitPin(String pin) {
        Intrinsics.checkNotNullParameter(pin, "pin");

        // This class hides the progress only on a failed check or a missing server time; after a
        // successful decryption it leaves that to the procedure.
        procedure.showProgress();
        // Only setData, getContainer and getHostActivity do real work in this host; the user and
        // post getters throw NotImplementedError, refresh does nothing and isActive reports false.
        App.component.repository().request(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                throw new NotImplementedError();
            }

            @Override
            public void setData(String data) {
                // Trace: a response of "\"1234\"" loses its quotes, parses to 1234 and becomes
                // 1234000 ms; a null, non-numeric or 403 response leaves time null.
                Long time = null;
                if (data != null) {
                    String stripped = StringsKt.replace(data, "\"", "", false);
                    if (stripped != null) {
                        Long parsed = StringsKt.toLongOrNull(stripped);
                        if (parsed != null) {
                            long seconds = parsed.longValue();
                            if (seconds != 403L) {
                                time = seconds * 1000;
                            }
                        }
                    }
                }

                PinAttemptController pinAttemptController = PinAttemptController.this;
                // Saving after verifyPin keeps the incremented count across app launches, so
                // closing the app does not restore the tries.
                if (time != null) {
                    PinAttemptController.verifyPinOf(pinAttemptController, pin, time.longValue());
                    SecurePreferences.companion.getInstance().putObject(PinAttemptController.getStorageKey(PinAttemptController.this), PinAttemptController.getAttemptState(PinAttemptController.this));
                    return;
                }
                // With no usable time the PIN is never checked and no attempt is counted.
                PinAttemptController.getProcedure(pinAttemptController).hideProgress();
                PinAttemptController.showErrorOf(PinAttemptController.this, ErrorType.NO_SERVER_CONNECTION);
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                throw new NotImplementedError();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                throw new NotImplementedError();
            }

            @Override
            public void refresh() {
            }

            @Override
            public ViewGroup getContainer() {
                // The cast requires the procedure's activity to be a BaseActivity; any other
                // activity throws ClassCastException here.
                ViewGroup group = ((BaseActivity) PinAttemptController.getProcedure(PinAttemptController.this).getActivity()).getContentView();
                Intrinsics.checkNotNullExpressionValue(group, "loginProcedure.getActivi\u2026ivity).androidContainer()");
                return group;
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return PinAttemptController.getProcedure(PinAttemptController.this).getActivity();
            }
        });
    }

    /**
     * Show the warning / locked dialog. On [ErrorType.REMOVE_ACCOUNT] the
     * login is locked from the dialog's callback.
     */
    private void showError(ErrorType errorType) {
        String title;
        String msg;
        boolean cancelable = false;
        SpannableStringBuilder styledMessage = null;

        // The accent color is used for both buttons in every variant.
        int accentColor = ThemeColors.getInstance().getAccentColor();
        procedure.getActivity();

        // OK is the only button label; the negative label passed below is empty.
        String okButton = App.component.context().getString(android.R.string.ok);
        Intrinsics.checkNotNullExpressionValue(okButton, "component.context.getString(android.R.string.ok)");

        switch (errorType) {
            case WRONG_PIN:
                title = App.component.context().getString(R.string.pin);
                Intrinsics.checkNotNullExpressionValue(title, "component.context.getString(R.string.pin)");

                // Example: after the first failure attempts is 1, so the text shows "2".
                String attemptsLeft = String.valueOf(3 - attemptState.getAttempts());

                CharSequence contentText = App.component.context().getString(R.string.nieprawidlowy_pin)
                        + "\n" + App.component.context().getString(R.string.attempts_message) + " " + attemptsLeft;

                // The span goes on the first occurrence of that digit in the combined text, and
                // cancelColor colors it.
                int spanPosition = StringsKt.indexOf(contentText, attemptsLeft, 0, false);
                styledMessage = new SpannableStringBuilder(contentText);
                styledMessage.setSpan(new ForegroundColorSpan(cancelColor), spanPosition, spanPosition + attemptsLeft.length(), 17);
                // For WRONG_PIN the text comes from styledMessage, so the plain message stays
                // empty.
                msg = "";
                // Only WRONG_PIN and NO_SERVER_CONNECTION are cancelable; the warning and removal
                // dialogs are not.
                cancelable = true;
                break;
            case LAST_TRY_AND_DELETE:
                title = App.component.context().getString(R.string.uwaga);
                Intrinsics.checkNotNullExpressionValue(title, "component.context.getString(R.string.uwaga)");

                msg = App.component.context().getString(R.string.delete_user_warning_message);
                Intrinsics.checkNotNullExpressionValue(msg, "component.context.getStr\u2026ete_user_warning_message)");

                break;
            case REMOVE_ACCOUNT:
                title = App.component.context().getString(R.string.uwaga);
                Intrinsics.checkNotNullExpressionValue(title, "component.context.getString(R.string.uwaga)");

                msg = App.component.context().getString(R.string.user_removed_message);
                Intrinsics.checkNotNullExpressionValue(msg, "component.context.getStr\u2026ing.user_removed_message)");
                break;
            case NO_SERVER_CONNECTION:
                title = App.component.context().getString(R.string.error);
                Intrinsics.checkNotNullExpressionValue(title, "component.context.getString(R.string.error)");

                msg = App.component.context().getString(R.string.server_communication_error);
                Intrinsics.checkNotNullExpressionValue(msg, "component.context.getStr\u2026rver_communication_error)");

                cancelable = true;
                break;
            // Every constant is handled above; this branch only satisfies the switch.
            default:
                title = "";
                msg = "";
                break;
        }

        // The button callbacks are empty, so the dialog acts only when it is dismissed.
        ConfirmDialogParams params = new ConfirmDialogParams((Activity) procedure.getActivity(), title, msg, okButton, "", accentColor, accentColor, cancelable, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {
            }

            // ErrorType.REMOVE_ACCOUNT locks the login screen after the third wrong check had been done
            @Override
            public void onDismiss() {
                // Only the removal dialog locks the login; the other variants just close.
                if (errorType == ErrorType.REMOVE_ACCOUNT) {
                    PinAttemptController.getProcedure(PinAttemptController.this).setLocked(true);
                }
            }
        });
        // styledMessage stays null for every type except WRONG_PIN.
        params.setStyledMessage(styledMessage);
        AppUtils.createAlertDialog(params).show();
    }

    /**
     * Counts the attempt and tries to decrypt the key with [pin]; on failure
     * shows the matching warning, on success hands the key to the procedure.
     * */
    private void verifyPin(String pin, long now) {
        // Once three attempts are stored, this does nothing at all, not even hiding the progress.
        if (attemptState.getAttempts() < 3) {
            String decrypedBankId;

            // Attempts go 0→1 (WRONG_PIN), 1→2 (LAST_TRY_AND_DELETE) and 2→3 (REMOVE_ACCOUNT); a
            // correct PIN is also counted until the reset below.
            attemptState.setAttempts(attemptState.getAttempts() + 1);

            decrypedBankId = decryptKey(pin);

            if (decrypedBankId == null) {
                if (attemptState.getAttempts() == 3) {
                    // The dialog appears before the list is rewritten; the lock waits for its
                    // dismissal.
                    showError(ErrorType.REMOVE_ACCOUNT);
                    resetAttempts();
                } else {
                    showError((attemptState.getAttempts() == 2) ? ErrorType.LAST_TRY_AND_DELETE : ErrorType.WRONG_PIN);
                }
                procedure.hideProgress();
            } else {
                // On success the count goes back to zero before the key is handed over, and
                // setData then persists that fresh state.
                attemptState = new PinAttemptState();
                procedure.onKeyDecrypted(decrypedBankId);
                attemptState.setAttempts(0);
            }
        }
    }

    /**
     * Walk the persisted bank list and remove any entry whose ID matches the
     * current bank. Returns `true` if the list was rewritten.
     */
    private boolean updateAccountList() {
        boolean result = false;
        String bankId;
        try {
            AppUtils utils = new AppUtils();
            // Matches are collected first and removed after the loop, so the list is not changed
            // while it is being iterated.
            ArrayList<Order> banks = new ArrayList<>();
            // If the "1" entry is missing or does not parse, the exception is caught below and the
            // method returns false.
            ArrayList<Order> listaBankow = utils.parseHistoryList(SecurePreferences.companion.getInstance().getString("1"));
            Intrinsics.checkNotNullExpressionValue(listaBankow, "utils.fromJson(ret)");
            Iterator<Order> it = listaBankow.iterator();

            while (it.hasNext()) {
                Order b = it.next();
                bankId = b.getUserId();
                Intrinsics.checkNotNullExpressionValue(bankId, "b.id");
                // This and the loop below strip characters <= ' ' from both ends. Example: "  ab "
                // gives i=2 and length=3, so subSequence(2, 4) is "ab"; an empty or all-blank id
                // gives "".
                int length = bankId.length() - 1;
                int i = 0;
                boolean leadingSpaceCheck = false;

                // trims characters <= ' ' from both ends
                while (true) {
                    if (i <= length) {
                        boolean isSpace;
                        int index = !leadingSpaceCheck ? i : length;
                        isSpace = Intrinsics.compare(bankId.charAt(index), 32) <= 0;

                        if (!leadingSpaceCheck) {
                            if (isSpace) {
                                i++;
                            } else {
                                leadingSpaceCheck = true;
                            }
                        } else if (!isSpace) {
                            break;
                        } else {
                            length--;
                        }
                    } else {
                        break;
                    }
                }

                String trimmedBankId = bankId.subSequence(i, length + 1).toString();
                // The current id is re-read and trimmed on every iteration.
                String currentBankId = App.component.session().getCurrentOrder().getUserId();
                Intrinsics.checkNotNullExpressionValue(currentBankId, "component.Bank().bank.id");
                int currentLength = currentBankId.length() - 1;
                int j = 0;
                boolean currentLeadingSpaceCheck = false;

                // same trimming for the current bank's id
                while (true) {
                    if (j <= currentLength) {
                        int index = !currentLeadingSpaceCheck ? j : currentLength;
                        boolean isSpace = Intrinsics.compare(currentBankId.charAt(index), 32) <= 0;

                        if (!currentLeadingSpaceCheck) {
                            if (isSpace) {
                                j++;
                                continue;
                            }
                            currentLeadingSpaceCheck = true;
                            continue;
                        }
                        if (!isSpace) {
                            break;
                        }
                        currentLength--;
                    } else {
                        break;
                    }
                }

                // The comparison ignores case, so ids that differ only in case or in surrounding
                // whitespace still count as the current bank.
                if (StringsKt.equals(trimmedBankId, currentBankId.subSequence(j, currentLength + 1).toString(), true)) {
                    banks.add(b);
                }

            }

            // Every matching entry is removed, not only the first.
            listaBankow.removeAll(banks);
            // The remaining list passes through clearCachedDetails, is serialized with toJson and
            // replaces the "1" entry.
            ArrayList<Order> prepareBankList = App.component.clock().clearCachedDetails(listaBankow);
            Intrinsics.checkNotNullExpressionValue(prepareBankList, "component.utils.prepareBankList(listaBankow)");

            String profile = utils.toJson(prepareBankList);

            SecurePreferences.companion.getInstance().putString("1", profile);
            // This is true even when nothing matched and the list was rewritten unchanged.
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }


    private final HashMap<Integer, String> labels;
    /**
     * Resolved once; it colors the remaining-attempts digit in the WRONG_PIN dialog.
     */
    private final int cancelColor;

    /**
     * Same value for the same bank user id on every launch, so a saved counter is found again.
     */
    private final String storageKey;
    /**
     * Captured at construction and used only to derive storageKey.
     */
    private final Order bank;

    private PinAttemptState attemptState;

    private final LoginProcedure procedure;

    public PinAttemptController(LoginProcedure loginProcedure) {
        Intrinsics.checkNotNullParameter(loginProcedure, "loginProcedure");

        this.procedure = loginProcedure;
        this.bank = App.component.session().getCurrentOrder();
        this.storageKey = computeStorageKey();
        // Loaded once here; later changes to the count exist only in memory until setData or
        // resetAttempts writes them.
        this.attemptState = SecurePreferences.companion.getInstance().getObject(storageKey, PinAttemptState.class);
        this.labels = new HashMap<>();

        this.cancelColor = ContextCompat.getColor(App.component.context(), R.color.cancel_color);
    }


    public static final String getStorageKey(PinAttemptController pinAttemptController) {
        return pinAttemptController.storageKey;
    }


    private String computeStorageKey() {
        // Prefixing "10" and hashing with nameUUIDFromBytes, an MD5-based UUID, gives a stable key
        // for each bank id.
        byte[] bytes = Intrinsics.stringPlus("10", (Object) bank.getUserId()).getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");

        return String.valueOf(UUID.nameUUIDFromBytes(bytes));
    }
}
