/*
 * Registers the email sender under the id "default" and gives each Keycloak session a new
 * CustomEmailProvider. init runs once at startup and reads the connection string from the
 * provider's configuration scope, so it must run before create. Every provider created afterwards
 * shares those two values.
 */
package org.elbelio.bsbu.keycloak.acs;

import org.keycloak.Config;
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.email.EmailSenderProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomEmailProviderFactory implements EmailSenderProviderFactory {
    private static final Logger LOG = LoggerFactory.getLogger(CustomEmailProviderFactory.class);
    private static final String PROVIDER_ID = "default";

    private String acsConnectionString;
    private String acsFromAddress;

    @Override
    public EmailSenderProvider create(KeycloakSession session) {

        return new CustomEmailProvider(acsConnectionString, acsFromAddress);
    }

    @Override
    public void init(Config.Scope config) {

        // Falls back to the built-in connection string when the scope has no acsConnectionString
        // key.
        this.acsConnectionString = config.get("acsConnectionString",
                "endpoint=https://communication-service.example/;accesskey=<ACS_ACCESS_KEY>");
        // The sender address is set here in code and is not read from configuration.
        this.acsFromAddress = "DoNotReply@sender.example";
        LOG.info("Initialized Custom Email Provider with ACS sender: {}", acsFromAddress);
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
        // No post-initialization required
    }

    @Override
    public void close() {
        // No resources to close
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
