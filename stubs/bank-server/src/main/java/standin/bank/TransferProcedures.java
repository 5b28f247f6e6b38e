/*
 * Stand-in for the bank's server (see Bank.java): the procedures of the transfer screens; a
 * transfer dated ahead waits as pending until its date. The
 * execution methods of a transfer come from the customer's <executionMethod> elements of bank.xml,
 * the defined transfers start as its <definedTransfer> elements, the payees the transfer forms
 * pick from are its <payeeGroup> and <payee> elements.
 */
package standin.bank;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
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
        /** The transfers dated ahead, waiting for their date, under the reply's names. */
        final List<Map<String, String>> pending = new ArrayList<>();
        int nextPending = 101;
        /** The last token of the currency exchange's SSO login. */
        String ssoToken;
    }

    private final Map<Bank.Customer, State> states = new WeakHashMap<>();

    /** The fields of a pending transfer in the reply. */
    private static final String[] PENDING_FIELDS = {"id", "rachOdb", "bankOdb", "nazwaOdb1", "nazwaOdb2", "nazwaOdb3",
            "nazwaOdb4", "tytul1", "tytul2", "tytul3", "tytul4", "kwota", "waluta", "data", "sposobReal", "typ"};

    /** The fields of a defined transfer, under the names of the reply and of bank.xml. */
    private static final String[][] DEFINED_FIELDS = {{"id", "id"}, {"nrRach", "account"}, {"typ", "type"},
            {"nazwa", "name"}, {"rachOdb", "recipientAccount"}, {"bankOdb", "recipientBank"},
            {"nazwaOdb1", "recipientName1"}, {"nazwaOdb2", "recipientName2"}, {"nazwaOdb3", "recipientName3"},
            {"nazwaOdb4", "recipientName4"}, {"tytul1", "title1"}, {"tytul2", "title2"}, {"tytul3", "title3"},
            {"tytul4", "title4"}, {"sposobReal", "method"}};

    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        execute(bank, customer);
        switch (request.proc) {
            case "pobierzSposobyReal":
                return methods(session, customer);
            case "pobierzProwizje":
                // a BLIK phone transfer's (typ BLIK) is BlikProcedures'
                return "BLIK".equals(request.get("typ")) ? null : commission(bank, session, customer, request);
            case "realizujPrzelew":
                return transfer(bank, session, customer, request);
            case "pobierzZdefiniowane":
                return definedList(bank, session, customer, request);
            case "dodajZdefiniowany":
                return saveDefined(bank, session, customer, request);
            case "pobierzOczekujace":
                return pendingList(bank, session, customer, request);
            case "modyfikujOczekujacy":
                return modifyPending(session, customer, request);
            case "usunOczekujacy":
                return deletePending(session, customer, request);
            case "kantorSGB":
                return exchangeLogin(bank, session, customer);
            case "pobierzGrupyKontrahentow":
                return payeeGroups(session, customer);
            case "pobierzKontrahentow":
                return payees(session, customer, request);
            default:
                return null;
        }
    }

    /** pobierzSposobyReal: the ways a transfer can be executed (Elixir, Express Elixir …), each described in Base64. */
    private String methods(Bank.Session session, Bank.Customer customer) {
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<sposoby>");
        for (Element method : Bank.children(customer.xml, "executionMethod")) {
            xml.append("<sposob>").append(Bank.tag("kod", method.getAttribute("code")))
                    .append(Bank.tag("nazwa", method.getAttribute("name")))
                    .append(Bank.tag("opis", Base64.getEncoder().encodeToString((method.getAttribute("commission") + " PLN").getBytes(StandardCharsets.UTF_8)))).append("</sposob>");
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
                + Bank.tag("rodzajRach", "1") + Bank.tag("progi", "[]") + Bank.tag("kurs", "") + Bank.tag("walutaKursu", "")
                + Bank.tag("sposobReal", request.get("sposobReal"))
                + Bank.tag("idFds", Bank.randomHex(8)) + "</resp>";
    }

    /**
     * realizujPrzelew: sends the transfer from the customer's account: the amount must be covered
     * by the available balance; it is booked on the sender's account and, when the recipient's
     * account is another of the customer's own, on that one too.
     */
    private String transfer(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        String recipient = request.get("rachOdb").replaceAll("\\s", "");
        BigDecimal amount = Bank.amount(request.get("kwota"));
        if (account == null) {
            return Bank.error("NOK", "Nieznany rachunek.");
        }
        if (!validNrb(recipient)) {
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
        if (LocalDate.parse(date(request)).isAfter(LocalDate.now())) {
            Map<String, String> pending = new HashMap<>();
            pending.put("id", String.valueOf(state(customer).nextPending++));
            pending.put("nrRach", account.number);
            pending.put("rachOdb", recipient);
            pending.put("nazwaOdb1", name);
            pending.put("tytul1", title);
            pending.put("kwota", Bank.money(amount));
            pending.put("waluta", account.currency);
            pending.put("data", date(request));
            pending.put("sposobReal", request.get("sposobReal"));
            pending.put("typ", "D");
            state(customer).pending.add(pending);
            return "<resp><result>OK</result>" + Bank.tag("s", session.id)
                    + Bank.tag("nrRef", String.format("PRZ%06d", state(customer).nextReference++)) + Bank.tag("status", "oczekujący") + "</resp>";
        }
        bank.book(account, amount.negate(), name, recipient, title);
        addPayee(customer, request, name, recipient, title);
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

    /**
     * dodajZdefiniowany: saves a defined transfer from the account nrRach (its name, recipient and
     * title); the defined list of that account shows it.
     */
    private String saveDefined(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        String recipient = request.get("rachunekOdbiorcy").replaceAll("\\s", "");
        if (account == null) {
            return Bank.error("NOK", "Nieznany rachunek.");
        }
        if (!validNrb(recipient)) {
            return Bank.error("NOK", "Nieprawidłowy numer rachunku odbiorcy.");
        }
        if (request.get("nazwa").trim().isEmpty()) {
            return Bank.error("NOK", "Podaj nazwę przelewu zdefiniowanego.");
        }
        Map<String, String> transfer = new HashMap<>();
        for (String[] field : DEFINED_FIELDS) {
            transfer.put(field[0], "");
        }
        List<Map<String, String>> defined = defined(bank, customer);
        transfer.put("id", String.valueOf(1000 + defined.size()));
        transfer.put("nrRach", account.number);
        transfer.put("typ", request.get("typ"));
        transfer.put("nazwa", request.get("nazwa").trim());
        transfer.put("rachOdb", recipient);
        for (int line = 1; line <= 4; line++) {
            transfer.put("nazwaOdb" + line, request.get("nazwaOdbiorcy" + line));
            transfer.put("tytul" + line, request.get("tytul" + line));
        }
        transfer.put("sposobReal", "E");
        defined.add(transfer);
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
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

    /** pobierzGrupyKontrahentow: the customer's payee groups (bank.xml <payeeGroup>). */
    private String payeeGroups(Bank.Session session, Bank.Customer customer) {
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<grupy>");
        for (Element group : Bank.children(customer.xml, "payeeGroup")) {
            xml.append("<grupa>").append(Bank.tag("id", group.getAttribute("id")))
                    .append(Bank.tag("nazwa", group.getAttribute("name"))).append("</grupa>");
        }
        return xml.append("</grupy></resp>").toString();
    }

    /**
     * pobierzKontrahentow: the payees of the group grupaId (all of them for -1), of the type typ
     * when it is given (US: the tax payees), whose name or account holds the text tekst (bank.xml <payee>).
     */
    private String payees(Bank.Session session, Bank.Customer customer, Bank.Request request) {
        String group = request.get("grupaId");
        String text = request.get("tekst").toLowerCase();
        String type = request.get("typ");
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<kontrahenci>");
        for (Element payee : Bank.children(customer.xml, "payee")) {
            boolean inGroup = (group.isEmpty() || group.equals("-1") || group.equals(payee.getAttribute("group")))
                    && (type.isEmpty() || type.equals(payee.getAttribute("type")));
            boolean found = (payee.getAttribute("name") + payee.getAttribute("account")).toLowerCase().contains(text);
            if (inGroup && found) {
                xml.append("<kontrahent>").append(Bank.tag("id", payee.getAttribute("id")))
                        .append(Bank.tag("grupaId", payee.getAttribute("group")))
                        .append(Bank.tag("nazwa", payee.getAttribute("name"))).append(Bank.tag("nazwa1", payee.getAttribute("name")))
                        .append(Bank.tag("nazwa2", "")).append(Bank.tag("adres1", payee.getAttribute("address")))
                        .append(Bank.tag("adres2", payee.getAttribute("city"))).append(Bank.tag("rachunek", payee.getAttribute("account")))
                        .append(Bank.tag("tytul", payee.getAttribute("title"))).append(PayeeProcedures.payeeDetails(payee)).append("</kontrahent>");
            }
        }
        return xml.append("</kontrahenci></resp>").toString();
    }

    /**
     * The recipient saved as a payee with the transfer (dodajKontrOpis): into the group
     * dodajKontrGrupaId, or a new group named dodajKontrGrupa; kept among the customer's
     * <payeeGroup> and <payee> elements.
     */
    static void addPayee(Bank.Customer customer, Bank.Request request, String name, String account, String title) {
        String description = request.get("dodajKontrOpis");
        if (description.isEmpty()) {
            return;
        }
        addPayee(customer, description, request.get("dodajKontrGrupaId"), request.get("dodajKontrGrupa"), account, name, "", title);
    }

    /**
     * A payee kept among the customer's <payee> elements: its description, account, address
     * lines and usual title, in the group, or for a group id blank, -1 or 0 in a new group of
     * that name.
     */
    static void addPayee(Bank.Customer customer, String description, String group, String groupName,
            String account, String address, String city, String title) {
        if (group.isEmpty() || group.equals("-1") || group.equals("0")) {
            int last = 0;
            for (Element element : Bank.children(customer.xml, "payeeGroup")) {
                last = Math.max(last, Integer.parseInt(element.getAttribute("id")));
            }
            group = String.valueOf(last + 1);
            Element newGroup = customer.xml.getOwnerDocument().createElement("payeeGroup");
            newGroup.setAttribute("id", group);
            newGroup.setAttribute("name", groupName);
            customer.xml.appendChild(newGroup);
        }
        int last = 0;
        for (Element element : Bank.children(customer.xml, "payee")) {
            last = Math.max(last, Integer.parseInt(element.getAttribute("id")));
        }
        Element payee = customer.xml.getOwnerDocument().createElement("payee");
        payee.setAttribute("id", String.valueOf(last + 1));
        payee.setAttribute("group", group);
        payee.setAttribute("name", description);
        payee.setAttribute("account", account);
        payee.setAttribute("address", address);
        payee.setAttribute("city", city);
        payee.setAttribute("title", title);
        customer.xml.appendChild(payee);
    }

    /** kantorSGB: a one-time token for the currency exchange's site, where the app's page posts it. */
    private String exchangeLogin(Bank bank, Bank.Session session, Bank.Customer customer) {
        if (!"yes".equals(bank.setting("kantor"))) {
            return Bank.error("NOK", "Kantor jest niedostępny.");
        }
        state(customer).ssoToken = Bank.randomHex(16);
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("token", state(customer).ssoToken)
                + Bank.tag("adres", bank.setting("kantorAdres")) + Bank.tag("system", "KANTOR")
                + Bank.tag("uzytkownik", customer.login) + "</resp>";
    }

    /** pobierzOczekujace: the transfers from the account nrRach that wait for their date. */
    private String pendingList(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<oczekujace>");
        for (Map<String, String> pending : state(customer).pending) {
            if (account != null && account.number.equals(pending.get("nrRach"))) {
                xml.append("<oczekujacy>");
                for (String field : PENDING_FIELDS) {
                    xml.append(Bank.tag(field, pending.getOrDefault(field, "")));
                }
                xml.append("</oczekujacy>");
            }
        }
        return xml.append("</oczekujace></resp>").toString();
    }

    /** modyfikujOczekujacy: a pending transfer's recipient, title, amount, date or method changed. */
    private String modifyPending(Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Map<String, String> pending = pending(customer, request.get("id"));
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        if (pending == null) {
            return Bank.error("NOK", "Nie znaleziono przelewu oczekującego.");
        }
        if (Bank.amount(request.get("kwota")).signum() <= 0) {
            return Bank.error("NOK", "Nieprawidłowa kwota przelewu.");
        }
        for (String field : new String[]{"nazwaOdb1", "nazwaOdb2", "nazwaOdb3", "nazwaOdb4", "sposobReal"}) {
            pending.put(field, request.get(field));
        }
        pending.put("tytul1", request.get("tytul"));
        pending.put("kwota", Bank.money(Bank.amount(request.get("kwota"))));
        pending.put("data", date(request));
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }

    /** usunOczekujacy: a pending transfer is called off. */
    private String deletePending(Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Map<String, String> pending = pending(customer, request.get("id"));
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        if (pending == null) {
            return Bank.error("NOK", "Nie znaleziono przelewu oczekującego.");
        }
        state(customer).pending.remove(pending);
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }

    private Map<String, String> pending(Bank.Customer customer, String id) {
        for (Map<String, String> pending : state(customer).pending) {
            if (pending.get("id").equals(id)) {
                return pending;
            }
        }
        return null;
    }

    /** Books the pending transfers whose date has come, as the bank does at the start of the day. */
    private void execute(Bank bank, Bank.Customer customer) {
        for (Iterator<Map<String, String>> it = state(customer).pending.iterator(); it.hasNext(); ) {
            Map<String, String> pending = it.next();
            if (!LocalDate.parse(pending.get("data")).isAfter(LocalDate.now())) {
                it.remove();
                bank.book(bank.account(customer, pending.get("nrRach")), Bank.amount(pending.get("kwota")).negate(),
                        pending.get("nazwaOdb1"), pending.get("rachOdb"), pending.get("tytul1"));
            }
        }
    }

    /** The transfer's date (yyyy-MM-dd), today when it is not given. */
    private static String date(Bank.Request request) {
        String date = request.get("data").trim();
        return date.matches("\\d{4}-\\d{2}-\\d{2}") ? date : LocalDate.now().toString();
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
