/*
 * Stand-in for the IPTV panel, a server that can't be had here: a small HTTP server on loopback
 * over stubs/panel/panel-data.txt. POST /panel_api.php answers the account and the channel list,
 * GET /get.php the m3u_plus playlist, and /stream/N.ts (live) or /stream/N.mp4 (on-demand) a few
 * bytes of channel N, the on-demand length in the X-Media-Length header.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PanelServer {
    private final ArrayList<String[]> accounts = new ArrayList<String[]>();
    private final ArrayList<String[]> channels = new ArrayList<String[]>();
    private final HttpServer server;

    /**
     * Starts the server on the loopback port given; 0 takes a free one.
     */
    public PanelServer(int port) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("stubs/panel/panel-data.txt"), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] fields = line.split("\\|");
            if (fields[0].equals("account")) {
                accounts.add(fields);
            } else if (fields[0].equals("channel")) {
                channels.add(fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/panel_api.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    body.write(buffer, 0, length);
                }
                String[] account = findAccount(body.toString("UTF-8"));
                try {
                    answer(exchange, 200, null, account == null ? "{\"user_info\":{\"auth\":0}}" : panelInfo(account));
                } catch (JSONException e) {
                    answer(exchange, 500, null, e.getMessage());
                }
            }
        });
        server.createContext("/get.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] account = findAccount(exchange.getRequestURI().getRawQuery());
                if (account == null) {
                    answer(exchange, 401, null, "Unauthorized");
                } else {
                    answer(exchange, 200, null, playlist("http://" + exchange.getRequestHeaders().getFirst("Host")));
                }
            }
        });
        server.createContext("/stream/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String file = exchange.getRequestURI().getPath().substring("/stream/".length());
                for (String[] channel : channels) {
                    if (file.equals(channel[1] + extension(channel))) {
                        answer(exchange, 200, channel[4].equals("vod") ? channel[5] : null, "stream " + channel[1]);
                        return;
                    }
                }
                answer(exchange, 404, null, "Not Found");
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The account whose username and password the form-encoded parameters give, or null.
     */
    private String[] findAccount(String encoded) throws IOException {
        HashMap<String, String> params = new HashMap<String, String>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        for (String[] account : accounts) {
            if (account[1].equals(params.get("username")) && account[2].equals(params.get("password"))) {
                return account;
            }
        }
        return null;
    }

    private String panelInfo(String[] account) throws JSONException {
        Object expiry = account[4].equals("-") ? JSONObject.NULL : Long.valueOf(account[4]);
        JSONObject userInfo = new JSONObject();
        userInfo.put("username", account[1]);
        userInfo.put("status", account[3]);
        userInfo.put("exp_date", expiry);
        userInfo.put("created_at", Long.valueOf(account[5]));

        JSONObject available = new JSONObject();
        for (String[] channel : channels) {
            JSONObject entry = new JSONObject();
            entry.put("name", channel[2]);
            entry.put("category_name", channel[3].equals("-") ? JSONObject.NULL : channel[3]);
            available.put(channel[1], entry);
        }

        JSONObject info = new JSONObject();
        info.put("user_info", userInfo);
        info.put("exp_date", expiry);
        info.put("available_channels", available);
        return info.toString();
    }

    /**
     * The m3u_plus playlist, grouped by category, with stream URLs on this server.
     */
    private String playlist(String base) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String[] channel : groupedChannels()) {
            m3u.append("#EXTINF:-1 tvg-name=\"").append(channel[2]).append('"');
            if (!channel[3].equals("-")) {
                m3u.append(" group-title=\"").append(channel[3]).append('"');
            }
            m3u.append(',').append(channel[2]).append('\n');
            m3u.append(base).append("/stream/").append(channel[1]).append(extension(channel)).append('\n');
        }
        return m3u.toString();
    }

    /**
     * The channels, which the data lists by number, grouped by category in the order each first
     * appears.
     */
    private ArrayList<String[]> groupedChannels() {
        LinkedHashMap<String, ArrayList<String[]>> groups = new LinkedHashMap<String, ArrayList<String[]>>();
        for (String[] channel : channels) {
            if (!groups.containsKey(channel[3])) {
                groups.put(channel[3], new ArrayList<String[]>());
            }
            groups.get(channel[3]).add(channel);
        }
        ArrayList<String[]> grouped = new ArrayList<String[]>();
        for (ArrayList<String[]> group : groups.values()) {
            grouped.addAll(group);
        }
        return grouped;
    }

    private static String extension(String[] channel) {
        return channel[4].equals("vod") ? ".mp4" : ".ts";
    }

    private static void answer(HttpExchange exchange, int code, String mediaLength, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (mediaLength != null) {
            exchange.getResponseHeaders().set("X-Media-Length", mediaLength);
        }
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
