/*
 * Looks up a token by its string and prints its details, choosing the storage by token-type. For
 * access_token the token is fetched from AccessTokenManager. For refresh_token it is read from the
 * database as a PersistentToken. Any other type gives BAD_REQUEST, and a valid type with no
 * matching token gives NOT_FOUND. Only ManageOAuthCheck grants access.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

/**
 * Returns information about an existing token.
 *
 * Parameters:
 * - token identifying string for token
 * - token-type access_token or refresh_token
 */
@Requires(parameters = { "token", "token-type" })
@Output(types = { OutputType.JSON, OutputType.XML })
public final class GetTokenInfo implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String token = req.getParameter(StandardParameters.token);
    String type = req.getParameter(StandardParameters.token_type);
    assert token != null && type != null;

    // The type must match exactly and case-sensitively, so "Access_Token" falls through to Invalid
    // token type.
    if ("access_token".equals(type)) {
      AccessTokenManager manager = AccessTokenManager.singleton();
      AccessToken t = manager.get(token);
      if (t != null) {
        UniversalPrinter out = res.getUniversalWriter();
        // Access tokens are printed through the generic write, while refresh tokens use
        // writePersistentToken.
        out.write(t);
      } else {
        res.setError(GeneratorStatus.NOT_FOUND, "No matching token");
      }
    } else if ("refresh_token".equals(type)) {
      // The database is fetched only in this branch, because access tokens are looked up without
      // it.
      Database db = req.getDatabase();
      PersistentToken t = OAuthQuery.getPersistentToken(db, token);
      if (t != null) {
        UniversalPrinter out = res.getUniversalWriter();
        out.writePersistentToken(t);
      } else {
        res.setError(GeneratorStatus.NOT_FOUND, "No matching token");
      }
    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid token type");
    }
  }
}
