/*
 * Extends the default renderers factory so that every audio sink it builds uses the fixed default
 * audio capabilities, while the other renderer setup stays as inherited.
 */
package tv.ralnetia.app

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

class CreatePlayerRenderers(activity: MainActivity) : DefaultRenderersFactory(activity) {
        /**
         * Float output and AudioTrack playback-parameter flags are passed through unchanged from
         * the factory; only the capabilities are pinned.
         */
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean
        ): AudioSink = DefaultAudioSink.Builder(context)
            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
    }
