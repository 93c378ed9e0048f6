package com.obvavik.base.mail;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Sends emails over SMTP to the host in the global settings.
 *
 * <p>Settings: <code>smtpHost</code> (no host: emails are disabled), <code>smtpPort</code>
 * (default 25) and <code>emailFrom</code> (default "no-reply@" and the email sender domain, or
 * the web site address).
 */
public final class Emails {

  /**
   * Only available via static methods.
   */
  private Emails() {
  }

  /**
   * @return true if no SMTP host is configured.
   */
  public static boolean areDisabled() {
    // An absent or empty smtpHost disables sending, and send() then throws.
    return GlobalSettings.getString("smtpHost", "").isEmpty();
  }

  /**
   * @param address an email address
   *
   * @return true if it is a single valid email address.
   */
  public static boolean isAddress(@Nullable String address) {
    // An address without '@' is refused before any parsing is done.
    if (address == null || address.indexOf('@') < 0) return false;
    try {
      // Strict parsing. Malformed syntax throws AddressException, which counts as not an address.
      new InternetAddress(address, true);
      return true;
    } catch (AddressException ex) {
      return false;
    }
  }

  /**
   * Sends a plain text email.
   *
   * @param to      the address of the recipient
   * @param subject the subject
   * @param text    the body
   *
   * @throws MessagingException if emails are disabled or the message cannot be sent
   */
  public static void send(String to, String subject, String text) throws MessagingException {
    if (areDisabled()) throw new MessagingException("Emails are disabled: no SMTP host");
    Properties props = new Properties();
    props.setProperty("mail.smtp.host", GlobalSettings.getString("smtpHost", ""));
    props.setProperty("mail.smtp.port", Integer.toString(GlobalSettings.getInt("smtpPort", 25)));
    Session session = Session.getInstance(props);
    MimeMessage message = new MimeMessage(session);
    // A malformed emailFrom setting throws AddressException, which is a MessagingException.
    message.setFrom(new InternetAddress(getFrom(), true));
    // Strict parsing of the recipient. A comma-separated list is accepted here.
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, true));
    message.setSubject(subject, "UTF-8");
    message.setText(text, "UTF-8");
    Transport.send(message);
  }

  private static String getFrom() {
    String domain = GlobalSettings.getString("emailSenderDomain", "");
    if (domain.isEmpty()) domain = GlobalSettings.getString("webSiteAddress", "localhost");
    return GlobalSettings.getString("emailFrom", "no-reply@" + domain);
  }

}
