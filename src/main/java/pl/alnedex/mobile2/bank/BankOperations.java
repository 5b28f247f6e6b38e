package pl.alnedex.mobile2.bank;

import android.view.View;
import android.view.ViewGroup;
import java.util.Date;

import org.json.JSONObject;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AtmLoan;
import pl.alnedex.mobile2.model.Branch;
import pl.alnedex.mobile2.model.Contractor;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.model.Template;
import pl.alnedex.mobile2.model.profile.ChildProfile;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.view.LoadingScreenView;

/**
 * Retained dialog fragment that starts one background task per bank operation. Each public method
 * builds a new task from its arguments, hands it the given ScreenHost and executes it at once.
 * None of them waits for a result.
 */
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
                param1.put("arg2", App.component.getDataManager().getSession().getCredentials().getLogin());
                param1.put("arg4", "");
                // The password goes to request() as its own argument, so it never appears in the
                // JSON text built above.
                return getConfig().request(param1.toString(),
                        App.component.getDataManager().getSession().getCredentials().getPassword(), "C");
            } catch (Exception e) {
                // Every Exception lands here, including JSONException from put and anything thrown
                // by getConfig() or request(). The same params are passed on unchanged.
                return super.runRequest(params);
            }
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            // This cast only succeeds when execute() was given a String[]. sendVersionInfo passes
            // new String[0].
            return runRequest((String[]) params);
        }
    }

    public BankOperations() {
        // The fragment instance is kept across activity recreation, such as a rotation, instead of
        // being destroyed and rebuilt with the activity.
        setRetainInstance(true);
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
        LoadingScreenView loadingScreenView = new LoadingScreenView(App.component.getContext(), null);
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

    public void sendDomesticTransfer(String srcAccount, String dstAccount, String dstName, String dstAddress,
            String amount, String currency, String title1, String title2, String title3, String title4,
            String date, ScreenHost host) {
        new DomesticTransferTask(srcAccount, dstAccount, dstName, dstAddress, amount, currency, title1, title2,
                title3, title4, date, host).execute(new String[0]);
    }

    public void createStandingOrder(String accountId, String srcAccount, String dstAccount, String dstName,
            String amount, String title, String startDate, String endDate, String frequency, String type,
            ScreenHost host) {
        // Only accountId travels as a positional param. The rest go through the constructor.
        new StandingOrderTask(srcAccount, dstAccount, dstName, amount, title, startDate, endDate, frequency, type,
                host).execute(new String[]{accountId});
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

    public void confirmEmail(String symbol, String branch, String name, String token, String command,
            ScreenHost host) {
        new EmailConfirmTask(symbol, branch, name, token, command, host).execute(new String[0]);
    }

    public void sendBlik(String amount, String phone, String dst, String comment, ScreenHost host) {
        new BlikSendTask(amount, phone, dst, comment, host).execute(new String[0]);
    }

    public void addDevice(String code, String deviceId, String name, ScreenHost host) {
        new AddDeviceTask(code, deviceId, name, host).execute(new String[0]);
    }

    public void sendSmsCode(String msisdn, String deviceId, ScreenHost host) {
        new SendSmsCodeTask(msisdn, deviceId, host).execute(new String[0]);
    }

    public void fetchExchangeRate(String currency, String amount, ChildProfile child, ScreenHost host) {
        new ExchangeRateTask(currency, amount, child, host).execute(new String[0]);
    }

    public void sendDewTransfer(String accountId, String currency, Branch branch, String inputDate,
            ScreenHost host) {
        // accountId and currency are positional params in that order. branch and inputDate go
        // through the constructor.
        new DewTransferTask(branch, inputDate, host).execute(new String[]{accountId, currency});
    }

    public void toggleBlik(String name, String surname, boolean enable, String deviceId, ScreenHost host) {
        new BlikToggleTask(name, surname, enable, deviceId, host).execute(new String[0]);
    }

    public void listDevices(String deviceId, ScreenHost host) {
        new ListDevicesTask(host).execute(new String[]{deviceId});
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

    public void saveOrder(String accountId, Order order, String type, ScreenHost host) {
        new SaveOrderTask(order, type, host).execute(new String[]{accountId});
    }

    public void fetchHistory(Date fromDate, Date toDate, float minimumAmount, float maximumAmount,
            OperationFilter.OperationType operationType, int fromPage, int toPage, String productId, String pin,
            ScreenHost host) {
        // This overload filters by amount range, operation type and a page range.
        new HistoryTask(fromDate, toDate, minimumAmount, maximumAmount, operationType, fromPage, toPage, productId,
                pin, host).execute(new String[0]);
    }

    public void fetchHistory(Date fromDate, Date toDate, int position, String productId, String pin,
            ScreenHost host) {
        // This overload replaces the filters and page range with a single position.
        new HistoryTask(fromDate, toDate, position, productId, pin, host).execute(new String[0]);
    }

    public void listChildren(ScreenHost host) {
        new ListChildrenTask(host).execute(new String[0]);
    }

    public void fetchDocuments(ScreenHost host, String type) {
        new FetchDocumentsTask(host, type).execute(new String[0]);
    }

    public void fetchDocuments(ScreenHost host, String type, String accountId) {
        new FetchDocumentsTask(host, type, accountId).execute(new String[0]);
    }

    public void saveTemplate(ScreenHost host, String name, Template template) {
        new SaveTemplateTask(host, name, template).execute(new String[0]);
    }

    public void withdrawLoan(MedicalRecord record, AtmLoan loan, String item1, String item2, ScreenHost host) {
        new LoanWithdrawTask(record, loan, item1, item2, host).execute(new String[0]);
    }

    public void registerDevice(RegisterData registerData, String token, String deviceId, String pin,
            ScreenHost host) {
        new RegisterDeviceTask(registerData, token, deviceId, pin, host).execute(new String[0]);
    }

    public void fetchBlockades(Order2 blockade, ScreenHost host) {
        new BlockadesTask(blockade, host).execute(new String[0]);
    }

    public void saveContractor(Contractor contractor, String name, String account, ScreenHost host) {
        new SaveContractorTask(contractor, name, account, host).execute(new String[0]);
    }

    public void saveItem(Item item, String name, String value, ScreenHost host) {
        new SaveItemTask(item, name, value, host).execute(new String[0]);
    }

    public void acceptBlikAuth(boolean accept, ScreenHost host) {
        new BlikAcceptAuthTask(accept, host).execute(new String[0]);
    }

    public void updateBlikSettings(boolean acceptWrong, boolean pesel, boolean nip, String regon, String phone,
            ScreenHost host) {
        new BlikSettingsTask(acceptWrong, pesel, nip, regon, phone, host).execute(new String[0]);
    }

    public void acceptTransfers(String subAccount, String pass, String account, String text, Boolean accepted,
            ScreenHost host) {
        new AcceptTransfersTask(subAccount, pass, account, text, accepted, host).execute(new String[0]);
    }

    public void sendForeignTransfer(String srcAccount, String dstAccount, String dstName, String dstAddress,
            String amount, String currency, String title1, String title2, String title3, String title4,
            String swift, ScreenHost host) {
        new ForeignTransferTask(srcAccount, dstAccount, dstName, dstAddress, amount, currency, title1, title2,
                title3, title4, swift, host).execute(new String[0]);
    }

    public void openDeposit(String accountId, String type, String amount, String currency, String period,
            String token, ScreenHost host) {
        new OpenDepositTask(accountId, type, amount, currency, period, token, host).execute(new String[0]);
    }

    public void confirmPdf(String symbol, String count, String branch, String token, String command,
            ScreenHost host) {
        new PdfConfirmTask(symbol, count, branch, token, command, host).execute(new String[0]);
    }

    public void useCoupon(String accountId, String login, String password, String command, ScreenHost host) {
        // accountId is the only positional param. login, password and command go through the
        // constructor.
        new CouponTask(login, password, command, host).execute(new String[]{accountId});
    }

    public void changeAccount(String foreignAccount, String destAccount, String amount, ScreenHost host) {
        new ChangeAccountTask(foreignAccount, destAccount, amount, host).execute(new String[0]);
    }

    public void setCardPin(String productId, String newPin, ScreenHost host) {
        new PinCardTask(productId, newPin, host).execute(new String[0]);
    }

    public void removeDevice(String deviceId, ScreenHost host) {
        new RemoveDeviceTask(deviceId, host).execute(new String[0]);
    }

    public void confirmPayment(String accountId, Payment payment, String currency, String childId, String type,
            String prompt, ScreenHost host) {
        // Three positional params in this order: accountId, currency, childId.
        new ConfirmPaymentTask(payment, type, prompt, host).execute(new String[]{accountId, currency, childId});
    }

    public void editPayment(String token, Payment payment, String currency, String type, ScreenHost host) {
        // Same layout as modifyPending: token first, then currency.
        new EditPaymentTask(payment, type, host).execute(new String[]{token, currency});
    }

    public void addChild(ScreenHost host) {
        new AddChildTask(host).execute(new String[0]);
    }

    public void fetchPaymentMethods(ScreenHost host, String accountId) {
        new PaymentMethodsTask(host, accountId).execute(new String[0]);
    }

    public void submitForm(String field1, String field2, String field3, String field4, String field5,
            String formType, ScreenHost host) {
        // The five fields are positional in the order given. Only formType goes through the
        // constructor.
        new SubmitFormTask(formType, host).execute(new String[]{field1, field2, field3, field4, field5});
    }

    public void confirmOperation(String field1, String field2, String field3, String field4, String operationType,
            ScreenHost host) {
        // Four positional fields. operationType is the constructor argument.
        new ConfirmOperationTask(operationType, host).execute(new String[]{field1, field2, field3, field4});
    }

    public void setBlikOption(String option, String msisdn, String dstAccount, String sms, ScreenHost host) {
        new BlikOptionTask(option, msisdn, dstAccount, sms, host).execute(new String[0]);
    }

    public void loginSso(String msisdn, String password, String deviceType, ScreenHost host) {
        new LoginSsoTask(msisdn, password, deviceType, host).execute(new String[0]);
    }

    public void revokeCard(String productId, String incident, ScreenHost host) {
        new CardRevokeTask(productId, incident, host).execute(new String[0]);
    }

    public void disconnectDevice(String deviceId, ScreenHost host) {
        new DisconnectDeviceTask(deviceId, host).execute(new String[0]);
    }

    public void fetchAtmStatus(ScreenHost host) {
        new AtmStatusTask(host).execute(new String[0]);
    }

    public void applyForLoan(String accountId, String type, String amount, String currency, String period,
            String token, ScreenHost host) {
        new ApplyLoanTask(accountId, type, amount, currency, period, token, host).execute(new String[0]);
    }

    public void fetchBlikRequests(String srcAccount, String reqType, String date, String operationId,
            String description, ScreenHost host) {
        new BlikFetchRequestsTask(srcAccount, reqType, date, operationId, description, host).execute(new String[0]);
    }

    public void fetchComplaints(String type, String token, String account, String inputDate, ScreenHost host) {
        new FetchComplaintsTask(type, token, account, inputDate, host).execute(new String[0]);
    }

    public void fetchBlikAuth(String request, String dstAccount, String dstAmount, ScreenHost host) {
        // request is the only positional param. dstAccount and dstAmount go through the
        // constructor.
        new BlikFetchAuthTask(dstAccount, dstAmount, host).execute(new String[]{request});
    }

    public void fetchStatement(String accountId, String period, ScreenHost host) {
        // accountId is positional and period goes through the constructor.
        new FetchStatementTask(period, host).execute(new String[]{accountId});
    }

    public void fetchBlockedNumbers(String msisdn, ScreenHost host) {
        new BlikGetBlockedTask(msisdn, host).execute(new String[0]);
    }

    public void fetchCreditLimit(ScreenHost host) {
        new CreditLimitTask(host).execute(new String[0]);
    }

    public void fetchChannels(String login, String option, String inputDate, String account, ScreenHost host) {
        new FetchChannelsTask(login, option, inputDate, account, host).execute(new String[0]);
    }

    public void changeLimits(String productId, String limitType, String amount, ScreenHost host) {
        // All three values are positional in the order productId, limitType, amount. The
        // constructor takes only the host.
        new ChangeLimitsTask(host).execute(new String[]{productId, limitType, amount});
    }

    public void requestPassword(String login, String deviceId, ScreenHost host) {
        // login comes first and deviceId second in params.
        new PasswordRequestTask(host).execute(new String[]{login, deviceId});
    }

    public void checkBlikPhones(String srcAccount, ScreenHost host) {
        new BlikCheckPhonesTask(srcAccount, host).execute(new String[0]);
    }

    public void logout(ScreenHost host) {
        new LogoutTask(host).execute(new String[0]);
    }

    public void setCardLimits(String uuid, String password, String productId, String amount, ScreenHost host) {
        new CardLimitsTask(uuid, password, productId, amount, host).execute(new String[0]);
    }

    public void updateContact(String phone, String email, String address, ScreenHost host) {
        // Positional order is phone, email, address.
        new UpdateContactTask(host).execute(new String[]{phone, email, address});
    }

    public void fetchOperation(String accountId, String operationId, ScreenHost host) {
        // accountId is positional and operationId goes through the constructor.
        new FetchOperationTask(operationId, host).execute(new String[]{accountId});
    }

    public void removeComplaint(String token, ScreenHost host) {
        new RemoveComplaintTask(token, host).execute(new String[0]);
    }

    public void unlinkDevice(ScreenHost host) {
        new UnlinkDeviceTask(host).execute(new String[0]);
    }

    public void acknowledgeRequest(String name, String login, String password, String token, ScreenHost host) {
        new AcknowledgeRequestTask(name, login, password, token, host).execute(new String[0]);
    }

    public void blockCard(String cardToken, String inputDate, String blockType, ScreenHost host) {
        new CardBlockTask(cardToken, inputDate, blockType, host).execute(new String[0]);
    }

    public void deleteMessage(String messageId, String folder, ScreenHost host) {
        // messageId is positional and folder goes through the constructor.
        new DeleteMessageTask(folder, host).execute(new String[]{messageId});
    }

    public void blockChannel(String token, ScreenHost host) {
        new BlockChannelTask(token, host).execute(new String[0]);
    }

    public void fetchBills(ScreenHost host) {
        new FetchBillsTask(host).execute(new String[0]);
    }

    public void authorize(String accountLabel, String type, String prompt, String authorizationPrompt,
            ScreenHost host) {
        new AuthorizationTask(accountLabel, type, prompt, authorizationPrompt, host).execute(new String[0]);
    }

    public void blockBlikNumber(String msisdn, String phone, String type, ScreenHost host) {
        new BlikBlockNumberTask(msisdn, phone, type, host).execute(new String[0]);
    }

    public void fetchStatus(String requestId, String type, ScreenHost host) {
        // requestId comes first and type second in params.
        new FetchStatusTask(host).execute(new String[]{requestId, type});
    }

    public void fetchCardPin(String productId, ScreenHost host) {
        new CardPinTask(productId, host).execute(new String[0]);
    }

    public void fetchMessageList(ScreenHost host) {
        new FetchMessageListTask(host).execute(new String[0]);
    }

    public void topUp(String code, String depositor, String confirm, String command, ScreenHost host) {
        new TopUpTask(code, depositor, confirm, command, host).execute(new String[0]);
    }

    public void deleteTransfers(String type, String account, String subAccount, ScreenHost host) {
        new DeleteTransfersTask(type, account, subAccount, host).execute(new String[0]);
    }

    public void activateService(String serviceId, String option, ScreenHost host) {
        // serviceId comes first and option second in params.
        new ActivateServiceTask(host).execute(new String[]{serviceId, option});
    }

    public void setBlikLimit(String amount, ScreenHost host) {
        new BlikLimitsTask(amount, host).execute(new String[0]);
    }

    public void fetchAccounts(ScreenHost host) {
        new FetchAccountsTask(host).execute(new String[0]);
    }

    public void fetchTransfers(String type, String srcAccount, String amount, String token, ScreenHost host) {
        new TransfersTask(type, srcAccount, amount, token, host).execute(new String[0]);
    }

    public void fetchAccountTypes(String type, String number, String symbol, ScreenHost host) {
        new AccountTypesTask(type, number, symbol, host).execute(new String[0]);
    }

    public void setNfcCard(String productId, String action, ScreenHost host) {
        new NfcCardTask(productId, action, host).execute(new String[0]);
    }

    public void writeLog(String log, ScreenHost host) {
        new LogWriteTask(log, host).execute(new String[0]);
    }

    public void fetchCards(ScreenHost host) {
        new FetchCardsTask(host).execute(new String[0]);
    }

    public void receiveRequest(String code, String depositor, String uuid, ScreenHost host) {
        new ReceiveRequestTask(code, depositor, uuid, host).execute(new String[0]);
    }

    public void changePin(String password, String newPin, ScreenHost host) {
        new ChangePinTask(password, newPin, host).execute(new String[0]);
    }

    public void fetchCardsByToken(String token, ScreenHost host) {
        new CardsTask(token, host).execute(new String[0]);
    }

    public void fetchDeposits(ScreenHost host) {
        new FetchDepositsTask(host).execute(new String[0]);
    }

    public void login(String msisdn, String password, String deviceType, ScreenHost host) {
        new LoginTask(msisdn, password, deviceType, host).execute(new String[0]);
    }

    public void enableAuth(String model, String serial, ScreenHost host) {
        new EnableAuthTask(model, serial, host).execute(new String[0]);
    }

    public void fetchPendingTransfers(String token, ScreenHost host) {
        new PendingTransfersTask(token, host).execute(new String[0]);
    }

    public void fetchLoans(ScreenHost host) {
        new FetchLoansTask(host).execute(new String[0]);
    }

    public void removePending(String token, String type, ScreenHost host) {
        new RemovePendingTask(token, type, host).execute(new String[0]);
    }

    public void fetchStartData(String command, ScreenHost host) {
        new FetchStartDataTask(command, host).execute(new String[0]);
    }

    public void fetchNotifications(ScreenHost host) {
        new FetchNotificationsTask(host).execute(new String[0]);
    }

    public void verifyCode(String code, String token, ScreenHost host) {
        new VerifyCodeTask(code, token, host).execute(new String[0]);
    }

    public void fetchDetails(String token, ScreenHost host) {
        new FetchDetailsTask(token, host).execute(new String[0]);
    }

    public void fetchSettings(ScreenHost host) {
        new FetchSettingsTask(host).execute(new String[0]);
    }

    public void changePassword(String oldPassword, String newPassword, ScreenHost host) {
        new ChangePasswordTask(oldPassword, newPassword, host).execute(new String[0]);
    }

    public void fetchLimits(ScreenHost host) {
        new FetchLimitsTask(host).execute(new String[0]);
    }

    public void sendVersionInfo(ScreenHost host) {
        // This is the only operation that uses the nested FallbackRequestTask. It needs a
        // logged-in session for the JSON request and otherwise falls back to the base request.
        new FallbackRequestTask(host).execute(new String[0]);
    }

    public void fetchContacts(ScreenHost host) {
        new FetchContactsTask(host).execute(new String[0]);
    }

    public void fetchRecipients(ScreenHost host) {
        new FetchRecipientsTask(host).execute(new String[0]);
    }

    public void fetchCurrencies(ScreenHost host) {
        new FetchCurrenciesTask(host).execute(new String[0]);
    }

    public void fetchBranches(ScreenHost host) {
        new FetchBranchesTask(host).execute(new String[0]);
    }

    public void fetchProfile(ScreenHost host) {
        new FetchProfileTask(host).execute(new String[0]);
    }

    public void fetchAgreements(ScreenHost host) {
        new FetchAgreementsTask(host).execute(new String[0]);
    }

    public void fetchOffers(ScreenHost host) {
        new FetchOffersTask(host).execute(new String[0]);
    }

    public void fetchNews(ScreenHost host) {
        new FetchNewsTask(host).execute(new String[0]);
    }
}
