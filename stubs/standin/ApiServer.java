// Stand-in for the game-service API server (api.example/api/index.php), which is not rebuilt. It
// reads the JSON the library's HttpProcessor posts ({"id", "action", "method", "data", "ext"}) and
// answers {"id", "status", "data", "message"} with HTTP 200, computed from what it was sent and
// what it keeps in memory: the users by device id and the apps by uid. Actions are looked up in a
// registry by pattern, so other files can add theirs with action(pattern, handler).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

    /** Answers one call of an action; ApiServer adds the request's "id" to what it returns. */
    public interface Action {
        /** The reply: build it with reply(status, data) or reply(status, data, message). */
        JSONObject answer(Call call) throws Exception;
    }

    /** One call as the library posted it. */
    public static final class Call {
        /** The action path, e.g. "/service/user/DEVICE/register". */
        public final String action;
        /** "GET" or "POST". */
        public final String method;
        /** The request's data and ext; empty objects when none was sent. */
        public final JSONObject data;
        public final JSONObject ext;
        /** The path segments the pattern's "*" matched, in order. */
        public final String[] args;

        Call(String action, String method, JSONObject data, JSONObject ext, String[] args) {
            this.action = action;
            this.method = method;
            this.data = data;
            this.ext = ext;
            this.args = args;
        }
    }

    private static final Map<String, Action> actions = new LinkedHashMap<String, Action>();
    private static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, JSONObject> apps = new LinkedHashMap<String, JSONObject>();
    private static int lastUserId = 0;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int MIN_PASSWORD_LENGTH = 6;

    private ApiServer() {
    }

    public static void register() {
        StandIn.route("api.example/api/index.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        action("/service/app/*/ext", new Action() {
            @Override
            public JSONObject answer(Call call) throws Exception {
                return appExt(call);
            }
        });
        action("/service/user/*", new Action() {
            @Override
            public JSONObject answer(Call call) throws Exception {
                return reply(200, new JSONObject().put("user", shown(user(call.args[0]))));
            }
        });
        action("/service/user/*/register", new Action() {
            @Override
            public JSONObject answer(Call call) throws Exception {
                return registerUser(call);
            }
        });
    }

    /**
     * Adds or replaces the action for a path pattern: "/"-separated segments where a "*" segment
     * matches any one segment (the pattern "/service/user/" + "*" + "/register" answers
     * "/service/user/DEVICE/register").
     */
    public static synchronized void action(String pattern, Action handler) {
        actions.put(pattern, handler);
    }

    public static JSONObject reply(int status, Object data) throws JSONException {
        return reply(status, data, null);
    }

    /** A null data is sent as {}. */
    public static JSONObject reply(int status, Object data, String message) throws JSONException {
        return new JSONObject().put("status", status).put("data", data == null ? new JSONObject() : data)
                .put("message", message);
    }

    /**
     * The stored user of a device, created on first sight as a "device" user with the next id (ids
     * are never reused). Keys as User.toJson writes them, plus "password" once registered.
     */
    public static synchronized JSONObject user(String deviceId) throws JSONException {
        JSONObject user = users.get(deviceId);
        if (user == null) {
            user = new JSONObject().put("id", ++lastUserId).put("device_id", deviceId).put("state", "device")
                    .put("ballance", new JSONObject().put("amount", 0));
            users.put(deviceId, user);
        }
        return user;
    }

    /** The stored user whose value under key equals value (e.g. "email", "login", "id"), or null. */
    public static synchronized JSONObject findUser(String key, Object value) {
        for (JSONObject user : users.values()) {
            if (String.valueOf(value).equals(user.optString(key, null))) return user;
        }
        return null;
    }

    /** Every stored user, oldest first. */
    public static synchronized List<JSONObject> users() {
        return new ArrayList<JSONObject>(users.values());
    }

    /** A copy of a stored user as replies carry it: without "password". */
    public static JSONObject shown(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    /**
     * The stored app of a uid, created on first sight as {"uid", "app_ext": {}}; its "name",
     * "type" and the "app_ext" values ("message", "force_update", "market_query") are the
     * operator's to set.
     */
    public static synchronized JSONObject app(String uid) throws JSONException {
        JSONObject app = apps.get(uid);
        if (app == null) {
            app = new JSONObject().put("uid", uid).put("app_ext", new JSONObject());
            apps.put(uid, app);
        }
        return app;
    }

    /** Forgets every user and app, as a freshly started server. */
    public static synchronized void reset() {
        users.clear();
        apps.clear();
    }

    private static JSONObject appExt(Call call) throws JSONException {
        JSONObject app = app(call.data.optString("app_uid", call.args[0]));
        JSONObject data = new JSONObject().put("app_ext", app.getJSONObject("app_ext"))
                .put("app", new JSONObject(app.toString()).put("app_ext", null));
        JSONObject sent = call.data.optJSONObject("user");
        if (sent != null && sent.has("device_id")) {
            data.put("user", shown(user(sent.getString("device_id"))));
        }
        return reply(200, data);
    }

    private static JSONObject registerUser(Call call) throws JSONException {
        JSONObject user = user(call.args[0]);
        String password = call.data.optString("password");
        String email = call.data.optString("email");
        if (!password.equals(call.data.optString("password_confirm"))) return reply(201, null, "passwords differ");
        if (password.length() < MIN_PASSWORD_LENGTH) return reply(202, null, "password too short");
        if (!EMAIL.matcher(email).matches()) return reply(203, null, "bad email");
        JSONObject owner = findUser("email", email);
        if (owner != null && owner != user) return reply(206, null, "email taken");
        if ("registered".equals(user.optString("state"))) {
            if (owner == user && password.equals(user.optString("password"))) {
                return reply(204, new JSONObject().put("user", shown(user)));
            }
            return reply(205, null, "user already registered");
        }
        String login = email.substring(0, email.indexOf('@'));
        for (int n = 2; findUser("login", login) != null; n++) {
            login = email.substring(0, email.indexOf('@')) + n;
        }
        user.put("state", "registered").put("email", email).put("login", login).put("password", password);
        return reply(200, new JSONObject().put("user", shown(user)));
    }

    private static void answer(HttpExchange exchange) throws IOException {
        JSONObject body;
        try {
            body = new JSONObject(new String(StandIn.body(exchange), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            StandIn.reply(exchange, 400, "not JSON: " + e.getMessage());
            return;
        }
        try {
            JSONObject reply = dispatch(body);
            StandIn.reply(exchange, 200, reply.put("id", body.opt("id")).toString());
        } catch (Exception e) {
            StandIn.reply(exchange, 500, String.valueOf(e));
        }
    }

    private static JSONObject dispatch(JSONObject body) throws Exception {
        String action = body.optString("action");
        String[] parts = action.split("/", -1);
        Iterator<Map.Entry<String, Action>> entries;
        synchronized (ApiServer.class) {
            entries = new ArrayList<Map.Entry<String, Action>>(actions.entrySet()).iterator();
        }
        while (entries.hasNext()) {
            Map.Entry<String, Action> entry = entries.next();
            String[] pattern = entry.getKey().split("/", -1);
            if (pattern.length != parts.length) continue;
            List<String> args = new ArrayList<String>();
            boolean match = true;
            for (int i = 0; i < pattern.length && match; i++) {
                if (pattern[i].equals("*")) args.add(parts[i]);
                else match = pattern[i].equals(parts[i]);
            }
            if (!match) continue;
            JSONObject data = body.optJSONObject("data");
            JSONObject ext = body.optJSONObject("ext");
            Call call = new Call(action, body.optString("method"), data == null ? new JSONObject() : data,
                    ext == null ? new JSONObject() : ext, args.toArray(new String[args.size()]));
            synchronized (ApiServer.class) {
                return entry.getValue().answer(call);
            }
        }
        return reply(404, null, "unknown action " + action);
    }
}
