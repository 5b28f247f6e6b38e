// Stand-in: the bank server's mobile authorizations, messages, secure mailbox and push registration (replaces the bank's real server).
package standin.bank;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

/**
 * The procedures of the authorizations, the bank's messages, the secure mailbox and the push
 * registration. Each customer's state starts from its elements of bank.xml: notificationSettings
 * (mobileAuth yes/no, authMethod; without it on, with the PIN), bankMessage (id, title, text, days, read, important) and
 * mailboxMessage (id, type, title, text, days, reply, replyDays). Authorizations come from the
 * bank's other side: askForAuthorization stands for the internet banking asking the phone.
 */
public final class NotificationProcedures implements Bank.Part {

    /** How long an authorization waits for the phone. */
    static final long AUTHORIZATION_MS = 5 * 60 * 1000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<Bank, NotificationProcedures> BANKS = new WeakHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One customer's authorizations, messages, mails, mobile-authorization state and push tokens. */
    static final class State {
        Bank.Customer customer;
        boolean mobileAuth = true;
        String authMethod = "PIB";
        String smsCode;
        final List<Authorization> authorizations = new ArrayList<>();
        final List<Map<String, String>> messages = new ArrayList<>();
        final List<Map<String, String>> mails = new ArrayList<>();
        /** device id → the push token it registered last */
        final Map<String, String> pushTokens = new LinkedHashMap<>();
        int next = 100;
    }

    /** A transfer made on the bank's other side that waits for the phone's decision. */
    static final class Authorization {
        int id;
        String orderId;
        /** 0 no longer waiting, 1 approved, -1 rejected */
        int status;
        boolean pending = true;
        long created;
        Bank.Account account;
        BigDecimal amount;
        String party;
        String partyAccount;
        String title;
    }

    private final Map<String, State> states = new LinkedHashMap<>();
    /** Logins whose mobile authorization the bank has switched off before their state was read. */
    private final List<String> switchedOff = new ArrayList<>();

    /** The part of one bank (its state lives here); the instance in Bank.PARTS hands on to it. */
    public static synchronized NotificationProcedures of(Bank bank) {
        return BANKS.computeIfAbsent(bank, b -> new NotificationProcedures());
    }

    State state(Bank.Customer customer) {
        State state = states.get(customer.id);
        if (state == null) {
            state = new State();
            state.customer = customer;
            for (Element s : Bank.children(customer.xml, "notificationSettings")) {
                state.mobileAuth = "yes".equals(s.getAttribute("mobileAuth"));
                state.authMethod = s.getAttribute("authMethod");
            }
            for (Element m : Bank.children(customer.xml, "bankMessage")) {
                Map<String, String> message = item(m, "id", "title", "text", "read", "important");
                message.put("date", daysAgo(m.getAttribute("days")));
                state.messages.add(message);
            }
            for (Element m : Bank.children(customer.xml, "mailboxMessage")) {
                Map<String, String> mail = item(m, "id", "type", "title", "text", "reply");
                mail.put("date", daysAgo(m.getAttribute("days")));
                mail.put("replyDate", m.getAttribute("reply").isEmpty() ? "" : daysAgo(m.getAttribute("replyDays")));
                state.mails.add(mail);
            }
            state.mobileAuth &= !switchedOff.contains(customer.login);
            states.put(customer.id, state);
        }
        return state;
    }

    private static Map<String, String> item(Element element, String... names) {
        Map<String, String> item = new LinkedHashMap<>();
        for (String name : names) {
            item.put(name, element.getAttribute(name));
        }
        return item;
    }

    private static String daysAgo(String days) {
        return LocalDateTime.now().minusDays(Long.parseLong(days)).format(TIME);
    }

    /** What the login reply says of the customer's profile: whether mobile authorization is on, and how a decision is confirmed. */
    static String profile(Bank bank, Bank.Customer customer) {
        State state = of(bank).state(customer);
        return Bank.tag("autoryzacjaMobilna", state.mobileAuth ? "yes" : "no") + Bank.tag("metodaAutoryzacji", state.authMethod);
    }

    /** rejestrujPushId, without a session: the device's push token is kept for its customer, in place of its earlier one. */
    static String registerPushId(Bank bank, Bank.Device device, Bank.Request request) {
        synchronized (bank) {
            if (request.get("id").isEmpty()) {
                return Bank.error("NOK", "Brak identyfikatora.");
            }
            of(bank).state(device.customer).pushTokens.put(device.id, request.get("id"));
            return "<resp><result>OK</result></resp>";
        }
    }

    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        NotificationProcedures part = of(bank);
        return part.answer(bank, session, part.state(customer), request);
    }

    private String answer(Bank bank, Bank.Session session, State state, Bank.Request request) {
        String ok = "<resp><result>OK</result>" + Bank.tag("s", session.id);
        switch (request.proc) {
            case "pobierzZleceniaAutoryzacji":
                return ok + authorizations(state) + "</resp>";
            case "akceptujZlecenieAutoryzacji":
            case "odrzucZlecenieAutoryzacji":
                // a decision is confirmed with the PIN where the authMethod's third letter is B
                if (state.authMethod.length() > 2 && state.authMethod.substring(2, 3).equalsIgnoreCase("B") && !Bank.pinOk(session, request)) {
                    return Bank.badPin();
                }
                return decide(bank, state, request, request.proc.startsWith("akceptuj"), ok);
            case "pobierzWiadomosci":
                return ok + messages(state) + "</resp>";
            case "odczytajWiadomosc":
            case "odczytajWiadomosci":
                for (Map<String, String> message : state.messages) {
                    if (request.proc.equals("odczytajWiadomosci") || message.get("id").equals(request.get("idWiadomosci"))) {
                        message.put("read", "yes");
                    }
                }
                return ok + "</resp>";
            case "pobierzReklamacje":
                return ok + mails(state) + "</resp>";
            case "dodajReklamacje":
                if (request.get("tytul").trim().isEmpty() || request.get("tresc").trim().isEmpty()) {
                    return Bank.error("NOK", "Podaj tytuł i treść wiadomości.");
                }
                Map<String, String> mail = new LinkedHashMap<>();
                mail.put("id", String.valueOf(++state.next));
                mail.put("type", request.get("typ"));
                mail.put("title", request.get("tytul"));
                mail.put("text", request.get("tresc"));
                mail.put("reply", "");
                mail.put("date", LocalDateTime.now().format(TIME));
                mail.put("replyDate", "");
                state.mails.add(0, mail);
                return ok + "</resp>";
            case "usunReklamacje":
                return state.mails.removeIf(m -> m.get("id").equals(request.get("id"))) ? ok + "</resp>"
                        : Bank.error("NOK", "Nie ma takiej wiadomości.");
            case "wyslijKodSms":
                // the code goes to the customer's phone by SMS; smsCode() reads it there
                state.smsCode = String.valueOf(100000 + RANDOM.nextInt(900000));
                return ok + "</resp>";
            case "wlaczAutoryzacjeMob":
                if (state.smsCode == null || !state.smsCode.equals(request.get("pass"))) {
                    return Bank.error("NOK", "Nieprawidłowy kod SMS.");
                }
                state.smsCode = null;
                state.mobileAuth = true;
                return ok + "</resp>";
            default:
                return null;
        }
    }

    private String authorizations(State state) {
        StringBuilder xml = new StringBuilder("<zlecenia>");
        long now = System.currentTimeMillis();
        for (Authorization a : state.authorizations) {
            if (a.pending && now > a.created + AUTHORIZATION_MS) {
                a.pending = false;
            }
            String date = LocalDateTime.now().toLocalDate().toString();
            xml.append("<zlecenie>").append(Bank.tag("id", String.valueOf(a.id))).append(Bank.tag("idZlecenia", a.orderId))
                    .append(Bank.tag("typ", "10")).append(Bank.tag("nazwaTypu", "Przelew")).append(Bank.tag("status", String.valueOf(a.status)))
                    .append(Bank.tag("priorytet", "10")).append(Bank.tag("oczekuje", a.pending ? "yes" : "no"))
                    .append(Bank.tag("zaakceptowane", a.status == 1 ? "yes" : "no")).append(Bank.tag("aktywne", a.pending ? "yes" : "no"))
                    .append(Bank.tag("opis", "Przelew do " + a.party + ": " + a.title)).append("<dane>");
            for (String field : new String[]{a.orderId, a.title, a.account.number, Bank.money(a.amount), a.account.currency,
                    date, a.partyAccount, a.party, a.orderId}) {
                xml.append(Bank.tag("pole", field));
            }
            xml.append("</dane>").append(Bank.tag("czas", String.valueOf(a.created)))
                    .append(Bank.tag("waznosc", String.valueOf(a.created + AUTHORIZATION_MS))).append("</zlecenie>");
        }
        return xml.append("</zlecenia>").toString();
    }

    /** The decision on a waiting authorization: an approved transfer is booked on its account. */
    private String decide(Bank bank, State state, Bank.Request request, boolean accept, String ok) {
        for (Authorization a : state.authorizations) {
            if (a.orderId.equals(request.get("idZlecenia"))) {
                if (!a.pending || System.currentTimeMillis() > a.created + AUTHORIZATION_MS) {
                    a.pending = false;
                    return Bank.error("NOK", "Zlecenie nie oczekuje już na autoryzację.");
                }
                if (accept && a.account.balance.subtract(a.account.locked).compareTo(a.amount) < 0) {
                    return Bank.error("NOK", "Brak środków na rachunku.");
                }
                a.pending = false;
                a.status = accept ? 1 : -1;
                if (accept) {
                    bank.book(a.account, a.amount.negate(), a.party, a.partyAccount, a.title);
                }
                return ok + "</resp>";
            }
        }
        return Bank.error("NOK", "Nie ma takiego zlecenia.");
    }

    private String messages(State state) {
        StringBuilder xml = new StringBuilder("<wiadomosci>");
        for (Map<String, String> m : state.messages) {
            xml.append("<wiadomosc>").append(Bank.tag("id", m.get("id"))).append(Bank.tag("tytul", m.get("title")))
                    .append(Bank.tag("tresc", base64(m.get("text")))).append(Bank.tag("data", m.get("date")))
                    .append(Bank.tag("przeczytana", m.get("read"))).append(Bank.tag("wazna", m.get("important"))).append("</wiadomosc>");
        }
        return xml.append("</wiadomosci>").toString();
    }

    private String mails(State state) {
        StringBuilder xml = new StringBuilder("<reklamacje>");
        for (Map<String, String> m : state.mails) {
            xml.append("<reklamacja>").append(Bank.tag("id", m.get("id"))).append(Bank.tag("typ", m.get("type")))
                    .append(Bank.tag("tytul", m.get("title"))).append(Bank.tag("data", m.get("date")))
                    .append(Bank.tag("tresc", m.get("text")))
                    .append(Bank.tag("odpowiedz", m.get("reply").isEmpty() ? "" : base64(m.get("reply"))))
                    .append(Bank.tag("dataOdpowiedzi", m.get("replyDate"))).append("</reklamacja>");
        }
        return xml.append("</reklamacje>").toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // The bank's other side and the customer's phone, as the tests call them.

    /**
     * The internet banking asks the customer owning accountNumber to approve a transfer on the
     * phone; returns the authorization's order id.
     */
    public String askForAuthorization(String accountNumber, String amount, String party, String partyAccount, String title) {
        for (State state : states.values()) {
            Bank.Account account = null;
            for (Bank.Account a : state.customer.accounts) {
                account = a.number.equals(accountNumber) ? a : account;
            }
            if (account != null) {
                Authorization a = new Authorization();
                a.id = ++state.next;
                a.orderId = "ZA" + a.id;
                a.created = System.currentTimeMillis();
                a.account = account;
                a.amount = new BigDecimal(amount);
                a.party = party;
                a.partyAccount = partyAccount;
                a.title = title;
                state.authorizations.add(0, a);
                return a.orderId;
            }
        }
        throw new IllegalArgumentException("no customer has account " + accountNumber);
    }

    /** The status of an authorization: 0 waiting or expired, 1 approved, -1 rejected; pending while it waits. */
    public String authorizationState(String orderId) {
        for (State state : states.values()) {
            for (Authorization a : state.authorizations) {
                if (a.orderId.equals(orderId)) {
                    return a.pending ? "pending" : String.valueOf(a.status);
                }
            }
        }
        return null;
    }

    /** The last SMS code sent to the customer with this login (what the phone receives). */
    public String smsCode(String login) {
        State state = byLogin(login);
        return state == null ? null : state.smsCode;
    }

    /** Whether mobile authorization is on for the customer with this login. */
    public boolean mobileAuth(String login) {
        State state = byLogin(login);
        return state != null && state.mobileAuth;
    }

    /** Switches mobile authorization of the customer off, as the bank's staff would. */
    public void turnMobileAuthOff(String login) {
        switchedOff.add(login);
        if (byLogin(login) != null) {
            byLogin(login).mobileAuth = false;
        }
    }

    /**
     * The data of a push the bank sends to the customer's registered devices: its title and body,
     * arg1 the type (1 authorization, 2 message, 3 BLIK, 4 and 5 transfers), arg2 the bank's key
     * the device registered under, arg3 the profile, arg4 a request id.
     */
    public Map<String, String> push(String login, int type, String bankKey, String requestId) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("title", type == 1 ? "Autoryzacja mobilna" : "Bank Przykładowy");
        data.put("body", type == 1 ? "Nowe zlecenie czeka na autoryzację." : "Nowa wiadomość z banku.");
        data.put("arg1", String.valueOf(type));
        data.put("arg2", bankKey);
        data.put("arg3", byLogin(login).customer.id);
        data.put("arg4", requestId);
        return data;
    }

    /** The push tokens the customer's devices registered, one a device. */
    public List<String> pushTokens(String login) {
        return new ArrayList<>(byLogin(login).pushTokens.values());
    }

    /** The read flag of each bank message, by id, and the titles of the mailbox. */
    public Map<String, String> messagesRead(String login) {
        Map<String, String> read = new LinkedHashMap<>();
        for (Map<String, String> m : byLogin(login).messages) {
            read.put(m.get("id"), m.get("read"));
        }
        return read;
    }

    public List<String> mailTitles(String login) {
        List<String> titles = new ArrayList<>();
        for (Map<String, String> m : byLogin(login).mails) {
            titles.add(m.get("title"));
        }
        return titles;
    }

    private State byLogin(String login) {
        for (State state : states.values()) {
            if (state.customer.login.equals(login)) {
                return state;
            }
        }
        return null;
    }
}
