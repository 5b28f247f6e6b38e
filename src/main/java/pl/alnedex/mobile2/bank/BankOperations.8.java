package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Branch;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.RsaEncryptor;

// Transakcje

public class BankOperations extends BaseFragment {

    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    class RequestTask extends AsyncTask<String, Void, String> {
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
            } catch (Exception e) {
            }
            callback.setData(result);
            hideProgress();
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
            if (!(callback.getHostActivity() instanceof LogActivity)
                    && !(callback.getHostActivity() instanceof SplashActivity)) {
                showProgress();
            }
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

    private class OpenDepositTask extends RequestTask {
        private String inPass = "";
        private final Branch lokata;

        private OpenDepositTask(Branch lokata, String inPass, ScreenHost callback) {
            super(callback);
            this.lokata = lokata;
            this.inPass = inPass;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject postData = new JSONObject();
            // keys come as "k#s"
            String[] prepareVars = getCrypto().prepareKeys().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getProfile().getOperatorProfileId();
            String request = null, result = "";
            try {
                request = "<req><proc>otworzLokate</proc><params><s>"
                        + App.component.getSessionStore().getSession().getSessionId()
                        + "</s><idProfOp>"
                        + idProfOp
                        + "</idProfOp>" + "<nrRach>" + lokata.getIndex()
                        + "</nrRach>" + "<kontoLokaty>" + lokata.getCount()
                        + "</kontoLokaty>" + "<kwota>"
                        + lokata.getCountry().replace(",", ".") + "</kwota>"
                        + "<waluta>" + lokata.getPhone() + "</waluta>"
                        + "<odnawialna>" + lokata.getActive() + "</odnawialna>"
                        + "<odsetkiDoLokaty>" + lokata.getVisible()
                        + "</odsetkiDoLokaty>" + "<pass>" + inPass
                        + "</pass></params></req>";
                String requestEnc = getCrypto().encryptAuthorizedRequest(params[0], k, s,
                        request, App.component.getSessionStore().getSession().getConfig().getCipherKey());
                postData.put("arg1", getServiceUrl());
                postData.put("arg2", App.component.getSessionStore().getSession().getConfig().getClientId());
                postData.put("arg3", RsaEncryptor.encryptRsa(App.component
                        .getSessionStore().getSession().getConfig().getDeviceData(), App.component
                        .getSessionStore().getSession().getConfig().getPublicKey()));
                postData.put("arg4", requestEnc);
                String tempResult = new ApiClient(App.component.getContext())
                        .sendRequest(postData.toString(), App.component
                                .getSessionStore().getSession().getConfig().getServiceAddress(), "3");
                try {
                    String decrypt = getCrypto().decryptResponse(
                            Base64.decode(s, Base64.DEFAULT),
                            Base64.decode(k, Base64.DEFAULT), tempResult);
                    if (decrypt.equalsIgnoreCase("error")) {
                        result = getParser().parseResult(tempResult);
                    } else if (!TextUtils.isEmpty(decrypt)
                            && !decrypt.equalsIgnoreCase("300")
                            && !decrypt.equalsIgnoreCase("400")) {
                        result = getParser().parseResult(decrypt);
                    }
                } catch (Exception ex) {
                    result = ex.getMessage();
                }
            } catch (Exception ex) {
                result = ex.getMessage();
            }
            return result;
        }

        @Override
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class CouponTask extends RequestTask {
        private String inPass = "";
        private String jsCode = "";
        private final Payment przelew;

        private CouponTask(Payment przelew, String inPass, String jsCode,
                           ScreenHost callback) {
            super(callback);
            this.przelew = przelew;
            this.inPass = inPass;
            this.jsCode = jsCode;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject postData = new JSONObject();
            String[] prepareVars = getCrypto().prepareKeys().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getProfile().getOperatorProfileId();
            String request = null, result = "";
            if (!params[0].equalsIgnoreCase("")) {
                request = "<req><proc>pobierzKupon</proc><params><s>"
                        + App.component.getSessionStore().getSession().getSessionId()
                        + "</s><idProfOp>"
                        + idProfOp
                        + "</idProfOp>"
                        + "<nrRach>"
                        + przelew.getAccountNumber()
                        + "</nrRach>"
                        + "<kwota>"
                        + przelew.getAmount().trim()
                        + "</kwota>"
                        + "<waluta>"
                        + przelew.getCurrency()
                        + "</waluta>"
                        + "<tytul>"
                        + escapeXml(przelew.getTitle())
                        + "</tytul>"
                        + "<kanalWysylki>"
                        + params[1]
                        + "</kanalWysylki>"
                        + "<mediumOdbioru>"
                        + params[2]
                        + "</mediumOdbioru>"
                        + "<telEmailOdbiorcy>"
                        + escapeXml(przelew.getRecipientLine1().replace(" ", ""))
                        + "</telEmailOdbiorcy>" + "<pass>"
                        + inPass + "</pass>" + "<jsc>"
                        + jsCode + "</jsc>"
                        + "</params></req>";
                String requestEnc = getCrypto().encryptAuthorizedRequest(params[0], k, s,
                        request, App.component.getSessionStore().getSession().getConfig().getCipherKey());
                try {
                    postData.put("arg1", getServiceUrl());
                    postData.put("arg2", App.component
                            .getSessionStore().getSession().getConfig().getClientId());
                    postData.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession().getConfig().getDeviceData(), App.component.getSessionStore().getSession().getConfig().getPublicKey()));
                    postData.put("arg4", requestEnc);
                    String tempResult = new ApiClient(
                            App.component.getContext())
                            .sendRequest(postData.toString(),
                                    App.component.getSessionStore().getSession().getConfig().getServiceAddress(), "3");
                    try {
                        String decrypt = getCrypto().decryptResponse(
                                Base64.decode(s, Base64.DEFAULT),
                                Base64.decode(k, Base64.DEFAULT), tempResult);
                        if (decrypt.equalsIgnoreCase("error")) {
                            result = getParser().parseCoupon(tempResult);
                        } else if (!TextUtils.isEmpty(decrypt)
                                && !decrypt.equalsIgnoreCase("300")
                                && !decrypt.equalsIgnoreCase("400")) {
                            result = getParser().parseCoupon(decrypt);
                        }
                    } catch (Exception ex) {
                        result = ex.getMessage();
                    }
                } catch (Exception ex) {
                    result = ex.getMessage();
                }
            }
            return result;
        }

        @Override
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class TopUpTask extends RequestTask {
        private String inPass = "";

        private TopUpTask(String inPass, ScreenHost callback) {
            super(callback);
            this.inPass = inPass;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject postData = new JSONObject();
            String[] prepareVars = getCrypto().prepareKeys().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getProfile().getOperatorProfileId();
            String request = null, result = "";
            String idApp = App.component.getSessionStore().getSession().getSessionId();
            String nrRach = params[1];
            String nrTelefonu = params[2];
            String kwota = params[3].replace(",", ".");
            String nazwaOperatora = params[4];
            request = "<req><proc>realizujDoladowanie</proc><params><s>"
                    + idApp + "</s><idProfOp>" + idProfOp + "</idProfOp>"
                    + "<nrRach>" + nrRach + "</nrRach>" + "<kwota>"
                    + kwota.replaceAll("\\s", "") + "</kwota>"
                    + "<nrTelefonu>" + "48" + nrTelefonu + "</nrTelefonu>"
                    + "<nazwaOperatora>" + nazwaOperatora + "</nazwaOperatora>"
                    + "<pass>" + inPass + "</pass>"
                    + "</params></req>";
            String requestEnc = getCrypto().encryptAuthorizedRequest(params[0], k, s,
                    request, App.component.getSessionStore().getSession().getConfig().getCipherKey());
            try {
                postData.put("arg1", getServiceUrl());
                postData.put("arg2", App.component.getSessionStore().getSession().getConfig().getClientId());
                postData.put("arg3", RsaEncryptor.encryptRsa(App.component
                        .getSessionStore().getSession().getConfig().getDeviceData(), App.component
                        .getSessionStore().getSession().getConfig().getPublicKey()));
                postData.put("arg4", requestEnc);
                String tempResult = new ApiClient(App.component.getContext()).sendRequest(
                        postData.toString(), App.component
                                .getSessionStore().getSession().getConfig().getServiceAddress(), "3");
                try {
                    String decrypt = getCrypto().decryptCheckedResponse(
                            Base64.decode(s, Base64.DEFAULT),
                            Base64.decode(k, Base64.DEFAULT), tempResult,
                            BankOperations.this, callback);
                    if (decrypt.equalsIgnoreCase("error")) {
                        result = getParser().parseTransfer(tempResult);
                    } else if (!TextUtils.isEmpty(decrypt)
                            && !decrypt.equalsIgnoreCase("300")
                            && !decrypt.equalsIgnoreCase("400")) {
                        result = getParser().parseTransfer(decrypt);
                    }
                } catch (Exception ex) {
                    result = ex.getMessage();
                }
            } catch (Exception ex) {
                result = ex.getMessage();
            }
            return result;
        }

        @Override
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class DewTransferTask extends RequestTask {
        private String inPass = "";
        private final Payment przelew;

        private DewTransferTask(Payment przelew, String inPass, ScreenHost callback) {
            super(callback);
            this.przelew = przelew;
            this.inPass = inPass;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject postData = new JSONObject();
            String[] prepareVars = getCrypto().prepareKeys().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getProfile().getOperatorProfileId();
            String request = null, result = "";
            String idGrupa = !przelew.getContractorGroupId().equalsIgnoreCase("-1") ? przelew
                    .getContractorGroupId() : "";
            String nazwaGrupa = "";
            try {
                nazwaGrupa = escapeXml(przelew.getContractorGroup());
            } catch (Exception ex) {
            }
            String opisKontrahenta = "";
            try {
                opisKontrahenta = escapeXml(przelew.getContractorDescription());
            } catch (Exception ex) {
            }
            if (!params[0].equalsIgnoreCase("")) {
                request = "<req><proc>realizujPrzelewDew</proc><params><s>"
                        + App.component.getSessionStore().getSession().getSessionId()
                        + "</s><idProfOp>"
                        + idProfOp
                        + "</idProfOp>"
                        + "<nrRach>"
                        + przelew.getAccountNumber()
                        + "</nrRach>"
                        + "<nrBlokred></nrBlokred>"
                        + "<rachOdb>"
                        + przelew.getRecipientAccount().replace(" ", "")
                        + "</rachOdb>"
                        + "<nazwaOdb>"
                        + escapeXml(przelew.getRecipientLine1())
                        + " "
                        + escapeXml(przelew.getRecipientLine2())
                        + "</nazwaOdb>"
                        + "<kwota>"
                        + przelew.getAmount().replace(",", ".")
                        .replaceAll("\\s", "")
                        + "</kwota>"
                        + "<waluta>"
                        + przelew.getCurrency()
                        + "</waluta>"
                        + "<tytul>"
                        + escapeXml(przelew.getTitle())
                        + "</tytul>"
                        + "<data>"
                        + przelew.getDate()
                        + "</data>"
                        + "<sposobReal></sposobReal>"
                        + "<typ>"
                        + params[1]
                        + "</typ>"
                        + "<bicOdb>"
                        + przelew.getRecipientBic()
                        + "</bicOdb>"
                        + "<krajOdb>"
                        + escapeXml(przelew.getRecipientCountry())
                        + "</krajOdb>"
                        + "<nazwaBankuOdb>"
                        + escapeXml(przelew.getRecipientBankName())
                        + "</nazwaBankuOdb>"
                        + "<pass>"
                        + inPass
                        + "</pass>"
                        + "<dodajKontrGrupaId>"
                        + idGrupa
                        + "</dodajKontrGrupaId>"
                        + "<dodajKontrGrupa>"
                        + nazwaGrupa
                        + "</dodajKontrGrupa>"
                        + "<dodajKontrOpis>"
                        + opisKontrahenta
                        + "</dodajKontrOpis><idFds>"
                        + przelew.getFdsId()
                        + "</idFds></params></req>";
                String requestEnc = getCrypto().encryptAuthorizedRequest(params[0], k, s,
                        request, App.component.getSessionStore().getSession().getConfig().getCipherKey());
                try {
                    postData.put("arg1", getServiceUrl());
                    postData.put("arg2", App.component
                            .getSessionStore().getSession().getConfig().getClientId());
                    postData.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession()
                            .getConfig().getDeviceData(), App.component.getSessionStore().getSession()
                            .getConfig().getPublicKey()));
                    postData.put("arg4", requestEnc);
                    String tempResult = new ApiClient(App.component.getContext()).sendRequest(postData
                            .toString(), App.component.getSessionStore().getSession()
                            .getConfig().getServiceAddress(), "3");
                    try {
                        String decrypt = getCrypto().decryptCheckedResponse(
                                Base64.decode(s, Base64.DEFAULT),
                                Base64.decode(k, Base64.DEFAULT), tempResult,
                                BankOperations.this, callback);
                        if (decrypt.equalsIgnoreCase("error")) {
                            result = getParser().parseTransfer(tempResult);
                        } else if (!TextUtils.isEmpty(decrypt)
                                && !decrypt.equalsIgnoreCase("300")
                                && !decrypt.equalsIgnoreCase("400")) {
                            result = getParser().parseTransfer(decrypt);
                        }
                    } catch (Exception ex) {
                        result = ex.getMessage();
                    }
                } catch (Exception ex) {
                    result = ex.getMessage();
                }
            }
            return result;
        }

        @Override
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class TransferTask2 extends RequestTask {
        private String inPass = "";
        private String jsCode = "";
        private String qrCode = "";

        private final Payment przelew;

        private TransferTask2(Payment przelew, String inPass, String jsCode, String qrCode,
                              ScreenHost callback) {
            super(callback);
            this.przelew = przelew;
            this.inPass = inPass;
            this.jsCode = jsCode;
            this.qrCode = qrCode;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject postData = new JSONObject();
            String[] prepareVars = getCrypto().prepareKeys().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getProfile().getOperatorProfileId();
            String request = null;
            String result = "";
            String idGrupa = !przelew.getContractorGroupId().equalsIgnoreCase("-1")
                    ? przelew.getContractorGroupId() : "";
            String nazwaGrupa = "";
            try {
                nazwaGrupa = escapeXml(przelew.getContractorGroup());
            } catch (Exception ex) {
            }
            String opisKontrahenta = "";
            try {
                opisKontrahenta = escapeXml(przelew.getContractorDescription());
            } catch (Exception ex) {
            }
            if (!params[0].equalsIgnoreCase("")) {
                // the "SP" type sends a different amount field
                if (!params[1].trim().equalsIgnoreCase("SP")) {
                    request = "<req><proc>realizujPrzelew</proc><params><s>"
                            + App.component.getSessionStore().getSession().getSessionId()
                            + "</s><idProfOp>"
                            + idProfOp
                            + "</idProfOp>"
                            + "<nrRach>"
                            + przelew.getAccountNumber()
                            + "</nrRach>"
                            + "<nrBlokred></nrBlokred>"
                            + "<rachOdb>"
                            + przelew.getRecipientAccount().replace(" ", "")
                            + "</rachOdb>"
                            + "<nazwaOdb>"
                            + escapeXml(przelew.getRecipientLine1())
                            + " "
                            + escapeXml(przelew.getRecipientLine2())
                            + " "
                            + escapeXml(przelew.getRecipientLine3())
                            + " "
                            + escapeXml(przelew.getRecipientLine4())
                            + "</nazwaOdb>"
                            + "<kwota>"
                            + przelew.getAmount().replace(",", ".").replaceAll(
                            "\\s", "") + "</kwota>"
                            + "<waluta>"
                            + przelew.getCurrency()
                            + "</waluta>" + "<tytul>" + escapeXml(przelew.getTitle())
                            + "</tytul>" + "<data>" + przelew.getDate()
                            + "</data>" + "<sposobReal>"
                            + przelew.getExecutionMode() + "</sposobReal>" + "<typ>"
                            + params[1]
                            + "</typ>"
                            + "<pass>"
                            + inPass
                            + "</pass>"
                            + "<dodajKontrGrupaId>"
                            + idGrupa
                            + "</dodajKontrGrupaId>"
                            + "<dodajKontrGrupa>"
                            + nazwaGrupa
                            + "</dodajKontrGrupa>"
                            + "<dodajKontrOpis>"
                            + opisKontrahenta
                            + "</dodajKontrOpis><jsc>"
                            + jsCode
                            + "</jsc>"
                            + "<qr>"
                            + qrCode
                            + "</qr><idFds>"
                            + przelew.getFdsId()
                            + "</idFds>" + "</params></req>";
                } else {
                    request = "<req><proc>realizujPrzelew</proc><params><s>"
                            + App.component.getSessionStore().getSession().getSessionId()
                            + "</s><idProfOp>"
                            + idProfOp
                            + "</idProfOp>"
                            + "<nrRach>"
                            + przelew.getAccountNumber()
                            + "</nrRach>"
                            + "<nrBlokred></nrBlokred>"
                            + "<rachOdb>"
                            + przelew.getRecipientAccount().replace(" ", "")
                            + "</rachOdb>"
                            + "<nazwaOdb>"
                            + escapeXml(przelew.getRecipientLine1())
                            + " "
                            + escapeXml(przelew.getRecipientLine2())
                            + " "
                            + escapeXml(przelew.getRecipientLine3())
                            + " "
                            + escapeXml(przelew.getRecipientLine4())
                            + "</nazwaOdb>"
                            + "<kwota>"
                            + przelew.getSplitPaymentAmount()
                            .replace(",", ".")
                            .replaceAll("\\s", "")
                            + "</kwota>"
                            + "<waluta>"
                            + przelew.getCurrency()
                            + "</waluta>"
                            + "<tytul>"
                            + escapeXml(przelew.getTitle())
                            + "</tytul>"
                            + "<data>"
                            + przelew.getDate()
                            + "</data>"
                            + "<sposobReal>"
                            + przelew.getExecutionMode()
                            + "</sposobReal>"
                            + "<typ>"
                            + params[1]
                            + "</typ>"
                            + "<pass>"
                            + inPass
                            + "</pass>"
                            + "<dodajKontrGrupaId>"
                            + idGrupa
                            + "</dodajKontrGrupaId>"
                            + "<dodajKontrGrupa>"
                            + nazwaGrupa
                            + "</dodajKontrGrupa>"
                            + "<dodajKontrOpis>"
                            + opisKontrahenta
                            + "</dodajKontrOpis><jsc>"
                            + jsCode
                            + "</jsc>"
                            + "<qr>"
                            + qrCode
                            + "</qr><idFds>"
                            + przelew.getFdsId()
                            + "</idFds>"
                            + "</params></req>";
                }
                String requestEnc = getCrypto().encryptAuthorizedRequest(params[0], k, s,
                        request, App.component.getSessionStore().getSession().getConfig().getCipherKey());
                try {
                    postData.put("arg1", getServiceUrl());
                    postData.put("arg2", App.component
                            .getSessionStore().getSession().getConfig().getClientId());
                    postData.put("arg3", RsaEncryptor.encryptRsa(App.component.getSessionStore().getSession()
                            .getConfig().getDeviceData(), App.component.getSessionStore().getSession()
                            .getConfig().getPublicKey()));
                    postData.put("arg4", requestEnc);
                    String tempResult = new ApiClient(
                            App.component.getContext()).sendRequest(postData
                                    .toString(), App.component.getSessionStore().getSession()
                            .getConfig().getServiceAddress(), "3");
                    try {
                        String decrypt = getCrypto().decryptCheckedResponse(
                                Base64.decode(s, Base64.DEFAULT),
                                Base64.decode(k, Base64.DEFAULT), tempResult,
                                BankOperations.this, callback);
                        if (decrypt.equalsIgnoreCase("error")) {
                            result = getParser().parseTransfer(tempResult);
                        } else if (!TextUtils.isEmpty(decrypt)
                                && !decrypt.equalsIgnoreCase("300")
                                && !decrypt.equalsIgnoreCase("400")) {
                            result = getParser().parseTransfer(decrypt);
                        }
                    } catch (Exception ex) {
                        result = ex.getMessage();
                    }
                } catch (Exception ex) {
                    result = ex.getMessage();
                }
            }
            return result;
        }

        @Override
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class PdfConfirmTask extends RequestTask {
        private String accountNumber = "";
        private String date = "";
        private String section = "";
        private String documentNumber = "";

        private PdfConfirmTask(String accountNumber, String date, String section, String documentNumber,
                               ScreenHost callback) {
            super(callback);
            this.accountNumber = accountNumber;
            this.date = date;
            this.section = section;
            this.documentNumber = documentNumber;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject postData = new JSONObject();
            String[] prepareVars = getCrypto().prepareKeys().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getProfile().getOperatorProfileId();
            String request = null, result = "";
            request = "<req><proc>potwierdzeniePdf</proc><params><s>"
                    + App.component.getSessionStore().getSession().getSessionId()
                    + "</s><idProfOp>"
                    + idProfOp
                    + "</idProfOp><nrRach>"
                    + accountNumber
                    + "</nrRach><data>"
                    + date
                    + "</data><przekroj>"
                    + section
                    + "</przekroj><nrDokumentu>"
                    + documentNumber + "</nrDokumentu></params></req>";
            String requestEnc = getCrypto().encryptRequest(k, s, request,
                    App.component.getSessionStore().getSession().getConfig().getCipherKey());
            try {
                postData.put("arg1", getServiceUrl() + "#20000");
                postData.put("arg2", App.component.getSessionStore().getSession().getConfig().getClientId());
                postData.put("arg3", RsaEncryptor.encryptRsa(App.component
                        .getSessionStore().getSession().getConfig().getDeviceData(), App.component
                        .getSessionStore().getSession().getConfig().getPublicKey()));
                postData.put("arg4", requestEnc);
                String tempResult = new ApiClient(App.component.getContext()).sendRequest(
                        postData.toString(), App.component
                                .getSessionStore().getSession().getConfig().getServiceAddress(), "3");
                try {
                    String decrypt = getCrypto().decryptCheckedResponse(
                            Base64.decode(s, Base64.DEFAULT),
                            Base64.decode(k, Base64.DEFAULT), tempResult,
                            BankOperations.this, callback);
                    if (decrypt.equalsIgnoreCase("error")) {
                        result = getParser().parsePdf(tempResult);
                    } else if (!TextUtils.isEmpty(decrypt)
                            && !decrypt.equalsIgnoreCase("300")
                            && !decrypt.equalsIgnoreCase("400")) {
                        result = getParser().parsePdf(decrypt);
                    }
                } catch (Exception ex) {
                    result = ex.getMessage();
                }
            } catch (Exception ex) {
                result = ex.getMessage();
            }
            return result;
        }

        @Override
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

    private class EmailConfirmTask extends RequestTask {
        private String accountNumber = "";
        private String date = "";
        private String section = "";
        private String documentNumber = "";
        private String email = "";
        private String password = "";

        private EmailConfirmTask(String accountNumber, String date, String section, String documentNumber,
                                 String email, String password, ScreenHost callback) {
            super(callback);
            this.accountNumber = accountNumber;
            this.date = date;
            this.section = section;
            this.documentNumber = documentNumber;
            this.email = email;
            this.password = password;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject postData = new JSONObject();
            String[] prepareVars = getCrypto().prepareKeys().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getProfile().getOperatorProfileId();
            String request = null, result = "";
            request = "<req><proc>potwierdzenieEmail</proc><params><s>"
                    + App.component.getSessionStore().getSession().getSessionId()
                    + "</s><idProfOp>"
                    + idProfOp
                    + "</idProfOp><nrRach>"
                    + accountNumber
                    + "</nrRach><data>"
                    + date
                    + "</data><przekroj>"
                    + section
                    + "</przekroj><nrDokumentu>"
                    + documentNumber
                    + "</nrDokumentu><email>"
                    + escapeXml(email)
                    + "</email><haslo>"
                    + password
                    + "</haslo></params></req>";
            String requestEnc = getCrypto().encryptRequest(k, s, request,
                    App.component.getSessionStore().getSession().getConfig().getCipherKey());
            try {
                postData.put("arg1", getServiceUrl());
                postData.put("arg2", App.component.getSessionStore().getSession().getConfig().getClientId());
                postData.put("arg3", RsaEncryptor.encryptRsa(App.component
                        .getSessionStore().getSession().getConfig().getDeviceData(), App.component
                        .getSessionStore().getSession().getConfig().getPublicKey()));
                postData.put("arg4", requestEnc);
                String tempResult = new ApiClient(App.component.getContext()).sendRequest(
                        postData.toString(), App.component
                                .getSessionStore().getSession().getConfig().getServiceAddress(), "3");
                try {
                    String decrypt = getCrypto().decryptCheckedResponse(
                            Base64.decode(s, Base64.DEFAULT),
                            Base64.decode(k, Base64.DEFAULT), tempResult,
                            BankOperations.this, callback);
                    if (decrypt.equalsIgnoreCase("error")) {
                        result = getParser().parseResult(tempResult);
                    } else if (!TextUtils.isEmpty(decrypt)
                            && !decrypt.equalsIgnoreCase("300")
                            && !decrypt.equalsIgnoreCase("400")) {
                        result = getParser().parseResult(decrypt);
                    }
                } catch (Exception ex) {
                    result = ex.getMessage();
                }
            } catch (Exception ex) {
                result = ex.getMessage();
            }
            return result;
        }

        @Override
        protected String doInBackground(String... params) {
            return runRequest(params);
        }
    }

}
