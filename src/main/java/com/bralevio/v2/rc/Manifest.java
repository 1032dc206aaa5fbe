/*
 * Builds the C2D_MESSAGE permission name by appending a suffix to BuildConfig's application ID.
 */
package com.bralevio.v2.rc;

public final class Manifest {
	public final static class permission {
		public static final String C2D_MESSAGE = BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
	}
}
