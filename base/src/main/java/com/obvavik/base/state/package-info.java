/**
 * Null analysis treats unannotated parameters, fields and results here as non-null.
 */
@NonNullByDefault
package com.obvavik.base.state;

import org.eclipse.jdt.annotation.NonNullByDefault;
