/*
 * Holds the preference key under which the chosen background index is stored.
 */
package com.quararex.inote.activity.richtext;

public class RichConstants {

	public static final String SkipID = "SkipID";
}
