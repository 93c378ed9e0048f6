/**
 * Marks the mail package's types as non-null unless annotated otherwise.
 */
@NonNullByDefault
package com.obvavik.base.mail;

import org.eclipse.jdt.annotation.NonNullByDefault;
