/*
 * Reads image metadata with the metadata-extractor library and turns selected IPTC, GPS and EXIF
 * values into a flat map of string attributes, each key prefixed with "meta.". inspect walks the
 * directories type by type and calls addValue, which reads a tag's description, normalises it and
 * stores it. A tag found in one directory is removed from the per-call copy of the tag table, so
 * the first directory holding it wins. Width and height are swapped when isRotated reports a
 * quarter-turn orientation, and two summary dates are then chosen from the GPS and EXIF dates.
 */
package com.obvavik.base.inspect;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageInspector implements FileInspector {

  private static final Logger LOGGER = LoggerFactory.getLogger(ImageInspector.class);

  /**
   * Prepended to every attribute key this class writes, so "exif-make" is stored as
   * "meta.exif-make".
   */
  private static final String META_ATTRIBUTE_PREFIX = "meta.";

  /**
   * Maps each attribute name to the EXIF tag it is read from; inspect works on a copy, so this
   * shared table keeps its entries across calls.
   */
  private static final Map<String, Integer> EXIF_TAGS = new HashMap<>();
  static {
    EXIF_TAGS.put("exif-artist"             , ExifDirectoryBase.TAG_ARTIST            );
    EXIF_TAGS.put("exif-color-space"        , ExifDirectoryBase.TAG_COLOR_SPACE       );
    EXIF_TAGS.put("exif-copyright"          , ExifDirectoryBase.TAG_COPYRIGHT         );
    EXIF_TAGS.put("exif-exposure-time"      , ExifDirectoryBase.TAG_EXPOSURE_TIME     );
    EXIF_TAGS.put("exif-f-number"           , ExifDirectoryBase.TAG_FNUMBER           );
    EXIF_TAGS.put("exif-focal-length"       , ExifDirectoryBase.TAG_FOCAL_LENGTH      );
    EXIF_TAGS.put("exif-image-description"  , ExifDirectoryBase.TAG_IMAGE_DESCRIPTION );
    EXIF_TAGS.put("exif-iso-speed-ratings"  , ExifDirectoryBase.TAG_ISO_EQUIVALENT    );
    EXIF_TAGS.put("exif-make"               , ExifDirectoryBase.TAG_MAKE              );
    EXIF_TAGS.put("exif-model"              , ExifDirectoryBase.TAG_MODEL             );
    EXIF_TAGS.put("exif-user-comment"       , ExifDirectoryBase.TAG_USER_COMMENT      );
    EXIF_TAGS.put("exif-x-resolution"       , ExifDirectoryBase.TAG_X_RESOLUTION      );
    EXIF_TAGS.put("exif-y-resolution"       , ExifDirectoryBase.TAG_Y_RESOLUTION      );
  }

  /**
   * GPS counterpart of EXIF_TAGS, also copied per call; the -ref entries hold the reference that
   * goes with each value, such as the hemisphere for a coordinate.
   */
  private static final Map<String, Integer> GPS_TAGS = new HashMap<>();
  static {
    GPS_TAGS.put("exif-gps-altitude"        , GpsDirectory.TAG_ALTITUDE);
    GPS_TAGS.put("exif-gps-altitude-ref"    , GpsDirectory.TAG_ALTITUDE_REF);
    GPS_TAGS.put("exif-gps-latitude"        , GpsDirectory.TAG_LATITUDE);
    GPS_TAGS.put("exif-gps-latitude-ref"    , GpsDirectory.TAG_LATITUDE_REF);
    GPS_TAGS.put("exif-gps-longitude"       , GpsDirectory.TAG_LONGITUDE);
    GPS_TAGS.put("exif-gps-longitude-ref"   , GpsDirectory.TAG_LONGITUDE_REF);
    GPS_TAGS.put("exif-gps-dest-latitude"   , GpsDirectory.TAG_DEST_LATITUDE);
    GPS_TAGS.put("exif-gps-dest-latitude-ref" , GpsDirectory.TAG_DEST_LATITUDE_REF);
    GPS_TAGS.put("exif-gps-dest-longitude"  , GpsDirectory.TAG_DEST_LONGITUDE);
    GPS_TAGS.put("exif-gps-dest-longitude-ref", GpsDirectory.TAG_DEST_LONGITUDE_REF);
  }

  /**
   * Names whose leading minus sign addValue removes, leaving only the magnitude while the
   * direction stays in the matching -ref attribute.
   */
  private static final Collection<String> GPS_TAGS_TO_CLEAN;
  static {
    GPS_TAGS_TO_CLEAN = new ArrayList<>();
    GPS_TAGS_TO_CLEAN.add("exif-gps-latitude");
    GPS_TAGS_TO_CLEAN.add("exif-gps-longitude");
    GPS_TAGS_TO_CLEAN.add("exif-gps-dest-latitude");
    GPS_TAGS_TO_CLEAN.add("exif-gps-dest-longitude");
  }


  @Override
  public Map<String, String> inspect(File file) throws IOException {
    Map<String, String> attributes = new HashMap<>();

    Metadata metadata = null;
    try {
      // A format that cannot be recognised or parsed is logged and yields an empty map, while an
      // IOException from reading the file propagates to the caller.
      metadata = ImageMetadataReader.readMetadata(file);
    } catch (ImageProcessingException ex) {
      LOGGER.error("Failed to parse metadata of image {}", file.getName(), ex);
    }

    // Everything below needs parsed metadata. tz is built from the default zone's raw offset,
    // ignoring daylight saving, and is used to read EXIF date strings, which carry no zone of
    // their own; for a raw offset of 19800000 ms offsetAsString gives "+05:30", so tz is
    // GMT+05:30.
    if (metadata != null) {
      // Get timezone
      TimeZone tz = TimeZone.getTimeZone("GMT" + offsetAsString(TimeZone.getDefault().getRawOffset()));

      // IPTC Metadata
      boolean keywordsDone = false;
      // Only the first IPTC directory that has keywords contributes; once keywordsDone is true,
      // later directories are skipped.
      for (Directory dir : metadata.getDirectoriesOfType(IptcDirectory.class)) {
        if (!keywordsDone) keywordsDone = addValue(attributes, "iptc-keywords", dir, IptcDirectory.TAG_KEYWORDS);
      }

      // GPS
      Date gpsDateTimeOriginal = null;
      // Copied so that found tags can be removed without touching the static table; a tag found in
      // an earlier GPS directory is therefore not overwritten by a later one.
      Map<String, Integer> gpsTags = new HashMap<>(GPS_TAGS);
      Collection<String> done = new ArrayList<>();
      // gpsDateTimeOriginal is reassigned for each directory, so the date of the last GPS
      // directory is kept, even when it is null.
      for (final GpsDirectory dir : metadata.getDirectoriesOfType(GpsDirectory.class)) {
        assert dir != null;
        // Now look for more specific GPS metadata
        for (Entry<String, Integer> entry : gpsTags.entrySet()) {
          String prop = entry.getKey();
          if (addValue(attributes, prop, dir, entry.getValue().intValue())) {
            done.add(prop);
          }
        }
        // Remove done tags
        for (String d : done) {
          // done is not cleared between GPS directories, so names already removed are removed
          // again, which has no effect.
          gpsTags.remove(d);
        }
        // Date/time default value
        gpsDateTimeOriginal = dir.getGpsDate();
      }

      // EXIF
      // Keep references to default date/time of original or creation
      Date exifDateTime = null;
      Date exifDateTimeOriginal = null;

      // Cleared so that only names found among the EXIF directories are removed from exifTags.
      done.clear();
      Map<String, Integer> exifTags = new HashMap<>(EXIF_TAGS);
      boolean widthDone = false;
      boolean heightDone = false;
      // Computed once before the loop; when true, the width tags are stored under the height name
      // and the height tags under the width name.
      boolean rotated = isRotated(metadata);
      for (final Directory dir : metadata.getDirectoriesOfType(ExifDirectoryBase.class)) {
        assert dir != null;
        // Now look for more specific EXIF metadata
        for (Entry<String, Integer> entry : exifTags.entrySet()) {
          String prop = entry.getKey();
          if (addValue(attributes, prop, dir, entry.getValue().intValue())) {
            done.add(prop);
          }
        }
        // Remove done tags
        for (String d : done) {
          exifTags.remove(d);
        }

        // Special handling for width and height EXIF
        if (!widthDone) {
          // The EXIF image-width tag is tried first, and the plain image-width tag only when it is
          // absent. For example, a 4000x3000 pixel image with orientation 6 is stored as
          // meta.exif-image-height=4000 and meta.exif-image-width=3000.
          widthDone = addValue(attributes, "exif-image-" + (rotated ? "height" : "width"), dir, ExifDirectoryBase.TAG_EXIF_IMAGE_WIDTH);
        }
        if (!widthDone) {
          widthDone = addValue(attributes, "exif-image-" + (rotated ? "height" : "width"), dir, ExifDirectoryBase.TAG_IMAGE_WIDTH);
        }
        if (!heightDone) {
          heightDone = addValue(attributes, "exif-image-" + (rotated ? "width" : "height"), dir, ExifDirectoryBase.TAG_EXIF_IMAGE_HEIGHT);
        }
        if (!heightDone) {
          heightDone = addValue(attributes, "exif-image-" + (rotated ? "width" : "height"), dir, ExifDirectoryBase.TAG_IMAGE_HEIGHT);
        }

        // Date/time default values
        if (exifDateTime == null) {
          // For each of the two tags, only the first non-null date from any EXIF directory is
          // kept.
          exifDateTime = dir.getDate(ExifDirectoryBase.TAG_DATETIME, tz);
        }
        if (exifDateTimeOriginal == null) {
          exifDateTimeOriginal = dir.getDate(ExifDirectoryBase.TAG_DATETIME_ORIGINAL, tz);
        }
      }

      // Improve default date/time metadata we added depending on GPS / EXIF
      Date originalDateTime = null;
      Date dateTime = null;

      // A GPS date becomes the original date, and it replaces the modification date only when the
      // EXIF date-time equals the EXIF original date. For example, an EXIF original of 10:00 and
      // an EXIF date-time of 12:00 leave dateTime at 12:00 while originalDateTime takes the GPS
      // time.
      if (gpsDateTimeOriginal != null) {
        originalDateTime = gpsDateTimeOriginal;
        if (exifDateTime != null && exifDateTimeOriginal != null && exifDateTime.getTime() == exifDateTimeOriginal.getTime()) {
          dateTime = gpsDateTimeOriginal;
        }
      } else if (exifDateTimeOriginal != null) {
        originalDateTime = exifDateTimeOriginal;
      }
      // Also covers the case with no GPS date: dateTime falls back to the EXIF date-time, which
      // may still be null, and then no attribute is written.
      if (dateTime == null) dateTime = exifDateTime;

      if (originalDateTime != null) {
        // Both dates are written from their millisecond instant through the project's
        // ISO8601.DATETIME formatter.
        attributes.put(META_ATTRIBUTE_PREFIX + "exif-date-time-original", ISO8601.DATETIME.format(originalDateTime.getTime()));
      }
      if (dateTime != null) {
        attributes.put(META_ATTRIBUTE_PREFIX + "exif-date-time", ISO8601.DATETIME.format(dateTime.getTime()));
      }
    }

    return attributes;
  }

  /**
   * Reads the tag's human-readable description from dir and stores it under the prefixed name,
   * returning true only when a value was stored; callers use that result as their found flag. A
   * null dir or a missing tag stores nothing and returns false.
   */
  private static boolean addValue(Map<String, String> attributes, String name, @Nullable Directory dir, int tag) {
    if (dir != null) {
      String val = dir.getDescription(tag);
      if (val != null) {
        // Simplify f-number metadata
        if ("exif-f-number".equals(name)) {
          // For example, "f/2.8" becomes "2.8".
          val = val.replaceFirst("^f/", "");
        }
        // Clean GPS metadata
        if (GPS_TAGS_TO_CLEAN.contains(name)) {
          val = val.replaceFirst("^-", "");
        }
        // All ints (resolution, size, ...)
        val = val.replaceFirst("( dots per inch$)|( pixels$)|( mm$)|( metres$)", "");
        // Before storing, one trailing unit is cut from any value: "72 dots per inch" becomes
        // "72", "4000 pixels" becomes "4000", "4.2 mm" becomes "4.2" and "120 metres" becomes
        // "120"; any other text is kept as is.
        attributes.put(META_ATTRIBUTE_PREFIX + name, val);
        return true;
      }
    }
    return false;
  }

  /**
   * Formats a millisecond offset as a signed hours:minutes string for a GMT zone id; -12600000 is
   * -3.5 hours and gives "-03:30", and zero gives "+00:00".
   */
  private String offsetAsString(int offsetMillis) {
    double offset = offsetMillis / (60 * 60 * 1000D);
    double offsetAbs = Math.abs(offset);
    int minutes = (int) ((offsetAbs - (int) offsetAbs) * 60);
    return (offset != offsetAbs ? "-" : "+") +
        (offsetAbs < 10 ? "0" : "") + ((int) offsetAbs) +
        ":" +
        (minutes < 10 ? "0" : "") + minutes;
  }

  /**
   * Returns <code>true</code> if the EXIF rotation is >4.
   *
   * @param readMetadata the metadata to be checked.
   */
  private boolean isRotated(Metadata readMetadata) {
    // Returns at the first EXIF directory whose orientation qualifies. Any exception while reading
    // orientations is logged as a warning, and the image is then treated as not rotated.
    try {
      for (Directory dir : readMetadata.getDirectoriesOfType(ExifDirectoryBase.class)) {
        Integer orientation = dir.getInteger(ExifDirectoryBase.TAG_ORIENTATION);
        if (orientation != null && orientation.intValue() > 4) return true;
      }

    } catch (Exception ex) {
      LOGGER.warn("Orientation error", ex);
    }
    return false;
  }


}
