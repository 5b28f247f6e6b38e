/*
 * Stand-in for the bank's server, which can't be had: the procedures of start and access beyond
 * the QR registration and login (the bank's registration page, the new-client application, the
 * branches), against Bank's in-memory state.
 */
package standin.bank;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class AccessProcedures implements Bank.Part {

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
}
