package com.obvavik.utils;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;

/**
 * The temporary files of members: files generated for a member in a group (downloads), served once
 * by the member resource servlet then deleted.
 */
public final class MemberTempFiles {

  /**
   * The folder under the document path holding the members' temporary files.
   */
  private static final String TEMP_FOLDER = "_temp";

  /**
   * Only static methods, so no instances.
   */
  private MemberTempFiles() {}

  /**
   * Returns the temporary folder of a member in a group, under the document path, creating it if
   * needed: <code>[documentPath]/_temp/[member id]/[group id]</code>.
   *
   * @param member The member
   * @param group The group
   * @return the folder
   * @throws IOException If the folder could not be created
   */
  public static File getTempFolder(Member member, Group group) throws IOException {
    // For member 12 in group 5, this gives [documentPath]/_temp/12/5.
    File folder = new File(Settings.getDocumentPath(),
        TEMP_FOLDER + File.separator + member.getId() + File.separator + group.getId());
    // The second check covers another thread or process creating the folder after the first check.
    // In that case mkdirs returns false even though the folder now exists.
    if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory())
      throw new IOException("Unable to create temporary folder for member " + member.getId());
    return folder;
  }

}
