/*
 * Keeps this installation's push messaging state and mirrors it to the server for each contact.
 * The FCM token, a random installation id and per-contact display names live in one private
 * SharedPreferences file. registerContact and unregisterContact send PUT and DELETE requests on a
 * single background thread, and a stored name also marks a contact as still registered.
 * registration builds the JSON the app reports and blanks the token while notifications are not
 * permitted.
 */
package work.unjargon.aegis;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativePushRegistry {
    private static final String PREFERENCES = "aegis_native_push";
    private static final String TOKEN = "fcm_token";
    private static final String INSTALLATION_ID = "installation_id";
    private static final String CONTACT_NAME_PREFIX = "contact_name:";
    /**
     * Contact ids and installation ids must be 20 to 80 letters, digits, underscores or hyphens; a
     * UUID string of 36 hex digits and hyphens passes.
     */
    private static final Pattern CONTACT = Pattern.compile("^[A-Za-z0-9_-]{20,80}$");
    /**
     * Read from a system property, falling back to a default origin.
     */
    static final String ORIGIN = System.getProperty("aegis.origin", "https://app.example");
    /**
     * One thread, so server updates run one at a time in the order they were submitted.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    private NativePushRegistry() {
    }

    /**
     * Synchronized and committed synchronously so two first calls cannot create and return
     * different ids; a stored value that fails the pattern is replaced.
     */
    static synchronized String installationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(INSTALLATION_ID, "");
        if (id != null && CONTACT.matcher(id).matches()) return id;
        id = UUID.randomUUID().toString();
        preferences.edit().putString(INSTALLATION_ID, id).commit();
        return id;
    }

    static void refresh(Context context) {
        Context app = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> {
            if (!task.isSuccessful()) return;
            String token = task.getResult();
            if (token == null || token.isEmpty()) return;
            save(app, token);
        });
    }

    /**
     * An unchanged token is ignored, so pushRegistrationChanged is called only when the stored
     * token changes.
     */
    static void save(Context context, String token) {
        if (token == null || token.isEmpty()) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (token.equals(preferences.getString(TOKEN, ""))) return;
        preferences.edit().putString(TOKEN, token).apply();
        MainActivity.pushRegistrationChanged();
    }

    static void registerContact(Context context, String contactId, String accessToken, String displayName) {
        // Invalid ids or tokens are dropped silently.
        if (!validContact(contactId, accessToken)) return;
        Context app = context.getApplicationContext();
        // Storing the name first marks the contact as registered before the token lookup starts.
        app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(CONTACT_NAME_PREFIX + contactId, cleanContactName(displayName)).apply();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> {
            if (!task.isSuccessful()) return;
            String token = task.getResult();
            // Tokens shorter than 20 characters are not sent.
            if (token == null || token.length() < 20) return;
            save(app, token);
            // NETWORK is a single thread, so requests run one at a time in the order queued. This
            // PUT is only queued once the token lookup completes, so it is skipped once an
            // unregister (which removes the stored name and queues its DELETE) has come between.
            NETWORK.execute(() -> {
                if (app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                        .contains(CONTACT_NAME_PREFIX + contactId)) {
                    updateContact(app, contactId, accessToken, token);
                }
            });
        });
    }

    static void unregisterContact(Context context, String contactId, String accessToken) {
        if (!validContact(contactId, accessToken)) return;
        // Removing the name first lets a registerContact still in flight see it is gone and skip
        // its PUT.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove(CONTACT_NAME_PREFIX + contactId).apply();
        Context app = context.getApplicationContext();
        NETWORK.execute(() -> updateContact(app, contactId, accessToken, null));
    }

    static String contactName(Context context, String contactId) {
        // Returns an empty string for an invalid id or an unknown contact.
        if (context == null || contactId == null || !CONTACT.matcher(contactId).matches()) return "";
        return cleanContactName(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(CONTACT_NAME_PREFIX + contactId, ""));
    }

    private static String cleanContactName(String name) {
        // Trims the name, removes control characters such as tabs anywhere inside it, then keeps
        // at most the first 60 characters; a null name becomes empty.
        String value = name == null ? "" : name.trim().replaceAll("[\\p{Cntrl}]", "");
        return value.substring(0, Math.min(60, value.length()));
    }

    private static boolean validContact(String contactId, String accessToken) {
        return contactId != null && CONTACT.matcher(contactId).matches()
                && accessToken != null && accessToken.length() >= 40 && accessToken.length() <= 4096;
    }

    /**
     * A null token sends a DELETE carrying only the installation id; otherwise a PUT adds provider
     * "fcm" and the token. Both use 10-second timeouts, and any failure, including an error
     * status, is swallowed.
     */
    private static void updateContact(Context context, String contactId, String accessToken, String token) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ORIGIN + "/api/contact/" + contactId + "/push");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod(token == null ? "DELETE" : "PUT");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Accept", "application/json");
            JSONObject body = new JSONObject().put("id", installationId(context));
            if (token != null) body.put("provider", "fcm").put("token", token);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length streaming sends the known body size instead of buffering or chunking
            // the body.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            // Error statuses expose their body through getErrorStream; either body is read to its
            // end and discarded.
            try (InputStream input = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream()) {
                if (input != null) while (input.read() >= 0) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static JSONObject registration(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN, "");
        boolean permission = notificationsPermitted(context);
        JSONObject value = new JSONObject();
        try {
            value.put("provider", "fcm");
            value.put("id", installationId(context));
            // The token is reported only while notifications are permitted; otherwise an empty
            // string goes out with permission false.
            value.put("token", permission && token != null ? token : "");
            value.put("permission", permission);
        } catch (Exception ignored) {
        }
        return value;
    }

    private static boolean notificationsPermitted(Context context) {
        // On Android 13 and later the runtime notification permission must be granted; a missing
        // NotificationManager counts as permitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager == null || manager.areNotificationsEnabled();
    }
}
