package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;

/**
 * A generator protected by a single permission check.
 *
 * <p>The host runs the check through <code>PermissionManager.check</code> before calling
 * <code>process</code>.
 */
public interface SingleCheck {

  /**
   * @param req the request, already fully built
   *
   * @return the permission check that the request must pass
   */
  PermissionCheck getPermissionCheck(GeneratorRequest req);

}
