// Stand-in for the Unity host's player class: the Unity activity sets currentActivity to itself, and
// plug-ins such as com.fenviza.androidbadger.AndroidBadger read it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
