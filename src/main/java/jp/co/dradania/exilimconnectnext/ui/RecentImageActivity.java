/*
 * Shows the most recent captured file. For a path ending in .mov or .mp4, it shows a full-screen
 * video thumbnail and a play button that opens RecentImagePlayVideoActivity. For any other path,
 * it decodes the image downsampled to the screen height, reads its Exif orientation, and shows it
 * rotated inside nested scroll views. Each press of the expansion button re-anchors the button and
 * makes updateImageView flip isVertical and recompute the base size mInitImageX/mInitImageY.
 * Pinches scale that base between mMinScale and mMaxScale, and other drags scroll. While resumed,
 * the screen stays on and a camera-lost broadcast returns to MainActivity.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/** This is recent image activity. */
public class RecentImageActivity extends Activity implements android.view.View.OnClickListener
{
    /** Tag for log. */
    private static final String TAG = RecentImageActivity.class.getSimpleName();

    /** Recent image file path. */
    public static final String   EXTRA_PREVIEW_FILE_PATH = "PREVIEW_FILE_PATH";

    /** App object. */
    private App                  mApp;

    /** Preview linearLayout. */
    private LinearLayout         mPreviewLinearLayout;

    /** Vertical scroll view. */
    private ScrollView           mVScrollView;

    /** Horizontal scroll view. */
    private HorizontalScrollView mHScrollView;

    /** Preview image view. */
    private ImageView            mImageView;
    /**
     * Downsampled decode of the file; it is never rotated itself, so every rotation starts from
     * this unrotated source.
     */
    private Bitmap mBitmapImage;
    /**
     * Rotated copy currently shown in mImageView, replaced on every orientation toggle.
     */
    private Bitmap mRotateBitmapImage;
    /**
     * Exif orientation read in onCreate; it stays 0 if the tag is missing or unparsable, which
     * selects the default branch in updateImageView.
     */
    private int mOrientation;
    /**
     * True for .mov and .mp4 paths; onTouchEvent then consumes every touch without scrolling or
     * zooming.
     */
    private boolean              isVideoFile;
    private String               mFilePath;

    /** Display state of image. */
    private boolean              isVertical;

    /** Image view expansion button. */
    private ImageButton          mExpansionButton;

    /** Maximum scale. */
    private float                mMaxScale            = 2.0f;

    /** Minimum scale. */
    private float                mMinScale            = 1.0f;
    /**
     * Pinch multiplier applied to mInitImageX/mInitImageY, kept between mMinScale and mMaxScale
     * and reset to 1 on every toggle.
     */
    private float                mScale;
    /**
     * Last pointer position, used to turn each move into an incremental scroll delta.
     */
    private float                mX;
    private float                mY;
    /**
     * Size in pixels of the image view at scale 1, computed by updateImageViewLandscape or
     * updateImageViewPortrait.
     */
    private int                  mInitImageX;
    private int                  mInitImageY;
    /**
     * Cleared at the start of each onTouchEvent and set by onScale during the detector call, so a
     * pinch event does not also scroll.
     */
    private boolean isScaleGesture;

    /** Camera lost event receiver */
    private BroadcastReceiverWithFilter mCameraLostReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mApp = App.getApp(this);

        // create Broadcast Receiver.
        mCameraLostReceiver = new MyCameraLostReceiver(this);

        setContentView(R.layout.activity_recent_image);

        Intent intent = getIntent();
        if (intent != null)
        {
            // The first updateImageView call flips this to false, so the image first appears
            // through the branches that run while isVertical is true.
            this.isVertical = true;
            this.mFilePath = intent.getStringExtra(EXTRA_PREVIEW_FILE_PATH);

            // endsWith is case-sensitive, so only lowercase suffixes take the video path.
            if ( this.mFilePath.endsWith(".mov") ||
                 this.mFilePath.endsWith(".mp4") )
            {
                ImageButton playButton = (ImageButton) findViewById(R.id.playButton);
                ImageButton expansionButton = (ImageButton) findViewById(R.id.expansionButton);

                Bitmap thumb;
                ThumbnailUtils thn = new ThumbnailUtils();
                thumb = ThumbnailUtils.createVideoThumbnail(
                    this.mFilePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

                ImageView thumbImage = (ImageView) findViewById(R.id.thumbnail);
                thumbImage.setImageBitmap(thumb);
                thumbImage.setVisibility(View.VISIBLE);

                playButton.setVisibility(View.VISIBLE);
                // Videos get no rotation or zoom, so the expansion button is hidden.
                expansionButton.setVisibility(View.GONE);

                this.isVideoFile = true;
                // The player screen receives the same path through its VIDEO_FILE_PATH extra.
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View arg0) {
                        Intent intent = new Intent(RecentImageActivity.this,
                            RecentImagePlayVideoActivity.class);
                        intent.putExtra(RecentImagePlayVideoActivity.VIDEO_FILE_PATH,
                            RecentImageActivity.this.mFilePath);

                        startActivity(intent);
                    }
                });
            }
            else
            {
                this.mScale = 1.0f;
                this.isScaleGesture = false;

                // Read the orientation from Exif
                ExifInterface exifInterface;
                // If the tag is absent, getAttribute returns null and parseInt throws; the catch
                // only logs, leaving mOrientation at 0.
                try
                {
                   exifInterface = new ExifInterface(this.mFilePath);
                   String orientationString = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
                   this.mOrientation = Integer.parseInt(orientationString);
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                }

                mPreviewLinearLayout = (LinearLayout) findViewById(R.id.previewLinearLayout);
                // The layout must declare these views as VScrollView and HScrollView, or the casts
                // throw.
                mVScrollView = (VScrollView) findViewById(R.id.vScrollView);
                mHScrollView = (HScrollView) findViewById(R.id.hScrollView);
                mImageView = (ImageView) findViewById(R.id.previewImageView);
                mExpansionButton = (ImageButton) findViewById(R.id.expansionButton);
                findViewById(R.id.expansionButton).setOnClickListener(this);
                // The detector exists only on the image path; onTouchEvent returns before using it
                // for videos.
                mScaleDetector = new ScaleGestureDetector(this,
                    new OnScaleGestureListener());

                this.mBitmapImage = BitmapFactory.decodeFile(this.mFilePath);
                Point point = new Point();
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getSize(point);
                // The screen height bounds both dimensions; resizeBitmap decodes the file again,
                // and its result replaces the full decode above.
                this.mBitmapImage = resizeBitmap(point.y);

                // The button is placed first, using isVertical before updateImageView flips it.
                updateExpansionButton();
                updateImageView();
            }
        }
    }

    /**
     * Registration and the keep-screen-on flag here are undone in onPause, so they hold only while
     * the screen is in the foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Log.i(TAG, "onResume");

        // register receiver
        mCameraLostReceiver.register(this);

        // Screen lock OFF
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.i(TAG, "onPause");

        mCameraLostReceiver.unregister(this);

        // Screen lock ON
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The expansion button is the only view that uses this listener; each press toggles the
     * layout.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {

        case R.id.expansionButton:

            // Change the expansion button and image view orientation.
            updateExpansionButton();
            updateImageView();

            break;
        }
    }

    /** Gets a notification that the option menu is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up/home item closes this screen and reports the item as handled; other items go to
        // the framework.
        boolean returnValue = true;

        switch (item.getItemId())
        {
        case android.R.id.home:
        {
            finish();
            break;
        }
        default:
        {
            returnValue = super.onOptionsItemSelected(item);
        }
        }
        return returnValue;
    }

    /**
     * Invokes when the screen is touched and an action occurs on the image
     * view.
     * 
     * @param event
     *            - Motion event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // For video, touches are consumed so nothing scrolls or scales.
        if (isVideoFile)
        {
            return true;
        }

        // Gets a notification of pinch operation.
        this.isScaleGesture = false;
        // The detector runs before the switch so onScale can set isScaleGesture for this same
        // event.
        this.mScaleDetector.onTouchEvent(event);

        // Preview image scroll correspondence.
        // The image is scrolled only when the motion is not a pinch operation.
        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        switch (action)
        {

        case MotionEvent.ACTION_DOWN:

            this.mX = event.getX();
            this.mY = event.getY();
            break;

        case MotionEvent.ACTION_MOVE:

            float x = event.getX();
            float y = event.getY();

            if (!this.isScaleGesture)
            {
                // Transition of image by scroll
                this.mVScrollView.scrollBy((int) (this.mX - x), (int) (this.mY - y));
                this.mHScrollView.scrollBy((int) (this.mX - x), (int) (this.mY - y));
            }

            // Storing the new position after each move keeps the next delta incremental rather
            // than cumulative.
            this.mX = x;
            this.mY = y;
            break;

        case MotionEvent.ACTION_OUTSIDE:

            break;

        case MotionEvent.ACTION_UP:

            // The final delta since the last move is applied on lift; mX/mY are reset by the next
            // ACTION_DOWN.
            x = event.getX();
            y = event.getY();

            if (!this.isScaleGesture)
            {
                // Transition of image by scroll
                this.mVScrollView.scrollBy((int) (this.mX - x), (int) (this.mY - y));
                this.mHScrollView.scrollBy((int) (this.mX - x), (int) (this.mY - y));
            }

            break;

        case MotionEvent.ACTION_CANCEL:

            break;

        case MotionEvent.ACTION_POINTER_DOWN:

            break;

        case MotionEvent.ACTION_POINTER_UP:

            break;
        }

        return true;
    }

    /**
     * On a camera-lost event, opens MainActivity and then runs the base finish, unless the event
     * conflicts with an operation, in which case nothing happens.
     */
    private class MyCameraLostReceiver extends CameraLostReceiver
    {
        public MyCameraLostReceiver(Activity activity)
        {
            super(activity);
        }

        @Override
        protected void finishActivity(boolean conflictsOperation)
        {
            // Casts the base class's mActivity back so the private startMainActivity can be
            // called.
            RecentImageActivity activity = (RecentImageActivity) mActivity;

            // back to MainActivity
            if (!conflictsOperation)
            {
                activity.startMainActivity();
                super.finishActivity(conflictsOperation);
            }
        }
    }

    private void startMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Decodes mFilePath with a sample size that brings its larger side near max. Example: a
     * 4000x3000 file with max 1920 gives ratios 2 and 1; the larger, 2, yields about 2000x1500.
     */
    private Bitmap resizeBitmap(int max)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth/outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.mFilePath, options);

        /* Size of the displayed image */
        final int width = max;
        final int height = max;

        int scaleW = options.outWidth / width;
        int scaleH = options.outHeight / height;
        // Uses the larger ratio so neither side stays far above max; ratios below 1 mean the image
        // is already smaller, so 1 keeps full size.
        int scale = scaleW < scaleH ? scaleH : scaleW;
        if (scale < 1) {
            scale = 1;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(this.mFilePath, options);
    }

    /** Update the expand button. */
    private void updateExpansionButton()
    {

        // Update orientation
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

        int type = this.mOrientation;

        // Exif values 6 and 8 mark images stored rotated by a quarter turn.
        if ( type == 6 || type == 8 )
        {
            // image rotated by 90 degrees
            if ( this.isVertical )
            {
                rp.addRule(RelativeLayout.BELOW, R.id.vScrollView);
                rp.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            else
            {
                rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rp.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
        }
        else
        {
            // image not rotated by 90 degrees
            if ( this.isVertical )
            {
                rp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.vScrollView);
                rp.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            else
            {
                rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rp.addRule(RelativeLayout.ALIGN_PARENT_START);
            }
        }

        // setMargins takes pixels, so the gap is 8 pixels whatever the density.
        rp.setMargins(8, 8, 8, 8);

        // update view
        this.mExpansionButton.setLayoutParams(rp);
        // Relayout of the parent applies the new rules to the button.
        findViewById(R.id.previewLayout).invalidate();
        findViewById(R.id.previewLayout).requestLayout();
    }

    /** Update the image view. */
    private void updateImageView()
    {
        // If the bitmap is null, getWidth throws; the catch logs it and the views keep their
        // previous sizes.
        try
        {
            int imageWidth = mBitmapImage.getWidth();
            int imageHeight = mBitmapImage.getHeight();
            int angle = 0;

            /* Display size */
            Point size = new Point();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getSize(size);

            /* Exif orientation of the image */
            int type = this.mOrientation;

            /* Synchronize the orientation and the orientation of the screen */
            switch (type)
            {
            // Orientations 6 and 8 always rotate by +90 or -90; only the size calculation depends
            // on isVertical.
            case 6:
                updateImageViewPortrait(90, size, imageWidth, imageHeight);
                break;
            case 8:
                updateImageViewPortrait(-90, size, imageWidth, imageHeight);
                break;
            case 3:
                // Orientation 3 uses 180 while isVertical is true and 270 otherwise, and the
                // called method then flips isVertical.
                if (this.isVertical)
                {
                    updateImageViewLandscape(180, size, imageWidth, imageHeight);
                }
                else
                {
                    updateImageViewLandscape(270, size, imageWidth, imageHeight);
                }
                break;
            // Other orientations, including 0 after a failed Exif read, show unrotated while
            // isVertical is true and turned 90 otherwise.
            default:
                if (this.isVertical)
                {
                    updateImageViewLandscape(angle, size, imageWidth, imageHeight);
                }
                else
                {
                    updateImageViewLandscape(90, size, imageWidth, imageHeight);
                }
                break;
            }

            /*
             * Update the ImageView (image) since there is change
             * to the size, after the story is completed, the
             * calculation of the scroll the LinearLayout (the outside of
             * the ScrollView is filled section) is called automatically when a wait
             */
            this.mImageView.getLayoutParams().width = this.mInitImageX;
            this.mImageView.getLayoutParams().height = this.mInitImageY;
            this.mImageView.invalidate();
            this.mImageView.requestLayout();

            /*
             * Update the LinearLayout (is filled section outside of
             * the ScrollView) since there is change to the size, after
             * the story is completed, the calculation of the scroll the ScrollView
             * is called automatically until waiting
             */
            this.mPreviewLinearLayout.getLayoutParams().width = this.mInitImageX;
            this.mPreviewLinearLayout.getLayoutParams().height = this.mInitImageY;
            this.mPreviewLinearLayout.invalidate();
            this.mPreviewLinearLayout.requestLayout();

            /* Update the ScrollView (vertical) */
            this.mVScrollView.getLayoutParams().width = this.mInitImageX;
            this.mVScrollView.getLayoutParams().height = this.mInitImageY;
            this.mVScrollView.invalidate();
            this.mVScrollView.requestLayout();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }

    /** Update the image view for landscape. */
    private void updateImageViewLandscape(int angle, Point size, int imageWidth, int imageHeight)
    {
        // Example with a 1080-pixel-wide screen and a 2000x1500 bitmap: this branch gives
        // 1080x810, and the else branch gives 1080x1440, which swaps the image's sides.
        if (this.isVertical)
        {
            // Horizontal
            this.isVertical = false;
            this.mScale = 1.0f;

            /* Fit the image width to the screen width. */
            this.mInitImageX = size.x;
            // Multiplying before dividing keeps integer precision; dividing first would truncate
            // the ratio to 0 or 1.
            this.mInitImageY = size.x * imageHeight / imageWidth;
        }
        else
        {
            // Vertical
            this.isVertical = true;
            this.mScale = 1.0f;

            /* Fit the rotated image width to the screen width. */
            this.mInitImageX = size.x;
            this.mInitImageY = size.x * imageWidth / imageHeight;
        }

        // Change the orientation of the image Bitmap Name
        Matrix matrix = new Matrix();
        // Rotating about the center with a matrix makes createBitmap return the rotated bounding
        // box, so 90 or 270 swaps width and height.
        matrix.setRotate(angle, (imageWidth / 2), (imageHeight / 2));
        this.mRotateBitmapImage = Bitmap.createBitmap(mBitmapImage, 0, 0,
            imageWidth, imageHeight, matrix, true);

        // Changing the orientation of the image view
        this.mImageView.setImageBitmap(this.mRotateBitmapImage);
    }

    /** Update the image view for portrait. */
    private void updateImageViewPortrait(int angle, Point size, int imageWidth, int imageHeight)
    {
        // Example with a 1080-pixel-wide screen and a 2000x1500 bitmap: 1080*2000/1500 is 1440 in
        // integers. This branch takes 70 percent of both, 756x1008, and the else branch gives
        // 1080x1440.
        if (this.isVertical)
        {
            // Horizontal
            this.isVertical = false;
            this.mScale = 1.0f;
            this.mInitImageX = (int) (size.x * 0.7f);
            this.mInitImageY = (int) (size.x * imageWidth / imageHeight * 0.7f);
        }
        else
        {
            // Vertical
            this.isVertical = true;
            this.mScale = 1.0f;
            this.mInitImageX = size.x;
            this.mInitImageY = size.x * imageWidth / imageHeight;
        }

        // Change the orientation of the image Bitmap Name
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, (imageWidth / 2), (imageHeight / 2));
        this.mRotateBitmapImage = Bitmap.createBitmap(this.mBitmapImage, 0, 0,
            imageWidth, imageHeight, matrix, true);

        // Changing the orientation of the image view
        this.mImageView.setImageBitmap(this.mRotateBitmapImage);
    }

    /** Detector of the pinch gesture. */
    private ScaleGestureDetector mScaleDetector;

    /**
     * Sets isScaleGesture and rescales the image view and its enclosing layout from the base size.
     * The scroll views keep their size, so a larger layout becomes scrollable.
     */
    public class OnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /** Pinch start. */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Returning true lets the detector go on to deliver onScale events.
            return true;
        }

        /** Pinch end. */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
        }

        /** Running a pinch. */
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            RecentImageActivity.this.isScaleGesture = true;
            // Example: with mScale at 1.8 and a factor of 1.2, the product 2.16 is clamped to 2.0,
            // so a base width of 1080 becomes 2160.
            RecentImageActivity.this.mScale *= detector.getScaleFactor();

            // set scale
            if (RecentImageActivity.this.mScale > RecentImageActivity.this.mMaxScale)
            {
                // maximum
                RecentImageActivity.this.mScale = RecentImageActivity.this.mMaxScale;
            }
            else if (RecentImageActivity.this.mScale < RecentImageActivity.this.mMinScale)
            {
                // minimum
                RecentImageActivity.this.mScale = RecentImageActivity.this.mMinScale;
            }

            RecentImageActivity.this.mPreviewLinearLayout.getLayoutParams().width =
                (int) (RecentImageActivity.this.mInitImageX * RecentImageActivity.this.mScale);
            RecentImageActivity.this.mPreviewLinearLayout.getLayoutParams().height =
                (int) (RecentImageActivity.this.mInitImageY * RecentImageActivity.this.mScale);

            RecentImageActivity.this.mImageView.getLayoutParams().width =
                (int) (RecentImageActivity.this.mInitImageX * RecentImageActivity.this.mScale);
            RecentImageActivity.this.mImageView.getLayoutParams().height =
                (int) (RecentImageActivity.this.mInitImageY * RecentImageActivity.this.mScale);

            RecentImageActivity.this.mImageView.invalidate();
            RecentImageActivity.this.mImageView.requestLayout();
            RecentImageActivity.this.mPreviewLinearLayout.invalidate();
            RecentImageActivity.this.mPreviewLinearLayout.requestLayout();

            // Returning true marks the event handled, so the next scale factor is measured from
            // this point.
            return true;
        }
    }
}
