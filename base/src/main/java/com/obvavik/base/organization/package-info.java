/**
 * Types in this package are non-null unless marked as nullable.
 */
@NonNullByDefault
package com.obvavik.base.organization;

import org.eclipse.jdt.annotation.NonNullByDefault;
