/*
 * The servers besides the REST API that the app talks to, as parts of the backend stand-in (test
 * scope): Amazon SQS (query protocol: GetQueueUrl, SendMessage with the body's MD5), the v1
 * collar upload socket of lib/socketapi, firmware files, the time-sync timestamp, Skyhook's
 * location service, Fitbit (OAuth and the steps and goal of its web API), Facebook's Graph API (the
 * signed-in person and the profile picture), the partner page images and the collar setup videos.
 */
package tordevik.com.android.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the outside servers the app calls besides its REST API, and feeds what they
 * receive into the shared BackendStub. SQS SendMessage bodies and frames read on the upload socket
 * are parsed and handed on as device minutes, battery levels, sync info or tracking points.
 * Firmware images are built once per list and version and then cached. Skyhook access points and
 * Fitbit codes and tokens are kept in maps, and the writes this class makes to those maps hold the
 * BackendStub's lock. startSocket must run before the app can connect, and stop closes the
 * listener.
 */
final class Outside {

    private final BackendStub stub;
    private final Map<String, byte[]> firmware = new HashMap<>();
    /** Skyhook: access point MAC -> last [latitude, longitude, hpe] reported with it. */
    private final Map<String, double[]> accessPoints = new HashMap<>();
    /** Fitbit: authorization code -> Fitbit user id; access token -> Fitbit user id; user -> day -> steps. */
    private final Map<String, String> fitbitCodes = new HashMap<>();
    final Map<String, String> fitbitTokens = new HashMap<>();
    final Map<String, TreeMap<LocalDate, Integer>> fitbitSteps = new HashMap<>();
    private int fitbitUsers;
    private ServerSocket socket;

    Outside(BackendStub stub) {
        this.stub = stub;
    }

    // ---- Amazon SQS, query protocol ----

    static Map<String, String> form(byte[] body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static BackendStub.Reply sqsError(int status, String code, String message) {
        return BackendStub.Reply.text(status, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    /** POST /sqs (the endpoint) and /sqs/{account}/{queue} (the queue URLs it hands out). */
    BackendStub.Reply sqs(String path, String authorization, byte[] body) throws Exception {
        JSONObject config = new JSONObject(BackendStub.SQS_CREDENTIALS);
        // Only checks that the Authorization header names the configured access key id in its
        // Credential part. The SigV4 signature is never verified, unlike SQS, which rejects a
        // request whose signature does not match.
        if (authorization == null || !authorization.contains("Credential=" + config.getString("aws_access_key_id") + "/"))
            return sqsError(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
        Map<String, String> p = form(body);
        String action = p.get("Action");
        String ns = " xmlns=\"http://queue.amazonaws.com/doc/2012-11-05/\"";
        String meta = "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>";
        if ("GetQueueUrl".equals(action)) {
            String name = p.get("QueueName");
            if (queueKind(config, name) == null)
                return sqsError(400, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.");
            // The queue URL carries the fixed account 000000000000 and this stub's root, not the
            // URL SQS would return for a real account.
            return BackendStub.Reply.text(200, "text/xml", "<GetQueueUrlResponse" + ns + "><GetQueueUrlResult><QueueUrl>"
                    + stub.root + "sqs/000000000000/" + name + "</QueueUrl></GetQueueUrlResult>" + meta + "</GetQueueUrlResponse>");
        }
        if ("SendMessage".equals(action)) {
            // The queue is taken from the last path segment alone, so the account part of the URL
            // is ignored, unlike SQS, where that account must own the queue.
            String name = path.substring(path.lastIndexOf('/') + 1);
            String kind = queueKind(config, name);
            String message = p.get("MessageBody");
            if (kind == null)
                return sqsError(400, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.");
            if (message == null)
                return sqsError(400, "MissingParameter", "The request must contain the parameter MessageBody.");
            // The body is parsed as JSON, so a message that is not JSON throws here, unlike SQS,
            // which stores any text body.
            receive(kind, new JSONObject(message));
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(message.getBytes(StandardCharsets.UTF_8)))
                md5.append(String.format("%02x", b));
            return BackendStub.Reply.text(200, "text/xml", "<SendMessageResponse" + ns + "><SendMessageResult><MD5OfMessageBody>"
                    + md5 + "</MD5OfMessageBody><MessageId>" + UUID.randomUUID() + "</MessageId></SendMessageResult>" + meta + "</SendMessageResponse>");
        }
        return sqsError(400, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
    }

    private static String queueKind(JSONObject config, String name) {
        for (String kind : new String[]{"minute", "aux_minute", "battery", "sync_info", "gps"})
            if (name != null && name.equals(config.optString(kind + "_queue_name")))
                return kind;
        return null;
    }

    private void receive(String kind, JSONObject m) throws JSONException {
        switch (kind) {
            case "minute":
            case "aux_minute":
                for (int i = 0; i < m.getJSONArray("minute_data").length(); i++) {
                    JSONObject run = m.getJSONArray("minute_data").getJSONObject(i);
                    List<Integer> counts = new ArrayList<>();
                    for (int j = 0; j < run.getJSONArray("activity").length(); j++)
                        counts.add(run.getJSONArray("activity").getInt(j));
                    stub.deviceMinutes(m.getString("bluetooth_id"), run.getLong("epoch_timestamp"), counts);
                }
                break;
            case "battery":
                stub.deviceBattery(m.getString("bluetooth_id"), m.getInt("battery_level"));
                break;
            case "sync_info":
                stub.deviceSyncInfo(m.getJSONObject("sync_info").getString("bluetooth_id"), m.getJSONObject("sync_info"));
                break;
            default:
                JSONObject l = m.getJSONObject("location");
                stub.trackingPoint(m.getString("bluetooth_id"), l.getDouble("latitude"), l.getDouble("longitude"),
                        l.optDouble("accuracy", 0), Instant.parse(m.getString("event_datetime")).toEpochMilli(), m.optString("with_user", null));
        }
    }

    // ---- v1 upload socket (lib/socketapi): frames [0x55][id][cmd][size u16 LE][payload][0xAA] ----

    /**
     * Listens on the app's fixed port on the first free loopback address of 127.0.0.1..127.0.0.32
     * (stand-ins of other test runs on this machine may hold the others); returns its host.
     */
    String startSocket(int port) throws IOException {
        for (int i = 1; socket == null; i++) {
            try {
                socket = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) i}));
            } catch (IOException e) {
                if (i == 32)
                    throw e;
            }
        }
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread t = new Thread(() -> session(s), "v1-upload-session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "v1-upload-socket");
        accept.setDaemon(true);
        accept.start();
        return socket.getInetAddress().getHostAddress();
    }

    void stop() throws IOException {
        if (socket != null)
            socket.close();
    }

    /** The password the app derives from the (reversed) bluetooth id bytes with SocketApi.CRYPT_KEY. */
    static byte[] socketPassword(byte[] bid) {
        String key = "CRYPT_KEY_PLACEHOLDER";
        byte[] pwd = new byte[8];
        for (int i = 0; i < 8; i++) {
            char k = key.charAt(i % key.length());
            pwd[i] = (byte) ((int) k + ((int) bid[(8 - 1 - i) % 6] ^ k));
        }
        return pwd;
    }

    private void session(Socket s) {
        try (Socket socket = s; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            OutputStream out = socket.getOutputStream();
            String bluetoothId = null;
            while (true) {
                int start = in.read();
                if (start < 0)
                    return;
                if (start != 0x55)
                    continue;
                int id = in.readUnsignedByte(), cmd = in.readUnsignedByte();
                int size = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                byte[] payload = new byte[size];
                in.readFully(payload);
                int end = in.readUnsignedByte();
                int code = end != 0xAA ? 2 : 0;
                if (code == 0 && cmd == 0x01) {
                    byte[] bid = java.util.Arrays.copyOfRange(payload, 0, 6);
                    boolean ok = size == 14 && java.util.Arrays.equals(socketPassword(bid), java.util.Arrays.copyOfRange(payload, 6, 14));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : bid)
                        hex.append(String.format("%02x", b));
                    bluetoothId = ok ? hex.toString() : null;
                    code = ok ? 0 : 1;
                } else if (code == 0 && cmd != 0x03 && bluetoothId == null) {
                    code = 1;
                } else if (code == 0 && cmd == 0x05) {
                    code = size == 20 ? 0 : 2;
                    if (code == 0)
                        stub.deviceSyncInfo(bluetoothId, new JSONObject().put("user_id", (payload[0] & 0xff) | (payload[1] & 0xff) << 8
                                | (payload[2] & 0xff) << 16 | (payload[3] & 0xff) << 24).put("device_type", "fitbarkv1")
                                .put("os_version", (payload[11] & 0xff) + "." + (payload[12] & 0xff) + "." + (payload[13] & 0xff)));
                } else if (code == 0 && cmd == 0x04) {
                    stub.deviceBattery(bluetoothId, payload[0] & 0xff);
                } else if (code == 0 && cmd == 0x02) {
                    // hour blocks: a 4-byte LE UTC timestamp, then 60 minute counts as 4-byte LE ints
                    code = size > 0 && size % 244 == 0 ? 0 : 2;
                    for (int b = 0; code == 0 && b < size; b += 244) {
                        List<Integer> counts = new ArrayList<>();
                        for (int i = 0; i < 60; i++)
                            counts.add(le(payload, b + 4 + 4 * i));
                        stub.deviceMinutes(bluetoothId, le(payload, b) & 0xffffffffL, counts);
                    }
                }
                out.write(new byte[]{0x55, (byte) id, (byte) 0x80, 0x01, 0x00, (byte) code, (byte) 0xAA});
                out.flush();
            }
        } catch (Exception e) {
            // the app closed the connection
        }
    }

    private static int le(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    // ---- firmware files ----

    private byte[] image(String list, String version) throws IOException {
        String key = list + "/" + version;
        if (!firmware.containsKey(key))
            firmware.put(key, Seed.firmwareImage(list, version));
        return firmware.get(key);
    }

    private static String crc(byte[] image) {
        return String.format("0x%04X", Seed.crc16(image));
    }

    /** GET firmware/{list}/list.json, firmware/v1/version.txt and crc.txt, firmware/{list}/{file}. */
    BackendStub.Reply firmware(String list, String file) throws Exception {
        for (String[] f : Seed.FIRMWARE) {
            if (!f[0].equals(list))
                continue;
            String latest = f[f.length - 1];
            if (file.equals("list.json")) {
                org.json.JSONArray a = new org.json.JSONArray();
                for (int i = 1; i < f.length; i++)
                    a.put(new JSONObject().put("version", f[i]).put("crc", crc(image(list, f[i])))
                            .put("is_latest", i == f.length - 1).put("path", Seed.firmwarePath(list, f[i])));
                return BackendStub.Reply.json(200, new JSONObject().put("fw_list", a));
            }
            if (list.equals("v1") && file.equals("version.txt"))
                return BackendStub.Reply.text(200, "text/plain", latest);
            if (list.equals("v1") && file.equals("crc.txt"))
                return BackendStub.Reply.text(200, "text/plain", crc(image(list, latest)));
            for (int i = 1; i < f.length; i++)
                if (file.equals(Seed.firmwarePath(list, f[i])))
                    return new BackendStub.Reply(200, list.equals("v1") ? "application/octet-stream" : "application/zip", image(list, f[i]));
        }
        return BackendStub.Reply.error(404, "No such firmware file");
    }

    // ---- Skyhook ----

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * POST LocationRQ: checks the key, learns where the reported access points are from the
     * request's gps-location, and answers the location of the request (its own fix, else the mean
     * of the access points it knows).
     */
    BackendStub.Reply skyhook(byte[] body) {
        String xml = new String(body, StandardCharsets.UTF_8);
        String ns = "<LocationRS xmlns=\"http://skyhookwireless.com/wps/2005\" version=\"2.25\">";
        Matcher key = Pattern.compile("<key[^>]*\\skey=\"([^\"]*)\"").matcher(xml);
        if (!key.find() || !key.group(1).equals(BackendStub.SKYHOOK_KEY))
            return BackendStub.Reply.text(401, "text/xml", ns + "<error>Unauthorized</error></LocationRS>");
        List<String> macs = new ArrayList<>();
        Matcher m = Pattern.compile("<mac>([^<]*)</mac>").matcher(xml);
        while (m.find())
            macs.add(m.group(1).trim().toUpperCase());
        double[] fix = null;
        int gpsStart = xml.indexOf("<gps-location");
        if (gpsStart >= 0) {
            String g = xml.substring(gpsStart);
            fix = new double[]{Double.parseDouble(tag(g, "latitude")), Double.parseDouble(tag(g, "longitude")),
                    tag(g, "hpe") == null ? 0 : Double.parseDouble(tag(g, "hpe"))};
            synchronized (stub) {
                for (String mac : macs)
                    accessPoints.put(mac, fix);
            }
        }
        if (fix == null) {
            double lat = 0, lng = 0;
            int n = 0;
            synchronized (stub) {
                for (String mac : macs)
                    if (accessPoints.containsKey(mac)) {
                        lat += accessPoints.get(mac)[0];
                        lng += accessPoints.get(mac)[1];
                        n++;
                    }
            }
            if (n == 0)
                return BackendStub.Reply.text(200, "text/xml", ns + "<error>Unable to locate location</error></LocationRS>");
            fix = new double[]{lat / n, lng / n, 40};
        }
        return BackendStub.Reply.text(200, "text/xml", ns + "<location nap=\"" + macs.size() + "\"><latitude>" + fix[0]
                + "</latitude><longitude>" + fix[1] + "</longitude><hpe>" + (int) fix[2] + "</hpe></location></LocationRS>");
    }

    // ---- Fitbit OAuth 2 ----

    /** GET oauth2/authorize: the user consents at once; redirects to redirect_uri with a code. */
    BackendStub.Reply fitbitAuthorize(Map<String, String> q) {
        String redirect = q.get("redirect_uri");
        if (redirect == null || q.get("client_id") == null)
            return BackendStub.Reply.text(400, "text/plain", "invalid_request");
        String code = UUID.randomUUID().toString().replace("-", "");
        synchronized (stub) {
            fitbitCodes.put(code, "TDVK" + (++fitbitUsers));
        }
        // Any state parameter of the request is not passed back in the redirect, unlike Fitbit,
        // which returns it with the code. The client_id and redirect_uri are not checked against a
        // registered app.
        return BackendStub.Reply.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
    }

    /** POST oauth2/token (form, Basic client credentials): exchanges a code once. */
    BackendStub.Reply fitbitToken(String authorization, byte[] body) throws JSONException {
        Map<String, String> p = form(body);
        String client = null;
        try {
            // Only the client id half of the Basic header is used, so the client secret is never
            // checked, unlike Fitbit's token endpoint. grant_type and redirect_uri are ignored
            // too.
            client = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":")[0];
        } catch (Exception e) {
            // no usable Basic header
        }
        String user;
        synchronized (stub) {
            user = fitbitCodes.remove(String.valueOf(p.get("code")));
        }
        if (client == null || !client.equals(p.get("client_id")) || user == null)
            return BackendStub.Reply.json(400, new JSONObject().put("success", false).put("errors", new org.json.JSONArray()
                    .put(new JSONObject().put("errorType", "invalid_grant").put("message", "Authorization code invalid"))));
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (stub) {
            fitbitTokens.put(token, user);
        }
        // The token stays valid for as long as the stub runs, despite expires_in, unlike Fitbit's,
        // which lapse after that time. The refresh token is not recorded anywhere, so it cannot be
        // exchanged here.
        return BackendStub.Reply.json(200, new JSONObject().put("access_token", token)
                .put("refresh_token", UUID.randomUUID().toString().replace("-", "")).put("user_id", user)
                .put("expires_in", 28800).put("scope", "activity profile").put("token_type", "Bearer"));
    }

    /**
     * The Fitbit web API calls of FitbitAsyncTask, with a token issued above:
     * 1/user/-/activities/steps/date/{first}/{last}.json and 1/user/-/activities/goals/daily.json.
     */
    BackendStub.Reply fitbitApi(String[] s, String authorization) throws JSONException {
        String user = authorization == null || !authorization.startsWith("Bearer ") ? null : fitbitTokens.get(authorization.substring(7).trim());
        if (user == null)
            return BackendStub.Reply.json(401, new JSONObject().put("success", false).put("errors", new org.json.JSONArray()
                    .put(new JSONObject().put("errorType", "invalid_token").put("message", "Access token invalid"))));
        String path = String.join("/", s);
        Matcher m = Pattern.compile("fitbit/1/user/-/activities/steps/date/(\\d{4}-\\d\\d-\\d\\d)/(\\d{4}-\\d\\d-\\d\\d)\\.json").matcher(path);
        if (m.matches()) {
            TreeMap<LocalDate, Integer> steps = fitbitSteps.getOrDefault(user, new TreeMap<>());
            org.json.JSONArray days = new org.json.JSONArray();
            for (LocalDate d = LocalDate.parse(m.group(1)); !d.isAfter(LocalDate.parse(m.group(2))); d = d.plusDays(1))
                days.put(new JSONObject().put("dateTime", d.toString()).put("value", String.valueOf(steps.getOrDefault(d, 0))));
            return BackendStub.Reply.json(200, new JSONObject().put("activities-steps", days));
        }
        if (path.equals("fitbit/1/user/-/activities/goals/daily.json"))
            return BackendStub.Reply.json(200, new JSONObject().put("goals", new JSONObject().put("steps", Seed.FITBIT_STEP_GOAL)));
        return BackendStub.Reply.json(404, new JSONObject().put("success", false));
    }

    // ---- Facebook's Graph API: the person an access token belongs to ----

    /** Facebook access token (as its login dialog hands it out) -> the person {id, email, first_name, last_name, name}. */
    final Map<String, JSONObject> facebookTokens = new HashMap<>();

    /** GET [v12.0/]me?fields=...&access_token=...: the fields asked for of the token's person. */
    BackendStub.Reply facebookMe(Map<String, String> q) throws JSONException {
        JSONObject person = facebookTokens.get(q.get("access_token"));
        if (person == null)
            return BackendStub.Reply.json(400, new JSONObject().put("error", new JSONObject()
                    .put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190)));
        JSONObject o = new JSONObject();
        for (String field : q.getOrDefault("fields", "id,name").split(","))
            if (person.has(field))
                o.put(field, person.get(field));
        return BackendStub.Reply.json(200, o);
    }

    // ---- pictures: the Facebook profile picture and the partner page images ----

    static byte[] png(int rgb, int size) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    BackendStub.Reply picture(String name) throws IOException {
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f) & 0xffffff;
        return new BackendStub.Reply(200, "image/png", png(rgb, 96));
    }

    // ---- the collar setup videos (small, medium, large collar) ----

    /** collar_setup_01..03.mp4: a placeholder MP4 of 30 seconds without picture, its header alone (ftyp, moov/mvhd). */
    BackendStub.Reply video(String name) {
        if (!name.matches("collar_setup_0[123]\\.mp4"))
            return BackendStub.Reply.error(404, "No such video");
        ByteBuffer mp4 = ByteBuffer.allocate(136);
        mp4.putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isom".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII));
        // version and flags, creation and modification times, time scale (ms), duration, rate 1.0, volume 1.0
        mp4.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(30000).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        // the identity matrix, predefined zeros, next track id
        mp4.putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x40000000)
                .put(new byte[24]).putInt(1);
        return new BackendStub.Reply(200, "video/mp4", mp4.array());
    }
}
