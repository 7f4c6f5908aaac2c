// Stand-in for the site's push API at https://portal.example/api/v1/push/app: per-account messages, acks and device tokens behind the access_token JWT it signs.
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.*;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.*;

public final class PushServer {
    private static final String API = "/api/v1/push/app";
    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];
    private final List<Message> messages = new ArrayList<>();
    private final Set<Long> done = new HashSet<>(); // mids received or acked
    private final Map<String, List<Long>> acked = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, List<JSONObject>> bodies = new HashMap<>();
    private final Map<String, Object> tokens = new HashMap<>();
    private long nextMid = 1;
    private boolean fcmCategories, pushOff;

    private record Message(String sid, long mid, String receipt, String fields) {}

    {
        random.nextBytes(key);
    }

    synchronized void reset() {
        messages.clear();
        done.clear();
        acked.clear();
        counts.clear();
        bodies.clear();
        tokens.clear();
        nextMid = 1;
        fcmCategories = pushOff = false;
    }

    public String login(String sid) {
        String payload = "{\"sid\":" + JSONObject.quote(sid) + ",\"iat\":" + System.currentTimeMillis() / 1000 + "}";
        String signed = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9." + b64(payload.getBytes(UTF_8)); // {"alg":"HS256","typ":"JWT"}
        return signed + "." + sign(signed);
    }

    public synchronized long post(String sid, JSONObject message) {
        long mid = nextMid++;
        messages.add(new Message(sid, mid, sha256((sid + mid + random.nextLong()).getBytes(UTF_8)), message.toString()));
        return mid;
    }

    public synchronized void setFcmCategories(boolean value) {
        fcmCategories = value;
    }

    public synchronized void setPushOff(boolean refuse) {
        pushOff = refuse;
    }

    public synchronized List<Long> acked(String sid) {
        return List.copyOf(acked.getOrDefault(sid, List.of()));
    }

    public synchronized int requests(String path) {
        return counts.getOrDefault(path, 0);
    }

    public synchronized List<JSONObject> bodies(String path) {
        return List.copyOf(bodies.getOrDefault(path, List.of()));
    }

    public synchronized Map<String, Object> tokens() {
        return Map.copyOf(tokens);
    }

    static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return b64(mac.doFinal(data.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sid(String cookie) throws JSONException {
        for (String part : String.valueOf(cookie).split(";")) {
            if (!(part = part.trim()).startsWith("access_token=")) continue;
            String[] seg = part.substring(13).split("\\.", -1);
            if (seg.length != 3 || !sign(seg[0] + "." + seg[1]).equals(seg[2])) return null;
            String sid = new JSONObject(new String(Base64.getUrlDecoder().decode(seg[1]), UTF_8)).optString("sid"); // ours, so it decodes
            return sid.isEmpty() ? null : sid;
        }
        return null;
    }

    synchronized StubServers.Reply answer(String path, String cookie, byte[] raw) {
        counts.merge(path, 1, Integer::sum);
        try {
            JSONObject in = new JSONObject(raw.length == 0 ? "{}" : new String(raw, UTF_8));
            bodies.computeIfAbsent(path, p -> new ArrayList<>()).add(in);
            if (!Set.of(API, API + "/ack", API + "/token").contains(path)) return error(404, "not_found");
            String sid = sid(cookie);
            if (sid == null) return error(401, "unauthorized");
            JSONObject out = new JSONObject().put("ok", true);
            if (path.equals(API)) {
                JSONArray received = in.optJSONArray("received"), items = new JSONArray();
                String seen = received == null ? "" : received.toString();
                for (Message m : messages) {
                    if (!m.sid.equals(sid)) continue;
                    if (seen.contains('"' + m.receipt + '"')) done.add(m.mid);
                    if (done.contains(m.mid)) continue;
                    JSONObject fields = new JSONObject(m.fields);
                    JSONObject item = in.optBoolean("returning") ? new JSONObject().put("card", fields) : fields;
                    items.put(item.put("mid", m.mid).put("receipt", m.receipt));
                }
                out = new JSONObject().put("items", items).put("fcm_categories", fcmCategories);
            } else if (path.equals(API + "/ack")) {
                if (!(in.opt("mids") instanceof JSONArray mids)) return error(400, "bad_request");
                for (int i = 0; i < mids.length(); i++) {
                    long mid = mids.getLong(i);
                    acked.computeIfAbsent(sid, s -> new ArrayList<>()).add(mid);
                    for (Message m : messages) if (m.mid == mid && m.sid.equals(sid)) done.add(mid);
                }
            } else if (pushOff) {
                return error(503, "push_off");
            } else {
                Object token = in.opt("token");
                tokens.put(in.getString("device"), token instanceof String ? token : JSONObject.NULL);
            }
            return new StubServers.Reply(200, "application/json", out.toString());
        } catch (JSONException e) {
            return error(400, "bad_request");
        }
    }

    private static StubServers.Reply error(int status, String code) {
        return new StubServers.Reply(status, "application/json", "{\"error\":{\"code\":\"" + code + "\"}}");
    }
}
