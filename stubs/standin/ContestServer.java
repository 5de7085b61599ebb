// Stands in for the game's contest score server (SinContext.serverUrl,
// http://service.example/api/index.php): the queries add_contest, get_level_tops and get_app_tops.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the posted contest scores in memory, per app (app_type, app_short_name), profile and
 * level, the best time of each, and answers the tops from them, best first, five at most.
 */
public final class ContestServer {

    private static final String ADDRESS = "service.example/api/index.php?query=";
    private static final int TOPS = 5;

    /** app -> profile -> level -> score */
    private static final Map<String, Map<String, Map<Integer, Score>>> scores =
            new HashMap<String, Map<String, Map<Integer, Score>>>();

    private static final class Score {
        String profile;
        String email;
        int level;
        long time;
        int moves;
    }

    private ContestServer() {
    }

    public static void register() {
        StandIn.route(ADDRESS + "add_contest", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(StandIn.body(exchange), StandardCharsets.UTF_8);
                StandIn.reply(exchange, 200, addContest(StandIn.params(body).get("data")));
            }
        });
        StandIn.route(ADDRESS + "get_level_tops", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = StandIn.params(exchange.getRequestURI().getRawQuery());
                StandIn.reply(exchange, 200, levelTops(p));
            }
        });
        StandIn.route(ADDRESS + "get_app_tops", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = StandIn.params(exchange.getRequestURI().getRawQuery());
                StandIn.reply(exchange, 200, appTops(p));
            }
        });
    }

    /** Stores each posted level score of the profile; status ok when at least one was stored. */
    private static synchronized String addContest(String data) {
        int stored = 0;
        try {
            JSONObject d = new JSONObject(data);
            String profile = d.getString("profile");
            Map<String, Map<Integer, Score>> profiles = profiles(d.getString("app_type") + "/" + d.getString("app_short_name"));
            Map<Integer, Score> levels = profiles.get(profile);
            if (levels == null) {
                levels = new HashMap<Integer, Score>();
                profiles.put(profile, levels);
            }
            JSONArray list = d.getJSONArray("user_scores");
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                Score score = new Score();
                score.profile = profile;
                score.email = d.optString("email", null);
                score.level = s.getInt("level");
                score.time = s.getLong("time");
                score.moves = s.getInt("moves");
                Score old = levels.get(score.level);
                if (old == null || score.time < old.time) levels.put(score.level, score);
                stored++;
            }
        } catch (JSONException e) {
            return "{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        return stored > 0 ? "{\"status\":\"ok\"}" : "{\"status\":\"error\",\"message\":\"no scores\"}";
    }

    /** The best times at one level. */
    private static synchronized String levelTops(Map<String, String> p) {
        int level = Integer.parseInt(p.get("level"));
        List<Score> list = new ArrayList<Score>();
        for (Map<Integer, Score> levels : profiles(p.get("app_type") + "/" + p.get("app_short_name")).values()) {
            if (levels.containsKey(level)) list.add(levels.get(level));
        }
        Collections.sort(list, new Comparator<Score>() {
            public int compare(Score a, Score b) {
                return a.time != b.time ? Long.compare(a.time, b.time) : Integer.compare(a.moves, b.moves);
            }
        });
        return tops("level_tops", list, p.get("profile"));
    }

    /** Each profile's sums over its levels: the most levels first, then the best total time. */
    private static synchronized String appTops(Map<String, String> p) {
        List<Score> list = new ArrayList<Score>();
        for (Map<Integer, Score> levels : profiles(p.get("app_type") + "/" + p.get("app_short_name")).values()) {
            Score sum = new Score();
            for (Score s : levels.values()) {
                sum.profile = s.profile;
                sum.email = s.email;
                sum.level = Math.max(sum.level, s.level);
                sum.time += s.time;
                sum.moves += s.moves;
            }
            if (sum.profile != null) list.add(sum);
        }
        Collections.sort(list, new Comparator<Score>() {
            public int compare(Score a, Score b) {
                return a.level != b.level ? Integer.compare(b.level, a.level) : Long.compare(a.time, b.time);
            }
        });
        return tops("app_tops", list, p.get("profile"));
    }

    /**
     * The first TOPS entries under name, total_count, and the asking profile's entry with its
     * position when it has one. An entry carries its time both as time and sum_time (a level's
     * sum is its one time).
     */
    private static String tops(String name, List<Score> list, String profile) {
        try {
            JSONObject out = new JSONObject();
            JSONArray tops = new JSONArray();
            for (int i = 0; i < list.size() && i < TOPS; i++) tops.put(entry(list.get(i)));
            out.put(name, tops);
            out.put("total_count", list.size());
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).profile.equals(profile)) {
                    out.put("user", entry(list.get(i)).put("position", i + 1));
                }
            }
            return out.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject entry(Score s) throws JSONException {
        return new JSONObject().put("level", s.level).put("moves", s.moves).put("time", s.time)
                .put("sum_time", s.time).put("profile", s.profile)
                .put("email", s.email == null ? JSONObject.NULL : s.email);
    }

    private static Map<String, Map<Integer, Score>> profiles(String app) {
        Map<String, Map<Integer, Score>> m = scores.get(app);
        if (m == null) {
            m = new HashMap<String, Map<Integer, Score>>();
            scores.put(app, m);
        }
        return m;
    }
}
