/*
 * Sends SMTP mail with Apache Commons Email from two accounts: plain-text claim notifications, and
 * distinct-policy messages with an attachment. Server settings and credentials come from Spring
 * properties, which default to empty strings. Each public method builds its message through a
 * prepare helper. That helper calls fillEmailBasics for host, port and encryption, then sets the
 * account's authenticator, sender and recipient. The distinct-policy recipient is reloaded from
 * the environment before each send.
 */
package ru.mivitix.flex.core.services;

import java.util.List;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EmailSender {

    private static final Log log = LogFactory.getLog(EmailSender.class);

    public static final String DISTINCT_POLICIES_SEND_SUBJECT = "Индивидуальные полисы";
    /**
     * Has one %s: the single-policy method fills it with the invoice number, and the list method
     * with one file name per line.
     */
    public static final String DISTINCT_POLICIES_SEND_MESSAGE = "Добрый день!\n\n" +
            "Во вложении полисы страхования, которые были заказаны через платформу страхования Zunami.\n\n" +
            "Список:\n%s\n" +
            "Данное письмо создано автоматически, отвечать на него не нужно";


    // MAIL SETTINGS
    @Value("${mail.host:}")
    private String host;

    @Value("${mail.port:587}")
    private int port;

    @Value("${mail.properties.mail.smtp.auth:true}")
    private boolean auth;

    @Value("${mail.properties.mail.smtp.starttls.enable:true}")
    private boolean tlsEnabled;

    /**
     * This username is both the SMTP login and the From address of claim notifications.
     */
    @Value("${mail.claim.notification.username:}")
    private String claimNotificationUserName;

    @Value("${mail.claim.notification.password:}")
    private String claimNotificationPassword;

    @Value("${mail.claim.notification.addressee:}")
    private String claimNotificationAddressee;

    @Value("${mail.distinct.policy.username:}")
    private String distinctPolicyUserName;

    @Value("${mail.distinct.policy.password:}")
    private String distinctPolicyPassword;

    /** addressee will be added from the ENV variable DISTINCT_POLICY_ADDRESSEE before sending **/
    private String distinctPolicyAddressee;

    /**
     * The variable is read on every call, and a null or empty value falls back to the fixed
     * address, so the field is never left null.
     */
    private void updateDistinctPolicyAddressee() {
        distinctPolicyAddressee = System.getenv("DISTINCT_POLICY_ADDRESSEE");

        if (distinctPolicyAddressee == null || distinctPolicyAddressee.isEmpty()) {
            distinctPolicyAddressee = "policies@mail.example";
        }
    }

    /**
     * Applies the claim account's credentials and sends to its single configured addressee.
     */
    private void setClaimNotificationAuthority(Email email) throws EmailException {
        email.setAuthenticator(new DefaultAuthenticator(claimNotificationUserName, claimNotificationPassword));
        email.setFrom(claimNotificationUserName);
        email.addTo(claimNotificationAddressee);
    }

    private void setDistinctPolicyAuthority(Email email) throws EmailException {
        email.setAuthenticator(new DefaultAuthenticator(distinctPolicyUserName, distinctPolicyPassword));
        email.setFrom(distinctPolicyUserName);
        email.addTo(distinctPolicyAddressee);
    }

    /**
     * The text is sent as given with no checks; any EmailException from building or sending
     * reaches the caller.
     */
    public void sendClaimNotificationEmail(String subject, String text) throws EmailException {
        updateDistinctPolicyAddressee();

        Email email = prepareSimpleEmail(subject);
        setClaimNotificationAuthority(email);
        email.setMsg(text);
        email.send();
    }

    public void sendSingleDistinctPolicyByEmail(byte[] attachmentPolicyBytes, String invoiceNumber) throws EmailException {
        log.info("Sending signed distinct policy by email");

        // A missing number or empty bytes is logged, and the call returns without sending or
        // throwing, so callers cannot tell the mail was skipped.
        if (invoiceNumber == null || attachmentPolicyBytes == null || attachmentPolicyBytes.length == 0) {
            log.error("sendSignedDistinctPoliciesByEmail: Empty attachment or number list");
            return;
        }

        updateDistinctPolicyAddressee();

        MultiPartEmail email = prepareMultiPartEmail(
                DISTINCT_POLICIES_SEND_SUBJECT,
                String.format(DISTINCT_POLICIES_SEND_MESSAGE, invoiceNumber)
        );

        DataSource source = new ByteArrayDataSource(attachmentPolicyBytes, "application/zip");
        // The attachment is named after the invoice, so number 42 gives 42.xlsx, with the number
        // as its description.
        email.attach(source, invoiceNumber + ".xlsx", invoiceNumber);
        email.send();
    }

    public void sendSignedDistinctPoliciesByEmail(byte[] attachmentZipBytes, List<String> numberList) throws EmailException {
        log.info("Sending signed distinct policies by email");

        // Skips silently in the same way as the single-policy method, and also for an empty number
        // list.
        if (numberList == null || numberList.isEmpty() || attachmentZipBytes == null || attachmentZipBytes.length == 0) {
            log.error("sendSignedDistinctPoliciesByEmail: Empty attachment or number list");
            return;
        }

        updateDistinctPolicyAddressee();

        StringBuilder sb = new StringBuilder();
        for (String number : numberList) {
            sb.append(number).append(".xlsx\n");
        }

        MultiPartEmail email = prepareMultiPartEmail(DISTINCT_POLICIES_SEND_SUBJECT, String.format(DISTINCT_POLICIES_SEND_MESSAGE, sb.toString()));

        DataSource source = new ByteArrayDataSource(attachmentZipBytes, "application/zip");

        // The body lists names built from the numbers, not the entries actually inside the zip.
        email.attach(source, "DistinctPolicies.zip", "Индивидуальные полисы");
        email.send();
    }

    /**
     * Always uses the distinct-policy account and recipient, so claim mail must not go through
     * this helper.
     */
    private MultiPartEmail prepareMultiPartEmail(String subject, String message) throws EmailException {
        MultiPartEmail email = new MultiPartEmail();
        fillEmailBasics(email);
        setDistinctPolicyAuthority(email);

        email.setSubject(subject);
        email.setMsg(message);

        return email;
    }

    /**
     * Sets no credentials, sender or recipient; the caller must add them before sending.
     */
    private Email prepareSimpleEmail(String subject) {
        Email email = new SimpleEmail();

        fillEmailBasics(email);
        email.setSubject(subject);

        return email;
    }

    private Email fillEmailBasics(Email email) {
        email.setHostName(host);
        email.setSmtpPort(port);
        email.setSSLOnConnect(true);
        email.setStartTLSEnabled(tlsEnabled);
        // This later call decides implicit SSL as the opposite of STARTTLS. With the default
        // tlsEnabled true, the session starts plain and upgrades; with false, it is encrypted from
        // connect.
        email.setSSLOnConnect(!tlsEnabled);

        return email;
    }
}
