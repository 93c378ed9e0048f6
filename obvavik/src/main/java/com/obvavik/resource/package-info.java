/**
 * Treats each type use in this package as non-null unless it is annotated Nullable.
 */
@NonNullByDefault
package com.obvavik.resource;

import org.eclipse.jdt.annotation.NonNullByDefault;
