package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The identity provider configuration, from the global settings:
 * <ul>
 *   <li><code>identityIDTokenDomains</code>: the e-mail domains (comma-separated) whose users may
 *   sign in with an external ID token;</li>
 *   <li><code>identityExternalOnlyDomains</code>: the e-mail domains whose users may not sign in
 *   with a password;</li>
 *   <li><code>identityPortalHref</code>, <code>identityPortalTitle</code> and
 *   <code>identityPortalDisplay</code> (link or button): the portal link shown in the UI, if
 *   any.</li>
 * </ul>
 */
public final class IdentityConfig {

  /**
   * A link to the sign-in portal of the organization.
   */
  public static final class Portal {

    /**
     * How the portal link is shown.
     */
    public enum Display {
      LINK,
      BUTTON
    }

    private final String href;

    private final String title;

    private final Display display;

    Portal(String href, String title, Display display) {
      this.href = href;
      this.title = title;
      this.display = display;
    }

    public String getHref() {
      return this.href;
    }

    public String getTitle() {
      return this.title;
    }

    public Display getDisplay() {
      return this.display;
    }
  }

  private final Set<String> idTokenDomains;

  private final Set<String> externalOnlyDomains;

  private final @Nullable Portal portal;

  private IdentityConfig(Set<String> idTokenDomains, Set<String> externalOnlyDomains, @Nullable Portal portal) {
    this.idTokenDomains = idTokenDomains;
    this.externalOnlyDomains = externalOnlyDomains;
    this.portal = portal;
  }

  /**
   * @return the configuration in the global settings now
   */
  static IdentityConfig load() {
    String href = GlobalSettings.get("identityPortalHref");
    Portal portal = null;
    // A missing or blank href means no portal, whatever the title and display settings say.
    if (href != null && !href.isBlank()) {
      // Any value other than "button" (in any case), including unknown ones, gives a link.
      String display = GlobalSettings.getString("identityPortalDisplay", "link").trim().toUpperCase();
      // The title falls back to the href; both are trimmed.
      portal = new Portal(href.trim(), GlobalSettings.getString("identityPortalTitle", href).trim(),
          "BUTTON".equals(display) ? Portal.Display.BUTTON : Portal.Display.LINK);
    }
    // Settings are read on each load; nothing here caches them.
    return new IdentityConfig(domains("identityIDTokenDomains"), domains("identityExternalOnlyDomains"), portal);
  }

  public @Nullable Portal getPortal() {
    return this.portal;
  }

  /**
   * @param email an e-mail address
   *
   * @return whether its user may sign in with an external ID token
   */
  public boolean allowsIDTokenForEmail(String email) {
    // Domains must match exactly, so "mail.example.com" does not match "example.com". An empty
    // setting allows no ID token at all.
    return this.idTokenDomains.contains(domain(email));
  }

  /**
   * @param email an e-mail address
   *
   * @return whether its user may sign in with a password
   */
  public boolean allowsPasswordForEmail(String email) {
    // Passwords are allowed unless the domain is listed, so an empty setting allows them
    // everywhere.
    return !this.externalOnlyDomains.contains(domain(email));
  }

  private static Set<String> domains(String key) {
    // "a.com, ,B.com" gives {a.com, b.com}. Blank entries are dropped, so an empty setting gives
    // an empty set.
    return Arrays.stream(GlobalSettings.getString(key, "").split(","))
        .map(d -> d.trim().toLowerCase()).filter(d -> !d.isEmpty()).collect(Collectors.toSet());
  }

  private static String domain(String email) {
    return email.substring(email.lastIndexOf('@') + 1).toLowerCase();
  }

}
