package jp.co.dradania.exilimconnectnext.http;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Status line and headers of one HTTP exchange. The body is not kept here; the tasks hand it on
 * separately.
 */
public class HttpURLConnectionResponse {

    private final URL mURL;
    private final String mContentType;
    private final int mStatusCode;
    private final HashMap<String, Object> mHeaderFields;

    /**
     * @param url          requested URL
     * @param contentType  value of the Content-Type header, may be null
     * @param statusCode   HTTP status code (-1 when unknown)
     * @param headerFields header name to value, as read by HttpURLConnectionUtil.readHeaderFields
     */
    public HttpURLConnectionResponse(URL url, String contentType, int statusCode, HashMap<String, Object> headerFields) {
        mURL = url;
        mContentType = contentType;
        mStatusCode = statusCode;
        mHeaderFields = (headerFields != null) ? headerFields : new HashMap<String, Object>();
    }

    public URL getURL() {
        return mURL;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Content type without its parameters, e.g. "image/jpeg" for "image/jpeg; charset=...".
     * Null when the response had no Content-Type.
     */
    public String getMIMEType() {
        if (mContentType == null) {
            return null;
        }
        int index = mContentType.indexOf(';');
        String mimeType = (index >= 0) ? mContentType.substring(0, index) : mContentType;
        return mimeType.trim();
    }

    /**
     * Value of the Content-Length header, -1 if absent or not a number.
     */
    public long getContentLength() {
        Object value = getHeaderField("Content-Length");
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Object getHeaderField(String name) {
        for (Map.Entry<String, Object> entry : mHeaderFields.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mStatusCode + ", " + mURL + ", " + mContentType + "]";
    }

    // === null-safe status checks ===
    public static boolean isOK(HttpURLConnectionResponse response) {
        return response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK;
    }

    public static boolean isForbidden(HttpURLConnectionResponse response) {
        return response != null && response.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN;
    }

    public static boolean isNotFound(HttpURLConnectionResponse response) {
        return response != null && response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND;
    }

    public static boolean isInternalError(HttpURLConnectionResponse response) {
        return response != null && response.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    public static boolean isUnavailable(HttpURLConnectionResponse response) {
        return response != null && response.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE;
    }
}
