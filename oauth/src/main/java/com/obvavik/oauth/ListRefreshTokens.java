/*
 * Returns one page of refresh tokens from the database to callers who pass ManageOAuthCheck. The
 * page number and page size go unchanged to OAuthQuery.listRefreshTokens. Each token is written
 * with writePersistentToken under a refresh-tokens object that also carries the
 * manualTokenCreation setting. Unlike the access-token listing, the output has no total count.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.util.Collection;

/**
 * This generator creates a list of refresh tokens.
 */
@Output(types= {OutputType.JSON, OutputType.XML})
public final class ListRefreshTokens implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // Pagination
    int page = (int)req.getParameter(StandardParameters.page, 1L);
    // Defaults are page 1 and 1000 tokens per page. The pair is passed as is, so any offset
    // arithmetic happens inside the query rather than here.
    int pageSize = (int)req.getParameter(StandardParameters.pagesize, 1000L);

    // Get all the tokens
    Database db = req.getDatabase();
    Collection<PersistentToken> tokens = OAuthQuery.listRefreshTokens(db, page, pageSize);

    // Return the results
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("refresh-tokens");
    // The manualTokenCreation setting is false when it is not configured.
    out.field("manual-token-creation", GlobalSettings.getBoolean("manualTokenCreation", false));
    out.startCollection("refresh-tokens", OutputPrinter.CollectionOption.JSON_ONLY);
    for (PersistentToken token : tokens) {
      out.writePersistentToken(token);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
