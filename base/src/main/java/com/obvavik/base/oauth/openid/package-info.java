/**
 * Parameters and returns in this package are non-null unless annotated otherwise.
 */
@NonNullByDefault
package com.obvavik.base.oauth.openid;

import org.eclipse.jdt.annotation.NonNullByDefault;
