/*
 * Deletes a webhook by its id, but only after WebhookDetails.checkClient accepts the requesting
 * client. It then commits the deletion and reloads the manager's event filters from the database.
 * Success is answered with an empty "webhook-delete" object, and an unknown id gives NOT_FOUND.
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

/**
 * Web service to delete a webhook.
 *
 */
@Requires(parameters = {"webhook", "client"})
@Output(types = {OutputType.XML, OutputType.JSON})
public final class DeleteWebhook implements Generator, SingleCheck {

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

      // Nothing is deleted when checkClient returns false, because the method returns first. The
      // order is delete, commit, then reload the filters, so the reload reads the state after this
      // deletion.
      webhook.delete(db);
      // Commit the deletion
      req.getTransaction().commit();
      // Update filters
      WebhookManager.getInstance().reloadEventFilters(db);

      // The object is empty; its presence alone confirms the deletion.
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("webhook-delete");
      out.endObject();
      out.flush();

    } else {
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find webhook");
    }

  }


}
