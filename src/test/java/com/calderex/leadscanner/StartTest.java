package com.calderex.leadscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void unconfiguredAppStartsOnTheActivationBoxUnderTheTopBar() {
    UIHomeActivity home = Robolectric.buildActivity(UIHomeActivity.class).setup().get();

    assertEquals(ConfigState.CONFIG_UNKNOWN_DEVICE, BaseApplication.getInstance().getConfig().getConfigState());
    assertEquals(View.VISIBLE, home.findViewById(R.id.ui_unregistered_box).getVisibility());
    assertEquals(View.VISIBLE, home.findViewById(R.id.ui_activation_code_edit).getVisibility());
    assertEquals(View.GONE, home.findViewById(R.id.ui_show_box).getVisibility());
    assertTrue(home.findViewById(R.id.ui_top_bar_box).isShown());
    assertTrue(((TextView) home.findViewById(R.id.wlt_line)).getText().toString().startsWith("LeadScanner"));
    assertTrue(home.findViewById(R.id.ui_home_button).isShown());
    assertEquals(View.INVISIBLE, home.findViewById(R.id.ui_browse_button).getVisibility());
  }
}
