/*
 * Holds the app's custom permission names as string constants, grouped under a nested permission
 * class.
 */
package com.quanotra.mitube;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.quanotra.mitube.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.quanotra.mitube.permission.MAPS_RECEIVE";
		public static final String APP_BROADCAST = "com.quanotra.mitube.permission.APP_BROADCAST";
	}
}
