package com.brasatec.android.sdk.notifications;

/*
* Permission name used for push notifications, as normally found in the
* build-generated Manifest class.*/
public final class Manifest {
	/**
	 * Same string as the constant in the other package's Manifest class.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE="com.cyvolix.fancycats.permission.C2D_MESSAGE";
	}
}
