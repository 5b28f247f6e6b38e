package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import java.security.KeyPair;
import java.util.ArrayList;

import org.json.JSONObject;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.crypto.PinCipher;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Address;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.RsaEncryptor;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

public class BankOperations extends BaseDialogFragment {

    /**
     * Escapes markup characters for embedding in the request XML, so "A&B" becomes "A&amp;B". A
     * null value becomes the text "null".
     */
    private static String xmlText(final Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Base for all requests. Subclasses build and send the request in runRequest, off the UI
     * thread, and the string it returns is handed to the host in handleResult.
     */
    class RequestTask extends AsyncTask {

        final ScreenHost callback;

        private RequestTask(final ScreenHost callback) {
            this.callback = callback;
        }

        protected String runRequest(final String... parameters) {
            return null;
        }

        /**
         * View clearing may fail without stopping the host from receiving data or the loader from
         * being hidden.
         */
        protected void handleResult(final String result) {
            super.onPostExecute(result);
            try {
                clearViews(callback.getContainer());
            } catch (final Exception e) {
                // ignored
            }
            callback.setData(result);
            hideLoader();
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            // The cast applies to the array object itself, so execute must receive a real String[]
            // (for example new String[]{...}). Loose varargs through the raw AsyncTask type build
            // an Object[], and this cast then throws ClassCastException.
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object output) {
            handleResult((String) output);
        }

        @Override
        protected void onPreExecute() {
            // the login and splash screens show their own progress
            if (!(callback.getHostActivity() instanceof LogActivity)
                    && !(callback.getHostActivity() instanceof SplashActivity)) {
                showLoader();
            }
            // Overlay refresh failures are ignored, so onRequestStarted is always reached.
            try {
                if (callback.isOverlayEnabled()) {
                    refreshView(callback.getContainer());
                }
            } catch (final Exception e) {
                // ignored
            }
            callback.onRequestStarted();
            super.onPreExecute();
        }
    }

    private class TransferTask extends RequestTask {

        private String password = "";
        private String sessionCode = "";
        private final Payment account;

        private TransferTask(final Payment account, final String password, final String sessionCode, final ScreenHost callback) {
            super(callback);
            this.account = account;
            this.password = password;
            this.sessionCode = sessionCode;
        }

        @Override
        protected String runRequest(final String... parameters) {
            final JSONObject json = new JSONObject();
            // The stored session keys must hold at least one "#". Part 0 is the Base64 key and
            // part 1 the Base64 IV. This split runs outside the try, so a malformed value throws
            // instead of becoming the result string.
            final String[] sym = getStorage().getSessionKeys().split("#");

            final String key = sym[0];
            final String iv = sym[1];
            final String idProfOp = getCurrentUser().getProfileId();
            final String pass = parameters[0];
            String result = "";

            String requestContent = "";

            // An empty parameters[0] sends nothing and returns "". parameters[0] is the secret
            // passed to encryptWithPassword, and parameters[1] fills <typ>. The <pass> element
            // comes from the constructor field, not from parameters.
            if (!pass.equalsIgnoreCase("")) {
                final String concatKey = App.component.getDataManager().getSession().getSessionId();
                requestContent = "<req>" +
                        "<proc>realizujPrzelew</proc>" +
                            "<params>" +
                                "<s>" + concatKey + "</s>" +
                                "<idProfOp>" + idProfOp + "</idProfOp>" +
                                "<nrRach>" + account.getAccountNumber() + "</nrRach>" +
                                "<nrBlokred>" + account.getBlockedFundsId() + "</nrBlokred>" +
                                "<rachOdb></rachOdb>" +
                                "<nazwaOdb></nazwaOdb>" +
                                "<kwota>" + account.getAmount().replace(",", ".") + "</kwota>" +
                                "<waluta>" + account.getCurrency() + "</waluta>" +
                                "<tytul>" + xmlText(account.getTitle()) + "</tytul>" +
                                "<data>" + account.getDate() + "</data>" +
                                "<sposobReal>" + account.getExecutionMode() + "</sposobReal>" +
                                "<typ>" +  parameters[1] + "</typ>" +
                                "<pass>" + password + "</pass>" +
                                "<jsc>" + sessionCode + "</jsc>" +
                                "<idFds>" + account.getFdsId() + "</idFds>" +
                            "</params>" +
                        "</req>";

                requestContent = getStorage().encryptWithPassword(parameters[0], key, iv, requestContent,
                        App.component.getDataManager().getSession().getCredentials().getToken());

                try {
                    json.put("arg1", getAppVersion());
                    json.put("arg2", App.component.getDataManager().getSession().getCredentials().getUserId());
                    json.put("arg3", RsaEncryptor.encryptRsa(App.component.getDataManager().getSession().getCredentials().getLogin(),
                            App.component.getDataManager().getSession().getCredentials().getLabel()));
                    json.put("arg4", requestContent);

                    requestContent = App.component.getApiClient().sendRequest(json.toString(),
                            App.component.getDataManager().getSession().getCredentials().getCustomerId(), "3");

                    try {
                        final String nokPass = getStorage().handleResponse(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT),
                                requestContent, BankOperations.this, callback);

                        // "error" means the reply is parsed as received. Any other non-empty value
                        // is parsed as the decrypted body. "300", "400" and an empty value leave
                        // the result as "". An exception makes the result its message, which can
                        // be null.
                        if (nokPass.equalsIgnoreCase("error")) {
                            result = getPreferences().parseTransfer(requestContent);
                        } else if (!TextUtils.isEmpty(nokPass)) {
                            if (!nokPass.equalsIgnoreCase("300") &&
                                    !nokPass.equalsIgnoreCase("400")) {
                                result = getPreferences().parseTransfer(nokPass);
                            }
                        }

                    } catch (final Exception e) {
                        result = e.getMessage();
                    }
                } catch (final Exception e2) {
                    result = e2.getMessage();
                }
            }

            return result;
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return runRequest((String[]) params);
        }

    }

    private class AuthorizationTask extends RequestTask {

        private String password = "";
        private final Task authorization;

        private AuthorizationTask(final Task authorization, final String password, final ScreenHost callback) {
            super(callback);
            this.authorization = authorization;
            this.password = password;
        }

        @Override
        protected String runRequest(final String... parameters) {

            String requestContent = "";
            final JSONObject json = new JSONObject();
            final String[] sym = getStorage().getSessionKeys().split("#");
            final String key = sym[0];
            final String iv = sym[1];
            final String idProfOp = getCurrentUser().getProfileId();
            final String pass = parameters[1];
            String result = "";

            if (!pass.equalsIgnoreCase("")) {
                // parameters[0] equal to "accept" (any case) selects the accept procedure, and any
                // other value selects the reject one. A non-empty parameters[1] adds <pass> and
                // switches to password-based encryption.
                requestContent = (parameters[0].equalsIgnoreCase("accept") ?
                        "<req><proc>akceptujZlecenieAutoryzacji</proc><params><idProfOp>" :
                        "<req><proc>odrzucZlecenieAutoryzacji</proc><params><idProfOp>")
                        + idProfOp + "</idProfOp><s>" + App.component.getDataManager().getSession().getSessionId()
                        + "</s><idZlecenia>" + authorization.getOrderId() + "</idZlecenia><pass>" +
                        password + "</pass></params></req>";

                requestContent = getStorage().encryptWithPassword(parameters[1], key, iv, requestContent,
                        App.component.getDataManager().getSession().getCredentials().getToken());
            } else {
                requestContent = (parameters[0].equalsIgnoreCase("accept") ?
                        "<req><proc>akceptujZlecenieAutoryzacji</proc><params><idProfOp>" :
                        "<req><proc>odrzucZlecenieAutoryzacji</proc><params><idProfOp>")
                        + idProfOp + "</idProfOp><s>" + App.component.getDataManager().getSession().getSessionId()
                        + "</s><idZlecenia>" + authorization.getOrderId() + "</idZlecenia></params></req>";

                requestContent = getStorage().encryptRequest(key, iv, requestContent,
                        App.component.getDataManager().getSession().getCredentials().getToken());
            }

            try {
                json.put("arg1", getAppVersion());
                json.put("arg2", App.component.getDataManager().getSession().getCredentials().getUserId());
                json.put("arg3", RsaEncryptor.encryptRsa(App.component.getDataManager().getSession().getCredentials().getLogin(),
                        App.component.getDataManager().getSession().getCredentials().getLabel()));
                json.put("arg4", requestContent);

                // A new client is created per request here, whereas the transfer task uses the
                // shared component client.
                final ApiClient client = new ApiClient(App.component.getContext());
                requestContent = client.sendRequest(json.toString(),
                        App.component.getDataManager().getSession().getCredentials().getCustomerId(), "3");

                try {
                    // Unlike the other tasks, this reply goes through decryptResponse, which is
                    // given neither this fragment nor the callback.
                    final String nokPass = getStorage().decryptResponse(Base64.decode(iv, Base64.DEFAULT),
                            Base64.decode(key, Base64.DEFAULT), requestContent);

                    if (nokPass.equalsIgnoreCase("error")) {
                        result = getPreferences().parseAuthorization(requestContent);
                    } else if (!TextUtils.isEmpty(nokPass)) {
                        if (!nokPass.equalsIgnoreCase("300") &&
                                !nokPass.equalsIgnoreCase("400")) {
                            result = getPreferences().parseAuthorization(nokPass);
                        }
                    }

                } catch (final Exception e) {
                    result = e.getMessage();
                }
            } catch (final Exception e2) {
                result = e2.getMessage();
            }

            return result;
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return runRequest((String[]) params);
        }

    }

    private class RegisterDeviceTask extends RequestTask {
        private String login;
        private String bankName;
        private String customerId;
        private String password;
        private String customerKey;
        private RegisterData accountData;
        private String secret;
        private String jsc = "";
        private String sessionPass = "";
        private final Order newAccount = new Order();
        private final Customer mainProfile = new Customer();
        private ArrayList<Order> accounts = new ArrayList<>();
        private String publicKey;
        private String privateKey;
        private String deviceId;
        private String deviceKey;

        private RegisterDeviceTask(final RegisterData accountData, final String password,
                                   final String customerKey, final String sessionData, final ScreenHost callback) {
            super(callback);
            this.accountData = accountData;
            this.customerKey = customerKey;
            this.password = password;
            this.jsc = sessionData;

            // With no data the task reports "error" at once from the constructor, before execute.
            // The login, bank and customer fields then stay null.
            if (accountData != null){
                login = accountData.getLogin();
                bankName = accountData.getBankName();
                customerId = accountData.getCustomerId();
                secret = accountData.getSecret();
            } else {
                handleResult("error");
            }
        }

        @Override
        protected String runRequest(final String... parameters) {
            String result = "";
            final JSONObject json = new JSONObject();
            Address err = new Address();
            try {
                // A fresh result object is stored first, so handleResult reads this run's outcome.
                // Both failure paths fill it with the error text.
                App.component.getDataManager().getSession().setResult(err);
                // The salt is new for each registration. It salts the password hash sent to the
                // server and, in the version 4 keystore path, it is stored next to the encrypted
                // private key.
                final byte[] salt = App.component.getStorage().generateSalt();
                final String concat = App.component.getStorage().hashPassword(salt, password, deviceId);
                // The device model is sent prefixed with "A#". The password is sent hashed with
                // the salt and device id, not as plain text.
                String requestContent = "<req><proc>rejestruj</proc><params><uuid>" + deviceId + "</uuid><loginIB>" +
                        login + "</loginIB><model>A#" + Build.MODEL + "</model><pubP>" + publicKey
                        + "</pubP><knr>" + customerKey + "</knr><pass>" + concat +
                        "</pass><jsc>" + jsc + "</jsc></params></req>";

                requestContent = getStorage().encryptRegistration(Base64.decode(secret, Base64.NO_WRAP),
                        Base64.decode(deviceKey, Base64.NO_WRAP), requestContent);

                json.put("arg1", getAppVersion() + "#20000");
                json.put("arg2", customerId);
                // The device key travels in clear after "#", next to the body it encrypted.
                json.put("arg3", requestContent + "#" + deviceKey);
                json.put("arg4", "zapas");

                String token = getStorage().getServerKey();

                requestContent = getConfig().register(json.toString(), token, "A");
                String[] registration;

                // The reply is "#"-separated: part 0 is the encrypted body, part 1 a token and
                // part 2 a registration number. For "X#T#R" the body is X, the stored token is
                // "#T" and the number is R. A missing part 1 or 2 becomes an empty string.
                registration = requestContent.split("#");

                try {
                    requestContent = registration[1];
                } catch (Exception e3) {
                    requestContent = "";
                }

                String registrationNumber;

                try {
                    registrationNumber = registration[2];
                    // The pattern is the literal text of backslash-r, backslash-r, backslash-n
                    // (six characters), not carriage-return or line-feed characters.
                    registrationNumber = registrationNumber.replace("\\r\\r\\n", "");
                } catch (Exception e4) {
                    registrationNumber = "";
                }

                try {
                    final String nokPass = getStorage().decryptResponse(Base64.decode(secret, Base64.NO_WRAP),
                            Base64.decode(deviceKey, Base64.NO_WRAP), registration[0]);

                    // In this branch the reply is parsed undecrypted, and no encrypted private key
                    // is kept anywhere.
                    if (nokPass.equalsIgnoreCase("error")) {
                        result = getPreferences().parseRegistration(registration[0], newAccount);
                        if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("NOK")){
                            // The order number must be computed before the delivery label is
                            // overwritten with bankName, because it takes its digits from the
                            // label the reply was parsed into. For example, customerId "123" and
                            // label "Dev-45" give "12345".
                            newAccount.setOrderNumber(customerId + newAccount.getDelivery().getLabel().replaceAll("[^\\d]", ""));
                            newAccount.getDelivery().setToken("#" + requestContent);
                            newAccount.getDelivery().setRegistrationNumber(registrationNumber);
                            newAccount.getDelivery().setCustomerId(customerId);
                            newAccount.getDelivery().setLabel(bankName);

                            mainProfile.setBlocked(true);
                            mainProfile.setPending(true);
                            mainProfile.setNumber(App.component.getContext().getString(R.string.profil_glowny));
                        }
                    } else if (!TextUtils.isEmpty(nokPass)) {

                        result = getPreferences().parseRegistration(nokPass, newAccount);

                        if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("NOK")){
                            newAccount.setOrderNumber(customerId + newAccount.getDelivery().getLabel().replaceAll("[^\\d]", ""));
                            newAccount.getDelivery().setToken("#" + requestContent);
                            newAccount.getDelivery().setRegistrationNumber(registrationNumber);
                            newAccount.getDelivery().setCustomerId(customerId);
                            newAccount.getDelivery().setLabel(bankName);
                            // The generated private key is kept in one of three ways. With
                            // keystore version 4 or higher, it is encrypted under the
                            // account-derived id and stored with its salt, and "15" is set to 3.
                            // With keystore enabled but an older version, it is encrypted with the
                            // password on the delivery, and "15" is set to 1. With keystore
                            // disabled, it is encrypted with the password on the delivery and
                            // nothing is written to "15".
                            if (App.component.getSettings().isKeystoreEnabled()) {
                                if (App.component.getSettings().getKeystoreVersion() >= 4){
                                    // The label was set to bankName three lines up, so this key
                                    // and the preference keys below take their digits from
                                    // bankName, not from the label used for the order number. For
                                    // example, customerId "123" and bankName "Bank 7" give the
                                    // prefix "1237", and the entries are stored under "123713",
                                    // "123714" and "123715".
                                    final PinCipher indCipher = new PinCipher(customerId + newAccount.getDelivery().getLabel().replaceAll("[^\\d]", ""),
                                            newAccount);
                                    String cipherData = indCipher.encrypt(privateKey);

                                    SecurePreferences.Holder.getInstance().putString(customerId + newAccount.getDelivery().getLabel().replaceAll("[^\\d]", "") +
                                            "13", Base64.encodeToString(salt, Base64.NO_WRAP));
                                    SecurePreferences.Holder.getInstance().putString(customerId + newAccount.getDelivery().getLabel().replaceAll("[^\\d]", "") +
                                            "14", cipherData);
                                    SecurePreferences.Holder.getInstance().putObject(customerId + newAccount.getDelivery().getLabel().replaceAll("[^\\d]", "") +
                                            "15", 3);
                                } else {
                                    PinCipher objCipherA = new PinCipher(password, newAccount);
                                    final String stringToEncrypt = objCipherA.encrypt(privateKey);
                                    newAccount.getDelivery().setEncryptedKey(stringToEncrypt);
                                    SecurePreferences.Holder.getInstance().putObject(customerId + newAccount.getDelivery().getLabel().replaceAll("[^\\d]", "") +
                                            "15", 1);
                                }
                            } else {
                                final PinCipher cipher = new PinCipher(password, newAccount);
                                final String cipherData = cipher.encrypt(privateKey);
                                newAccount.getDelivery().setEncryptedKey(cipherData);
                            }

                            mainProfile.setBlocked(true);
                            mainProfile.setPending(true);
                            mainProfile.setNumber(App.component.getContext().getString(R.string.profil_glowny));
                        }
                    }

                    // Set whenever decryption did not throw, including when parsing produced
                    // "NOK".
                    mainProfile.setToken("-1");

                } catch (final Exception e) {
                    result = "NOK";
                    err.setCountry(getStringResource(R.string.dodanie_konta_err));
                    err.setZip(getStringResource(R.string.dodanie_konta_err));
                    App.component.getDataManager().getSession().setResult(err);
                }
            } catch (final Exception e2) {
                result = "NOK";
                err.setCountry(getStringResource(R.string.dodanie_konta_err));
                err.setZip(getStringResource(R.string.dodanie_konta_err));
                App.component.getDataManager().getSession().setResult(err);
            }

            return result;
		}

		@Override
		protected void onPreExecute() {
			// The superclass call runs first so the loader and overlay are up before key
			// generation. runRequest depends on every field set below. A failure here reports
			// "error" but does not stop doInBackground from running.
			super.onPreExecute();
			try {
				final KeyPair ars = getStorage().generateKeyPair();
			    publicKey = new String(Base64.encode(ars.getPublic().getEncoded(), Base64.NO_WRAP));
			    privateKey = new String(Base64.encode(ars.getPrivate().getEncoded(), Base64.NO_WRAP));
			    deviceKey = Base64.encodeToString(getStorage().generateDeviceKey(), Base64.NO_WRAP);
                deviceId = Settings.Secure.getString(App.component.getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
			} catch (final Exception e) {
			    this.handleResult("error");
            }
		}

        @Override
        protected Object doInBackground(final Object[] params) {
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object output) {
		    handleResult((String) output);
        }

        @Override
		protected void handleResult(final String result) {
			String outcome = result;
			try {
				final Address err = new Address();
				final Address error = App.component.getDataManager().getSession().getResult();
				final String nack = "OK";

				// The account list changes only when both this task's result and the session
				// result code are "OK". If the session result is null, the exception below skips
				// both the change and the "#json" suffix.
				if (result.equalsIgnoreCase("OK") && App.component.getDataManager().getSession().getResult().getCode().equalsIgnoreCase(nack)) {

					accounts = App.component.getDataManager().getAccounts();

					// Only the new account stays active. Every earlier account is deactivated and
					// its profiles unblocked.
					for (Order each : accounts) {
                        for (Customer user : each.getProfiles()){
                            user.setBlocked(false);
                        }
                        each.setActive(false);
                    }

					newAccount.getProfiles().add(mainProfile);
					newAccount.setActive(true);
					accounts.add(newAccount);
					// The data manager receives the list before encryptAccounts runs. The
					// persisted copy under "1" is built from the list encryptAccounts returns.
					App.component.getDataManager().setAccounts(accounts);
					accounts = App.component.getStorage().encryptAccounts(accounts);

					final String orderString = getStorage().serializeAccounts(accounts);

					SecurePreferences.Holder.getInstance().putString("1", orderString);
					App.component.getDataManager().setCurrentAccount(newAccount);

                    final String encryptedOrderId = String.valueOf(newAccount.getId());
                    SecurePreferences.Holder.getInstance().putString("3", encryptedOrderId);
				}

				final Gson gson = new Gson();
				// The callback receives "<result>#<json of session result>", for example
				// "OK#{...}". A null session result serialises as "null".
				outcome = outcome + "#" + gson.toJson(error);
			} catch (Exception e) {
                // ignored
            }
			// Runs even if the block above threw, so the base handling (clearing views, data,
			// loader) always happens.
			super.handleResult(outcome);
		}

    }

    private class EnableAuthTask extends RequestTask {

        private String password = "";

        private EnableAuthTask(final String password, final ScreenHost callback) {
            super(callback);
            this.password = password;
        }

        @Override
        protected String runRequest(final String... parameters) {

            final JSONObject json = new JSONObject();
            final String[] sym = getStorage().getSessionKeys().split("#");
            final String key = sym[0];
            final String iv = sym[1];
            final String concatKey = App.component.getDataManager().getSession().getSessionId();
            final String idProfOp = getCurrentUser().getProfileId();

            String requestContent = "<req><proc>wlaczAutoryzacjeMob</proc><params><s>" + concatKey +
                    "</s><idProfOp>" + idProfOp + "</idProfOp><pass>" + password +
                    "</pass></params></req>";

            // Trimming only decides which encryption is used. The untrimmed parameters[0] is what
            // reaches encryptWithPassword. Unlike the authorization task, <pass> is always
            // included.
            final String pass = parameters[0].trim();
            String result = "";

            if (!pass.equalsIgnoreCase("")) {
                requestContent = getStorage().encryptWithPassword(parameters[0], key, iv, requestContent,
                        App.component.getDataManager().getSession().getCredentials().getToken());
            } else {
                requestContent = getStorage().encryptRequest(key, iv, requestContent,
                        App.component.getDataManager().getSession().getCredentials().getToken());
            }

            try {
                json.put("arg1", getAppVersion());
                json.put("arg2", App.component.getDataManager().getSession().getCredentials().getUserId());
                json.put("arg3",
                        RsaEncryptor.encryptRsa(App.component.getDataManager().getSession().getCredentials().getLogin(),
                                App.component.getDataManager().getSession().getCredentials().getLabel()));
                json.put("arg4", requestContent);
                final ApiClient client = new ApiClient(App.component.getContext());
                requestContent = client.sendRequest(json.toString(),
                        App.component.getDataManager().getSession().getCredentials().getCustomerId(), "3");

                try {
                    final String nokPass = getStorage().handleResponse(Base64.decode(iv, Base64.DEFAULT),
                            Base64.decode(key, Base64.DEFAULT), requestContent, BankOperations.this, callback);

                    if (nokPass.equalsIgnoreCase("error")) {
                        result = getPreferences().parseEnableAuthorization(requestContent);
                    } else if (!TextUtils.isEmpty(nokPass)) {
                        if (!nokPass.equalsIgnoreCase("300") && !nokPass.equalsIgnoreCase("400")) {
                            result = getPreferences().parseEnableAuthorization(nokPass);
                        }
                    }

                } catch (final Exception e) {
                    result = e.getMessage();
                }
            } catch (final Exception e2) {
                result = e2.getMessage();
            }

            return result;
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return runRequest((String[]) params);
        }

    }

    private class FetchAuthorizationsTask extends RequestTask {

        private FetchAuthorizationsTask(final ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String runRequest(final String... parameters) {

            String requestContent;
            final JSONObject json = new JSONObject();
            final String[] sym = getStorage().getSessionKeys().split("#");
            final String key = sym[0];
            final String iv = sym[1];
            final String idProfOp = getCurrentUser().getProfileId();
            String result;

            requestContent = "<req><proc>pobierzZleceniaAutoryzacji</proc><params><idProfOp>" + idProfOp +
                    "</idProfOp><s>" + App.component.getDataManager().getSession().getSessionId() + "</s></params></req>";

            requestContent = getStorage().encryptRequest(key, iv, requestContent,
                    App.component.getDataManager().getSession().getCredentials().getToken());

            try {
                json.put("arg1", getAppVersion());
                json.put("arg2", App.component.getDataManager().getSession().getCredentials().getUserId());
                json.put("arg3",
                        RsaEncryptor.encryptRsa(App.component.getDataManager().getSession().getCredentials().getLogin(),
                                App.component.getDataManager().getSession().getCredentials().getLabel()));
                json.put("arg4", requestContent);
                final ApiClient client = new ApiClient(App.component.getContext());
                requestContent = client.sendRequest(json.toString(),
                        App.component.getDataManager().getSession().getCredentials().getCustomerId(), "3");

                try {
                    final String nokPass = getStorage().handleResponse(Base64.decode(iv, Base64.DEFAULT),
                            Base64.decode(key, Base64.DEFAULT), requestContent, BankOperations.this, callback);

                    // Every outcome here assigns result, and "300", "400" or an empty value yield
                    // "".
                    if (nokPass.equalsIgnoreCase("error")) {
                        result = getPreferences().parseAuthorizations(requestContent);
                    } else if (!TextUtils.isEmpty(nokPass)) {
                        if (!nokPass.equalsIgnoreCase("300") &&
                                !nokPass.equalsIgnoreCase("400")) {
                            result = getPreferences().parseAuthorizations(nokPass);
                        } else {
                            result = "";
                        }
                    } else {
                        result = "";
                    }

                } catch (final Exception e) {
                    result = e.getMessage();
                }
            } catch (final Exception e2) {
                result = e2.getMessage();
            }

            return result;
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return runRequest((String[]) params);
        }

    }

    private class CommissionTask extends RequestTask {

        private String recipientName1 = "";
        private String recipientName2 = "";
        private String recipientName3 = "";
        private String recipientName4 = "";
        private String title = "";
        private String date = "";
        private final String accountNumber;
        private final String blockedAccount;
        private final String debitAccount;
        private final String amount;
        private final String currency;
        private final String transferType;
        private final String operationType;
        private final String bic;

        private CommissionTask(final String recipientName1, final String recipientName2,
                               final String recipientName3, final String recipientName4,
                               final String title, final String date,
                               final ScreenHost callback, final String accountNumber,
                               final String blockedAccount,
                               final String debitAccount,
                               final String amount,
                               final String currency,
                               final String transferType,
                               final String operationType,
                               final String bic) {
            super(callback);
            this.recipientName1 = recipientName1;
            this.recipientName2 = recipientName2;
            this.recipientName3 = recipientName3;
            this.recipientName4 = recipientName4;
            this.title = title;
            this.date = date;
            this.accountNumber = accountNumber;
            this.blockedAccount = blockedAccount;
            this.debitAccount = debitAccount;
            this.amount = amount;
            this.currency = currency;
            this.transferType = transferType;
            this.operationType = operationType;
            this.bic = bic;
        }

        @Override
        protected String runRequest(final String... parameters) {
            final JSONObject json = new JSONObject();
            // This task reads storage and the current user through the component directly rather
            // than through the fragment helpers.
            final String[] sym = App.component.getStorage().getSessionKeys().split("#");

            final String key = sym[0];
            final String iv = sym[1];
            final String idProfOp = App.component.getSettings().getCurrentUser().getProfileId();

            String result = "";

            String requestContent;
            final String concatKey = App.component.getDataManager().getSession().getSessionId();

            requestContent = "<req>" +
                "<proc>pobierzProwizje</proc>" +
                "<params>" +
                "<s>" +
                concatKey +
                "</s>" +
                "<idProfOp>" +
                idProfOp +
                "</idProfOp>" +
                "<nrRach>" +
                accountNumber +
                "</nrRach>" +
                "<bicOdb>" +
                bic +
                "</bicOdb>" +
                "<nrBlokred>" +
                blockedAccount +
                "</nrBlokred>" +
                "<rachOdb>" +
                debitAccount +
                "</rachOdb>" +
                "<kwota>" +
                amount.replace(",", ".").replaceAll("\\s","") +
                "</kwota>" +
                "<waluta>" +
                currency +
                "</waluta>" +
                    "<sposobReal>" +
                    transferType +
                    "</sposobReal>" +
                "<typ>" +
                operationType +
                "</typ>" +
                "<nazwaOdb>" +
                xmlText(recipientName1.replaceAll(System.getProperty("line.separator"), " ").trim()) +
                "</nazwaOdb>" +
                "<nazwaOdb2>" +
                xmlText(recipientName2.replaceAll(System.getProperty("line.separator"), " ").trim()) +
                "</nazwaOdb2>" +
                "<nazwaOdb3>" +
                xmlText(recipientName3.replaceAll(System.getProperty("line.separator"), " ").trim()) +
                "</nazwaOdb3>" +
                "<nazwaOdb4>" +
                xmlText(recipientName4.replaceAll(System.getProperty("line.separator"), " ").trim()) +
                "</nazwaOdb4>" +
                "<tytul>" +
                xmlText(title.replaceAll(System.getProperty("line.separator"), " ").trim()) +
                "</tytul>" +
                "<data>" +
                date +
                "</data>" +
                "</params>" +
                "</req>";

                requestContent = App.component.getStorage().encryptRequest(key, iv, requestContent,
                        App.component.getDataManager().getSession().getCredentials().getToken());

            try {
                json.put("arg1", getAppVersion());
                json.put("arg2", App.component.getDataManager().getSession().getCredentials().getUserId());
                json.put("arg3", RsaEncryptor.encryptRsa(App.component.getDataManager().getSession().getCredentials().getLogin(),
                        App.component.getDataManager().getSession().getCredentials().getLabel()));
                json.put("arg4", requestContent);

                final ApiClient client = new ApiClient(App.component.getContext());
                requestContent = client.sendRequest(json.toString(),
                        App.component.getDataManager().getSession().getCredentials().getCustomerId(), "3");

                final String nokPass = App.component.getStorage().handleResponse(Base64.decode(iv, Base64.DEFAULT),
                        Base64.decode(key, Base64.DEFAULT), requestContent, BankOperations.this, callback);

                // This branch always yields "", whether or not the commission parses.
                if (nokPass.equalsIgnoreCase("error")) {
                    final String commission = App.component.getParser().parseCommission(requestContent, transferType);
                    if (!TextUtils.isEmpty(commission) && !commission.equalsIgnoreCase("error")) {
                        return "";
                    }
                } else if (!TextUtils.isEmpty(nokPass)) {
                    if (!nokPass.equalsIgnoreCase("300") &&
                            !nokPass.equalsIgnoreCase("400")) {
                        result = App.component.getParser().parseCommission(nokPass, transferType);
                        if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) {
                            result = "";
                        }
                    }
                }
            } catch (final Exception e2) {
                // Failures yield "" rather than the exception message, so handleResult hands the
                // callback null.
                result = "";
            }

            return result;
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object output) {
            handleResult((String) output);
        }
        
		/**
		 * This override does not call the base version. clearViews is not guarded here, and the
		 * loader is not hidden by this task.
		 */
		@Override
		protected void handleResult(final String result) {

            clearViews(callback.getContainer());

            // A blank result or a session result code other than "OK" hands null to the callback.
            if (result.trim().equalsIgnoreCase("")
                    || !App.component.getDataManager().getSession().getResult().getCode().equalsIgnoreCase("OK")) {
				callback.setData(null);
			} else {
				callback.setData(result);
			}
			
		}

	}

}
