/*
 * Stand-in for the bank's server (see Bank.java): the procedures of the transfer screens. The
 * execution methods of a transfer come from the customer's <executionMethod> elements of bank.xml,
 * the defined transfers start as its <definedTransfer> elements.
 */
package standin.bank;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

final class TransferProcedures implements Bank.Part {

    /** What the transfers change, per customer of a running bank (each start of the server anew). */
    private static final class State {
        /** The reference numbers handed out, one a transfer. */
        int nextReference = 1;
        /** The defined transfers, as the app's list shows them; null until read from bank.xml. */
        List<Map<String, String>> defined;
    }

    private final Map<Bank.Customer, State> states = new WeakHashMap<>();

    /** The fields of a defined transfer, under the names of the reply and of bank.xml. */
    private static final String[][] DEFINED_FIELDS = {{"id", "id"}, {"nrRach", "account"}, {"typ", "type"},
            {"nazwa", "name"}, {"rachOdb", "recipientAccount"}, {"bankOdb", "recipientBank"},
            {"nazwaOdb1", "recipientName1"}, {"nazwaOdb2", "recipientName2"}, {"nazwaOdb3", "recipientName3"},
            {"nazwaOdb4", "recipientName4"}, {"tytul1", "title1"}, {"tytul2", "title2"}, {"tytul3", "title3"},
            {"tytul4", "title4"}, {"sposobReal", "method"}};

    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        switch (request.proc) {
            case "pobierzSposobyReal":
                return methods(session, customer);
            case "pobierzProwizje":
                return commission(bank, session, customer, request);
            case "realizujPrzelew":
                return transfer(bank, session, customer, request);
            case "pobierzZdefiniowane":
                return definedList(bank, session, customer, request);
            default:
                return null;
        }
    }

    /** pobierzSposobyReal: the ways a transfer can be executed (Elixir, Express Elixir …). */
    private String methods(Bank.Session session, Bank.Customer customer) {
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<sposoby>");
        for (Element method : Bank.children(customer.xml, "executionMethod")) {
            xml.append("<sposob>").append(Bank.tag("kod", method.getAttribute("code")))
                    .append(Bank.tag("nazwa", method.getAttribute("name")))
                    .append(Bank.tag("opis", method.getAttribute("commission") + " PLN")).append("</sposob>");
        }
        return xml.append("</sposoby></resp>").toString();
    }

    /**
     * pobierzProwizje: the commission of the transfer being prepared (by its execution method,
     * sposobReal), once the recipient's account is a valid Polish account number.
     */
    private String commission(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        String recipient = request.get("rachOdb").replaceAll("\\s", "");
        if (!validNrb(recipient)) {
            return Bank.error("NOK", "Nieprawidłowy numer rachunku odbiorcy.");
        }
        Element method = method(customer, request.get("sposobReal"));
        return "<resp><result>OK</result>" + Bank.tag("s", session.id)
                + Bank.tag("prowizja", method == null ? "0.00" : method.getAttribute("commission"))
                + Bank.tag("walutaProwizji", "PLN")
                + Bank.tag("bankOdb", recipient.substring(2, 10))
                + Bank.tag("rodzajRach", "1") + Bank.tag("kwota", request.get("kwota")) + Bank.tag("waluta", request.get("waluta"))
                + Bank.tag("data", request.get("data")) + Bank.tag("sposobReal", request.get("sposobReal"))
                + Bank.tag("idFds", Bank.randomHex(8)) + "</resp>";
    }

    /**
     * realizujPrzelew: sends the transfer from the customer's account: the amount must be covered
     * by the available balance; it is booked on the sender's account and, when the recipient's
     * account is another of the customer's own, on that one too.
     */
    private String transfer(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!request.get("pass").isEmpty() && !request.get("pass").equals(session.device.pass)) {
            return Bank.badPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        String recipient = request.get("rachOdb").replaceAll("\\s", "");
        BigDecimal amount = Bank.amount(request.get("kwota"));
        if (account == null || !validNrb(recipient)) {
            return Bank.error("NOK", "Nieprawidłowy numer rachunku odbiorcy.");
        }
        if (amount.signum() <= 0) {
            return Bank.error("NOK", "Nieprawidłowa kwota przelewu.");
        }
        Element method = method(customer, request.get("sposobReal"));
        BigDecimal commission = Bank.amount(method == null ? "0" : method.getAttribute("commission"));
        if (account.balance.subtract(account.locked).compareTo(amount.add(commission)) < 0) {
            return Bank.error("NOK", "Brak wystarczających środków na rachunku.");
        }
        String name = request.get("nazwaOdb").replaceAll("\\s+", " ").trim();
        String title = request.get("tytul");
        bank.book(account, amount.negate(), name, recipient, title);
        if (commission.signum() > 0) {
            bank.book(account, commission.negate(), "Bank Przykładowy", "", "Prowizja: " + title);
        }
        Bank.Account target = bank.account(customer, recipient);
        if (target != null) {
            bank.book(target, amount, customer.firstName + " " + customer.lastName, account.number, title);
        }
        return "<resp><result>OK</result>" + Bank.tag("s", session.id)
                + Bank.tag("nrRef", String.format("PRZ%06d", state(customer).nextReference++)) + Bank.tag("status", "zrealizowany") + "</resp>";
    }

    /** pobierzZdefiniowane: the customer's defined transfers from the account nrRach. */
    private String definedList(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<zdefiniowane>");
        for (Map<String, String> transfer : defined(bank, customer)) {
            if (account != null && account.number.equals(transfer.get("nrRach"))) {
                xml.append("<zdefiniowany>");
                for (String[] field : DEFINED_FIELDS) {
                    xml.append(Bank.tag(field[0], transfer.get(field[0])));
                }
                xml.append("</zdefiniowany>");
            }
        }
        return xml.append("</zdefiniowane></resp>").toString();
    }

    private State state(Bank.Customer customer) {
        return states.computeIfAbsent(customer, c -> new State());
    }

    /** The customer's defined transfers, read from bank.xml the first time. */
    private List<Map<String, String>> defined(Bank bank, Bank.Customer customer) {
        State state = state(customer);
        if (state.defined == null) {
            state.defined = new ArrayList<>();
            for (Element element : Bank.children(customer.xml, "definedTransfer")) {
                Map<String, String> transfer = new HashMap<>();
                for (String[] field : DEFINED_FIELDS) {
                    transfer.put(field[0], element.getAttribute(field[1]));
                }
                transfer.put("nrRach", bank.account(customer, element.getAttribute("account")).number);
                state.defined.add(transfer);
            }
        }
        return state.defined;
    }

    private static Element method(Bank.Customer customer, String code) {
        for (Element method : Bank.children(customer.xml, "executionMethod")) {
            if (method.getAttribute("code").equals(code)) {
                return method;
            }
        }
        return null;
    }

    /** A Polish account number (NRB): 26 digits whose IBAN check (PL, mod 97) holds. */
    static boolean validNrb(String number) {
        if (!number.matches("\\d{26}")) {
            return false;
        }
        // PL = 25 21; the check digits move behind the country code
        String digits = number.substring(2) + "2521" + number.substring(0, 2);
        return new BigInteger(digits).mod(BigInteger.valueOf(97)).intValue() == 1;
    }
}
