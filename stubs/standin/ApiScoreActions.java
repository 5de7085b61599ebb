// Stands in for the API server's score actions (api.example/api/index.php): score submit, the
// scores of a mode and level, and the leaderboards (lifetime, weekly, friends). Added to ApiServer
// (through ApiServer.action); keeps every score posted in memory and answers from it.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scores are kept per app context (the "app_context_id" sent), game mode and level, with the user
 * id and the time posted; a user's best per level counts, a mode's leaderboard ranks the sum of
 * the bests over its levels.
 */
public final class ApiScoreActions {

    /** Added to the time a score is stamped with, so a run can post scores of earlier days. */
    public static volatile long clockShift = 0;
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    /** Every score posted, oldest first: the score's keys and app_uid, app_context_id, user_id, time. */
    private static final List<JSONObject> posted = new ArrayList<JSONObject>();

    private static final Comparator<JSONObject> BEST_FIRST = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            return Integer.compare(b.optInt("result"), a.optInt("result"));
        }
    };

    private ApiScoreActions() {
    }

    public static void register() {
        ApiServer.action("/service/score/*/submit", new ApiServer.Action() {
            @Override
            public JSONObject answer(ApiServer.Call call) throws Exception {
                return submit(call);
            }
        });
        ApiServer.action("/service/scores/*", new ApiServer.Action() {
            @Override
            public JSONObject answer(ApiServer.Call call) throws Exception {
                return scores(call);
            }
        });
        ApiServer.action("/service/leaderboard/*/*", new ApiServer.Action() {
            @Override
            public JSONObject answer(ApiServer.Call call) throws Exception {
                return leaderboard(call);
            }
        });
    }

    /** The apps a user has posted scores in, as {uid, name, type}. */
    static JSONArray apps(int userId) throws JSONException {
        Set<String> uids = new LinkedHashSet<String>();
        for (JSONObject score : posted) {
            if (score.getInt("user_id") == userId) uids.add(score.getString("app_uid"));
        }
        JSONArray apps = new JSONArray();
        for (String uid : uids) {
            JSONObject app = ApiServer.app(uid);
            apps.put(new JSONObject().put("uid", uid).put("name", app.opt("name")).put("type", app.opt("type")));
        }
        return apps;
    }

    private static JSONObject caller(ApiServer.Call call) throws JSONException {
        return ApiSocialActions.caller(call.data.getJSONObject("user").getString("device_id"));
    }

    /** The scores posted in the call's app context for a mode, since a time. */
    private static List<JSONObject> posted(ApiServer.Call call, int mode, long since) throws JSONException {
        String context = call.data.optString("app_context_id", call.args[0]);
        List<JSONObject> scores = new ArrayList<JSONObject>();
        for (JSONObject score : posted) {
            if (score.getString("app_context_id").equals(context) && score.getInt("app_mode") == mode
                    && score.getLong("time") >= since) scores.add(score);
        }
        return scores;
    }

    private static JSONObject shown(JSONObject score) throws JSONException {
        return new JSONObject().put("app_mode", score.get("app_mode")).put("app_level", score.opt("app_level"))
                .put("result", score.get("result")).put("ext", score.opt("ext"));
    }

    /**
     * 202 for a negative result; else the score is kept and 201 answers a new best of the user at
     * that mode and level (the first one too), 200 any other; "score" is the user's best.
     */
    private static JSONObject submit(ApiServer.Call call) throws JSONException {
        JSONObject me = caller(call);
        JSONObject score = call.data.getJSONObject("score");
        if (score.optInt("result") < 0) return ApiServer.reply(202, null, "bad score");
        JSONObject best = null;
        for (JSONObject old : posted(call, score.optInt("app_mode"), Long.MIN_VALUE)) {
            if (old.getInt("user_id") == me.getInt("id") && old.getInt("app_level") == score.optInt("app_level")
                    && (best == null || old.getInt("result") > best.getInt("result"))) best = old;
        }
        JSONObject kept = new JSONObject(score.toString()).put("app_uid", call.args[0])
                .put("app_context_id", call.data.optString("app_context_id", call.args[0]))
                .put("user_id", me.getInt("id")).put("time", System.currentTimeMillis() + clockShift);
        posted.add(kept);
        boolean high = best == null || kept.getInt("result") > best.getInt("result");
        return ApiServer.reply(high ? 201 : 200, new JSONObject().put("score", shown(high ? kept : best)));
    }

    /** The caller's scores at the mode and level, best first. */
    private static JSONObject scores(ApiServer.Call call) throws JSONException {
        JSONObject me = caller(call);
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject score : posted(call, call.data.optInt("app_mode"), Long.MIN_VALUE)) {
            if (score.getInt("user_id") == me.getInt("id") && score.getInt("app_level") == call.data.optInt("app_level")) {
                mine.add(score);
            }
        }
        Collections.sort(mine, BEST_FIRST);
        JSONArray scores = new JSONArray();
        for (JSONObject score : mine) {
            scores.put(shown(score));
        }
        return ApiServer.reply(200, new JSONObject().put("scores", scores));
    }

    /**
     * The users' bests at the level (or their sums over the mode's levels when no level is sent),
     * best first and ranked from 1 (ties: who scored first), of the last 7 days for "weekly", of
     * the caller and whom they follow for "friends"; "leaderboard" is the part "limit" ("from,count")
     * asks, "myscore" the caller's row when there is one.
     */
    private static JSONObject leaderboard(ApiServer.Call call) throws JSONException {
        JSONObject me = caller(call);
        JSONObject data = call.data;
        int mode = data.optInt("app_mode");
        boolean byLevel = data.has("app_level");
        long since = call.args[1].equals("weekly") ? System.currentTimeMillis() + clockShift - WEEK : Long.MIN_VALUE;
        Set<Integer> friends = null;
        if (call.args[1].equals("friends")) {
            friends = new HashSet<Integer>(ApiSocialActions.following(me));
            friends.add(me.getInt("id"));
        }
        // user id -> level -> best result
        Map<Integer, Map<Integer, Integer>> bests = new LinkedHashMap<Integer, Map<Integer, Integer>>();
        for (JSONObject score : posted(call, mode, since)) {
            Integer user = score.getInt("user_id");
            int level = score.getInt("app_level");
            if (friends != null && !friends.contains(user) || byLevel && level != data.getInt("app_level")) continue;
            if (!bests.containsKey(user)) bests.put(user, new LinkedHashMap<Integer, Integer>());
            Integer best = bests.get(user).get(level);
            if (best == null || score.getInt("result") > best) bests.get(user).put(level, score.getInt("result"));
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Map.Entry<Integer, Map<Integer, Integer>> entry : bests.entrySet()) {
            JSONObject user = ApiServer.findUser("id", entry.getKey());
            if (user == null) continue;
            int total = 0;
            for (int best : entry.getValue().values()) {
                total += best;
            }
            JSONObject score = new JSONObject().put("app_mode", mode).put("result", total);
            if (byLevel) score.put("app_level", data.getInt("app_level"));
            rows.add(new JSONObject().put("user", ApiServer.shown(user)).put("score", score));
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return BEST_FIRST.compare(a.optJSONObject("score"), b.optJSONObject("score"));
            }
        });
        String[] limit = data.optString("limit", "0," + rows.size()).split(",");
        int from = Integer.parseInt(limit[0].trim());
        int count = Integer.parseInt(limit[1].trim());
        JSONArray leaders = new JSONArray();
        JSONObject reply = new JSONObject().put("leaderboard", leaders);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i).put("rank", i + 1);
            if (row.getJSONObject("user").getInt("id") == me.getInt("id")) reply.put("myscore", row);
            if (i >= from && i < from + count) leaders.put(row);
        }
        return ApiServer.reply(200, reply);
    }
}
