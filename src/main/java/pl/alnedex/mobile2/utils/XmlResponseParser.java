package pl.alnedex.mobile2.utils;

import com.google.gson.Gson;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Address;
import pl.alnedex.mobile2.model.CardLimit;
import pl.alnedex.mobile2.model.family.Child;
import pl.alnedex.mobile2.model.family.Device;

/**
 * Turns "resp" XML replies into JSON or delimited strings. A parse also stores any "s" value as
 * the session id and, when the document parses, saves the last response in the session held by
 * App.component.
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
        Address address = new Address();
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
                                App.component.session().session().setSessionId(value);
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
                                                    // An exception from the formatter aborts the whole
                                                    // parse with "error".
                                                    child.setNrb(BankAccountNumber.Companion.format(value_rest));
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
                                // Error fields go onto the same Address as the result. A later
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
                                            address.setErrorDescription(value_rest);
                                        else if ("errUserDesc".equalsIgnoreCase(name_rest))
                                            address.setErrorUserDescription(value_rest);
                                    }
                                }
                            }
                        }
                    }
                }

                // The response is saved on success too, so the session holds this reply's result
                // along with any error fields.
                App.component.session().session().setLastResponse(address);

                Gson gson = new Gson();
                return gson.toJson(children);
            } else {
                // When parseDocument gives null, the last response in the session is left
                // unchanged.
                return "error";
            }
        } catch (Exception e) {
            // The partly filled Address is still saved, so error details read before the failure
            // are kept.
            App.component.session().session().setLastResponse(address);
            return "error";
        }
    }

    /**
     * Returns "code#date" from the device entries under "urzadzenia". With several entries the
     * last values win. A missing tag leaves its side empty, so a reply with no devices gives "#".
     */
    public String parseDeviceCode(String xml) {
        Address address = new Address();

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
                                App.component.session().session().setSessionId(value);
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
                                            address.setErrorDescription(value_rest);
                                        else if ("errUserDesc".equalsIgnoreCase(name_rest))
                                            address.setErrorUserDescription(value_rest);
                                    }
                                }
                            }
                        }
                    }
                }

                App.component.session().session().setLastResponse(address);

                return code + "#" + date;
            } else {
                return "error";
            }
        } catch (Exception e) {
            App.component.session().session().setLastResponse(address);
            return "error";
        }
    }

    /**
     * Returns the devices under "urzadzenia" as a Gson JSON array, "[]" when there are none, or
     * "error". Session and error handling match parseAccounts.
     */
    public String parseDevices(String xml) {
        Address address = new Address();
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
                                App.component.session().session().setSessionId(value);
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
                                            address.setErrorDescription(value_rest);
                                        else if ("errUserDesc".equalsIgnoreCase(name_rest))
                                            address.setErrorUserDescription(value_rest);
                                    }
                                }
                            }
                        }
                    }
                }

                App.component.session().session().setLastResponse(address);

                Gson gson = new Gson();
                return gson.toJson(devices);
            } else {
                return "error";
            }
        } catch (Exception e) {
            App.component.session().session().setLastResponse(address);
            return "error";
        }
    }
}
