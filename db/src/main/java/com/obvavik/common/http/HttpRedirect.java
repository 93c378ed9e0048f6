package com.obvavik.common.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects.
 */
public final class HttpRedirect {

  private HttpRedirect() {}

  /**
   * Sends a temporary redirect (302) to the location; the container makes a relative location absolute.
   *
   * @param req The request
   * @param res The response
   * @param location The location, usually site-relative
   * @throws IOException If the response could not be sent
   */
  public static void sendRedirect(HttpServletRequest req, HttpServletResponse res, String location) throws IOException {
    // The request is not used, and the location reaches the container exactly as given.
    res.sendRedirect(location);
  }

}
