package com.torritor.feedbacktool.stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the Balto web API, which can't be had here: it takes the SDK's feedback post
 * (POST /api/feedbacks, multipart, "Authorization: Bearer TOKEN") on localhost, checks the token
 * and stores each feedback's fields (fields.properties) and image (image.png) in a folder of its
 * own, numbered from 1. Answers 201 when stored, 401 for another token, 400 without body or image.
 * Start: java BaltoApiStub [port] [token] [folder].
 */
public class BaltoApiStub extends NanoHTTPD {
    private final String token;
    private final File store;
    private int count;

    public BaltoApiStub(int port, String token, File store) {
        super("127.0.0.1", port);
        this.token = token;
        this.store = store;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.POST || !"/api/feedbacks".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"error\":\"not found\"}");
        }
        if (!("Bearer " + token).equals(session.getHeaders().get("authorization"))) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json", "{\"error\":\"bad token\"}");
        }
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
            Map<String, List<String>> fields = session.getParameters();
            if (!fields.containsKey("body") || !files.containsKey("image")) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"body and image are required\"}");
            }
            File dir = new File(store, String.valueOf(nextId()));
            dir.mkdirs();
            Properties properties = new Properties();
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                properties.setProperty(field.getKey(), field.getValue().get(0));
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, "fields.properties"))) {
                properties.store(out, null);
            }
            Files.copy(new File(files.get("image")).toPath(), new File(dir, "image.png").toPath());
            System.out.println("BaltoApiStub: stored feedback " + dir.getName() + " in " + dir);
            return newFixedLengthResponse(Response.Status.CREATED, "application/json", "{\"id\":" + dir.getName() + "}");
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"bad request\"}");
        }
    }

    private synchronized int nextId() {
        return ++count;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String token = args.length > 1 ? args[1] : "example-token";
        File store = new File(args.length > 2 ? args[2] : "feedbacks");
        new BaltoApiStub(port, token, store).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("BaltoApiStub on http://127.0.0.1:" + port + ", storing in " + store.getAbsolutePath());
    }
}
