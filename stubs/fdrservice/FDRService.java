/*
 * Stand-in for the FDR Service (a face recognition server that can't be had here): a small working
 * server on the JDK's com.sun.net.httpserver with one account, real sessions and real target state.
 * It answers http://<host>/FDRService/<Call>?... with an XML document whose <response> holds the code.
 * Codes: 0 success, 1 wrong account or password, 2 no live session, 3 unknown target,
 * 4 missing parameter, 5 image data that doesn't match its header, 6 unknown call.
 *
 * Run: java stubs/fdrservice/FDRService.java PORT ACCOUNT PASSWORD (listens on the loopback address).
 */
package fdrservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FDRService {

    public static class Image {
        public final int width, height;
        public final byte[] pixels;

        Image(int width, int height, byte[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    public static class Target {
        public String info = "";
        public final List<Image> images = new ArrayList<>();
        /** Number of images that the last FinalizeTemplates built this target's template from. */
        public int templateImages;
    }

    private final String account, password;
    private final HttpServer server;
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, Target> targets = new HashMap<>();

    public FDRService(int port, String account, String password) throws IOException {
        this.account = account;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/FDRService/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Target target(String targetId) {
        return targets.get(targetId);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/FDRService/".length());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> answer = new HashMap<>();
        StringBuilder log = new StringBuilder();
        int code;
        synchronized (this) {
            code = answer(call, query, body, answer, log);
        }
        System.out.println(call + " -> " + code + log);

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FDRService><response>")
                .append(code).append("</response>");
        for (Map.Entry<String, String> item : answer.entrySet()) {
            xml.append('<').append(item.getKey()).append('>').append(escape(item.getValue()))
                    .append("</").append(item.getKey()).append('>');
        }
        byte[] bytes = xml.append("</FDRService>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int answer(String call, Map<String, String> query, byte[] body, Map<String, String> answer, StringBuilder log) {
        String targetId = query.get("target_id");
        // the client reads these elements whatever the code
        if (call.equals("SetTargetInfo")) {
            answer.put("target_id", targetId == null ? "" : targetId);
        } else if (call.equals("GetTargetInfo")) {
            answer.put("target_info", "");
        }
        if (call.equals("Login")) {
            if (!account.equals(query.get("account")) || !password.equals(query.get("password"))) {
                return 1;
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.add(session);
            answer.put("session_id", session);
            return 0;
        }
        if (!sessions.contains(query.get("session_id"))) {
            return 2;
        }
        Target target = targets.get(targetId);
        switch (call) {
            case "Logout":
                sessions.remove(query.get("session_id"));
                return 0;
            case "SetTargetInfo":
                if (targetId == null) {
                    return 4;
                }
                targets.computeIfAbsent(targetId, id -> new Target()).info = new String(body, StandardCharsets.UTF_8);
                return 0;
            case "GetTargetInfo":
                if (target == null) {
                    return 3;
                }
                answer.put("target_info", target.info);
                return 0;
            case "DeleteTarget":
                if (query.get("user_id") == null) {
                    return 4;
                }
                log.append(", user ").append(query.get("user_id"));
                return targets.remove(targetId) == null ? 3 : 0;
            case "EnrollTarget":
                return enroll(targetId, query.get("image_num"), body, log);
            case "FinalizeTemplates":
                int built = 0;
                for (Target t : targets.values()) {
                    t.templateImages = t.images.size();
                    built += t.images.isEmpty() ? 0 : 1;
                }
                log.append(", templates ").append(built);
                return 0;
            default:
                return 6;
        }
    }

    /**
     * Reads imageNum images, each a 22-byte little-endian header (index, byte count, width, height,
     * row bytes, bytes per pixel, ROI x, y, width, height) and its pixels, filling the whole body.
     */
    private int enroll(String targetId, String imageNum, byte[] body, StringBuilder log) {
        if (targetId == null || imageNum == null || !imageNum.matches("\\d+")) {
            return 4;
        }
        ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        List<Image> images = new ArrayList<>();
        try {
            for (int i = 1; i <= Integer.parseInt(imageNum); i++) {
                int index = in.getShort(), byteCount = in.getInt();
                int width = in.getShort(), height = in.getShort(), rowBytes = in.getShort(), pixelBytes = in.getShort();
                in.position(in.position() + 8);
                if (index != i || width <= 0 || height <= 0 || rowBytes < width * pixelBytes || byteCount != rowBytes * height) {
                    return 5;
                }
                byte[] pixels = new byte[byteCount];
                in.get(pixels);
                images.add(new Image(width, height, pixels));
                log.append(", image ").append(i).append(' ').append(width).append('x').append(height);
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            return 5;
        }
        if (in.hasRemaining()) {
            return 5;
        }
        targets.computeIfAbsent(targetId, id -> new Target()).images.addAll(images);
        return 0;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/fdrservice/FDRService.java PORT ACCOUNT PASSWORD");
            System.exit(2);
        }
        FDRService service = new FDRService(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("FDR Service stand-in listening on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + service.port());
    }
}
