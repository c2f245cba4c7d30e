/*
 * Integer codes for report policies, passed through SDOAnalyzeAgentInterface.setReportPolicy.
 */
package com.valrofen.android;

public class ReportPolicy{
	public static final int REALTIME = 0;
	
	public static final int BATCH_AT_LAUNCH = 1;
	
	public static final int BATCH_AT_TERMINATE = 2;
	
	public static final int BATCH_AT_MIXEDMODE = 3;
		
	public static final int PUSH = 4;
}
