// Stand-in for the game's configuration server (service.example/api/index.php?query=get_config),
// which is not rebuilt: SinContext asks it for the app's JSON configuration when the app starts. It
// answers with the configuration a test has set in it (404 while none is set).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public final class ConfigServer {

    private static volatile String config = null;

    private ConfigServer() {
    }

    public static void register() {
        StandIn.route("service.example/api/index.php?query=get_config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String current = config;
                if (current == null) {
                    StandIn.reply(exchange, 404, "no configuration");
                } else {
                    StandIn.reply(exchange, 200, current);
                }
            }
        });
    }

    /** The configuration (a JSON object's text) it answers from now on; null for none. */
    public static void setConfig(String json) {
        config = json;
    }
}
