/*
 * Stand-in for the bank's server (see Bank.java): the foreign (European) transfer. The banks
 * abroad it reaches are the <foreignBank> elements of bank.xml, its commissions the
 * <foreignTransfer> elements, the rates of a transfer paid from a PLN account the <exchangeRate>
 * elements.
 */
package standin.bank;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

final class ForeignTransferProcedures implements Bank.Part {

    /** The reference numbers handed out, one a transfer, per customer of a running bank. */
    private final Map<Bank.Customer, Integer> references = new WeakHashMap<>();

    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        switch (request.proc) {
            case "pobierzProwizje":
                // the foreign form's (typ DW or DWP); the other transfers' are TransferProcedures'
                return request.get("typ").matches("DWP?") ? commission(bank, session, request) : null;
            case "realizujPrzelewDew":
                return transfer(bank, session, customer, request);
            default:
                return null;
        }
    }

    /**
     * The information of the bank that holds this IBAN (JSON: bic, idkraj, kraj, nazwa, sepa), as
     * the value list of channel B answers it; null for an invalid IBAN or a bank it does not know.
     */
    static String ibanInfo(Bank bank, String iban) {
        Element foreign = foreignBank(bank, iban);
        if (foreign == null) {
            return null;
        }
        Map<String, String> info = new LinkedHashMap<>();
        info.put("bic", foreign.getAttribute("bic"));
        info.put("idkraj", foreign.getAttribute("country"));
        info.put("kraj", foreign.getAttribute("countryName"));
        info.put("nazwa", foreign.getAttribute("name"));
        info.put("sepa", foreign.getAttribute("sepa"));
        return Bank.json(info);
    }

    /**
     * pobierzProwizje of a foreign transfer: its commission (by typ) and, for an amount in another
     * currency than the account's, the rate tiers (progi) and the rate it is paid at (kurs).
     */
    private String commission(Bank bank, Bank.Session session, Bank.Request request) {
        Element foreign = sepaBank(bank, request.get("rachOdb"));
        if (foreign == null) {
            return Bank.error("NOK", "Nieprawidłowy numer rachunku odbiorcy.");
        }
        String currency = request.get("waluta");
        StringBuilder tiers = new StringBuilder();
        for (Element rate : Bank.children(bank.xml, "exchangeRate")) {
            if (rate.getAttribute("currency").equals(currency)) {
                tiers.append(tiers.length() == 0 ? "" : ",").append("{\"fromAmount\":\"").append(rate.getAttribute("from"))
                        .append("\",\"buyRate\":\"").append(rate.getAttribute("buy"))
                        .append("\",\"sellRate\":\"").append(rate.getAttribute("sell")).append("\"}");
            }
        }
        Element rate = rate(bank, currency, Bank.amount(request.get("kwota")));
        return "<resp><result>OK</result>" + Bank.tag("s", session.id)
                + Bank.tag("prowizja", Bank.money(commission(bank, request.get("typ"))))
                + Bank.tag("walutaProwizji", "PLN") + Bank.tag("bankOdb", foreign.getAttribute("name"))
                + Bank.tag("rodzajRach", "1") + Bank.tag("progi", "[" + tiers + "]")
                + Bank.tag("kurs", rate == null ? "" : rate.getAttribute("sell")) + Bank.tag("walutaKursu", rate == null ? "" : "PLN")
                + Bank.tag("sposobReal", request.get("sposobReal")) + Bank.tag("idFds", Bank.randomHex(8)) + "</resp>";
    }

    /**
     * realizujPrzelewDew: sends the transfer to a SEPA bank abroad; an amount in another currency
     * than the account's is paid at the rate of its tier. The account must cover it and the
     * commission; both are booked on the account, and the recipient may be saved as a payee.
     */
    private String transfer(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        String recipient = request.get("rachOdb").replaceAll("\\s", "").toUpperCase();
        BigDecimal amount = Bank.amount(request.get("kwota"));
        if (account == null) {
            return Bank.error("NOK", "Nieznany rachunek.");
        }
        if (sepaBank(bank, recipient) == null) {
            return Bank.error("NOK", "Nieprawidłowy numer rachunku odbiorcy.");
        }
        if (amount.signum() <= 0) {
            return Bank.error("NOK", "Nieprawidłowa kwota przelewu.");
        }
        BigDecimal debit = amount;
        if (!request.get("waluta").equals(account.currency)) {
            Element rate = rate(bank, request.get("waluta"), amount);
            if (rate == null) {
                return Bank.error("NOK", "Waluta przelewu jest niedostępna.");
            }
            debit = amount.multiply(new BigDecimal(rate.getAttribute("sell"))).setScale(2, RoundingMode.HALF_UP);
        }
        BigDecimal commission = commission(bank, request.get("typ"));
        if (account.balance.subtract(account.locked).compareTo(debit.add(commission)) < 0) {
            return Bank.error("NOK", "Brak wystarczających środków na rachunku.");
        }
        String name = request.get("nazwaOdb").replaceAll("\\s+", " ").trim();
        String title = request.get("tytul");
        bank.book(account, debit.negate(), name, recipient, title);
        TransferProcedures.addPayee(customer, request, name, recipient, title);
        if (commission.signum() > 0) {
            bank.book(account, commission.negate(), "Bank Przykładowy", "", "Prowizja: " + title);
        }
        int reference = references.merge(customer, 1, Integer::sum);
        return "<resp><result>OK</result>" + Bank.tag("s", session.id)
                + Bank.tag("nrRef", String.format("DEW%06d", reference)) + Bank.tag("status", "zrealizowany") + "</resp>";
    }

    /** The foreign bank of a valid IBAN (its country and the bank's code after the check digits), or null. */
    private static Element foreignBank(Bank bank, String iban) {
        String number = iban == null ? "" : iban.replaceAll("\\s", "").toUpperCase();
        if (!number.matches("[A-Z]{2}\\d{2}[A-Z0-9]{8,30}") || !validIban(number)) {
            return null;
        }
        for (Element foreign : Bank.children(bank.xml, "foreignBank")) {
            if (number.startsWith(foreign.getAttribute("country")) && number.startsWith(foreign.getAttribute("code"), 4)) {
                return foreign;
            }
        }
        return null;
    }

    private static Element sepaBank(Bank bank, String iban) {
        Element foreign = foreignBank(bank, iban);
        return foreign != null && "True".equalsIgnoreCase(foreign.getAttribute("sepa")) ? foreign : null;
    }

    /** ISO 13616: the country code and check digits moved behind, letters as 10 to 35, mod 97 is 1. */
    private static boolean validIban(String iban) {
        StringBuilder digits = new StringBuilder();
        for (char c : (iban.substring(4) + iban.substring(0, 4)).toCharArray()) {
            digits.append(Character.getNumericValue(c));
        }
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }

    private static BigDecimal commission(Bank bank, String type) {
        for (Element transfer : Bank.children(bank.xml, "foreignTransfer")) {
            if (transfer.getAttribute("type").equals(type)) {
                return Bank.amount(transfer.getAttribute("commission"));
            }
        }
        return BigDecimal.ZERO;
    }

    /** The rate tier of the currency for this amount (the highest tier it reaches), or null. */
    private static Element rate(Bank bank, String currency, BigDecimal amount) {
        Element tier = null;
        for (Element rate : Bank.children(bank.xml, "exchangeRate")) {
            if (rate.getAttribute("currency").equals(currency) && amount.compareTo(Bank.amount(rate.getAttribute("from"))) >= 0
                    && (tier == null || Bank.amount(rate.getAttribute("from")).compareTo(Bank.amount(tier.getAttribute("from"))) > 0)) {
                tier = rate;
            }
        }
        return tier;
    }
}
