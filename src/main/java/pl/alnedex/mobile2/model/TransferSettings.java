/*
 * Settings for the transfer screen, mapped to and from JSON by Gson through the @SerializedName
 * keys, which must stay equal to the JSON field names. The no-argument constructor fills defaults:
 * flags false, type 0, money 0.0 and preciseMoney zero. bankId, account and blikAccount come from
 * the application's settings, so App.component must be ready before that constructor runs. The
 * full constructor stores each argument as given, nulls included.
 */
package pl.alnedex.mobile2.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import pl.alnedex.mobile2.di.App;

public final class TransferSettings {

    @SerializedName ("showLastOperation")
    private Boolean showLastOperation;

    @SerializedName ("showAvailableMoney")
    private Boolean showAvailableMoney;

    @SerializedName ("availableMoneyType")
    private Integer availableMoneyType;

    @SerializedName ("bankId")
    private String bankId;

    @SerializedName ("account")
    private String account;

    @SerializedName ("money")
    private Float money;

    @SerializedName ("blikEnabled")
    private Boolean blikEnabled;

    @SerializedName ("blikShowAccount")
    private Boolean blikShowAccount;

    @SerializedName ("blikAccount")
    private String blikAccount;

    /**
     * preciseMoney maps to the JSON key moneyBD, not to its own field name.
     */
    @SerializedName ("moneyBD")
    private BigDecimal preciseMoney;

    /**
     * Gson can build instances through this constructor, in which case keys missing from the JSON
     * keep these defaults. Both account and blikAccount start as the default account number.
     */
    public TransferSettings () {
        this(false, false, 0, App.component.app().getSettings().getBankId(), App.component.app().getSettings().getDefaultAccountNumber(), 0.0f, false, false, App.component.app().getSettings().getDefaultAccountNumber(), BigDecimal.valueOf(0L));
    }

    /**
     * Boxed parameters are stored as given, so a null here makes the matching getter return null,
     * and unboxing that result would throw.
     */
    public TransferSettings (Boolean showLastOperation, Boolean showAvailableMoney, Integer availableMoneyType, String bankId, String account, Float money, Boolean blikEnabled, Boolean blikShowAccount, String blikAccount, BigDecimal preciseMoney) {
        this.showLastOperation = showLastOperation;
        this.showAvailableMoney = showAvailableMoney;
        this.availableMoneyType = availableMoneyType;
        this.bankId = bankId;
        this.account = account;
        this.money = money;
        this.blikEnabled = blikEnabled;
        this.blikShowAccount = blikShowAccount;
        this.blikAccount = blikAccount;
        this.preciseMoney = preciseMoney;
    }

    public final Boolean getShowLastOperation () {
        return showLastOperation;
    }

    public final void setShowLastOperation (Boolean aBoolean) {
        this.showLastOperation = aBoolean;
    }

    public final void setMoney (Float money) {
        this.money = money;
    }

    public final void setAvailableMoneyType (Integer number) {
        this.availableMoneyType = number;
    }

    public final void setAccount (String account) {
        this.account = account;
    }

    public final Boolean getShowAvailableMoney () {
        return showAvailableMoney;
    }

    public final void setShowAvailableMoney (Boolean showAvailableMoney) {
        this.showAvailableMoney = showAvailableMoney;
    }

    public final Integer getAvailableMoneyType () {
        return availableMoneyType;
    }

    public final String getBankId () {
        return bankId;
    }

    public final String getAccount () {
        return account;
    }

    /** The chosen account's id, as the legacy transfer panel reads it. */
    public final String getAccountId () {
        return account;
    }

    public final String getValue () {
        // Returns the same account string as getAccount and getAccountId.
        return account;
    }

    public final Float getMoney () {
        return money;
    }

}
