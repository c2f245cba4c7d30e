/*
 * Exposes ad controls to page script, presumably under the SNMIInterface name. Script can pass ad
 * parameters, hand over a Base64 ad response to show, hide the banner or report that no ad exists.
 * JavascriptInterface methods run off the UI thread, so view changes are posted to adView.
 * setAdView must come before any script call, since every method uses adView.
 */
package com.jalbedor.adsdk.banner;

import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.jalbedor.adsdk.AdResponse;
import com.jalbedor.adsdk.LogUtils;
import com.jalbedor.adsdk.RequestException;
import com.jalbedor.adsdk.RequestGeneralAd;

public class InAppWebViewInterface {

	public static final String INTERFACE_JS_OBJECT = "SNMIInterface";
	Context mContext;
	private static final String TAG = InAppWebViewInterface.class.getSimpleName();

	private BannerAdView adView;

	/**
	 * Holds the pvid of the last parsed response. It is reported again if a later decode or parse
	 * yields nothing.
	 */
	private String pvid;

	InAppWebViewInterface(Context c) {
		mContext = c;
	}
	
	public void setAdView(BannerAdView adView) {
		this.adView = adView;
	}
	
	@JavascriptInterface
	public void setADP(String adpParam) {
		LogUtils.d(TAG, adpParam);
		adView.setADPParam(adpParam);
	}
	
	@JavascriptInterface
	public void showBanner(String base64String) {
		// The decoded text is parsed into an ad response, and the relayout is posted to the UI
		// thread. The shown notice goes out even when decoding gives zero bytes or parsing fails,
		// as long as nothing throws.
		byte[] base64StringBytes = Base64.decode(base64String, Base64.DEFAULT);
		if (base64StringBytes != null && base64StringBytes.length > 0) {
			base64String = new String(base64StringBytes);
			LogUtils.d(TAG, base64String);
			
			RequestGeneralAd request = new RequestGeneralAd();
			final AdResponse response;
			try {
				response = request.parse(base64String, false, mContext);
				if (response != null) {
					pvid = response.getPVID();
					adView.post(new Runnable() {
						
						@Override
						public void run() {
							adView.setVisibility(View.VISIBLE);
							adView.reLayout(response);
						}
					});
				}
			} catch (RequestException e) {
				e.printStackTrace();
			}
		}
		adView.notifyLoadAdShown(pvid);
	}
	
	@JavascriptInterface
	public void hideBanner() {
		adView.post(new Runnable() {
			
			@Override
			public void run() {
				adView.setVisibility(View.GONE);
			}
		});
	}
	
	@JavascriptInterface
	public void noAD() {
		adView.notifyNoAd();
	}
}
