/**
 * Marks the logback package's types as non-null unless annotated otherwise.
 */
@NonNullByDefault
package com.obvavik.base.logback;

import org.eclipse.jdt.annotation.NonNullByDefault;
