package standin;

import app.codec.BcdCodec;
import app.codec.Crc;
import app.codec.Encryption;
import app.panel.AccessCode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the cloud server of the alarm panels, and for the panels (devices) it commands:
 * the real service can't be had, so this plain stand-in lets the app run. It listens on
 * 127.0.0.1:40002 (the app's server host names reach it through the hosts file stubs/hosts), takes
 * POST /&lt;MethodName&gt; with one JSON object and answers from its own state, loaded from
 * stubs/seed.json: accounts and sessions, panels with their devices, shares, events, and the
 * operations that carry the panels' command frames, which it checks and answers with the app's own
 * codecs as a panel would. Tests start it in-process ({@link #start}, {@link #reset}); {@link #main}
 * runs it alone.
 */
public final class CloudServer {
    public static final int PORT = 40002;
    /** A system property, so the server runs once per JVM even if several class loaders load this. */
    private static final String RUNNING = "standin.CloudServer.reset";
    private static final String PENDING = "Pending", SUCCEEDED = "Succeeded";

    /** The server of this JVM, for {@link #state}. */
    private static CloudServer running;
    private final Path seed;
    private final Random random = new Random();
    private JSONObject db;
    private Map<String, JSONObject> sessions;
    private Map<String, Operation> operations;
    private long requestId;

    /** A panel command frame's payload or a registration, polled through PanelOperationReply. */
    private static final class Operation {
        final JSONObject panel;
        final byte[] command;
        int polls;
        String status = PENDING;
        byte[] reply = {};

        Operation(JSONObject panel, byte[] command, int polls) {
            this.panel = panel;
            this.command = command;
            this.polls = polls;
        }
    }

    /** Answered as {"Fault":{"Code":code,"Details":...}}; code is a net.valvodex.client.ErrorCode number. */
    private static final class Fault extends RuntimeException {
        final int code;

        Fault(int code, String details) {
            super(details);
            this.code = code;
        }
    }

    private CloudServer(Path seed) {
        this.seed = seed;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/seed.json"));
        System.out.println("Cloud stand-in listening on 127.0.0.1:" + PORT);
    }

    /** Starts the server with the given seed unless it already runs in this JVM. */
    public static synchronized void start(Path seed) throws IOException {
        if (System.getProperties().get(RUNNING) != null) return;
        CloudServer server = new CloudServer(seed);
        server.load();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", server::handle);
        http.start();
        System.getProperties().put(RUNNING, (Runnable) server::load);
        running = server;
    }

    /** Reloads the seed, dropping sessions, operations and every change. */
    public static void reset() {
        ((Runnable) System.getProperties().get(RUNNING)).run();
    }

    private synchronized void load() {
        try {
            db = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        sessions = new HashMap<>();
        operations = new HashMap<>();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // While "Offline" is set (a test sets it in the state), the server is out of reach: it drops each request unanswered.
        if (db.optBoolean("Offline")) {
            exchange.close();
            return;
        }
        JSONObject out = new JSONObject();
        int status = 200;
        try {
            try {
                JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer(exchange.getRequestURI().getPath().substring(1), in, out);
            } catch (Fault fault) {
                status = 400;
                out = new JSONObject().put("Fault", new JSONObject().put("Code", fault.code).put("Details", fault.getMessage()));
            } catch (Exception e) {
                status = 400;
                out = new JSONObject().put("Fault", new JSONObject().put("Code", 521).put("Details", "Invalid parameters: " + e));
            }
            out.put("NextRequestId", ++requestId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    private void answer(String method, JSONObject in, JSONObject out) throws JSONException, IOException {
        JSONArray users = db.getJSONArray("Users"), panels = db.getJSONArray("Panels");
        if (method.equals("UserAuthenticate") || method.equals("UserRegister")) {
            String login = in.getString("Login"), password = in.getString("Password");
            JSONObject user = find(users, "Login", login);
            if (method.equals("UserRegister")) {
                if (user != null || login.length() < 6 || password.isEmpty()) throw new Fault(521, "Login taken or too short");
                users.put(user = new JSONObject().put("Id", nextId(users)).put("Login", login).put("Password", password));
            } else if (user == null || !user.getString("Password").equals(password)) {
                throw new Fault(530, "Wrong login or password");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            out.put("Session", session).put("User", new JSONObject().put("Id", user.getInt("Id")));
            return;
        }
        String session = in.optString("Session");
        if (session.isEmpty()) throw new Fault(511, "Authentication required");
        if (!sessions.containsKey(session)) throw new Fault(541, "Session expired");
        String login = sessions.get(session).getString("Login");
        switch (method) {
            case "PanelList": {
                JSONArray list = new JSONArray();
                for (JSONObject p : list(panels)) {
                    if (!p.has(PENDING) && (owns(p, login) || indexOf(p.getJSONArray("Shared"), login) >= 0)) {
                        list.put(new JSONObject().put("Id", p.getInt("Id")).put("Type", p.getInt("Type")).put("Name", p.getString("Name")));
                    }
                }
                out.put("Panels", list);
                break;
            }
            case "PanelSettingsVer2": {
                JSONObject p = panel(in, login, false);
                for (String key : new String[]{"Account", "Serial", "CurrentVersion", "CurrentVersionFtp", "UpdateVersion", "UpdateVersionFtp", "GSMOperatorCode"}) {
                    out.put(key, p.get(key));
                }
                // A panel shared with this login names who shared it and the code to claim it with.
                out.put("AssignedByLogin", owns(p, login) ? "" : p.getString("Owner")).put("AssignedCode", owns(p, login) ? 0 : shortCode(p));
                break;
            }
            case "PanelStateVer2":
                state(panel(in, login, false), out);
                break;
            case "ZoneSettings": {
                JSONObject zone = panel(in, login, false).getJSONArray("Devices").getJSONObject(in.getInt("ZoneId") - 1);
                out.put("AllowBypass", zone.getBoolean("AllowBypass")).put("AllowForceArm", zone.getBoolean("AllowForceArm")).put("ZoneType", zone.getString("ZoneType"));
                break;
            }
            case "GroupSettings":
            case "GroupPersonLastAction": {
                JSONObject group = device(panel(in, login, false), "Group", in.getInt("GroupNumber"));
                if (group == null) throw new Fault(521, "No such group");
                if (method.equals("GroupSettings")) {
                    out.put("EntryTime", group.getInt("EntryTime")).put("ExitTime", group.getInt("ExitTime"))
                            .put("ArmStayAllowed", group.getBoolean("ArmStayAllowed")).put("Account", group.getInt("Account"));
                } else {
                    out.put("Action", group.optString("Action", "Undefined")).put("PersonIndex", group.optInt("PersonIndex"))
                            .put("PersonName", group.optString("PersonName")).put("Time", date(group.optLong("Time")));
                }
                break;
            }
            case "PanelAssignList": {
                JSONObject p = owned(in, login);
                JSONArray list = new JSONArray(), shared = p.getJSONArray("Shared");
                for (int i = 0; i < shared.length(); i++) {
                    JSONObject user = find(users, "Login", shared.getString(i));
                    list.put(new JSONObject().put("Id", user.getInt("Id")).put("AssignedLogin", user.getString("Login")).put("AssignedCode", shortCode(p)));
                }
                out.put("Users", list);
                break;
            }
            case "PanelAssign": {
                JSONArray shared = owned(in, login).getJSONArray("Shared");
                String other = in.getString("Login");
                if (find(users, "Login", other) == null || other.equals(login)) throw new Fault(521, "Unknown login");
                if (indexOf(shared, other) < 0) shared.put(other);
                break;
            }
            case "PanelDeny": {
                JSONArray shared = owned(in, login).getJSONArray("Shared");
                int i = indexOf(shared, in.getString("Login"));
                if (i < 0) throw new Fault(521, "Login has no access");
                shared.remove(i);
                break;
            }
            case "PanelActivateAssigned":
            case "PanelActivate": {
                JSONObject p = panel(in, login, method.equals("PanelActivate"));
                if (in.getInt("Code") != shortCode(p)) throw new Fault(521, "Wrong code");
                p.remove(PENDING);
                break;
            }
            case "PanelEvents": {
                long before = date(in.getString("ReceivedBefore"));
                List<JSONObject> events = list(panel(in, login, false).getJSONArray("Events"));
                events.removeIf(e -> before > 0 && e.optLong("Received") >= before);
                events.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("Received")).reversed());
                JSONArray page = new JSONArray();
                for (JSONObject e : events.subList(0, Math.max(0, Math.min(in.getInt("Limit"), events.size())))) {
                    page.put(new JSONObject().put("Received", date(e.getLong("Received"))).put("Data", e.getString("Data")));
                }
                out.put("Events", page);
                break;
            }
            case "PanelSubscribeVer2": {
                JSONObject p = panel(in, login, false);
                if (!p.has("Tokens")) p.put("Tokens", new JSONObject());
                if (in.getBoolean("Subscribe")) p.getJSONObject("Tokens").put(in.getString("Token"), login);
                else p.getJSONObject("Tokens").remove(in.getString("Token"));
                break;
            }
            case "PanelCodeRequest": {
                // The new panel takes the layout of the seed's first panel; it joins the account's
                // list once PanelActivate confirms its code.
                JSONObject p = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getJSONArray("Panels").getJSONObject(0);
                int id = nextId(panels);
                p.put("Id", id).put("Name", "Panel " + id).put("Owner", login).put("Shared", new JSONArray())
                        .put("Events", new JSONArray()).put("Code", newCode()).put(PENDING, true);
                panels.put(p);
                // Pending for a few polls, as if the code were being entered on the panel.
                out.put("Code", p.getString("Code")).put("OperationId", operation(new Operation(p, null, 3)));
                break;
            }
            case "PanelOperation": {
                JSONObject p = panel(in, login, true);
                byte[] f = Encryption.decrypt(new Encryption.Key(key(p)), Base64.getMimeDecoder().decode(in.getString("Data")));
                int n = f.length > 0 ? f[0] & 0xFF : 0;
                if (n == 0 || f.length < n + 3 || Crc.Standard.checksum(f, 3, n + 2) != (short) ((f[1] & 0xFF) | f[2] << 8)) {
                    throw new Fault(521, "Bad frame");
                }
                out.put("OperationId", operation(new Operation(p, Arrays.copyOfRange(f, 3, n + 3), 1)));
                break;
            }
            case "PanelOperationReply":
            case "PanelOperationCancel": {
                Operation op = operations.get(in.getString("OperationId"));
                if (op == null) throw new Fault(521, "Unknown operation");
                if (op.status.equals(PENDING) && method.equals("PanelOperationCancel")) {
                    op.status = "Canceled";
                } else if (op.status.equals(PENDING) && op.polls-- <= 0) {
                    if (op.command != null) op.reply = frame(op.panel, command(op.panel, op.command));
                    op.status = SUCCEEDED;
                }
                if (method.equals("PanelOperationReply")) out.put("Status", op.status);
                if (op.status.equals(SUCCEEDED)) {
                    out.put("Reply", Base64.getEncoder().encodeToString(op.reply)).put("PanelId", op.panel.getInt("Id"));
                }
                break;
            }
            default:
                throw new Fault(501, "Unimplemented: " + method);
        }
    }

    /** What the panel answers to a command, as app.panel.Request reads it; applies the command. */
    private byte[] command(JSONObject p, byte[] c) throws JSONException {
        byte[] pin = BcdCodec.toBcdBytes(Long.parseLong(p.getString("Pin")), 6);
        if (c[0] == 3) return c.length == 3 && c[1] == key(p)[1] && c[2] == key(p)[0] ? new byte[]{1} : new byte[]{2, 3};
        if (c[0] == 4) return c.length == 4 && Arrays.equals(Arrays.copyOfRange(c, 1, 4), pin) ? withCode(p, 5) : new byte[]{2, 8};
        if (c[0] < 6 || c[0] > 12 || c.length < (c[0] > 10 ? 8 : 9)) return new byte[]{2, 2};
        if (!Arrays.equals(Arrays.copyOfRange(c, 5, 8), pin)) return new byte[]{2, 8};
        // Each command must carry the lock code of the panel's last reply.
        int lock = ByteBuffer.wrap(c, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (lock == 0 || lock != p.optInt("Lock")) return withCode(p, 2, 6);
        if (c[0] > 10) {
            // 0B sends a USSD request through the panel's SIM card: answered 0E + the operator's
            // reply. 0C updates the firmware from the given FTP path: recorded, and answered.
            String text = new String(c, 8, c.length - 8, StandardCharsets.US_ASCII);
            if (c[0] == 11) return ("\u000EBalance " + p.optString("GSMBalance")).getBytes(StandardCharsets.US_ASCII);
            p.put("Firmware", text);
            return withCode(p, 1);
        }
        int number = c[8] & 0xFF;
        if (c[0] >= 9) {
            JSONObject output = device(p, "Output", number);
            if (output == null) return withCode(p, 2, 3);
            flags(output, c[0] == 9 ? output.optInt("Flags") | 2 : output.optInt("Flags") & ~2);
            event(p, c[0] == 9 ? "1320" : "3320", 0, number);
            return withCode(p, 1);
        }
        JSONObject group = device(p, "Group", number);
        if (group == null) return withCode(p, 2, 3);
        List<JSONObject> zones = new ArrayList<>();
        for (JSONObject zone : list(p.getJSONArray("Devices"))) {
            if (zone.getString("Type").equals("Zone") && zone.optInt("UserNumber") == number) zones.add(zone);
        }
        if (c[0] == 8) {
            flags(group, 0).put("Delay", 0);
            for (JSONObject zone : zones) flags(zone, zone.optInt("Flags") & ~2);
        } else {
            // 06 arms away, 07 arms stay; the listed zones are bypassed, and an open zone that is
            // neither bypassed nor allowed to force arming blocks it.
            List<JSONObject> bypassed = new ArrayList<>();
            for (JSONObject zone : zones) {
                boolean listed = false;
                for (int i = 9; i < c.length; i++) listed |= (c[i] & 0xFF) == zone.getInt("GroupNumber");
                if (listed && zone.getBoolean("AllowBypass")) bypassed.add(zone);
                else if ((zone.optInt("Flags") & 16) != 0 && !zone.getBoolean("AllowForceArm")) return withCode(p, 2, 10);
            }
            for (JSONObject zone : bypassed) {
                flags(zone, zone.optInt("Flags") | 2);
                event(p, "1570", number, zone.getInt("GroupNumber"));
            }
            // The exit delay shows for two state polls, then the group is armed.
            flags(group, 0x300).put("Delay", 2).put("Target", c[0] == 6 ? 2 : 2 | 16);
        }
        event(p, c[0] == 6 ? "3401" : c[0] == 7 ? "3441" : "1401", number, 1);
        group.put("Action", c[0] == 8 ? "Disarm" : "Arm").put("PersonIndex", 1).put("PersonName", p.getString("Person"))
                .put("Time", System.currentTimeMillis());
        return withCode(p, 1);
    }

    /** The given reply head followed by a new lock code, which the panel then expects. */
    private byte[] withCode(JSONObject p, int... head) throws JSONException {
        int code = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        p.put("Lock", code);
        ByteBuffer buffer = ByteBuffer.allocate(head.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int b : head) buffer.put((byte) b);
        return buffer.putInt(code).array();
    }

    /** [length][CRC-16 LE][payload], encrypted with the panel's access code. */
    private static byte[] frame(JSONObject p, byte[] payload) throws JSONException {
        short crc = Crc.Standard.checksum(payload);
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) payload.length;
        frame[1] = (byte) crc;
        frame[2] = (byte) (crc >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return Encryption.encrypt(new Encryption.Key(key(p)), frame);
    }

    private void state(JSONObject p, JSONObject out) throws JSONException {
        JSONArray records = new JSONArray(), devices = p.getJSONArray("Devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            records.put(new JSONObject().put("PartitionId", i + 1).put("Type", d.getString("Type")).put("Flags", d.optInt("Flags"))
                    .put("GroupNumber", d.optInt("GroupNumber")).put("UserNumber", d.optInt("UserNumber"))
                    .put("ZoneNumber", d.optInt("ZoneNumber")).put("Name", d.getString("Name")).put("Location", d.optInt("Location"))
                    .put("Value", d.optInt("Value")).put("Updated", date(d.optLong("Updated"))));
            int delay = d.optInt("Delay");
            if (delay > 0 && d.put("Delay", --delay).optInt("Delay") == 0) flags(d, d.getInt("Target"));
        }
        out.put("Date", date(System.currentTimeMillis())).put("Devices", records);
    }

    private static JSONObject flags(JSONObject device, int flags) throws JSONException {
        return device.put("Flags", flags).put("Updated", System.currentTimeMillis());
    }

    private static void event(JSONObject p, String code, int group, int number) throws JSONException {
        p.getJSONArray("Events").put(new JSONObject().put("Received", System.currentTimeMillis())
                .put("Data", String.format("0%s%02d%03d", code, group, number)));
    }

    private String operation(Operation op) {
        String id = UUID.randomUUID().toString();
        operations.put(id, op);
        return id;
    }

    /** A new 12-digit access code: 9 random digits (no leading 0) and the 3 that make it valid. */
    private String newCode() {
        String base = (1 + random.nextInt(9)) + String.format("%08d", random.nextInt(100_000_000));
        for (int check = 0; ; check++) {
            if (AccessCode.isValid(base + String.format("%03d", check))) return base + String.format("%03d", check);
        }
    }

    /** The panel the request names, if this login owns it (pending too, when asked) or shares it. */
    private JSONObject panel(JSONObject in, String login, boolean pending) throws JSONException {
        JSONObject p = find(db.getJSONArray("Panels"), "Id", in.getLong("PanelId"));
        if (p == null || (p.has(PENDING) && !pending) || !owns(p, login) && indexOf(p.getJSONArray("Shared"), login) < 0) {
            throw new Fault(525, "Access denied");
        }
        return p;
    }

    private JSONObject owned(JSONObject in, String login) throws JSONException {
        JSONObject p = panel(in, login, false);
        if (!owns(p, login)) throw new Fault(526, "Only the owner shares a panel");
        return p;
    }

    private static boolean owns(JSONObject p, String login) throws JSONException {
        return p.getString("Owner").equals(login);
    }

    private static JSONObject device(JSONObject p, String type, int number) throws JSONException {
        for (JSONObject d : list(p.getJSONArray("Devices"))) {
            if (d.getString("Type").equals(type) && d.optInt("GroupNumber") == number) return d;
        }
        return null;
    }

    private static byte[] key(JSONObject p) throws JSONException {
        byte[] key = new byte[6];
        BcdCodec.writeBcd(p.getString("Code"), key);
        return key;
    }

    private static int shortCode(JSONObject p) throws JSONException {
        return new AccessCode(p.getString("Code")).toShort();
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (JSONObject o : list(array)) {
            if (String.valueOf(o.opt(key)).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    private static int indexOf(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) return i;
        }
        return -1;
    }

    private static int nextId(JSONArray array) throws JSONException {
        int id = 0;
        for (JSONObject o : list(array)) id = Math.max(id, o.getInt("Id"));
        return id + 1;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static String date(long ms) {
        return "/Date(" + ms + ")/";
    }

    private static long date(String text) {
        return Long.parseLong("0" + text.replaceAll("\\D", ""));
    }

    /** The live state the server answers from: tests read their panels' state in it, and change it as a panel would. */
    public static JSONObject state() {
        return running.db;
    }
}
