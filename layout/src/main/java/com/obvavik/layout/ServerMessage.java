package com.obvavik.layout;

import com.obvavik.common.util.MD5;

import java.io.IOException;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A class to support the occasional message displayed on the website to all users.
 */
public class ServerMessage implements XMLWritable {

  /**
   * The message content, can be empty if there is no message.
   */
  private String message = "";

  /**
   * The MD5 of the message content, useful as message identification, should be non-empty if there
   * is a message.
   */
  private String md5 = "";

  /** A singleton instance. */
  private static final ServerMessage singleton = new ServerMessage();

  /**
   * Private so that update() and get() share the single instance.
   */
  private ServerMessage() {}

  /**
   * Sets a new message in the singleton {@code ServerMessage} object and returns the object itself.
   *
   * @param message The message content. {@code null} sets it to an empty string.
   * @return The updated singleton object.
   */
  public static ServerMessage update(String message) {
    // Changing the shared instance affects every later caller of get(), and nothing here
    // synchronises the two field writes.
    singleton.setMessage(message);
    return singleton;
  }

  /**
   * @return the singleton {@code ServerMessage} object.
   */
  public static ServerMessage get() {
    return singleton;
  }

  /**
   * Sets a new message for the object.
   *
   * @param message The message content. {@code null} sets it to an empty string.
   */
  public void setMessage(@Nullable String message) {
    // Message and hash are both reset together so that an empty message always has an empty MD5.
    this.message = message != null ? message : "";
    this.md5 = this.message.isEmpty() ? "" : MD5.hash(this.message);
  }

  /**
   * @return {@code true} if the message isn't empty; {@code false} otherwise.
   */
  public boolean hasMessage() {
    return !this.message.isEmpty();
  }

  /**
   * @return The message content.
   */
  public String getMessage() {
    return this.message;
  }

  /**
   * @return The MD5 hash of the message content useful for message identification. Can be empty if
   *         there is no message.
   */
  public String getMd5() {
    return this.md5;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("server-message");
    // The md5 attribute is left out when there is no message, so clients can tell "none" from a
    // message.
    if (!this.md5.isEmpty()) {
      xml.attribute("md5", this.md5);
    }
    xml.writeText(this.message);
    xml.closeElement();
  }

}
