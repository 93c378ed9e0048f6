package com.obvavik.base.security;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The origins allowed to make cross-origin requests, kept at run time: the client URIs of the
 * OAuth clients.
 */
public final class CORS {

  /**
   * The allowed origins as "scheme://host[:port]" in lower case.
   */
  private static final Set<String> ORIGINS = ConcurrentHashMap.newKeySet();

  /**
   * Only static methods.
   */
  private CORS() {
  }

  /**
   * Allows the origin of the URL; nothing is done for no URL or one without scheme and host.
   *
   * @param url a URL such as a client URI
   */
  public static void addOrigin(@Nullable String url) {
    // Null input, an unparsable URL and a URL without scheme or host all give no origin, so such
    // input is ignored and nothing is thrown.
    String origin = toOrigin(url);
    if (origin != null) ORIGINS.add(origin);
  }

  /**
   * No longer allows the origin of the URL.
   *
   * @param url a URL such as a client URI
   */
  public static void removeOrigin(@Nullable String url) {
    String origin = toOrigin(url);
    if (origin != null) ORIGINS.remove(origin);
  }

  /**
   * @return the origin of the URL: scheme, host and port if not the default one
   */
  private static @Nullable String toOrigin(@Nullable String url) {
    if (url == null) return null;
    try {
      URI uri = new URI(url.trim());
      // A relative URI, or an opaque one such as "mailto:x", has no host and gives no origin.
      if (uri.getScheme() == null || uri.getHost() == null) return null;
      String scheme = uri.getScheme().toLowerCase();
      int port = uri.getPort();
      boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
      return scheme+"://"+uri.getHost().toLowerCase()+(defaultPort ? "" : ":"+port);
    } catch (URISyntaxException ex) {
      return null;
    }
  }

}
