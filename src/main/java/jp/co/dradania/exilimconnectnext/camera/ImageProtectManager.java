/*
 * Toggles read-only protection on a list of camera files one at a time. Each request asks for the
 * opposite of the file's current isReadOnly flag. On an HTTP OK, the local ImageFileInfo is
 * flipped to match and passed to the LookInManager. After each response, success or not,
 * protectImage moves to the next index, and didComplete runs once the index passes the end.
 * Cancelling stops the chain, and cancelSelf posts didComplete to the main looper.
 */
package jp.co.dradania.exilimconnectnext.camera;

import java.util.List;

import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

import org.json.JSONObject;

public class ImageProtectManager extends ImagePushManager {
    private static final String TAG = "ImageProtectManager";

    public ImageProtectManager(CameraManager inCameraManager) {
        super(inCameraManager);
    }

    // ---------------------
    // Override ImagePushManager api.
    // ---------------------
    @Override
    public void start(Client inClient, List<ImageFileInfo> inImageFileInfoList) {
        this.removeAll();
        this.insertPhase(Phase.PREPARE_START, ImagePushTransferType.PROTECT);

        int theIndex = 0;
        for ( ImageFileInfo theFileInfo : inImageFileInfoList ) {
            this.insert(theIndex++, Phase.START, theFileInfo.getName());
        }

        // Returns false only for an empty list, so completion is reported at once.
        if ( this.protectImage(inImageFileInfoList, 0) == false ) {
            this.didComplete();
        }
    }

    @Override
    protected void cancelSelf() {
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                didComplete();
            }
        });
    }

    // ---------------------
    // Private functions.
    // ---------------------
    private boolean protectImage(final List<ImageFileInfo> inFileInfos, final int inIndex) {
        // False means the end of the list was reached and the caller must call didComplete. True
        // means a request was sent or the run was cancelled.
        if ( inFileInfos == null || inIndex >= inFileInfos.size() ) {
            return false;
        }

        final ImageFileInfo theFileInfo = inFileInfos.get(inIndex);
        if ( this.isCancelled() == false ) {
            // Progress is 1-based: the first of 4 files reports 1 of 4.
            this.updatePhaseWithNumOfImages(Phase.IMAGE_OPEN, inIndex + 1, inFileInfos.size(), Cause.NORMAL, Error.SUCCEEDED);
        } else {
            // Returning true when cancelled keeps the caller from calling didComplete; cancelSelf
            // reports completion instead.
            return true;
        }

        this.update(inIndex, Phase.IMAGE_OPEN, 0, 0);

        String theName = theFileInfo.getName();
        // Captured before the request so the callback flips from the value sent: a read-only file
        // sends false, then is set to false locally.
        final boolean isReadOnly = theFileInfo.isReadOnly();

        CameraServiceApi theReceiver = this.mCameraManager.getApi();
        theReceiver.protectImage(theName, !isReadOnly, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inResponseData, Exception inException) {
                // Only the HTTP status is checked; the JSON resp body is not inspected.
                if ( HttpURLConnectionResponse.isOK(inResponse) ) {
                    ++ImageProtectManager.this.mNumOfImagesInReceived;

                    ImageProtectManager.this.update(inIndex, Phase.IMAGE_CLOSE, 0, 0);

                    theFileInfo.setIsReadOnly(!isReadOnly);
                    ImageProtectManager.this.mCameraManager.getLookInManager().updateWithFileInfo(theFileInfo);
                }

                // Runs on failure too, so one failed file does not stall the rest; the next
                // request is sent from inside this callback.
                if ( ImageProtectManager.this.protectImage(inFileInfos, inIndex + 1) == false ) {
                    ImageProtectManager.this.didComplete();
                }
            }
        });

        return true;
    }
}
