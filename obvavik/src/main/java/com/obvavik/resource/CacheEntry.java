package com.obvavik.resource;

import com.obvavik.common.io.Resource;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A record about an asset that has been accessed.
 *
 * <p>An {@link CacheEntry} contains resource information about a specific file.
 *
 * <p>Instances of this class are <b>not</b> thread safe.
 *
 */
public final class CacheEntry {

  /**
   * Duration of the CacheEntry (5 secs)
   */
  private static final int CACHE_TTL = 5000;

  /**
   * Name of this entry.
   */
  private final String name;

  /**
   * Time at which this cache entry expires.
   */
  private long timestamp = -1;

  /**
   * Basic information about resource.
   */
  @Nullable
  public ResourceInfo info = null;

  /**
   * The resource associated with this entry.
   *
   * <p>Its content is only loaded when the resource is small enough to be cached.
   */
  @Nullable
  public Resource resource = null;

  /**
   * Does the resource still exist.
   *
   * <p>If <code>false</code> then the resource has been deleted from the system.
   */
  private boolean exists = true;

  /**
   * The number of resources in this cache entry.
   */
  public int size = 1;

  /**
   * Count how many times this entry has been accessed.
   */
  long accessCount = 0L;

  /**
   * Creates a new cache entry for the asset with the public name as specified.
   *
   * @param name The name of the resource (URI).
   */
  public CacheEntry(String name) {
    // The name is used as the cache key by ResourceManager and is never changed after
    // construction.
    this.name = name;
  }

  /**
   * @return True if the asset exists, otherwise false.
   */
  public boolean exists() {
    return this.exists;
  }

  /**
   * @return Returns the name (URI) of this resource.
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return The time at which this entry expires
   */
  public long timestamp() {
    // Stays -1 until updateTimestamp is called, so a fresh entry is already expired.
    return this.timestamp;
  }

  /**
   * Sets whether the asset represented by this cache entry exists.
   * @param yes <code>true</code> it does; <code>false</code> otherwise.
   */
  public void exists(boolean yes) {
    // Only a flag: it does not clear info or resource, so those may still describe the deleted
    // file.
    this.exists = yes;
  }

  /**
   * Update the timestamp.
   */
  public void updateTimestamp() {
    // Sets an absolute expiry, not a start time: at 1000 ms now, the entry is valid until 6000 ms.
    timestamp = System.currentTimeMillis() + CACHE_TTL;
  }

  @Override
  public String toString() {
    // info may be null and is then printed as "null".
    return "Cache entry: "+ name + " (Exists: "+ exists+") "+info;
  }
}
