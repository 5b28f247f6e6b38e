/* Stand-in for the bank's server (it can't be had): the procedures of the services and the settings. */
package standin.bank;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import standin.bank.Bank.Customer;
import standin.bank.Bank.Request;
import standin.bank.Bank.Session;

/**
 * The services (Junior, the bank's SSO services) and the settings (PIN, fingerprint login, access
 * channels, balance notifications, the main account). Each customer's state starts from its bank.xml element: child, channel,
 * notifications, sso.
 */
public final class ServiceProcedures implements Bank.Part {

    /** The one instance, in Bank.PARTS; tests reach the bank's other side through it. */
    public static final ServiceProcedures PART = new ServiceProcedures();

    /** One customer's state. */
    static final class State {
        /** access channel name → open */
        final Map<String, Boolean> channels = new LinkedHashMap<>();
        String debitThreshold = "-1";
        String creditThreshold = "-1";
        /** SSO mode → {system, form action, "true" for a one-time link that carries the token} */
        final Map<String, String[]> services = new HashMap<>();
        /** tokens issued for the bank's services, not yet used: token → user */
        final Map<String, String> tokens = new HashMap<>();
        /** the customer's children in Junior, by id */
        final Map<String, Child> children = new LinkedHashMap<>();
    }

    /** A child in Junior: its data, account, BLIK sharing, BLIK limits and devices. */
    static final class Child {
        final Map<String, String> data = new LinkedHashMap<>();
        boolean blik;
        /** limit type → {description, value, maximum} */
        final Map<String, String[]> limits = new LinkedHashMap<>();
        /** device id → {name, activation code, valid until} */
        final Map<String, String[]> devices = new LinkedHashMap<>();
    }

    private int nextId = 100;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<Customer, State> states = new HashMap<>();

    synchronized State state(Customer customer) {
        State state = states.get(customer);
        if (state == null) {
            state = new State();
            for (Element channel : Bank.children(customer.xml, "channel")) {
                state.channels.put(channel.getAttribute("name"), Boolean.parseBoolean(channel.getAttribute("active")));
            }
            for (Element push : Bank.children(customer.xml, "notifications")) {
                state.debitThreshold = push.getAttribute("debits");
                state.creditThreshold = push.getAttribute("credits");
            }
            for (Element c : Bank.children(customer.xml, "child")) {
                Child child = new Child();
                for (String name : new String[]{"id", "imie1", "imie2", "nazwisko", "pesel", "tel", "email", "nrRach", "saldo"}) {
                    child.data.put(name, c.getAttribute(name));
                }
                child.blik = Boolean.parseBoolean(c.getAttribute("blik"));
                for (Element limit : Bank.children(c, "limit")) {
                    child.limits.put(limit.getAttribute("type"), new String[]{limit.getAttribute("description"),
                            limit.getAttribute("value"), limit.getAttribute("max")});
                }
                for (Element device : Bank.children(c, "device")) {
                    child.devices.put(device.getAttribute("id"), new String[]{device.getAttribute("name"), "", ""});
                }
                state.children.put(child.data.get("id"), child);
            }
            for (Element sso : Bank.children(customer.xml, "sso")) {
                state.services.put(sso.getAttribute("mode"), new String[]{sso.getAttribute("system"), sso.getAttribute("action"), sso.getAttribute("link")});
            }
            states.put(customer, state);
        }
        return state;
    }

    @Override
    public synchronized String run(Bank bank, Session session, Customer customer, Request request) {
        State state = state(customer);
        String ok = "<resp><result>OK</result>" + Bank.tag("s", session.id);
        switch (request.proc) {
            case "zmienPin":
                return changePin(session, request);
            case "wlaczBiometrie":
                // confirmed with the PIN
                if (!Bank.pinOk(session, request) || request.get("pubB").isEmpty()) {
                    return Bank.badPin();
                }
                session.device.bioKey = request.get("pubB");
                return ok + "</resp>";
            case "wylaczBiometrie":
                session.device.bioKey = null;
                return ok + "</resp>";
            case "jrDzieci":
                // the changing operations, all but switching BLIK sharing off, are confirmed with the PIN
                String option = request.get("opcja");
                if (!option.startsWith("lista_") && !option.equals("blik_wylacz") && !Bank.pinOk(session, request)) {
                    return Bank.badPin();
                }
                return junior(bank, customer, state, request, ok);
            case "loginSSO": {
                String[] service = state.services.get(request.get("mode"));
                if (service == null) {
                    return Bank.error("NOK_APP", "Usługa jest niedostępna.");
                }
                String token = Bank.randomHex(16);
                state.tokens.put(token, customer.login);
                String action = "true".equals(service[2]) ? service[1] + "?tf1=" + token : service[1];
                return ok + Bank.tag("token", token) + Bank.tag("akcja", action) + Bank.tag("system", service[0])
                        + Bank.tag("uzytkownik", customer.login) + Bank.tag("pesel", customer.xml.getAttribute("pesel")) + "</resp>";
            }
            case "pobierzKanaly": {
                StringBuilder xml = new StringBuilder(ok).append("<kanaly>");
                for (Map.Entry<String, Boolean> channel : state.channels.entrySet()) {
                    xml.append("<kanal>").append(Bank.tag("nazwa", channel.getKey()))
                            .append(Bank.tag("aktywny", String.valueOf(channel.getValue()))).append("</kanal>");
                }
                return xml.append("</kanaly></resp>").toString();
            }
            case "blokujKanal": {
                String channel = request.get("kanal");
                if (!state.channels.containsKey(channel)) {
                    return Bank.error("NOK_APP", "Nieznany kanał dostępu.");
                }
                // opening a channel again is confirmed with the PIN
                if (!Boolean.parseBoolean(request.get("blokuj")) && !Bank.pinOk(session, request)) {
                    // the channels' screen shows the bank's message
                    return Bank.badPin("Nieprawidłowy PIN.");
                }
                state.channels.put(channel, !Boolean.parseBoolean(request.get("blokuj")));
                return ok + "</resp>";
            }
            case "zmienRachunek": {
                // the main account: one of the customer's accounts that can be it (PLN)
                Bank.Account main = bank.account(customer, request.get("nrRach"));
                if (main == null || !main.currency.equals("PLN")) {
                    return Bank.error("NOK_APP", "Ten rachunek nie może być rachunkiem głównym.");
                }
                for (Bank.Account account : customer.accounts) {
                    account.main = account == main;
                }
                return ok + "</resp>";
            }
            case "pobierzKonfPush":
                return ok + Bank.tag("winien", state.debitThreshold) + Bank.tag("ma", state.creditThreshold) + "</resp>";
            case "zmienKonfPush": {
                String debits = threshold(request.get("winien"));
                String credits = threshold(request.get("ma"));
                if (debits == null || credits == null) {
                    return Bank.error("NOK_APP", "Podaj prawidłową kwotę.");
                }
                state.debitThreshold = debits;
                state.creditThreshold = credits;
                return ok + "</resp>";
            }
            default:
                return null;
        }
    }

    /**
     * jrDzieci, by opcja: lista_dzieci, lista_urzadzen, dodaj_dziecko, dodaj_urzadzenie (its one-time
     * activation code, valid 24 hours), usun_urzadzenie, blik_wlacz / blik_wylacz, zmien_limity_blik
     * ("type=amount;…", each at most the limit's maximum). The changing ones are signed with the PIN.
     */
    private String junior(Bank bank, Customer customer, State state, Request request, String ok) {
        String option = request.get("opcja");
        if (option.equals("lista_dzieci")) {
            StringBuilder xml = new StringBuilder(ok).append("<dzieci>");
            for (Child child : state.children.values()) {
                Bank.Account account = bank.account(customer, child.data.get("nrRach"));
                xml.append(child(child, account == null ? child.data.get("saldo") : Bank.money(account.balance)));
            }
            return xml.append("</dzieci></resp>").toString();
        }
        if (option.equals("dodaj_dziecko")) {
            Child child = new Child();
            child.data.put("id", String.valueOf(nextId++));
            child.data.put("imie1", request.get("imie"));
            child.data.put("imie2", request.get("imie2"));
            child.data.put("nazwisko", request.get("nazwisko"));
            child.data.put("pesel", request.get("pesel"));
            child.data.put("tel", request.get("nrTel"));
            child.data.put("email", request.get("email"));
            child.data.put("nrRach", "");
            child.data.put("saldo", "0.00");
            if (request.get("imie").trim().isEmpty() || request.get("nazwisko").trim().isEmpty() || !request.get("pesel").matches("[0-9]{11}")) {
                return Bank.error("NOK_APP", "Nieprawidłowe dane dziecka.");
            }
            state.children.put(child.data.get("id"), child);
            return ok + "</resp>";
        }
        if (option.equals("usun_urzadzenie")) {
            for (Child child : state.children.values()) {
                if (child.devices.remove(request.get("wyroznik")) != null) {
                    return ok + "</resp>";
                }
            }
            return Bank.error("NOK_APP", "Nieznane urządzenie.");
        }
        Child child = state.children.get(request.get("dzieckoId"));
        if (child == null) {
            return Bank.error("NOK_APP", "Nieznane dziecko.");
        }
        switch (option) {
            case "lista_urzadzen": {
                StringBuilder xml = new StringBuilder(ok).append("<urzadzenia>");
                for (Map.Entry<String, String[]> device : child.devices.entrySet()) {
                    xml.append("<urzadzenie>").append(Bank.tag("id", device.getKey())).append(Bank.tag("nazwa", device.getValue()[0]))
                            .append(Bank.tag("kod", device.getValue()[1])).append(Bank.tag("dataWaznosci", device.getValue()[2]))
                            .append("</urzadzenie>");
                }
                return xml.append("</urzadzenia></resp>").toString();
            }
            case "dodaj_urzadzenie": {
                if (request.get("nazwa").trim().isEmpty()) {
                    return Bank.error("NOK_APP", "Podaj nazwę urządzenia.");
                }
                String code = String.format("%08d", RANDOM.nextInt(100000000));
                String until = LocalDateTime.now().plusHours(24).withNano(0).toString().replace('T', ' ');
                child.devices.put(String.valueOf(nextId++), new String[]{request.get("nazwa").trim(), code, until});
                return ok + "<urzadzenia><urzadzenie>" + Bank.tag("kod", code) + Bank.tag("dataWaznosci", until)
                        + "</urzadzenie></urzadzenia></resp>";
            }
            case "blik_wlacz":
            case "blik_wylacz":
                child.blik = option.equals("blik_wlacz");
                return ok + "</resp>";
            case "zmien_limity_blik": {
                Map<String, String> values = new LinkedHashMap<>();
                for (String item : request.get("limity").split(";")) {
                    String[] pair = item.split("=", 2);
                    String[] limit = pair.length == 2 ? child.limits.get(pair[0].trim()) : null;
                    if (limit == null && !item.trim().isEmpty()) {
                        return Bank.error("NOK_APP", "Nieznany limit.");
                    }
                    if (limit != null) {
                        BigDecimal value = Bank.amount(pair[1]);
                        if (!pair[1].trim().matches("[0-9 ]+([.,][0-9]{1,2})?") || value.compareTo(new BigDecimal(limit[2])) > 0) {
                            return Bank.error("NOK_APP", "Limit " + limit[0] + " może wynosić od 0 do " + limit[2] + " PLN.");
                        }
                        values.put(pair[0].trim(), value.stripTrailingZeros().toPlainString());
                    }
                }
                for (Map.Entry<String, String> value : values.entrySet()) {
                    child.limits.get(value.getKey())[1] = value.getValue();
                }
                return ok + "</resp>";
            }
            default:
                return Bank.error("NOK_APP", "Operacja jest niedostępna.");
        }
    }

    /** One child of lista_dzieci; the balance is its account's, where the customer holds that account. */
    private static String child(Child child, String balance) {
        StringBuilder xml = new StringBuilder("<dziecko>");
        for (Map.Entry<String, String> field : child.data.entrySet()) {
            if (!field.getKey().equals("saldo")) {
                xml.append(Bank.tag(field.getKey(), field.getValue()));
            }
        }
        xml.append(Bank.tag("nrb", child.data.get("nrRach"))).append(Bank.tag("saldo", balance))
                .append(Bank.tag("saldoDostepne", balance)).append(Bank.tag("blik", child.blik ? "yes" : "no"))
                .append("<limity>");
        for (Map.Entry<String, String[]> limit : child.limits.entrySet()) {
            xml.append("<limit>").append(Bank.tag("typ", limit.getKey())).append(Bank.tag("opis", limit.getValue()[0]))
                    .append(Bank.tag("wartosc", limit.getValue()[1])).append(Bank.tag("wartoscMax", limit.getValue()[2])).append("</limit>");
        }
        return xml.append("</limity></dziecko>").toString();
    }

    /** An amount of 0 or more, or -1 (off); null for anything else. */
    private static String threshold(String text) {
        if (text.trim().equals("-1")) {
            return "-1";
        }
        if (!text.trim().matches("[0-9 ]+([.,][0-9]{1,2})?")) {
            return null;
        }
        return Bank.money(Bank.amount(text));
    }

    /** zmienPin: pass is the hash of the current PIN, pass2 the new one's; the login checks it from now on. */
    private static String changePin(Session session, Request request) {
        if (!Bank.pinOk(session, request) || request.get("pass2").isEmpty()) {
            return Bank.badPin();
        }
        session.device.pass = request.get("pass2");
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }

    /** Blocking e-banking (odlaczUrzadzenie with blokada): the customer's access channels close. */
    synchronized void blockAccess(Customer customer) {
        state(customer).channels.replaceAll((name, open) -> false);
    }

    /** The bank's service page receiving the SSO form: the user a token was issued for, once; null otherwise. */
    public synchronized String acceptToken(String token) {
        for (State state : states.values()) {
            String user = state.tokens.remove(token);
            if (user != null) {
                return user;
            }
        }
        return null;
    }
}
