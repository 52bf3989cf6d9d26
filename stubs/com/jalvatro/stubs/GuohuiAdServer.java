package com.jalvatro.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Guohui ad server (an ad service, not rebuilt): a small HTTP server on 127.0.0.1.
 * start() points the code's host, http://ads.example:8001/api/v1, at it through http.proxyHost and
 * http.proxyPort. POST /api/v1 with a JSON body that carries app_id and slot_id answers one ad:
 * a plain PNG of the ad_size asked for, served here, a click_url, and imp/clk tracking URLs that
 * are served and counted here. Without those ids it answers ret 10003 (no ad).
 * GET /image/WxH.png serves a plain image of that size (also used for Baidu native images).
 */
public class GuohuiAdServer {
    private final HttpServer server;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public GuohuiAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public GuohuiAdServer start() {
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A URL of this server for the path, e.g. "/image/640x100.png". */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** How many requests reached the path, e.g. "/track/imp". */
    public int count(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        if (path.equals("/api/v1") && exchange.getRequestMethod().equals("POST")) {
            send(exchange, "application/json", answer(exchange).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/image/") && path.endsWith(".png")) {
            String[] size = path.substring(7, path.length() - 4).split("x");
            send(exchange, "image/png", png(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        } else if (path.startsWith("/track/") || path.equals("/click")) {
            send(exchange, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private String answer(HttpExchange exchange) {
        JsonObject request;
        try {
            request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return "{\"ret\":10001,\"msg\":\"bad request\"}";
        }
        if (!request.has("app_id") || !request.has("slot_id") || request.get("app_id").getAsString().isEmpty()
                || request.get("slot_id").getAsString().isEmpty()) {
            return "{\"ret\":10003,\"msg\":\"no ad\"}";
        }
        String size = request.has("ad_size") ? request.get("ad_size").getAsString() : "640x100";
        return "{\"ret\":0,\"msg\":\"ok\",\"ad_list\":[{\"image_src\":[\"" + url("/image/" + size + ".png")
                + "\"],\"click_url\":\"" + url("/click") + "\",\"track\":{\"imp\":[\"" + url("/track/imp")
                + "\"],\"clk\":[\"" + url("/track/clk") + "\"]}}]}";
    }

    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(230, 120, 0));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
