/*
 * Sends each Keycloak email through an Azure Communication Services email client instead of SMTP.
 * The constructor builds one client from a connection string and keeps a fixed sender address.
 * send wraps the recipient, subject and body in a single-recipient message and hands it to that
 * client. Any exception raised while building or submitting the message is logged and rethrown as
 * EmailException, so Keycloak's email callers see an ordinary email failure.
 */
package org.elbelio.bsbu.keycloak.acs;

import com.azure.communication.email.EmailClient;
import com.azure.communication.email.EmailClientBuilder;
import com.azure.communication.email.models.EmailAddress;
import com.azure.communication.email.models.EmailMessage;

import java.util.Collections;
import java.util.Map;

import org.keycloak.email.EmailException;
import org.keycloak.email.EmailSenderProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomEmailProvider implements EmailSenderProvider {
    private static final Logger LOG = LoggerFactory.getLogger(CustomEmailProvider.class);

    /**
     * Built once per provider instance in the constructor and reused for every send call on that
     * instance.
     */
    private final EmailClient emailClient;
    private final String senderMail;

    public CustomEmailProvider(String acsConnectionString, String senderMail) {
        this.emailClient = new EmailClientBuilder()
                .connectionString(acsConnectionString)
                .buildClient();
        this.senderMail = senderMail;
    }

    /**
     * The config map is ignored. The body is the HTML body when present; otherwise the plain text
     * body goes into the HTML slot, so a text-only email still has content.
     */
    @Override
    public void send(Map<String, String> config, String address, String subject, String textBody, String htmlBody) throws EmailException {
        LOG.info("******** Sending mail to: {}, from: {}", address, senderMail);
        try {
            EmailMessage emailMessage = new EmailMessage()
                    .setSenderAddress(senderMail)
                    .setToRecipients(Collections.singletonList(new EmailAddress(address)))
                    .setSubject(subject)
                    .setBodyHtml(htmlBody != null ? htmlBody : textBody);

            // The poller that beginSend returns is discarded, so this method does not wait for
            // delivery to finish.
            emailClient.beginSend(emailMessage, null);

            LOG.info("Email successfully sent to {}", address);
        } catch (Exception e) {
            LOG.error("Failed to send email to {}: {}", address, e.getMessage());
            // Keeps the original exception as the cause so its stack trace is kept in Keycloak's
            // logs.
            throw new EmailException(e.getMessage(), e);
        }
    }

    @Override
    public void validate(Map<String, String> config) {
        // The realm's SMTP settings are not used; the factory holds this sender's settings
    }

    @Override
    public void close() {
        // No resources to close
    }
}
