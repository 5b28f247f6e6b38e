package pl.alnedex.mobile2.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BankInfo;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.BankSettings;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.BlikRequest;
import pl.alnedex.mobile2.model.CardLimit;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.Contact;
import pl.alnedex.mobile2.model.AccountGroup;
import pl.alnedex.mobile2.model.AccountGroupList;
import pl.alnedex.mobile2.model.Contractor;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.HistoryItem;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.Mail;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.NamedValue;
import pl.alnedex.mobile2.model.Note;
import pl.alnedex.mobile2.model.OperationResult;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.model.TransferDetails;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.model.Place;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.model.OrderLine;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.TimelineEntry;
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
                                        cardLimits = new ArrayList<CardLimit>();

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
            customer.setSmartCardFlag(text(profile, "smartKarta"));
            customer.setStatusA(text(profile, "smartKarta"));
            // whether mobile authorization is on for this profile
            customer.setEnabled(flag(profile, "autoryzacjaMobilna"));
            // a company's profile: its basket's transfers are accepted before they are signed
            customer.setCompany(flag(profile, "firma"));
            if (customers.isEmpty()) {
                App.component.session().getSession().setAuthMethod(text(profile, "metodaAutoryzacji"));
                blikPhoneSettings(profile);
            }
            customer.setBlocked(customers.isEmpty());
            // BLIK at the bank for the profile ("yes"/"true") and its BLIK account (blank or "0": none)
            customer.setStatusC(text(profile, "blik"));
            customer.setBlikFlag(text(profile, "blik"));
            customer.setNote(text(profile, "blikRachunek"));
            customer.setBlikAccount(text(profile, "blikRachunek"));
            // whether its contacts are checked for BLIK (the contacts lists' marking; flag Y on the phone transfer's)
            customer.setContactMarkingEnabled(flag(profile, "blikKontakty"));
            customer.setFlagY(flag(profile, "blikKontakty"));
            profileSettings(profile);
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
            // Sm@rt Karta at the bank, which the login screen offers before the next login
            if (app.getSettings() != null) {
                app.getSettings().setSmartCardEnabled(text(settings, "smartKarta"));
                mainProfileSettings();
            }
            app.setApiVersion(number(text(settings, "wersja")));
            app.setSmartTransferLimit(number(text(settings, "limitSmart")));
            app.setForeignTransferEnabledForPersonal(flag(settings, "przelewZagrOsob"));
            app.setForeignTransferEnabledForBusiness(flag(settings, "przelewZagrFirm"));
            app.setPhoneTransferEnabled(flag(settings, "przelewNaTelefon"));
            // BLIK payment requests, and whether they are confirmed (the BLIK screen's request button)
            App.component.session().getSession().setRequestServiceEnabled(flag(settings, "prosbyBlik"));
            if (app.getSettings() != null) {
                // BLIK's phone services (the BLIK screen's phone-transfer and request buttons)
                app.getSettings().setConfirmMode(text(settings, "przelewNaTelefon"));
                app.getSettings().setAccessEnabled(flag(settings, "przelewNaTelefon"));
                app.getSettings().setRequireConfirm(flag(settings, "prosbyBlikPotwierdzenie"));
                app.saveSettings();
            }
            app.setOwnAccountPaymentEnabled(flag(settings, "wyplataWlasne"));
            app.setOtherAccountPaymentEnabled(flag(settings, "wyplataInne"));
            app.setMailEnabled(flag(settings, "wiadomosci"));
            app.setComplaintEnabled(flag(settings, "reklamacje"));
            app.setMailConfirmationEnabled(flag(settings, "potwierdzeniaEmail"));
            // the currency exchange (kantor) the bank's customers reach by SSO
            for (Customer customer : App.component.session().getSession().getCustomers()) {
                customer.setExchangeEnabled(flag(settings, "kantor"));
                customer.setP2pActive(flag(settings, "przelewNaTelefon"));
            }
            // the services of the Usługi tab, the same for every profile
            app.setJuniorName(text(settings, "juniorNazwa"));
            app.setInsuranceUrl(text(settings, "ubezpieczenieUrl"));
            app.setInsuranceConsent(text(settings, "ubezpieczenieZgoda"));
            for (Customer customer : App.component.session().getSession().getCustomers()) {
                customer.setJunior(flag(settings, "junior"));
                customer.setFlagC(flag(settings, "kantor"));
                customer.setFlagH(flag(settings, "wnioski"));
                customer.setFlagL(flag(settings, "eDokumenty"));
                customer.setFlagN(flag(settings, "dokumentyTnb"));
            }
        }
        return address.getResult();
    }

    /**
     * The main profile's Sm@rt Karta and BLIK on the login screen: the settings' entry "-1" takes
     * the first profile's flags and accounts, and the settings are kept.
     */
    private static void mainProfileSettings() {
        BankSettings settings = App.component.app().getSettings();
        Bank first = null;
        Bank main = null;
        for (Bank bank : settings.getBanks()) {
            if (bank.getId().equals("-1")) {
                main = bank;
            } else if (first == null && !App.component.session().getSession().getCustomers().isEmpty()
                    && bank.getId().equals(App.component.session().getSession().getCustomers().get(0).getToken())) {
                first = bank;
            }
        }
        if (first == null) {
            return;
        }
        if (main == null) {
            main = new Bank();
            main.setId("-1");
            settings.getBanks().add(main);
        }
        main.setSmartCardFlag(first.getSmartCardFlag());
        main.setEnabled(first.getEnabled());
        main.setBlikActive(first.getBlikActive());
        main.setAccount(first.getAccount());
        main.setSmartKartaAccount(first.getSmartKartaAccount());
        App.component.app().saveSettings();
    }

    /**
     * The BLIK phone services of the first profile ("blikTelefon": its phone number, which can be
     * registered as the BLIK alias; "blikRachunekOdb": the account receiving BLIK phone transfers,
     * "0" while none; "blikKontakty": whether its contacts are checked for BLIK).
     */
    private static void blikPhoneSettings(Element profile) {
        BankSettings settings = App.component.app().getSettings();
        if (settings != null) {
            settings.setPhoneNumber(text(profile, "blikTelefon"));
            settings.setAliasRegistered(!text(profile, "blikTelefon").isEmpty());
            settings.setReceivingAccount(text(profile, "blikRachunekOdb"));
            settings.setContactsEnabled(flag(profile, "blikKontakty"));
        }
    }

    /**
     * BLIK phone transfers' settings changed (blikZmienUstawienia): the result; when OK, the alias
     * as the bank now holds it (blikTelefon, blikRachunekOdb, blikKontakty) goes to the settings.
     */
    public String parseBlikSettings(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        if ("OK".equalsIgnoreCase(address.getResult()) && App.component.app().getSettings() != null) {
            blikPhoneSettings(resp);
            App.component.app().saveSettings();
        }
        return address.getResult();
    }

    /**
     * The profile's entry in the order's settings (BankSettings.banks, by the profile id): whether
     * BLIK ("blik") and Sm@rt Karta ("smartKarta") are active for it at the bank.
     */
    private static void profileSettings(Element profile) {
        BankSettings settings = App.component.app().getSettings();
        if (settings == null) {
            return;
        }
        Bank entry = null;
        for (Bank bank : settings.getBanks()) {
            if (bank.getId().equals(text(profile, "id"))) {
                entry = bank;
            }
        }
        if (entry == null) {
            entry = new Bank();
            entry.setId(text(profile, "id"));
            settings.getBanks().add(entry);
        }
        entry.setBlikActive(text(profile, "blik"));
        // BLIK is on for the profile when it has a BLIK account (blank or "0": none)
        entry.setAccount(text(profile, "blikRachunek"));
        entry.setEnabled(String.valueOf(!text(profile, "blikRachunek").isEmpty() && !text(profile, "blikRachunek").equals("0")));
        entry.setSmartCardFlag(text(profile, "smartKarta"));
        // kept, as the settings screens (Sm@rt Karta, BLIK) read them again from storage
        App.component.app().saveSettings();
    }

    /**
     * Registration reply: the bank's name ("nazwa") and what the device needs to reach the bank
     * afterwards: the server's public key for the requests ("kluczSerwera", X.509 in Base64), the
     * same key for the device secret ("kluczRsa", Base64 of its XML form) and the Base32 key of
     * the request path ("kodTotp"). They go onto the new bank entry's device data, and the bank's
     * information ("bank") becomes its bank info.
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
            // the bank's information (JSON, as the bank list gives it): its contact data
            if (!text(resp, "bank").isEmpty()) {
                order.setBankInfo(new Gson().fromJson(text(resp, "bank"), BankInfo.class));
            }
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
            // a personal account ("osobisty"), and one that can serve BLIK ("blik")
            record.setPersonalAccount(flag(account, "osobisty"));
            // Sm@rt Karta: whether the account may pay with it, and its limit
            record.setSmartCardCount(number(text(account, "smartKarta")));
            record.setLimit(number(text(account, "limitSmartKarta")));
            record.setBlikEnabled(flag(account, "blik"));
            // the profile's BLIK account (blikRachunek) is the one its BLIK phone transfers leave from
            if (App.component.app().findActiveItem() != null
                    && record.getNumber().equals(App.component.app().findActiveItem().getBlikAccount())) {
                App.component.app().findActiveItem().setSelectedAccountId(record.getId());
            }
            // an account's history can be fetched (pobierzHistorie)
            record.setHistoryEnabled(true);
            // the account pays phone top-ups (realizujDoladowanie)
            record.setTopUpAllowed(flag(account, "doladowania"));
            // the customer's own account (not one held jointly)
            record.setOwnAccount(flag(account, "wlasny"));
            // what the account allows ("przelewy"), whether it is the main one ("glowny") and whose
            // it is, for the transfer screens
            record.setAccountType(record.getType());
            record.setDisplayNumber(record.getNumber());
            record.setTransfersAllowed(flag(account, "przelewy"));
            // and foreign (European) transfers ("przelewyZagr")
            record.setForeignTransfersAllowed(flag(account, "przelewyZagr"));
            // its transfers may be saved as defined transfers (dodajZdefiniowany)
            record.setSaveTemplate(flag(account, "zapisDefinicji"));
            // and so it keeps defined transfers; an account that makes transfers may have pending ones
            record.setDefinedAvailable(record.canSaveTemplate());
            record.setPendingEnabled(record.isTransferAllowed());
            record.setDefault(flag(account, "glowny"));
            // whether it may be chosen as the main one ("mozeBycGlowny") and may fund another
            // account, such as a child's ("zasilenie")
            record.setCanBeMain(flag(account, "mozeBycGlowny"));
            record.setCanFund(flag(account, "zasilenie"));
            // deposits may be opened from it ("lokaty"), and cards ordered for it ("zamawianieKart")
            record.setClosable(flag(account, "lokaty"));
            record.setCanOrderCard(flag(account, "zamawianieKart"));
            record.setVatAccountNumber(text(account, "rachunekVat"));
            // the account the basket procedures name (nrRach)
            record.setCode(text(account, "nrRach"));
            // the transfers waiting in the account's basket may be signed and accepted, and their
            // signatures withdrawn
            record.setSignAllowed(flag(account, "koszyk"));
            record.setAcceptAllowed(flag(account, "koszyk"));
            record.setWithdrawSignature(flag(account, "koszyk"));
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
            // its renewal, rate type (Z variable, which the details read as active) and period
            record.setRenewal(text(deposit, "odnawialna"));
            record.setActiveValue("Z".equalsIgnoreCase(text(deposit, "rodzajOprocentowania")));
            record.setPeriod(text(deposit, "okres"));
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
            // the customer's main account, by its number ("" while none is)
            customer.setRegion("");
            for (MedicalRecord record : records) {
                if (record.isDefault()) {
                    customer.setRegion(record.getNumber());
                }
            }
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
            // a transfer that may be repeated or saved as a defined transfer
            entry.setCzyPonow(flag(operation, "czyPonow"));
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
     * Cards ("karty"): each "karta" becomes one entry of the app's card list, under the names the
     * card screens read: nazwa (the card's name), nrKarty, dataWaznosci (yyyy-MM-dd), wlasciciel,
     * nrRach (its account), blokady (the sum of its holds) and waluta, status (as the user reads
     * it: aktywna, tymczasowo zablokowana, zastrzeżona, w przygotowaniu), nfc (contactless "1" on,
     * "0" off), what may be done with it (moznaBlokowac, moznaZastrzec, moznaNadacPin,
     * moznaAktywowac, nfcDostepne, moznaZmienicLimity: "yes"/"true") and its limits ("limity":
     * each "limit" with kod, nazwa, wartosc, max).
     */
    public String parseCards(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Order2> cards = cards(resp);
        if ("OK".equalsIgnoreCase(address.getResult())) {
            App.component.app().setOrders(cards);
        }
        return address.getResult();
    }

    /** A card order's data ("dane", JSON) when the reply is OK, else the reply's status. */
    public String parseCardOrder(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        return "OK".equalsIgnoreCase(address.getResult()) ? text(resp, "dane") : address.getResult();
    }

    private static ArrayList<Order2> cards(Element resp) {
        ArrayList<Order2> cards = new ArrayList<>();
        for (Element card : items(resp, "karty", "karta")) {
            Order2 entry = new Order2();
            entry.setCode(text(card, "id"));
            entry.setUrl(text(card, "nazwa"));
            entry.setTitle(text(card, "nrKarty"));
            entry.setNotes(text(card, "dataWaznosci"));
            entry.setSubtitle(text(card, "wlasciciel"));
            entry.setColor(text(card, "nrRach"));
            entry.setDetail(text(card, "blokady"));
            entry.setReference(text(card, "waluta"));
            entry.setDescription(text(card, "status"));
            entry.setStatusText(text(card, "nfc"));
            entry.setActive(flag(card, "moznaBlokowac"));
            entry.setHidden(flag(card, "moznaZastrzec"));
            entry.setArchived(flag(card, "moznaNadacPin"));
            entry.setFlagged(flag(card, "moznaAktywowac"));
            entry.setDeleted(flag(card, "nfcDostepne"));
            entry.setLocked(flag(card, "moznaZmienicLimity"));
            ArrayList<OrderLine> limits = new ArrayList<>();
            for (Element limit : items(card, "limity", "limit")) {
                OrderLine line = new OrderLine();
                line.setCode(text(limit, "kod"));
                line.setTitle(text(limit, "nazwa"));
                line.setValue(text(limit, "wartosc"));
                line.setMax(text(limit, "max"));
                limits.add(line);
            }
            entry.setItems(limits);
            cards.add(entry);
        }
        return cards;
    }

    /*
     * The replies of the later parts (transfers, cards, BLIK, contractors, messages …). Until
     * each part reads its data they give the reply's status as parseResult does, so the screen
     * gets OK, NOK or the error code's handling.
     */
    public String parseAtmOperation(String xml) {
        return parseResult(xml);
    }

    /**
     * An ATM operation's standing (atmStatusOperacji) as "id#status#text" when the reply is OK:
     * status 3 the operation has started at the ATM, -1 none; else the reply's status.
     */
    public String parseAtmStatus(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        return "OK".equalsIgnoreCase(address.getResult())
                ? text(resp, "id") + "#" + text(resp, "status") + "#" + text(resp, "opis") : address.getResult();
    }

    /**
     * A BLIK payment waiting for the customer's answer ("operacja"), handed on as its fields
     * joined by the character 25 in the order App.loginResponse reads them: type, id, title,
     * amount, recipient, its two address lines, web address, type text, seconds to answer, when it
     * was made (Warsaw time) and the fee; the reply's result when none waits.
     */
    public String parseAuthorization(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null || !"OK".equalsIgnoreCase(address.getResult())) {
            return resp == null ? "error" : address.getResult();
        }
        for (Element operation : items(resp, null, "operacja")) {
            ArrayList<String> fields = new ArrayList<>();
            for (String tag : new String[]{"typ", "id", "tytul", "kwota", "odbiorca", "odbiorca1", "odbiorca2", "url", "opis", "czas", "dataUtworzenia", "prowizja"}) {
                fields.add(text(operation, tag));
            }
            return String.join(String.valueOf((char) 25), fields);
        }
        return address.getResult();
    }

    /**
     * The open orders to authorize of a kind (pobierzZlecenieAutoryzacjiAkt, e.g. Sm@rt Karta's):
     * each "zlecenie" (id, typ, tresc: its fields separated by U+0019, data in epoch milliseconds, czas:
     * seconds it stays open) becomes an open Task of the profile's list.
     */
    public String parseAuthorizationOrder(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Task> tasks = new ArrayList<>();
        for (Element order : items(resp, "zlecenia", "zlecenie")) {
            Task task = new Task();
            task.setId(number(text(order, "id")));
            task.setOrderId(text(order, "id"));
            task.setType(number(text(order, "typ")));
            task.setDescription(text(order, "tresc"));
            task.setContent(text(order, "tresc"));
            task.setTimestamp(Long.parseLong(text(order, "data")));
            // open until data + czas, as the authorizations' waznosc: the screens count down to it
            task.setTimeoutMillis(task.getTimestamp() + number(text(order, "czas")) * 1000L);
            task.setActive(true);
            tasks.add(task);
        }
        if ("OK".equalsIgnoreCase(address.getResult())) {
            App.component.app().findActiveItem().setAddresses(tasks);
        }
        return address.getResult();
    }

    /**
     * Mobile authorizations ("zlecenia"): each "zlecenie" becomes a Task of the active profile: its
     * description ("opis") and the fields of its operation ("dane", one "pole" each) joined by
     * character 25; times are epoch milliseconds ("czas" created, "waznosc" expires).
     */
    public String parseAuthorizations(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Task> tasks = new ArrayList<>();
        for (Element order : items(resp, "zlecenia", "zlecenie")) {
            StringBuilder fields = new StringBuilder();
            for (Element field : items(order, "dane", "pole")) {
                fields.append(field.getTextContent()).append((char) 25);
            }
            tasks.add(new Task(number(text(order, "id")), text(order, "idZlecenia"), number(text(order, "typ")),
                    text(order, "nazwaTypu"), number(text(order, "status")), number(text(order, "priorytet")),
                    flag(order, "oczekuje"), flag(order, "zaakceptowane"), flag(order, "aktywne"), text(order, "opis"), fields.toString(),
                    millis(text(order, "czas")), millis(text(order, "waznosc"))));
        }
        if ("OK".equalsIgnoreCase(address.getResult())) {
            App.component.app().findActiveItem().getAuthorizations().clear();
            App.component.app().findActiveItem().getAuthorizations().addAll(tasks);
        }
        return address.getResult();
    }

    /**
     * BLIK limits ("limity", each "limit": typ, opis, kwota, max), handed on as the JSON array of
     * CardLimit the BLIK settings screen reads.
     */
    public String parseBlikLimits(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null || !"OK".equalsIgnoreCase(address.getResult())) {
            return resp == null ? "error" : address.getResult();
        }
        ArrayList<Map<String, String>> limits = new ArrayList<>();
        for (Element limit : items(resp, "limity", "limit")) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("type", text(limit, "typ"));
            item.put("description", text(limit, "opis"));
            item.put("value", text(limit, "kwota"));
            item.put("maxValue", text(limit, "max"));
            limits.add(item);
        }
        return new Gson().toJson(limits);
    }

    /**
     * The BLIK payment requests ("prosby"): each "prosba" (id, idPlatnosci, kanal, kierunek WE or
     * WY, status, stan, przeczytana, nazwa, prefix, nrTel, kwota, prowizja, tytul, opis, dataUtw,
     * dataWazn, powodOdrz) becomes one of the app's requests, in the order BlikRequest reads them.
     */
    public String parseBlikRequests(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<BlikRequest> requests = new ArrayList<>();
        for (Element request : items(resp, "prosby", "prosba")) {
            android.os.Parcel parcel = android.os.Parcel.obtain();
            for (String tag : new String[]{"id", "idPlatnosci", "kanal", "kierunek", "status", "stan"}) {
                parcel.writeString(text(request, tag));
            }
            parcel.writeByte((byte) (flag(request, "przeczytana") ? 1 : 0));
            for (String tag : new String[]{"nazwa", "prefix", "nrTel", "kwota", "prowizja", "tytul", "opis", "dataUtw", "dataWazn", "powodOdrz"}) {
                parcel.writeString(text(request, tag));
            }
            parcel.setDataPosition(0);
            requests.add(BlikRequest.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
        if ("OK".equalsIgnoreCase(address.getResult())) {
            App.component.app().setBlikRequests(requests);
        }
        return address.getResult();
    }

    /** A BLIK phone transfer's state (blikPrzelewStatus): idTransakcji#status ("DONE" once made). */
    public String parseBlikStatus(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        return resp == null ? "error" : text(resp, "idTransakcji") + "#" + text(resp, "status");
    }

    /**
     * Holds ("blokady"): each "blokada" (data yyyy-MM-dd, kwota, waluta, opis) becomes one entry:
     * amount as title, description as subtitle, currency as footer; they are the card's holds, the
     * card of cardId in the app's card list, or with no cardId the blockades of the customer's
     * account with this number.
     */
    public String parseBlockades(String xml, String accountNumber, String cardId) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<HistoryItem> holds = new ArrayList<>();
        for (Element hold : items(resp, "blokady", "blokada")) {
            HistoryItem item = new HistoryItem();
            item.setTimestamp(date(text(hold, "data")));
            item.setTitle(text(hold, "kwota"));
            item.setFooter(text(hold, "waluta"));
            item.setSubtitle(text(hold, "opis"));
            item.setPriority(1);
            holds.add(item);
        }
        if ("OK".equalsIgnoreCase(address.getResult()) && cardId.isEmpty()) {
            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getNumber().equalsIgnoreCase(accountNumber)) {
                    account.getBlockades().clear();
                    account.getBlockades().addAll(holds);
                }
            }
        } else if ("OK".equalsIgnoreCase(address.getResult()) && App.component.app().getOrders() != null) {
            for (Order2 card : App.component.app().getOrders()) {
                if (card.getCode().equalsIgnoreCase(cardId)) {
                    card.setProducts(holds);
                }
            }
        }
        return address.getResult();
    }

    /**
     * The numbers blocked for BLIK requests (blikPobierzZablokowane: "numery" of "numer"), each
     * followed by "#", as the block screen splits them; "" when there are none.
     */
    public String parseBlockedNumbers(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        StringBuilder numbers = new StringBuilder();
        for (Element number : items(resp, "numery", "numer")) {
            numbers.append(number.getTextContent().trim()).append('#');
        }
        return numbers.toString();
    }

    /**
     * One card (pobierzKarty of its id), read as parseCards reads it: it takes the place of the
     * card with its id in the app's card list, or joins the list.
     */
    public String parseCard(String xml, String cardToken) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Order2> list = App.component.app().getOrders();
        if ("OK".equalsIgnoreCase(address.getResult()) && list != null) {
            for (Order2 card : cards(resp)) {
                int at = 0;
                while (at < list.size() && !list.get(at).getCode().equalsIgnoreCase(card.getCode())) {
                    at++;
                }
                if (at < list.size()) {
                    list.set(at, card);
                } else {
                    list.add(card);
                }
            }
        }
        return address.getResult();
    }

    public String parseCardResponse(String xml) {
        return parseResult(xml);
    }

    /**
     * Access channels ("kanaly"): each "kanal" with its name ("nazwa") and whether it is open
     * ("aktywny"), as the session's list of the channel settings screen.
     */
    public String parseChannels(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<TransferDetails> channels = new ArrayList<>();
        for (Element channel : items(resp, "kanaly", "kanal")) {
            TransferDetails details = new TransferDetails();
            details.setTitle(text(channel, "nazwa"));
            details.setFavorite(flag(channel, "aktywny"));
            channels.add(details);
        }
        App.component.app().setTransferDetails(channels);
        return address.getResult();
    }

    /**
     * A new BLIK code: the code ("kod"), a child's code ("kodDziecka"), the BLIK account's name and
     * available funds ("nazwaRach", "saldoDostepne"), when it was made ("dataUtworzenia",
     * yyyy-MM-dd HH:mm:ss, Warsaw time), for how many seconds it is valid ("waznosc") and its profile
     * ("idProfOp"), handed on as the JSON of a BlikSession.
     */
    public String parseCode(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null || !"OK".equalsIgnoreCase(address.getResult())) {
            return resp == null ? "error" : address.getResult();
        }
        Map<String, String> session = new LinkedHashMap<>();
        session.put("code", text(resp, "kod"));
        session.put("juniorCode", text(resp, "kodDziecka"));
        session.put("accountName", text(resp, "nazwaRach"));
        session.put("amount", text(resp, "saldoDostepne"));
        session.put("createdAt", text(resp, "dataUtworzenia"));
        session.put("validitySeconds", text(resp, "waznosc"));
        // the code and the profile that App's polling asks the bank about (blikPobierzAut)
        session.put("id", text(resp, "kod"));
        session.put("name", App.component.app().findActiveItem().getToken());
        // the profile that the answer to the payment made with it names (blikAnulujKod's idProfOp)
        session.put("key", text(resp, "idProfOp"));
        return new Gson().toJson(session);
    }

    /**
     * The commission of a transfer being prepared (pobierzProwizje), as the transfer forms read it:
     * commission#its currency#recipient's bank#account kind ("1": a domestic account)#the rate
     * tiers of an exchange (JSON)#the rate#its currency#execution type#FDS id; "error" when the
     * bank refuses it.
     */
    public String parseCommission(String xml, String transferType) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null || !"OK".equalsIgnoreCase(address.getResult())) {
            return "error";
        }
        StringBuilder fields = new StringBuilder();
        for (String tag : new String[]{"prowizja", "walutaProwizji", "bankOdb", "rodzajRach", "progi", "kurs", "walutaKursu", "sposobReal", "idFds"}) {
            fields.append(fields.length() == 0 ? "" : "#").append(text(resp, tag));
        }
        return fields.toString();
    }

    /**
     * The secure mailbox ("reklamacje"): each "reklamacja" (id, typ, tytul, data, tresc, and the
     * bank's reply odpowiedz, Base64, with its dataOdpowiedzi) becomes the app's mail list.
     */
    public String parseComplaints(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Mail> mails = new ArrayList<>();
        for (Element mail : items(resp, "reklamacje", "reklamacja")) {
            mails.add(new Mail(text(mail, "id"), text(mail, "typ"), text(mail, "tytul"), text(mail, "data"),
                    text(mail, "tresc"), text(mail, "odpowiedz"), text(mail, "dataOdpowiedzi")));
        }
        if ("OK".equalsIgnoreCase(address.getResult())) {
            App.component.app().setMails(mails);
        }
        return address.getResult();
    }

    /** The payee groups ("grupy", "grupa": id, nazwa), each a menu section of the payee picker. */
    public String parseContractorGroups(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        for (Element group : items(resp, "grupy", "grupa")) {
            boolean present = false;
            for (MenuSection section : App.component.app().getMenuSections()) {
                present |= section.getId() == number(text(group, "id"));
            }
            if (!present) {
                App.component.app().getMenuSections().add(new MenuSection(number(text(group, "id")), text(group, "nazwa"), ""));
            }
        }
        return address.getResult();
    }

    /** The payee groups ("grupy", "grupa": id, nazwa, krajowa) for the payee screens, all of them loaded. */
    public AccountGroupList parseGroups(String xml) {
        AccountGroupList list = new AccountGroupList();
        Element resp = readResponse(xml, new OperationResult());
        if (resp != null) {
            for (Element element : items(resp, "grupy", "grupa")) {
                AccountGroup group = new AccountGroup();
                group.setGroupId(number(text(element, "id")));
                group.setTitle(text(element, "nazwa"));
                group.setExpanded(!text(element, "krajowa").equalsIgnoreCase("false"));
                list.getGroups().add(group);
            }
            list.setLoadState(1);
        }
        return list;
    }

    /**
     * A group's payees ("kontrahenci", "kontrahent") for the payee screens, all of them loaded:
     * id, grupaId, nazwa, the recipient lines nazwa1, nazwa2, the address lines adres1, adres2,
     * rachunek, tytul, kwota, opis (the description), nip, pesel, regon.
     */
    public AccountGroup parseGroup(String xml) {
        AccountGroup group = new AccountGroup();
        Element resp = readResponse(xml, new OperationResult());
        if (resp != null) {
            for (Element payee : items(resp, "kontrahenci", "kontrahent")) {
                Contractor contractor = new Contractor();
                contractor.setId(number(text(payee, "id")));
                contractor.setGroupId(number(text(payee, "grupaId")));
                contractor.setName(text(payee, "nazwa"));
                contractor.setName1(text(payee, "nazwa1"));
                contractor.setName2(text(payee, "nazwa2"));
                contractor.setName3(text(payee, "adres1"));
                contractor.setName4(text(payee, "adres2"));
                contractor.setAccountNumber(text(payee, "rachunek"));
                contractor.setTitle(text(payee, "tytul"));
                contractor.setAmount(text(payee, "kwota"));
                // the description: opis, or the payee's name when it has none
                contractor.setDescription(text(payee, "opis").isEmpty() ? text(payee, "nazwa") : text(payee, "opis"));
                contractor.setNip(text(payee, "nip"));
                contractor.setPesel(text(payee, "pesel"));
                contractor.setRegon(text(payee, "regon"));
                group.getContractors().add(contractor);
            }
            group.setLoadState(1);
        }
        return group;
    }

    /** The reply's result, or "error" when it can't be read. */
    public String parseStatus(String xml) {
        return parseResult(xml);
    }

    public String parseContractorList(String xml, String groupId) {
        return parseResult(xml);
    }

    /**
     * The payees of a group ("kontrahenci", "kontrahent": id, nazwa, the name and address lines
     * nazwa1, nazwa2, adres1, adres2, rachunek, tytul), the items of the group's menu section;
     * a search across all groups (-1) fills section -99.
     */
    public String parseContractors(String xml, String groupId) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Contractor2> contractors = new ArrayList<>();
        for (Element payee : items(resp, "kontrahenci", "kontrahent")) {
            Contractor2 contractor = new Contractor2();
            contractor.setId(number(text(payee, "id")));
            contractor.setDescription(text(payee, "nazwa"));
            contractor.setFirstName(text(payee, "nazwa1"));
            contractor.setLastName(text(payee, "nazwa2"));
            contractor.setStreet(text(payee, "adres1"));
            contractor.setCity(text(payee, "adres1"));
            contractor.setPostalCode(text(payee, "adres2"));
            contractor.setAccountNumber(text(payee, "rachunek"));
            contractor.setTitleLine1(text(payee, "tytul"));
            contractor.setGroupId(number(text(payee, "grupaId")));
            contractors.add(contractor);
        }
        int section = number(groupId) < 0 ? -99 : number(groupId);
        if ("OK".equalsIgnoreCase(address.getResult())) {
            App.component.app().setContractors(contractors);
        }
        for (MenuSection menuSection : App.component.app().getMenuSections()) {
            if ("OK".equalsIgnoreCase(address.getResult()) && menuSection.getId() == section) {
                menuSection.setItems(contractors);
            }
        }
        return address.getResult();
    }

    /** Sm@rt wypłata reply: "code#expiry" (kupon, dataWaznosci) when OK, else the result. */
    public String parseCoupon(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        return address.getResult().equalsIgnoreCase("OK") ? text(resp, "kupon") + "#" + text(resp, "dataWaznosci") : address.getResult();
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

    /**
     * The defined top-ups of the account accountNumber: under "doladowania" each "doladowanie"
     * (nazwa, nrTelefonu, operator, kwota and the operator's amounts kwoty); they become the
     * app's list of defined top-ups.
     */
    public String parseDefinedTopUps(String xml, String accountNumber, Customer customer) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Payment> topUps = new ArrayList<>();
        for (Element element : items(resp, "doladowania", "doladowanie")) {
            Payment topUp = new Payment();
            topUp.setName(text(element, "nazwa"));
            topUp.setPhoneNumber(text(element, "nrTelefonu"));
            topUp.setOperator(text(element, "operator"));
            topUp.setAmount(text(element, "kwota"));
            topUp.setAmounts(text(element, "kwoty"));
            for (MedicalRecord account : customer.getAccounts()) {
                if (account.getNumber().equals(accountNumber)) {
                    topUp.setAccountId(account.getId());
                }
            }
            topUps.add(topUp);
        }
        App.component.app().setPayments(topUps);
        return address.getResult();
    }

    /**
     * The customer's defined transfers from an account ("zdefiniowane", "zdefiniowany"): the name,
     * the recipient's account, bank, name and address lines (nazwaOdb1-4), the title lines
     * (tytul1-4), the execution method and the transfer's type (typ: D, ME, US …), under the names the list and the transfer form read.
     */
    public String parseDefinedTransfers(String xml, String accountNumber, Customer customer) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Item> items = new ArrayList<>();
        for (Element defined : items(resp, "zdefiniowane", "zdefiniowany")) {
            Item item = new Item();
            item.setCount(1);
            item.setId(text(defined, "id"));
            item.setSubject(text(defined, "nazwa"));
            item.setLabel(text(defined, "nazwa"));
            item.setUrl(text(defined, "nazwaOdb1"));
            item.setCode(text(defined, "rachOdb"));
            item.setAccountNumber(text(defined, "bankOdb"));
            item.setFirstName(text(defined, "nazwaOdb1"));
            item.setLastName(text(defined, "nazwaOdb2"));
            item.setStreet(text(defined, "nazwaOdb3"));
            item.setHouseNumber(text(defined, "nazwaOdb4"));
            item.setTitle(text(defined, "tytul1"));
            item.setSourceId(text(defined, "tytul2"));
            item.setSourceType(text(defined, "tytul3"));
            item.setSourceSubtype(text(defined, "tytul4"));
            item.setExecutionType(text(defined, "sposobReal"));
            item.setExtra(text(defined, "typ"));
            items.add(item);
        }
        if ("OK".equalsIgnoreCase(address.getResult()) && customer != null) {
            customer.setItems(items);
        }
        return address.getResult();
    }

    /**
     * The deposit types ("typyLokat", each "typ") that the account whose id is accountNumber
     * offers become its products; each "prog" of a type is a threshold: its lower bound ("od", a
     * month with "typProgu" M) and its rate.
     */
    public String parseDepositTypes(String xml, String accountNumber) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<ProductDetails> types = new ArrayList<>();
        for (Element type : items(resp, "typyLokat", "typ")) {
            ProductDetails product = new ProductDetails();
            product.setId(text(type, "id"));
            product.setName(text(type, "nazwa"));
            product.setCurrency(text(type, "waluta"));
            product.setPeriod(text(type, "okres"));
            product.setRateType(text(type, "rodzajOprocentowania"));
            product.setThresholdType(text(type, "typProgu"));
            product.setMinAmount(text(type, "kwotaMin"));
            product.setMaxAmount(text(type, "kwotaMax"));
            product.setUnit(text(type, "mnoznik"));
            product.setOpenDate(text(type, "dataOtwarcia"));
            product.setRenewalChoice(flag(type, "wyborOdnawiania"));
            product.setInterestChoice(flag(type, "wyborOdsetek"));
            product.setTerms(text(type, "regulamin"), text(type, "regulaminLink"));
            product.setConsent(text(type, "zgoda"), text(type, "zgodaLink"));
            product.setFunds(text(type, "dataSrodkow"), text(type, "srodkiDzis"), text(type, "srodkiNaDzien"));
            product.setNote(text(type, "uwaga"));
            for (Element threshold : items(type, "progi", "prog")) {
                Note note = new Note();
                note.setTitle(text(threshold, "od"));
                note.setContent(text(threshold, "oprocentowanie"));
                product.getThresholds().add(note);
            }
            types.add(product);
        }
        for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
            if ("OK".equalsIgnoreCase(address.getResult()) && record.getId().equals(accountNumber)) {
                record.setProducts(types);
            }
        }
        return address.getResult();
    }

    public String parseEnableAuthorization(String xml) {
        return parseResult(xml);
    }

    /**
     * The currency exchange's SSO login (kantorSGB): "token#form action#system#user", which the
     * self-posting page carries to the exchange's site; "error" when the bank refuses it.
     */
    public String parseExchangeRates(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null || !"OK".equalsIgnoreCase(address.getResult())) {
            return "error";
        }
        return text(resp, "token") + "#" + text(resp, "adres") + "#" + text(resp, "system") + "#" + text(resp, "uzytkownik");
    }

    /**
     * The tax forms (pobierzSymbFormularzy): each "formularz" (symbol, typ: 1 the tax office picked
     * from a list, 2 a fixed recipient, 3 the payer's micro-account; okres: whether the form needs a
     * period; the fixed recipient's nrRach and nazwa1, nazwa2, adres), kept in the app.
     */
    public String parseFormSymbols(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<ItemDetails> forms = new ArrayList<>();
        for (Element element : items(resp, "formularze", "formularz")) {
            ItemDetails form = new ItemDetails();
            form.setName(text(element, "symbol"));
            form.setTitle(text(element, "symbol"));
            form.setSymbol(text(element, "symbol"));
            form.setType(text(element, "typ"));
            form.setDescription(text(element, "typ"));
            form.setActive(flag(element, "okres"));
            form.setCode(text(element, "nrRach"));
            form.setUrl(text(element, "nazwa1"));
            form.setImageUrl(text(element, "nazwa2"));
            form.setLabel(text(element, "adres"));
            forms.add(form);
        }
        App.component.app().setItemDetails(forms);
        return address.getResult();
    }

    /**
     * An account's money of this month for the home card (pobierzSrodki): its start and end
     * (dataOd, dataDo), what went out (wydatki), what came in (przychody) and the rings' scale
     * (skala) twice, joined by '#' in the order the card reads them; "error" when unreadable.
     */
    public String parseFunds(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null || !"OK".equalsIgnoreCase(address.getResult())) {
            return "error";
        }
        return text(resp, "dataOd") + "#" + text(resp, "dataDo") + "#" + text(resp, "wydatki") + "#"
                + text(resp, "przychody") + "#" + text(resp, "skala") + "#" + text(resp, "skala");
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

    /**
     * SSO login to a service of the bank: "token#action#system#user#pesel" (the one-time token, the
     * address of the service's login form, the system's name, the user there and the user's PESEL,
     * which the e-Documents of TNB post), or the status.
     */
    public String parseLoginSso(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        if (!"OK".equalsIgnoreCase(address.getResult())) {
            return address.getResult();
        }
        return text(resp, "token") + "#" + text(resp, "akcja") + "#" + text(resp, "system") + "#" + text(resp, "uzytkownik")
                + "#" + text(resp, "pesel");
    }

    /**
     * The bank's messages ("wiadomosci") to the profile profileId: each "wiadomosc" (id, tytul,
     * tresc in Base64, data yyyy-MM-dd HH:mm:ss, przeczytana, wazna) becomes its message list.
     */
    public String parseMessages(String xml, String profileId) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<TimelineEntry> messages = new ArrayList<>();
        for (Element message : items(resp, "wiadomosci", "wiadomosc")) {
            Date date = null;
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text(message, "data"));
            } catch (Exception ignored) {
            }
            messages.add(new TimelineEntry(text(message, "id"), text(message, "tytul"), text(message, "tresc"), date,
                    flag(message, "przeczytana"), flag(message, "wazna")));
        }
        for (Customer customer : App.component.session().getSession().getCustomers()) {
            if ("OK".equalsIgnoreCase(address.getResult()) && customer.getToken().equals(profileId)) {
                customer.getMessages().clear();
                customer.getMessages().addAll(messages);
            }
        }
        return address.getResult();
    }

    /**
     * The BLIK check of phone numbers (blikSprawdzNumery): each "numer" of "numery" (telefon: the
     * prefix and number as asked; status: "active" when it receives BLIK, else "inactive") marks the
     * session's contacts with that number (Favorite.setActive). Returns the status when one number
     * was asked, else the result.
     */
    public String parseNumbers(String xml, String type) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Element> numbers = items(resp, "numery", "numer");
        for (Element number : numbers) {
            String digits = text(number, "telefon").replaceAll("[^0-9]", "");
            for (Favorite contact : App.component.app().getPrimaryFavorites()) {
                if ((contact.getPrefix() + contact.getPhone()).replaceAll("[^0-9]", "").equals(digits)) {
                    contact.setActive("active".equalsIgnoreCase(text(number, "status")));
                }
            }
        }
        return numbers.size() == 1 && "OK".equalsIgnoreCase(address.getResult()) ? text(numbers.get(0), "status") : address.getResult();
    }

    public String parseNumbersLegacy(String xml, String type) {
        return parseNumbers(xml, type);
    }

    public String parseNumbersVersioned(String xml, String type) {
        return parseNumbers(xml, type);
    }

    /** The execution methods of a transfer ("sposoby": kod, nazwa, opis) become the app's bills. */
    public String parsePaymentMethods(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Bill> bills = new ArrayList<>();
        for (Element method : items(resp, "sposoby", "sposob")) {
            bills.add(new Bill(text(method, "kod"), text(method, "nazwa"), text(method, "opis")));
        }
        if ("OK".equalsIgnoreCase(address.getResult())) {
            App.component.app().setBills(bills);
        }
        return address.getResult();
    }

    /** A BLIK phone transfer sent (blikRealizujPrzelew): its id (idTransakcji), blank when refused. */
    public String parsePaymentResult(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        return resp == null ? "error" : text(resp, "idTransakcji");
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

    /**
     * The pending transfers of an account ("oczekujace", "oczekujacy"), dated ahead: the recipient's
     * account, bank, name and address lines (nazwaOdb1-4), the title lines (tytul1-4), amount,
     * date, execution method and type, under the names the pending screens read. They become the
     * session's pending list.
     */
    public String parsePendingTransfers(String xml, String accountNumber, Customer customer) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Transfer> transfers = new ArrayList<>();
        for (Element pending : items(resp, "oczekujace", "oczekujacy")) {
            Transfer transfer = new Transfer();
            transfer.setId(text(pending, "id"));
            transfer.setLabel(text(pending, "nazwaOdb1"));
            transfer.setRecipientAccount(text(pending, "rachOdb"));
            transfer.setNumber(text(pending, "rachOdb"));
            transfer.setAccountNumber(text(pending, "bankOdb"));
            transfer.setCity(text(pending, "nazwaOdb1"));
            transfer.setRegion(text(pending, "nazwaOdb2"));
            transfer.setPostCode(text(pending, "nazwaOdb3"));
            transfer.setPostName(text(pending, "nazwaOdb4"));
            transfer.setTitle(text(pending, "tytul1"));
            transfer.setSourceId(text(pending, "tytul2"));
            transfer.setSourceType(text(pending, "tytul3"));
            transfer.setSourceSubtype(text(pending, "tytul4"));
            transfer.setTitleLine1(text(pending, "tytul1"));
            transfer.setTitleLine2(text(pending, "tytul2"));
            transfer.setTitleLine3(text(pending, "tytul3"));
            transfer.setTitleLine4(text(pending, "tytul4"));
            transfer.setAmount(text(pending, "kwota"));
            transfer.setCurrency(text(pending, "waluta"));
            transfer.setDate(text(pending, "data"));
            transfer.setTimestamp(date(text(pending, "data")));
            transfer.setExecutionType(text(pending, "sposobReal"));
            transfer.setComment(text(pending, "typ"));
            // the pending transfer's details screen reads the amount, the title lines and the
            // recipient's account under these names
            transfer.setBeneficiary(text(pending, "kwota"));
            transfer.setPhone(text(pending, "waluta"));
            transfer.setBankName(text(pending, "tytul1"));
            transfer.setAddress(text(pending, "tytul2"));
            transfer.setPostalCode(text(pending, "tytul3"));
            transfer.setReference(text(pending, "bankOdb"));
            transfer.setChannel(text(pending, "bankOdb"));
            // and the legacy panel's pending transfer screen its id, type, recipient and the account it leaves from
            transfer.setTransferId(text(pending, "id"));
            transfer.setTransferType(text(pending, "typ"));
            transfer.setRecipientBank(text(pending, "bankOdb"));
            transfer.setRecipientName1(text(pending, "nazwaOdb1"));
            transfer.setRecipientName2(text(pending, "nazwaOdb2"));
            transfer.setRecipientAddress1(text(pending, "nazwaOdb3"));
            transfer.setRecipientAddress2(text(pending, "nazwaOdb4"));
            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getNumber().equals(accountNumber)) {
                    transfer.setDefinedId(account.getId());
                }
            }
            transfers.add(transfer);
        }
        if ("OK".equalsIgnoreCase(address.getResult())) {
            App.component.session().setPendingTransfers(transfers);
        }
        return address.getResult();
    }

    /**
     * The card PIN's key ("klucz", the public key the new PIN is encrypted with): returned when
     * the reply is OK, else the reply's status.
     */
    public String parsePinResponse(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        return "OK".equalsIgnoreCase(address.getResult()) ? text(resp, "klucz") : address.getResult();
    }

    /**
     * The bank's branches and ATMs ("placowki"): each "placowka" (nazwa, typ, szerokosc and
     * dlugosc in degrees, ulica, kod, miasto, kraj) becomes a place of the current order.
     */
    public String parsePoi(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<Place> places = new ArrayList<>();
        for (Element element : items(resp, "placowki", "placowka")) {
            Place place = new Place();
            place.setName(text(element, "nazwa"));
            place.setType(number(text(element, "typ")));
            place.setLatitude(Double.parseDouble(text(element, "szerokosc")));
            place.setLongitude(Double.parseDouble(text(element, "dlugosc")));
            place.setStreet(text(element, "ulica"));
            place.setPostalCode(text(element, "kod"));
            place.setCity(text(element, "miasto"));
            place.setCountry(text(element, "kraj"));
            places.add(place);
        }
        if ("OK".equalsIgnoreCase(address.getResult())) {
            App.component.session().getCurrentOrder().getBranches().clear();
            App.component.session().getCurrentOrder().getBranches().addAll(places);
        }
        return address.getResult();
    }

    /** Balance-change notification thresholds: "debits#credits" ("winien", "ma"; -1 is off), or the status. */
    public String parsePushConfig(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        if (!"OK".equalsIgnoreCase(address.getResult())) {
            return address.getResult();
        }
        return text(resp, "winien") + "#" + text(resp, "ma");
    }

    /** The tax offices of a form (pobierzRachunkiUS): each "urzad" (kod, nazwa, adres, miasto, nrRach), kept in the app. */
    public String parseTaxAccounts(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<TaxContractor> offices = new ArrayList<>();
        for (Element element : items(resp, "urzedy", "urzad")) {
            TaxContractor office = new TaxContractor();
            office.setCode(text(element, "kod"));
            office.setName(text(element, "nazwa"));
            office.setAddress(text(element, "adres"));
            office.setCity(text(element, "miasto"));
            office.setAccountNumber(text(element, "nrRach"));
            offices.add(office);
        }
        App.component.app().setTaxContractors(offices);
        return address.getResult();
    }

    /**
     * Top-up operators: under "operatorzy" each "operator" (nazwa, kwoty: "10,20,50" or a range
     * "5-300") and the terms "regulamin" (Base64), kept in the session.
     */
    public String parseTopUps(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        ArrayList<NamedValue> operators = new ArrayList<>();
        for (Element element : items(resp, "operatorzy", "operator")) {
            NamedValue operator = new NamedValue();
            operator.setName(text(element, "nazwa"));
            operator.setValue(text(element, "kwoty"));
            operators.add(operator);
        }
        App.component.session().setOperators(operators);
        App.component.session().setAgreement(text(resp, "regulamin"));
        return address.getResult();
    }

    /** A sent transfer: "nrRef#status" when the bank took it, else the reply's result. */
    public String parseTransfer(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        if (!"OK".equalsIgnoreCase(address.getResult())) {
            return address.getResult();
        }
        return text(resp, "nrRef") + "#" + text(resp, "status");
    }

    /**
     * The account after a transfer, and its basket (pobierzPrzelewy): the "rachunek" balances go
     * to the customer's list; under "przelewy" each "przelew" waiting for signatures (id, tytul,
     * nazwaOdb, rachOdb, kwota, waluta, data, nrRach, nadawca, podpisany, zaakceptowany) under the
     * names the basket screens read; they become the account's basket.
     */
    public String parseTransfers(String xml, String accountNumber, Customer customer) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        for (Element account : items(resp, null, "rachunek")) {
            for (MedicalRecord record : customer == null ? new ArrayList<MedicalRecord>() : customer.getAccounts()) {
                if (record.getNumber().equals(text(account, "nrRach")) && record.getNumber().equals(accountNumber)) {
                    record.setBalance(text(account, "saldo"));
                    record.setAvailableAmount(text(account, "saldoDostepne"));
                }
            }
        }
        ArrayList<Payment2> basket = new ArrayList<>();
        for (Element element : items(resp, "przelewy", "przelew")) {
            Payment2 transfer = new Payment2();
            transfer.setStatus(number(text(element, "id")));
            transfer.setIban(text(element, "tytul"));
            transfer.setRecipientAccount(text(element, "nazwaOdb"));
            transfer.setSwift(text(element, "rachOdb"));
            transfer.setNote(text(element, "kwota"));
            transfer.setMemo(text(element, "waluta"));
            transfer.setCategory(text(element, "data"));
            transfer.setDate(text(element, "nrRach"));
            transfer.setDescription(text(element, "nadawca"));
            transfer.setPayer("");
            transfer.setPayee("");
            transfer.setPayeeAccount("");
            transfer.setBankName("");
            transfer.setBankAddress("");
            transfer.setBranch("");
            transfer.setCurrency("");
            transfer.setAmount("");
            transfer.setReference("");
            transfer.setPending(flag(element, "podpisany"));
            transfer.setConfirmed(flag(element, "zaakceptowany"));
            basket.add(transfer);
        }
        if ("OK".equalsIgnoreCase(address.getResult()) && customer != null) {
            for (MedicalRecord account : customer.getAccounts()) {
                if (account.getNumber().equals(accountNumber)) {
                    account.setPayments(basket);
                }
            }
        }
        return address.getResult();
    }

    /** Reply to signing, accepting or deleting basket transfers: "OK#count" (ile) when OK. */
    public String parseTransfersResponse(String xml) {
        OperationResult address = new OperationResult();
        Element resp = readResponse(xml, address);
        if (resp == null) {
            return "error";
        }
        return address.getResult().equalsIgnoreCase("OK") ? "OK#" + text(resp, "ile") : address.getResult();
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

    /** One product record: id, type, number, name, currency and the customer as its holder. */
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
        record.setOwnerName((App.component.session().getSession().getClient().getName() + " "
                + App.component.session().getSession().getClient().getSurname()).trim());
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

    /** Epoch milliseconds, 0 when they do not parse. */
    private static long millis(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0;
        }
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
