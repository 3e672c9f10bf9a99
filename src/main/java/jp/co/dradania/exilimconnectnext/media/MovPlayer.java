package jp.co.dradania.exilimconnectnext.media;

/**
 * Player for a MOV on a SurfaceView (video through MediaCodec, ADPCM sound through
 * ADPCMExtractor and AudioTrack).
 *
 * MediaBrowserActivity only keeps a field of this type: its USE_MOV_PLAYER switch is off and MOV
 * playback goes through VideoView plus ADPCMExtractor, so the class carries no members yet.
 */
public class MovPlayer {
}
