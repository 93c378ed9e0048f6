/*
 * Revokes an OAuth token posted by a signed-in caller. The token_type_hint decides how the token
 * is handled: as an access token, as a stored refresh token to delete, or as both when the hint is
 * absent or unrecognised. The work runs in a transaction that is aborted on a failed permission
 * check or a database error and committed otherwise. The database is closed when the try block
 * ends.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * A revocation endpoint for OAuth.
 *
 * <p>Not implemented yet
 */
public final class RevocationServlet extends HttpServlet {

  /**
   * As per Serializable interface.
   */
  private static final long serialVersionUID = 3151690511827797283L;

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    String token = wr.getParameter("token", true);
    // With no token, nothing is opened or revoked.
    if (token == null) return;
    @Nullable String hint = req.getParameter("token_type_hint");

    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try (db) {
      tr.begin();
      Permissions perm = new Permissions();
      // A failed check aborts the transaction and returns before any token is touched.
      if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
        tr.abort();
        return;
      }
      
      if ("access_token".equals(hint)) {
        AccessTokenManager.singleton().revoke(token);
      } else if ("refresh_token".equals(hint)) {
        PersistentToken rt = OAuthQuery.getPersistentToken(db, token);
        // A token string that matches no stored refresh token is skipped without error.
        if (rt != null) {
          rt.delete(db);
        }
      } else {
        // no hint, but we can try both
        AccessTokenManager.singleton().revoke(token);
        
        // The refresh-token lookup runs after the access-token revocation regardless of its
        // outcome, so one token string is tried in both stores.
        PersistentToken rt = OAuthQuery.getPersistentToken(db, token);
        if (rt != null) {
          rt.delete(db);
        }
      }
      
      tr.commit();
      // TODO Complete impl
      wr.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Service not implemented");
    } catch (DatabaseException ex) {
      tr.abort();
      // A database failure is logged at warn level and reported through WebRequest after the
      // transaction is aborted.
      LoggerFactory.getLogger(getClass()).warn("Unable to revoke token", ex);
      wr.sendError(ex);
    }
  }

}
