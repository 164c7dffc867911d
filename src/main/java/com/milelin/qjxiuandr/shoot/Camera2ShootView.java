/*
 * Shows a live preview from the first back-facing camera in a TextureView and takes JPEG stills
 * through the camera2 API. Once the texture becomes available, the camera is opened: the back
 * camera is picked, its field of view and the capture and preview sizes are computed, and an
 * ImageReader is created. The device callback then builds a session with the preview surface and
 * the reader surface, and the session callback starts the repeating preview. startShooting drives
 * a small AF/AE state machine in mCaptureCallback that ends in a still capture into the reader,
 * and ImageSaver then hands the image to the listener and may restart the preview. mPreviewBuilder
 * is shared by the preview, tap-to-focus and trigger requests, so any one-shot trigger set on it
 * must be reset before the builder is reused.
 */
package com.milelin.qjxiuandr.shoot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import androidx.core.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;

import com.milelin.comm.Safes;
import com.milelin.comm.utils.DisplayUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.CameraIdInfo;
import com.milelin.qjxiuandr.beans.ShootCameraInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Camera callbacks, capture results and image handling all run on the single background
 * HandlerThread created in init, while the public methods are called from the caller's thread.
 */
public class Camera2ShootView extends TextureView {
    private final static String LOG_TAG = "Camera2ShootView";

    /**
     * Becomes true as soon as the open is requested, not when the device has opened. _closeCamera
     * clears it, which also happens on disconnect or error.
     */
    private boolean cameraOpened = false;

    //照相默认配置
    private CameraCaptureSession mCameraSession;
    private CameraDevice mCameraDevice;
    /**
     * Horizontal and vertical field of view in degrees of the back camera, set by getBackCameraId.
     * Capture size selection and getCameraCaptureImageHfov read it.
     */
    private SizeF mCameraFov;
    private ShootCameraInfo mShootCameraInfo;

    private List<CameraIdInfo> mCameraIdInfoList;
    /**
     * Sensor orientation in degrees, read when the camera opens and used by getOrientation.
     */
    private int mSensorOrientation;

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public ShootCameraInfo getmShootCameraInfo() {
        return mShootCameraInfo;
    }

    public List<CameraIdInfo> getmCameraIdInfoList() {
        return mCameraIdInfoList;
    }

    /**
     * Turns the size into a {width, height} array, and a null size into null.
     */
    private float[] fromSizeF(SizeF size) {
        if (size == null) return null;
        return new float[]{size.getWidth(), size.getHeight()};
    }

    private int[] fromSize(Size size) {
        if (size == null) return null;
        return new int[]{size.getWidth(), size.getHeight()};
    }

    /**
     * Fills the description of the opened camera, reusing the existing object. It copies
     * mCaptureSize, mPreviewSize and mCameraFov, so it must run after _openCamera has set them,
     * which is the order used there.
     */
    private void setmShootCameraInfo(String backCameraId, CameraCharacteristics characteristics) {

        if (mShootCameraInfo == null) {
            mShootCameraInfo = new ShootCameraInfo();
        }

        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] maxFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        Integer maxRegionsAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);

        mShootCameraInfo.setCameraId(backCameraId);
        mShootCameraInfo.setHardwareSupportLevel(characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
        mShootCameraInfo.setFocalLengths(maxFocalLengths);
        mShootCameraInfo.setSensorSize(fromSizeF(physicalSize));
        mShootCameraInfo.setCameraCaptureSize(fromSize(mCaptureSize));
        mShootCameraInfo.setCameraPreviewSize(fromSize(mPreviewSize));
        mShootCameraInfo.setCameraFov(fromSizeF(mCameraFov));
        mShootCameraInfo.setFacing(characteristics.get(CameraCharacteristics.LENS_FACING));
        mShootCameraInfo.setAreaAF(maxRegionsAf);

    }

    /**
     * Describes any camera id for the camera list. Unlike setmShootCameraInfo, it records no
     * capture or preview size and no AF region count, and it computes the field of view from the
     * first listed focal length.
     */
    private CameraIdInfo fromCameraCharacteristics(String cameraId, CameraCharacteristics characteristics) {
        CameraIdInfo info = new CameraIdInfo();
        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] maxFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF cameraFov = getCameraFov(characteristics);

        info.setCameraId(cameraId);
        info.setHardwareSupportLevel(characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
        info.setFocalLengths(maxFocalLengths);
        info.setSensorSize(fromSizeF(physicalSize));
        info.setCameraFov(fromSizeF(cameraFov));
        info.setFacing(characteristics.get(CameraCharacteristics.LENS_FACING));

        return info;
    }

    /**
     * Rebuilds the list on each open. clear() keeps a reopen from adding duplicates. A logical
     * camera that has physical sub-cameras is still added itself, with a nested list holding one
     * entry per physical id.
     */
    private void setmCameraIdInfoList(CameraManager manager) throws CameraAccessException {
        String[] cameraIdList = manager.getCameraIdList();
        if (cameraIdList == null) return;

        if (mCameraIdInfoList == null) {
            mCameraIdInfoList = new ArrayList<>(cameraIdList.length);
        }
        mCameraIdInfoList.clear();
        for (String cameraId : cameraIdList) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

            CameraIdInfo item = fromCameraCharacteristics(cameraId, characteristics);

            Set<String> physicalCameraIds = characteristics.getPhysicalCameraIds();
            if (Safes.of(physicalCameraIds).isEmpty()) {
                mCameraIdInfoList.add(item);
            } else {
                List<CameraIdInfo> perCamList = new ArrayList<>(physicalCameraIds.size());

                for (String camId : physicalCameraIds) {
                    CameraCharacteristics perCharacter = manager.getCameraCharacteristics(camId);
                    perCamList.add(fromCameraCharacteristics(camId, perCharacter));
                }
                item.setPhysicalCameraIdInfoList(perCamList);
                mCameraIdInfoList.add(item);
            }
        }

    }

    /**
     * JPEG output size chosen by getSuitableCaptureSize. It is also the size of the ImageReader
     * buffers.
     */
    private Size mCaptureSize;

    //照相信息回调接口
    private ImageCaptureListener mImageCaptureListener;
    /**
     * Receives the still images; its surface is one of the two session outputs. It is null after
     * _closeCamera, and onOpened checks for that.
     */
    private ImageReader mImageReader;
    /**
     * Handler on the thread started in init. The device, session, capture callbacks and ImageSaver
     * are all posted here.
     */
    private Handler mCameraHandler;
    /**
     * Created in createCameraPreviewSession. Every preview restart rebuilds from it, so it must
     * hold no START trigger when setRepeatingRequest is called.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private Size mPreviewSize;

    //表示预览可用
    private boolean surfaceAvailable = false;
    /**
     * Step of the capture state machine. lockFocusAndShoot, runPrecaptureSequence and unlockFocus
     * write it, and process reads and advances it on the camera thread.
     */
    private CaptureState mState;
    /**
     * Lets only one shot run at a time. startShooting sets it, and ImageSaver or any failure path
     * clears it.
     */
    private boolean shooting;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Reads the fov and both sizes, so call it only after _openCamera has set them.
     */
    public String getDebugInfo() {

        return String.join("\n", "CameraFov(" + mCameraFov.getWidth() + "," + mCameraFov.getHeight() + ")",
                "captureSize(" + mCaptureSize.getWidth() + "," + mCaptureSize.getHeight() + ")",
                "previewSize(" + mPreviewSize.getWidth() + "," + mPreviewSize.getHeight() + ")",
                "SensorOri:" + mSensorOrientation,
                "mState:" + mState + ",shooting:" + shooting + ",surface:" + surfaceAvailable + ",cameraOpen:" + cameraOpened);
    }

    //相机短边
    public float getCameraCaptureImageHfov() {

        // Returns 0 until a back camera has been found.
        if (mCameraFov == null) return 0.0f;

        // Returns the smaller of the two angles; for example, a fov of (68.5, 54.1) gives 54.1.
        return Math.min(mCameraFov.getWidth(), mCameraFov.getHeight());
    }

    public boolean isShooting() {
        return shooting;
    }

    public void setShooting(boolean shooting) {
        this.shooting = shooting;
    }

    public void setImageCaptureListener(ImageCaptureListener listener) {
        this.mImageCaptureListener = listener;
    }

    public Camera2ShootView(Context context) {
        this(context, null);
    }

    public Camera2ShootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * One thread per view, started at construction, so camera work never runs on the UI thread.
     */
    private void init() {
        HandlerThread cameraHandlerThread = new HandlerThread("camera2ShootHandler");
        cameraHandlerThread.start();
        mCameraHandler = new Handler(cameraHandlerThread.getLooper());
    }

    /**
     * Only registers the listener. The camera itself opens in onSurfaceTextureAvailable.
     */
    public void open() {
        setSurfaceTextureListener(mSurfacetextlistener);
    }

    /**
     * True while a tap-to-focus request is in flight, which blocks further taps. Either callback
     * of that request clears it.
     */
    private boolean mManualFocusEngaged;

    private final CameraCaptureSession.CaptureCallback mCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {

        // Repeating preview requests are sent with a null callback, so the results here come from
        // the one-shot requests sent with mCaptureCallback (the AF trigger and the AE precapture).
        // PREVIEW and PICTURE_TAKEN do nothing, so a result that arrives after the still capture
        // starts cannot start a second one.
        private void process(CaptureResult result) {

            Log.i(LOG_TAG, "mCaptureCallback callback,cur state is " + mState);
            switch (mState) {
                case STATE_PREVIEW: {
                    break;
                }
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

                    // The device reports no AF state, for example when it has no autofocus, so the
                    // picture is taken at once.
                    if (afState == null) {
                        mState = CaptureState.STATE_PICTURE_TAKEN;
                        captureStillPicture();

                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        // AF has finished, either sharp or failed to focus. Both cases go on, with
                        // the exposure checked first.
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState == null || aeState ==
                                CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            mState = CaptureState.STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        } else {
                            runPrecaptureSequence();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {

                    // The precapture has started, asks for flash, or reports no AE state; from
                    // here the code waits for it to end.
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        mState = CaptureState.STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    // AE has left PRECAPTURE, so the exposure is settled and the still can be
                    // taken.
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = CaptureState.STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            // Partial results go through the same steps, so a transition can fire before the full
            // result arrives.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            process(result);
        }

    };


    /**
     * Sends one request that starts the AE precapture metering.
     */
    private void runPrecaptureSequence() {
        try {
            Log.i(LOG_TAG, "runPrecaptureSequence called ");
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // The state is set before the request is submitted, so its results are handled by the
            // WAITING_PRECAPTURE branch.
            mState = CaptureState.STATE_WAITING_PRECAPTURE;
            mCameraSession.capture(mPreviewBuilder.build(), mCaptureCallback, mCameraHandler);
            // The trigger belongs to this one request, so the preview rebuilt from the builder
            // does not start a precapture on every frame.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // Clearing the flag lets startShooting accept a new attempt.
            setShooting(false);
        }
    }

    /**
     * Builds a one-shot still request whose only target is the ImageReader, so the JPEG arrives
     * through onImageCaptureListener.
     */
    private void captureStillPicture() {
        try {
            // No capture is sent when no device is open.
            if (mCameraDevice == null) {
                return;
            }

            CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());


            // Use the same AE and AF modes as the preview.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

            // Orientation
            int rotation = getDisplayRotation();
            // Rotates the JPEG to match the current display rotation, as computed by
            // getOrientation.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation(rotation));

            // Sent with a null callback and handler, so the result is seen only through the
            // ImageReader.
            mCameraSession.capture(captureBuilder.build(), null, null);


        } catch (CameraAccessException e) {
            e.printStackTrace();
            setShooting(false);
        }
    }

    /**
     * Takes the display rotation from the hosting Activity; any other context is treated as
     * ROTATION_0.
     */
    private int getDisplayRotation() {
        int rotation = Surface.ROTATION_0;
        if (getContext() instanceof Activity) {
            rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
        }
        return rotation;
    }


    /**
     * Maps each display rotation constant to a base JPEG rotation in degrees, before the sensor
     * correction.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * For example, at ROTATION_0 with a sensor orientation of 90 the result is (90 + 90 + 270) %
     * 360 = 90. With a sensor orientation of 270 it is (90 + 270 + 270) % 360 = 270.
     */
    private int getOrientation(int rotation) {
        // Take the sensor orientation into account and rotate JPEG properly.
        // For devices with orientation of 90, we simply return our mapping from ORIENTATIONS.
        // For devices with orientation of 270, we need to rotate the JPEG 180 degrees.
        return (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;
    }

    /**
     * Tap-to-focus. It first cancels any running AF trigger with AF off, then sends a single
     * AUTO-mode START trigger tagged FOCUS_TAG. It is skipped while shooting or while a previous
     * trigger is pending, or before the preview session exists.
     */
    public void localFocusOnly() {
        if (isShooting()) return;
        if (mCameraSession == null) return;
        if (mManualFocusEngaged) return;

        // One callback serves both requests sent below. Each completion or failure clears
        // mManualFocusEngaged, but only the request tagged FOCUS_TAG restarts the preview.
        CameraCaptureSession.CaptureCallback listenFcCallback =
                new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        super.onCaptureCompleted(session, request, result);
                        WsUtil.info("FOCUS_TAG onCaptureCompleted");
                        mManualFocusEngaged = false;

                        if (request.getTag() == "FOCUS_TAG") {
                            //the focus trigger is complete -
                            //resume repeating (preview surface will get frames), clear AF trigger
                            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                            try {
                                mCameraSession.setRepeatingRequest(mPreviewBuilder.build(), null, mCameraHandler);
                            } catch (CameraAccessException e) {
                                // Rethrown unchecked on the camera handler thread.
                                throw new RuntimeException(e);
                            }
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        WsUtil.info("FOCUS_TAG onCaptureFailed");
                        mManualFocusEngaged = false;

                    }
                };

        try {
            //cancel any existing AF trigger (repeated touches, etc.)
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);

            // The first request cancels any running trigger, with AF turned off.
            mCameraSession.capture(mPreviewBuilder.build(), listenFcCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            // If the cancel request fails, nothing is marked as engaged, so a later tap can try
            // again.
            return;
        }

        //Now add a new AF trigger
        mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        // These modes stay on mPreviewBuilder after this call, so the preview restarted in the
        // callback keeps AUTO focus instead of CONTINUOUS_PICTURE.
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        mPreviewBuilder.setTag("FOCUS_TAG"); //we'll capture this later for resuming the preview
        //then we ask for a single request (not repeating!)
        // 其实每次传递request给成像服务后 就终结了 需要再次重复调用才行

        try {
            mCameraSession.capture(mPreviewBuilder.build(), listenFcCallback, mCameraHandler);
            WsUtil.info("FOCUS_TAG start");
        } catch (CameraAccessException e) {
            return;
        }
        // Set only once both requests have been submitted, and cleared again by listenFcCallback.
        mManualFocusEngaged = true;

    }


    /**
     * When isFirst is true, focus is locked through the state machine before the shot. When false,
     * the shot is taken at once with the current focus. Every failure clears shooting and shows a
     * toast.
     */
    private void lockFocusAndShoot(boolean isFirst) {
        try {
            // cameraOpened is set when the open is requested; the session exists once it finished.
            if (!cameraOpened || mCameraSession == null) {
                setShooting(false);
                WsUtil.toastUser(getContext(), R.string.camera_not_open);
                return;
            }
            if (isFirst) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                mState = CaptureState.STATE_WAITING_LOCK;

                Log.e(LOG_TAG, "lockFocus firstFocus state -> STATE_WAITING_LOCK");

                mCameraSession.capture(mPreviewBuilder.build(), mCaptureCallback, mCameraHandler);
                // The trigger belongs to this one request; the preview rebuilt from the builder
                // keeps the locked focus without triggering again on every frame.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

            } else {

                mState = CaptureState.STATE_PICTURE_TAKEN;
                Log.e(LOG_TAG, "lockFocus state -> STATE_PICTURE_TAKEN");
                captureStillPicture();

            }
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "lockFocus failed " + e.getMessage());
            setShooting(false);
            WsUtil.toastUser(getContext(), R.string.error_unknown);
        } catch (IllegalStateException exc) {
            Log.e(LOG_TAG, "lockFocus failed " + exc.getMessage());
            setShooting(false);
            WsUtil.toastUser(getContext(), R.string.camera_closed_reopen_app);
        }
    }

    /**
     * Returns to the preview after a shot. It stops the repeat and drops pending captures, then
     * resets mState so process ignores later results, and restarts the repeating request from the
     * shared builder.
     */
    private void unlockFocus() {
        try {
            Log.i(LOG_TAG, "unlockFocus called");
            mCameraSession.stopRepeating();
            mCameraSession.abortCaptures();

            mState = CaptureState.STATE_PREVIEW;

            mCameraSession.setRepeatingRequest(mPreviewBuilder.build(), null, mCameraHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on mCameraHandler. It takes the next image and queues an ImageSaver on the same
     * handler, so the listener always runs on the camera thread.
     */
    private final ImageReader.OnImageAvailableListener onImageCaptureListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {


            mCameraHandler.post(new ImageSaver(imageReader.acquireNextImage()));

        }
    };

    /**
     * Owns one captured image until the listener returns, then closes it, so the listener must not
     * keep the Image after returning.
     */
    private class ImageSaver implements Runnable {

        private Image mImage;

        public ImageSaver(Image image) {
            mImage = image;
        }

        @Override
        public void run() {
            boolean needUnlock = true;
            if (mImageCaptureListener != null) {
                // The listener's return value decides whether the preview restarts. Without a
                // listener it always restarts.
                needUnlock = mImageCaptureListener.onImageCaptured(mImage);
            }
            if (mImage != null) {
                mImage.close();
            }
            Log.i(LOG_TAG, "ImageSaver onImageCaptured done ");
            mImage = null;
            // On success, shooting is cleared only after the image is handled, so startShooting
            // keeps returning false until then.
            setShooting(false);
            if (needUnlock) {
                unlockFocus();
            }
        }
    }

    //拍摄接口回调
    public interface ImageCaptureListener {
        /**
         * Called on the camera thread. The image is closed after it returns, and a true return
         * restarts the preview.
         */
        boolean onImageCaptured(Image image);
    }

    //正在拍摄时返回false
    public boolean startShooting(boolean isFirst) {
        if (isShooting()) {
            return false;
        }
        setShooting(true);
        lockFocusAndShoot(isFirst);
        return true;
    }

    /**
     * Computes (h / w) * (hfov / vfov), which is 1 when the image's height-to-width ratio equals
     * vfov / hfov. For example, 4000x3000 with a fov of (65, 51) gives 3000*65 / (4000*51) =
     * 0.956.
     */
    private float sizeFitFovRatio(Size size, SizeF fov) {
        return size.getHeight() * fov.getWidth() / (size.getWidth() * fov.getHeight());
    }

    /**
     * Picks the largest ratio at or below 1; only if there is none does it pick the smallest ratio
     * above 1. For example, with a fov of (65, 51), 4000x3000 (0.956) beats 4000x2250 (0.717).
     * mCameraFov must be set and sizeArr must not be empty.
     */
    private Size getSuitableCaptureSize(Size[] sizeArr) {
        //首选要照相的宽高比尽量接近fov的宽高比且尽量接近1

        Size choiceLess1 = sizeArr[0], choiceMore1 = null;
        // The first size seeds the below-1 choice even if it is under the pixel floor. The large
        // initial ratioMore1 lets any ratio above 1 beat it.
        float ratioLess1 = sizeFitFovRatio(choiceLess1, mCameraFov), ratioMore1 = 1000000f; //初始化设置成超大数

        for (Size s : sizeArr) {

            //太小的一些尺寸丢掉  至少保证分辨率 1280*720大小
            if (s.getHeight() * s.getWidth() < 1280 * 720) {
                continue;
            }
            float curRatio = sizeFitFovRatio(s, mCameraFov);
            if (curRatio <= 1.0f) {
                // The seed is replaced when its own ratio is above 1, when the new ratio is closer
                // to 1, or when the two ratios are within 0.001 and the new size has fewer pixels.
                if (ratioLess1 > 1.0f ||
                        curRatio > ratioLess1 ||
                        (Math.abs(curRatio - ratioLess1) <= 0.001 && s.getHeight() * s.getWidth() < choiceLess1.getHeight() * choiceLess1.getWidth())) {
                    //最接近1，比率相同时取较小分辨率
                    choiceLess1 = s;
                    ratioLess1 = curRatio;
                }
            } else {
                if (curRatio < ratioMore1 ||
                        (Math.abs(curRatio - ratioMore1) <= 0.001 && (choiceMore1 == null || s.getHeight() * s.getWidth() < choiceMore1.getHeight() * choiceMore1.getWidth()))) {
                    //最接近1，比率相同时取较小分辨率
                    choiceMore1 = s;
                    ratioMore1 = curRatio;
                }
            }
            int width = s.getWidth(), height = s.getHeight();
            float wh = (float) width / height;
            Log.i(LOG_TAG, "sizeFitFovRatio size: (" + width + "," + height + ") wh: " + wh +
                    " ratio " + sizeFitFovRatio(s, mCameraFov));
        }

        // The below-1 choice wins whenever one exists.
        return ratioLess1 <= 1.0f ? choiceLess1 : choiceMore1;

    }

    /**
     * 找一个符合一定尺寸的宽高比尽量接近screen的
     */
    private Size getSuitablePreviewSize(Size[] sizeArr) {
        // Returns null for an empty array and the only size for a single entry. Otherwise it picks
        // the size whose short-to-long side ratio is closest to the screen's width/height pixel
        // ratio.
        if (sizeArr == null || sizeArr.length <= 0) {
            return null;
        }
        if (sizeArr.length == 1) {
            return sizeArr[0];
        }
        int displayWidthPixels = DisplayUtil.getDisplayWidthPixels(getContext());
        int displayHeightPixels = DisplayUtil.getDisplayHeightPixels(getContext());
        // In portrait this ratio is below 1, the same form as the short-to-long ratio; for
        // example, 1080x2400 gives 0.45.
        float desireRatio = (float) displayWidthPixels / displayHeightPixels;
        Size result = sizeArr[0];
        float curRatio = (float) result.getWidth() / result.getHeight();

        for (Size s : sizeArr) {
            //太小的一些尺寸丢掉
            if (s.getHeight() * s.getWidth() < 1280 * 576) {
                continue;
            }
            // Uses short over long so that sensor-oriented sizes compare fairly; for example,
            // 2400x1080 gives 0.45 and matches the screen exactly, while 1920x1080 gives 0.5625.
            float sizeRatio = (float) Math.min(s.getWidth(), s.getHeight()) / Math.max(s.getWidth(), s.getHeight());
            Log.i(LOG_TAG, "getSuitablePreviewSize sizeArr size(" + s.getWidth() + "," + s.getHeight() + ") ratio:" + sizeRatio);

            if (Math.abs(sizeRatio - desireRatio) < Math.abs(curRatio - desireRatio)) {
                result = s;
                curRatio = sizeRatio;
            }
        }

        Log.i(LOG_TAG, "getSuitablePreviewSize screen(" + displayWidthPixels + "," + displayHeightPixels + ") sz:(" + result.getWidth() + "," + result.getHeight() + ")");
        return result;
    }

    /**
     * Uses the pinhole formula fov = 2 * atan(sensor / (2f)) in degrees with the first listed
     * focal length. For example, a 6.4x4.8 mm sensor with f = 4.7 mm gives about (68.5, 54.1).
     */
    private SizeF getCameraFov(CameraCharacteristics characteristics) {

        SizeF cameraSensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE); //单位mm
        Log.i(LOG_TAG, "focal Lengths " + Arrays.toString(characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)));
        float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];

        float hfov = (float) (Math.toDegrees(Math.atan(cameraSensorSize.getWidth() / (2 * focalLength))) * 2);
        float vfov = (float) (Math.toDegrees(Math.atan(cameraSensorSize.getHeight() / (2 * focalLength))) * 2);

        Log.i(LOG_TAG, "hfov " + hfov + ", vfov: " + vfov);

        return new SizeF(hfov, vfov);
    }

    /**
     * Returns the first back-facing id in list order, or an empty string when there is none. As a
     * side effect it stores that camera's fov in mCameraFov.
     */
    private String getBackCameraId(CameraManager cameraManager) throws CameraAccessException {
        String result = "";
        String[] cameraIds = cameraManager.getCameraIdList();
        if (cameraIds == null) return result;
        for (String id : cameraIds) {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
            SizeF fov = getCameraFov(cameraCharacteristics);
            Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK
                    ) {
                result = id;
                mCameraFov = fov;
                break;
            }

        }

        return result;
    }

    /**
     * 打开相机
     */
    public void openCamera() {

        // Does nothing until the texture exists, or when an open has already been requested.
        if (!surfaceAvailable) return;
        if (cameraOpened) return;
        _openCamera();
    }

    /**
     * The order matters: the sizes must exist before the ImageReader, and the reader must exist
     * before openCamera, because onOpened treats a missing reader as already closed.
     */
    private void _openCamera() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {

            // We don't have permission to access the camera
            //需要运行时权限
            WsUtil.toastUser(getContext(), R.string.no_camera_permission);
            return;
        }
        //先获得本机的相机管理器
        CameraManager cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String backCameraId = getBackCameraId(cameraManager);
            if (backCameraId.isEmpty()) {
                WsUtil.toastUser(getContext(), R.string.camera_open_fail);
                return;
            }

            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(backCameraId);
            // SENSOR_ORIENTATION is unboxed straight into an int.
            mSensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            //配置信息
            StreamConfigurationMap cfgMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            //如果你不确定你的手机设备是否支持你对输出某个设定分辨率，需要进行分辨率的确认查询
            mCaptureSize = getSuitableCaptureSize(cfgMap.getOutputSizes(ImageFormat.JPEG));
            // The preview size is chosen from the sizes the camera supports for a SurfaceTexture.
            mPreviewSize = getSuitablePreviewSize(cfgMap.getOutputSizes(SurfaceTexture.class));
            //创建指定imageformat和分辨率的图像阅读者
            mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(), mCaptureSize.getHeight(), ImageFormat.JPEG, 10);
            //设置这种图像阅读者的监听器
            mImageReader.setOnImageAvailableListener(onImageCaptureListener, mCameraHandler);
            //通过相机管理器，开启相机
            cameraManager.openCamera(backCameraId, mDeviceStateCallback, mCameraHandler);
            // Set right after the asynchronous open request, before onOpened runs.
            cameraOpened = true;

            setmShootCameraInfo(backCameraId, cameraCharacteristics);
            setmCameraIdInfoList(cameraManager);

        } catch (CameraAccessException e) {
            e.printStackTrace();
            WsUtil.toastUser(getContext(), R.string.camera_open_fail);
        }
    }

    public void closeCamera() {
        _closeCamera();
    }

    /**
     * Releases the session, then the device, then the reader, nulling each one so a repeated call
     * skips it.
     */
    private void _closeCamera() {
        if (mCameraSession != null) {
            mCameraSession.close();
            mCameraSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        cameraOpened = false;
    }

    /**
     * Runs on mCameraHandler, the handler passed to openCamera.
     */
    private final CameraDevice.StateCallback mDeviceStateCallback
            = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            // _closeCamera ran before the open completed (view closed or surface destroyed), so
            // there is no reader to shoot into: release the device.
            if (mImageReader == null) {
                camera.close();
                return;
            }
            mCameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
            // Drops the stale session and reader and clears cameraOpened, so openCamera can
            // open again.
            _closeCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
            _closeCamera();
        }

    };

    /**
     * Requires mCameraDevice and an available SurfaceTexture. It creates the preview builder and a
     * session whose two outputs are the preview surface and the reader surface.
     */
    private void createCameraPreviewSession() {
        SurfaceTexture surfaceTexture = getSurfaceTexture();

        // The texture buffers take the chosen camera preview size rather than the view's size.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);


        try {
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewBuilder.addTarget(previewSurface);

            // Auto focus should be continuous for camera preview.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Flash is automatically enabled when necessary.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);


            // The trigger is set explicitly to IDLE so that the first repeating preview carries no
            // AF trigger.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

            int rotation = getDisplayRotation();
            mPreviewBuilder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation(rotation));

            // 为啥里面是两个 surface，因为相机安装了拍照功能，对其进行抓图呀！
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), mSessionStateCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    private final CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession session) {

            try {
                // The session is stored only once it is configured, and shooting and tap-to-focus
                // check it for null.
                mCameraSession = session;
                mCameraSession.setRepeatingRequest(mPreviewBuilder.build(), null, mCameraHandler);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    };

    /**
     * Ties the camera's lifetime to the texture: it opens when the texture appears and closes when
     * it is destroyed.
     */
    private final TextureView.SurfaceTextureListener mSurfacetextlistener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            //打开相机
            _openCamera();
            // Lets later openCamera calls reopen the camera after closeCamera.
            surfaceAvailable = true;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            _closeCamera();
            surfaceAvailable = false;
            // Returning true tells the TextureView to release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };
}
