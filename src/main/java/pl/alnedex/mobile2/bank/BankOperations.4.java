package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.RsaEncryptor;

public class BankOperations extends BaseDialogFragment  {

    class RequestTask extends AsyncTask<String, String, String> {
        final ScreenHost callback;

        private RequestTask(ScreenHost callback) {
            this.callback = callback;
        }

        protected String runRequest(String... params) {
            return null;
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            try {
                clearViews(callback.getContainer());
            } catch (Exception e) { }
            callback.setData(result);
            clearResponse();
        }

        @Override
        protected String doInBackground(String... params) {
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            if (! (callback.getHostActivity() instanceof LogActivity ) && ! (callback.getHostActivity() instanceof SplashActivity)) {
                sendNetworkOperation();
            }
            try {
                if (callback.isActive()) {
                    refreshView(callback.getContainer());
                }
            } catch (Exception e) { }
            callback.refresh();
            super.onPreExecute();
        }
    }

    private class BlikSendTask extends RequestTask {

        private String name = "", phone = "", title = "", amount = "", prefix = "";

        private BlikSendTask(String name, String prefix, String phone, String title, String amount, ScreenHost callback) {
            super(callback);
            this.name = name;
            this.phone = phone;
            this.title = title;
            this.amount = amount;
            this.prefix = prefix;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = getStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            getCurrentUser().getProfileId();

            String xmlSend = "<req><proc>blikWyslijProsbe</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                    + App.component.getUserRepository().getActiveUser().getProfileId() + "</idProfOp>" + "<nazwa>"
                    + TextUtils.htmlEncode(name) + "</nazwa><prefix>" + prefix + "</prefix><nrTel>" + phone.replaceAll("\\s", "") + "</nrTel>"
                    + "<tytul>" + TextUtils.htmlEncode(title) + "</tytul>" + "<kwota>" + amount.replace(",", ".").replaceAll("\\s", "") + "</kwota>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encrypt(z, n, xmlSend, App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = App.component.getApiClient().post(jsonStringQ, App.component.getSessionHolder().getSession().getConnectionSettings()
                        .getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(encryptedSend);
                    } else if (TextUtils.isEmpty(decryptResult)
                            || decryptResult.equalsIgnoreCase("300")
                            || decryptResult.equalsIgnoreCase("400")) {
                        result = "";
                    } else {
                        result = getPreferences().parseResult(decryptResult);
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class BlikOptionTask extends RequestTask {

        private String password = "", authToken = "", cardId = "", option = "", description = "", blockFlag = "";

        private BlikOptionTask(String password, String authToken, String cardId, String option, String description,
                               String blockFlag, ScreenHost callback) {
            super(callback);
            this.password = password;
            this.authToken = authToken;
            this.cardId = cardId;
            this.option = option;
            this.description = description;
            this.blockFlag = blockFlag;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = getStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getProfileId();

            String xmlSend = "<req><proc>blikProsba</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp>" + "<pass>"
                    + TextUtils.htmlEncode(password) + "</pass><id>" + cardId + "</id><opcja>" + option + "</opcja>"
                    + "<opis>" + TextUtils.htmlEncode(description) + "</opis>" + "<zablokuj>" + blockFlag + "</zablokuj>"
                    + "</params></req>";

            String encryptedXMlSend;
            if (option.trim().equalsIgnoreCase("AUT")) {
                encryptedXMlSend = getStorage().encryptWithAuth(authToken, z, n, xmlSend,
                        App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            } else {
                encryptedXMlSend = getStorage().encrypt(z, n, xmlSend,
                        App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            }

            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = App.component.getApiClient().post(jsonStringQ, App.component.getSessionHolder().getSession().getConnectionSettings()
                        .getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(encryptedSend);
                    } else if (TextUtils.isEmpty(decryptResult)
                            || decryptResult.equalsIgnoreCase("300")
                            || decryptResult.equalsIgnoreCase("400")) {
                        result = "";
                    } else {
                        result = getPreferences().parseResult(decryptResult);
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class BlikFetchRequestsTask extends RequestTask {

        private BlikFetchRequestsTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = App.component.getKeyStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];

            String xmlSend = "<req><proc>blikPobierzProsby</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                    + App.component.getUserRepository().getActiveUser().getProfileId() + "</idProfOp>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encrypt(z, n, xmlSend,
                    App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.getContext()).post(jsonStringQ, App.component
                        .getSessionHolder().getSession().getConnectionSettings().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        result = getPreferences().parseBlikRequests(encryptedSend);
                    } else {
                        result = getPreferences().parseBlikRequests(decryptResult);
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class BlikCheckPhonesTask extends RequestTask {

        private String numbers, type;

        private BlikCheckPhonesTask(String numbers, String type, ScreenHost callback) {
            super(callback);
            this.numbers = numbers;
            this.type = type;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = getStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getProfileId();

            String xmlSend = "<req><proc>blikSprawdzNumery</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp><typ>" + type + "</typ>" + "<numery>"
                    + numbers + "</numery>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encrypt(z, n, xmlSend,
                    App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.getContext()).post(jsonStringQ, App.component
                        .getSessionHolder().getSession().getConnectionSettings().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        result = getPreferences().parseNumbers(encryptedSend, type);
                    } else if (TextUtils.isEmpty(decryptResult)
                            || decryptResult.equalsIgnoreCase("300")
                            || decryptResult.equalsIgnoreCase("400")) {
                        result = "";
                    } else {
                        result = getPreferences().parseNumbers(decryptResult, type);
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class BlikCheckPhonesVersionTask extends RequestTask {

        long startTime = System.currentTimeMillis();
        private String numbers, type;
        private int appVersion;

        private BlikCheckPhonesVersionTask(String numbers, String type, int appVersion, ScreenHost callback) {
            super(callback);
            this.numbers = numbers;
            this.type = type;
            this.appVersion = appVersion;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = getStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getProfileId();

            String xmlSend;
            if (appVersion >= 12) {
                xmlSend = "<req><proc>blikSprawdzNumery</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                        + myId + "</idProfOp><typ>" + type + "</typ>" + "<numery>"
                        + numbers + "</numery>"
                        + "<ver>1</ver></params></req>";
            } else {
                xmlSend = "<req><proc>blikSprawdzNumery</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                        + myId + "</idProfOp><typ>" + type + "</typ>" + "<numery>"
                        + numbers + "</numery>"
                        + "</params></req>";
            }

            String encryptedXMlSend = getStorage().encrypt(z, n, xmlSend,
                    App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.getContext()).post(jsonStringQ, App.component
                        .getSessionHolder().getSession().getConnectionSettings().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        if (appVersion >= 12) {
                            result = getPreferences().parseNumbersVersioned(encryptedSend, type);
                        } else {
                            result = getPreferences().parseNumbersLegacy(encryptedSend, type);
                        }
                    } else if (TextUtils.isEmpty(decryptResult)
                            || decryptResult.equalsIgnoreCase("300")
                            || decryptResult.equalsIgnoreCase("400")) {
                        result = "";
                    } else {
                        if (appVersion >= 12) {
                            result = getPreferences().parseNumbersVersioned(decryptResult, type);
                        } else {
                            result = getPreferences().parseNumbersLegacy(decryptResult, type);
                        }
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class AddComplaintTask extends RequestTask {

        private String complaintType, complaintTitle, complaintContent;

        private AddComplaintTask(String complaintType, String complaintTitle, String complaintContent, ScreenHost callback) {
            super(callback);
            this.complaintType = complaintType;
            this.complaintTitle = complaintTitle;
            this.complaintContent = complaintContent;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = getStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getProfileId();

            String xmlSend = "<req><proc>dodajReklamacje</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp><tytul>"
                    + TextUtils.htmlEncode(complaintTitle) + "</tytul><tresc>" + TextUtils.htmlEncode(complaintContent) + "</tresc><typ>" + complaintType + "</typ>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encrypt(z, n, xmlSend,
                    App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.getContext()).post(jsonStringQ, App.component
                        .getSessionHolder().getSession().getConnectionSettings().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(encryptedSend);
                    } else if (TextUtils.isEmpty(decryptResult)
                            || decryptResult.equalsIgnoreCase("300")
                            || decryptResult.equalsIgnoreCase("400")) {
                        result = "";
                    } else {
                        result = getPreferences().parseResult(decryptResult);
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class RemoveComplaintTask extends RequestTask {

        private String cardId;

        private RemoveComplaintTask(String cardId, ScreenHost callback) {
            super(callback);
            this.cardId = cardId;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = getStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getProfileId();

            String xmlSend = "<req><proc>usunReklamacje</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp>" + "<id>"
                    + cardId + "</idKarty></params></req>";

            String encryptedXMlSend = getStorage().encrypt(z, n, xmlSend,
                    App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.getContext()).post(jsonStringQ, App.component
                        .getSessionHolder().getSession().getConnectionSettings().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(encryptedSend);
                    } else if (TextUtils.isEmpty(decryptResult)
                            || decryptResult.equalsIgnoreCase("300")
                            || decryptResult.equalsIgnoreCase("400")) {
                        result = "";
                    } else {
                        result = getPreferences().parseResult(decryptResult);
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class FetchComplaintsTask extends RequestTask {

        private FetchComplaintsTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = App.component.getKeyStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];

            String xmlSend = "<req><proc>pobierzReklamacje</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                    + App.component.getUserRepository().getActiveUser().getProfileId() + "</idProfOp>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encrypt(z, n, xmlSend,
                    App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.getContext()).post(jsonStringQ, App.component
                        .getSessionHolder().getSession().getConnectionSettings().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        result = getPreferences().parseComplaints(encryptedSend);
                    } else {
                        result = getPreferences().parseComplaints(decryptResult);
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class BlockChannelTask extends RequestTask {

        private String password = "", channel = "", blockFlag = "", authToken = "";

        private BlockChannelTask(String password, String channel,
                                String blockFlag, String authToken, ScreenHost callback) {
            super(callback);
            this.password = password;
            this.channel = channel;
            this.blockFlag = blockFlag;
            this.authToken = authToken;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = getStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getProfileId();

            String xmlSend = "<req><proc>blokujKanal</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp>" + "<kanal>"
                    + channel + "</kanal><pass>" + TextUtils.htmlEncode(password) + "</pass>"
                    + "<blokuj>" + blockFlag + "</blokuj>"
                    + "</params></req>";

            String encryptedXMlSend;
            if (blockFlag.trim().equalsIgnoreCase("false")) {
                encryptedXMlSend = getStorage().encryptWithAuth(authToken, z, n, xmlSend,
                        App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            } else {
                encryptedXMlSend = getStorage().encrypt(z, n, xmlSend,
                        App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            }

            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.getContext()).post(jsonStringQ, App.component
                        .getSessionHolder().getSession().getConnectionSettings().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(encryptedSend);
                    } else if (TextUtils.isEmpty(decryptResult)
                            || decryptResult.equalsIgnoreCase("300")
                            || decryptResult.equalsIgnoreCase("400")) {
                        result = "";
                    } else {
                        result = getPreferences().parseResult(decryptResult);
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class FetchChannelsTask extends RequestTask {

        private FetchChannelsTask(ScreenHost callback) {
            super(callback);
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = App.component.getKeyStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];

            String xmlSend = "<req><proc>pobierzKanaly</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                    + App.component.getUserRepository().getActiveUser().getProfileId() + "</idProfOp>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encrypt(z, n, xmlSend,
                    App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.getContext()).post(jsonStringQ, App.component
                        .getSessionHolder().getSession().getConnectionSettings().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        result = getPreferences().parseChannels(encryptedSend);
                    } else {
                        result = getPreferences().parseChannels(decryptResult);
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class CardPinTask extends RequestTask {

        private String password = "", pin = "", cardId = "", authToken = "";

        private CardPinTask(String password, String pin, String cardId, String authToken, ScreenHost callback) {
            super(callback);
            this.password = password;
            this.pin = pin;
            this.cardId = cardId;
            this.authToken = authToken;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject userJson = new JSONObject();
            String result;
            String[] arrayEncrypt = getStorage().getEncodedKeys()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getProfileId();

            String xmlSend = "<req><proc>pinKarty</proc><params><s>" + App.component.getSessionHolder().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp>" + "<idKarty>"
                    + cardId + "</idKarty>" + "<pass>" + TextUtils.htmlEncode(password) + "</pass>" + "<pin>" + pin + "</pin></params></req>";

            String encryptedXMlSend = getStorage().encryptWithAuth(authToken, z, n, xmlSend,
                    App.component.getSessionHolder().getSession().getConnectionSettings().getEncryptionKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.getSessionHolder().getSession().getConnectionSettings().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionHolder().getSession().getConnectionSettings().getRsaPayload(), App.component.getSessionHolder().getSession().getConnectionSettings().getRsaKey()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.getContext()).post(jsonStringQ, App.component
                        .getSessionHolder().getSession().getConnectionSettings().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decrypt(
                            Base64.decode(n, 0),
                            Base64.decode(z, 0),
                            encryptedSend);

                    if (decryptResult.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(encryptedSend);
                    } else if (TextUtils.isEmpty(decryptResult)
                            || decryptResult.equalsIgnoreCase("300")
                            || decryptResult.equalsIgnoreCase("400")) {
                        result = "";
                    } else {
                        result = getPreferences().parseResult(decryptResult);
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
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

}
