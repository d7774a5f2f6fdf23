package tv.ralnetia.app

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's sound output: Robolectric's AudioTrack counts every written frame as played at once, so
 * the player's clock, which follows the playback head, would run ahead of real time. This one plays the
 * written frames in real time while playing. Register with @Config(shadows = [...]).
 */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0.0
    private var last = System.nanoTime()

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = System.nanoTime()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - last) * track.sampleRate / 1e9
        last = now
        played = minOf(played, super.getPlaybackHeadPosition().toDouble()) // no further than written (after a flush: 0)
        return played.toInt()
    }
}
