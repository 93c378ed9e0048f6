/*
 * Lists every webhook that belongs to one client. The client identifier string from the request is
 * first resolved to an OAuth Client. That client's numeric id is then used to query its webhooks,
 * which are written inside a "webhooks" object. An identifier that matches no client gives
 * NOT_FOUND.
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
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;
import java.util.List;

@Requires(parameters={"client"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class ListWebhooksForClient implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // This is the string identifier; it is not the numeric id used for the webhook query below.
    String clientId = req.getParameter(StandardParameters.client);
    Database db = req.getDatabase();
    assert clientId != null;
    Client client = OAuthQuery.getClient(db, clientId);
    if (client != null) {
      // The query uses the resolved client's own id, so the webhooks are matched to the client
      // record and not to the raw parameter.
      List<Webhook> webhooks = WebhookQuery.listWebhooksByClientID(db, client.getId());
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("webhooks");
      // The collection is opened with the JSON_ONLY option. An empty list still produces the
      // object and the collection, just with no entries.
      out.startCollection("webhooks", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Webhook webhook : webhooks) {
        out.writeWebhook(webhook);
      }
      // The collection and the object are closed in the reverse order they were opened, before the
      // output is flushed.
      out.endCollection();
      out.endObject();
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find client");
    }
  }

}
