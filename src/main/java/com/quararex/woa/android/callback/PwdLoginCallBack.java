/*
 * Callback contract that reports a password login result, and separately the results from an e-key
 * and an e-card.
 */
package com.quararex.woa.android.callback;

public interface PwdLoginCallBack {
	public abstract void callBack(
			int loginCode, String tips, String result);

	public abstract void eKeyCallBack(int retcode, String eNum,
			String vendorName, String devID);
	
	public abstract void eCardCallBack(int retcode,
			String cardNum, String cardName, String[] birthday);
}
