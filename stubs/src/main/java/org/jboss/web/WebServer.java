// Stand-in, written for this project, for the JBoss 4.0.2 web server (the Tomcat service, which no
// registry serves): listens on Port and takes the upload page, POST /upload/index.jsp
// (multipart/form-data with one file part), storing the uploaded package in ApplicationsDir.
// Everything else is answered 404.
package org.jboss.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jboss.system.ServiceMBeanSupport;

public class WebServer extends ServiceMBeanSupport implements WebServerMBean {

    private static Logger logger = Logger.getLogger(WebServer.class.getName());

    private int port = 8080;
    private String applicationsDir = "applications";
    private HttpServer http;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getApplicationsDir() {
        return applicationsDir;
    }

    public void setApplicationsDir(String dir) {
        applicationsDir = dir;
    }

    protected void startService() throws Exception {
        File dir = new File(applicationsDir);
        if (!dir.isAbsolute()) {
            dir = new File(System.getProperty("jboss.server.home.dir"), applicationsDir);
        }
        final File target = dir;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // Only this upload POST is handled here and every other request gets 404,
                    // whereas the JBoss class of this name serves class and resource files over
                    // HTTP so that remote clients can load classes dynamically.
                    if ("POST".equals(exchange.getRequestMethod())
                        && "/upload/index.jsp".equals(exchange.getRequestURI().getPath())) {
                        String stored = store(exchange, target);
                        reply(exchange, stored == null ? 400 : 200,
                            stored == null ? "No file part" : "Stored " + stored);
                    } else {
                        reply(exchange, 404, "Not found");
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
        logger.info("Web server listening on port " + port + ", uploads go to " + target);
    }

    protected void stopService() throws Exception {
        http.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = (text + "\n").getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Writes the request's file part into dir; returns its file name, or null when there is none. */
    private static String store(HttpExchange exchange, File dir) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at == -1) {
            return null;
        }
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String text = new String(body, "ISO-8859-1");
        String delimiter = "--" + boundary;
        int part = text.indexOf(delimiter);
        while (part != -1) {
            int headersEnd = text.indexOf("\r\n\r\n", part);
            if (headersEnd == -1) {
                return null;
            }
            String headers = text.substring(part, headersEnd);
            int end = text.indexOf("\r\n" + delimiter, headersEnd);
            if (end == -1) {
                return null;
            }
            int name = headers.indexOf("filename=\"");
            if (name != -1) {
                String fileName = headers.substring(name + 10, headers.indexOf('"', name + 10));
                fileName = new File(fileName.replace('\\', '/')).getName();
                if (fileName.length() == 0) {
                    return null;
                }
                dir.mkdirs();
                OutputStream out = new FileOutputStream(new File(dir, fileName));
                try {
                    out.write(body, headersEnd + 4, end - headersEnd - 4);
                } finally {
                    out.close();
                }
                logger.info("Uploaded " + fileName + " to " + dir);
                return fileName;
            }
            part = text.indexOf(delimiter, end);
        }
        return null;
    }
}
