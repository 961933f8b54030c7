/*
 * Runs call audio on AudioManager. startCall enters communication mode and requests call focus,
 * and stopCall gives both up and resets the route. Between calls, tones share one transient focus
 * request, counted by owner. Routes are listed and chosen with the communication-device API from
 * API 31, and before that are inferred and set through speakerphone and Bluetooth SCO. Route
 * changes are posted to the main handler and dropped after close. Focus changes pass through only
 * while the matching request is held.
 */
package work.unjargon.aegis;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Call audio through AudioManager: communication mode, call and tone focus, and the output route.
 * Used on the main thread; both listener callbacks arrive there.
 */
final class AudioRouteController {
    interface Listener {
        void onAudioFocusChanged(int change);
        void onAudioRoutesChanged();
    }

    private final AudioManager audio;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> tones = new HashSet<>();
    private final AudioFocusRequest callFocus = focus(AudioManager.AUDIOFOCUS_GAIN,
            AudioAttributes.USAGE_VOICE_COMMUNICATION);
    private final AudioFocusRequest toneFocus = focus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
    // Posted, since registering reports the present devices at once, before construction ends.
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { routesChanged(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { routesChanged(); }
    };
    private AudioManager.OnCommunicationDeviceChangedListener selection;
    private boolean call;
    /**
     * Becomes false when call focus is denied or lost, and true again on a later gain, so
     * ownsCallFocus can be false during a call.
     */
    private boolean callFocusHeld;
    private boolean toneFocusHeld;
    private boolean closed;

    AudioRouteController(Context context, Listener listener) {
        audio = context.getSystemService(AudioManager.class);
        this.listener = listener;
        audio.registerAudioDeviceCallback(devices, main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            selection = device -> routesChanged();
            audio.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), selection);
        }
    }

    private void routesChanged() {
        // closed is read when the post runs, not when it is made, so changes queued before close
        // never reach the listener.
        main.post(() -> { if (!closed) listener.onAudioRoutesChanged(); });
    }

    // Each request has its own listener, so the two focus holders are separate clients. Changes
    // reach the listener only while that request is held.
    private AudioFocusRequest focus(int gain, int usage) {
        // A one-element array lets the listener, which is created before build returns, compare
        // itself against the finished request.
        AudioFocusRequest[] request = new AudioFocusRequest[1];
        request[0] = new AudioFocusRequest.Builder(gain)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(usage).build())
                .setOnAudioFocusChangeListener(change -> {
                    // Call focus changes count only during a call, and tone focus changes only
                    // while tone focus is held.
                    if (request[0] == callFocus ? !call : !toneFocusHeld) return;
                    // Gains are positive and losses negative, so any loss, transient or not,
                    // clears the held flag.
                    if (request[0] == callFocus) callFocusHeld = change > 0;
                    listener.onAudioFocusChanged(change);
                }, main)
                .build();
        return request[0];
    }

    void startCall() {
        if (call) return;
        call = true;
        // Tones now play under the call's focus.
        releaseToneFocus();
        resumeAudioFocus();
    }

    void resumeAudioFocus() {
        if (!call) return;
        // The mode is set on each resume, so this can be called again after a loss to re-enter the
        // mode and ask for focus anew; outside a call it does nothing.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        callFocusHeld = audio.requestAudioFocus(callFocus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void stopCall() {
        if (!call) return;
        call = false;
        callFocusHeld = false;
        audio.abandonAudioFocusRequest(callFocus);
        // Before API 31 the route goes back to the earpiece, which turns speakerphone off and
        // stops SCO if it was on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
        else apply(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        audio.setMode(AudioManager.MODE_NORMAL);
    }

    boolean ownsCallFocus() {
        return call && callFocusHeld;
    }

    /** Outside a call a tone takes transient focus, shared by all tones playing; refused if denied. */
    boolean beginTone(String owner) {
        // During a call no tone request is made and the owner is only recorded. Outside a call the
        // first tone requests focus and later tones reuse it, and a denied request records
        // nothing.
        if (!call && !toneFocusHeld) {
            toneFocusHeld = audio.requestAudioFocus(toneFocus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!toneFocusHeld) return false;
        }
        // Owners are kept in a set, so beginning the same owner twice needs only one endTone.
        tones.add(owner);
        return true;
    }

    void endTone(String owner) {
        // Focus is released only when a recorded owner is removed and the set is left empty; an
        // unknown owner does nothing.
        if (tones.remove(owner) && tones.isEmpty()) releaseToneFocus();
    }

    private void releaseToneFocus() {
        if (!toneFocusHeld) return;
        toneFocusHeld = false;
        audio.abandonAudioFocusRequest(toneFocus);
    }

    void close() {
        // Set first so route callbacks that are already posted are dropped.
        closed = true;
        stopCall();
        tones.clear();
        releaseToneFocus();
        audio.unregisterAudioDeviceCallback(devices);
        if (selection != null) audio.removeOnCommunicationDeviceChangedListener(selection);
    }

    String routesJson() {
        AudioDeviceInfo selected = selected();
        JSONArray routes = new JSONArray();
        try {
            for (AudioDeviceInfo device : routes()) {
                String kind = kind(device);
                CharSequence name = device.getProductName();
                routes.put(new JSONObject()
                        .put("id", id(device))
                        .put("label", name == null || name.length() == 0 ? kind : name.toString())
                        .put("kind", kind)
                        .put("selected", selected != null && id(selected).equals(id(device))));
            }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        return routes.toString();
    }

    boolean select(String id) {
        for (AudioDeviceInfo device : routes()) {
            if (!id(device).equals(id)) continue;
            // From API 31 the result is whether the system accepted the device. Before that, apply
            // sets the route and a matching id alone gives true. An id not in routes() gives
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return audio.setCommunicationDevice(device);
            apply(device.getType());
            return true;
        }
        return false;
    }

    String selectedRouteKind() {
        AudioDeviceInfo selected = selected();
        return selected == null ? "" : kind(selected);
    }

    // The type keeps ids apart where devices share a numeric id, as Robolectric's do.
    private static String id(AudioDeviceInfo device) {
        // A device of type 2 and id 5 gives "2-5".
        return device.getType() + "-" + device.getId();
    }

    private static String kind(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_HEARING_AID: return "bluetooth";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "wired";
            default: return "other";
        }
    }

    // Before API 31 the routes are the matching outputs, chosen with speakerphone and SCO.
    private List<AudioDeviceInfo> routes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return audio.getAvailableCommunicationDevices();
        List<AudioDeviceInfo> routes = new ArrayList<>();
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            if (!"other".equals(kind(device))) routes.add(device);
        return routes;
    }

    private AudioDeviceInfo selected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return audio.getCommunicationDevice();
        AudioDeviceInfo chosen = null;
        for (AudioDeviceInfo device : routes()) {
            String kind = kind(device);
            // With speakerphone on, the last speaker is chosen; else with SCO on, the last SCO
            // device. Otherwise a wired device replaces any choice, while an earpiece is taken
            // only when nothing is chosen yet. For [earpiece, wired] the earpiece is chosen and
            // then replaced, giving wired; for [wired, earpiece] wired stays. No match gives null.
            if (audio.isSpeakerphoneOn() ? kind.equals("speaker")
                    : audio.isBluetoothScoOn() ? device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    : kind.equals("wired") || kind.equals("earpiece") && chosen == null) chosen = device;
        }
        return chosen;
    }

    private void apply(int type) {
        audio.setSpeakerphoneOn(type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        boolean sco = type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        // SCO is started or stopped only when the wanted state differs from the present one.
        // Choosing wired while SCO is on turns speakerphone off, stops SCO and clears the SCO
        // flag.
        if (sco == audio.isBluetoothScoOn()) return;
        if (sco) audio.startBluetoothSco(); else audio.stopBluetoothSco();
        audio.setBluetoothScoOn(sco);
    }
}
