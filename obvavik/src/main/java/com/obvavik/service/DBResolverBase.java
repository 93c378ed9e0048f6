package com.obvavik.service;

import com.obvavik.db.Database;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.furi.VariableResolver;

/**
 * Remembers the last object found, so one instance must not be shared across unrelated lookups or
 * threads.
 */
public abstract class DBResolverBase<T> implements VariableResolver {

  private final Database db;

  @Nullable
  private T found = null;

  protected DBResolverBase(Database db) {
    this.db = db;
  }

  public final boolean exists(@Nullable String value) {
    if (value == null) return false;
    // The found object is kept so that a following resolve does not query the database again.
    this.found = get(this.db, value);
    return this.found != null;
  }

  @Override
  public final @Nullable T resolve(String value) {
    // reuse the object found by a previous call to exists, if any
    if (this.found == null) {
      // A cached object is returned whatever the value, so resolve can give a result for an
      // earlier value.
      this.found = get(this.db, value);
    }
    return this.found;
  }

  /**
   * The resolver returns null value if no object is found.
   *
   * @param db The database object to access the service
   * @param value the id of the object to resolve
   */
  protected abstract @Nullable T get(Database db, String value);

}
