@NonNullByDefault
package com.obvavik.base.mfa;

import org.eclipse.jdt.annotation.NonNullByDefault;
