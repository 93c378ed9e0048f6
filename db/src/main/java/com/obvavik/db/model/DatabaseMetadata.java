package com.obvavik.db.model;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.DatastoreIdentity;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The version of the tables (table DATABASE_METADATA, one row).
 *
 * <p>Only the native SQL of DatabaseQuery.getTablesVersion and updateTablesVersion uses it; it is
 * mapped so that the schema created from the model includes the table.
 */
@PersistenceCapable(table = "DATABASE_METADATA", identityType = IdentityType.DATASTORE)
@DatastoreIdentity(strategy = IdGeneratorStrategy.IDENTITY, column = "MetadataID")
public class DatabaseMetadata {

  /**
   * There is no getter or setter; the field exists only so that the generated table has a Version
   * column.
   */
  @Column(name = "Version")
  private @Nullable String version;

}
