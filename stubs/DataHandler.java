/*
 * Stand-in for the upload server's DataHandler.ashx, which can't be had here. A JDK single-file
 * program, written from the app's calls alone:
 *
 *     java stubs/DataHandler.java [port] [folder]        (defaults: 8080 and stub-uploads)
 *
 * POST /DataHandler.ashx?Type=Image&ownerId=…&ownerType=… with a multipart/form-data body: the
 * part named "image" is saved as folder/ownerType/ownerId/<fresh name>, and the answer is
 * {"Code":"0","imageUrl":"http://<its own address>/<that path>"}. Otherwise it answers
 * {"Code":"1","Message":"<the reason>"}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataHandler {
    private static final Pattern IMAGE_PART = Pattern.compile("[;\\s]name=\"image\"(?:.*filename=\"[^\"]*?(\\.\\w+)?\")?");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stub-uploads");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/DataHandler.ashx", exchange -> {
            byte[] answer = handle(exchange, folder).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("DataHandler stub on port " + port + ", saving to " + folder.toAbsolutePath());
    }

    static String handle(HttpExchange exchange, Path folder) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (!"Image".equals(query.get("Type"))) {
            return failure("Type must be Image");
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            return failure("not a multipart POST");
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 keeps one char a byte, so the part's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = body.indexOf(delimiter);
        while (pos >= 0 && !body.startsWith("--", pos + delimiter.length())) {
            int headEnd = body.indexOf("\r\n\r\n", pos);
            int next = headEnd < 0 ? -1 : body.indexOf("\r\n" + delimiter, headEnd);
            if (next < 0) {
                break;
            }
            Matcher image = IMAGE_PART.matcher(body.substring(pos, headEnd));
            if (image.find()) {
                if (next == headEnd + 4) {
                    return failure("the image is empty");
                }
                Path file = Paths.get(query.getOrDefault("ownerType", ""), query.getOrDefault("ownerId", ""),
                        UUID.randomUUID() + (image.group(1) == null ? "" : image.group(1)));
                Path saved = folder.resolve(file);
                Files.createDirectories(saved.getParent());
                Files.write(saved, body.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                String host = exchange.getRequestHeaders().getFirst("Host");
                return "{\"Code\":\"0\",\"imageUrl\":\"http://" + host + "/" + file.toString().replace('\\', '/') + "\"}";
            }
            pos = next + 2;
        }
        return failure("no image part");
    }

    private static String failure(String message) {
        return "{\"Code\":\"1\",\"Message\":\"" + message + "\"}";
    }
}
