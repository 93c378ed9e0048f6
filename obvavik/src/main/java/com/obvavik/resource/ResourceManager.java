package com.obvavik.resource;

import com.obvavik.common.io.Files;
import com.obvavik.common.io.Resource;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves resources from a base folder.
 *
 */
public final class ResourceManager {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceManager.class);

  /**
   * The maximum size in bytes a resource can have to be cached.
   * <pre>0.5MB = 524&nbsp;288 bytes.</pre>
   */
  private static final int CACHE_OBJECT_MAX_SIZE = 512 << 10;

  /**
   * Every served file must resolve to a path under this folder.
   */
  private final File root;

  /**
   * The cache.
   */
  private final ResourceCache cache;

  public ResourceManager(File root) {
    this.root = Objects.requireNonNull(root, "Cannot create resource manager from null file.");
    if (!root.exists())
      throw new IllegalArgumentException(
          "Cannot create resource manager from " + root.getName() + " - does not exist");
    this.cache = new ResourceCache();
    LOGGER.debug("Creating a resource manager for {}", root.getAbsolutePath());
  }

  /**
   *
   * @return The root folder
   */
  public File getRoot() {
    return this.root;
  }

  public @Nullable CacheEntry lookupCache(@Nullable String name) throws IOException {
    if (name == null) {
      return null;
    }
    // Look up inside the cache
    // If null then add to cache
    CacheEntry entry = this.cache.lookup(name);
    // A missing entry is loaded and returned without incrementing accessCount.
    if (entry == null) {
      entry = new CacheEntry(name);
      cacheLoad(entry);
      return entry;
    }
    // Check validity of the entry
    // (1) If within the TTL then ok
    // (2) If not within TTL then check resource date (then update TTL)
    // (3) If resource changed then replace in cache
    else if (validate(entry)) {
      // do nothing
    } else if (revalidate(entry)) {
      // no cache changes necessary
      entry.updateTimestamp();
    } else {
      // A changed resource is replaced by a fresh entry, which resets its access count.
      cacheUnload(entry.getName());
      entry = new CacheEntry(name);
      cacheLoad(entry);
      return entry;
    }
    entry.accessCount += 1L;
    return entry;
  }

  protected boolean validate(CacheEntry entry) {
    // Check whether the asset still exists
    if (entry.exists() && (entry.resource == null || entry.resource.getContent() == null)) {
      return false;
    }

    // Defensive purge... make sure the cache does not contain stale records
    if (System.currentTimeMillis() >= entry.timestamp())
      return false;

    // All good
    return true;
  }

  protected boolean revalidate(CacheEntry entry) {
    // Check that the resource still exists
    if (!entry.exists())
      return false;

    // Check last modified and length
    if (entry.info == null)
      return false;
    long lastModified = entry.info.getLastModified();
    long contentLength = entry.info.getContentLength();
    // An unknown date (0 or less) cannot prove that the file is unchanged, so the entry is
    // reloaded.
    if (lastModified <= 0)
      return false;

    // Retrieve information on the resource
    ResourceInfo info = loadInfo(entry.resource.getFile());
    if (info != null) {
      long infoLastModified = info.getLastModified();
      long infoContentLength = info.getContentLength();
      return (lastModified == infoLastModified) && (contentLength == infoContentLength);
    }
    return false;
  }

  protected void cacheLoad(CacheEntry entry) throws IOException {
    LOGGER.debug("Loading cache entry {}", entry);
    String name = entry.getName();
    File file = Files.descendantFile(this.root, name);
    // The canonical path must lie under the canonical root, compared by path elements, so "..",
    // symbolic links and sibling folders whose name starts with the root's name are rejected.
    if (!file.getCanonicalFile().toPath().startsWith(this.root.getCanonicalFile().toPath())) {
      LOGGER.error("Path results in a file outside base folder: {}", name);
      throw new IOException("Path results in a file outside base folder");
    }
    boolean exists = file.exists() && !file.isDirectory();
    if (exists) {
      if (entry.info == null) {
        entry.info = loadInfo(file);
      }
      if (entry.resource == null) {
        entry.resource = new Resource(file);
      }
      if (entry.resource.getContent() == null) {
        // Don't store resources > CACHE_OBJECT_MAX_SIZE bytes
        long length = entry.info.getContentLength();
        // With the 524,288-byte limit, a 524,287-byte file is kept in memory and a 524,288-byte
        // file is streamed.
        if (length >= 0 && length < CACHE_OBJECT_MAX_SIZE) {
          entry.resource.loadContent();
        }
      }
    }
    entry.exists(exists);
    entry.updateTimestamp();

    // Do caching
    synchronized (this.cache) {
      // TODO: Consider lock per record instead of locking the entire cache?
      if (this.cache.lookup(name) == null && this.cache.allocate(entry.size)) {
        this.cache.load(entry);
      }
    }

  }

  protected boolean cacheUnload(String name) {
    // This test is always false, since the constructor always sets the cache.
    if (this.cache == null)
      return false;
    LOGGER.debug("Unloading cache entry {}", name);
    boolean unload;
    synchronized (this.cache) {
      unload = this.cache.unload(name);
    }
    return unload;
  }

  private static @Nullable ResourceInfo loadInfo(File file) {
    ResourceInfo info = new ResourceInfo();
    try {
      info.setLastModified(file.lastModified());
      info.setContentLength(file.length());
      info.setName(file.getName());
      return info;
    } catch (SecurityException ex) {
      LOGGER.warn("Security exception while loading resource information", ex);
      return null;
    }
  }

}
