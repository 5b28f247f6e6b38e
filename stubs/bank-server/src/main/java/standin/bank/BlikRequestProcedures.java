/* Stand-in: the BLIK payment-request procedures of the bank's server stand-in (stubs/bank-server), not the bank's own. */
package standin.bank;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

/**
 * BLIK payment requests of the customers: the requests each one received (WE) and sent (WY), from
 * bank.xml's {@code <blikRequest id direction name prefix phone amount title days/>} and the app's
 * blikWyslijProsbe, and the phone numbers each one blocks ({@code <blikBlocked number/>}).
 */
public final class BlikRequestProcedures implements Bank.Part {

    public static final BlikRequestProcedures PART = new BlikRequestProcedures();

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /** How long a request waits for its answer, in days (dataWazn). */
    private static final int VALID_DAYS = 7;

    /** One request: status 0 while it waits, then ACC (paid), REJ or CAN. */
    static final class Request {
        String id;
        String direction;
        String status = "0";
        boolean read;
        String name;
        String prefix;
        String phone;
        BigDecimal amount;
        String title;
        String description = "";
        LocalDateTime made;
    }

    /** A customer's requests, blocked numbers and whether requests from unknown numbers are refused. */
    static final class Requests {
        Bank bank;
        final List<Request> list = new ArrayList<>();
        final Set<String> blocked = new LinkedHashSet<>();
        boolean unknownBlocked;
    }

    private final Map<Bank.Customer, Requests> requests = new WeakHashMap<>();
    private int next = 1000;

    /** The customer's requests, from bank.xml on first use. */
    synchronized Requests requests(Bank bank, Bank.Customer customer) {
        return requests.computeIfAbsent(customer, c -> {
            Requests own = new Requests();
            own.bank = bank;
            for (Element element : Bank.children(customer.xml, "blikRequest")) {
                Request request = new Request();
                request.id = element.getAttribute("id");
                request.direction = element.getAttribute("direction");
                request.name = element.getAttribute("name");
                request.prefix = element.getAttribute("prefix");
                request.phone = element.getAttribute("phone");
                request.amount = Bank.amount(element.getAttribute("amount"));
                request.title = element.getAttribute("title");
                request.made = LocalDateTime.now(ZoneId.of("Europe/Warsaw")).minusDays(Long.parseLong(element.getAttribute("days")));
                own.list.add(request);
            }
            for (Element element : Bank.children(customer.xml, "blikBlocked")) {
                own.blocked.add(element.getAttribute("number"));
            }
            return own;
        });
    }

    /**
     * The requests of the bank's customer with this login, one line each: direction, +prefix and
     * number, amount, title, status and "read" once read; then "blocked:" and the blocked numbers.
     */
    public synchronized String requests(Bank bank, String login) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Bank.Customer, Requests> entry : requests.entrySet()) {
            if (entry.getValue().bank == bank && login.equals(entry.getKey().login)) {
                for (Request request : entry.getValue().list) {
                    out.append(request.direction).append(" +").append(request.prefix).append(request.phone).append(' ')
                            .append(Bank.money(request.amount)).append(' ').append(request.title).append(' ')
                            .append(request.status).append(request.read ? " read" : "").append('\n');
                }
                out.append("blocked:").append(entry.getValue().blocked);
            }
        }
        return out.toString();
    }

    /**
     * Another BLIK user sends the customer with this login a payment request (what the bank gets
     * from the other side): it waits, unread, for the customer's answer. Returns its id.
     */
    public synchronized String receive(Bank bank, String login, String name, String phone, String amount, String title) {
        Request request = new Request();
        request.id = String.valueOf(next++);
        request.direction = "WE";
        request.name = name;
        request.prefix = "48";
        request.phone = phone;
        request.amount = Bank.amount(amount);
        request.title = title;
        request.made = LocalDateTime.now(ZoneId.of("Europe/Warsaw"));
        requests(bank, bank.customer(login)).list.add(request);
        return request.id;
    }

    @Override
    public synchronized String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        switch (request.proc) {
            case "blikPobierzProsby":
                return list(bank, session, customer);
            case "blikWyslijProsbe":
                return send(bank, session, customer, request);
            case "blikProsba":
                return answer(bank, session, customer, request);
            case "blikPobierzZablokowane":
                return blocked(bank, session, customer);
            case "blikBlokujNumer":
                return block(bank, session, customer, request);
            default:
                return null;
        }
    }

    private static String ok(Bank.Session session, String body) {
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + body + "</resp>";
    }

    /** blikPobierzProsby: every request of the customer, newest first. */
    private String list(Bank bank, Bank.Session session, Bank.Customer customer) {
        StringBuilder xml = new StringBuilder("<prosby>");
        List<Request> list = new ArrayList<>(requests(bank, customer).list);
        list.sort((a, b) -> b.made.compareTo(a.made));
        for (Request request : list) {
            xml.append("<prosba>").append(Bank.tag("id", request.id)).append(Bank.tag("kierunek", request.direction))
                    .append(Bank.tag("idPlatnosci", request.id))
                    .append(Bank.tag("status", request.status)).append(Bank.tag("stan", state(request))).append(Bank.tag("przeczytana", request.read ? "true" : "false"))
                    .append(Bank.tag("nazwa", request.name)).append(Bank.tag("prefix", request.prefix))
                    .append(Bank.tag("nrTel", request.phone)).append(Bank.tag("kwota", Bank.money(request.amount)))
                    .append(Bank.tag("tytul", request.title)).append(Bank.tag("opis", request.description))
                    .append(Bank.tag("dataUtw", DATE.format(request.made)))
                    .append(Bank.tag("dataWazn", DATE.format(request.made.plusDays(VALID_DAYS)))).append("</prosba>");
        }
        return ok(session, xml.append("</prosby>").toString());
    }

    /** The request's state as the app reads it: 0 while it waits, -1 rejected, 1 otherwise. */
    private static String state(Request request) {
        return request.status.equals("0") ? "0" : request.status.equals("REJ") ? "-1" : "1";
    }

    /** blikWyslijProsbe: a new request to a phone number, waiting for the recipient. */
    private String send(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request params) {
        BigDecimal amount = Bank.amount(params.get("kwota"));
        if (amount.signum() <= 0) {
            return Bank.error("NOK_KWOTA", "Nieprawidłowa kwota.");
        }
        if (!params.get("nrTel").matches("\\d{9}")) {
            return Bank.error("NOK_NUMER", "Nieprawidłowy numer telefonu.");
        }
        Request request = new Request();
        request.id = String.valueOf(next++);
        request.direction = "WY";
        request.read = true;
        request.name = params.get("nazwa");
        request.prefix = params.get("prefix");
        request.phone = params.get("nrTel");
        request.amount = amount;
        request.title = params.get("tytul");
        request.made = LocalDateTime.now(ZoneId.of("Europe/Warsaw"));
        requests(bank, customer).list.add(request);
        return ok(session, Bank.tag("id", request.id));
    }

    /**
     * blikProsba: opcja READ marks a request read, REJ (or REJ_UNKNOWN) rejects a received one, CAN
     * cancels one's own; any other option pays a received one (with the PIN) from the BLIK account.
     * zablokuj (anything but blank or "false") also blocks the sender's number.
     */
    private String answer(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request params) {
        Requests own = requests(bank, customer);
        Request request = null;
        for (Request candidate : own.list) {
            if (candidate.id.equals(params.get("id"))) {
                request = candidate;
            }
        }
        if (request == null) {
            return Bank.error("NOK_PROSBA", "Nie znaleziono prośby.");
        }
        String option = params.get("opcja");
        if (option.equals("READ")) {
            request.read = true;
        } else if (!request.status.equals("0")) {
            return Bank.error("NOK_STATUS", "Prośba została już rozpatrzona.");
        } else if (option.startsWith("REJ") || option.equals("CAN")) {
            if (option.equals("CAN") != request.direction.equals("WY")) {
                return Bank.error("NOK_KIERUNEK", "Tej prośby nie można " + (option.equals("CAN") ? "anulować." : "odrzucić."));
            }
            request.status = option.equals("CAN") ? "CAN" : "REJ";
            request.description = params.get("opis");
        } else {
            if (!request.direction.equals("WE")) {
                return Bank.error("NOK_KIERUNEK", "Własnej prośby nie można opłacić.");
            }
            if (!Bank.pinOk(session, params)) {
                return BlikProcedures.wrongPin();
            }
            Bank.Account account = bank.account(customer, Bank.BLIK.blik(bank, customer).account);
            if (account == null) {
                return Bank.error("NOK_BLIK", "BLIK nie jest włączony.");
            }
            if (account.balance.subtract(account.locked).compareTo(request.amount) < 0) {
                return Bank.error("NOK_SALDO", "Brak środków na rachunku.");
            }
            bank.book(account, request.amount.negate(), request.name, "+" + request.prefix + request.phone, request.title);
            request.status = "ACC";
        }
        if (!params.get("zablokuj").isEmpty() && !params.get("zablokuj").equalsIgnoreCase("false")) {
            own.blocked.add("+" + request.prefix + request.phone);
        }
        return ok(session, "");
    }

    /** blikPobierzZablokowane: the blocked numbers and whether unknown numbers are refused. */
    private String blocked(Bank bank, Bank.Session session, Bank.Customer customer) {
        Requests own = requests(bank, customer);
        StringBuilder xml = new StringBuilder(Bank.tag("nieznane", String.valueOf(own.unknownBlocked)) + "<numery>");
        for (String number : own.blocked) {
            xml.append(Bank.tag("numer", number));
        }
        return ok(session, xml.append("</numery>").toString());
    }

    /**
     * blikBlokujNumer: blokuj "true" blocks numer (9 digits: a Polish number), else unblocks it;
     * numer "nieznane" stands for all unknown numbers.
     */
    private String block(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request params) {
        Requests own = requests(bank, customer);
        boolean block = params.get("blokuj").equalsIgnoreCase("true");
        String number = params.get("numer").replaceAll("[^+\\d\\p{L}]", "").replaceAll("^(\\d{9})$", "+48$1");
        if (number.equals("nieznane")) {
            own.unknownBlocked = block;
        } else if (!number.matches("\\+\\d{10,13}")) {
            return Bank.error("NOK_NUMER", "Nieprawidłowy numer telefonu.");
        } else if (block) {
            own.blocked.add(number);
        } else {
            own.blocked.remove(number);
        }
        return ok(session, "");
    }
}
