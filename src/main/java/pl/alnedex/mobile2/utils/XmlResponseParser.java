package pl.alnedex.mobile2.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.CardLimit;
import pl.alnedex.mobile2.model.Contact;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.HistoryItem;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.OperationResult;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.model.junior.Child;
import pl.alnedex.mobile2.model.junior.Device;

/**
 * Turns "resp" XML replies into JSON or delimited strings. A parse also stores any "s" value as
 * the session id and, when the document parses, saves the last response in the session held by
 * App.component.
 * The replies of the start and of access (login, registration, start data, products, history,
 * cards) fill the models they belong to; parse reads any reply into an OperationResult.
 */
public class XmlResponseParser {

    private final AppUtils helper = new AppUtils();

    /**
     * Returns every "resp" element at any depth, or null when the text cannot be parsed. An empty
     * string also ends up as null, because substring throws.
     */
    private NodeList parseDocument(String xml) {
        try {
            // Escaped markup is unescaped before parsing so it reads as elements. Only &lt; and
            // &gt; are handled.
            xml = xml.replace("&lt;", "<").replace("&gt;", ">");

            // At most one double quote is stripped from each end, so a payload wrapped in quotes
            // still parses.
            if (xml.substring(0, 1).equalsIgnoreCase("\""))
                xml = xml.substring(1);
            if (xml.substring(xml.length() - 1).equalsIgnoreCase("\""))
                xml = xml.substring(0, xml.length() - 1);

            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations where the parser supports it
            try {
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder b = f.newDocumentBuilder();
            Document document = b.parse(new InputSource(new StringReader(xml)));

            return document.getElementsByTagName("resp");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the children under "dzieci" as a Gson JSON array, "[]" when there are none, or
     * "error". Tag names match case-insensitively, and unknown tags are skipped.
     */
    public String parseAccounts(String xml) {
        OperationResult address = new OperationResult();
        Child child = new Child();
        ArrayList<Child> children = new ArrayList<Child>();
        ArrayList<CardLimit> cardLimits = new ArrayList<CardLimit>();

        try {
            NodeList resp = parseDocument(xml);
            if (resp != null) {
                for (int i = 0; i < resp.getLength(); i++) {
                    Node rootTag = resp.item(i);
                    NodeList nl = rootTag.getChildNodes();

                    for (int a = 0; a < nl.getLength(); a++) {
                        Node node = nl.item(a);

                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            String name = node.getNodeName();
                            // getTextContent joins all descendant text, so for container tags such
                            // as "dzieci" this value goes unused.
                            String value = node.getTextContent();

                            if ("result".equalsIgnoreCase(name)) {
                                address.setResult(value);
                            } else if ("s".equalsIgnoreCase(name)) {
                                // The session id is stored at once, so it changes even if later
                                // parsing fails.
                                App.component.session().getCurrentOrder().setSessionId(value);
                            } else if ("dzieci".equalsIgnoreCase(name)) {

                                NodeList nl_dziecko = node.getChildNodes();
                                for (int p = 0; p < nl_dziecko.getLength(); p++) {
                                    Node node_dziecko = nl_dziecko.item(p);

                                    if (node_dziecko.getNodeType() == Node.ELEMENT_NODE) {
                                        // Each element child of "dzieci" becomes one Child,
                                        // whatever its tag name.
                                        child = new Child();

                                        NodeList nl_rest = node_dziecko.getChildNodes();
                                        for (int r = 0; r < nl_rest.getLength(); r++) {
                                            Node node_rest = nl_rest.item(r);

                                            if (node_rest.getNodeType() == Node.ELEMENT_NODE) {
                                                String name_rest = node_rest.getNodeName();
                                                String value_rest = node_rest.getTextContent();

                                                if ("pesel".equalsIgnoreCase(name_rest))
                                                    child.setPesel(value_rest);
                                                else if ("nazwisko".equalsIgnoreCase(name_rest))
                                                    child.setLastName(value_rest);
                                                else if ("imie1".equalsIgnoreCase(name_rest))
                                                    child.setFirstName(value_rest);
                                                else if ("imie2".equalsIgnoreCase(name_rest))
                                                    child.setSecondName(value_rest);
                                                else if ("id".equalsIgnoreCase(name_rest))
                                                    child.setId(value_rest);
                                                else if ("tel".equalsIgnoreCase(name_rest))
                                                    child.setPhone(value_rest);
                                                else if ("email".equalsIgnoreCase(name_rest))
                                                    child.setEmail(value_rest);
                                                else if ("opId".equalsIgnoreCase(name_rest))
                                                    child.setOperatorId(value_rest);
                                                else if ("nrRach".equalsIgnoreCase(name_rest))
                                                    child.setAccountNumber(value_rest);
                                                else if ("nrb".equalsIgnoreCase(name_rest)) {
                                                    // A number the formatter can't group becomes "".
                                                    child.setNrb(helper.formatAccountNumber(value_rest));
                                                } else if ("saldoDostepne".equalsIgnoreCase(name_rest))
                                                    child.setAvailableBalance(value_rest);
                                                else if ("saldo".equalsIgnoreCase(name_rest))
                                                    child.setBalance(value_rest);
                                                else if ("blik".equalsIgnoreCase(name_rest)) {
                                                    // A blank value means BLIK is not available. Any
                                                    // other value marks it available. Only "yes" or
                                                    // "true" (trimmed, any case) enable it, so "no"
                                                    // gives available but disabled.
                                                    if (!value_rest.trim().equalsIgnoreCase("")) {
                                                        child.setBlikAvailable(true);

                                                        if (value_rest.trim().equalsIgnoreCase("yes") || value_rest.trim().equalsIgnoreCase("true")) {
                                                            child.setBlikEnabled(true);
                                                        } else child.setBlikEnabled(false);
                                                    } else child.setBlikAvailable(false);
                                                } else if ("limity".equalsIgnoreCase(name_rest)) {
                                                    // A fresh list is made per "limity" element, so a
                                                    // second one replaces the first rather than
                                                    // extending it.
                                                    cardLimits = new ArrayList<CardLimit>();

                                                    NodeList nl_cardLimits = node_rest.getChildNodes();
                                                    for (int g = 0; g < nl_cardLimits.getLength(); g++) {
                                                        Node node_cardLimits = nl_cardLimits.item(g);

                                                        if (node_cardLimits.getNodeType() == Node.ELEMENT_NODE) {
                                                            // Each element child of "limity" becomes one
                                                            // CardLimit.
                                                            CardLimit cardLimit = new CardLimit();

                                                            NodeList nl_rest2 = node_cardLimits.getChildNodes();
                                                            for (int r2 = 0; r2 < nl_rest2.getLength(); r2++) {
                                                                Node node_rest2 = nl_rest2.item(r2);

                                                                if (node_rest2.getNodeType() == Node.ELEMENT_NODE) {
                                                                    String name_rest2 = node_rest2.getNodeName();
                                                                    String value_rest2 = node_rest2.getTextContent();

                                                                    if ("typ".equalsIgnoreCase(name_rest2))
                                                                        cardLimit.setType(value_rest2);
                                                                    else if ("opis".equalsIgnoreCase(name_rest2))
                                                                        cardLimit.setDescription(value_rest2);
                                                                    else if ("wartosc".equalsIgnoreCase(name_rest2)) {
                                                                        // An amount that formatWholeAmount rejects is kept
                                                                        // as its raw text.
                                                                        try {
                                                                            cardLimit.setValue(helper.formatWholeAmount(value_rest2));
                                                                        } catch (Exception e) {
                                                                            cardLimit.setValue(value_rest2);
                                                                        }
                                                                    } else if ("wartoscMax".equalsIgnoreCase(name_rest2)) {
                                                                        try {
                                                                            cardLimit.setMaxValue(helper.formatWholeAmount(value_rest2));
                                                                        } catch (Exception e) {
                                                                            cardLimit.setMaxValue(value_rest2);
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                            cardLimits.add(cardLimit);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        child.setLimits(cardLimits);

                                        children.add(child);
                                    }
                                }
                            } else if ("err".equalsIgnoreCase(name)) {
                                // Error fields go onto the same OperationResult as the result. A later
                                // "err" element overwrites earlier values field by field.
                                NodeList nl_err = node.getChildNodes();

                                for (int r = 0; r < nl_err.getLength(); r++) {
                                    Node node_rest = nl_err.item(r);

                                    if (node_rest.getNodeType() == Node.ELEMENT_NODE) {
                                        String name_rest = node_rest.getNodeName();
                                        String value_rest = node_rest.getTextContent();

                                        if ("errCode".equalsIgnoreCase(name_rest))
                                            address.setErrorCode(value_rest);
                                        else if ("errDesc".equalsIgnoreCase(name_rest))
                                            address.setErrorDesc(value_rest);
                                        else if ("errUserDesc".equalsIgnoreCase(name_rest))
                                            address.setMessage(value_rest);
                                    }
                                }
                            }
                        }
                    }
                }

                // The response is saved on success too, so the session holds this reply's result
                // along with any error fields.
                App.component.session().getCurrentOrder().setLastResponse(address);

                Gson gson = new Gson();
                return gson.toJson(children);
            } else {
                // When parseDocument gives null, the last response in the session is left
                // unchanged.
                return "error";
            }
        } catch (Exception e) {
            // The partly filled OperationResult is still saved, so error details read before the failure
            // are kept.
            App.component.session().getCurrentOrder().setLastResponse(address);
            return "error";
        }
    }

    /**
     * Returns "code#date" from the device entries under "urzadzenia". With several entries the
     * last values win. A missing tag leaves its side empty, so a reply with no devices gives "#".
     */
    public String parseDeviceCode(String xml) {
        OperationResult address = new OperationResult();

        try {
            NodeList resp = parseDocument(xml);
            if (resp != null) {
                String code = "";
                String date = ""; // expire date

                for (int i = 0; i < resp.getLength(); i++) {
                    Node rootTag = resp.item(i);
                    NodeList nl = rootTag.getChildNodes();

                    for (int a = 0; a < nl.getLength(); a++) {
                        Node node = nl.item(a);

                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            String name = node.getNodeName();
                            String value = node.getTextContent();

                            if ("result".equalsIgnoreCase(name)) {
                                address.setResult(value);
                            } else if ("s".equalsIgnoreCase(name)) {
                                App.component.session().getCurrentOrder().setSessionId(value);
                            } else if ("urzadzenia".equalsIgnoreCase(name)) {

                                NodeList nl_dziecko = node.getChildNodes();
                                for (int p = 0; p < nl_dziecko.getLength(); p++) {
                                    Node node_dziecko = nl_dziecko.item(p);

                                    if (node_dziecko.getNodeType() == Node.ELEMENT_NODE) {
                                        NodeList nl_rest = node_dziecko.getChildNodes();
                                        for (int r = 0; r < nl_rest.getLength(); r++) {
                                            Node node_rest = nl_rest.item(r);

                                            if (node_rest.getNodeType() == Node.ELEMENT_NODE) {
                                                String name_rest = node_rest.getNodeName();
                                                String value_rest = node_rest.getTextContent();

                                                // Only "kod" and "dataWaznosci" are read here, and
                                                // other device tags are ignored.
                                                if ("kod".equalsIgnoreCase(name_rest))
                                                    code = value_rest;
                                                else if ("dataWaznosci".equalsIgnoreCase(name_rest))
                                                    date = value_rest;
                                            }
                                        }
                                    }
                                }
                            } else if ("err".equalsIgnoreCase(name)) {
                                NodeList nl_err = node.getChildNodes();

                                for (int r = 0; r < nl_err.getLength(); r++) {
                                    Node node_rest = nl_err.item(r);

                                    if (node_rest.getNodeType() == Node.ELEMENT_NODE) {
                                        String name_rest = node_rest.getNodeName();
                                        String value_rest = node_rest.getTextContent();

                                        if ("errCode".equalsIgnoreCase(name_rest))
                                            address.setErrorCode(value_rest);
                                        else if ("errDesc".equalsIgnoreCase(name_rest))
                                            address.setErrorDesc(value_rest);
                                        else if ("errUserDesc".equalsIgnoreCase(name_rest))
                                            address.setMessage(value_rest);
                                    }
                                }
                            }
                        }
                    }
                }

                App.component.session().getCurrentOrder().setLastResponse(address);

                return code + "#" + date;
            } else {
                return "error";
            }
        } catch (Exception e) {
            App.component.session().getCurrentOrder().setLastResponse(address);
            return "error";
        }
    }

    /**
     * Returns the devices under "urzadzenia" as a Gson JSON array, "[]" when there are none, or
     * "error". Session and error handling match parseAccounts.
     */
    public String parseDevices(String xml) {
        OperationResult address = new OperationResult();
        Device device = new Device();
        ArrayList<Device> devices = new ArrayList<Device>();

        try {
            NodeList resp = parseDocument(xml);
            if (resp != null) {
                for (int i = 0; i < resp.getLength(); i++) {
                    Node rootTag = resp.item(i);
                    NodeList nl = rootTag.getChildNodes();

                    for (int a = 0; a < nl.getLength(); a++) {
                        Node node = nl.item(a);

                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            String name = node.getNodeName();
                            String value = node.getTextContent();

                            if ("result".equalsIgnoreCase(name)) {
                                address.setResult(value);
                            } else if ("s".equalsIgnoreCase(name)) {
                                App.component.session().getCurrentOrder().setSessionId(value);
                            } else if ("urzadzenia".equalsIgnoreCase(name)) {

                                NodeList nl_dziecko = node.getChildNodes();
                                for (int p = 0; p < nl_dziecko.getLength(); p++) {
                                    Node node_dziecko = nl_dziecko.item(p);

                                    if (node_dziecko.getNodeType() == Node.ELEMENT_NODE) {
                                        // A new Device is made per element child, so fields never
                                        // carry over between entries.
                                        device = new Device();

                                        NodeList nl_rest = node_dziecko.getChildNodes();
                                        for (int r = 0; r < nl_rest.getLength(); r++) {
                                            Node node_rest = nl_rest.item(r);

                                            if (node_rest.getNodeType() == Node.ELEMENT_NODE) {
                                                String name_rest = node_rest.getNodeName();
                                                String value_rest = node_rest.getTextContent();

                                                if ("id".equalsIgnoreCase(name_rest))
                                                    device.setId(value_rest);
                                                else if ("nazwa".equalsIgnoreCase(name_rest))
                                                    device.setName(value_rest);
                                                else if ("kod".equalsIgnoreCase(name_rest))
                                                    device.setCode(value_rest);
                                                else if ("dataWaznosci".equalsIgnoreCase(name_rest))
                                                    device.setExpiryDate(value_rest);
                                            }
                                        }

                                        devices.add(device);
                                    }
                                }
                            } else if ("err".equalsIgnoreCase(name)) {
                                NodeList nl_err = node.getChildNodes();

                                for (int r = 0; r < nl_err.getLength(); r++) {
                                    Node node_rest = nl_err.item(r);

                                    if (node_rest.getNodeType() == Node.ELEMENT_NODE) {
                                        String name_rest = node_rest.getNodeName();
                                        String value_rest = node_rest.getTextContent();

                                        if ("errCode".equalsIgnoreCase(name_rest))
                                            address.setErrorCode(value_rest);
                                        else if ("errDesc".equalsIgnoreCase(name_rest))
                                            address.setErrorDesc(value_rest);
                                        else if ("errUserDesc".equalsIgnoreCase(name_rest))
                                            address.setMessage(value_rest);
                                    }
                                }
                            }
                        }
                    }
                }

                App.component.session().getCurrentOrder().setLastResponse(address);

                Gson gson = new Gson();
                return gson.toJson(devices);
            } else {
                return "error";
            }
        } catch (Exception e) {
            App.component.session().getCurrentOrder().setLastResponse(address);
            return "error";
        }
    }

    /**
     * Pulls the errCode, result and errUserDesc elements out of an XML reply, whatever their depth,
     * into one OperationResult (the reading g.XmlResponseParser does).
     */
    public final OperationResult parse(String response) {
        return new pl.alnedex.mobile2.g.XmlResponseParser().parse(response);
    }

    /**
     * Reads the status of any reply: result, the err fields and a new session id "s". The status
     * is saved as the session's last response. Returns the result ("OK", "NOK", "Bad Pin Error"
     * …), or "error" when the text is no "resp" document.
     */
    public String parseResult(String xml) {
        OperationResult address = new OperationResult();
        return readResponse(xml, address) == null ? "error" : address.getResult();
    }

    /**
     * Login reply: the status, the customer ("klient": imie, nazwisko), under "profile" the
     * customer's operating profiles ("profil": id, nazwa), which become the session's customers,
     * the first one selected and current, and under "ustawienia" what the bank offers this
     * customer: its protocol version ("wersja"), the Smart transfer limit and the features that
     * are on ("yes" or "true").
     */
    public String parseLogin(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Customer> customers = new ArrayList<>();
        for (Element profile : items(resp, "profile", "profil")) {
            Customer customer = new Customer();
            // The profile id is what every later request sends as idProfOp.
            customer.setToken(text(profile, "id"));
            customer.setNumber(text(profile, "nazwa"));
            customer.setEnabled(true);
            customer.setBlocked(customers.isEmpty());
            customers.add(customer);
        }
        if (!customers.isEmpty()) {
            App.component.session().getSession().getCustomers().clear();
            App.component.session().getSession().getCustomers().addAll(customers);
        }
        for (Element client : items(resp, null, "klient")) {
            App.component.session().getSession().getClient().setName(text(client, "imie"));
            App.component.session().getSession().getClient().setSurname(text(client, "nazwisko"));
        }
        for (Element settings : items(resp, null, "ustawienia")) {
            App app = App.component.app();
            app.setApiVersion(number(text(settings, "wersja")));
            app.setSmartTransferLimit(number(text(settings, "limitSmart")));
            app.setForeignTransferEnabledForPersonal(flag(settings, "przelewZagrOsob"));
            app.setForeignTransferEnabledForBusiness(flag(settings, "przelewZagrFirm"));
            app.setPhoneTransferEnabled(flag(settings, "przelewNaTelefon"));
            app.setOwnAccountPaymentEnabled(flag(settings, "wyplataWlasne"));
            app.setOtherAccountPaymentEnabled(flag(settings, "wyplataInne"));
            app.setMailEnabled(flag(settings, "wiadomosci"));
            app.setComplaintEnabled(flag(settings, "reklamacje"));
            app.setMailConfirmationEnabled(flag(settings, "potwierdzeniaEmail"));
        }
        return address.getResult();
    }

    /**
     * Registration reply: the bank's name ("nazwa") and what the device needs to reach the bank
     * afterwards: the server's public key for the requests ("kluczSerwera", X.509 in Base64), the
     * same key for the device secret ("kluczRsa", Base64 of its XML form) and the Base32 key of
     * the request path ("kodTotp"). They go onto the new bank entry's device data.
     */
    public String parseRegistration(String xml, Order order) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        if ("OK".equalsIgnoreCase(address.getResult())) {
            order.getCredentials().setLabel(text(resp, "nazwa"));
            order.getCredentials().setServerKey(text(resp, "kluczSerwera"));
            order.getCredentials().setPublicKey(text(resp, "kluczRsa"));
            order.getCredentials().setServiceUrl(text(resp, "kodTotp"));
        }
        return address.getResult();
    }

    /**
     * Start data, read before login: the chosen account ("rachunek") as the text of the login
     * screen's top panel, its name with the available funds.
     */
    public String parseStartData(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        for (Element account : items(resp, null, "rachunek")) {
            App.component.session().getSession().setTopSheetText(text(account, "nazwa") + ": "
                    + helper.formatAmount(text(account, "saldoDostepne")) + " " + text(account, "waluta"));
        }
        return address.getResult();
    }

    /**
     * The customer's products: accounts ("rachunki"), deposits ("lokaty") and credits ("kredyty"),
     * each one record with its type (RA, LO, KR), become the customer's account list; cards
     * ("karty") tell whether the customer has any.
     */
    public String parseAccountsInfo(String xml, Customer customer) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<MedicalRecord> records = new ArrayList<>();
        for (Element account : items(resp, "rachunki", "rachunek")) {
            MedicalRecord record = product(account);
            record.setBalance(text(account, "saldo"));
            record.setAvailableAmount(text(account, "saldoDostepne"));
            record.setActiveValue(true);
            // an account's history can be fetched (pobierzHistorie)
            record.setHistoryEnabled(true);
            // the ATM quick loan is offered on the account (atmKwotyPozyczki)
            record.setLoanEligible(Boolean.parseBoolean(text(account, "szybkaPozyczka")));
            record.setQuickLoanEnabled(record.isLoanEligible());
            // the account's limits of internet banking and of the mobile app, amounts or a word
            record.setIbOperationLimit(text(account, "limitIbOperacja"));
            record.setIbDailyLimit(text(account, "limitIbDzienny"));
            record.setIbMonthlyLimit(text(account, "limitIbMiesieczny"));
            record.setAmOperationLimit(text(account, "limitAmOperacja"));
            record.setAmDailyLimit(text(account, "limitAmDzienny"));
            record.setAmMonthlyLimit(text(account, "limitAmMiesieczny"));
            records.add(record);
        }
        for (Element deposit : items(resp, "lokaty", "lokata")) {
            MedicalRecord record = product(deposit);
            record.setBalance(text(deposit, "kwota"));
            // the maturity date: the deposit lists and details show it as the end of the interest
            record.setCreatedAt(date(text(deposit, "dataZakonczenia")));
            record.setInterestRate(text(deposit, "oprocentowanie"));
            record.setClosable(Boolean.parseBoolean(text(deposit, "zamykalna")));
            record.setDeadline(text(deposit, "dataZakonczenia"));
            records.add(record);
        }
        for (Element credit : items(resp, "kredyty", "kredyt")) {
            MedicalRecord record = product(credit);
            record.setBalance(text(credit, "doSplaty"));
            record.setDue(text(credit, "dataRaty"));
            record.setTitle(text(credit, "nazwa"));
            record.setAmount(text(credit, "kwota"));
            record.setInterestRate(text(credit, "oprocentowanie"));
            records.add(record);
        }
        if ("OK".equalsIgnoreCase(address.getResult()) && customer != null) {
            customer.setAccounts(records);
            App.component.app().setCards(!items(resp, "karty", "karta").isEmpty());
        }
        return address.getResult();
    }

    /**
     * Account history ("operacje"): each "operacja" carries the fields of History under their own
     * names; dates are epoch milliseconds. The list becomes the account's history.
     */
    public String parseHistory(String xml, MedicalRecord account, boolean replace) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<History> history = new ArrayList<>();
        for (Element operation : items(resp, "operacje", "operacja")) {
            History entry = new History();
            entry.setPozycja(Integer.parseInt(text(operation, "pozycja")));
            entry.setNrDok(text(operation, "nrDok"));
            entry.setDataKs(Long.valueOf(text(operation, "dataKs")));
            entry.setDataNa(Long.valueOf(text(operation, "dataNa")));
            entry.setKwota(text(operation, "kwota"));
            entry.setWaluta(text(operation, "waluta"));
            entry.setWn(Boolean.parseBoolean(text(operation, "wn")));
            entry.setTytul1(text(operation, "tytul1"));
            entry.setNadawca1(text(operation, "nadawca1"));
            entry.setOdbiorca1(text(operation, "odbiorca1"));
            entry.setRachunekNadawcy(text(operation, "rachunekNadawcy"));
            entry.setRachunekOdbiorcy(text(operation, "rachunekOdbiorcy"));
            entry.setRachunek(text(operation, "rachunek"));
            entry.setSaldoPoOper(text(operation, "saldoPoOper"));
            entry.setTyp(text(operation, "typ"));
            history.add(entry);
        }
        if ("OK".equalsIgnoreCase(address.getResult()) && account != null) {
            // replace starts the list anew; otherwise a further page is appended
            if (replace || account.getHistory() == null) {
                account.setHistory(history);
            } else {
                account.getHistory().addAll(history);
            }
        }
        return address.getResult();
    }

    /**
     * Cards ("karty"): each "karta" (id, nrKarty, nazwa, nrRach, dataWaznosci, status) becomes one
     * entry of the app's card list.
     */
    public String parseCards(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Order2> cards = new ArrayList<>();
        for (Element card : items(resp, "karty", "karta")) {
            Order2 entry = new Order2();
            entry.setCode(text(card, "id"));
            entry.setTitle(text(card, "nazwa"));
            entry.setSubtitle(text(card, "nrKarty"));
            entry.setReference(text(card, "nrRach"));
            entry.setDetail(text(card, "dataWaznosci"));
            entry.setStatusText(text(card, "status"));
            entry.setPosition(cards.size());
            cards.add(entry);
        }
        if ("OK".equalsIgnoreCase(address.getResult())) {
            App.component.app().setOrders(cards);
        }
        return address.getResult();
    }

    /*
     * The replies of the later parts (transfers, cards, BLIK, contractors, messages …). Until
     * each part reads its data they give the reply's status as parseResult does, so the screen
     * gets OK, NOK or the error code's handling.
     */
    public String parseAtmOperation(String xml) {
        return parseResult(xml);
    }

    public String parseAtmStatus(String xml) {
        return parseResult(xml);
    }

    public String parseAuthorization(String xml) {
        return parseResult(xml);
    }

    public String parseAuthorizationOrder(String xml) {
        return parseResult(xml);
    }

    public String parseAuthorizations(String xml) {
        return parseResult(xml);
    }

    public String parseBlikLimits(String xml) {
        return parseResult(xml);
    }

    public String parseBlikRequests(String xml) {
        return parseResult(xml);
    }

    public String parseBlikStatus(String xml) {
        return parseResult(xml);
    }

    /**
     * The holds ("blokady") on an account: each "blokada" (kwota, waluta, opis) becomes one entry
     * of the blockades of the customer's account with this number: amount as title, description
     * as subtitle, currency as footer.
     */
    public String parseBlockades(String xml, String accountNumber, String cardId) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<HistoryItem> blockades = new ArrayList<>();
        for (Element hold : items(resp, "blokady", "blokada")) {
            HistoryItem blockade = new HistoryItem();
            blockade.setTitle(text(hold, "kwota"));
            blockade.setSubtitle(text(hold, "opis"));
            blockade.setFooter(text(hold, "waluta"));
            blockade.setPriority(1);
            blockades.add(blockade);
        }
        if ("OK".equalsIgnoreCase(address.getResult()) && cardId.isEmpty()) {
            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getNumber().equalsIgnoreCase(accountNumber)) {
                    account.getBlockades().clear();
                    account.getBlockades().addAll(blockades);
                }
            }
        }
        return address.getResult();
    }

    public String parseBlockedNumbers(String xml) {
        return parseResult(xml);
    }

    public String parseCard(String xml, String cardToken) {
        return parseResult(xml);
    }

    public String parseCardResponse(String xml) {
        return parseResult(xml);
    }

    public String parseChannels(String xml) {
        return parseResult(xml);
    }

    public String parseCode(String xml) {
        return parseResult(xml);
    }

    public String parseCommission(String xml, String transferType) {
        return parseResult(xml);
    }

    public String parseComplaints(String xml) {
        return parseResult(xml);
    }

    public String parseContractorGroups(String xml) {
        return parseResult(xml);
    }

    public String parseContractorList(String xml, String groupId) {
        return parseResult(xml);
    }

    public String parseContractors(String xml, String groupId) {
        return parseResult(xml);
    }

    public String parseCoupon(String xml) {
        return parseResult(xml);
    }

    /**
     * A credit's schedule ("raty"): each "rata" (data, kapital, odsetki, waluta) becomes one
     * instalment of the customer's credit with this number: date, capital, interest, currency.
     */
    public String parseCreditSchedule(String xml, String accountNumber) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Contact> installments = new ArrayList<>();
        for (Element rata : items(resp, "raty", "rata")) {
            Contact installment = new Contact();
            installment.setEmail(text(rata, "data"));
            installment.setLastName(text(rata, "kapital"));
            installment.setFirstName(text(rata, "odsetki"));
            installment.setPhone(text(rata, "waluta"));
            installments.add(installment);
        }
        if ("OK".equalsIgnoreCase(address.getResult())) {
            for (MedicalRecord credit : App.component.app().findActiveItem().getCredits()) {
                if (credit.getNumber().equalsIgnoreCase(accountNumber)) {
                    credit.setContacts(installments);
                }
            }
        }
        return address.getResult();
    }

    public String parseDefinedTopUps(String xml, String accountNumber, Customer customer) {
        return parseResult(xml);
    }

    public String parseDefinedTransfers(String xml, String accountNumber, Customer customer) {
        return parseResult(xml);
    }

    public String parseDepositTypes(String xml, String accountNumber) {
        return parseResult(xml);
    }

    public String parseEnableAuthorization(String xml) {
        return parseResult(xml);
    }

    public String parseExchangeRates(String xml) {
        return parseResult(xml);
    }

    public String parseFormSymbols(String xml) {
        return parseResult(xml);
    }

    public String parseFunds(String xml) {
        return parseResult(xml);
    }

    /**
     * The ATM quick loan offer ("oferta": idOferty, id, nazwa and up to four "opcja" with kwota,
     * opis, regulamin, link) as the JSON of LoanOffer that the account screen reads; "" when the
     * bank offers nothing.
     */
    public String parseLoanAmounts(String xml, String accountNumber) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null || !"OK".equalsIgnoreCase(address.getResult()) || items(resp, null, "oferta").isEmpty()) {
            return "";
        }
        Element offer = items(resp, null, "oferta").get(0);
        JsonObject json = new JsonObject();
        json.addProperty("offerId", text(offer, "idOferty"));
        json.addProperty("id", text(offer, "id"));
        json.addProperty("name", text(offer, "nazwa"));
        int i = 1;
        for (Element option : items(offer, "opcje", "opcja")) {
            json.addProperty("amount" + i, text(option, "kwota"));
            json.addProperty("description" + i, text(option, "opis"));
            json.addProperty("terms" + i, text(option, "regulamin"));
            json.addProperty("link" + i++, text(option, "link"));
        }
        return json.toString();
    }

    public String parseLoginSso(String xml) {
        return parseResult(xml);
    }

    public String parseMessages(String xml, String profileId) {
        return parseResult(xml);
    }

    public String parseNumbers(String xml, String type) {
        return parseResult(xml);
    }

    public String parseNumbersLegacy(String xml, String type) {
        return parseResult(xml);
    }

    public String parseNumbersVersioned(String xml, String type) {
        return parseResult(xml);
    }

    public String parsePaymentMethods(String xml) {
        return parseResult(xml);
    }

    public String parsePaymentResult(String xml) {
        return parseResult(xml);
    }

    /**
     * An operation's PDF confirmation ("potwierdzenie", Base64): "OK#<Base64 of the PDF>", which
     * the details screen splits at '#'; on a failure the bare result.
     */
    public String parsePdf(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        return "OK".equalsIgnoreCase(address.getResult()) ? address.getResult() + "#" + text(resp, "potwierdzenie")
                : address.getResult();
    }

    public String parsePendingTransfers(String xml, String accountNumber, Customer customer) {
        return parseResult(xml);
    }

    public String parsePinResponse(String xml) {
        return parseResult(xml);
    }

    public String parsePoi(String xml) {
        return parseResult(xml);
    }

    public String parsePushConfig(String xml) {
        return parseResult(xml);
    }

    public String parseTaxAccounts(String xml) {
        return parseResult(xml);
    }

    public String parseTopUps(String xml) {
        return parseResult(xml);
    }

    public String parseTransfer(String xml) {
        return parseResult(xml);
    }

    public String parseTransfers(String xml, String accountNumber, Customer customer) {
        return parseResult(xml);
    }

    public String parseTransfersResponse(String xml) {
        return parseResult(xml);
    }

    /**
     * Fills address from the first "resp" element (result, err, and "s" stored as the session
     * id), saves it as the session's last response and returns that element, or null when the
     * text does not parse.
     */
    private Element readResponse(String xml, OperationResult address) {
        NodeList resp = parseDocument(xml);
        if (resp == null || resp.getLength() == 0) {
            return null;
        }
        Element root = (Element) resp.item(0);
        address.setResult(text(root, "result"));
        for (Element err : items(root, null, "err")) {
            address.setErrorCode(text(err, "errCode"));
            address.setErrorDesc(text(err, "errDesc"));
            address.setMessage(text(err, "errUserDesc"));
        }
        if (!text(root, "s").equals("")) {
            App.component.session().getCurrentOrder().setSessionId(text(root, "s"));
        }
        App.component.session().getCurrentOrder().setLastResponse(address);
        return root;
    }

    /** One product record: id, type, number, name and currency. */
    private MedicalRecord product(Element element) {
        MedicalRecord record = new MedicalRecord();
        record.setIdentifier(text(element, "id"));
        // the product's id at the bank, which the product's requests name (e.g. atmKwotyPozyczki)
        record.setId(text(element, "id"));
        record.setType(text(element, "typ"));
        record.setNumber(text(element, "nrRach"));
        // the account that a product's requests name as nrRach (e.g. zamknijLokate)
        record.setAccountId(text(element, "nrRach"));
        record.setLabel(text(element, "nazwa"));
        record.setName(text(element, "nazwa"));
        record.setCurrency(text(element, "waluta"));
        return record;
    }

    /** The text of the first child element named tag, or "" when there is none. */
    private static String text(Element parent, String tag) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && tag.equalsIgnoreCase(node.getNodeName())) {
                return node.getTextContent();
            }
        }
        return "";
    }

    /**
     * The child elements named item of the child element named list, or of parent itself when
     * list is null.
     */
    private static ArrayList<Element> items(Element parent, String list, String item) {
        ArrayList<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (list == null) {
                if (item.equalsIgnoreCase(node.getNodeName())) {
                    elements.add((Element) node);
                }
            } else if (list.equalsIgnoreCase(node.getNodeName())) {
                elements.addAll(items((Element) node, null, item));
            }
        }
        return elements;
    }

    /** Whether the child element named tag says "yes" or "true", in any case. */
    private static boolean flag(Element parent, String tag) {
        String value = text(parent, tag).trim();
        return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
    }

    /** A whole number, 0 when it does not parse. */
    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** A yyyy-MM-dd date as epoch milliseconds, 0 when it does not parse. */
    private static long date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
