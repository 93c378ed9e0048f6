/**
 * Types used in this security package default to non-null unless annotated Nullable.
 */
@NonNullByDefault
package com.obvavik.security;

import org.eclipse.jdt.annotation.NonNullByDefault;
