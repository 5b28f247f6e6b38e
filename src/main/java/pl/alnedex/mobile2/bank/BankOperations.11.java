package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Card;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.PostData;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.Filter;
import pl.alnedex.mobile2.utils.RsaEncryptor;

/**
 * Fragment whose inner tasks each make one server call: build an XML request, encrypt it with the
 * stored key and iv plus the device secret, wrap it in JSON, send it, then decrypt and parse the
 * reply. Tasks build their request with App.component state at run time, not at construction.
 */
public class BankOperations extends BaseDialogFragment {

    /**
     * Escapes user-supplied values before they go between XML tags, so characters such as < or &
     * cannot change the request structure; a null value passes through as null.
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Base for all requests: subclasses override runRequest, which runs on the background thread,
     * while onPreExecute and handleResult run on the UI thread.
     */
    class RequestTask extends AsyncTask {

        final RequestCallback callback;

        private RequestTask(RequestCallback callback) {
            this.callback = callback;
        }

        protected String runRequest(String... params) {
            return null;
        }

        /**
         * Exceptions from startSave are swallowed so that setData and clearResponse still run
         * after every request.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            try {
                startSave(callback.getContainer());
            } catch (Exception e) {
            }
            callback.setData(result);

            clearResponse();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            handleResult((String) object);
        }

        @Override
        protected void onPreExecute() {
            // The network operation is signalled only outside the login and splash screens.
            if (!(callback.getHostActivity() instanceof LogActivity) && !(callback.getHostActivity() instanceof SplashActivity)) {
                sendNetworkOperation();
            }
            // The loading state is started only for an active callback; any failure here is
            // ignored so refresh and the request still go ahead.
            try {
                if (callback.isActive()) {
                    startLoad(callback.getContainer());
                }
            } catch (Exception e) {
            }
            callback.refresh();
            super.onPreExecute();
        }
    }

    private class PasswordRequestTask extends RequestTask {
        private String password;
        private String newSession;

        private PasswordRequestTask(String password, String newSession, RequestCallback callback) {
            super(callback);
            this.password = password;
            this.newSession = newSession;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();
            // Starts as "" so a swallowed exception, or an empty, "300" or "400" reply, returns ""
            // rather than null.
            String result = "";

            // the stored keys come as "key#iv"
            String[] keys = getCrypto().getKeys().split("#");
            // keys[1] throws when the stored string has no '#'; this runs before the try block, so
            // the exception leaves runRequest.
            String key = keys[0];
            String iv = keys[1];

            String xml = "<req><proc>podbijSesje</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s>"
                    + "<pass>" + xmlText(password) + "</pass></params></req>";

            // Unlike the other tasks, this request is encrypted with newSession as the session key
            // instead of plain encrypt.
            String xmlEnc = getCrypto().encryptWithSessionKey(newSession, key, iv, xml, App.component.sessionManager().getSession().getDeviceData().getSecret());
            try {
                // Every request uses the same envelope: arg1 app version, arg2 device id, arg3 the
                // device token RSA-encrypted with the device public key, arg4 the encrypted XML.
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.sessionManager().getSession().getDeviceData().getDeviceId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.sessionManager().getSession().getDeviceData().getDeviceToken(), App.component.sessionManager().getSession().getDeviceData().getPublicKey()));
                jo.put("arg4", xmlEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.sessionManager().getSession().getDeviceData().getServerUrl(), "3");
                // The reply is decrypted with the same key and iv that encrypted the request.
                String temp2 = getCrypto().decrypt(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult);
                // When decryption yields "error" the undecrypted reply goes to the parser; an
                // empty, "300" or "400" text is not parsed and leaves result as "".
                if (temp2.equalsIgnoreCase("error")) {
                    result = getResponseParser().parseSessionRefresh(tempResult);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getResponseParser().parseSessionRefresh(temp2);
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }
    }

    private class AtmOperationTask extends RequestTask {
        private String qr;
        private String time;
        private String amount;
        private String accountNo;
        private String contractorId;
        private String operationType;

        private AtmOperationTask(String qr, String time, String amount, String accountNo, String contractorId, String operationType, RequestCallback callback) {
            super(callback);
            this.qr = qr;
            this.time = time;
            this.amount = amount;
            this.accountNo = accountNo;
            this.contractorId = contractorId;
            this.operationType = operationType;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();
            String result = "";

            String[] keys = getCrypto().getKeys().split("#");
            String key = keys[0];
            String iv = keys[1];

            // The session id and operator profile id are inserted unescaped; every caller-supplied
            // field goes through xmlText.
            String xml = "<req><proc>atmStartOperacji</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + getOperatorProfile().getId() + "</idProfOp>"
                    + "<qr>" + xmlText(qr) + "</qr><czas>" + xmlText(time) + "</czas>"
                    + "<kwota>" + xmlText(amount) + "</kwota><nrRach>" + xmlText(accountNo) + "</nrRach>"
                    + "<idKontrahenta>" + xmlText(contractorId) + "</idKontrahenta>"
                    + "<typRealizacji>" + xmlText(operationType) + "</typRealizacji></params></req>";
            String xmlEnc = getCrypto().encrypt(key, iv, xml, App.component.sessionManager().getSession().getDeviceData().getSecret());

            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.sessionManager().getSession().getDeviceData().getDeviceId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.sessionManager().getSession().getDeviceData().getDeviceToken(), App.component.sessionManager().getSession().getDeviceData().getPublicKey()));
                jo.put("arg4", xmlEnc);

                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.sessionManager().getSession().getDeviceData().getServerUrl(), "3");
                String temp2 = getCrypto().decrypt(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getResponseParser().parseAtmOperation(tempResult);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getResponseParser().parseAtmOperation(temp2);
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }
    }

    private class LoanAmountTask extends RequestTask {
        private String accountNumber;

        private LoanAmountTask(String accountNumber, RequestCallback callback) {
            super(callback);
            this.accountNumber = accountNumber;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();
            String result = "";

            String[] keys = getCrypto().getKeys().split("#");
            String key = keys[0];
            String iv = keys[1];

            String xml = "<req><proc>atmKwotyPozyczki</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + getOperatorProfile().getId() + "</idProfOp>"
                    + "<nrRach>" + xmlText(accountNumber) + "</nrRach></params></req>";

            String xmlEnc = getCrypto().encrypt(key, iv, xml, App.component.sessionManager().getSession().getDeviceData().getSecret());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.sessionManager().getSession().getDeviceData().getDeviceId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.sessionManager().getSession().getDeviceData().getDeviceToken(), App.component.sessionManager().getSession().getDeviceData().getPublicKey()));
                jo.put("arg4", xmlEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.sessionManager().getSession().getDeviceData().getServerUrl(), "3");
                // decryptAndCheck also receives this fragment and the callback, unlike the plain
                // decrypt used by the session, ATM, card, history and BLIK tasks.
                String temp2 = getCrypto().decryptAndCheck(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult, BankOperations.this, callback);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getResponseParser().parseLoanAmounts(tempResult, accountNumber);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getResponseParser().parseLoanAmounts(temp2, accountNumber);
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }
    }

    private class TopUpDefinedTask extends RequestTask {
        private final PostData account;
        private final Card card;

        /**
         * Account and card are captured now, so later changes to the callback's current post or
         * user do not affect this request or its result handling.
         */
        private TopUpDefinedTask(RequestCallback callback) {
            super(callback);
            this.account = callback.getCurrentPost();
            this.card = callback.getUser();
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();
            String result = "";

            String[] keys = getCrypto().getKeys().split("#");
            String key = keys[0];
            String iv = keys[1];

            String xml = "<req><proc>pobierzDoladowaniaZdefiniowane</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + getOperatorProfile().getId() + "</idProfOp>"
                    + "<nrRach>" + account.getAccountNumber() + "</nrRach></params></req>";
            String xmlEnc = getCrypto().encrypt(key, iv, xml, App.component.sessionManager().getSession().getDeviceData().getSecret());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.sessionManager().getSession().getDeviceData().getDeviceId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.sessionManager().getSession().getDeviceData().getDeviceToken(), App.component.sessionManager().getSession().getDeviceData().getPublicKey()));
                jo.put("arg4", xmlEnc);

                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.sessionManager().getSession().getDeviceData().getServerUrl(), "3");
                String temp2 = getCrypto().decryptAndCheck(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult, BankOperations.this, callback);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getResponseParser().parseDefinedTopUps(tempResult, account.getAccountNumber(), card);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getResponseParser().parseDefinedTopUps(temp2, account.getAccountNumber(), card);
                }
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Replaces the base handling: startSave is not guarded by a try and clearResponse is not
         * called.
         */
        @Override
        protected void handleResult(String result) {
            startSave(callback.getContainer());
            // Cards are updated only when both the parsed result and the session's last response
            // report "OK".
            if (result.equalsIgnoreCase("OK") && App.component.sessionManager().getSession().getLastResponse().getStatus().equalsIgnoreCase("OK")) {
                // only the card matching the requested one is marked
                for (Card card : App.component.sessionManager().getSession().getCards()) {
                    // Tokens are compared ignoring case; every card that does not match is
                    // unblocked, and the listener is notified once per matching card.
                    if (card.getToken().equalsIgnoreCase(TopUpDefinedTask.this.card.getToken())) {
                        card.setBlocked(true);

                        if (callback.getCardListener() != null) {
                            callback.getCardListener().onCardSelected(card);
                        }
                    } else {
                        card.setBlocked(false);
                    }
                }
            } else {
                callback.setData(null);
            }
            // Runs in both branches, so on failure the callback receives null and then the result.
            callback.setData(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            handleResult((String) object);
        }
    }

    private class CardsTask extends RequestTask {
        String cardToken = "";

        private CardsTask(String cardToken, RequestCallback callback) {
            super(callback);
            this.cardToken = cardToken;
        }

        @Override
        protected String runRequest(String... params) {
            String result = "";
            JSONObject jo = new JSONObject();
            String[] keys = getCrypto().getKeys().split("#");
            String key = keys[0];
            String iv = keys[1];
            String xml = "<req><proc>pobierzKarty</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + App.component.profileManager().getOperatorProfile().getId() + "</idProfOp>"
                    + "<kartaId>" + xmlText(cardToken) + "</kartaId>"
                    + "</params></req>";
            String xmlEnc = getCrypto().encrypt(key, iv, xml, App.component.sessionManager().getSession().getDeviceData().getSecret());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.sessionManager().getSession().getDeviceData().getDeviceId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.sessionManager().getSession().getDeviceData().getDeviceToken(), App.component.sessionManager().getSession().getDeviceData().getPublicKey()));
                jo.put("arg4", xmlEnc);
                String temp = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.sessionManager().getSession().getDeviceData().getServerUrl(), "3");
                String temp2 = getCrypto().decrypt(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), temp);

                if (temp2.equalsIgnoreCase("error")) {
                    result = getResponseParser().parseCards(temp);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    // an empty or "-1" id asks for all cards
                    if (cardToken.trim().equalsIgnoreCase("") || cardToken.trim().equalsIgnoreCase("-1")) {
                        result = getResponseParser().parseCards(temp2);
                    } else {
                        result = getResponseParser().parseCard(temp2, cardToken);
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] o) {
            return runRequest((String[]) o);
        }
    }

    private class DefinedTransfersTask extends RequestTask {
        private final PostData account;
        private final Card card;

        private DefinedTransfersTask(RequestCallback callback) {
            super(callback);
            this.account = callback.getCurrentPost();
            this.card = callback.getUser();
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();
            String result = "";
            String[] keys = getCrypto().getKeys().split("#");
            String key = keys[0];
            String iv = keys[1];
            String xml = "<req><proc>pobierzZdefiniowane</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + getOperatorProfile().getId() + "</idProfOp>"
                    + "<nrRach>" + account.getAccountNumber() + "</nrRach>"
                    + "</params></req>";
            String xmlEnc = getCrypto().encrypt(key, iv, xml, App.component.sessionManager().getSession().getDeviceData().getSecret());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.sessionManager().getSession().getDeviceData().getDeviceId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.sessionManager().getSession().getDeviceData().getDeviceToken(), App.component.sessionManager().getSession().getDeviceData().getPublicKey()));
                jo.put("arg4", xmlEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.sessionManager().getSession().getDeviceData().getServerUrl(), "3");
                String temp2 = getCrypto().decryptAndCheck(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult, BankOperations.this, callback);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getResponseParser().parseDefinedTransfers(tempResult, account.getAccountNumber(), card);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getResponseParser().parseDefinedTransfers(temp2, account.getAccountNumber(), card);
                }
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Same card marking as the defined top-ups task: block the matching card, unblock all
         * others, and deliver the result in both branches.
         */
        @Override
        protected void handleResult(String result) {
            startSave(callback.getContainer());
            if (result.equalsIgnoreCase("OK") && App.component.sessionManager().getSession().getLastResponse().getStatus().equalsIgnoreCase("OK")) {
                for (Card card : App.component.sessionManager().getSession().getCards()) {
                    if (card.getToken().equalsIgnoreCase(DefinedTransfersTask.this.card.getToken())) {
                        card.setBlocked(true);

                        if (callback.getCardListener() != null) {
                            callback.getCardListener().onCardSelected(card);
                        }
                    } else {
                        card.setBlocked(false);
                    }
                }
            } else {
                callback.setData(null);
            }
            callback.setData(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            handleResult((String) object);
        }
    }

    private class CreditLimitTask extends RequestTask {

        private final PostData acc;

        private CreditLimitTask(RequestCallback callback) {
            super(callback);
            this.acc = callback.getCurrentPost();
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();
            String result = "";
            String[] keys = getCrypto().getKeys().split("#");
            String key = keys[0];
            String iv = keys[1];
            String xml = "<req><proc>pobierzHarmKred</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + getOperatorProfile().getId() + "</idProfOp>"
                    + "<nrRach>" + acc.getAccountNumber() + "</nrRach>"
                    + "</params></req>";
            String xmlEnc = getCrypto().encrypt(key, iv, xml, App.component.sessionManager().getSession().getDeviceData().getSecret());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.sessionManager().getSession().getDeviceData().getDeviceId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.sessionManager().getSession().getDeviceData().getDeviceToken(), App.component.sessionManager().getSession().getDeviceData().getPublicKey()));
                jo.put("arg4", xmlEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.sessionManager().getSession().getDeviceData().getServerUrl(), "3");
                String temp2 = getCrypto().decryptAndCheck(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult, BankOperations.this, callback);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getResponseParser().parseCreditSchedule(tempResult, acc.getAccountNumber());
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getResponseParser().parseCreditSchedule(temp2, acc.getAccountNumber());
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }
    }

    private class HistoryTask extends RequestTask {

        private final Date fromDate;
        private final Date toDate;
        private float minAmount;
        private float maxAmount;
        private Filter.OperationCode historyType;
        private final PostData acc;
        private int count;
        private final int offset;
        private String cardSerial;
        private String pin;

        /**
         * A max of 0 means no upper bound and becomes 1,000,000,000, which a float holds exactly.
         */
        private HistoryTask(Date fromDate, Date toDate, float min, float max, Filter.OperationCode hType, int count, int offset, String cardSerial, String pin, RequestCallback callback) {
            super(callback);
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.minAmount = min;
            // no upper bound given
            if (max == 0f) {
                max = 1000000000f;
            }
            this.maxAmount = max;
            this.historyType = hType;
            this.acc = callback.getCurrentPost();
            this.count = count;
            this.offset = offset;
            this.cardSerial = cardSerial;
            this.pin = pin;
        }

        /**
         * Leaves count at 0, historyType null and both amounts at 0, so runRequest sends 0 in the
         * count element and uses the filter's operation type.
         */
        private HistoryTask(Date fromDate, Date toDate, int offset, String cardSerial, String pin, RequestCallback callback) {
            super(callback);
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.offset = offset;
            this.cardSerial = cardSerial;
            this.pin = pin;
            this.acc = callback.getCurrentPost();
        }

        /**
         * A null callback drops the history silently.
         */
        private void deliver(ArrayList<History> history) {
            if (callback != null) {
                callback.setHistory(history);
            }
        }

        @Override
        protected String runRequest(String... params) {

            final JSONObject jo = new JSONObject();
            final String result;
            String[] keys = App.component.crypto().getKeys().split("#");
            String key = keys[0];
            String iv = keys[1];

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(TimeZone.getDefault());

            // Amounts are read from the shared App.filter at run time.
            String minDecWithZeros = App.component.crypto().formatAmount(BankOperations.formatDecimal(App.filter.getAmountFrom()));
            String maxDecWithZeros = App.component.crypto().formatAmount(BankOperations.formatDecimal(App.filter.getAmountTo()));

            // Normalises the formatted amount to a plain decimal, e.g. "1 234,50" becomes
            // "1234.50": comma to dot, then all whitespace removed.
            String temp = minDecWithZeros.replace(",", ".");
            String minClean = temp.replaceAll("\\s", "");

            temp = maxDecWithZeros.replace(",", ".");
            String maxClean = temp.replaceAll("\\s", "");

            // Dates come from App.filter and are sent as four-digit year, month and day joined by
            // dashes.
            String dfStr = sdf.format(App.filter.getDateFrom());
            String dtStr = sdf.format(App.filter.getDateTo());
            String text = App.filter.getText();

            // A type given to this task overrides the filter's; if both are null the switch below
            // throws, before the try block.
            Filter.OperationCode hType = App.filter.getOperationType();
            if (historyType != null) {
                hType = historyType;
            }
            String _hType;
            // CHARGES maps to "W", RECOGNITIONS to "M", and every other type to "A".
            switch (hType) {
                case CHARGES:
                    _hType = "W";
                    break;
                case RECOGNITIONS:
                    _hType = "M";
                    break;
                default:
                    _hType = "A";
                    break;
            }

            String xml = "<req><proc>pobierzHistorie</proc><params>" +
                    "<s>" + App.component.sessionManager().getSession().getSessionId() + "</s>" +
                    "<idProfOp>" + App.component.profileManager().getOperatorProfile().getId() + "</idProfOp>" +
                    "<nrRach>" + acc.getAccountNumber() + "</nrRach>" +
                    "<dataOd>" + dfStr + "</dataOd>" +
                    "<dataDo>" + dtStr + "</dataDo>" +
                    "<kwotaOd>" + minClean + "</kwotaOd>" +
                    "<kwotaDo>" + maxClean + "</kwotaDo>" +
                    "<strona>" + _hType + "</strona>" +
                    "<tekst>" + xmlText(text) + "</tekst>" +
                    "<ile>" + count + "</ile>" +
                    "<pozycjaOd>" + offset + "</pozycjaOd>" +
                    "<pass>" + xmlText(pin) + "</pass>" +
                    "</params></req>";
            // A non-blank card serial is used as the session key for encryption; a null or blank
            // one falls back to plain encrypt.
            String xmlEnc = cardSerial != null && !cardSerial.trim().equalsIgnoreCase("")
                    ? App.component.crypto().encryptWithSessionKey(cardSerial, key, iv, xml, App.component.sessionManager().getSession().getDeviceData().getSecret())
                    : App.component.crypto().encrypt(key, iv, xml, App.component.sessionManager().getSession().getDeviceData().getSecret());

            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.sessionManager().getSession().getDeviceData().getDeviceId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.sessionManager().getSession().getDeviceData().getDeviceToken(), App.component.sessionManager().getSession().getDeviceData().getPublicKey()));
                jo.put("arg4", xmlEnc);
                String x = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.sessionManager().getSession().getDeviceData().getServerUrl(), "3");
                try {
                    String temp2 = App.component.crypto().decrypt(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), x);
                    // Unlike the other tasks there is no empty, "300" or "400" check: any
                    // decrypted text other than "error" is parsed.
                    if (temp2.equalsIgnoreCase("error")) {
                        result = App.component.historyParser().parseHistory(x, acc, true);
                    } else {
                        result = App.component.historyParser().parseHistory(temp2, acc, true);
                    }
                    return result;
                } catch (Exception e) {
                    // Failures return the exception message as the result, which handleResult
                    // treats as not "OK" unless the message equals "OK".
                    return e.getMessage();
                }
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        @Override
        protected void handleResult(String result) {
            // deliver runs in both paths, so a failing startSave still hands over the account's
            // history when both results are "OK" and an empty list otherwise.
            try {
                startSave(callback.getContainer());
                deliver((result.equalsIgnoreCase("OK") && App.component.sessionManager().getSession().getLastResponse().getStatus().equalsIgnoreCase("OK")) ? acc.getHistory() : new ArrayList<>());
            } catch (Exception e) {
                deliver((result.equalsIgnoreCase("OK") && App.component.sessionManager().getSession().getLastResponse().getStatus().equalsIgnoreCase("OK")) ? acc.getHistory() : new ArrayList<>());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            handleResult((String) object);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private class BlikStatusTask extends RequestTask {
        private String uuid = "";

        private BlikStatusTask(String uuid, RequestCallback callback) {
            super(callback);
            this.uuid = uuid;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();

            String[] keys = getCrypto().getKeys().split("#");
            String key = keys[0];
            String iv = keys[1];

            String xml = "<req><proc>blikPrzelewStatus</proc><params><s>" + App.component.sessionManager().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + App.component.profileManager().getOperatorProfile().getId() + "</idProfOp>"
                    + "<idTransakcji>" + xmlText(uuid) + "</idTransakcji></params></req>";

            String xmlEnc = getCrypto().encrypt(key, iv, xml, App.component.sessionManager().getSession().getDeviceData().getSecret());
            // Every path assigns result: "" for an empty, "300" or "400" text, the exception
            // message when decryption, parsing or sending fails.
            String result;
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.sessionManager().getSession().getDeviceData().getDeviceId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.sessionManager().getSession().getDeviceData().getDeviceToken(), App.component.sessionManager().getSession().getDeviceData().getPublicKey()));
                jo.put("arg4", xmlEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.sessionManager().getSession().getDeviceData().getServerUrl(), "3");
                try {
                    String temp2 = getCrypto().decrypt(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult);
                    if (temp2.equalsIgnoreCase("error")) {
                        result = getResponseParser().parseBlikStatus(tempResult);
                    } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                        result = getResponseParser().parseBlikStatus(temp2);
                    } else {
                        result = "";
                    }
                } catch (Exception e) {
                    result = e.getMessage();
                }
            } catch (Exception e) {
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }
    }
}
