package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AtmLoan;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.RsaEncryptor;

/**
 * Each inner task builds one XML request for a named server procedure and signs it with the stored
 * key pair. It then wraps the request in a JSON envelope, sends it, and hands the parsed text to
 * its ScreenHost.
 */
public class BankOperations extends BaseOperations {

    /**
     * Null passes through unchanged, and string concatenation then writes it as the text "null".
     * Any other value is HTML-encoded, so "A&B" becomes "A&amp;B" and "<" becomes "&lt;".
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Base task: onPreExecute puts the host into its loading state, and handleResult clears it and
     * delivers the result. Subclasses supply doInBackground and may replace handleResult
     * completely.
     */
    class RequestTask extends AsyncTask<String, Void, String> {

        final ScreenHost callback;

        private RequestTask(ScreenHost activity) {
            this.callback = activity;
        }

        @Override
        protected String doInBackground(String... strings) {
            return null;
        }

        /**
         * This runs on the main thread from onPostExecute. Views are cleared before setData, so
         * the host renders into an emptied container. clearResponse() runs only after the data has
         * been handed over.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            // A failure while clearing views must not stop the result from reaching the host
            // below.
            try {
                clearViews(callback.getContainer());
            } catch (Exception e) {
            }
            callback.setData(result);
            clearResponse();
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            // The network operation is reported for every host except LogActivity and
            // SplashActivity.
            if (!(callback.getHostActivity() instanceof LogActivity) &&
                    !(callback.getHostActivity() instanceof SplashActivity)) {
                sendNetworkOperation();
            }
            // The view refresh happens only while the host is active. A failure there is ignored
            // so that callback.refresh() still runs.
            try {
                if (callback.isActive()) {
                    refreshView(callback.getContainer());
                }
            } catch (Exception e) {
            }
            callback.refresh();
            super.onPreExecute();
        }
    }

    private class PaymentMethodsTask extends RequestTask {

        private final String type;
        /**
         * This stays null when the two-argument constructor is used.
         */
        private String account;

        private PaymentMethodsTask(ScreenHost activity, String type) {
            super(activity);
            this.type = type;
        }

        private PaymentMethodsTask(ScreenHost activity, String type, String account) {
            super(activity);
            this.type = type;
            this.account = account;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject requestContainer = new JSONObject();
            // The stored key pair must hold the public and private parts joined by '#'. With no
            // '#' in it, keyPair[1] throws here, before the try below, so this task does not turn
            // that failure into an empty result. Both parts are Base64 text and are decoded with
            // flag 0 (Base64.DEFAULT) before postSecure.
            String[] keyPair = getStorage().getKeyPair().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzSposobyReal</proc>" +
                    "<params>" +
                    "<s>" + App.component.getKeys().getSession().getUserName() + "</s>" +
                    "<typ>" + type + "</typ>" +
                    "<rachunek>" + account + "</rachunek>" +
                    "</params>" +
                    "</req>";
            // The signature covers dataXml exactly as built above. Any change to the request text
            // has to be made before this call, or the signed payload and the intended request will
            // differ.
            String signed = getStorage().signRequest(pubKey, privKey, dataXml, App.component.getKeys().getSession().getConfig().getCertificate());
            String response = "";
            try {
                // The envelope fields are the app version, the configured login, the RSA output
                // for the session's modulus and exponent, and the signed request.
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.getKeys().getSession().getConfig().getLogin());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.getKeys().getSession().getConfig().getModulus(), App.component.getKeys().getSession().getConfig().getExponent()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.getContext());
                String output = client.sendRequest(requestContainer.toString(), App.component.getKeys().getSession().getConfig().getSessionKey(), "3");
                String reply = getStorage().postSecure(Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output, BankOperations.this, callback);
                // This reply check is repeated in every task. The text "error" means the raw
                // output is parsed instead of the reply. An empty reply, "300" or "400" leaves the
                // response as "", and so does any exception in the try. The host therefore gets ""
                // rather than an exception.
                if (reply.equalsIgnoreCase("error")) {
                    response = getPreferences().parsePaymentMethods(output);
                } else if (!TextUtils.isEmpty(reply) && !reply.equalsIgnoreCase("300") && !reply.equalsIgnoreCase("400")) {
                    response = getPreferences().parsePaymentMethods(reply);
                }
            } catch (Exception e) {
            }
            return response;
        }
    }

    private class BlockadesTask extends RequestTask {

        private final Order card;

        /**
         * The card's color and code are sent as account number and card id, and are passed the
         * same way to parseBlockades.
         */
        private BlockadesTask(Order card, ScreenHost activity) {
            super(activity);
            this.card = card;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().getKeyPair().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzBlokady</proc>" +
                    "<params>" +
                    "<s>" + App.component.getKeys().getSession().getUserName() + "</s>" +
                    "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>" +
                    "<nrRach>" + card.getColor() + "</nrRach>" +
                    "<idKarty>" + card.getCode() + "</idKarty>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().signRequest(pubKey, privKey, dataXml, App.component.getKeys().getSession().getConfig().getCertificate());
            String response = "";
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.getKeys().getSession().getConfig().getLogin());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.getKeys().getSession().getConfig().getModulus(), App.component.getKeys().getSession().getConfig().getExponent()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.getContext());
                String output = client.sendRequest(requestContainer.toString(), App.component.getKeys().getSession().getConfig().getSessionKey(), "3");
                String reply = getStorage().postSecure(Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output, BankOperations.this, callback);
                if (reply.equalsIgnoreCase("error")) {
                    response = getPreferences().parseBlockades(output, card.getColor(), card.getCode());
                } else if (!TextUtils.isEmpty(reply) && !reply.equalsIgnoreCase("300") && !reply.equalsIgnoreCase("400")) {
                    response = getPreferences().parseBlockades(reply, card.getColor(), card.getCode());
                }
            } catch (Exception e) {
            }
            return response;
        }
    }

    private class AccountBlockadesTask extends RequestTask {

        private final MedicalRecord account;

        /**
         * The account is taken from the host's current post when the task is created. It is sent
         * with an empty card id to parseBlockades.
         */
        private AccountBlockadesTask(ScreenHost activity) {
            super(activity);
            this.account = activity.getCurrentPost();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().getKeyPair().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzBlokady</proc>" +
                    "<params>" +
                    "<s>" + App.component.getKeys().getSession().getUserName() + "</s>" +
                    "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>" +
                    "<nrRach>" + account.getAccountNumber() + "</nrRach>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().signRequest(pubKey, privKey, dataXml, App.component.getKeys().getSession().getConfig().getCertificate());
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.getKeys().getSession().getConfig().getLogin());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.getKeys().getSession().getConfig().getModulus(), App.component.getKeys().getSession().getConfig().getExponent()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.getContext());
                String output = client.sendRequest(requestContainer.toString(), App.component.getKeys().getSession().getConfig().getSessionKey(), "3");
                String reply = getStorage().postSecure(
                        Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                        BankOperations.this, callback);
                if (reply.equalsIgnoreCase("error")) {
                    response = getPreferences().parseBlockades(output, account.getAccountNumber(), "");
                } else if (!TextUtils.isEmpty(reply) && !reply.equalsIgnoreCase("300") && !reply.equalsIgnoreCase("400")) {
                    response = getPreferences().parseBlockades(reply, account.getAccountNumber(), "");
                }
            } catch (Exception e) {
            }
            return response;
        }
    }

    private class ModifyPendingTask extends RequestTask {

        private final Payment transfer;
        private String password;

        private ModifyPendingTask(Payment transfer, String password, ScreenHost activity) {
            super(activity);
            this.transfer = transfer;
            this.password = password;
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().getKeyPair().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String token = getCurrentUser().getToken();
            // The code must be passed as the first execute() argument. An empty code skips the
            // whole request and returns "" without contacting the server. A null code throws here.
            String code = strings[0];
            if (!code.equalsIgnoreCase("")) {
                // Free-text fields go through escapeXml. The amount has its decimal comma swapped
                // for a point, so "12,50" is sent as "12.50".
                String dataXml = "<req>" +
                        "<proc>modyfikujOczekujacy</proc>" +
                        "<params>" +
                        "<idProfOp>" + token + "</idProfOp>" +
                        "<id>" + transfer.getId() + "</id>" +
                        "<nazwaOdb1>" + escapeXml(transfer.getRecipientName1()) + "</nazwaOdb1>" +
                        "<nazwaOdb2>" + escapeXml(transfer.getRecipientName2()) + "</nazwaOdb2>" +
                        "<nazwaOdb3>" + escapeXml(transfer.getRecipientName3()) + "</nazwaOdb3>" +
                        "<nazwaOdb4>" + escapeXml(transfer.getRecipientName4()) + "</nazwaOdb4>" +
                        "<tytul>" + escapeXml(transfer.getTitle()) + "</tytul>" +
                        "<kwota>" + transfer.getAmount().replace(",", ".") + "</kwota>" +
                        "<data>" + transfer.getDate() + "</data>" +
                        "<sposobReal>" + escapeXml(transfer.getTransferType()) + "</sposobReal>" +
                        "<s>" + App.component.getKeys().getSession().getUserName() + "</s>" +
                        "<pass>" + escapeXml(this.password) + "</pass>" +
                        "</params>" +
                        "</req>";
                // Write operations use the five-argument signRequest with the code first. The
                // read-only tasks use the four-argument form.
                String signed = getStorage().signRequest(strings[0], pubKey, privKey, dataXml, App.component.getKeys().getSession().getConfig().getCertificate());
                try {
                    requestContainer.put("arg1", getAppVersion());
                    requestContainer.put("arg2", App.component.getKeys().getSession().getConfig().getLogin());
                    requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.getKeys().getSession().getConfig().getModulus(), App.component.getKeys().getSession().getConfig().getExponent()));
                    requestContainer.put("arg4", signed);
                    ApiClient client = new ApiClient(App.component.getContext());
                    String output = client.sendRequest(requestContainer.toString(), App.component.getKeys().getSession().getConfig().getSessionKey(), "3");
                    // There are two levels of catch. A failure in postSecure or parsing, or one
                    // earlier in building or sending the envelope, sets result to the exception
                    // message. That text, which may be null, is what the host receives.
                    try {
                        String response = getStorage().postSecure(
                                Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                                BankOperations.this, callback);
                        if (response.equalsIgnoreCase("error")) {
                            result = getPreferences().parseOperationResult(output);
                        } else if (!TextUtils.isEmpty(response) && !response.equalsIgnoreCase("300") && !response.equalsIgnoreCase("400")) {
                            result = getPreferences().parseOperationResult(response);
                        }
                    } catch (Exception e) {
                        result = e.getMessage();
                    }
                } catch (Exception e) {
                    result = e.getMessage();
                }
            }
            return result;
        }
    }

    private class RemovePendingTask extends RequestTask {

        private String transferId;
        private String password;

        private RemovePendingTask(String transferId, String password, ScreenHost activity) {
            super(activity);
            this.transferId = "";
            this.password = "";
            this.transferId = transferId;
            this.password = password;
        }

        @Override
        protected String doInBackground(String... strings) {
            // result is assigned on every path. It is the parsed text, "" for an empty, "300" or
            // "400" reply, or an exception message.
            String result;
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().getKeyPair().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String token = getCurrentUser().getToken();
            try {
                String dataXml = "<req>" +
                        "<proc>usunOczekujacy</proc>" +
                        "<params>" +
                        "<idProfOp>" + token + "</idProfOp>" +
                        "<id>" + this.transferId + "</id>" +
                        "<s>" + App.component.getKeys().getSession().getUserName() + "</s>" +
                        "<pass>" + escapeXml(this.password) + "</pass>" +
                        "</params>" +
                        "</req>";
                // strings[0] is not checked for emptiness here. The request is sent whatever code
                // is passed in.
                String signed = getStorage().signRequest(strings[0], pubKey, privKey, dataXml, App.component.getKeys().getSession().getConfig().getCertificate());
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.getKeys().getSession().getConfig().getLogin());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.getKeys().getSession().getConfig().getModulus(), App.component.getKeys().getSession().getConfig().getExponent()));
                requestContainer.put("arg4", signed);

                ApiClient client = new ApiClient(App.component.getContext());
                String output = client.sendRequest(requestContainer.toString(), App.component.getKeys().getSession().getConfig().getSessionKey(), "3");
                try {
                    String response = getStorage().postSecure(
                            Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                            BankOperations.this, callback);
                    if (response.equalsIgnoreCase("error")) {
                        result = getPreferences().parseOperationResult(output);
                    } else {
                        if (!TextUtils.isEmpty(response) && !response.equalsIgnoreCase("300") && !response.equalsIgnoreCase("400")) {
                            result = getPreferences().parseOperationResult(response);
                        } else {
                            result = "";
                        }
                    }
                } catch (Exception e) {
                    result = e.getMessage();
                }
            } catch (Exception e2) {
                result = e2.getMessage();
            }
            return result;
        }
    }

    private class TopUpsTask extends RequestTask {

        private TopUpsTask(ScreenHost activity) {
            super(activity);
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().getKeyPair().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzDoladowania</proc>" +
                    "<params>" +
                    "<s>" + App.component.getKeys().getSession().getUserName() + "</s>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().signRequest(pubKey, privKey, dataXml, App.component.getKeys().getSession().getConfig().getCertificate());
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.getKeys().getSession().getConfig().getLogin());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.getKeys().getSession().getConfig().getModulus(), App.component.getKeys().getSession().getConfig().getExponent()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.getContext());
                String output = client.sendRequest(requestContainer.toString(), App.component.getKeys().getSession().getConfig().getSessionKey(), "3");
                String reply = getStorage().postSecure(
                        Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                        BankOperations.this, callback);
                if (reply.equalsIgnoreCase("error")) {
                    response = getPreferences().parseTopUps(output);
                } else if (!TextUtils.isEmpty(reply) && !reply.equalsIgnoreCase("300") && !reply.equalsIgnoreCase("400")) {
                    response = getPreferences().parseTopUps(reply);
                }
            } catch (Exception e) {
            }
            return response;
        }

        /**
         * This replaces the base delivery. clearResponse() is not called, and clearViews is not
         * wrapped in a try here.
         */
        @Override
        protected void handleResult(String result) {
            clearViews(callback.getContainer());
            callback.setData(result);
        }
    }

    private class TransfersTask extends RequestTask {

        private final MedicalRecord account;
        private final Customer template;

        /**
         * The account and template are read from the host when the task is created, not when it
         * runs in the background.
         */
        private TransfersTask(ScreenHost activity) {
            super(activity);
            this.account = activity.getCurrentPost();
            this.template = activity.getUser();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().getKeyPair().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzPrzelewy</proc>" +
                    "<params>" +
                    "<s>" + App.component.getKeys().getSession().getUserName() + "</s>" +
                    "<idProfOp>" + App.component.getServiceManager().getAccount().getUserId() + "</idProfOp>" +
                    "<nrRach>" + account.getAccountNumber() + "</nrRach>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().signRequest(pubKey, privKey, dataXml, App.component.getKeys().getSession().getConfig().getCertificate());
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.getKeys().getSession().getConfig().getLogin());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.getKeys().getSession().getConfig().getModulus(), App.component.getKeys().getSession().getConfig().getExponent()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.getContext());
                String output = client.sendRequest(requestContainer.toString(), App.component.getKeys().getSession().getConfig().getSessionKey(), "3");
                String reply = getStorage().postSecure(
                        Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                        BankOperations.this, callback);
                if (reply.equalsIgnoreCase("error")) {
                    response = getPreferences().parseTransfers(output, account.getAccountNumber(), template);
                } else if (!TextUtils.isEmpty(reply) && !reply.equalsIgnoreCase("300") && !reply.equalsIgnoreCase("400")) {
                    response = getPreferences().parseTransfers(reply, account.getAccountNumber(), template);
                }
            } catch (Exception e) {
            }
            return response;
        }

        /**
         * The blocked flags change only when both the result and the session status code equal
         * "OK" (case-insensitive). Then exactly the customers whose token matches the template's
         * are set blocked, and all others are unblocked. Each matched customer is also pushed to
         * the host's LiveData when one exists. Otherwise the host first receives null. The host
         * always receives result last.
         */
        @Override
        protected void handleResult(String result) {
            clearViews(callback.getContainer());
            if (result.equalsIgnoreCase("OK") && App.component.getKeys().getSession().getStatus().getCode().equalsIgnoreCase("OK")) {
                for (Customer acc : App.component.getKeys().getSession().getCustomers()) {
                    if (acc.getToken().equalsIgnoreCase(template.getToken())) {
                        acc.setBlocked(true);
                        if (callback.getUserLiveData() != null) {
                            callback.getUserLiveData().setValue(acc);
                        }
                    } else {
                        acc.setBlocked(false);
                    }
                }
            } else {
                callback.setData(null);
            }
            callback.setData(result);
        }
    }

    private class PendingTransfersTask extends RequestTask {

        private final MedicalRecord account;
        private final Customer template;

        private PendingTransfersTask(ScreenHost activity) {
            super(activity);
            this.account = activity.getCurrentPost();
            this.template = activity.getUser();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().getKeyPair().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzOczekujace</proc>" +
                    "<params>" +
                    "<s>" + App.component.getKeys().getSession().getUserName() + "</s>" +
                    "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>" +
                    "<nrRach>" + account.getAccountNumber() + "</nrRach>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().signRequest(pubKey, privKey, dataXml, App.component.getKeys().getSession().getConfig().getCertificate());
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.getKeys().getSession().getConfig().getLogin());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.getKeys().getSession().getConfig().getModulus(), App.component.getKeys().getSession().getConfig().getExponent()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.getContext());
                String output = client.sendRequest(requestContainer.toString(), App.component.getKeys().getSession().getConfig().getSessionKey(), "3");
                String reply = getStorage().postSecure(
                        Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                        BankOperations.this, callback);
                if (reply.equalsIgnoreCase("error")) {
                    response = getPreferences().parsePendingTransfers(output, account.getAccountNumber(), template);
                } else if (!TextUtils.isEmpty(reply) && !reply.equalsIgnoreCase("300") && !reply.equalsIgnoreCase("400")) {
                    response = getPreferences().parsePendingTransfers(reply, account.getAccountNumber(), template);
                }
            } catch (Exception e) {
            }
            return response;
        }

        /**
         * This is the same delivery as in TransfersTask. Only the customer whose token matches the
         * template ends up blocked, and the host always receives result last.
         */
        @Override
        protected void handleResult(String result) {
            clearViews(callback.getContainer());
            if (result.equalsIgnoreCase("OK") && App.component.getKeys().getSession().getStatus().getCode().equalsIgnoreCase("OK")) {
                for (Customer acc : App.component.getKeys().getSession().getCustomers()) {
                    if (acc.getToken().equalsIgnoreCase(template.getToken())) {
                        acc.setBlocked(true);
                        if (callback.getUserLiveData() != null) {
                            callback.getUserLiveData().setValue(acc);
                        }
                    } else {
                        acc.setBlocked(false);
                    }
                }
            } else {
                callback.setData(null);
            }
            callback.setData(result);
        }
    }

    private class LoanWithdrawTask extends RequestTask {

        private MedicalRecord account;
        private AtmLoan loan;
        private String password;
        private String url;

        private LoanWithdrawTask(MedicalRecord account, AtmLoan loan, String password, String url, ScreenHost activity) {
            super(activity);
            this.account = account;
            this.loan = loan;
            this.password = password;
            this.url = url;
        }

        /**
         * Every failure path here ends in "NOK": a malformed key pair, a failure in signing or
         * sending, a failure in the secure channel, and an empty, "300" or "400" reply. This task
         * never hands "" to the host, unlike the read tasks.
         */
        @Override
        protected String doInBackground(String... strings) {
            JSONObject requestContainer = new JSONObject();
            try {
                String response;
                // The key pair is parsed inside the try, so a stored value without '#' also ends
                // as "NOK" here and does not escape.
                String[] keyPair = getStorage().getKeyPair().split("#");
                String pubKey = keyPair[0];
                String privKey = keyPair[1];
                String dataXml = "<req>" +
                        "<proc>atmBiorePozyczke</proc>" +
                        "<params>" +
                        "<s>" + App.component.getKeys().getSession().getUserName() + "</s>" +
                        "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>" +
                        "<nrRach>" + account.getAccountNumber() + "</nrRach>" +
                        "<kwota>" + loan.getAmount() + "</kwota>" +
                        "<nrKredytu>" + loan.getLoanNumber() + "</nrKredytu>" +
                        "<pass>" + escapeXml(password) + "</pass>" +
                        "</params>" +
                        "</req>";
                // The url given to the constructor is passed as the first signing argument.
                // ModifyPendingTask and RemovePendingTask pass strings[0] in that place instead.
                String signed = getStorage().signRequest(url, pubKey, privKey, dataXml, App.component.getKeys().getSession().getConfig().getCertificate());
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.getKeys().getSession().getConfig().getLogin());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.getKeys().getSession().getConfig().getModulus(), App.component.getKeys().getSession().getConfig().getExponent()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.getContext());
                String output = client.sendRequest(requestContainer.toString(), App.component.getKeys().getSession().getConfig().getSessionKey(), "3");
                try {
                    // This reply goes through the secure channel's sendSecure, not through
                    // storage.postSecure as in the other tasks. It still gets this instance and
                    // the callback.
                    response = App.component.getSecureChannel().sendSecure(
                            Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                            BankOperations.this, callback);
                    if (response.equalsIgnoreCase("error")) {
                        response = getPreferences().parseOperationResult(output);
                    } else {
                        if (!TextUtils.isEmpty(response) && !response.equalsIgnoreCase("300") && !response.equalsIgnoreCase("400")) {
                            response = getPreferences().parseOperationResult(response);
                        } else {
                            response = "NOK";
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    response = "NOK";
                }
                return response;
            } catch (Exception e3) {
                e3.printStackTrace();
                return "NOK";
            }
        }
    }

    private class AtmStatusTask extends RequestTask {

        private String qr;
        private String time;

        private AtmStatusTask(String qr, String time, ScreenHost activity) {
            super(activity);
            this.qr = qr;
            this.time = time;
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().getKeyPair().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            // This request carries no <s> user name element, unlike the other procedures. qr and
            // time come from outside and are escaped.
            String dataXml = "<req>" +
                    "<proc>atmStatusOperacji</proc>" +
                    "<params>" +
                    "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>" +
                    "<qr>" + escapeXml(qr) + "</qr>" +
                    "<czas>" + escapeXml(time) + "</czas>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().signRequest(pubKey, privKey, dataXml, App.component.getKeys().getSession().getConfig().getCertificate());
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.getKeys().getSession().getConfig().getLogin());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.getKeys().getSession().getConfig().getModulus(), App.component.getKeys().getSession().getConfig().getExponent()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.getContext());
                String output = client.sendRequest(requestContainer.toString(), App.component.getKeys().getSession().getConfig().getSessionKey(), "3");
                // This reply goes through sendPlain, which gets neither this instance nor the
                // callback, unlike postSecure in the other tasks.
                String reply = getStorage().sendPlain(Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output);
                if (reply.equalsIgnoreCase("error")) {
                    response = getPreferences().parseAtmStatus(output);
                } else if (!TextUtils.isEmpty(reply) && !reply.equalsIgnoreCase("300") && !reply.equalsIgnoreCase("400")) {
                    response = getPreferences().parseAtmStatus(reply);
                }
            } catch (Exception e) {
            }
            return response;
        }
    }
}
