/*
 * Returns one webhook job by its numeric id. The failed parameter chooses between the manager's
 * failed jobs and its regular jobs. A null from either lookup becomes NOT_FOUND, with a message
 * naming the requested id.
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
import com.obvavik.webhook.job.Job;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;

import org.eclipse.jdt.annotation.Nullable;

@Requires(parameters="id")
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetJob implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // This falls back to -1 when no id is given.
    long id = req.getParameter(StandardParameters.id, -1L);
    // This defaults to false, so the regular job lookup is used unless failed is set.
    boolean failed = req.getParameter(StandardParameters.failed, false);

    Job job = getJob(id, failed);
    if (job == null) {
      // For example, a request without id, when no job is found, reports "No job with ID: -1".
      res.setError(GeneratorStatus.NOT_FOUND, "No job with ID: "+id);
    } else {
      UniversalPrinter out = res.getUniversalWriter();
      out.write(job);
      out.flush();
    }
  }

  // Only failed decides which lookup is used. The id is boxed with Long.valueOf for both lookups,
  // and either may return null.
  private @Nullable Job getJob(long id, boolean failed) {
    return failed ? WebhookManager.getInstance().getFailedJob(Long.valueOf(id))
                  : WebhookManager.getInstance().getJob(Long.valueOf(id));
  }

}
