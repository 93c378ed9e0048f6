package com.obvavik.webhook.job;

import com.obvavik.base.serial.OutputPrinter.CollectionOption;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.util.Base64;
import com.obvavik.common.util.MD5;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.Webhook.Format;
import com.obvavik.db.model.Webhook.Status;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a batch of events for one webhook as a single HTTP POST. The instance keeps the error
 * message of its most recent post, so a poster shared across jobs only reports the last one.
 */
public class JobPoster {

  private static final Logger LOGGER = LoggerFactory.getLogger(JobPoster.class);

  /** Added by ObvaVik to the headers to check response matches */
  private static final String PING_HEADER = "X-PS-Secret";

  /** Header carrying the signature of the payload */
  private static final String SIGNATURE_HEADER = "X-PS-Signature";

  /** Algorithm used to sign the payload */
  private static final String SIGNATURE_ALGORITHM = "HmacSHA256";

  /** Retrieve the basic insecure socket factory */
  private static @Nullable SSLSocketFactory insecureSslSocketFactory = null;

  /** Retrieve the basic insecure unverified host name verifier for an SSL connection */
  private static @Nullable HostnameVerifier insecureSslHostnameVerifier = null;

  /** Error that occurred when sending an event */
  private @Nullable String errorMessage = null;

  public JobPoster() {
  }

  /**
   * Null after a clean post. Set after a failed post or a ping header mismatch, and the mismatch
   * case can also occur when post returns true.
   */
  public @Nullable String getErrorMessage() {
    return this.errorMessage;
  }

  /**
   * Send the event(s) to the webhook.
   *
   * <p>If the list of events contains a ping event, the additional header "X-PS-Secret" is sent.
   * If successful and the HTTP response returns the header with the same value, then the webhook status should be active.
   *
   * @param webhook The webhook configuration
   * @param events  The events to send.
   *
   * @return true if all the events were posted successfully.
   */
  public boolean post(Webhook webhook, Collection<Event> events) {
    // Cleared first so a message left from an earlier post on the same poster is not reported for
    // this one.
    this.errorMessage = null;
    try {
      HttpURLConnection con = (HttpURLConnection) new URL(webhook.getURL()).openConnection();
      con.setDoOutput(true);
      // Redirects are not followed, so a 3xx answer reaches handlePostResponse and marks the
      // webhook unreachable instead of posting the events to another URL.
      con.setInstanceFollowRedirects(false);
      // Insecure SSL connection?
      if (webhook.getInsecureSSL() == Boolean.TRUE && con instanceof HttpsURLConnection) {
        ((HttpsURLConnection) con).setSSLSocketFactory(insecureSSLSocketFactory());
         ((HttpsURLConnection) con).setHostnameVerifier(insecureSSLHostnameVerifier());
      }
      con.setRequestMethod("POST");
      con.setDoInput(true);
      // The format name becomes the media subtype; for the xml format this gives "application/xml;
      // charset=UTF-8".
      con.setRequestProperty("Content-Type", "application/"+webhook.getFormat().name()+"; charset=UTF-8");

      // Check if one of the events is a ping - in which case a secret header is added
      String pingSecret = null;
      for (Event event : events) {
        if (event.isPing()) {
          // Ten characters (indexes 5 to 14) of a hash that includes the current nano time, so
          // each ping gets a fresh value. Only the first ping in the batch sets the header.
          pingSecret = MD5.hash("allez les verts!"+System.nanoTime()).substring(5, 15);
          con.setRequestProperty(PING_HEADER, pingSecret);
          break;
        }
      }

      // Without a secret the body streams straight into the connection. With one, the whole body
      // is buffered first, because the signature header must be set before connect and therefore
      // before any byte is written.
      String secret = webhook.getClient().getWebhookSecret();
      if (secret == null || secret.isEmpty()) {
        con.connect();
        writeEvents(webhook, events, con.getOutputStream());
      } else {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Write events into a buffer to calculate the signature
        writeEvents(webhook, events, output);
        // Generate signature
        byte[] signature = generateSignature(secret, output.toByteArray());
        // If signing fails, the request is still sent, only without the signature header.
        if (signature != null) {
          con.setRequestProperty(SIGNATURE_HEADER, new String(Base64.encode(signature)));
        }
        // Write the events into the connection
        con.connect();
        // Closing this stream completes the request body before the response is read.
        try (OutputStream out = con.getOutputStream()) {
          out.write(output.toByteArray());
        }
      }

      // An IOException while reading the response is caught below like a connection failure, so it
      // also returns false and the job is retried.
      return handlePostResponse(webhook, con, pingSecret);

    } catch (IOException ex) {
      // Something is wrong with the endpoint
      LOGGER.warn("Error \"{}\" when posting job to webhook {} on URL {}", ex.getMessage(), webhook.getId(), webhook.getURL());
      this.errorMessage = "Failed to post to webhook (" +
          (ex.getMessage() == null ? "unknown error" : ex.getMessage()) + ")";
      return false;
    }
  }

  /**
   * Handle post response
   *
   * @param webhook    The webhook
   * @param con        The HTTP connection
   * @param pingSecret The ping secret
   *
   * @return false if the post should be retried later
   *
   * @throws IOException If the response could not be read
   */
  private boolean handlePostResponse(Webhook webhook, HttpURLConnection con,
      @Nullable String pingSecret) throws IOException {
    // Blocks until the status line arrives.
    int code = con.getResponseCode();
    // Change status and webhook as active
    if (code >= 200 && code < 300) {
      if (pingSecret != null) {
        String pingResponse = con.getHeaderField(PING_HEADER);
        // pingSecret is non-null here, so a missing header compares as unequal rather than
        // throwing.
        if (pingSecret.equals(pingResponse)) {
          webhook.setStatus(Status.active);
          WebhookManager.getInstance().addEventFilters(webhook);
        } else {
          this.errorMessage = pingResponse == null ? "Missing ping header" : "Invalid ping header";
          LOGGER.warn("Got wrong response from ping to webhook {} on URL {}: header was {} instead of {}",
              webhook.getId(), webhook.getURL(), pingResponse, pingSecret);
        }
      }
      // A webhook left in warning by an earlier failed post returns to active on any 2xx answer,
      // and its filters are added again.
      if (webhook.getStatus().equals(Status.warning)) {
        webhook.setStatus(Status.active);
        WebhookManager.getInstance().addEventFilters(webhook);
      }
      return true;
    } else if ((code >= 300 && code < 400) || code == HttpURLConnection.HTTP_GONE) {
      // Should not redirect to a different URL or Gone (unreachable)
      this.errorMessage = "Failed to post to webhook (HTTP code is " + code +")";
      // Returns true so the job is not retried; later jobs for this webhook are dropped by the
      // status check in JobsThread.
      webhook.setStatus(Status.unreachable);
      LOGGER.warn("Error {} when posting job to webhook {} on URL {}", code, webhook.getId(), webhook.getURL());
      return true;
    } else {
      LOGGER.warn("Error {} when posting job to webhook {} on URL {}", code, webhook.getId(), webhook.getURL());
      this.errorMessage = "Failed to post to webhook (HTTP code is " + code +")";
      // Return false to retry again later
      return false;
    }
  }

  /**
   * Built on first use and then shared by every post that asks for insecure SSL. There is no
   * locking, so concurrent first calls may each build a factory, and the last assignment is kept.
   * On failure the error is logged and the field stays null, so the next call tries again.
   */
  private static SSLSocketFactory insecureSSLSocketFactory() {
    if (insecureSslSocketFactory == null) {
      try {
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {
              // Don't check anything when validating client
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType)     {
              // Don't check anything when validating server
            }
            @Override public X509Certificate[] getAcceptedIssuers()  {
              return new X509Certificate[0];
            }
          }
        };
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        insecureSslSocketFactory = sslContext.getSocketFactory();
      } catch (KeyManagementException | NoSuchAlgorithmException ex) {
        LOGGER.error("Faile to create insecure SSL socket factory", ex);
      }
    }
    return insecureSslSocketFactory;
  }

  private static HostnameVerifier insecureSSLHostnameVerifier() {
    if (insecureSslHostnameVerifier == null) {
      // Always trust the host name
      insecureSslHostnameVerifier = (hostname, sslSession) -> true;
    }
    return insecureSslHostnameVerifier;
  }


  /**
   * Writes one "webevents" object holding a "webhook" object (id and optional name) followed by
   * the "webevents" collection. The flush is needed because the writer is buffered; without it a
   * ByteArrayOutputStream would be read before all bytes reach it.
   */
  private void writeEvents(Webhook webhook, Collection<Event> events, OutputStream output) {
    try (UniversalPrinter out = asUniversalPrinter(output, webhook.getFormat())) {
      String name = webhook.getName();
      out.startObject("webevents");
      out.startObject("webhook");
      out.field("id", webhook.getId().longValue());
      if (name != null) out.field("name", name);
      out.endObject();
      out.startCollection("webevents", CollectionOption.JSON_ONLY);
      for (Event event : events) {
        event.print(out, webhook);
      }
      out.endCollection();
      out.endObject();
      out.flush();
    };
  }

  private static UniversalPrinter asUniversalPrinter(OutputStream output, Format format) {
    // Any format other than xml is written as JSON.
    OutputType type = format == Format.xml? OutputType.XML : OutputType.JSON;
    return UniversalPrinter.newWriter(new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8)), type);
  }

  /**
   * Generate the signature using the secret and the content.
   *
   * @param secret  The secret specific to the client application.
   * @param content The array of bytes
   *
   * @return The generated signature as an array of bytes.
   */
  private byte[] generateSignature(String secret, byte[] content) {
    // The key is the UTF-8 bytes of the secret, so a receiver must encode the secret the same way
    // to check the signature.
    final SecretKeySpec key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES");
    byte[] signed = null;
    try {
      final Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
      mac.init(key);
      signed = mac.doFinal(content);
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Invalid algorithm {}", SIGNATURE_ALGORITHM, ex);
    } catch (InvalidKeyException ex) {
      LOGGER.error("Invalid secret", ex);
    }
    // Null when the MAC could not be created or initialised; post then sends the request unsigned.
    return signed;
  }

}
