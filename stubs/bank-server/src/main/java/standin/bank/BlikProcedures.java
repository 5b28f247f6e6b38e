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
            }
            return blik;
        });
    }

    /** The login's tags of a profile: BLIK on at the bank, its BLIK account, Sm@rt Karta. */
    String profile(Bank bank, Bank.Customer customer) {
        Bank.Account account = bank.account(customer, blik(bank, customer).account);
        return Bank.tag("blik", account == null ? "no" : "yes") + Bank.tag("blikRachunek", account == null ? "0" : account.number)
                + Bank.tag("smartKarta", bank.setting("smartKarta"));
    }

    /** The last code of the bank's customer with this login, or null. */
    public synchronized String code(Bank bank, String login) {
        for (Map.Entry<Bank.Customer, Blik> entry : bliks.entrySet()) {
            if (entry.getValue().bank == bank && entry.getKey().login.equals(login)) {
                return entry.getValue().code;
            }
        }
        return null;
    }

    /** Whether the account is a customer's BLIK account. */
    synchronized boolean isBlikAccount(Bank bank, Bank.Account account) {
        for (Blik blik : bliks.values()) {
            if (blik.bank == bank && blik.account.equals(account.id) || blik.account.equals(account.number)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        switch (request.proc) {
            case "blikPobierzKod":
                return newCode(bank, session, customer);
            default:
                return null;
        }
    }

    /** blikPobierzKod: a new six-digit code for the BLIK account, valid VALIDITY seconds. */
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
                + Bank.tag("dataUtworzenia", WARSAW.format(blik.codeMade)) + Bank.tag("waznosc", String.valueOf(VALIDITY)) + "</resp>";
    }
}
