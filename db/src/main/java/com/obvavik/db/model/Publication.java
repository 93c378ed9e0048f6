package com.obvavik.db.model;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A publication: an XLink with the content role <code>publication</code> on the discussion of a
 * root URI, whose content title is the publication ID. Unknown IDs are -1.
 */
public final class Publication {

  private final String id;

  private final long rootURIId;

  private final long defaultGroupId;

  private final Long xlinkId;

  private final @Nullable String type;

  /**
   * @param xlink        the publication XLink
   * @param rootUri      the root URI
   * @param defaultGroup the group of the publication, if known
   */
  public Publication(XLink xlink, URI rootUri, @Nullable Group defaultGroup) {
    // The path, group name and host ID are passed as null and -1 because this constructor does not
    // keep them; a missing group becomes -1.
    this(xlink.getContentTitle(), rootUri.getId(), defaultGroup != null ? defaultGroup.getId() : -1L,
        null, null, xlink.getId(), -1L, xlink.getType());
  }

  /**
   * @param id               the publication ID
   * @param rootURIId        the ID of the root URI, -1 if unknown
   * @param defaultGroupId   the ID of the group, -1 if unknown
   * @param rootURIPath      the path of the root URI (not kept)
   * @param defaultGroupName the name of the group (not kept)
   * @param xlinkId          the ID of the publication XLink
   * @param hostId           the ID of the host of the root URI (not kept)
   * @param type             the publication type
   */
  public Publication(String id, long rootURIId, long defaultGroupId, @Nullable String rootURIPath,
      @Nullable String defaultGroupName, Long xlinkId, long hostId, @Nullable String type) {
    // The publication ID is the content title of the XLink, not its numeric ID.
    this.id = id;
    this.rootURIId = rootURIId;
    this.defaultGroupId = defaultGroupId;
    this.xlinkId = xlinkId;
    this.type = type;
  }

  /**
   * @return the publication ID
   */
  public String getId() {
    return this.id;
  }

  public Long getXLinkId() {
    return this.xlinkId;
  }

  /**
   * The long is boxed, so an unknown root URI comes back as -1, never null.
   */
  public Long getRootURIId() {
    return this.rootURIId;
  }

  public Long getDefaultGroupId() {
    return this.defaultGroupId;
  }

  public @Nullable String getType() {
    return this.type;
  }

}
