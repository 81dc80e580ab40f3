/*
 * Only logs each call under the tag "Unity"; Unity's real player view runs the engine.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;

/**
 * Stand-in for the Unity engine's player view, which is not rebuilt here: a plain view
 * that logs, under the tag "Unity", each call the activity makes on it.
 */
public class UnityPlayer extends View {

	public UnityPlayer(Context context) {
		super(context);
		setFocusable(true);
	}

	public void quit() {
		Log.i("Unity", "quit");
	}

	public void pause() {
		Log.i("Unity", "pause");
	}

	public void resume() {
		Log.i("Unity", "resume");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i("Unity", "configurationChanged");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i("Unity", "windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(InputEvent event) {
		Log.i("Unity", "injectEvent " + event.getClass().getSimpleName());
		return true;
	}
}
