package com.obvavik.base.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A typed wrapper over an ehcache cache.
 *
 * <p>The cache is the one of that name in the ehcache configuration, or one with the default
 * settings when the configuration has none. Cache errors and values of another type are logged
 * and treated as missing entries rather than thrown.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public final class SafeCacheWrapper<K, V> {

  private static final Logger LOGGER = LoggerFactory.getLogger(SafeCacheWrapper.class);

  private final Cache cache;

  private SafeCacheWrapper(Cache cache) {
    this.cache = cache;
  }

  /**
   * @param cacheName the name of the cache
   *
   * @return a wrapper over the cache of that name
   */
  public static <K, V> SafeCacheWrapper<K, V> getInstance(String cacheName) {
    CacheManager manager = CacheManager.getInstance();
    // When the configuration has no cache of this name, one with default settings is added, so
    // getCache below finds one.
    manager.addCacheIfAbsent(cacheName);
    return new SafeCacheWrapper<>(manager.getCache(cacheName));
  }

  /**
   * A failure is logged and not thrown, so after a failed put the entry is simply absent.
   */
  public void put(K key, V value) {
    try {
      this.cache.put(new Element(key, value));
    } catch (CacheException | IllegalStateException ex) {
      LOGGER.warn("Unable to put {} in cache {}", key, this.cache.getName(), ex);
    }
  }

  /**
   * Null stands for a missing entry as well as for a failed lookup; callers cannot tell them
   * apart.
   */
  @SuppressWarnings("unchecked")
  public @Nullable V get(K key) {
    Element element = getElement(key);
    if (element == null) return null;
    try {
      return (V) element.getObjectValue();
    } catch (ClassCastException ex) {
      LOGGER.warn("Unexpected value for {} in cache {}", key, this.cache.getName(), ex);
      return null;
    }
  }

  public void remove(K key) {
    try {
      this.cache.remove(key);
    } catch (CacheException | IllegalStateException ex) {
      LOGGER.warn("Unable to remove {} from cache {}", key, this.cache.getName(), ex);
    }
  }

  /**
   * Returns null on a cache error as if the key were absent.
   */
  public @Nullable Element getElement(K key) {
    try {
      return this.cache.get(key);
    } catch (CacheException | IllegalStateException ex) {
      LOGGER.warn("Unable to get {} from cache {}", key, this.cache.getName(), ex);
      return null;
    }
  }

  /**
   * Calls made straight on the returned cache are outside the logging and error handling of this
   * wrapper.
   */
  public Cache getCache() {
    return this.cache;
  }

}
