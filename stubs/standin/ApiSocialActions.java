// Stands in for the API server's user, Facebook and friend actions (api.example/api/index.php):
// fbauth, updatefbconnection, removefbconnection, updatelogin, updateemail, updatepass,
// updatename, updateavatarurl, details, find, findbyfbid, follow, unfollow and the friend list.
// Added to ApiServer (through ApiServer.action); answers from ApiServer's users and what it keeps.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps in memory who follows whom (by user id) and which devices signed in by Facebook as
 * another device's user; the rest lives in ApiServer's user records. User ids are never reused,
 * so what it keeps of users a reset forgot is never shown again.
 */
public final class ApiSocialActions {

    /** The most users a search answers; more matches answer 201. */
    static final int FIND_LIMIT = 10;
    private static final int MIN_PASSWORD_LENGTH = 6;

    /** user id -> ids of the users it follows, in order */
    private static final Map<Integer, Set<Integer>> follows = new HashMap<Integer, Set<Integer>>();
    /** device id -> id of the user the device signed in as */
    private static final Map<String, Integer> signedIn = new HashMap<String, Integer>();

    private ApiSocialActions() {
    }

    public static void register() {
        String[] actions = {"fbauth", "updatefbconnection", "removefbconnection", "updatelogin", "updateemail",
                "updatepass", "updatename", "updateavatarurl", "details", "find", "findbyfbid", "unfollow"};
        for (String action : actions) {
            on("/service/user/*/" + action, action);
        }
        on("/service/friend/*/follow", "follow");
        on("/service/friend/*/list", "list");
    }

    private static void on(String pattern, final String action) {
        ApiServer.action(pattern, new ApiServer.Action() {
            @Override
            public JSONObject answer(ApiServer.Call call) throws Exception {
                return ApiSocialActions.answer(action, call);
            }
        });
    }

    private static JSONObject answer(String action, ApiServer.Call call) throws JSONException {
        JSONObject data = call.data;
        if (action.equals("list")) return list(caller(data.getJSONObject("user").getString("device_id")));
        String device = call.args[0];
        JSONObject me = caller(device);
        if (action.equals("fbauth")) return fbAuth(device, me, data);
        if (action.equals("updatefbconnection")) return connect(me, data);
        if (action.equals("removefbconnection")) return disconnect(me);
        if (action.startsWith("update")) return update(action, me, data);
        if (action.equals("details")) return details(me, data);
        if (action.equals("find")) return find(me, data.optString("query"));
        if (action.equals("findbyfbid")) return findByFbIds(me, data);
        return followship(action, me, named(data.optJSONObject("user2")));
    }

    /** The user a device acts as: the one it signed in as by Facebook, else the device's own. */
    public static JSONObject caller(String deviceId) throws JSONException {
        Integer id = signedIn.get(deviceId);
        JSONObject user = id == null ? null : ApiServer.findUser("id", id);
        return user != null ? user : ApiServer.user(deviceId);
    }

    /** The ids of the users a user follows. */
    public static Set<Integer> following(JSONObject user) throws JSONException {
        Set<Integer> ids = follows.get(user.getInt("id"));
        if (ids == null) {
            ids = new LinkedHashSet<Integer>();
            follows.put(user.getInt("id"), ids);
        }
        return ids;
    }

    /** The stored user a request names by id (else by device id), or null. */
    private static JSONObject named(JSONObject sent) throws JSONException {
        if (sent == null) return null;
        if (sent.has("id")) return ApiServer.findUser("id", sent.get("id"));
        return sent.has("device_id") ? caller(sent.getString("device_id")) : null;
    }

    private static boolean registered(JSONObject user) {
        return "registered".equals(user.optString("state"));
    }

    private static JSONObject withUser(JSONObject user) throws JSONException {
        return new JSONObject().put("user", ApiServer.shown(user));
    }

    /** The login itself when free, else the first free of login2, login3, ... */
    private static String freeLogin(String login) {
        String free = login;
        for (int n = 2; ApiServer.findUser("login", free) != null; n++) {
            free = login + n;
        }
        return free;
    }

    /**
     * 201: a user has this Facebook id; 200: a registered user has the Facebook email, or the
     * device's user is registered: Facebook is linked to it; 202: the device's user becomes a new
     * Facebook user; 203: none of these and no email to make a user with. The user answered takes
     * the Facebook fields sent, and the device then acts as it.
     */
    private static JSONObject fbAuth(String device, JSONObject me, JSONObject data) throws JSONException {
        String fbId = data.optString("fb_id");
        String email = data.optString("fb_email");
        JSONObject user = fbId.isEmpty() ? null : ApiServer.findUser("fb_id", fbId);
        int status = 201;
        if (user == null) {
            status = 200;
            user = email.isEmpty() ? null : ApiServer.findUser("email", email);
            if (user == null && registered(me)) user = me;
        }
        if (user == null) {
            if (email.isEmpty()) return ApiServer.reply(203, null, "no user with this Facebook id");
            status = 202;
            user = me.put("state", "registered").put("social_provider", "facebook").put("email", email)
                    .put("login", freeLogin(email.split("@")[0]));
        }
        linkFacebook(user, data);
        if (user == ApiServer.user(device)) signedIn.remove(device);
        else signedIn.put(device, user.getInt("id"));
        JSONObject shown = ApiServer.shown(user).put("device_id", device);
        return ApiServer.reply(status, new JSONObject().put("user", shown));
    }

    private static JSONObject linkFacebook(JSONObject user, JSONObject data) throws JSONException {
        user.put("fb_id", data.optString("fb_id")).put("fb_token", data.optString("fb_token"))
                .put("fb_profile_url", data.optString("fb_profile_url")).put("social_provider", "facebook");
        if (!user.has("name")) user.put("name", data.optString("fb_name"));
        return user;
    }

    /** 205 when the Facebook id is empty or another user's. */
    private static JSONObject connect(JSONObject me, JSONObject data) throws JSONException {
        String fbId = data.optString("fb_id");
        JSONObject owner = fbId.isEmpty() ? null : ApiServer.findUser("fb_id", fbId);
        if (fbId.isEmpty() || owner != null && owner != me) {
            return ApiServer.reply(205, null, "Facebook account not available");
        }
        return ApiServer.reply(200, withUser(linkFacebook(me, data)));
    }

    /** 205 when the user has no Facebook connection; the fields are emptied (a reply keeps its keys). */
    private static JSONObject disconnect(JSONObject me) throws JSONException {
        if (me.optString("fb_id").isEmpty()) return ApiServer.reply(205, null, "no Facebook connection");
        me.put("fb_id", "").put("fb_token", "").put("fb_profile_url", "").put("social_provider", "");
        return ApiServer.reply(200, withUser(me));
    }

    /**
     * Login 200/201 not registered/202 taken (with suggested_logins); email 220/221/222 taken/223
     * wrong password; password 230/231/232 shorter than 6/233 confirmation differs/234 current
     * wrong; name 240/241; avatar URL 250/251. All but login and password answer the user always.
     */
    private static JSONObject update(String action, JSONObject me, JSONObject data) throws JSONException {
        if (action.equals("updatelogin")) {
            if (!registered(me)) return ApiServer.reply(201, null, "not registered");
            String login = data.optString("new_login");
            JSONObject owner = ApiServer.findUser("login", login);
            if (owner != null && owner != me) {
                JSONArray suggested = new JSONArray();
                for (int n = 2; suggested.length() < 3; n++) {
                    if (ApiServer.findUser("login", login + n) == null) suggested.put(login + n);
                }
                return ApiServer.reply(202, new JSONObject().put("suggested_logins", suggested), "login taken");
            }
            return ApiServer.reply(200, withUser(me.put("login", login)));
        }
        if (action.equals("updatepass")) {
            String password = data.optString("new_password");
            int status = !registered(me) ? 231
                    : !data.optString("current_password").equals(me.optString("password")) ? 234
                    : !password.equals(data.optString("confirm_new_password")) ? 233
                    : password.length() < MIN_PASSWORD_LENGTH ? 232 : 230;
            if (status == 230) me.put("password", password);
            return ApiServer.reply(status, null);
        }
        int base = action.equals("updateemail") ? 220 : action.equals("updatename") ? 240 : 250;
        int status = registered(me) ? base : base + 1;
        if (base == 220 && status == base) {
            JSONObject owner = ApiServer.findUser("email", data.optString("new_email"));
            if (!data.optString("password").equals(me.optString("password"))) status = 223;
            else if (owner != null && owner != me) status = 222;
            else me.put("email", data.optString("new_email"));
        } else if (status == base) {
            if (base == 240) me.put("name", data.optString("new_name"));
            else me.put("avatar", data.optString("avatar_url"));
        }
        return ApiServer.reply(status, withUser(me));
    }

    /**
     * The other user's (else the caller's own) following and follower counts, whether each
     * follows the other, and the apps the other user has scores in; 201 when the other user is
     * unknown.
     */
    private static JSONObject details(JSONObject me, JSONObject data) throws JSONException {
        JSONObject other = data.has("other_user") ? named(data.getJSONObject("other_user")) : me;
        if (other == null) return ApiServer.reply(201, null, "no such user");
        return ApiServer.reply(200, new JSONObject().put("following", users(following(other)).length())
                .put("followers", followers(other).length())
                .put("follows_you", following(other).contains(me.getInt("id")))
                .put("you_follow", following(me).contains(other.getInt("id")))
                .put("apps", ApiScoreActions.apps(other.getInt("id"))));
    }

    /** Other users whose login, name or email holds the query (any case); 201 past FIND_LIMIT. */
    private static JSONObject find(JSONObject me, String query) throws JSONException {
        List<Integer> ids = new ArrayList<Integer>();
        for (JSONObject user : ApiServer.users()) {
            String text = user.optString("login") + " " + user.optString("name") + " " + user.optString("email");
            if (user != me && text.toLowerCase().contains(query.toLowerCase())) ids.add(user.getInt("id"));
        }
        if (ids.size() > FIND_LIMIT) return ApiServer.reply(201, null, "too many results");
        return ApiServer.reply(200, new JSONObject().put("users", users(ids)));
    }

    /** Other users with one of the Facebook ids, without those the caller follows if asked. */
    private static JSONObject findByFbIds(JSONObject me, JSONObject data) throws JSONException {
        JSONArray fbIds = data.optJSONArray("fb_ids");
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; fbIds != null && i < fbIds.length(); i++) {
            JSONObject user = fbIds.getString(i).isEmpty() ? null : ApiServer.findUser("fb_id", fbIds.getString(i));
            if (user == null || user == me) continue;
            if (!(data.optBoolean("exclude_followings") && following(me).contains(user.getInt("id")))) {
                ids.add(user.getInt("id"));
            }
        }
        return ApiServer.reply(200, new JSONObject().put("users", users(ids)));
    }

    /**
     * follow: 201 unknown, deleted or suspended user, 202 oneself, 203 followed already;
     * unfollow: 201 unknown or not followed, 202 oneself.
     */
    private static JSONObject followship(String action, JSONObject me, JSONObject other) throws JSONException {
        String state = other == null ? "" : other.optString("state");
        if (other == null || state.equals("deleted") || state.equals("suspended")) {
            return ApiServer.reply(201, null, "not permitted");
        }
        if (other == me) return ApiServer.reply(202, null, "cannot follow oneself");
        Integer id = other.getInt("id");
        if (action.equals("follow") && !following(me).add(id)) return ApiServer.reply(203, null, "followed already");
        if (action.equals("unfollow") && !following(me).remove(id)) return ApiServer.reply(201, null, "not followed");
        return ApiServer.reply(200, null);
    }

    private static JSONObject list(JSONObject me) throws JSONException {
        return ApiServer.reply(200, new JSONObject().put("following", users(following(me))).put("followers", followers(me)));
    }

    private static JSONArray followers(JSONObject user) throws JSONException {
        List<Integer> ids = new ArrayList<Integer>();
        for (JSONObject other : ApiServer.users()) {
            if (following(other).contains(user.getInt("id"))) ids.add(other.getInt("id"));
        }
        return users(ids);
    }

    /** The stored users of these ids as replies show them (ids a reset forgot are left out). */
    private static JSONArray users(Iterable<Integer> ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (Integer id : ids) {
            JSONObject user = ApiServer.findUser("id", id);
            if (user != null) out.put(ApiServer.shown(user));
        }
        return out;
    }
}
