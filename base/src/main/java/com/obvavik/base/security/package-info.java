@NonNullByDefault
package com.obvavik.base.security;

import org.eclipse.jdt.annotation.NonNullByDefault;
