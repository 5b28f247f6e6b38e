/*
 * Stand-in for the bank's server (stubs/bank-server), which can't be had: the procedures of the
 * cards. Each card of bank.xml (<card> under <customer>, with its <limit> and <hold> elements)
 * gets its state here at its first use: status, contactless, PIN, limits and holds; what a
 * procedure changes shows in the card list (pobierzKarty, pobierzRachunkiInfo) afterwards. A card's
 * nrRach is its account's id, as the app's products carry it.
 */
package standin.bank;

import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.w3c.dom.Element;

public final class CardProcedures implements Bank.Part {

    /** A card's status as bank.xml codes it, and as the user reads it. */
    private static final Map<String, String> STATUS = Map.of("A", "aktywna", "B", "tymczasowo zablokowana",
            "Z", "zastrzeżona", "P", "w przygotowaniu");

    /** The state of each card of bank.xml, by its element. */
    private static final Map<Element, Card> CARDS = new WeakHashMap<>();

    /** Each customer's Sm@rt Karta operation at an ATM or a shop's terminal, started by a scan of its QR code. */
    private static final Map<Bank.Customer, AtmOperation> ATM = new WeakHashMap<>();
    private static int nextOperation = 500001;

    static final class AtmOperation {
        String id;
        /** the ATM (bank.xml <atm>) or the shop's terminal (<terminal>) */
        Element atm;
        Bank.Account account;
        BigDecimal amount;
        long started;
        /** 3 started at the ATM, 4 accepted (cash paid out), 5 rejected */
        int status = 3;
    }

    /** The key the app encrypts a new card PIN with (pinKarty). */
    private static KeyPair pinKey;

    static final class Card {
        String status;
        /** contactless: "1" on, "0" off */
        String nfc;
        String pin;
        /** limit code → name, value, max */
        final Map<String, String[]> limits = new LinkedHashMap<>();
        final List<String[]> holds = new ArrayList<>();
    }

    static synchronized Card state(Element card) {
        return CARDS.computeIfAbsent(card, element -> {
            Card state = new Card();
            state.status = element.getAttribute("status");
            state.nfc = element.getAttribute("contactless");
            for (Element limit : Bank.children(element, "limit")) {
                state.limits.put(limit.getAttribute("code"), new String[]{limit.getAttribute("name"),
                        limit.getAttribute("value"), limit.getAttribute("max")});
            }
            for (Element hold : Bank.children(element, "hold")) {
                state.holds.add(new String[]{LocalDate.now().minusDays(Long.parseLong(hold.getAttribute("days"))).toString(),
                        hold.getAttribute("amount"), hold.getAttribute("title")});
            }
            return state;
        });
    }

    /** One card of the card list, under the names the app's card screens read. */
    static String card(Bank bank, Bank.Customer customer, Element c) {
        Card card = state(c);
        Bank.Account account = bank.account(customer, c.getAttribute("account"));
        String number = c.getAttribute("number");
        boolean usable = card.status.equals("A") || card.status.equals("B");
        StringBuilder xml = new StringBuilder("<karta>").append(Bank.tag("id", c.getAttribute("id")))
                .append(Bank.tag("nazwa", c.getAttribute("name")))
                .append(Bank.tag("nrKarty", number.substring(0, 4) + " **** **** " + number.substring(number.length() - 4)))
                .append(Bank.tag("dataWaznosci", YearMonth.parse(c.getAttribute("expires")).atEndOfMonth().toString()))
                .append(Bank.tag("wlasciciel", customer.firstName + " " + customer.lastName))
                .append(Bank.tag("nrRach", account.id)).append(Bank.tag("waluta", account.currency))
                .append(Bank.tag("blokady", Bank.money(held(card)).replace('.', ',')))
                .append(Bank.tag("status", STATUS.get(card.status))).append(Bank.tag("nfc", card.nfc))
                .append(Bank.tag("moznaBlokowac", String.valueOf(usable)))
                .append(Bank.tag("moznaZastrzec", String.valueOf(usable)))
                .append(Bank.tag("moznaNadacPin", String.valueOf(usable)))
                .append(Bank.tag("moznaAktywowac", String.valueOf(card.status.equals("P"))))
                .append(Bank.tag("nfcDostepne", String.valueOf(usable)))
                .append(Bank.tag("moznaZmienicLimity", String.valueOf(card.status.equals("A")))).append("<limity>");
        for (Map.Entry<String, String[]> limit : card.limits.entrySet()) {
            xml.append("<limit>").append(Bank.tag("kod", limit.getKey())).append(Bank.tag("nazwa", limit.getValue()[0]))
                    .append(Bank.tag("wartosc", limit.getValue()[1])).append(Bank.tag("max", limit.getValue()[2])).append("</limit>");
        }
        return xml.append("</limity></karta>").toString();
    }

    private static BigDecimal held(Card card) {
        BigDecimal sum = BigDecimal.ZERO;
        for (String[] hold : card.holds) {
            sum = sum.add(new BigDecimal(hold[1]));
        }
        return sum;
    }

    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        switch (request.proc) {
            case "aktywujKarte":
            case "blokujKarte":
            case "zastrzezKarte":
            case "nfcKarty":
            case "zmienLimityKarty":
            case "pinKarty":
            case "pobierzBlokady":
                break;
            case "pobierzZamowienieKarty":
                return cardOrder(bank, session, customer, request.get("nrRach"));
            case "zalozKarte":
                return orderCard(bank, session, customer, request);
            case "atmStartOperacji":
                return atmStart(bank, session, customer, request);
            case "pobierzZlecenieAutoryzacjiAkt":
                return request.get("typ").equals("SmartKarta") ? smartOrders(bank, session, customer) : null;
            case "akceptujZlecenieAutoryzacji":
            case "odrzucZlecenieAutoryzacji":
                return smartDecision(bank, session, customer, request);
            default:
                return null;
        }
        if (request.proc.equals("pinKarty") && request.get("idKarty").isEmpty()) {
            return "<resp><result>OK</result>" + Bank.tag("s", session.id)
                    + Bank.tag("klucz", Base64.getEncoder().encodeToString(pinKey().getPublic().getEncoded())) + "</resp>";
        }
        Element element = null;
        for (Element c : customer.cards) {
            if (c.getAttribute("id").equals(request.get("idKarty"))) {
                element = c;
            }
        }
        if (element == null) {
            return Bank.error("NOK_APP", "Nieznana karta.");
        }
        // the card's changes, all but a temporary block, are confirmed with the PIN
        boolean withPin = !request.proc.equals("pobierzBlokady") && !(request.proc.equals("blokujKarte") && request.get("blokuj").equals("1"));
        if (withPin && !Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Card card = state(element);
        String ok = "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
        switch (request.proc) {
            case "aktywujKarte":
                return change(card, "P", "A", "Karty nie można aktywować.");
            case "blokujKarte":
                return request.get("blokuj").equals("1") ? change(card, "A", "B", "Karta nie jest aktywna.")
                        : change(card, "B", "A", "Karta nie jest zablokowana.");
            case "zastrzezKarte":
                return card.status.equals("Z") || card.status.equals("P") ? Bank.error("NOK_APP", "Karty nie można zastrzec.")
                        : change(card, card.status, "Z", "");
            case "nfcKarty":
                if (!card.status.equals("A") && !card.status.equals("B")) {
                    return Bank.error("NOK_APP", "Karta nie jest aktywna.");
                }
                card.nfc = request.get("blokuj").equals("1") ? "0" : "1";
                return ok;
            case "zmienLimityKarty":
                return limits(card, request.get("limity"), ok);
            case "pinKarty":
                return pin(card, request.get("pin"), ok);
            default:
                StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<blokady>");
                for (String[] hold : card.holds) {
                    xml.append("<blokada>").append(Bank.tag("data", hold[0])).append(Bank.tag("kwota", hold[1]))
                            .append(Bank.tag("waluta", bank.account(customer, element.getAttribute("account")).currency))
                            .append(Bank.tag("opis", hold[2])).append("</blokada>");
                }
                return xml.append("</blokady></resp>").toString();
        }
    }

    private static String change(Card card, String from, String to, String refusal) {
        if (!card.status.equals(from)) {
            return Bank.error("NOK_APP", refusal);
        }
        card.status = to;
        return "<resp><result>OK</result></resp>";
    }

    /** zmienLimityKarty: "code=value;…"; each value a whole amount within the limit's max. */
    private static String limits(Card card, String limits, String ok) {
        if (!card.status.equals("A")) {
            return Bank.error("NOK_APP", "Karta nie jest aktywna.");
        }
        Map<String, String> changes = new LinkedHashMap<>();
        for (String pair : limits.split(";")) {
            String[] parts = pair.split("=");
            if (pair.isEmpty()) {
                continue;
            }
            String[] limit = card.limits.get(parts[0]);
            if (parts.length != 2 || limit == null || !parts[1].matches("\\d+")
                    || new BigDecimal(parts[1]).compareTo(new BigDecimal(limit[2])) > 0) {
                return Bank.error("NOK_APP", "Nieprawidłowy limit.");
            }
            changes.put(parts[0], parts[1]);
        }
        for (Map.Entry<String, String> change : changes.entrySet()) {
            card.limits.get(change.getKey())[1] = change.getValue();
        }
        return ok;
    }

    /** pinKarty with a card: the new PIN, encrypted with the PIN key (RSA OAEP SHA-256), four digits. */
    private static String pin(Card card, String encrypted, String ok) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, pinKey().getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            String pin = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), "UTF-8");
            if (!pin.matches("\\d{4}") || !(card.status.equals("A") || card.status.equals("B"))) {
                return Bank.error("NOK_APP", "Nie można ustawić PIN-u karty.");
            }
            card.pin = pin;
            return ok;
        } catch (Exception e) {
            return Bank.error("NOK_APP", "Nie można ustawić PIN-u karty.");
        }
    }

    /**
     * pobierzZamowienieKarty: what a new card for the account may be (bank.xml <cardOffer>), where
     * it is sent (<address>) and the consents the order needs (<consent>), as the JSON the app's
     * card order (Cart) reads.
     */
    private static String cardOrder(Bank bank, Bank.Session session, Bank.Customer customer, String account) {
        if (bank.account(customer, account) == null) {
            return Bank.error("NOK_APP", "Nieznany rachunek.");
        }
        StringBuilder json = new StringBuilder("{\"photos\":[");
        for (Element offer : Bank.children(customer.xml, "cardOffer")) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"accountNumber\":").append(quote(offer.getAttribute("type")))
                    .append(",\"accountName\":").append(quote(offer.getAttribute("name")))
                    .append(",\"balance\":").append(quote(offer.getAttribute("description"))).append(",\"currency\":\"\"}");
        }
        json.append("],\"consents\":[");
        for (Element consent : Bank.children(customer.xml, "consent")) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"text\":").append(quote(consent.getAttribute("text")))
                    .append(",\"linkText\":").append(quote(consent.getAttribute("link")))
                    .append(",\"url\":").append(quote(consent.getAttribute("url"))).append("}");
        }
        json.append("]");
        for (Element address : Bank.children(customer.xml, "address")) {
            for (String field : new String[]{"postalCode", "city", "street", "houseNumber", "flatNumber"}) {
                json.append(",\"").append(field).append("\":").append(quote(address.getAttribute(field)));
            }
        }
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("dane", json.append("}").toString()) + "</resp>";
    }

    /**
     * zalozKarte: a new card of the offered type (idKarty) for the account, sent to the address
     * (kept as its delivery address), 3-D Secure on or off (a3ds); it joins the customer's cards
     * as issued and not yet activated.
     */
    private static String orderCard(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        Element offer = null;
        for (Element o : Bank.children(customer.xml, "cardOffer")) {
            if (o.getAttribute("type").equals(request.get("idKarty"))) {
                offer = o;
            }
        }
        if (account == null || offer == null) {
            return Bank.error("NOK_APP", "Nie można zamówić karty.");
        }
        if (request.get("miejscowosc").isEmpty() || request.get("kodPocztowy").isEmpty() || request.get("ulica").isEmpty()
                || request.get("nrDomu").isEmpty()) {
            return Bank.error("NOK_APP", "Podaj pełny adres wysyłki karty.");
        }
        int id = 1;
        for (Element c : customer.cards) {
            id = Math.max(id, Integer.parseInt(c.getAttribute("id")) + 1);
        }
        Element card = customer.xml.getOwnerDocument().createElement("card");
        card.setAttribute("id", String.valueOf(id));
        card.setAttribute("number", offer.getAttribute("prefix") + String.format("%012d", id));
        card.setAttribute("name", offer.getAttribute("name"));
        card.setAttribute("account", account.id);
        card.setAttribute("expires", YearMonth.now().plusYears(4).toString());
        card.setAttribute("status", "P");
        card.setAttribute("contactless", "0");
        card.setAttribute("a3ds", request.get("a3ds"));
        String flat = request.get("nrLokalu").isEmpty() ? "" : "/" + request.get("nrLokalu");
        card.setAttribute("delivery", request.get("ulica") + " " + request.get("nrDomu") + flat + ", "
                + request.get("kodPocztowy") + " " + request.get("miejscowosc"));
        customer.cards.add(card);
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }

    /**
     * atmStartOperacji: the QR code of an ATM (bank.xml <atm>: its code and a part that changes) scanned for a cash withdrawal of
     * kwota (whole złoty, a multiple of 10, within the available balance) from the account nrRach; with kwota -1 (no amount
     * in the app) the QR code of a shop's terminal (<terminal>), for a payment of the amount the terminal shows.
     */
    private static synchronized String atmStart(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        boolean payment = request.get("kwota").equals("-1");
        Element atm = null;
        for (Element a : Bank.children(customer.xml, payment ? "terminal" : "atm")) {
            // the ATM shows a new QR code every little while: its code, then what makes it new
            if (request.get("qr").startsWith(a.getAttribute("code"))) {
                atm = a;
            }
        }
        if (atm == null) {
            return Bank.error("ERR_ATM_BRAK", "Nie rozpoznano bankomatu.");
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        BigDecimal amount = Bank.amount(payment ? atm.getAttribute("amount") : request.get("kwota"));
        if (account == null || amount.signum() <= 0 || !payment && amount.remainder(BigDecimal.TEN).signum() != 0
                || amount.compareTo(account.balance.subtract(account.locked)) > 0) {
            return Bank.error("NOK_APP", payment ? "Brak środków na rachunku." : "Nieprawidłowa kwota wypłaty.");
        }
        AtmOperation operation = new AtmOperation();
        operation.id = String.valueOf(nextOperation++);
        operation.atm = atm;
        operation.account = account;
        operation.amount = amount;
        operation.started = System.currentTimeMillis();
        ATM.put(customer, operation);
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }

    /** atmStatusOperacji (sent without a session): the standing of the operation at the ATM of the QR code. */
    static synchronized String atmStatus(Bank.Customer customer, String qr) {
        AtmOperation operation = ATM.get(customer);
        if (operation == null || !qr.startsWith(operation.atm.getAttribute("code"))) {
            return Bank.error("ERR_ATM_BRAK", "Nie rozpoznano bankomatu.");
        }
        // the app reads the reply's error code whatever the result: an empty one
        return "<resp><result>OK</result><err>" + Bank.tag("errCode", "") + "</err>" + Bank.tag("id", operation.id)
                + Bank.tag("status", String.valueOf(operation.status)) + Bank.tag("opis", "Transakcja rozpoczęta.") + "</resp>";
    }

    /**
     * pobierzZlecenieAutoryzacjiAkt SmartKarta: the started operation, to be authorized, of type 70
     * (the details screen shows its amount, account, date and place), its fields separated by U+0019:
     * kind, title, account, -, ATM or shop, its address, -, amount, currency.
     */
    private static synchronized String smartOrders(Bank bank, Bank.Session session, Bank.Customer customer) {
        AtmOperation operation = ATM.get(customer);
        // U+0019 is written as a character reference, which XML 1.1 allows
        StringBuilder xml = new StringBuilder("<?xml version=\"1.1\" encoding=\"UTF-8\"?><resp><result>OK</result>")
                .append(Bank.tag("s", session.id)).append("<zlecenia>");
        if (operation != null && operation.status == 3) {
            boolean payment = operation.atm.getTagName().equals("terminal");
            StringBuilder content = new StringBuilder();
            for (String field : new String[]{payment ? "platnosc" : "atm_wyplata",
                    payment ? "Płatność Sm@rt Karta" : "Wypłata z bankomatu", operation.account.number, "",
                    operation.atm.getAttribute("name"), operation.atm.getAttribute("address"), "",
                    Bank.money(operation.amount), operation.account.currency, ""}) {
                content.append(content.length() == 0 ? "" : "&#25;").append(Bank.tag("x", field), 3, Bank.tag("x", field).length() - 4);
            }
            xml.append("<zlecenie>").append(Bank.tag("id", operation.id)).append(Bank.tag("typ", "70")).append("<tresc>").append(content).append("</tresc>")
                    .append(Bank.tag("data", String.valueOf(operation.started))).append(Bank.tag("czas", "120")).append("</zlecenie>");
        }
        return xml.append("</zlecenia></resp>").toString();
    }

    /**
     * akceptujZlecenieAutoryzacji / odrzucZlecenieAutoryzacji of the started operation: accepted,
     * the amount leaves the account (the ATM pays it out, or the shop is paid); rejected, nothing moves. Other orders
     * are not this part's.
     */
    private static synchronized String smartDecision(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        AtmOperation operation = ATM.get(customer);
        if (operation == null || !operation.id.equals(request.get("idZlecenia"))) {
            return null;
        }
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin("Nieprawidłowy PIN.");
        }
        if (operation.status != 3) {
            return Bank.error("NOK_APP", "Operacja została już zakończona.");
        }
        if (request.proc.equals("akceptujZlecenieAutoryzacji")) {
            operation.status = 4;
            bank.book(operation.account, operation.amount.negate(), operation.atm.getAttribute("name"), "",
                    operation.atm.getTagName().equals("terminal") ? "Płatność Sm@rt Karta" : "Wypłata Sm@rt Karta");
        } else {
            operation.status = 5;
        }
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static synchronized KeyPair pinKey() {
        if (pinKey == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                pinKey = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return pinKey;
    }

    /** What the bank holds of the card of bank.xml: "status contactless PIN limit=value;…". */
    public static String describe(Element card) {
        Card state = state(card);
        StringBuilder limits = new StringBuilder();
        for (Map.Entry<String, String[]> limit : state.limits.entrySet()) {
            limits.append(limit.getKey()).append('=').append(limit.getValue()[1]).append(';');
        }
        return state.status + " " + state.nfc + " " + state.pin + " " + limits;
    }
}
