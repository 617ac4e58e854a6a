/*
 * Shows a message screen whose title, content, optional red background and optional error id come
 * from the launching intent's extras. onCreate inflates the layout, calls applyDimensions to
 * resize it, and fills the texts from the extras and from localized settings strings. The click
 * handlers quitDialog and launchUpdate both close the screen through finishWithoutResult, and
 * launchUpdate first opens this app's store listing.
 */
package com.calderex.leadscanner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UIInfoDialogActivity extends UiMbr2Activity {

    @Override
    protected void applyDimensions() {
        int padding = (int) DimensionLoader.dialogBoxPadding;
        ((LinearLayout)findViewById(R.id.ui_dialog_box)).setPadding(padding, padding, padding, padding);
        ((TextView)findViewById(R.id.ui_dialog_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.dialogTitleTextSize);
        ((TextView)findViewById(R.id.ui_dialog_separator1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.dialogSeparatorTextSize);
        ((TextView)findViewById(R.id.ui_dialog_content)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.dialogContentTextSize);
        ((TextView)findViewById(R.id.ui_dialog_separator2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.dialogSeparatorTextSize);
        ((Button)findViewById(R.id.ui_dialog_ok_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.dialogButtonTextSize);
        ((Button)findViewById(R.id.ui_dialog_update_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.dialogButtonTextSize);

    }

    @Override
    public boolean handleMessage(Message uiloopMessage) {
        return false;
    }

    /**
     * Click handler that takes the clicked view. It tries the store app's market URI first, and if
     * no activity can open it, it opens the same listing over http. It then closes the dialog in
     * either case.
     */
    public void launchUpdate(View androidCallerView) {
        final String TAG = "launchUpdate";
        Utils.logInfo(tag, TAG + "() invoked!");
        // The listing is looked up by this app's own package name, so the update always points at
        // the running app.
        final String appPackageName = getPackageName();
        Utils.logInfo(tag, "PackageName = " + appPackageName);
        try {
            Utils.logInfo(tag, TAG + ": Play");
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            // No store app installed: fall back to the browser
            Utils.logInfo(tag, TAG + ": Browser");
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
        finishWithoutResult();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_info_dialog);
        applyDimensions();
        String title = null;
        String content = null;
        String box_background = null;
        String error_id=null;
        // Each extra stays null when the intent has no extras bundle or lacks that key.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("TITLE");
            content = extras.getString("CONTENT");
            box_background = extras.getString("BACKGROUND");
            error_id = extras.getString("ERROR_ID");
        }
        // A null title or content is logged as an error and the dialog is finished.
        if (null==title || null==content) {
            Log.e(tag, "No valid title or content passed to this intent (null value) !");
            finishWithoutResult();
        }
        Utils.logWarning(tag, "title = \"" + title + "\", content = \"" + content + "\"");

        Button bOk = (Button)this.findViewById(R.id.ui_dialog_ok_button);

        // The configuration state decides whether the localized OK label can be trusted as-is.
        ConfigState state = settings.getConfigState();
        String uiOK = settings.getLocalized("UI_dialog_ok");

        // Without a valid configuration the label may be an unresolved "@_..._@" placeholder
        if (state==ConfigState.CONFIG_UNKNOWN_DEVICE || state==ConfigState.CONFIG_EMPTY || state==ConfigState.CONFIG_INVALID){
            // For example, a label of "@_UI_dialog_ok_@" becomes "OK", while any other string is
            // used unchanged.
            if(uiOK.startsWith("@_") && uiOK.endsWith("_@")) {
                 bOk.setText("OK");
            }
            else {
                bOk.setText(uiOK);
            }
        }
        else {
            bOk.setText(uiOK);
        }

        TextView tv_title = (TextView)this.findViewById(R.id.ui_dialog_title);
        tv_title.setText(title);
        TextView tv_content = (TextView)this.findViewById(R.id.ui_dialog_content);
        tv_content.setText(content);
        // The match ignores case, so "RED" or "Red" also switch the box to the dark red color.
        if (box_background != null && "red".equalsIgnoreCase(box_background)) {
            LinearLayout ll_box = (LinearLayout)this.findViewById(R.id.ui_dialog_box);
            ll_box.setBackgroundResource(R.color.dark_red);
        }

        // For the upgrade-version error, the OK button becomes an ignore button and the update
        // button is made visible, so the user can choose between skipping and updating.
        if (error_id != null && "m3c_upgrade_version".equals(error_id)) {
            Button rOk = (Button)this.findViewById(R.id.ui_dialog_ok_button);
            rOk.setText(settings.getLocalized("UI_dialog_ignore_button_text"));
            Button rUpdate = (Button) findViewById(R.id.ui_dialog_update_button);
            rUpdate.setText(settings.getLocalized("UI_dialog_update_now_button_text"));
            rUpdate.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResume () {
        super.onResume();
    }

    /**
     * Click handler that closes the dialog without returning a result.
     */
    public void quitDialog(View androidCallerView) {
        final String TAG = "quitDialog";
        Utils.logInfo(tag, TAG + "() invoked!");
        finishWithoutResult();
    }
}
