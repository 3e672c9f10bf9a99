package jp.co.dradania.exilimconnectnext.http;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the HTTP tasks.
 */
public class HttpURLConnectionUtil {

    private HttpURLConnectionUtil() {
    }

    /**
     * Opens a connection with the connect and read timeouts set. With a Network the socket is
     * bound to it; a null Network, or a loopback host, opens a plain connection on the default
     * route.
     */
    public static HttpURLConnection createConnection(URL url, Network network, int timeoutMilliseconds) throws IOException {
        URLConnection connection;
        if (network != null && !isLoopback(url)) {
            connection = network.openConnection(url);
        } else {
            connection = url.openConnection();
        }
        connection.setConnectTimeout(timeoutMilliseconds);
        connection.setReadTimeout(timeoutMilliseconds);
        connection.setUseCaches(false);
        return (HttpURLConnection) connection;
    }

    private static boolean isLoopback(URL url) {
        String host = url.getHost();
        if (host == null) {
            return false;
        }
        if (host.equalsIgnoreCase("localhost")) {
            return true;
        }
        // Only literal addresses are tested, so no name lookup happens here.
        if (host.matches("[0-9.]+") || host.indexOf(':') >= 0 || host.startsWith("[")) {
            try {
                return InetAddress.getByName(host).isLoopbackAddress();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Content-Length of the response, -1 if unknown.
     */
    public static long getContentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Response header fields: name to value. Several values of one name are joined with ", ".
     * The status line (null name) is left out.
     */
    public static HashMap<String, Object> readHeaderFields(HttpURLConnection connection) {
        HashMap<String, Object> headerFields = new HashMap<String, Object>();
        Map<String, List<String>> fields = connection.getHeaderFields();
        if (fields == null) {
            return headerFields;
        }
        for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            for (String value : entry.getValue()) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(value);
            }
            headerFields.put(entry.getKey(), builder.toString());
        }
        return headerFields;
    }

    /**
     * Reads the whole body as UTF-8.
     *
     * @return the body text, null if there is no body stream
     * @throws IOException when reading fails
     */
    public static String readContent(HttpURLConnection connection) throws IOException {
        InputStream is = connection.getInputStream();
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            return new String(os.toByteArray(), "UTF-8");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }
}
