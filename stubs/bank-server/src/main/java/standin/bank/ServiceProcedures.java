/* Stand-in for the bank's server (it can't be had): the procedures of the services and the settings. */
package standin.bank;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import standin.bank.Bank.Customer;
import standin.bank.Bank.Request;
import standin.bank.Bank.Session;

/**
 * The services (Junior, the bank's SSO services) and the settings (PIN, access channels, balance
 * notifications). Each customer's state starts from its bank.xml element: channel, notifications, sso.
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
    }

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
            case "loginSSO": {
                String[] service = state.services.get(request.get("mode"));
                if (service == null) {
                    return Bank.error("NOK_APP", "Usługa jest niedostępna.");
                }
                String token = Bank.randomHex(16);
                state.tokens.put(token, customer.login);
                String action = "true".equals(service[2]) ? service[1] + "?tf1=" + token : service[1];
                return ok + Bank.tag("token", token) + Bank.tag("akcja", action) + Bank.tag("system", service[0])
                        + Bank.tag("uzytkownik", customer.login) + "</resp>";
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
                // opening a channel again is confirmed with the PIN (the request's signature)
                state.channels.put(channel, !Boolean.parseBoolean(request.get("blokuj")));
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
        if (!request.get("pass").equals(session.device.pass) || request.get("pass2").isEmpty()) {
            return Bank.badPin();
        }
        session.device.pass = request.get("pass2");
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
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
