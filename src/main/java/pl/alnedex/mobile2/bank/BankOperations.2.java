package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.children.ChildProfile;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.RsaEncryptor;

/**
 * Fragment whose nested tasks each do the same steps. Each builds one XML request and encrypts it
 * with a fresh key and IV. It then wraps the request in JSON with the RSA-encrypted device token
 * and the device id, sends it, and hands the parsed reply to a ScreenHost.
 */
public class BankOperations extends BaseDialogFragment {

    /**
     * String.valueOf turns null into the text "null", so a null field is sent as that word rather
     * than as an empty element. htmlEncode escapes &, <, >, double quotes and apostrophes; for
     * example "A&B" becomes "A&amp;B".
     */
    private static String escapeXml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Sends new BLIK limits for one child. limits must already be valid XML content, because it is
     * placed between the limity tags as given.
     */
    private class BlikLimitsTask2 extends RequestTask {

        private String password = "";
        private String token = "";
        private String childId = "";
        private String limits = "";

        private BlikLimitsTask2(String password, String token, String childId, String limits,
                                ScreenHost callback) {
            super(callback);
            this.password = password;
            this.token = token;
            this.childId = childId;
            this.limits = limits;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String runRequest(String... params) {
            String result = "";

            JSONObject paramsJson = new JSONObject();

            // generateKeys() must return the key and the IV joined by "#", both in Base64, because
            // they are decoded below to decrypt the reply. The split and the indexing run before
            // the try, so a value without "#" throws out of doInBackground instead of becoming the
            // result.
            String[] splitKey = getCryptoService().generateKeys().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            // This is read before the try, so a null active profile throws out of doInBackground
            // rather than becoming the result.
            String idProfOp = App.component.getProfileStore().getActiveProfile().getId();

            try {

                // The session id and the profile id are read when the task runs, not when it is
                // created.
                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" + App.component.getSessionStore().getSession().getSessionId()
                        + "</s><pass>" + escapeXml(password) + "</pass>" +
                        "<idProfOp>" + idProfOp + "</idProfOp><opcja>zmien_limity_blik</opcja><limity>" + limits
                        + "</limity><dzieckoId>" + escapeXml(childId) + "</dzieckoId></params></req>";

                // The token-based variant is used here. Both encryption variants take the server
                // key from the current session's security config.
                String encText = getCryptoService().encryptWithToken(token, encKey, encIv, xmlParams, App.component
                        .getSessionStore().getSession().getSecurityConfig().getServerKey());

                String encToken = "";
                try {
                    encToken = RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession().getSecurityConfig()
                            .getDeviceToken(), App.component.getSessionStore().getSession().getSecurityConfig()
                            .getPublicKey());
                } catch (Exception throwable1) {
                    throwable1.printStackTrace();
                }

                // If the RSA step failed, encToken is still empty. The task then returns ""
                // without sending anything, and the callback still receives "" through
                // onPostExecute.
                if (encToken.trim().equalsIgnoreCase(""))
                    return "";

                // The service address is followed by "#" and a number. Card creation and the child
                // list use 25000; every other task here uses 20000.
                paramsJson.put("arg1", getServiceAddress() + "#20000");
                paramsJson.put("arg2", App.component.getSessionStore().getSession().getSecurityConfig().getDeviceId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                // Blocks the worker thread until the reply arrives. The service URL is read from
                // the current session's security config.
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getServiceUrl(), "3");

                try {
                    // The reply is decrypted with the same key and IV that were generated for this
                    // request. They must not be regenerated between sending and decrypting.
                    String clearXml = getCryptoService().decrypt(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    // When decryption yields "error" (in any case), the raw reply l is parsed as
                    // it is, instead of the decrypted text.
                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseResult(l);
                    } else {
                        // An empty decrypted text, "300" or "400" (in any case) leaves result as
                        // the empty string. The callback then receives "" rather than a parsed
                        // value.
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getResponseParser().parseResult(clearXml);
                        }
                    }
                } catch (Exception throwable) {
                    // getMessage() may return null, so the callback can receive null here as well
                    // as "".
                    result = throwable.getMessage();
                }
            } catch (Exception throwable1) {
                // Any exception from building the XML through sending ends here, and its message
                // becomes the result.
                result = throwable1.getMessage();
            }

            return result;
        }

    }

    /**
     * Base for every request in this fragment. runRequest executes in doInBackground on a worker
     * thread, and its string result reaches callback.setData on the UI thread. As an inner class,
     * each task holds a reference to this BankOperations instance and calls its methods.
     */
    class RequestTask extends AsyncTask<String, Void, String> {

        final ScreenHost callback;

        /**
         * The constructor is private, but subclasses nested in BankOperations can still call it.
         * Tasks can therefore only be created from within this class.
         */
        private RequestTask(ScreenHost callback) {
            this.callback = callback;
        }

        /**
         * Subclasses override this. A task that does not override it delivers null to the
         * callback.
         */
        protected String runRequest(String... params) {
            return null;
        }

        @Override
        protected String doInBackground(String... params) {
            return runRequest(params);
        }

        /**
         * A failure in startSave is swallowed so that the result is still delivered. clearResponse
         * runs only after setData has received the result.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            try {
                startSave(callback.getContainer());
            } catch (Exception throwable) {
            }
            callback.setData(result);
            clearResponse();
        }

        @Override
        protected void onPostExecute(String result) {
            // AsyncTask calls this on the UI thread once doInBackground returns. All delivery is
            // done in handleResult.
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Hosts that are a LogActivity or a SplashActivity skip sendNetworkOperation(). Every
            // other host reports each request before it starts.
            if (!(callback.getHostActivity() instanceof LogActivity) &&
                    !(callback.getHostActivity() instanceof SplashActivity))
                sendNetworkOperation();
            // The loading view starts only while the host is active. Any failure there is ignored,
            // so the request still proceeds, and refresh() runs either way.
            try {
                if (callback.isActive())
                    startLoad(callback.getContainer());
            } catch (Exception e) {
            }
            callback.refresh();
            super.onPreExecute();
        }

    }

    /**
     * Sends caller-built XML as given and returns the decrypted reply without parsing it. The
     * caller therefore receives raw XML, the raw reply on "error", "" or an exception message.
     */
    private class SimpleRequestTask extends RequestTask {

        private String token = "";
        private String paramsXml = "";

        private SimpleRequestTask(String token, String paramsXml, ScreenHost callback) {
            super(callback);
            this.token = token;
            this.paramsXml = paramsXml;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String runRequest(String... params) {
            String result = "";

            JSONObject paramsJson = new JSONObject();

            String[] splitKey = getCryptoService().generateKeys().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];

            try {

                String encText = "";

                // A blank token, including one of only whitespace, selects encryption without a
                // token. A null token throws in trim(), and that message becomes the result.
                if (token.trim().equalsIgnoreCase(""))
                    encText = getCryptoService().encrypt(encKey, encIv, paramsXml, App.component.getSessionStore()
                            .getSession().getSecurityConfig().getServerKey());
                else
                    encText = getCryptoService().encryptWithToken(token, encKey, encIv, paramsXml, App.component
                            .getSessionStore().getSession().getSecurityConfig().getServerKey());

                String encToken = "";
                try {
                    encToken = RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession().getSecurityConfig()
                            .getDeviceToken(), App.component.getSessionStore().getSession().getSecurityConfig()
                            .getPublicKey());
                } catch (Exception throwable1) {
                    throwable1.printStackTrace();
                }

                if (encToken.trim().equalsIgnoreCase(""))
                    return "";

                paramsJson.put("arg1", getServiceAddress() + "#20000");
                paramsJson.put("arg2", App.component.getSessionStore().getSession().getSecurityConfig().getDeviceId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getServiceUrl(), "3");

                try {
                    // Unlike decrypt in the other tasks, decryptForScreen also receives this
                    // fragment and the callback.
                    String clearXml = getCryptoService().decryptForScreen(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l, BankOperations.this, callback);

                    // On "error" the raw reply is returned unparsed, not passed through a parser.
                    if (clearXml.equalsIgnoreCase("error")) {
                        result = l;
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = clearXml;
                        }
                    }
                } catch (Exception throwable) {
                    result = throwable.getMessage();
                }
            } catch (Exception throwable1) {
                result = throwable1.getMessage();
            }

            return result;
        }

    }

    /**
     * Opens a card for an account, sending the card id, the a3ds value and a postal address.
     */
    private class CreateCardTask extends RequestTask {

        private String password = "";
        private String cardId = "";
        private String accountNumber = "";
        private String a3ds = "";
        private String city = "";
        private String postalCode = "";
        private String street = "";
        private String houseNumber = "";
        private String apartmentNumber = "";

        private CreateCardTask(String password, String cardId, String accountNumber, String a3ds,
                               String city, String postalCode, String street, String houseNumber, String apartmentNumber,
                               ScreenHost callback) {
            super(callback);
            this.password = password;
            this.cardId = cardId;
            this.accountNumber = accountNumber;
            this.a3ds = a3ds;
            this.city = city;
            this.postalCode = postalCode;
            this.street = street;
            this.houseNumber = houseNumber;
            this.apartmentNumber = apartmentNumber;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String runRequest(String... params) {
            String result = "";

            JSONObject paramsJson = new JSONObject();

            String[] splitKey = getCryptoService().generateKeys().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];

            String idProfOp = getActiveProfile().getId();

            try {

                // The address fields are trimmed before escaping, so surrounding spaces never
                // reach the server. The card id, account number and a3ds are escaped but not
                // trimmed. A null address field throws in trim(), and its message becomes the
                // result.
                String xmlParams = "<req><proc>zalozKarte</proc><params><s>" + App.component.getSessionStore()
                        .getSession().getSessionId() +
                        "</s><idProfOp>" + idProfOp + "</idProfOp><pass>" + escapeXml(password) + "</pass>" +
                        "<idKarty>" + escapeXml(cardId) + "</idKarty><nrRach>" + escapeXml(accountNumber) + "</nrRach><a3ds>" +
                        escapeXml(a3ds) + "</a3ds><miejscowosc>" + escapeXml(city.trim()) + "</miejscowosc><kodPocztowy>" +
                        escapeXml(postalCode.trim()) + "</kodPocztowy><ulica>" + escapeXml(street.trim()) + "</ulica><nrDomu>" +
                        escapeXml(houseNumber.trim()) + "</nrDomu><nrLokalu>" + escapeXml(apartmentNumber.trim()) + "</nrLokalu>" +
                        "</params></req>";

                // The token comes from the first argument given to execute(), not from a field as
                // in the other tasks. Calling execute() with no arguments throws inside the try,
                // so that exception's message becomes the result.
                String encText = getCryptoService().encryptWithToken(params[0], encKey, encIv, xmlParams, App.component
                        .getSessionStore().getSession().getSecurityConfig().getServerKey());

                // This task has no separate RSA catch and no empty-token check. An RSA failure
                // reaches the outer catch, and the exception message becomes the result.
                String encToken = RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession()
                        .getSecurityConfig().getDeviceToken(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getPublicKey());

                paramsJson.put("arg1", getServiceAddress() + "#25000");
                paramsJson.put("arg2", App.component.getSessionStore().getSession().getSecurityConfig().getDeviceId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getServiceUrl(), "3");

                try {
                    String clearXml = getCryptoService().decrypt(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseResult(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getResponseParser().parseResult(clearXml);
                        }
                    }
                } catch (Exception throwable) {
                    result = throwable.getMessage();
                }
            } catch (Exception throwable1) {
                result = throwable1.getMessage();
            }

            return result;
        }

    }

    /**
     * Registers a child profile, sending every ChildProfile field in a fixed element order. A null
     * child throws inside the try, and the exception message becomes the result.
     */
    private class AddChildTask extends RequestTask {

        private String password = "";
        private String token = "";
        private ChildProfile child;

        private AddChildTask(String password, String token, ChildProfile child, ScreenHost callback) {
            super(callback);
            this.password = password;
            this.token = token;
            this.child = child;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String runRequest(String... params) {
            String result = "";

            JSONObject paramsJson = new JSONObject();

            String[] splitKey = getCryptoService().generateKeys().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = App.component.getProfileStore().getActiveProfile().getId();

            try {

                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" +
                        App.component.getSessionStore().getSession().getSessionId() +
                        "</s><idProfOp>" + idProfOp + "</idProfOp><pass>" + escapeXml(password) +
                        "</pass><opcja>dodaj_dziecko</opcja><imie>" + escapeXml(child.getFirstName()) + "</imie><imie2>" +
                        escapeXml(child.getSecondName()) + "</imie2><nazwisko>" + escapeXml(child.getLastName()) + "</nazwisko><pesel>" +
                        escapeXml(child.getPesel()) + "</pesel><nrTel>" + escapeXml(child.getPhoneNumber()) + "</nrTel><email>" + escapeXml(child.getEmail()) +
                        "</email><rodzajDokumentu>" + escapeXml(child.getDocumentType()) + "</rodzajDokumentu>" +
                        "<numerDokumentu>" + escapeXml(child.getDocumentNumber()) + "</numerDokumentu><dataWydania>" +
                        escapeXml(child.getIssueDate()) + "</dataWydania><dataWaznosci>" + escapeXml(child.getExpiryDate()) + "</dataWaznosci>" +
                        "<organ>" + escapeXml(child.getIssuingAuthority()) + "</organ></params></req>";

                String encText = getCryptoService().encryptWithToken(token, encKey, encIv, xmlParams, App.component
                        .getSessionStore().getSession().getSecurityConfig().getServerKey());

                String encToken = "";
                try {
                    encToken = RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession().getSecurityConfig()
                            .getDeviceToken(), App.component.getSessionStore().getSession().getSecurityConfig()
                            .getPublicKey());
                } catch (Exception throwable1) {
                    throwable1.printStackTrace();
                }

                if (encToken.trim().equalsIgnoreCase(""))
                    return "";

                paramsJson.put("arg1", getServiceAddress() + "#20000");
                paramsJson.put("arg2", App.component.getSessionStore().getSession().getSecurityConfig().getDeviceId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getServiceUrl(), "3");

                try {
                    String clearXml = getCryptoService().decrypt(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseResult(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getResponseParser().parseResult(clearXml);
                        }
                    }
                } catch (Exception throwable) {
                    result = throwable.getMessage();
                }
            } catch (Exception throwable1) {
                result = throwable1.getMessage();
            }

            return result;
        }

    }

    /**
     * Registers a named device for a child. The reply goes to parseAddedDevice instead of the
     * generic result parser, on the "error" path too.
     */
    private class AddDeviceTask extends RequestTask {

        private String password = "";
        private String token = "";
        private String childId = "";
        private String deviceName = "";

        private AddDeviceTask(String password, String token, String childId, String deviceName,
                              ScreenHost callback) {
            super(callback);
            this.password = password;
            this.token = token;
            this.childId = childId;
            this.deviceName = deviceName;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String runRequest(String... params) {
            String result = "";

            JSONObject paramsJson = new JSONObject();

            String[] splitKey = getCryptoService().generateKeys().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = App.component.getProfileStore().getActiveProfile().getId();

            try {

                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" +
                        App.component.getSessionStore().getSession().getSessionId() + "</s><pass>" + escapeXml(password) + "</pass>" +
                        "<idProfOp>" + idProfOp + "</idProfOp><opcja>dodaj_urzadzenie</opcja><dzieckoId>" +
                        escapeXml(childId) + "</dzieckoId><nazwa>" + escapeXml(deviceName) + "</nazwa></params></req>";

                String encText = getCryptoService().encryptWithToken(token, encKey, encIv, xmlParams, App.component
                        .getSessionStore().getSession().getSecurityConfig().getServerKey());

                String encToken = "";
                try {
                    encToken = RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession().getSecurityConfig()
                            .getDeviceToken(), App.component.getSessionStore().getSession().getSecurityConfig()
                            .getPublicKey());
                } catch (Exception throwable1) {
                    throwable1.printStackTrace();
                }

                if (encToken.trim().equalsIgnoreCase(""))
                    return "";

                paramsJson.put("arg1", getServiceAddress() + "#20000");
                paramsJson.put("arg2", App.component.getSessionStore().getSession().getSecurityConfig().getDeviceId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getServiceUrl(), "3");

                try {
                    String clearXml = getCryptoService().decrypt(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getChildrenParser().parseAddedDevice(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getChildrenParser().parseAddedDevice(clearXml);
                        }
                    }
                } catch (Exception throwable) {
                    result = throwable.getMessage();
                }
            } catch (Exception throwable1) {
                result = throwable1.getMessage();
            }

            return result;
        }

    }

    /**
     * Removes a device identified by its wyroznik value (deviceMark), with no child id in the
     * request.
     */
    private class RemoveDeviceTask extends RequestTask {

        private String password = "";
        private String token = "";
        private String deviceMark = "";

        private RemoveDeviceTask(String password, String token, String deviceMark,
                                 ScreenHost callback) {
            super(callback);
            this.password = password;
            this.token = token;
            this.deviceMark = deviceMark;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String runRequest(String... params) {
            String result = "";

            JSONObject paramsJson = new JSONObject();

            String[] splitKey = getCryptoService().generateKeys().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = App.component.getProfileStore().getActiveProfile().getId();

            try {

                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" +
                        App.component.getSessionStore().getSession().getSessionId() + "</s><pass>" + escapeXml(password) + "</pass>" +
                        "<idProfOp>" + idProfOp + "</idProfOp><opcja>usun_urzadzenie</opcja>" +
                        "<wyroznik>" + escapeXml(deviceMark) + "</wyroznik></params></req>";

                String encText = getCryptoService().encryptWithToken(token, encKey, encIv, xmlParams, App.component
                        .getSessionStore().getSession().getSecurityConfig().getServerKey());

                String encToken = "";
                try {
                    encToken = RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession().getSecurityConfig()
                            .getDeviceToken(), App.component.getSessionStore().getSession().getSecurityConfig()
                            .getPublicKey());
                } catch (Exception throwable1) {
                    throwable1.printStackTrace();
                }

                if (encToken.trim().equalsIgnoreCase(""))
                    return "";

                paramsJson.put("arg1", getServiceAddress() + "#20000");
                paramsJson.put("arg2", App.component.getSessionStore().getSession().getSecurityConfig().getDeviceId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getServiceUrl(), "3");

                try {
                    String clearXml = getCryptoService().decrypt(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseResult(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getResponseParser().parseResult(clearXml);
                        }
                    }
                } catch (Exception throwable) {
                    result = throwable.getMessage();
                }
            } catch (Exception throwable1) {
                result = throwable1.getMessage();
            }

            return result;
        }

    }

    /**
     * Switches BLIK on or off for one child, depending on status.
     */
    private class BlikToggleTask extends RequestTask {

        private String password = "";
        private String token = "";
        private boolean status = false;
        private String childId = "";

        private BlikToggleTask(String password, String token, boolean status, String childId,
                               ScreenHost callback) {
            super(callback);
            this.password = password;
            this.token = token;
            this.status = status;
            this.childId = childId;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String runRequest(String... params) {
            String result = "";

            JSONObject paramsJson = new JSONObject();

            String[] splitKey = getCryptoService().generateKeys().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = App.component.getProfileStore().getActiveProfile().getId();

            try {

                String xmlParams = "";

                // Enabling sends the password and encrypts with the token. Disabling sends no
                // password and uses encrypt() without the token. Both paths then fill the same
                // four JSON fields, so the sending code below is shared.
                if (status) {
                    xmlParams = "<req><proc>jrDzieci</proc><params><s>" + App.component.getSessionStore().getSession().getSessionId()
                            + "</s><pass>" + escapeXml(password) + "</pass>" +
                            "<idProfOp>" + idProfOp + "</idProfOp><opcja>blik_wlacz</opcja><dzieckoId>" +
                            escapeXml(childId) + "</dzieckoId></params></req>";

                    String encText = getCryptoService().encryptWithToken(token, encKey, encIv, xmlParams, App.component
                            .getSessionStore().getSession().getSecurityConfig().getServerKey());

                    String encToken = "";
                    try {
                        encToken = RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession().getSecurityConfig()
                                .getDeviceToken(), App.component.getSessionStore().getSession().getSecurityConfig()
                                .getPublicKey());
                    } catch (Exception throwable1) {
                        throwable1.printStackTrace();
                    }

                    if (encToken.trim().equalsIgnoreCase(""))
                        return "";

                    paramsJson.put("arg1", getServiceAddress() + "#20000");
                    paramsJson.put("arg2", App.component.getSessionStore().getSession().getSecurityConfig().getDeviceId());
                    paramsJson.put("arg3", encToken);
                    paramsJson.put("arg4", encText);
                } else {
                    xmlParams = "<req><proc>jrDzieci</proc><params><s>" + App.component.getSessionStore().getSession().getSessionId()
                            + "</s><idProfOp>" +
                            idProfOp + "</idProfOp><opcja>blik_wylacz</opcja><dzieckoId>" + escapeXml(childId) +
                            "</dzieckoId></params></req>";

                    String encText = getCryptoService().encrypt(encKey, encIv, xmlParams, App.component.getSessionStore()
                            .getSession().getSecurityConfig().getServerKey());

                    String encToken = "";
                    try {
                        encToken = RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession().getSecurityConfig()
                                .getDeviceToken(), App.component.getSessionStore().getSession().getSecurityConfig()
                                .getPublicKey());
                    } catch (Exception throwable1) {
                        throwable1.printStackTrace();
                    }

                    if (encToken.trim().equalsIgnoreCase(""))
                        return "";

                    paramsJson.put("arg1", getServiceAddress() + "#20000");
                    paramsJson.put("arg2", App.component.getSessionStore().getSession().getSecurityConfig().getDeviceId());
                    paramsJson.put("arg3", encToken);
                    paramsJson.put("arg4", encText);
                }

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getServiceUrl(), "3");

                try {
                    String clearXml = getCryptoService().decrypt(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseResult(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getResponseParser().parseResult(clearXml);
                        }
                    }
                } catch (Exception throwable) {
                    result = throwable.getMessage();
                }
            } catch (Exception throwable1) {
                result = throwable1.getMessage();
            }

            return result;
        }

    }

    /**
     * The child list needs no password or token. The request carries empty dzieckoId and nazwa
     * elements and is encrypted without a token.
     */
    private class ListChildrenTask extends RequestTask {

        private ListChildrenTask(ScreenHost callback) {
            super(callback);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String runRequest(String... params) {
            String result = "";

            JSONObject paramsJson = new JSONObject();

            String[] splitKey = getCryptoService().generateKeys().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = getActiveProfile().getId();

            try {

                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" + App.component.getSessionStore()
                        .getSession().getSessionId()
                        + "</s><idProfOp>" + idProfOp + "</idProfOp><opcja>lista_dzieci</opcja>" +
                        "<dzieckoId></dzieckoId><nazwa></nazwa></params></req>";

                String encText = getCryptoService().encrypt(encKey, encIv, xmlParams, App.component.getSessionStore()
                        .getSession().getSecurityConfig().getServerKey());

                String encToken = RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession()
                        .getSecurityConfig().getDeviceToken(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getPublicKey());

                paramsJson.put("arg1", getServiceAddress() + "#25000");
                paramsJson.put("arg2", App.component.getSessionStore().getSession().getSecurityConfig().getDeviceId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getServiceUrl(), "3");

                try {
                    String clearXml = getCryptoService().decrypt(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        // Both the raw reply on "error" and the decrypted text are handed to
                        // parseChildren.
                        result = getChildrenParser().parseChildren(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getChildrenParser().parseChildren(clearXml);
                        }
                    }
                } catch (Exception throwable) {
                    result = throwable.getMessage();
                }
            } catch (Exception throwable1) {
                result = throwable1.getMessage();
            }

            return result;
        }

    }

    /**
     * Lists the devices of one child. As with the child list, the request is encrypted without a
     * token and carries an empty nazwa element.
     */
    private class ListDevicesTask extends RequestTask {

        private String childId = "";

        private ListDevicesTask(String childId, ScreenHost callback) {
            super(callback);
            this.childId = childId;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String runRequest(String... params) {
            String result = "";

            JSONObject paramsJson = new JSONObject();

            String[] splitKey = getCryptoService().generateKeys().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = getActiveProfile().getId();

            try {

                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" + App.component.getSessionStore()
                        .getSession().getSessionId()
                        + "</s><idProfOp>" + idProfOp + "</idProfOp><opcja>lista_urzadzen</opcja>" +
                        "<dzieckoId>" + escapeXml(childId) + "</dzieckoId><nazwa></nazwa></params></req>";

                String encText = getCryptoService().encrypt(encKey, encIv, xmlParams, App.component.getSessionStore()
                        .getSession().getSecurityConfig().getServerKey());

                String encToken = RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession()
                        .getSecurityConfig().getDeviceToken(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getPublicKey());

                paramsJson.put("arg1", getServiceAddress() + "#20000");
                paramsJson.put("arg2", App.component.getSessionStore().getSession().getSecurityConfig().getDeviceId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.getSessionStore().getSession()
                        .getSecurityConfig().getServiceUrl(), "3");

                try {
                    String clearXml = getCryptoService().decrypt(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        // Both the raw reply on "error" and the decrypted text are handed to
                        // parseDevices.
                        result = getChildrenParser().parseDevices(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getChildrenParser().parseDevices(clearXml);
                        }
                    }
                } catch (Exception throwable) {
                    result = throwable.getMessage();
                }
            } catch (Exception throwable1) {
                result = throwable1.getMessage();
            }

            return result;
        }

    }

}
