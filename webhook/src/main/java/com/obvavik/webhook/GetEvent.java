/*
 * Looks up an event in WebhookManager by its string id and writes it directly, without a named
 * wrapper object. An unknown id sets only the NOT_FOUND status, with no message and no body.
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
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;

/**
 * id is listed as a required parameter, which is what the assert in process relies on.
 */
@Requires(parameters="id")
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetEvent implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String id = req.getParameter(StandardParameters.id);
    // With assertions disabled, a null id would be passed straight to getEvent.
    assert id != null;
    Event event =  WebhookManager.getInstance().getEvent(id);
    if (event == null) {
      // Unlike the other services, this sets no error message, so the response carries only the
      // status.
      res.setStatus(GeneratorStatus.NOT_FOUND);
    } else {
      UniversalPrinter out = res.getUniversalWriter();
      out.write(event);
      out.flush();
    }
  }

}
