/*
 * Plays short named sound cues from app assets through MediaPlayer, with at most one playback per
 * cue name. play() maps the name to an asset, stops any earlier playback of that cue, and asks the
 * audio route controller for a tone slot. It then prepares asynchronously and starts playing when
 * ready. Every ending goes through Playback.finish(): completion, error, the 15-second timeout,
 * stop, a refused slot or a setup exception. finish() releases the player, returns the slot and
 * runs the caller's callback once.
 */
package work.unjargon.aegis;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleSupplier;

/** Plays the bundled call cues through MediaPlayer. */
final class NativeTonePlayer {
    /**
     * Only these cue names are accepted; any other name makes play() throw.
     */
    private static final Map<String, String> ASSETS = Map.of(
        "callConnectedSound", "call-connected.ogg",
        "callInviteSound", "call-invite.ogg",
        "securityAlertSound", "security-alert.ogg",
        "reconnectSound", "reconnect-busy.ogg",
        "callEndedSound", "call-ended.ogg",
        "newMessageSound", "new-message.ogg"
    );

    private final Context context;
    private final AudioRouteController audio;
    private final DoubleSupplier volumeCap;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Playback> playing = new HashMap<>();

    NativeTonePlayer(Context context, AudioRouteController audio, DoubleSupplier volumeCap) {
        this.context = context;
        this.audio = audio;
        this.volumeCap = volumeCap;
    }

    void play(String sound, double volume, Runnable finished) {
        String asset = ASSETS.get(sound);
        if (asset == null || !Double.isFinite(volume)) {
            throw new IllegalArgumentException("tone");
        }
        stop(sound);
        Playback playback = new Playback(sound, finished);
        // When the controller refuses the tone, finish() still runs the callback at once and
        // releases the unused MediaPlayer.
        if (!audio.beginTone(playback.owner)) {
            playback.finish();
            return;
        }
        playing.put(sound, playback);
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(asset)) {
            MediaPlayer player = playback.player;
            player.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(
                        audio.ownsCallFocus()
                            ? AudioAttributes.USAGE_VOICE_COMMUNICATION
                            : AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                    )
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            player.setDataSource(
                descriptor.getFileDescriptor(),
                descriptor.getStartOffset(),
                descriptor.getLength()
            );
            // Volume is clamped to the range 0 to the cap. For example, 1.5 with a cap of 0.8
            // plays at 0.8, and -0.2 plays at 0.
            float level = (float) Math.max(0D, Math.min(volumeCap.getAsDouble(), volume));
            player.setVolume(level, level);
            player.setOnPreparedListener(ready -> {
                // Starts only if this playback is still current for the cue, so a cue stopped or
                // replaced during preparation stays silent.
                if (playing.get(sound) == playback) ready.start();
            });
            player.setOnCompletionListener(done -> playback.finish());
            player.setOnErrorListener((failed, what, extra) -> {
                playback.finish();
                return true;
            });
            // A fallback stop after 15 seconds in case neither completion nor error arrives.
            handler.postDelayed(playback.timeout, 15000L);
            player.prepareAsync();
        } catch (Exception tonePlaybackFailure) {
            playback.finish();
        }
    }

    void stop(String sound) {
        Playback playback = playing.get(sound);
        if (playback != null) playback.finish();
    }

    void stopAll() {
        // Copies to an array first because finish() removes entries from the map during the loop.
        for (Playback playback : playing.values().toArray(new Playback[0])) playback.finish();
    }

    private final class Playback {
        final String name;
        final String owner = UUID.randomUUID().toString();
        final MediaPlayer player = new MediaPlayer();
        final Runnable completed;
        final Runnable timeout = this::finish;
        boolean finished;

        Playback(String name, Runnable completed) {
            this.name = name;
            this.completed = completed;
        }

        /**
         * Completion, error, timeout and an explicit stop can all reach this. Only the first call
         * releases the player, ends the tone and runs completed.
         */
        void finish() {
            if (finished) return;
            finished = true;
            handler.removeCallbacks(timeout);
            if (playing.get(name) == this) playing.remove(name);
            player.release();
            audio.endTone(owner);
            completed.run();
        }
    }
}
