/**
 * Every type in this package is non-null unless marked Nullable.
 */
@NonNullByDefault
package com.obvavik.action;

import org.eclipse.jdt.annotation.NonNullByDefault;
