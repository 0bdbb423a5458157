/*
 * Maps category ids and meta keys to drawable resource ids.
 */
package com.quasanor.util;

public interface IconFinder {
	int getCategoryIcon(String theId);
	int getMetaIcon(String theKey);
}
