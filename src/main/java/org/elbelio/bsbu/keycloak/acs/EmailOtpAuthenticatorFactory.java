/*
 * Registers EmailOtpAuthenticator with Keycloak under the id "bsbu-email-otp-authenticator", and
 * that id is also its display name. create builds a new authenticator on each call; the
 * authenticator holds no instance fields. The remaining methods describe how the step appears when
 * building flows: which requirement levels may be chosen, its help text, and that it offers no
 * configuration properties.
 */
package org.elbelio.bsbu.keycloak.acs;

import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailOtpAuthenticatorFactory implements AuthenticatorFactory {
    private static final Logger LOG = LoggerFactory.getLogger(EmailOtpAuthenticatorFactory.class);
    /**
     * Flows refer to the step by this id, so changing it detaches existing flow executions from
     * this factory.
     */
    private static final String PROVIDER_ID = "bsbu-email-otp-authenticator";

    @Override
    public Authenticator create(KeycloakSession session) {
        return new EmailOtpAuthenticator();
    }

    @Override
    public void init(Config.Scope config) {
        LOG.info("Initializing the bsbu email otp custom authenticator....");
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

    @Override
    public String getDisplayType() {
        return PROVIDER_ID;
    }

    @Override
    public String getReferenceCategory() {
        return "";
    }

    @Override
    public boolean isUserSetupAllowed() {
        return true;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    /**
     * Lets an administrator set the step to required, alternative, conditional or disabled within
     * a flow.
     */
    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return new AuthenticationExecutionModel.Requirement[]{
                AuthenticationExecutionModel.Requirement.REQUIRED,
                AuthenticationExecutionModel.Requirement.ALTERNATIVE,
                AuthenticationExecutionModel.Requirement.CONDITIONAL,
                AuthenticationExecutionModel.Requirement.DISABLED
        };
    }

    @Override
    public String getHelpText() {
        return "Sends a one-time password to the user's email for login authentication.";
    }

    /**
     * An empty list means the configuration form for this step has no fields.
     */
    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return List.of();
    }

}
