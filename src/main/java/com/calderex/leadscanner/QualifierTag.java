/*
 * Tag attached to a qualifier radio button, holding its group number and qualifier id.
 */
package com.calderex.leadscanner;

class QualifierTag
{
	final UICompulsoryQualifierActivity activity;
	int group;
	int qualifier;


	QualifierTag(UICompulsoryQualifierActivity activity, int myGroup, int myQualifier)
	{
		this.activity = activity;
		group = myGroup;
		qualifier = myQualifier;
	} //**** END *** CONSTRUCTOR QualifierTag()


}
