/*
 * Runs the app's background push sync: a started job is handed to a single-thread executor, and
 * syncOnce does one cycle. A cycle takes the auth cookie from the WebView cookie store and loads
 * acknowledgement state from the "notify" preferences. It posts the already received ids to the
 * push endpoint, shows each returned item as a notification and records its mid and receipt. It
 * then sends pending acks and retries push registration. The static volatile fields cardMode and
 * generation are read across threads: a cycle snapshots both and discards its result when they
 * change mid-run. The account check comes before any request, and acks are sent in a finally block
 * after it.
 */
package ru.fendafen.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sync.AckPreferences;
import sync.PullRunnable;
import sync.PushAckState;

import app.update.CombinedJobCheck;
import app.update.PushRegistrationHelper;
import app.update.StaleTimestampFilter;

public class PullJob extends JobService {

    /** true, когда пуши запрашиваются карточками. */
    public static volatile boolean cardMode;
    /** Поколение синка: если сменилось во время цикла, результат не засчитывается. */
    public static volatile long generation;
    /** true, пока MainActivity на экране (между onResume и onPause). */
    public static volatile boolean foreground;
    /**
     * WakePullJob also submits here, so all pull cycles from both services run one at a time in
     * submission order.
     */
    public static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /** Параметры текущей задачи; сбрасываются в onStopJob. */
    public volatile JobParameters currentParams;

    @Override
    public final boolean onStartJob(JobParameters params) {
        final Context ctx = getApplicationContext();
        currentParams = params;
        EXEC.execute(new PullRunnable(this, ctx, params, 2));
        // Returning true tells JobScheduler that the work goes on after this method returns.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        JobParameters current = currentParams;
        // Only a stop for the same job id clears the field, so stopping some other job does not
        // drop the parameters of the running one.
        if (current != null && current.getJobId() == params.getJobId()) currentParams = null;
        return true; // просим повторить при следующем окне
    }

    /**
     * Один цикл синка: забирает пуши с сервера, показывает их и подтверждает доставку.
     * false — задача уже отменена, сессии нет или поколение сменилось во время синка.
     */
    public static boolean syncOnce(Context ctx, BooleanSupplier supplier) throws IOException, JSONException {
        // When the supplier already reports the job as unwanted, nothing is read or sent.
        if (!supplier.getAsBoolean()) return false;
        final String cookie = getAuthCookie();
        PushRegistrationHelper.retryPendingRegistration(ctx, null, null, false);
        // With no sid in the auth cookie the cycle does nothing. It returns false only when
        // reading the WebView cookie throws, because getSessionId returns null just then;
        // otherwise it returns true.
        if (parseSessionId(cookie).isEmpty()) {
            if (getSessionId() == null) return false;
        } else {
            // Snapshots taken once; mode is compared with cardMode before each shown item, and gen
            // is compared with generation at the end.
            long gen = generation;
            boolean mode = cardMode;
            CombinedJobCheck alive = new CombinedJobCheck(supplier, gen);
            if (alive.getAsBoolean() && isSameAccount(cookie)) {
                AckPreferences store = new AckPreferences(ctx.getSharedPreferences("notify", Context.MODE_PRIVATE));
                PushAckState ackState = new PushAckState();
                ackState.account = "";
                TreeMap<Long, Long> pendingAcks = new TreeMap<>();
                ackState.pendingAcks = pendingAcks;
                LinkedHashSet<String> receivedIds = new LinkedHashSet<>();
                ackState.receivedIds = receivedIds;
                ackState.prefs = store;
                // Stored layout is "1|account|mid:value,...|id,...", and split with limit -1 keeps
                // empty trailing fields. Example: "1|abc|5:9|" gives four parts: account "abc",
                // pendingAcks {5→9}, and p[3] "" splits to one empty string that fails the regex,
                // so no ids. Only ids of exactly 64 lowercase hex characters are kept, and at most
                // 30.
                String stored = store.preferences.getString("acks", null);
                pendingAcks.clear();
                ackState.account = "";
                if (stored != null && stored.startsWith("1|")) {
                    String[] p = stored.split("\\|", -1);
                    if (p.length >= 3) {
                        ackState.account = p[1];
                        if (p.length == 4) {
                            for (String id : p[3].split(",")) {
                                if (receivedIds.size() < 30 && id.matches("[0-9a-f]{64}")) {
                                    receivedIds.add(id);
                                }
                            }
                        }
                        if (!p[2].isEmpty()) {
                            try {
                                for (String e : p[2].split(",")) {
                                    String[] kv = e.split(":", 2);
                                    pendingAcks.put(Long.parseLong(kv[0]), Long.parseLong(kv[1]));
                                }
                            } catch (RuntimeException ignored) {
                                pendingAcks.clear();
                            }
                        }
                    }
                }

                final String expAcc = parseSessionId(cookie);
                // State saved under another sid is discarded and saved, so acks stored for one
                // account are never sent with another account's cookie.
                if (!Objects.equals(ackState.account, expAcc)) {
                    ackState.account = expAcc;
                    ackState.pendingAcks.clear();
                    ackState.receivedIds.clear();
                    ackState.persist();
                }

                boolean unauthorized = false;
                Boolean fcmCats = null;
                try {
                    // The copy fixes exactly which ids went into this request, so the removeAll
                    // below drops only those.
                    ArrayList<String> sentIds = new ArrayList<>(ackState.receivedIds);
                    JSONObject res = requestPushBatch(ctx, cookie, mode, sentIds);
                    // A null response means HTTP 401: state is wiped, acks are skipped, and the
                    // finally block retries registration with unauthorized set.
                    if (res == null) {
                        unauthorized = true;
                        ackState.account = "";
                        ackState.pendingAcks.clear();
                        ackState.receivedIds.clear();
                        ackState.persist();
                    } else if (alive.getAsBoolean() && isSameAccount(cookie)) {
                        // Only a JSON boolean true gives TRUE; any other value gives FALSE.
                        // fcmCats stays null when the request failed or the account changed, which
                        // suppresses the registration retry unless unauthorized is set.
                        fcmCats = Boolean.TRUE.equals(res.opt("fcm_categories"));
                        JSONArray items = res.getJSONArray("items");
                        // The server has seen these ids, so they no longer need reporting.
                        if (ackState.receivedIds.removeAll(sentIds)) ackState.persist();
                        // карта и плоский список не смешиваются: batch построен для mode, которым вошли
                        if (mode == cardMode && !(mode && items.length() > 0 && !items.getJSONObject(0).has("card"))) {
                            long[] mids = new long[items.length()];
                            String[] receipts = new String[items.length()];
                            boolean complete = true;
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                // A missing mid becomes 0 and a missing receipt becomes "", and
                                // these still go to record.
                                mids[i] = item.optLong("mid", 0L);
                                receipts[i] = item.optString("receipt", "");
                                // This runs before each item is shown. A break leaves complete
                                // false, so nothing from this batch is recorded, though the items
                                // already shown stay on screen.
                                if (!alive.getAsBoolean() || mode != cardMode || !isSameAccount(cookie)) {
                                    complete = false;
                                    break;
                                }
                                // The nested card object is what gets displayed. If it is absent
                                // or not an object, the item is skipped, but its mid is still
                                // counted.
                                if (mode || item.has("card")) item = item.optJSONObject("card");
                                if (item != null) showPush(ctx, item);
                            }
                            if (complete) ackState.record(mids, receipts, System.currentTimeMillis());
                        }
                    }
                } finally {
                    // подтверждения и регистрация выполняются и после ошибки запроса
                    boolean current = alive.getAsBoolean() && isSameAccount(cookie);
                    // Acks are sent only when the state's account equals the current cookie's sid.
                    // sendAcks returns true on HTTP 401.
                    if (current && !unauthorized && ackState.account.equals(parseSessionId(cookie))) {
                        unauthorized = sendAcks(cookie, ackState);
                    }
                    // Registration is retried after a 401, or when a current response carried
                    // fcm_categories.
                    if (unauthorized || (current && fcmCats != null)) {
                        PushRegistrationHelper.retryPendingRegistration(ctx, cookie, fcmCats, unauthorized);
                    }
                }
            }
            // A generation change during the cycle reports false even though notifications may
            // already be shown.
            if (gen != generation) return false;
        }
        return true;
    }

    /** Cookie пакета относится к тому же sid, что и текущий cookie WebView. */
    public static boolean isSameAccount(String batchCookie) {
        // Compares sids, not whole cookies, so a refreshed token with the same sid still counts as
        // the same account. Returns false when there is no current auth cookie or the batch cookie
        // has no sid.
        final String current = getAuthCookie();
        return current != null && !parseSessionId(batchCookie).isEmpty()
                && parseSessionId(batchCookie).equals(parseSessionId(current));
    }

    public static JSONObject requestPushBatch(Context ctx, String cookie, boolean card, ArrayList<String> received)
            throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://portal.example/api/v1/push/app").openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx reply is a non-200 code and throws below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Cookie", cookie);
            JSONObject body = new JSONObject()
                    .put("device", getDeviceId(ctx))
                    .put("received", new JSONArray(received));
            // The "returning" flag is sent only in card mode.
            if (card) body.put("returning", true);
            final byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) { out.write(payload); }
            int code = conn.getResponseCode();
            // Only 401 maps to null; every other non-200 code throws.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) return null;
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream()) { return readBoundedJson(in, 1_000_000); }
        } finally {
            conn.disconnect();
        }
    }

    public static JSONObject readBoundedJson(InputStream in, int maxBytes)
            throws IOException, JSONException {
        // читаем ответ целиком, но не больше maxBytes байт
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // maxBytes minus the buffered size is the room left. Example: with max 10 and 8 bytes
            // buffered, a read of 3 exceeds 2 and throws; a body of exactly maxBytes is accepted.
            if (read > maxBytes - raw.size()) throw new IOException("Response too large");
            raw.write(buffer, 0, read);
        }
        return new JSONObject(raw.toString("UTF-8"));
    }

    /**
     * Отправляет накопленные подтверждения: до 3 пачек по 200 mid.
     * true — сервер ответил 401, локальное состояние сброшено.
     */
    public static boolean sendAcks(String cookie, PushAckState state) {
        int sentCount = 0;
        TreeMap<Long, Long> pendingAcks = state.pendingAcks;
        // At most 3 rounds of up to 200 mids each, so one call sends at most 600 acks.
        while (sentCount < 3 && pendingAcks.size() > 0) {
            // Entries whose value the filter accepts are dropped before each round, and the change
            // is saved.
            if (pendingAcks.values().removeIf(new StaleTimestampFilter(System.currentTimeMillis()))) state.persist();
            ArrayList<Long> capped = new ArrayList<>();
            // TreeMap keys iterate in ascending order, so the lowest mids go first.
            for (Long mid : pendingAcks.keySet()) {
                if (capped.size() >= 200) break;
                capped.add(mid);
            }
            // Everything was filtered out, so there is nothing to send.
            if (capped.isEmpty()) return false;
            int result;
            HttpURLConnection conn = null;
            try {
                JSONArray mids = new JSONArray();
                for (long mid : capped) mids.put(mid);
                conn = (HttpURLConnection) new URL("https://portal.example/api/v1/push/app/ack").openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Cookie", cookie);
                final byte[] body = new JSONObject().put("mids", mids).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) { out.write(body); }
                result = conn.getResponseCode();
            } catch (IOException | JSONException ignored) {
                // A network or JSON failure becomes -1, which ends the loop below with the mids
                // kept for a later cycle.
                result = -1;
            } finally {
                if (conn != null) conn.disconnect();
            }
            // 200, 400 and 422 all count as handled: the mids are removed, so a rejected batch is
            // not resent.
            if (result != HttpURLConnection.HTTP_OK
                    && result != HttpURLConnection.HTTP_BAD_REQUEST
                    && result != 422) {
                // A 401 wipes account, acks and ids, the same as the 401 path in syncOnce.
                if (result == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    state.account = "";
                    pendingAcks.clear();
                    state.receivedIds.clear();
                    state.persist();
                    return true;
                }
                // Any other code stops sending and keeps the remaining mids pending.
                return false;
            }
            for (long mid : capped) pendingAcks.remove(mid);
            state.persist();
            sentCount += 1;
        }
        return false;
    }

    /** sid текущей сессии из cookie WebView. */
    public static String getSessionId() {
        // Returns "" when the cookie has no sid, and null only if CookieManager throws.
        try { return parseSessionId(CookieManager.getInstance().getCookie("https://portal.example/")); }
        catch (RuntimeException ignored) { return null; }
    }

    /** Полный cookie WebView, если в нём есть access_token. */
    public static String getAuthCookie() {
        try {
            String cookie = CookieManager.getInstance().getCookie("https://portal.example/");
            return cookie != null && cookie.contains("access_token=") ? cookie : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Стабильный id установки. */
    public static String getDeviceId(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("notify", Context.MODE_PRIVATE);
        String id = p.getString("device", null);
        if (id == null) {
            // 32 hex characters. It is generated on first use and saved, so later calls return the
            // same id.
            id = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("device", id).apply();
        }
        return id;
    }

    /** sid из payload JWT в cookie access_token; пустая строка, если его нет. */
    public static String parseSessionId(String cookie) {
        if (cookie == null) return "";
        String sid = "";
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("access_token=")) {
                // 13 is the length of "access_token=". A JWT has three dot-separated parts, and
                // the middle one is base64url without padding.
                String[] seg = part.substring(13).split("\\.");
                if (seg.length == 3) {
                    try {
                        String payload = new String(Base64.decode(seg[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
                        sid = new JSONObject(payload).optString("sid", "");
                        if (!sid.isEmpty()) return sid;
                    } catch (IllegalArgumentException | JSONException ignored) {}
                }
                // Only the first access_token part is examined, even if decoding it yields no sid.
                break;
            }
        }
        return sid;
    }

    public static boolean canPostNotifications(Context ctx) {
        // (1) есть разрешение, (2) уведомления приложения включены, (3) канал не отключён
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // A channel that does not exist yet counts as enabled, since showPush creates it.
        NotificationChannel channel = nm == null ? null : nm.getNotificationChannel("messages");
        return nm != null && NotificationManagerCompat.from(ctx).areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    public static void showPush(Context ctx, JSONObject push) {
        if (!canPostNotifications(ctx)) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel("messages") == null) {
            NotificationChannel channel = new NotificationChannel("messages",
                    ctx.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            nm.createNotificationChannel(channel);
        }

        String path = push.optString("url", "/");
        if (!path.startsWith("/") || path.startsWith("//")) path = "/";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/" + path.substring(1)),
                ctx, MainActivity.class);
        String tag = push.optString("tag", "");
        if (tag.isEmpty()) tag = push.optString("receipt", "");
        // The tag's hashCode is the request code, so different tags get separate PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes the one for a repeated tag.
        PendingIntent pending = PendingIntent.getActivity(ctx, tag.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String body = push.optString("body", "");
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "messages")
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(push.optString("title", ctx.getString(R.string.app_name)))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("msg")
                .setSilent(push.optBoolean("silent", false));

        try {
            if (tag.isEmpty()) {
                // With neither tag nor receipt, the id comes from uptime truncated to int, so each
                // such push posts a separate notification.
                NotificationManagerCompat.from(ctx).notify(null, (int) SystemClock.uptimeMillis(), b.build());
                return;
            }
            // Same tag with fixed id 1 replaces the earlier notification. A SecurityException, as
            // when permission is revoked after the check, is ignored.
            NotificationManagerCompat.from(ctx).notify(tag, 1, b.build());
        } catch (SecurityException ignored) {
        }
    }
}
