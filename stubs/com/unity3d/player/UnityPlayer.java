// Stand-in for Unity's player, which no registry serves: only the member that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's running activity, set by the player. */
    public static Activity currentActivity;
}
