package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A transfer or payment: the one the transfer screens are filling in and send to the bank, or a
 * defined (saved) payment loaded from it. The recipient of a saved payment comes as four lines
 * (recipientName1, recipientName2, recipientAddress1, recipientAddress2); a recipient typed in
 * by the user is kept in recipientName and recipientAddress. ByDefinedComparator orders payments
 * by name.
 */
public class Payment extends BaseModel implements Parcelable {

    public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {

        @Override
        public Payment createFromParcel(Parcel source) {
            return new Payment(source);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    private String name = "";
    private String account = "";
    private String accountHolder = "";
    private String accountId = "";
    private String accountName = "";
    private String accountNumber = "";
    private String additionalInfo = "";
    private String amount = "";
    private String amounts = "";
    private String bankAccount = "";
    private String bankCountry = "";
    private String blockedFundsId = "";
    private String cardPresentation = "";
    private String cardTitle = "";
    private String channel = "";
    private String code = "";
    private String commission = "";
    private String commissionCurrency = "";
    private String confirmationCode = "";
    private String confirmationFlag = "";
    private String confirmationValue = "";
    private String contractorAddress = "";
    private String contractorCode = "";
    private String contractorDescription = "";
    private String contractorGroup = "";
    private String contractorGroupId = "";
    private String contractorId = "";
    private String contractorName = "";
    private String contractorShortName = "";
    private String convertedAmount = "";
    private String convertedCurrency = "";
    private String country = "";
    private String currency = "";
    private String date = "";
    private String description = "";
    private String exchangeRate = "";
    private String executionType = "";
    private String executionTypeName = "";
    private String fdsId = "";
    private String feeText = "";
    private String formSymbol = "";
    private String grossAmount = "";
    private String id = "";
    private String info1 = "";
    private String info2 = "";
    private String invoiceNumber = "";
    private String mode = "";
    private String nip = "";
    private String obligationId = "";
    private String operator = "";
    private String payerAccount = "";
    private String payerAddress = "";
    private String payerName = "";
    private String paymentCategory = "";
    private String paymentCode = "";
    private String period = "";
    private String periodDescription = "";
    private String phoneNumber = "";
    private String recipientAccount = "";
    private String recipientAccountInfo = "";
    private String recipientAccountLine1 = "";
    private String recipientAccountLine2 = "";
    private String recipientAddress = "";
    private String recipientAddress1 = "";
    private String recipientAddress2 = "";
    private String recipientBank = "";
    private String recipientCity = "";
    private String recipientDescription = "";
    private String recipientName = "";
    private String recipientName1 = "";
    private String recipientName2 = "";
    private String recipientPostalCode = "";
    private String recipientType = "";
    private String responseCode = "";
    private String responseDescription = "";
    private String responseExtra = "";
    private String responseValue = "";
    private String resultCode = "";
    private String resultDescription = "";
    private String resultNumber = "";
    private String serverDate = "";
    private String serverDateTime = "";
    private String serverTime = "";
    private String sourceCurrency = "";
    private String sourceMode = "";
    private String sourceNumber = "";
    private String sourceSubtype = "";
    private String sourceType = "";
    private String swiftCode = "";
    private String taxId = "";
    private String taxIdType = "";
    private String title = "";
    private String transferId = "";
    private String transferLabel = "";
    private String transferNumber = "";
    private String transferType = "";
    private String transferTypeName = "";
    private String vatAmount = "";
    private String sourceId = "";
    private String sourceName = "";
    private String sourceBalance = "";
    private String sourceBankCode = "";
    private String sourceAddress = "";
    private String recipientCurrency = "";
    private String recipientBankCode = "";
    private String definedId = "";
    private String definedName = "";
    private String subject = "";

    public Payment() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private Payment(Parcel source) {
        name = source.readString();
        account = source.readString();
        accountHolder = source.readString();
        accountId = source.readString();
        accountName = source.readString();
        accountNumber = source.readString();
        additionalInfo = source.readString();
        amount = source.readString();
        amounts = source.readString();
        bankAccount = source.readString();
        bankCountry = source.readString();
        blockedFundsId = source.readString();
        cardPresentation = source.readString();
        cardTitle = source.readString();
        channel = source.readString();
        code = source.readString();
        commission = source.readString();
        commissionCurrency = source.readString();
        confirmationCode = source.readString();
        confirmationFlag = source.readString();
        confirmationValue = source.readString();
        contractorAddress = source.readString();
        contractorCode = source.readString();
        contractorDescription = source.readString();
        contractorGroup = source.readString();
        contractorGroupId = source.readString();
        contractorId = source.readString();
        contractorName = source.readString();
        contractorShortName = source.readString();
        convertedAmount = source.readString();
        convertedCurrency = source.readString();
        country = source.readString();
        currency = source.readString();
        date = source.readString();
        description = source.readString();
        exchangeRate = source.readString();
        executionType = source.readString();
        executionTypeName = source.readString();
        fdsId = source.readString();
        feeText = source.readString();
        formSymbol = source.readString();
        grossAmount = source.readString();
        id = source.readString();
        info1 = source.readString();
        info2 = source.readString();
        invoiceNumber = source.readString();
        mode = source.readString();
        nip = source.readString();
        obligationId = source.readString();
        operator = source.readString();
        payerAccount = source.readString();
        payerAddress = source.readString();
        payerName = source.readString();
        paymentCategory = source.readString();
        paymentCode = source.readString();
        period = source.readString();
        periodDescription = source.readString();
        phoneNumber = source.readString();
        recipientAccount = source.readString();
        recipientAccountInfo = source.readString();
        recipientAccountLine1 = source.readString();
        recipientAccountLine2 = source.readString();
        recipientAddress = source.readString();
        recipientAddress1 = source.readString();
        recipientAddress2 = source.readString();
        recipientBank = source.readString();
        recipientCity = source.readString();
        recipientDescription = source.readString();
        recipientName = source.readString();
        recipientName1 = source.readString();
        recipientName2 = source.readString();
        recipientPostalCode = source.readString();
        recipientType = source.readString();
        responseCode = source.readString();
        responseDescription = source.readString();
        responseExtra = source.readString();
        responseValue = source.readString();
        resultCode = source.readString();
        resultDescription = source.readString();
        resultNumber = source.readString();
        serverDate = source.readString();
        serverDateTime = source.readString();
        serverTime = source.readString();
        sourceCurrency = source.readString();
        sourceMode = source.readString();
        sourceNumber = source.readString();
        sourceSubtype = source.readString();
        sourceType = source.readString();
        swiftCode = source.readString();
        taxId = source.readString();
        taxIdType = source.readString();
        title = source.readString();
        transferId = source.readString();
        transferLabel = source.readString();
        transferNumber = source.readString();
        transferType = source.readString();
        transferTypeName = source.readString();
        vatAmount = source.readString();
        sourceId = source.readString();
        sourceName = source.readString();
        sourceBalance = source.readString();
        sourceBankCode = source.readString();
        sourceAddress = source.readString();
        recipientCurrency = source.readString();
        recipientBankCode = source.readString();
        definedId = source.readString();
        definedName = source.readString();
        subject = source.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccount() {
        return account;
    }

    public String getAccountHolder() {
        return accountHolder;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /** The account the payment is sent from; a form that names it the source number sets sourceNumber. */
    public String getAccountNumber() {
        return accountNumber.isEmpty() ? sourceNumber : accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmounts() {
        return amounts;
    }

    public void setAmounts(String amounts) {
        this.amounts = amounts;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public String getBankCountry() {
        return bankCountry;
    }

    public void setBankCountry(String bankCountry) {
        this.bankCountry = bankCountry;
    }

    public String getBlockedFundsId() {
        return blockedFundsId;
    }

    public String getCardPresentation() {
        return cardPresentation;
    }

    public void setCardPresentation(String cardPresentation) {
        this.cardPresentation = cardPresentation;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /** The transfer's code (typ); the foreign form sets it as its payment code (DW, DWP). */
    public String getCode() {
        return code.isEmpty() ? paymentCode : code;
    }

    public String getCommission() {
        return commission;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public String getCommissionCurrency() {
        return commissionCurrency;
    }

    public void setCommissionCurrency(String commissionCurrency) {
        this.commissionCurrency = commissionCurrency;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public void setConfirmationFlag(String confirmationFlag) {
        this.confirmationFlag = confirmationFlag;
    }

    public void setConfirmationValue(String confirmationValue) {
        this.confirmationValue = confirmationValue;
    }

    public void setContractorAddress(String contractorAddress) {
        this.contractorAddress = contractorAddress;
    }

    public void setContractorCode(String contractorCode) {
        this.contractorCode = contractorCode;
    }

    public String getContractorDescription() {
        return contractorDescription;
    }

    public String getContractorGroup() {
        return contractorGroup;
    }

    public void setContractorGroupId(String contractorGroupId) {
        this.contractorGroupId = contractorGroupId;
    }

    public void setContractorDescription(String contractorDescription) {
        this.contractorDescription = contractorDescription;
    }

    public void setContractorGroup(String contractorGroup) {
        this.contractorGroup = contractorGroup;
    }

    public String getContractorGroupId() {
        return contractorGroupId;
    }

    public void setContractorId(String contractorId) {
        this.contractorId = contractorId;
    }

    public void setContractorName(String contractorName) {
        this.contractorName = contractorName;
    }

    public void setContractorShortName(String contractorShortName) {
        this.contractorShortName = contractorShortName;
    }

    public String getConvertedAmount() {
        return convertedAmount;
    }

    public String getConvertedCurrency() {
        return convertedCurrency;
    }

    /** The recipient's country; the foreign form sets it as its bank's country. */
    public String getCountry() {
        return country.isEmpty() ? bankCountry : country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public String getExecutionTypeName() {
        return executionTypeName;
    }

    public void setExecutionTypeName(String executionTypeName) {
        this.executionTypeName = executionTypeName;
    }

    public String getFdsId() {
        return fdsId;
    }

    public void setFdsId(String fdsId) {
        this.fdsId = fdsId;
    }

    public String getFeeText() {
        return feeText;
    }

    public void setFeeText(String feeText) {
        this.feeText = feeText;
    }

    public String getFormSymbol() {
        return formSymbol;
    }

    public void setFormSymbol(String formSymbol) {
        this.formSymbol = formSymbol;
    }

    public String getGrossAmount() {
        return grossAmount;
    }

    public void setGrossAmount(String grossAmount) {
        this.grossAmount = grossAmount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInfo1(String info1) {
        this.info1 = info1;
    }

    public void setInfo2(String info2) {
        this.info2 = info2;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getNip() {
        return nip;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public String getObligationId() {
        return obligationId;
    }

    public void setObligationId(String obligationId) {
        this.obligationId = obligationId;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setPayerAccount(String payerAccount) {
        this.payerAccount = payerAccount;
    }

    public void setPayerAddress(String payerAddress) {
        this.payerAddress = payerAddress;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public void setPaymentCategory(String paymentCategory) {
        this.paymentCategory = paymentCategory;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setPeriodDescription(String periodDescription) {
        this.periodDescription = periodDescription;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getRecipientAccount() {
        return recipientAccount;
    }

    public void setRecipientAccount(String recipientAccount) {
        this.recipientAccount = recipientAccount;
    }

    public String getRecipientAccountInfo() {
        return recipientAccountInfo;
    }

    public void setRecipientAccountInfo(String recipientAccountInfo) {
        this.recipientAccountInfo = recipientAccountInfo;
    }

    /** The recipient's account (recipientAccount) stands as the first account line. */
    public String getRecipientAccountLine1() {
        return recipientAccountLine1.isEmpty() ? recipientAccount : recipientAccountLine1;
    }

    /** What the form shows under the recipient's account (recipientAccountInfo) stands as the second line. */
    public String getRecipientAccountLine2() {
        return recipientAccountLine2.isEmpty() ? recipientAccountInfo : recipientAccountLine2;
    }

    public String getRecipientAddress() {
        return recipientAddress;
    }

    public void setRecipientAddress(String recipientAddress) {
        this.recipientAddress = recipientAddress;
    }

    /** A typed-in recipient's address (recipientAddress) stands as the first address line. */
    public String getRecipientAddress1() {
        return recipientAddress1.isEmpty() ? recipientAddress : recipientAddress1;
    }

    public void setRecipientAddress1(String recipientAddress1) {
        this.recipientAddress1 = recipientAddress1;
    }

    public String getRecipientAddress2() {
        return recipientAddress2;
    }

    public void setRecipientAddress2(String recipientAddress2) {
        this.recipientAddress2 = recipientAddress2;
    }

    public String getRecipientBank() {
        return recipientBank;
    }

    public void setRecipientBank(String recipientBank) {
        this.recipientBank = recipientBank;
    }

    public void setRecipientCity(String recipientCity) {
        this.recipientCity = recipientCity;
    }

    public String getRecipientDescription() {
        return recipientDescription;
    }

    public void setRecipientDescription(String recipientDescription) {
        this.recipientDescription = recipientDescription;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    /** A typed-in recipient's name (recipientName) stands as the first name line. */
    public String getRecipientName1() {
        return recipientName1.isEmpty() ? recipientName : recipientName1;
    }

    /** An operation from history as a transfer: its own account pays, the counterparty receives. */
    public void setOwnAccount(String account) {
        setPayerAccount(account);
    }

    public void setCounterpartyAccount(String account) {
        setRecipientAccount(account);
    }

    /**
     * The counterparty of an operation from history as the transfer's recipient: name lines, then
     * address lines; the first of each also under the names the domestic form reads.
     */
    public void setCounterpartyName1(String name) {
        setRecipientName1(name);
        setRecipientName(name);
    }

    public void setCounterpartyName2(String name) {
        setRecipientName2(name);
    }

    public void setCounterpartyName3(String name) {
        setRecipientAddress1(name);
        setRecipientAddress(name);
    }

    public void setCounterpartyName4(String name) {
        setRecipientAddress2(name);
    }

    public void setRecipientName1(String recipientName1) {
        this.recipientName1 = recipientName1;
    }

    public String getRecipientName2() {
        return recipientName2;
    }

    public void setRecipientName2(String recipientName2) {
        this.recipientName2 = recipientName2;
    }

    public void setRecipientPostalCode(String recipientPostalCode) {
        this.recipientPostalCode = recipientPostalCode;
    }

    public String getRecipientType() {
        return recipientType;
    }

    public void setRecipientType(String recipientType) {
        this.recipientType = recipientType;
    }

    // The tax form's names for the commission check's reply: the commission, its currency and
    // the FDS id, which the details and confirm screens read.
    public void setResponseCode(String responseCode) {
        this.commission = responseCode;
    }

    public void setResponseDescription(String responseDescription) {
        this.responseDescription = responseDescription;
    }

    public void setResponseExtra(String responseExtra) {
        this.fdsId = responseExtra;
    }

    public void setResponseValue(String responseValue) {
        this.commissionCurrency = responseValue;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultDescription(String resultDescription) {
        this.resultDescription = resultDescription;
    }

    public void setResultNumber(String resultNumber) {
        this.resultNumber = resultNumber;
    }

    public void setServerDate(String serverDate) {
        this.serverDate = serverDate;
    }

    public void setServerDateTime(String serverDateTime) {
        this.serverDateTime = serverDateTime;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public String getSourceCurrency() {
        return sourceCurrency;
    }

    public void setSourceCurrency(String sourceCurrency) {
        this.sourceCurrency = sourceCurrency;
    }

    public void setSourceMode(String sourceMode) {
        this.sourceMode = sourceMode;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public void setSourceSubtype(String sourceSubtype) {
        this.sourceSubtype = sourceSubtype;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSwiftCode() {
        return swiftCode;
    }

    public void setSwiftCode(String swiftCode) {
        this.swiftCode = swiftCode;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getTaxIdType() {
        return taxIdType;
    }

    public void setTaxIdType(String taxIdType) {
        this.taxIdType = taxIdType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    public void setTransferLabel(String transferLabel) {
        this.transferLabel = transferLabel;
    }

    public void setTransferNumber(String transferNumber) {
        this.transferNumber = transferNumber;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public void setTransferTypeName(String transferTypeName) {
        this.transferTypeName = transferTypeName;
    }

    public String getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(String vatAmount) {
        this.vatAmount = vatAmount;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceBalance() {
        return sourceBalance;
    }

    public void setSourceBalance(String sourceBalance) {
        this.sourceBalance = sourceBalance;
    }

    public void setSourceBankCode(String sourceBankCode) {
        this.sourceBankCode = sourceBankCode;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public void setRecipientCurrency(String recipientCurrency) {
        this.recipientCurrency = recipientCurrency;
    }

    public void setRecipientBankCode(String recipientBankCode) {
        this.recipientBankCode = recipientBankCode;
    }

    public String getDefinedId() {
        return definedId;
    }

    public void setDefinedId(String definedId) {
        this.definedId = definedId;
    }

    public void setDefinedName(String definedName) {
        this.definedName = definedName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    // The transfer forms' names for the fields above: the sender is the source account (its
    // number is the account the transfer is sent from), the chosen execution method ("bill") is
    // the execution type, the payment type is the transfer's type, and the recipient lines the
    // details screen shows are the typed-in recipient's name and address.

    public String getSenderAccount() {
        return accountNumber;
    }

    public void setSenderAccount(String senderAccount) {
        this.accountNumber = senderAccount;
    }

    public void setSenderName(String senderName) {
        this.sourceName = senderName;
    }

    public void setSenderBank(String senderBank) {
        this.sourceBankCode = senderBank;
    }

    public void setSenderAddress(String senderAddress) {
        this.sourceAddress = senderAddress;
    }

    public void setBillCode(String billCode) {
        this.executionType = billCode;
    }

    public void setBillName(String billName) {
        this.executionTypeName = billName;
    }

    public String getExecutionMode() {
        return executionTypeName;
    }

    public void setPaymentType(String paymentType) {
        this.transferType = paymentType;
    }

    public void setFormCode(String formCode) {
        this.formSymbol = formCode;
    }

    public void setObligation(String obligation) {
        this.obligationId = obligation;
    }

    public String getRecipientLine1() {
        return getRecipientName1();
    }

    public String getRecipientLine2() {
        return recipientName2;
    }

    public String getRecipientLine3() {
        return getRecipientAddress1();
    }

    public String getRecipientLine4() {
        return recipientAddress2;
    }

    public String getBillId() {
        return executionType;
    }

    public void setBillId(String billId) {
        this.executionType = billId;
    }

    public void setKind(String kind) {
        this.transferType = kind;
    }

    /** The tax form's names: the kind ("podatkowy"), the execution date and the payer's identifier. */
    public void setTransferKind(String kind) {
        this.transferType = kind;
    }

    public void setExecutionDate(String executionDate) {
        this.date = executionDate;
    }

    public void setIdentifierType(String identifierType) {
        this.taxIdType = identifierType;
    }

    public void setIdentifier(String identifier) {
        this.taxId = identifier;
    }

    /** The own transfer's target currency, or the foreign transfer's recipient bank. */
    public String getBank() {
        return recipientCurrency.isEmpty() ? recipientBank : recipientCurrency;
    }

    public String getTargetCurrency() {
        return convertedCurrency;
    }

    public String getIdentifierType() {
        return taxIdType;
    }

    public String getIdentifier() {
        return taxId;
    }

    public String getSettlementPeriod() {
        return periodDescription;
    }

    // The own-account form's names: the sender's and recipient's account numbers and currencies,
    // the recipient's holder lines (the recipient lines above) and the exchange's rate tiers.

    public void setSenderNumber(String senderNumber) {
        this.accountNumber = senderNumber;
    }

    public void setSenderDisplayNumber(String senderDisplayNumber) {
        this.sourceNumber = senderDisplayNumber;
    }

    public void setSenderBalance(String senderBalance) {
        this.sourceBalance = senderBalance;
    }

    public void setSenderCurrency(String senderCurrency) {
        this.sourceCurrency = senderCurrency;
    }

    public void setDebitCurrency(String debitCurrency) {
        this.sourceCurrency = debitCurrency;
    }

    public void setCreditCurrency(String creditCurrency) {
        this.recipientCurrency = creditCurrency;
    }

    public String getRecipientDisplayNumber() {
        return recipientAccount;
    }

    public void setRecipientDisplayNumber(String recipientDisplayNumber) {
        this.recipientAccount = recipientDisplayNumber;
    }

    public String getRecipientHolderName1() {
        return recipientName1;
    }

    public void setRecipientHolderName1(String recipientHolderName1) {
        this.recipientName1 = recipientHolderName1;
    }

    public String getRecipientHolderName2() {
        return recipientName2;
    }

    public void setRecipientHolderName2(String recipientHolderName2) {
        this.recipientName2 = recipientHolderName2;
    }

    public String getRecipientHolderAddress1() {
        return recipientAddress1;
    }

    public void setRecipientHolderAddress1(String recipientHolderAddress1) {
        this.recipientAddress1 = recipientHolderAddress1;
    }

    public String getRecipientHolderAddress2() {
        return recipientAddress2;
    }

    public void setRecipientHolderAddress2(String recipientHolderAddress2) {
        this.recipientAddress2 = recipientHolderAddress2;
    }

    public void setRateInfo(String rateInfo) {
        this.exchangeRate = rateInfo;
    }

    public void setRateDetails(String rateDetails) {
        this.convertedCurrency = rateDetails;
    }

    // The foreign form's names: the source account's balance and currency, the execution type's
    // id, the transfer's kind, the recipient's bank and its BIC from the IBAN's information, the
    // fee, the currency of the amount (the one the rates convert to), the payee group; a draft's
    // source account and recipient lines.

    public void setAccountBalance(String accountBalance) {
        this.sourceBalance = accountBalance;
    }

    public void setAccountCurrency(String accountCurrency) {
        this.sourceCurrency = accountCurrency;
    }

    public void setExecutionTypeId(String executionTypeId) {
        this.executionType = executionTypeId;
    }

    public void setPaymentKind(String paymentKind) {
        this.transferType = paymentKind;
    }

    public void setBankName(String bankName) {
        this.recipientBank = bankName;
    }

    public void setBic(String bic) {
        this.swiftCode = bic;
    }

    public void setFee(String fee) {
        this.feeText = fee;
    }

    public void setAmountCurrency(String amountCurrency) {
        this.convertedCurrency = amountCurrency;
    }

    public void setContractorGroupName(String contractorGroupName) {
        this.contractorGroup = contractorGroupName;
    }

    public String getSourceAccountNumber() {
        return getAccountNumber();
    }

    public String getRecipientNameLine1() {
        return getRecipientName1();
    }

    public String getRecipientNameLine2() {
        return recipientName2;
    }

    public String getRecipientAddressLine1() {
        return getRecipientAddress1();
    }

    public String getRecipientAddressLine2() {
        return recipientAddress2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(account);
        dest.writeString(accountHolder);
        dest.writeString(accountId);
        dest.writeString(accountName);
        dest.writeString(accountNumber);
        dest.writeString(additionalInfo);
        dest.writeString(amount);
        dest.writeString(amounts);
        dest.writeString(bankAccount);
        dest.writeString(bankCountry);
        dest.writeString(blockedFundsId);
        dest.writeString(cardPresentation);
        dest.writeString(cardTitle);
        dest.writeString(channel);
        dest.writeString(code);
        dest.writeString(commission);
        dest.writeString(commissionCurrency);
        dest.writeString(confirmationCode);
        dest.writeString(confirmationFlag);
        dest.writeString(confirmationValue);
        dest.writeString(contractorAddress);
        dest.writeString(contractorCode);
        dest.writeString(contractorDescription);
        dest.writeString(contractorGroup);
        dest.writeString(contractorGroupId);
        dest.writeString(contractorId);
        dest.writeString(contractorName);
        dest.writeString(contractorShortName);
        dest.writeString(convertedAmount);
        dest.writeString(convertedCurrency);
        dest.writeString(country);
        dest.writeString(currency);
        dest.writeString(date);
        dest.writeString(description);
        dest.writeString(exchangeRate);
        dest.writeString(executionType);
        dest.writeString(executionTypeName);
        dest.writeString(fdsId);
        dest.writeString(feeText);
        dest.writeString(formSymbol);
        dest.writeString(grossAmount);
        dest.writeString(id);
        dest.writeString(info1);
        dest.writeString(info2);
        dest.writeString(invoiceNumber);
        dest.writeString(mode);
        dest.writeString(nip);
        dest.writeString(obligationId);
        dest.writeString(operator);
        dest.writeString(payerAccount);
        dest.writeString(payerAddress);
        dest.writeString(payerName);
        dest.writeString(paymentCategory);
        dest.writeString(paymentCode);
        dest.writeString(period);
        dest.writeString(periodDescription);
        dest.writeString(phoneNumber);
        dest.writeString(recipientAccount);
        dest.writeString(recipientAccountInfo);
        dest.writeString(recipientAccountLine1);
        dest.writeString(recipientAccountLine2);
        dest.writeString(recipientAddress);
        dest.writeString(recipientAddress1);
        dest.writeString(recipientAddress2);
        dest.writeString(recipientBank);
        dest.writeString(recipientCity);
        dest.writeString(recipientDescription);
        dest.writeString(recipientName);
        dest.writeString(recipientName1);
        dest.writeString(recipientName2);
        dest.writeString(recipientPostalCode);
        dest.writeString(recipientType);
        dest.writeString(responseCode);
        dest.writeString(responseDescription);
        dest.writeString(responseExtra);
        dest.writeString(responseValue);
        dest.writeString(resultCode);
        dest.writeString(resultDescription);
        dest.writeString(resultNumber);
        dest.writeString(serverDate);
        dest.writeString(serverDateTime);
        dest.writeString(serverTime);
        dest.writeString(sourceCurrency);
        dest.writeString(sourceMode);
        dest.writeString(sourceNumber);
        dest.writeString(sourceSubtype);
        dest.writeString(sourceType);
        dest.writeString(swiftCode);
        dest.writeString(taxId);
        dest.writeString(taxIdType);
        dest.writeString(title);
        dest.writeString(transferId);
        dest.writeString(transferLabel);
        dest.writeString(transferNumber);
        dest.writeString(transferType);
        dest.writeString(transferTypeName);
        dest.writeString(vatAmount);
        dest.writeString(sourceId);
        dest.writeString(sourceName);
        dest.writeString(sourceBalance);
        dest.writeString(sourceBankCode);
        dest.writeString(sourceAddress);
        dest.writeString(recipientCurrency);
        dest.writeString(recipientBankCode);
        dest.writeString(definedId);
        dest.writeString(definedName);
        dest.writeString(subject);
    }
}
