package standin;

import app.panel.AccessCode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

    private final Path seed;
    private JSONObject db;
    private Map<String, JSONObject> sessions;
    private long requestId;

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
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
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

    private void answer(String method, JSONObject in, JSONObject out) throws JSONException {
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
                    if (owns(p, login) || indexOf(p.getJSONArray("Shared"), login) >= 0) {
                        list.put(new JSONObject().put("Id", p.getInt("Id")).put("Type", p.getInt("Type")).put("Name", p.getString("Name")));
                    }
                }
                out.put("Panels", list);
                break;
            }
            case "PanelSettingsVer2": {
                JSONObject p = panel(in, login);
                for (String key : new String[]{"Account", "Serial", "CurrentVersion", "CurrentVersionFtp", "UpdateVersion", "UpdateVersionFtp", "GSMOperatorCode"}) {
                    out.put(key, p.get(key));
                }
                // A panel shared with this login names who shared it and the code to claim it with.
                out.put("AssignedByLogin", owns(p, login) ? "" : p.getString("Owner")).put("AssignedCode", owns(p, login) ? 0 : shortCode(p));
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
            case "PanelActivateAssigned": {
                JSONObject p = panel(in, login);
                if (in.getInt("Code") != shortCode(p)) throw new Fault(521, "Wrong code");
                break;
            }
            case "PanelEvents": {
                long before = date(in.getString("ReceivedBefore"));
                List<JSONObject> events = list(panel(in, login).getJSONArray("Events"));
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
                JSONObject p = panel(in, login);
                if (!p.has("Tokens")) p.put("Tokens", new JSONObject());
                if (in.getBoolean("Subscribe")) p.getJSONObject("Tokens").put(in.getString("Token"), login);
                else p.getJSONObject("Tokens").remove(in.getString("Token"));
                break;
            }
            default:
                throw new Fault(501, "Unimplemented: " + method);
        }
    }

    /** The panel the request names, if this login owns it or shares it. */
    private JSONObject panel(JSONObject in, String login) throws JSONException {
        JSONObject p = find(db.getJSONArray("Panels"), "Id", in.getLong("PanelId"));
        if (p == null || !owns(p, login) && indexOf(p.getJSONArray("Shared"), login) < 0) {
            throw new Fault(525, "Access denied");
        }
        return p;
    }

    private JSONObject owned(JSONObject in, String login) throws JSONException {
        JSONObject p = panel(in, login);
        if (!owns(p, login)) throw new Fault(526, "Only the owner shares a panel");
        return p;
    }

    private static boolean owns(JSONObject p, String login) throws JSONException {
        return p.getString("Owner").equals(login);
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
}
