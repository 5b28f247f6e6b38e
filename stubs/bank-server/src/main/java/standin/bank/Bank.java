/*
 * Stand-in for the bank's server, which can't be had: its in-memory state (the bank, its customer,
 * registered devices, sessions, products and account history, loaded from bank.xml) and the
 * procedures of the start and of access that BankServer runs against it. Each procedure answers in
 * the <resp> XML that the app's XmlResponseParser reads.
 */
package standin.bank;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class Bank {

    /** Idle time after which a session ends, as the app's own idle logout. */
    static final long SESSION_IDLE_MS = 5 * 60 * 1000;
    /** Failed logins after which the device is unlinked, as the app counts wrong PINs. */
    static final int PIN_TRIES = 3;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** the bank's element of bank.xml, where a part reads the bank's own data */
    final Element xml;
    final String id;
    final String code;
    final String color;
    final String totpKey;
    final String appKey;
    private final Map<String, String> info = new LinkedHashMap<>();
    /** What the bank offers its customers, sent with the login under the app's names. */
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final List<Customer> customers = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextDevice = 10000001;
    private String serverKey = "";
    private String serverXmlKey = "";

    /**
     * The procedures of one part of the app (transfers, cards, BLIK …), each in a file of its own
     * beside this one: run answers a procedure of a logged-in session, or null when it is not its own.
     */
    interface Part {
        String run(Bank bank, Session session, Customer customer, Request request);
    }

    public static final BlikProcedures BLIK = new BlikProcedures();

    /** The parts whose procedures run after the session check, asked in this order. */
    private static final Part[] PARTS = {
            new AccessProcedures(),
            ServiceProcedures.PART,
            new ProductProcedures(),
            new PayeeProcedures(),
            BLIK,
            BlikRequestProcedures.PART,
            new CardProcedures(),
            new TaxTransferProcedures(),
            new ForeignTransferProcedures(),
            new TransferProcedures(),
            new NotificationProcedures(),
            new ContractorProcedures(),
    };

    static final class Customer {
        /** the customer's element of bank.xml, where a part reads its own starting data */
        Element xml;
        String id;
        String login;
        String firstName;
        String lastName;
        /** null once the code has registered a device */
        String activation;
        /** for a further operating profile of a customer: that customer's id, else empty */
        String profileOf;
        /** the bank's registration page handed out the activation code after the customer's login there */
        boolean pageActivation;
        final List<Account> accounts = new ArrayList<>();
        final List<Element> deposits = new ArrayList<>();
        final List<Element> credits = new ArrayList<>();
        final List<Element> cards = new ArrayList<>();
    }

    static final class Account {
        String id;
        String number;
        String name;
        String currency;
        BigDecimal balance;
        BigDecimal locked;
        /** the customer's main account (rachunek główny), which the app opens lists on */
        boolean main;
        /** the account offers the ATM quick loan (bank.xml quickLoan="yes"), until one is taken */
        boolean quickLoan;
        /** the account's VAT account of split payments, "" for none */
        String vatAccount;
        /** the account's limits (bank.xml limits: ib and mobile, per operation, day and month) */
        final Map<String, String> limits = new LinkedHashMap<>();
        /** newest first */
        final List<Operation> operations = new ArrayList<>();
    }

    static final class Operation {
        String id;
        LocalDate date;
        BigDecimal amount;
        String party;
        String partyAccount;
        String title;
    }

    static final class Device {
        String id;
        String token;
        String publicKey;
        String uuid;
        String model;
        /** the PIN hash of the registration (PBKDF2 of the PIN, salted, bound to the device) */
        String pass;
        /** the public key of the fingerprint login (wlaczBiometrie), null while it is off */
        String bioKey;
        Customer customer;
        int failedLogins;
    }

    static final class Session {
        String id;
        Device device;
        boolean loggedIn;
        long lastUse;
    }

    /** One <req>: the procedure name and the text of each child of <params>. */
    static final class Request {
        String proc = "";
        final Map<String, String> params = new HashMap<>();
        /** the request came signed with the device's key (or the fingerprint login's) */
        boolean signed;

        static Request parse(String xml) throws Exception {
            Request request = new Request();
            Element root = parseXml(xml);
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeName().equals("proc")) {
                    request.proc = node.getTextContent().trim();
                } else if (node.getNodeName().equals("params")) {
                    NodeList params = node.getChildNodes();
                    for (int j = 0; j < params.getLength(); j++) {
                        if (params.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            request.params.put(params.item(j).getNodeName(), params.item(j).getTextContent().trim());
                        }
                    }
                }
            }
            return request;
        }

        String get(String name) {
            return params.getOrDefault(name, "");
        }
    }

    private Bank(Element bank) {
        xml = bank;
        id = bank.getAttribute("id");
        code = bank.getAttribute("code");
        color = bank.getAttribute("color");
        totpKey = bank.getAttribute("totpKey");
        appKey = bank.getAttribute("appKey");
        for (String name : new String[]{"id", "code", "name", "secondaryName", "description", "street", "postalCode", "city", "phone", "email"}) {
            info.put(name, bank.getAttribute(name));
        }
        info.put("bankCode", code);
        for (Element features : children(bank, "settings")) {
            for (int i = 0; i < features.getAttributes().getLength(); i++) {
                Node attribute = features.getAttributes().item(i);
                settings.put(attribute.getNodeName(), attribute.getNodeValue());
            }
        }
    }

    static Bank load(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        Bank bank = new Bank(root);
        LocalDate today = LocalDate.now();
        for (Element c : children(root, "customer")) {
            Customer customer = new Customer();
            customer.xml = c;
            customer.id = c.getAttribute("id");
            customer.login = c.getAttribute("login");
            customer.firstName = c.getAttribute("firstName");
            customer.lastName = c.getAttribute("lastName");
            customer.activation = c.getAttribute("activation");
            customer.profileOf = c.getAttribute("profileOf");
            for (Element a : children(c, "account")) {
                Account account = new Account();
                account.id = a.getAttribute("id");
                account.number = a.getAttribute("number");
                account.name = a.getAttribute("name");
                account.currency = a.getAttribute("currency");
                account.balance = new BigDecimal(a.getAttribute("balance"));
                account.locked = new BigDecimal(a.getAttribute("locked"));
                account.main = "yes".equals(a.getAttribute("main"));
                account.quickLoan = "yes".equals(a.getAttribute("quickLoan"));
                account.vatAccount = a.getAttribute("vatAccount");
                for (Element limits : children(a, "limits")) {
                    for (String name : new String[]{"IbOperacja", "IbDzienny", "IbMiesieczny", "AmOperacja", "AmDzienny", "AmMiesieczny"}) {
                        account.limits.put("limit" + name, limits.getAttribute(name.substring(0, 1).toLowerCase(Locale.ROOT) + name.substring(1)));
                    }
                }
                customer.accounts.add(account);
            }
            customer.deposits.addAll(children(c, "deposit"));
            customer.credits.addAll(children(c, "credit"));
            customer.cards.addAll(children(c, "card"));
            int operationId = 1;
            for (Element o : children(c, "operation")) {
                Operation operation = new Operation();
                operation.id = String.valueOf(operationId++);
                operation.date = today.minusDays(Long.parseLong(o.getAttribute("days")));
                operation.amount = new BigDecimal(o.getAttribute("amount"));
                operation.party = o.getAttribute("party");
                operation.partyAccount = o.getAttribute("partyAccount");
                operation.title = o.getAttribute("title");
                Account account = bank.account(customer, o.getAttribute("account"));
                int at = 0;
                while (at < account.operations.size() && !account.operations.get(at).date.isBefore(operation.date)) {
                    at++;
                }
                account.operations.add(at, operation);
            }
            bank.customers.add(customer);
        }
        return bank;
    }

    /** The server's address (the bank's web address in its information) and its RSA public key. */
    void setServer(String url, String x509, String xml) {
        info.put("url", url);
        serverKey = x509;
        serverXmlKey = xml;
    }

    /** The bank's customers, for a part that looks one up by its own data. */
    synchronized List<Customer> customers() {
        return new ArrayList<>(customers);
    }

    synchronized List<Customer> pendingActivations() {
        List<Customer> pending = new ArrayList<>();
        for (Customer customer : customers) {
            if (customer.activation != null && !customer.activation.isEmpty()) {
                pending.add(customer);
            }
        }
        return pending;
    }

    /** The device named by the envelope: arg2 (device id), or arg1 where the login puts it. */
    synchronized Device device(String arg2, String arg1) {
        Device device = arg2 == null ? null : devices.get(arg2);
        return device != null ? device : arg1 == null ? null : devices.get(arg1);
    }

    /** rejestruj: links a new device to the customer whose activation code opened the request. */
    synchronized Device register(Customer customer, Request request) {
        // after the bank's page the customer has logged in there: the app sends no login then
        boolean login = request.get("loginIB").equalsIgnoreCase(customer.login)
                || (customer.pageActivation && request.get("loginIB").isEmpty());
        if (!request.proc.equals("rejestruj") || !login || request.get("pubP").isEmpty()) {
            return null;
        }
        Device device = new Device();
        device.id = String.valueOf(nextDevice++);
        device.token = randomHex(16);
        device.publicKey = request.get("pubP");
        device.uuid = request.get("uuid");
        device.model = request.get("model").replaceFirst("^A#", "");
        device.pass = request.get("pass");
        device.customer = customer;
        devices.put(device.id, device);
        // an activation code registers one device
        customer.activation = null;
        return device;
    }

    String registrationReply(Device device) {
        return "<resp><result>OK</result>" + tag("nazwa", info.get("name")) + tag("kluczSerwera", serverKey)
                + tag("kluczRsa", serverXmlKey) + tag("kodTotp", totpKey) + tag("bank", json(info)) + "</resp>";
    }

    /**
     * The value lists of the registration: "bankList", the banks of the web-page registration;
     * an IBAN gives the information of its bank (the foreign transfer form asks it).
     */
    String valueList(String name) {
        return "bankList".equals(name) ? "{\"bRegList\":[" + json(info) + "]}" : ForeignTransferProcedures.ibanInfo(this, name);
    }

    /** One bank's information by its code, or null for an unknown code. */
    String bankInfo(String bankCode) {
        return code.equals(bankCode) ? json(info) : null;
    }

    /** The customer with this internet-banking login, or null. */
    synchronized Customer customer(String login) {
        for (Customer customer : customers) {
            if (!customer.login.isEmpty() && customer.login.equalsIgnoreCase(login)) {
                return customer;
            }
        }
        return null;
    }

    /** Runs one procedure of a registered device; signed is null for a request without signature. */
    synchronized String run(Device device, int channel, Request request, Boolean signed) {
        request.signed = Boolean.TRUE.equals(signed);
        switch (request.proc) {
            case "otworzSesje":
                return openSession(device);
            case "zaloguj":
                return login(device, request, signed);
            case "wyloguj":
                sessions.remove(request.get("s"));
                return "<resp><result>OK</result></resp>";
            case "pobierzDaneStart":
                return startData(device, request);
            case "pobierzPoi":
                return AccessProcedures.branches(this);
            case "atmStatusOperacji":
                // the app asks for an ATM operation's standing without a session
                return CardProcedures.atmStatus(device.customer, request.get("qr"));
            case "rejestrujPushId":
                return NotificationProcedures.registerPushId(this, device, request);
            default:
                break;
        }
        Session session = sessions.get(request.get("s"));
        long now = System.currentTimeMillis();
        if (session == null || session.device != device || !session.loggedIn || now - session.lastUse > SESSION_IDLE_MS) {
            sessions.remove(request.get("s"));
            return error("ERR_SES", "Sesja wygasła. Zaloguj się ponownie.");
        }
        session.lastUse = now;
        if (Boolean.FALSE.equals(signed)) {
            return badPin();
        }
        Customer customer = device.customer;
        if (!request.get("idProfOp").isEmpty()) {
            customer = profile(device.customer, request.get("idProfOp"));
            if (customer == null) {
                return error("NOK_APP", "Nieznany profil.");
            }
        }
        switch (request.proc) {
            case "podbijSesje":
                // Sm@rt Karta's session change, confirmed with the PIN
                if (!pinOk(session, request)) {
                    return badPin();
                }
                return "<resp><result>OK</result>" + tag("s", session.id) + "</resp>";
            case "odlaczUrzadzenie": {
                // blokada: the customer's e-banking access is blocked too; the app confirms it with
                // the PIN below protocol version 12
                boolean block = Boolean.parseBoolean(request.get("blokada"));
                if (block && (amount(setting("wersja")).intValue() < 12 || !request.get("pass").isEmpty()) && !pinOk(session, request)) {
                    return badPin();
                }
                if (block) {
                    ServiceProcedures.PART.blockAccess(device.customer);
                }
                removeDevice(device);
                return "<resp><result>OK</result></resp>";
            }
            case "pobierzRachunkiInfo":
                return products(session, customer);
            case "pobierzHistorie":
                return history(session, customer, request);
            case "pobierzKarty":
                return cards(session, customer, request);
            default:
                for (Part part : PARTS) {
                    String reply = part.run(this, session, customer, request);
                    if (reply != null) {
                        return reply;
                    }
                }
                return error("NOK_APP", "Operacja jest niedostępna.");
        }
    }

    /**
     * Books one operation on the account: the signed amount changes the balance, and the entry
     * heads the account's history, dated today.
     */
    synchronized Operation book(Account account, BigDecimal amount, String party, String partyAccount, String title) {
        Operation operation = new Operation();
        int last = 0;
        for (Account a : allAccounts()) {
            for (Operation o : a.operations) {
                last = Math.max(last, Integer.parseInt(o.id));
            }
        }
        operation.id = String.valueOf(last + 1);
        operation.date = LocalDate.now();
        operation.amount = amount;
        operation.party = party;
        operation.partyAccount = partyAccount;
        operation.title = title;
        account.balance = account.balance.add(amount);
        account.operations.add(0, operation);
        return operation;
    }

    private List<Account> allAccounts() {
        List<Account> all = new ArrayList<>();
        for (Customer customer : customers) {
            all.addAll(customer.accounts);
        }
        return all;
    }

    /** What the bank offers (bank.xml settings), by the app's name. */
    String setting(String name) {
        return settings.getOrDefault(name, "");
    }

    private String openSession(Device device) {
        Session session = new Session();
        session.id = randomHex(16);
        session.device = device;
        session.lastUse = System.currentTimeMillis();
        sessions.put(session.id, session);
        return "<resp><result>OK</result>" + tag("s", session.id) + "</resp>";
    }

    /**
     * zaloguj: the request must come from an open session of the device and carry a signature
     * made with the device key; a login that sends a PIN hash (the key-store way) must send the
     * registration's. The third failure in a row unlinks the device.
     */
    private String login(Device device, Request request, Boolean signed) {
        Session session = sessions.get(request.get("s"));
        if (session == null || session.device != device) {
            return error("ERR_SES", "Sesja wygasła. Zaloguj się ponownie.");
        }
        boolean pinWrong = !request.get("pass").isEmpty() && !request.get("pass").equals(device.pass);
        if (!Boolean.TRUE.equals(signed) || pinWrong) {
            device.failedLogins++;
            if (device.failedLogins >= PIN_TRIES) {
                removeDevice(device);
                return error("ERR_DEL", "Trzykrotnie podano nieprawidłowy PIN. Urządzenie zostało odłączone.");
            }
            return badPin();
        }
        device.failedLogins = 0;
        session.loggedIn = true;
        // a logged-in session's id: 39 characters, then the login time, which the app reads from index 39
        sessions.remove(session.id);
        session.id = randomHex(19) + "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        sessions.put(session.id, session);
        session.lastUse = System.currentTimeMillis();
        Customer customer = device.customer;
        return "<resp><result>OK</result>" + tag("s", session.id)
                + "<klient>" + tag("id", customer.id) + tag("imie", customer.firstName)
                + tag("nazwisko", customer.lastName) + tag("login", customer.login) + "</klient>"
                + "<profile>" + profiles(customer) + "</profile>"
                + "<ustawienia>" + tags(settings) + "</ustawienia></resp>";
    }

    /** The customer's operating profiles: its own first, then those of its profileOf entries. */
    private String profiles(Customer customer) {
        StringBuilder xml = new StringBuilder();
        for (Customer c : customers) {
            if (c == customer || customer.id.equals(c.profileOf)) {
                xml.append("<profil>").append(tag("id", c.id)).append(tag("nazwa", c.firstName + " " + c.lastName))
                        .append(tag("firma", c.profileOf.isEmpty() ? "no" : "yes"))
                        .append(BLIK.profile(this, c)).append(NotificationProcedures.profile(this, c)).append("</profil>");
            }
        }
        return xml.toString();
    }

    /** The customer itself or one of its operating profiles, by id; null for another's. */
    Customer profile(Customer customer, String id) {
        for (Customer c : customers) {
            if (c.id.equals(id) && (c == customer || customer.id.equals(c.profileOf))) {
                return c;
            }
        }
        return null;
    }

    /**
     * pobierzDaneStart, before login: the balance and last operations of the account the user chose
     * for the login screen; with no account chosen only the device's standing.
     */
    private String startData(Device device, Request request) {
        if (request.get("nrRach").isEmpty()) {
            return "<resp><result>OK</result></resp>";
        }
        Account account = account(device.customer, request.get("nrRach"));
        if (account == null) {
            return error("NOK_APP", "Nieznany rachunek.");
        }
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(account(account)).append("<operacje>");
        BigDecimal after = account.balance;
        for (int i = 0; i < Math.min(3, account.operations.size()); i++) {
            xml.append(operation(device.customer, account, account.operations.get(i), after));
            after = after.subtract(account.operations.get(i).amount);
        }
        return xml.append("</operacje></resp>").toString();
    }

    /**
     * pobierzRachunkiInfo: accounts (typ RA) with balances and what they allow, deposits (LO) with
     * their renewal, rate type and period, credits (KR) and cards.
     */
    private String products(Session session, Customer customer) {
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(tag("s", session.id)).append("<rachunki>");
        for (Account account : customer.accounts) {
            xml.append(account(account));
        }
        xml.append("</rachunki><lokaty>");
        LocalDate today = LocalDate.now();
        for (Element d : customer.deposits) {
            xml.append("<lokata>").append(tag("id", d.getAttribute("id"))).append(tag("typ", "LO")).append(tag("nrRach", d.getAttribute("number")))
                    .append(tag("nazwa", d.getAttribute("name"))).append(tag("waluta", d.getAttribute("currency")))
                    .append(tag("kwota", d.getAttribute("amount"))).append(tag("oprocentowanie", d.getAttribute("rate")))
                    .append(tag("dataZalozenia", today.minusDays(Long.parseLong(d.getAttribute("opened"))).toString()))
                    .append(tag("dataZakonczenia", today.plusDays(Long.parseLong(d.getAttribute("ends"))).toString()))
                    .append(tag("nrRachPowiazanego", account(customer, d.getAttribute("account")).number))
                    .append(tag("zamykalna", String.valueOf("yes".equals(d.getAttribute("closable")))))
                    .append(tag("odnawialna", String.valueOf("yes".equals(d.getAttribute("renewal")))))
                    .append(tag("rodzajOprocentowania", d.getAttribute("rateType"))).append(tag("okres", d.getAttribute("months") + " mies."))
                    .append("</lokata>");
        }
        xml.append("</lokaty><kredyty>");
        for (Element c : customer.credits) {
            xml.append("<kredyt>").append(tag("id", c.getAttribute("id"))).append(tag("typ", "KR")).append(tag("nrRach", c.getAttribute("number")))
                    .append(tag("nazwa", c.getAttribute("name"))).append(tag("waluta", c.getAttribute("currency")))
                    .append(tag("kwota", c.getAttribute("amount"))).append(tag("doSplaty", c.getAttribute("left")))
                    .append(tag("oprocentowanie", c.getAttribute("rate"))).append(tag("rata", c.getAttribute("installment")))
                    .append(tag("dataRaty", today.plusDays(Long.parseLong(c.getAttribute("next"))).toString())).append("</kredyt>");
        }
        xml.append("</kredyty>");
        return xml.append(cardList(customer, "", "")).append("</resp>").toString();
    }

    /** pobierzKarty: all cards (kartaId none or -1), or the one of kartaId, or those of the account zaklKartNrRach. */
    private String cards(Session session, Customer customer, Request request) {
        return "<resp><result>OK</result>" + tag("s", session.id)
                + cardList(customer, request.get("kartaId").replace("-1", ""), request.get("zaklKartNrRach")) + "</resp>";
    }

    private String cardList(Customer customer, String cardId, String accountNumber) {
        StringBuilder xml = new StringBuilder("<karty>");
        for (Element c : customer.cards) {
            String number = account(customer, c.getAttribute("account")).number;
            if ((!cardId.isEmpty() && !cardId.equals(c.getAttribute("id"))) || (!accountNumber.isEmpty() && !accountNumber.equals(number))) {
                continue;
            }
            xml.append(CardProcedures.card(this, customer, c));
        }
        return xml.append("</karty>").toString();
    }

    /**
     * pobierzHistorie: the operations of nrRach within dataOd..dataDo (yyyy-MM-dd), kwotaOd..kwotaDo
     * (absolute amount; 0 or none is no upper limit), strona W debits / M credits / A all, tekst in
     * title, party or party account; then ile operations from pozycjaOd. wszystkie is the count
     * before paging.
     */
    private String history(Session session, Customer customer, Request request) {
        Account account = account(customer, request.get("nrRach"));
        if (account == null) {
            return error("NOK_APP", "Nieznany rachunek.");
        }
        LocalDate from = request.get("dataOd").isEmpty() ? LocalDate.MIN : LocalDate.parse(request.get("dataOd"));
        LocalDate to = request.get("dataDo").isEmpty() ? LocalDate.MAX : LocalDate.parse(request.get("dataDo"));
        // a range from more than 90 days back, over five minutes after the login (its time stands
        // in the session id from index 39), is confirmed with the PIN
        LocalDateTime login = LocalDateTime.parse(session.id.substring(39));
        if (from.isBefore(LocalDate.now().minusDays(90)) && login.isBefore(LocalDateTime.now().minusMinutes(5)) && !pinOk(session, request)) {
            return badPin();
        }
        BigDecimal min = amount(request.get("kwotaOd"));
        BigDecimal max = amount(request.get("kwotaDo"));
        String side = request.get("strona");
        String text = request.get("tekst").toLowerCase(Locale.ROOT);
        int offset = request.get("pozycjaOd").isEmpty() ? 0 : Integer.parseInt(request.get("pozycjaOd"));
        int count = request.get("ile").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(request.get("ile"));
        if (count <= 0) {
            count = Integer.MAX_VALUE;
        }

        StringBuilder list = new StringBuilder();
        int matched = 0;
        BigDecimal after = account.balance;
        for (Operation operation : account.operations) {
            BigDecimal size = operation.amount.abs();
            boolean match = !operation.date.isBefore(from) && !operation.date.isAfter(to)
                    && size.compareTo(min) >= 0 && (max.signum() <= 0 || size.compareTo(max) <= 0)
                    && (!side.equals("W") || operation.amount.signum() < 0)
                    && (!side.equals("M") || operation.amount.signum() > 0)
                    && (text.isEmpty() || (operation.title + " " + operation.party + " " + operation.partyAccount)
                    .toLowerCase(Locale.ROOT).contains(text));
            if (match) {
                if (matched >= offset && matched - offset < count) {
                    list.append(operation(customer, account, operation, after));
                }
                matched++;
            }
            after = after.subtract(operation.amount);
        }
        return "<resp><result>OK</result>" + tag("s", session.id) + tag("nrRach", account.number)
                + "<operacje>" + list + "</operacje>" + tag("wszystkie", String.valueOf(matched)) + "</resp>";
    }

    String account(Account account) {
        return "<rachunek>" + tag("id", account.id) + tag("typ", "RA") + tag("nrRach", account.number) + tag("nazwa", account.name)
                + tag("waluta", account.currency) + tag("saldo", money(account.balance))
                + tag("saldoDostepne", money(account.balance.subtract(account.locked)))
                + tag("blokady", money(account.locked)) + tag("osobisty", "true") + tag("blik", String.valueOf(account.currency.equals("PLN")))
                + tag("smartKarta", setting("smartKarta").equals("yes") ? "1" : "0") + tag("limitSmartKarta", setting("limitSmart"))
                + tag("doladowania", "yes") + tag("przelewy", "yes") + tag("koszyk", "yes") + tag("zapisDefinicji", "yes")
                + tag("glowny", account.main ? "yes" : "no") + tag("szybkaPozyczka", String.valueOf(account.quickLoan)) + tag("wlasny", "yes")
                + tag("mozeBycGlowny", String.valueOf(account.currency.equals("PLN"))) + tag("zasilenie", "yes")
                + tag("lokaty", "yes") + tag("zamawianieKart", "yes")
                + tag("przelewyZagr", "yes")
                + tag("rachunekVat", account.vatAccount) + tags(account.limits) + "</rachunek>";
    }

    /**
     * One history entry under the names of the app's History: dates in epoch milliseconds, the
     * amount without sign and wn true for a debit, sender and receiver by the direction.
     */
    static String operation(Customer customer, Account account, Operation operation, BigDecimal balanceAfter) {
        boolean debit = operation.amount.signum() < 0;
        String own = customer.firstName + " " + customer.lastName;
        long date = operation.date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return "<operacja>" + tag("pozycja", operation.id) + tag("nrDok", operation.id)
                + tag("dataKs", String.valueOf(date)) + tag("dataNa", String.valueOf(date))
                + tag("kwota", money(operation.amount.abs())) + tag("waluta", account.currency)
                + tag("wn", String.valueOf(debit)) + tag("tytul1", operation.title)
                + tag("nadawca1", debit ? own : operation.party) + tag("odbiorca1", debit ? operation.party : own)
                + tag("rachunekNadawcy", debit ? account.number : operation.partyAccount)
                + tag("rachunekOdbiorcy", debit ? operation.partyAccount : account.number)
                + tag("rachunek", account.number) + tag("saldoPoOper", money(balanceAfter))
                + tag("typ", operation.partyAccount.isEmpty() ? "" : "D")
                + tag("czyPonow", String.valueOf(!operation.partyAccount.isEmpty())) + "</operacja>";
    }

    /** The account of the customer with this id or number, or null. */
    Account account(Customer customer, String idOrNumber) {
        for (Account account : customer.accounts) {
            if (account.id.equals(idOrNumber) || account.number.equals(idOrNumber.replaceAll("\\s", ""))) {
                return account;
            }
        }
        return null;
    }

    void removeDevice(Device device) {
        devices.remove(device.id);
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().device == device) {
                it.remove();
            }
        }
    }

    /**
     * The PIN check of a procedure that the app confirms with the PIN: the PIN's hash where the
     * request carries one (with the login mode whose signing key opens without the PIN only the
     * hash tells a wrong PIN), else the signature with the key that the PIN opens; neither is refused.
     */
    static boolean pinOk(Session session, Request request) {
        return request.get("pass").isEmpty() ? request.signed : request.get("pass").equals(session.device.pass);
    }

    /** No message for the user: the app shows its own for a wrong PIN. */
    static String badPin() {
        return "<resp><result>Bad Pin Error</result><err>" + tag("errCode", "ERR_PIN") + tag("errDesc", "Bad Pin")
                + "</err></resp>";
    }

    /** The same with the message for the user, for a screen that shows the bank's message. */
    static String badPin(String message) {
        return "<resp><result>Bad Pin Error</result><err>" + tag("errCode", "ERR_PIN") + tag("errDesc", "Bad Pin")
                + tag("errUserDesc", message) + "</err></resp>";
    }

    static String error(String code, String message) {
        return "<resp><result>NOK</result><err>" + tag("errCode", code) + tag("errDesc", code)
                + tag("errUserDesc", message) + "</err></resp>";
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + escape(value == null ? "" : value) + "</" + name + ">";
    }

    static String tags(Map<String, String> values) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            xml.append(tag(entry.getKey(), entry.getValue()));
        }
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static BigDecimal amount(String text) {
        try {
            return new BigDecimal(text.replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String json(Map<String, String> values) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('"').append(entry.getKey()).append("\":\"")
                    .append(entry.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }

    private static Element parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        return document.getDocumentElement();
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }
}
