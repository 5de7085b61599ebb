// Stand-in for the game's gift gallery server, games.example/android/gallery/index.php
// (Constants.galleryUrl): it keeps the pictures uploaded to it with their fields, in memory, and
// answers loadgifts and loadgallery from them; each picture is served back under Constants.giftUrl.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class GalleryServer {

    private static final String HOST_PATH = "games.example/android/gallery/index.php";
    private static final String PICTURE_PATH = "games.example/android/gallery/galleryUploaded/";

    /** The uploaded gifts, oldest first: their fields, and the picture under "picture". */
    private static final List<Map<String, Object>> gifts = new ArrayList<Map<String, Object>>();

    private GalleryServer() {
    }

    public static void register() {
        // An upload: a multipart POST with the fields of GiftService.addGift and "uploadedfile".
        StandIn.route(HOST_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, Object> fields = multipart(exchange);
                byte[] picture = (byte[]) fields.get("uploadedfile");
                if (!"POST".equals(exchange.getRequestMethod()) || picture == null || picture.length == 0) {
                    StandIn.reply(exchange, 200, "{\"status\":\"error\",\"message\":\"no picture\"}");
                    return;
                }
                final Map<String, Object> gift = new LinkedHashMap<String, Object>();
                synchronized (gifts) {
                    gift.put("id", gifts.size() + 1);
                    gift.put("image", "gift_" + (gifts.size() + 1) + ".png");
                    gift.put("category", fields.get("giftCategory"));
                    gift.put("description", fields.get("giftDesctiption"));
                    gift.put("fromProfileId", Integer.parseInt((String) fields.get("fromProfileId")));
                    gift.put("fromProfileName", fields.get("fromProfileName"));
                    gift.put("toProfileId", Integer.parseInt((String) fields.get("toProfileId")));
                    gift.put("toProfileName", fields.get("toProfileName"));
                    gift.put("isPublic", "1".equals(fields.get("isPublic")));
                    gift.put("picture", picture);
                    gifts.add(gift);
                }
                StandIn.route(PICTURE_PATH + gift.get("image"), new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        byte[] bytes = (byte[]) gift.get("picture");
                        exchange.getResponseHeaders().set("Content-Type", "image/png");
                        exchange.sendResponseHeaders(200, bytes.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(bytes);
                        }
                    }
                });
                StandIn.reply(exchange, 200, "{\"status\":\"ok\",\"id\":" + gift.get("id") + "}");
            }
        });

        // The gifts a profile sent ("uploaded") and received, in a category.
        StandIn.route(HOST_PATH + "?query=loadgifts", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = StandIn.params(exchange.getRequestURI().getRawQuery());
                int profileId = Integer.parseInt(params.get("profileId"));
                StringBuilder uploaded = new StringBuilder();
                StringBuilder received = new StringBuilder();
                synchronized (gifts) {
                    for (Map<String, Object> gift : gifts) {
                        if (!Objects.equals(gift.get("category"), params.get("category"))) continue;
                        if (gift.get("fromProfileId").equals(profileId)) append(uploaded, gift);
                        if (gift.get("toProfileId").equals(profileId)) append(received, gift);
                    }
                }
                StandIn.reply(exchange, 200, "{\"status\":\"ok\",\"gifts\":{\"uploaded\":[" + uploaded
                        + "],\"received\":[" + received + "]}}");
            }
        });

        // One page (numbered from 1) of the public gifts in a category, newest first, and their total.
        StandIn.route(HOST_PATH + "?query=loadgallery", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = StandIn.params(exchange.getRequestURI().getRawQuery());
                int page = Integer.parseInt(params.get("page"));
                int limit = Integer.parseInt(params.get("limit"));
                StringBuilder gallery = new StringBuilder();
                int total = 0;
                synchronized (gifts) {
                    for (int i = gifts.size() - 1; i >= 0; i--) {
                        Map<String, Object> gift = gifts.get(i);
                        if (!Boolean.TRUE.equals(gift.get("isPublic")) || !Objects.equals(gift.get("category"), params.get("category"))) continue;
                        if (total >= (page - 1) * limit && total < page * limit) append(gallery, gift);
                        total++;
                    }
                }
                StandIn.reply(exchange, 200, "{\"status\":\"ok\",\"gallery\":[" + gallery + "],\"page\":" + page
                        + ",\"total\":" + total + "}");
            }
        });
    }

    /** Appends the gift's JSON (the fields GiftFactory reads) to a list being written. */
    private static void append(StringBuilder list, Map<String, Object> gift) {
        if (list.length() > 0) list.append(',');
        list.append('{');
        boolean first = true;
        for (String name : new String[] {"id", "image", "category", "description", "fromProfileId",
                "fromProfileName", "toProfileId", "toProfileName"}) {
            Object value = gift.get(name);
            if (!first) list.append(',');
            first = false;
            list.append('"').append(name).append("\":");
            if (value instanceof Integer) {
                list.append(value);
            } else {
                list.append(quote(String.valueOf(value)));
            }
        }
        list.append('}');
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /**
     * The parts of a multipart/form-data body: each field's text by its name, and a file's
     * bytes under its field name.
     */
    private static Map<String, Object> multipart(HttpExchange exchange) throws IOException {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StandIn.body(exchange);
        if (type == null || type.indexOf("boundary=") < 0) return fields;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps each byte as one char, so the picture's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt < 0) continue;
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=\"")) {
                fields.put(name, bytes);
            } else {
                fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
