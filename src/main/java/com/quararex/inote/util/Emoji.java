/*
 * Holds 32 Unicode code points in a fixed order; all but 0x263A exceed 0xFFFF, so each of those
 * takes a surrogate pair in a Java String.
 */
package com.quararex.inote.util;

public final class Emoji {

	 /** 
	  * 8*4=32 
	  */  
	 public final static int[] emojiCode = new int[] {  
	  0x1F604,
	  0x1F60A,
	  0x1F603, 
	  0x263A, 
	  0x1F609, 
	  0x1F60D,
	  0x1F618, 
	  0x1F61A, 
	  0x1F633, 
	  0x1F60C,
	  0x1F601, 
	  0x1F61C, 
	  0x1F61D, 
	  0x1F612, 
	  0x1F60F, 
	  0x1F613,  
	  0x1F614, 
	  
	  0x1F61E, 
	  0x1F616, 
	  0x1F625, 
	  0x1F630, 
	  0x1F628,  
	  0x1F623,  
	  0x1F622, 
	  0x1F62D,  
	  0x1F602, 
	  0x1F632,  
	  
	  0x1F631,  
	  0x1F620, 
	  0x1F621, 
	  0x1F62A,   
	  0x1F637  
	 }; 
	 
}
