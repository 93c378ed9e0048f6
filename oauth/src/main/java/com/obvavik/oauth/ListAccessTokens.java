/*
 * Returns one page of access tokens from the AccessTokenManager singleton to callers who pass
 * ManageOAuthCheck. The page and page-size parameters are turned into a from/to range for
 * listTokens. The output object holds the manager's total token count, the last purge time when
 * there is one, and the manualTokenCreation setting, followed by each token on the page printed
 * with print(out, true).
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Collection;

/**
 * This generator creates a list of access tokens matching the parameters provided.
 */
@Output(types= {OutputType.JSON, OutputType.XML})
public final class ListAccessTokens implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Pagination
    int page = (int)req.getParameter(StandardParameters.page, 1L);
    int pageSize = (int)req.getParameter(StandardParameters.pagesize, 1000L);
    // With the defaults (page 1, size 1000) the range is 0 to 1000; page 3 with a page size of 50
    // gives from 100 and to 150.
    int from = (page-1) * pageSize;
    int to = page * pageSize;

    // Get all the access tokens
    AccessTokenManager manager = AccessTokenManager.singleton();
    Collection<AccessToken> tokens = manager.listTokens(from, to);

    // Return the results
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("access-tokens");
    // The total comes from the manager and not from this page, so it can be larger than the number
    // of tokens listed below.
    out.field("total", manager.getTotalTokens());
    OffsetDateTime lastPurged = manager.getLastPurged();
    // The last-purged field is left out entirely when the manager reports no purge time.
    if (lastPurged != null) {
      out.field("last-purged", lastPurged.format(AccessToken.ISO8601_DATETIME));
    }
    // The manualTokenCreation setting is false when it is not configured.
    out.field("manual-token-creation", GlobalSettings.getBoolean("manualTokenCreation", false));
    out.startCollection("access-tokens", OutputPrinter.CollectionOption.JSON_ONLY);
    for (AccessToken token : tokens) {
      token.print(out, true);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
