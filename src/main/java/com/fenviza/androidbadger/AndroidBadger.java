/*
 * Lets Unity code set the launcher icon's badge count through ShortcutBadger.
 */
package com.fenviza.androidbadger;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AndroidBadger
{
	/**
	 * Static so Unity can call it without an instance; the count goes to ShortcutBadger unchanged.
	 */
	public static void SetBadgeNumber(int count)
	{
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		ShortcutBadger.applyCount(context, count);
	}
}
