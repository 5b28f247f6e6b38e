package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONObject;

import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.RsaEncryptor;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

/**
 * These are the background tasks for bank server requests. Each builds an XML request, encrypts
 * it, posts it to the session endpoint and parses the decrypted reply.
 */
@SuppressWarnings("unchecked")
public class BankOperations extends BaseDialogFragment {

    /********************************************************************************************
     * Logout
     */
    private class LogoutTask extends RequestTask {
        private final boolean callApi;

        /**
         * callTheService only decides whether the reply is read. The request itself goes out
         * whenever a session id is present.
         */
        private LogoutTask(boolean callTheService, ScreenHost callback) {
            super(callback);
            this.callApi = callTheService;
        }

        /**
         * The result is "OK" when no request or no reply reading is needed, or the exception
         * message when sending fails. Otherwise it is the parsed status, or an empty string.
         */
        @Override
        protected String doInBackground(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            String token = App.appComponent.getCryptoHelper()
                                                                               .getKeys();
            // getKeys must return at least two parts joined by '#'. With fewer, tabToken[1] throws
            // before the try block, and the exception leaves doInBackground uncaught.
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];
            String s = App.appComponent.getSessionRepository().getSession().getSessionId().trim();
            // An empty or blank session id returns "OK" without building or sending any request.
            if (s.equalsIgnoreCase("")) {
                return "OK";
            }
            // The session id goes into the XML untrimmed, exactly as the session holds it.
            token = "<req><proc>wyloguj</proc><params><s>" + App.appComponent.getSessionRepository().getSession()
                    .getSessionId()
                    + "</s></params></req>";
            // The XML is encrypted with both key parts, first then second, and the device cipher
            // key before it becomes arg4.
            token = App.appComponent.getCryptoHelper().encryptRequest(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.appComponent.getSessionRepository().getSession().getDeviceConfig().getCipherKey());
            try {
                // The request envelope is the same in every task: app version, device id,
                // RSA-encrypted device data, and the encrypted XML request, in arg1 to arg4.
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.appComponent.getSessionRepository().getSession().getDeviceConfig().getDeviceId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.appComponent.getSessionRepository()
                        .getSession().getDeviceConfig().getRsaData(), App.appComponent.getSessionRepository().getSession().getDeviceConfig().getRsaKey()));
                jsonObject.put("arg4", token);

                String encrypted = new ApiClient(App.appComponent.getContext()).sendRequest(jsonObject
                        .toString(),
                        App.appComponent.getSessionRepository().getSession().getDeviceConfig().getEndpoint(),
                        "3");

                // the request is sent either way, its answer is only read when callApi is set
                if (!callApi) {
                    // The result is "OK" whatever the server answered, since the reply is never
                    // decrypted on this path.
                    return "OK";
                }

                try {
                    // The two key parts go in swapped order here: the second part comes first.
                    // encryptRequest takes them first-then-second, so keep both calls in step if
                    // the key format changes.
                    response = App.appComponent.getCryptoHelper().decryptResponse(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted, BankOperations.this, callback);            //decrypt response
                    // A decrypted value of "error" makes the raw reply get parsed instead. An
                    // empty, "300" or "400" value yields an empty result without parsing.
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = App.appComponent.getResponseParser().parseStatusResponse(encrypted);
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                || response.equalsIgnoreCase("400")) ? "" : App.appComponent.getResponseParser()
                                .parseStatusResponse(response);
                    }
                } catch (Exception e) {
                }
            }
            catch (Exception e) {
                // Failures while building or sending return the exception message. Failures while
                // decrypting or parsing are caught by the inner catch and leave apiResponse empty.
                return e.getMessage();
            }

            return apiResponse;
        }
    }

    /********************************************************************************************
     * Unlink device
     */
    private class UnlinkDeviceTask extends RequestTask {

        private UnlinkDeviceTask(ScreenHost callback) {
            super(callback);
        }

        /**
         * The reply is always read. The result is the parsed status, an empty string for empty,
         * "300" or "400" replies or a caught decrypt failure, or the exception message.
         */
        @Override
        protected String doInBackground(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            String token = App.appComponent.getCryptoHelper()
                                                                               .getKeys();
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];

            token = "<req><proc>odlaczUrzadzenie</proc><params><s>"
                    + App.appComponent.getSessionRepository().getSession().getSessionId()
                    + "</s></params></req>";
            token = App.appComponent.getCryptoHelper().encryptRequest(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.appComponent.getSessionRepository().getSession().getDeviceConfig().getCipherKey());
            try {
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.appComponent.getSessionRepository().getSession().getDeviceConfig().getDeviceId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.appComponent.getSessionRepository()
                        .getSession().getDeviceConfig().getRsaData(), App.appComponent.getSessionRepository().getSession().getDeviceConfig().getRsaKey()));
                jsonObject.put("arg4", token);

                String encrypted = App.appComponent.getApiClient().sendRequest(jsonObject
                        .toString(),
                        App.appComponent.getSessionRepository().getSession().getDeviceConfig().getEndpoint(),
                        "3");
                try {
                    response = App.appComponent.getCryptoHelper().decryptResponse(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted, BankOperations.this, callback);            //decrypt response
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = App.appComponent.getResponseParser().parseStatusResponse(encrypted);
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                        || response.equalsIgnoreCase("400")) ? "" : App.appComponent
                                                                                                 .getResponseParser()
                                                                                                 .parseStatusResponse(response);
                    }
                } catch (Exception e) {

                }
            }
            catch (Exception e) {
                return e.getMessage();
            }

            return apiResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            // This override does not call the base onPostExecute. So clearResponse is not run
            // here, and an exception from clearViews is not caught.
            clearViews(callback.getContainer());
            // Success needs both the task result and the session status code to equal "OK",
            // compared without case.
            if(response.equalsIgnoreCase("OK") && App.appComponent.getSessionRepository().getSession().getStatus().getCode()
                    .equalsIgnoreCase("OK")) {
                callback.setData("OK");
            } else {
                callback.setData(null);
            }
            // The callback sees two setData calls; this one, with the raw task result, comes last.
            callback.setData(response);
        }
    }

    /*******************************************************************************************
     * Get accounts info
     */
    private class FetchBillsTask extends RequestTask {

        /**
         * This is captured on the UI thread in onPreExecute. parseAccountsInfo and onPostExecute
         * both work with the account selected when the task started, even if the selection changes
         * while the request runs.
         */
        private Customer customer;

        private FetchBillsTask(ScreenHost callback) {
            super(callback);
        }

        /**
         * parseAccountsInfo receives the account captured in onPreExecute along with the reply
         * text.
         */
        @Override
        protected String doInBackground(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            String token = App.appComponent.getCryptoHelper()
                                                                               .getKeys();
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];

            token = "<req><proc>pobierzRachunkiInfo</proc><params><idProfOp>"
                    + App.appComponent.getProfileRepository().getCurrentProfile().getId()
                    + "</idProfOp><s>" + App.appComponent.getSessionRepository().getSession().getSessionId() + "</s></params></req>";
            token = App.appComponent.getCryptoHelper().encryptRequest(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.appComponent.getSessionRepository().getSession().getDeviceConfig().getCipherKey());

            try {
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.appComponent.getSessionRepository().getSession().getDeviceConfig().getDeviceId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.appComponent.getSessionRepository()
                        .getSession().getDeviceConfig().getRsaData(), App.appComponent.getSessionRepository().getSession().getDeviceConfig().getRsaKey()));
                jsonObject.put("arg4", token);

                String encrypted = new ApiClient(App.appComponent.getContext()).sendRequest(jsonObject
                        .toString(),
                        App.appComponent.getSessionRepository().getSession().getDeviceConfig().getEndpoint(),
                        "3");

                try {
                    response = App.appComponent.getCryptoHelper().decryptResponse(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted, BankOperations.this, callback);            //decrypt response
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = App.appComponent.getResponseParser().parseAccountsInfo(encrypted, customer);
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                || response.equalsIgnoreCase("400")) ? "" : App.appComponent
                                .getResponseParser()
                                .parseAccountsInfo(response, customer);
                    }
                } catch (Exception e) {

                }
            }
            catch (Exception e) {
                return e.getMessage();
            }

            return apiResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            clearViews(callback.getContainer());
            if(response.equalsIgnoreCase("OK") && App.appComponent.getSessionRepository().getSession().getStatus().getCode()
                    .equalsIgnoreCase("OK")) {
                // mark the account chosen before the request, unmark all others
                for (Customer customer : App.appComponent.getSessionRepository().getSession()
                                                                                             .getAccounts()) {

                    // Tokens are compared without case. Every account whose token matches is
                    // blocked, and each match is pushed to the live data when it exists.
                    if (customer.getToken().equalsIgnoreCase(this.customer.getToken())) {
                        customer.setBlocked(true);
                        if(callback.getUserLiveData() != null) {
                            callback.getUserLiveData().update(customer);
                        }
                    } else {
                        customer.setBlocked(false);
                    }
                }
            } else {
                callback.setData(null);
            }
            // This runs on both branches, so after a failure the callback first gets null and then
            // the raw result.
            callback.setData(response);
        }

        @Override
        protected void onPreExecute() {
            // The base onPreExecute runs first, so its network notice and view refresh happen
            // before the account is captured.
            super.onPreExecute();
            this.customer = callback.getUser();
        }
    }

    /********************************************************************************************
     * Get start data
     */
    private class FetchStartDataTask extends RequestTask {

        private FetchStartDataTask(ScreenHost callback) {
            super(callback);
        }

        /**
         * The result is the parsed start data, an empty string for empty, "300" or "400" replies,
         * "failed", or an exception message.
         */
        @Override
        protected String doInBackground(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String token = App.appComponent.getCryptoHelper()
                                                                               .getKeys();
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];
            // This reads the stored customer list under key "0". A missing entry leaves itemList
            // null, which throws outside the try, so the exception leaves doInBackground.
            ItemList itemList = SecurePreferences.Companion.getInstance().getObject("0", ItemList.class);
            ArrayList<Customer> customers = itemList.getItems();
            SortHelper sortHelper = SortHelper.INSTANCE;
            // The account sent is whichever customer sortByCreationDate returns. This request
            // carries only that account number and no session id or profile id.
            Customer selectedCustomer = sortHelper.sortByCreationDate(customers);
            token = "<req><proc>pobierzDaneStart</proc><params><nrRach>"
                    + selectedCustomer.getAccountNumber() + "</nrRach></params></req>";
            token = App.appComponent.getCryptoHelper().encryptRequest(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.appComponent.getSessionRepository().getSession().getDeviceConfig().getCipherKey());

            try {
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.appComponent.getSessionRepository().getSession().getDeviceConfig().getDeviceId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.appComponent.getSessionRepository()
                        .getSession().getDeviceConfig().getRsaData(), App.appComponent.getSessionRepository().getSession().getDeviceConfig().getRsaKey()));
                jsonObject.put("arg4", token);

                String encrypted = new ApiClient(App.appComponent.getContext()).sendRequest(jsonObject
                        .toString(),
                        App.appComponent.getSessionRepository().getSession().getDeviceConfig().getEndpoint(),
                        "3");

                try {
                    // This uses decrypt rather than decryptResponse, so no fragment or callback is
                    // handed over while the reply is handled.
                    String response = App.appComponent.getCryptoHelper().decrypt(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted);
                    return response.equalsIgnoreCase("error")
                            ? App.appComponent.getResponseParser().parseStartData(encrypted)
                            : !TextUtils.isEmpty(response) && !response.equalsIgnoreCase("300")
                                    && !response.equalsIgnoreCase("400")
                            ? App.appComponent.getResponseParser().parseStartData(response) : "";
                } catch (Exception e) {
                    e.printStackTrace();
                    // Decrypt or parse failures give "failed". Failures while building or sending
                    // give the exception message.
                    return "failed";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }
    }

    /********************************************************************************************
     * Read messages
     */
    private class ReadMessagesTask extends RequestTask {

        private ReadMessagesTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String doInBackground(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            // This task and ReadSingleMessageTask take keys from getStorage() and parse with
            // getPreferences(), not from the app component.
            String token = getStorage().getKeys();
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];

            token = "<req><proc>odczytajWiadomosci</proc><params><idProfOp>"
                    + App.appComponent.getProfileRepository().getCurrentProfile().getId()
                    + "</idProfOp><s>" + App.appComponent.getSessionRepository().getSession().getSessionId() + "</s></params></req>";
            token = getStorage().encryptRequest(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.appComponent.getSessionRepository().getSession().getDeviceConfig().getCipherKey());

            try {
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.appComponent.getSessionRepository().getSession().getDeviceConfig().getDeviceId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.appComponent.getSessionRepository()
                        .getSession().getDeviceConfig().getRsaData(), App.appComponent.getSessionRepository().getSession().getDeviceConfig().getRsaKey()));
                jsonObject.put("arg4", token);

                String encrypted = new ApiClient(App.appComponent.getContext()).sendRequest(jsonObject
                        .toString(),
                        App.appComponent.getSessionRepository().getSession().getDeviceConfig().getEndpoint(),
                        "3");

                try {
                    response = getStorage().decryptResponse(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted, BankOperations.this, callback);            //decrypt response
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = getPreferences().parseStatusResponse(encrypted);
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                || response.equalsIgnoreCase("400")) ? "" : getPreferences().parseStatusResponse(response);
                    }
                } catch (Exception e) {
                    // Here a decrypt or parse failure returns the exception message, not an empty
                    // result as in logout, unlink and account fetching.
                    return e.getMessage();
                }
            }
            catch (Exception e) {
                return e.getMessage();
            }

            return apiResponse;
        }
    }

    /********************************************************************************************
     * Read single message
     */
    private class ReadSingleMessageTask extends RequestTask {

        private ReadSingleMessageTask(ScreenHost callback) {
            super(callback);
        }

        /**
         * The caller passes the message id as the first execute argument.
         */
        @Override
        protected String doInBackground(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            String token = getStorage().getKeys();
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];

            // The message id is taken from urls[0] and inserted as is. execute must be given at
            // least one argument, or this line throws.
            token = "<req><proc>odczytajWiadomosc</proc><params><idProfOp>"
                    + App.appComponent.getProfileRepository().getCurrentProfile().getId()
                    + "</idProfOp><idWiadomosci>" + urls[0]
                    + "</idWiadomosci><s>" + App.appComponent.getSessionRepository().getSession().getSessionId() + "</s></params></req>";
            token = getStorage().encryptRequest(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.appComponent.getSessionRepository().getSession().getDeviceConfig().getCipherKey());

            try {
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.appComponent.getSessionRepository().getSession().getDeviceConfig().getDeviceId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.appComponent.getSessionRepository()
                        .getSession().getDeviceConfig().getRsaData(), App.appComponent.getSessionRepository().getSession().getDeviceConfig().getRsaKey()));
                jsonObject.put("arg4", token);

                String encrypted = new ApiClient(App.appComponent.getContext()).sendRequest(jsonObject
                        .toString(),
                        App.appComponent.getSessionRepository().getSession().getDeviceConfig().getEndpoint(),
                        "3");

                try {
                    response = getStorage().decryptResponse(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted, BankOperations.this, callback);            //decrypt response
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = getPreferences().parseStatusResponse(encrypted);
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                || response.equalsIgnoreCase("400")) ? "" : getPreferences().parseStatusResponse(response);
                    }
                } catch (Exception e) {
                    return e.getMessage();
                }
            }
            catch (Exception e) {
                return e.getMessage();
            }

            return apiResponse;
        }
    }

    /********************************************************************************************
     * Get list of messages
     */
    private class FetchMessageListTask extends RequestTask {

        private FetchMessageListTask(ScreenHost callback) {
            super(callback);
        }

        /**
         * The result is the parsed message list, an empty string for empty, "300" or "400"
         * replies, or an exception message.
         */
        @Override
        protected String doInBackground(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            try {
                String token = App.appComponent.getCryptoHelper()
                                                                                   .getKeys();
                // The key split sits inside the try here, so a malformed key string ends up as the
                // returned exception message instead of escaping the task.
                String[] tabToken = token.split("#");
                String b64StrArg1Dec = tabToken[0];
                String b64StrArg2Dec = tabToken[1];

                // Here the session element comes before idProfOp, the reverse of the other message
                // requests.
                token = "<req><proc>pobierzWiadomosci</proc><params><s>" + App.appComponent.getSessionRepository().getSession().getSessionId() + "</s><idProfOp>"
                        + App.appComponent.getProfileRepository().getCurrentProfile().getId() + "</idProfOp></params></req>";
                token = getStorage().encryptRequest(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.appComponent.getSessionRepository().getSession().getDeviceConfig().getCipherKey());

                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.appComponent.getSessionRepository().getSession().getDeviceConfig().getDeviceId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.appComponent.getSessionRepository()
                        .getSession().getDeviceConfig().getRsaData(), App.appComponent.getSessionRepository().getSession().getDeviceConfig().getRsaKey()));
                jsonObject.put("arg4", token);
                String encrypted = new ApiClient(App.appComponent.getContext()).sendRequest(jsonObject
                        .toString(),
                        App.appComponent.getSessionRepository().getSession().getDeviceConfig().getEndpoint(),
                        "3");
                try {
                    // The reply is parsed against the current profile id, read again at parse
                    // time.
                    response = getStorage().decrypt(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted);
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = getPreferences().parseMessages(encrypted, App.appComponent
                                                                                             .getProfileRepository()
                                                                                             .getCurrentProfile()
                                                                                             .getId());
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                || response.equalsIgnoreCase("400")) ? "" : getPreferences().parseMessages(response, App.appComponent
                                                                                                                      .getProfileRepository()
                                                                                                                      .getCurrentProfile()
                                                                                                                      .getId());
                    }

                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    sw.toString();
                    return e.getMessage();
                }

            }
            catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                sw.toString();

                return e.getMessage();
            }

            return apiResponse;
        }
    }

    /********************************************************************************************
     * Base task class
     */
    class RequestTask extends AsyncTask<String, String, String> {

        /**
         * Every task reports its result through this callback. onPreExecute and onPostExecute run
         * on the UI thread, doInBackground on a worker thread.
         */
        final ScreenHost callback;

        /**
         * This constructor is private, yet the sibling task classes can call it because all of
         * them are nested in BankOperations.
         */
        private RequestTask(ScreenHost callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... s) {
            // This placeholder result applies only if a subclass does not override doInBackground.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // Views are cleared before the result is delivered, and any exception from clearing is
            // ignored. clearResponse runs last, after setData.
            super.onPostExecute(response);
            try {
                clearViews(callback.getContainer());
            } catch (Exception e) {
            }
            callback.setData(response);
            clearResponse();
        }

        @Override
        protected void onPreExecute() {
            // The network notice is skipped while the host is LogActivity or SplashActivity.
            if(!(callback.getHostActivity() instanceof LogActivity)
                    && !(callback.getHostActivity() instanceof SplashActivity)) {
                sendNetworkOperation();
            }
            try {
                // The view refresh runs only while the callback is active, and any exception from
                // it is ignored. callback.refresh() still runs either way.
                if(callback.isActive()) {
                    refreshView(callback.getContainer());
                }
            } catch (Exception e) {}
            callback.refresh();
            super.onPreExecute();
        }
    }
}
