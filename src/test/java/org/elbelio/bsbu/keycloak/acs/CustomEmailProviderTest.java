/*
 * Runs an end-to-end check of the sender that CustomEmailProviderFactory builds. It starts
 * stubs/AcsEmailStub.java in a child JVM on a free port and makes the JVM trust the keystore that
 * the stub generates. It then configures the factory with a connection string for that port and
 * sends one mail with HTML and one with plain text only. The stub's mailbox file must hold both
 * messages in order, with HTML chosen over plain text. Once the stub is killed, a further send
 * must throw EmailException.
 */
package org.elbelio.bsbu.keycloak.acs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.keycloak.Config;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailSenderProvider;

/** Sends through the factory-built sender to the ACS stand-in in stubs/, started over HTTPS on a free port. */
class CustomEmailProviderTest {

    @Test
    void sendPostsSenderRecipientSubjectAndBodyToAcs() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and closing the socket at once leaves that
        // port open for the child to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path dir = Path.of("target/test-acs-stub");
        // The stub appends to the mailbox, so an old file would add earlier runs' messages to the
        // equality check below.
        Files.deleteIfExists(dir.resolve("mailbox.txt"));
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/AcsEmailStub.java", String.valueOf(port), dir.toString()).redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(stub.getInputStream()));
            // The stub prints its https URL only after server.start(), so the sends below wait
            // until it accepts connections.
            while (!output.readLine().contains("https://localhost")) {
                // keytool's lines come before the stand-in listens
            }
            // The stub's PKCS12 keystore doubles as the truststore, so the JDK's default SSL setup
            // accepts its self-signed localhost certificate; it is set before the sender opens any
            // connection.
            System.setProperty("javax.net.ssl.trustStore", dir.resolve("localhost.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            Config.Scope config = mock(Config.Scope.class);
            // Only the acsConnectionString key is mocked, and its endpoint is the stub's URL on
            // the chosen port.
            when(config.get(eq("acsConnectionString"), anyString()))
                    .thenReturn("endpoint=https://localhost:" + port + "/;accesskey=dGVzdC1rZXk=");
            CustomEmailProviderFactory factory = new CustomEmailProviderFactory();
            factory.init(config);
            EmailSenderProvider sender = factory.create(null);

            sender.send(Map.of(), "jane@example.org", "Html mail", "text body", "<p>html body</p>");
            sender.send(Map.of(), "joe@example.org", "Text mail", "text only", null);

            assertEquals("To: jane@example.org\nFrom: DoNotReply@sender.example\nSubject: Html mail\n\n<p>html body</p>\n----\n"
                            + "To: joe@example.org\nFrom: DoNotReply@sender.example\nSubject: Text mail\n\ntext only\n----\n",
                    Files.readString(dir.resolve("mailbox.txt")));

            // With ACS unreachable the caller must learn that the mail did not go out
            stub.destroy();
            // Waiting for exit makes sure the port is closed before the failing send is tried.
            stub.waitFor();
            assertThrows(EmailException.class, () -> sender.send(Map.of(), "jane@example.org", "Lost mail", "text", null));
        } finally {
            // This also stops the child when an assertion or setup step fails earlier, and it has
            // no effect if the process has already ended.
            stub.destroy();
        }
    }
}
