// Stand-in for the ad partner's referrer address (ads.example/partner/referrer.php), which is not
// rebuilt: the game sends it the referral (its query string) before it opens the market or the
// apps address. It keeps each referral it is sent and answers with the count it holds.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReferrerServer {

    private static final List<String> referrals = new CopyOnWriteArrayList<String>();

    private ReferrerServer() {
    }

    public static void register() {
        StandIn.route("ads.example/partner/referrer.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                referrals.add(exchange.getRequestURI().getRawQuery());
                StandIn.reply(exchange, 200, "{\"referrals\":" + referrals.size() + "}");
            }
        });
    }

    /** The referrals received so far, oldest first, as sent (URL-encoded query strings). */
    public static List<String> referrals() {
        return new ArrayList<String>(referrals);
    }
}
