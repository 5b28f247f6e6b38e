/* Stand-in: the BLIK procedures of the bank's server stand-in (stubs/bank-server), not the bank's own. */
package standin.bank;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

/**
 * BLIK of the customers: each one's BLIK account (bank.xml: the customer's {@code <blik account=".."/>}),
 * the codes it generates and the shops' payments made with them.
 */
public final class BlikProcedures implements Bank.Part {

    /** How long a code and a payment waiting for the customer's answer stay valid, in seconds. */
    static final int VALIDITY = 120;
    private static final DateTimeFormatter WARSAW = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A customer's BLIK: the account, the last code and the payment waiting for an answer. */
    static final class Blik {
        Bank bank;
        String account = "";
        /** the phone number (with its country prefix, digits only) that receives BLIK phone transfers */
        String phone = "";
        /** the customer's own phone number (bank.xml: number, else phone), which it can register as its alias */
        String number = "";
        /** whether its contacts are checked for BLIK (blikZmienUstawienia kontakty) */
        boolean contacts;
        String code;
        LocalDateTime codeMade;
        Payment payment;
    }

    /** A shop's payment with a code: id, amount, shop, when it came in and its state. */
    static final class Payment {
        String id;
        BigDecimal amount;
        String shop;
        LocalDateTime made;
        /** WAIT until the customer answers; then ACC, REJ or EXP */
        String state = "WAIT";
    }

    /** by customer; a bank's customers go with the bank */
    private final Map<Bank.Customer, Blik> bliks = new WeakHashMap<>();

    /** The customer's BLIK, from bank.xml on first use. */
    synchronized Blik blik(Bank bank, Bank.Customer customer) {
        return bliks.computeIfAbsent(customer, c -> {
            Blik blik = new Blik();
            blik.bank = bank;
            for (Element element : Bank.children(customer.xml, "blik")) {
                blik.account = element.getAttribute("account");
                blik.phone = element.getAttribute("phone");
                blik.number = element.hasAttribute("number") ? element.getAttribute("number") : blik.phone;
                blik.contacts = "yes".equals(element.getAttribute("contacts"));
            }
            return blik;
        });
    }

    /**
     * The login's tags of a profile: BLIK on at the bank (a blik element, even one without its account), its BLIK account, Sm@rt Karta; its phone
     * number, the account receiving BLIK phone transfers to it ("0" while not registered), contacts.
     */
    String profile(Bank bank, Bank.Customer customer) {
        Blik blik = blik(bank, customer);
        Bank.Account account = bank.account(customer, blik.account);
        return Bank.tag("blik", account == null && Bank.children(customer.xml, "blik").isEmpty() ? "no" : "yes") + Bank.tag("blikRachunek", account == null ? "0" : account.number)
                + Bank.tag("smartKarta", bank.setting("smartKarta"))
                + Bank.tag("blikTelefon", blik.number.isEmpty() ? "" : "+" + blik.number)
                + Bank.tag("blikRachunekOdb", blik.phone.isEmpty() || account == null ? "0" : account.number)
                + Bank.tag("blikKontakty", blik.contacts ? "yes" : "no");
    }

    /** The bank's web page: the customer with this login switches the checking of its contacts for BLIK on or off. */
    public synchronized void contacts(Bank bank, String login, boolean on) {
        blik(bank, bank.customer(login)).contacts = on;
    }

    /** The BLIK of the bank's customer with this login, or null before its first use. */
    private Map.Entry<Bank.Customer, Blik> find(Bank bank, String login) {
        for (Map.Entry<Bank.Customer, Blik> entry : bliks.entrySet()) {
            if (entry.getValue().bank == bank && entry.getKey().login.equals(login)) {
                return entry;
            }
        }
        return null;
    }

    /** The last code of the bank's customer with this login, or null. */
    public synchronized String code(Bank bank, String login) {
        Map.Entry<Bank.Customer, Blik> entry = find(bank, login);
        return entry == null ? null : entry.getValue().code;
    }

    /**
     * The shop's side: a payment of amount (in PLN) at the shop with the code that a customer of
     * the bank generated and that is still valid. It waits for the customer's answer; returns its
     * id, or null when no customer holds that code.
     */
    public synchronized String pay(Bank bank, String code, String amount, String shop) {
        for (Blik blik : bliks.values()) {
            if (blik.bank == bank && code.equals(blik.code) && !expired(blik.codeMade)) {
                Payment payment = new Payment();
                payment.id = Bank.randomHex(8);
                payment.amount = Bank.amount(amount);
                payment.shop = shop;
                payment.made = LocalDateTime.now(ZoneId.of("Europe/Warsaw"));
                blik.payment = payment;
                return payment.id;
            }
        }
        return null;
    }

    /** The balance of the BLIK account of the bank's customer with this login, or null. */
    public synchronized String balance(Bank bank, String login) {
        Map.Entry<Bank.Customer, Blik> entry = find(bank, login);
        return entry == null ? null : Bank.money(bank.account(entry.getKey(), entry.getValue().account).balance);
    }

    /** The state of the payment with this id: WAIT, ACC, REJ or EXP; null for an unknown one. */
    public synchronized String state(String paymentId) {
        for (Blik blik : bliks.values()) {
            if (blik.payment != null && blik.payment.id.equals(paymentId)) {
                if (blik.payment.state.equals("WAIT") && expired(blik.payment.made)) {
                    blik.payment.state = "EXP";
                }
                return blik.payment.state;
            }
        }
        return null;
    }

    private static boolean expired(LocalDateTime made) {
        return made == null || made.plusSeconds(VALIDITY).isBefore(LocalDateTime.now(ZoneId.of("Europe/Warsaw")));
    }

    /** The customer's payment that waits for an answer, or null. */
    private Payment waitingPayment(Bank bank, Bank.Customer customer, String id) {
        Payment payment = blik(bank, customer).payment;
        if (payment == null || !payment.state.equals("WAIT") || (id != null && !payment.id.equals(id))) {
            return null;
        }
        if (expired(payment.made)) {
            payment.state = "EXP";
            return null;
        }
        return payment;
    }

    /** A wrong PIN at a BLIK confirmation: NOK, ERR_PIN_BLIK and the reason, as the BLIK screens read it to let the customer try again. */
    static String wrongPin() {
        return Bank.error("ERR_PIN_BLIK", "Nieprawidłowy PIN. Spróbuj ponownie.");
    }

    /** blikPobierzAut: the payment made with the code kod that waits for the customer's answer. */
    private String waiting(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Payment payment = waitingPayment(bank, customer, null);
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id));
        if (payment != null && request.get("kod").equals(blik(bank, customer).code)) {
            xml.append("<operacja>").append(Bank.tag("typ", "WEB")).append(Bank.tag("id", payment.id))
                    .append(Bank.tag("tytul", "Zamówienie " + payment.id.substring(0, 6))).append(Bank.tag("kwota", Bank.money(payment.amount) + " PLN"))
                    .append(Bank.tag("odbiorca", payment.shop)).append(Bank.tag("odbiorca1", "")).append(Bank.tag("odbiorca2", ""))
                    .append(Bank.tag("url", "")).append(Bank.tag("opis", "Płatność BLIK w internecie"))
                    .append(Bank.tag("czas", String.valueOf(VALIDITY))).append(Bank.tag("dataUtworzenia", WARSAW.format(payment.made)))
                    .append(Bank.tag("prowizja", "")).append("</operacja>");
        }
        return xml.append("</resp>").toString();
    }

    /** blikAkceptujAut (signed with the PIN): pays the waiting payment txRef from the BLIK account. */
    private String accept(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return wrongPin();
        }
        Payment payment = waitingPayment(bank, customer, request.get("txRef"));
        if (payment == null) {
            return Bank.error("NOK_BLIK", "Transakcja wygasła lub została anulowana.");
        }
        Bank.Account account = bank.account(customer, blik(bank, customer).account);
        if (account.balance.subtract(account.locked).compareTo(payment.amount) < 0) {
            payment.state = "REJ";
            return Bank.error("NOK_BLIK", "Brak wystarczających środków.");
        }
        bank.book(account, payment.amount.negate(), payment.shop, "", "Płatność BLIK");
        payment.state = "ACC";
        blik(bank, customer).code = null;
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }

    /** blikAnulujKod: the customer rejects the waiting payment txRef (rejectCode TIMEOUT: it ran out). */
    private String cancel(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Payment payment = waitingPayment(bank, customer, request.get("txRef"));
        if (payment != null) {
            payment.state = request.get("rejectCode").equals("TIMEOUT") ? "EXP" : "REJ";
        }
        blik(bank, customer).code = null;
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }

    /** blikPobierzLimity: the BLIK limits of the customer (bank.xml: the blik element's limit attributes). */
    private String limits(Bank bank, Bank.Session session, Bank.Customer customer) {
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<limity>");
        for (Element element : Bank.children(customer.xml, "blik")) {
            xml.append("<limit>").append(Bank.tag("typ", "DZIENNY")).append(Bank.tag("opis", "Limit dzienny transakcji BLIK"))
                    .append(Bank.tag("kwota", element.getAttribute("dailyLimit"))).append(Bank.tag("max", element.getAttribute("dailyLimit")))
                    .append("</limit>");
        }
        return xml.append("</limity></resp>").toString();
    }

    /** blikUstawRachunek (signed with the PIN): the customer's BLIK account becomes nrRach. */
    private String setAccount(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        if (account == null) {
            return Bank.error("NOK_APP", "Nieznany rachunek.");
        }
        blik(bank, customer).account = account.id;
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }

    /**
     * blikZmienUstawienia: contacts checked (kontakty) and BLIK phone transfers received
     * (przelewOdb); registering the phone number as the alias takes the SMS code sent to it
     * (wyslijKodSms) as pass, switching them off unregisters it; the reply has the profile's BLIK
     * tags as the login's.
     */
    private String phoneSettings(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Blik blik = blik(bank, customer);
        if (!"true".equals(request.get("przelewOdb"))) {
            blik.phone = "";
        } else if (blik.phone.isEmpty()) {
            String code = NotificationProcedures.of(bank).smsCode(customer.login);
            if (code == null || !code.equals(request.get("pass"))) {
                return Bank.error("NOK", "Nieprawidłowy kod SMS.");
            }
            blik.phone = blik.number;
        }
        blik.contacts = "true".equals(request.get("kontakty"));
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + profile(bank, customer) + "</resp>";
    }

    /** The phone number registered as the BLIK alias of the bank's customer with this login ("" while none), or null. */
    public synchronized String alias(Bank bank, String login) {
        Map.Entry<Bank.Customer, Blik> entry = find(bank, login);
        return entry == null ? null : entry.getValue().phone;
    }

    /** The BLIK account's number of the bank's customer with this login, or null. */
    public synchronized String account(Bank bank, String login) {
        Map.Entry<Bank.Customer, Blik> entry = find(bank, login);
        Bank.Account account = entry == null ? null : bank.account(entry.getKey(), entry.getValue().account);
        return account == null ? null : account.number;
    }

    @Override
    public synchronized String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        switch (request.proc) {
            case "blikPobierzKod":
                return newCode(bank, session, customer);
            case "blikPobierzAut":
                return waiting(bank, session, customer, request);
            case "blikAkceptujAut":
                return accept(bank, session, customer, request);
            case "blikAnulujKod":
                return cancel(bank, session, customer, request);
            case "blikPobierzLimity":
                return limits(bank, session, customer);
            case "blikUstawRachunek":
                return setAccount(bank, session, customer, request);
            case "blikZmienUstawienia":
                return phoneSettings(bank, session, customer, request);
            case "pobierzProwizje":
                // another transfer's commission is TransferProcedures'
                return "BLIK".equals(request.get("typ")) ? prepare(bank, session, customer, request) : null;
            case "blikSprawdzNumery":
                return numbers(bank, session, request);
            case "blikRealizujPrzelew":
                return phoneTransfer(bank, session, customer, request);
            case "blikPrzelewStatus":
                return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("idTransakcji", request.get("idTransakcji"))
                        + Bank.tag("status", transfers.contains(request.get("idTransakcji")) ? "DONE" : "") + "</resp>";
            default:
                return null;
        }
    }

    /** blikPobierzKod: a new six-digit code for the BLIK account, valid VALIDITY seconds; the profile it belongs to. */
    private String newCode(Bank bank, Bank.Session session, Bank.Customer customer) {
        Blik blik = blik(bank, customer);
        Bank.Account account = bank.account(customer, blik.account);
        if (account == null) {
            return Bank.error("NOK_BLIK", "BLIK nie jest włączony.");
        }
        blik.code = String.format("%06d", RANDOM.nextInt(1000000));
        blik.codeMade = LocalDateTime.now(ZoneId.of("Europe/Warsaw"));
        blik.payment = null;
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("kod", blik.code)
                + Bank.tag("nazwaRach", account.name) + Bank.tag("saldoDostepne", Bank.money(account.balance.subtract(account.locked)))
                + Bank.tag("dataUtworzenia", WARSAW.format(blik.codeMade)) + Bank.tag("waznosc", String.valueOf(VALIDITY))
                + Bank.tag("idProfOp", customer.id) + "</resp>";
    }

    /** the ids of the phone transfers made */
    private final java.util.Set<String> transfers = new java.util.HashSet<>();

    /** The customer whose BLIK receives transfers to the phone number (prefix and number, any spacing), or null. */
    private Bank.Customer receiver(Bank bank, String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        for (Bank.Customer customer : bank.customers()) {
            Blik blik = blik(bank, customer);
            if (!digits.isEmpty() && digits.equals(blik.phone) && bank.account(customer, blik.account) != null) {
                return customer;
            }
        }
        return null;
    }

    /**
     * blikSprawdzNumery: each number of numery (prefix and number, comma-separated) with its status,
     * "active" when it is a BLIK alias that receives transfers, else "inactive".
     */
    private String numbers(Bank bank, Bank.Session session, Bank.Request request) {
        StringBuilder xml = new StringBuilder("<resp>").append(Bank.tag("result", request.get("numery").isBlank() ? "NOK" : "OK"))
                .append(Bank.tag("s", session.id)).append("<numery>");
        for (String number : request.get("numery").split(",")) {
            if (!number.isBlank()) {
                xml.append("<numer>").append(Bank.tag("telefon", number.trim()))
                        .append(Bank.tag("status", receiver(bank, number) == null ? "inactive" : "active")).append("</numer>");
            }
        }
        return xml.append("</numery></resp>").toString();
    }

    /**
     * pobierzProwizje of a BLIK phone transfer (typ BLIK, rachOdb: the phone): no commission; the
     * field the app reads as the execution method says whether the number receives BLIK transfers.
     */
    private String prepare(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (bank.account(customer, request.get("nrRach")) == null) {
            return Bank.error("NOK", "Nieznany rachunek.");
        }
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("prowizja", "0.00") + Bank.tag("walutaProwizji", "PLN")
                + Bank.tag("bankOdb", "") + Bank.tag("rodzajRach", "") + Bank.tag("progi", "") + Bank.tag("kurs", "") + Bank.tag("walutaKursu", "")
                + Bank.tag("sposobReal", receiver(bank, request.get("rachOdb")) == null ? "no" : "yes")
                + Bank.tag("idFds", Bank.randomHex(8)) + "</resp>";
    }

    /**
     * blikRealizujPrzelew (signed with the PIN): the amount leaves the account nrRach for the BLIK
     * account of the customer whose phone is prefix and telOdb; the reply names the transfer.
     */
    private String phoneTransfer(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return wrongPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        Bank.Customer receiver = receiver(bank, request.get("prefix") + request.get("telOdb"));
        BigDecimal amount = Bank.amount(request.get("kwota"));
        if (account == null || receiver == null) {
            return Bank.error("NOK", "Numer telefonu nie może otrzymać przelewu BLIK.");
        }
        if (amount.signum() <= 0) {
            return Bank.error("NOK", "Nieprawidłowa kwota przelewu.");
        }
        if (account.balance.subtract(account.locked).compareTo(amount) < 0) {
            return Bank.error("NOK", "Brak wystarczających środków.");
        }
        Bank.Account to = bank.account(receiver, blik(bank, receiver).account);
        bank.book(account, amount.negate(), request.get("nazwaOdb"), "+" + request.get("prefix") + " " + request.get("telOdb"), request.get("tytul"));
        bank.book(to, amount, customer.firstName + " " + customer.lastName, account.number, request.get("tytul"));
        String id = Bank.randomHex(8);
        transfers.add(id);
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("idTransakcji", id) + "</resp>";
    }
}
