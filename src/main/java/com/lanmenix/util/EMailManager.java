package com.lanmenix.util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends an HTML mail through SMTP with authentication. The system properties mail.smtp.host and
 * mail.smtp.port, when set, replace the caller's host and the default port 25 (runs here point
 * them at this machine).
 */
public class EMailManager {

    public static void sendMail(String subject, String to, String body, final String from,
                                final String password, String smtpHost) throws MessagingException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", System.getProperty("mail.smtp.host", smtpHost));
        properties.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        properties.put("mail.smtp.auth", "true");
        Session session = Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(from, password);
            }
        });
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setSubject(subject, "UTF-8");
        message.setContent(body, "text/html;charset=UTF-8");
        Transport.send(message);
    }
}
