package com.obvavik.resource;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A bounded cache of {@link CacheEntry} indexed by name.
 *
 * <p>Room is counted in units (the {@link CacheEntry#size} of each entry); when the cache is full,
 * the least accessed entries are evicted to make room.
 *
 * <p>Lookups may run at any time; callers serialise changes by locking this object.
 */
public final class ResourceCache {

  /**
   * The maximum number of units this cache holds.
   */
  private static final int CAPACITY = 1000;

  /**
   * The entries by name.
   */
  private final Map<String, CacheEntry> entries = new ConcurrentHashMap<>();

  /**
   * The number of units used by the entries.
   */
  private int used = 0;

  /**
   * Creates an empty cache.
   */
  public ResourceCache() {}

  /**
   * @param name The name of the entry
   * @return The entry or <code>null</code> if not in the cache.
   */
  public @Nullable CacheEntry lookup(String name) {
    return this.entries.get(name);
  }

  /**
   * Makes room for the specified number of units, evicting the least accessed entries if needed.
   *
   * @param size The number of units needed
   * @return <code>true</code> if there is room; <code>false</code> otherwise.
   */
  public synchronized boolean allocate(int size) {
    // A request larger than the whole capacity can never fit, so it fails at once and nothing is
    // evicted.
    if (size > CAPACITY) return false;
    while (this.used + size > CAPACITY) {
      // Each pass scans every entry for the lowest accessCount and evicts only that one, so making
      // room may take several scans.
      Optional<CacheEntry> least = this.entries.values().stream()
          .min(Comparator.comparingLong(e -> e.accessCount));
      // An empty cache that still has no room cannot free more, so the allocation fails.
      if (least.isEmpty()) return false;
      // The lock on this object is already held here; unload takes the same lock again.
      unload(least.get().getName());
    }
    return true;
  }

  /**
   * Stores the entry under its name.
   *
   * @param entry The entry to cache
   */
  public synchronized void load(CacheEntry entry) {
    // load does not check CAPACITY itself, so room has to be obtained through allocate beforehand.
    CacheEntry previous = this.entries.put(entry.getName(), entry);
    // Replacing an entry under the same name first gives back its units, so used stays the sum of
    // the stored sizes.
    if (previous != null) this.used -= previous.size;
    this.used += entry.size;
  }

  /**
   * Removes the entry with the specified name and frees its room.
   *
   * @param name The name of the entry
   * @return <code>true</code> if it was in the cache; <code>false</code> otherwise.
   */
  public synchronized boolean unload(String name) {
    CacheEntry removed = this.entries.remove(name);
    if (removed == null) return false;
    this.used -= removed.size;
    return true;
  }

}
