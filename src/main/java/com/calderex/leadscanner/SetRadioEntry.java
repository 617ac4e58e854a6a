/*
 * Pairs one radio button with the value that SetRadioClickListener writes to the record when that
 * button is clicked.
 */
package com.calderex.leadscanner;

import android.widget.RadioButton;

class SetRadioEntry {
    final UIRecordEditPresentationActivity activity;
    RadioButton button;
    String value;
    
    public SetRadioEntry(UIRecordEditPresentationActivity activity, RadioButton button, String value){
        this.activity = activity;
        this.button = button;
        this.value = value;
    }

}
