/*
 * Holds the entries of one set field, under its name, in the order they were added. The click
 * listener walks all of them on each click.
 */
package com.calderex.leadscanner;

import android.widget.RadioButton;

import java.util.ArrayList;

class SetRadioGroup {
    final UIRecordEditPresentationActivity activity;
    String name;
    ArrayList entries;

    public SetRadioGroup(UIRecordEditPresentationActivity activity, String name){
        this.activity = activity;
        this.name = name;
        entries = new ArrayList();
    }

    public void addButton(RadioButton rb, String value){
        SetRadioEntry e = new SetRadioEntry(activity, rb, value);
        entries.add(e);
    }

}
