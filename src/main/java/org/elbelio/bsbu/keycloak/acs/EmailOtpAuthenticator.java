/*
 * Adds an email one-time-password step to a Keycloak login flow. authenticate checks that the user
 * has an email and then calls sendOtpEmail. That method makes a six-digit code, stores it as an
 * authentication-session note, mails it through the realm's email template provider and shows the
 * OTP form. action handles the form post: a resend request goes back through sendOtpEmail, and
 * anything else is checked by isValidOtp against the stored note. Between requests the only state
 * is three auth notes: the code, the last send time and the time that expiry counts from.
 */
package org.elbelio.bsbu.keycloak.acs;

import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailTemplateProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailOtpAuthenticator implements Authenticator {

    private static final Logger LOG = LoggerFactory.getLogger(EmailOtpAuthenticator.class);
    private static final String OTP_ATTRIBUTE = "emailOtp";
    private static final long OTP_EXPIRE_TIME_IN_MINUTES = 1L;
    private static final String OTP_EXPIRE_TIME_ATTRIBUTE = "otpExpireTime";
    private static final String LOGIN_OTP_PAGE = "bsbu-login-otp-form.ftl";
    private static final String LOGIN_OTP_EMAIL = "bsbu-otp-email.ftl";
    private static final String LAST_SENT_TIME_ATTRIBUTE = "lastSentTime";
    private static final long SECOND_IN_MILLIS = 1000L;

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        UserModel user = context.getUser();
        String email = user.getEmail();
        LOG.info("Authenticate the user: {}", email);
        // A user with no email cannot receive a code, so the flow fails here with a bad-request
        // error page and nothing is sent.
        if (email == null) {

            Response challenge = context.form().setError("invalidUserMessage").createErrorPage(Response.Status.BAD_REQUEST);
            context.failureChallenge(AuthenticationFlowError.INVALID_USER, challenge);
            return;
        }
        sendOtpEmail(context, "Otp has been sent to your email.");
    }

    public void sendOtpEmail(AuthenticationFlowContext context, String msg) {

        if (canOtpSend(context)) {
            // nextInt(1000000) gives 0 to 999999 and %06d pads the result, so 4271 becomes
            // "004271" and every code has six digits.
            String otp = String.format("%06d", new SecureRandom().nextInt(1000000));
            // Overwrites any earlier code, so after a resend only the newest code is accepted.
            context.getAuthenticationSession().setAuthNote(OTP_ATTRIBUTE, otp);
            Map<String, Object> data = new HashMap<>();
            data.put("emailOtp", otp);
            // The template receives the lifetime in minutes, here 1.
            data.put("otpExpireTime", OTP_EXPIRE_TIME_IN_MINUTES);
            try {
                context
                        .getSession()
                        .getProvider(EmailTemplateProvider.class)
                        .setRealm(context.getRealm())
                        .setUser(context.getUser())
                        .send("Your BSBU Login OTP Code", LOGIN_OTP_EMAIL, data);
            } catch (EmailException e) {
                LOG.error("Error while sending otp during login: ", e);
                context.getEvent().error("email_send_failed");
                Response challenge = context
                        .form()
                        .setError("Could not send OTP email.")
                        .createErrorPage(Response.Status.INTERNAL_SERVER_ERROR);
                // By this point canOtpSend has already recorded the send time, so a retry within
                // 30 seconds gets the wait message.
                context.failureChallenge(AuthenticationFlowError.INTERNAL_ERROR, challenge);
                return;
            }
            redirectOtpPage(context, msg);
        } else {
            // When the throttle blocks a send, the existing code and its expiry time stay
            // unchanged, and the form is shown again with the wait message.
            redirectOtpPage(context, "You must wait 30 second before resending OTP.");
        }
    }

    /**
     * Shows the OTP form with msg as displayMessage and registers it as the challenge. The
     * response is returned so action can reuse it in failureChallenge.
     */
    private Response redirectOtpPage(AuthenticationFlowContext context, String msg) {
        Response response = context
                .form()
                .setAttribute("displayMessage", msg)
                .createForm(LOGIN_OTP_PAGE);
        context.challenge(response);
        return response;
    }

    /**
     * Allows a send only if at least 30 seconds have passed since the last one. With no note the
     * last time counts as 0, so the first call passes. On success it records now as both the last
     * send time and the expiry start, before any email goes out. Example: last send at 1,000,000
     * ms and now at 1,025,000 ms give a 25,000 ms gap, which is below 30,000, so the result is
     * false.
     */
    private boolean canOtpSend(AuthenticationFlowContext context) {
        long lastResend = context.getAuthenticationSession().getAuthNote(LAST_SENT_TIME_ATTRIBUTE) != null
                ? Long.parseLong(context.getAuthenticationSession().getAuthNote(LAST_SENT_TIME_ATTRIBUTE))
                : 0L;

        long now = System.currentTimeMillis();
        if ((now - lastResend) < (30 * SECOND_IN_MILLIS)) {
            return false;
        }
        context.getAuthenticationSession().setAuthNote(LAST_SENT_TIME_ATTRIBUTE, String.valueOf(now));
        context.getAuthenticationSession().setAuthNote(OTP_EXPIRE_TIME_ATTRIBUTE, String.valueOf(now));
        return true;
    }

    /**
     * Returns false once more than 60,000 ms have passed since the recorded send time, and does so
     * before reading the submitted code. A missing note counts as 0 and therefore always counts as
     * expired. Example: sent at 1,000,000 ms and checked at 1,070,000 ms gives 70,000 ms, which is
     * over the limit. Otherwise the emailOtp form field must equal the stored note exactly; a
     * missing note or field gives false.
     */
    private boolean isValidOtp(AuthenticationFlowContext context) {
        long lastOtpSentTime = context.getAuthenticationSession().getAuthNote(OTP_EXPIRE_TIME_ATTRIBUTE) != null
                ? Long.parseLong(context.getAuthenticationSession().getAuthNote(OTP_EXPIRE_TIME_ATTRIBUTE))
                : 0L;

        long now = System.currentTimeMillis();
        if ((now - lastOtpSentTime) > (OTP_EXPIRE_TIME_IN_MINUTES * 60 * SECOND_IN_MILLIS)) {
            return false;
        }

        String enteredOtp = context
                .getHttpRequest()
                .getDecodedFormParameters()
                .getFirst(OTP_ATTRIBUTE);

        String expectedOtp = context
                .getAuthenticationSession()
                .getAuthNote(OTP_ATTRIBUTE);

        return expectedOtp != null && expectedOtp.equals(enteredOtp);
    }

    @Override
    public void action(AuthenticationFlowContext context) {
        String action = context
                .getHttpRequest()
                .getDecodedFormParameters()
                .getFirst("action");
        LOG.info("Action on otp page: {}", action);
        // Any value other than "resend", including a missing action field, is treated as a code
        // submission.
        if ("resend".equals(action)) {
            sendOtpEmail(context, "A new OTP has been sent to your email.");
        } else if (isValidOtp(context)) {
            // Removing the code after success means it cannot be replayed in the same session.
            context.getAuthenticationSession().removeAuthNote(OTP_ATTRIBUTE);
            context.success();
        } else {
            // The code is also removed on failure, so after one wrong entry no code is valid until
            // a new one is sent.
            context.getAuthenticationSession().removeAuthNote(OTP_ATTRIBUTE);
            Response response = redirectOtpPage(context, "Invalid OTP");
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, response);
        }
    }

    /**
     * A known user is required because authenticate reads the user's email. configuredFor returns
     * true, so the step applies to every user.
     */
    @Override
    public boolean requiresUser() {
        return true;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
        // No required actions
    }

    @Override
    public void close() {
        // No resources to close
    }
}
