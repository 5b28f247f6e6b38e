package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.RsaEncryptor;

public class BankOperations extends BaseDialogFragment {

    /**
     * Escapes &, <, >, and quotes so user input cannot alter the XML envelope; for example, "A&B"
     * becomes "A&amp;B". A null value stays null, and string concatenation then writes the text
     * "null" into the element.
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Sends the blikRealizujPrzelew request. The certificate alias is always used for encryption,
     * and the reply goes through parsePaymentResult.
     */
    private class BlikPaymentTask extends RequestTask {
        private String accountNumber = "";
        private String accountPrefix = "";
        private String recipientPhone = "";
        private String recipientName = "";
        private String amount = "";
        private String currency = "";
        private String title = "";
        private String password = "";
        private String certAlias = "";
        private String jscCode = "";
        private String fdsId = "";

        private BlikPaymentTask(String account, String prefix, String phone, String name, String amt, String cur, String desc, String pass, String cert, String jsc, String fds, ScreenHost host) {
            super(host);
            this.accountNumber = account;
            this.accountPrefix = prefix;
            this.recipientPhone = phone;
            this.recipientName = name;
            this.amount = amt;
            this.currency = cur;
            this.title = desc;
            this.password = pass;
            this.certAlias = cert;
            this.jscCode = jsc;
            this.fdsId = fds;
        }

        @Override
        protected String runRequest(String... args) {
            JSONObject arguments = new JSONObject();
            // getKeys() must contain a '#': index 0 is passed as the cert part and index 1 as the
            // base64 key. In this task these lines run before any try, so a string without '#'
            // throws out of doInBackground instead of producing a result string.
            String[] certInfo = getCrypto().getKeys().split("#");
            String certFile = certInfo[0];
            String base64String = certInfo[1];
            String sessionId = App.component.configStore().getConfig().getSessionId();
            String accountId = App.component.sessionManager().getProfile().getProfileId();
            String account = xmlText(this.accountNumber);
            String prefix = xmlText(this.accountPrefix);
            String phone = xmlText(this.recipientPhone);
            String name = xmlText(this.recipientName);
            // Turns a decimal comma into a dot: "12,50" becomes "12.50". A null amount throws
            // here, outside the try.
            String amt = this.amount.replace(",", ".");
            String cur = xmlText(this.currency);
            String desc = xmlText(this.title);
            String pass = xmlText(this.password);
            String jsc = xmlText(this.jscCode);
            String fds = xmlText(this.fdsId);
            String result = "";
            // Whitespace is removed as well, so "1 234,50" is sent as "1234.50". The result is
            // escaped again when it is inserted into the XML.
            String cleanAmount = amt.replaceAll("\\s", "");
            // sessionId and accountId are inserted unescaped; every user-supplied value has
            // already been passed through xmlText.
            String xml = "<req><proc>blikRealizujPrzelew</proc><params>" + "<s>" + sessionId + "</s>" + "<idProfOp>" + accountId + "</idProfOp>"
                    + "<nrRach>" + account + "</nrRach>" + "<prefix>" + prefix + "</prefix>" + "<telOdb>" + phone + "</telOdb>" + "<nazwaOdb>" + name + "</nazwaOdb>"
                    + "<kwota>" + xmlText(cleanAmount) + "</kwota>" + "<waluta>" + cur + "</waluta>" + "<tytul>" + desc + "</tytul>" + "<pass>" + pass + "</pass>" + "<jsc>" + jsc + "</jsc>"
                    + "<idFds>" + fds + "</idFds>" + "</params></req>";
            String encrypted = getCrypto().encryptWithCert(this.certAlias, certFile, base64String, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());
            try {
                arguments.put("arg1", getDeviceId());
                arguments.put("arg2", App.component.configStore().getConfig().getSettings().getClientId());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.configStore().getConfig().getSettings().getDeviceSecret(), App.component.configStore().getConfig().getSettings().getPublicKey()));
                arguments.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(arguments.toString(), App.component.configStore().getConfig().getSettings().getServiceUrl(), "3");
                try {
                    String decrypted = getCrypto().decrypt(Base64.decode(base64String, 0), Base64.decode(certFile, 0), response);
                    // A decrypted value of "error" means the raw response is parsed instead. An
                    // empty value, "300" or "400" yields "" here, where the other tasks return
                    // "NOK".
                    if (decrypted.equalsIgnoreCase("error")) {
                        result = getParser().parsePaymentResult(response);
                    } else if (TextUtils.isEmpty(decrypted) || decrypted.equalsIgnoreCase("300") || decrypted.equalsIgnoreCase("400")) {
                        result = "";
                    } else {
                        result = getParser().parsePaymentResult(decrypted);
                    }
                } catch (Exception e) {
                    // Failures return the exception message, which can be null; handleResult then
                    // passes null to setData.
                    result = e.getMessage();
                }
            } catch (Exception e) {
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return runRequest((String[]) args);
        }
    }

    private class BlikSettingsTask extends RequestTask {
        private boolean contactsAllowed = false;
        private boolean requestsAllowed = false;
        private boolean transfersAllowed = false;
        private String password;
        private String certAlias;

        private BlikSettingsTask(boolean contacts, boolean requests, boolean transfers, String pass, String cert, ScreenHost host) {
            super(host);
            this.password = pass;
            this.certAlias = cert;
            this.contactsAllowed = contacts;
            this.requestsAllowed = requests;
            this.transfersAllowed = transfers;
        }

        @Override
        protected String runRequest(String... args) {
            String result = "NOK";
            JSONObject payload = new JSONObject();
            
            try {
                String[] certificateParts = getCrypto().getKeys().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.configStore().getConfig().getSessionId();
                String userId = App.component.sessionManager().getProfile().getProfileId();
                String pass = xmlText(this.password);
                // The flags are sent as the text "true" or "false".
                String contactsStr = String.valueOf(this.contactsAllowed);
                String requestsStr = String.valueOf(this.requestsAllowed);
                String transfersStr = String.valueOf(this.transfersAllowed);
                String xml = "<req><proc>blikZmienUstawienia</proc><params><s>" + sessionId + "</s><idProfOp>" + userId
                        + "</idProfOp><pass>" + pass + "</pass><kontakty>" + contactsStr + "</kontakty><prosba>" + requestsStr
                        + "</prosba><przelewOdb>" + transfersStr + "</przelewOdb></params></req>";

                String encrypted = "";
                // A blank certAlias falls back to plain encrypt without a certificate. A null
                // certAlias throws, and the task ends with "NOK".
                if (!this.certAlias.trim().equalsIgnoreCase("")) {
                    encrypted = getCrypto().encryptWithCert(this.certAlias, certUrl, base64Key, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());
                } else {
                    encrypted = getCrypto().encrypt(certUrl, base64Key, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());
                }

                payload.put("arg1", getDeviceId());
                payload.put("arg2", App.component.configStore().getConfig().getSettings().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.configStore().getConfig().getSettings().getDeviceSecret(), App.component.configStore().getConfig().getSettings().getPublicKey()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.configStore().getConfig().getSettings().getServiceUrl(), "3");
                
                try {
                    String certKey = App.component.crypto().decrypt(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response);
                    // Every branch that parses returns at once. Empty, "300", "400", or any
                    // exception falls through and returns "NOK".
                    if (certKey.equalsIgnoreCase("error")) {
                        result = getParser().parseStatus(response);
                        return result;
                    }
                    if (!TextUtils.isEmpty(certKey) && !certKey.equalsIgnoreCase("300") && !certKey.equalsIgnoreCase("400")) {
                        result = getParser().parseStatus(certKey);
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "NOK";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return runRequest((String[]) args);
        }
    }

    private class BlikAcceptAuthTask extends RequestTask {
        private String txRef;
        private String password;
        private String certAlias;
        private final String profileId;
        private String cpCode;

        private BlikAcceptAuthTask(String ref, String pass, String cert, String profile, String cp, ScreenHost host) {
            super(host);
            this.txRef = ref;
            this.password = pass;
            this.certAlias = cert;
            this.profileId = profile;
            this.cpCode = cp;
        }

        @Override
        protected String runRequest(String... args) {
            JSONObject payload = new JSONObject();
            String result = "NOK";
            
            try {
                String[] certificateParts = getCrypto().getKeys().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.configStore().getConfig().getSessionId();
                String ref = xmlText(this.txRef);
                String pass = xmlText(this.password);
                // Unlike the tasks that read the profile id from the session manager, this one
                // takes it from the caller and escapes it.
                String profile = xmlText(this.profileId);
                String cp = xmlText(this.cpCode);
                String xml = "<req><proc>blikAkceptujAut</proc><params><s>" + sessionId + "</s><idProfOp>" + profile
                        + "</idProfOp><txRef>" + ref + "</txRef><pass>" + pass + "</pass><cp>" + cp + "</cp></params></req>";

                String encrypted = getCrypto().encryptWithCert(this.certAlias, certUrl, base64Key, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());

                // Only this task appends "#15000" to the device id; all other requests send the
                // bare id.
                payload.put("arg1", getDeviceId() + "#15000");
                payload.put("arg2", App.component.configStore().getConfig().getSettings().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.configStore().getConfig().getSettings().getDeviceSecret(), App.component.configStore().getConfig().getSettings().getPublicKey()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.configStore().getConfig().getSettings().getServiceUrl(), "3");
                
                try {
                    String certKey = App.component.crypto().decrypt(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response);
                    if (certKey.equalsIgnoreCase("error")) {
                        result = getParser().parseStatus(response);
                        return result;
                    }
                    if (!TextUtils.isEmpty(certKey) && !certKey.equalsIgnoreCase("300") && !certKey.equalsIgnoreCase("400")) {
                        result = getParser().parseStatus(certKey);
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "NOK";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return runRequest((String[]) args);
        }
    }

    private class BlikSetAccountTask extends RequestTask {
        private String accountNumber;
        private String password;
        private String certAlias;

        private BlikSetAccountTask(String account, String pass, String cert, ScreenHost host) {
            super(host);
            this.accountNumber = account;
            this.password = pass;
            this.certAlias = cert;
        }

        @Override
        protected String runRequest(String... args) {
            JSONObject payload = new JSONObject();
            
            try {
                String[] certificateParts = getCrypto().getKeys().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String userId = getProfile().getProfileId();
                String sessionId = App.component.configStore().getConfig().getSessionId();
                String account = xmlText(this.accountNumber);
                String pass = xmlText(this.password);
                // In this request idProfOp comes before s, and the profile id comes from
                // getProfile() rather than the session manager.
                String xml = "<req><proc>blikUstawRachunek</proc><params><idProfOp>" + userId
                        + "</idProfOp><s>" + sessionId + "</s><nrRach>" + account + "</nrRach><pass>" + pass + "</pass></params></req>";

                String encrypted = "";
                // Here the choice of encryption depends on the password, not on certAlias. A blank
                // password means plain encrypt; a null password throws, and the task returns
                // "NOK".
                if (!this.password.trim().equalsIgnoreCase("")) {
                    encrypted = getCrypto().encryptWithCert(this.certAlias, certUrl, base64Key, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());
                } else {
                    encrypted = getCrypto().encrypt(certUrl, base64Key, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());
                }

                payload.put("arg1", getDeviceId());
                payload.put("arg2", App.component.configStore().getConfig().getSettings().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.configStore().getConfig().getSettings().getDeviceSecret(), App.component.configStore().getConfig().getSettings().getPublicKey()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.configStore().getConfig().getSettings().getServiceUrl(), "3");
                
                try {
                    // decryptForHost also gets this fragment and the host callback. Every path
                    // that does not parse a result returns "NOK".
                    String result = App.component.crypto().decryptForHost(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response, BankOperations.this, callback);
                    if (result.equalsIgnoreCase("error")) {
                        return getParser().parseStatus(response);
                    }
                    if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("300") && !result.equalsIgnoreCase("400")) {
                        return getParser().parseStatus(result);
                    }
                    return "NOK";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "NOK";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "NOK";
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return runRequest((String[]) args);
        }
    }

    private class BlikCancelCodeTask extends RequestTask {
        private String rejectCode = "";
        private final String blikCode;
        private String txRef;
        private final String profileId;
        private String cpCode;

        private BlikCancelCodeTask(String code, String ref, String profile, String cp, String reason, ScreenHost host) {
            super(host);
            this.blikCode = code;
            this.txRef = ref;
            this.profileId = profile;
            this.cpCode = cp;
            this.rejectCode = reason;
        }

        @Override
        protected String runRequest(String... args) {
            JSONObject payload = new JSONObject();
            String result = "NOK";
            
            try {
                String[] certificateParts = getCrypto().getKeys().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.configStore().getConfig().getSessionId();
                String profile = xmlText(this.profileId);
                String code = xmlText(this.blikCode);
                String ref = xmlText(this.txRef);
                String cp = xmlText(this.cpCode);
                String reason = xmlText(this.rejectCode);
                String xml = "<req><proc>blikAnulujKod</proc><params><s>" + sessionId + "</s><idProfOp>" + profile
                        + "</idProfOp><kod>" + code + "</kod><txRef>" + ref + "</txRef><cp>" + cp + "</cp><rejectCode>" + reason
                        + "</rejectCode></params></req>";

                // Cancelling uses plain encrypt, so no certificate alias is involved even though
                // the XML carries a reason code.
                String encrypted = getCrypto().encrypt(certUrl, base64Key, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());

                payload.put("arg1", getDeviceId());
                payload.put("arg2", App.component.configStore().getConfig().getSettings().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.configStore().getConfig().getSettings().getDeviceSecret(), App.component.configStore().getConfig().getSettings().getPublicKey()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.configStore().getConfig().getSettings().getServiceUrl(), "3");
                
                try {
                    String decrypted = App.component.crypto().decryptForHost(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response, BankOperations.this, callback);
                    if (decrypted.equalsIgnoreCase("error")) {
                        result = getParser().parseStatus(response);
                        return result;
                    }
                    if (!TextUtils.isEmpty(decrypted) && !decrypted.equalsIgnoreCase("300") && !decrypted.equalsIgnoreCase("400")) {
                        result = getParser().parseStatus(decrypted);
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "NOK";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return runRequest((String[]) args);
        }
    }

    private class BlikFetchAuthTask extends RequestTask {
        private String cachedResult = "";
        private final String blikCode;
        private final String profileId;

        private BlikFetchAuthTask(String code, String profile, ScreenHost host) {
            super(host);
            this.blikCode = code;
            this.profileId = profile;
        }

        @Override
        protected String runRequest(String... args) {
            String result = "NOK";
            JSONObject payload = new JSONObject();
            
            try {
                String[] certificateParts = getCrypto().getKeys().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.configStore().getConfig().getSessionId();
                String profile = xmlText(this.profileId);
                String code = xmlText(this.blikCode);
                String xml = "<req><proc>blikPobierzAut</proc><params><s>" + sessionId + "</s><idProfOp>" + profile
                        + "</idProfOp><kod>" + code + "</kod></params></req>";

                String encrypted = getCrypto().encrypt(certUrl, base64Key, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());

                payload.put("arg1", getDeviceId());
                payload.put("arg2", App.component.configStore().getConfig().getSettings().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.configStore().getConfig().getSettings().getDeviceSecret(), App.component.configStore().getConfig().getSettings().getPublicKey()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.configStore().getConfig().getSettings().getServiceUrl(), "3");
                // Decryption here is outside a nested try. Any failure, from the keys to parsing,
                // is swallowed by the single catch and leaves "NOK".
                String certKey = App.component.crypto().decryptForHost(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response, BankOperations.this, callback);
                
                if (certKey.equalsIgnoreCase("error")) {
                    result = getParser().parseAuthorization(response);
                } else if (!TextUtils.isEmpty(certKey) && !certKey.equalsIgnoreCase("300") && !certKey.equalsIgnoreCase("400")) {
                    result = getParser().parseAuthorization(certKey);
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return runRequest((String[]) args);
        }
    }

    private class BlikFetchCodeTask extends RequestTask {
        private String extraData = "";
        private String childLogin = "";
        private final String code;

        private BlikFetchCodeTask(String code, String extra, String login, ScreenHost host) {
            super(host);
            this.code = code;
            this.extraData = extra;
            this.childLogin = login;
        }

        @Override
        protected String runRequest(String... args) {
            JSONObject payload = new JSONObject();
            String result = "NOK";
            
            try {
                String[] certificateParts = getCrypto().getKeys().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.configStore().getConfig().getSessionId();
                String userId = getProfile().getProfileId();
                String login = xmlText(this.childLogin);
                // Only the child login is sent with the session and profile; a null login is
                // written as the text "null".
                String xml = "<req><proc>blikPobierzKod</proc><params><s>" + sessionId + "</s><idProfOp>" + userId
                        + "</idProfOp><loginDziecka>" + login + "</loginDziecka></params></req>";

                String encrypted = getCrypto().encrypt(certUrl, base64Key, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());

                payload.put("arg1", getDeviceId());
                payload.put("arg2", App.component.configStore().getConfig().getSettings().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.configStore().getConfig().getSettings().getDeviceSecret(), App.component.configStore().getConfig().getSettings().getPublicKey()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.configStore().getConfig().getSettings().getServiceUrl(), "3");
                
                try {
                    String certKey = App.component.crypto().decrypt(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response);
                    if (certKey.equalsIgnoreCase("error")) {
                        result = getParser().parseCode(response);
                        return result;
                    }
                    if (!TextUtils.isEmpty(certKey) && !certKey.equalsIgnoreCase("300") && !certKey.equalsIgnoreCase("400")) {
                        result = getParser().parseCode(certKey);
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "NOK";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return runRequest((String[]) args);
        }
    }

    /**
     * Runs two requests in sequence: otworzSesje opens a session, then zaloguj sends the
     * credentials, and the server reply is stored across several settings.
     */
    private class LoginTask extends RequestTask {
        private String password = "";
        private String jscCode = "";
        private final String certAlias;

        private LoginTask(String cert, String pass, String jsc, ScreenHost host) {
            super(host);
            this.certAlias = cert;
            this.password = pass;
            this.jscCode = jsc;
        }

        @Override
        protected String runRequest(String... args) {
            JSONObject payload = new JSONObject();
            
            try {
                String[] certificateParts = getCrypto().getKeys().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String xml = "<req><proc>otworzSesje</proc><params></params></req>";
                String encrypted = getCrypto().encrypt(certUrl, base64Key, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());
                payload.put("arg1", getDeviceId());
                payload.put("arg2", App.component.configStore().getConfig().getSettings().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.configStore().getConfig().getSettings().getDeviceSecret(), App.component.configStore().getConfig().getSettings().getPublicKey()));
                payload.put("arg4", encrypted);

                // Phase one uses channel "3" and the shared apiClient. The return of
                // parseSessionOpen is discarded; phase two reads the session id back from the
                // config store.
                String response = App.component.apiClient().sendRequest(payload.toString(), App.component.configStore().getConfig().getSettings().getServiceUrl(), "3");
                String certKey = App.component.crypto().decrypt(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response);
                
                // An "error" result, an empty result, "300", or "400" leaves the session-open
                // reply unparsed; the error branch parses the raw response.
                if (certKey.equalsIgnoreCase("error")) {
                    getParser().parseSessionOpen(response);
                } else if (!TextUtils.isEmpty(certKey) && !certKey.equalsIgnoreCase("300") && !certKey.equalsIgnoreCase("400")) {
                    getParser().parseSessionOpen(certKey);
                }
            } catch (Exception e) {
            }

            // Phase two always runs, even when phase one failed silently. It sends whatever
            // session id the config store holds at this point.
            try {
                String[] certificateParts = getCrypto().getKeys().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.configStore().getConfig().getSessionId();
                // The OS release and the build fingerprint are joined with "_" and inserted
                // without xmlText escaping, unlike the password and jsc values.
                String deviceInfo = Build.VERSION.RELEASE + "_" + Build.FINGERPRINT;
                String pass = xmlText(this.password);
                String jsc = xmlText(this.jscCode);
                String xml = "<req><proc>zaloguj</proc><params><s>" + sessionId + "</s><opr>" + deviceInfo
                        + "</opr><pass>" + pass + "</pass><jsc>" + jsc + "</jsc></params></req>";

                String encrypted = getCrypto().encryptWithCert(this.certAlias, certUrl, base64Key, xml, App.component.configStore().getConfig().getSettings().getEncryptionParams());

                payload.put("arg1", getDeviceId());
                payload.put("arg2", App.component.configStore().getConfig().getSettings().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.configStore().getConfig().getSettings().getDeviceSecret(), App.component.configStore().getConfig().getSettings().getPublicKey()));
                payload.put("arg4", encrypted);
                
                // The login request uses channel "B", and its reply is a '#'-separated list of
                // fields rather than one encrypted blob.
                String response = App.component.apiClient().sendRequest(payload.toString(), App.component.configStore().getConfig().getSettings().getServiceUrl(), "B");
                // The length-5 default only matters if response.split throws, for example on a
                // null response. Then every field read below hits a null element, falls into its
                // own catch, and the defaults stay in force.
                String[] responseParts = new String[5];
                String colorScheme = "";
                String seedKey = "";
                String sessionToken = "";

                // The response holds '#'-separated fields; fields that are missing keep their empty defaults
                try {
                    // For a response "X#1A2B3C#s1#1000#t#u": colorScheme is "#1A2B3C", seedKey is
                    // "s1", sessionToken is "1000", and fields 4 and 5 are read below. Too few
                    // fields throw here and leave the later values at their empty defaults.
                    responseParts = response.split("#");
                    colorScheme = "#" + responseParts[1];
                    // The literal "\\r\\r\\n" is the six visible characters backslash, r,
                    // backslash, r, backslash, n, not a line break, so only that escaped text is
                    // removed from the seed; real CR and LF characters survive apart from what
                    // trim() strips at the ends.
                    seedKey = responseParts[2].trim().replace("\\r\\r\\n", "");
                    // Removes every double quote in the field, so a quoted number such as
                    // "\"1000\"" can still be parsed as seconds below.
                    sessionToken = responseParts[3].replaceAll("\"", "");
                } catch (Exception e) {
                }

                String userToken = "";
                String userSession = "";

                try {
                    // Fields 4 and 5 are optional, but they share one try. If field 4 is missing,
                    // field 5 is never read. If only field 5 is missing, userToken is still kept.
                    if (!responseParts[4].trim().equalsIgnoreCase("")) {
                        // The '#' is added back to the token because split removed it.
                        userToken = "#" + responseParts[4];
                    }

                    if (!responseParts[5].trim().equalsIgnoreCase("")) {
                        userSession = responseParts[5].trim();
                        // Strips one leading and one trailing double quote only; quotes inside the
                        // value stay.
                        userSession = userSession.replace("\\r\\r\\n", "").replaceAll("^\"|\"$", "");
                    }
                } catch (Exception e) {
                }

                try {
                    // Reads responseParts[1] again, so a blank accent field never stores the bare
                    // "#" that colorScheme starts with.
                    if (!responseParts[1].trim().equalsIgnoreCase("")) {
                        ThemeColors.getInstance().setAccentColor(colorScheme);
                        App.component.configStore().getConfig().getSettings().saveAccentColor(colorScheme);
                    }
                } catch (Exception e) {
                }

                try {
                    if (!seedKey.trim().equalsIgnoreCase("")) {
                        App.component.configStore().getConfig().getSettings().setSeed(seedKey);
                    }
                } catch (Exception e) {
                }

                try {
                    // A blank session value does not keep the stored one; it resets to the
                    // default, so each login overwrites what the previous login saved.
                    if (!userSession.trim().equalsIgnoreCase("")) {
                        App.component.configStore().getConfig().getSettings().setUserSession(userSession);
                    } else {
                        App.component.configStore().getConfig().getSettings().setUserSession(App.component.configStore().getConfig().getSettings().getDefaultUserSession());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The same reset-to-default rule applies to the user token.
                    if (!userToken.trim().equalsIgnoreCase("")) {
                        App.component.configStore().getConfig().getSettings().setUserToken(userToken);
                    } else {
                        App.component.configStore().getConfig().getSettings().setUserToken(App.component.configStore().getConfig().getSettings().getDefaultUserToken());
                    }
                } catch (Exception e) {
                }

                // Offset between the local UTC clock and the server time sent in seconds
                try {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // Local UTC epoch millis minus server seconds times 1000; for example, a local
                    // 5,000,000 ms and a server field "4990" give an offset of 10,000 ms. An empty
                    // or non-numeric field throws NumberFormatException and the offset falls back
                    // to 0.
                    App.component.sessionManager().setTimeOffset(calendar.getTimeInMillis() - Long.valueOf(sessionToken).longValue() * 1000);
                } catch (Exception e) {
                    try {
                        App.component.sessionManager().setTimeOffset(0L);
                    } catch (Exception nestedError) {
                        // "NOK2" here means even resetting the offset failed. The outer catch uses
                        // the same code for any failure before response processing; "NOK1" is kept
                        // for decryption or parsing failures.
                        return "NOK2";
                    }
                }

                try {
                    String decrypted = "";
                    // This tests the first '#' part of the local keys string, not of the response.
                    // A blank first part hands the whole response to decryptForHost; otherwise
                    // only the response text before its first '#' is decrypted.
                    if (certificateParts[0].trim().equalsIgnoreCase("")) {
                        decrypted = getCrypto().decryptForHost(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response, BankOperations.this, callback);
                        if (decrypted.equalsIgnoreCase("error")) {
                            return getParser().parseLogin(response);
                        }
                        return getParser().parseLogin(decrypted);
                    }

                    decrypted = getCrypto().decryptForHost(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), responseParts[0], BankOperations.this, callback);
                    if (decrypted.equalsIgnoreCase("error")) {
                        return getParser().parseLogin(responseParts[0]);
                    }
                    return getParser().parseLogin(decrypted);
                } catch (Exception parsingError) {
                    parsingError.printStackTrace();
                    return "NOK1";
                }
            } catch (Exception e) {
                return "NOK2";
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return runRequest((String[]) args);
        }
    }

    /**
     * This is a raw AsyncTask: it must be started with a String[] argument array, because
     * doInBackground casts Object[] to String[]. Subclasses override runRequest; the default
     * returns null.
     */
    class RequestTask extends AsyncTask {
        final ScreenHost callback;

        private RequestTask(ScreenHost host) {
            this.callback = host;
        }

        protected String runRequest(String... args) {
            return null;
        }

        /**
         * The order is: clear the host's views, with failures ignored, then hand the result to the
         * host, then signal the fragment. The result may be null or any of the "NOK" codes.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            try {
                BankOperations.this.clearViews(this.callback.getContainer());
            } catch (Exception e) {
            }
            this.callback.setData(result);
            BankOperations.this.onRequestFinished();
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return runRequest((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            // onRequestStarted is skipped when the host activity is a LogActivity or
            // SplashActivity; every other host gets it.
            if (!(this.callback.getHostActivity() instanceof LogActivity) && !(this.callback.getHostActivity() instanceof SplashActivity)) {
                BankOperations.this.onRequestStarted();
            }
            try {
                // refreshView runs only while the host is active, and its failures are ignored;
                // callback.refresh() runs every time.
                if (this.callback.isActive()) {
                    BankOperations.this.refreshView(this.callback.getContainer());
                }
            } catch (Exception e) {
            }
            this.callback.refresh();
            super.onPreExecute();
        }
    }
}
