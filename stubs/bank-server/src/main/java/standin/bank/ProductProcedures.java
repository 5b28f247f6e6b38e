/*
 * Stand-in for the bank's server, which can't be had: the procedures of the products part (credit
 * schedules, ATM quick loans, deposits and the deposit types offered, history confirmations), run
 * against the customer's in-memory products of bank.xml.
 */
package standin.bank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

final class ProductProcedures implements Bank.Part {

    /** Per customer, the confirmations sent by e-mail ("<address> <document number>"): the bank's mail. */
    private final Map<Bank.Customer, List<String>> mails = new WeakHashMap<>();

    List<String> mails(Bank.Customer customer) {
        return mails.computeIfAbsent(customer, c -> new ArrayList<>());
    }

    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        switch (request.proc) {
            case "pobierzSrodki":
                return funds(bank, session, customer, request);
            case "pobierzHarmKred":
                return schedule(session, customer, request);
            case "pobierzBlokady":
                // a card's holds are the cards' part (CardProcedures)
                return request.get("idKarty").isEmpty() ? holds(bank, session, customer, request) : null;
            case "atmKwotyPozyczki":
                return loanOffer(bank, session, customer, request);
            case "atmBiorePozyczke":
                return takeLoan(bank, session, customer, request);
            case "zamknijLokate":
                return closeDeposit(bank, session, customer, request);
            case "pobierzTypyLokat":
                return depositTypes(bank, session, customer, request);
            case "otworzLokate":
                return openDeposit(bank, session, customer, request);
            case "potwierdzenieEmail":
                return confirmation(bank, session, customer, request, true);
            case "potwierdzeniePdf":
                return confirmation(bank, session, customer, request, false);
            default:
                return null;
        }
    }

    /**
     * pobierzSrodki: what came into the account nrRach (przychody) and went out of it (wydatki)
     * since the first of this month, and the scale of the home card's rings (skala), the larger.
     */
    private static String funds(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        if (account == null) {
            return Bank.error("NOK_APP", "Nieznany rachunek.");
        }
        LocalDate from = LocalDate.now().withDayOfMonth(1);
        BigDecimal in = BigDecimal.ZERO;
        BigDecimal out = BigDecimal.ZERO;
        for (Bank.Operation operation : account.operations) {
            if (!operation.date.isBefore(from)) {
                in = operation.amount.signum() > 0 ? in.add(operation.amount) : in;
                out = operation.amount.signum() < 0 ? out.subtract(operation.amount) : out;
            }
        }
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + Bank.tag("dataOd", from.toString())
                + Bank.tag("dataDo", LocalDate.now().toString()) + Bank.tag("przychody", Bank.money(in))
                + Bank.tag("wydatki", Bank.money(out)) + Bank.tag("skala", Bank.money(in.max(out))) + "</resp>";
    }

    /**
     * pobierzHarmKred: the instalments still to pay on the credit nrRach: monthly from its next
     * instalment date, interest on what is left at the credit's rate, the rest of the instalment
     * capital, until nothing is left.
     */
    private static String schedule(Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Element credit = credit(customer, request.get("nrRach"));
        if (credit == null) {
            return Bank.error("NOK_APP", "Nieznany kredyt.");
        }
        BigDecimal left = Bank.amount(credit.getAttribute("left"));
        BigDecimal installment = Bank.amount(credit.getAttribute("installment"));
        BigDecimal monthlyRate = Bank.amount(credit.getAttribute("rate")).divide(BigDecimal.valueOf(1200), 10, RoundingMode.HALF_UP);
        LocalDate date = LocalDate.now().plusDays(Long.parseLong(credit.getAttribute("next")));
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id))
                .append(Bank.tag("nrRach", credit.getAttribute("number"))).append("<raty>");
        while (left.signum() > 0) {
            BigDecimal interest = left.multiply(monthlyRate).setScale(2, RoundingMode.HALF_UP);
            BigDecimal capital = installment.subtract(interest).min(left);
            if (capital.signum() <= 0) {
                break;
            }
            xml.append("<rata>").append(Bank.tag("data", date.toString())).append(Bank.tag("kapital", Bank.money(capital)))
                    .append(Bank.tag("odsetki", Bank.money(interest))).append(Bank.tag("waluta", credit.getAttribute("currency")))
                    .append("</rata>");
            left = left.subtract(capital);
            date = date.plusMonths(1);
        }
        return xml.append("</raty></resp>").toString();
    }

    /** pobierzBlokady: the holds (bank.xml hold) on the account nrRach. */
    private static String holds(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        if (account == null) {
            return Bank.error("NOK_APP", "Nieznany rachunek.");
        }
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<blokady>");
        for (Element hold : Bank.children(customer.xml, "hold")) {
            if (bank.account(customer, hold.getAttribute("account")) == account) {
                xml.append("<blokada>").append(Bank.tag("kwota", hold.getAttribute("amount")))
                        .append(Bank.tag("waluta", account.currency)).append(Bank.tag("opis", hold.getAttribute("title")))
                        .append("</blokada>");
            }
        }
        return xml.append("</blokady></resp>").toString();
    }

    /**
     * atmKwotyPozyczki: the ATM quick loan offer (bank.xml atmloan) on the account nrRach while it
     * offers one; description and terms go Base64-encoded, as the app shows them as HTML.
     */
    private static String loanOffer(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        if (account == null) {
            return Bank.error("NOK_APP", "Nieznany rachunek.");
        }
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id));
        for (Element offer : Bank.children(customer.xml, "atmloan")) {
            if (!account.quickLoan) {
                break;
            }
            xml.append("<oferta>").append(Bank.tag("idOferty", offer.getAttribute("id"))).append(Bank.tag("id", offer.getAttribute("id")))
                    .append(Bank.tag("nazwa", offer.getAttribute("name"))).append("<opcje>");
            for (Element option : Bank.children(offer, "option")) {
                xml.append("<opcja>").append(Bank.tag("kwota", option.getAttribute("amount")))
                        .append(Bank.tag("opis", base64(option.getAttribute("description"))))
                        .append(Bank.tag("regulamin", base64(option.getAttribute("terms"))))
                        .append(Bank.tag("link", option.getAttribute("link"))).append("</opcja>");
            }
            xml.append("</opcje></oferta>");
        }
        return xml.append("</resp>").toString();
    }

    /**
     * atmBiorePozyczke: with the PIN of the registration, one of the offer's amounts is paid out
     * to the account nrRach, which then offers no further quick loan.
     */
    private static String takeLoan(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        if (account == null || !account.quickLoan) {
            return Bank.error("NOK_APP", "Pożyczka nie jest dostępna dla tego rachunku.");
        }
        BigDecimal amount = Bank.amount(request.get("kwota"));
        for (Element offer : Bank.children(customer.xml, "atmloan")) {
            for (Element option : Bank.children(offer, "option")) {
                if (Bank.amount(option.getAttribute("amount")).compareTo(amount) == 0 && amount.signum() > 0) {
                    bank.book(account, amount, offer.getAttribute("name"), "", offer.getAttribute("name") + " " + offer.getAttribute("id"));
                    account.quickLoan = false;
                    return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
                }
            }
        }
        return Bank.error("NOK_APP", "Nieprawidłowa kwota pożyczki.");
    }

    /**
     * potwierdzenieEmail / potwierdzeniePdf: the confirmation of the operation nrDokumentu of the
     * account nrRach: sent to email (recorded in mails), or returned as a one-page PDF.
     */
    private String confirmation(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request, boolean mail) {
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        Bank.Operation operation = null;
        for (int i = 0; account != null && i < account.operations.size(); i++) {
            if (account.operations.get(i).id.equals(request.get("nrDokumentu"))) {
                operation = account.operations.get(i);
            }
        }
        if (operation == null) {
            return Bank.error("NOK_APP", "Nieznana operacja.");
        }
        if (mail) {
            if (!request.get("email").contains("@")) {
                return Bank.error("NOK_APP", "Nieprawidłowy adres e-mail.");
            }
            mails(customer).add(request.get("email") + " " + operation.id);
            return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
        }
        String text = "Potwierdzenie operacji " + operation.id + " z " + operation.date + ": " + operation.title + ", "
                + Bank.money(operation.amount) + " " + account.currency;
        return "<resp><result>OK</result>" + Bank.tag("s", session.id)
                + Bank.tag("potwierdzenie", Base64.getEncoder().encodeToString(pdf(text))) + "</resp>";
    }

    /** A one-page PDF showing the line of text (ASCII letters; others as '?'). */
    private static byte[] pdf(String text) {
        String line = text.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 12 Tf 40 800 Td (" + line + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * zamknijLokate: with the PIN of the registration, the deposit nrRachLokaty that may be closed
     * ends and its amount goes back to the account nrRach.
     */
    private static String closeDeposit(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        for (Element deposit : customer.deposits) {
            if (deposit.getAttribute("number").equals(request.get("nrRachLokaty").replaceAll("\\s", "")) && account != null) {
                if (!"yes".equals(deposit.getAttribute("closable"))) {
                    return Bank.error("NOK_APP", "Tej lokaty nie można zamknąć przed terminem.");
                }
                customer.deposits.remove(deposit);
                bank.book(account, Bank.amount(deposit.getAttribute("amount")), deposit.getAttribute("name"), deposit.getAttribute("number"),
                        "Zamknięcie lokaty " + deposit.getAttribute("name"));
                return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
            }
        }
        return Bank.error("NOK_APP", "Nieznana lokata lub rachunek.");
    }

    /**
     * pobierzTypyLokat: the deposit types (bank.xml depositType) in the currency of the account
     * nrRach (its id), each with its rate thresholds (threshold: from, rate).
     */
    private static String depositTypes(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        if (account == null) {
            return Bank.error("NOK_APP", "Nieznany rachunek.");
        }
        StringBuilder xml = new StringBuilder("<resp><result>OK</result>").append(Bank.tag("s", session.id)).append("<typyLokat>");
        for (Element type : Bank.children(customer.xml, "depositType")) {
            if (!type.getAttribute("currency").equals(account.currency)) {
                continue;
            }
            xml.append("<typ>").append(Bank.tag("id", type.getAttribute("id"))).append(Bank.tag("nazwa", type.getAttribute("name")))
                    .append(Bank.tag("waluta", type.getAttribute("currency"))).append(Bank.tag("okres", type.getAttribute("months") + " mies."))
                    .append(Bank.tag("rodzajOprocentowania", type.getAttribute("rateType"))).append(Bank.tag("typProgu", "K"))
                    .append(Bank.tag("kwotaMin", type.getAttribute("min"))).append(Bank.tag("kwotaMax", type.getAttribute("max")))
                    .append(Bank.tag("mnoznik", "0")).append(Bank.tag("dataOtwarcia", "0"))
                    .append(Bank.tag("wyborOdnawiania", type.getAttribute("renewalChoice")))
                    .append(Bank.tag("wyborOdsetek", type.getAttribute("interestChoice")))
                    .append(Bank.tag("regulamin", type.getAttribute("terms"))).append(Bank.tag("regulaminLink", type.getAttribute("termsLink")))
                    .append(Bank.tag("uwaga", type.getAttribute("note"))).append("<progi>");
            for (Element threshold : Bank.children(type, "threshold")) {
                xml.append("<prog>").append(Bank.tag("od", threshold.getAttribute("from")))
                        .append(Bank.tag("oprocentowanie", threshold.getAttribute("rate"))).append("</prog>");
            }
            xml.append("</progi></typ>");
        }
        return xml.append("</typyLokat></resp>").toString();
    }

    /**
     * otworzLokate: with the PIN of the registration, a deposit of the type kontoLokaty opens with
     * kwota from the account nrRach (its id): the amount leaves the account, and the deposit runs
     * for the type's months at the rate of the highest threshold the amount reaches, renewed or not
     * (odnawialna), its interest to the deposit or to the account (odsetkiDoLokaty).
     */
    private static String openDeposit(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        Bank.Account account = bank.account(customer, request.get("nrRach"));
        Element type = null;
        for (Element offered : Bank.children(customer.xml, "depositType")) {
            if (offered.getAttribute("id").equals(request.get("kontoLokaty")) && offered.getAttribute("note").isEmpty()) {
                type = offered;
            }
        }
        if (account == null || type == null || !type.getAttribute("currency").equals(account.currency)
                || !type.getAttribute("currency").equals(request.get("waluta"))) {
            return Bank.error("NOK_APP", "Tej lokaty nie można otworzyć z tego rachunku.");
        }
        BigDecimal amount = Bank.amount(request.get("kwota"));
        BigDecimal max = Bank.amount(type.getAttribute("max"));
        if (amount.compareTo(Bank.amount(type.getAttribute("min"))) < 0 || amount.signum() <= 0
                || (max.signum() > 0 && amount.compareTo(max) > 0)) {
            return Bank.error("NOK_APP", "Kwota lokaty jest poza jej progami.");
        }
        if (amount.compareTo(account.balance.subtract(account.locked)) > 0) {
            return Bank.error("NOK_APP", "Brak wystarczających środków na rachunku.");
        }
        String rate = "";
        for (Element threshold : Bank.children(type, "threshold")) {
            if (amount.compareTo(Bank.amount(threshold.getAttribute("from"))) >= 0) {
                rate = threshold.getAttribute("rate");
            }
        }
        int n = customer.deposits.size() + 1;
        while (depositNumbered(customer, String.format("7999990001000000005555%04d", n)) != null) {
            n++;
        }
        Element deposit = customer.xml.getOwnerDocument().createElement("deposit");
        deposit.setAttribute("id", String.valueOf(20 + n));
        deposit.setAttribute("number", String.format("7999990001000000005555%04d", n));
        deposit.setAttribute("name", type.getAttribute("name"));
        deposit.setAttribute("currency", account.currency);
        deposit.setAttribute("amount", Bank.money(amount));
        deposit.setAttribute("rate", rate);
        deposit.setAttribute("opened", "0");
        LocalDate today = LocalDate.now();
        deposit.setAttribute("ends", String.valueOf(today.until(today.plusMonths(Long.parseLong(type.getAttribute("months"))), ChronoUnit.DAYS)));
        deposit.setAttribute("account", account.id);
        deposit.setAttribute("closable", "yes");
        deposit.setAttribute("months", type.getAttribute("months"));
        deposit.setAttribute("rateType", type.getAttribute("rateType"));
        deposit.setAttribute("renewal", Boolean.parseBoolean(request.get("odnawialna")) ? "yes" : "no");
        deposit.setAttribute("interestToDeposit", Boolean.parseBoolean(request.get("odsetkiDoLokaty")) ? "yes" : "no");
        customer.deposits.add(deposit);
        bank.book(account, amount.negate(), type.getAttribute("name"), deposit.getAttribute("number"), "Otwarcie lokaty " + type.getAttribute("name"));
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }

    private static Element depositNumbered(Bank.Customer customer, String number) {
        for (Element deposit : customer.deposits) {
            if (deposit.getAttribute("number").equals(number)) {
                return deposit;
            }
        }
        return null;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Element credit(Bank.Customer customer, String number) {
        for (Element credit : customer.credits) {
            if (credit.getAttribute("number").equals(number.replaceAll("\\s", ""))) {
                return credit;
            }
        }
        return null;
    }
}
