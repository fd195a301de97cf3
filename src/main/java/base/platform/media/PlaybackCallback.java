package base.platform.media;

/**
 * The owner of a SoundPlayer (app.audio.SoundPlayer), handed to it when the player is created and
 * kept by it. The player calls no member of it.
 */
public interface PlaybackCallback {
}
