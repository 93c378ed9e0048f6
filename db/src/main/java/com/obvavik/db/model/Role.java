package com.obvavik.db.model;

/**
 * A membership role to search for: the editor bit, whether there is a moderator and the role flags
 * (<code>g</code>, <code>e</code>, <code>a</code>) of the editor flags.
 */
public final class Role {

  private final boolean editor;

  private final boolean moderator;

  private final String flags;

  /**
   * @param editor    whether the member is an editor
   * @param moderator whether the membership has a moderator
   * @param flags     the role flags
   */
  public Role(boolean editor, boolean moderator, String flags) {
    this.editor = editor;
    this.moderator = moderator;
    // Must not be null: hasFlag reads it without a check.
    this.flags = flags;
  }

  public boolean isEditor() {
    return this.editor;
  }

  public boolean isModerator() {
    return this.moderator;
  }

  /**
   * @param c the flag letter
   * @return whether the role includes that flag
   */
  public boolean hasFlag(char c) {
    // Order does not matter: flags "ge" has both 'e' and 'g'. Empty flags match no letter.
    return this.flags.indexOf(c) >= 0;
  }

}
