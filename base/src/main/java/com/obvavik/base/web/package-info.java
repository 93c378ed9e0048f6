@NonNullByDefault
package com.obvavik.base.web;

import org.eclipse.jdt.annotation.NonNullByDefault;
