/*
 * Stand-in for the Azure Communication Services Email endpoint, for local runs and tests only; a
 * real deployment points the sender at its own ACS resource. It runs with the JDK alone:
 *
 *   java stubs/AcsEmailStub.java [port, default 9443] [folder, default target/acs-stub]
 *
 * It serves HTTPS on localhost with a self-signed certificate that keytool makes in the folder
 * (localhost.p12, password "changeit", and localhost.pem for clients to trust), answers
 * POST /emails:send, and delivers each accepted message by appending it to folder/mailbox.txt.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AcsEmailStub {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9443;
        Path dir = Files.createDirectories(Path.of(args.length > 1 ? args[1] : "target/acs-stub"));
        Path store = dir.resolve("localhost.p12");
        if (!Files.exists(store)) {
            keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-keystore", store.toString());
            keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", store.toString(),
                    "-file", dir.resolve("localhost.pem").toString());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Path mailbox = dir.resolve("mailbox.txt");
        // Any request to this path is accepted without checking its method, its Authorization or
        // signature headers or the api-version query, and no handler serves the returned
        // Operation-Location URL. ACS, by contrast, rejects unsigned requests and lets clients
        // poll that URL for the send status.
        server.createContext("/emails:send", exchange -> send(exchange, mailbox, port));
        server.start();
        System.out.println("ACS email stand-in on https://localhost:" + port + "/, mailbox " + mailbox);
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        command[1] = "-storepass";
        command[2] = new String(PASSWORD);
        System.arraycopy(args, 0, command, 3, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }

    /** Body: {senderAddress, content: {subject, plainText?, html?}, recipients: {to: [{address}]}}. */
    private static void send(HttpExchange exchange, Path mailbox, int port) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sender = field(body, "senderAddress");
        String subject = field(body, "subject");
        int to = body.indexOf("\"to\"");
        // Only the first address after the to key is delivered, and cc, bcc and any further to
        // recipients are dropped, whereas ACS sends to every listed recipient.
        String recipient = to < 0 ? null : field(body.substring(to), "address");
        String content = field(body, "html");
        if (sender == null || recipient == null || subject == null) {
            reply(exchange, 400, "{\"error\":{\"code\":\"BadRequest\","
                    + "\"message\":\"senderAddress, recipients and subject are required\"}}");
        } else {
            String id = UUID.randomUUID().toString();
            String mail = "To: " + recipient + "\nFrom: " + sender + "\nSubject: " + subject + "\n\n"
                    + (content != null ? content : field(body, "plainText")) + "\n----\n";
            Files.writeString(mailbox, mail, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println("Delivered " + id + " to " + recipient);
            exchange.getResponseHeaders().set("Operation-Location",
                    "https://localhost:" + port + "/emails/operations/" + id + "?api-version=2023-03-31");
            reply(exchange, 202, "{\"id\":\"" + id + "\",\"status\":\"Running\"}");
        }
    }

    /** The first string value of the given JSON key, unescaped, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        String s = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                switch (c) {
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    default -> out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
