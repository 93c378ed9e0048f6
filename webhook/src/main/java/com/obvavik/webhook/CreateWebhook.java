/*
 * Handles a request to create a webhook. WebhookDetails supplies the client and URL, and
 * Webhook.create builds the record with equal created and modified dates. The remaining details
 * are applied, the status is set to pending and the row is inserted. The new webhook is then
 * written inside a "webhook-creation" object and the response is marked CREATED. The transaction
 * is committed before WebhookManager starts a ping for the new id.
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
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.webhook.manager.WebhookManager;
import com.obvavik.webhook.web.WebhookDetails;

import java.io.IOException;
import java.util.Date;

/**
 * Web service to create a webhook.
 *
 */
@Requires(database=true, parameters={"newclient", "url"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class CreateWebhook implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // No existing webhook is passed in here. A null result ends the request without anything
    // further being written by this method.
    WebhookDetails details = WebhookDetails.loadDetails(req, res, null);
    if (details == null) return;

    Client client = details.getClient();
    String url = details.getURL();
    assert client != null && url != null;

    Webhook webhook = Webhook.create(db, client, url);
    // One Date instance is shared, so the created and modified dates are identical.
    Date now = new Date();
    webhook.setDateCreated(now);
    webhook.setDateModified(now);
    details.populate(webhook);
    // This runs after populate, so pending replaces any status that populate may have set.
    webhook.setStatus(Webhook.Status.pending);
    webhook.insert(db);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("webhook-creation");
    out.writeWebhook(webhook);
    out.endObject();
    out.flush();
    res.setStatus(GeneratorStatus.CREATED);

    // The insert is committed before the ping is started, so the manager is handed the id of a
    // committed webhook.
    req.getTransaction().commitAndStart();
    WebhookManager.getInstance().startSendPing(webhook.getId());
  }


}
