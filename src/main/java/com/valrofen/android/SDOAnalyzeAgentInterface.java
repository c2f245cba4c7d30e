/*
 * A static facade that passes every call unchanged to SDOAnalyzeAgent. Three setters write the
 * agent's static identity fields directly, and the other methods call the agent's static methods
 * of the same name with the same arguments. No state lives here: values set through this class sit
 * in SDOAnalyzeAgent's static members and apply to all later calls through either class. Events
 * come as onEvent overloads that take a Context and onWebEvent overloads that do not, each with an
 * optional label and int.
 */
package com.valrofen.android;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

public class SDOAnalyzeAgentInterface
{
	/**
	 * The private constructor keeps the class from being instantiated; only the static methods are
	 * used.
	 */
	private SDOAnalyzeAgentInterface()
	{
	};
	
	  public static void setProductID(String productID)
	  {
		  // Overwrites any earlier value, with no check on the argument.
		  SDOAnalyzeAgent.strProductID = productID;
	  }
	  
	  public static void setAccount(String strAccount)
	  {
		  SDOAnalyzeAgent.strAccount = strAccount;
	  }
	  
	  public static void setSPID(String spid)
	  {
		  SDOAnalyzeAgent.strSPID = spid;
	  }
	  
	  /**
	   * Expects one of the ReportPolicy codes, from 0 to 4.
	   */
	  public static void setReportPolicy(int policy)
	  {
		  SDOAnalyzeAgent.setReportPolicy(policy);
	  }
	  
	  public static void onCreate(android.content.Context context)
	  {
		  SDOAnalyzeAgent.onCreate(context);
	  }
	  
	  public static void getGPUInfo(GL10 gl)
	  {
		  // The GL10 handle is passed through as given, so the caller needs one at hand, as in a
		  // GL renderer callback.
		  SDOAnalyzeAgent.getGPUInfo(gl);
	  }
	  
	  public static void onResume(android.content.Context context)
	  {
		  SDOAnalyzeAgent.onResume(context);
	  }
	  
	  public static void flush(android.content.Context context)
	  {
		  SDOAnalyzeAgent.flush(context);
	  }
	  
	  public static void onPause(android.content.Context context)
	  {
		  SDOAnalyzeAgent.onPause(context);
	  }
	  
	  public static void onEvent(android.content.Context context, String event_id)
	  {
		  SDOAnalyzeAgent.onEvent(context, event_id);
	  }
	  
	  /**
	   * The int and label overloads differ only in which extra arguments go to the agent.
	   */
	  public static void onEvent(android.content.Context context, String event_id, int acc)
	  {
		  SDOAnalyzeAgent.onEvent(context, event_id, acc);
	  }
	  
	  public static void onEvent(android.content.Context context, String event_id, String label)
	  {
		  SDOAnalyzeAgent.onEvent(context, event_id, label);
	  }
	  
	  public static void onEvent(android.content.Context context, String event_id, String label, int acc)
	  {
		  SDOAnalyzeAgent.onEvent(context, event_id, label, acc);
	  }
	  
	  public static void onWebEvent(String event_id)
	  {
		  // The web variants take no Context, so they can be called from places that do not hold
		  // one.
		  SDOAnalyzeAgent.onWebEvent(event_id);
	  }
	  
	  public static void onWebEvent(String event_id, int acc)
	  {
		  SDOAnalyzeAgent.onWebEvent(event_id, acc);
	  }
	  
	  public static void onWebEvent(String event_id, String label)
	  {
		  SDOAnalyzeAgent.onWebEvent(event_id, label);
	  }
	  
	  public static void onWebEvent(String event_id, String label, int acc)
	  {
		  SDOAnalyzeAgent.onWebEvent(event_id, label, acc);
	  }
	  
	  public static void onError(android.content.Context context)
	  {
		  SDOAnalyzeAgent.onError(context);
	  }
	  
	  public static void enterPage(android.content.Context context, String page_id)
	  {
		  SDOAnalyzeAgent.enterPage(context, page_id);
	  }

	  public static void onDestroy(android.content.Context context)
	  {
		  SDOAnalyzeAgent.onDestroy(context);
	  }
}
