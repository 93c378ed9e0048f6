/*
 * Maps a row of MEMBER_GROUP_DETAILS that holds fifteen optional string values in the fixed
 * columns Field1 through Field15, with a key generated by the database. MemberForGroup refers to a
 * row through its nullable MemberGroupDetailsID column. Apart from getId the class has no methods,
 * so no code here reads or sets the field values.
 */
package com.obvavik.db.model;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The values of the details form a member filled in for a group (table MEMBER_GROUP_DETAILS).
 */
@PersistenceCapable(table = "MEMBER_GROUP_DETAILS", identityType = IdentityType.APPLICATION)
public class MemberGroupDetails extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "MemberGroupDetailsID")
  private Long id;

  /**
   * The fields are positional: fieldN maps to column FieldN. All fifteen accept null, so any slot
   * can stay empty.
   */
  @Column(name = "Field1") private @Nullable String field1;
  @Column(name = "Field2") private @Nullable String field2;
  @Column(name = "Field3") private @Nullable String field3;
  @Column(name = "Field4") private @Nullable String field4;
  @Column(name = "Field5") private @Nullable String field5;
  @Column(name = "Field6") private @Nullable String field6;
  @Column(name = "Field7") private @Nullable String field7;
  @Column(name = "Field8") private @Nullable String field8;
  @Column(name = "Field9") private @Nullable String field9;
  @Column(name = "Field10") private @Nullable String field10;
  @Column(name = "Field11") private @Nullable String field11;
  @Column(name = "Field12") private @Nullable String field12;
  @Column(name = "Field13") private @Nullable String field13;
  @Column(name = "Field14") private @Nullable String field14;
  @Column(name = "Field15") private @Nullable String field15;

  @Override
  public Long getId() {
    return this.id;
  }

}
