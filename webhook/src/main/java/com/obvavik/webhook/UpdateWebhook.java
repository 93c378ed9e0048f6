/*
 * Updates an existing webhook. After the lookup and the ownership check,
 * WebhookDetails.loadDetails reads the request against the current webhook. populate then applies
 * the changes and the modified date is refreshed. If the events or the status changed, and the
 * resulting status is active, error or warning, the webhook is added to the manager's event
 * filters. The updated webhook is written inside a "webhook-modification" object.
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
import com.obvavik.webhook.manager.WebhookManager;
import com.obvavik.webhook.web.WebhookDetails;

import java.io.IOException;
import java.util.Date;

/**
 * Web service to update a webhook.
 *
 */
@Requires(database=true, parameters={"webhook", "client"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class UpdateWebhook implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // This falls back to -1 when the parameter gives no value.
    long webhookid = req.getParameter(StandardParameters.webhook, -1L);
    Database db = req.getDatabase();
    Webhook webhook = WebhookQuery.getWebhook(db, webhookid);

    if (webhook != null) {
      // Check that client owns webhook
      if (!WebhookDetails.checkClient(req, res, webhook)) return;

      // Unlike creation, the existing webhook is passed in here. A null result ends the request at
      // this point.
      WebhookDetails details = WebhookDetails.loadDetails(req, res, webhook);
      if (details == null) return;

      // Update webhook
      details.populate(webhook);
      // Only the modified date is refreshed; the created date is left as loaded.
      webhook.setDateModified(new Date());

      // The status is tested after populate, so the new status decides. For example, switching an
      // active webhook to pending sets statusUpdated, but no filters are added. Changing the
      // events of an active webhook does add them.
      if ((details.eventsUpdated() || details.statusUpdated()) && (Webhook.Status.active.equals(webhook.getStatus())
                                                                ||  Webhook.Status.error.equals(webhook.getStatus())
                                                                || Webhook.Status.warning.equals(webhook.getStatus()))) {
        // need to update event filters
        WebhookManager.getInstance().addEventFilters(webhook);
      }

      // The output is written after any filter update, so a webhook whose filters were added is
      // only reported afterwards.
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("webhook-modification");
      out.writeWebhook(webhook);
      out.endObject();
      out.flush();

    } else {
      // Only a failed lookup reaches this branch; a rejected client has already returned above.
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find webhook");
    }

  }

}
