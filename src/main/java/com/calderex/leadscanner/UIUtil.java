/*
 * Static helpers that run the lead scanner's screens: they launch each activity with an Intent,
 * handle the scanner activity's result, and restyle views on the calling activity. handleUIScan is
 * the central path. A barcode returned under request code 14 is dispatched by its prefix, and a
 * visitor badge is merged with any earlier scan and stored. The user is then routed to compulsory
 * sales, compulsory qualifiers or the record details. probeAndSetDeviceProperties collects build,
 * display and app facts into cached report strings and into public static pixel, dpi and inch
 * fields; probeDisplaySignature and applyLayoutSizes read those fields afterwards, so display
 * probing has to run first. An optional stopwatch, started by toUIScanner and stopped at the beep
 * and at scan commit, reports its timings through debug notification slots, and most methods cast
 * the given Context to Activity.
 */
package com.calderex.leadscanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class UIUtil {
	private static final String logTag = UIUtil.class.getSimpleName();
	
	/**
	 * Built once when the class loads by joining manufacturer, model, product and OS release
	 * between double underscores, e.g. "__Maker__Model__Product__9__". probeAppInfo copies it into
	 * the application report.
	 */
	public final static String deviceSignature = "__" + Build.MANUFACTURER + "__" + Build.MODEL + "__" + Build.PRODUCT + "__" + Build.VERSION.RELEASE + "__";
	public static boolean debugEnabled = true;
	public static long timestamp = 0;
	/**
	 * Set by probeDisplayProperties when the averaged xdpi/ydpi lies outside the range accepted
	 * for the reported density bucket. It is reset to false at the start of every probe, so it
	 * always reflects the latest one.
	 */
	public static boolean dpiInsane = false;
	/**
	 * densityDpi divided by the averaged xdpi/ydpi when dpiInsane is set, otherwise exactly 1.0.
	 * For example, densityDpi 320 with an average of 96 gives about 3.33.
	 */
	public static double dpiCorrectionFactor = 1.0;
	/**
	 * Report sections cached by probeGeneralProperties, probeDisplayProperties and probeAppInfo
	 * and joined by getProbeReport. Each one stays null until its probe has run, and string
	 * concatenation then prints it as "null".
	 */
	private static String mDeviceInfo = null;
	private static String mDisplayInfo = null;
	private static String mAppInfo = null;
	/**
	 * Built by probeDisplaySignature and returned unchanged by getDisplaySignature. It is null
	 * until the first probe call.
	 */
	private static String mDisplaySignature = null;
	private static String mCachedText = null;
	
	/**
	 * Counted down by probeDisplaySignature so that only its first two calls recompute the
	 * signature. From the third call on it returns at once and the value from the second call is
	 * kept.
	 */
	private static int mProbeCallsRemaining = 2;
	/**
	 * Screen size in physical pixels, sorted by side length rather than by width and height, so
	 * the values stay the same in either orientation. Filled by probeDisplayProperties.
	 */
	public static int mScreenLongSidePixels = 0;
	public static int mScreenShortSidePixels = 0;
	/**
	 * Plain mean of the xdpi and ydpi reported by DisplayMetrics, taken before any sanity check.
	 */
	public static double mComputedPhysicalAverageDpi = 0;
	/**
	 * Either the computed average or densityDpi, depending on dpiInsane. All inch sizes are pixel
	 * counts divided by this value.
	 */
	public static double mUsedPhysicalDpi = 0;
	/**
	 * Width here means the long side and height the short side, whatever the current orientation.
	 */
	public static double mPhysicalWidthInches = 0;
	public static double mPhysicalHeightInches = 0;
	public static double mPhysicalDiagonalInches = 0;
	/**
	 * Diagonal formatted with one decimal in the US locale, e.g. "6.9". It becomes the first field
	 * of the display signature.
	 */
	public static String mPhysicalSizeText;
	static String separatorLine = "============================================\n";
	static String indentation = "        ";
	
	/**
	 * Shared by the whole scan path: toUIScanner starts its marks, markBeepTiming and handleUIScan
	 * stop two of them, and dumpStopwatch publishes the text. Each of these uses checks
	 * mUiStopwatchEnabled first.
	 */
	public static Stopwatch uiStopwatch = new Stopwatch("UI after toUIScanner()");
	public static boolean mUiStopwatchEnabled = false;
	
	public static String getLocalizedString(String idString) {
		BaseApplication application = BaseApplication.getInstance();
	    ReaderConfig config = application.getConfig();
	    
		return config.getLocalized(idString);
	    
	}
	
	/**
	 * Plays the same sound as markBeepTiming but leaves the stopwatch untouched.
	 */
	public static void markScanTiming() {
		BaseApplication application = BaseApplication.getInstance();
		application.playSound(6);
	}

    /**
     * Stops the "Until beep" mark before the sound is played, so the measured time ends just
     * before the audible feedback. handleUIScan calls it once a badge from an accepted show is
     * recognised.
     */
    public static void markBeepTiming() {
    	if (mUiStopwatchEnabled) {
    		uiStopwatch.stop("Until beep");
    	}
		BaseApplication application = BaseApplication.getInstance();
		application.playSound(6);
	}

	public static void clearDebugNotification (int index)
	{
		// Indexes 1 to 4 select one of the four debug slots, mirroring sendDebugNotificationText.
		// Any other index is ignored without logging.
		switch (index) {
		case 1: 
			BaseApplication.getInstance().removeSlot(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_1);
			break;
		case 2:
			BaseApplication.getInstance().removeSlot(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_2);
			break;
		case 3:
			BaseApplication.getInstance().removeSlot(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_3);
			break;
		case 4:
			BaseApplication.getInstance().removeSlot(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_4);
		}

	} // clearDebugNotification

	/**
	 * start Developer Settings activity.
	 * 
	 * @param context
	 */
	public static void toDevelopmentSettings(Context context) {
		Utils.logInfo(logTag, "toDevelopmentSettings() invoked!");
		// Reached from handleUIScan when a developer code matches. It uses plain startActivity, so
		// no result comes back to the caller.
		Intent i = new Intent(context, UIDevelopmentSettingsActivity.class);
		// CLEAR_TOP finishes any activities above an existing instance of the target in the task,
		// so repeated navigation does not stack copies. Every launcher in this class adds this
		// flag and turns off the transition animation with overridePendingTransition(0, 0).
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
		((Activity) context).overridePendingTransition(0, 0);

	} // toDevelopmentSettings()
	
	/**
	 * handles the result of the UIScanner activity:
	 * visitor badges (QR), developer settings codes and registration codes.
	 */
	public static void handleUIScan(Context context, int requestCode, int resultCode, Intent intent) {
		BaseApplication application = BaseApplication.getInstance();
		ReaderConfig config = application.getConfig();
		// These two locals carry the outcome of barcode handling down to the routing block after
		// the switch. visitorRecord stays null for every barcode that is not an accepted visitor
		// badge, which skips the routing.
		boolean rescan = false;
		VisitorRecord visitorRecord = null;
		// Only request code 14 is handled here, the code toUIScanner passes to
		// startActivityForResult. Any other code only logs an error.
		switch (requestCode) {
		case 14:		
			switch (resultCode) {
			case Activity.RESULT_OK:
				// The scanner activity returns the decoded text in the "SCAN_RESULT" extra. Its
				// prefix selects one of three formats, and any other text is reported as
				// undecodable.
				String barcode = intent.getStringExtra("SCAN_RESULT");

				if (barcode.startsWith("QR:")){ //This is a QR code scan

					Log.d(logTag, "handleUIScan(): QR_CODE: " + barcode);
					ReaderConfig currentConfig = application.getConfig();
					// A fresh record is built against the current config and flagged as a QR scan
					// before the text after the "QR:" prefix is parsed. A null parse result
					// discards the record, so no storing or navigation follows.
					visitorRecord = new VisitorRecord(currentConfig);

					visitorRecord.markQrScan();

					if (visitorRecord.parseQrScanData(barcode.substring(3)) == null) {
						Log.w(logTag, "HandleScan(): setQrScanData() returned null!");
						visitorRecord = null;
					}
				} else if (barcode.startsWith("MBR3DEVS|")) {
					// Splitting with limit -1 keeps trailing empty fields, so "MBR3DEVS|" still
					// yields two elements, the second one empty.
					String[] parts = barcode.split("\\|", -1);
				
					String scannedRandom = parts[1];
					
					int showid = config.getShowNumber();
					
					// The expected code depends only on the show number. The number is repeated
					// three times after "SHOW" (show 7 gives "SHOW777"), hashed with SHA-1,
					// converted to hex, cut to its first 10 characters and upper-cased.
					String toEncrypt = String.format("SHOW%s%s%s", showid, showid, showid);

					MessageDigest digest;
					try {
						digest = MessageDigest.getInstance("SHA1");
						
						byte[] bytes = toEncrypt.getBytes();
						digest.update(bytes, 0, bytes.length);
						
						String result = Utils.bytesToHex(digest.digest()).substring(0, 10).toUpperCase();

						// The comparison is exact and case-sensitive. On a mismatch nothing is
						// shown, and visitorRecord stays null, so no routing follows either.
						if (scannedRandom.equals(result)) {
							toDevelopmentSettings(context);
						} 

					} catch (NoSuchAlgorithmException e) {
						Log.e(logTag, "Exception while processing MBR3DEVS: " + e);
					}
				} else if (barcode.startsWith("MBR3REG|")) {
					String[] parts = barcode.split("\\|");
				
					String usertoken = parts[1];
					
					String showtoken = parts[2];
					
					Log.d(logTag, String.format("handleUIScan(): MBR3REG: %s", application.getAndroidId()));
					
					// The user token and show token are joined without a separator and handed to
					// HttpPoster for activation. This branch neither navigates nor sets
					// visitorRecord.
					HttpPoster.getInstance().requestActivation(usertoken+showtoken);

				} else {
					// Unknown prefixes log the full text and show a severe test notification; the
					// user stays on the current screen.
					Utils.logInfo(logTag, "handleUIScan(): scan could not be decoded: \"" + barcode + "\"");
					sendTestNotification(getLocalizedString("UI_scan_could_not_be_decoded"));
				}
				
				if (visitorRecord != null){ //Yay, scan decoded.
				
					ConfigState configState = config.getConfigState();
				
					// Badges are accepted only once the config is complete. This early return
					// skips both the stopwatch stop and the routing below.
					if (configState != ConfigState.CONFIG_COMPLETE) {
						Utils.logInfo(logTag, "handleUIScan(): visitor badge scanning is not possible: \"" + barcode + "\"");
						sendTestNotification(getLocalizedString("UI_visitor_scans_not_possible"));
						return; // reject scan
					}
				
					ScanStore db = application.getLeadsDatabase();
					VisitorGuestType status = visitorRecord.getVisitor();
				
					// The four listed guest types are accepted. Every other status falls to
					// default, which notifies the user and returns to the Home screen without
					// storing anything.
					switch (status) {
					case VISITOR_GUEST_THIS_SHOW:
					case VISITOR_GUEST_THIS_SUB_SHOW:
					case VISITOR_GUEST_OTHER_SUB_SHOW:
					case VISITOR_GUEST_GUEST_SHOW:
						Utils.logInfo(logTag, "badge scanned (visitor_status = " + status + "): \"" + barcode + "\"");
						Utils.logInfo(logTag, visitorRecord.toString());
						markBeepTiming();
											
						//Check if it was already scanned
						VisitorRecord previouslyScannedRecord = db.getScanByVisitorId(visitorRecord.getVisitorId());
						
						// A badge already in the database under the same visitor id is not stored
						// twice. The earlier record is reused instead: it is marked as a rescan,
						// given the current time and an extra note, and then replaces
						// visitorRecord.
						if (previouslyScannedRecord != null) {
							Log.d(logTag, "old_sr: " + previouslyScannedRecord.toString());
							previouslyScannedRecord.markRescan();
							Log.e(logTag, "new_sr: " + previouslyScannedRecord.toString());
							
							String previousTimeGetter = previouslyScannedRecord.getFieldByName("scan_time");
							
							// An empty, missing or non-numeric stored scan_time leaves
							// previousTime at 0. The note then shows whatever config.formatDate
							// returns for 0.
							long previousTime = 0L;

							if (previousTimeGetter != null && !previousTimeGetter.isEmpty()) {
								try {
									previousTime = Long.parseLong(previousTimeGetter);
								} catch (NumberFormatException nfe) {
									// leave at 0
							    }
							}
							
							String prevScanString = config.formatDate(previousTime);
							
							long newTime = application.getCurrentTimeMillis();
							
							String newScanString = config.formatDate(newTime);
							
							Log.v(logTag,  "This badge was previously scanned at " + prevScanString + "!");
							Log.v(logTag,  "This badge was rescanned at " + newScanString + "!");
							// Appends one line to the existing notes: a newline, the localized
							// rescan text, a space, the formatted previous time and "!".
							String newNotes = previouslyScannedRecord.getFieldByName("visitor_notes") + "\n" + config.getLocalized("UI_notes_rescan2") + " " + prevScanString + "!\n";
							
							// scan_time is overwritten only after its previous value has been
							// formatted into the note, so the note keeps the original scan time.
							previouslyScannedRecord.setFieldByName("scan_time", Long.toString(newTime));
							previouslyScannedRecord.setFieldByName("visitor_notes", newNotes);
							
							visitorRecord = previouslyScannedRecord;
							rescan = true;
						}
						Log.e(logTag, "sr yyy: " + visitorRecord.toString());

						
						// storeScan receives either the new record or the updated earlier one. The
						// scan id used for routing is read from this same record afterwards.
						db.storeScan(visitorRecord);
						Log.d(logTag, "Saved scan record: " + visitorRecord.toString());
						Log.e(logTag, "Scan id = " + visitorRecord.getScanId());

						// Runs after every stored badge scan, once the record is in the database.
						HttpPoster.getInstance().queueTransactions(true);
						
						
						break;
					default: // not this show or subshow
						Utils.logInfo(logTag, "badge not from valid show (visitor_status = " + status + "): \"" + barcode + "\"");
						Utils.logInfo(logTag, visitorRecord.toString());
						sendTestNotification(getLocalizedString("UI_badge_no_valid_show"));						
						toHome(context, false);
						return; // reject scan
					}
				}

			break;
			case Activity.RESULT_CANCELED:
				sendTestNotification(getLocalizedString("UI_scan_was_cancelled"));
				break;
			case 9999: // scan timed out
				sendTestNotification(getLocalizedString("UI_scan_timed_out"));
				break;
			} 
		break;
			default:
				Log.e(logTag, "handleUIScan(): unknown requestCode!!: \"" + requestCode + "\"");

			
		}

		// Reached after every handled result except the two rejection returns above. It stops the
		// commit mark whether or not a badge was decoded.
		if (UIUtil.isUiStopwatchEnabled()) {
			UIUtil.uiStopwatch.stop("Until scan commit");
		}
		
//		 ok, scan has been read
			if (visitorRecord != null) {
				if (UIUtil.isUiStopwatchEnabled()) {
					// Publishes the timings to debug slots before navigation starts.
					dumpStopwatch();
				}

				Log.e(logTag, "sr zzz: " + visitorRecord.toString());
				
				// Routing order: a non-null prps array for the selected program leads to
				// compulsory sales; otherwise forced qualifiers (exactly "yes") lead to compulsory
				// qualifiers; otherwise the user goes straight to record details with
				// processVisitorBadge set. handleScanAfterSales continues the same chain after the
				// sales step.
				if (config.getPrpsArray( config.getSelectedProgram()) != null) {
					toCompulsorySales(context, visitorRecord.getScanId(), rescan);
				} else if (config.getQualifierForcing().equals("yes")) {
					toCompulsoryQualifiers(context, visitorRecord.getScanId(), rescan);
				} else {
					toRecordDetails(context, visitorRecord.getScanId(), true);
				}

			}
		
		

	}

	/**
	 * start Record Edit Notes activity.
	 * 
	 * @param context
	 */
	public static void toRecordEditNotes(Context context, long scanId) {
		Utils.logInfo(logTag, "toRecordEditNotes() invoked!: scan_id=\"" + scanId + "\"");
		// The result comes back to the calling activity under request code 12. handleUIScan would
		// log it as an unknown request code.
		Intent i = new Intent(context, UIRecordEditNotesActivity.class);
		// SCAN_ID is put as a long, so the receiving side must read it with getLongExtra.
		i.putExtra("SCAN_ID", scanId);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		((Activity) context).startActivityForResult(i, 12);
		((Activity) context).overridePendingTransition(0, 0);

	} // toRecordEditNotes()

	/**
	 * start Record Edit Qualifiers activity.
	 * 
	 * @param context
	 */
	public static void toRecordEditQualifiers(Context context, long scanId) {
		Utils.logInfo(logTag, "toRecordEditQualifiers() invoked!: scan_id=\"" + scanId + "\"");
		// Same pattern as toRecordEditNotes, with request code 13 for the result.
		Intent i = new Intent(context, UIRecordEditQualifiersActivity.class);
		i.putExtra("SCAN_ID", scanId);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		((Activity) context).startActivityForResult(i, 13);
		((Activity) context).overridePendingTransition(0, 0);

	} // toRecordEditQualifiers()

	/**
	 * start Record Edit Salesreps activity.
	 * 
	 * @param context
	 */
	public static void toRecordEditSales(Context context, long scanId, int salesRepId) {
		Utils.logInfo(logTag, "toRecordEditSales() invoked!: scan_id=" + scanId + "\", old_salesrep=\"" + salesRepId + "\"");
		Intent i = new Intent(context, UIRecordEditSalesActivity.class);
		i.putExtra("SCAN_ID", scanId);
		// OLD_SALESREP carries the currently assigned sales rep id as an int extra next to the
		// scan id. The result returns under request code 10.
		i.putExtra("OLD_SALESREP", salesRepId);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		((Activity) context).startActivityForResult(i, 10);
		((Activity) context).overridePendingTransition(0, 0);

	} // toRecordEditSales()

	/**
	 * start Record Edit Presentation Type activity.
	 * 
	 * @param context
	 */
	public static void toRecordEditPresentation(Context context, long scanId, String presentationType) {
		Utils.logInfo(logTag, "toRecordEditPresentation() invoked!: scan_id=" + scanId + "\", scan_presentation=\"" + presentationType + "\"");
		Intent i = new Intent(context, UIRecordEditPresentationActivity.class);
		i.putExtra("SCAN_ID", scanId);
		// The current presentation type travels as a String extra. The result returns under
		// request code 11.
		i.putExtra("SCAN_PRESENTATION", presentationType);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		((Activity) context).startActivityForResult(i, 11);
		((Activity) context).overridePendingTransition(0, 0);

	} // toRecordEditPresentation()

	/**
	 * start Record Details activity.
	 * 
	 * @param context
	 */
	public static void toRecordDetails(Context context, long scanId, boolean processVisitorBadge) {
		Utils.logInfo(logTag, "toRecordDetails() invoked!: scan_id=" + scanId + "\", from_process_visitor_badge=\"" + processVisitorBadge + "\"");
		Intent i = new Intent(context, UIRecordDetailsActivity.class);
		i.putExtra("SCAN_ID", scanId);
		// handleUIScan and handleScanAfterSales both pass true here, marking the screen as reached
		// straight from badge handling.
		i.putExtra("FROM_PROCESS_VISITOR_BADGE", processVisitorBadge);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
		((Activity) context).overridePendingTransition(0, 0);
	} // toRecordDetails()

	/**
	 * start InfoDialog activity.
	 */
	public static void toInfoDialog(Context context, String title, String content) {
		Utils.logInfo(logTag, "toInfoDialog() invoked!");
		Intent i = new Intent(context, UIInfoDialogActivity.class);
		i.putExtra("TITLE", title);
		i.putExtra("CONTENT", content);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
		((Activity) context).overridePendingTransition(0, 0);
	}

	/**
	 * start (special) ErrorDialog activity.
	 */
	public static void toErrorDialog(Context context, String errorId, String title, String content) {
		Utils.logInfo(logTag, "toErrorDialog(\"" + errorId + "\", \"" + title + "\", \"" + content + "\") invoked!");
		Intent i = new Intent(context, UIInfoDialogActivity.class);
		i.putExtra("TITLE", title);
		i.putExtra("CONTENT", content);
		// This launches the same activity as toInfoDialog; only the BACKGROUND "red" and ERROR_ID
		// extras set it apart.
		i.putExtra("BACKGROUND", "red");
		i.putExtra("ERROR_ID", errorId);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
		((Activity) context).overridePendingTransition(0, 0);
	}

	/**
	 * start the UIScanner activity.
	 * @param context
	 * @param marvel_locked 
	 */
	public static void toUIScanner(Context context, boolean marvel_locked) {
		// Starts the stopwatch marks before the scanner launches, so all timings are measured from
		// this call. Does nothing while the stopwatch is disabled.
		logScanStopwatchMarks();
		Utils.logInfo(logTag, "toUIScanner() invoked!, marvel_locked = \"" + marvel_locked + "\"");
		Intent i = new Intent(context, UIScannerActivity.class);
		i.putExtra("MARVEL_LOCKED", marvel_locked);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		((Activity) context).startActivityForResult(i, 14);
		((Activity) context).overridePendingTransition(0, 0);
	}

	public static void sendDebugNotificationText(String text, int index)
	{
		// Indexes 1 to 4 select a debug slot. Each slot gets EXTREME priority and the same
		// remaining arguments, and any other index is ignored.
		switch (index) {
		case 1: 
			BaseApplication.getInstance().setSlot(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_1, NotificationPriority.BASE_NOTIFICATION_PRIORITY_EXTREME, false, text, 20);
			break;
		case 2:
			BaseApplication.getInstance().setSlot(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_2, NotificationPriority.BASE_NOTIFICATION_PRIORITY_EXTREME, false, text, 20);
			break;
		case 3:
			BaseApplication.getInstance().setSlot(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_3, NotificationPriority.BASE_NOTIFICATION_PRIORITY_EXTREME, false, text, 20);
			break;
		case 4:
			BaseApplication.getInstance().setSlot(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_4, NotificationPriority.BASE_NOTIFICATION_PRIORITY_EXTREME, false, text, 20);
			break;
		}

	} // sendDebugNotificationText

	// helper function to log a multi-line (\n separated) string
	public static void logMultiline(String identifier, String multilineString) {
		String[] editedText = null;

		// String.split drops trailing empty strings, so a report ending in a newline adds no empty
		// log entry. Each remaining line is logged as a separate entry.
		editedText = multilineString.split("\n");
		for (String line : editedText) {
			Utils.logInfo(identifier, line);
		}
	}

	public static void setUiStopwatchEnabled(boolean enabled) {
		mUiStopwatchEnabled = enabled;
		Utils.logInfo(logTag, "setUiStopwatchEnabled(): mUiStopwatchEnabled = \"" + mUiStopwatchEnabled + "\"");
	}

	public static boolean isUiStopwatchEnabled() {
		return mUiStopwatchEnabled;
	}

	public static void logScanStopwatchMarks() {
		if (mUiStopwatchEnabled) {
			// All five marks start together. Of these, markBeepTiming stops "Until beep" and
			// handleUIScan stops "Until scan commit".
			uiStopwatch.start("Until first frame");
			uiStopwatch.start("Until start decode");
			uiStopwatch.start("Until DM decoded");
			uiStopwatch.start("Until beep");
			uiStopwatch.start("Until scan commit");
		}
	}

	public static void dumpStopwatch() {
		if (mUiStopwatchEnabled) {
			// log profile data in notification slots too
			sendDebugNotificationText(uiStopwatch.toString(), 1);
			// Slot 1 gets the stopwatch text and slot 2 the scanner thread's frame counter.
			// clearStopwatchNotifications removes exactly these two slots.
			sendDebugNotificationText("framecounter = " + ScannerThread.frameCounter + " (first frame is 0)", 2);
		}

	}

	// clears the debug notification slots used by dumpStopwatch()
	public static void clearStopwatchNotifications() {
		if (mUiStopwatchEnabled) {
			clearDebugNotification(1);
			clearDebugNotification(2);
		}
	}

	/**
	 * fills the notification box with the active notification slots, or hides it if there are none.
	 */
	public static void updateNotificationBox(Context context) {
		LinearLayout notificationBox = (LinearLayout) ((Activity) context).findViewById(R.id.ui_notification_box);
		// The box is rebuilt from scratch on every call: old rows are removed, and one row per
		// active slot is added, made of a bullet view and a text view.
		notificationBox.removeAllViews();
		TimedEvent[] slots = BaseApplication.getInstance().getActiveSlots();
		Resources resources = context.getResources();
		if (slots.length != 0) {
			for (TimedEvent slot : slots) {
				String text = slot.getTag();
				NotificationPriority priority = slot.getPriority();
				TextView textView = new TextView(context);
				TextView bulletView = new TextView(context);
				LinearLayout row = new LinearLayout(context);
				// The priority sets the row colours and text size from DimensionLoader, and
				// EXTREME and SEVERE also make the text bold. An unknown priority is logged and
				// skipped with continue, so it adds no row.
				switch (priority) {
				case BASE_NOTIFICATION_PRIORITY_EXTREME:
					row.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_extreme_background));
					bulletView.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_extreme_background));
					textView.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_extreme_background));
					bulletView.setTextColor(BaseApplication.getColorCompat(context, R.color.notification_extreme_text));
					textView.setTextColor(BaseApplication.getColorCompat(context, R.color.notification_extreme_text));
					bulletView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.notificationExtremeTextSize);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.notificationExtremeTextSize);
					textView.setTypeface(null, Typeface.BOLD);
					break;
				case BASE_NOTIFICATION_PRIORITY_SEVERE:
					row.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_severe_background));
					bulletView.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_severe_background));
					textView.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_severe_background));
					bulletView.setTextColor(BaseApplication.getColorCompat(context, R.color.notification_severe_text));
					textView.setTextColor(BaseApplication.getColorCompat(context, R.color.notification_severe_text));
					bulletView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.notificationSevereTextSize);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.notificationSevereTextSize);
					textView.setTypeface(null, Typeface.BOLD);
					break;
				case BASE_NOTIFICATION_PRIORITY_IMPORTANT:
					row.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_important_background));
					bulletView.setBackgroundColor(resources.getColor(R.color.notification_important_background));
					textView.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_important_background));
					bulletView.setTextColor(BaseApplication.getColorCompat(context, R.color.notification_important_text));
					textView.setTextColor(BaseApplication.getColorCompat(context, R.color.notification_important_text));
					bulletView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.notificationImportantTextSize);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.notificationImportantTextSize);
					break;
				case BASE_NOTIFICATION_PRIORITY_NORMAL:
					row.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_normal_background));
					bulletView.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_normal_background));
					textView.setBackgroundColor(BaseApplication.getColorCompat(context, R.color.notification_normal_background));
					bulletView.setTextColor(BaseApplication.getColorCompat(context, R.color.notification_normal_text));
					textView.setTextColor(BaseApplication.getColorCompat(context, R.color.notification_normal_text));
					bulletView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.notificationNormalTextSize);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.notificationNormalTextSize);
					break;
				case BASE_NOTIFICATION_PRIORITY_INFORMATIONAL:
					row.setBackgroundColor(resources.getColor(R.color.notification_informational_background));
					bulletView.setBackgroundColor(resources.getColor(R.color.notification_informational_background));
					textView.setBackgroundColor(resources.getColor(R.color.notification_informational_background));
					bulletView.setTextColor(BaseApplication.getColorCompat(context, R.color.notification_informational_text));
					textView.setTextColor(BaseApplication.getColorCompat(context, R.color.notification_informational_text));
					bulletView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.notificationInformationalTextSize);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.notificationInformationalTextSize);
					break;
				default:
					Utils.logInfo(logTag, "unknown notification priority!! : \"" + priority + "\"");
					continue;
				}
				bulletView.setTypeface(null, Typeface.BOLD);
				bulletView.setText(" \u2022 ");
				row.addView(bulletView);
				textView.setText(text);
				row.addView(textView);
				notificationBox.addView(row);
				// The box becomes visible only once a row has actually been added. With no active
				// slots at all it is set to GONE, so it takes no layout space.
				notificationBox.setVisibility(View.VISIBLE);
			}
		} else {
			notificationBox.setVisibility(View.GONE);
		}
	}

public static void toBrowse(Context context) {
	Utils.logInfo(logTag, "toBrowseNoPasswordCheck() invoked!");
	Intent i = new Intent(context, UIBrowseActivity.class);
	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	context.startActivity(i);
	((Activity) context).overridePendingTransition(0, 0);
	}

	public static void toHelp(Context context, boolean marvel_locked) {
		Utils.logInfo(logTag, "toHelp() invoked!, marvel_locked = \"" + marvel_locked + "\"");
		Intent i = new Intent(context, UIHelpActivity.class);
		i.putExtra("MARVEL_LOCKED", marvel_locked);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
		((Activity) context).overridePendingTransition(0, 0);
	}

	public static void toHome(Context context, boolean marvel_locked) {
		Utils.logInfo(logTag, "toHome() invoked!, marvel_locked = \"" + marvel_locked + "\"");
		// handleUIScan uses this launcher with marvel_locked false to leave the scan flow when a
		// badge is rejected.
		Intent i = new Intent(context, UIHomeActivity.class);
		i.putExtra("MARVEL_LOCKED", marvel_locked);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
		((Activity) context).overridePendingTransition(0, 0);
	}

	public static void toSettings(Context context) {
		Utils.logInfo(logTag, "toSettings() invoked!");
		Intent i = new Intent(context, UISettingsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
		((Activity) context).overridePendingTransition(0, 0);
	}

	/**
	 * apply Gui language for the interface.
	 */
	public static void applyLocale(Context context) {
		ReaderConfig config = BaseApplication.getInstance().getConfig();

		// Nothing happens when the config has no GUI language set.
		String locale = config.getGuiLanguage();

		if (locale != null) {

			// The language is lower-cased, so "DE" becomes "de". It is set both as the JVM default
			// locale and on the activity's base-context resources, so later resource lookups in
			// that context use it.
			String lang = locale.toLowerCase();
			Locale myLocale = new Locale(lang);
			Locale.setDefault(myLocale);
			Configuration configuration = new Configuration();
			configuration.locale = myLocale;
			((Activity) context).getBaseContext().getResources().updateConfiguration(configuration, ((Activity) context).getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	public static void updateScanButton(Context context) {
		Button button_scan = (Button) ((Activity) context).findViewById(R.id.ui_scan_button);

		BaseApplication application = BaseApplication.getInstance();
		
		ReaderConfig mConfig = application.getConfig();
		ConfigState configState = mConfig.getConfigState();

		// The button is hidden only when the config is complete and CameraSettings says the scan
		// button should not be visible. In every other case it is shown, and enabled only while
		// CameraSettings reports the UI as ready. INVISIBLE keeps the button's layout space.
		if (!(!CameraSettings.isUiScanButtonVisible() && configState == ConfigState.CONFIG_COMPLETE)) {
			button_scan.setVisibility(View.VISIBLE);
			button_scan.setEnabled(CameraSettings.isUiReady());
		} else {
			button_scan.setVisibility(View.INVISIBLE);
		}
	}
	
	public static void initConfig() {
		
		// Fetches the config and discards it, so any effect comes from getConfig itself.
		BaseApplication application = BaseApplication.getInstance();
		
		@SuppressWarnings("unused")
		ReaderConfig config = application.getConfig();
	}
	
	public static void applyMainButtonText(Context context) {

		TextView textview_marvel = (TextView)((Activity) context).findViewById(R.id.ui_marvel_logo);
		// The logo font is loaded from the assets on every call.
		Typeface marvelFont = Typeface.createFromAsset(context.getAssets(), "marvel_008.ttf");
		textview_marvel.setTypeface(marvelFont);

		Button button_home = (Button) ((Activity) context).findViewById(R.id.ui_home_button);
		Button button_help = (Button) ((Activity) context).findViewById(R.id.ui_help_button);
		Button button_browse = (Button) ((Activity) context).findViewById(R.id.ui_browse_button);
		Button button_scan = (Button) ((Activity) context).findViewById(R.id.ui_scan_button);
		
		BaseApplication application = BaseApplication.getInstance();
		ReaderConfig mConfig = application.getConfig();
		ConfigState configState = mConfig.getConfigState();

		String buttonHome = mConfig.getLocalized("UI_home_button");
		String buttonHelp = mConfig.getLocalized("UI_help_button");
		String buttonBrowse = mConfig.getLocalized("UI_browse_button");
		String buttonScan = mConfig.getLocalized("UI_scan_button");
		
		// English fallback labels replace unresolved ids only while the config is unknown, empty
		// or invalid. In any other state the marker string returned by the config is shown as it
		// is.
		if (configState == ConfigState.CONFIG_UNKNOWN_DEVICE || configState == ConfigState.CONFIG_EMPTY || configState == ConfigState.CONFIG_INVALID) {
			if (buttonHome.startsWith("@_") && buttonHome.endsWith("_@")) { // invalid string id
				buttonHome = "Home";
			}
			if (buttonHelp.startsWith("@_") && buttonHelp.endsWith("_@")) { // invalid string id
				buttonHelp = "Help";
			}
			if (buttonBrowse.startsWith("@_") && buttonBrowse.endsWith("_@")) { // invalid string id
				buttonBrowse = "Browse";
			}
			if (buttonScan.startsWith("@_") && buttonScan.endsWith("_@")) { // invalid string id
				buttonScan = "Scan";
			}
		}

		button_home.setText(buttonHome);
		button_help.setText(buttonHelp);
		button_browse.setText(buttonBrowse);
		button_scan.setText(buttonScan);

	}
	/**
	 * This function handles what to do after a scan event has been committed
	 */
	public static void handleScanAfterSales(Context context, long scanId, boolean isRescan) {
		Utils.logInfo(logTag, "handleScanAfterSales()");

		/** properly handle everything after SalesRep selection here **/
		ReaderConfig config = BaseApplication.getInstance().getConfig();
		

		String mode = config.getQualifierForcing();
		
		
		// Qualifier forcing is compared with "yes" exactly, so any other value, including "Yes",
		// goes straight to record details.
		if (!mode.equals("yes")) { // qualifiers are not forced

			toRecordDetails(context, scanId, true);

		} else { // qualifiers are forced
			toCompulsoryQualifiers(context, scanId, isRescan);
		}

	} // handleScanAfterSales()
	
	public static void sendTestNotification(String text) {
         // The user-facing messages from handleUIScan go through this one test slot with SEVERE
         // priority.
         BaseApplication.getInstance().setSlot(BaseNotification.BASE_NOTIFICATION_TEST_MESSAGE,
                 NotificationPriority.BASE_NOTIFICATION_PRIORITY_SEVERE, false, text, 4);
		 
	} // sendTestNotification

	
	/**
	 * start Compulsory Sales activity.
	 * 
	 * @param scanId
	 */
	public static void toCompulsorySales(Context context, long scanId, boolean isrescan) {
		Utils.logInfo(logTag, "toCompulsorySales() invoked!");
		Intent intent = new Intent(context, UICompulsorySalesActivity.class);
		intent.putExtra("SCAN_ID", scanId);
		// IS_RESCAN tells the next screen whether the scan id belongs to a badge scanned before,
		// as set by the merge in handleUIScan.
		intent.putExtra("IS_RESCAN", isrescan);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(0, 0);
	}

	/**
	 * start Compulsory Qualifiers activity.
	 * 
	 * @param scanId
	 */
	public static void toCompulsoryQualifiers(Context context, long scanId, boolean isRescan) {
		Utils.logInfo(logTag, "toCompulsoryQualifiers() invoked!");
		Intent i = new Intent(context, UICompulsoryQualifierActivity.class);
		i.putExtra("SCAN_ID", scanId);
		i.putExtra("IS_RESCAN", isRescan);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
		((Activity) context).overridePendingTransition(0, 0);
	}
	
	
	
	public static boolean isScanEnabled () {
		BaseApplication application = BaseApplication.getInstance();

		ReaderConfig config = application.getConfig();

		// Scanning counts as enabled when the config has program slots for the currently selected
		// program.
		String p = config.getSelectedProgram();

		return config.hasProgramSlots(p);
		
	}
	
	public static boolean isCompulsoryEnabled () {
		// Asks the config about the selected program, looked up afresh on each call.
		return BaseApplication.getInstance().getConfig().hasPrqs(BaseApplication.getInstance().getConfig().getSelectedProgram());
		
	}

	/**
	 * called to conditionally set display signature.
	 */
	public static void probeDisplaySignature(Context context) {

		// mProbeCallsRemaining starts at 2, so the first call logs "first time" and the second
		// "second time".
		if (mProbeCallsRemaining <= 0) { // only the first two calls are handled
			return;
		}
		mProbeCallsRemaining -= 1;
		if (mProbeCallsRemaining == 1) {
			Utils.logInfo(logTag, "UIUtil.probeDisplaySignature(): was called for the first time!");
		} else {
			Utils.logInfo(logTag, "UIUtil.probeDisplaySignature(): was called for the second time!");
		}
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int device_orientation = display.getRotation();
		// Combining the configured orientation with the rotation gives the device's natural
		// orientation. A phone held sideways is landscape at ROTATION_90 and yields "P"; a tablet
		// that is landscape at ROTATION_0 yields "L". An undefined orientation yields "X".
		int naive_orientation = context.getResources().getConfiguration().orientation;
		String display_orientation_code;
		switch (naive_orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			display_orientation_code = (device_orientation == Surface.ROTATION_0 || device_orientation == Surface.ROTATION_180) ? "L" : "P";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			display_orientation_code = (device_orientation == Surface.ROTATION_0 || device_orientation == Surface.ROTATION_180) ? "P" : "L";
			break;
		default:
			display_orientation_code = "X";
		}

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// Reads mPhysicalSizeText and the pixel fields set by probeDisplayProperties, so that
		// probe has to run first. A typical result is "6.9_P_1920_1080_420".
		mDisplaySignature = String.format("%s_%s_%d_%d_%d", mPhysicalSizeText, display_orientation_code, 
				mScreenLongSidePixels, mScreenShortSidePixels, metrics.densityDpi);
	}
	
    public static boolean isConfigReady() {

		BaseApplication application = BaseApplication.getInstance();

		ReaderConfig config = application.getConfig();
		
		return config.hasPfpiEntries();
		
    }
	/**
	 * get full probing report
	 * 
	 * @return probing report
	 */
	public static String getProbeReport() {
		// Joins the three cached sections with the camera probe output. Fields that have not been
		// probed yet appear as "null".
		return mAppInfo + "\n" + mDeviceInfo + "\n" + mDisplayInfo + "\n" + UICamera.getProbeOutput();
	}

	/**
	 * device probing function.
	 * collects device, display and application information and resets camera parameters and settings.
	 */
	public static void probeAndSetDeviceProperties(Context context) {
		Log.d(logTag, separatorLine);
		Utils.logInfo(logTag, "UIUtil.probeAndSetDeviceProperties():");
		Log.d(logTag, separatorLine);

		// Camera parameters are rebuilt in a fixed order before anything is probed: defaults
		// first, then device overrides, then saved settings.
		CameraParams.resetDefaults();
		CameraParams.applyDeviceOverrides();
		CameraParams.applySavedSettings();

		// Display properties must precede the signature, because the signature reads the size text
		// and the pixel fields this probe sets.
		probeDisplayProperties(context);
		probeDisplaySignature(context);

		CameraSettings.resetSettings();
 
		probeGeneralProperties();
		UICamera.probeProperties();
		// The app report runs last, so it describes the camera parameters and settings as they
		// were just reset and applied.
		probeAppInfo();

	}

	/**
	 * returns current display signature.
	 * 
	 * @return
	 */
	public static String getDisplaySignature() {
		return mDisplaySignature;
	}

	/**
	 * probe application info.
	 */
	public static void probeAppInfo() {
		StringBuilder sb = new StringBuilder(5000);

		sb.append(separatorLine);
		sb.append("Application info, preferences and settings (at start-up time):\n" + separatorLine);

		// gather application info
		String version = String.format("V%d.%d.%d @%s", 2, 0, 3, "116");
		// Version, build host and build time are fixed strings here; nothing is read from the
		// installed package.
		String buildDate = String.format("%s, %s", "buildhost.example", "2018-09-17 16:47:59 CEST");
		sb.append("Software version: " + version + "\n");
		sb.append("Built at: " + buildDate + "\n");
		sb.append("Device signature: " + deviceSignature + "\n");
		BaseApplication application = BaseApplication.getInstance();
		sb.append("Locale: " + application.getLanguage() + "_" + application.getCountry() + "\n");			
		sb.append("Preferences:\n" + CameraParams.describe());
		sb.append("Settings:\n" + CameraSettings.describeSettings());
		mAppInfo = sb.toString();

		logMultiline("UIUtil.ProbeAppInfo()", mAppInfo);
	}

	/**
	 * probes various special application properties
	 * not camera or display-related.
	 */
	public static void probeGeneralProperties() {
		// Dumps the android.os.Build fields one per line into mDeviceInfo and the log.
		StringBuilder sb = new StringBuilder(5000);

		sb.append(separatorLine);
		sb.append("General device info:\n" + separatorLine);
		sb.append("BOARD = " + Build.BOARD + "\n");
		sb.append("BOOTLOADER = " + Build.BOOTLOADER + "\n");
		sb.append("BRAND = " + Build.BRAND + "\n");
		sb.append("CPU_ABI = " + Build.CPU_ABI + "\n");
		sb.append("CPU_ABI2 = " + Build.CPU_ABI2 + "\n");
		sb.append("DEVICE = " + Build.DEVICE + "\n");
		sb.append("DISPLAY = " + Build.DISPLAY + "\n");
		sb.append("FINGERPRINT = " + Build.FINGERPRINT + "\n");
		sb.append("HARDWARE = " + Build.HARDWARE + "\n");
		sb.append("HOST = " + Build.HOST + "\n");
		sb.append("ID = " + Build.ID + "\n");
		sb.append("MANUFACTURER = " + Build.MANUFACTURER + "\n");
		sb.append("MODEL = " + Build.MODEL + "\n");
		sb.append("PRODUCT = " + Build.PRODUCT + "\n");
		sb.append("SERIAL = " + Build.SERIAL + "\n");
		sb.append("TAGS = " + Build.TAGS + "\n");
		sb.append("TIME = " + Build.TIME + "\n");
		sb.append("TYPE = " + Build.TYPE + "\n");
		sb.append("USER = " + Build.USER + "\n");
		sb.append("getRadioVersion() = " + Build.getRadioVersion() + "\n");
		sb.append("VERSION.CODENAME = " + Build.VERSION.CODENAME + "\n");
		sb.append("VERSION.INCREMENTAL = " + Build.VERSION.INCREMENTAL + "\n");
		sb.append("VERSION.RELEASE = " + Build.VERSION.RELEASE + "\n");
		sb.append("VERSION.SDK_INT = " + Build.VERSION.SDK_INT + "\n");

		mDeviceInfo = sb.toString();

		logMultiline("UIUtil.probeGeneralProperties()", mDeviceInfo);
	}

	/**
	 * probe all device display properties.
	 */
	public static void probeDisplayProperties(Context context) {
		StringBuilder sb = new StringBuilder(5000);
		Display display;

		sb.append(separatorLine); // probe screen properties
		sb.append("Screen info:\n" + separatorLine);

		// The default display is queried because DisplayMetrics from resources alone may not give
		// the full panel size.
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// collect set A of display resolution properties
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// physical pixel counts, used for detecting implausible xdpi and ydpi values
		int physicalWidthPixels = metrics.widthPixels;
		// Starts from the resource metrics; the API-specific blocks below overwrite these counts
		// when their reflective calls succeed.
		int physicalHeightPixels = metrics.heightPixels;

		// use more advanced methods of gathering physical screen resolution on recent device (where available)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// On API 14 to 16, getRawWidth and getRawHeight are called by reflection. Any failure
			// is swallowed and the resource values stay.
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				physicalWidthPixels = (Integer) mGetRawW.invoke(display);
				physicalHeightPixels = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
			}
		}
		// From API 17 on, getRealMetrics replaces metrics, so xdpi, ydpi and densityDpi below come
		// from the real display metrics, and getRealSize supplies the pixel counts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				metrics = new DisplayMetrics();
				display.getRealMetrics(metrics);

				Point dispSize = new Point();
				Method mGetRealSize = Display.class.getMethod("getRealSize", Point.class);
				mGetRealSize.invoke(display, dispSize);
				physicalWidthPixels = dispSize.x;
				physicalHeightPixels = dispSize.y;
			} catch (Exception e) {
			}
		}
		// set global variables
		mScreenLongSidePixels = Math.max(physicalWidthPixels, physicalHeightPixels);
		// Sorting the two counts makes later code independent of orientation: 1080x1920 and
		// 1920x1080 both give 1920 and 1080.
		mScreenShortSidePixels = Math.min(physicalWidthPixels, physicalHeightPixels);

		sb.append("physical resolution = " + mScreenLongSidePixels + "x" + mScreenShortSidePixels + "\n");

		// For example, 1920 / 1080 gives 1.78 after formatting with two decimals.
		double aspect_ratio = (double) mScreenLongSidePixels / (double) mScreenShortSidePixels;
		sb.append("aspect ratio = " + String.format(Locale.US, "%.2f", aspect_ratio) + "\n");

		// fall back to densityDpi if the reported xdpi/ydpi values do not fit the density bucket
		mComputedPhysicalAverageDpi = (metrics.xdpi + metrics.ydpi) / 2.0f;
		// Reset here, so a new probe can clear a flag left by an earlier one.
		dpiInsane = false;

		sb.append("densityDpi = " + metrics.densityDpi);
		// Each density bucket accepts a range of averaged dpi, with both ends excluded. For XHIGH
		// (320) the average must lie strictly between 240 and 480: 300 passes, while 96 or 480
		// marks the value as insane.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			sb.append(" (DENSITY_LOW / ldpi)\n");
			if (mComputedPhysicalAverageDpi <= 0 || mComputedPhysicalAverageDpi >= 160) {
				dpiInsane = true;
			}
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			sb.append(" (DENSITY_MEDIUM / mdpi)\n");
			if (mComputedPhysicalAverageDpi <= 120 || mComputedPhysicalAverageDpi >= 240) {
				dpiInsane = true;
			}
			break;
		case DisplayMetrics.DENSITY_TV:
			sb.append(" (DENSITY_TV / tvdpi)\n");
			if (mComputedPhysicalAverageDpi <= 160 || mComputedPhysicalAverageDpi >= 240) {
				dpiInsane = true;
			}
			break;
		case DisplayMetrics.DENSITY_HIGH:
			sb.append(" (DENSITY_HIGH / hdpi)\n");
			if (mComputedPhysicalAverageDpi <= 160 || mComputedPhysicalAverageDpi >= 320) {
				dpiInsane = true;
			}
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			sb.append(" (DENSITY_XHIGH / xhdpi)\n");
			if (mComputedPhysicalAverageDpi <= 240 || mComputedPhysicalAverageDpi >= 480) {
				dpiInsane = true;
			}
			break;
		case DisplayMetrics.DENSITY_400:
			sb.append(" (DENSITY_400)\n");
			if (mComputedPhysicalAverageDpi <= 320 || mComputedPhysicalAverageDpi >= 480) {
				dpiInsane = true;
			}
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			sb.append(" (DENSITY_XXHIGH / xxhdpi)\n");
			if (mComputedPhysicalAverageDpi <= 320 || mComputedPhysicalAverageDpi >= 640) {
				dpiInsane = true;
			}
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			sb.append(" (DENSITY_XXXHIGH / xxxhdpi)\n");
			// XXXHIGH has only a lower bound, so any average above 480 is accepted.
			if (mComputedPhysicalAverageDpi <= 480) {
				dpiInsane = true;
			}
			break;
		// An unknown density bucket never sets dpiInsane, so the computed average is always used
		// for it.
		default: // unknown density
			sb.append(" (DENSITY_????)\n");
		}
		// An insane average is replaced by densityDpi. For densityDpi 320 with an average of 96,
		// the used dpi is 320 and the factor is 320 / 96 ≈ 3.33.
		if (dpiInsane) {
			mUsedPhysicalDpi = metrics.densityDpi;
			dpiCorrectionFactor = metrics.densityDpi / mComputedPhysicalAverageDpi;
		} else {
			mUsedPhysicalDpi = mComputedPhysicalAverageDpi;
			dpiCorrectionFactor = 1.0;
		}

		// For 1920x1080 at 320 dpi this gives 6.0 by 3.375 inches and a diagonal of about 2202.9 /
		// 320 ≈ 6.88, shown as "6.9".
		mPhysicalWidthInches = (double) mScreenLongSidePixels / mUsedPhysicalDpi;
		mPhysicalHeightInches = (double) mScreenShortSidePixels / mUsedPhysicalDpi;
		mPhysicalDiagonalInches = Math.sqrt(mScreenLongSidePixels * mScreenLongSidePixels + mScreenShortSidePixels * mScreenShortSidePixels) / mUsedPhysicalDpi;

		mPhysicalSizeText = String.format(Locale.US, "%.1f", mPhysicalDiagonalInches);
		sb.append("physical size = " + mPhysicalSizeText + "\"\n");
		sb.append("density = " + metrics.density + "\n");
		sb.append("scaledDensity = " + metrics.scaledDensity + "\n");
		sb.append("xdpi = " + metrics.xdpi + "\n");
		sb.append("ydpi = " + metrics.ydpi + "\n");

		if (dpiInsane) {
			sb.append("mComputedPhysicalAverageDpi = " + mComputedPhysicalAverageDpi + " (WARNING: insane value ==> using \"densityDpi\" instead!!)\n");
		} else {
			sb.append("mComputedPhysicalAverageDpi = " + mComputedPhysicalAverageDpi + "\n");
		}
		sb.append("mUsedPhysicalDpi = " + mUsedPhysicalDpi + "\n");
		if (dpiInsane) {
			sb.append("mDpiCrapDetectedExtraDimensionCorrectionFactor = " + dpiCorrectionFactor + "\n");
		}

		sb.append("mPhysicalWidthInches = " + mPhysicalWidthInches + "\n");
		sb.append("mPhysicalHeightInches = " + mPhysicalHeightInches + "\n");
		sb.append("mPhysicalDiagonalInches = " + mPhysicalDiagonalInches + "\n");

		// collect set B (API level-specific)
		// gather layout properties

		sb.append("Screen size = ");
		// screenLayout packs several values into one int; the size mask isolates the size bits,
		// and the long mask below isolates the aspect bits.
		int sz = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (sz) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			sb.append("small\n");
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			sb.append("normal\n");
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			sb.append("large\n");
			break;
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			sb.append("undefined\n");
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			sb.append("xlarge\n");
			break;
		default:
			sb.append("??? (" + sz + ")\n");
		}

		sb.append("Screen aspect = ");
		sz = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
		switch (sz) {
		case Configuration.SCREENLAYOUT_LONG_NO:
			sb.append("notlong\n");
			break;
		case Configuration.SCREENLAYOUT_LONG_YES:
			sb.append("long\n");
			break;
		case Configuration.SCREENLAYOUT_UNDEFINED:
			sb.append("undefined\n");
			break;
		default:
			sb.append("??? (" + sz + ")\n");
		}

		sb.append("Screen orientation = ");
		// The orientation line is for the report only; probeDisplaySignature reads orientation
		// again when it runs.
		sz = context.getResources().getConfiguration().orientation;
		switch (sz) {
		case Configuration.ORIENTATION_LANDSCAPE:
			sb.append("landscape\n");
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			sb.append("portrait\n");
			break;
		case Configuration.ORIENTATION_UNDEFINED:
			sb.append("undefined\n");
			break;
		default:
			sb.append("??? (" + sz + ")\n");
		}

		mDisplayInfo = sb.toString();

		logMultiline("UIUtil.probeDisplayProperties()", mDisplayInfo); // log multiline string
	}

	public static void applyLayoutSizes(Context context) {
		// logo label on Home screen
		TextView textview_marvel_logo = (TextView)((Activity) context).findViewById(R.id.ui_marvel_logo);

		// All sizes come from DimensionLoader in pixels, hence COMPLEX_UNIT_PX throughout this
		// method.
		textview_marvel_logo.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.logoTextSize);
		int padH = (int) DimensionLoader.logoPaddingHorizontal;
		int padV = (int) DimensionLoader.logoPaddingVertical;
		textview_marvel_logo.setPadding(padH, padV, padH, padV);

		// separator on Home screen
		TextView textview_separator = (TextView)((Activity) context).findViewById(R.id.ui_logo_buttons_separator);

		textview_separator.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.logoButtonsSeparatorTextSize);

		// buttons on Home screen
		Button button_home = (Button) ((Activity) context).findViewById(R.id.ui_home_button);
		Button button_help = (Button) ((Activity) context).findViewById(R.id.ui_help_button);
		Button button_browse = (Button) ((Activity) context).findViewById(R.id.ui_browse_button);
		Button button_scan = (Button) ((Activity) context).findViewById(R.id.ui_scan_button);

		button_home.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.topButtonTextSize);
		button_help.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.topButtonTextSize);
		button_browse.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.topButtonTextSize);
		button_scan.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.topButtonTextSize);

		// app name and serial in top bar on various pages
		TextView textview_wlt = (TextView)((Activity) context).findViewById(R.id.wlt_line);
		// Only a right padding is set on the top-bar text; the other three sides are zero.
		textview_wlt.setPadding(0,0,(int) DimensionLoader.wltLineRightPadding,0);
		textview_wlt.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.wltLineTextSize);

		BaseApplication application = BaseApplication.getInstance();

		int serial = application.getSerial();

		// A serial of 0 or below shows a dotted placeholder under the app name instead of a
		// number.
		if (serial > 0) {

			textview_wlt.setText("LeadScanner" + "\n" + serial);
		} else {
			textview_wlt.setText("LeadScanner" + "\n" + "........");
		}

		// set top bar thin line thickness according to the calculated dimension layout
		int topBarThinLineWidth = Math.max(Math.round(DimensionLoader.topBarThinLineThickness), 1);
		// Rounded thickness is clamped to at least 1 pixel, so 0.4 becomes 1 instead of 0. The
		// view is optional and is skipped when the layout lacks it.
		View thin_line = ((Activity) context).findViewById(R.id.ui_top_bar_thin_line);
		if (thin_line != null) {
			thin_line.getLayoutParams().height = topBarThinLineWidth;
		}
		
		// thick line on Home screen
		TextView textview_home_separator = (TextView)((Activity) context).findViewById(R.id.ui_separator);

		textview_home_separator.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.homeSeparatorTextSize);

		// logo box
		LinearLayout mLogoBox = (LinearLayout)((Activity) context).findViewById(R.id.ui_logo_box);

		// logo box at top border
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// special settings for landscape layout
			int totalWidth = mScreenLongSidePixels; // in LANDSCAPE, long side is width!

			// This branch applies only in landscape, where the long side is the width. The
			// vertical thin line gets the same clamped thickness and a margin of at least 1 pixel
			// on each side.
			int thinLineWidth = Math.max(Math.round(DimensionLoader.topBarThinLineThickness), 1);
			thin_line = ((Activity) context).findViewById(R.id.ui_vertical_thin_line);
			if (thin_line != null) {
				thin_line.getLayoutParams().width = thinLineWidth;

				int margin = Math.max(Math.round(DimensionLoader.topBarThinVerticalLineMargin), 1);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) thin_line.getLayoutParams();
				lp.setMargins(margin, 0, margin, 0);
			}

			// Integer division happens before the float conversion: 1920 / 6 gives 320, and 1000 /
			// 6 gives 166, not 166.67.
			float logoWidth = totalWidth / 6;
			mLogoBox.setPadding(0, 0, 0, 0);
			Paint logoTextPaint = new Paint();
			Rect logoTextBounds = new Rect();
			textview_marvel_logo = (TextView)((Activity) context).findViewById(R.id.ui_marvel_logo);
			textview_separator = (TextView)((Activity) context).findViewById(R.id.ui_logo_buttons_separator);

			int logoBoxPadding = (int) (logoWidth * 0.10); // 10% layout margin above and below the logo text
			float logoMaxWidth = 0.92f * logoWidth; // logo text takes 92 % of the logo width
			textview_marvel_logo.setPadding(0, logoBoxPadding, 0, logoBoxPadding);

			final float factor = 100.0f;
			logoTextPaint.setTypeface(textview_marvel_logo.getTypeface());
			logoTextPaint.setTextSize(factor); // use arbitrary but larger text size to reduce rounding errors
			String text = textview_marvel_logo.getText().toString();
			logoTextPaint.getTextBounds(text, 0, text.length(), logoTextBounds);

			// Assumes text width grows in proportion to text size. With a logo width of 320, the
			// limit is 294.4, so text measuring 500 at size 100 gets size 294.4 / 500 × 100 =
			// 58.88 px.
			float idealTextSize = logoMaxWidth / (float) logoTextBounds.width() * factor;
			textview_marvel_logo.setTextSize(TypedValue.COMPLEX_UNIT_PX, idealTextSize);
			// A text size of 0 collapses the separator, since the logo sits beside the buttons in
			// landscape.
			textview_separator.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);

			Paint mTextPaint = new Paint();
			Rect mTextBounds = new Rect();

			mTextPaint.setTypeface(textview_wlt.getTypeface());
			mTextPaint.setTextSize(factor); // use arbitrary but larger text size to reduce rounding errors

			mTextPaint.getTextBounds("LeadScanner", 0, "LeadScanner".length(), mTextBounds);

			// layout margin below the text is subtracted from width
			float wlt_idealWidth = 0.85f * logoWidth;
			// The app name is fitted to 85 % of the logo width with the same measuring method: a
			// width of 272 over a measured 400 at size 100 gives 68 px.
			float wlt_idealTextSize = wlt_idealWidth / (float) mTextBounds.width() * factor;

			textview_wlt.setTextSize(TypedValue.COMPLEX_UNIT_PX, wlt_idealTextSize);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textview_wlt.getLayoutParams());
			// The bottom margin reuses the separator text size as its pixel value.
			params.setMargins(0, 0, 0, (int) DimensionLoader.logoButtonsSeparatorTextSize);
			textview_wlt.setLayoutParams(params);

			// top bar width equals the logo width
			RelativeLayout topBar = (RelativeLayout)((Activity) context).findViewById(R.id.ui_top_bar_box);
			// Giving the top bar the logo width keeps the logo, name and serial in one column of
			// equal width.
			topBar.getLayoutParams().width = (int) logoWidth;
		} else {
			// In portrait only the logo box's top padding changes; the text sizes set above remain
			// as loaded.
			mLogoBox.setPadding(0, (int) DimensionLoader.logoBoxTopMargin, 0, 0);
		}
	}

}
