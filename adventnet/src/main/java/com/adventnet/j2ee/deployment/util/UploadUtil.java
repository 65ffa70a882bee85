/*
 * Sends a local file to a server URL in a single HTTP POST, building the multipart body by hand.
 * The body is a header part naming the file, then the raw file bytes, then a closing boundary, and
 * its total length is declared before anything is written.
 */
package com.adventnet.j2ee.deployment.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a local file to the server's upload page.
 */
public class UploadUtil {

    /**
     * POSTs the file as multipart/form-data, one file part named "file".
     * A non-2xx answer throws an IOException naming the status.
     */
    public static void upload(URL serverUrl, String localFile) throws Exception {
        File file = new File(localFile);
        String boundary = "----upload" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        byte[] head = ("--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        // The declared length must equal the bytes written. For example, a 150-byte head, a
        // 1000-byte file and a 40-byte tail give 1190. Fixed-length mode streams the body instead
        // of buffering the whole file.
        conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);

        OutputStream out = conn.getOutputStream();
        out.write(head);
        InputStream in = new FileInputStream(file);
        try {
            in.transferTo(out);
        } finally {
            in.close();
        }
        out.write(tail);
        out.close();

        // Reading the status completes the exchange; the message is read before disconnect so it
        // can go into the exception.
        int status = conn.getResponseCode();
        String message = conn.getResponseMessage();
        conn.disconnect();
        // Any status outside 200 to 299, such as 404 or 500, becomes an IOException.
        if (status < 200 || status > 299) {
            throw new IOException("Upload of " + localFile + " to " + serverUrl + " failed: HTTP "
                + status + " " + message);
        }
    }
}
