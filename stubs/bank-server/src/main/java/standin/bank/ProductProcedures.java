/*
 * Stand-in for the bank's server, which can't be had: the procedures of the products part (credit
 * schedules, ATM quick loans, deposits, history confirmations), run against the customer's
 * in-memory products of bank.xml.
 */
package standin.bank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;

import org.w3c.dom.Element;

final class ProductProcedures implements Bank.Part {

    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        switch (request.proc) {
            case "pobierzHarmKred":
                return schedule(session, customer, request);
            case "pobierzBlokady":
                // a card's holds are the cards' part (CardProcedures)
                return request.get("idKarty").isEmpty() ? holds(bank, session, customer, request) : null;
            default:
                return null;
        }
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

    private static Element credit(Bank.Customer customer, String number) {
        for (Element credit : customer.credits) {
            if (credit.getAttribute("number").equals(number.replaceAll("\\s", ""))) {
                return credit;
            }
        }
        return null;
    }
}
