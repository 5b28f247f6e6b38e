/* Stand-in for the bank's server (it can't be had): the procedures of the services and the settings. */
package standin.bank;

import standin.bank.Bank.Customer;
import standin.bank.Bank.Request;
import standin.bank.Bank.Session;

/** The services (Junior, SSO) and the settings: PIN, biometrics, channels, notifications, access. */
final class ServiceProcedures implements Bank.Part {

    @Override
    public String run(Bank bank, Session session, Customer customer, Request request) {
        switch (request.proc) {
            case "zmienPin":
                return changePin(session, request);
            default:
                return null;
        }
    }

    /** zmienPin: pass is the hash of the current PIN, pass2 the new one's; the login checks it from now on. */
    private static String changePin(Session session, Request request) {
        if (!request.get("pass").equals(session.device.pass) || request.get("pass2").isEmpty()) {
            return Bank.badPin();
        }
        session.device.pass = request.get("pass2");
        return "<resp><result>OK</result>" + Bank.tag("s", session.id) + "</resp>";
    }
}
