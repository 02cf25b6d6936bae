/*
 * Sends feedback to the Balto web API over HttpURLConnection. getInstance gives one lazily made
 * shared client. postFeedback writes a multipart/form-data body by hand: writeField writes each
 * text part and writeFile each image part, every part opens with the same random boundary, and a
 * closing boundary ends the body. The address is read from balto.api.url on every post, so setting
 * the property before a call redirects that call.
 */
package com.torritor.feedbacktool.sdk.networks;

import com.torritor.feedbacktool.sdk.BaltoPostFeedbackRequest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Client of the Balto web API. Its address is the system property balto.api.url.
 */
public class BaltoApi {
    private static final String KEY_API_URL = "balto.api.url";
    private static final String DEFAULT_API_URL = "http://localhost:8080";
    private static BaltoApi instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized BaltoApi getInstance() {
        if (instance == null) {
            instance = new BaltoApi();
        }
        return instance;
    }

    /**
     * Posts the feedback as multipart/form-data to {api}/api/feedbacks with the API token as a
     * bearer token. True when the server answers 2xx.
     */
    public boolean postFeedback(String apiToken, String githubToken, String buildId, BaltoPostFeedbackRequest request) {
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty(KEY_API_URL, DEFAULT_API_URL) + "/api/feedbacks");
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + apiToken);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The headers are set before this line because opening the output stream starts the
            // request.
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            writeField(out, boundary, "github_token", githubToken);
            writeField(out, boundary, "build_id", buildId);
            writeField(out, boundary, "title", request.title);
            writeField(out, boundary, "body", request.body);
            writeField(out, boundary, "os_version", request.osVer);
            writeField(out, boundary, "device", request.device);
            writeField(out, boundary, "device_size", request.deviceSize);
            writeField(out, boundary, "region", request.region);
            writeFile(out, boundary, "image", request.image);
            writeFile(out, boundary, "thumbnail", request.thumbnail);
            out.writeBytes("--" + boundary + "--\r\n");
            // getResponseCode sends the finished body and reads the status: 201 gives true, while
            // 401 or 400 gives false.
            out.close();
            int status = connection.getResponseCode();
            return status >= 200 && status < 300;
        } catch (IOException e) {
            // A failed connection or write gives false rather than an exception.
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void writeField(DataOutputStream out, String boundary, String name, String value) throws IOException {
        // A null value leaves its part out of the body altogether.
        if (value == null) {
            return;
        }
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        // writeBytes keeps only the low byte of each char, so the header text must stay ASCII,
        // while the value itself is written as UTF-8 bytes.
        out.write(value.getBytes("UTF-8"));
        out.writeBytes("\r\n");
    }

    private static void writeFile(DataOutputStream out, String boundary, String name, File file) throws IOException {
        // Every file part is labelled image/png, whatever the file holds.
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/png\r\n\r\n");
        InputStream in = new FileInputStream(file);
        // Copies in 8 KB chunks, so the file is never held whole in memory.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.writeBytes("\r\n");
    }
}
