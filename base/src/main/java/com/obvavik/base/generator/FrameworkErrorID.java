package com.obvavik.base.generator;

/**
 * Error IDs of the generator framework (range 100-199).
 */
public enum FrameworkErrorID implements ErrorID {

  /** No generator (or servlet) could be found for the request. */
  GENERATOR_NOT_FOUND(101),

  /** The permission check of the request failed. */
  FAILED_PERMISSION_CHECK(102);

  /**
   * New constants keep to 100-199; 0 is the generic error and is not used here.
   */
  private final int id;

  FrameworkErrorID(int id) {
    this.id = id;
  }

  @Override
  public int id() {
    return this.id;
  }
}
