// Stands in for Google Analytics v3 (not served here): the one field name the app sets.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "&cd";
}
