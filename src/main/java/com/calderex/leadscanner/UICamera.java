/*
 * Probes the first back camera, logs what it supports, and turns the preferences from CameraParams
 * into stored CameraSettings values that a later start applies. probeProperties must run before
 * startCamera, because it stores the camera id and sets the focus-area and metering-area flags
 * that applySettings reads. startCamera opens that camera, pushes the stored settings into it and
 * sets the display rotation. It then builds a PreviewWrapper holding a Preview surface and, when
 * live video is shown, a FinderOverlay square. When the surface appears, Preview starts the
 * preview, asks for one frame for PreviewFrameHandler and may create an AutoFocusManager. All
 * state is held in static fields, and releaseCamera resets it.
 */
package com.calderex.leadscanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// This class wraps the camera and the viewfinder preview SurfaceView,
// taking care of all the opening, closing, configuring, switching on
// and off, etc.
public class UICamera
{
    /**
     * Root view built by startCamera: child 0 is the Preview and child 1 the optional
     * FinderOverlay. It is null before the first start and after releaseCamera.
     */
    static PreviewWrapper previewWrapper = null;

    /**
     * Created in startCamera and cleared in releaseCamera; the wrapper holds the same view as its
     * first child.
     */
    private static Preview preview = null;
    /**
     * Stays null when live video is off, because startCamera then skips creating the overlay.
     */
    private static FinderOverlay finderOverlay = null;
    /**
     * Frame receiver handed to the camera by each requestOneShotPreview call; without a fresh
     * startCamera it stays null and no frames are delivered.
     */
    private static PreviewFrameHandler previewCallback = null;

    /**
     * Report text from the latest probeProperties run, returned by getProbeOutput; null until the
     * first probe.
     */
    private static String probeOutput = null;
    /**
     * True when the display orientation computed in setCameraDisplayOrientation is 90 or 270
     * degrees; onLayout then sizes the finder against landscapeSensorSize instead of
     * portraitSensorSize.
     */
    static boolean displayRotated = false;

    /**
     * Side of the finder square in view pixels, written by PreviewWrapper.onLayout and read by
     * FinderOverlay.onDraw. At 0 the square collapses to a point at the view centre.
     */
    static int finderSize = 0;

    /**
     * Divisors in the finder-size ratio of onLayout: scan size over sensor size gives the share of
     * the preview width the square covers.
     */
    static int portraitSensorSize = 0;
    static int landscapeSensorSize = 0;
    /**
     * Width-to-height ratio of the preview that onLayout keeps when it fits the preview into the
     * wrapper's box.
     */
    static double previewAspectRatio = 0;

    /**
     * The one open camera shared by the probe, the start path and the preview surface. openCamera
     * overwrites it and releaseCamera releases it and sets it to null.
     */
    static Camera camera = null;

    /**
     * The context passed to startCamera, cast to UIScannerActivity; cleared again by
     * releaseCamera.
     */
    static UIScannerActivity scannerActivity = null;
    /**
     * Created in Preview.surfaceCreated only for the "auto" and "macro" focus modes; releaseCamera
     * cancels its focus and drops it before releasing the camera.
     */
    static AutoFocusManager autoFocusHelper = null;

    /**
     * Set only by probeProperties(), from the first back camera. When it is false,
     * applySettings() skips the area setup.
     */
    static public boolean focusAreaSupported = false;
    /**
     * Same rule as focusAreaSupported, for metering areas: true only when the first back camera
     * reports at least one metering area.
     */
    static public boolean meteringAreaSupported = false;


    // Probes the first back camera, logs its capabilities and
    // stores the defaults derived from them.

    public static
    void probeProperties()
    {
        // 5000 is only the starting capacity; the builder grows if the report is longer.
        StringBuilder output = new StringBuilder(5000);
        output.append(UIUtil.separatorLine);
        output.append("Camera info (first back camera with device defaults):\n");
        output.append(UIUtil.separatorLine);

        // Id of the first back-facing camera, or -1 while none has been seen; it becomes the
        // stored camera id after the loop.
        int backCamera = -1;
        // The flags are collected locally and copied into the static fields only after the loop,
        // so a run that finds no back camera leaves both statics false.
        boolean focusAreaSupportedFlag = false;
        boolean meteringAreaSupportedFlag = false;


        int cameras = Camera.getNumberOfCameras();
        output.append("NumberOfCameras = " + cameras + "\n");

        // The label lets the break inside the switch leave the whole for loop rather than only the
        // switch.
        cameraLoop:
        for (int i = 0; i < cameras; i++) {

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            String facing;

            // Front-facing cameras and any other facing value fall through without output, so only
            // back cameras are probed.
            switch (cameraInfo.facing) {
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    break;

                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    facing = "CAMERA_FACING_BACK";

                    output.append("camera id = " + i + "\n");
                    output.append("facing: " + facing + "\n");

                    // The first back camera's id is kept here, so every "i == backCamera" test
                    // below is true while that camera is probed.
                    if (backCamera < 0)

                        backCamera = i;

                    // openCamera writes the static camera field, so the probe borrows the same
                    // field that startCamera uses later and releases it below.
                    openCamera(i);

                    // This break leaves only the switch, so the loop moves on to the next camera,
                    // while backCamera keeps this id.
                    if (camera == null) {
                        output.append("Can't get camera instance!\n");
                        break;
                    }

                    // One parameter snapshot feeds every section below. Each section has its own
                    // try block, so an exception in one is logged and the later sections still
                    // run.
                    Camera.Parameters parameters = camera.getParameters();

                    try {
                        List<Camera.Size> availablePreviewSizes = parameters.getSupportedPreviewSizes();
                        List<String> guiAvailablePreviewSizes = new ArrayList<String>();   // Build and sort the list

                        if (availablePreviewSizes != null) {
                            output.append("supported preview sizes:\n");
                            for (Camera.Size previewSize : availablePreviewSizes) {
                                int w = previewSize.width;
                                int h = previewSize.height;
                                String size = w + "x" + h;
                                guiAvailablePreviewSizes.add(size);
                                // Locale.US keeps a dot as the decimal separator on any device;
                                // for example 1280x720 prints as "1.78".
                                String ratio = String.format(Locale.US, "%.2f", 1.0 * w / h);

                                // The size the device is currently set to gets the "<----" marker;
                                // every listing in this report marks the current value the same
                                // way.
                                if (w == parameters.getPreviewSize().width && h == parameters.getPreviewSize().height) {
                                    output.append(UIUtil.indentation + "\"" + size + "\" (" + ratio + ") <----\n");
                                } else {
                                    output.append(UIUtil.indentation + "\"" + size + "\" (" + ratio + ")\n");
                                }
                            }

                            boolean deviceSupportsPreviewSize = false;

                            // Preferences are tried in order and the first one the device supports
                            // wins. "PREF_AUTO" ends the walk at once with
                            // chooseOptimalPreviewSize, so entries after it are never looked at.
                            for (String previewSize : CameraParams.getPreviewSizes()) {
                                if ("PREF_AUTO".equals(previewSize)) {
                                    deviceSupportsPreviewSize = true;
                                    Camera.Size optimalPreviewSize = chooseOptimalPreviewSize(availablePreviewSizes);
                                    CameraSettings.setPreviewSize("SETTING_CONTAINS_VALUE", optimalPreviewSize.width, optimalPreviewSize.height);
                                    break;
                                } else {
                                    // Other entries have the form "WxH"; "1280x960" gives pw 1280
                                    // and ph 960. A non-numeric part throws NumberFormatException,
                                    // which the catch below logs, and then no scan size is stored
                                    // either.
                                    String[] dimensions = previewSize.split("x", 2);
                                    int pw = Integer.parseInt(dimensions[0]);
                                    int ph = Integer.parseInt(dimensions[1]);

                                    // Only an exact width and height match with a size the device
                                    // lists counts as supported.
                                    for (Camera.Size supportedSize : availablePreviewSizes) {
                                        if (supportedSize.width == pw && supportedSize.height == ph) {
                                            deviceSupportsPreviewSize = true;
                                            CameraSettings.setPreviewSize("SETTING_CONTAINS_VALUE", pw, ph);
                                            break;
                                        }
                                    }

                                    if (deviceSupportsPreviewSize)
                                    {
                                        break;
                                    }
                                }
                            }
                            // When no preference matches a supported size, the automatic choice is
                            // stored instead, so a preview size is always set once the device
                            // lists any sizes.
                            if (!deviceSupportsPreviewSize)
                            {
                                Camera.Size optimalPreviewSize = chooseOptimalPreviewSize(availablePreviewSizes);
                                CameraSettings.setPreviewSize("SETTING_CONTAINS_VALUE", optimalPreviewSize.width, optimalPreviewSize.height);
                            }

                            List<String> guiAvailableScanSizes = CameraParams.getScanSizes();
                            int scanSize = 0;

                            // Only the first scan size preference is taken
                            for (String size : guiAvailableScanSizes) {

                                // "PREF_AUTO" passes -1, which chooseDimension replaces with its
                                // 600 default. Any other entry must parse as an integer, otherwise
                                // the catch below is reached.
                                if ("PREF_AUTO".equals(size)) {
                                    scanSize = chooseDimension(CameraSettings.getPreviewWidth(), CameraSettings.getPreviewHeight(), -1);
                                    break;
                                }
                                else {
                                    scanSize = Integer.parseInt(size);
                                    break;
                                }
                            }
                            // The chosen value is clamped again to the stored preview size. For a
                            // 1280x960 preview, "800" stays 800, "2000" becomes 960, and an empty
                            // preference list leaves 0, which becomes 600.
                            CameraSettings.setScanSize("SETTING_CONTAINS_VALUE",
                                    chooseDimension(CameraSettings.getPreviewWidth(), CameraSettings.getPreviewHeight(), scanSize));
                        } else {
                            output.append("supported preview sizes: -\n");
                            // Without a size list, both preview size and scan size are marked not
                            // supported and get -1 placeholders.
                            CameraSettings.setPreviewSize("SETTING_NOT_SUPPORTED", -1, -1);
                            CameraSettings.setScanSize("SETTING_NOT_SUPPORTED", -1);
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        // Android reports fps ranges scaled by 1000, so dividing by 1000.0 prints
                        // 15000-30000 as "15.0-30.0". The range is only logged and always stored
                        // as "don't touch" when a list exists.
                        List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
                        if (supportedPreviewFpsRanges != null) {
                            output.append("supported preview fps ranges:\n");
                            int[] currentFpsRange = new int[2];
                            parameters.getPreviewFpsRange(currentFpsRange);

                            for (int[] fpsRange : supportedPreviewFpsRanges) {
                                if (Arrays.equals(fpsRange, currentFpsRange)) {
                                    output.append(UIUtil.indentation
                                            + "\"" + (fpsRange[0] / 1000.0) + "-" + (fpsRange[1] / 1000.0) + "\""
                                            + " <----\n");
                                } else {
                                    output.append(UIUtil.indentation
                                            + "\"" + (fpsRange[0] / 1000.0) + "-" + (fpsRange[1] / 1000.0) + "\"\n");
                                }
                            }
                            CameraSettings.setPreviewFpsRange("SETTING_DONT_TOUCH", -1, -1);
                        } else {
                            output.append("supported preview fps ranges: -\n");
                            CameraSettings.setPreviewFpsRange("SETTING_NOT_SUPPORTED", -1, -1);
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        // Preview formats are only reported; no format setting is derived from
                        // them.
                        List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();
                        if (supportedPreviewFormats != null) {
                            output.append("supported preview formats:\n");
                            for (int previewFormat : supportedPreviewFormats) {
                                if (previewFormat == parameters.getPreviewFormat()) {
                                    output.append(UIUtil.indentation
                                            + imageFormatName(previewFormat) + " (" + previewFormat + ")  <----\n");
                                } else {
                                    output.append(UIUtil.indentation
                                            + imageFormatName(previewFormat) + " (" + previewFormat + ")\n");
                                }
                            }
                        } else {
                            output.append("supported preview formats: -\n");
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                        if (supportedFlashModes != null) {
                            output.append("supported flash modes:\n");
                            for (String flashMode : supportedFlashModes) {
                                if (flashMode.equals(parameters.getFlashMode())) {
                                    output.append(UIUtil.indentation + "\"" + flashMode + "\"" + " <----\n");
                                } else {
                                    output.append(UIUtil.indentation + "\"" + flashMode + "\"\n");
                                }
                            }
                            // The mode starts as "don't touch" and is replaced by the first
                            // preferred flash mode the device lists. If none matches, the camera's
                            // own flash mode is left alone.
                            CameraSettings.setFlashMode("SETTING_DONT_TOUCH", null);

                            for (String flashMode : CameraParams.getFlashModes()) {
                                if (supportedFlashModes.contains(flashMode)) {
                                    CameraSettings.setFlashMode("SETTING_CONTAINS_VALUE", flashMode);
                                    break;
                                }
                            }
                        } else {
                            output.append("supported flash modes: -\n");
                            CameraSettings.setFlashMode("SETTING_NOT_SUPPORTED", null);
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        // Same pattern as flash: log the list, default to "don't touch", then take
                        // the first preferred focus mode the device supports.
                        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                        if (supportedFocusModes != null) {
                            output.append("supported focus modes:\n");
                            for (String focusMode : supportedFocusModes) {
                                if (focusMode.equals(parameters.getFocusMode())) {
                                    output.append(UIUtil.indentation + "\"" + focusMode + "\"" + " <----\n");
                                } else {
                                    output.append(UIUtil.indentation + "\"" + focusMode + "\"\n");
                                }
                            }
                            CameraSettings.setFocusMode("SETTING_DONT_TOUCH", null);

                            for (String focusMode : CameraParams.getFocusModes()) {
                                if (supportedFocusModes.contains(focusMode)) {
                                    CameraSettings.setFocusMode("SETTING_CONTAINS_VALUE", focusMode);
                                    break;
                                }
                            }
                        } else {
                            output.append("supported focus modes: -\n");
                            CameraSettings.setFocusMode("SETTING_NOT_SUPPORTED", null);
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        int maxNumFocusAreas = parameters.getMaxNumFocusAreas();
                        output.append("maximum number of focus areas: " + maxNumFocusAreas + "\n");
                        // A maximum above 0 means the camera accepts focus areas, but the flag and
                        // the setting are written only for the first back camera.
                        if (maxNumFocusAreas > 0) {

                            if (i == backCamera) {
                                focusAreaSupportedFlag = true;

                                CameraSettings.setFocusOnScanArea("SETTING_DONT_TOUCH", false);

                                // The first recognised preference among PREF_DONT_TOUCH,
                                // PREF_DISABLE and PREF_ENABLE decides; other strings are skipped.
                                // With no recognised entry, the "don't touch" value written just
                                // above stays.
                                for (String modePref : CameraParams.getFocusOnScanAreaModes()) {
                                    if ("PREF_DONT_TOUCH".equals(modePref)) {
                                        CameraSettings.setFocusOnScanArea("SETTING_DONT_TOUCH", false);
                                        break;
                                    } else if ("PREF_DISABLE".equals(modePref)) {
                                        CameraSettings.setFocusOnScanArea("SETTING_CONTAINS_VALUE", false);
                                        break;
                                    } else if ("PREF_ENABLE".equals(modePref)) {
                                        CameraSettings.setFocusOnScanArea("SETTING_CONTAINS_VALUE", true);
                                        break;
                                    }
                                }
                            }

                            output.append("focus areas:\n");
                            List<Camera.Area> focusAreas = parameters.getFocusAreas();
                            if (focusAreas != null) {
                                for (Camera.Area focusArea : focusAreas) {
                                    if (focusArea != null) {
                                        output.append(UIUtil.indentation + "Rect = \"" + focusArea.rect + "\""
                                                + ", weight = \"" + focusArea.weight + "\"\n");
                                    }
                                }
                            }
                        } else {
                            // Marking the setting not supported keeps later code from trying to
                            // place focus areas on this camera.
                            if (i == backCamera)
                                CameraSettings.setFocusOnScanArea("SETTING_NOT_SUPPORTED", false);
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        int maxNumMeteringArea = parameters.getMaxNumMeteringAreas();
                        output.append("maximum number of metering areas: " + maxNumMeteringArea + "\n");
                        // Metering areas follow the same rules as focus areas: a maximum above 0,
                        // settings written only for the first back camera, and the first
                        // recognised preference wins.
                        if (maxNumMeteringArea > 0) {
                            if (i == backCamera)
                            {
                                meteringAreaSupportedFlag = true;

                                CameraSettings.setMeteringOnScanArea("SETTING_DONT_TOUCH", false);

                                for (String modePref : CameraParams.getMeteringOnScanAreaModes())
                                {
                                    if ("PREF_DONT_TOUCH".equals(modePref)) {
                                        CameraSettings.setMeteringOnScanArea("SETTING_DONT_TOUCH", false);
                                        break;
                                    } else if ("PREF_DISABLE".equals(modePref)) {
                                        CameraSettings.setMeteringOnScanArea("SETTING_CONTAINS_VALUE", false);
                                        break;
                                    } else if ("PREF_ENABLE".equals(modePref)) {
                                        CameraSettings.setMeteringOnScanArea("SETTING_CONTAINS_VALUE", true);
                                        break;
                                    }
                                }
                            }

                            output.append("metering areas:\n");
                            List<Camera.Area> meteringAreas = parameters.getMeteringAreas();
                            if (meteringAreas != null) {
                                for (Camera.Area meteringArea : meteringAreas) {
                                    if (meteringArea != null) {
                                        output.append(UIUtil.indentation + "Rect = \"" + meteringArea.rect + "\""
                                                + ", weight = \"" + meteringArea.weight + "\"\n");
                                    }
                                }
                            }
                        } else {
                            if (i == backCamera)
                                CameraSettings.setMeteringOnScanArea("SETTING_NOT_SUPPORTED", false);
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        // White balance uses the flash-mode pattern: default "don't touch",
                        // replaced by the first preferred mode the device supports.
                        List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
                        if (supportedWhiteBalance != null) {
                            output.append("supported white balance:\n");
                            for (String whiteBalance : supportedWhiteBalance) {
                                if (whiteBalance.equals(parameters.getWhiteBalance())) {
                                    output.append(UIUtil.indentation + "\"" + whiteBalance + "\"" + " <----\n");
                                } else {
                                    output.append(UIUtil.indentation + "\"" + whiteBalance + "\"\n");
                                }
                            }
                            CameraSettings.setWhiteBalance("SETTING_DONT_TOUCH", null);

                            for (String whiteBalanceMode : CameraParams.getWhiteBalanceModes()) {
                                if (supportedWhiteBalance.contains(whiteBalanceMode)) {
                                    CameraSettings.setWhiteBalance("SETTING_CONTAINS_VALUE", whiteBalanceMode);
                                    break;
                                }
                            }
                        } else {
                            output.append("supported white balance: -\n");
                            CameraSettings.setWhiteBalance("SETTING_NOT_SUPPORTED", null);
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        // Antibanding uses the same first-supported-preference rule as white
                        // balance.
                        List<String> supportedAntibanding = parameters.getSupportedAntibanding();
                        if (supportedAntibanding != null) {
                            output.append("supported antibanding:\n");
                            for (String antibanding : supportedAntibanding) {
                                if (antibanding.equals(parameters.getAntibanding())) {
                                    output.append(UIUtil.indentation + "\"" + antibanding + "\"" + " <----\n");
                                } else {
                                    output.append(UIUtil.indentation + "\"" + antibanding + "\"\n");
                                }
                            }
                            CameraSettings.setAntibanding("SETTING_DONT_TOUCH", null);

                            for (String antibandingMode : CameraParams.getAntibandingModes()) {
                                if (supportedAntibanding.contains(antibandingMode)) {
                                    CameraSettings.setAntibanding("SETTING_CONTAINS_VALUE", antibandingMode);
                                    break;
                                }
                            }
                        } else {
                            output.append("supported antibanding: -\n");
                            CameraSettings.setAntibanding("SETTING_NOT_SUPPORTED", null);
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        // Color effects use the same first-supported-preference rule; with no
                        // supported preference the camera's effect is left as it is.
                        List<String> supportedColorEffects = parameters.getSupportedColorEffects();
                        if (supportedColorEffects != null) {
                            output.append("supported color effects:\n");
                            for (String colorEffect : supportedColorEffects) {
                                if (colorEffect.equals(parameters.getColorEffect())) {
                                    output.append(UIUtil.indentation + "\"" + colorEffect + "\"" + " <----\n");
                                } else {
                                    output.append(UIUtil.indentation + "\"" + colorEffect + "\"\n");
                                }
                            }
                            CameraSettings.setColorEffect("SETTING_DONT_TOUCH", null);

                            for (String colorEffectMode : CameraParams.getColorEffects()) {
                                if (supportedColorEffects.contains(colorEffectMode)) {
                                    CameraSettings.setColorEffect("SETTING_CONTAINS_VALUE", colorEffectMode);
                                    break;
                                }
                            }
                        } else {
                            output.append("supported color effects: -\n");
                            CameraSettings.setColorEffect("SETTING_NOT_SUPPORTED", null);
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        // Scene modes use the same rule; the stored scene mode is applied first in
                        // applySettings.
                        List<String> supportedSceneModes = parameters.getSupportedSceneModes();
                        if (supportedSceneModes != null) {
                            output.append("supported scene modes:\n");
                            for (String sceneMode : supportedSceneModes) {
                                if (sceneMode.equals(parameters.getSceneMode())) {
                                    output.append(UIUtil.indentation + "\"" + sceneMode + "\"" + " <----\n");
                                } else {
                                    output.append(UIUtil.indentation + "\"" + sceneMode + "\"\n");
                                }
                            }
                            CameraSettings.setSceneMode("SETTING_DONT_TOUCH", null);

                            for (String sceneModeMode : CameraParams.getSceneModes()) {
                                if (supportedSceneModes.contains(sceneModeMode)) {
                                    CameraSettings.setSceneMode("SETTING_CONTAINS_VALUE", sceneModeMode);
                                    break;
                                }
                            }
                        } else {
                            output.append("supported scene modes: -\n");
                            CameraSettings.setSceneMode("SETTING_NOT_SUPPORTED", null);
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }

                    try {
                        if (parameters.isZoomSupported()) {
                            output.append("zoom supported: yes\n");
                            List<Integer> zoomRatios = parameters.getZoomRatios();
                            if (zoomRatios != null) {
                                output.append("zoom ratios:\n");
                                int index = 0;
                                for (Integer zoomRatio : zoomRatios) {
                                    // getZoom returns an index into the ratio list, so the running
                                    // index marks the current entry. Ratios are in hundredths, so
                                    // 100 prints as 1.0 and 150 as 1.5.
                                    if (index++ == parameters.getZoom()) {
                                        output.append(UIUtil.indentation + "\"" + (zoomRatio / 100.0) + "\"" + " <----\n");
                                    } else {
                                        output.append(UIUtil.indentation + "\"" + (zoomRatio / 100.0) + "\"\n");
                                    }
                                }
                            } else {
                                output.append("zoom ratios: -\n");
                            }
                        } else {
                            output.append("zoom supported: no\n");
                        }
                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }


                    try {
                        // One try block covers stabilization and every later capability line, so
                        // an exception here skips the rest of this block but not the raw dump.
                        if (parameters.isVideoStabilizationSupported()) {
                            output.append("video stabilization supported: yes\n");
                            if (parameters.getVideoStabilization()) {
                                output.append(UIUtil.indentation + "video stabilization: on\n");
                            } else {
                                output.append(UIUtil.indentation + "video stabilization: off\n");
                            }

                            CameraSettings.setVideoStabilization("SETTING_DONT_TOUCH", false);

                            // The first recognised stabilization preference decides, as for the
                            // area preferences; unrecognised strings are skipped.
                            for (String videoStabilizationMode : CameraParams.getVideoStabilizations()) {
                                if ("PREF_DONT_TOUCH".equals(videoStabilizationMode)) {
                                    CameraSettings.setVideoStabilization("SETTING_DONT_TOUCH", false);
                                    break;
                                } else if ("PREF_DISABLE".equals(videoStabilizationMode)) {
                                    CameraSettings.setVideoStabilization("SETTING_CONTAINS_VALUE", false);
                                    break;
                                } else if ("PREF_ENABLE".equals(videoStabilizationMode)) {
                                    CameraSettings.setVideoStabilization("SETTING_CONTAINS_VALUE", true);
                                    break;
                                }
                            }

                        } else {
                            output.append("video stabilization supported: no\n");
                            CameraSettings.setVideoStabilization("SETTING_NOT_SUPPORTED", false);
                        }

                        int minExposureCompensation = parameters.getMinExposureCompensation();
                        int maxExposureCompensation = parameters.getMaxExposureCompensation();
                        // Android reports both limits as 0 when exposure compensation is not
                        // supported, so any non-zero limit means support.
                        if (!(minExposureCompensation == 0 && maxExposureCompensation == 0)) {
                            output.append("exposure compensation supported: yes\n");
                            output.append(UIUtil.indentation
                                    + "minimum exposure compensation: " + minExposureCompensation + "\n");
                            output.append(UIUtil.indentation
                                    + "maximum exposure compensation: " + maxExposureCompensation + "\n");
                            output.append(UIUtil.indentation
                                    + "exposure compensation step: " + parameters.getExposureCompensationStep() + "\n");
                            output.append(UIUtil.indentation
                                    + "exposure compensation index: " + parameters.getExposureCompensation() + "\n");
                        } else {
                            output.append("exposure compensation supported: no\n");
                        }

                        if (parameters.isAutoExposureLockSupported()) {
                            output.append("auto-exposure lock supported: yes\n");
                        } else {
                            output.append("auto-exposure lock supported: no\n");
                        }

                        if (parameters.isAutoWhiteBalanceLockSupported()) {
                            output.append("auto-white balance lock supported: yes\n");
                        } else {
                            output.append("auto-white balance lock supported: no\n");
                        }

                        if (parameters.isVideoSnapshotSupported()) {
                            output.append("video snapshot supported: yes\n");
                        } else {
                            output.append("video snapshot supported: no\n");
                        }

                        output.append("focal length: " + parameters.getFocalLength() + " mm\n");

                        output.append("horizontal view angle: " + parameters.getHorizontalViewAngle() + " degrees\n");
                        output.append("vertical view angle: " + parameters.getVerticalViewAngle() + " degrees\n");

                    } catch (Exception e) {
                        Log.e("UICamera", "Exception: " + e);
                        e.printStackTrace();
                    }


                    output.append("\n###### RAW CAMERA PARAMETERS DUMP ######\n");

                    List<String> params = new ArrayList<String>();
                    // flatten joins all parameters as "key=value" pairs separated by ";".
                    // Splitting and sorting gives an alphabetical dump, and the replace puts
                    // spaces around "=".
                    Collections.addAll(params, parameters.flatten().split(";"));
                    Collections.sort(params);

                    for (String param : params) {
                        output.append("#   " + param.replace("=", " = ") + "\n");
                    }

                    output.append("###### RAW CAMERA PARAMETERS DUMP ######\n");

                    // The camera is released before leaving the loop so that startCamera can open
                    // it again later.
                    releaseCamera();

                    // Only the first back camera is probed
                    if (backCamera >= 0) {
                        break cameraLoop;
                    }
                    break;

                default:
                    break;
            }
        }
        // Both flags are reset first, so they are true only when this run found a back camera that
        // reports areas.
        focusAreaSupported = false;
        meteringAreaSupported = false;

        if (backCamera >= 0) {
            // The stored id is what startCamera and setCameraDisplayOrientation use to open and
            // orient the camera.
            CameraSettings.setCameraId(backCamera);
            if (focusAreaSupportedFlag) {
                focusAreaSupported = true;
            }
            if (meteringAreaSupportedFlag) {
                meteringAreaSupported = true;
            }
        } else {
            output.append("No back camera found!\n");
        }

        // Kept for getProbeOutput, then written to the log in several lines.
        probeOutput = output.toString();

        UIUtil.logMultiline("UICamera.probeProperties()", probeOutput);
    }

    /**
     * Opens the camera with the given id into the shared camera field and leaves it null on
     * failure. Camera.open throws a RuntimeException when the camera is busy or missing; the
     * exception is only logged, so callers must check camera for null. Any camera already held in
     * the field is overwritten, not released, so callers release it first.
     */
    private static
    void openCamera(int camId)
    {
        Camera cam = null;
        try
        {
            cam = Camera.open(camId);
            if (cam == null)
            {
                Log.e("UICamera", "getInstance(): Camera open returned NULL!");
            }
        }
        catch (Exception e)
        {
            Log.e("UICamera", "getInstance() exception: " + e);
        }
        camera = cam;
    }
    // Start the camera preview and viewfinder

    public static
    Camera startCamera(Context contextIn)
    {
        // A camera left open from an earlier start is released first, which also drops the old
        // views, so repeated starts never hold two cameras.
        if (camera != null)
        {
            releaseCamera();
        }

        openCamera(CameraSettings.getCameraId());
        if (camera == null)
        {
            // Returning null tells the caller the camera could not be opened; no views are built
            // in that case.
            return null;
        }

        // Settings and orientation need the open camera, so they come right after openCamera and
        // before the views exist. The preview itself starts later, in Preview.surfaceCreated.
        applySettings();
        setCameraDisplayOrientation(contextIn);
        // The context must be a UIScannerActivity here, or the cast throws ClassCastException;
        // setCameraDisplayOrientation already needed it to be an Activity.
        scannerActivity = (UIScannerActivity) contextIn;

        previewWrapper = new PreviewWrapper(contextIn);
        previewCallback = new PreviewFrameHandler();
        preview = new Preview(contextIn);
        // Adding the Preview first makes it child 0 and the overlay child 1, the order
        // PreviewWrapper.onLayout reads them in.
        previewWrapper.addView(preview);

        if ((CameraSettings.isShowLiveVideo() || CameraSettings.isShowLiveVideoOneTime()))
        {
            finderOverlay = new FinderOverlay(contextIn);
            previewWrapper.addView(finderOverlay);
        }

        return camera;
    }

    /**
     * Returns the report from the last probe, or null if probeProperties has not run.
     */
    public static
    String getProbeOutput()
    {
        return probeOutput;
    }

    // Clamp the scan size to the preview dimensions,
    // falling back to the preferred size for values below 10

    public static
    int chooseDimension(int width, int height, int scanSize)
    {
        final int prefDim = 600;

        // Values below 10, including the -1 "automatic" marker and 0, are replaced by 600. The
        // result is then capped by both preview sides: (1280, 960, -1) gives 600, (640, 480, 0)
        // gives 480, and (1920, 1080, 1500) gives 1080.
        if (scanSize < 10)
        {
            scanSize = prefDim;
        }

        scanSize = Math.min(scanSize, width);
        scanSize = Math.min(scanSize, height);

        return scanSize;
    }

    // Get an image type in string format

    private static
    String imageFormatName(int fmt)
    {
        // Used only to label formats in the probe report. Known constants come back wrapped in
        // quotes; any other value gets a fixed notice and the number is printed next to it by the
        // caller.
        switch (fmt)
        {
            case ImageFormat.NV16:
                return "\"NV16\"";

            case ImageFormat.NV21:
                return "\"NV21\"";

            case ImageFormat.RGB_565:
                return "\"RGB_565\"";

            case ImageFormat.YUY2:
                return "\"YUY2\"";

            case ImageFormat.YV12:
                return "\"YV12\"";

            case ImageFormat.JPEG:
                return "\"JPEG\"";

            case ImageFormat.UNKNOWN:
                return "\"UNKNOWN\"";

            default:
                return "not found in ImageFormat constants!";
        }
    }

    // Choose optimal preview size from those supported by the
    // device, with specific criteria:
    // - Preview width and height shall be between 600 and 1920.
    // - Preview aspect ratio shall be close to 4:3.
    // - The largest image that fulfills the two previous
    //   conditions to be picked.

    public static
    Camera.Size chooseOptimalPreviewSize(List<Camera.Size> availablePreviewSizes)
    {
        // Each size goes into exactly one bucket. Too small is checked first, so a size below 600
        // on either side counts as too small even if its other side is above 1920. The limits 600
        // and 1920 are inclusive.
        List<Camera.Size> tooSmallSize = new ArrayList<Camera.Size>();
        List<Camera.Size> preferredAspectOnly = new ArrayList<Camera.Size>();
        List<Camera.Size> perfectSize = new ArrayList<Camera.Size>();
        List<Camera.Size> tooBigSize = new ArrayList<Camera.Size>();

        final int preferredMinWidthAndHeight = 600;
        final int preferredMaxWidthAndHeight = 1920;
        final double preferredAspectRatio = 4.0 / 3; // 1.333...
        final double aspectClosenessThreshold = 0.1;

        for (Camera.Size size : availablePreviewSizes)
        {
            if (size.width < preferredMinWidthAndHeight || size.height < preferredMinWidthAndHeight)
            {
                tooSmallSize.add(size);
                continue;
            }
            if (size.width > preferredMaxWidthAndHeight || size.height > preferredMaxWidthAndHeight)
            {
                tooBigSize.add(size);
                continue;
            }

            double aspectRatio = (double) size.width / size.height;

            // With a threshold of 0.1, ratios from about 1.233 to 1.433 count as 4:3. For example
            // 1280x960 and 1440x1080 (both 1.333) qualify, while 1280x720 (1.778) goes to
            // preferredAspectOnly.
            if (Math.abs(aspectRatio - preferredAspectRatio) <= aspectClosenessThreshold)
            {
                perfectSize.add(size);
            }
            else
            {
                preferredAspectOnly.add(size);
            }
        }
        // Fallback order: the largest well-sized 4:3 size, then the largest well-sized size of any
        // ratio, then the smallest oversized one, then the largest undersized one. From 1920x1080,
        // 1280x960, 640x480 and 2560x1920, the result is 1280x960.
        Camera.Size optimalPreviewSize = largestSize(perfectSize);
        //noinspection IfMayBeConditional
        if (optimalPreviewSize != null)
        {
            Utils.logInfo("UICamera", "determineOptimalPreviewSize(): chose " +
                    optimalPreviewSize.width + "x" + optimalPreviewSize.height + " (OK size & aspect ratio)");
        }
        else
        {
            optimalPreviewSize = largestSize(preferredAspectOnly);
            //noinspection IfMayBeConditional
            if (optimalPreviewSize != null)
            {
                Utils.logInfo("UICamera", "determineOptimalPreviewSize(): chose " +
                        optimalPreviewSize.width + "x" + optimalPreviewSize.height + " (OK size)");
            }
            else
            {
                // Among sizes that are too big, the smallest is taken because it is the closest to
                // the 1920 limit.
                optimalPreviewSize = smallestSize(tooBigSize);
                //noinspection IfMayBeConditional
                if (optimalPreviewSize != null)
                {
                    Utils.logInfo("UICamera", "determineOptimalPreviewSize(): chose " +
                            optimalPreviewSize.width + "x" + optimalPreviewSize.height + " (too large)");
                }
                else
                {
                    optimalPreviewSize = largestSize(tooSmallSize);
                    Utils.logInfo("UICamera", "determineOptimalPreviewSize(): chose " +
                            optimalPreviewSize.width + "x" + optimalPreviewSize.height + " (too small)");
                }
            }
        }

        return optimalPreviewSize;
    }

    // Get the largest image from the list

    private static
    Camera.Size largestSize(List<Camera.Size> list)
    {
        // Compares by area, width times height; the strict greater-than keeps the first of equal
        // areas. Returns null for an empty list, which the caller treats as "try the next bucket".
        int square = 0;
        Camera.Size goodSize = null;

        for (Camera.Size size : list)
        {
            if (goodSize == null || size.width * size.height > square)
            {
                square = size.width * size.height;
                goodSize = size;
            }
        }

        return goodSize;
    }

    // Get the smallest image from the list

    private static
    Camera.Size smallestSize(List<Camera.Size> list)
    {
        // The first size always seeds the minimum because goodSize starts null, so the initial 0
        // is never compared. Ties keep the earlier size, and an empty list gives null.
        int square = 0;
        Camera.Size goodSize = null;

        for (Camera.Size size : list)
        {
            if (goodSize == null || size.width * size.height < square)
            {
                square = size.width * size.height;
                goodSize = size;
            }
        }

        return goodSize;
    }

    // Release the camera preview

    public static
    void releaseCamera()
    {
        // The frame callback is cleared and autofocus cancelled before release, so neither one
        // touches the camera after it is released.
        if (camera != null)
        {
            camera.setOneShotPreviewCallback(null);
            if (autoFocusHelper != null)
            {
                autoFocusHelper.cancelFocus();
                autoFocusHelper = null;
            }
            camera.release();
            camera = null;
        }

        // The view and activity references are cleared even when no camera was open, so a later
        // start always builds fresh views.
        previewWrapper = null;
        preview = null;
        previewCallback = null;
        finderOverlay = null;
        scannerActivity = null;
    }

    // Request one image frame from the camera

    public static
    synchronized void requestOneShotPreview()
    {
        // Android delivers at most one frame per one-shot registration and then drops the
        // callback, so each further frame needs another call. This method and the camera field
        // check do nothing when no camera is open.
        if (camera != null)
        {
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    // Stop receiving any more camera frames

    public static
    void clearOneShotPreview()
    {
        // Removes any pending one-shot registration, so the frame requested last is not delivered.
        if (camera != null)
        {
            camera.setOneShotPreviewCallback(null);
        }
    }

    // Apply the stored camera settings to the open camera,
    // including the focus and metering areas around the scan area

    private static
    void applySettings()
    {
        // Does nothing without an open camera. Only settings that CameraSettings reports as having
        // a value are written, so the others keep the camera's current state.
        if (camera != null)
        {
            Camera.Parameters parameters = camera.getParameters();

            if (CameraSettings.hasSceneModeValue())
            {
                parameters.setSceneMode(CameraSettings.getSceneMode());
            }
            if (CameraSettings.hasFlashModeValue())
            {
                parameters.setFlashMode(CameraSettings.getFlashMode());
            }
            if (CameraSettings.hasFocusModeValue())
            {
                parameters.setFocusMode(CameraSettings.getFocusMode());
            }
            if (CameraSettings.hasWhiteBalanceValue())
            {
                parameters.setWhiteBalance(CameraSettings.getWhiteBalance());
            }
            if (CameraSettings.hasAntibandingValue())
            {
                parameters.setAntibanding(CameraSettings.getAntibanding());
            }
            if (CameraSettings.hasColorEffectValue())
            {
                parameters.setColorEffect(CameraSettings.getColorEffect());
            }
            if (CameraSettings.hasPreviewSizeValue())
            {
                parameters.setPreviewSize(CameraSettings.getPreviewWidth(), CameraSettings.getPreviewHeight());
            }
            if (parameters.isVideoStabilizationSupported() && CameraSettings.hasVideoStabilizationValue())
            {
                parameters.setVideoStabilization(CameraSettings.isVideoStabilization());
            }
            // Exposure compensation is reset to 0 and zoom to 0 on every start, whenever the
            // camera supports them.
            if (parameters.getMinExposureCompensation() != 0 || parameters.getMaxExposureCompensation() != 0)
            {
                parameters.setExposureCompensation(0);
            }
            if (parameters.isZoomSupported())
            {
                parameters.setZoom(0);
            }
            // The basic parameters are committed before the preview size is read back, so width
            // and height below are the size the camera actually took.
            camera.setParameters(parameters);

            int width = camera.getParameters().getPreviewSize().width;
            int height = camera.getParameters().getPreviewSize().height;

            // With no stored scan size, -1 makes chooseDimension fall back to 600. A changed
            // result is saved: a stored 1000 on a 1280x720 preview is stored back as 720.
            int scanSize;
            if (CameraSettings.hasScanSizeValue())
            {
                scanSize = CameraSettings.getScanSize();
            }
            else
            {
                scanSize = -1;
            }
            int chosenScanSize = chooseDimension(width, height, scanSize);
            if (scanSize != chosenScanSize)
            {
                CameraSettings.setScanSize("SETTING_CONTAINS_VALUE", chosenScanSize);
                scanSize = chosenScanSize;
            }

            if (focusAreaSupported)
            {
                Utils.logInfo("UICamera", "applySettings(): focus_area is supported");
                // Without a stored focus-area value, the parameters are not committed again and
                // the camera keeps its own focus areas.
                if (CameraSettings.hasFocusOnScanAreaValue())
                {
                    if (CameraSettings.isFocusOnScanArea())
                    {
                        Utils.logInfo("UICamera", "applySettings(): focus_area is enabled");
                        // Camera area coordinates range from -1000 to 1000
                        int fax = scanSize * 1000 / width;
                        // Area coordinates span -1000 to 1000 across the frame, so the half-extent
                        // scanSize * 1000 / size centres a box whose share of the frame is
                        // scanSize / size. For scanSize 600 on 1280x960, fax is 468 and fay is
                        // 625.
                        int fay = scanSize * 1000 / height;
                        Utils.logInfo("UICamera", "applySettings(): fax = \"" + fax + "\"");
                        Utils.logInfo("UICamera", "applySettings(): fay = \"" + fay + "\"");
                        Rect focusRect = new Rect(-fax, -fay, fax, fay);
                        Utils.logInfo("UICamera", "applySettings(): focus_rect = \"" + focusRect + "\"");
                        // 1000 is the highest weight Android accepts for an area; this single area
                        // is the only one in the list.
                        Camera.Area focusArea = new Camera.Area(focusRect, 1000);
                        Utils.logInfo("UICamera", "applySettings(): focus_area = \"" + focusArea + "\"");
                        List<Camera.Area> focusAreaList = new ArrayList<Camera.Area>();
                        focusAreaList.add(focusArea);
                        Utils.logInfo("UICamera", "applySettings(): focus_area_list \"" + focusAreaList + "\"");
                        parameters.setFocusAreas(focusAreaList);
                    }
                    else
                    {
                        Utils.logInfo("UICamera", "applySettings(): focus_area is not enabled");
                        Utils.logInfo("UICamera", "applySettings(): setting FocusAreas to null");
                        // A null list hands the choice of focus areas back to the camera.
                        parameters.setFocusAreas(null);
                    }
                    // The same Parameters object still carries every setting made above, so
                    // committing it again reapplies them together with the areas.
                    camera.setParameters(parameters);
                }
            }
            else
            {
                Utils.logInfo("UICamera", "applySettings(): focus_area is not supported");
            }

            if (meteringAreaSupported)
            {
                Utils.logInfo("UICamera", "applySettings(): metering_area is supported");
                if (CameraSettings.hasMeteringOnScanAreaValue())
                {
                    if (CameraSettings.isMeteringOnScanArea())
                    {
                        Utils.logInfo("UICamera", "applySettings(): metering_area is enabled");
                        // Metering uses the same centred box as focus: for scanSize 600 on a
                        // 1280x960 preview, max is 468 and may is 625.
                        int max = scanSize * 1000 / width;
                        int may = scanSize * 1000 / height;
                        Utils.logInfo("UICamera", "applySettings(): max = \"" + max + "\"");
                        Utils.logInfo("UICamera", "applySettings(): may = \"" + may + "\"");
                        Rect meteringRect = new Rect(-max, -may, max, may);
                        Utils.logInfo("UICamera", "applySettings(): metering_rect = \"" + meteringRect + "\"");
                        Camera.Area meteringArea = new Camera.Area(meteringRect, 1000);
                        Utils.logInfo("UICamera", "applySettings(): metering_area = \"" + meteringArea + "\"");
                        List<Camera.Area> meteringAreaList = new ArrayList<Camera.Area>();
                        meteringAreaList.add(meteringArea);
                        Utils.logInfo("UICamera", "applySettings(): metering_area_list \"" + meteringAreaList + "\"");
                        parameters.setMeteringAreas(meteringAreaList);
                    }
                    else
                    {
                        Utils.logInfo("UICamera", "applySettings(): metering_area is not enabled");
                        Utils.logInfo("UICamera", "applySettings(): setting MeteringAreas to null");
                        // A null list lets the camera choose its own metering areas.
                        parameters.setMeteringAreas(null);
                    }
                    // Committed only when a metering-area value is stored, as for focus areas.
                    camera.setParameters(parameters);
                }
            }
            else
            {
                Utils.logInfo("UICamera", "applySettings(): metering_area is not supported");
            }
        }
    }

    // Set the display orientation of the camera to match the screen rotation

    static
    void setCameraDisplayOrientation(Context contextIn) {

        // Needs an open camera, because the result is applied to the camera field at the end.
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(CameraSettings.getCameraId(), camInfo);

        Activity a = (Activity) contextIn;
        int rotation = a.getWindowManager().getDefaultDisplay().getRotation();

        // An unexpected rotation value leaves 0, which is treated like the natural orientation.
        int screenRotationDegrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                screenRotationDegrees = 0;
                break;

            case Surface.ROTATION_90:
                screenRotationDegrees = 90;
                break;

            case Surface.ROTATION_180:
                screenRotationDegrees = 180;
                break;

            case Surface.ROTATION_270:
                screenRotationDegrees = 270;
                break;
        }

        int result;

        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

            // Front cameras add the screen rotation and then mirror the result. Sensor 270 at
            // ROTATION_0 gives 270, then (360 - 270) % 360 = 90.
            result = (camInfo.orientation + screenRotationDegrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror

        } else {  // back-facing

            // Back cameras subtract the screen rotation. Sensor 90 at ROTATION_0 gives 90, so
            // displayRotated is true; at ROTATION_90 it gives 0 and displayRotated is false.
            result = (camInfo.orientation - screenRotationDegrees + 360) % 360;
        }

        displayRotated = result == 90 || result == 270;

        camera.setDisplayOrientation(result);
    }

    // Class PreviewWrapper ensures that the preview
    // (and the viewfinder overlay, if present) stays
    // on the center of the screen and keeps its aspect
    // ratio.

    public static
    class PreviewWrapper extends ViewGroup
    {
        /**
         * Lays out its children only in onLayout; the Preview comes first and the optional overlay
         * second.
         */
        public
        PreviewWrapper(Context context)
        {
            super(context);
        }

        /**
         * Fits the preview into this view's box without stretching, centres it, and sizes the
         * finder square from the fitted width. The work runs only when the bounds changed and
         * there is a child.
         */
        @Override
        protected
        void onLayout(boolean changed, int l, int t, int r, int b)
        {
            if (changed && getChildCount() > 0)
            {
                // Calculate preview left side (cL), top side (cT),
                // right side (cR) and bottom side (cB) in an aspect-
                // preserving manner inside the Preview
                // ViewGroup's bounding box

                final View previewLayer = getChildAt(0);
                // getChildAt returns null for a missing index, so without an overlay the finder
                // steps below are skipped.
                final View viewfinderOverlay = getChildAt(1);

                int cL, cT, cR, cB, cW, cH;
                final int vW = r - l;
                final int vH = b - t;
                // A box narrower than the preview ratio fills the width and is centred vertically.
                // A 1080x1920 box with ratio 1.333 gives cH 810, cT 555 and cB 1365.
                if ((vW * 1.0 / vH) < previewAspectRatio)
                {
                    cL = 0;
                    cR = vW;
                    cW = vW;
                    cH = (int) (vW / previewAspectRatio);
                    cT = (vH - cH) / 2;
                    cB = cT + cH;
                }
                else
                {
                    // A wider box fills the height and is centred horizontally. A 1920x1080 box
                    // with ratio 1.333 gives cW 1440 and cL 240.
                    cT = 0;
                    cB = vH;
                    cH = vH;
                    cW = (int) (vH * previewAspectRatio);
                    cL = (vW - cW) / 2;
                    cR = cL + cW;
                }
                if (viewfinderOverlay != null)
                {
                    // Calculate finder square size

                    if (!displayRotated)
                    {
                        // The square covers the same share of the fitted width as the scan size
                        // covers of the sensor side. Scan size 600 on a sensor side of 1280 in a
                        // 1080-wide preview gives 506.
                        finderSize = (int) (cW * ((double) CameraSettings.getScanSize() / portraitSensorSize));
                    }
                    else
                    {
                        finderSize = (int) (cW * ((double) CameraSettings.getScanSize() / landscapeSensorSize));
                    }
                }
                previewLayer.layout(cL, cT, cR, cB);
                if (viewfinderOverlay != null)
                {
                    // The overlay gets the same box as the preview, so the centred finder lines up
                    // with the centre of the image.
                    viewfinderOverlay.layout(cL, cT, cR, cB);
                }
            }
        }
    }

    // The real dimensions of the preview layer
    // are set in class PreviewWrapper

    public static
    class Preview extends SurfaceView implements SurfaceHolder.Callback
    {
        /**
         * The holder is taken when the field is initialised, and the constructor registers this
         * view for surface events on it.
         */
        private SurfaceHolder holder = getHolder();

        public
        Preview(Context context)
        {
            super(context);

            holder.addCallback(this);
        }

        /**
         * Runs once the surface exists: it attaches the camera, starts the preview and requests
         * the first frame. It expects startCamera to have opened the camera.
         */
        @Override
        public
        void surfaceCreated(SurfaceHolder holder)
        {
            try
            {
                UICamera.camera.setPreviewDisplay(holder);
                UICamera.camera.startPreview();
            }
            catch (IOException e)
            {
                // A failed attach is only logged; the frame request and the focus setup below
                // still run.
                Log.e("UICamera", "Error setting camera preview: " + e.getMessage());
            }
            // The first frame is requested right after the preview starts; further frames need
            // more requestOneShotPreview calls.
            UICamera.requestOneShotPreview();

            String focusMode = UICamera.camera.getParameters().getFocusMode();

            // Only the "auto" and "macro" focus modes get an AutoFocusManager; every other mode
            // runs without one.
            if(focusMode.equals("auto") || focusMode.equals("macro")) {
                UICamera.autoFocusHelper = new AutoFocusManager();
            }
        }

        /**
         * Nothing is stopped here; the camera is only released through releaseCamera.
         */
        @Override
        public
        void surfaceDestroyed(SurfaceHolder holder)
        {
        }

        @Override
        public
        void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
            // Returns early when no surface is present; a size or format change otherwise causes
            // no action.
            if (this.holder.getSurface() == null)
            {
                return;
            }
        }
    }

    // The viewfinder overlay square and cross hairs in
    // the center thereof.

    public static
    class FinderOverlay extends View
    {
        /**
         * Stroke paint shared by the square and the cross hair, configured once in the
         * constructor.
         */
        private Paint paint;

        public
        FinderOverlay(Context context)
        {
            super(context);

            float strokeWidth = DimensionLoader.viewfinderLineWidth;

            paint = new Paint();
            paint.setColor(getResources().getColor(R.color.viewfinder));
            paint.setStrokeWidth(strokeWidth);
            // STROKE style draws only the outline of the square, so the preview stays visible
            // inside it.
            paint.setStyle(Paint.Style.STROKE);

        }

        /**
         * Draws a square of finderSize centred in the view, with a cross at its centre whose arms
         * reach three line widths each way.
         */
        @Override
        protected
        void onDraw(Canvas canvas)
        {
            int width = getWidth();
            int height = getHeight();

            // In a 1080x810 view with finderSize 506, the square spans 287 to 793 horizontally and
            // 152 to 658 vertically, with its centre at 540, 405.
            int fL = (width - UICamera.finderSize) / 2;
            int fR = fL + UICamera.finderSize;
            int fT = (height - UICamera.finderSize) / 2;
            int fB = fT + UICamera.finderSize;
            int fX = (fR + fL) / 2;
            int fY = (fB + fT) / 2;

            int crossHairLength = (int) (DimensionLoader.viewfinderLineWidth * 3);

            canvas.drawRect(fL, fT, fR, fB, paint);
            canvas.drawLine(fX - crossHairLength, fY, fX + crossHairLength, fY, paint);
            canvas.drawLine(fX, fY - crossHairLength, fX, fY + crossHairLength, paint);
        }
    }
}
