/*
 * Sends a ping to a webhook and reports the outcome. After the lookup and the client check,
 * WebhookManager.sendPing returns a JobPoster. A null poster gives SERVER_ERROR. A poster with an
 * error message gives BAD_REQUEST with a specific error id. Otherwise an empty "ping-sent" object
 * is written.
 */
package com.obvavik.webhook;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageWebhookCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.job.JobPoster;
import com.obvavik.webhook.manager.WebhookManager;
import com.obvavik.webhook.web.WebhookDetails;
import com.obvavik.webhook.web.WebhookErrorID;

import java.io.IOException;

/**
 * Webservice to send a ping.
 * 
 *
 */
@Requires(database=true, parameters={"webhook", "client"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class SendPing implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    long webhookid = req.getParameter(StandardParameters.webhook, -1L);
    // The id falls back to -1 when the parameter gives no value.
    Webhook webhook = WebhookQuery.getWebhook(db, webhookid);

    if (webhook == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Webhook was not found");
      // Returning here keeps a null webhook away from checkClient and sendPing.
      return;
    }

    if (!WebhookDetails.checkClient(req, res, webhook)) return;

    // The id is taken from the loaded webhook, not from the request parameter.
    JobPoster poster = WebhookManager.getInstance().sendPing(webhook.getId());
    if (poster == null) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to post ping request");
    } else {
      String error = poster.getErrorMessage();
      if (error != null) {
        // The error id is chosen by substring. A message containing "ping header" gives
        // PING_ERROR_HEADER, and any other message gives PING_ERROR_HTTP_CODE. For example,
        // "missing ping header" maps to the header id, while "returned 500" maps to the HTTP code
        // id. The message itself is passed along as the detail.
        res.setError(GeneratorStatus.BAD_REQUEST,
            error.contains("ping header")
                            ? WebhookErrorID.PING_ERROR_HEADER
                            : WebhookErrorID.PING_ERROR_HTTP_CODE,
            error);
      } else {
        UniversalPrinter out = res.getUniversalWriter();
        // The object is empty and is written only when the poster reported no error.
        out.startObject("ping-sent");
        out.endObject();
        out.flush();
      }
    }
  }

}
