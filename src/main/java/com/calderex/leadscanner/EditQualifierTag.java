/*
 * Tag on a qualifier radio button, giving its group and qualifier id to the click listener.
 */
package com.calderex.leadscanner;

class EditQualifierTag
{
    final UIRecordEditQualifiersActivity activity;

    int group;
    int qualifierId;

    EditQualifierTag(UIRecordEditQualifiersActivity _activity, int _group, int _qualifierId)
    {
        activity = _activity;
        group = _group;
        qualifierId = _qualifierId;
    }
}
