/*
 * Classifies a repository object as a compound story when it is a bundle, a simple story when its
 * type is or derives from EOM::Story, and otherwise not a story.
 */
package com.evmefen.eom.story;

import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.TypeNotFound;

import com.evmefen.wa.util.EomDbObject;

public enum StoryType {

  ST_NOT_A_STORY,
  ST_SIMPLE_STORY,
  ST_COMPOUND_STORY;

  public static StoryType getStoryType(EomDbObject obj)
      throws TypeNotFound, RepositoryError, PermissionDenied, ObjectNotFound {
    StoryType t;
    // The bundle test comes first, so a bundle counts as compound whatever its object type.
    if (obj.getIsBundle()) {
      t = ST_COMPOUND_STORY;
    } else {
      if (obj.getObjectType().is_a("EOM::Story")) {
        t = ST_SIMPLE_STORY;
      } else {
        t = ST_NOT_A_STORY;
      }
    }
    return t;
  }

}
