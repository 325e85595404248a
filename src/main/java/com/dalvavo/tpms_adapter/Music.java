/*
 * Keeps one static MediaPlayer, so starting a sound always releases the one before it.
 */
package com.dalvavo.tpms_adapter;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the raw sounds, one at a time.
 */
public class Music {
	static MediaPlayer player;

	/**
	 * Stops the sound before, if any, then plays the raw resource resId.
	 */
	public static void play(Context context, int resId) {
		if (player != null) player.release();
		// create returns null when the resource cannot be played, and player then stays null.
		player = MediaPlayer.create(context, resId);
		if (player != null) player.start();
	}
}
