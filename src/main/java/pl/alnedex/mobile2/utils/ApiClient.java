/*
 * Sends JSON requests through the app's shared OkHttp client and turns each outcome into an XML
 * string with a result element, so failures come back as NOK replies instead of exceptions. Each
 * of the three synchronous senders does the same steps. It parses the JSON into a Pom to check
 * arg2, decodes the Base32 text in time_current, and appends a digit chosen by relogin to
 * TotpGenerator's code to form the last path segment. It then posts the JSON and maps quoted
 * status bodies, and HTTP codes of 400 or more, to fixed NOK replies. Only sendRequest reads its
 * two server addresses from shared preferences and, when the first call throws, switches the
 * app-wide base URL between them and retries once. The pom field is overwritten on every call, so
 * concurrent calls on one instance share it.
 */
package pl.alnedex.mobile2.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.GsonBuilder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base32;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Pom;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;

public class ApiClient {

    /**
     * The charset parameter makes OkHttp encode the JSON string bodies as UTF-8.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.get("application/json; charset=utf-8");


    // Defaults only: the addresses are read from the app's settings (keys "primaryUrl" and
    // "fallbackUrl") before each request, so a start or a test can point them at another server.
    public String primaryUrl = "https://api.service.example";
    public String fallbackUrl = "https://api.service.example";

    /**
     * Replaced on each send call, which reads its arg2 within that same call.
     */
    private Pom pom = new Pom();
    private final Context context;
    private Dialog dialog = null;
    private ConfirmDialogParams activeMethod = null;

    /**
     * The context is used only by getAndroidId, to reach the content resolver.
     */
    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives
     * "", so "acme" becomes "Acme" and "Acme" is returned unchanged.
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it, compared
     * case-insensitively: maker "acme" with model "Acme X1" gives "Acme X1", while model "X1"
     * gives "Acme X1" by joining the two.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /** A request XML a screen wrote, sent in the background (BankOperations.sendRequest); host gets the reply. */
    public void sendRequest(String cryptoKey, String xml, pl.alnedex.mobile2.bank.ScreenHost host) {
        // Delegates entirely to the repository from the app component; no field of this client is
        // read or changed.
        App.component.repository().sendRequest(cryptoKey, xml, host);
    }

    /**
     * Returns the server body unchanged on success, otherwise one of the NOK XML strings; relogin
     * picks the digit appended to the path, ignoring case: A gives 1, B gives 2, C gives 4, D
     * gives 5, anything else gives 3.
     */
    public String sendRequest(String json, String time_current, String relogin) {
        try {

            String php_to_call = "";

            // Lenient Gson accepts loosely formed JSON; a null json gives a null pom, and the
            // NullPointerException at getArg2 lands in the outer catch, which returns the generic
            // reply.
            pom = new GsonBuilder().setLenient().create().fromJson(json, Pom.class);
            // The current field values serve as defaults, so once a stored address is read it
            // stays in the field even if the preference is later removed.
            primaryUrl = App.component.sharedPreferences().getString("primaryUrl", primaryUrl);
            fallbackUrl = App.component.sharedPreferences().getString("fallbackUrl", fallbackUrl);

            // An empty or blank arg2 returns the "(2)" connection error before any network call; a
            // null arg2 throws and ends in the outer catch.
            if (pom.getArg2().trim().equalsIgnoreCase("")) {
                return "<resp><result>NOK</result><err><errCode>NOK_HTTP</errCode><errDesc>Błąd sieci</errDesc><errUserDesc>Błąd połączenia (2). Spróbuj ponownie za kilka minut.</errUserDesc></err></resp>";
            } else {
                Base32 codec = new Base32();
                // The decoded bytes are the key TotpGenerator uses for the code in the path
                // segment.
                byte[] bytes1 = codec.decode(time_current);
                String callPHP = "";
                // relogin must be non-null, or the exception here yields the generic reply; with a
                // code of 123456 and relogin "c", the path segment becomes "1234564".
                if (relogin.equalsIgnoreCase("A")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "1";
                } else if (relogin.equalsIgnoreCase("B")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "2";
                } else if (relogin.equalsIgnoreCase("C")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "4";
                } else if (relogin.equalsIgnoreCase("D")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "5";
                } else {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "3";
                }
                php_to_call = callPHP;
                // Unlike requestUtil and requestValues, this uses the (content, mediaType)
                // argument order of RequestBody.create; both forms build the same UTF-8 JSON body.
                RequestBody body = RequestBody.create(json, JSON_MEDIA_TYPE);
                // The URL is the base URL, then "/api/", then the code-plus-digit segment; the
                // User-Agent joins device name, "android/" plus the release, the Android ID and
                // the app versionName, each preceded by "|". getPackageInfo can throw, which the
                // outer catch turns into the generic reply.
                Request request = new Request.Builder().url(App.component.app().getBaseUrl() + "/api/" + php_to_call)
                        .header("User-Agent", "|" + getDeviceName() + "|android/" + Build.VERSION.RELEASE + "|" + getAndroidId() + "|" + App.component.context().getPackageManager().getPackageInfo(App.component.context().getPackageName(), 0).versionName)
                        .post(body)
                        .build();
                Response response = null;

                try {
                    // execute() blocks the calling thread, so this must run off the main thread;
                    // any exception here triggers exactly one retry against the other address.
                    response = App.component.app().getHttpClient().newCall(request).execute();

                } catch (Exception e) {
                    e.printStackTrace();
                    // The base URL toggles: if it contains primaryUrl it becomes fallbackUrl,
                    // otherwise primaryUrl. With both defaults equal, the retry goes to the same
                    // address. The change is made on the app object, not only for this retry.
                    if (App.component.app().getBaseUrl().contains(primaryUrl)) {
                        App.component.app().setBaseUrl(fallbackUrl);
                    } else {
                        App.component.app().setBaseUrl(primaryUrl);
                    }
                    // The same body object is posted again, which works because a string body can
                    // be written more than once.
                    request = new Request.Builder().url(App.component.app().getBaseUrl() + "/api/" + php_to_call)
                            .header("User-Agent", "|" + getDeviceName() + "|android/" + Build.VERSION.RELEASE + "|" + getAndroidId() + "|" + App.component.context().getPackageManager().getPackageInfo(App.component.context().getPackageName(), 0).versionName)
                            .post(body)
                            .build();
                    // A second failure is not caught here; it propagates to the outer catch and
                    // yields the generic reply.
                    response = App.component.app().getHttpClient().newCall(request).execute();
                }


                if (response != null) {
                    int responseCode = response.code();

                    // The body is checked before the status code, so a quoted "403", "500" or
                    // "404" body maps to its own error even with a 2xx status.
                    String result = response.body().string();
                    if (result.trim().equalsIgnoreCase("\"403\"")) {
                        return "<resp><result>NOK</result><err><errCode>NOK_APP403</errCode><errDesc>Błąd serwera</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (1)</errUserDesc></err></resp>";
                    } else if (result.trim().equalsIgnoreCase("\"500\"")) {
                        return "<resp><result>NOK</result><err><errCode>NOK_APP500</errCode><errDesc>Błąd serwisu</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (2)</errUserDesc></err></resp>";
                    } else if (result.trim().equalsIgnoreCase("\"404\"")) {
                        // A "404" body reuses the NOK_APP500 code and differs from the "500" case
                        // only in its "(4)" suffix.
                        return "<resp><result>NOK</result><err><errCode>NOK_APP500</errCode><errDesc>Błąd serwisu</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (4)</errUserDesc></err></resp>";
                    } else {
                        // Any other body with status 400 or above gives the "(3)" network error: a
                        // 502 with an HTML body gives NOK_HTTP, while a 200 returns the body as
                        // is.
                        if (responseCode >= 400) {
                            return "<resp><result>NOK</result><err><errCode>NOK_HTTP</errCode><errDesc>Błąd sieci</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (3)</errUserDesc></err></resp>";
                        } else {
                            return result;
                        }
                    }
                } else {
                    return "<resp><result>NOK</result><err><errCode>NOK_HTTP</errCode><errDesc>Błąd sieci</errDesc><errUserDesc>Błąd połączenia (3). Spróbuj ponownie za kilka minut.</errUserDesc></err></resp>";
                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only from the outer catch; this message has no number suffix, unlike the "(2)"
        // and "(3)" variants.
        return "<resp><result>NOK</result><err><errCode>NOK_HTTP</errCode><errDesc>Błąd sieci</errDesc><errUserDesc>Błąd połączenia. Spróbuj ponownie za kilka minut.</errUserDesc></err></resp>";
    }

    /**
     * A failure while reading gives "" instead of an exception; a null from Settings.Secure is
     * returned as is and prints as "null" in the User-Agent.
     */
    public String getAndroidId() {
        String android_id = "";
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            android_id = "";
        }
        return android_id;
    }


    /**
     * Builds the same path segment and maps replies the same way as sendRequest, but posts to a
     * fixed host under "/util/". It reads no preferences, sets no User-Agent and does not retry;
     * any exception, including a failed call, returns the generic reply.
     */
    public String requestUtil(String json, String time_current, String relogin) {

        String php_to_call = "";
        try {

            System.currentTimeMillis();

            pom = new GsonBuilder().setLenient().create().fromJson(json, Pom.class);

            if (pom.getArg2().trim().equalsIgnoreCase("")) {
                return "<resp><result>NOK</result><err><errCode>NOK_HTTP</errCode><errDesc>Błąd sieci</errDesc><errUserDesc>Błąd połączenia (2). Spróbuj ponownie za kilka minut.</errUserDesc></err></resp>";
            } else {
                Base32 codec = new Base32();
                byte[] bytes1 = codec.decode(time_current);
                String callPHP = "";
                if (relogin.equalsIgnoreCase("A")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "1";
                } else if (relogin.equalsIgnoreCase("B")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "2";
                } else if (relogin.equalsIgnoreCase("C")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "4";
                } else if (relogin.equalsIgnoreCase("D")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "5";
                } else {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "3";
                }
                php_to_call = callPHP;
                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
                Request request = new Request.Builder()
                        .url("https://api.service.example/util/" + php_to_call)
                        .post(body)
                        .build();
                // The call blocks; a failure here is not retried and goes straight to the catch
                // below.
                Response response = App.component.app().getHttpClient().newCall(request).execute();
                int responseCode = response.code();

                String result = response.body().string();

                if (result.trim().equalsIgnoreCase("\"403\"")) {
                    return "<resp><result>NOK</result><err><errCode>NOK_APP403</errCode><errDesc>Błąd serwera</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (1)</errUserDesc></err></resp>";
                } else if (result.trim().equalsIgnoreCase("\"500\"")) {
                    return "<resp><result>NOK</result><err><errCode>NOK_APP500</errCode><errDesc>Błąd serwisu</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (2)</errUserDesc></err></resp>";
                } else if (result.trim().equalsIgnoreCase("\"404\"")) {
                    return "<resp><result>NOK</result><err><errCode>NOK_APP500</errCode><errDesc>Błąd serwisu</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (4)</errUserDesc></err></resp>";
                } else {
                    if (responseCode >= 400) {
                        return "<resp><result>NOK</result><err><errCode>NOK_HTTP</errCode><errDesc>Błąd sieci</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (3)</errUserDesc></err></resp>";
                    } else {
                        return result;
                    }
                }
            }
        } catch (Exception ex) {
            return "<resp><result>NOK</result><err><errCode>NOK_HTTP</errCode><errDesc>Błąd sieci</errDesc><errUserDesc>Błąd połączenia. Spróbuj ponownie za kilka minut.</errUserDesc></err></resp>";
        }
    }

    /**
     * Identical to requestUtil except that the path prefix is "/values/"; a change to the shared
     * request logic must be made in all three senders.
     */
    public String requestValues(String json, String time_current, String relogin) {

        String php_to_call = "";
        try {

            System.currentTimeMillis();

            pom = new GsonBuilder().setLenient().create().fromJson(json, Pom.class);

            if (pom.getArg2().trim().equalsIgnoreCase("")) {
                return "<resp><result>NOK</result><err><errCode>NOK_HTTP</errCode><errDesc>Błąd sieci</errDesc><errUserDesc>Błąd połączenia (2). Spróbuj ponownie za kilka minut.</errUserDesc></err></resp>";
            } else {
                Base32 codec = new Base32();
                byte[] bytes1 = codec.decode(time_current);
                String callPHP = "";
                if (relogin.equalsIgnoreCase("A")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "1";
                } else if (relogin.equalsIgnoreCase("B")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "2";
                } else if (relogin.equalsIgnoreCase("C")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "4";
                } else if (relogin.equalsIgnoreCase("D")) {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "5";
                } else {
                    callPHP = TotpGenerator.generateTotp(bytes1, "9000") + "3";
                }
                php_to_call = callPHP;
                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
                Request request = new Request.Builder()
                        .url("https://api.service.example/values/" + php_to_call)
                        .post(body)
                        .build();
                Response response = App.component.app().getHttpClient().newCall(request).execute();
                int responseCode = response.code();

                String result = response.body().string();

                if (result.trim().equalsIgnoreCase("\"403\"")) {
                    return "<resp><result>NOK</result><err><errCode>NOK_APP403</errCode><errDesc>Błąd serwera</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (1)</errUserDesc></err></resp>";
                } else if (result.trim().equalsIgnoreCase("\"500\"")) {
                    return "<resp><result>NOK</result><err><errCode>NOK_APP500</errCode><errDesc>Błąd serwisu</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (2)</errUserDesc></err></resp>";
                } else if (result.trim().equalsIgnoreCase("\"404\"")) {
                    return "<resp><result>NOK</result><err><errCode>NOK_APP500</errCode><errDesc>Błąd serwisu</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (4)</errUserDesc></err></resp>";
                } else {
                    if (responseCode >= 400) {
                        return "<resp><result>NOK</result><err><errCode>NOK_HTTP</errCode><errDesc>Błąd sieci</errDesc><errUserDesc>" + App.component.context().getString(R.string.nieudane_polaczenie) + " (3)</errUserDesc></err></resp>";
                    } else {
                        return result;
                    }
                }
            }
        } catch (Exception ex) {
            return "<resp><result>NOK</result><err><errCode>NOK_HTTP</errCode><errDesc>Błąd sieci</errDesc><errUserDesc>Błąd połączenia. Spróbuj ponownie za kilka minut.</errUserDesc></err></resp>";
        }
    }

}
