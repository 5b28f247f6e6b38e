/*
 * Stand-in for the bank's server (see Bank.java): the procedures of the tax transfer: the tax
 * forms are the customer's <taxForm> elements of bank.xml, the tax offices and their accounts its
 * <taxOffice> elements; the bank checks a tax transfer's recipient before its commission.
 */
package standin.bank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

final class TaxTransferProcedures implements Bank.Part {

    /** The bank's prefix of the payers' individual tax micro-accounts (from the number's third digit). */
    private static final String MICRO_ACCOUNTS = "10100071222";

    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        switch (request.proc) {
            case "pobierzSymbFormularzy":
                return forms(session, customer);
            case "pobierzRachunkiUS":
                return offices(session, customer, request);
            case "pobierzProwizje":
                // the commission itself, once the check passes, is TransferProcedures'
                return "US".equals(request.get("typ")) ? check(customer, request) : null;
            default:
                return null;
        }
    }

    /** pobierzSymbFormularzy: the tax forms, their kind of recipient and whether they need a period. */
    private String forms(Bank.Session session, Bank.Customer customer) {
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<formularze>");
        for (Element form : Bank.children(customer.xml, "taxForm")) {
            xml.append("<formularz>").append(Bank.tag("symbol", form.getAttribute("symbol")))
                    .append(Bank.tag("typ", form.getAttribute("type")))
                    .append(Bank.tag("okres", form.getAttribute("period")))
                    .append(Bank.tag("nrRach", form.getAttribute("account")))
                    .append(Bank.tag("nazwa1", form.getAttribute("recipient")))
                    .append(Bank.tag("nazwa2", ""))
                    .append(Bank.tag("adres", form.getAttribute("address"))).append("</formularz>");
        }
        return xml.append("</formularze></resp>").toString();
    }

    /** pobierzRachunkiUS: the tax offices that take the form symbol, in the town miasto when it is given. */
    private String offices(Bank.Session session, Bank.Customer customer, Bank.Request request) {
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<urzedy>");
        for (Element office : offices(customer, request.get("symbol"))) {
            if (office.getAttribute("city").toLowerCase().contains(request.get("miasto").trim().toLowerCase())) {
                xml.append("<urzad>").append(Bank.tag("kod", office.getAttribute("code")))
                        .append(Bank.tag("nazwa", office.getAttribute("name")))
                        .append(Bank.tag("adres", office.getAttribute("address")))
                        .append(Bank.tag("miasto", office.getAttribute("city")))
                        .append(Bank.tag("nrRach", office.getAttribute("account"))).append("</urzad>");
            }
        }
        return xml.append("</urzedy></resp>").toString();
    }

    private static List<Element> offices(Bank.Customer customer, String symbol) {
        List<Element> offices = new ArrayList<>();
        for (Element office : Bank.children(customer.xml, "taxOffice")) {
            if (Arrays.asList(office.getAttribute("forms").split(",")).contains(symbol)) {
                offices.add(office);
            }
        }
        return offices;
    }

    /**
     * pobierzProwizje of a tax transfer (typ US): the title /TI/…/OKR/…/SFP/… names the payer and the
     * form; a form's transfer goes to an office that takes the form (type 1), to the form's own
     * account (type 2) or to a tax micro-account (type 3). null when it may go on.
     */
    private String check(Bank.Customer customer, Bank.Request request) {
        String title = request.get("tytul");
        String recipient = request.get("rachOdb").replaceAll("\\s", "");
        int ti = title.indexOf("/TI/");
        int okr = title.indexOf("/OKR/");
        int sfp = title.indexOf("/SFP/");
        if (ti < 0 || okr < ti + 5 || sfp < okr) {
            return Bank.error("NOK", "Nieprawidłowy tytuł przelewu podatkowego.");
        }
        String symbol = title.substring(sfp + 5).split("/")[0];
        for (Element form : Bank.children(customer.xml, "taxForm")) {
            if (!form.getAttribute("symbol").equals(symbol)) {
                continue;
            }
            boolean taken;
            switch (form.getAttribute("type")) {
                case "1":
                    taken = offices(customer, symbol).stream().anyMatch(o -> o.getAttribute("account").equals(recipient));
                    break;
                case "2":
                    taken = form.getAttribute("account").equals(recipient);
                    break;
                default:
                    taken = recipient.length() == 26 && recipient.startsWith(MICRO_ACCOUNTS, 2);
            }
            if (!taken) {
                return Bank.error("NOK", "Rachunek odbiorcy nie jest rachunkiem podatkowym formularza " + symbol + ".");
            }
        }
        return null;
    }
}
