/*
 * Stand-in for the bank's server, which can't be had. An HTTPS server on the loopback address,
 * port chosen at start, that speaks the app's protocol: mutual TLS 1.2 with the key stores made by
 * stubs/tls/make-keys.sh, the request path <TOTP of the Base32 key, 10 digits><channel digit>,
 * the JSON envelope arg1..arg4 with the XML request encrypted by AES-CBC under a key wrapped with
 * the server's RSA key, and the reply encrypted with the same AES key and IV. The procedures run
 * against the in-memory state of Bank, loaded from stubs/bank-server/bank.xml.
 *
 * Tests and the start run it in-process:
 *     BankServer server = BankServer.start();   // files relative to the working directory
 *     // the app's default SharedPreferences "serverUrl", "primaryUrl" and "fallbackUrl"
 *     // (App.getBaseUrl, ApiClient) := server.getBaseUrl()
 *     server.stop();
 */
package standin.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public final class BankServer {

    /** Seconds per TOTP step, as ApiClient passes it to TotpGenerator. */
    private static final long TOTP_STEP = 9000;

    private final HttpsServer server;
    private final Bank bank;
    private final PrivateKey privateKey;
    private final RSAPublicKey publicKey;

    private BankServer(HttpsServer server, Bank bank, PrivateKey privateKey, RSAPublicKey publicKey) {
        this.server = server;
        this.bank = bank;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /** Starts with the files under the working directory (the project root in tests). */
    public static BankServer start() throws Exception {
        return start(new File("."));
    }

    /**
     * Starts on a free port of the loopback address with root/stubs/bank-server/bank.xml,
     * root/stubs/bank-server/server.p12 and its password from root/stubs/tls/keys.properties.
     */
    public static BankServer start(File root) throws Exception {
        Properties passwords = new Properties();
        try (InputStream in = new FileInputStream(new File(root, "stubs/tls/keys.properties"))) {
            passwords.load(in);
        }
        char[] password = passwords.getProperty("server").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(root, "stubs/bank-server/server.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        Bank bank = Bank.load(new File(root, "stubs/bank-server/bank.xml"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                // the app presents R.raw.client; a connection without a client certificate fails
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                ssl.setProtocols(new String[]{"TLSv1.2"});
                params.setSSLParameters(ssl);
            }
        });
        BankServer bankServer = new BankServer(https, bank, (PrivateKey) store.getKey("server", password),
                (RSAPublicKey) store.getCertificate("server").getPublicKey());
        https.createContext("/", bankServer::handle);
        https.start();
        bank.setServer(bankServer.getBaseUrl(), Base64.getEncoder().encodeToString(bankServer.publicKey.getEncoded()),
                bankServer.xmlKey());
        return bankServer;
    }

    /** "https://<loopback address>:<port>", the value for the app's base URL settings. */
    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        return "https://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public Bank getBank() {
        return bank;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        String body;
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (path.length != 3 || !path[1].equals("api") || !path[2].matches("\\d{11}")) {
                status = 404;
                body = "\"404\"";
            } else if (!totpMatches(path[2].substring(0, 10))) {
                // ApiClient turns the quoted 403 into NOK_APP403
                status = 403;
                body = "\"403\"";
            } else {
                body = answer(path[2].charAt(10) - '0', parseEnvelope(request));
            }
        } catch (Exception e) {
            status = 500;
            body = "\"500\"";
        }
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    /**
     * Channel 4 (C) asks the server time; channel 1 (A) with arg4 "zapas" registers a device; a
     * request without arg3 and arg4 is one of the registration screens' plain requests, answered
     * with Base64 of JSON: channel 2 (B) a value list ("bankList"), channel 1 (A) one bank's
     * information by its code; channel 1 (A) with arg4 "<AES>#<IV>" and no arg3 is the new-client
     * application (nkPobierzDane). Everything else is an encrypted request of a registered device.
     */
    private String answer(int channel, Map<String, String> args) throws Exception {
        if (channel == 4) {
            return String.valueOf(System.currentTimeMillis() / 1000);
        }
        if (channel == 1 && "zapas".equals(args.get("arg4"))) {
            return register(args);
        }
        if (channel == 1 && args.getOrDefault("arg3", "").isEmpty() && args.getOrDefault("arg4", "").contains("#")) {
            // nkPobierzDane, the new-client application: AES under the app's own key, the IV after '#'
            String[] parts = args.get("arg4").split("#");
            byte[] key = Base64.getDecoder().decode(bank.xml.getAttribute("appAesKey"));
            byte[] iv = Base64.getDecoder().decode(parts[1]);
            Bank.Request request = Bank.Request.parse(aes(Cipher.DECRYPT_MODE, key, iv, parts[0]));
            return aes(Cipher.ENCRYPT_MODE, key, iv, AccessProcedures.newClient(bank, request));
        }
        if (args.getOrDefault("arg3", "").isEmpty() && args.getOrDefault("arg4", "").isEmpty()) {
            String answer = channel == 2 ? bank.valueList(args.get("arg2"))
                    : channel == 1 ? bank.bankInfo(args.get("arg2")) : null;
            return answer == null ? "\"404\"" : base64(answer);
        }
        Bank.Device device = bank.device(args.get("arg2"), args.get("arg1"));
        String secret = rsaDecryptText(args.get("arg3"));
        // the app keeps the token from the registration reply with a leading '#'
        if (device == null || secret == null || !device.token.equals(secret.replaceFirst("^#", ""))) {
            // plain XML: the app's decryption fails and it parses the raw reply
            return Bank.error("ERR_DEL", "Urządzenie nie jest zarejestrowane w banku.");
        }
        String[] parts = args.getOrDefault("arg4", "").split("#");
        if (parts.length != 3) {
            return Bank.error("NOK_APP", "Nieprawidłowe żądanie.");
        }
        byte[] key = rsaDecrypt(parts[1]);
        byte[] iv = Base64.getDecoder().decode(parts[2]);
        String plain = aes(Cipher.DECRYPT_MODE, key, iv, parts[0]);
        // a signed request is "<req>…</req>#<SHA256withRSA signature of the XML>"
        Boolean signed = null;
        String xml = plain;
        if (!plain.trim().endsWith("</req>")) {
            int cut = plain.lastIndexOf('#');
            xml = plain.substring(0, cut);
            // or with the key of the fingerprint login, once biometrics are on
            signed = verify(device.publicKey, xml, plain.substring(cut + 1))
                    || (device.bioKey != null && verify(device.bioKey, xml, plain.substring(cut + 1)));
        }
        Bank.Request request = Bank.Request.parse(xml);
        String reply = bank.run(device, channel, request, signed);
        String encrypted = aes(Cipher.ENCRYPT_MODE, key, iv, reply);
        if (request.proc.equals("zaloguj")) {
            // login reply: ENC#accent colour#seed#server time in seconds#user token#user session
            return encrypted + "#" + bank.color + "#" + Bank.randomHex(8) + "#" + System.currentTimeMillis() / 1000 + "##";
        }
        return encrypted;
    }

    /**
     * arg3 is "<AES of the rejestruj XML>#<IV>", under the key that the customer's activation code
     * encodes; the reply is "<AES of the reply>#<device token>#<device id>".
     */
    private String register(Map<String, String> args) throws Exception {
        String[] parts = args.getOrDefault("arg3", "").split("#");
        if (parts.length != 2) {
            return Bank.error("NOK_APP", "Nieprawidłowe żądanie.");
        }
        byte[] iv = Base64.getDecoder().decode(parts[1]);
        for (Bank.Customer customer : bank.pendingActivations()) {
            byte[] key = Base64.getDecoder().decode(customer.activation);
            String xml;
            try {
                xml = aes(Cipher.DECRYPT_MODE, key, iv, parts[0]);
            } catch (Exception wrongKey) {
                continue;
            }
            if (!xml.startsWith("<req>")) {
                continue;
            }
            Bank.Device device = bank.register(customer, Bank.Request.parse(xml));
            if (device == null) {
                return Bank.error("NOK_REJ", "Nieprawidłowe dane rejestracji urządzenia.");
            }
            return aes(Cipher.ENCRYPT_MODE, key, iv, bank.registrationReply(device)) + "#" + device.token + "#" + device.id;
        }
        return Bank.error("NOK_REJ", "Kod aktywacyjny jest nieprawidłowy lub został już wykorzystany.");
    }

    /** The path code must be the TOTP of the bank's key or of the app's registration key. */
    private boolean totpMatches(String code) throws Exception {
        long step = System.currentTimeMillis() / 1000 / TOTP_STEP;
        for (String key : new String[]{bank.totpKey, bank.appKey}) {
            // the step before also counts, for a request sent just across a step boundary
            for (long s = step - 1; s <= step; s++) {
                if (totp(base32(key), s).equals(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** HMAC-SHA512 of the big-endian step, dynamic truncation, ten digits zero-padded. */
    static String totp(byte[] key, long step) throws Exception {
        byte[] counter = new byte[8];
        for (int i = 7; i >= 0; i--) {
            counter[i] = (byte) step;
            step >>= 8;
        }
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(key, "RAW"));
        byte[] hash = mac.doFinal(counter);
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%010d", binary);
    }

    /** RFC 4648 Base32; characters outside the alphabet are skipped, leftover bits dropped. */
    static byte[] base32(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.toUpperCase().toCharArray()) {
            int value = c >= 'A' && c <= 'Z' ? c - 'A' : c >= '2' && c <= '7' ? c - '2' + 26 : -1;
            if (value < 0) {
                continue;
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >> bits);
                buffer &= (1 << bits) - 1;
            }
        }
        return out.toByteArray();
    }

    /** The public key as RsaEncryptor reads it: Base64 of <RSAKeyValue> with Base64 numbers. */
    private String xmlKey() {
        Base64.Encoder b64 = Base64.getEncoder();
        String xml = "<RSAKeyValue><Modulus>" + b64.encodeToString(unsigned(publicKey.getModulus()))
                + "</Modulus><Exponent>" + b64.encodeToString(unsigned(publicKey.getPublicExponent()))
                + "</Exponent></RSAKeyValue>";
        return b64.encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    private byte[] rsaDecrypt(String base64) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        return rsa.doFinal(Base64.getDecoder().decode(base64));
    }

    private String rsaDecryptText(String base64) {
        try {
            return new String(rsaDecrypt(base64), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String aes(int mode, byte[] key, byte[] iv, String text) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(aes.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static boolean verify(String publicKey, String data, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The envelope is a flat JSON object of strings, as org.json writes it. */
    static Map<String, String> parseEnvelope(String json) {
        Map<String, String> values = new HashMap<>();
        int i = json.indexOf('{') + 1;
        while (i > 0 && i < json.length()) {
            int keyStart = json.indexOf('"', i);
            if (keyStart < 0) {
                break;
            }
            StringBuilder key = new StringBuilder();
            i = readString(json, keyStart + 1, key);
            i = json.indexOf(':', i) + 1;
            while (Character.isWhitespace(json.charAt(i))) {
                i++;
            }
            StringBuilder value = new StringBuilder();
            if (json.charAt(i) == '"') {
                i = readString(json, i + 1, value);
            } else {
                while (i < json.length() && ",}".indexOf(json.charAt(i)) < 0) {
                    value.append(json.charAt(i++));
                }
            }
            values.put(key.toString(), value.toString().trim());
            i = json.indexOf(',', i) + 1;
        }
        return values;
    }

    private static int readString(String json, int i, StringBuilder out) {
        while (json.charAt(i) != '"') {
            char c = json.charAt(i++);
            if (c == '\\') {
                char e = json.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(json.substring(i, i + 4), 16)); i += 4; break;
                    default: out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        return i + 1;
    }
}
