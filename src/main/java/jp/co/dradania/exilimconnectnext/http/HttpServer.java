/*
 * Runs a small HTTP/1.1 server that answers JSON requests. start() opens a ServerSocket on the
 * given port and starts a maximum-priority thread that accepts connections, wraps each in an
 * HTTPSession and hands it to a fixed pool of ten threads. Each session reads one request and
 * parses a non-empty body as a JSON object. It passes the result to the RequestHandler, writes
 * back the returned JSONObject with its status code, then shuts the connection down. stop() closes
 * the socket, which ends the accept loop, then shuts down the pool and joins the accept thread.
 */
package jp.co.dradania.exilimconnectnext.http;

import android.util.Log;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpServer {
    
    static final String TAG = "HttpServer";
    
    /**
     * Called on a pool thread once per request, with the raw URI as path and a null body when the
     * request has none or it is empty; returning null or throwing makes the session answer 500.
     */
    public interface RequestHandler {
        public ResponseInfo onResponse(InetAddress clientAddress, HttpRequest request, String path, JSONObject requestBody);
    }
    
    /**
     * Pairs the JSON body to send with its HTTP status code; a null body sends only the status
     * line and headers.
     */
    public static class ResponseInfo {
        private JSONObject mResponseData;
        private int mStatusCode;
        
        public ResponseInfo(JSONObject responseData, int statusCode) {
            mResponseData = responseData;
            mStatusCode = statusCode;
        }
        
        public JSONObject getResponseData() {
            return mResponseData;
        }
        
        public int getStatusCode() {
            return mStatusCode;
        }
    }

    /**
     * Fixed pool size, so at most ten sessions run at once; connections accepted beyond that wait
     * in the executor's queue.
     */
    private static final int NUM_OF_THREADS = 10;
    private static final boolean USE_EXECUTORS = true;
    
    private int mPort;
    private ServerSocket mSocket;
    private Thread mThread;
    
    private ExecutorService mExecutorService;
    private RequestHandler mRequestHandler;
    
    /**
     * Cleared by stop() before it closes the socket, so the accept() exception caused by that
     * close ends the loop without an error log.
     */
    private boolean mLogAcceptError;
    
    public HttpServer(int port, RequestHandler requestHandler) {
        mPort = port;
        mRequestHandler = requestHandler;
    }
    
    /**
     * サーバーを開始.
     */
    public void start() {
        if (USE_EXECUTORS) {
            mExecutorService = Executors.newFixedThreadPool(NUM_OF_THREADS);
        }

        try {
            // Set again on each start so that accept failures are logged after a previous stop().
            mLogAcceptError = true;
            mSocket = new ServerSocket(mPort);
        } catch (Exception e) {
            Log.e(TAG, "HttpServer new ServerSocket failed. " + e);
            // On failure no accept thread is started.
            return;
        }
        
        mThread = new Thread() {
            public void run() {
                // Loops until accept() throws; closing mSocket in stop() is the normal way out.
                while (true) {
                    Socket clientSocket;
                    try {
                        clientSocket = mSocket.accept();
                    } catch (Exception e) {
                        if (mLogAcceptError) {
                            // stop() でソケットを閉じた場合はログを出さない.
                            Log.e(TAG, "HttpServer.mSocket.accept failed. " + e);
                        }
                        break;
                    }
                    HTTPSession session = new HTTPSession(clientSocket, mRequestHandler);
                    // The isShutdown check keeps a connection accepted while stop() runs from
                    // being handed to a pool that would reject it; its session is then not run.
                    if (mExecutorService != null && !mExecutorService.isShutdown()) {
                        mExecutorService.execute(session);
                    }
                }
            }
        };
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.start();
    }
    
    /**
     * サーバーを閉じる.
     */
    public void stop() {
        
        // Order matters: the flag is cleared before close so the resulting accept() exception is
        // silent, shutdown() lets queued sessions finish but takes no new ones, and join() waits
        // for the accept thread to leave its loop.
        try {
            mLogAcceptError = false;
            mSocket.close();
        } catch (Exception e) {
            Log.e(TAG, "HttpServer.mSocket.close failed. " + e);
        }
        
        try {
            if (null != mExecutorService) {
                mExecutorService.shutdown();
                mExecutorService = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "ExecutorService.shutdown() failed. " + e);
        }
        
        try {
            mThread.join();
        } catch (Exception e) {
            Log.e(TAG, "HttpServer.mThread.join failed. " + e);
        }
    }
    
    /**
     * Handles one request on one accepted socket and then shuts the connection down; runs on a
     * pool thread.
     */
    private static class HTTPSession implements Runnable {
        
        static final String TAG = "HTTPSession";
        
        private Socket mSocket;
        private RequestHandler mRequestHandler;
        
        public HTTPSession(Socket socket, RequestHandler requestHandler) {
            mSocket = socket;
            mRequestHandler = requestHandler;
        }
        
        @Override
        public void run() {
            threadMain();
        }
        
        private void threadMain() {
            DefaultHttpServerConnection conn = new DefaultHttpServerConnection();

            try {
                try {
                    // Binding lets HttpCore parse the request and write the response over the
                    // accepted socket; if binding fails nothing is sent.
                    conn.bind(mSocket, new BasicHttpParams());
                } catch (Exception e) {
                    Log.e(TAG, "mConn.bind failed. " + e);
                    return;
                }
                
                // handleRequest returns 200 as soon as it has written the handler's response,
                // whatever status that response carried, so only failures before that point reach
                // the error reply below.
                int errorStatusCode = handleRequest(conn);
                if (400 <= errorStatusCode) {
                    // リクエストのハンドリングに失敗した場合は、リクエストに対するレスポンスがまだ送信されていないかもしれないので、
                    // ここで失敗のレスポンスを送っておく（すでにレスポンスが送信済みだった場合は二重にレスポンスすることになるので注意）.
                    sendResponse(conn, errorStatusCode);
                }
                
            } finally {
                try {
                    // Runs on every path, including the early return after a failed bind.
                    conn.shutdown();
                } catch (Exception e) {
                    Log.e(TAG, "conn.shutdown failed. " + e);
                }
            }
        }
        
        /**
         * Returns 200 after a handler response was sent, 400 for a body that cannot be decoded or
         * is not a JSON object, and 500 when reading the request fails, the handler throws, or no
         * ResponseInfo comes back (including when no handler is set).
         */
        private int handleRequest(DefaultHttpServerConnection conn) {
            
            HttpRequest request;
            try {
                request = conn.receiveRequestHeader();
                // Only requests that carry an entity, such as POST or PUT, have a body read; for a
                // GET the body stays null.
                if (request instanceof HttpEntityEnclosingRequest) {
                    conn.receiveRequestEntity((HttpEntityEnclosingRequest)request);
                }
            } catch (Exception e) {
                Log.e(TAG, "conn.receiveXXX failed. " + e);
                return 500;
            }
            
            RequestLine requestLine = request.getRequestLine();
            // The raw request URI, including any query string, is what the handler receives as
            // path.
            String path = requestLine.getUri();
            HttpEntity entity = (request instanceof HttpEntityEnclosingRequest) ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            String requestBody = null;
            try {
                if (null != entity) {
                    requestBody = EntityUtils.toString(entity, "UTF-8");
                }
            } catch (Exception e) {
                Log.e(TAG, "EntityUtils.toString failed. " + e);
                return 400;
            }
            InetAddress clientAddress = conn.getRemoteAddress();
            
            Log.v(TAG, "<<<\t" + clientAddress.getHostAddress() + " " + requestLine.getMethod() + " " + path);
            
            JSONObject requestJson = null;
            // An empty body is treated like no body, so requestJson stays null instead of failing
            // to parse; a body such as [1,2] is not a JSON object and gives 400.
            if (null != requestBody && 0 < requestBody.length()) {
                try {
                    requestJson = new JSONObject(requestBody);
                } catch (Exception e) {
                    Log.e(TAG, "new JSONObject failed. " + e);
                    return 400;
                }
            }
            
            ResponseInfo rinfo = null;
            try {
                if (null != mRequestHandler) {
                    rinfo = mRequestHandler.onResponse(clientAddress, request, path, requestJson);
                }
            } catch (Exception e) {
                Log.e(TAG, "onResponse failed. " + e);
                return 500;
            }
            
            if (null != rinfo) {
                sendResponse(conn, rinfo.getStatusCode(), rinfo.getResponseData());
                return 200;
            } else {
                return 500;
            }
        }
        
        /**
         * Status-only reply, used for the error codes returned by handleRequest.
         */
        private void sendResponse(DefaultHttpServerConnection conn, int statusCode) {
            sendResponse(conn, statusCode, null);
        }
        
        private void sendResponse(DefaultHttpServerConnection conn, int statusCode, JSONObject responseData) {
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, statusCode, reasonStringFromStatusCode(statusCode));
            
            StringEntity entity = null;
            try {
                // If building the entity fails, the exception is only logged and the response
                // still goes out with the same status but no body.
                if (null != responseData) {
                    String responseBody = responseData.toString();
                    entity = new StringEntity(responseBody, "UTF-8");
                    Log.v(TAG, ">>>\t" + statusCode + " \"" + responseBody + "\" (" + responseBody.length() + ")");
                } else {
                    Log.v(TAG, ">>>\t" + statusCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "conn.sendResponseHeader failed. " + e);
            }
            
            if (null != entity) {
                response.setEntity(entity);
            }
            
            try {
                // Failures while writing, for example when the client has already closed the
                // connection, are only logged.
                conn.sendResponseHeader(response);
                conn.sendResponseEntity(response);
            } catch (Exception e) {
                Log.e(TAG, "HttpServerConnection.sendXXX failed. " + e);
            }
        }
        
        /**
         * Codes not listed, such as 201, get the default phrase, while the status line still
         * carries the given number.
         */
        private String reasonStringFromStatusCode(int statusCode) {
            switch (statusCode) {
            case 200 :
                return "OK";
            case 400 :
                return "Bad Request";
            case 404 :
                return "Not found";
            case 403 :
                return "Forbidden";
            case 405 :
                return "Method Not Allowed";
            case 500 :
                return "Internal Server Error";
            default :
                return "Internal Server Error";
            }
        }
    }
}
