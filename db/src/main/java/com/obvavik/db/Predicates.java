package com.obvavik.db;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Static factory for JDOQL-style predicates: each method builds a clause string and declares one
 * typed parameter per value, so values are bound as parameters rather than written into the clause
 * text.
 */
public final class Predicates {

  /** Prevents instantiation */
  private Predicates() {}

  /**
   * Return a predicate that can be used to restrict members to those whose associated group is in
   * the specified groups.
   * <p>
   * The generated clause is:
   *
   * <pre>
   * gns{hashcode1} == this.group.name || gns{hashcode2} == this.group.name
   * </pre>
   *
   * The parameters are:
   *
   * <pre>
   * String gns{hashcode1}, String gns{hashcode2}
   * </pre>
   *
   * @param db The database.
   * @param groups The names of the groups to which to restrict group memberships
   * @return The corresponding predicate.
   */
  public static Predicate predicateMemberForGroupByGroups(Database db, @Nullable Collection<String> groups) {
    Predicate p = new Predicate(db);
    if (groups != null && !groups.isEmpty()) {
      StringBuilder clause = new StringBuilder();
      boolean first = true;
      for (String gn : groups) {
        // Two group names with the same hash magnitude would yield the same parameter name
        // declared twice; names are assumed to hash apart.
        String unique = unique("gns", gn);
        p.addParam("String " + unique, gn);
        // Separators go between terms only, so one group gives "gnsN == this.group.name" with no
        // leading "||".
        if (!first)
          clause.append(" || ");
        clause.append(unique + " == this.group.name");
        first = false;
      }
      // With a null or empty collection no clause is set, so the predicate places no restriction
      // on groups.
      p.setClause(clause.toString());
    }
    return p;
  }

  /**
   * Return a predicate for getting permitted XLink for an XML file in a group, by group names.
   * <p>
   * The generated clause is:
   *
   * <pre>
   * gns{hashcode}.contains(this.group.name) || this.group.flags.indexOf('p') != -1
   * </pre>
   *
   * The parameters are:
   *
   * <pre>
   * java.util.Collection gns{hashcode}
   * </pre>
   * <p>
   * A <code>null</code> list is treated as an empty list.
   *
   * @param db The database.
   * @param groups The names of the groups of interest.
   * @return The corresponding predicate.
   */
  public static Predicate predicateGroupsForXLinkByGroups(Database db, @Nullable Collection<String> groups) {
    // Null becomes an empty list so the "contains" term matches nothing, leaving only groups whose
    // flags hold 'p'.
    if (groups == null)
      groups = Collections.emptyList();
    Predicate p = new Predicate(db);
    String unique = unique("gns", groups);
    p.setClause(unique + ".contains(this.group.name) || this.group.flags.indexOf('p') != -1");
    p.addParam("java.util.Collection " + unique, groups);
    return p;
  }

  /**
   * Return the predicate required to order the results by
   * a given field in ascending order.
   *
   * @param db The database.
   * @param orderBy The field to order by.
   * @return The predicate.
   */
  public static Predicate predicateOrderBy(Database db, final String orderBy) {
    Predicate p = new Predicate(db);
    // The field name is appended as is; it must name a field of the candidate class.
    p.setOrdering("this." + orderBy);
    return p;
  }

  /**
   * The predicate used to retrieve a locator for a given ID.
   *
   * @param db The database.
   * @param locfrag The locator ID.  Its case will be coerced to match that
   *                of the database.
   * @return The predicate.
   */
  public static Predicate predicateLocatorFragment(Database db, final String locfrag) {
    Predicate p = new Predicate(db);
    String unique = unique("frag", locfrag);
    // The stored fragment is lowered by the database function and the value by Java, so the match
    // ignores case on both sides.
    p.setClause("this.fragment" + DatabaseQuery.lowerCase() + " == " + unique);
    p.addParam("java.lang.String " + unique, locfrag.toLowerCase());
    return p;
  }

  /**
   * Return a predicate to get registered members for a group.
   *
   * Registered members can access deleted and registered group members.
   *
   * @param db The database.
   * @param archived <code>true</code> if archived members.
   * @return A predicate for members.
   */
  public static Predicate predicateMemberForGroupRegistered(Database db, final boolean archived) {
    Predicate pred = new Predicate(db);
    pred.setClause("(this.editorFlags == null || this.editorFlags.indexOf('d') == -1)" +
        (archived ? "" : "  && (this.group.flags == null || this.group.flags.indexOf('d') == -1)"));
    return pred;
  }

  /**
   * Return a predicate for getting members belonging to a group
   * whose editor flags contain a specific value.
   *
   * @param db The database.
   * @param containValue The value that must or must not be contained.
   * @param contain <code>true</code> if {@code containValue} should be present in the value;
   *                <code>false</code>if {@code containValue} should not be present in
   *                the value.
   * @return For example,<p>
   *         {@code (this.editorFlags != null && this.editorFlags.indexOf('e') != -1)}
   *         {@code (this.editorFlags == null || this.editorFlags.indexOf('e') == -1)}
   */
  public static Predicate predicateMemberForGroupEditorFlagsContain(Database db, String containValue, boolean contain) {
    Predicate pred = new Predicate(db);
    String unique = unique("contains", containValue);
    if (contain)
      pred.setClause("(this.editorFlags != null && this.editorFlags.indexOf(" + unique + ") != -1)");
    else
      pred.setClause("(this.editorFlags == null || this.editorFlags.indexOf(" + unique + ") == -1)");
    pred.addParam("java.lang.String " + unique, containValue);
    return pred;
  }

  /**
   * The predicate used to retrieve the XLink records for a locator where the
   * emails of either the member or the {@code XLink}'s
   * {@code authorEmail} is equal to a specified address, and, optionally, the
   * {@code XLink}'s date is after a specified date.
   *
   * @param db The database.
   * @param authemail The email address.
   * @param date The date after which to look (no lower limit if <code>null</code>).
   * @return The predicate.
   */
  public static Predicate predicateXLinkForLocatorAuthorEmailDateAfter(Database db,
                                                                       final String authemail,
                                                                       final @Nullable Date date) {
    Predicate p = new Predicate(db);
    // Fixed parameter names are used here, so this predicate cannot be merged with another that
    // also declares "theemail" or "thedate".
    p.setClause("(this.xlink.authorEmail == theemail || this.xlink.member.email == theemail)" +
        (date == null ?
        "" : " && this.xlink.date > thedate"));
    p.addParam("java.lang.String theemail", authemail);
    // The date parameter is only declared when the clause refers to it, keeping declarations and
    // clause in step.
    if (date != null) {
      p.addParam("java.util.Date thedate", date);
    }
    return p;
  }

  /**
   * Predicate for retrieving the locators for a given group based on
   * certain content roles which should not have certain statuses.
   * <p>
   * Additionally, {@code xlink} records with a title starting with "Share"
   * (case-sensitive) will be excluded.
   *
   * <p>The generated clause is:
   *
   * <pre>
   * (this.xlink.groupsForXLink.contains(gfx) && gfx.group.id == groupIDparam &&
   *      !this.xlink.contentTitle.startsWith('Share')) &&
   *     (this.xlink.contentRole == croles[0] ||
   *        this.xlink.contentRole == croles[1]) &&
   *     (this.xlink.status == null ||
   *         (this.xlink.status != notstatuses[0] &&
   *          this.xlink.status != notstatuses[1]))
   * </pre>
   *
   * <p>The parameters are:
   *
   * <pre>
   * java.lang.Long groupid{id}, java.lang.String crole{hashcode}, java.lang.String notstatuses{hashcode}
   * </pre>
   *
   * @param db The database.
   * @param groupid A group ID (not null).
   * @param croles Content roles that the locator must be one of, or <code>null</code>.
   * @param notstatuses Statuses that the locator must not have, or <code>null</code>.
   * @return The corresponding predicate.
   */
  public static Predicate predicateLocatorForXLinkByGroupContentrolesAndNotStatuses(Database db,
                                                                             final Long groupid,
                                                                             final String @Nullable [] croles,
                                                                             final String @Nullable [] notstatuses) {
    Predicate p = new Predicate(db);
    // Parameter name comes from the ID value itself, so it stays stable for a given group.
    String unique = unique("groupid", groupid.longValue());
    String clause = "this.xlink.groupsForXLink.contains(gfx) && gfx.group.id == " + unique +
        " && !this.xlink.contentTitle.startsWith('Share')";
    // The "gfx" variable ties the contains test to the group ID check in the same clause.
    p.addVariable("com.obvavik.db.model.GroupForXLink gfx");
    p.addParam("java.lang.Long " + unique, groupid);
    // Roles are joined with "||" inside parentheses so the alternatives do not bind with the
    // preceding "&&" terms.
    if (croles != null && croles.length > 0) {
      clause += " && (";
      for (int i = 0; i < croles.length; i++) {
        unique = unique("crole", croles[i]);
        if (i > 0) {
          clause += " || ";
        }
        clause += "this.xlink.contentRole == " + unique;
        p.addParam("java.lang.String " + unique, croles[i]);
      }
      clause += ")";
    }
    if (notstatuses != null && notstatuses.length > 0) {
      // A null status passes; otherwise every listed status must differ, so the terms are joined
      // with "&&".
      clause += " && (this.xlink.status == null || (";
      for (int i = 0; i < notstatuses.length; i++) {
        unique = unique("notstatuses", notstatuses[i]);
        if (i > 0) {
          clause += " && ";
        }
        clause += "this.xlink.status != " + unique;
        p.addParam("java.lang.String " + unique, notstatuses[i]);
      }
      clause += "))";
    }
    p.setClause(clause);
    return p;
  }

  /**
   * The predicate used to retrieve locators for an {@code XLink} based on
   * certain content roles.
   *
   * <p>The generated clause is:
   *
   * <pre>
   * this.xlink.contentRole == croles[0] || this.xlink.contentRole == croles[1]
   * </pre>
   *
   * <p>The parameters are:
   *
   * <pre>
   * java.lang.String crole{hashcode}
   * </pre>
   *
   * <p>Finally, the ordering is {@code id descending}.
   *
   * @param db The database.
   * @param croles Content roles that the locator must be one of, or <code>null</code>.
   * @return The corresponding predicate.
   */
   public static Predicate predicateLocatorForXLinkByContentrolesDescending(Database db, final String @Nullable [] croles) {
    Predicate p = new Predicate(db);
    String clause = "";
    // With null or empty roles the clause stays empty, leaving only the descending ordering.
    if (croles != null && croles.length > 0) {
      for (int i = 0; i < croles.length; i++) {
        String unique = unique("crole", croles[i]);
        if (i > 0) {
          clause += " || ";
        }
        clause += "this.xlink.contentRole == " + unique;
        p.addParam("java.lang.String " + unique, croles[i]);
      }
    }
    p.setClause(clause);
    p.setOrdering("this.id descending");
    return p;
  }

  /**
   * Returns a predicate for content role being equal/unequal to a certain value.
   *
   * <p>The generated clause is:
   *
   * <pre>
   * this.xlink.contentRole ==|!= role &&
   * (this.xlink.properties == null || this.xlink.properties.indexOf('version=') == -1)
   * </pre>
   *
   * <p>The parameters are:
   *
   * <pre>
   * java.lang.String role{hashcode}
   * </pre>
   *
   *  <p>Finally, the ordering is {@code id descending}.
   *
   * @param db The database.
   * @param contentRole The content role.
   * @param eq <code>true</code> if the {@code contentRole} should be equal to
   *                {@code role}.
   * @return The corresponding predicate.
   */
  public static Predicate predicateLocatorForXLinkByContentRoleEquals(Database db,
                                                                      final String contentRole,
                                                                      final boolean eq) {
    Predicate p = new Predicate(db);
    String unique = unique("role", contentRole);
    // Builds "==" or "!=" from one character followed by "=", e.g. eq false gives
    // "this.xlink.contentRole != role…".
    p.setClause("this.xlink.contentRole " + (eq ? '=' : '!') + "= " + unique
        + " && (this.xlink.properties == null || this.xlink.properties.indexOf('version=') == -1)");
    p.addParam("java.lang.String " + unique, contentRole);
    p.setOrdering("this.id descending");
    return p;
  }

  /**
   * Returns the predicate for retrieving locators for an XLink with a
   * specific partial content role
   *
   * @param db The database.
   * @param contentrole The partial content role.
   * @return The predicate.
   */
  public static Predicate predicateXLinkForLocatorContentRoleLike(Database db, final String @Nullable [] contentrole) {
    return predicateXLinkForLocatorStatusContentRoleLike(db, null, false, contentrole);
  }

  /**
   * Return a predicate for retrieving locators for an XLink
   * with a specific status AND a specific partial content role
   *
   * @param db    The database.
   * @param status        the status
   * @param contentrole the role
   * @return The predicate.
   */
  public static Predicate predicateXLinkForLocatorStatusContentRoleLike(Database db, final @Nullable String status, final boolean statusEquals, final String @Nullable [] contentrole) {
    return predicateXLinkForLocatorStatusContentRoleLikeDates(db, status, statusEquals, contentrole, null, null);
  }

  /**
   * Return a predicate for retrieving locators for an XLink
   * with a specific status AND a specific partial content role AND a last modified date.
   *
   * <p>
   *
   * If a date is <code>null</code>, it is not part of the predicate.<br>
   * The date comparison is exclusive (&gt;, &lt;).
   *
   * @param db    The database.
   * @param status the status
   * @param contentrole the role
   * @param before the date before which to look
   * @param after the date after which to look
   * @return The predicate.
   */
  public static Predicate predicateXLinkForLocatorStatusContentRoleLikeDates(Database db,
                                                                           final @Nullable String status,
                                                                           final boolean statusEquals,
                                                                           final String @Nullable [] contentrole,
                                                                           final @Nullable Date before,
                                                                           final @Nullable Date after) {
    Predicate p = new Predicate(db);
    String clause = "";
    String unique;
    if (status != null) {
      unique = unique("status", status);
      p.addParam("java.lang.String " + unique, status);
      // When matching inequality, null statuses are kept explicitly, since a null field does not
      // satisfy "!=".
      clause += "(" +
        (statusEquals ? "this.xlink.status == " + unique :
                        "this.xlink.status == null || this.xlink.status != " + unique) +
        ")";
    }
    if (contentrole != null && contentrole.length > 0) {
      String sclause = "";
      for (int i = 0; i < contentrole.length; i++) {
        if (i != 0) { sclause += " || "; }
        unique = unique("role", contentrole, i);
        // A trailing "%" marks a prefix match: "draft%" strips to "draft" and compares the first 5
        // characters of the role.
        if (!contentrole[i].endsWith("%")) {
          sclause += "this.xlink.contentRole == " + unique;
          p.addParam("java.lang.String " + unique, contentrole[i]);
        } else {
          String value = contentrole[i].replaceFirst("%$", "");
          p.addParam("java.lang.String " + unique, value);
          // The substring length is written into the clause text as a literal, so it must match
          // the bound value's length.
          sclause += "this.xlink.contentRole.substring(0, " + value.length() + ") == " + unique;
        }
      }
      if (sclause.length() > 0) {
        // The first present part gets no "&&", so any subset of status, roles and dates forms a
        // valid clause.
        if (clause.length() > 0) { clause += " && "; }
        clause += "(" + sclause + ")";
      }
    }
    if (before != null) {
      unique = unique("before", before.getTime());
      if (clause.length() > 0) { clause += " && "; }
      clause += "this.xlink.date < " + unique;
      p.addParam("java.util.Date " + unique, before);
    }
    if (after != null) {
      unique = unique("after", after.getTime());
      if (clause.length() > 0) { clause += " && "; }
      clause += "this.xlink.date > " + unique;
      p.addParam("java.util.Date " + unique, after);
    }
    // If no part is present, no clause is set and every record matches.
    if (clause.length() > 0) {
      p.setClause(clause);
    }
    return p;
  }

  /**
   * Return a predicate for retrieving locators of an {@code XLink} for
   * a specific group ID AND with a specific status AND a specific partial
   * content role.
   *
   * @param db    The database.
   * @param groupid The ID of the group
   * @param status        the status
   * @param contentrole the role
   * @return The predicate.
   * @see #predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(Database, Long, String, boolean, String[], Date, Date)
   */
  public static Predicate predicateXLinkForLocatorByGroupStatusContentRoleLike(Database db,
                                                                         final Long groupid,
                                                                         final String status,
                                                                         final boolean statusEquals,
                                                                         final String[] contentrole) {
    return predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(db, groupid, status, statusEquals, contentrole,
        null, null);
  }

  /**
   * Return a predicate for retrieving locators of an {@code XLink}
   * for a specific group ID AND with a specific status AND a specific partial content role AND a last modified date.
   *
   * <p>
   *
   * If a date is <code>null</code>, it is not part of the predicate.<br>
   * The date comparison is exclusive (&gt;, &lt;).
   *
   * @param db    The database.
   * @param groupid The ID of the group
   * @param status        the status
   * @param contentrole the role
   * @param before the date before which to look
   * @param after the date after which to look
   * @return The predicate.
   */
  public static Predicate predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(Database db,
                                                                               final Long groupid,
                                                                               final @Nullable String status,
                                                                               final boolean statusEquals,
                                                                               final String @Nullable [] contentrole,
                                                                               final @Nullable Date before,
                                                                               final @Nullable Date after) {
    Predicate p = new Predicate(db);
    String unique = unique("groupid", groupid.longValue());
    // The group term is always present, so later parts can be appended with a leading "&&"
    // unconditionally.
    String clause = "this.xlink.groupsForXLink.contains(gfx) && gfx.group.id == " + unique;
    p.addVariable("com.obvavik.db.model.GroupForXLink gfx");
    p.addParam("java.lang.Long " + unique, groupid);

    if (status != null) {
      unique = unique("status", status);
      p.addParam("java.lang.String " + unique, status);
      clause += " && (" +
        (statusEquals ?  "this.xlink.status == " + unique :
                         "this.xlink.status == null || this.xlink.status != " + unique) +
        ")";
    }

    if (contentrole != null && contentrole.length > 0) {
      String sclause = "";
      for (int i = 0; i < contentrole.length; i++) {
        if (i != 0) { sclause += " || "; }
        unique = unique("role", contentrole, i);
        if (!contentrole[i].endsWith("%")) {
          sclause += "this.xlink.contentRole == " + unique;
          p.addParam("java.lang.String " + unique, contentrole[i]);
        } else {
          String value = contentrole[i].replaceFirst("%$", "");
          p.addParam("java.lang.String " + unique, value);
          sclause += "this.xlink.contentRole.substring(0, " + value.length() + ") == " + unique;
        }
      }
      if (sclause.length() > 0) {
        // Parentheses keep the "||" role alternatives from binding with the surrounding "&&"
        // terms.
        clause += " && (" + sclause + ")";
      }
    }
    if (before != null) {
      unique = unique("before", before.getTime());
      clause += " && this.xlink.date < " + unique;
      p.addParam("java.util.Date " + unique, before);
    }
    if (after != null) {
      unique = unique("after", after.getTime());
      clause += " && this.xlink.date > " + unique;
      p.addParam("java.util.Date " + unique, after);
    }
    p.setClause(clause);
    return p;
  }

  /**
   * Gets the predicate clause for locators for a XLink and a
   * role which contains a value.
   *
   * @param db       The database.
   * @param role The role text value.
   * @return The predicate.
   */
  public static Predicate predicateXLinkForLocatorRoleContains(final Database db, String role) {
    Predicate p = new Predicate(db);
    String unique = unique("role", role);
    p.setClause("this.role.indexOf(" + unique + ") != -1");
    p.addParam("java.lang.String " + unique, role);
    return p;
  }


  /**
   * Return the corresponding predicate. Each of the {@code roles}
   * is put in <code>this.role.indexOf(role) != -1</code>, joined with <code>||</code>.
   * <p>
   * @param db The database.
   * @param roles The role text values.
   * @return The predicate.
   */
  public static Predicate predicateXLinkForLocatorRoleContains(final Database db, String[] roles) {
    Predicate p = new Predicate(db);
    String clause = "";
    // An empty array sets no clause, as for no roles in the other role predicates.
    for (int i = 0; i < roles.length; i++) {
      if (i != 0) { clause += " || "; }
      String unique = unique("role", roles, i);
      clause += "this.role.indexOf(" + unique + ") != -1";
      p.addParam("java.lang.String " + unique, roles[i]);
    }
    // Wrapped in parentheses so the "||" terms stay grouped if this clause is combined with
    // others.
    if (roles.length > 0) p.setClause("(" + clause + ")");
    return p;
  }

  // Helper functions
  // ----------------------------------------------------------------------------------------

  /**
   * @param prefix A unique string.
   * @param i A long value.
   * @return A unique identifier by concatenating a prefix and an integer value.
   */
  private static String unique(String prefix, long i) {
    // Math.abs(Long.MIN_VALUE) is still negative, so that value maps to 0; a minus sign would
    // otherwise land inside the parameter name, e.g. "groupid-5".
    return prefix + Math.abs(i == Long.MIN_VALUE ? 0 : i);
  }

  /**
   * @param prefix A unique string.
   * @param s A string value.
   * @return A unique identifier by concatenating a prefix and a hash code. If {@code s}
   * is <code>null</code>, the hash code is 0 (zero).
   */
  private static String unique(String prefix, @Nullable String s) {
    if (s == null) { return prefix + "0"; }
    int hash = s.hashCode();
    // Same guard for Integer.MIN_VALUE; other hashes keep only their magnitude, so "a" and a
    // string hashing to -97 would both give "prefix97" and collide.
    return prefix + Math.abs(hash == Integer.MIN_VALUE ? 0 : hash);
  }

  private static String unique(String prefix, @Nullable Collection<String> collection) {
    if (collection == null) { return prefix + "0"; }
    int hash = collection.hashCode();
    return prefix + Math.abs(hash == Integer.MIN_VALUE ? 0 : hash);
  }

  private static String unique(String prefix, String[] array, int position) {
    // An empty array or one holding only nulls can hash like another array, so the position prefix
    // is the only distinction kept within one call.
    int hash = Arrays.hashCode(array);
    // The hash covers the whole array, so the position is needed to tell entries apart; with
    // position 2 and hash 12345 the name is "role_212345".
    return prefix + '_' + position + Math.abs(hash == Integer.MIN_VALUE ? 0 : hash);
  }

}
