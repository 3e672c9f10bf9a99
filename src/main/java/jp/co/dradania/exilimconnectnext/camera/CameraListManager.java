/*
 * Keeps the list of CameraManager objects known to the app, at most one per camera address, and
 * links a local HTTP server's lifetime to whether that list is empty. Adding the first camera
 * starts the server. Removing the last camera, or calling clear, stops it. A started flag keeps
 * start and stop from being issued twice in a row. Incoming HTTP requests are routed by the
 * sender's host address to the matching CameraManager, whose reply becomes the JSON body and
 * status code. Writes to the list lock on the list itself, while lookups iterate it without that
 * lock.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.ContextWrapper;
import android.net.Network;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.dradania.exilimconnectnext.http.HttpServer;

import org.apache.http.HttpRequest;
import org.json.JSONObject;

public class CameraListManager implements Comparator<CameraManager> {
    private static final String TAG = "CameraListManager";
    private List<CameraManager> mCameraManagerList;
    private ContextWrapper mContext;
    private HttpServer mHttpServer;
    /**
     * True between a start and the next stop, so repeated start or stop calls only log instead of
     * reaching the server again.
     */
    private boolean mIsHttpServerStarted;

    public CameraListManager(ContextWrapper inContext) {
        super();
        this.mContext = inContext;
        this.mCameraManagerList = new ArrayList<>();
        // The server is built here with the routing handler but not started; it starts only when
        // the first camera is added.
        this.mHttpServer = new HttpServer(CameraServiceApi.HTTP_SERVER_PORT, this.getRequestHandler());
    }

    @Override
    public int compare(CameraManager lhs, CameraManager rhs) {
        // Orders managers by comparing their MAC address strings lexicographically.
        return lhs.getMacAddress().compareTo(rhs.getMacAddress());
    }

    public boolean isEmpty() {
        return this.mCameraManagerList.isEmpty();
    }

    /**
     * Returns null on an empty list; otherwise the earliest added entry, since nothing in this
     * class sorts the list.
     */
    public CameraManager firstCameraManager() {
        CameraManager theCameraManager = null;
        if ( !this.isEmpty() ) {
            theCameraManager = this.mCameraManagerList.get(0);
        }
        return theCameraManager;
    }

    /**
     * Duplicates are detected by address info, not by name. Returns true only when a new manager
     * was created and added, which also starts the server on the first add.
     */
    public boolean addCameraManagerIfNeed(CameraAddressInfo cameraAddressInfo, Network network, String wifiIpAddress) {
        boolean isAdd = false;
        CameraManager cameraManager = this.findWithCameraAddressInfo(cameraAddressInfo);
        if ( cameraManager == null ) {
            cameraManager = new CameraManager(this.mContext, cameraAddressInfo, network, wifiIpAddress);

            this.addCameraManager(cameraManager);
            isAdd = true;
        }
        return isAdd;
    }

    /**
     * Matches by camera name and returns the removed camera's address info, or null with a warning
     * when no name matches; removing the last camera also stops the server.
     */
    public CameraAddressInfo removeCameraManagerIfNeed(String cameraName) {
        CameraAddressInfo infoAddress = null;
        CameraManager cameraManager = this.findWithCameraName(cameraName);
        if ( cameraManager != null ) {
            infoAddress = cameraManager.getCameraAddressInfo();
            this.removeCameraManager(cameraManager);
        } else {
            Log.w(TAG, "Not foind in list: " + cameraName);
        }
        return infoAddress;
    }

    /**
     * Null input gives null and an empty list gives an empty list; addresses with no managed
     * camera are skipped silently, so the result can be shorter than the input.
     */
    public List<CameraManager> cameraManagerListFromCameraAddressList(List<CameraAddressInfo> cameraAddressList) {
        List<CameraManager> cameraManagerList = null;

        if ( cameraAddressList != null ) {
            cameraManagerList = new ArrayList<CameraManager>();
            CameraManager theCameraManager;
            for ( CameraAddressInfo theCameraAddressInfo : cameraAddressList ) {
                theCameraManager = this.findWithCameraAddressInfo(theCameraAddressInfo);
                if ( theCameraManager != null ) {
                    cameraManagerList.add(theCameraManager);
                }
            }
        }

        return cameraManagerList;
    }

    public void clear() {
        Log.i(TAG, "Clear CameraManager list.");
        // The lock covers only the mutation; the server is stopped outside it.
        synchronized ( this.mCameraManagerList ) {
            this.mCameraManagerList.clear();
        }
        this.stopHttpServer();
    }

    /**
     * Returns the first match in list order, or null.
     */
    public CameraManager findWithCameraName(String inCameraName) {
        for ( CameraManager theCameraManager : this.mCameraManagerList ) {
            if ( theCameraManager.getCameraAddressInfo().isEqualWithCameraName(inCameraName) ) {
                return theCameraManager;
            }
        }
        return null;
    }

    public CameraManager findWithCameraAddressInfo(CameraAddressInfo inCameraAddressInfo) {
        for ( CameraManager theCameraManager : this.mCameraManagerList ) {
            if ( theCameraManager.getCameraAddressInfo().isEqualAddressInfo(inCameraAddressInfo) ) {
                return theCameraManager;
            }
        }
        return null;
    }

    public boolean existsConnectedCamera() {
        for ( CameraManager theCameraManager : this.mCameraManagerList ) {
            if ( theCameraManager.isConnected() ) return true;
        }
        return false;
    }

    /**
     * Cancels every manager, whether or not it is connected.
     */
    public void cancelCameraConnectionSequence() {
        for ( CameraManager theCameraManager : this.mCameraManagerList ) {
            theCameraManager.cancelConnect();
        }
    }

    public void startHttpServer() {
        if ( this.mIsHttpServerStarted == false ) {
            Log.v(TAG, "httpd will start.");
            this.mHttpServer.start();
            this.mIsHttpServerStarted = true;
        } else {
            Log.d(TAG, "httpd already started.");
        }
    }

    public void stopHttpServer() {
        if ( this.mIsHttpServerStarted == true ) {
            Log.v(TAG, "httpd will stop.");
            this.mHttpServer.stop();
            this.mIsHttpServerStarted = false;
        } else {
            Log.d(TAG, "httpd already stopped.");
        }
    }

    // ---------------------
    // Add/remove CameraManager.
    // ---------------------
    private void addCameraManager(CameraManager inCameraManager) {
        // After an add the list holds at least one entry, so the first add starts the server and
        // later adds only log that it is already running.
        this.add(inCameraManager);
        if ( this.isEmpty() == false ) {
            this.startHttpServer();
        }
    }

    /**
     * Removing a manager that is not in the list leaves the list unchanged, but the server is
     * still stopped if the list is empty.
     */
    public void removeCameraManager(CameraManager inCameraManager) {
        this.remove(inCameraManager);
        if ( this.isEmpty() == true ) {
            this.stopHttpServer();
        }
    }

    private void add(CameraManager inCameraManager) {
        Log.d(TAG, "add(" + inCameraManager + ")");
        synchronized ( this.mCameraManagerList ) {
            this.mCameraManagerList.add(inCameraManager);
        }
    }

    private void remove(CameraManager inCameraManager) {
        Log.d(TAG, "remove(" + inCameraManager + ")");
        synchronized ( this.mCameraManagerList ) {
            this.mCameraManagerList.remove(inCameraManager);
        }
    }

    // ---------------------
    // Private functions for HttpServer.
    // ---------------------
    private HttpServer.RequestHandler getRequestHandler() {
        HttpServer.RequestHandler requestHandler = new HttpServer.RequestHandler() {
            @Override
            public HttpServer.ResponseInfo onResponse(
                    InetAddress inAddress, HttpRequest inHttpRequest, String inTargetURL, JSONObject inRequestBody) {
                JSONObject theObject = new JSONObject();
                // Stays 500 with an empty JSON body when the camera returns no response or throws;
                // becomes 404 when no manager owns the sender's address.
                int theStatusCode = 500;

                CameraManager theCameraManager = findWithHostAddress(inAddress.getHostAddress());
                if ( theCameraManager != null ) {
                    try {
                        CameraManager.ResponseForCamera responseForCamera =
                                theCameraManager.onResponseFromCamera(inTargetURL, inRequestBody);
                        if ( responseForCamera != null ) {
                            theObject.put("resp", responseForCamera.getResp());
                            theStatusCode = responseForCamera.getStatusCode();
                        }
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                } else {
                    theStatusCode = 404;
                }

                return new HttpServer.ResponseInfo(theObject, theStatusCode);
            }
        };
        return requestHandler;
    }

    private CameraManager findWithHostAddress(String inHostAddress) {
        for ( CameraManager theCameraManager : this.mCameraManagerList ) {
            if ( theCameraManager.getCameraAddressInfo().isEqualWithHostAddress(inHostAddress) ) {
                return theCameraManager;
            }
        }
        return null;
    }
}
