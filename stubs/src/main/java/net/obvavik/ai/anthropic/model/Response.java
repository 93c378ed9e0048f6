// Stand-in for the maker's AI library (net.obvavik.ai): only what this project calls.
package net.obvavik.ai.anthropic.model;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The outcome of a call to the model API: either a body or an error body.
 *
 * @param <T> The type of the body
 */
public final class Response<T> {

  private final @Nullable T body;

  private final @Nullable ErrorResponse error;

  private Response(@Nullable T body, @Nullable ErrorResponse error) {
    this.body = body;
    this.error = error;
  }

  /**
   * @param body The body of a successful call
   * @param <T>  The type of the body
   * @return A response holding the body
   */
  public static <T> Response<T> of(T body) {
    return new Response<>(body, null);
  }

  /**
   * @param error The error body of a failed call
   * @param <T>   The type of the body
   * @return A response holding the error
   */
  public static <T> Response<T> error(ErrorResponse error) {
    return new Response<>(null, error);
  }

  /**
   * @return The error, {@code null} if the call succeeded
   */
  public @Nullable ErrorResponse getError() {
    return this.error;
  }

  /**
   * @return The body, {@code null} if the call failed
   */
  public @Nullable T get() {
    return this.body;
  }

}
