/*
 * Callbacks for player events: errors, play time, post-play, and the element list parsed from a
 * viewer-info reply.
 */
package com.quatevan.shcodeclib;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public interface CctvPlayerEventListener {

	public void onCctvPlayerException(CctvPlayerException exception);
	public void onCctvPlayerPlaytime(View view, String playtime);
	public void onCctvPlayerPostPlay(View view);
	public void onCctvPlayerPostRequest(ArrayList<HashMap<String, String>> xmlTree);

}
