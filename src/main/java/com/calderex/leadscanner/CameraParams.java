/*
 * Keeps an ordered list of candidate values for each camera setting in static lists shared by the
 * whole process, with the preferred value at index 0. The lists are built in three steps that must
 * run in order. resetDefaults fills them with fixed defaults, applyDeviceOverrides replaces some
 * of them when the device signature starts with a known prefix, and applySavedSettings inserts
 * saved values in front. describe renders each list as one comma-joined text line. The getters
 * hand out the live lists themselves rather than copies, so a change made through one is seen by
 * every later reader.
 */
package com.calderex.leadscanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraParams {
	private static final String tag = CameraParams.class.getSimpleName();
	/**
	 * Like the lists below, this is a raw List of Strings in priority order, with index 0 as the
	 * preferred value; the raw type lets applySavedSettings insert map values without a cast.
	 */
	private static List previewSizes = new ArrayList();
	private static List previewFpsRanges = new ArrayList();
	private static List flashModes = new ArrayList();
	private static List focusModes = new ArrayList();
    private static List focusOnScanAreaModes = new ArrayList();
    private static List meteringOnScanAreaModes = new ArrayList();
	private static List whiteBalanceModes = new ArrayList();
	private static List antibandingModes = new ArrayList();
	private static List colorEffects = new ArrayList();
	private static List sceneModes = new ArrayList();
	private static List videoStabilizations = new ArrayList();
	private static List scanSizes = new ArrayList();
	private static List dimensionCorrectionFactors = new ArrayList();

    /**
     * Joins the values with commas and ends with a newline: ["off","auto"] gives "off,auto\n", and
     * an empty list gives just "\n" because the trailing-comma removal is skipped when nothing was
     * appended.
     */
    private static String glueValues(List v) {
        StringBuilder sb = new StringBuilder();
        for (String s: (List<String>)v) {
            sb.append(s);
            sb.append(",");
        }
        if (sb.length()>0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("\n");
        return sb.toString();
    }

	/**
	 * Clears each list before adding, so repeated calls restore the same defaults without
	 * duplicates. Calling this after applyDeviceOverrides or applySavedSettings discards their
	 * changes.
	 */
	static void resetDefaults() {
		previewSizes.clear();
		previewSizes.add("PREF_AUTO");
		previewFpsRanges.clear();
		previewFpsRanges.add("PREF_DONT_TOUCH");
		flashModes.clear();
		flashModes.add("off");
		flashModes.add("auto");
		flashModes.add("torch");
		// PREF_DONT_TOUCH is added after the real modes, so it is the lowest-priority candidate in
		// this list.
		flashModes.add("PREF_DONT_TOUCH");

		focusModes.clear();
		focusModes.add("macro");
	    focusModes.add("auto");
	    focusModes.add("continuous-picture");
		focusModes.add("PREF_DONT_TOUCH");

		focusOnScanAreaModes.clear();
		focusOnScanAreaModes.add("PREF_ENABLE");

		meteringOnScanAreaModes.clear();
		meteringOnScanAreaModes.add("PREF_ENABLE");

		whiteBalanceModes.clear();
		whiteBalanceModes.add("auto");
		whiteBalanceModes.add("PREF_DONT_TOUCH");

		antibandingModes.clear();
		antibandingModes.add("50hz");
		antibandingModes.add("auto");
		antibandingModes.add("off");
		antibandingModes.add("PREF_DONT_TOUCH");

		colorEffects.clear();
		colorEffects.add("none");
		colorEffects.add("PREF_DONT_TOUCH");

		sceneModes.clear();
		sceneModes.add("PREF_DONT_TOUCH");

		videoStabilizations.clear();
		videoStabilizations.add("PREF_DONT_TOUCH");

		scanSizes.clear();
		scanSizes.add("PREF_AUTO");
		dimensionCorrectionFactors.clear();
		dimensionCorrectionFactors.add("PREF_AUTO");
	}
    /**
     * Tests UIUtil.deviceSignature against a chain of prefixes, and the first match wins; a
     * signature matching none of them leaves the lists as resetDefaults set them. Run it after
     * resetDefaults, which would undo it, and before applySavedSettings, so saved values still end
     * up in front.
     */
    static void applyDeviceOverrides() {
        final String deviceSignature = UIUtil.deviceSignature;
        if ( deviceSignature.startsWith("__asus__Nexus 7__razor") ) {
			// Replaces PREF_AUTO with a fixed factor, which getDimensionCorrectionFactor returns
			// unless a saved value is later inserted ahead of it.
			dimensionCorrectionFactors.clear();
			dimensionCorrectionFactors.add("1.0072");
			// The whole focus list is rebuilt so that continuous-picture is the first choice on
			// this device, ahead of macro.
			focusModes.clear();
			focusModes.add("continuous-picture");
			focusModes.add("macro");
			focusModes.add("auto");
        } else if ( deviceSignature.startsWith("__asus__Nexus 7__nakasi") ) {
			dimensionCorrectionFactors.clear();
			dimensionCorrectionFactors.add("1.015");
		} else if (deviceSignature.startsWith("__asus__ME173X__")) {
			dimensionCorrectionFactors.clear();
			dimensionCorrectionFactors.add("1.013");
        } else if (deviceSignature.startsWith("__samsung__GT-P7310__")) {
			;
        } else if (deviceSignature.startsWith("__asus__ME371MG__")) {
			;
        } else if (deviceSignature.startsWith("__samsung__GT-P3110__")) {
			;
        } else if (deviceSignature.startsWith("__samsung__GT-I9300__")) {
        } else if (deviceSignature.startsWith("__samsung__Galaxy Nexus__")) {
        } else if (deviceSignature.startsWith("__samsung__SM-G900F__")) {
        } else if (deviceSignature.startsWith("__HTC__HTC Sensation Z710e__")) {        
			;
        }
    }

    // saved settings take precedence over the defaults
    static void applySavedSettings() {
		// Each saved key present is inserted at index 0 without removing anything, so the defaults
		// stay behind it as fallbacks. With FocusMode saved as "auto", focusModes becomes [auto,
		// macro, auto, continuous-picture, PREF_DONT_TOUCH]. Nothing is cleared, so a second call
		// without resetDefaults in between inserts the saved values again.
		HashMap settingsMap;

        if ( CameraSettingsReporter.isSettingsSaved() ) {
            // loadSettings fills CameraSettingsReporter.settingsMap, which is read right after;
            // keys absent from the map leave their list untouched.
            CameraSettingsReporter.loadSettings();

            settingsMap = CameraSettingsReporter.settingsMap;
            if (settingsMap.containsKey("PreviewSize"))
                previewSizes.add(0, settingsMap.get("PreviewSize") );
            if (settingsMap.containsKey("PreviewFpsRange"))
                previewFpsRanges.add(0, settingsMap.get("PreviewFpsRange") );
            if (settingsMap.containsKey("FlashMode"))
                flashModes.add(0,  settingsMap.get("FlashMode") );
            if (settingsMap.containsKey("FocusMode"))
                focusModes.add(0,  settingsMap.get("FocusMode") );
            if (settingsMap.containsKey("FocusOnScanArea"))
                focusOnScanAreaModes.add(0,  settingsMap.get("FocusOnScanArea") );
            if (settingsMap.containsKey("MeteringOnScanArea"))
                meteringOnScanAreaModes.add(0,  settingsMap.get("MeteringOnScanArea") );
            if (settingsMap.containsKey("WhiteBalance"))
                whiteBalanceModes.add(0,  settingsMap.get("WhiteBalance") );
            if (settingsMap.containsKey("Antibanding"))
                antibandingModes.add(0,  settingsMap.get("Antibanding") );
            if (settingsMap.containsKey("ColorEffect"))
                colorEffects.add(0,  settingsMap.get("ColorEffect") );
            if (settingsMap.containsKey("SceneMode"))
                sceneModes.add(0,  settingsMap.get("SceneMode") );
            if (settingsMap.containsKey("VideoStabilization"))
                videoStabilizations.add(0,  settingsMap.get("VideoStabilization") );
            if (settingsMap.containsKey("ScanSize"))
                scanSizes.add(0,  settingsMap.get("ScanSize") );
            if (settingsMap.containsKey("DimensionCorrectionFactor"))
                dimensionCorrectionFactors.add(0,  settingsMap.get("DimensionCorrectionFactor") );
        } // if device has settings saved by CameraSettingsReporter
    }

    /**
     * Builds thirteen lines, one per list, each led by UIUtil.indentation and a label; glueValues
     * supplies the comma-joined values and the closing newline. The 5000 is only the builder's
     * starting capacity.
     */
    static String describe() {
        StringBuilder sb = new StringBuilder(5000);
        sb.append(UIUtil.indentation + "preview size: "     + glueValues(previewSizes));
        sb.append(UIUtil.indentation + "preview fps range: "+ glueValues(previewFpsRanges));
        sb.append(UIUtil.indentation + "flash mode: "       + glueValues(flashModes));
        sb.append(UIUtil.indentation + "focus mode: "       + glueValues(focusModes));
        sb.append(UIUtil.indentation + "focus on scan area: "    + glueValues(focusOnScanAreaModes));
        sb.append(UIUtil.indentation + "metering on scan area: " + glueValues(meteringOnScanAreaModes));
        sb.append(UIUtil.indentation + "white balance: "    + glueValues(whiteBalanceModes));
        sb.append(UIUtil.indentation + "antibanding: "      + glueValues(antibandingModes));
        sb.append(UIUtil.indentation + "color effect: "     + glueValues(colorEffects));
        sb.append(UIUtil.indentation + "scene mode: "       + glueValues(sceneModes));
        sb.append(UIUtil.indentation + "video stabilization: "  + glueValues(videoStabilizations));
        sb.append(UIUtil.indentation + "scan size: "            + glueValues(scanSizes));
        sb.append(UIUtil.indentation + "dimension correction factor: "  + glueValues(dimensionCorrectionFactors));
        return sb.toString();
    }

    /**
     * Returns the first entry, which is a saved value, a device factor such as "1.015", or the
     * default "PREF_AUTO", depending on which setup step put it first; an empty list also yields
     * "PREF_AUTO".
     */
    public static String getDimensionCorrectionFactor() {
		String dimensionCorrectionFactor = "PREF_AUTO";
        if ( ! dimensionCorrectionFactors.isEmpty() ) {
			dimensionCorrectionFactor = (String) dimensionCorrectionFactors.get(0);
		}
		return dimensionCorrectionFactor;
    }

    /**
     * Returns the live static list, not a copy, so adding or removing through it changes what
     * describe prints and what every other caller sees.
     */
    public static List<String> getFocusModes() {
        return focusModes;
    }

    public static List<String> getFocusOnScanAreaModes() {
        return focusOnScanAreaModes;
    }

    public static List<String> getMeteringOnScanAreaModes() {
        return meteringOnScanAreaModes;
    }

    public static List<String> getFlashModes() {
		return flashModes;
    }

    public static List<String> getPreviewSizes() {
		return  previewSizes;
	}

    public static List<String> getAntibandingModes() {
		return antibandingModes;
	}

    public static List<String> getWhiteBalanceModes() {
		return whiteBalanceModes;
	}

    public static List<String> getColorEffects() {
		return colorEffects;
	}

    public static List<String> getSceneModes() {
		return sceneModes;
	}

    public static List<String> getVideoStabilizations() {
		return videoStabilizations;
	}

    /**
     * Raw-typed unlike the other getters, so callers receive Object elements and must cast them.
     */
    public static List getScanSizes() {
		return scanSizes;
	}

} // class CameraParams
