/*
 * Collects helpers used across the app: checksum validators for Polish identifiers (PESEL, NIP,
 * REGON, identity card) and IBANs, builders for light or dark AlertDialogs, amount, phone and
 * account-number formatting, view and colour helpers, and AES/RSA/PBKDF2 routines whose outputs
 * are unwrapped Base64 strings joined by '#'. Every themed dialog builder resolves its style
 * through getThemeResId, which reads the dark-mode setting from the App component. Each builder
 * forwards button and dismiss events to the listener held in its params object. The public
 * isValid* methods wrap private checksum routines, and most of them turn any exception into false.
 * generateIvAndKey produces an IV and key in the Base64 form that encryptWithRsaAndAes and
 * reencryptAndSign take, and aesDecrypt reports any failure as the word "error", which
 * decryptAndSend tests for. fetchAndSaveOperation asks the repository for operation data and
 * stores the parsed fields as the app's session PushMessage.
 */
package pl.alnedex.mobile2.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.bank.BankOperations;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Contact;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.HistoryItem;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Credentials;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.OrderLine;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.model.Place;
import pl.alnedex.mobile2.model.Product2;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.model.TimelineEntry;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.InputDialog;
import pl.alnedex.mobile2.utils.dialog.SpannedDialogParams;
import pl.alnedex.mobile2.utils.dialog.ThreeButtonDialogParams;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyCircleProgressBar;
import pl.alnedex.mobile2.view.MyNewEditText;

public class AppUtils {

    /**
     * Checks the control digit of a PESEL number
     */
    private static boolean peselChecksum(String pesel) {
        // Every non-digit is stripped first, so spaces and separators are tolerated; exactly
        // eleven digits must remain, otherwise the result is false.
        pesel = digitsOnly(pesel);

        if (pesel.length() != 11) {
            return false;
        }

        int MODULO = 10;
        int[] factor = {1, 3, 7, 9, 1, 3, 7, 9, 1, 3};
        int sum = 0;
        int checkSum = Integer.valueOf(pesel.substring(10));

        for (int i = 0; i < 10; i++) {
            sum += Integer.valueOf(String.valueOf(pesel.charAt(i))) * factor[i];
        }

        // The first ten digits are weighted 1,3,7,9 repeating, and the check digit is (10 - sum
        // mod 10) mod 10; the outer mod turns 10 into 0. Example: 12345678903 gives a sum of 217,
        // 10 - 7 = 3, which equals the last digit, so it is valid.
        int checkNumber = (MODULO - (sum % MODULO)) % MODULO;

        return (checkNumber == checkSum);
    }

    /**
     * Checks if VAT identification number (NIP) is valid
     */
    private static boolean nipChecksum(String nip) {
        // Dashes are removed only from a 13-character value, which fits the 3-3-2-2 layout such as
        // 123-456-32-18; dashes at any other length stay in place and fail the ten-character test
        // below.
        if (nip.length() == 13) {
            nip = nip.replaceAll("-", "");
        }

        if (nip.length() != 10) {
            return false;
        }

        // The first nine digits are weighted and summed, and the sum mod 11 must equal the tenth
        // digit; a remainder of 10 can never equal one digit, so such numbers always fail.
        // Example: 1234563218 gives 6+10+21+8+15+24+15+12+7 = 118, and 118 mod 11 = 8 matches the
        // last digit.
        int[] nipFactor = {6, 5, 7, 2, 3, 4, 5, 6, 7};
        int nipChecksum = 0;

        try {
            for (int i = 0; i < 9; i++) {
                nipChecksum += Integer.parseInt(nip.substring(i, i + 1)) * nipFactor[i];
            }

            return (nipChecksum % 11 == Integer.parseInt(nip.substring(9, 10)));
        } catch (NumberFormatException ex) {
            // A non-digit among the ten characters makes parseInt throw, and that is reported as
            // invalid instead of propagating.
            return false;
        }
    }

    /**
     * Checks an identity card number: three letters, six digits, weighted checksum
     */
    private static boolean idCardChecksum(String idCard) {
        // digitValue maps '0'-'9' to 0-9, uppercase 'A'-'Z' to 10-35 and anything else, lowercase
        // letters included, to -1. The first loop therefore admits only uppercase letters in the
        // three leading positions, and the second loop admits only digits in the remaining six.
        if (idCard.length() != 9) {
            return false;
        }

        for (int index = 0; index < 3; index++) {
            if (digitValue(idCard.charAt(index)) < 10) {
                return false;
            }
        }

        for (int index = 3; index < 9; index++) {
            if (digitValue(idCard.charAt(index)) < 0 || digitValue(idCard.charAt(index)) > 9) {
                return false;
            }
        }

        // The weights are 7,3,1 over the letters, 9 on the fourth character and 7,3,1,7,3 after
        // it, and the weighted sum must end in 0. Example: ABC123458 gives 70+33+12+9+14+9+4+35+24
        // = 210, so it passes.
        return (digitValue(idCard.charAt(0)) * 7 + digitValue(idCard.charAt(1)) * 3
                + digitValue(idCard.charAt(2)) + digitValue(idCard.charAt(3)) * 9
                + digitValue(idCard.charAt(4)) * 7 + digitValue(idCard.charAt(5)) * 3
                + digitValue(idCard.charAt(6)) + digitValue(idCard.charAt(7)) * 7
                + digitValue(idCard.charAt(8)) * 3) % 10 == 0;
    }

    /**
     * Applies the mod-97 IBAN rule without big integers. After cleanup the value must be two
     * uppercase letters followed only by at least twelve digits, so a letter anywhere after the
     * country code is rejected. A null value throws NullPointerException, which nothing here
     * catches.
     */
    private static boolean ibanCheckDigits(String value) {
        // Upper-casing uses the Polish locale, and every punctuation or whitespace character is
        // deleted, so spaced or dashed account numbers are accepted.
        value = value.toUpperCase(new Locale("pl", "PL"))
                .replaceAll("[\\p{Punct}\\p{Space}]*", "");

        if (!value.matches("^[A-Z]{2}[0-9]{12,}")) {
            return false;
        }
        // The country code and check digits move to the end, which is the IBAN rearrangement
        // required before the remainder is taken.
        value = value.substring(4) + value.substring(0, 4);

        // Each uppercase letter is replaced in place by its numeric value, 10 for A up to 35 for
        // Z, which lengthens the string by one character. The two inserted digits are not
        // uppercase, so the loop steps over them. Example: PL becomes 2521.
        for (int i = 0; i < value.length(); i++) {
            if (Character.isUpperCase(value.charAt(i))) {
                int c = Character.getNumericValue(value.charAt(i));
                value = value.substring(0, i) + c + value.substring(i + 1);
            }
        }

        int remainder = 0;

        // mod 97 computed in blocks of six digits; a shorter last block counts as invalid
        try {
            int blockLength = 6;
            // Each step prefixes the running remainder, at most 96, to the next six digits, so the
            // parsed value stays below 100,000,000 and fits an int. The number is valid only when
            // the final remainder is 1.
            for (int i = 0; i < value.length(); i += blockLength) {
                String block = value.substring(i, i + blockLength);
                remainder = Integer.parseInt(remainder + block, 10) % 97;
            }
        } catch (StringIndexOutOfBoundsException ignored) {
            return false;
        }

        return remainder == 1;
    }

    /**
     * Applies the mod-97 IBAN rule with BigInteger over the whole numeric string. Unlike
     * ibanCheckDigits, it removes only whitespace, checks no layout and upper-cases with the
     * default locale, so letters are accepted in any position.
     */
    private static boolean ibanCheckBigInt(String value) {
        value = value.replaceAll("\\s", "").toUpperCase();
        // Input shorter than four characters throws StringIndexOutOfBoundsException here, which
        // isValidIbanBig catches.
        value = value.substring(4) + value.substring(0, 4);

        String numericValue = "";

        // Character.getNumericValue gives 0-9 for digits and 10-35 for Latin letters. Punctuation
        // such as '-' yields -1 and ends the check with false. Each value is appended as decimal
        // text, so a letter contributes two digits.
        for (int i = 0; i < value.length(); i++) {
            int c = Character.getNumericValue(value.charAt(i));
            if (c < 0 || c > 35)
                return false;
            numericValue += c;
        }

        // A remainder of exactly 1 modulo 97 means the check digits agree with the rest of the
        // number.
        BigInteger result = new BigInteger(numericValue).mod(new BigInteger("97"));
        return result.equals(BigInteger.ONE);
    }

    /**
     * The pattern can also match empty runs, but replacing those inserts nothing, so the result is
     * just the digits in their original order. A null input throws NullPointerException.
     */
    private static String digitsOnly(String input) {
        return input.replaceAll("\\D*", "");
    }

    /**
     * Rounds half away from zero to the given number of decimals by scaling, adjusting the integer
     * part and scaling back. The multiplier is 10^places when places is at least one; zero or
     * negative places still use 10. Example: 1.26f with 1 place gives 12.6, the fraction 0.6
     * raises it to 13.6, truncation gives 13, and 13/10 returns 1.3. -1.26f likewise returns -1.3.
     */
    public static float roundFloat(float value, int places) {
        int multiplier = 10;
        for (int i = 1; i < places; i++)
            multiplier *= 10;

        float factor = multiplier;
        float floatVal = value * factor;
        // The fractional part keeps the sign of value, which is why the negative branch compares
        // against -0.5.
        float mathFloatVal = floatVal - (int) floatVal;

        if (value >= 0) {
            if (mathFloatVal >= 0.5f)
                floatVal += 1.0f;
        } else {
            if (!(mathFloatVal >= -0.5f))
                floatVal -= 1.0f;
        }

        return ((int) floatVal / factor);
    }

    /**
     * Returns the character's index in the 36-entry table: 0-9 for digits, 10-35 for uppercase
     * Latin letters and -1 for anything else, including lowercase.
     */
    private static int digitValue(char character) {
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
                'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
                'U', 'V', 'W', 'X', 'Y', 'Z'};
        for (int i = 0; i < 36; i++) {
            if (character == digits[i])
                return i;
        }
        return -1;
    }

    /**
     * Converts dp to pixels with the display metrics of the application context held by
     * App.component, then truncates toward zero, so callers pass no Context.
     */
    public static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                App.component.context().getResources().getDisplayMetrics());
    }

    /**
     * Builds, but does not show, a wait dialog from the new_wait_dialog2 layout, cancelable
     * according to the flag. The dialog style and card background follow the resolved theme.
     */
    public static Dialog createWaitDialog(Activity activity, boolean cancellable) {
        View alertLayout = LayoutInflater.from(activity).inflate(R.layout.new_wait_dialog2, null);

        // If resolving the theme throws, the exception is swallowed and the light style stays in
        // effect.
        int themeId = R.style.LightTheme;
        try {
            themeId = getThemeResId(activity);
        } catch (Exception ignored) {
        }

        // The two branches differ only in dialog style and window background; in both, the window
        // gravity is set to CENTER_HORIZONTAL after create().
        if (themeId == R.style.LightTheme) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustomLight);
            AlertDialog dialog = builder.setView(alertLayout).setCancelable(cancellable).create();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.new_card_background_light);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            dialog.getWindow().setAttributes(lp);
            return dialog;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustomDark);
            AlertDialog dialog = builder.setView(alertLayout).setCancelable(cancellable).create();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.new_card_background_dark);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            dialog.getWindow().setAttributes(lp);
            return dialog;
        }
    }


    /** The one-button alert of the params, as the split-payment form asks for it. */
    public static Dialog createDialog(final ConfirmDialogParams params) {
        return createAlertDialog(params);
    }
    /**
     * Builds, without showing, a themed alert from ConfirmDialogParams, and returns null when
     * params is null. A button is added only when its label is non-empty, and each click reaches
     * the params' listener only if one is set.
     */
    public static Dialog createAlertDialog(final ConfirmDialogParams params) {
        if (params == null) return null;

        int themeId = R.style.LightTheme;
        try {
            themeId = getThemeResId(params.getActivity());
        } catch (Exception ignored) {
        }
        AlertDialog.Builder builder;

        if (themeId == R.style.LightTheme) {
            builder = new AlertDialog.Builder(params.getActivity(), R.style.AlertDialogCustomLight);
        } else {
            builder = new AlertDialog.Builder(params.getActivity(), R.style.AlertDialogCustomDark);
        }

        // The AppCompat builder returns itself from each setter, so calling setTitle without
        // reassigning has the same effect as the reassigned calls.
        builder.setTitle(params.getTitle());
        builder = builder.setCancelable(params.isCancelable());

        // A styled message, when present, takes precedence over the plain subtitle.
        if (params.getStyledMessage() != null) {
            builder = builder.setMessage(params.getStyledMessage());
        } else {
            builder = builder.setMessage(params.getSubtitle());
        }

        if (!params.getPositive().isEmpty())
            builder.setPositiveButton(params.getPositive(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onPositiveClick();
            });

        if (!params.getNegative().isEmpty())
            builder.setNegativeButton(params.getNegative(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onNegativeClick();
            });

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(themeId == R.style.LightTheme ?
                R.drawable.new_card_background_light : R.drawable.new_card_background_dark);

        // AlertDialog creates its buttons when it is shown, so their colours are set in the show
        // listener. The positive and negative buttons share getButtonColor.
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(params.getButtonColor());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(params.getButtonColor());
        });

        // An AlertDialog dismisses itself after any button click as well as on cancel, so a
        // listener receives onPositiveClick or onNegativeClick followed by onDismiss.
        dialog.setOnDismissListener(dialogInterface -> {
            if (params.getListener() != null) params.getListener().onDismiss();
        });

        return dialog;
    }

    /**
     * Same construction as createAlertDialog with a third, neutral button. Each button gets its
     * own colour, and the neutral button takes the params' title colour.
     */
    public static Dialog createThreeButtonDialog(final ThreeButtonDialogParams params) {
        if (params == null) return null;

        int themeId = R.style.LightTheme;
        try {
            themeId = getThemeResId(params.getActivity());
        } catch (Exception ignored) {
        }
        AlertDialog.Builder builder;

        if (themeId == R.style.LightTheme) {
            builder = new AlertDialog.Builder(params.getActivity(), R.style.AlertDialogCustomLight);
        } else {
            builder = new AlertDialog.Builder(params.getActivity(), R.style.AlertDialogCustomDark);
        }

        builder.setTitle(params.getTitle());
        builder = builder.setCancelable(params.isCancelable());

        if (params.getStyledMessage() != null) {
            builder = builder.setMessage(params.getStyledMessage());
        } else {
            builder = builder.setMessage(params.getSubtitle());
        }

        if (!params.getPositive().isEmpty())
            builder.setPositiveButton(params.getPositive(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onPositiveClick();
            });

        if (!params.getNegative().isEmpty())
            builder.setNegativeButton(params.getNegative(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onNegativeClick();
            });

        if (!params.getNeutral().isEmpty())
            builder.setNeutralButton(params.getNeutral(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onNeutralClick();
            });

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(themeId == R.style.LightTheme ?
                R.drawable.new_card_background_light : R.drawable.new_card_background_dark);

        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(params.getPositiveColor());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(params.getNegativeColor());
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(params.getTitleColor());
        });
        dialog.setOnDismissListener(dialogInterface -> {
            if (params.getListener() != null) params.getListener().onDismiss();
        });

        return dialog;
    }

    /**
     * Builds a themed dialog around an input field inflated from edit_text_dialog. contentView
     * only supplies layout parameters because attachToRoot is false; it must be a ViewGroup or
     * null, and any other View throws ClassCastException. The listener callbacks carry no text, so
     * the value has to be read from the R.id.input view of the returned dialog.
     */
    public static Dialog createInputDialog(final InputDialog params, View contentView, String hint, int type) {
        if (params == null) return null;

        int themeId = R.style.LightTheme;
        try {
            themeId = getThemeResId(params.getActivity());
        } catch (Exception ignored) {
        }
        AlertDialog.Builder builder;

        if (themeId == R.style.LightTheme) {
            builder = new AlertDialog.Builder(params.getActivity(), R.style.AlertDialogCustomLight);
        } else {
            builder = new AlertDialog.Builder(params.getActivity(), R.style.AlertDialogCustomDark);
        }

        builder.setTitle(params.getTitle());
        builder = builder.setCancelable(params.isCancelable());

        if (params.getSpannedMessage() != null) {
            builder = builder.setMessage(params.getSpannedMessage());
        } else {
            builder = builder.setMessage(params.getMessage());
        }

        View view = LayoutInflater.from(params.getActivity()).inflate(R.layout.edit_text_dialog, (ViewGroup) contentView, false);
        MyNewEditText et = view.findViewById(R.id.input);
        et.setHint(hint);

        // Type 1 restricts both the key listener and the soft keyboard to digits. Any other type
        // leaves the input type from the inflated layout unchanged.
        if (type == 1) {
            et.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        builder.setView(view);

        if (!params.getPositiveText().isEmpty())
            builder.setPositiveButton(params.getPositiveText(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onPositiveClick();
            });

        if (!params.getNegativeText().isEmpty())
            builder.setNegativeButton(params.getNegativeText(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onNegativeClick();
            });

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(themeId == R.style.LightTheme ?
                R.drawable.new_card_background_light : R.drawable.new_card_background_dark);

        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(params.getPositiveColor());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(params.getNegativeColor());
        });

        dialog.setOnDismissListener(dialogInterface -> {
            if (params.getListener() != null) params.getListener().onDismiss();
        });

        return dialog;
    }

    /**
     * Builds the same themed two-button dialog as createAlertDialog, taking its values from
     * SpannedDialogParams.
     */
    public static Dialog createTwoButtonDialog(final SpannedDialogParams params) {
        if (params == null) return null;

        int themeId = R.style.LightTheme;
        try {
            themeId = getThemeResId(params.getActivity());
        } catch (Exception ignored) {
        }
        AlertDialog.Builder builder;

        if (themeId == R.style.LightTheme) {
            builder = new AlertDialog.Builder(params.getActivity(), R.style.AlertDialogCustomLight);
        } else {
            builder = new AlertDialog.Builder(params.getActivity(), R.style.AlertDialogCustomDark);
        }

        builder.setTitle(params.getTitle());
        builder = builder.setCancelable(params.isCancelable());

        if (params.getStyledMessage() != null) {
            builder = builder.setMessage(params.getStyledMessage());
        } else {
            builder = builder.setMessage(params.getSubtitle());
        }

        if (!params.getPositive().isEmpty())
            builder.setPositiveButton(params.getPositive(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onPositiveClick();
            });

        if (!params.getNegative().isEmpty())
            builder.setNegativeButton(params.getNegative(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onNegativeClick();
            });

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(themeId == R.style.LightTheme ?
                R.drawable.new_card_background_light : R.drawable.new_card_background_dark);

        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(params.getButtonColor());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(params.getButtonColor());
        });

        dialog.setOnDismissListener(dialogInterface -> {
            if (params.getListener() != null) params.getListener().onDismiss();
        });

        return dialog;
    }

    /**
     * Returns a new ARGB_8888 bitmap with the source's pixels and corners rounded to a 6 dp
     * radius. The source bitmap is not drawn on.
     */
    public static Bitmap roundBitmapCorners(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        final float roundPx = dpToPx(6);

        paint.setAntiAlias(true);
        // The output starts fully transparent, so the cut-away corners stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle drawn before is opaque. The
        // grey colour only forms the mask and does not appear in the result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Combines getLocationOnScreen with the measured size, so the rectangle is meaningful only
     * after the view has been measured and attached to a window.
     */
    public static RectF getViewRectOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = location[0];
        float y = location[1];
        return new RectF(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    /**
     * Signs the UTF-8 bytes of data with SHA256withRSA and returns unwrapped Base64. Any failure
     * yields an empty string, which reencryptAndSign would then embed as the signature.
     */
    private String signSha256(String data, PrivateKey privateKey) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Expects params[0] to be a Base64 AES key string and params[1] an RSA public key; wrong types
     * throw ClassCastException. It RSA-encrypts the decoded raw key bytes, not the Base64 text,
     * with PKCS#1 v1.5 padding and returns unwrapped Base64.
     */
    private String rsaEncrypt(Object... params) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String symmetricKey = (String) params[0];
        PublicKey publicKey = (PublicKey) params[1];

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedKeyBytes = cipher.doFinal(Base64.decode(symmetricKey, Base64.NO_WRAP));
        return Base64.encodeToString(encryptedKeyBytes, Base64.NO_WRAP);
    }

    /**
     * Wraps an unstyled AlertDialog around contentView and keeps the view, so that show() can
     * recolour it and dismissIfShown() can test its visibility.
     */
    public static DialogWrapper createDialogWrapper(Activity activity, View contentView, boolean cancellable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(contentView);
        builder.setCancelable(cancellable);
        return new DialogWrapper(builder.create(), contentView);
    }

    /**
     * Requests operation data for id and xml from the repository. Only setData of the anonymous
     * ScreenHost does any work; the other members return null, false or nothing.
     */
    public static void fetchAndSaveOperation(String id, String xml, String type) {
        App.component.repository().fetchBlikAuth(id, xml, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String xmlString) {
                // Nothing is stored unless the current order's last response result is OK,
                // ignoring case, and the payload is not error, NOK or blank.
                final String status = App.component.session().getCurrentOrder().getLastResponse().getResult();
                if (!status.equalsIgnoreCase("OK")) return;
                if (xmlString.trim().equalsIgnoreCase("error")
                        || xmlString.trim().equalsIgnoreCase("NOK")
                        || xmlString.trim().equalsIgnoreCase("")) {
                    return;
                }

                try {
                    // fields are separated by the control character 0x19
                    String[] dataArray = xmlString.split(String.valueOf((char) 25));
                    // With every separator removed, a payload made only of 0x19 characters becomes
                    // blank and is ignored.
                    String cleaned = xmlString.replaceAll(Character.toString((char) 25), "");
                    if (cleaned.trim().equalsIgnoreCase("")) return;

                    // At least eleven fields are required. String.split drops trailing empty
                    // strings, so empty fields at the end do not count toward that total.
                    if (dataArray.length < 11) return;

                    PushMessage push;

                    // Field positions are 0 kind, 1 operation id, 2 title, 3 text, 4 sender, 5
                    // reference, 6 details, 7 category, 8 description, 9 timeout seconds and 10
                    // creation time. The optional fields 11 note and 12 extra default to empty
                    // strings. A new session is created when none exists.
                    if (App.component.app().getSession() == null) {
                        push = new PushMessage();
                        push.setKind(dataArray[0]);
                        push.setText(dataArray[3]);
                        push.setOperationId(dataArray[1]);
                        push.setSender(dataArray[4]);
                        push.setDetails(dataArray[6]);
                        push.setTitle(dataArray[2]);
                        push.setReference(dataArray[5]);
                        push.setCategory(dataArray[7]);
                        push.setDescription(dataArray[8]);
                        push.setTimeoutSeconds(dataArray[9]);
                        push.setCreatedAt(dataArray[10]);
                        push.setType(type);
                        push.setRequestId(id);

                        if (dataArray.length >= 12) {
                            push.setNote(dataArray[11]);
                        } else {
                            push.setNote("");
                        }

                        if (dataArray.length >= 13) {
                            push.setExtra(dataArray[12]);
                        } else {
                            push.setExtra("");
                        }

                        App.component.app().setSession(push);
                    } else {
                        // When a session already exists, it is replaced only if the trimmed
                        // operation id differs ignoring case, so a repeated delivery of the same
                        // operation keeps the existing object.
                        final String existingId = App.component.app().getSession().getOperationId().trim();
                        final String newId = dataArray[1].toString().trim();
                        if (!existingId.equalsIgnoreCase(newId)) {
                            push = new PushMessage();
                            push.setKind(dataArray[0]);
                            push.setText(dataArray[3]);
                            push.setOperationId(dataArray[1]);
                            push.setSender(dataArray[4]);
                            push.setDetails(dataArray[6]);
                            push.setTitle(dataArray[2]);
                            push.setReference(dataArray[5]);
                            push.setCategory(dataArray[7]);
                            push.setDescription(dataArray[8]);
                            push.setTimeoutSeconds(dataArray[9]);
                            push.setCreatedAt(dataArray[10]);
                            push.setType(type);
                            push.setRequestId(id);

                            if (dataArray.length >= 12) {
                                push.setNote(dataArray[11]);
                            } else {
                                push.setNote("");
                            }

                            if (dataArray.length >= 13) {
                                push.setExtra(dataArray[12]);
                            } else {
                                push.setExtra("");
                            }

                            App.component.app().setSession(push);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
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
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return null;
            }
        });
    }

    /**
     * Scales by the system display density instead of the app context's, and truncates. Example:
     * 40 at density 2.75 gives 110.
     */
    public static int scaleByDensity(int value) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (value * density);
    }

    /**
     * Builds a two-button dialog whose title is a centred, bold 20 sp TextView set as a custom
     * title in place of the builder's standard title.
     */
    public static Dialog createTextDialog(SpannedDialogParams params) {
        if (params == null) return null;

        TextView tv = new TextView(params.getActivity());
        tv.setText(params.getTitle());
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, dpToPx(20), 0, dpToPx(20));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setTypeface(null, Typeface.BOLD);
        // This colour is overwritten below by a fixed colour for the light theme or for the dark
        // theme.
        tv.setTextColor(ThemeColors.getInstance().getTextColor());

        int themeId = R.style.LightTheme;
        try {
            themeId = getThemeResId(params.getActivity());
        } catch (Exception ignored) {
        }

        tv.setText(params.getTitle());
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, dpToPx(20), 0, dpToPx(20));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setTypeface(null, Typeface.BOLD);

        AlertDialog.Builder builder;
        if (themeId == R.style.LightTheme) {
            tv.setTextColor(Color.parseColor("#414141"));
            builder = new AlertDialog.Builder(params.getActivity(), R.style.AlertDialogCustomLight);
        } else {
            tv.setTextColor(Color.parseColor("#ffffff"));
            builder = new AlertDialog.Builder(params.getActivity(), R.style.AlertDialogCustomDark);
        }

        builder = builder.setCustomTitle(tv);
        builder = builder.setCancelable(params.isCancelable());

        if (params.getStyledMessage() != null) {
            builder = builder.setMessage(params.getStyledMessage());
        } else {
            builder = builder.setMessage(params.getSubtitle());
        }

        if (!params.getPositive().isEmpty())
            builder.setPositiveButton(params.getPositive(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onPositiveClick();
            });

        if (!params.getNegative().isEmpty())
            builder.setNegativeButton(params.getNegative(), (dialog, which) -> {
                if (params.getListener() != null) params.getListener().onNegativeClick();
            });

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(themeId == R.style.LightTheme ?
                R.drawable.new_card_background_light : R.drawable.new_card_background_dark);

        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(params.getButtonColor());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(params.getButtonColor());
        });

        dialog.setOnDismissListener(dialogInterface -> {
            if (params.getListener() != null) params.getListener().onDismiss();
        });

        return dialog;
    }

    /**
     * Maps the dark-mode setting string to a theme style: an empty string defers to the system
     * state, "true" selects DarkTheme, and any other value selects LightTheme. The context is used
     * only for the system check.
     */
    private static int getThemeResId(Context context) {
        int themeId;
        boolean isDarktheme;
        String darkModeZ = App.component.clock().getDarkModeSetting();

        if (darkModeZ.equals("")) {
            isDarktheme = App.component.clock().isSystemDarkMode(context);
        } else if (darkModeZ.equals("true")) {
            isDarktheme = true;
        } else {
            isDarktheme = false;
        }

        if (isDarktheme) {
            themeId = R.style.DarkTheme;
        } else {
            themeId = R.style.LightTheme;
        }

        return themeId;
    }

    /**
     * Decrypts Base64 AES/CBC/PKCS5 ciphertext, with input as the AES key and key as the IV. Any
     * failure, such as bad Base64, a wrong key or IV length or a padding error, returns the
     * literal "error", which decryptAndSend tests for.
     */
    private String aesDecrypt(byte[] input, byte[] key, String encryptedData) {
        String result = "error";

        try {
            IvParameterSpec cipherParams = new IvParameterSpec(key);
            SecretKeySpec secretKeySpec = new SecretKeySpec(input, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, cipherParams);
            byte[] decoded = Base64.decode(encryptedData, Base64.NO_WRAP);
            byte[] decryptedData = cipher.doFinal(decoded);
            // The plaintext bytes are decoded with the platform default charset, which is UTF-8 on
            // Android.
            result = new String(decryptedData);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Generates a random 128-bit AES key, or returns null when the provider cannot supply one.
     */
    private SecretKey generateAesKey() {
        SecretKey skey = null;

        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(128);
            skey = kgen.generateKey();
        } catch (Exception ex) {
        }

        return skey;
    }

    /**
     * The ^ and $ anchors make find() test the whole input, so the password must be 8 to 20
     * characters. Because . does not match line breaks, a password with an embedded line break
     * fails.
     */
    public static boolean isPasswordLength(String password) {
        final String PASSWORD_PATTERN = "^.{8,20}$";
        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    /**
     * True when at least one ASCII letter A-Z occurs; accented capitals do not count.
     */
    public static boolean hasUppercase(String password) {
        final String UPPERCASE_PATTERN = "[A-Z]+";
        Pattern pattern = Pattern.compile(UPPERCASE_PATTERN);
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    /**
     * True when at least one ASCII letter a-z occurs; accented lowercase letters do not count.
     */
    public static boolean hasLowercase(String password) {
        final String LOWERCASE_PATTERN = "[a-z]+";
        Pattern pattern = Pattern.compile(LOWERCASE_PATTERN);
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    /**
     * True when at least one ASCII digit 0-9 occurs.
     */
    public static boolean hasDigit(String password) {
        final String DIGIT_PATTERN = "[0-9]+";
        Pattern pattern = Pattern.compile(DIGIT_PATTERN);
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    /**
     * Only the nine characters ! @ # $ % ^ & + = count as special; characters such as '*', '?' or
     * '-' do not.
     */
    public static boolean hasSpecialChar(String password) {
        final String SPECIAL_CHAR_PATTERN = "[!@#$%^&+=]+";
        Pattern pattern = Pattern.compile(SPECIAL_CHAR_PATTERN);
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    /**
     * All five checks must pass. Example: "Abcdef1!" passes, while "Abcdef1*" fails because '*' is
     * not in the special set.
     */
    public static boolean isStrongPassword(String password) {
        return (isPasswordLength(password) && hasUppercase(password) &&
                hasLowercase(password) && hasDigit(password) && hasSpecialChar(password));
    }

    /**
     * Looks for something shaped like a tag: a '<', then any mix of quoted strings and characters
     * other than quotes and '>', then a '>'. Example: "a <b> c" and also "1 < 2 > 0" return true,
     * while "a < b" returns false. A null text throws NullPointerException.
     */
    public static boolean containsHtmlTag(String text) {
        String regex = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";

        Pattern pattern = null;
        if (!TextUtils.isEmpty(regex))
            pattern = Pattern.compile(regex);

        if (pattern != null) {
            Matcher matcher = pattern.matcher(text);
            return matcher.find();
        }

        return false;
    }

    /**
     * Checks the control digit of a REGON number
     */
    private static boolean regonChecksum(String regon) {
        // Non-digits are removed first, and exactly 9 or 14 digits must remain. That length
        // selects the weight table and how many leading digits are weighted.
        regon = digitsOnly(regon);

        if (regon.length() != 9 && regon.length() != 14) {
            return false;
        }

        int MODULO = 10;
        int[] factor = regon.length() == 14 ? new int[]{2, 4, 8, 5, 0, 9, 7, 3, 6, 1, 2, 4, 8}
                : new int[]{8, 9, 2, 3, 4, 5, 6, 7};
        int sum = 0;
        int checkSum = Integer.valueOf(regon.substring(regon.length() - 1));

        for (int i = 0; i < (regon.length() - 1); i++) {
            sum += Integer.valueOf(String.valueOf(regon.charAt(i))) * factor[i];
        }

        // The weights are 8,9,2,3,4,5,6,7 over the first eight digits, or 2,4,8,5,0,9,7,3,6,1,2,4,8
        // over the first thirteen of a 14-digit number. The sum is reduced mod 11,
        // and a remainder of 10 maps to the check digit 0.
        int checkNumber = (sum % 11) % MODULO;
        // Example: 123456785 gives 8+18+6+12+20+30+42+56 = 192. 192 mod 11 = 5, which matches the
        // last digit, so it is valid.
        return (checkNumber == checkSum);
    }

    /**
     * Multiplies by densityDpi / 160, the density factor, and rounds to the nearest value instead
     * of truncating like dpToPx. Example: 10 dp at 420 dpi gives 26.25, which rounds to 26.
     */
    public int dpToPxScaled(int dp, Context context) {
        Resources res = context.getResources();
        return Math.round(dp * (res.getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Returns "iv#key": a 16-byte random IV and a 128-bit AES key, each as unwrapped Base64.
     * Base64 never contains '#', so the two parts split cleanly on it.
     */
    public String generateIvAndKey() {
        IvParameterSpec iv;
        SecretKey aesKey;

        try {
            iv = new IvParameterSpec(generateRandomIv());
            aesKey = generateAesKey();
        } catch (Exception ex) {
            return "";
        }

        byte[] ivBytes = iv.getIV();
        // generateAesKey reports failure as null instead of throwing, so the try above never sees
        // it; requireNonNull then throws NullPointerException out of this method.
        byte[] keyBytes = Objects.requireNonNull(aesKey).getEncoded();
        String ivStr = Base64.encodeToString(ivBytes, Base64.NO_WRAP);
        String keyStr = Base64.encodeToString(keyBytes, Base64.NO_WRAP);

        return ivStr + "#" + keyStr;
    }

    /**
     * Accepts ',' or '.' as the decimal mark and removes whitespace, then prints two decimals with
     * the French locale's space-like grouping separator and ',' as the decimal mark. Example:
     * "1234,5" becomes 1 234,50. "1.234,5" turns into 1.234.5, fails to parse and returns an empty
     * string.
     */
    public String formatAmount(String amount) {
        String formattedNumber = "";

        try {
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.FRANCE);
            symbols.setDecimalSeparator(',');
            DecimalFormat df = new DecimalFormat("###,##0.00", symbols);
            formattedNumber = df.format(Double.valueOf(amount.replace(",", ".").replaceAll("\\s", "")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return formattedNumber;
    }

    /**
     * AES/CBC-encrypts value under the given Base64 key and IV, and RSA-encrypts that same AES key
     * with the public key decoded from pem. It returns ciphertext#encryptedKey#iv, all in Base64.
     * pem must be Base64 of a DER-encoded X.509 public key, and any exception yields an empty
     * string.
     */
    public String encryptWithRsaAndAes(String iv, String key, String value, String pem) {
        try {
            PublicKey publicKey;

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encoded = Base64.decode(pem, Base64.NO_WRAP);
            X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(encoded);
            publicKey = keyFactory.generatePublic(keySpecX509);

            String encryptedData = aesEncrypt(Base64.decode(key, Base64.NO_WRAP),
                    Base64.decode(iv, Base64.NO_WRAP), value);

            String encryptedKey = rsaEncrypt(key, publicKey);

            return encryptedData + "#" + encryptedKey + "#" + iv;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Signs data with the Base64 PKCS#8 private key signatureKey, AES-encrypts data#signature with
     * key and iv, and RSA-encrypts the AES key with the Base64 X.509 publicKey. It returns
     * ciphertext#encryptedKey#iv, or an empty string on any exception. Because Base64 has no '#',
     * the signature is everything after the last '#' of the decrypted text.
     */
    public String reencryptAndSign(String signatureKey, String iv, String key, String data, String publicKey) {
        try {
            PrivateKey privateKey;
            PublicKey serverPublicKey;

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            byte[] senderPrivateKeyBytes = Base64.decode(signatureKey, Base64.NO_WRAP);
            PKCS8EncodedKeySpec keySpecPKCS8 = new PKCS8EncodedKeySpec(senderPrivateKeyBytes);
            privateKey = keyFactory.generatePrivate(keySpecPKCS8);

            byte[] encodedServerRawContentBytes = Base64.decode(publicKey, Base64.NO_WRAP);
            X509EncodedKeySpec keySpecX509AlienPublic = new X509EncodedKeySpec(encodedServerRawContentBytes);
            serverPublicKey = keyFactory.generatePublic(keySpecX509AlienPublic);

            // Signing happens before encryption, so the signature covers the plain data rather
            // than the ciphertext.
            String signature = signSha256(data, privateKey);
            String encryptedData = aesEncrypt(Base64.decode(key, Base64.NO_WRAP),
                    Base64.decode(iv, Base64.NO_WRAP), data + "#" + signature);

            String encryptedKey = rsaEncrypt(key, serverPublicKey);

            return encryptedData + "#" + encryptedKey + "#" + iv;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Serialises with a default Gson, which omits null fields and names JSON members after the
     * Java fields.
     */
    public String toJson(List<Order> order) {
        Gson gson = new Gson();
        String jsonOutput = gson.toJson(order);
        return jsonOutput;
    }

    /**
     * Derives a 256-bit key with PBKDF2 over key concatenated with keyEnv, using the given salt
     * and 12000 iterations. It returns unwrapped Base64, or an empty string on failure.
     */
    public String derivePbkdf2Key(byte[] salt, String key, String keyEnv) {
        String generatedKey = "";

        try {
            PBEKeySpec pbeSpec = new PBEKeySpec(String.valueOf(key + keyEnv).toCharArray(), salt, 12000, 256);
            // Below API 26 the HMAC-SHA1 variant is used and HMAC-SHA256 from API 26 on, so the
            // same inputs yield different keys on devices on either side of that level.
            SecretKeyFactory factory = SecretKeyFactory.getInstance(android.os.Build.VERSION.SDK_INT < (android.os.Build.VERSION_CODES.O) ? "PBKDF2WithHmacSHA1" : "PBKDF2WithHmacSHA256");
            byte[] keyBytes = factory.generateSecret(pbeSpec).getEncoded();
            generatedKey = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return generatedKey;
    }

    /**
     * Encrypts the bytes of data, in the platform default charset, with AES/CBC/PKCS5 padding. The
     * key must be 16, 24 or 32 bytes and the IV 16 bytes. Returns unwrapped Base64, or null on any
     * failure.
     */
    public String aesEncrypt(byte[] key, byte[] iv, String data) {
        try {
            IvParameterSpec cipherParams = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, cipherParams);
            byte[] cipherText = cipher.doFinal(data.getBytes());

            return new String(Base64.encode(cipherText, Base64.NO_WRAP));
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Decrypts data through aesDecrypt, with input as the key and key as the IV, and passes the
     * result to bankOperations. On failure it forwards the received data with its double quotes
     * stripped instead. The return value is the plaintext or "error", whether or not anything was
     * sent.
     */
    public String decryptAndSend(byte[] input, byte[] key, String data, BankOperations bankOperations, ScreenHost host) {
        String resultString = aesDecrypt(input, key, data);

        if (bankOperations != null) {
            if (resultString.equalsIgnoreCase("error")) {
                bankOperations.sendResponse((data.replace("\"", "")), host);
            } else {
                bankOperations.sendResponse(resultString, host);
            }
        }

        return resultString;
    }

    /**
     * Copies the favourites into a new list typed as BaseModel, and a null argument gives an empty
     * list. The elements are the same objects, not copies.
     */
    public ArrayList<BaseModel> toBaseList(ArrayList<Favorite> favorites) {
        ArrayList<BaseModel> baseModels = new ArrayList<>();

        if (favorites != null) {
            for (BaseModel baseModel : favorites) {
                baseModels.add(baseModel);
            }
        }

        return baseModels;
    }

    /**
     * Modifies the list in place and returns it. Orders whose trimmed id differs, ignoring case,
     * from the selected one get every customer unblocked. In the matching order, unselected
     * customers are removed, selected ones lose their cards, accounts and addresses and are
     * blocked, and the order's status, description, history and title are cleared.
     */
    public ArrayList<Order> resetProductOptions(ArrayList<Order> products, Order selectedProduct) {
        ArrayList<Customer> contractorsToRemove = new ArrayList<>();

        for (Order p : products) {
            if (!selectedProduct.getId().trim().equalsIgnoreCase(p.getId().trim())) {
                for (Customer c : p.getCustomers()) {
                    c.setBlocked(false);
                }
            } else {
                for (Customer c : p.getCustomers()) {
                    if (!c.isSelected()) {
                        contractorsToRemove.add(c);
                    } else if (c.isSelected()) {
                        c.setCards(new ArrayList<TimelineEntry>());
                        c.setAccounts(new ArrayList<MedicalRecord>());
                        c.setAddresses(new ArrayList<Task>());
                        c.setBlocked(true);
                    }
                }

                // Customers are removed after the loop because removing from a standard Java list
                // while iterating it with for-each throws ConcurrentModificationException.
                p.getCustomers().removeAll(contractorsToRemove);

                p.setStatus("");
                p.setDescription("");
                p.setHistory(new History());
                p.setTitle("");
            }
        }

        return products;
    }

    /**
     * The four views are shown only when limitValue is non-blank. The label text is replaced only
     * when labelText is non-blank. The max-limit label gets the maksymalna_kwota_limitu string
     * followed by the max value and currency, and the max-limit value view receives only the
     * currency. A blank maxLimitValue hides the max-limit label but leaves the max-limit value
     * view visible.
     */
    public void bindLimitRow(View parentView, String limitValue, int valueTextViewId, int labelTextViewId, String labelText,
                             int maxLabelTextViewId, String maxLimitValue, String maxLimitCurrency, int maxLimitValueTextViewId) {
        if (limitValue.trim().isEmpty()) {
            parentView.findViewById(labelTextViewId).setVisibility(View.GONE);
            parentView.findViewById(valueTextViewId).setVisibility(View.GONE);
            parentView.findViewById(maxLabelTextViewId).setVisibility(View.GONE);
            parentView.findViewById(maxLimitValueTextViewId).setVisibility(View.GONE);
        } else {
            parentView.findViewById(labelTextViewId).setVisibility(View.VISIBLE);
            parentView.findViewById(valueTextViewId).setVisibility(View.VISIBLE);
            parentView.findViewById(maxLabelTextViewId).setVisibility(View.VISIBLE);
            parentView.findViewById(maxLimitValueTextViewId).setVisibility(View.VISIBLE);

            if (!labelText.trim().isEmpty())
                ((TextView) parentView.findViewById(labelTextViewId)).setText(labelText);

            ((TextView) parentView.findViewById(valueTextViewId)).setText(limitValue);

            if (!maxLimitValue.trim().isEmpty()) {
                ((TextView) parentView.findViewById(maxLabelTextViewId)).setText(App.component.context().getText(
                        R.string.maksymalna_kwota_limitu) + " " + maxLimitValue + " " + maxLimitCurrency);

                ((TextView) parentView.findViewById(maxLimitValueTextViewId)).setText(maxLimitCurrency);
            } else {
                parentView.findViewById(maxLabelTextViewId).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes MyCircleProgressBar children from the layout. A null layout does nothing, and
     * exceptions are only printed.
     */
    public void removeProgressBars(ViewGroup layout) {
        try {
            if (layout != null) {
                int childCount = layout.getChildCount();
                for (int childIndex = 0; childIndex < childCount; childIndex++) {
                    View child = layout.getChildAt(childIndex);
                    if (child instanceof MyCircleProgressBar) {
                        layout.removeView(child);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any progress-bar child with a new MyCircleProgressBar, 40 units scaled by system
     * density. It centres the new bar by constraining all four of its sides to the layout with
     * zero margins.
     */
    public void addCenteredProgressBar(ConstraintLayout layout) {
        try {
            if (layout != null) {
                int childCount = layout.getChildCount();
                for (int childIndex = 0; childIndex < childCount; childIndex++) {
                    View child = layout.getChildAt(childIndex);
                    if (child instanceof MyCircleProgressBar) {
                        layout.removeViewAt(childIndex);
                    }
                }

                MyCircleProgressBar pb = new MyCircleProgressBar(layout.getContext(), null);
                // A generated id is required because ConstraintSet refers to views by id.
                pb.setId(View.generateViewId());
                pb.setLayoutParams(
                        new RelativeLayout.LayoutParams(
                                scaleByDensity(40), scaleByDensity(40)
                        )
                );
                // Index 0 makes the bar the first child drawn, so later children draw over it
                // unless elevation orders them otherwise.
                layout.addView(pb, 0);

                // sides: 1 left, 2 right, 3 top, 4 bottom
                ConstraintSet set = new ConstraintSet();
                // The clone is taken after addView, so the set holds the current constraints of
                // every child including the bar; applyTo writes them back with the four new
                // connections added.
                set.clone(layout);
                set.connect(pb.getId(), 3, layout.getId(), 3, 0);
                set.connect(pb.getId(), 1, layout.getId(), 1, 0);
                set.connect(pb.getId(), 2, layout.getId(), 2, 0);
                set.connect(pb.getId(), 4, layout.getId(), 4, 0);
                set.applyTo(layout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public instance counterpart of getThemeResId, with the same mapping from the dark-mode
     * setting to a theme style.
     */
    public int resolveThemeResId(Context context) {
        int outputTheme;
        boolean darkMode;
        String darkModeZ = App.component.clock().getDarkModeSetting();

        if (darkModeZ.equals("")) {
            darkMode = App.component.clock().isSystemDarkMode(context);
        } else if (darkModeZ.equals("true")) {
            darkMode = true;
        } else {
            darkMode = false;
        }

        if (darkMode) {
            outputTheme = R.style.DarkTheme;
        } else {
            outputTheme = R.style.LightTheme;
        }

        return outputTheme;
    }

    public String getApiKey() {
        return "YOUR_API_KEY";
    }

    /**
     * Formats the same way as formatAmount, but input that cannot be parsed is returned unchanged
     * instead of as an empty string.
     */
    public String formatAmountOrInput(String amount) {
        try {
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.FRANCE);
            symbols.setDecimalSeparator(',');
            DecimalFormat df = new DecimalFormat("###,##0.00", symbols);
            return df.format(Double.valueOf(amount.replace(",", ".").replaceAll("\\s", "")));
        } catch (Exception ex) {
            ex.printStackTrace();
            return amount;
        }
    }

    /**
     * Passes the key first and the IV second to aesDecrypt, and returns the plaintext or "error".
     */
    public String decryptAes(byte[] key, byte[] iv, String encryptedData) {
        return aesDecrypt(key, iv, encryptedData);
    }

    /**
     * Returns the orders with their detail data cleared, ready to be stored
     */
    public ArrayList<Order> clearCachedDetails(List<Order> orders) {
        // The returned list holds the same Order objects, cleared in place, so the caller's
        // originals change too. A null getBankInfo makes the NullPointerException escape.
        ArrayList<Order> clearedOrders = new ArrayList<>();

        for (Order order : orders) {
            order.setHistoryItems(new ArrayList<HistoryItem>());
            order.setHistory(new History());
            order.setStatus("");
            order.getBankInfo().setItems(new ArrayList<Item>());

            for (Customer customer : order.getCustomers()) {
                customer.setAddresses(new ArrayList<Task>());
                customer.setCards(new ArrayList<TimelineEntry>());
                customer.setPayments(new ArrayList<Payment2>());

                // Accounts are kept, but every descriptive field is blanked and every nested list
                // is replaced with an empty one.
                for (MedicalRecord record : customer.getAccounts()) {
                    record.setTitle("");
                    record.setDescription("");
                    record.setStatus("");
                    record.setAmount("");
                    record.setBalance("");
                    record.setCurrency("");
                    record.setDate("");
                    record.setNote("");
                    record.setReference("");
                    record.setNumber("");
                    record.setCategory("");
                    record.setHistory(new ArrayList<History>());
                    record.setPendingHistory(new ArrayList<History>());
                    record.setPlaces(new ArrayList<Place>());
                    record.setContacts(new ArrayList<Contact>());
                    record.setHistoryItems(new ArrayList<HistoryItem>());
                    record.setContractors(new ArrayList<Contractor2>());
                }
            }

            clearedOrders.add(order);
        }

        return clearedOrders;
    }

    /**
     * Formats amount like formatAmount and splits it at the decimal comma into the three parts of
     * a MyAmountTextView. Example: "1234.5" with "PLN" gives the whole part 1 234 with a trailing
     * comma, the fraction 50 and the currency " PLN". With minus set, the whole part becomes -1
     * 234,.
     */
    public void setAmountText(String amount, String currency, String color, boolean minus, View parentView, int textViewId) {
        try {
            // && binds tighter than ||, so the view is hidden when either string is null or when
            // both are blank. A blank amount with a currency reaches the parser, fails and is
            // hidden below.
            if (amount == null || currency == null ||
                    amount.trim().equals("") && currency.trim().equals("")) {
                parentView.findViewById(textViewId).setVisibility(View.GONE);
            } else {
                parentView.findViewById(textViewId).setVisibility(View.VISIBLE);

                String formattedAmount = "";

                try {
                    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.FRANCE);
                    symbols.setDecimalSeparator(',');
                    DecimalFormat df = new DecimalFormat("###,##0.00", symbols);
                    formattedAmount = df.format(Double.valueOf(amount.replace(",", ".").replaceAll("\\s", "")));
                } catch (Exception ignored) {
                }

                if (!formattedAmount.trim().equalsIgnoreCase("")) {
                    // The formatted text has one ',', the decimal mark, because the grouping
                    // separator is space-like. So index 0 is the grouped whole part and index 1
                    // the two-digit fraction.
                    String[] amountArray = formattedAmount.split(",");

                    if (!minus) {
                        ((MyAmountTextView) parentView.findViewById(textViewId)).setZloteText(amountArray[0] + ",");
                    } else {
                        ((MyAmountTextView) parentView.findViewById(textViewId)).setZloteText("-" + amountArray[0] + ",");
                    }

                    ((MyAmountTextView) parentView.findViewById(textViewId)).setGroszeText(amountArray[1]);
                    ((MyAmountTextView) parentView.findViewById(textViewId)).setWalutaText(" " + currency);

                    // A blank colour keeps the view's current text colour. A non-blank colour is
                    // passed as a string to MyAmountTextView.setTextColor.
                    if (!color.trim().equalsIgnoreCase(""))
                        ((MyAmountTextView) parentView.findViewById(textViewId)).setTextColor(color);
                } else {
                    parentView.findViewById(textViewId).setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            // Any failure, including a view that is not a MyAmountTextView, hides the view.
            parentView.findViewById(textViewId).setVisibility(View.GONE);
            ex.printStackTrace();
        }
    }

    /**
     * Reads the string stored under key "1" in SecurePreferences and parses it into orders. It
     * attaches historyItem as the credentials of the first order whose trimmed id equals
     * contractorId ignoring case, then writes the whole list back under the same key. contractorId
     * itself is not trimmed.
     */
    public void updateStoredHistoryItem(String contractorId, Credentials historyItem) {
        String userId = SecurePreferences.companion.getInstance().getString("1");
        ArrayList<Order> historyList = App.component.clock().parseHistoryList(userId);

        for (Order p : historyList) {
            if (p.getId().trim().equalsIgnoreCase(contractorId)) {
                p.setCredentials(historyItem);
                break;
            }
        }

        String jsonHistoryList = App.component.clock().toJson(historyList);
        SecurePreferences.companion.getInstance().putString("1", jsonHistoryList);
    }

    public void setDimmed(boolean dimmed, View view) {
        float alpha;

        if (!dimmed) {
            alpha = 0.7f;
        } else {
            alpha = 1.0f;
        }

        if (view != null) view.setAlpha(alpha);
    }

    /**
     * An app-wide forced night mode wins; otherwise the night bits of the context's current
     * configuration decide. Any exception counts as light mode.
     */
    public boolean isSystemDarkMode(Context context) {
        try {
            int mode = AppCompatDelegate.getDefaultNightMode();

            // 2: night mode forced on, 1: night mode forced off
            if (mode == 2) {
                return true;
            } else if (mode == 1) {
                return false;
            } else {
                int uiMode = context.getResources().getConfiguration().uiMode;
                return ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Linear search by name, ignoring case. An empty list gives false, and an element with a null
     * name throws NullPointerException.
     */
    public boolean containsItemNamed(ArrayList<OrderLine> list, String fieldName) {
        boolean found = false;

        for (OrderLine item : list) {
            if (item.getName().equalsIgnoreCase(fieldName)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Pairs an AlertDialog with the content view it was built around. Instances come from
     * createDialogWrapper because the constructor is package-private.
     */
    public static class DialogWrapper {

        private final AlertDialog dialog;
        private final View contentView;

        DialogWrapper(AlertDialog dialog, View contentView) {
            this.dialog = dialog;
            this.contentView = contentView;
        }

        public void show() {
            // ThemeColors.refreshViews runs on the content view before every show. The cast
            // requires contentView to be a ViewGroup.
            ThemeColors.getInstance().refreshViews((ViewGroup) contentView);
            dialog.show();
        }

        public void dismissIfShown() {
            // isShown is true only when the view and all its ancestors are visible and attached to
            // a window, so nothing happens if the dialog was never shown or is already gone.
            if (contentView.isShown()) {
                dialog.dismiss();
            }
        }
    }

    public void setVisibleOrGone(boolean visible, View view) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Doubles the HSV value component and keeps hue and saturation. HSVToColor sets alpha to 0xFF,
     * so the result is opaque. Example: a colour with value 0.3 comes back with value 0.6.
     */
    public int brightenColorValue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 2;
        color = Color.HSVToColor(hsv);
        return color;
    }

    public String getStaticIv() {
        return "Rv2QRqPPW9jJ36LJhyAPrw==";
    }

    /**
     * Formats with grouping and no decimals. DecimalFormat rounds half-even by default, so "2,5"
     * gives 2 and "3,5" gives 4. Failure returns an empty string.
     */
    public String formatWholeAmount(String amount) {
        String formattedNumber = "";

        try {
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.FRANCE);
            symbols.setDecimalSeparator(',');
            DecimalFormat df = new DecimalFormat("###,##0.##", symbols);
            df.setMaximumFractionDigits(0);
            formattedNumber = df.format(Double.valueOf(amount.replace(",", ".").replaceAll("\\s", "")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return formattedNumber;
    }

    /**
     * Disabling sets alpha to 0.7 and removes the click listener. Enabling restores full alpha but
     * not the listener, so callers must attach it again.
     */
    public void setEnabledWithAlpha(boolean enabled, View view) {
        float alpha;

        if (!enabled) {
            alpha = 0.7f;
        } else {
            alpha = 1.0f;
        }

        if (view != null) {
            view.setAlpha(alpha);

            if (!enabled) {
                view.setOnClickListener(null);
            }
        }
    }

    /**
     * Detects too sequential ciphers
     *
     * @param pin a pin in the form of a string
     * @return true if pin is not too sequential
     */
    public boolean isNotTooSequential(String pin) {
        // last starts at -10, so the first digit can never count as a neighbour.
        int last = -10;
        int seq = 0;
        // A step counts when a digit differs from the previous one by at most 1, repeats included.
        // Examples: 1234 has 3 such steps, more than 4/2, so it returns false; 1357 has none and
        // returns true; 1122 has 3 and returns false. A non-digit character throws
        // NumberFormatException to the caller.
        for (int i = 0; i < pin.length(); i++) {
            int curr = Integer.parseInt(pin.substring(i, i + 1));
            if ((curr - last) <= 1 && (curr - last) >= -1) {
                seq++;
            }
            last = curr;
        }

        // Integer division applies: a 5-digit PIN may have at most 2 such steps.
        return (seq <= pin.length() / 2);
    }

    /**
     * 16 bytes is the AES block size, the IV length that AES/CBC requires.
     */
    public byte[] generateRandomIv() {
        SecureRandom rand = new SecureRandom();
        byte[] ivBytes = new byte[16];
        rand.nextBytes(ivBytes);
        return ivBytes;
    }

    /**
     * Deserialises a JSON array of orders into a mutable list. Invalid JSON returns null, and so
     * does an empty or null string, because Gson then yields null and Arrays.asList throws.
     */
    public ArrayList<Order> parseHistoryList(String historyListStr) {
        ArrayList<Order> historyListOut = null;

        try {
            Gson gson = new GsonBuilder().create();
            Order[] historyListArray = gson.fromJson(historyListStr, Order[].class);
            historyListOut = new ArrayList<>(Arrays.asList(historyListArray));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return historyListOut;
    }

    /**
     * Returns 128 random bytes from a new SecureRandom.
     */
    public byte[] generateRandomBytes() {
        byte[] bytes = new byte[128];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(bytes);
        return bytes;
    }

    /**
     * Groups the characters as 2, then five groups of 4, then the rest. Example:
     * 12345678901234567890123456 becomes 12 3456 7890 1234 5678 9012 3456. Nothing is stripped
     * first, and input shorter than 22 characters throws inside the try and yields an empty
     * string.
     */
    public String formatAccountNumber(String accountNumber) {
        String formattedNumber = "";

        try {
            formattedNumber = accountNumber.substring(0, 2) + " " + accountNumber.substring(2, 6) + " "
                    + accountNumber.substring(6, 10) + " " + accountNumber.substring(10, 14) + " "
                    + accountNumber.substring(14, 18) + " " + accountNumber.substring(18, 22) + " "
                    + accountNumber.substring(22);
        } catch (Exception ignored) {
        }

        return formattedNumber;
    }

    /**
     * Generates a 3072-bit RSA key pair, or returns null when the provider fails.
     */
    public KeyPair generateRsaKeyPair() {
        KeyPair kp = null;

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(3072);
            kp = kpg.generateKeyPair();
        } catch (Exception e) {
        }

        return kp;
    }

    /**
     * Keeps only digits and dots, then groups like formatAccountNumber. If the cleaned value is
     * too short to group, it is returned cleaned but ungrouped, because the first assignment has
     * already taken effect.
     */
    public String normalizeAccountNumber(String accountNumber) {
        try {
            accountNumber = accountNumber.replaceAll("[^\\d.]", "");
            accountNumber = accountNumber.substring(0, 2) + " " + accountNumber.substring(2, 6) + " "
                    + accountNumber.substring(6, 10) + " " + accountNumber.substring(10, 14) + " "
                    + accountNumber.substring(14, 18) + " " + accountNumber.substring(18, 22) + " "
                    + accountNumber.substring(22);
        } catch (Exception e) {
        }

        return accountNumber;
    }

    /**
     * Checks the logged-in client's identifiers against a fixed list
     */
    public boolean isWhitelistedAccount() {
        // Compares the current client's identity number and client number with a fixed set of
        // values. The first four comparisons use the trimmed text, and the rest first reduce the
        // field to digits. Any exception, such as a missing order or client, leaves the result
        // false.
        boolean found = false;

        try {
            if (App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().equalsIgnoreCase("52500008198") ||
                    App.component.session().getCurrentOrder().getClient().getClientNumber().trim().equalsIgnoreCase("000002223")
                    || App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().equalsIgnoreCase("71800005119") ||
                    App.component.session().getCurrentOrder().getClient().getClientNumber().trim().equalsIgnoreCase("000494019")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000499577") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("7341103532")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000499850") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("5490011567")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000503474") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("7240005236")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000501920") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("9210004427")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000509407") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("8230001450")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000494309") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("5441002657")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000503310") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("8320003671")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000500091") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("5510017692")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000503089") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("8351008669")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000509287") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("5670004238")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000495289") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("8790169920")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000498900") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("7670000201")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("00050969") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("7970001104")
                    || App.component.session().getCurrentOrder().getClient().getClientNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("000508916") ||
                    App.component.session().getCurrentOrder().getClient().getIdentityNumber().trim().replaceAll("[^0-9]", "").equalsIgnoreCase("7741018830")) {
                found = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return found;
    }

    public String getFormattedPhone() {
        // Removes every +48 from the stored phone and prefixes it once, so 600123456 and
        // +48600123456 both become +48600123456 before PhoneNumberUtils formats it for region PL.
        // There is no try here, so a missing order, bank info or phone throws.
        String phoneNumber = "+48" + App.component.session().getCurrentOrder().getBankInfo().getPhone().replace("+48", "");
        String locale = "PL";
        return PhoneNumberUtils.formatNumber(phoneNumber, locale);
    }

    public boolean isValidRegon(String value) {
        try {
            // Exceptions from regonChecksum, such as NullPointerException for null input, become
            // false.
            return regonChecksum(value);
        } catch (Exception ex) {
            return false;
        }
    }

    public String getDarkModeSetting() {
        String darkModeSetting;

        // The condition reduces to "the setting exists and is non-blank". Only a trimmed value
        // equal to true, ignoring case, yields "true"; every other case yields "false", so this
        // method never returns an empty string.
        if (App.component.app().hasSetting("darkmode") && (!App.component.app().hasSetting("darkmode") ||
                !App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase(""))) {
            if (App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("true")) {
                darkModeSetting = "true";
            } else if (App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("false")) {
                darkModeSetting = "false";
            } else {
                darkModeSetting = "false";
            }
        } else {
            darkModeSetting = "false";
        }

        return darkModeSetting;
    }

    public boolean isValidNip(String nip) {
        try {
            // A null nip throws inside nipChecksum and is reported as false.
            return nipChecksum(nip);
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isValidPesel(String pesel) {
        try {
            // A null value or any other exception inside peselChecksum is reported as false.
            return peselChecksum(pesel);
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isValidIdCard(String idCard) {
        try {
            // Exceptions such as NullPointerException for null input are reported as false.
            return idCardChecksum(idCard);
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isValidIban(String value) {
        // There is no try here: ibanCheckDigits catches only StringIndexOutOfBoundsException, so a
        // null value throws NullPointerException to the caller.
        return ibanCheckDigits(value);
    }

    public boolean isValidIbanBig(String value) {
        try {
            // A value shorter than four characters throws in substring and is reported as false,
            // as is any other exception.
            return ibanCheckBigInt(value);
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isValidEmail(String email) {
        // Requires only an '@' with at least one character on each side. The greedy groups split
        // at the last '@', so a@b@c is accepted. A null email throws.
        return email.matches("^(.+)@(.+)$") && email.length() > 0;
    }

    /**
     * Reorders the first four digits and subtracts the following four from them digit by digit, modulo 10
     */
    public String diffDigits(String value) {
        String diffString = "";
        int rest;
        int sub;
        int add;
        int i;

        try {
            // Example: 12345678 is reordered to 2413 5678, and the digit-wise differences 2-5,
            // 4-6, 1-7 and 3-8 taken modulo 10 give 7845. Input shorter than eight characters, or
            // with a non-digit among the first eight, returns 0000 and discards any digits already
            // produced. Characters beyond the eighth are ignored.
            String newValue = value.substring(1, 2) + value.substring(3, 4) + value.substring(0, 1)
                    + value.substring(2, 3) + value.substring(4);
            for (i = 0; i < 4; i++) {
                sub = Integer.parseInt(newValue.substring(i, i + 1)) - Integer.parseInt(newValue.substring(i + 4, i + 5));
                // Adding 10 when the difference is negative is the borrow of a subtraction modulo
                // 10.
                if (sub < 0) {
                    add = (10 + Integer.parseInt(newValue.substring(i, i + 1)));
                    rest = add - Integer.parseInt(newValue.substring(i + 4, i + 5));
                    diffString += Integer.toString(rest);
                } else {
                    diffString += Integer.toString(sub);
                }
            }
        } catch (Exception e) {
            diffString = "0000";
            e.printStackTrace();
        }

        return diffString;
    }

    public String formatPhoneNumber(String phoneNumber) {
        String outputNumber = phoneNumber;

        try {
            // If formatting throws, the input is returned unchanged; a null phoneNumber throws
            // inside the try and is returned as null.
            outputNumber = PhoneNumberUtils.formatNumber("+48" +
                    phoneNumber.replace("+48", ""), "PL");
        } catch (Exception localException) {
        }

        return outputNumber;
    }

    public String formatPhoneWithSpaces(String number) {
        String output = number;

        // Normalises three shapes to +48 XXX XXX XXX, ignoring spaces: +48 followed by nine
        // digits, 48 followed by nine digits, and nine digits alone. Example: "600 123 456"
        // becomes "+48 600 123 456". Anything else is returned as given.
        if (number.startsWith("+48") && number.replaceAll(" ", "").length() == 12) {
            String firstSix = number.replaceAll(" ", "").substring(3, 6);
            String secondSix = number.replaceAll(" ", "").substring(6, 9);
            String thirdSix = number.replaceAll(" ", "").substring(9, 12);
            output = "+48 " + firstSix + " " + secondSix + " " + thirdSix;
        } else if (number.replaceAll(" ", "").startsWith("48") && number.replaceAll(" ", "").length() == 11) {
            String firstSix = number.replaceAll(" ", "").substring(2, 5);
            String secondSix = number.replaceAll(" ", "").substring(5, 8);
            String thirdSix = number.replaceAll(" ", "").substring(8, 11);
            output = "+48 " + firstSix + " " + secondSix + " " + thirdSix;
        } else if (number.replaceAll(" ", "").length() == 9) {
            String firstNine = number.replaceAll(" ", "").substring(0, 3);
            String secondTree = number.replaceAll(" ", "").substring(3, 6);
            String thirdTree = number.replaceAll(" ", "").substring(6, 9);
            output = "+48 " + firstNine + " " + secondTree + " " + thirdTree;
        }

        return output;
    }

    public String maskAccountNumber(String accountNumber) {
        String separatorsRemoved;
        String formattedString = accountNumber;

        try {
            // Only a value with exactly 26 digits is masked, as the first two digits, the next
            // four, four dots and the last four. Example: 12345678901234567890123456 becomes 12
            // 3456 .... 3456. Any other digit count returns the input unchanged.
            separatorsRemoved = accountNumber.replaceAll("\\D+", "");

            if (separatorsRemoved.length() == 26) {
                formattedString = separatorsRemoved.substring(0, 2) + " " + separatorsRemoved.substring(2, 6) + " .... " +
                        separatorsRemoved.substring(separatorsRemoved.length() - 4, separatorsRemoved.length());
            }
        } catch (Exception ex) {
        }

        return formattedString;
    }
}
