package com.obvavik.db.model;

/**
 * The status of a membership, read from the editor flags of MemberForGroup.
 */
public enum MemberForGroupStatus {

  /** Not deleted (no <code>d</code> flag). */
  NORMAL,

  /** Deleted and neither invited, self-invited nor moderated. */
  DISABLED,

  /** Invited (<code>n</code> flag). */
  INVITED,

  /** Self-invited (<code>s</code> flag). */
  SELF_INVITED,

  /** Waiting for a moderator (<code>m</code> flag). */
  MODERATED

}
