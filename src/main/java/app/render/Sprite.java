/*
 * ARGB image that FrameBuffer.drawSprite draws centred on originX, originY.
 */
package app.render;

import app.traffic.TrackState;

public final class Sprite extends TrackState {
	int originX;
	int originY;
	int width;
	int height;
	int[] pixels;
}
