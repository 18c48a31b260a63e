/*
 * Holds a single compile-time boolean constant, set to true.
 */
package com.quanotra.mitube.interfaces;

public class FeaturesConfig {
	public static final boolean HAS_SOCIAL_FUNCTIONS = true;
}
