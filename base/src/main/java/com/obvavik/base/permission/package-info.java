@NonNullByDefault
package com.obvavik.base.permission;

import org.eclipse.jdt.annotation.NonNullByDefault;
