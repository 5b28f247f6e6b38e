/*
 * Stand-in for the bank's server (see Bank.java): dodajKontrahenta, a payee saved from an
 * operation of the history, kept among the customer's <payeeGroup> and <payee> elements of
 * bank.xml, which the payee lists and the transfer forms' picker read.
 */
package standin.bank;

final class ContractorProcedures implements Bank.Part {

    @Override
    public String run(Bank bank, Bank.Session session, Bank.Customer customer, Bank.Request request) {
        return request.proc.equals("dodajKontrahenta") ? addPayee(session, customer, request) : null;
    }

    /**
     * dodajKontrahenta: the payee opis with the account rachunek and the lines nazwa1 to nazwa4,
     * into the group grupaId, or for -1 into a new group named grupa.
     */
    private static String addPayee(Bank.Session session, Bank.Customer customer, Bank.Request request) {
        if (!Bank.pinOk(session, request)) {
            return Bank.badPin();
        }
        if (!TransferProcedures.validNrb(request.get("rachunek"))) {
            return Bank.error("NOK", "Nieprawidłowy numer rachunku.");
        }
        String city = String.join(" ", request.get("nazwa2"), request.get("nazwa3"), request.get("nazwa4")).trim();
        TransferProcedures.addPayee(customer, request.get("opis"), request.get("grupaId"), request.get("grupa"),
                request.get("rachunek"), request.get("nazwa1"), city, "");
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }
}
