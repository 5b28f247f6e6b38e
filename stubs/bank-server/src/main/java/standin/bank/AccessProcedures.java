/*
 * Stand-in for the bank's server, which can't be had: the procedures of start and access beyond
 * the QR registration and login (the bank's registration page, the new-client application, the
 * branches), against Bank's in-memory state.
 */
package standin.bank;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

public final class AccessProcedures implements Bank.Part {

    /** One application of a new client, from its e-ID request on. */
    static final class Application {
        String code;
        /** the applicant's phone, where the e-ID app runs */
        String phone;
        boolean confirmed;
    }

    /** Each bank's applications by their e-ID challenge. */
    private static final Map<Bank, Map<String, Application>> APPLICATIONS = new WeakHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** No procedure of a logged-in session is this part's own yet. */
    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        return null;
    }

    /**
     * The bank's registration page, opened by the app at url (…/devices/?code=Base64 of the app's
     * return address&state=…): the customer logs in there with the internet-banking login, and the
     * page sends the browser back to the app with code = Base64 of "activation code#token" and the
     * same state. Null when the login has no pending activation.
     */
    public static String registrationPage(Bank bank, String url, String login) {
        Bank.Customer customer = bank.customer(login);
        if (customer == null || customer.activation == null || customer.activation.isEmpty()) {
            return null;
        }
        customer.pageActivation = true;
        String query = url.substring(url.indexOf('?') + 1);
        String back = "";
        String state = "";
        for (String pair : query.split("&")) {
            String value = pair.substring(pair.indexOf('=') + 1);
            if (pair.startsWith("code=")) {
                back = new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8).trim();
            } else if (pair.startsWith("state=")) {
                state = value;
            }
        }
        String code = customer.activation + "#" + Bank.randomHex(8);
        return back + "?code=" + URLEncoder.encode(Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8) + "&state=" + state;
    }

    /**
     * nkPobierzDane, the new-client application (before any registration), by req: "produkty" the
     * bank's offer (newClient of bank.xml; descriptions, RODO text and statements in Base64);
     * "edoCode" starts the e-ID confirmation of the applicant (drugieImie first name, nrTel phone)
     * and answers its code and challenge; "edo" with that challenge (token) answers edoStatus
     * VERIFIED and the identity the e-ID confirmed (daneEdo), once the applicant has confirmed,
     * else PENDING.
     */
    static synchronized String newClient(Bank bank, Bank.Request request) {
        Element offer = Bank.children(bank.xml, "newClient").get(0);
        Map<String, Application> applications = APPLICATIONS.computeIfAbsent(bank, b -> new HashMap<>());
        switch (request.get("req")) {
            case "produkty": {
                StringBuilder xml = new StringBuilder("<resp><result>OK</result>")
                        .append(Bank.tag("rodo", base64(offer.getAttribute("rodo")))).append("<segm>");
                for (Element segment : Bank.children(offer, "segment")) {
                    xml.append("<s>").append(Bank.tag("nazwa", segment.getAttribute("name")))
                            .append(Bank.tag("opis", segment.getAttribute("description")))
                            .append(Bank.tag("edoApp", segment.getAttribute("edo")))
                            .append(Bank.tag("ewniosek", segment.getAttribute("form"))).append("<konta>");
                    for (Element account : Bank.children(segment, "accountKind")) {
                        xml.append("<k>").append(Bank.tag("nazwa", account.getAttribute("name")))
                                .append(Bank.tag("oplata", account.getAttribute("fee")))
                                .append(Bank.tag("opis", base64(account.getAttribute("description")))).append("</k>");
                    }
                    xml.append("</konta><prod>");
                    for (Element product : Bank.children(segment, "product")) {
                        xml.append("<p>").append(Bank.tag("id", product.getAttribute("id")))
                                .append(Bank.tag("nazwa", product.getAttribute("name")))
                                .append(Bank.tag("link", product.getAttribute("link"))).append("</p>");
                    }
                    xml.append("</prod></s>");
                }
                xml.append("</segm><oswiadczenia>");
                for (Element statement : Bank.children(offer, "statement")) {
                    xml.append(Bank.tag("o", base64(statement.getAttribute("text"))));
                }
                xml.append("</oswiadczenia><info>");
                for (Element channel : Bank.children(offer, "infoChannel")) {
                    xml.append(Bank.tag("i", channel.getAttribute("name")));
                }
                xml.append("</info><zgody>");
                for (Element consent : Bank.children(offer, "consent")) {
                    xml.append("<z>").append(Bank.tag("id", consent.getAttribute("id")))
                            .append(Bank.tag("tresc", consent.getAttribute("text"))).append("</z>");
                }
                return xml.append("</zgody></resp>").toString();
            }
            case "edoCode": {
                if (request.get("drugieImie").isEmpty() || request.get("nrTel").replaceAll("\\D", "").length() < 9) {
                    return Bank.error("NOK_APP", "Podaj imię i numer telefonu.");
                }
                Application application = new Application();
                application.code = String.valueOf(10000000 + RANDOM.nextInt(90000000));
                application.phone = request.get("nrTel").replaceAll("\\D", "");
                String challenge = Bank.randomHex(16);
                applications.put(challenge, application);
                return "<resp><result>OK</result>" + Bank.tag("code", application.code)
                        + Bank.tag("challenge", challenge) + "</resp>";
            }
            case "edo": {
                Application application = applications.get(request.get("token"));
                if (application == null) {
                    return Bank.error("NOK_APP", "Nieznany wniosek.");
                }
                if (!application.confirmed) {
                    return "<resp><result>OK</result>" + Bank.tag("edoStatus", "PENDING") + "</resp>";
                }
                Element eid = Bank.children(offer, "eid").get(0);
                return "<resp><result>OK</result>" + Bank.tag("edoStatus", "VERIFIED") + "<daneEdo>"
                        + Bank.tag("imie", eid.getAttribute("firstName")) + Bank.tag("drugieImie", eid.getAttribute("secondName"))
                        + Bank.tag("nazwisko", eid.getAttribute("lastName")) + Bank.tag("nazwiskoRodowe", eid.getAttribute("maidenName"))
                        + Bank.tag("imieMatki", eid.getAttribute("motherName")) + Bank.tag("dataUrodzenia", eid.getAttribute("birthDate"))
                        + Bank.tag("pesel", eid.getAttribute("pesel")) + Bank.tag("miejsceUrodzenia", eid.getAttribute("birthPlace"))
                        + Bank.tag("krajUrodzenia", eid.getAttribute("country")) + Bank.tag("obywatelstwo", eid.getAttribute("citizenship"))
                        + Bank.tag("numerDO", eid.getAttribute("document")) + Bank.tag("dataWaznosciDO", eid.getAttribute("expires"))
                        + Bank.tag("organWydajacyDO", eid.getAttribute("issuer")) + "</daneEdo></resp>";
            }
            default:
                return Bank.error("NOK_APP", "Operacja jest niedostępna.");
        }
    }

    /**
     * The applicant confirms the application with the e-ID, in the e-ID app on the phone whose
     * number the application gave (digits, with the country code): the next "edo" request of that
     * application answers VERIFIED. False when no application gave that number.
     */
    public static synchronized boolean confirmIdentity(Bank bank, String phone) {
        for (Application application : APPLICATIONS.getOrDefault(bank, new HashMap<>()).values()) {
            if (application.phone.equals(phone)) {
                application.confirmed = true;
                return true;
            }
        }
        return false;
    }

    /** pobierzPoi, before login too: the bank's branches and ATMs (branch of bank.xml). */
    static String branches(Bank bank) {
        StringBuilder xml = new StringBuilder("<resp><result>OK</result><placowki>");
        for (Element branch : Bank.children(bank.xml, "branch")) {
            xml.append("<placowka>").append(Bank.tag("nazwa", branch.getAttribute("name")))
                    .append(Bank.tag("typ", branch.getAttribute("type")))
                    .append(Bank.tag("szerokosc", branch.getAttribute("latitude")))
                    .append(Bank.tag("dlugosc", branch.getAttribute("longitude")))
                    .append(Bank.tag("ulica", branch.getAttribute("street")))
                    .append(Bank.tag("kod", branch.getAttribute("postalCode")))
                    .append(Bank.tag("miasto", branch.getAttribute("city")))
                    .append(Bank.tag("kraj", "Polska")).append("</placowka>");
        }
        return xml.append("</placowki></resp>").toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
