/*
 * Unit-tests EmailOtpAuthenticator against Mockito mocks. The auth-session notes are backed by a
 * real HashMap and the submitted form by a MultivaluedHashMap, so the authenticator reads back
 * what it wrote and tests can edit both between calls. Most tests call authenticate first, which
 * mails a code and stores it under emailOtp. They then adjust notes or form fields and call action
 * to check acceptance, rejection, expiry and the resend gate. Timing cases back-date stored
 * millisecond timestamps instead of waiting.
 */
package org.elbelio.bsbu.keycloak.acs;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailTemplateProvider;
import org.keycloak.events.EventBuilder;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.sessions.AuthenticationSessionModel;

class EmailOtpAuthenticatorTest {
    /**
     * JUnit creates a new test instance for each test method, so every test starts with empty
     * notes and form parameters.
     */
    private final Map<String, String> notes = new HashMap<>();
    private final MultivaluedHashMap<String, String> formParameters = new MultivaluedHashMap<>();
    private final AuthenticationFlowContext context = mock(AuthenticationFlowContext.class);
    /**
     * RETURNS_SELF makes builder-style calls such as setAttribute return the same mock, so the
     * authenticator's chained calls never meet null.
     */
    private final LoginFormsProvider form = mock(LoginFormsProvider.class, RETURNS_SELF);
    /**
     * Chained setters on the mail provider return this mock, while send does nothing unless a test
     * stubs it.
     */
    private final EmailTemplateProvider emails = mock(EmailTemplateProvider.class, RETURNS_SELF);
    private final UserModel user = mock(UserModel.class);
    private final EmailOtpAuthenticator authenticator = new EmailOtpAuthenticator();

    @BeforeEach
    void setUp() {
        AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
        // setAuthNote, getAuthNote and removeAuthNote all go through notes, so a removed code
        // reads back as null in the assertions below.
        doAnswer(i -> notes.put(i.getArgument(0), i.getArgument(1))).when(authSession).setAuthNote(anyString(), anyString());
        when(authSession.getAuthNote(anyString())).thenAnswer(i -> notes.get(i.<String>getArgument(0)));
        doAnswer(i -> notes.remove(i.<String>getArgument(0))).when(authSession).removeAuthNote(anyString());
        KeycloakSession session = mock(KeycloakSession.class);
        // The authenticator gets its mail provider through session.getProvider, which is where the
        // emails mock is injected.
        when(session.getProvider(EmailTemplateProvider.class)).thenReturn(emails);
        HttpRequest request = mock(HttpRequest.class);
        when(request.getDecodedFormParameters()).thenReturn(formParameters);
        when(context.getAuthenticationSession()).thenReturn(authSession);
        when(context.getSession()).thenReturn(session);
        when(context.getHttpRequest()).thenReturn(request);
        when(context.getUser()).thenReturn(user);
        when(context.form()).thenReturn(form);
        when(context.getEvent()).thenReturn(mock(EventBuilder.class));
        // Default address for every test; the no-email test overrides it.
        when(user.getEmail()).thenReturn("jane@example.org");
    }

    @Test
    void userWithoutEmailGetsErrorPageAndNoMail() {
        when(user.getEmail()).thenReturn(null);
        authenticator.authenticate(context);
        verify(form).createErrorPage(Response.Status.BAD_REQUEST);
        verify(context).failureChallenge(eq(AuthenticationFlowError.INVALID_USER), any());
        // No call at all on the mail provider shows that the address is checked before any mail is
        // prepared.
        verifyNoInteractions(emails);
    }

    @Test
    void firstLoginMailsSixDigitCodeAndShowsOtpForm() throws Exception {
        authenticator.authenticate(context);
        String otp = notes.get("emailOtp");
        // The code is random, so only its six-digit shape is asserted, and the stored value is
        // reused in the expected template data.
        assertTrue(otp.matches("\\d{6}"), otp);
        // Map.of equality needs the Long 1, since an Integer 1 would not match the model the
        // authenticator builds.
        verify(emails).send("Your BSBU Login OTP Code", "bsbu-otp-email.ftl", Map.of("emailOtp", otp, "otpExpireTime", 1L));
        verify(form).setAttribute("displayMessage", "Otp has been sent to your email.");
        verify(form).createForm("bsbu-login-otp-form.ftl");
    }

    @Test
    void rightCodeSucceedsAndIsRemoved() {
        authenticator.authenticate(context);
        formParameters.putSingle("emailOtp", notes.get("emailOtp"));
        authenticator.action(context);
        verify(context).success();
        // Removing the note on success means the same code cannot be submitted a second time.
        assertNull(notes.get("emailOtp"));
    }

    @Test
    void wrongCodeIsRejectedAndRemoved() {
        authenticator.authenticate(context);
        formParameters.putSingle("emailOtp", "not-the-code");
        authenticator.action(context);
        verify(form).setAttribute("displayMessage", "Invalid OTP");
        verify(context).failureChallenge(eq(AuthenticationFlowError.INVALID_CREDENTIALS), any());
        verify(context, never()).success();
        // A wrong guess also removes the stored code.
        assertNull(notes.get("emailOtp"));
    }

    @Test
    void codeOlderThanOneMinuteIsRejected() {
        authenticator.authenticate(context);
        // Overwrites otpExpireTime with a time 61 000 ms before now, so action must reject the
        // code even though the right one is submitted.
        notes.put("otpExpireTime", String.valueOf(System.currentTimeMillis() - 61_000));
        formParameters.putSingle("emailOtp", notes.get("emailOtp"));
        authenticator.action(context);
        verify(context).failureChallenge(eq(AuthenticationFlowError.INVALID_CREDENTIALS), any());
        verify(context, never()).success();
    }

    @Test
    void resendIsGatedFor30Seconds() throws Exception {
        authenticator.authenticate(context);
        // authenticate has just recorded lastSentTime, so this immediate resend falls inside the
        // 30-second window and times(1) still counts only the first mail.
        formParameters.putSingle("action", "resend");
        authenticator.action(context);
        verify(emails, times(1)).send(anyString(), anyString(), anyMap());
        verify(form).setAttribute("displayMessage", "You must wait 30 second before resending OTP.");

        // Moving lastSentTime 31 s back passes the 30-second gate; the form still carries
        // action=resend, so the same call now sends a second mail.
        notes.put("lastSentTime", String.valueOf(System.currentTimeMillis() - 31_000));
        authenticator.action(context);
        verify(emails, times(2)).send(anyString(), anyString(), anyMap());
        verify(form).setAttribute("displayMessage", "A new OTP has been sent to your email.");
    }

    @Test
    void mailFailureGivesInternalErrorPage() throws Exception {
        // doThrow is used because send is void, and the checked EmailException must become a 500
        // error page.
        doThrow(new EmailException("down")).when(emails).send(anyString(), anyString(), anyMap());
        authenticator.authenticate(context);
        verify(form).createErrorPage(Response.Status.INTERNAL_SERVER_ERROR);
        verify(context).failureChallenge(eq(AuthenticationFlowError.INTERNAL_ERROR), any());
        // When mailing fails, the OTP form must not be shown, because the user has no code to
        // enter.
        verify(form, never()).createForm(anyString());
    }
}
