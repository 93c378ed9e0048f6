package com.obvavik.base.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * What a generator requires from the request.
 *
 * <p>The host answers 400 (Bad Request) when one of these is missing, before the permission
 * check and before <code>process</code>, so the generator can rely on them being present.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  /**
   * @return whether the request must be about a URI (path variable <code>{uri}</code>)
   */
  boolean uri() default false;

  /**
   * @return whether the request must be about a group (path variable <code>{group}</code>)
   */
  boolean group() default false;

  /**
   * @return whether the request must be about a member (path variable <code>{member}</code>)
   */
  boolean member() default false;

  /**
   * @return whether the generator needs the database
   */
  boolean database() default false;

  /**
   * @return the HTTP names of the parameters that must be present and not empty
   */
  String[] parameters() default {};

}
