<#import "template.ftl" as layout>
<@layout.registrationLayout; section>
    <#if section="header">
        ${msg("doLogIn")}
    <#elseif section="form">
        <p id="bsbu-otp-message">${displayMessage}</p>
        <form id="bsbu-otp-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post">
            <input id="emailOtp" name="emailOtp" type="text" class="${properties.kcInputClass!}" autocomplete="one-time-code" autofocus>
            <button class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!}" type="submit">${msg("doSubmit")}</button>
            <button class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!}" type="submit" name="action" value="resend">Resend code</button>
        </form>
    </#if>
</@layout.registrationLayout>
