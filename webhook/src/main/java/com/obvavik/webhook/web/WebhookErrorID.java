package com.obvavik.webhook.web;

import com.obvavik.base.generator.ErrorID;

/**
 * Error IDs of the webhook services (range 600-699).
 */
public enum WebhookErrorID implements ErrorID {

  /** The ping response did not return the secret ping header. */
  PING_ERROR_HEADER(601),

  /** The ping could not be posted or the webhook answered with an error HTTP code. */
  PING_ERROR_HTTP_CODE(602);

  private final int id;

  WebhookErrorID(int id) {
    // New IDs stay within 600-699. The tests expect 601 to appear as 0601 in the error.
    this.id = id;
  }

  @Override
  public int id() {
    return this.id;
  }

}
