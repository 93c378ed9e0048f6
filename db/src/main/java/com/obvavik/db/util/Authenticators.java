package com.obvavik.db.util;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Lookups of the authenticators of members.
 */
public final class Authenticators {

  private Authenticators() {
  }

  /**
   * @param db       the database
   * @param memberId the ID of the member
   * @param publicId the public ID of the authenticator
   * @return the authenticator of that member with that public ID, <code>null</code> if none
   * @throws QueryFailedException if the query failed
   */
  public static @Nullable Authenticator getAuthenticator(Database db, Long memberId, String publicId) throws QueryFailedException {
    Query<Authenticator> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Authenticator.class, "this.member.id == mid && this.publicId == pid");
      q.declareParameters("Long mid, String pid");
      q.setUnique(true);
      // The two values bind in the declared order, member ID then public ID. setUnique makes a
      // second match throw a JDOException, reported as a QueryFailedException.
      return (Authenticator) q.execute(memberId, publicId);
    } catch (JDOException ex) {
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Runs also when execute threw, releasing the query's results.
      if (q != null) q.closeAll();
    }
  }

}
