/*
 * Stand-in for the bank's server, which can't be had: the procedures of the phone top-up, the
 * Sm@rt wypłata (cardless cash), the basket of transfers waiting for signatures and the payees and
 * their groups, run against each customer's state, whose starting data are the customer's
 * elements of bank.xml (topUpOperator, topUpTerms, definedTopUp, basketTransfer, payeeGroup, payee).
 */
package standin.bank;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Element;

final class PayeeProcedures implements Bank.Part {

    /** How long a Sm@rt wypłata code may be used at an ATM. */
    static final int CODE_VALID_MINUTES = 60;

    private final Map<Bank.Customer, State> states = new HashMap<>();
    private final Random random = new Random();

    /** A customer's state of this part, read from its bank.xml element at first use. */
    static final class State {
        final Map<String, String> operators = new LinkedHashMap<>();
        String terms = "";
        /** the codes handed out, with the amount each one may withdraw */
        final Map<String, BigDecimal> codes = new LinkedHashMap<>();
        /** the transfers waiting in the basket, by id */
        final Map<Integer, Waiting> basket = new LinkedHashMap<>();
    }

    /** A transfer of the basket: carried out once it has the signatures it needs. */
    static final class Waiting {
        Element xml;
        int signatures;
        int signed;
        boolean accepted;
    }

    State state(Bank.Customer customer) {
        State state = states.get(customer);
        if (state == null) {
            state = new State();
            for (Element o : Bank.children(customer.xml, "topUpOperator")) {
                state.operators.put(o.getAttribute("name"), o.getAttribute("amounts"));
            }
            for (Element t : Bank.children(customer.xml, "topUpTerms")) {
                state.terms = t.getTextContent().trim();
            }
            for (Element b : Bank.children(customer.xml, "basketTransfer")) {
                Waiting waiting = new Waiting();
                waiting.xml = b;
                waiting.signatures = b.getAttribute("signatures").isEmpty() ? 1 : Integer.parseInt(b.getAttribute("signatures"));
                state.basket.put(Integer.parseInt(b.getAttribute("id")), waiting);
            }
            states.put(customer, state);
        }
        return state;
    }

    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        switch (request.proc) {
            case "pobierzDoladowania":
                return topUpOperators(session, state(customer));
            case "pobierzDoladowaniaZdefiniowane":
                return definedTopUps(bank, session, customer, request);
            case "realizujDoladowanie":
                return topUp(bank, session, customer, request);
            case "pobierzKupon":
                return cashCode(bank, session, customer, request);
            case "pobierzPrzelewy":
                return basket(bank, session, customer, request);
            case "grupaKontrahentow":
                return payeeGroup(session, customer, request);
            case "kontrahent":
                return payee(session, customer, request);
            case "podpiszPrzelewy":
            case "akceptujPrzelewy":
            case "usunPrzelewy":
                return basketAction(bank, session, customer, request);
            default:
                return null;
        }
    }

    /** pobierzDoladowania: the operators (name, amounts) and the terms of the top-up, Base64. */
    private String topUpOperators(Bank.Session session, State state) {
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<operatorzy>");
        for (Map.Entry<String, String> operator : state.operators.entrySet()) {
            xml.append("<operator>").append(Bank.tag("nazwa", operator.getKey())).append(Bank.tag("kwoty", operator.getValue())).append("</operator>");
        }
        String terms = java.util.Base64.getEncoder().encodeToString(state.terms.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return xml.append("</operatorzy>").append(Bank.tag("regulamin", terms)).append("</resp>").toString();
    }

    /** pobierzDoladowaniaZdefiniowane: the customer's saved top-ups of the account nrRach. */
    private String definedTopUps(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        if (account == null) {
            return Bank.error("NOK_APP", "Nieznany rachunek.");
        }
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<doladowania>");
        for (Element d : Bank.children(customer.xml, "definedTopUp")) {
            if (bank.account(customer, d.getAttribute("account")) == account) {
                xml.append("<doladowanie>").append(Bank.tag("nazwa", d.getAttribute("name"))).append(Bank.tag("nrTelefonu", d.getAttribute("phone")))
                        .append(Bank.tag("operator", d.getAttribute("operator"))).append(Bank.tag("kwota", d.getAttribute("amount")))
                        .append(Bank.tag("kwoty", state(customer).operators.get(d.getAttribute("operator")))).append("</doladowanie>");
            }
        }
        return xml.append("</doladowania></resp>").toString();
    }

    /**
     * realizujDoladowanie: the amount, within what the operator allows, leaves the account
     * nrRach for the phone nrTelefonu.
     */
    private String topUp(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        String amounts = state(customer).operators.get(request.get("nazwaOperatora"));
        if (amounts == null) {
            return Bank.error("NOK_APP", "Nieznany operator.");
        }
        BigDecimal amount = Bank.amount(request.get("kwota"));
        if (!allowed(amounts, amount)) {
            return Bank.error("NOK_APP", "Niedozwolona kwota doładowania.");
        }
        String phone = request.get("nrTelefonu");
        String error = pay(bank, customer, request.get("nrRach"), amount, request.get("nazwaOperatora"), "Doładowanie telefonu " + phone);
        return error != null ? error : "<resp><result>OK</result>" + Bank.tag("s", session.id)
                + Bank.tag("nrRef", bank.account(customer, request.get("nrRach")).operations.get(0).id) + Bank.tag("status", "zrealizowany") + "</resp>";
    }

    /**
     * pobierzKupon: the amount is taken from the account nrRach and a code is given out that
     * withdraws it at an ATM until it expires; kanalWysylki SMS sends it to telEmailOdbiorcy.
     */
    private String cashCode(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        BigDecimal amount = Bank.amount(request.get("kwota"));
        if (amount.signum() <= 0) {
            return Bank.error("NOK_APP", "Nieprawidłowa kwota.");
        }
        String limit = bank.setting("limitSmart");
        if (!limit.isEmpty() && amount.compareTo(Bank.amount(limit)) > 0) {
            return Bank.error("NOK_APP", "Przekroczono limit operacji.");
        }
        if (request.get("kanalWysylki").equals("SMS") && !request.get("telEmailOdbiorcy").matches("\\+?\\d{9,12}")) {
            return Bank.error("NOK_APP", "Nieprawidłowy numer telefonu.");
        }
        String error = pay(bank, customer, request.get("nrRach"), amount, "Sm@rt wypłata", request.get("tytul"));
        if (error != null) {
            return error;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        state(customer).codes.put(code, amount);
        String expires = LocalDateTime.now().plusMinutes(CODE_VALID_MINUTES).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("kupon", code)
                + Bank.tag("dataWaznosci", expires) + "</resp>";
    }

    /** pobierzPrzelewy: the account nrRach with its balances, and its transfers waiting in the basket. */
    private String basket(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        if (account == null) {
            return Bank.error("NOK_APP", "Nieznany rachunek.");
        }
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id))
                .append(bank.account(account)).append("<przelewy>");
        for (Map.Entry<Integer, Waiting> entry : state(customer).basket.entrySet()) {
            Element t = entry.getValue().xml;
            if (bank.account(customer, t.getAttribute("account")) != account) {
                continue;
            }
            xml.append("<przelew>").append(Bank.tag("id", String.valueOf(entry.getKey()))).append(Bank.tag("tytul", t.getAttribute("title")))
                    .append(Bank.tag("nazwaOdb", t.getAttribute("recipient"))).append(Bank.tag("rachOdb", t.getAttribute("recipientAccount")))
                    .append(Bank.tag("kwota", Bank.money(Bank.amount(t.getAttribute("amount"))))).append(Bank.tag("waluta", account.currency))
                    .append(Bank.tag("data", java.time.LocalDate.now().toString())).append(Bank.tag("nrRach", account.number))
                    .append(Bank.tag("nadawca", customer.firstName + " " + customer.lastName))
                    .append(Bank.tag("podpisany", String.valueOf(entry.getValue().signed > 0)))
                    .append(Bank.tag("zaakceptowany", String.valueOf(entry.getValue().accepted))).append("</przelew>");
        }
        return xml.append("</przelewy></resp>").toString();
    }

    /**
     * podpiszPrzelewy, akceptujPrzelewy, usunPrzelewy: the basket transfers idP ("1-3,5") of the
     * account nrRach are signed, accepted or deleted, or with wycofaj true their signature or
     * acceptance is withdrawn. A transfer with all its signatures is carried out: it leaves the
     * basket and the account. ile is how many were handled.
     */
    private String basketAction(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        if (account == null) {
            return Bank.error("NOK_APP", "Nieznany rachunek.");
        }
        Map<Integer, Waiting> basket = state(customer).basket;
        boolean withdraw = request.get("wycofaj").equalsIgnoreCase("true");
        int done = 0;
        for (int id : ids(request.get("idP"))) {
            Waiting waiting = basket.get(id);
            if (waiting == null || bank.account(customer, waiting.xml.getAttribute("account")) != account) {
                continue;
            }
            if (request.proc.equals("usunPrzelewy")) {
                basket.remove(id);
            } else if (request.proc.equals("akceptujPrzelewy")) {
                waiting.accepted = !withdraw;
            } else if (withdraw) {
                waiting.signed = 0;
            } else {
                BigDecimal amount = Bank.amount(waiting.xml.getAttribute("amount"));
                if (waiting.signed + 1 >= waiting.signatures) {
                    if (account.balance.subtract(account.locked).compareTo(amount) < 0) {
                        continue;
                    }
                    bank.book(account, amount.negate(), waiting.xml.getAttribute("recipient"),
                            waiting.xml.getAttribute("recipientAccount"), waiting.xml.getAttribute("title"));
                    basket.remove(id);
                } else {
                    waiting.signed++;
                }
            }
            done++;
        }
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("ile", String.valueOf(done)) + "</resp>";
    }

    /**
     * grupaKontrahentow: a payee group of the customer is added (no idGrupy: named grupa), renamed
     * (idGrupy and grupa) or deleted with its payees (idGrupy, no grupa); it shows in the groups
     * that pobierzGrupyKontrahentow lists.
     */
    private String payeeGroup(Bank.Session session, Bank.Customer customer, Bank.Request request) {
        // adding and deleting a group are confirmed with the PIN; the groups' menu renames one without
        boolean rename = !request.get("idGrupy").isEmpty() && !request.get("grupa").trim().isEmpty();
        if (!rename && !Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        String name = request.get("grupa").trim();
        Element group = child(customer, "payeeGroup", "id", request.get("idGrupy"));
        if (request.get("idGrupy").isEmpty()) {
            if (name.isEmpty()) {
                return Bank.error("NOK_APP", "Nazwa grupy nie może być pusta.");
            }
            group = customer.xml.getOwnerDocument().createElement("payeeGroup");
            group.setAttribute("id", String.valueOf(lastId(customer, "payeeGroup") + 1));
            customer.xml.appendChild(group);
        } else if (group == null) {
            return Bank.error("NOK_APP", "Nieznana grupa kontrahentów.");
        } else if (name.isEmpty()) {
            for (Element payee : Bank.children(customer.xml, "payee")) {
                if (payee.getAttribute("group").equals(group.getAttribute("id"))) {
                    customer.xml.removeChild(payee);
                }
            }
            customer.xml.removeChild(group);
            return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
        }
        group.setAttribute("name", name);
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("idGrupy", group.getAttribute("id")) + "</resp>";
    }

    /**
     * kontrahent: a payee of the customer is deleted (idKontrahenta with no account rachOdb),
     * changed (idKontrahenta) or added (no idKontrahenta) into the group grupaId: its name the
     * recipient lines nazwaOdb1 and nazwaOdb2, its account (26 digits), title, amount, description
     * and NIP, PESEL, REGON; it shows in the payees that pobierzKontrahentow lists.
     */
    private String payee(Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Element payee = child(customer, "payee", "id", request.get("idKontrahenta"));
        if (!request.get("idKontrahenta").isEmpty() && payee == null) {
            return Bank.error("NOK_APP", "Nieznany kontrahent.");
        }
        if (payee != null && request.get("rachOdb").isEmpty()) {
            customer.xml.removeChild(payee);
            return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
        }
        String name = (request.get("nazwaOdb1") + request.get("nazwaOdb2")).trim();
        if (name.isEmpty()) {
            return Bank.error("NOK_APP", "Nazwa odbiorcy nie może być pusta.");
        }
        if (!request.get("rachOdb").matches("\\d{26}")) {
            return Bank.error("NOK_APP", "Nieprawidłowy numer rachunku.");
        }
        if (child(customer, "payeeGroup", "id", request.get("grupaId")) == null) {
            return Bank.error("NOK_APP", "Nieznana grupa kontrahentów.");
        }
        if (payee == null) {
            payee = customer.xml.getOwnerDocument().createElement("payee");
            payee.setAttribute("id", String.valueOf(lastId(customer, "payee") + 1));
            customer.xml.appendChild(payee);
        }
        payee.setAttribute("group", request.get("grupaId"));
        payee.setAttribute("name", name);
        payee.setAttribute("account", request.get("rachOdb"));
        payee.setAttribute("title", request.get("tytul"));
        BigDecimal amount = Bank.amount(request.get("kwota").isEmpty() ? "0" : request.get("kwota"));
        payee.setAttribute("amount", amount.signum() > 0 ? Bank.money(amount) : "");
        for (String[] detail : new String[][]{{"description", "opis"}, {"nip", "nip"}, {"pesel", "pesel"}, {"regon", "regon"}}) {
            payee.setAttribute(detail[0], request.get(detail[1]));
        }
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("idKontrahenta", payee.getAttribute("id")) + "</resp>";
    }

    /** What pobierzKontrahentow tells of a payee beyond its name, account and title: kwota, opis, nip, pesel, regon. */
    static String payeeDetails(Element payee) {
        return Bank.tag("kwota", payee.getAttribute("amount")) + Bank.tag("opis", payee.getAttribute("description"))
                + Bank.tag("nip", payee.getAttribute("nip")) + Bank.tag("pesel", payee.getAttribute("pesel"))
                + Bank.tag("regon", payee.getAttribute("regon"));
    }

    /** The customer's element of this kind whose attribute is value, or null. */
    private static Element child(Bank.Customer customer, String kind, String attribute, String value) {
        for (Element element : Bank.children(customer.xml, kind)) {
            if (!value.isEmpty() && element.getAttribute(attribute).equals(value)) {
                return element;
            }
        }
        return null;
    }

    /** The highest id among the customer's elements of this kind (0 for none). */
    private static int lastId(Bank.Customer customer, String kind) {
        int last = 0;
        for (Element element : Bank.children(customer.xml, kind)) {
            last = Math.max(last, Integer.parseInt(element.getAttribute("id")));
        }
        return last;
    }

    /** "1-3,5" → 1, 2, 3, 5 */
    private static java.util.List<Integer> ids(String ranges) {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        for (String range : ranges.split(",")) {
            if (range.trim().isEmpty()) {
                continue;
            }
            String[] ends = range.trim().split("-");
            for (int id = Integer.parseInt(ends[0]); id <= Integer.parseInt(ends[ends.length - 1]); id++) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The amount a Sm@rt wypłata code withdraws, or null for a code not handed out. */
    BigDecimal cashCodeAmount(Bank.Customer customer, String code) {
        return state(customer).codes.get(code);
    }

    /** "10,20,50" lists the amounts, "5-300" gives a range of whole złoty. */
    private static boolean allowed(String amounts, BigDecimal amount) {
        if (amounts.contains("-")) {
            String[] range = amounts.split("-");
            return amount.stripTrailingZeros().scale() <= 0 && amount.compareTo(new BigDecimal(range[0].trim())) >= 0
                    && amount.compareTo(new BigDecimal(range[1].trim())) <= 0;
        }
        for (String allowed : amounts.split(",")) {
            if (new BigDecimal(allowed.trim()).compareTo(amount) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Books the amount off the account when the available funds cover it; the error reply otherwise. */
    private static String pay(Bank bank, Bank.Customer customer, String account, BigDecimal amount, String party, String title) {
        Bank.Account from = bank.account(customer, account);
        if (from == null) {
            return Bank.error("NOK_APP", "Nieznany rachunek.");
        }
        if (from.balance.subtract(from.locked).compareTo(amount) < 0) {
            return Bank.error("NOK_APP", "Brak wystarczających środków na rachunku.");
        }
        bank.book(from, amount.negate(), party, "", title);
        return null;
    }
}
