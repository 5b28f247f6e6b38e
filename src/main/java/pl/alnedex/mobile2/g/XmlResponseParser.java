/*
 * Turns an XML reply string into an OperationResult by walking it with a pull parser and copying
 * the text of the errCode, result and errUserDesc elements into it. getResultCode parses the reply
 * and keeps only the result text. Any failure is caught, and a fallback built from the raw reply
 * is returned instead, so neither method throws on malformed XML.
 */
package pl.alnedex.mobile2.g;

import kotlin.text.Charsets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.alnedex.mobile2.model.OperationResult;

public final class XmlResponseParser {

    /** The reply's result element ("" when it has none). */
    public final String getResultCode(String response) {
        // Parses the whole reply again on each call, since nothing is cached between calls.
        String result = parse(response).getResult();
        return result == null ? "" : result;
    }

    public final OperationResult parse(String response) {
        try {
            XmlPullParser newPullParser = XmlPullParserFactory.newInstance().newPullParser();
            // With namespace processing off, a prefixed tag keeps its prefix in getName and so
            // matches no case below.
            newPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            InputStream byteArrayInputStream = new ByteArrayInputStream(response.getBytes(Charsets.UTF_8));
            newPullParser.setInput(byteArrayInputStream, null);
            OperationResult operationResult = new OperationResult();
            int eventType = newPullParser.getEventType();
            // 1 is XmlPullParser.END_DOCUMENT
            while (eventType != 1) {
                String name = newPullParser.getName();
                if (name != null) {
                    // Each case compares name.hashCode() and then confirms the name with equals.
                    // nextText leaves the parser on the element's end tag, and next() then steps
                    // past it. An element that holds child elements makes nextText throw, which
                    // discards everything read so far.
                    switch (name.hashCode()) {
                        case -1480298254:
                            if (name.equals("errCode")) {
                                operationResult.setErrorCode(newPullParser.nextText());
                                break;
                            }
                            break;
                        case -934426595:
                            if (name.equals("result")) {
                                operationResult.setResult(newPullParser.nextText());
                                break;
                            }
                            break;
                        case -2124859007:
                            if (name.equals("errUserDesc")) {
                                operationResult.setErrorDesc(newPullParser.nextText());
                                break;
                            }
                            break;
                    }
                }
                eventType = newPullParser.next();
            }
            return operationResult;
        } catch (Exception e) {
            return new OperationResult(response, null, null);
        }
    }
}
