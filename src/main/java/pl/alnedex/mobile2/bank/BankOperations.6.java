package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import java.util.List;

import org.json.JSONObject;

import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.RsaEncryptor;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

// Nested AsyncTask classes that build encrypted bank service requests in the background
// and hand the results to a ScreenHost.
public class BankOperations extends BaseDialogFragment {

    /**
     * Sends only the app version and login, with an empty arg4 and no arg3, using call type "C".
     */
    class FallbackRequestTask extends RequestTask {

        private FallbackRequestTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject arguments = new JSONObject();

            try {

                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.getSession().getCurrentOrder().getCredentials().getLogin());
                arguments.put("arg4", "");
                return getConfig().call(arguments.toString(), App.component.getSession().getCurrentOrder().getCredentials().getTransportKey(), "C");

            } catch (Exception e) {
                // Any failure while building or sending the request yields the base result, which
                // is null.
                return super.runRequest(params);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }

    }

    /**
     * Requests the deposit types for one account number. The result is "" on any failure or on an
     * empty, "300" or "400" reply.
     */
    private class AccountTypesTask extends RequestTask {

        private final String accountNumber;

        private AccountTypesTask(ScreenHost callback, String accountNumber) {
            super(callback);
            this.accountNumber = accountNumber;
        }

        @Override
        protected String runRequest(String... params) {
            String response = "";
            JSONObject arguments = new JSONObject();

            // The random key string holds the key and the IV, separated by '#'.
            String key;
            String vector;
            // Only the split below guards against a missing '#'. Here it sits outside the try, so
            // a key without '#' throws out of doInBackground.
            String randomKey = getStorage().newRandomKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String typesRequest;

            final String payload = "<req><proc>pobierzTypyLokat</proc><params><s>"
                    + App.component.getSession().getCurrentOrder().getSessionId()
                    + "</s><idProfOp>"
                    + getCurrentUser().getProfileId()
                    + "</idProfOp><nrRach>"
                    + accountNumber
                    + "</nrRach></params></req>";

            typesRequest = getStorage().encryptRequest(key, vector, payload, App.component.getSession().getCurrentOrder().getCredentials().getClientId());

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.getSession().getCurrentOrder().getCredentials().getLogin());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.getSession().getCurrentOrder().getCredentials().getSecret(), App.component.getSession().getCurrentOrder().getCredentials().getRsaKey()));
                arguments.put("arg4", typesRequest);

                final String reply = new ApiClient(App.component.getContext()).call(arguments.toString(), App.component.getSession().getCurrentOrder().getCredentials().getTransportKey(), "3");

                // The IV comes first and the key second. Both are the Base64 halves of the random
                // key generated above, and the same pair encrypted the request.
                final String parsed = getStorage().decryptResponse(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply, BankOperations.this, callback);

                // "error" means the reply could not be decrypted as a normal answer, so the raw
                // reply is parsed instead. "300", "400" and empty results leave response at "".
                if (parsed.equalsIgnoreCase("error")) {
                    response = getPreferences().parseDepositTypes(reply, accountNumber);
                } else if (!TextUtils.isEmpty(parsed) && !parsed.equalsIgnoreCase("300") && !parsed.equalsIgnoreCase("400")) {
                    response = getPreferences().parseDepositTypes(parsed, accountNumber);
                }

            } catch (Exception ignored) {
            }

            return response;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }

    }

    /**
     * Fetches points of interest. The request has no session or profile fields.
     */
    private class FetchPoiTask extends RequestTask {

        private FetchPoiTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String runRequest(String... params) {
            String response = "NOK";
            JSONObject arguments = new JSONObject();

            // The key split sits inside the try here, so a malformed key or any later failure
            // leaves the result "NOK".
            try {
                String key;
                String vector;
                String randomKey = getStorage().newRandomKey();
                String[] splitKey = randomKey.split("#");
                key = splitKey[0];
                vector = splitKey[1];

                final String payload = "<req><proc>pobierzPoi</proc><params></params></req>";

                final String encryptedRequest = getStorage().encryptRequest(key, vector, payload, App.component.getSession().getCurrentOrder().getCredentials().getClientId());

                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.getSession().getCurrentOrder().getCredentials().getLogin());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.getSession().getCurrentOrder().getCredentials().getSecret(), App.component.getSession().getCurrentOrder().getCredentials().getRsaKey()));
                arguments.put("arg4", encryptedRequest);

                final String reply = getConfig().call(arguments.toString(), App.component.getSession().getCurrentOrder().getCredentials().getTransportKey(), "3");

                // Uses decrypt rather than decryptResponse, so neither the host fragment nor the
                // callback is involved in handling the reply.
                final String parsed = getStorage().decrypt(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply);

                if (parsed.equalsIgnoreCase("error")) {
                    response = getPreferences().parsePoi(reply);
                } else if (!TextUtils.isEmpty(parsed) && !parsed.equalsIgnoreCase("300") && !parsed.equalsIgnoreCase("400")) {
                    response = getPreferences().parsePoi(parsed);
                } else {
                    // An empty, "300" or "400" decrypted reply gives "" rather than "NOK".
                    response = "";
                }

            } catch (Exception ignored) {
            }

            return response;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }
    }

    /**
     * Fetches contractors. params[0] is the start position and params[1] the search text, so at
     * least two params are required. The reply is parsed with parseContractors.
     */
    private class FetchContractorsTask2 extends RequestTask {

        private FetchContractorsTask2(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String runRequest(String... params) {
            String response = "";
            JSONObject arguments = new JSONObject();

            String key;
            String vector;
            String randomKey = getStorage().newRandomKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String contractorsListRequest;

            final String payload = "<req><proc>pobierzKontrahentow</proc><params><s>"
                    + App.component.getSession().getCurrentOrder().getSessionId()
                    + "</s><idProfOp>"
                    + getCurrentUser().getProfileId()
                    + "</idProfOp><grupaId>-1</grupaId><pozycjaOd>"
                    + params[0]
                    + "</pozycjaOd><tekst>"
                    + params[1]
                    + "</tekst><typ>US</typ></params></req>";

            contractorsListRequest = getStorage().encryptRequest(key, vector, payload, App.component.getSession().getCurrentOrder().getCredentials().getClientId());

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.getSession().getCurrentOrder().getCredentials().getLogin());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.getSession().getCurrentOrder().getCredentials().getSecret(), App.component.getSession().getCurrentOrder().getCredentials().getRsaKey()));
                arguments.put("arg4", contractorsListRequest);

                final String reply = new ApiClient(App.component.getContext()).call(arguments.toString(), App.component.getSession().getCurrentOrder().getCredentials().getTransportKey(), "3");

                final String parsed = getStorage().decryptResponse(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply, BankOperations.this, callback);

                if (parsed.equalsIgnoreCase("error")) {
                    response = getPreferences().parseContractors(reply, "-1");
                } else if (!TextUtils.isEmpty(parsed) && !parsed.equalsIgnoreCase("300") && !parsed.equalsIgnoreCase("400")) {
                    response = getPreferences().parseContractors(parsed, "-1");
                }

            } catch (Exception e) {
                // On failure the host receives the exception message, which may be null.
                e.printStackTrace();
                response = e.getMessage();
            }

            return response;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }

    }

    /**
     * Sends the same request as FetchContractorsTask2, but parses the reply with
     * parseContractorList. Both need params[0] (start position) and params[1] (search text).
     */
    private class FetchContractorsListTask extends RequestTask {

        private FetchContractorsListTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String runRequest(String... params) {
            String response = "";
            JSONObject arguments = new JSONObject();

            String key;
            String vector;
            String randomKey = getStorage().newRandomKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String contractorsListRequest;

            final String payload = "<req><proc>pobierzKontrahentow</proc><params><s>"
                    + App.component.getSession().getCurrentOrder().getSessionId()
                    + "</s><idProfOp>"
                    + getCurrentUser().getProfileId()
                    + "</idProfOp><grupaId>-1</grupaId><pozycjaOd>"
                    + params[0]
                    + "</pozycjaOd><tekst>"
                    + params[1]
                    + "</tekst><typ>US</typ></params></req>";

            contractorsListRequest = getStorage().encryptRequest(key, vector, payload, App.component.getSession().getCurrentOrder().getCredentials().getClientId());

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.getSession().getCurrentOrder().getCredentials().getLogin());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.getSession().getCurrentOrder().getCredentials().getSecret(), App.component.getSession().getCurrentOrder().getCredentials().getRsaKey()));
                arguments.put("arg4", contractorsListRequest);

                final String reply = new ApiClient(App.component.getContext()).call(arguments.toString(), App.component.getSession().getCurrentOrder().getCredentials().getTransportKey(), "3");

                final String parsed = getStorage().decryptResponse(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply, BankOperations.this, callback);

                if (parsed.equalsIgnoreCase("error")) {
                    response = getPreferences().parseContractorList(reply, "-1");
                } else if (!TextUtils.isEmpty(parsed) && !parsed.equalsIgnoreCase("300") && !parsed.equalsIgnoreCase("400")) {
                    response = getPreferences().parseContractorList(parsed, "-1");
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = e.getMessage();
            }

            return response;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }

    }

    /**
     * Changes the PIN. The new PIN and its confirmation travel inside the XML, while password is
     * used only to encrypt the request.
     */
    private class ChangePinTask extends RequestTask {

        private String password;
        private String newPin;
        private String confirmPin;

        private ChangePinTask(String password, String newPin, String confirmPin, ScreenHost callback) {
            super(callback);
            this.password = password;
            this.newPin = newPin;
            this.confirmPin = confirmPin;
        }

        @Override
        protected String runRequest(String... params) {
            String response = "";
            JSONObject arguments = new JSONObject();

            String key;
            String vector;
            String randomKey = getStorage().newRandomKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String payload;

            final String request = "<req><proc>zmienPin</proc><params><s>" +
                    App.component.getSession().getCurrentOrder().getSessionId() +
                    "</s><pass>" +
                    newPin +
                    "</pass><pass2>" +
                    confirmPin +
                    "</pass2></params></req>";
            // Unlike the plain encryptRequest, this variant also takes the user's password.
            payload = getStorage().encryptRequestWithPassword(password, key, vector, request, App.component.getSession().getCurrentOrder().getCredentials().getClientId());

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.getSession().getCurrentOrder().getCredentials().getLogin());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.getSession().getCurrentOrder().getCredentials().getSecret(), App.component.getSession().getCurrentOrder().getCredentials().getRsaKey()));
                arguments.put("arg4", payload);

                final String reply = new ApiClient(App.component.getContext()).call(arguments.toString(), App.component.getSession().getCurrentOrder().getCredentials().getTransportKey(), "3");

                final String parsed = getStorage().decryptResponse(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply, BankOperations.this, callback);

                if (parsed.equalsIgnoreCase("error")) {
                    response = getPreferences().parseResult(reply);
                } else if (!TextUtils.isEmpty(parsed) && !parsed.equalsIgnoreCase("300") && !parsed.equalsIgnoreCase("400")) {
                    response = getPreferences().parseResult(parsed);
                }

            } catch (Exception ignored) {
            }

            // "" on any failure or on an empty, "300" or "400" reply.
            return response;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }

    }

    /**
     * Enables or disables biometric login on the server, then updates the stored biometric key of
     * the current order.
     */
    private class BiometricsTask extends RequestTask {

        private String action;
        private String password = "";
        private String publicKey;
        private String biometricKey;

        private BiometricsTask(String password, ScreenHost callback) {
            super(callback);
            this.password = password;
        }

        // params: action ("enable" or "disable"), encryption password, public key, biometric key
        @Override
        protected String runRequest(String... params) {
            String response = "";
            JSONObject arguments = new JSONObject();
            String payload = "";

            String key;
            String vector;
            String randomKey = getStorage().newRandomKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            // params must hold at least four elements, even for "disable", because params[2] and
            // params[3] are read unconditionally.
            this.action = params[0];
            this.publicKey = params[2];
            this.biometricKey = params[3];

            // Enabling encrypts with the password from params[1] and sends the public key.
            // Disabling uses plain encryption. Any other action leaves payload "", and the request
            // is still sent.
            if (params[0].equalsIgnoreCase("enable")) {
                final String request = "<req><proc>wlaczBiometrie</proc><params><s>" +
                        App.component.getSession().getCurrentOrder().getSessionId() +
                        "</s><pubB>" +
                        publicKey +
                        "</pubB><pass>" +
                        password +
                        "</pass></params></req>";

                payload = getStorage().encryptRequestWithPassword(params[1], key, vector, request, App.component.getSession().getCurrentOrder().getCredentials().getClientId());
            } else if (params[0].equalsIgnoreCase("disable")) {
                final String request = "<req><proc>wylaczBiometrie</proc><params><s>" +
                        App.component.getSession().getCurrentOrder().getSessionId() +
                        "</s><pass>" +
                        password +
                        "</pass></params></req>";
                payload = getStorage().encryptRequest(key, vector, request, App.component.getSession().getCurrentOrder().getCredentials().getClientId());
            }

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.getSession().getCurrentOrder().getCredentials().getLogin());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.getSession().getCurrentOrder().getCredentials().getSecret(), App.component.getSession().getCurrentOrder().getCredentials().getRsaKey()));
                arguments.put("arg4", payload);

                final String reply = new ApiClient(App.component.getContext()).call(arguments.toString(), App.component.getSession().getCurrentOrder().getCredentials().getTransportKey(), "3");

                try {
                    // A decryption or parsing failure gets its own message, separate from a
                    // failure while building or sending the request.
                    final String parsed = getStorage().decryptResponse(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply, BankOperations.this, callback);
                    if (parsed.equalsIgnoreCase("error")) {
                        response = getPreferences().parseResult(reply);
                    } else if (!TextUtils.isEmpty(parsed) && !parsed.equalsIgnoreCase("300") && !parsed.equalsIgnoreCase("400")) {
                        response = getPreferences().parseResult(parsed);
                    }
                } catch (Exception ex) {
                    response = ex.getMessage();
                }
            } catch (Exception e) {
                response = e.getMessage();
            }

            return response;
        }

        /**
         * Only an "OK" result together with an "OK" login state counts as success. Any other
         * outcome goes through base handling, and setData(false) is reported for both known
         * actions.
         */
        @Override
        protected void handleResult(String result) {
            if (result.equalsIgnoreCase("OK") && App.component.getSession().getCurrentOrder().getLoginState().getResult().equalsIgnoreCase("OK")) {
                Order order = App.component.getSession().getCurrentOrder();
                if (action.equalsIgnoreCase("enable")) {
                    // A non-empty biometric key marks biometrics as enabled, and "" marks them as
                    // disabled. The key is set on the current order.
                    order.getCredentials().setBiometricKey(biometricKey);
                    App.component.getSession().getCurrentOrder().getCredentials().setBiometricKey(biometricKey);
                    callback.setData(true);
                } else if (action.equalsIgnoreCase("disable")) {
                    order.getCredentials().setBiometricKey("");
                    App.component.getSession().getCurrentOrder().getCredentials().setBiometricKey("");
                    callback.setData(false);
                }
                // The change is persisted by serializing every session order and storing the
                // result under "1". Without this, the new key is lost when the app restarts.
                final String encrypted = getStorage().serializeProfiles((List) App.component.getCrypto().listProfiles(App.component.getSession().getOrders()));
                SecurePreferences.Companion.getInstance().putString("1", encrypted);
            } else {
                // Base handling runs first, so the host gets the raw result before setData(false).
                super.handleResult(result);
                if (action.equalsIgnoreCase("enable") || action.equalsIgnoreCase("disable")) {
                    callback.setData(false);
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

    }

    /**
     * Sends value with the server key using call type "B" and hands the raw reply to the host
     * without decrypting it.
     */
    private class ReceiveRequestTask extends RequestTask {

        private String value;

        private ReceiveRequestTask(String value, ScreenHost callback) {
            super(callback);
            this.value = value;
        }

        @Override
        protected String runRequest(String... params) {
            String response;
            JSONObject arguments = new JSONObject();

            String key;
            String vector;
            String randomKey = App.component.getCrypto().newRandomKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String sessionKey = getStorage().getServerKey();

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", value);
                arguments.put("arg3", "");
                arguments.put("arg4", "");
                arguments.put("arg5", "");

                // A failure passes the exception message, which may be null, to the host instead
                // of a reply.
                response = new ApiClient(App.component.getContext()).callWithServerKey(arguments.toString(), sessionKey, "B");
            } catch (Exception e) {
                response = e.getMessage();
            }

            return response;
        }

        /**
         * Overrides the base handling: clearViews is not guarded here, and clearResponse is not
         * called.
         */
        @Override
        protected void handleResult(String result) {
            clearViews(callback.getContainer());
            callback.setData(result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

    }

    /**
     * Sends value with the server key using call type "A". The reply is decrypted only to check
     * whether it is an error.
     */
    private class AcknowledgeRequestTask extends RequestTask {

        String value;

        private AcknowledgeRequestTask(String value, ScreenHost callback) {
            super(callback);
            this.value = value;
        }

        @Override
        protected String runRequest(String... params) {
            String response;
            JSONObject arguments = new JSONObject();
            boolean error = false;

            String key;
            String vector;
            String randomKey = App.component.getCrypto().newRandomKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String sessionKey = getStorage().getServerKey();

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", value);
                arguments.put("arg3", "");
                arguments.put("arg4", "");
                arguments.put("arg5", "");

                response = new ApiClient(App.component.getContext()).callWithServerKey(arguments.toString(), sessionKey, "A");
            } catch (Exception e) {
                // A network failure returns the exception message directly and skips decryption.
                return e.getMessage();
            }

            try {
                // If decryption throws, error stays false, so the result is "" exactly as for a
                // successful acknowledgement.
                final String parsed = App.component.getCrypto().decryptResponse(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), response, BankOperations.this, callback);
                error = parsed.equalsIgnoreCase("error");
            } catch (Exception ignored) {
            }

            // Only an error reply is passed on; otherwise the result is empty.
            return error ? response : "";
        }

        @Override
        protected void handleResult(String result) {
            clearViews(callback.getContainer());
            callback.setData(result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }

    /**
     * Sends personal data for the request id under the given session id. It returns the decrypted
     * reply, or "NOK" on any failure.
     */
    private class FetchPersonalDataTask extends RequestTask {

        String response;
        String encodedKey;
        String sessionId;
        String requestId;
        String firstName;
        String secondName;
        String lastName;
        String phone;
        String email;
        String pushId;
        String segment;
        String account;
        String token;

        private FetchPersonalDataTask(String sessionId, String requestId, String firstName, String secondName, String lastName, String phone, String email, String pushId, String segment, String account, String token, ScreenHost callback) {
            super(callback);
            this.sessionId = sessionId;
            this.requestId = requestId;
            this.firstName = firstName;
            this.secondName = secondName;
            this.lastName = lastName;
            this.phone = phone;
            this.email = email;
            this.pushId = pushId;
            this.segment = segment;
            this.account = account;
            this.token = token;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject arguments = new JSONObject();

            String secretKey = getStorage().getServerKey();
            String publicKey = getStorage().getRequestKey();

            // A fresh IV is used for every request. NO_WRAP keeps the Base64 text free of line
            // breaks, so it can be appended after '#' without breaking the payload.
            byte[] randomKey = getStorage().randomIv();
            encodedKey = Base64.encodeToString(randomKey, Base64.NO_WRAP);

            try {

                final String request = "<req><proc>nkPobierzDane</proc><params><req>" +
                        requestId +
                        "</req><imie>" +
                        firstName +
                        "</imie><drugieImie>" +
                        secondName +
                        "</drugieImie><nazwisko>" +
                        lastName +
                        "</nazwisko><nrTel>" +
                        phone +
                        "</nrTel><email>" +
                        email +
                        "</email><pushId>" +
                        pushId +
                        "</pushId><segm>" +
                        segment +
                        "</segm><konto>" +
                        account +
                        "</konto><token>" +
                        token +
                        "</token></params></req>";

                final String encrypted = getStorage().encrypt(Base64.decode(publicKey, Base64.NO_WRAP), Base64.decode(encodedKey, Base64.NO_WRAP), request);

                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", sessionId);
                arguments.put("arg3", "");
                // The IV travels after '#' next to the ciphertext, so the server can decrypt with
                // its copy of the key.
                arguments.put("arg4", encrypted + "#" + encodedKey);

                final String reply = new ApiClient(App.component.getContext()).callEncrypted(arguments.toString(), secretKey, "A");

                // The reply is decrypted with the same key and IV that encrypted the request. The
                // result is also kept in the response field.
                return response = getStorage().decrypt(Base64.decode(publicKey, Base64.NO_WRAP), Base64.decode(encodedKey, Base64.NO_WRAP), reply);

            } catch (Exception e) {
                return "NOK";
            }

        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }
    }

    /**
     * Registers a push id for a given profile rather than the current one. Login, secret, RSA key
     * and client id all come from that profile.
     */
    private class RegisterPushIdTask extends RequestTask {

        private final String pushId;
        private final Order profile;
        String encryptedPayload = "";

        private RegisterPushIdTask(ScreenHost callback, String pushId, Order profile) {
            super(callback);
            this.pushId = pushId;
            this.profile = profile;
        }

        @Override
        protected String runRequest(String... params) {
            String response = "NOK";
            String body = "";
            JSONObject arguments = new JSONObject();

            String key;
            String vector;
            String randomKey = App.component.getCrypto().newRandomKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String contractorsListRequest;

            final String payload = "<req><proc>rejestrujPushId</proc><params><id>"
                    + pushId
                    + "</id></params></req>";

            contractorsListRequest = App.component.getCrypto().encryptRequest(key, vector, payload, profile.getCredentials().getClientId());

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", profile.getCredentials().getLogin());
                arguments.put("arg3", RsaEncryptor.encryptRsa(profile.getCredentials().getSecret(), profile.getCredentials().getRsaKey()));
                arguments.put("arg4", contractorsListRequest);

                // An empty push id returns "failed" without any network call, even though the
                // request was already built.
                if (pushId.equalsIgnoreCase("")) {
                    return response = "failed";
                }

                // The transport key comes from the session's current order, not from the profile
                // passed in.
                encryptedPayload = new ApiClient(App.component.getContext()).call(arguments.toString(), App.component.getSession().getCurrentOrder().getCredentials().getTransportKey(), "3");

            } catch (Exception ignored) {
                // A failure before or during the call leaves the result "NOK".
                return response;
            }

            try {
                final String parsed = App.component.getCrypto().decrypt(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), encryptedPayload);

                if (parsed.equalsIgnoreCase("error")) {
                    response = App.component.getParser().parseResult(encryptedPayload);
                } else if (!TextUtils.isEmpty(parsed) && !parsed.equalsIgnoreCase("300") && !parsed.equalsIgnoreCase("400")) {
                    response = App.component.getParser().parseResult(parsed);
                } else {
                    // An empty, "300" or "400" decrypted reply returns "", while a decryption
                    // failure returns "NOK".
                    return body;
                }

            } catch (Exception e) {
                return response;
            }

            return response;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runRequest((String[]) params);
        }

    }

    /**
     * Base for the request tasks: runRequest runs on the background thread, and its String result
     * goes to handleResult on the UI thread. Subclasses override runRequest and sometimes
     * handleResult.
     */
    class RequestTask extends AsyncTask {

        final ScreenHost callback;

        private RequestTask(ScreenHost callback) {
            this.callback = callback;
        }

        /**
         * Returns null. FallbackRequestTask falls back to this when building its request fails, so
         * the host then receives null.
         */
        protected String runRequest(String... params) {
            return null;
        }

        /**
         * Runs on the UI thread with the value returned from doInBackground. Order: clear the
         * host's views, deliver the result, then clearResponse.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            // A failure while clearing views is swallowed so that setData below still runs.
            try {
                clearViews(callback.getContainer());
            } catch (Exception ignored) {
            }
            callback.setData(result);
            clearResponse();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The array given to execute must be a String[] at runtime, or this cast throws
            // ClassCastException before any request is built.
            return runRequest((String[]) params);
        }

        @Override
        protected void onPreExecute() {
            // Login and splash hosts do not trigger sendNetworkOperation; every other host does,
            // before the task starts.
            if (!(callback.getHostActivity() instanceof LogActivity) && !(callback.getHostActivity() instanceof SplashActivity)) {
                sendNetworkOperation();
            }
            try {
                // The view refresh only applies to an active host, and its failures are ignored.
                // callback.refresh() below still always runs.
                if (callback.isActive()) {
                    refreshView(callback.getContainer());
                }
            } catch (Exception ignored) {
            }
            callback.refresh();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }

}
