package pl.alnedex.mobile2.bank;

import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.crypto.PinCipher;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AtmLoan;
import pl.alnedex.mobile2.model.Branch;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.OperationResult;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.model.TransferSettings;
import pl.alnedex.mobile2.model.junior.ChildProfile;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.utils.RsaEncryptor;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.LoadingScreenView;

/**
 * Retained dialog fragment that starts one background task per bank operation. Each public method
 * builds a new task from its arguments, hands it the given ScreenHost and executes it at once.
 * None of them waits for a result.
 */
@SuppressWarnings("unchecked")
public class BankOperations extends BaseDialogFragment {

    /**
     * Sends the app version and the session login as a JSON payload, with the password as a
     * separate argument. If building or sending that request throws, it runs the base RequestTask
     * request instead.
     */
    class FallbackRequestTask extends RequestTask {
        private FallbackRequestTask(final ScreenHost mControl) {
            super(mControl);
        }

        @Override
        protected String runRequest(final String... params) {
            // The payload has only keys arg1, arg2 and arg4, and arg4 is always the empty string.
            try {
                JSONObject param1 = new JSONObject();
                param1.put("arg1", getAppVersion());
                // A missing session or missing credentials throws here. The catch below turns that
                // into the base-class request rather than a crash.
                param1.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                param1.put("arg4", "");
                // The password goes to sendRequest() as its own argument, so it never appears in the
                // JSON text built above.
                return getConfig().sendRequest(param1.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "C");
            } catch (Exception e) {
                // Every Exception lands here, including JSONException from put and anything thrown
                // by getConfig() or sendRequest(). The same params are passed on unchanged.
                return super.runRequest(params);
            }
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            // This cast only succeeds when execute() was given a String[]. request passes
            // new String[0].
            return runRequest((String[]) params);
        }
    }

    public BankOperations() {
        // The fragment instance is kept across activity recreation, such as a rotation, instead of
        // being destroyed and rebuilt with the activity.
        setRetainInstance(true);
    }

    /**
     * Requests started through this object and maybe still running; finished ones are dropped when
     * the next request starts.
     */
    private final List<RequestTask> startedTasks = new ArrayList<>();

    /**
     * Cancels every request that has not finished, so no reply reaches a host after the session
     * has been reset. A cancelled task hands nothing to its host.
     */
    public void cancelRequests() {
        for (RequestTask task : startedTasks) {
            task.cancel(true);
        }
        startedTasks.clear();
    }

    // Replaces any loading view in the container with a new one.
    private void refreshView(ViewGroup contentView) {
        // A null container is ignored, so no loading view is added either.
        if (contentView == null) return;

        for (int i=0, len=contentView.getChildCount(); i<len; i++) {
            View childView = contentView.getChildAt(i);
            if (childView instanceof LoadingScreenView) {
                contentView.removeViewAt(i);
            }
        }

        // addView appends the new view as the last child, so it is drawn above the existing
        // content.
        LoadingScreenView loadingScreenView = new LoadingScreenView(App.component.context(), null);
        contentView.addView(loadingScreenView);
    }

    /**
     * Prints whole values without a fraction and others with six decimals. For example, 12.0 gives
     * "12" and 12.5 gives "12.500000". String.format uses the default locale, so the separator may
     * be a comma, as in "12,500000".
     */
    private static String formatNumber(final double value) {
        // Values outside the long range saturate to Long.MIN_VALUE or Long.MAX_VALUE, the
        // comparison fails, and they take the "%f" branch. NaN casts to 0, also fails the
        // comparison, and prints as "NaN".
        long val = (long) value;
        return (value == val) ? String.format("%d", val) : String.format("%f", value);
    }


    private void clearViews(ViewGroup contentView) {
        // A null container is ignored. Unlike refreshView, no new loading view is added
        // afterwards.
        if (contentView == null) return;

        for (int i = 0, len = contentView.getChildCount(); i < len; i++) {
	        View view = contentView.getChildAt(i);

            if (view instanceof LoadingScreenView) {
                contentView.removeView(view);
            }
        }
    }

    public void checkPhonesVersion(String code, String phone, int operation, ScreenHost host) {
        // An empty params array means the task takes all of its data from the constructor.
        new BlikCheckPhonesVersionTask(code, phone, operation, host).execute(new String[0]);
    }

    public void signTransfers(String subAccount, String pass, String account, String type, Boolean accepted,
            ScreenHost host) {
        new SignTransfersTask(subAccount, pass, account, type, accepted, host).execute(new String[0]);
    }

    public void sendDomesticTransfer(String token, Payment payment, String type, String password, String jsCode,
            String qrCode, ScreenHost host) {
        // token and type are the positional params in that order.
        new TransferTask2(payment, password, jsCode, qrCode, host).execute(new String[]{token, type});
    }

    public void createStandingOrder(String accountId, Payment payment, String type, String password,
            String sessionCode, ScreenHost host) {
        // accountId and type travel as positional params. The rest go through the constructor.
        new TransferTask(payment, password, sessionCode, host).execute(new String[]{accountId, type});
    }

    public void atmOperation(String version, String platform, String command, String uuid, String option,
            String token, ScreenHost host) {
        new AtmOperationTask(version, platform, command, uuid, option, token, host).execute(new String[0]);
    }

    /**
     * ScreenHost sits in the middle of this parameter list, between code and srcCode. Most
     * arguments are Strings, so the compiler will not catch two of them being swapped at a call
     * site.
     */
    public void calculateCommission(String token, String type, String amount, String currency, String branch,
            String code, ScreenHost host, String srcCode, String srcAccount, String dstName, String dstAccount,
            String title1, String title2, String title3, String title4) {
        // The constructor argument order matches this method's parameter order exactly, host
        // included.
        new CommissionTask(token, type, amount, currency, branch, code, host, srcCode, srcAccount, dstName,
                dstAccount, title1, title2, title3, title4).execute(new String[0]);
    }

    /** The tax transfer's check before its details: the commission (pobierzProwizje), as calculateCommission. */
    public void verifyTaxTransfer(String recipientName1, String recipientName2, String recipientName3,
            String recipientName4, String title, String date, ScreenHost host, String accountNumber,
            String blockedAccount, String debitAccount, String amount, String currency, String transferType,
            String operationType, String bic) {
        calculateCommission(recipientName1, recipientName2, recipientName3, recipientName4, title, date, host,
                accountNumber, blockedAccount, debitAccount, amount, currency, transferType, operationType, bic);
    }

    public void sendConfirmation(String accountNumber, String date, String section, String documentNumber,
            String email, String password, ScreenHost host) {
        new EmailConfirmTask(accountNumber, date, section, documentNumber, email, password, host)
                .execute(new String[0]);
    }

    public void sendBlik(String name, String prefix, String phone, String title, String amount, ScreenHost host) {
        new BlikAcceptAuthTask(amount, prefix, phone, App.component.app().findActiveItem().getToken(), title, host).execute(new String[0]);
    }

    public void addDevice(String password, String token, String childId, String deviceName, ScreenHost host) {
        new AddDeviceTask(password, token, childId, deviceName, host).execute(new String[0]);
    }

    public void sendSmsCode(String msisdn, String deviceId, ScreenHost host) {
        new SendSmsCodeTask(msisdn, deviceId, host).execute(new String[0]);
    }

    public void fetchExchangeRate(ScreenHost host) {
        new ExchangeRateTask(host).execute(new String[0]);
    }

    public void sendDewTransfer(String accountId, String currency, Payment payment, String inputDate,
            ScreenHost host) {
        // accountId and currency are positional params in that order. payment and inputDate go
        // through the constructor.
        new DewTransferTask(payment, inputDate, host).execute(new String[]{accountId, currency});
    }

    public void toggleBlik(String name, String surname, boolean enable, String deviceId, ScreenHost host) {
        new BlikToggleTask(name, surname, enable, deviceId, host).execute(new String[0]);
    }

    public void listDevices(String deviceId, ScreenHost host) {
        new ListDevicesTask(deviceId, host).execute(new String[0]);
    }

    public void sendTransferWithPromptId(String accountId, Payment payment, String childId, String type,
            String prompt, String promptId, ScreenHost host) {
        // accountId comes first and childId second in params. prompt and promptId are separate
        // constructor arguments.
        new TransferTask2(payment, type, prompt, promptId, host).execute(new String[]{accountId, childId});
    }

    public void sendTransfer(String accountId, Payment payment, String currency, String type, String prompt,
            ScreenHost host) {
        // Same shape as sendTransferWithPromptId, but the second positional param is currency
        // rather than childId.
        new TransferTask(payment, type, prompt, host).execute(new String[]{accountId, currency});
    }

    public void modifyPending(String token, Payment payment, String currency, String type, ScreenHost host) {
        // The token, not an account id, is the first positional param here, followed by currency.
        new ModifyPendingTask(payment, type, host).execute(new String[]{token, currency});
    }

    public void saveOrder(String pushId, Order profile, ScreenHost host) {
        new RegisterPushIdTask(host, pushId, profile).execute(new String[0]);
    }

    public void loadOperations(Date fromDate, Date toDate, float minimumAmount, float maximumAmount,
            OperationFilter.OperationType operationType, int fromPage, int toPage, String productId, String pin,
            ScreenHost host) {
        // This overload filters by amount range, operation type and a page range.
        new HistoryTask(fromDate, toDate, minimumAmount, maximumAmount, operationType, fromPage, toPage, productId,
                pin, host).execute(new String[0]);
    }

    public void getHistory(Date fromDate, Date toDate, int position, String productId, String pin,
            ScreenHost host) {
        // This overload replaces the filters and page range with a single position.
        new HistoryTask(fromDate, toDate, position, productId, pin, host).execute(new String[0]);
    }

    public void listChildren(ScreenHost host) {
        new ListChildrenTask(host).execute(new String[0]);
    }

    public void fetchDocuments(ScreenHost host, String type) {
        new PaymentMethodsTask(host, type).execute(new String[0]);
    }

    public void fetchDocuments(ScreenHost host, String type, String accountId) {
        new PaymentMethodsTask(host, type, accountId).execute(new String[0]);
    }

    public void saveTemplate(ScreenHost host, String token, String password, Item template) {
        new AddTemplateTask(template, token, password, host).execute(new String[0]);
    }

    public void submitAtmLoan(MedicalRecord record, AtmLoan loan, String item1, String item2, ScreenHost host) {
        new LoanWithdrawTask(record, loan, item1, item2, host).execute(new String[0]);
    }

    public void activate(RegisterData registerData, String pin, String bankCode, String deviceInfo,
            ScreenHost host) {
        new RegisterDeviceTask(registerData, pin, bankCode, deviceInfo, host).execute(new String[0]);
    }

    public void fetchBlockades(Order2 blockade, ScreenHost host) {
        new BlockadesTask(blockade, host).execute(new String[0]);
    }

    public void submit(Contractor2 contractor, String name, String account, ScreenHost host) {
        new AddContractorTask(contractor, name, account, host).execute(new String[0]);
    }

    public void saveItem(Item item, String name, String value, ScreenHost host) {
        new AddTemplateTask(item, name, value, host).execute(new String[0]);
    }

    public void acceptBlikAuth(String ref, String pass, String cert, String profile, String cp, ScreenHost host) {
        new BlikAcceptAuthTask(ref, pass, cert, profile, cp, host).execute(new String[0]);
    }

    public void updateBlikSettings(boolean acceptWrong, boolean pesel, boolean nip, String regon, String phone,
            ScreenHost host) {
        new BlikSettingsTask(acceptWrong, pesel, nip, regon, phone, host).execute(new String[0]);
    }

    public void acceptTransfers(String subAccount, String pass, String account, String text, Boolean accepted,
            ScreenHost host) {
        new AcceptTransfersTask(subAccount, pass, account, text, accepted, host).execute(new String[0]);
    }

    public void sendForeignTransfer(String token, String type, Payment payment, String password, ScreenHost host) {
        // token and type are the positional params in that order.
        new DewTransferTask(payment, password, host).execute(new String[]{token, type});
    }

    /** zamknijLokate: the PIN step's key signs it, its password goes as pass. */
    public void closeDeposit(String signingKey, String depositAccount, String targetAccount, String password, ScreenHost host) {
        new CloseDepositTask(depositAccount, targetAccount, password, host).execute(new String[]{signingKey});
    }

    public void openDeposit(String token, Branch deposit, String password, ScreenHost host) {
        // token is the only positional param.
        new OpenDepositTask(deposit, password, host).execute(new String[]{token});
    }

    public void confirmPdf(String accountNumber, String date, String section, String documentNumber,
            ScreenHost host) {
        new PdfConfirmTask(accountNumber, date, section, documentNumber, host).execute(new String[0]);
    }

    public void useCoupon(String accountId, String channel, String medium, Payment payment, String password,
            String command, ScreenHost host) {
        // accountId, channel and medium are the positional params in that order. payment, password
        // and command go through the constructor.
        new CouponTask(payment, password, command, host).execute(new String[]{accountId, channel, medium});
    }

    public void changeAccount(String accountNumber, String settings, ScreenHost host) {
        new ChangeAccountTask(accountNumber, settings, host).execute(new String[0]);
    }

    public void setCardPin(String password, String pin, String cardId, String authToken, ScreenHost host) {
        new CardPinTask(password, pin, cardId, authToken, host).execute(new String[0]);
    }

    public void removeDevice(String password, String token, String deviceMark, ScreenHost host) {
        new RemoveDeviceTask(password, token, deviceMark, host).execute(new String[0]);
    }

    public void confirmPayment(String accountId, Payment payment, String currency, String childId, String type,
            String prompt, ScreenHost host) {
        // Three positional params in this order: accountId, currency, childId.
        new CouponTask(payment, type, prompt, host).execute(new String[]{accountId, currency, childId});
    }

    public void editPayment(String token, Payment payment, String currency, String type, ScreenHost host) {
        // Same layout as modifyPending: token first, then currency.
        new ModifyPendingTask(payment, type, host).execute(new String[]{token, currency});
    }

    public void addChild(String password, String token, ChildProfile child, ScreenHost host) {
        new AddChildTask(password, token, child, host).execute(new String[0]);
    }

    public void fetchPaymentMethods(ScreenHost host, String accountId) {
        new PaymentMethodsTask(host, accountId).execute(new String[0]);
    }

    public void submitForm(String field1, String field2, String field3, String field4, String field5,
            String formType, ScreenHost host) {
        // The five fields are positional in the order given. Only formType goes through the
        // constructor.
        new TopUpTask(formType, host).execute(new String[]{field1, field2, field3, field4, field5});
    }

    public void confirmOperation(String ref, String pass, String cert, String profile, String cp,
            ScreenHost host) {
        new BlikAcceptAuthTask(ref, pass, cert, profile, cp, host).execute(new String[0]);
    }

    public void setBlikOption(String password, String authToken, String id, String option, String description,
            String blockFlag, ScreenHost host) {
        new BlikOptionTask(password, authToken, id, option, description, blockFlag, host).execute(new String[0]);
    }

    public void loginSso(String mode, ScreenHost host) {
        new LoginSsoTask(mode, host).execute(new String[0]);
    }

    public void revokeCard(String password, String cryptoKey, String cardId, ScreenHost host) {
        new CardRestrictTask(password, cryptoKey, cardId, host).execute(new String[0]);
    }

    public void activateCard(String password, String cryptoKey, String cardId, ScreenHost host) {
        new CardActivateTask(password, cryptoKey, cardId, host).execute(new String[0]);
    }

    public void loadCardOrder(String accountNumber, ScreenHost host) {
        new CardOrderTask(accountNumber, host).execute(new String[0]);
    }

    /** key signs the request (CreateCardTask's params[0]); the rest are zalozKarte's fields. */
    public void orderCard(String key, String password, String cardId, String accountNumber, String a3ds,
            String houseNumber, String apartmentNumber, String city, String street, String postalCode,
            ScreenHost host) {
        new CreateCardTask(password, cardId, accountNumber, a3ds, city, postalCode, street, houseNumber,
                apartmentNumber, host).execute(new String[]{key});
    }

    public void disconnectDevice(String password, String serviceHost, String blockFlag, ScreenHost host) {
        new DisconnectDeviceTask(password, serviceHost, blockFlag, host).execute(new String[0]);
    }

    public void fetchAtmStatus(String qr, String time, ScreenHost host) {
        new AtmStatusTask(qr, time, host).execute(new String[0]);
    }

    public void applyForLoan(MedicalRecord record, AtmLoan loan, String password, String url, ScreenHost host) {
        new LoanWithdrawTask(record, loan, password, url, host).execute(new String[0]);
    }

    public void fetchBlikRequests(ScreenHost host) {
        new BlikFetchRequestsTask(host).execute(new String[0]);
    }

    public void sendPaymentRequest(String name, String prefix, String phone, String title, String amount, ScreenHost host) {
        new BlikSendTask(name, prefix, phone, title, amount, host).execute(new String[0]);
    }

    public void fetchComplaints(ScreenHost host) {
        new FetchComplaintsTask(host).execute(new String[0]);
    }

    public void sendMail(String type, String title, String content, ScreenHost host) {
        new AddComplaintTask(type, title, content, host).execute(new String[0]);
    }

    public void fetchBlikAuth(String code, String profile, ScreenHost host) {
        new BlikFetchAuthTask(code, profile, host).execute(new String[0]);
    }

    public void requestBlikCode(String code, String extra, String childLogin, ScreenHost host) {
        new BlikFetchCodeTask(code, extra, childLogin, host).execute(new String[0]);
    }

    public void getConfirmation(String accountNumber, String date, String section, String documentNumber,
            ScreenHost host) {
        new PdfConfirmTask(accountNumber, date, section, documentNumber, host).execute(new String[0]);
    }

    public void fetchBlockedNumbers(ScreenHost host) {
        new BlikGetBlockedTask(host).execute(new String[0]);
    }

    public void loadInstallments(ScreenHost host) {
        new CreditLimitTask(host).execute(new String[0]);
    }

    public void fetchChannels(ScreenHost host) {
        new FetchChannelsTask(host).execute(new String[0]);
    }

    public void changeLimits(String password, String cryptoKey, String cardId, String limits, ScreenHost host) {
        new CardLimitsTask(password, cryptoKey, cardId, limits, host).execute(new String[0]);
    }

    public void requestPassword(String login, String deviceId, ScreenHost host) {
        new PasswordRequestTask(login, deviceId, host).execute(new String[0]);
    }

    public void checkBlikPhones(String numbers, String type, ScreenHost host) {
        new BlikCheckPhonesTask(numbers, type, host).execute(new String[0]);
    }

    public void endSession(boolean callTheService, ScreenHost host) {
        new LogoutTask(callTheService, host).execute(new String[0]);
    }

    public void setCardLimits(String uuid, String password, String productId, String amount, ScreenHost host) {
        new CardLimitsTask(uuid, password, productId, amount, host).execute(new String[0]);
    }

    public void updateContact(String sessionId, String requestId, String firstName, String secondName,
            String lastName, String phone, String email, String pushId, String segment, String account, String token,
            ScreenHost host) {
        new FetchPersonalDataTask(sessionId, requestId, firstName, secondName, lastName, phone, email, pushId,
                segment, account, token, host).execute(new String[0]);
    }

    public void fetchOperation(String type, ScreenHost host) {
        new FetchAuthorizationOrderTask(type, host).execute(new String[0]);
    }

    public void removeComplaint(String token, ScreenHost host) {
        new RemoveComplaintTask(token, host).execute(new String[0]);
    }

    public void unlinkDevice(ScreenHost host) {
        new UnlinkDeviceTask(host).execute(new String[0]);
    }

    public void fetchBankInfo(String value, ScreenHost host) {
        new AcknowledgeRequestTask(value, host).execute(new String[0]);
    }

    public void blockCard(String password, String cryptoKey, String cardId, String blockFlag, ScreenHost host) {
        new CardBlockTask(password, cryptoKey, cardId, blockFlag, host).execute(new String[0]);
    }

    public void deleteMessage(String messageId, ScreenHost host) {
        new RemoveComplaintTask(messageId, host).execute(new String[0]);
    }

    public void blockChannel(String password, String channel, String blockFlag, String token, ScreenHost host) {
        new BlockChannelTask(password, channel, blockFlag, token, host).execute(new String[0]);
    }

    public void fetchBills(ScreenHost host) {
        new FetchBillsTask(host).execute(new String[0]);
    }

    public void authorize(String decision, String secret, Task authorization, String password, ScreenHost host) {
        // decision ("accept" or any other value to reject) comes first and secret second in params.
        new AuthorizationTask(authorization, password, host).execute(new String[]{decision, secret});
    }

    public void blockBlikNumber(String number, String blockFlag, ScreenHost host) {
        new BlikBlockNumberTask(number, blockFlag, host).execute(new String[0]);
    }

    public void fetchStatus(String requestId, ScreenHost host) {
        new BlikStatusTask(requestId, host).execute(new String[0]);
    }

    public void sendBlikPayment(String account, String prefix, String phone, String name, String amount,
            String currency, String title, String pass, String cert, String jsc, String fds, ScreenHost host) {
        new BlikPaymentTask(account, prefix, phone, name, amount, currency, title, pass, cert, jsc, fds, host)
                .execute(new String[0]);
    }

    public void fetchCardPin(ScreenHost host) {
        new PinCardTask(host).execute(new String[0]);
    }

    public void fetchMessageList(ScreenHost host) {
        new FetchMessageListTask(host).execute(new String[0]);
    }

    public void markMessageRead(String messageId, ScreenHost host) {
        new ReadSingleMessageTask(host).execute(new String[]{messageId});
    }

    public void markAllAsRead(ScreenHost host) {
        new ReadMessagesTask(host).execute(new String[0]);
    }

    public void topUp(String token, String account, String phone, String amount, String operator, String password,
            ScreenHost host) {
        // token, account, phone, amount and operator are positional in that order. password goes
        // through the constructor.
        new TopUpTask(password, host).execute(new String[]{token, account, phone, amount, operator});
    }

    public void deleteTransfers(String password, String cryptoKey, String transferId, String accountNumber,
            ScreenHost host) {
        new DeleteTransfersTask(password, cryptoKey, transferId, accountNumber, host).execute(new String[0]);
    }

    public void activateService(String serviceId, String option, ScreenHost host) {
        // serviceId is positional and option goes through the constructor.
        new EnableAuthTask(option, host).execute(new String[]{serviceId});
    }

    public void setBlikLimit(String password, String token, String childId, String limits, ScreenHost host) {
        new BlikLimitsTask2(password, token, childId, limits, host).execute(new String[0]);
    }

    public void loadProducts(ScreenHost host) {
        new FetchBillsTask(host).execute(new String[0]);
    }

    public void syncCustomer(ScreenHost host) {
        new FetchBillsTask(host).execute(new String[0]);
    }

    public void loadUserData(ScreenHost host) {
        new FetchBillsTask(host).execute(new String[0]);
    }

    public void fetchTransfers(ScreenHost host) {
        new TransfersTask(host).execute(new String[0]);
    }

    public void fetchAccountTypes(String accountNumber, ScreenHost host) {
        new AccountTypesTask(host, accountNumber).execute(new String[0]);
    }

    /** pobierzTypyLokat: the deposit types the account offers, into its products. */
    public void fetchProducts(ScreenHost host, String accountNumber) {
        new AccountTypesTask(host, accountNumber).execute(new String[0]);
    }

    public void setNfcCard(String password, String cryptoKey, String cardId, String blockFlag, ScreenHost host) {
        new NfcCardTask(password, cryptoKey, cardId, blockFlag, host).execute(new String[0]);
    }

    public void writeLog(String log, ScreenHost host) {
        new LogWriteTask(log, host).execute(new String[0]);
    }

    public void fetchCards(String accountNumber, ScreenHost host) {
        new GetCardsTask(accountNumber, host).execute(new String[0]);
    }

    public void fetch(String value, ScreenHost host) {
        new ReceiveRequestTask(value, host).execute(new String[0]);
    }

    public void changePin(String password, String newPin, String confirmPin, ScreenHost host) {
        new ChangePinTask(password, newPin, confirmPin, host).execute(new String[0]);
    }

    public void fetchCardsByToken(String token, ScreenHost host) {
        new CardsTask(token, host).execute(new String[0]);
    }

    public void fetchDeposits(String accountNumber, ScreenHost host) {
        new AccountTypesTask(host, accountNumber).execute(new String[0]);
    }

    public void login(String msisdn, String password, String deviceType, ScreenHost host) {
        new LoginTask(msisdn, password, deviceType, host).execute(new String[0]);
    }

    public void enableAuth(String model, String serial, ScreenHost host) {
        // model is positional and serial goes through the constructor.
        new EnableAuthTask(serial, host).execute(new String[]{model});
    }

    public void fetchPendingTransfers(ScreenHost host) {
        new PendingTransfersTask(host).execute(new String[0]);
    }

    /** The pending transfers, as the legacy transfer panel asks for them. */
    public void getPendingTransfers(ScreenHost host) {
        fetchPendingTransfers(host);
    }

    public void fetchDefinedTransfers(ScreenHost host) {
        new DefinedTransfersTask(host).execute(new String[0]);
    }

    public void fetchBlockades(ScreenHost host) {
        new AccountBlockadesTask(host).execute(new String[0]);
    }

    public void saveBlikAccount(String account, String pass, String cert, ScreenHost host) {
        new BlikSetAccountTask(account, pass, cert, host).execute(new String[0]);
    }

    public void sendBlikDecision(String code, String ref, String profile, String cp, String reason, ScreenHost host) {
        new BlikCancelCodeTask(code, ref, profile, cp, reason, host).execute(new String[0]);
    }

    public void fetchLoans(String accountNumber, ScreenHost host) {
        new LoanAmountTask(accountNumber, host).execute(new String[0]);
    }

    public void removePending(String code, String transferId, String password, ScreenHost host) {
        // code is the only positional param.
        new RemovePendingTask(transferId, password, host).execute(new String[]{code});
    }

    public void verifyDevice(ScreenHost host) {
        new FetchStartDataTask(host).execute(new String[0]);
    }

    public void fetchNotifications(ScreenHost host) {
        new FetchMessageListTask(host).execute(new String[0]);
    }

    public void verifyCode(String code, String token, ScreenHost host) {
        new BlikFetchAuthTask(code, token, host).execute(new String[0]);
    }

    public void fetchDetails(String token, ScreenHost host) {
        new GetFundsTask(token, host).execute(new String[0]);
    }

    public void fetchSettings(ScreenHost host) {
        new GetPushConfigTask(host).execute(new String[0]);
    }

    public void submitAmounts(String debit, String credit, ScreenHost host) {
        new SetPushConfigTask(debit, credit, host).execute(new String[0]);
    }

    public void setBiometrics(String action, String key, String publicKey, String biometricKey, String password,
            ScreenHost host) {
        new BiometricsTask(password, host).execute(new String[]{action, key, publicKey, biometricKey});
    }

    public void changePassword(String oldPassword, String newPassword, String confirmPassword, ScreenHost host) {
        new ChangePinTask(oldPassword, newPassword, confirmPassword, host).execute(new String[0]);
    }

    public void fetchLimits(String type, ScreenHost host) {
        new BlikLimitsTask(type, host).execute(new String[0]);
    }

    public void request(ScreenHost host) {
        // This is the only operation that uses the nested FallbackRequestTask. It needs a
        // logged-in session for the JSON request and otherwise falls back to the base request.
        new FallbackRequestTask(host).execute(new String[0]);
    }

    public void fetchContacts(String numbers, String type, ScreenHost host) {
        new BlikCheckPhonesTask(numbers, type, host).execute(new String[0]);
    }

    public void fetchRecipients(String groupId, String position, String text, ScreenHost host) {
        // Positional order is groupId, position, text.
        new FetchContractorsTask(host).execute(new String[]{groupId, position, text});
    }

    /** The payee groups from position on (pobierzGrupyKontrahentow), the reply's XML as it came. */
    public void getContractorGroups(String position, String domestic, ScreenHost host) {
        new FetchContractorGroupsRawTask(domestic, host).execute(new String[]{position});
    }

    /** The payees of a group from position on whose text holds text (pobierzKontrahentow), the reply's XML as it came. */
    public void loadContractors(String groupId, String position, String text, ScreenHost host) {
        new FetchContractorsRawTask(host).execute(new String[]{groupId, position, text});
    }

    /**
     * Sends a request the screen wrote itself (the payee groups' and payees' changes), signed with
     * cryptoKey when there is one (a PIN-confirmed change); the reply's XML as it came.
     */
    public void sendRequest(String cryptoKey, String xml, ScreenHost host) {
        new XmlRequestTask(cryptoKey, xml, host).execute(new String[0]);
    }

    public void loadContractorGroups(String position, String domestic, ScreenHost host) {
        // position is the only positional param.
        new FetchContractorGroupsTask(domestic, host).execute(new String[]{position});
    }

    /** The payee groups from position on (pobierzGrupyKontrahentow), as the history's "save payee" asks. */
    public void getContractors(String position, String domestic, ScreenHost host) {
        loadContractorGroups(position, domestic, host);
    }

    public void loadTaxOffices(String symbol, String city, ScreenHost host) {
        // Positional order is symbol, city.
        new FetchTaxAccountsTask(host).execute(new String[]{symbol, city});
    }

    public void loadTaxContractors(String position, String text, ScreenHost host) {
        // Positional order is position, text; the task asks for the "US" contractors only.
        new FetchContractorsTask2(host).execute(new String[]{position, text});
    }

    public void loadTaxForms(ScreenHost host) {
        new FetchFormSymbolsTask(host).execute(new String[0]);
    }

    public void getIbanInfo(String account, ScreenHost host) {
        new ReceiveRequestTask(account, host).execute(new String[0]);
    }

    public void fetchCurrencies(ScreenHost host) {
        new ExchangeRateTask(host).execute(new String[0]);
    }

    public void fetchBranches(ScreenHost host) {
        new FetchPoiTask(host).execute(new String[0]);
    }

    public void fetchProfile(ScreenHost host) {
        new FetchStartDataTask(host).execute(new String[0]);
    }

    public void fetchAuthorizations(ScreenHost host) {
        new FetchAuthorizationsTask(host).execute(new String[0]);
    }

    public void fetchOffers(ScreenHost host) {
        new TopUpsTask(host).execute(new String[0]);
    }

    public void fetchDefinedTopUps(ScreenHost host) {
        new TopUpDefinedTask(host).execute(new String[0]);
    }

    public void fetchNews(ScreenHost host) {
        new FetchMessageListTask(host).execute(new String[0]);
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
            for (int i = startedTasks.size() - 1; i >= 0; i--) {
                if (startedTasks.get(i).getStatus() == Status.FINISHED) {
                    startedTasks.remove(i);
                }
            }
            startedTasks.add(this);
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

    /*
     * Fragment whose nested tasks each do the same steps. Each builds one XML request and encrypts it
     * with a fresh key and IV. It then wraps the request in JSON with the RSA-encrypted device token
     * and the device id, sends it, and hands the parsed reply to a ScreenHost.
     */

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

            // generateIvAndKey() must return the key and the IV joined by "#", both in Base64, because
            // they are decoded below to decrypt the reply. The split and the indexing run before
            // the try, so a value without "#" throws out of doInBackground instead of becoming the
            // result.
            String[] splitKey = getStorage().generateIvAndKey().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            // This is read before the try, so a null active profile throws out of doInBackground
            // rather than becoming the result.
            String idProfOp = App.component.app().findActiveItem().getToken();

            try {

                // The session id and the profile id are read when the task runs, not when it is
                // created.
                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" + App.component.session().getSession().getSessionId()
                        + "</s><pass>" + escapeXml(password) + "</pass>" +
                        "<idProfOp>" + idProfOp + "</idProfOp><opcja>zmien_limity_blik</opcja><limity>" + limits
                        + "</limity><dzieckoId>" + escapeXml(childId) + "</dzieckoId></params></req>";

                // The token-based variant is used here. Both encryption variants take the server
                // key from the current session's security config.
                String encText = getStorage().reencryptAndSign(token, encKey, encIv, xmlParams, App.component
                        .session().getSession().getCredentials().getServerKey());

                String encToken = "";
                try {
                    encToken = RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials()
                            .getPublicKey(), App.component.session().getSession().getCredentials()
                            .getSecret());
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
                paramsJson.put("arg1", getAppVersion() + "#20000");
                paramsJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.context());
                // Blocks the worker thread until the reply arrives. The service URL is read from
                // the current session's security config.
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.session().getSession()
                        .getCredentials().getServiceUrl(), "3");

                try {
                    // The reply is decrypted with the same key and IV that were generated for this
                    // request. They must not be regenerated between sending and decrypting.
                    String clearXml = getStorage().decryptAes(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    // When decryption yields "error" (in any case), the raw reply l is parsed as
                    // it is, instead of the decrypted text.
                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(l);
                    } else {
                        // An empty decrypted text, "300" or "400" (in any case) leaves result as
                        // the empty string. The callback then receives "" rather than a parsed
                        // value.
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getPreferences().parseResult(clearXml);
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

            String[] splitKey = getStorage().generateIvAndKey().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];

            try {

                String encText = "";

                // A blank token, including one of only whitespace, selects encryption without a
                // token. A null token throws in trim(), and that message becomes the result.
                if (token.trim().equalsIgnoreCase(""))
                    encText = getStorage().encryptWithRsaAndAes(encKey, encIv, paramsXml, App.component.session()
                            .getSession().getCredentials().getServerKey());
                else
                    encText = getStorage().reencryptAndSign(token, encKey, encIv, paramsXml, App.component
                            .session().getSession().getCredentials().getServerKey());

                String encToken = "";
                try {
                    encToken = RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials()
                            .getPublicKey(), App.component.session().getSession().getCredentials()
                            .getSecret());
                } catch (Exception throwable1) {
                    throwable1.printStackTrace();
                }

                if (encToken.trim().equalsIgnoreCase(""))
                    return "";

                paramsJson.put("arg1", getAppVersion() + "#20000");
                paramsJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.context());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.session().getSession()
                        .getCredentials().getServiceUrl(), "3");

                try {
                    // Unlike decrypt in the other tasks, decryptForScreen also receives this
                    // fragment and the callback.
                    String clearXml = getStorage().decryptAndSend(Base64.decode(encIv, Base64.DEFAULT), Base64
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

            String[] splitKey = getStorage().generateIvAndKey().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];

            String idProfOp = getCurrentUser().getToken();

            try {

                // The address fields are trimmed before escaping, so surrounding spaces never
                // reach the server. The card id, account number and a3ds are escaped but not
                // trimmed. A null address field throws in trim(), and its message becomes the
                // result.
                String xmlParams = "<req><proc>zalozKarte</proc><params><s>" + App.component.session()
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
                String encText = getStorage().reencryptAndSign(params[0], encKey, encIv, xmlParams, App.component
                        .session().getSession().getCredentials().getServerKey());

                // This task has no separate RSA catch and no empty-token check. An RSA failure
                // reaches the outer catch, and the exception message becomes the result.
                String encToken = RsaEncryptor.encryptRsa(App.component.session().getSession()
                        .getCredentials().getPublicKey(), App.component.session().getSession()
                        .getCredentials().getSecret());

                paramsJson.put("arg1", getAppVersion() + "#25000");
                paramsJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.context());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.session().getSession()
                        .getCredentials().getServiceUrl(), "3");

                try {
                    String clearXml = getStorage().decryptAes(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getPreferences().parseResult(clearXml);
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

            String[] splitKey = getStorage().generateIvAndKey().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = App.component.app().findActiveItem().getToken();

            try {

                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" +
                        App.component.session().getSession().getSessionId() +
                        "</s><idProfOp>" + idProfOp + "</idProfOp><pass>" + escapeXml(password) +
                        "</pass><opcja>dodaj_dziecko</opcja><imie>" + escapeXml(child.getFirstName()) + "</imie><imie2>" +
                        escapeXml(child.getSecondName()) + "</imie2><nazwisko>" + escapeXml(child.getLastName()) + "</nazwisko><pesel>" +
                        escapeXml(child.getPesel()) + "</pesel><nrTel>" + escapeXml(child.getPhone()) + "</nrTel><email>" + escapeXml(child.getEmail()) +
                        "</email><rodzajDokumentu>" + escapeXml(child.getDocumentType()) + "</rodzajDokumentu>" +
                        "<numerDokumentu>" + escapeXml(child.getDocumentNumber()) + "</numerDokumentu><dataWydania>" +
                        escapeXml(child.getIssueDate()) + "</dataWydania><dataWaznosci>" + escapeXml(child.getValidUntil()) + "</dataWaznosci>" +
                        "<organ>" + escapeXml(child.getIssuingAuthority()) + "</organ></params></req>";

                String encText = getStorage().reencryptAndSign(token, encKey, encIv, xmlParams, App.component
                        .session().getSession().getCredentials().getServerKey());

                String encToken = "";
                try {
                    encToken = RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials()
                            .getPublicKey(), App.component.session().getSession().getCredentials()
                            .getSecret());
                } catch (Exception throwable1) {
                    throwable1.printStackTrace();
                }

                if (encToken.trim().equalsIgnoreCase(""))
                    return "";

                paramsJson.put("arg1", getAppVersion() + "#20000");
                paramsJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.context());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.session().getSession()
                        .getCredentials().getServiceUrl(), "3");

                try {
                    String clearXml = getStorage().decryptAes(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getPreferences().parseResult(clearXml);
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
     * Registers a named device for a child. The reply goes to parseDeviceCode instead of the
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

            String[] splitKey = getStorage().generateIvAndKey().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = App.component.app().findActiveItem().getToken();

            try {

                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" +
                        App.component.session().getSession().getSessionId() + "</s><pass>" + escapeXml(password) + "</pass>" +
                        "<idProfOp>" + idProfOp + "</idProfOp><opcja>dodaj_urzadzenie</opcja><dzieckoId>" +
                        escapeXml(childId) + "</dzieckoId><nazwa>" + escapeXml(deviceName) + "</nazwa></params></req>";

                String encText = getStorage().reencryptAndSign(token, encKey, encIv, xmlParams, App.component
                        .session().getSession().getCredentials().getServerKey());

                String encToken = "";
                try {
                    encToken = RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials()
                            .getPublicKey(), App.component.session().getSession().getCredentials()
                            .getSecret());
                } catch (Exception throwable1) {
                    throwable1.printStackTrace();
                }

                if (encToken.trim().equalsIgnoreCase(""))
                    return "";

                paramsJson.put("arg1", getAppVersion() + "#20000");
                paramsJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.context());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.session().getSession()
                        .getCredentials().getServiceUrl(), "3");

                try {
                    String clearXml = getStorage().decryptAes(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseDeviceCode(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getPreferences().parseDeviceCode(clearXml);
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

            String[] splitKey = getStorage().generateIvAndKey().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = App.component.app().findActiveItem().getToken();

            try {

                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" +
                        App.component.session().getSession().getSessionId() + "</s><pass>" + escapeXml(password) + "</pass>" +
                        "<idProfOp>" + idProfOp + "</idProfOp><opcja>usun_urzadzenie</opcja>" +
                        "<wyroznik>" + escapeXml(deviceMark) + "</wyroznik></params></req>";

                String encText = getStorage().reencryptAndSign(token, encKey, encIv, xmlParams, App.component
                        .session().getSession().getCredentials().getServerKey());

                String encToken = "";
                try {
                    encToken = RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials()
                            .getPublicKey(), App.component.session().getSession().getCredentials()
                            .getSecret());
                } catch (Exception throwable1) {
                    throwable1.printStackTrace();
                }

                if (encToken.trim().equalsIgnoreCase(""))
                    return "";

                paramsJson.put("arg1", getAppVersion() + "#20000");
                paramsJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.context());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.session().getSession()
                        .getCredentials().getServiceUrl(), "3");

                try {
                    String clearXml = getStorage().decryptAes(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getPreferences().parseResult(clearXml);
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

            String[] splitKey = getStorage().generateIvAndKey().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = App.component.app().findActiveItem().getToken();

            try {

                String xmlParams = "";

                // Enabling sends the password and encrypts with the token. Disabling sends no
                // password and uses encrypt() without the token. Both paths then fill the same
                // four JSON fields, so the sending code below is shared.
                if (status) {
                    xmlParams = "<req><proc>jrDzieci</proc><params><s>" + App.component.session().getSession().getSessionId()
                            + "</s><pass>" + escapeXml(password) + "</pass>" +
                            "<idProfOp>" + idProfOp + "</idProfOp><opcja>blik_wlacz</opcja><dzieckoId>" +
                            escapeXml(childId) + "</dzieckoId></params></req>";

                    String encText = getStorage().reencryptAndSign(token, encKey, encIv, xmlParams, App.component
                            .session().getSession().getCredentials().getServerKey());

                    String encToken = "";
                    try {
                        encToken = RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials()
                                .getPublicKey(), App.component.session().getSession().getCredentials()
                                .getSecret());
                    } catch (Exception throwable1) {
                        throwable1.printStackTrace();
                    }

                    if (encToken.trim().equalsIgnoreCase(""))
                        return "";

                    paramsJson.put("arg1", getAppVersion() + "#20000");
                    paramsJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                    paramsJson.put("arg3", encToken);
                    paramsJson.put("arg4", encText);
                } else {
                    xmlParams = "<req><proc>jrDzieci</proc><params><s>" + App.component.session().getSession().getSessionId()
                            + "</s><idProfOp>" +
                            idProfOp + "</idProfOp><opcja>blik_wylacz</opcja><dzieckoId>" + escapeXml(childId) +
                            "</dzieckoId></params></req>";

                    String encText = getStorage().encryptWithRsaAndAes(encKey, encIv, xmlParams, App.component.session()
                            .getSession().getCredentials().getServerKey());

                    String encToken = "";
                    try {
                        encToken = RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials()
                                .getPublicKey(), App.component.session().getSession().getCredentials()
                                .getSecret());
                    } catch (Exception throwable1) {
                        throwable1.printStackTrace();
                    }

                    if (encToken.trim().equalsIgnoreCase(""))
                        return "";

                    paramsJson.put("arg1", getAppVersion() + "#20000");
                    paramsJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                    paramsJson.put("arg3", encToken);
                    paramsJson.put("arg4", encText);
                }

                ApiClient apiClient = new ApiClient(App.component.context());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.session().getSession()
                        .getCredentials().getServiceUrl(), "3");

                try {
                    String clearXml = getStorage().decryptAes(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getPreferences().parseResult(clearXml);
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

            String[] splitKey = getStorage().generateIvAndKey().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = getCurrentUser().getToken();

            try {

                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" + App.component.session()
                        .getSession().getSessionId()
                        + "</s><idProfOp>" + idProfOp + "</idProfOp><opcja>lista_dzieci</opcja>" +
                        "<dzieckoId></dzieckoId><nazwa></nazwa></params></req>";

                String encText = getStorage().encryptWithRsaAndAes(encKey, encIv, xmlParams, App.component.session()
                        .getSession().getCredentials().getServerKey());

                String encToken = RsaEncryptor.encryptRsa(App.component.session().getSession()
                        .getCredentials().getPublicKey(), App.component.session().getSession()
                        .getCredentials().getSecret());

                paramsJson.put("arg1", getAppVersion() + "#25000");
                paramsJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.context());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.session().getSession()
                        .getCredentials().getServiceUrl(), "3");

                try {
                    String clearXml = getStorage().decryptAes(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        // Both the raw reply on "error" and the decrypted text are handed to
                        // parseAccounts.
                        result = getPreferences().parseAccounts(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getPreferences().parseAccounts(clearXml);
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

            String[] splitKey = getStorage().generateIvAndKey().split("#");

            String encKey = splitKey[0];
            String encIv = splitKey[1];
            String idProfOp = getCurrentUser().getToken();

            try {

                String xmlParams = "<req><proc>jrDzieci</proc><params><s>" + App.component.session()
                        .getSession().getSessionId()
                        + "</s><idProfOp>" + idProfOp + "</idProfOp><opcja>lista_urzadzen</opcja>" +
                        "<dzieckoId>" + escapeXml(childId) + "</dzieckoId><nazwa></nazwa></params></req>";

                String encText = getStorage().encryptWithRsaAndAes(encKey, encIv, xmlParams, App.component.session()
                        .getSession().getCredentials().getServerKey());

                String encToken = RsaEncryptor.encryptRsa(App.component.session().getSession()
                        .getCredentials().getPublicKey(), App.component.session().getSession()
                        .getCredentials().getSecret());

                paramsJson.put("arg1", getAppVersion() + "#20000");
                paramsJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                paramsJson.put("arg3", encToken);
                paramsJson.put("arg4", encText);

                ApiClient apiClient = new ApiClient(App.component.context());
                String l = apiClient.sendRequest(paramsJson.toString(), App.component.session().getSession()
                        .getCredentials().getServiceUrl(), "3");

                try {
                    String clearXml = getStorage().decryptAes(Base64.decode(encIv, Base64.DEFAULT), Base64
                            .decode(encKey, Base64.DEFAULT), l);

                    if (clearXml.equalsIgnoreCase("error")) {
                        // Both the raw reply on "error" and the decrypted text are handed to
                        // parseDevices.
                        result = getPreferences().parseDevices(l);
                    } else {
                        if (!TextUtils.isEmpty(clearXml) && !clearXml.equalsIgnoreCase("300") && !clearXml
                                .equalsIgnoreCase("400")) {
                            result = getPreferences().parseDevices(clearXml);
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

    /*
     * Each inner task sends one XML procedure over the session channel and hands the resulting string
     * to its ScreenHost.
     */

	/**
	 * Sends kantorSGB for the current profile. The result is parseExchangeRates output, "" or an
	 * exception message.
	 */
	private class ExchangeRateTask extends RequestTask {

        private ExchangeRateTask(ScreenHost result) {
			super(result);
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().generateIvAndKey();
			// generateIvAndKey must return "password#iv". Without a '#', split[1] throws here,
			// outside the try, so the exception escapes doInBackground instead of becoming the
			// result text. Every task repeats this step.
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			// Only caller-supplied values go through xmlText. sessionId and operatorProfileId are
			// concatenated unescaped in every request.
			String request = "<req><proc>kantorSGB</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><idProfOp>"
					+ App.component.app().findActiveItem().getToken() + "</idProfOp></params></req>";
			// encryptWithRsaAndAes also runs before the try, so its failures are not turned into a
			// message either.
			String req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
					App.component.session().getCurrentOrder().getCredentials().getServerKey());
			try {
				// The envelope is the same in every task: arg1 holds the app version, arg2 the
				// client id, arg3 the RSA-encrypted payload, arg4 the symmetric-encrypted XML
				// request.
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);

				// This task, SendSmsCodeTask, LoginSsoTask and both Blik tasks use the shared
				// client from App.component. The others construct a new ApiClient per call.
				ApiClient net = App.component.database();
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					// Decryption reuses the password and IV created for this request, so the pair
					// must stay local to one call. Here both are Base64-decoded and passed IV
					// first, while encryptWithRsaAndAes takes them as strings with the password first.
					String bb = getStorage().decryptAes(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					// If the decrypted text is "error" in any case, the raw undecrypted reply is
					// parsed instead. An empty reply, "300" or "400" leaves result as "". Anything
					// else is parsed. A null bb throws NullPointerException here and lands in the
					// catch below.
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseExchangeRates(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseExchangeRates(bb);
				} catch (Exception e) {
					// getMessage() can be null, so the host may receive null as well as "" or
					// parsed text.
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast needs the params array to be a String[] at run time. A raw execute("x")
			// builds an Object[] and throws ClassCastException here. None of the runRequest
			// overrides read input.
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends pobierzKarty with an empty kartaId element. The result is parseCards output, "" or an
	 * exception message.
	 */
	private class GetCardsTask extends RequestTask {

		private String cardNumber = "";

		private GetCardsTask(String cardNumber, ScreenHost result) {
			super(result);
			this.cardNumber = cardNumber;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().generateIvAndKey();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>pobierzKarty</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><idProfOp>"
					+ App.component.app().findActiveItem().getToken()
					+ "</idProfOp><kartaId/><zaklKartNrRach>" + xmlText(cardNumber)
					+ "</zaklKartNrRach></params></req>";
			String req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
					App.component.session().getCurrentOrder().getCredentials().getServerKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					String bb = getStorage().decryptAes(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseCards(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseCards(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends pobierzSrodki with the given number in nrRach. The result is parseFunds output, "" or
	 * an exception message.
	 */
	private class GetFundsTask extends RequestTask {

		private String cardNumber = "";

		private GetFundsTask(String cardNumber, ScreenHost result) {
			super(result);
			this.cardNumber = cardNumber;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().generateIvAndKey();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>pobierzSrodki</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><idProfOp>"
					+ App.component.app().findActiveItem().getToken() + "</idProfOp><nrRach>" + xmlText(cardNumber)
					+ "</nrRach></params></req>";
			String req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
					App.component.session().getCurrentOrder().getCredentials().getServerKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					String bb = getStorage().decryptAes(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseFunds(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseFunds(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends zmienKonfPush with the debit value in winien and the credit value in ma. The result is
	 * parseResult output.
	 */
	private class SetPushConfigTask extends RequestTask {

		private String debit = "";
		private String credit = "";

		private SetPushConfigTask(String debit, String credit, ScreenHost result) {
			super(result);
			this.debit = debit;
			this.credit = credit;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().generateIvAndKey();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>zmienKonfPush</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><idProfOp>"
					+ App.component.app().findActiveItem().getToken() + "</idProfOp><winien>" + xmlText(debit)
					+ "</winien><ma>" + xmlText(credit) + "</ma></params></req>";
			String req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
					App.component.session().getCurrentOrder().getCredentials().getServerKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					// SetPushConfigTask, DisconnectDeviceTask and GetPushConfigTask decrypt
					// through decryptResponseWithHandler, passing this fragment and the host
					// callback. The other tasks use decryptAndSend.
					String bb = getStorage().decryptAndSend(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult, BankOperations.this, callback);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseResult(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseResult(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends zmienRachunek with accountNumber and settings. The result is parseResult output, "" or
	 * an exception message.
	 */
	private class ChangeAccountTask extends RequestTask {

		private String accountNumber = "";
		private String settings = "";

		private ChangeAccountTask(String accountNumber, String settings,
				ScreenHost result) {
			super(result);
			this.accountNumber = accountNumber;
			this.settings = settings;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().generateIvAndKey();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>zmienRachunek</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><idProfOp>"
					+ App.component.app().findActiveItem().getToken() + "</idProfOp><nrRach>"
					+ xmlText(accountNumber) + "</nrRach><ustawienia>" + xmlText(settings)
					+ "</ustawienia></params></req>";
			String req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
					App.component.session().getCurrentOrder().getCredentials().getServerKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					String bb = getStorage().decryptAes(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseResult(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseResult(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends odlaczUrzadzenie with the password and blockFlag. The encryption path depends on the
	 * protocol version.
	 */
	private class DisconnectDeviceTask extends RequestTask {

		private String password = "";
		private String serviceHost;
		private String blockFlag;

		private DisconnectDeviceTask(String password, String serviceHost, String blockFlag, ScreenHost result) {
			super(result);
			this.blockFlag = blockFlag;
			this.password = password;
			this.serviceHost = serviceHost;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().generateIvAndKey();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			// Unlike the other procedures, this request carries no idProfOp.
			String request = "<req><proc>odlaczUrzadzenie</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><pass>" + xmlText(password)
					+ "</pass><blokada>" + xmlText(blockFlag) + "</blokada></params></req>";
			String req;
			// From protocol version 12 the standard session encryption is used. Older versions go
			// through encryptLegacyRequest, the only place serviceHost is read.
			if (App.component.app().getApiVersion() >= 12){
				request = "<req><proc>odlaczUrzadzenie</proc><params><s>"
						+ App.component.session().getCurrentOrder().getSessionId() + "</s><pass>" + xmlText(password)
						+ "</pass><blokada>" + xmlText(blockFlag) + "</blokada></params></req>";
				req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
						App.component.session().getCurrentOrder().getCredentials().getServerKey());
			} else {
				req = getStorage().reencryptAndSign(serviceHost, symetricPassword, iv, request,
						App.component.session().getCurrentOrder().getCredentials().getServerKey());
			}

			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					String bb = getStorage().decryptAndSend(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult, BankOperations.this, callback);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseResult(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseResult(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends wyslijKodSms with type and mac. The result is parseResult output, "" or an exception
	 * message.
	 */
	private class SendSmsCodeTask extends RequestTask {

		String mac = "";
		String type = "";

		private SendSmsCodeTask(String mac, String type, ScreenHost result) {
			super(result);
			this.mac = mac;
			this.type = type;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().generateIvAndKey();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>wyslijKodSms</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><idProfOp>"
					+ App.component.app().findActiveItem().getToken() + "</idProfOp><typ>" + xmlText(type)
					+ "</typ><mac>" + xmlText(mac)
					+ "</mac></params></req>";
			String req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
					App.component.session().getCurrentOrder().getCredentials().getServerKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);

				ApiClient net = App.component.database();
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					String bb = getStorage().decryptAes(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseResult(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseResult(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends blikPobierzZablokowane for the current profile. The result is parseBlockedNumbers
	 * output.
	 */
	private class BlikGetBlockedTask extends RequestTask {

		private BlikGetBlockedTask(ScreenHost result) {
			super(result);
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().generateIvAndKey();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>blikPobierzZablokowane</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><idProfOp>"
					+ App.component.app().findActiveItem().getToken() +"</idProfOp></params></req>";
			String req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
					App.component.session().getCurrentOrder().getCredentials().getServerKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);

				ApiClient net = App.component.database();
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					String bb = getStorage().decryptAes(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseBlockedNumbers(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseBlockedNumbers(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends blikBlokujNumer with blockFlag in blokuj and number in numer. The result is
	 * parseResult output.
	 */
	private class BlikBlockNumberTask extends RequestTask {

		String number = "";
		String blockFlag = "";

		private BlikBlockNumberTask(String number, String blockFlag, ScreenHost result) {
			super(result);
			this.number = number;
			this.blockFlag = blockFlag;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().generateIvAndKey();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>blikBlokujNumer</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><idProfOp>"
					+ App.component.app().findActiveItem().getToken() + "</idProfOp><blokuj>"
					+ xmlText(blockFlag) + "</blokuj><numer>"
					+ xmlText(number) + "</numer></params></req>";
			String req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
					App.component.session().getCurrentOrder().getCredentials().getServerKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);

				ApiClient net = App.component.database();
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					String bb = getStorage().decryptAes(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseResult(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseResult(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends pobierzKonfPush for the current profile. The result is parsePushConfig output, "" or
	 * an exception message.
	 */
	private class GetPushConfigTask extends RequestTask {


		private GetPushConfigTask(ScreenHost result) {
			super(result);
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();
			String key = getStorage().generateIvAndKey();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>pobierzKonfPush</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><idProfOp>" + App.component.app().findActiveItem().getToken()
					+ "</idProfOp></params></req>";
			String req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
					App.component.session().getCurrentOrder().getCredentials().getServerKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);

				ApiClient net = new ApiClient(App.component.context());
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					String bb = getStorage().decryptAndSend(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult, BankOperations.this, callback);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parsePushConfig(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parsePushConfig(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}

			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}

	}

	/**
	 * Sends loginSSO with the given mode. The result is parseLoginSso output, "" or an exception
	 * message.
	 */
	private class LoginSsoTask extends RequestTask {
		String mode = "";

		private LoginSsoTask(String mode, ScreenHost result) {
			super(result);
			this.mode = mode;
		}

		@Override
		protected String runRequest(String... input) {
			String result = "";
			JSONObject requestData = new JSONObject();

			String key = getStorage().generateIvAndKey();
			String[] split = key.split("#");
			String symetricPassword = split[0];
			String iv = split[1];
			String request = "<req><proc>loginSSO</proc><params><s>"
					+ App.component.session().getCurrentOrder().getSessionId() + "</s><idProfOp>"
					+ App.component.app().findActiveItem().getToken() + "</idProfOp><mode>" + xmlText(mode)
					+ "</mode></params></req>";
			String req = getStorage().encryptWithRsaAndAes(symetricPassword, iv, request,
					App.component.session().getCurrentOrder().getCredentials().getServerKey());
			try {
				requestData.put("arg1", getAppVersion());
				requestData.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
				requestData.put(
						"arg3",
						RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials()
								.getPublicKey(), App.component
								.session().getCurrentOrder().getCredentials().getSecret()));
				requestData.put("arg4", req);
				ApiClient net = App.component.database();
				String externalResult = net.sendRequest(requestData
						.toString(), App.component.session().getCurrentOrder().getCredentials()
						.getServiceUrl(), "3");
				try {
					String bb = getStorage().decryptAes(
							Base64.decode(iv, Base64.DEFAULT),
							Base64.decode(symetricPassword, Base64.DEFAULT),
							externalResult);
					if (bb.equalsIgnoreCase("error"))
						result = getPreferences().parseLoginSso(externalResult);
					else if (!TextUtils.isEmpty(bb)
							&& !bb.equalsIgnoreCase("300")
							&& !bb.equalsIgnoreCase("400"))
						result = getPreferences().parseLoginSso(bb);
				} catch (Exception e) {
					result = e.getMessage();
				}
			} catch (Exception e1) {
				result = e1.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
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
            String[] arrayEncrypt = getStorage().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            getCurrentUser().getToken();

            String xmlSend = "<req><proc>blikWyslijProsbe</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                    + App.component.app().findActiveItem().getToken() + "</idProfOp>" + "<nazwa>"
                    + TextUtils.htmlEncode(name) + "</nazwa><prefix>" + prefix + "</prefix><nrTel>" + phone.replaceAll("\\s", "") + "</nrTel>"
                    + "<tytul>" + TextUtils.htmlEncode(title) + "</tytul>" + "<kwota>" + amount.replace(",", ".").replaceAll("\\s", "") + "</kwota>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encryptWithRsaAndAes(z, n, xmlSend, App.component.session().getSession().getCredentials().getServerKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = App.component.database().sendRequest(jsonStringQ, App.component.session().getSession().getCredentials()
                        .getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] arrayEncrypt = getStorage().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getToken();

            String xmlSend = "<req><proc>blikProsba</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp>" + "<pass>"
                    + TextUtils.htmlEncode(password) + "</pass><id>" + cardId + "</id><opcja>" + option + "</opcja>"
                    + "<opis>" + TextUtils.htmlEncode(description) + "</opis>" + "<zablokuj>" + blockFlag + "</zablokuj>"
                    + "</params></req>";

            String encryptedXMlSend;
            if (option.trim().equalsIgnoreCase("AUT")) {
                encryptedXMlSend = getStorage().reencryptAndSign(authToken, z, n, xmlSend,
                        App.component.session().getSession().getCredentials().getServerKey());
            } else {
                encryptedXMlSend = getStorage().encryptWithRsaAndAes(z, n, xmlSend,
                        App.component.session().getSession().getCredentials().getServerKey());
            }

            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = App.component.database().sendRequest(jsonStringQ, App.component.session().getSession().getCredentials()
                        .getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] arrayEncrypt = App.component.clock().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];

            String xmlSend = "<req><proc>blikPobierzProsby</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                    + App.component.app().findActiveItem().getToken() + "</idProfOp>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encryptWithRsaAndAes(z, n, xmlSend,
                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.context()).sendRequest(jsonStringQ, App.component
                        .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] arrayEncrypt = getStorage().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getToken();

            String xmlSend = "<req><proc>blikSprawdzNumery</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp><typ>" + type + "</typ>" + "<numery>"
                    + numbers + "</numery>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encryptWithRsaAndAes(z, n, xmlSend,
                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.context()).sendRequest(jsonStringQ, App.component
                        .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] arrayEncrypt = getStorage().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getToken();

            String xmlSend;
            if (appVersion >= 12) {
                xmlSend = "<req><proc>blikSprawdzNumery</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                        + myId + "</idProfOp><typ>" + type + "</typ>" + "<numery>"
                        + numbers + "</numery>"
                        + "<ver>1</ver></params></req>";
            } else {
                xmlSend = "<req><proc>blikSprawdzNumery</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                        + myId + "</idProfOp><typ>" + type + "</typ>" + "<numery>"
                        + numbers + "</numery>"
                        + "</params></req>";
            }

            String encryptedXMlSend = getStorage().encryptWithRsaAndAes(z, n, xmlSend,
                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.context()).sendRequest(jsonStringQ, App.component
                        .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] arrayEncrypt = getStorage().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getToken();

            String xmlSend = "<req><proc>dodajReklamacje</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp><tytul>"
                    + TextUtils.htmlEncode(complaintTitle) + "</tytul><tresc>" + TextUtils.htmlEncode(complaintContent) + "</tresc><typ>" + complaintType + "</typ>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encryptWithRsaAndAes(z, n, xmlSend,
                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.context()).sendRequest(jsonStringQ, App.component
                        .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] arrayEncrypt = getStorage().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getToken();

            String xmlSend = "<req><proc>usunReklamacje</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp>" + "<id>"
                    + cardId + "</id></params></req>";

            String encryptedXMlSend = getStorage().encryptWithRsaAndAes(z, n, xmlSend,
                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.context()).sendRequest(jsonStringQ, App.component
                        .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] arrayEncrypt = App.component.clock().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];

            String xmlSend = "<req><proc>pobierzReklamacje</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                    + App.component.app().findActiveItem().getToken() + "</idProfOp>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encryptWithRsaAndAes(z, n, xmlSend,
                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.context()).sendRequest(jsonStringQ, App.component
                        .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] arrayEncrypt = getStorage().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getToken();

            String xmlSend = "<req><proc>blokujKanal</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp>" + "<kanal>"
                    + channel + "</kanal><pass>" + TextUtils.htmlEncode(password) + "</pass>"
                    + "<blokuj>" + blockFlag + "</blokuj>"
                    + "</params></req>";

            String encryptedXMlSend;
            if (blockFlag.trim().equalsIgnoreCase("false")) {
                encryptedXMlSend = getStorage().reencryptAndSign(authToken, z, n, xmlSend,
                        App.component.session().getSession().getCredentials().getServerKey());
            } else {
                encryptedXMlSend = getStorage().encryptWithRsaAndAes(z, n, xmlSend,
                        App.component.session().getSession().getCredentials().getServerKey());
            }

            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.context()).sendRequest(jsonStringQ, App.component
                        .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] arrayEncrypt = App.component.clock().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];

            String xmlSend = "<req><proc>pobierzKanaly</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                    + App.component.app().findActiveItem().getToken() + "</idProfOp>"
                    + "</params></req>";

            String encryptedXMlSend = getStorage().encryptWithRsaAndAes(z, n, xmlSend,
                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.context()).sendRequest(jsonStringQ, App.component
                        .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] arrayEncrypt = getStorage().generateIvAndKey()
                    .split("#");
            String z = arrayEncrypt[0];
            String n = arrayEncrypt[1];
            String myId = getCurrentUser().getToken();

            String xmlSend = "<req><proc>pinKarty</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                    + myId + "</idProfOp>" + "<idKarty>"
                    + cardId + "</idKarty>" + "<pass>" + TextUtils.htmlEncode(password) + "</pass>" + "<pin>" + pin + "</pin></params></req>";

            String encryptedXMlSend = getStorage().reencryptAndSign(authToken, z, n, xmlSend,
                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                userJson.put("arg1", getAppVersion());
                userJson.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                userJson.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                userJson.put("arg4", encryptedXMlSend);

                String jsonStringQ = userJson.toString();
                String encryptedSend = new ApiClient(App.component.context()).sendRequest(jsonStringQ, App.component
                        .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decryptResult = getStorage().decryptAes(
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }
    }

	/**
	 * Request without an authorization key: signed with encryptWithRsaAndAes, and the reply is read with
	 * decryptAndSend and then parsePinResponse.
	 */
	private class PinCardTask extends RequestTask {
		private PinCardTask(ScreenHost callback) {
			super(callback);
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;
			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = App.component.clock().generateIvAndKey();
			// generateIvAndKey must return two Base64 parts joined by "#". The first part is
			// used as the message key and the second as the response key. Both splits sit outside
			// the try, so a value without "#" throws ArrayIndexOutOfBoundsException out of
			// runRequest instead of becoming the result.
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];
			// The session id and profile id are read at run time on the background thread, not
			// when the task is created.
			String messageXML = "<req><proc>pinKarty</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>" + App.component.app().findActiveItem().getToken() + "</idProfOp></params></req>";

			String sign = getStorage().encryptWithRsaAndAes(messageBase64,
					responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			try {
				// The same envelope is used in every task. arg1 is the device id, arg2 the app
				// key, arg3 the config secret RSA-encrypted with the server public key, and arg4
				// the signed request.
				messageObj.put("arg1", getAppVersion());
				messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
				messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
								.getSecret()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).sendRequest(
						messageObj.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");

				try {
					// The keys go in as response key first, then message key. This is the reverse
					// of the order they are passed to encryptWithRsaAndAes. Both are decoded with
					// Base64.DEFAULT.
					String decryptedKey = getStorage().decryptAes(Base64.decode(
									responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj);
					// The decrypt result decides what gets parsed. "error" means the raw reply obj
					// is parsed. Empty, "300" or "400" give an empty result. Anything else is
					// taken as the decrypted body and parsed. A null here throws inside this try,
					// and the result becomes that exception's message.
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getPreferences().parsePinResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getPreferences().parsePinResponse(decryptedKey);
					}
				} catch (Exception e) {
					// Failures are turned into the result text, so the host gets the exception
					// message through setData instead of an exception. Throwable.getMessage can
					// return null, so the result can be null too.
					result = e.getMessage();
				}
			} catch (Exception e) {
				// Failures while building the envelope or posting also end up as the message text,
				// which may be null.
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// This cast needs an actual String[] at runtime. runRequest ignores the contents.
			return runRequest((String[]) params);
		}
	}

	/**
	 * Sends nfcKarty with the card id, password and blockFlag. It is always signed with cryptoKey
	 * through encryptAuthorizedRequest, and the reply is read with decryptAuthorizedResponse. That
	 * call also receives this fragment and the callback.
	 */
	private class NfcCardTask extends RequestTask {
	    private String password = "";
	    private String cardId;
	    private String blockFlag = "";
	    private String cryptoKey;

	    private NfcCardTask(String password, String cryptoKey, String cardId, String blockFlag,
				ScreenHost callback) {
			super(callback);
	        this.cardId = cardId;
	        this.password = password;
	        this.cryptoKey = cryptoKey;
	        this.blockFlag = blockFlag;
	    }

	    @Override
		protected String runRequest(String... param) {
	        String obj;
	        String messageBase64;
	        String responseBase64;
	        String result = "";
	        JSONObject messageObj = new JSONObject();
	        final String encryptionData = getStorage().generateIvAndKey();
	        messageBase64 = encryptionData.split("#")[0];
	        responseBase64 = encryptionData.split("#")[1];
	        // The profile id comes from getCurrentUser here, while PinCardTask reads it through
	        // App.component.app().
	        String iduz = getCurrentUser().getToken();
	        String messageXML = "<req><proc>nfcKarty</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>" + iduz +
	                "</idProfOp><idKarty>" + cardId + "</idKarty><pass>" + password + "</pass><blokuj>" + blockFlag +
	                "</blokuj></params></req>";

	        String sign = "";
	        sign = getStorage().reencryptAndSign(cryptoKey, messageBase64,
	                responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
	        try {
	            messageObj.put("arg1", getAppVersion());
	            messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
	            messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
	                    .getSecret()));
	            messageObj.put("arg4", sign);

	            obj = new ApiClient(App.component.context()).sendRequest(
	                    messageObj.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");

	            try {
					String decryptedKey = getStorage().decryptAndSend(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
	                    result = getPreferences().parseCardResponse(obj);
	                } else if (TextUtils.isEmpty(decryptedKey)
	                        || decryptedKey.equalsIgnoreCase("300")
	                        || decryptedKey.equalsIgnoreCase("400")) {
	                    result = "";
	                } else {
	                    result = getPreferences().parseCardResponse(decryptedKey);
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

	/**
	 * Sends blokujKarte. blockFlag chooses how the request is signed, but the reply always goes
	 * through decryptAuthorizedResponse, whatever the flag.
	 */
	private class CardBlockTask extends RequestTask {
		private String password = "";
		private String cardId;
		private String blockFlag = "";
		private String cryptoKey;

		private CardBlockTask(String password, String cryptoKey, String cardId, String blockFlag,
				ScreenHost callback) {
			super(callback);
			this.cardId = cardId;
			this.password = password;
			this.cryptoKey = cryptoKey;
			this.blockFlag = blockFlag;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getStorage().generateIvAndKey();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getToken();
			String messageXML = "<req><proc>blokujKarte</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><idKarty>" + cardId + "</idKarty><pass>" + password + "</pass><blokuj>" + blockFlag +
					"</blokuj></params></req>";

			// Blocking needs no authorization key, unblocking does
			String sign = "";
			// Only "1" and "0" (in any case) choose a signing path. Any other flag leaves sign
			// empty, and the request is still posted with an empty arg4.
			if (blockFlag.equalsIgnoreCase("1"))
				sign = getStorage().encryptWithRsaAndAes(messageBase64,
						responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			else if (blockFlag.equalsIgnoreCase("0"))
				sign = getStorage().reencryptAndSign(cryptoKey, messageBase64,
						responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			try {
				messageObj.put("arg1", getAppVersion());
				messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
				messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
						.getSecret()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).sendRequest(
						messageObj.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");

				try {
					String decryptedKey = getStorage().decryptAndSend(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj, BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getPreferences().parseCardResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getPreferences().parseCardResponse(decryptedKey);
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

	/**
	 * Sends zastrzezKarte. There is no block flag, and signing always uses cryptoKey.
	 */
	private class CardRestrictTask extends RequestTask {
		private String password = "";
		private String cardId;
		private String cryptoKey;

		private CardRestrictTask(String password, String cryptoKey, String cardId,
				ScreenHost callback) {
			super(callback);
			this.cardId = cardId;
			this.password = password;
			this.cryptoKey = cryptoKey;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getStorage().generateIvAndKey();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getToken();
			String messageXML = "<req><proc>zastrzezKarte</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><idKarty>" + cardId + "</idKarty><pass>" + password + "</pass></params></req>";

			String sign = getStorage().reencryptAndSign(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			try {
				messageObj.put("arg1", getAppVersion());
				messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
				messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
						.getSecret()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).sendRequest(
						messageObj.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");

				try {
					String decryptedKey = getStorage().decryptAndSend(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getPreferences().parseCardResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getPreferences().parseCardResponse(decryptedKey);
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

	/**
	 * Sends aktywujKarte. Signing always uses cryptoKey, and the reply goes through
	 * decryptAuthorizedResponse.
	 */
	private class CardActivateTask extends RequestTask {
		private String password = "";
		private String cardId;
		private String cryptoKey;

		private CardActivateTask(String password, String cryptoKey, String cardId,
				ScreenHost callback) {
			super(callback);
			this.cardId = cardId;
			this.password = password;
			this.cryptoKey = cryptoKey;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getStorage().generateIvAndKey();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getToken();
			String messageXML = "<req><proc>aktywujKarte</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><idKarty>" + cardId + "</idKarty><pass>" + password + "</pass></params></req>";

			String sign = "";
			sign = getStorage().reencryptAndSign(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			try {
				messageObj.put("arg1", getAppVersion());
				messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
				messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
						.getSecret()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).sendRequest(
						messageObj.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");

				try {
					String decryptedKey = getStorage().decryptAndSend(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getPreferences().parseCardResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getPreferences().parseCardResponse(decryptedKey);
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

	/**
	 * Sends zmienLimityKarty. limits is inserted into limity as given. The request is signed with
	 * cryptoKey, but the reply is read with decryptAndSend.
	 */
	private class CardLimitsTask extends RequestTask {
		private String password = "";
		private String cardId;
		private String limits;
		private String cryptoKey;

		private CardLimitsTask(String password, String cryptoKey, String cardId,
				String limits, ScreenHost callback) {
			super(callback);
			this.cardId = cardId;
			this.password = password;
			this.cryptoKey = cryptoKey;
			this.limits = limits;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getStorage().generateIvAndKey();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getToken();
			String messageXML = "<req><proc>zmienLimityKarty</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><idKarty>" + cardId + "</idKarty><pass>" + password + "</pass><limity>" +
					limits + "</limity></params></req>";

			String sign = "";
			sign = getStorage().reencryptAndSign(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			try {
				messageObj.put("arg1", getAppVersion());
				messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
				messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
						.getSecret()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).sendRequest(
						messageObj.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");

				try {
					String decryptedKey = getStorage().decryptAes(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getPreferences().parseCardResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getPreferences().parseCardResponse(decryptedKey);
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

	/**
	 * Fire-and-forget log entry. It is signed without an authorization key, and the reply is never
	 * read.
	 */
	private class LogWriteTask extends RequestTask {
		private String log;

		private LogWriteTask(String message, ScreenHost callback) {
			super(callback);
			log = message;
		}

		@Override
		protected String runRequest(String... param) {
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = App.component.clock().generateIvAndKey();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			// The only content is the message text; no session id or profile id is sent. log is
			// inserted into msg as given.
			String messageXML = "<req><proc>zapiszDoLogu</proc><params><msg>" + log + "</msg></params></req>";

			String sign = App.component.clock().encryptWithRsaAndAes(messageBase64,
					responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			// Every failure here is swallowed, including the post itself. result stays "", so the
			// host always receives an empty string.
			try {
				messageObj.put("arg1", getAppVersion());
				messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
				messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
								.getSecret()));
				messageObj.put("arg4", sign);

				// The reply is not needed
				new ApiClient(App.component.context()).sendRequest(messageObj.toString(),
						App.component.session().getSession().getCredentials().getServiceUrl(), "3");
			} catch (Exception ignored) {
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runRequest((String[]) params);
		}
	}

	/**
	 * Request without an authorization key. typ is inserted as given, and the reply is parsed with
	 * parseBlikLimits.
	 */
	private class BlikLimitsTask extends RequestTask {
		private String blikType = "";

		private BlikLimitsTask(String typ, ScreenHost callback) {
			super(callback);
			blikType = typ;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = App.component.clock().generateIvAndKey();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String messageXML = "<req><proc>blikPobierzLimity</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>" + App.component.app().findActiveItem().getToken() + "</idProfOp><typ>" + blikType + "</typ></params></req>";

			String sign = getStorage().encryptWithRsaAndAes(messageBase64,
					responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			try {
				messageObj.put("arg1", getAppVersion());
				messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
				messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
						.getSecret()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).sendRequest(
						messageObj.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");

				try {
					String decryptedKey = getStorage().decryptAes(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getPreferences().parseBlikLimits(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getPreferences().parseBlikLimits(decryptedKey);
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

	/**
	 * Sends usunPrzelewy for one account number and transfer id. It is signed with cryptoKey, and
	 * the reply is parsed with parseTransfersResponse.
	 */
	private class DeleteTransfersTask extends RequestTask {
		private String password = "";
		private String transferId;
		private String cryptoKey;
		private String numer_rach;

		private DeleteTransfersTask(String password, String cryptoKey, String transferId,
				String numer_rach, ScreenHost callback) {
			super(callback);
			this.transferId = transferId;
			this.numer_rach = numer_rach;
			this.password = password;
			this.cryptoKey = cryptoKey;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getStorage().generateIvAndKey();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getToken();
			String messageXML = "<req><proc>usunPrzelewy</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><nrRach>" + numer_rach + "</nrRach><pass>" + password
					+ "</pass><idP>" + transferId + "</idP></params></req>";

			String sign = "";
			sign = getStorage().reencryptAndSign(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			try {
				messageObj.put("arg1", getAppVersion());
				messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
				messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
						.getSecret()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).sendRequest(
						messageObj.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");

				try {
					String decryptedKey = getStorage().decryptAndSend(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getPreferences().parseTransfersResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getPreferences().parseTransfersResponse(decryptedKey);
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

	/**
	 * Sends podpiszPrzelewy. Signing and reply handling are the same as in DeleteTransfersTask,
	 * with wycofaj added.
	 */
	private class SignTransfersTask extends RequestTask {
		private String password = "";
		private String transferId;
		private String numer_rach;
		private String cryptoKey;
		private boolean odwolac = false;

		private SignTransfersTask(String password, String cryptoKey, String transferId,
				String numer_rach, boolean odwolac, ScreenHost callback) {
			super(callback);
			this.transferId = transferId;
			this.numer_rach = numer_rach;
			this.odwolac = odwolac;
			this.password = password;
			this.cryptoKey = cryptoKey;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getStorage().generateIvAndKey();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getToken();
			String messageXML = "<req><proc>podpiszPrzelewy</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><nrRach>" + numer_rach + "</nrRach><pass>" + password
					+ "</pass><idP>" + transferId + "</idP><wycofaj>" + odwolac + "</wycofaj></params></req>";

			String sign = "";
			sign = getStorage().reencryptAndSign(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			try {
				messageObj.put("arg1", getAppVersion());
				messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
				messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
						.getSecret()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).sendRequest(
						messageObj.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");

				try {
					String decryptedKey = getStorage().decryptAndSend(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getPreferences().parseTransfersResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getPreferences().parseTransfersResponse(decryptedKey);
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

	/**
	 * Sends akceptujPrzelewy. It matches SignTransfersTask except for the proc name.
	 */
	private class AcceptTransfersTask extends RequestTask {
		private String password = "";
		private String transferId;
		private String numer_rach;
		private String cryptoKey;
		private boolean odwolac = false;

		private AcceptTransfersTask(String password, String cryptoKey, String transferId,
				String numer_rach, boolean odwolac, ScreenHost callback) {
			super(callback);
			this.transferId = transferId;
			this.numer_rach = numer_rach;
			this.odwolac = odwolac;
			this.password = password;
			this.cryptoKey = cryptoKey;
		}

		@Override
		protected String runRequest(String... param) {
			String obj;
			String messageBase64;
			String responseBase64;

			String result = "";
			JSONObject messageObj = new JSONObject();
			final String encryptionData = getStorage().generateIvAndKey();
			messageBase64 = encryptionData.split("#")[0];
			responseBase64 = encryptionData.split("#")[1];

			String iduz = getCurrentUser().getToken();
			String messageXML = "<req><proc>akceptujPrzelewy</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>" + iduz +
					"</idProfOp><nrRach>" + numer_rach + "</nrRach><pass>" + password
					+ "</pass><idP>" + transferId + "</idP><wycofaj>" + odwolac + "</wycofaj></params></req>";

			String sign = "";
			sign = getStorage().reencryptAndSign(cryptoKey, messageBase64,
					responseBase64, messageXML, App.component.session().getSession().getCredentials().getServerKey());
			try {
				messageObj.put("arg1", getAppVersion());
				messageObj.put("arg2", App.component.session().getSession().getCredentials().getClientId());
				messageObj.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials()
						.getSecret()));
				messageObj.put("arg4", sign);

				obj = new ApiClient(App.component.context()).sendRequest(
						messageObj.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");

				try {
					String decryptedKey = getStorage().decryptAndSend(
							Base64.decode(responseBase64, Base64.DEFAULT),
							Base64.decode(messageBase64, Base64.DEFAULT), obj,
							BankOperations.this, callback);
					if (decryptedKey.equalsIgnoreCase("error")) {
						result = getPreferences().parseTransfersResponse(obj);
					} else if (TextUtils.isEmpty(decryptedKey)
							|| decryptedKey.equalsIgnoreCase("300")
							|| decryptedKey.equalsIgnoreCase("400")) {
						result = "";
					} else {
						result = getPreferences().parseTransfersResponse(decryptedKey);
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

    // Nested AsyncTask classes that build encrypted bank service requests in the background
    // and hand the results to a ScreenHost.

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
            String randomKey = getStorage().generateIvAndKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String typesRequest;

            final String payload = "<req><proc>pobierzTypyLokat</proc><params><s>"
                    + App.component.session().getCurrentOrder().getSessionId()
                    + "</s><idProfOp>"
                    + getCurrentUser().getToken()
                    + "</idProfOp><nrRach>"
                    + accountNumber
                    + "</nrRach></params></req>";

            typesRequest = getStorage().encryptWithRsaAndAes(key, vector, payload, App.component.session().getCurrentOrder().getCredentials().getServerKey());

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                arguments.put("arg4", typesRequest);

                final String reply = new ApiClient(App.component.context()).sendRequest(arguments.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");

                // The IV comes first and the key second. Both are the Base64 halves of the random
                // key generated above, and the same pair encrypted the request.
                final String parsed = getStorage().decryptAndSend(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply, BankOperations.this, callback);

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
                String randomKey = getStorage().generateIvAndKey();
                String[] splitKey = randomKey.split("#");
                key = splitKey[0];
                vector = splitKey[1];

                final String payload = "<req><proc>pobierzPoi</proc><params></params></req>";

                final String encryptedRequest = getStorage().encryptWithRsaAndAes(key, vector, payload, App.component.session().getCurrentOrder().getCredentials().getServerKey());

                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                arguments.put("arg4", encryptedRequest);

                final String reply = getConfig().sendRequest(arguments.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");

                // Uses decrypt rather than decryptAndSend, so neither the host fragment nor the
                // callback is involved in handling the reply.
                final String parsed = getStorage().decryptAes(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply);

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
            String randomKey = getStorage().generateIvAndKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String contractorsListRequest;

            final String payload = "<req><proc>pobierzKontrahentow</proc><params><s>"
                    + App.component.session().getCurrentOrder().getSessionId()
                    + "</s><idProfOp>"
                    + getCurrentUser().getToken()
                    + "</idProfOp><grupaId>-1</grupaId><pozycjaOd>"
                    + params[0]
                    + "</pozycjaOd><tekst>"
                    + params[1]
                    + "</tekst><typ>US</typ></params></req>";

            contractorsListRequest = getStorage().encryptWithRsaAndAes(key, vector, payload, App.component.session().getCurrentOrder().getCredentials().getServerKey());

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                arguments.put("arg4", contractorsListRequest);

                final String reply = new ApiClient(App.component.context()).sendRequest(arguments.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");

                final String parsed = getStorage().decryptAndSend(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply, BankOperations.this, callback);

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
            String randomKey = getStorage().generateIvAndKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String contractorsListRequest;

            final String payload = "<req><proc>pobierzKontrahentow</proc><params><s>"
                    + App.component.session().getCurrentOrder().getSessionId()
                    + "</s><idProfOp>"
                    + getCurrentUser().getToken()
                    + "</idProfOp><grupaId>-1</grupaId><pozycjaOd>"
                    + params[0]
                    + "</pozycjaOd><tekst>"
                    + params[1]
                    + "</tekst><typ>US</typ></params></req>";

            contractorsListRequest = getStorage().encryptWithRsaAndAes(key, vector, payload, App.component.session().getCurrentOrder().getCredentials().getServerKey());

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                arguments.put("arg4", contractorsListRequest);

                final String reply = new ApiClient(App.component.context()).sendRequest(arguments.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");

                final String parsed = getStorage().decryptAndSend(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply, BankOperations.this, callback);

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
            String randomKey = getStorage().generateIvAndKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String payload;

            final String request = "<req><proc>zmienPin</proc><params><s>" +
                    App.component.session().getCurrentOrder().getSessionId() +
                    "</s><pass>" +
                    newPin +
                    "</pass><pass2>" +
                    confirmPin +
                    "</pass2></params></req>";
            // Unlike the plain encryptWithRsaAndAes, this variant also takes the user's password.
            payload = getStorage().reencryptAndSign(password, key, vector, request, App.component.session().getCurrentOrder().getCredentials().getServerKey());

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                arguments.put("arg4", payload);

                final String reply = new ApiClient(App.component.context()).sendRequest(arguments.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");

                final String parsed = getStorage().decryptAndSend(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply, BankOperations.this, callback);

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
            String randomKey = getStorage().generateIvAndKey();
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
                        App.component.session().getCurrentOrder().getSessionId() +
                        "</s><pubB>" +
                        publicKey +
                        "</pubB><pass>" +
                        password +
                        "</pass></params></req>";

                payload = getStorage().reencryptAndSign(params[1], key, vector, request, App.component.session().getCurrentOrder().getCredentials().getServerKey());
            } else if (params[0].equalsIgnoreCase("disable")) {
                final String request = "<req><proc>wylaczBiometrie</proc><params><s>" +
                        App.component.session().getCurrentOrder().getSessionId() +
                        "</s><pass>" +
                        password +
                        "</pass></params></req>";
                payload = getStorage().encryptWithRsaAndAes(key, vector, request, App.component.session().getCurrentOrder().getCredentials().getServerKey());
            }

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                arguments.put("arg4", payload);

                final String reply = new ApiClient(App.component.context()).sendRequest(arguments.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");

                try {
                    // A decryption or parsing failure gets its own message, separate from a
                    // failure while building or sending the request.
                    final String parsed = getStorage().decryptAndSend(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), reply, BankOperations.this, callback);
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
            if (result.equalsIgnoreCase("OK") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                Order order = App.component.session().getCurrentOrder();
                if (action.equalsIgnoreCase("enable")) {
                    // A non-empty biometric key marks biometrics as enabled, and "" marks them as
                    // disabled. The key is set on the current order.
                    order.getCredentials().setBiometricKey(biometricKey);
                    App.component.session().getCurrentOrder().getCredentials().setBiometricKey(biometricKey);
                    callback.setData(true);
                } else if (action.equalsIgnoreCase("disable")) {
                    order.getCredentials().setBiometricKey("");
                    App.component.session().getCurrentOrder().getCredentials().setBiometricKey("");
                    callback.setData(false);
                }
                // The change is persisted by serializing every session order and storing the
                // result under "1". Without this, the new key is lost when the app restarts.
                final String encrypted = getStorage().toJson((List) App.component.clock().clearCachedDetails(App.component.session().getOrders()));
                SecurePreferences.companion.getInstance().putString("1", encrypted);
            } else {
                // The host takes a Boolean: it gets setData(false), not the raw result.
                clearViews(callback.getContainer());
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
            String randomKey = App.component.clock().generateIvAndKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String sessionKey = getStorage().getApiKey();

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", value);
                arguments.put("arg3", "");
                arguments.put("arg4", "");
                arguments.put("arg5", "");

                // A failure passes the exception message, which may be null, to the host instead
                // of a reply.
                response = new ApiClient(App.component.context()).sendRequest(arguments.toString(), sessionKey, "B");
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
            String randomKey = App.component.clock().generateIvAndKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String sessionKey = getStorage().getApiKey();

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", value);
                arguments.put("arg3", "");
                arguments.put("arg4", "");
                arguments.put("arg5", "");

                response = new ApiClient(App.component.context()).sendRequest(arguments.toString(), sessionKey, "A");
            } catch (Exception e) {
                // A network failure returns the exception message directly and skips decryption.
                return e.getMessage();
            }

            try {
                // If decryption throws, error stays false, so the result is "" exactly as for a
                // successful acknowledgement.
                final String parsed = App.component.clock().decryptAndSend(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), response, BankOperations.this, callback);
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

            String secretKey = getStorage().getApiKey();
            String publicKey = getStorage().getStaticIv();

            // A fresh IV is used for every request. NO_WRAP keeps the Base64 text free of line
            // breaks, so it can be appended after '#' without breaking the payload.
            byte[] randomKey = getStorage().generateRandomIv();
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

                final String encrypted = getStorage().aesEncrypt(Base64.decode(publicKey, Base64.NO_WRAP), Base64.decode(encodedKey, Base64.NO_WRAP), request);

                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", sessionId);
                arguments.put("arg3", "");
                // The IV travels after '#' next to the ciphertext, so the server can decrypt with
                // its copy of the key.
                arguments.put("arg4", encrypted + "#" + encodedKey);

                final String reply = new ApiClient(App.component.context()).sendRequest(arguments.toString(), secretKey, "A");

                // The reply is decrypted with the same key and IV that encrypted the request. The
                // result is also kept in the response field.
                return response = getStorage().decryptAes(Base64.decode(publicKey, Base64.NO_WRAP), Base64.decode(encodedKey, Base64.NO_WRAP), reply);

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
            String randomKey = App.component.clock().generateIvAndKey();
            String[] splitKey = randomKey.split("#");
            key = splitKey[0];
            vector = splitKey[1];

            String contractorsListRequest;

            final String payload = "<req><proc>rejestrujPushId</proc><params><id>"
                    + pushId
                    + "</id></params></req>";

            contractorsListRequest = App.component.clock().encryptWithRsaAndAes(key, vector, payload, profile.getCredentials().getServerKey());

            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", profile.getCredentials().getClientId());
                arguments.put("arg3", RsaEncryptor.encryptRsa(profile.getCredentials().getPublicKey(), profile.getCredentials().getSecret()));
                arguments.put("arg4", contractorsListRequest);

                // An empty push id returns "failed" without any network call, even though the
                // request was already built.
                if (pushId.equalsIgnoreCase("")) {
                    return response = "failed";
                }

                // The transport key comes from the session's current order, not from the profile
                // passed in.
                encryptedPayload = new ApiClient(App.component.context()).sendRequest(arguments.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");

            } catch (Exception ignored) {
                // A failure before or during the call leaves the result "NOK".
                return response;
            }

            try {
                final String parsed = App.component.clock().decryptAes(Base64.decode(vector, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), encryptedPayload);

                if (parsed.equalsIgnoreCase("error")) {
                    response = App.component.navigator().parseResult(encryptedPayload);
                } else if (!TextUtils.isEmpty(parsed) && !parsed.equalsIgnoreCase("300") && !parsed.equalsIgnoreCase("400")) {
                    response = App.component.navigator().parseResult(parsed);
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

    /*
     * 	Bank requests are built, encrypted and sent here in the background.
     */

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
        protected String runRequest(String... params) {
            JSONObject object = new JSONObject();
            // generateIvAndKey must return the Base64 key and IV joined by "#", key first and IV
            // second. The same pair encrypts this request and later decrypts its reply, so it must
            // not be regenerated in between.
            String[] s = getStorage().generateIvAndKey().split("#");
            String key = s[0];
            String IV = s[1];
            String result = null;

            String idProfOP = getCurrentUser().getToken();

            try {

                // Each Item getter fills one fixed tag, and tytul2 to tytul4 are always sent
                // empty. Every getter value goes through escapeXml, so a null getter sends the
                // text "null" rather than an empty tag.
                String reqSubXml = "<proc>dodajZdefiniowany</proc>"
                        +"<params>"
                        +"<s>"+App.component.session().getSession().getSessionId()+"</s>"
                        +"<idProfOp>"+idProfOP+"</idProfOp>"
                        +"<nrRach>"+escapeXml(newTemplate.getSenderAccount())+"</nrRach>"
                        +"<typ>"+escapeXml(newTemplate.getExecutionType())+"</typ>"
                        +"<nazwa>"+escapeXml(newTemplate.getName())+"</nazwa>"
                        +"<nazwaOdbiorcy1>"+escapeXml(newTemplate.getRecipientName())+"</nazwaOdbiorcy1>"
                        +"<nazwaOdbiorcy2>"+escapeXml(newTemplate.getRecipientName2())+"</nazwaOdbiorcy2>"
                        +"<nazwaOdbiorcy3>"+escapeXml(newTemplate.getRecipientAddress())+"</nazwaOdbiorcy3>"
                        +"<nazwaOdbiorcy4>"+escapeXml(newTemplate.getRecipientAddress2())+"</nazwaOdbiorcy4>"
                        +"<tytul1>"+escapeXml(newTemplate.getTitle())+"</tytul1>"
                        +"<tytul2></tytul2>"
                        +"<tytul3></tytul3>"
                        +"<tytul4></tytul4>"
                        +"<rachunekOdbiorcy>"+escapeXml(newTemplate.getRecipientAccount())+"</rachunekOdbiorcy>"
                        +"<pass>"+escapeXml(message)+"</pass>"
                        +"</params>";

                String reqXml = "<req>" + reqSubXml + "</req>";

                // amount is not part of the XML. It is the first argument of reencryptAndSign.
                String encryptedData = getStorage().reencryptAndSign(amount, key, IV, reqXml,
                        App.component.session().getSession().getCredentials().getServerKey());

                // arg1 and arg2 identify the client and the device. arg3 carries the symmetric key
                // RSA-encrypted with the server's public key. arg4 holds the encrypted request.
                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.session().getSession().getCredentials().getPublicKey(),
                    App.component.session().getSession().getCredentials().getSecret()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.context());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {

                    // The reply is decrypted with the key and IV made for this request, after
                    // Base64 decoding with flag 0 (DEFAULT). A reply made under any other pair
                    // cannot be read here.
                    String resXml = getStorage().decryptAndSend(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    // "error" means the reply held no decrypted data, so the raw response is
                    // parsed for the error message. An empty reply, "300" or "400" gives an empty
                    // result. Anything else is parsed as the decrypted XML.
                    if (resXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(response); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getPreferences().parseResult(resXml); // parse ok, retrieve data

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
        protected String runRequest(String... params) {
            JSONObject object = new JSONObject();
            String[] s = getStorage().generateIvAndKey().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getCurrentUser().getToken();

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
                        +"<s>"+App.component.session().getSession().getSessionId()+"</s>"
                        +"<idProfOp>"+idProfOP+"</idProfOp>"
                        +"<opis>"+escapeXml(contractorData.getDescription())+"</opis>"
                        +"<grupaId>"+groupIdText+"</grupaId>"
                        +"<grupa>"+escapeXml(contractorData.getGroupName())+"</grupa>"
                        +"<nazwa1>"+escapeXml(contractorData.getName1())+"</nazwa1>"
                        +"<nazwa2>"+escapeXml(contractorData.getName2())+"</nazwa2>"
                        +"<nazwa3>"+escapeXml(contractorData.getName3())+"</nazwa3>"
                        +"<nazwa4>"+escapeXml(contractorData.getName4())+"</nazwa4>"
                        +"<rachunek>"+escapeXml(contractorData.getAccountNumber().trim().replaceAll(" ", ""))+"</rachunek>"
                        +"<pass>"+escapeXml(password)+"</pass>"
                        +"</params>";

                String reqXml = "<req>" + reqSubXml + "</req>";

                String encryptedData = getStorage().reencryptAndSign(token, key, IV, reqXml,
                        App.component.session().getSession().getCredentials().getServerKey());

                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.session().getSession().getCredentials().getPublicKey(),
                    App.component.session().getSession().getCredentials().getSecret()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.context());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {

                    String resXml = getStorage().decryptAndSend(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    // Same decision as in the other tasks, except that the empty, "300" and "400"
                    // cases fall through to the initial "".
                    if (resXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(response); // parse error message
                    } else if (!TextUtils.isEmpty(resXml) &&
                            !resXml.equalsIgnoreCase("300") && !resXml.equalsIgnoreCase("400")) {
                        result = getPreferences().parseResult(resXml); // parse ok, retrieve data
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
        protected String runRequest(String... params) {
            JSONObject object = new JSONObject();
            String[] s = getStorage().generateIvAndKey().split("#");
            String key = s[0];
            String IV = s[1];
            String result = null;

            String idProfOP = getCurrentUser().getToken();
            // The request is built and encrypted before the try. A failure here therefore
            // propagates out of run instead of becoming a message result.
            String reqSubXml = "<proc>pobierzKontrahentow</proc><params>"
            + "<s>" + App.component.session().getSession().getSessionId() + "</s>"
            + "<idProfOp>" + idProfOP + "</idProfOp>"
            + "<grupaId>" + escapeXml(params[0]) + "</grupaId>" + "<pozycjaOd>" + escapeXml(params[1]) + "</pozycjaOd>"
            + "<tekst>" + escapeXml(params[2]) + "</tekst>" +
            "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            // Uses plain encrypt with no token, unlike the add and close tasks.
            String encryptedData = getStorage().encryptWithRsaAndAes(key, IV, reqXml,
                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.session().getSession().getCredentials().getPublicKey(),
                    App.component.session().getSession().getCredentials().getSecret()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.context());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {

                    String resXml = getStorage().decryptAndSend(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseContractors(response, params[0]); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getPreferences().parseContractors(resXml, params[0]); // parse ok, retrieve data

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
        protected String runRequest(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getStorage().generateIvAndKey().split("#");
            String key = s[0];
            String IV = s[1];
            String idProfOP = getCurrentUser().getToken();

            // params must hold at least three values: group id, start position and search text.
            String reqSubXml = "<proc>pobierzKontrahentow</proc><params>"
                    + "<s>" + App.component.session().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + idProfOP + "</idProfOp>"
                    + "<grupaId>" + escapeXml(params[0]) + "</grupaId>" + "<pozycjaOd>" + escapeXml(params[1]) + "</pozycjaOd>"
                    + "<tekst>" + escapeXml(params[2]) + "</tekst>" +
                    "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getStorage().encryptWithRsaAndAes(key, IV, reqXml,
                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                        App.component.session().getSession().getCredentials().getPublicKey(),
                        App.component.session().getSession().getCredentials().getSecret()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.context());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {

                    String resXml = getStorage().decryptAndSend(Base64.decode(IV, 0),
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

            // the reply's result is the session's last result, which the payee screens read
            getPreferences().parseResult(String.valueOf(result));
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
        protected String runRequest(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getStorage().generateIvAndKey().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getCurrentUser().getToken();
            String reqSubXml = "<proc>pobierzGrupyKontrahentow</proc><params>"
            + "<s>" + App.component.session().getSession().getSessionId() + "</s>" + "<idProfOp>" + idProfOP + "</idProfOp>"
            + "<pozycjaOd>" + escapeXml(params[0]) + "</pozycjaOd>" + "<krajowa>" + escapeXml(krajowa) + "</krajowa>" + "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getStorage().encryptWithRsaAndAes(key, IV, reqXml,
                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.session().getSession().getCredentials().getPublicKey(),
                    App.component.session().getSession().getCredentials().getSecret()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.context());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {

                    String resXml = getStorage().decryptAndSend(Base64.decode(IV, 0),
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

            // the reply's result is the session's last result, which the payee screens read
            getPreferences().parseResult(String.valueOf(result));
            return result;
        }
    }

    /**
     * Sends the request XML a screen wrote, encrypted and, with a cryptoKey, signed as
     * SignTransfersTask signs its own; returns the decrypted reply as it came, whose result becomes
     * the session's last result.
     */
    private class XmlRequestTask extends RequestTask {
        private final String cryptoKey;
        private final String xml;

        private XmlRequestTask(String cryptoKey, String xml, ScreenHost callback) {
            super(callback);
            this.cryptoKey = cryptoKey;
            this.xml = xml;
        }

        @Override
        protected String runRequest(String... params) {
            String result;
            String[] s = getStorage().generateIvAndKey().split("#");
            String serverKey = App.component.session().getSession().getCredentials().getServerKey();
            String encryptedData = TextUtils.isEmpty(cryptoKey)
                    ? getStorage().encryptWithRsaAndAes(s[0], s[1], xml, serverKey)
                    : getStorage().reencryptAndSign(cryptoKey, s[0], s[1], xml, serverKey);
            try {
                JSONObject object = new JSONObject();
                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                object.put("arg3", RsaEncryptor.encryptRsa(
                        App.component.session().getSession().getCredentials().getPublicKey(),
                        App.component.session().getSession().getCredentials().getSecret()));
                object.put("arg4", encryptedData);
                String response = new ApiClient(App.component.context()).sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String resXml = getStorage().decryptAndSend(Base64.decode(s[1], 0),
                        Base64.decode(s[0], 0), response, BankOperations.this, callback);
                if (resXml.equalsIgnoreCase("error")) {
                    result = response;
                } else if (TextUtils.isEmpty(resXml) || resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                    result = "";
                } else {
                    result = resXml;
                }
            } catch (Exception ex) {
                result = ex.getMessage();
            }
            getPreferences().parseResult(String.valueOf(result));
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
        protected String runRequest(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getStorage().generateIvAndKey().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getCurrentUser().getToken();
            String reqSubXml = "<proc>pobierzGrupyKontrahentow</proc><params>" +
                    "<s>" + App.component.session().getSession().getSessionId() + "</s>" + "<idProfOp>" + idProfOP + "</idProfOp>" +
                    "<pozycjaOd>" + escapeXml(params[0]) + "</pozycjaOd>" + "<krajowa>" + escapeXml(krajowa) + "</krajowa>" + "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getStorage().encryptWithRsaAndAes(key, IV, reqXml,
                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.session().getSession().getCredentials().getPublicKey(),
                    App.component.session().getSession().getCredentials().getSecret()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.context());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {

                    String resXml = getStorage().decryptAndSend(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseContractorGroups(response); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getPreferences().parseContractorGroups(resXml); // parse ok, retrieve data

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
        protected String runRequest(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getStorage().generateIvAndKey().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getCurrentUser().getToken();
            String reqSubXml = "<proc>pobierzRachunkiUS</proc><params>"
            + "<s>" + App.component.session().getSession().getSessionId() + "</s>" + "<idProfOp>" + idProfOP + "</idProfOp>"
            + "<symbol>" + escapeXml(params[0]) + "</symbol>" + "<miasto>" + escapeXml(params[1]) + "</miasto>" + "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getStorage().encryptWithRsaAndAes(key, IV, reqXml,
                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.session().getSession().getCredentials().getPublicKey(),
                    App.component.session().getSession().getCredentials().getSecret()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.context());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {

                    String resXml = getStorage().decryptAndSend(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseTaxAccounts(response); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getPreferences().parseTaxAccounts(resXml); // parse ok, retrieve data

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
        protected String runRequest(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getStorage().generateIvAndKey().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getCurrentUser().getToken();
            String reqSubXml = "<proc>pobierzSymbFormularzy</proc><params>"
            + "<s>" + App.component.session().getSession().getSessionId() + "</s>" + "<idProfOp>" + idProfOP + "</idProfOp>"
            + "</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getStorage().encryptWithRsaAndAes(key, IV, reqXml,
                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.session().getSession().getCredentials().getPublicKey(),
                    App.component.session().getSession().getCredentials().getSecret()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.context());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {

                    String resXml = getStorage().decryptAndSend(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseFormSymbols(response); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getPreferences().parseFormSymbols(resXml); // parse ok, retrieve data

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
        protected String runRequest(String... params) {
            JSONObject object = new JSONObject();
            String result;
            String[] s = getStorage().generateIvAndKey().split("#");
            String key = s[0];
            String IV = s[1];

            String idProfOP = getCurrentUser().getToken();
            String reqSubXml = "<proc>pobierzZlecenieAutoryzacjiAkt</proc>"
                    +"<params>"
                    +"<s>"+App.component.session().getSession().getSessionId()+"</s>"
                    +"<idProfOp>"+idProfOP+"</idProfOp>"
                    +"<typ>"+escapeXml(type)+"</typ>"
                    +"</params>";

            String reqXml = "<req>" + reqSubXml + "</req>";

            String encryptedData = getStorage().encryptWithRsaAndAes(key, IV, reqXml,
                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());

                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.session().getSession().getCredentials().getPublicKey(),
                    App.component.session().getSession().getCredentials().getSecret()));

                object.put("arg4", encryptedData);

                ApiClient apiClient = new ApiClient(App.component.context());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {

                    String resXml = getStorage().decryptAndSend(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response, BankOperations.this, callback);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseAuthorizationOrder(response); // parse error message
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getPreferences().parseAuthorizationOrder(resXml); // parse ok, retrieve data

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
         * reencryptAndSign.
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
        protected String runRequest(String... params) {
            JSONObject object = new JSONObject();
            String[] s = getStorage().generateIvAndKey().split("#");
            String key = s[0];
            String IV = s[1];
            String result;

            String idProfOP = getCurrentUser().getToken();

            try {

                String reqSubXml = "<proc>zamknijLokate</proc><params>" + "<s>"
                        + App.component.session().getSession().getSessionId() + "</s>" + "<idProfOp>"
                        + idProfOP + "</idProfOp>"
                        + "<nrRachLokaty>" + escapeXml(rachunekLokaty) + "</nrRachLokaty>"
                        + "<nrRach>" + escapeXml(rachunekDocelowy) + "</nrRach>"
                        + "<pass>" + escapeXml(message) + "</pass>"
                        +"</params>";

                String reqXml = "<req>" + reqSubXml + "</req>";

                // encrypt request's data
                String encryptedData = getStorage().reencryptAndSign(params[0], key, IV, reqXml,
                        App.component.session().getSession().getCredentials().getServerKey());

                // put rest of data, init request params
                object.put("arg1", getAppVersion());
                object.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                object.put("arg3", RsaEncryptor.encryptRsa(
                    App.component.session().getSession().getCredentials().getPublicKey(),
                    App.component.session().getSession().getCredentials().getSecret()));
                object.put("arg4", encryptedData);

                // send request, get response
                ApiClient apiClient = new ApiClient(App.component.context());
                String response = apiClient.sendRequest(object.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                // decrypt response
                try {

                    // Uses decrypt rather than decryptAndSend, so neither this fragment nor the
                    // callback is passed to the decryption step.
                    String resXml = getStorage().decryptAes(Base64.decode(IV, 0),
                            Base64.decode(key, 0), response);

                    if (resXml.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(response);
                    } else if (TextUtils.isEmpty(resXml) ||
                            resXml.equalsIgnoreCase("300") || resXml.equalsIgnoreCase("400")) {
                        result = "";
                    } else result = getPreferences().parseResult(resXml); // parse ok, retrieve data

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

    // Transakcje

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
            String[] prepareVars = getStorage().generateIvAndKey().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getCurrentUser().getToken();
            String request = null, result = "";
            try {
                request = "<req><proc>otworzLokate</proc><params><s>"
                        + App.component.session().getSession().getSessionId()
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
                String requestEnc = getStorage().reencryptAndSign(params[0], k, s,
                        request, App.component.session().getSession().getCredentials().getServerKey());
                postData.put("arg1", getAppVersion());
                postData.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                postData.put("arg3", RsaEncryptor.encryptRsa(App.component
                        .session().getSession().getCredentials().getPublicKey(), App.component
                        .session().getSession().getCredentials().getSecret()));
                postData.put("arg4", requestEnc);
                String tempResult = new ApiClient(App.component.context())
                        .sendRequest(postData.toString(), App.component
                                .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decrypt = getStorage().decryptAes(
                            Base64.decode(s, Base64.DEFAULT),
                            Base64.decode(k, Base64.DEFAULT), tempResult);
                    if (decrypt.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(tempResult);
                    } else if (!TextUtils.isEmpty(decrypt)
                            && !decrypt.equalsIgnoreCase("300")
                            && !decrypt.equalsIgnoreCase("400")) {
                        result = getPreferences().parseResult(decrypt);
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] prepareVars = getStorage().generateIvAndKey().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getCurrentUser().getToken();
            String request = null, result = "";
            if (!params[0].equalsIgnoreCase("")) {
                request = "<req><proc>pobierzKupon</proc><params><s>"
                        + App.component.session().getSession().getSessionId()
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
                        + escapeXml(przelew.getPhoneNumber().replace(" ", ""))
                        + "</telEmailOdbiorcy>" + "<pass>"
                        + inPass + "</pass>" + "<jsc>"
                        + jsCode + "</jsc>"
                        + "</params></req>";
                String requestEnc = getStorage().reencryptAndSign(params[0], k, s,
                        request, App.component.session().getSession().getCredentials().getServerKey());
                try {
                    postData.put("arg1", getAppVersion());
                    postData.put("arg2", App.component
                            .session().getSession().getCredentials().getClientId());
                    postData.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                    postData.put("arg4", requestEnc);
                    String tempResult = new ApiClient(
                            App.component.context())
                            .sendRequest(postData.toString(),
                                    App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                    try {
                        String decrypt = getStorage().decryptAes(
                                Base64.decode(s, Base64.DEFAULT),
                                Base64.decode(k, Base64.DEFAULT), tempResult);
                        if (decrypt.equalsIgnoreCase("error")) {
                            result = getPreferences().parseCoupon(tempResult);
                        } else if (!TextUtils.isEmpty(decrypt)
                                && !decrypt.equalsIgnoreCase("300")
                                && !decrypt.equalsIgnoreCase("400")) {
                            result = getPreferences().parseCoupon(decrypt);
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] prepareVars = getStorage().generateIvAndKey().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getCurrentUser().getToken();
            String request = null, result = "";
            String idApp = App.component.session().getSession().getSessionId();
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
            String requestEnc = getStorage().reencryptAndSign(params[0], k, s,
                    request, App.component.session().getSession().getCredentials().getServerKey());
            try {
                postData.put("arg1", getAppVersion());
                postData.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                postData.put("arg3", RsaEncryptor.encryptRsa(App.component
                        .session().getSession().getCredentials().getPublicKey(), App.component
                        .session().getSession().getCredentials().getSecret()));
                postData.put("arg4", requestEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(
                        postData.toString(), App.component
                                .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decrypt = getStorage().decryptAndSend(
                            Base64.decode(s, Base64.DEFAULT),
                            Base64.decode(k, Base64.DEFAULT), tempResult,
                            BankOperations.this, callback);
                    if (decrypt.equalsIgnoreCase("error")) {
                        result = getPreferences().parseTransfer(tempResult);
                    } else if (!TextUtils.isEmpty(decrypt)
                            && !decrypt.equalsIgnoreCase("300")
                            && !decrypt.equalsIgnoreCase("400")) {
                        result = getPreferences().parseTransfer(decrypt);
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] prepareVars = getStorage().generateIvAndKey().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getCurrentUser().getToken();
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
                        + App.component.session().getSession().getSessionId()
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
                        + escapeXml(przelew.getRecipientName1())
                        + " "
                        + escapeXml(przelew.getRecipientName2())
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
                        + przelew.getSwiftCode()
                        + "</bicOdb>"
                        + "<krajOdb>"
                        + escapeXml(przelew.getCountry())
                        + "</krajOdb>"
                        + "<nazwaBankuOdb>"
                        + escapeXml(przelew.getRecipientBank())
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
                String requestEnc = getStorage().reencryptAndSign(params[0], k, s,
                        request, App.component.session().getSession().getCredentials().getServerKey());
                try {
                    postData.put("arg1", getAppVersion());
                    postData.put("arg2", App.component
                            .session().getSession().getCredentials().getClientId());
                    postData.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession()
                            .getCredentials().getPublicKey(), App.component.session().getSession()
                            .getCredentials().getSecret()));
                    postData.put("arg4", requestEnc);
                    String tempResult = new ApiClient(App.component.context()).sendRequest(postData
                            .toString(), App.component.session().getSession()
                            .getCredentials().getServiceUrl(), "3");
                    try {
                        String decrypt = getStorage().decryptAndSend(
                                Base64.decode(s, Base64.DEFAULT),
                                Base64.decode(k, Base64.DEFAULT), tempResult,
                                BankOperations.this, callback);
                        if (decrypt.equalsIgnoreCase("error")) {
                            result = getPreferences().parseTransfer(tempResult);
                        } else if (!TextUtils.isEmpty(decrypt)
                                && !decrypt.equalsIgnoreCase("300")
                                && !decrypt.equalsIgnoreCase("400")) {
                            result = getPreferences().parseTransfer(decrypt);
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] prepareVars = getStorage().generateIvAndKey().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getCurrentUser().getToken();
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
                            + App.component.session().getSession().getSessionId()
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
                            + escapeXml(przelew.getRecipientName1())
                            + " "
                            + escapeXml(przelew.getRecipientName2())
                            + " "
                            + escapeXml(przelew.getRecipientAddress1())
                            + " "
                            + escapeXml(przelew.getRecipientAddress2())
                            + "</nazwaOdb>"
                            + "<kwota>"
                            + przelew.getAmount().replace(",", ".").replaceAll(
                            "\\s", "") + "</kwota>"
                            + "<waluta>"
                            + przelew.getCurrency()
                            + "</waluta>" + "<tytul>" + escapeXml(przelew.getTitle())
                            + "</tytul>" + "<data>" + przelew.getDate()
                            + "</data>" + "<sposobReal>"
                            + przelew.getExecutionType() + "</sposobReal>" + "<typ>"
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
                            + App.component.session().getSession().getSessionId()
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
                            + escapeXml(przelew.getRecipientName1())
                            + " "
                            + escapeXml(przelew.getRecipientName2())
                            + " "
                            + escapeXml(przelew.getRecipientAddress1())
                            + " "
                            + escapeXml(przelew.getRecipientAddress2())
                            + "</nazwaOdb>"
                            + "<kwota>"
                            + przelew.getGrossAmount()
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
                            + przelew.getExecutionType()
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
                String requestEnc = getStorage().reencryptAndSign(params[0], k, s,
                        request, App.component.session().getSession().getCredentials().getServerKey());
                try {
                    postData.put("arg1", getAppVersion());
                    postData.put("arg2", App.component
                            .session().getSession().getCredentials().getClientId());
                    postData.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession()
                            .getCredentials().getPublicKey(), App.component.session().getSession()
                            .getCredentials().getSecret()));
                    postData.put("arg4", requestEnc);
                    String tempResult = new ApiClient(
                            App.component.context()).sendRequest(postData
                                    .toString(), App.component.session().getSession()
                            .getCredentials().getServiceUrl(), "3");
                    try {
                        String decrypt = getStorage().decryptAndSend(
                                Base64.decode(s, Base64.DEFAULT),
                                Base64.decode(k, Base64.DEFAULT), tempResult,
                                BankOperations.this, callback);
                        if (decrypt.equalsIgnoreCase("error")) {
                            result = getPreferences().parseTransfer(tempResult);
                        } else if (!TextUtils.isEmpty(decrypt)
                                && !decrypt.equalsIgnoreCase("300")
                                && !decrypt.equalsIgnoreCase("400")) {
                            result = getPreferences().parseTransfer(decrypt);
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] prepareVars = getStorage().generateIvAndKey().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getCurrentUser().getToken();
            String request = null, result = "";
            request = "<req><proc>potwierdzeniePdf</proc><params><s>"
                    + App.component.session().getSession().getSessionId()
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
            String requestEnc = getStorage().encryptWithRsaAndAes(k, s, request,
                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                postData.put("arg1", getAppVersion() + "#20000");
                postData.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                postData.put("arg3", RsaEncryptor.encryptRsa(App.component
                        .session().getSession().getCredentials().getPublicKey(), App.component
                        .session().getSession().getCredentials().getSecret()));
                postData.put("arg4", requestEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(
                        postData.toString(), App.component
                                .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decrypt = getStorage().decryptAndSend(
                            Base64.decode(s, Base64.DEFAULT),
                            Base64.decode(k, Base64.DEFAULT), tempResult,
                            BankOperations.this, callback);
                    if (decrypt.equalsIgnoreCase("error")) {
                        result = getPreferences().parsePdf(tempResult);
                    } else if (!TextUtils.isEmpty(decrypt)
                            && !decrypt.equalsIgnoreCase("300")
                            && !decrypt.equalsIgnoreCase("400")) {
                        result = getPreferences().parsePdf(decrypt);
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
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
            String[] prepareVars = getStorage().generateIvAndKey().split("#");
            String k = prepareVars[0];
            String s = prepareVars[1];
            String idProfOp = getCurrentUser().getToken();
            String request = null, result = "";
            request = "<req><proc>potwierdzenieEmail</proc><params><s>"
                    + App.component.session().getSession().getSessionId()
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
            String requestEnc = getStorage().encryptWithRsaAndAes(k, s, request,
                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                postData.put("arg1", getAppVersion());
                postData.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                postData.put("arg3", RsaEncryptor.encryptRsa(App.component
                        .session().getSession().getCredentials().getPublicKey(), App.component
                        .session().getSession().getCredentials().getSecret()));
                postData.put("arg4", requestEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(
                        postData.toString(), App.component
                                .session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String decrypt = getStorage().decryptAndSend(
                            Base64.decode(s, Base64.DEFAULT),
                            Base64.decode(k, Base64.DEFAULT), tempResult,
                            BankOperations.this, callback);
                    if (decrypt.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(tempResult);
                    } else if (!TextUtils.isEmpty(decrypt)
                            && !decrypt.equalsIgnoreCase("300")
                            && !decrypt.equalsIgnoreCase("400")) {
                        result = getPreferences().parseResult(decrypt);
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
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }
    }

    /**
     * Escapes markup characters for embedding in the request XML, so "A&B" becomes "A&amp;B". A
     * null value becomes the text "null".
     */
    private static String xmlText(final Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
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
            final String[] sym = getStorage().generateIvAndKey().split("#");

            final String key = sym[0];
            final String iv = sym[1];
            final String idProfOp = getCurrentUser().getToken();
            final String pass = parameters[0];
            String result = "";

            String requestContent = "";

            // An empty parameters[0] sends nothing and returns "". parameters[0] is the secret
            // passed to encryptWithPassword, and parameters[1] fills <typ>. The <pass> element
            // comes from the constructor field, not from parameters.
            if (!pass.equalsIgnoreCase("")) {
                final String concatKey = App.component.session().getSession().getSessionId();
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
                                "<sposobReal>" + account.getExecutionType() + "</sposobReal>" +
                                "<typ>" +  parameters[1] + "</typ>" +
                                "<pass>" + password + "</pass>" +
                                "<jsc>" + sessionCode + "</jsc>" +
                                "<idFds>" + account.getFdsId() + "</idFds>" +
                            "</params>" +
                        "</req>";

                requestContent = getStorage().reencryptAndSign(parameters[0], key, iv, requestContent,
                        App.component.session().getSession().getCredentials().getServerKey());

                try {
                    json.put("arg1", getAppVersion());
                    json.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                    json.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(),
                            App.component.session().getSession().getCredentials().getSecret()));
                    json.put("arg4", requestContent);

                    requestContent = App.component.database().sendRequest(json.toString(),
                            App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                    try {
                        final String nokPass = getStorage().decryptAndSend(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT),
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
            final String[] sym = getStorage().generateIvAndKey().split("#");
            final String key = sym[0];
            final String iv = sym[1];
            final String idProfOp = getCurrentUser().getToken();
            final String pass = parameters[1];
            String result = "";

            if (!pass.equalsIgnoreCase("")) {
                // parameters[0] equal to "accept" (any case) selects the accept procedure, and any
                // other value selects the reject one. A non-empty parameters[1] adds <pass> and
                // switches to password-based encryption.
                requestContent = (parameters[0].equalsIgnoreCase("accept") ?
                        "<req><proc>akceptujZlecenieAutoryzacji</proc><params><idProfOp>" :
                        "<req><proc>odrzucZlecenieAutoryzacji</proc><params><idProfOp>")
                        + idProfOp + "</idProfOp><s>" + App.component.session().getSession().getSessionId()
                        + "</s><idZlecenia>" + authorization.getOrderId() + "</idZlecenia><pass>" +
                        password + "</pass></params></req>";

                requestContent = getStorage().reencryptAndSign(parameters[1], key, iv, requestContent,
                        App.component.session().getSession().getCredentials().getServerKey());
            } else {
                requestContent = (parameters[0].equalsIgnoreCase("accept") ?
                        "<req><proc>akceptujZlecenieAutoryzacji</proc><params><idProfOp>" :
                        "<req><proc>odrzucZlecenieAutoryzacji</proc><params><idProfOp>")
                        + idProfOp + "</idProfOp><s>" + App.component.session().getSession().getSessionId()
                        + "</s><idZlecenia>" + authorization.getOrderId() + "</idZlecenia></params></req>";

                requestContent = getStorage().encryptWithRsaAndAes(key, iv, requestContent,
                        App.component.session().getSession().getCredentials().getServerKey());
            }

            try {
                json.put("arg1", getAppVersion());
                json.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                json.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(),
                        App.component.session().getSession().getCredentials().getSecret()));
                json.put("arg4", requestContent);

                // A new client is created per request here, whereas the transfer task uses the
                // shared component client.
                final ApiClient client = new ApiClient(App.component.context());
                requestContent = client.sendRequest(json.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {
                    // Unlike the other tasks, this reply goes through decryptAndSend, which is
                    // given neither this fragment nor the callback.
                    final String nokPass = getStorage().decryptAes(Base64.decode(iv, Base64.DEFAULT),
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
                login = accountData.getIdent();
                bankName = accountData.getProfileName();
                customerId = accountData.getIdentifier();
                secret = accountData.getSecret();
            } else {
                handleResult("error");
            }
        }

        @Override
        protected String runRequest(final String... parameters) {
            String result = "";
            final JSONObject json = new JSONObject();
            OperationResult err = new OperationResult();
            try {
                // A fresh result object is stored first, so handleResult reads this run's outcome.
                // Both failure paths fill it with the error text.
                App.component.session().getSession().setLastResponse(err);
                // The salt is new for each registration. It salts the password hash sent to the
                // server and, in the version 4 keystore path, it is stored next to the encrypted
                // private key.
                final byte[] salt = App.component.clock().generateRandomBytes();
                final String concat = App.component.clock().derivePbkdf2Key(salt, password, deviceId);
                // The device model is sent prefixed with "A#". The password is sent hashed with
                // the salt and device id, not as plain text.
                String requestContent = "<req><proc>rejestruj</proc><params><uuid>" + deviceId + "</uuid><loginIB>" +
                        login + "</loginIB><model>A#" + Build.MODEL + "</model><pubP>" + publicKey
                        + "</pubP><knr>" + customerKey + "</knr><pass>" + concat +
                        "</pass><jsc>" + jsc + "</jsc></params></req>";

                requestContent = getStorage().aesEncrypt(Base64.decode(secret, Base64.NO_WRAP),
                        Base64.decode(deviceKey, Base64.NO_WRAP), requestContent);

                json.put("arg1", getAppVersion() + "#20000");
                json.put("arg2", customerId);
                // The device key travels in clear after "#", next to the body it encrypted.
                json.put("arg3", requestContent + "#" + deviceKey);
                json.put("arg4", "zapas");

                String token = getStorage().getApiKey();

                requestContent = getConfig().sendRequest(json.toString(), token, "A");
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
                    final String nokPass = getStorage().decryptAes(Base64.decode(secret, Base64.NO_WRAP),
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
                            newAccount.setUserId(customerId + newAccount.getCredentials().getLabel().replaceAll("[^\\d]", ""));
                            newAccount.getCredentials().setToken("#" + requestContent);
                            newAccount.getCredentials().setRegistrationNumber(registrationNumber);
                            newAccount.getCredentials().setCustomerId(customerId);
                            newAccount.getCredentials().setLabel(bankName);

                            mainProfile.setBlocked(true);
                            mainProfile.setPending(true);
                            mainProfile.setNumber(App.component.context().getString(R.string.profil_glowny));
                        }
                    } else if (!TextUtils.isEmpty(nokPass)) {

                        result = getPreferences().parseRegistration(nokPass, newAccount);

                        if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("NOK")){
                            newAccount.setUserId(customerId + newAccount.getCredentials().getLabel().replaceAll("[^\\d]", ""));
                            newAccount.getCredentials().setToken("#" + requestContent);
                            newAccount.getCredentials().setRegistrationNumber(registrationNumber);
                            newAccount.getCredentials().setCustomerId(customerId);
                            newAccount.getCredentials().setLabel(bankName);
                            // The generated private key is kept in one of three ways. With
                            // keystore version 4 or higher, it is encrypted under the
                            // account-derived id and stored with its salt, and "15" is set to 3.
                            // With keystore enabled but an older version, it is encrypted with the
                            // password on the delivery, and "15" is set to 1. With keystore
                            // disabled, it is encrypted with the password on the delivery and
                            // nothing is written to "15".
                            if (App.component.app().isKeystoreEnabled()) {
                                if (App.component.app().getKeystoreVersion() >= 4){
                                    // The label was set to bankName three lines up, so this key
                                    // and the preference keys below take their digits from
                                    // bankName, not from the label used for the order number. For
                                    // example, customerId "123" and bankName "Bank 7" give the
                                    // prefix "1237", and the entries are stored under "123713",
                                    // "123714" and "123715".
                                    final PinCipher indCipher = new PinCipher(customerId + newAccount.getCredentials().getLabel().replaceAll("[^\\d]", ""),
                                            newAccount);
                                    String cipherData = indCipher.encrypt(privateKey);

                                    SecurePreferences.companion.getInstance().putString(customerId + newAccount.getCredentials().getLabel().replaceAll("[^\\d]", "") +
                                            "13", Base64.encodeToString(salt, Base64.NO_WRAP));
                                    SecurePreferences.companion.getInstance().putString(customerId + newAccount.getCredentials().getLabel().replaceAll("[^\\d]", "") +
                                            "14", cipherData);
                                    SecurePreferences.companion.getInstance().putObject(customerId + newAccount.getCredentials().getLabel().replaceAll("[^\\d]", "") +
                                            "15", 3);
                                } else {
                                    PinCipher objCipherA = new PinCipher(password, newAccount);
                                    final String stringToEncrypt = objCipherA.encrypt(privateKey);
                                    newAccount.getCredentials().setEncryptedKey(stringToEncrypt);
                                    SecurePreferences.companion.getInstance().putObject(customerId + newAccount.getCredentials().getLabel().replaceAll("[^\\d]", "") +
                                            "15", 1);
                                }
                            } else {
                                final PinCipher cipher = new PinCipher(password, newAccount);
                                final String cipherData = cipher.encrypt(privateKey);
                                newAccount.getCredentials().setEncryptedKey(cipherData);
                            }

                            mainProfile.setBlocked(true);
                            mainProfile.setPending(true);
                            mainProfile.setNumber(App.component.context().getString(R.string.profil_glowny));
                        }
                    }

                    // Set whenever decryption did not throw, including when parsing produced
                    // "NOK".
                    mainProfile.setToken("-1");

                } catch (final Exception e) {
                    result = "NOK";
                    err.setErrorDesc(App.component.context().getString(R.string.dodanie_konta_err));
                    err.setMessage(App.component.context().getString(R.string.dodanie_konta_err));
                    App.component.session().getSession().setLastResponse(err);
                }
            } catch (final Exception e2) {
                result = "NOK";
                err.setErrorDesc(App.component.context().getString(R.string.dodanie_konta_err));
                err.setMessage(App.component.context().getString(R.string.dodanie_konta_err));
                App.component.session().getSession().setLastResponse(err);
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
				final KeyPair ars = getStorage().generateRsaKeyPair();
			    publicKey = new String(Base64.encode(ars.getPublic().getEncoded(), Base64.NO_WRAP));
			    privateKey = new String(Base64.encode(ars.getPrivate().getEncoded(), Base64.NO_WRAP));
			    deviceKey = Base64.encodeToString(getStorage().generateRandomIv(), Base64.NO_WRAP);
                deviceId = Settings.Secure.getString(App.component.context().getContentResolver(),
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
				final OperationResult err = new OperationResult();
				final OperationResult error = App.component.session().getSession().getLastResponse();
				final String nack = "OK";

				// The account list changes only when both this task's result and the session
				// result code are "OK". If the session result is null, the exception below skips
				// both the change and the "#json" suffix.
				if (result.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase(nack)) {

					accounts = App.component.session().getOrders();

					// Only the new account stays active. Every earlier account is deactivated and
					// its profiles unblocked.
					for (Order each : accounts) {
                        for (Customer user : each.getCustomers()){
                            user.setBlocked(false);
                        }
                        each.setActive(false);
                    }

					newAccount.getCustomers().add(mainProfile);
					newAccount.setActive(true);
					accounts.add(newAccount);
					// The data manager receives the list before encryptAccounts runs. The
					// persisted copy under "1" is built from the list encryptAccounts returns.
					App.component.session().setOrders(accounts);
					accounts = App.component.clock().clearCachedDetails(accounts);

					final String orderString = getStorage().toJson(accounts);

					SecurePreferences.companion.getInstance().putString("1", orderString);
					App.component.session().setCurrentOrder(newAccount);

                    final String encryptedOrderId = String.valueOf(newAccount.getId());
                    SecurePreferences.companion.getInstance().putString("3", encryptedOrderId);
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
            final String[] sym = getStorage().generateIvAndKey().split("#");
            final String key = sym[0];
            final String iv = sym[1];
            final String concatKey = App.component.session().getSession().getSessionId();
            final String idProfOp = getCurrentUser().getToken();

            String requestContent = "<req><proc>wlaczAutoryzacjeMob</proc><params><s>" + concatKey +
                    "</s><idProfOp>" + idProfOp + "</idProfOp><pass>" + password +
                    "</pass></params></req>";

            // Trimming only decides which encryption is used. The untrimmed parameters[0] is what
            // reaches encryptWithPassword. Unlike the authorization task, <pass> is always
            // included.
            final String pass = parameters[0].trim();
            String result = "";

            if (!pass.equalsIgnoreCase("")) {
                requestContent = getStorage().reencryptAndSign(parameters[0], key, iv, requestContent,
                        App.component.session().getSession().getCredentials().getServerKey());
            } else {
                requestContent = getStorage().encryptWithRsaAndAes(key, iv, requestContent,
                        App.component.session().getSession().getCredentials().getServerKey());
            }

            try {
                json.put("arg1", getAppVersion());
                json.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                json.put("arg3",
                        RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(),
                                App.component.session().getSession().getCredentials().getSecret()));
                json.put("arg4", requestContent);
                final ApiClient client = new ApiClient(App.component.context());
                requestContent = client.sendRequest(json.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {
                    final String nokPass = getStorage().decryptAndSend(Base64.decode(iv, Base64.DEFAULT),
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
            final String[] sym = getStorage().generateIvAndKey().split("#");
            final String key = sym[0];
            final String iv = sym[1];
            final String idProfOp = getCurrentUser().getToken();
            String result;

            requestContent = "<req><proc>pobierzZleceniaAutoryzacji</proc><params><idProfOp>" + idProfOp +
                    "</idProfOp><s>" + App.component.session().getSession().getSessionId() + "</s></params></req>";

            requestContent = getStorage().encryptWithRsaAndAes(key, iv, requestContent,
                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                json.put("arg1", getAppVersion());
                json.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                json.put("arg3",
                        RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(),
                                App.component.session().getSession().getCredentials().getSecret()));
                json.put("arg4", requestContent);
                final ApiClient client = new ApiClient(App.component.context());
                requestContent = client.sendRequest(json.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                try {
                    final String nokPass = getStorage().decryptAndSend(Base64.decode(iv, Base64.DEFAULT),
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
            final String[] sym = App.component.clock().generateIvAndKey().split("#");

            final String key = sym[0];
            final String iv = sym[1];
            final String idProfOp = App.component.app().findActiveItem().getToken();

            String result = "";

            String requestContent;
            final String concatKey = App.component.session().getSession().getSessionId();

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

                requestContent = App.component.clock().encryptWithRsaAndAes(key, iv, requestContent,
                        App.component.session().getSession().getCredentials().getServerKey());

            try {
                json.put("arg1", getAppVersion());
                json.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                json.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(),
                        App.component.session().getSession().getCredentials().getSecret()));
                json.put("arg4", requestContent);

                final ApiClient client = new ApiClient(App.component.context());
                requestContent = client.sendRequest(json.toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(), "3");

                final String nokPass = App.component.clock().decryptAndSend(Base64.decode(iv, Base64.DEFAULT),
                        Base64.decode(key, Base64.DEFAULT), requestContent, BankOperations.this, callback);

                // This branch always yields "", whether or not the commission parses.
                if (nokPass.equalsIgnoreCase("error")) {
                    final String commission = App.component.navigator().parseCommission(requestContent, transferType);
                    if (!TextUtils.isEmpty(commission) && !commission.equalsIgnoreCase("error")) {
                        return "";
                    }
                } else if (!TextUtils.isEmpty(nokPass)) {
                    if (!nokPass.equalsIgnoreCase("300") &&
                            !nokPass.equalsIgnoreCase("400")) {
                        result = App.component.navigator().parseCommission(nokPass, transferType);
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
                    || !App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
				callback.setData(null);
			} else {
				callback.setData(result);
			}
			
		}

	}

    /*
     * Each inner task builds one XML request for a named server procedure and signs it with the stored
     * key pair. It then wraps the request in a JSON envelope, sends it, and hands the parsed text to
     * its ScreenHost.
     */

    /**
     * Null passes through unchanged, and string concatenation then writes it as the text "null".
     * Any other value is HTML-encoded, so "A&B" becomes "A&amp;B" and "<" becomes "&lt;".
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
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
        protected String runRequest(String... strings) {
            JSONObject requestContainer = new JSONObject();
            // The stored key pair must hold the public and private parts joined by '#'. With no
            // '#' in it, keyPair[1] throws here, before the try below, so this task does not turn
            // that failure into an empty result. Both parts are Base64 text and are decoded with
            // flag 0 (Base64.DEFAULT) before decryptAndSend.
            String[] keyPair = getStorage().generateIvAndKey().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzSposobyReal</proc>" +
                    "<params>" +
                    "<s>" + App.component.session().getSession().getSessionId() + "</s>" +
                    "<typ>" + type + "</typ>" +
                    "<rachunek>" + account + "</rachunek>" +
                    "</params>" +
                    "</req>";
            // The signature covers dataXml exactly as built above. Any change to the request text
            // has to be made before this call, or the signed payload and the intended request will
            // differ.
            String signed = getStorage().encryptWithRsaAndAes(pubKey, privKey, dataXml, App.component.session().getSession().getCredentials().getServerKey());
            String response = "";
            try {
                // The envelope fields are the app version, the configured login, the RSA output
                // for the session's modulus and exponent, and the signed request.
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.context());
                String output = client.sendRequest(requestContainer.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String reply = getStorage().decryptAndSend(Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output, BankOperations.this, callback);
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

        private final Order2 card;

        /**
         * The card's color and code are sent as account number and card id, and are passed the
         * same way to parseBlockades.
         */
        private BlockadesTask(Order2 card, ScreenHost activity) {
            super(activity);
            this.card = card;
        }

        @Override
        protected String runRequest(String... strings) {
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().generateIvAndKey().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzBlokady</proc>" +
                    "<params>" +
                    "<s>" + App.component.session().getSession().getSessionId() + "</s>" +
                    "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>" +
                    "<nrRach>" + card.getColor() + "</nrRach>" +
                    "<idKarty>" + card.getCode() + "</idKarty>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().encryptWithRsaAndAes(pubKey, privKey, dataXml, App.component.session().getSession().getCredentials().getServerKey());
            String response = "";
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.context());
                String output = client.sendRequest(requestContainer.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String reply = getStorage().decryptAndSend(Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output, BankOperations.this, callback);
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
        protected String runRequest(String... strings) {
            String response = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().generateIvAndKey().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzBlokady</proc>" +
                    "<params>" +
                    "<s>" + App.component.session().getSession().getSessionId() + "</s>" +
                    "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>" +
                    "<nrRach>" + account.getNumber() + "</nrRach>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().encryptWithRsaAndAes(pubKey, privKey, dataXml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.context());
                String output = client.sendRequest(requestContainer.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String reply = getStorage().decryptAndSend(
                        Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                        BankOperations.this, callback);
                if (reply.equalsIgnoreCase("error")) {
                    response = getPreferences().parseBlockades(output, account.getNumber(), "");
                } else if (!TextUtils.isEmpty(reply) && !reply.equalsIgnoreCase("300") && !reply.equalsIgnoreCase("400")) {
                    response = getPreferences().parseBlockades(reply, account.getNumber(), "");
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
        protected String runRequest(String... strings) {
            String result = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().generateIvAndKey().split("#");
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
                        "<id>" + transfer.getSourceId() + "</id>" +
                        "<nazwaOdb1>" + escapeXml(transfer.getRecipientName1()) + "</nazwaOdb1>" +
                        "<nazwaOdb2>" + escapeXml(transfer.getRecipientName2()) + "</nazwaOdb2>" +
                        "<nazwaOdb3>" + escapeXml(transfer.getRecipientAddress1()) + "</nazwaOdb3>" +
                        "<nazwaOdb4>" + escapeXml(transfer.getRecipientAddress2()) + "</nazwaOdb4>" +
                        "<tytul>" + escapeXml(transfer.getTitle()) + "</tytul>" +
                        "<kwota>" + transfer.getAmount().replace(",", ".") + "</kwota>" +
                        "<data>" + transfer.getDate() + "</data>" +
                        "<sposobReal>" + escapeXml(transfer.getExecutionType()) + "</sposobReal>" +
                        "<s>" + App.component.session().getSession().getSessionId() + "</s>" +
                        "<pass>" + escapeXml(this.password) + "</pass>" +
                        "</params>" +
                        "</req>";
                // Write operations use the reencryptAndSign with the code first. The
                // read-only tasks use the four-argument form.
                String signed = getStorage().reencryptAndSign(strings[0], pubKey, privKey, dataXml, App.component.session().getSession().getCredentials().getServerKey());
                try {
                    requestContainer.put("arg1", getAppVersion());
                    requestContainer.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                    requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                    requestContainer.put("arg4", signed);
                    ApiClient client = new ApiClient(App.component.context());
                    String output = client.sendRequest(requestContainer.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                    // There are two levels of catch. A failure in decryptAndSend or parsing, or one
                    // earlier in building or sending the envelope, sets result to the exception
                    // message. That text, which may be null, is what the host receives.
                    try {
                        String response = getStorage().decryptAndSend(
                                Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                                BankOperations.this, callback);
                        if (response.equalsIgnoreCase("error")) {
                            result = getPreferences().parseResult(output);
                        } else if (!TextUtils.isEmpty(response) && !response.equalsIgnoreCase("300") && !response.equalsIgnoreCase("400")) {
                            result = getPreferences().parseResult(response);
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
        protected String runRequest(String... strings) {
            // result is assigned on every path. It is the parsed text, "" for an empty, "300" or
            // "400" reply, or an exception message.
            String result;
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().generateIvAndKey().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String token = getCurrentUser().getToken();
            try {
                String dataXml = "<req>" +
                        "<proc>usunOczekujacy</proc>" +
                        "<params>" +
                        "<idProfOp>" + token + "</idProfOp>" +
                        "<id>" + this.transferId + "</id>" +
                        "<s>" + App.component.session().getSession().getSessionId() + "</s>" +
                        "<pass>" + escapeXml(this.password) + "</pass>" +
                        "</params>" +
                        "</req>";
                // strings[0] is not checked for emptiness here. The request is sent whatever code
                // is passed in.
                String signed = getStorage().reencryptAndSign(strings[0], pubKey, privKey, dataXml, App.component.session().getSession().getCredentials().getServerKey());
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                requestContainer.put("arg4", signed);

                ApiClient client = new ApiClient(App.component.context());
                String output = client.sendRequest(requestContainer.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String response = getStorage().decryptAndSend(
                            Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                            BankOperations.this, callback);
                    if (response.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(output);
                    } else {
                        if (!TextUtils.isEmpty(response) && !response.equalsIgnoreCase("300") && !response.equalsIgnoreCase("400")) {
                            result = getPreferences().parseResult(response);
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
        protected String runRequest(String... strings) {
            String response = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().generateIvAndKey().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzDoladowania</proc>" +
                    "<params>" +
                    "<s>" + App.component.session().getSession().getSessionId() + "</s>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().encryptWithRsaAndAes(pubKey, privKey, dataXml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.context());
                String output = client.sendRequest(requestContainer.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String reply = getStorage().decryptAndSend(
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
        protected String runRequest(String... strings) {
            String response = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().generateIvAndKey().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzPrzelewy</proc>" +
                    "<params>" +
                    "<s>" + App.component.session().getSession().getSessionId() + "</s>" +
                    "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>" +
                    "<nrRach>" + account.getNumber() + "</nrRach>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().encryptWithRsaAndAes(pubKey, privKey, dataXml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.context());
                String output = client.sendRequest(requestContainer.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String reply = getStorage().decryptAndSend(
                        Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                        BankOperations.this, callback);
                if (reply.equalsIgnoreCase("error")) {
                    response = getPreferences().parseTransfers(output, account.getNumber(), template);
                } else if (!TextUtils.isEmpty(reply) && !reply.equalsIgnoreCase("300") && !reply.equalsIgnoreCase("400")) {
                    response = getPreferences().parseTransfers(reply, account.getNumber(), template);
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
            if (result.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                for (Customer acc : App.component.session().getSession().getCustomers()) {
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
        protected String runRequest(String... strings) {
            String response = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().generateIvAndKey().split("#");
            String pubKey = keyPair[0];
            String privKey = keyPair[1];
            String dataXml = "<req>" +
                    "<proc>pobierzOczekujace</proc>" +
                    "<params>" +
                    "<s>" + App.component.session().getSession().getSessionId() + "</s>" +
                    "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>" +
                    "<nrRach>" + account.getNumber() + "</nrRach>" +
                    "</params>" +
                    "</req>";
            String signed = getStorage().encryptWithRsaAndAes(pubKey, privKey, dataXml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.context());
                String output = client.sendRequest(requestContainer.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String reply = getStorage().decryptAndSend(
                        Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                        BankOperations.this, callback);
                if (reply.equalsIgnoreCase("error")) {
                    response = getPreferences().parsePendingTransfers(output, account.getNumber(), template);
                } else if (!TextUtils.isEmpty(reply) && !reply.equalsIgnoreCase("300") && !reply.equalsIgnoreCase("400")) {
                    response = getPreferences().parsePendingTransfers(reply, account.getNumber(), template);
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
            if (result.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                for (Customer acc : App.component.session().getSession().getCustomers()) {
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
        protected String runRequest(String... strings) {
            JSONObject requestContainer = new JSONObject();
            try {
                String response;
                // The key pair is parsed inside the try, so a stored value without '#' also ends
                // as "NOK" here and does not escape.
                String[] keyPair = getStorage().generateIvAndKey().split("#");
                String pubKey = keyPair[0];
                String privKey = keyPair[1];
                String dataXml = "<req>" +
                        "<proc>atmBiorePozyczke</proc>" +
                        "<params>" +
                        "<s>" + App.component.session().getSession().getSessionId() + "</s>" +
                        "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>" +
                        "<nrRach>" + account.getNumber() + "</nrRach>" +
                        "<kwota>" + loan.getAmount() + "</kwota>" +
                        "<nrKredytu>" + loan.getLoanNumber() + "</nrKredytu>" +
                        "<pass>" + escapeXml(password) + "</pass>" +
                        "</params>" +
                        "</req>";
                // The url given to the constructor is passed as the first signing argument.
                // ModifyPendingTask and RemovePendingTask pass strings[0] in that place instead.
                String signed = getStorage().reencryptAndSign(url, pubKey, privKey, dataXml, App.component.session().getSession().getCredentials().getServerKey());
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.context());
                String output = client.sendRequest(requestContainer.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    // This reply goes through decryptAndSend, which gets this instance and the
                    // callback.
                    response = getStorage().decryptAndSend(
                            Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output,
                            BankOperations.this, callback);
                    if (response.equalsIgnoreCase("error")) {
                        response = getPreferences().parseResult(output);
                    } else {
                        if (!TextUtils.isEmpty(response) && !response.equalsIgnoreCase("300") && !response.equalsIgnoreCase("400")) {
                            response = getPreferences().parseResult(response);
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
        protected String runRequest(String... strings) {
            String response = "";
            JSONObject requestContainer = new JSONObject();
            String[] keyPair = getStorage().generateIvAndKey().split("#");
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
            String signed = getStorage().encryptWithRsaAndAes(pubKey, privKey, dataXml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                requestContainer.put("arg1", getAppVersion());
                requestContainer.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                requestContainer.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                requestContainer.put("arg4", signed);
                ApiClient client = new ApiClient(App.component.context());
                String output = client.sendRequest(requestContainer.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                // This reply goes through decryptAes, which gets neither this instance nor the
                // callback, unlike decryptAndSend in the other tasks.
                String reply = getStorage().decryptAes(Base64.decode(privKey, 0), Base64.decode(pubKey, 0), output);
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

    /*
     * Fragment whose inner tasks each make one server call: build an XML request, encrypt it with the
     * stored key and iv plus the device secret, wrap it in JSON, send it, then decrypt and parse the
     * reply. Tasks build their request with App.component state at run time, not at construction.
     */

    private class PasswordRequestTask extends RequestTask {
        private String password;
        private String newSession;

        private PasswordRequestTask(String password, String newSession, ScreenHost callback) {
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
            String[] keys = getStorage().generateIvAndKey().split("#");
            // keys[1] throws when the stored string has no '#'; this runs before the try block, so
            // the exception leaves runRequest.
            String key = keys[0];
            String iv = keys[1];

            String xml = "<req><proc>podbijSesje</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s>"
                    + "<pass>" + xmlText(password) + "</pass></params></req>";

            // Unlike the other tasks, this request is encrypted with newSession as the session key
            // instead of plain encrypt.
            String xmlEnc = getStorage().reencryptAndSign(newSession, key, iv, xml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                // Every request uses the same envelope: arg1 app version, arg2 device id, arg3 the
                // device token RSA-encrypted with the device public key, arg4 the encrypted XML.
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jo.put("arg4", xmlEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                // The reply is decrypted with the same key and iv that encrypted the request.
                String temp2 = getStorage().decryptAes(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult);
                // When decryption yields "error" the undecrypted reply goes to the parser; an
                // empty, "300" or "400" text is not parsed and leaves result as "".
                if (temp2.equalsIgnoreCase("error")) {
                    result = getPreferences().parseResult(tempResult);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getPreferences().parseResult(temp2);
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

        private AtmOperationTask(String qr, String time, String amount, String accountNo, String contractorId, String operationType, ScreenHost callback) {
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

            String[] keys = getStorage().generateIvAndKey().split("#");
            String key = keys[0];
            String iv = keys[1];

            // The session id and operator profile id are inserted unescaped; every caller-supplied
            // field goes through xmlText.
            String xml = "<req><proc>atmStartOperacji</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>"
                    + "<qr>" + xmlText(qr) + "</qr><czas>" + xmlText(time) + "</czas>"
                    + "<kwota>" + xmlText(amount) + "</kwota><nrRach>" + xmlText(accountNo) + "</nrRach>"
                    + "<idKontrahenta>" + xmlText(contractorId) + "</idKontrahenta>"
                    + "<typRealizacji>" + xmlText(operationType) + "</typRealizacji></params></req>";
            String xmlEnc = getStorage().encryptWithRsaAndAes(key, iv, xml, App.component.session().getSession().getCredentials().getServerKey());

            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jo.put("arg4", xmlEnc);

                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String temp2 = getStorage().decryptAes(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getPreferences().parseAtmOperation(tempResult);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getPreferences().parseAtmOperation(temp2);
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

        private LoanAmountTask(String accountNumber, ScreenHost callback) {
            super(callback);
            this.accountNumber = accountNumber;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();
            String result = "";

            String[] keys = getStorage().generateIvAndKey().split("#");
            String key = keys[0];
            String iv = keys[1];

            String xml = "<req><proc>atmKwotyPozyczki</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>"
                    + "<nrRach>" + xmlText(accountNumber) + "</nrRach></params></req>";

            String xmlEnc = getStorage().encryptWithRsaAndAes(key, iv, xml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jo.put("arg4", xmlEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                // decryptAndSend also receives this fragment and the callback, unlike the plain
                // decrypt used by the session, ATM, card, history and BLIK tasks.
                String temp2 = getStorage().decryptAndSend(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult, BankOperations.this, callback);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getPreferences().parseLoanAmounts(tempResult, accountNumber);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getPreferences().parseLoanAmounts(temp2, accountNumber);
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
        private final MedicalRecord account;
        private final Customer card;

        /**
         * Account and card are captured now, so later changes to the callback's current post or
         * user do not affect this request or its result handling.
         */
        private TopUpDefinedTask(ScreenHost callback) {
            super(callback);
            this.account = callback.getCurrentPost();
            this.card = callback.getUser();
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();
            String result = "";

            String[] keys = getStorage().generateIvAndKey().split("#");
            String key = keys[0];
            String iv = keys[1];

            String xml = "<req><proc>pobierzDoladowaniaZdefiniowane</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>"
                    + "<nrRach>" + account.getNumber() + "</nrRach></params></req>";
            String xmlEnc = getStorage().encryptWithRsaAndAes(key, iv, xml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jo.put("arg4", xmlEnc);

                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String temp2 = getStorage().decryptAndSend(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult, BankOperations.this, callback);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getPreferences().parseDefinedTopUps(tempResult, account.getNumber(), card);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getPreferences().parseDefinedTopUps(temp2, account.getNumber(), card);
                }
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Replaces the base handling: clearViews is not guarded by a try and clearResponse is not
         * called.
         */
        @Override
        protected void handleResult(String result) {
            clearViews(callback.getContainer());
            // Cards are updated only when both the parsed result and the session's last response
            // report "OK".
            if (result.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                // only the card matching the requested one is marked
                for (Customer card : App.component.session().getSession().getCustomers()) {
                    // Tokens are compared ignoring case; every card that does not match is
                    // unblocked, and the listener is notified once per matching card.
                    if (card.getToken().equalsIgnoreCase(TopUpDefinedTask.this.card.getToken())) {
                        card.setBlocked(true);

                        if (callback.getUserLiveData() != null) {
                            callback.getUserLiveData().setValue(card);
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

        private CardsTask(String cardToken, ScreenHost callback) {
            super(callback);
            this.cardToken = cardToken;
        }

        @Override
        protected String runRequest(String... params) {
            String result = "";
            JSONObject jo = new JSONObject();
            String[] keys = getStorage().generateIvAndKey().split("#");
            String key = keys[0];
            String iv = keys[1];
            String xml = "<req><proc>pobierzKarty</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + App.component.app().findActiveItem().getToken() + "</idProfOp>"
                    + "<kartaId>" + xmlText(cardToken) + "</kartaId>"
                    + "</params></req>";
            String xmlEnc = getStorage().encryptWithRsaAndAes(key, iv, xml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jo.put("arg4", xmlEnc);
                String temp = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String temp2 = getStorage().decryptAes(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), temp);

                if (temp2.equalsIgnoreCase("error")) {
                    result = getPreferences().parseCards(temp);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    // an empty or "-1" id asks for all cards
                    if (cardToken.trim().equalsIgnoreCase("") || cardToken.trim().equalsIgnoreCase("-1")) {
                        result = getPreferences().parseCards(temp2);
                    } else {
                        result = getPreferences().parseCard(temp2, cardToken);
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

    /**
     * Sends pobierzZamowienieKarty for the account a new card is to be ordered for; the result is
     * the order's data (parseCardOrder: the card types, the delivery address and the consents as
     * JSON), or the reply's status.
     */
    private class CardOrderTask extends RequestTask {
        private final String accountNumber;

        private CardOrderTask(String accountNumber, ScreenHost callback) {
            super(callback);
            this.accountNumber = accountNumber;
        }

        @Override
        protected String runRequest(String... params) {
            String result = "";
            JSONObject jo = new JSONObject();
            String[] keys = getStorage().generateIvAndKey().split("#");
            String key = keys[0];
            String iv = keys[1];
            String xml = "<req><proc>pobierzZamowienieKarty</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + App.component.app().findActiveItem().getToken() + "</idProfOp>"
                    + "<nrRach>" + xmlText(accountNumber) + "</nrRach>"
                    + "</params></req>";
            String xmlEnc = getStorage().encryptWithRsaAndAes(key, iv, xml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jo.put("arg4", xmlEnc);
                String temp = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String temp2 = getStorage().decryptAes(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), temp);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getPreferences().parseCardOrder(temp);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getPreferences().parseCardOrder(temp2);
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
        private final MedicalRecord account;
        private final Customer card;

        private DefinedTransfersTask(ScreenHost callback) {
            super(callback);
            this.account = callback.getCurrentPost();
            this.card = callback.getUser();
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();
            String result = "";
            String[] keys = getStorage().generateIvAndKey().split("#");
            String key = keys[0];
            String iv = keys[1];
            String xml = "<req><proc>pobierzZdefiniowane</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>"
                    + "<nrRach>" + account.getNumber() + "</nrRach>"
                    + "</params></req>";
            String xmlEnc = getStorage().encryptWithRsaAndAes(key, iv, xml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jo.put("arg4", xmlEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String temp2 = getStorage().decryptAndSend(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult, BankOperations.this, callback);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getPreferences().parseDefinedTransfers(tempResult, account.getNumber(), card);
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getPreferences().parseDefinedTransfers(temp2, account.getNumber(), card);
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
            clearViews(callback.getContainer());
            if (result.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                for (Customer card : App.component.session().getSession().getCustomers()) {
                    if (card.getToken().equalsIgnoreCase(DefinedTransfersTask.this.card.getToken())) {
                        card.setBlocked(true);

                        if (callback.getUserLiveData() != null) {
                            callback.getUserLiveData().setValue(card);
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

        private final MedicalRecord acc;

        private CreditLimitTask(ScreenHost callback) {
            super(callback);
            this.acc = callback.getCurrentPost();
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();
            String result = "";
            String[] keys = getStorage().generateIvAndKey().split("#");
            String key = keys[0];
            String iv = keys[1];
            String xml = "<req><proc>pobierzHarmKred</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + getCurrentUser().getToken() + "</idProfOp>"
                    + "<nrRach>" + acc.getNumber() + "</nrRach>"
                    + "</params></req>";
            String xmlEnc = getStorage().encryptWithRsaAndAes(key, iv, xml, App.component.session().getSession().getCredentials().getServerKey());
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jo.put("arg4", xmlEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                String temp2 = getStorage().decryptAndSend(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult, BankOperations.this, callback);
                if (temp2.equalsIgnoreCase("error")) {
                    result = getPreferences().parseCreditSchedule(tempResult, acc.getNumber());
                } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                    result = getPreferences().parseCreditSchedule(temp2, acc.getNumber());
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
        private OperationFilter.OperationType historyType;
        private final MedicalRecord acc;
        private int count;
        private final int offset;
        private String cardSerial;
        private String pin;

        /**
         * A max of 0 means no upper bound and becomes 1,000,000,000, which a float holds exactly.
         */
        private HistoryTask(Date fromDate, Date toDate, float min, float max, OperationFilter.OperationType hType, int count, int offset, String cardSerial, String pin, ScreenHost callback) {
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
        private HistoryTask(Date fromDate, Date toDate, int offset, String cardSerial, String pin, ScreenHost callback) {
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
                callback.setData(history);
            }
        }

        @Override
        protected String runRequest(String... params) {

            final JSONObject jo = new JSONObject();
            final String result;
            String[] keys = App.component.clock().generateIvAndKey().split("#");
            String key = keys[0];
            String iv = keys[1];

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(TimeZone.getDefault());

            // Amounts are read from the shared App.filter at run time.
            String minDecWithZeros = App.component.clock().formatAmount(BankOperations.formatNumber(App.filter.getMinAmount()));
            String maxDecWithZeros = App.component.clock().formatAmount(BankOperations.formatNumber(App.filter.getMaxAmount()));

            // Normalises the formatted amount to a plain decimal, e.g. "1 234,50" becomes
            // "1234.50": comma to dot, then all whitespace removed.
            String temp = minDecWithZeros.replace(",", ".");
            String minClean = temp.replaceAll("[\\s\\u00a0\\u202f]", "");

            temp = maxDecWithZeros.replace(",", ".");
            String maxClean = temp.replaceAll("[\\s\\u00a0\\u202f]", "");

            // Dates come from App.filter and are sent as four-digit year, month and day joined by
            // dashes.
            String dfStr = sdf.format(App.filter.getDateFrom());
            String dtStr = sdf.format(App.filter.getDateTo());
            String text = App.filter.getText();

            // A type given to this task overrides the filter's; if both are null the switch below
            // throws, before the try block.
            OperationFilter.OperationType hType = App.filter.getOperationType();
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
                    "<s>" + App.component.session().getSession().getSessionId() + "</s>" +
                    "<idProfOp>" + App.component.app().findActiveItem().getToken() + "</idProfOp>" +
                    "<nrRach>" + acc.getNumber() + "</nrRach>" +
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
                    ? App.component.clock().reencryptAndSign(cardSerial, key, iv, xml, App.component.session().getSession().getCredentials().getServerKey())
                    : App.component.clock().encryptWithRsaAndAes(key, iv, xml, App.component.session().getSession().getCredentials().getServerKey());

            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jo.put("arg4", xmlEnc);
                String x = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String temp2 = App.component.clock().decryptAes(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), x);
                    // Unlike the other tasks there is no empty, "300" or "400" check: any
                    // decrypted text other than "error" is parsed.
                    if (temp2.equalsIgnoreCase("error")) {
                        result = App.component.navigator().parseHistory(x, acc, true);
                    } else {
                        result = App.component.navigator().parseHistory(temp2, acc, true);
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
            // deliver runs in both paths, so a failing clearViews still hands over the account's
            // history when both results are "OK" and an empty list otherwise.
            try {
                clearViews(callback.getContainer());
                deliver((result.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) ? acc.getHistory() : new ArrayList<>());
            } catch (Exception e) {
                deliver((result.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) ? acc.getHistory() : new ArrayList<>());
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

        private BlikStatusTask(String uuid, ScreenHost callback) {
            super(callback);
            this.uuid = uuid;
        }

        @Override
        protected String runRequest(String... params) {
            JSONObject jo = new JSONObject();

            String[] keys = getStorage().generateIvAndKey().split("#");
            String key = keys[0];
            String iv = keys[1];

            String xml = "<req><proc>blikPrzelewStatus</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s>"
                    + "<idProfOp>" + App.component.app().findActiveItem().getToken() + "</idProfOp>"
                    + "<idTransakcji>" + xmlText(uuid) + "</idTransakcji></params></req>";

            String xmlEnc = getStorage().encryptWithRsaAndAes(key, iv, xml, App.component.session().getSession().getCredentials().getServerKey());
            // Every path assigns result: "" for an empty, "300" or "400" text, the exception
            // message when decryption, parsing or sending fails.
            String result;
            try {
                jo.put("arg1", getAppVersion());
                jo.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jo.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jo.put("arg4", xmlEnc);
                String tempResult = new ApiClient(App.component.context()).sendRequest(jo.toString(), App.component.session().getSession().getCredentials().getServiceUrl(), "3");
                try {
                    String temp2 = getStorage().decryptAes(Base64.decode(iv, Base64.DEFAULT), Base64.decode(key, Base64.DEFAULT), tempResult);
                    if (temp2.equalsIgnoreCase("error")) {
                        result = getPreferences().parseBlikStatus(tempResult);
                    } else if (!TextUtils.isEmpty(temp2) && !temp2.equalsIgnoreCase("300") && !temp2.equalsIgnoreCase("400")) {
                        result = getPreferences().parseBlikStatus(temp2);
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
            // generateIvAndKey() must contain a '#': index 0 is passed as the cert part and index 1 as the
            // base64 key. In this task these lines run before any try, so a string without '#'
            // throws out of doInBackground instead of producing a result string.
            String[] certInfo = getStorage().generateIvAndKey().split("#");
            String certFile = certInfo[0];
            String base64String = certInfo[1];
            String sessionId = App.component.session().getCurrentOrder().getSessionId();
            String accountId = App.component.app().findActiveItem().getToken();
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
            String encrypted = getStorage().reencryptAndSign(this.certAlias, certFile, base64String, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());
            try {
                arguments.put("arg1", getAppVersion());
                arguments.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                arguments.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                arguments.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(arguments.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");
                try {
                    String decrypted = getStorage().decryptAes(Base64.decode(base64String, 0), Base64.decode(certFile, 0), response);
                    // A decrypted value of "error" means the raw response is parsed instead. An
                    // empty value, "300" or "400" yields "" here, where the other tasks return
                    // "NOK".
                    if (decrypted.equalsIgnoreCase("error")) {
                        result = getPreferences().parsePaymentResult(response);
                    } else if (TextUtils.isEmpty(decrypted) || decrypted.equalsIgnoreCase("300") || decrypted.equalsIgnoreCase("400")) {
                        result = "";
                    } else {
                        result = getPreferences().parsePaymentResult(decrypted);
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
                String[] certificateParts = getStorage().generateIvAndKey().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.session().getCurrentOrder().getSessionId();
                String userId = App.component.app().findActiveItem().getToken();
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
                    encrypted = getStorage().reencryptAndSign(this.certAlias, certUrl, base64Key, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());
                } else {
                    encrypted = getStorage().encryptWithRsaAndAes(certUrl, base64Key, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());
                }

                payload.put("arg1", getAppVersion());
                payload.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");
                
                try {
                    String certKey = App.component.clock().decryptAes(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response);
                    // Every branch that parses returns at once. Empty, "300", "400", or any
                    // exception falls through and returns "NOK".
                    if (certKey.equalsIgnoreCase("error")) {
                        result = getPreferences().parseBlikSettings(response);
                        return result;
                    }
                    if (!TextUtils.isEmpty(certKey) && !certKey.equalsIgnoreCase("300") && !certKey.equalsIgnoreCase("400")) {
                        result = getPreferences().parseBlikSettings(certKey);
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
                String[] certificateParts = getStorage().generateIvAndKey().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.session().getCurrentOrder().getSessionId();
                String ref = xmlText(this.txRef);
                String pass = xmlText(this.password);
                // Unlike the tasks that read the profile id from the session manager, this one
                // takes it from the caller and escapes it.
                String profile = xmlText(this.profileId);
                String cp = xmlText(this.cpCode);
                String xml = "<req><proc>blikAkceptujAut</proc><params><s>" + sessionId + "</s><idProfOp>" + profile
                        + "</idProfOp><txRef>" + ref + "</txRef><pass>" + pass + "</pass><cp>" + cp + "</cp></params></req>";

                String encrypted = getStorage().reencryptAndSign(this.certAlias, certUrl, base64Key, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());

                // Only this task appends "#15000" to the device id; all other requests send the
                // bare id.
                payload.put("arg1", getAppVersion() + "#15000");
                payload.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");
                
                try {
                    String certKey = App.component.clock().decryptAes(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response);
                    if (certKey.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(response);
                        return result;
                    }
                    if (!TextUtils.isEmpty(certKey) && !certKey.equalsIgnoreCase("300") && !certKey.equalsIgnoreCase("400")) {
                        result = getPreferences().parseResult(certKey);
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
                String[] certificateParts = getStorage().generateIvAndKey().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String userId = getCurrentUser().getToken();
                String sessionId = App.component.session().getCurrentOrder().getSessionId();
                String account = xmlText(this.accountNumber);
                String pass = xmlText(this.password);
                // In this request idProfOp comes before s, and the profile id comes from
                // getCurrentUser() rather than the session manager.
                String xml = "<req><proc>blikUstawRachunek</proc><params><idProfOp>" + userId
                        + "</idProfOp><s>" + sessionId + "</s><nrRach>" + account + "</nrRach><pass>" + pass + "</pass></params></req>";

                String encrypted = "";
                // Here the choice of encryption depends on the password, not on certAlias. A blank
                // password means plain encrypt; a null password throws, and the task returns
                // "NOK".
                if (!this.password.trim().equalsIgnoreCase("")) {
                    encrypted = getStorage().reencryptAndSign(this.certAlias, certUrl, base64Key, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());
                } else {
                    encrypted = getStorage().encryptWithRsaAndAes(certUrl, base64Key, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());
                }

                payload.put("arg1", getAppVersion());
                payload.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");
                
                try {
                    // decryptAndSend also gets this fragment and the host callback. Every path
                    // that does not parse a result returns "NOK".
                    String result = App.component.clock().decryptAndSend(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response, BankOperations.this, callback);
                    if (result.equalsIgnoreCase("error")) {
                        return getPreferences().parseResult(response);
                    }
                    if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("300") && !result.equalsIgnoreCase("400")) {
                        return getPreferences().parseResult(result);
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
                String[] certificateParts = getStorage().generateIvAndKey().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.session().getCurrentOrder().getSessionId();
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
                String encrypted = getStorage().encryptWithRsaAndAes(certUrl, base64Key, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());

                payload.put("arg1", getAppVersion());
                payload.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");
                
                try {
                    String decrypted = App.component.clock().decryptAndSend(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response, BankOperations.this, callback);
                    if (decrypted.equalsIgnoreCase("error")) {
                        result = getPreferences().parseResult(response);
                        return result;
                    }
                    if (!TextUtils.isEmpty(decrypted) && !decrypted.equalsIgnoreCase("300") && !decrypted.equalsIgnoreCase("400")) {
                        result = getPreferences().parseResult(decrypted);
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
                String[] certificateParts = getStorage().generateIvAndKey().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.session().getCurrentOrder().getSessionId();
                String profile = xmlText(this.profileId);
                String code = xmlText(this.blikCode);
                String xml = "<req><proc>blikPobierzAut</proc><params><s>" + sessionId + "</s><idProfOp>" + profile
                        + "</idProfOp><kod>" + code + "</kod></params></req>";

                String encrypted = getStorage().encryptWithRsaAndAes(certUrl, base64Key, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());

                payload.put("arg1", getAppVersion());
                payload.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");
                // Decryption here is outside a nested try. Any failure, from the keys to parsing,
                // is swallowed by the single catch and leaves "NOK".
                String certKey = App.component.clock().decryptAndSend(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response, BankOperations.this, callback);
                
                if (certKey.equalsIgnoreCase("error")) {
                    result = getPreferences().parseAuthorization(response);
                } else if (!TextUtils.isEmpty(certKey) && !certKey.equalsIgnoreCase("300") && !certKey.equalsIgnoreCase("400")) {
                    result = getPreferences().parseAuthorization(certKey);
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
                String[] certificateParts = getStorage().generateIvAndKey().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.session().getCurrentOrder().getSessionId();
                String userId = getCurrentUser().getToken();
                String login = xmlText(this.childLogin);
                // Only the child login is sent with the session and profile; a null login is
                // written as the text "null".
                String xml = "<req><proc>blikPobierzKod</proc><params><s>" + sessionId + "</s><idProfOp>" + userId
                        + "</idProfOp><loginDziecka>" + login + "</loginDziecka></params></req>";

                String encrypted = getStorage().encryptWithRsaAndAes(certUrl, base64Key, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());

                payload.put("arg1", getAppVersion());
                payload.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                payload.put("arg4", encrypted);

                String response = new ApiClient(App.component.context()).sendRequest(payload.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");
                
                try {
                    String certKey = App.component.clock().decryptAes(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response);
                    if (certKey.equalsIgnoreCase("error")) {
                        result = getPreferences().parseCode(response);
                        return result;
                    }
                    if (!TextUtils.isEmpty(certKey) && !certKey.equalsIgnoreCase("300") && !certKey.equalsIgnoreCase("400")) {
                        result = getPreferences().parseCode(certKey);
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
                String[] certificateParts = getStorage().generateIvAndKey().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String xml = "<req><proc>otworzSesje</proc><params></params></req>";
                String encrypted = getStorage().encryptWithRsaAndAes(certUrl, base64Key, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());
                payload.put("arg1", getAppVersion());
                payload.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                payload.put("arg4", encrypted);

                // Phase one uses channel "3" and the shared apiClient. The return of
                // parseSessionOpen is discarded; phase two reads the session id back from the
                // config store.
                String response = App.component.database().sendRequest(payload.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "3");
                String certKey = App.component.clock().decryptAes(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response);
                
                // An "error" result, an empty result, "300", or "400" leaves the session-open
                // reply unparsed; the error branch parses the raw response.
                if (certKey.equalsIgnoreCase("error")) {
                    getPreferences().parseResult(response);
                } else if (!TextUtils.isEmpty(certKey) && !certKey.equalsIgnoreCase("300") && !certKey.equalsIgnoreCase("400")) {
                    getPreferences().parseResult(certKey);
                }
            } catch (Exception e) {
            }

            // Phase two always runs, even when phase one failed silently. It sends whatever
            // session id the config store holds at this point.
            try {
                String[] certificateParts = getStorage().generateIvAndKey().split("#");
                String certUrl = certificateParts[0];
                String base64Key = certificateParts[1];
                String sessionId = App.component.session().getCurrentOrder().getSessionId();
                // The OS release and the build fingerprint are joined with "_" and inserted
                // without xmlText escaping, unlike the password and jsc values.
                String deviceInfo = Build.VERSION.RELEASE + "_" + Build.FINGERPRINT;
                String pass = xmlText(this.password);
                String jsc = xmlText(this.jscCode);
                String xml = "<req><proc>zaloguj</proc><params><s>" + sessionId + "</s><opr>" + deviceInfo
                        + "</opr><pass>" + pass + "</pass><jsc>" + jsc + "</jsc></params></req>";

                String encrypted = getStorage().reencryptAndSign(this.certAlias, certUrl, base64Key, xml, App.component.session().getCurrentOrder().getCredentials().getServerKey());

                payload.put("arg1", getAppVersion());
                payload.put("arg2", App.component.session().getCurrentOrder().getCredentials().getClientId());
                payload.put("arg3", RsaEncryptor.encryptRsa(App.component.session().getCurrentOrder().getCredentials().getPublicKey(), App.component.session().getCurrentOrder().getCredentials().getSecret()));
                payload.put("arg4", encrypted);
                
                // The login request uses channel "B", and its reply is a '#'-separated list of
                // fields rather than one encrypted blob.
                String response = App.component.database().sendRequest(payload.toString(), App.component.session().getCurrentOrder().getCredentials().getServiceUrl(), "B");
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
                        App.component.session().getCurrentOrder().getCredentials().saveAccentColor(colorScheme);
                    }
                } catch (Exception e) {
                }

                try {
                    if (!seedKey.trim().equalsIgnoreCase("")) {
                        App.component.session().getCurrentOrder().getCredentials().setSeed(seedKey);
                    }
                } catch (Exception e) {
                }

                try {
                    // A blank session value does not keep the stored one; it resets to the
                    // default, so each login overwrites what the previous login saved.
                    if (!userSession.trim().equalsIgnoreCase("")) {
                        App.component.session().getCurrentOrder().getCredentials().setUserSession(userSession);
                    } else {
                        App.component.session().getCurrentOrder().getCredentials().setUserSession(App.component.session().getCurrentOrder().getCredentials().getDefaultUserSession());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The same reset-to-default rule applies to the user token.
                    if (!userToken.trim().equalsIgnoreCase("")) {
                        App.component.session().getCurrentOrder().getCredentials().setUserToken(userToken);
                    } else {
                        App.component.session().getCurrentOrder().getCredentials().setUserToken(App.component.session().getCurrentOrder().getCredentials().getDefaultUserToken());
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
                    App.component.session().setTimeOffset(calendar.getTimeInMillis() - Long.valueOf(sessionToken).longValue() * 1000);
                    // the app's screens read the same offset as the last sync time
                    App.component.app().setLastSyncTime(App.component.session().getTimeOffset());
                } catch (Exception e) {
                    try {
                        App.component.session().setTimeOffset(0L);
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
                    // A blank first part hands the whole response to decryptAndSend; otherwise
                    // only the response text before its first '#' is decrypted.
                    if (certificateParts[0].trim().equalsIgnoreCase("")) {
                        decrypted = getStorage().decryptAndSend(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), response, BankOperations.this, callback);
                        if (decrypted.equalsIgnoreCase("error")) {
                            return getPreferences().parseLogin(response);
                        }
                        return getPreferences().parseLogin(decrypted);
                    }

                    decrypted = getStorage().decryptAndSend(Base64.decode(base64Key, 0), Base64.decode(certUrl, 0), responseParts[0], BankOperations.this, callback);
                    if (decrypted.equalsIgnoreCase("error")) {
                        return getPreferences().parseLogin(responseParts[0]);
                    }
                    return getPreferences().parseLogin(decrypted);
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

    /*
     * These are the background tasks for bank server requests. Each builds an XML request, encrypts
     * it, posts it to the session endpoint and parses the decrypted reply.
     */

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
        protected String runRequest(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            String token = App.component.clock()
                                                                               .generateIvAndKey();
            // generateIvAndKey must return at least two parts joined by '#'. With fewer, tabToken[1] throws
            // before the try block, and the exception leaves doInBackground uncaught.
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];
            String s = App.component.session().getSession().getSessionId().trim();
            // An empty or blank session id returns "OK" without building or sending any request.
            if (s.equalsIgnoreCase("")) {
                return "OK";
            }
            // The session id goes into the XML untrimmed, exactly as the session holds it.
            token = "<req><proc>wyloguj</proc><params><s>" + App.component.session().getSession()
                    .getSessionId()
                    + "</s></params></req>";
            // The XML is encrypted with both key parts, first then second, and the device cipher
            // key before it becomes arg4.
            token = App.component.clock().encryptWithRsaAndAes(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                // The request envelope is the same in every task: app version, device id,
                // RSA-encrypted device data, and the encrypted XML request, in arg1 to arg4.
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.component.session()
                        .getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jsonObject.put("arg4", token);

                String encrypted = new ApiClient(App.component.context()).sendRequest(jsonObject
                        .toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(),
                        "3");

                // the request is sent either way, its answer is only read when callApi is set
                if (!callApi) {
                    // The result is "OK" whatever the server answered, since the reply is never
                    // decrypted on this path.
                    return "OK";
                }

                try {
                    // The two key parts go in swapped order here: the second part comes first.
                    // encryptWithRsaAndAes takes them first-then-second, so keep both calls in step if
                    // the key format changes.
                    response = App.component.clock().decryptAndSend(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted, BankOperations.this, callback);            //decrypt response
                    // A decrypted value of "error" makes the raw reply get parsed instead. An
                    // empty, "300" or "400" value yields an empty result without parsing.
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = App.component.navigator().parseResult(encrypted);
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                || response.equalsIgnoreCase("400")) ? "" : App.component.navigator()
                                .parseResult(response);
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
        protected String runRequest(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            String token = App.component.clock()
                                                                               .generateIvAndKey();
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];

            token = "<req><proc>odlaczUrzadzenie</proc><params><s>"
                    + App.component.session().getSession().getSessionId()
                    + "</s></params></req>";
            token = App.component.clock().encryptWithRsaAndAes(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.component.session().getSession().getCredentials().getServerKey());
            try {
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.component.session()
                        .getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jsonObject.put("arg4", token);

                String encrypted = App.component.database().sendRequest(jsonObject
                        .toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(),
                        "3");
                try {
                    response = App.component.clock().decryptAndSend(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted, BankOperations.this, callback);            //decrypt response
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = App.component.navigator().parseResult(encrypted);
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                        || response.equalsIgnoreCase("400")) ? "" : App.component
                                                                                                 .navigator()
                                                                                                 .parseResult(response);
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
        protected void handleResult(String response) {
            // This override does not call the base handleResult. So clearResponse is not run
            // here, and an exception from clearViews is not caught.
            clearViews(callback.getContainer());
            // Success needs both the task result and the session status code to equal "OK",
            // compared without case.
            if(response.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult()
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
        protected String runRequest(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            String token = App.component.clock()
                                                                               .generateIvAndKey();
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];

            token = "<req><proc>pobierzRachunkiInfo</proc><params><idProfOp>"
                    + App.component.app().findActiveItem().getToken()
                    + "</idProfOp><s>" + App.component.session().getSession().getSessionId() + "</s></params></req>";
            token = App.component.clock().encryptWithRsaAndAes(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.component.session()
                        .getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jsonObject.put("arg4", token);

                String encrypted = new ApiClient(App.component.context()).sendRequest(jsonObject
                        .toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(),
                        "3");

                try {
                    response = App.component.clock().decryptAndSend(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted, BankOperations.this, callback);            //decrypt response
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = App.component.navigator().parseAccountsInfo(encrypted, customer);
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                || response.equalsIgnoreCase("400")) ? "" : App.component
                                .navigator()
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
        protected void handleResult(String response) {
            clearViews(callback.getContainer());
            if(response.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult()
                    .equalsIgnoreCase("OK")) {
                // mark the account chosen before the request, unmark all others
                for (Customer customer : App.component.session().getSession()
                                                                                             .getCustomers()) {

                    // Tokens are compared without case. Every account whose token matches is
                    // blocked, and each match is pushed to the live data when it exists.
                    if (customer.getToken().equalsIgnoreCase(this.customer.getToken())) {
                        customer.setBlocked(true);
                        if(callback.getUserLiveData() != null) {
                            callback.getUserLiveData().setValue(customer);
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
        protected String runRequest(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String token = App.component.clock()
                                                                               .generateIvAndKey();
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];
            // This reads the stored customer list under key "0". A missing entry leaves itemList
            // null, which throws outside the try, so the exception leaves doInBackground.
            ItemList itemList = SecurePreferences.companion.getInstance().getObject("0", ItemList.class);
            ArrayList<TransferSettings> customers = itemList.getItems();
            SortHelper.Helper sortHelper = SortHelper.INSTANCE;
            // The account sent is the current bank's before-login setting. This request
            // carries only that account number and no session id or profile id.
            TransferSettings selectedCustomer = sortHelper.findCurrentSetting(customers);
            token = "<req><proc>pobierzDaneStart</proc><params><nrRach>"
                    + selectedCustomer.getAccount() + "</nrRach></params></req>";
            token = App.component.clock().encryptWithRsaAndAes(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.component.session()
                        .getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jsonObject.put("arg4", token);

                String encrypted = new ApiClient(App.component.context()).sendRequest(jsonObject
                        .toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(),
                        "3");

                try {
                    // This uses decrypt rather than decryptAndSend, so no fragment or callback is
                    // handed over while the reply is handled.
                    String response = App.component.clock().decryptAes(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted);
                    return response.equalsIgnoreCase("error")
                            ? App.component.navigator().parseStartData(encrypted)
                            : !TextUtils.isEmpty(response) && !response.equalsIgnoreCase("300")
                                    && !response.equalsIgnoreCase("400")
                            ? App.component.navigator().parseStartData(response) : "";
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
        protected String runRequest(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            // This task and ReadSingleMessageTask take keys from getStorage() and parse with
            // getPreferences(), not from the app component.
            String token = getStorage().generateIvAndKey();
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];

            token = "<req><proc>odczytajWiadomosci</proc><params><idProfOp>"
                    + App.component.app().findActiveItem().getToken()
                    + "</idProfOp><s>" + App.component.session().getSession().getSessionId() + "</s></params></req>";
            token = getStorage().encryptWithRsaAndAes(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.component.session()
                        .getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jsonObject.put("arg4", token);

                String encrypted = new ApiClient(App.component.context()).sendRequest(jsonObject
                        .toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(),
                        "3");

                try {
                    response = getStorage().decryptAndSend(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted, BankOperations.this, callback);            //decrypt response
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = getPreferences().parseResult(encrypted);
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                || response.equalsIgnoreCase("400")) ? "" : getPreferences().parseResult(response);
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
        protected String runRequest(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            String token = getStorage().generateIvAndKey();
            String[] tabToken = token.split("#");
            String b64StrArg1Dec = tabToken[0];
            String b64StrArg2Dec = tabToken[1];

            // The message id is taken from urls[0] and inserted as is. execute must be given at
            // least one argument, or this line throws.
            token = "<req><proc>odczytajWiadomosc</proc><params><idProfOp>"
                    + App.component.app().findActiveItem().getToken()
                    + "</idProfOp><idWiadomosci>" + urls[0]
                    + "</idWiadomosci><s>" + App.component.session().getSession().getSessionId() + "</s></params></req>";
            token = getStorage().encryptWithRsaAndAes(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.component.session().getSession().getCredentials().getServerKey());

            try {
                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.component.session()
                        .getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jsonObject.put("arg4", token);

                String encrypted = new ApiClient(App.component.context()).sendRequest(jsonObject
                        .toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(),
                        "3");

                try {
                    response = getStorage().decryptAndSend(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted, BankOperations.this, callback);            //decrypt response
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = getPreferences().parseResult(encrypted);
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                || response.equalsIgnoreCase("400")) ? "" : getPreferences().parseResult(response);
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
        protected String runRequest(String... urls) {
            JSONObject jsonObject = new JSONObject();
            String response;
            String apiResponse = "";
            try {
                String token = App.component.clock()
                                                                                   .generateIvAndKey();
                // The key split sits inside the try here, so a malformed key string ends up as the
                // returned exception message instead of escaping the task.
                String[] tabToken = token.split("#");
                String b64StrArg1Dec = tabToken[0];
                String b64StrArg2Dec = tabToken[1];

                // Here the session element comes before idProfOp, the reverse of the other message
                // requests.
                token = "<req><proc>pobierzWiadomosci</proc><params><s>" + App.component.session().getSession().getSessionId() + "</s><idProfOp>"
                        + App.component.app().findActiveItem().getToken() + "</idProfOp></params></req>";
                token = getStorage().encryptWithRsaAndAes(b64StrArg1Dec,
                                                                    b64StrArg2Dec,
                                                                    token,
                                                                    App.component.session().getSession().getCredentials().getServerKey());

                jsonObject.put("arg1", getAppVersion());
                jsonObject.put("arg2", App.component.session().getSession().getCredentials().getClientId());
                jsonObject.put("arg3", RsaEncryptor.encryptRsa(App.component.session()
                        .getSession().getCredentials().getPublicKey(), App.component.session().getSession().getCredentials().getSecret()));
                jsonObject.put("arg4", token);
                String encrypted = new ApiClient(App.component.context()).sendRequest(jsonObject
                        .toString(),
                        App.component.session().getSession().getCredentials().getServiceUrl(),
                        "3");
                try {
                    // The reply is parsed against the current profile id, read again at parse
                    // time.
                    response = getStorage().decryptAes(
                            Base64.decode(b64StrArg2Dec, Base64.DEFAULT),
                            Base64.decode(b64StrArg1Dec, Base64.DEFAULT),
                            encrypted);
                    if (response.equalsIgnoreCase("error")) {
                        apiResponse = getPreferences().parseMessages(encrypted, App.component
                                                                                             .app()
                                                                                             .findActiveItem()
                                                                                             .getToken());
                    }
                    else {
                        apiResponse = (response.equals("") || response.equalsIgnoreCase("300")
                                || response.equalsIgnoreCase("400")) ? "" : getPreferences().parseMessages(response, App.component
                                                                                                                      .app()
                                                                                                                      .findActiveItem()
                                                                                                                      .getToken());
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
}
