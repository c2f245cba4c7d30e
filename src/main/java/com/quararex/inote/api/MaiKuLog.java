/*
 * Each method has an empty body, so every tag and message is discarded and calls through this
 * class produce no output.
 */
package com.quararex.inote.api;

/**
 * Log facade; all output is disabled.
 */
public class MaiKuLog {

	public static final void i( String tag, String msg )
	{
	}
	
	public static final void w( String tag, String msg )
	{
	}
	
	public static final void v( String tag, String msg )
	{
	}
	
	public static final void e( String tag, String msg )
	{
	}
	
	public static final void d( String tag, String msg )
	{
	}
	
	public static final void wtf( String tag, String msg )
	{
	}
	
}
