/*
 * Stand-in for an OMA content server: HTTP on 127.0.0.1. GET serves the files of one folder,
 * with a MIME type from the extension; POST takes an install-notify status report, keeps its
 * body and answers with the report status (200 unless set otherwise). JDK's
 * com.sun.net.httpserver does the work.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OmaContentServer implements HttpHandler {
    private static final Map<String, String> sTypes = new HashMap<String, String>();

    static {
        sTypes.put("dd", "application/vnd.oma.dd+xml");
        sTypes.put("dm", "application/vnd.oma.drm.message");
        sTypes.put("cd", "multipart/related");
        sTypes.put("txt", "text/plain");
        sTypes.put("html", "text/html");
        sTypes.put("jpg", "image/jpeg");
        sTypes.put("png", "image/png");
        sTypes.put("gif", "image/gif");
        sTypes.put("mp3", "audio/mpeg");
        sTypes.put("mid", "audio/midi");
        sTypes.put("3gp", "video/3gpp");
    }

    private final HttpServer mServer;
    private final File mFolder;
    private final List<String> mReports = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private volatile int mReportStatus = 200;

    /**
     * Starts serving folder on 127.0.0.1 at port (0 takes a free one).
     */
    public OmaContentServer(int port, File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The bodies of the status reports received, in order. */
    public List<String> getReports() {
        return new ArrayList<String>(mReports);
    }

    /** Each request's method and URI as the server received them, in order. */
    public List<String> getRequests() {
        return new ArrayList<String>(mRequests);
    }

    public void setReportStatus(int status) {
        mReportStatus = status;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The MIME type served for a file name, application/octet-stream when not known. */
    public static String typeOf(String name) {
        String type = sTypes.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                mReports.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                exchange.sendResponseHeaders(mReportStatus, -1);
                return;
            }
            File file = new File(mFolder, exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
                    || !file.getCanonicalPath().startsWith(mFolder.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", typeOf(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            OutputStream out = exchange.getResponseBody();
            Files.copy(file.toPath(), out);
            out.close();
        } finally {
            exchange.close();
        }
    }
}
