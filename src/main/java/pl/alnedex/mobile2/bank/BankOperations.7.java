package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.RsaEncryptor;

/**
 * 	Bank requests are built, encrypted and sent here in the background.
 */
public class BankOperations extends BaseDialogFragment {

    // ---------------------------------------------------------------------------------------------

    class RequestTask extends AsyncTask<String, String, String> {

        final ScreenHost callback;

        private RequestTask(final ScreenHost callback) {
            this.callback = callback;
        }

        /**
         * Runs off the UI thread. Subclasses do their work by overriding run, so nothing reached
         * from here may touch views.
         */
        @Override
        protected String doInBackground(String... params) {
            return run(params);
        }

        /**
         * Runs on the UI thread with whatever run returned. That may be null, an empty string,
         * parsed data or an exception message.
         */
        @Override
        protected void onPostExecute(String data) {
            handle(data);
        }

        /**
         * Default for a task that does not override it. The host then gets null through setData.
         */
        protected String run(String... params) {
            return null;
        }

        /**
         * Old views are cleared before the new data is set. A failure while clearing is swallowed,
         * so setData and clearResponse still run.
         */
        protected void handle(String data) {
            super.onPostExecute(data);
            try {
                clearViews(callback.getContainer());
            } catch (Exception ignored) {

            }
            callback.setData(data);
            clearResponse();
        }

        /**
         * Runs on the UI thread before doInBackground. Hosts that are a LogActivity or
         * SplashActivity skip sendNetworkOperation. The view is refreshed only while the host is
         * active, and a failure there does not stop callback.refresh().
         */
        @Override
        protected void onPreExecute() {
            if (!(callback.getHostActivity() instanceof LogActivity) && !(callback.getHostActivity() instanceof SplashActivity)) {
                sendNetworkOperation();
            }
            try {
                if (callback.isActive()) {
                    refreshView(callback.getContainer());
                }
            } catch (Exception ignored) {
            }
            callback.refresh();
            super.onPreExecute();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private class AddTemplateTask extends RequestTask {
        /**
         * Sends the fields of one Item through the dodajZdefiniowany procedure. The message goes
         * in the pass tag, and amount is used only in encryption.
         */
        private Item newTemplate = null;
        private String amount = "";
        private String message = "";

        private AddTemplateTask(final Item template,
                                final String mAmount, final String message, ScreenHost callback) {
            super(callback);
            this.newTemplate = template;
            this.amount = mAmount;
            this.message = message;
        }

        @Override
        protected String run(String... params) {
            JSONObject object = new JSONObject();
            // getKeyAndIv must return the Base64 key and IV joined by "#", key first and IV
            // second. The same pair encrypts this request and later decrypts its reply, so it must
            // not be regenerated in between.
            String[] s = getCryptoHelper().getKeyAndIv().split("#");
            String key = s[0];
            String IV = s[1];
            String result = null;

            String idProfOP = getProfile().getProfileId();

            try {

                // Each Item getter fills one fixed tag, and tytul2 to tytul4 are always sent
                // empty. Every getter value goes through escapeXml, so a null getter sends the
                // text "null" rather than an empty tag.
                String reqSubXml = "<proc>dodajZdefiniowany</proc>"
                        +"<params>"
                        +"<s>"+App.component.getSessionManager().getSession().getSessionId()+"</s>"
                        +"<idProfOp>"+idProfOP+"</idProfOp>"
                        +"<nrRach>"+escapeXml(newTemplate.getType())+"</nrRach>"
                        +"<typ>"+escapeXml(newTemplate.getExtra())+"</typ>"
                        +"<nazwa>"+escapeXml(newTemplate.getTitle())+"</nazwa>"
                        +"<nazwaOdbiorcy1>"+escapeXml(newTemplate.getLabel())+"</nazwaOdbiorcy1>"
                        +"<nazwaOdbiorcy2>"+escapeXml(newTemplate.getUrl())+"</nazwaOdbiorcy2>"
                        +"<nazwaOdbiorcy3>"+escapeXml(newTemplate.getImageUrl())+"</nazwaOdbiorcy3>"
                        +"<nazwaOdbiorcy4>"+escapeXml(newTemplate.getCategory())+"</nazwaOdbiorcy4>"
                        +"<tytul1>"+escapeXml(newTemplate.getDate())+"</tytul1>"
                        +"<tytul2></tytul2>"
                        +"<tytul3></tytul3>"
                        +"<tytul4></tytul4>"
                        +"<rachunekOdbiorcy>"+escapeXml(newTemplate.getCode())+"</rachunekOdbiorcy>"
                        +"<pass>"+escapeXml(message)+"</pass>"
                        +"</params>";

                String reqXml = "<req>" + reqSubXml + "</req>";

                // amount is not part of the XML. It is the first argument of encryptWithToken.
                String encryptedData = getCryptoHelper().encryptWithToken(amount, key, IV, reqXml,
                        App.component.getSessionManager().getSession().getConnectionConfig().getEncryptionMode());

                // arg1 and arg2 identify the client and the device. arg3 carries the symmetric key
                // RSA-encrypted with the server's public key. arg4 holds the encrypted request.
                object.put("arg1", getClientId());
                object.put("arg2", App.component.getSessionManager().getSession().getConnectionConfig().getDeviceId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.getSessionManager().getSession().getConnectionConfig().getSymmetricKey(),
                    App.component.getSessionManager().getSession().getConnectionConfig().getPublicKey()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getServerUrl(), "3");

                try {

                    // The reply is decrypted with the key and IV made for this request, after
                    // Base64 decoding with flag 0 (DEFAULT). A reply made under any other pair
                    // cannot be read here.
                    String resXml = getCryptoHelper().decryptResponse(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    // "error" means the reply held no decrypted data, so the raw response is
                    // parsed for the error message. An empty reply, "300" or "400" gives an empty
                    // result. Anything else is parsed as the decrypted XML.
                    if (resXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseOperationResult(response); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getResponseParser().parseOperationResult(resXml); // parse ok, retrieve data

                } catch (Exception ex) {
                    // getMessage() may be null, so the host can get null as well as parsed data,
                    // an empty string or an error text. A null resXml also ends here through the
                    // NullPointerException from equalsIgnoreCase.
                    result = ex.getMessage();
                }

            } catch (Exception ex) {
                result = ex.getMessage();
            }

            return result;
        }
    }

    /**
     * Adds one contractor through the dodajKontrahenta procedure, with the password in the pass
     * tag and token used in encryption.
     */
    private class AddContractorTask extends RequestTask {
        private Contractor2 contractorData = null;
        private String token = "";
        private String password = "";

        private AddContractorTask(
                Contractor2 kontrahent,
                final String token,
                final String password,
                ScreenHost callback) {
            super(callback);
            this.contractorData = kontrahent;
            this.token = token;
            this.password = password;
        }

        @Override
        protected String run(String... params) {
            JSONObject object = new JSONObject();
            String[] s = getCryptoHelper().getKeyAndIv().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getProfile().getProfileId();

            int groupId = contractorData.getGroupId();
            // result starts as "", so an empty reply, "300" or "400" leaves it empty without a
            // branch of its own.
            String result = "";
            // -1 means the contractor has no group
            String groupIdText = groupId != -1 ? String.valueOf(contractorData.getGroupId()) : "";
            try {

                // The account number is normalised, for example " PL 12 3456 " becomes "PL123456".
                // trim drops outer whitespace of any kind, while replaceAll removes only plain
                // spaces inside. A null account number throws here and comes back as the exception
                // message.
                String reqSubXml = "<proc>dodajKontrahenta</proc>"
                        +"<params>"
                        +"<s>"+App.component.getSessionManager().getSession().getSessionId()+"</s>"
                        +"<idProfOp>"+idProfOP+"</idProfOp>"
                        +"<opis>"+escapeXml(contractorData.getDescription())+"</opis>"
                        +"<grupaId>"+groupIdText+"</grupaId>"
                        +"<grupa>"+escapeXml(contractorData.getGroupName())+"</grupa>"
                        +"<nazwa1>"+escapeXml(contractorData.getName1())+"</nazwa1>"
                        +"<nazwa2>"+escapeXml(contractorData.getName2())+"</nazwa2>"
                        +"<nazwa3>"+escapeXml(contractorData.getName3())+"</nazwa3>"
                        +"<nazwa4>"+escapeXml(contractorData.getValue())+"</nazwa4>"
                        +"<rachunek>"+escapeXml(contractorData.getAccountNumber().trim().replaceAll(" ", ""))+"</rachunek>"
                        +"<pass>"+escapeXml(password)+"</pass>"
                        +"</params>";

                String reqXml = "<req>" + reqSubXml + "</req>";

                String encryptedData = getCryptoHelper().encryptWithToken(token, key, IV, reqXml,
                        App.component.getSessionManager().getSession().getConnectionConfig().getEncryptionMode());

                object.put("arg1", getClientId());
                object.put("arg2", App.component.getSessionManager().getSession().getConnectionConfig().getDeviceId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.getSessionManager().getSession().getConnectionConfig().getSymmetricKey(),
                    App.component.getSessionManager().getSession().getConnectionConfig().getPublicKey()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getServerUrl(), "3");

                try {

                    String resXml = getCryptoHelper().decryptResponse(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    // Same decision as in the other tasks, except that the empty, "300" and "400"
                    // cases fall through to the initial "".
                    if (resXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseOperationResult(response); // parse error message
                    } else if (!TextUtils.isEmpty(resXml) &&
                            !resXml.equalsIgnoreCase("300") && !resXml.equalsIgnoreCase("400")) {
                        result = getResponseParser().parseOperationResult(resXml); // parse ok, retrieve data
                    }

                } catch (Exception ex) {
                    result = ex.getMessage();
                }

            } catch (Exception ex) {
                result = ex.getMessage();
            }

            return result;
        }

        }

    /**
     * Fetches contractors and parses them. params must hold at least three values: group id, start
     * position and search text. params[0] is also given to the parser.
     */
    private class FetchContractorsTask extends RequestTask {

        private FetchContractorsTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String run(String... params) {
            JSONObject object = new JSONObject();
            String[] s = getCryptoHelper().getKeyAndIv().split("#");
            String key = s[0];
            String IV = s[1];
            String result = null;

            String idProfOP = getProfile().getProfileId();
            // The request is built and encrypted before the try. A failure here therefore
            // propagates out of run instead of becoming a message result.
            String reqSubXml = "<proc>pobierzKontrahentow</proc><params>"
            + "<s>" + App.component.getSessionManager().getSession().getSessionId() + "</s>"
            + "<idProfOp>" + idProfOP + "</idProfOp>"
            + "<grupaId>" + escapeXml(params[0]) + "</grupaId>" + "<pozycjaOd>" + escapeXml(params[1]) + "</pozycjaOd>"
            + "<tekst>" + escapeXml(params[2]) + "</tekst>" +
            "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            // Uses plain encrypt with no token, unlike the add and close tasks.
            String encryptedData = getCryptoHelper().encrypt(key, IV, reqXml,
                    App.component.getSessionManager().getSession().getConnectionConfig().getEncryptionMode());

            try {
                object.put("arg1", getClientId());
                object.put("arg2", App.component.getSessionManager().getSession().getConnectionConfig().getDeviceId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.getSessionManager().getSession().getConnectionConfig().getSymmetricKey(),
                    App.component.getSessionManager().getSession().getConnectionConfig().getPublicKey()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getServerUrl(), "3");

                try {

                    String resXml = getCryptoHelper().decryptResponse(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseContractors(response, params[0]); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getResponseParser().parseContractors(resXml, params[0]); // parse ok, retrieve data

                } catch (Exception ex) {
                    // Only this task prints the stack trace before returning the message.
                    ex.printStackTrace();
                    result = ex.getMessage();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                result = ex.getMessage();
            }

            return result;
        }
    }

    /**
     * Sends the same request as FetchContractorsTask but does no parsing. It returns the decrypted
     * XML as is, the raw response when the reply is "error", or "" for an empty reply, "300" or
     * "400".
     */
    private class FetchContractorsRawTask extends RequestTask {

        private FetchContractorsRawTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String run(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getCryptoHelper().getKeyAndIv().split("#");
            String key = s[0];
            String IV = s[1];
            String idProfOP = getProfile().getProfileId();

            // params must hold at least three values: group id, start position and search text.
            String reqSubXml = "<proc>pobierzKontrahentow</proc><params>"
                    + "<s>" + App.component.getSessionManager().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + idProfOP + "</idProfOp>"
                    + "<grupaId>" + escapeXml(params[0]) + "</grupaId>" + "<pozycjaOd>" + escapeXml(params[1]) + "</pozycjaOd>"
                    + "<tekst>" + escapeXml(params[2]) + "</tekst>" +
                    "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getCryptoHelper().encrypt(key, IV, reqXml,
                    App.component.getSessionManager().getSession().getConnectionConfig().getEncryptionMode());

            try {
                object.put("arg1", getClientId());
                object.put("arg2", App.component.getSessionManager().getSession().getConnectionConfig().getDeviceId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                        App.component.getSessionManager().getSession().getConnectionConfig().getSymmetricKey(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getPublicKey()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getServerUrl(), "3");

                try {

                    String resXml = getCryptoHelper().decryptResponse(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = response;
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = resXml;

                } catch (Exception ex) {
                    result = ex.getMessage();
                }

            } catch (Exception ex) {
                result = ex.getMessage();
            }

            return result;
        }
    }

    /**
     * Fetches contractor groups without parsing, returning the decrypted XML or the raw response
     * on "error". params[0] is the start position, and krajowa is sent escaped as given.
     */
    private class FetchContractorGroupsRawTask extends RequestTask {
        private String krajowa = "";

        private FetchContractorGroupsRawTask(final String krajowa, ScreenHost callback) {
            super(callback);
            this.krajowa = krajowa;
        }

        @Override
        protected String run(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getCryptoHelper().getKeyAndIv().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getProfile().getProfileId();
            String reqSubXml = "<proc>pobierzGrupyKontrahentow</proc><params>"
            + "<s>" + App.component.getSessionManager().getSession().getSessionId() + "</s>" + "<idProfOp>" + idProfOP + "</idProfOp>"
            + "<pozycjaOd>" + escapeXml(params[0]) + "</pozycjaOd>" + "<krajowa>" + escapeXml(krajowa) + "</krajowa>" + "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getCryptoHelper().encrypt(key, IV, reqXml,
                    App.component.getSessionManager().getSession().getConnectionConfig().getEncryptionMode());

            try {
                object.put("arg1", getClientId());
                object.put("arg2", App.component.getSessionManager().getSession().getConnectionConfig().getDeviceId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.getSessionManager().getSession().getConnectionConfig().getSymmetricKey(),
                    App.component.getSessionManager().getSession().getConnectionConfig().getPublicKey()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getServerUrl(), "3");

                try {

                    String resXml = getCryptoHelper().decryptResponse(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = response;
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = resXml;

                } catch (Exception ex) {
                    result = ex.getMessage();
                }

            } catch (Exception ex) {
                result = ex.getMessage();
            }

            return result;
        }
    }

    /**
     * Fetches contractor groups as FetchContractorGroupsRawTask does, but passes the reply through
     * parseContractorGroups. params[0] is the start position.
     */
    private class FetchContractorGroupsTask extends RequestTask {
        private String krajowa = "";

        private FetchContractorGroupsTask(final String krajowa, ScreenHost callback) {
            super(callback);
            this.krajowa = krajowa;
        }

        @Override
        protected String run(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getCryptoHelper().getKeyAndIv().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getProfile().getProfileId();
            String reqSubXml = "<proc>pobierzGrupyKontrahentow</proc><params>" +
                    "<s>" + App.component.getSessionManager().getSession().getSessionId() + "</s>" + "<idProfOp>" + idProfOP + "</idProfOp>" +
                    "<pozycjaOd>" + escapeXml(params[0]) + "</pozycjaOd>" + "<krajowa>" + escapeXml(krajowa) + "</krajowa>" + "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getCryptoHelper().encrypt(key, IV, reqXml,
                    App.component.getSessionManager().getSession().getConnectionConfig().getEncryptionMode());

            try {
                object.put("arg1", getClientId());
                object.put("arg2", App.component.getSessionManager().getSession().getConnectionConfig().getDeviceId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.getSessionManager().getSession().getConnectionConfig().getSymmetricKey(),
                    App.component.getSessionManager().getSession().getConnectionConfig().getPublicKey()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getServerUrl(), "3");

                try {

                    String resXml = getCryptoHelper().decryptResponse(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseContractorGroups(response); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getResponseParser().parseContractorGroups(resXml); // parse ok, retrieve data

                } catch (Exception ex) {
                    result = ex.getMessage();
                }

            } catch (Exception ex) {
                result = ex.getMessage();
            }

            return result;
        }
    }

    /**
     * Fetches accounts through pobierzRachunkiUS. params must hold at least two values: params[0]
     * fills symbol and params[1] fills miasto.
     */
    private class FetchTaxAccountsTask extends RequestTask {

        private FetchTaxAccountsTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String run(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getCryptoHelper().getKeyAndIv().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getProfile().getProfileId();
            String reqSubXml = "<proc>pobierzRachunkiUS</proc><params>"
            + "<s>" + App.component.getSessionManager().getSession().getSessionId() + "</s>" + "<idProfOp>" + idProfOP + "</idProfOp>"
            + "<symbol>" + escapeXml(params[0]) + "</symbol>" + "<miasto>" + escapeXml(params[1]) + "</miasto>" + "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getCryptoHelper().encrypt(key, IV, reqXml,
                    App.component.getSessionManager().getSession().getConnectionConfig().getEncryptionMode());

            try {
                object.put("arg1", getClientId());
                object.put("arg2", App.component.getSessionManager().getSession().getConnectionConfig().getDeviceId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.getSessionManager().getSession().getConnectionConfig().getSymmetricKey(),
                    App.component.getSessionManager().getSession().getConnectionConfig().getPublicKey()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getServerUrl(), "3");

                try {

                    String resXml = getCryptoHelper().decryptResponse(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseTaxAccounts(response); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getResponseParser().parseTaxAccounts(resXml); // parse ok, retrieve data

                } catch (Exception ex) {
                    result = ex.getMessage();
                }

            } catch (Exception ex) {
                result = ex.getMessage();
            }

            return result;
        }
    }

    /**
     * Takes no params. The request carries only the session and the profile id.
     */
    private class FetchFormSymbolsTask extends RequestTask {

        private FetchFormSymbolsTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String run(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getCryptoHelper().getKeyAndIv().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getProfile().getProfileId();
            String reqSubXml = "<proc>pobierzSymbFormularzy</proc><params>"
            + "<s>" + App.component.getSessionManager().getSession().getSessionId() + "</s>" + "<idProfOp>" + idProfOP + "</idProfOp>"
            + "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getCryptoHelper().encrypt(key, IV, reqXml,
                    App.component.getSessionManager().getSession().getConnectionConfig().getEncryptionMode());

            try {
                object.put("arg1", getClientId());
                object.put("arg2", App.component.getSessionManager().getSession().getConnectionConfig().getDeviceId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.getSessionManager().getSession().getConnectionConfig().getSymmetricKey(),
                    App.component.getSessionManager().getSession().getConnectionConfig().getPublicKey()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getServerUrl(), "3");

                try {

                    String resXml = getCryptoHelper().decryptResponse(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseFormSymbols(response); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getResponseParser().parseFormSymbols(resXml); // parse ok, retrieve data

                } catch (Exception ex) {
                    result = ex.getMessage();
                }

            } catch (Exception ex) {
                result = ex.getMessage();
            }

            return result;
        }
    }

    /**
     * Fetches through pobierzZlecenieAutoryzacjiAkt. type is escaped and sent in the typ tag.
     */
    private class FetchAuthorizationOrderTask extends RequestTask {
        private String type;

        private FetchAuthorizationOrderTask(final String type, ScreenHost callback) {
            super(callback);
            this.type = type;
        }

        @Override
        protected String run(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getCryptoHelper().getKeyAndIv().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getProfile().getProfileId();
            String reqSubXml = "<proc>pobierzZlecenieAutoryzacjiAkt</proc>"
                    +"<params>"
                    +"<s>"+App.component.getSessionManager().getSession().getSessionId()+"</s>"
                    +"<idProfOp>"+idProfOP+"</idProfOp>"
                    +"<typ>"+escapeXml(type)+"</typ>"
                    +"</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getCryptoHelper().encrypt(key, IV, reqXml,
                    App.component.getSessionManager().getSession().getConnectionConfig().getEncryptionMode());

            try {
                object.put("arg1", getClientId());
                object.put("arg2", App.component.getSessionManager().getSession().getConnectionConfig().getDeviceId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.getSessionManager().getSession().getConnectionConfig().getSymmetricKey(),
                    App.component.getSessionManager().getSession().getConnectionConfig().getPublicKey()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.getContext());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getServerUrl(), "3");

                try {

                    String resXml = getCryptoHelper().decryptResponse(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseAuthorizationOrder(response); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getResponseParser().parseAuthorizationOrder(resXml); // parse ok, retrieve data

                } catch (Exception ex) {
                    result = ex.getMessage();
                }

            } catch (Exception ex) {
                result = ex.getMessage();
            }

            return result;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private class CloseDepositTask extends RequestTask {
        /**
         * Closes a deposit through zamknijLokate. rachunekLokaty goes into nrRachLokaty,
         * rachunekDocelowy into nrRach and message into pass. params[0] must be the token for
         * encryptWithToken.
         */
        private String rachunekLokaty = "";
        private String rachunekDocelowy = "";
        private String message = "";

        private CloseDepositTask(final String rachunekLokaty, final String rachunekDocelowy,
                                final String message, ScreenHost callback) {
            super(callback);
            this.rachunekLokaty = rachunekLokaty;
            this.rachunekDocelowy = rachunekDocelowy;
            this.message = message;
        }

        @Override
        protected String run(String... params) {
            JSONObject object = new JSONObject();
            String[] s = getCryptoHelper().getKeyAndIv().split("#");
            String key = s[0];
            String IV = s[1];
            String result;

            String idProfOP = getProfile().getProfileId();

            try {

                String reqSubXml = "<proc>zamknijLokate</proc><params>" + "<s>"
                        + App.component.getSessionManager().getSession().getSessionId() + "</s>" + "<idProfOp>"
                        + idProfOP + "</idProfOp>"
                        + "<nrRachLokaty>" + escapeXml(rachunekLokaty) + "</nrRachLokaty>"
                        + "<nrRach>" + escapeXml(rachunekDocelowy) + "</nrRach>"
                        + "<pass>" + escapeXml(message) + "</pass>"
                        +"</params>";

                String reqXml = "<req>" + reqSubXml + "</req>";

                // encrypt request's data
                String encryptedData = getCryptoHelper().encryptWithToken(params[0], key, IV, reqXml,
                        App.component.getSessionManager().getSession().getConnectionConfig().getEncryptionMode());

                // put rest of data, init request params
                object.put("arg1", getClientId());
                object.put("arg2", App.component.getSessionManager().getSession().getConnectionConfig().getDeviceId());
                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.getSessionManager().getSession().getConnectionConfig().getSymmetricKey(),
                    App.component.getSessionManager().getSession().getConnectionConfig().getPublicKey()));
                object.put("arg4", encryptedData);

                // send request, get response
                ApiClient apiClient = new ApiClient(App.component.getContext());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.getSessionManager().getSession().getConnectionConfig().getServerUrl(), "3");

                // decrypt response
                try {

                    // Uses decrypt rather than decryptResponse, so neither this fragment nor the
                    // callback is passed to the decryption step.
                    String resXml = getCryptoHelper().decrypt(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseOperationResult(response);
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getResponseParser().parseOperationResult(resXml); // parse ok, retrieve data

                } catch (Exception ex) {
                    result = ex.getMessage();
                }

            } catch (Exception ex) {
                result = ex.getMessage();
            }

            return result;
        }

    }

    // ---------------------------------------------------------------------------------------------

    private static String escapeXml(Object value) {
        // String.valueOf turns null into "null". htmlEncode then escapes less-than, greater-than,
        // ampersand, double quote and apostrophe, so a value cannot open or close a tag of the
        // request.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

}
