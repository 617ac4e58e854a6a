/*
 * Reads a fixed set of UI sizes from the app's dimension resources, multiplies each by one
 * device-dependent factor, and keeps the results in static package-visible fields that other
 * classes read directly. loadDimensions builds that factor from CameraSettings' dimension
 * correction factor and UIUtil's dpi settings, then overwrites every field in one pass. Until
 * loadDimensions has run, every field holds 0, so it must be called after the BaseApplication
 * instance exists and before any layout reads a size. getScale exposes only the dpi part of the
 * factor, not the combined one.
 */
package com.calderex.leadscanner;

import android.content.res.Resources;

/**
 * 
 * Holds dimensions used by the UI, scaled for the device.
 * 
 */
public class DimensionLoader {

	/* Dimensions */
	static float device90mmUncorrected;
	/**
	 * Like device90mmUncorrected above, these hold pixel values after loadDimensions has
	 * multiplied them by the shared scale.
	 */
	static float device70mmUncorrected;
	static float device50mmUncorrected;
	static float device30mmUncorrected;
	static float device10mmUncorrected;

	/**
	 * Every size below is a pixel value, not sp or dp, because getDimension already converts to
	 * pixels before the scale is applied. Code that sets a text size from one of these must treat
	 * it as pixels, or the density would be applied twice.
	 */
	static float topButtonTextSize;
	static float detailsHeaderTextSize;
	static float detailsSalesTextSize;
	static float detailsVisitorTextSize;
	static float detailsQualifiersTextSize;
	static float detailsNotesTextSize;
	static float detailsProfileTextSize;
	static float detailsEditButtonTextSize;
	static float detailsCloseButtonTextSize;
	static float browseTextSize;
	static float browseDetailsButtonTextSize;
	static float browseSearchTextSize;
	static float browseBrowseEmptySearchTextSize;
	static float detailSaveCancelButtonsTextSize;
	static float detailHeaderTextSize;
	static float helpBackButtonTextSize;
	static float scanCancelButtonTextSize;
	static float helpWebviewFontSize;
	static float deviceBoxTextSize;
	static float exhibitorBoxTextSize;
	static float homeSettingsButtonTextSize;
	static float homeSeparatorTextSize;
	/**
	 * Paddings and margins share the one scale with the text sizes, so spacing grows with the
	 * text. For example, a scale of 1.25 turns a 16 px padding into 20 px next to a 24 px resource
	 * text size that becomes 30 px.
	 */
	static float homePadding;
	static float homeHeaderTextSize;
	static float homeHeaderLeftPadding;
	static float homeHeaderRightPadding;
	static float homeHeaderTopPadding;
	static float homeHeaderBottomPadding;
	static float homeContentPadding;
	static float detailPadding;
	/**
	 * The five notification sizes are separate resources, and nothing here ranks them. Any
	 * ordering between them comes only from the resource values.
	 */
	static float notificationExtremeTextSize;
	static float notificationSevereTextSize;
	static float notificationImportantTextSize;
	static float notificationNormalTextSize;
	static float notificationInformationalTextSize;
	static float logoBoxTopMargin;
	static float logoTextSize;
	static float logoPaddingHorizontal;
	static float logoPaddingVertical;
	static float logoButtonsSeparatorTextSize;
	static float statusBoxTextSize;
	static float fadingEdgeLength;
	static float detailsHeaderRightPadding;
	static float detailsHeaderLeftPadding;
	static float detailsHeaderTopPadding;
	static float detailsHeaderBottomPadding;
	static float detailsEmptyPadding;
	/**
	 * These fields are declared in a different order from their assignments in loadDimensions.
	 * Each assignment reads only its own resource and the shared scale, so neither order matters.
	 */
	static float checkboxBorderWidth;
	static float checkboxPadding;
	static float radiobuttonSize;
	static float radiobuttonBorderWidth;
	static float radiobuttonPadding;
	static float viewfinderLineWidth;
	static float scanningTextSize;
	static float dialogTitleTextSize;
	static float dialogContentTextSize;
	static float dialogButtonTextSize;
	static float dialogBoxPadding;
	static float dialogSeparatorTextSize;
	static float scrollbarWidth;
	static float editNotesMaxHeight;
	static float editHeaderRightPadding;
	static float editHeaderLeftPadding;
	static float editHeaderTopPadding;
	static float editHeaderBottomPadding;
	static float leadCountTopPadding;
	static float wltLineRightPadding;
	static float wltLineTextSize;
	static float topBarThinLineThickness;
	static float topBarThinVerticalLineMargin;
	static float datacomIndicatorSize;
	static float datacomBoxBottomPadding;
	static float datacomBoxLeftPadding;
	static float datacomBoxTopPadding;
	static float buttonTinyTopMargin;
	static float settingsSeparatorTextSize;
	static float languageTableLabelTextSize;
	static float languageTableDatabaseLanguageExplanationTextSize;
	static float languageTextSize;
	static float settingsTablePadding;
	static float keyboardLayoutTableLabelTextSize;
	static float keyboardLayoutTextSize;
	static float browseLockTableLabelTextSize;
	static float browseLockTimeoutTextSize;
	static float settingsButtonTextSize;
	static float settingsBoxTextSize;
	/**
	 * Declared last but loaded beside the other checkbox values. Like every field here, it reads 0
	 * before the first loadDimensions call.
	 */
	static float checkboxSize;

	/***
	 * Gets the DPI correction factor.
	 */
	public static float getScale() {
		// This is UIUtil's dpi factor alone, narrowed to float. It leaves out CameraSettings'
		// dimension correction factor and ignores dpiInsane. It can therefore differ from the
		// factor already multiplied into the fields, so callers must not apply it to them a second
		// time.
		return (float) UIUtil.dpiCorrectionFactor;
	}

	/**
	 * Loads the dimensions from the resources and scales them.
	 */
	public static void loadDimensions() {
		// One factor for every dimension: the dimension correction factor times, only when
		// dpiInsane, the dpi correction factor. 1.25 gives 1.25 normally; with dpiInsane and a dpi
		// factor of 0.8 it gives 1.0.
		float scale = (float) (CameraSettings.getDimensionCorrectionFactor()
				* (UIUtil.dpiInsane ? UIUtil.dpiCorrectionFactor : 1));

		// getDimension converts each resource to pixels with the current display metrics. For
		// example, 10dp on a density-2.0 screen gives 20 px, and a scale of 1.25 then makes it 25
		// px. A missing id throws Resources.NotFoundException. The fields assigned before that
		// point then hold new values, while the rest keep whatever they held before.
		Resources res = BaseApplication.getInstance().getResources();
		// These five device sizes are multiplied by the same scale as everything else, so their
		// ratios to each other stay those of the resources. With a scale of 1.25, a 100 px
		// resource becomes 125 px.
		device90mmUncorrected = res.getDimension(R.dimen.device_90mm_uncorrected) * scale;
		device70mmUncorrected = res.getDimension(R.dimen.device_70mm_uncorrected) * scale;
		device50mmUncorrected = res.getDimension(R.dimen.device_50mm_uncorrected) * scale;
		device30mmUncorrected = res.getDimension(R.dimen.device_30mm_uncorrected) * scale;
		device10mmUncorrected = res.getDimension(R.dimen.device_10mm_uncorrected) * scale;

		// Each statement from here on is independent: one resource read times the shared scale. No
		// value is derived from another field, so a line can be added or removed without touching
		// the rest.
		topButtonTextSize = res.getDimension(R.dimen.top_button_textsize) * scale;
		detailsHeaderTextSize = res.getDimension(R.dimen.details_header_textsize) * scale;
		detailsSalesTextSize = res.getDimension(R.dimen.details_sales_textsize) * scale;
		detailsVisitorTextSize = res.getDimension(R.dimen.details_visitor_textsize) * scale;
		detailsQualifiersTextSize = res.getDimension(R.dimen.details_qualifiers_textsize) * scale;
		detailsNotesTextSize = res.getDimension(R.dimen.details_notes_textsize) * scale;
		detailsProfileTextSize = res.getDimension(R.dimen.details_profile_textsize) * scale;
		detailsEditButtonTextSize = res.getDimension(R.dimen.details_edit_button_textsize) * scale;
		detailsCloseButtonTextSize = res.getDimension(R.dimen.details_close_button_textsize) * scale;
		browseTextSize = res.getDimension(R.dimen.browse_textsize) * scale;
		browseDetailsButtonTextSize = res.getDimension(R.dimen.browse_details_button_textsize)
				* scale;
		browseSearchTextSize = res.getDimension(R.dimen.browse_search_textsize) * scale;
		browseBrowseEmptySearchTextSize = res.getDimension(R.dimen.browse_browse_empty_search_textsize)
				* scale;
		detailSaveCancelButtonsTextSize = res.getDimension(R.dimen.detail_save_cancel_buttons_textsize)
				* scale;
		detailHeaderTextSize = res.getDimension(R.dimen.detail_header_textsize) * scale;
		helpBackButtonTextSize = res.getDimension(R.dimen.help_back_button_textsize) * scale;
		scanCancelButtonTextSize = res.getDimension(R.dimen.scan_cancel_button_textsize) * scale;
		helpWebviewFontSize = res.getDimension(R.dimen.help_webview_fontsize) * scale;
		deviceBoxTextSize = res.getDimension(R.dimen.device_box_textsize) * scale;
		exhibitorBoxTextSize = res.getDimension(R.dimen.exhibitor_box_textsize) * scale;
		homeSettingsButtonTextSize = res.getDimension(R.dimen.home_settings_button_textsize) * scale;
		homeSeparatorTextSize = res.getDimension(R.dimen.home_separator_textsize) * scale;
		// homePadding and the home header paddings are four separate reads. Nothing ties the left,
		// right, top and bottom values together, so each can differ.
		homePadding = res.getDimension(R.dimen.home_padding) * scale;
		homeHeaderTextSize = res.getDimension(R.dimen.home_header_textsize) * scale;
		homeHeaderLeftPadding = res.getDimension(R.dimen.home_header_left_padding) * scale;
		homeHeaderRightPadding = res.getDimension(R.dimen.home_header_right_padding) * scale;
		homeHeaderTopPadding = res.getDimension(R.dimen.home_header_top_padding) * scale;
		homeHeaderBottomPadding = res.getDimension(R.dimen.home_header_bottom_padding) * scale;
		homeContentPadding = res.getDimension(R.dimen.home_content_padding) * scale;
		detailPadding = res.getDimension(R.dimen.detail_padding) * scale;
		notificationExtremeTextSize = res.getDimension(R.dimen.notification_extreme_textsize)
				* scale;
		notificationSevereTextSize = res.getDimension(R.dimen.notification_severe_textsize)
				* scale;
		notificationImportantTextSize = res.getDimension(R.dimen.notification_important_textsize)
				* scale;
		notificationNormalTextSize = res.getDimension(R.dimen.notification_normal_textsize) * scale;
		notificationInformationalTextSize = res.getDimension(R.dimen.notification_informational_textsize)
				* scale;
		// The logo margin and paddings scale with logoTextSize. Their proportion to the logo text
		// stays as the resources define it on every device.
		logoBoxTopMargin = res.getDimension(R.dimen.logo_box_top_margin) * scale;
		logoTextSize = res.getDimension(R.dimen.logo_textsize) * scale;
		logoPaddingHorizontal = res.getDimension(R.dimen.logo_padding_horizontal) * scale;
		logoPaddingVertical = res.getDimension(R.dimen.logo_padding_vertical) * scale;
		logoButtonsSeparatorTextSize = res.getDimension(R.dimen.logo_buttons_separator_textsize)
				* scale;
		statusBoxTextSize = res.getDimension(R.dimen.status_box_textsize) * scale;
		// A length in pixels like the rest. Scaling it keeps the fade in step with the scaled text
		// it covers.
		fadingEdgeLength = res.getDimension(R.dimen.fading_edge_length) * scale;
		detailsHeaderRightPadding = res.getDimension(R.dimen.details_header_right_padding) * scale;
		detailsHeaderLeftPadding = res.getDimension(R.dimen.details_header_left_padding) * scale;
		detailsHeaderTopPadding = res.getDimension(R.dimen.details_header_top_padding) * scale;
		detailsHeaderBottomPadding = res.getDimension(R.dimen.details_header_bottom_padding)
				* scale;
		detailsEmptyPadding = res.getDimension(R.dimen.details_empty_padding) * scale;
		editHeaderRightPadding = res.getDimension(R.dimen.edit_header_right_padding) * scale;
		editHeaderLeftPadding = res.getDimension(R.dimen.edit_header_left_padding) * scale;
		editHeaderTopPadding = res.getDimension(R.dimen.edit_header_top_padding) * scale;
		editHeaderBottomPadding = res.getDimension(R.dimen.edit_header_bottom_padding) * scale;
		leadCountTopPadding = res.getDimension(R.dimen.lead_count_top_padding) * scale;
		wltLineRightPadding = res.getDimension(R.dimen.wlt_line_right_padding) * scale;
		wltLineTextSize = res.getDimension(R.dimen.wlt_line_textsize) * scale;
		// Thin line thicknesses are scaled as well. A 1 px resource at a scale of 0.8 yields 0.8
		// px, and no rounding happens here; any rounding is left to whoever draws with the value.
		topBarThinLineThickness = res.getDimension(R.dimen.top_bar_thin_line_thickness) * scale;
		topBarThinVerticalLineMargin = res.getDimension(R.dimen.top_bar_thin_vertical_line_margin)
				* scale;
		datacomIndicatorSize = res.getDimension(R.dimen.datacom_indicator_size) * scale;
		datacomBoxBottomPadding = res.getDimension(R.dimen.datacom_box_bottom_padding) * scale;
		datacomBoxLeftPadding = res.getDimension(R.dimen.datacom_box_left_padding) * scale;
		datacomBoxTopPadding = res.getDimension(R.dimen.datacom_box_top_padding) * scale;
		buttonTinyTopMargin = res.getDimension(R.dimen.button_tiny_top_margin) * scale;
		// The settings-screen sizes below follow the same pattern. None of them depends on
		// language or keyboard state; they are read from resources only.
		settingsSeparatorTextSize = res.getDimension(R.dimen.settings_separator_textsize) * scale;
		languageTableLabelTextSize = res.getDimension(R.dimen.language_table_label_textsize)
				* scale;
		languageTableDatabaseLanguageExplanationTextSize = res.getDimension(R.dimen.language_table_database_language_explanation_textsize)
				* scale;
		languageTextSize = res.getDimension(R.dimen.language_textsize) * scale;
		settingsTablePadding = res.getDimension(R.dimen.settings_table_padding) * scale;
		keyboardLayoutTableLabelTextSize = res.getDimension(R.dimen.keyboard_layout_table_label_textsize)
				* scale;
		keyboardLayoutTextSize = res.getDimension(R.dimen.keyboard_layout_textsize) * scale;
		browseLockTableLabelTextSize = res.getDimension(R.dimen.browse_lock_table_label_textsize)
				* scale;
		browseLockTimeoutTextSize = res.getDimension(R.dimen.browse_lock_timeout_textsize)
				* scale;
		settingsButtonTextSize = res.getDimension(R.dimen.settings_button_textsize) * scale;
		settingsBoxTextSize = res.getDimension(R.dimen.settings_box_textsize) * scale;
		// Control sizes, border widths and paddings take the same factor. A checkbox or radio
		// button therefore keeps the border-to-size proportion its resources define.
		checkboxSize = res.getDimension(R.dimen.checkbox_size) * scale;
		checkboxBorderWidth = res.getDimension(R.dimen.checkbox_border_width) * scale;
		checkboxPadding = res.getDimension(R.dimen.checkbox_padding) * scale;
		radiobuttonSize = res.getDimension(R.dimen.radiobutton_size) * scale;
		radiobuttonBorderWidth = res.getDimension(R.dimen.radiobutton_border_width) * scale;
		radiobuttonPadding = res.getDimension(R.dimen.radiobutton_padding) * scale;
		// The scanner overlay line width is a float pixel value. At a small scale it can fall
		// below 1 px.
		viewfinderLineWidth = res.getDimension(R.dimen.viewfinder_line_width) * scale;
		scanningTextSize = res.getDimension(R.dimen.scanning_textsize) * scale;
		dialogTitleTextSize = res.getDimension(R.dimen.dialog_title_textsize) * scale;
		dialogContentTextSize = res.getDimension(R.dimen.dialog_content_textsize) * scale;
		dialogButtonTextSize = res.getDimension(R.dimen.dialog_button_textsize) * scale;
		dialogBoxPadding = res.getDimension(R.dimen.dialog_box_padding) * scale;
		dialogSeparatorTextSize = res.getDimension(R.dimen.dialog_separator_textsize) * scale;
		// The scrollbar width is stored here, not applied; it only takes effect where other code
		// reads it.
		scrollbarWidth = res.getDimension(R.dimen.scrollbar_width) * scale;
		// This is the final assignment. Once the method returns, every field declared above holds
		// a freshly computed value. A later call, for example after dpiInsane or the correction
		// factor changes, recomputes all of them from the resources with the new scale.
		editNotesMaxHeight = res.getDimension(R.dimen.edit_notes_max_height) * scale;
	}
}
