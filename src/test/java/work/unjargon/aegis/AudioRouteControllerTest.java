/*
 * Drives AudioRouteController against Robolectric's shadow of the application's AudioManager and
 * records, in order, every focus change its listener receives. The shadow's next-response setting
 * decides whether each focus request is granted. lastRequest reads back the request the controller
 * built, and deliver replays a focus change through that request's own listener and handler. The
 * tests then check which requests are made, shared, abandoned and reported. Both tests also check
 * that a change delivered after the controller has abandoned a request never reaches the listener.
 */
package work.unjargon.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

/** The focus and tone-ownership rules of AudioRouteController (the route job is in BridgeUtilityTest). */
@RunWith(RobolectricTestRunner.class)
public class AudioRouteControllerTest {
    /**
     * The assertions read focus requests and the audio mode from this service's shadow, so they
     * only see what the controller does if it uses the same application AudioManager.
     */
    private final AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    private final ShadowAudioManager shadow = shadowOf(audio);
    /**
     * Focus changes in arrival order; the tests compare the whole list, or its size, to prove that
     * a late change was dropped.
     */
    private final List<Integer> changes = new ArrayList<>();
    private final AudioRouteController routes = new AudioRouteController(RuntimeEnvironment.getApplication(),
            new AudioRouteController.Listener() {
                @Override public void onAudioFocusChanged(int change) {
                    // deliver posts from a separate thread, so this check proves the controller
                    // hands changes to its listener on the main thread.
                    assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                    changes.add(change);
                }
                @Override public void onAudioRoutesChanged() {
                }
            });

    /**
     * The request most recently passed to the shadow; comparing it by identity shows whether a
     * call asked for new focus or reused the held request.
     */
    private AudioFocusRequest lastRequest() {
        return shadow.getLastAudioFocusRequest().audioFocusRequest;
    }

    /** The framework delivers a focus change, from its own thread, on the request's handler. */
    private static void deliver(AudioFocusRequest request, int change) throws Exception {
        // join guarantees the post is queued before the main looper is idled, so when deliver
        // returns the listener has either run or the controller has ignored the change.
        Thread binder = new Thread(() -> request.getOnAudioFocusChangeListenerHandler()
                .post(() -> request.getOnAudioFocusChangeListener().onAudioFocusChange(change)));
        binder.start();
        binder.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tonesShareTransientFocusAndOnlyAcceptedOwnersReleaseIt() throws Exception {
        // A refused tone is not recorded as an owner, so ending it must not abandon anything.
        shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(routes.beginTone("refused"));
        routes.endTone("refused");
        assertNull(shadow.getLastAbandonedAudioFocusRequest());

        shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertTrue(routes.beginTone("a"));
        AudioFocusRequest tone = lastRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, tone.getFocusGain());
        // A second tone while the first holds focus reuses the same request instead of asking
        // again.
        assertTrue(routes.beginTone("b"));
        assertSame("a second tone shares the focus", tone, lastRequest());
        // An unknown owner and one of two real owners ending leave focus held; it is abandoned
        // only when the last accepted owner, b, ends.
        routes.endTone("stranger");
        routes.endTone("a");
        assertNull(shadow.getLastAbandonedAudioFocusRequest());
        // While b still holds focus, a transient loss is passed on to the listener.
        deliver(tone, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(List.of(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT), changes);
        routes.endTone("b");
        assertSame(tone, shadow.getLastAbandonedAudioFocusRequest());
        // After the abandon, a gain on the old request is dropped, so the list stays at one entry.
        deliver(tone, AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("no change once the tones released focus", 1, changes.size());

        // In a call a tone plays under the call's focus and asks for none of its own.
        routes.startCall();
        // The call asks for full GAIN focus, and a tone begun during the call leaves that call
        // request as the last one made.
        AudioFocusRequest call = lastRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, call.getFocusGain());
        assertTrue(routes.beginTone("c"));
        assertSame(call, lastRequest());
    }

    @Test
    public void callFocusIsOwnedWhileGrantedAndHeld() throws Exception {
        assertFalse(routes.ownsCallFocus());
        shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // startCall switches to communication mode even when focus is denied; owning focus
        // additionally needs a grant.
        routes.startCall();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse("denied focus is not owned", routes.ownsCallFocus());

        shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Asking again, this time granted, makes the call focus owned.
        routes.resumeAudioFocus();
        assertTrue(routes.ownsCallFocus());
        AudioFocusRequest call = lastRequest();
        // Ownership follows the framework: a transient loss clears it, a regain restores it, and
        // both changes are reported.
        deliver(call, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(routes.ownsCallFocus());
        deliver(call, AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(routes.ownsCallFocus());
        assertEquals(List.of(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN), changes);

        // stopCall abandons the call request and restores normal mode, after which a loss on that
        // request is not reported.
        routes.stopCall();
        assertFalse(routes.ownsCallFocus());
        assertSame(call, shadow.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        deliver(call, AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("no change after the call", 2, changes.size());
    }
}
