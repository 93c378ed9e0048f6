/*
 * Lists the actions an event can report, each paired with the object names it may apply to.
 * EventBuilder.build calls supportsObject with the builder's object name and rejects any pairing
 * not listed here. fromString turns a text action back into a constant.
 */
package com.obvavik.webhook.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Defines the action performed on the object that created the event.
 */
public enum EventAction implements Serializable {

  created("uri", "comment", "group", "groupfolder", "membership", "member", "project", "publication"),
  modified("uri", "comment", "group", "groupfolder", "groupproperties", "membership", "member", "project", "publication"),
  archived("uri", "comment", "group", "project"),
  deleted("uri", "comment", "group", "groupfolder", "membership", "member", "project", "publication"),
  unarchived("comment"),
  updated("task", "workflow"),
  ping("webhook"),
  started("server");

  /**
   * Objects supported by this action.
   */
  private final Collection<String> supportedObjects = new ArrayList<>();

  /**
   * Exact string match against the constructor list, so archived accepts "project" but rejects
   * "member".
   */
  public boolean supportsObject(String object) {
    return this.supportedObjects.contains(object);
  }

  private EventAction(String...supported) {
    this.supportedObjects.addAll(Arrays.asList(supported));
  }

  public static @Nullable EventAction fromString(@Nullable String action) {
    if (action == null) return null;
    for (EventAction a : values()) {
      // toString is not overridden, so this compares against the constant name case-sensitively;
      // "Created" or an unknown name falls through to null.
      if (action.equals(a.toString()))
        return a;
    }
    return null;
  }

}
