package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for members.
 */
public final class MemberRule {

  /**
   * The name of the administrators group.
   */
  private static final String ADMIN_GROUP = "admin";

  /**
   * Only available via static methods.
   */
  private MemberRule() {
  }

  /**
   * Loads a member by ID when the identifier is a number, otherwise by username, and by email for
   * an identifier with '@' that is no username.
   *
   * @param db         the database
   * @param identifier the member ID, username or email
   *
   * @return the member or null
   *
   * @throws QueryFailedException if a query failed
   */
  public static @Nullable Member getMember(Database db, String identifier) throws QueryFailedException {
    // As in GroupRule.getGroup, under 19 digits always fits a long. A numeric identifier with no
    // such ID falls back to the username, so an all-digit username is found only if no member has
    // that ID.
    if (!identifier.isEmpty() && identifier.length() < 19 && identifier.chars().allMatch(Character::isDigit)) {
      Member member = DatabaseQuery.getMemberById(db, Long.valueOf(identifier));
      if (member != null) return member;
    }
    Member member = DatabaseQuery.getMemberByUsername(db, identifier);
    // The username wins over the email. An identifier without '@', or one starting with '@', is
    // never tried as an email.
    if (member == null && identifier.indexOf('@') > 0) member = DatabaseQuery.getMemberByEmail(db, identifier);
    return member;
  }

  /**
   * @param flags the flags of the user details, keyed by group name
   *
   * @return true if the member belongs to the administrators group
   */
  public static boolean isAdministrator(Map<String, ?> flags) {
    // Only the presence of the key counts, whatever the flags, unlike the database check below,
    // which looks at the membership status.
    return flags.containsKey(ADMIN_GROUP);
  }

  /**
   * @param db     the database
   * @param member the member, if any
   *
   * @return true if the member has a normal membership of the administrators group
   *
   * @throws QueryFailedException if a query failed
   */
  public static boolean isAdministrator(Database db, @Nullable Member member) throws QueryFailedException {
    if (member == null) return false;
    Group admin = DatabaseQuery.getGroupByName(db, ADMIN_GROUP);
    if (admin == null) return false;
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, admin.getId(), member.getId());
    // A membership with 'd' in its flags (invited, self-invited, moderated or disabled) does not
    // count.
    return mfg != null && MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.NORMAL;
  }

  /**
   * @return true if the account of the member is disabled (submit preference 'd').
   */
  public static boolean isMemberDisabled(Member member) {
    String pref = member.getSubmitPref();
    // A null preference means the account is enabled.
    return pref != null && pref.indexOf('d') >= 0;
  }

  /**
   * @return true if the member has an email address.
   */
  public static boolean hasEmail(Member member) {
    String email = member.getEmail();
    return email != null && !email.isEmpty();
  }

  /**
   * @param details the user details, if any
   *
   * @return the names of the groups the member manages
   */
  public static Collection<String> getManagerGroupnames(@Nullable UserDetails details) {
    List<String> names = new ArrayList<>();
    if (details == null) return names;
    for (Map.Entry<String, ?> flag : details.flags().entrySet()) {
      // String.valueOf turns a null value into "null", which contains neither 'g' nor 'a', so that
      // group is skipped.
      String editorFlags = String.valueOf(flag.getValue());
      if (editorFlags.indexOf('g') >= 0 || editorFlags.indexOf('a') >= 0) names.add(flag.getKey());
    }
    return names;
  }

}
