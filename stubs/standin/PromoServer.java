// Stand-in for the promotion server (promo.example/android/promo/index.php) and the market's image
// address (market.example/android/market/<package>/icon.png and screenshot_promo.jpg), which are not
// rebuilt. The promotion server answers with the promo list a test has set in it (a
// JSON array of {"app_name", "app_uid", "package", "message"}; 404 while none is set) and keeps the
// queries it was sent; the market address serves an icon and a screenshot it makes for each package
// of the list.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;

public final class PromoServer {

    private static final String MARKET = "market.example/android/market/";

    private static volatile String apps = null;

    private static final List<Map<String, String>> queries = new CopyOnWriteArrayList<Map<String, String>>();

    private PromoServer() {
    }

    public static void register() {
        StandIn.route("promo.example/android/promo/index.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                queries.add(StandIn.params(exchange.getRequestURI().getRawQuery()));
                String current = apps;
                if (current == null) {
                    StandIn.reply(exchange, 404, "no promo list");
                } else {
                    StandIn.reply(exchange, 200, current);
                }
            }
        });
    }

    /** The promo list it answers from now on; each package also gets its icon and screenshot. */
    public static void setApps(JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            String pkg = list.getJSONObject(i).getString("package");
            StandIn.route(MARKET + pkg + "/icon.png", image(i, 48, 48, "png"));
            StandIn.route(MARKET + pkg + "/screenshot_promo.jpg", image(i, 160, 240, "jpg"));
        }
        apps = list.toString();
    }

    /** The parameters of each promo list request received so far (appType, configVersion, appId). */
    public static List<Map<String, String>> queries() {
        return new ArrayList<Map<String, String>>(queries);
    }

    /** A plain image of one colour per list position. */
    private static HttpHandler image(int index, int width, int height, final String format) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor(index * 0.27f, 0.7f, 0.9f);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "image/" + ("jpg".equals(format) ? "jpeg" : format));
                exchange.sendResponseHeaders(200, bytes.size());
                try (OutputStream out = exchange.getResponseBody()) {
                    bytes.writeTo(out);
                }
            }
        };
    }
}
