/*
 * Encrypts strings with an RSA public key and returns the ciphertext as lowercase hex. The key's
 * modulus is read from default shared preferences or, when absent, fetched by HTTP POST from a key
 * service and then cached. getInstance lazily builds the single instance, whose constructor fills
 * the static publicKey. reGetPubKey fetches again and overwrites both the cached modulus and
 * publicKey. getPublicKey joins a base64 modulus with the fixed exponent. encodeData reads the
 * shared publicKey, so the constructor or reGetPubKey must have set it first.
 */
package com.quararex.inote.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.quararex.inote.Inote;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RSACoder {
	
    /**
     * Shared by every caller. It stays null when neither the cache nor the fetch yields a modulus,
     * or when getPublicKey fails.
     */
    private static PublicKey publicKey = null;
	
    private final static String GET_GPK_URL = "https://pubkey-service.example/r/gpk";
    /**
     * Base64 public exponent that getPublicKey pairs with every modulus.
     */
    private final static String EXPONENT = "AQAB";
    private static RSACoder mRsaCoder = null;
    
    /**
     * The first call runs the constructor, which may block on a network request when no modulus is
     * cached.
     */
    public static RSACoder getInstance(){
    	if (mRsaCoder == null) {
    		mRsaCoder = new RSACoder(Inote.instance);
		}
    	return mRsaCoder;
    }

    private RSACoder(Context context){
    	// Same preference key that a successful fetch writes below, so later processes skip the
    	// network.
    	String modulus = PreferenceManager.getDefaultSharedPreferences(context).getString("modulus", null);
    	Log.i("maiku", "the modulus is " + modulus);
    	if (modulus != null) {
    		publicKey = this.getPublicKey(modulus);
		}else {
			HttpPost httpPost = new HttpPost(GET_GPK_URL);
			httpPost.setHeader("User-agent", AppUtil.initUserAgent());
			HttpClient httpClient = new DefaultHttpClient();
			HttpManager.setDefaultProxy(httpClient.getParams());
			HttpResponse hp;
			try {
				hp = httpClient.execute(httpPost);
				// A non-200 status caches nothing and leaves publicKey unchanged.
				if (hp.getStatusLine().getStatusCode() == 200) {
					try {
						JSONObject jo = new JSONObject(EntityUtils.toString(hp.getEntity(), "UTF-8"));
						modulus = jo.getString("key");
						// An empty or missing key is never cached, so a later reGetPubKey call or
						// a new process fetches again.
						if (modulus != null && ! "".equals(modulus)) {
							PreferenceManager.getDefaultSharedPreferences(Inote.instance).edit().putString("modulus", modulus).commit();
							publicKey = this.getPublicKey(modulus);
						}else {
							Log.e("maiku", "获取公钥失败");
						}
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					Log.e("maiku", "获取公钥失败");
				}
			} catch (ClientProtocolException e) {
				Log.e("maiku", "获取公钥失败");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("maiku", "获取公钥失败");
				e.printStackTrace();
			}    		
		}
  	
   }
    
    /**
     * Fetches the key again (after the report server refused the old one): caches the new modulus
     * and rebuilds publicKey from it.
     */
    public static void reGetPubKey(){
		HttpPost httpPost = new HttpPost(GET_GPK_URL);
		httpPost.setHeader("User-agent", AppUtil.initUserAgent());
		HttpClient httpClient = new DefaultHttpClient();
		HttpManager.setDefaultProxy(httpClient.getParams());
		HttpResponse hp;
		try {
			String  modulus;
			hp = httpClient.execute(httpPost);
			if (hp.getStatusLine().getStatusCode() == 200) {
				// Unlike in the constructor, a JSONException here, including a missing "key"
				// field, is logged by the outer handler.
				modulus = new JSONObject(EntityUtils.toString(hp.getEntity(), "UTF-8")).getString("key");
				if (modulus != null && ! "".equals(modulus)) {
					PreferenceManager.getDefaultSharedPreferences(Inote.instance).edit().putString("modulus", modulus).commit();
					// getInstance may itself run the constructor, and fetch, when no instance
					// exists yet; that result is then overwritten here.
					publicKey = getInstance().getPublicKey(modulus);
				}else {
					Log.e("maiku", "获取公钥失败");
				}
			}else {
				Log.e("maiku", "获取公钥失败");
			}
		} catch (ClientProtocolException e) {
			Log.e("maiku", "获取公钥失败");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("maiku", "获取公钥失败");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.e("maiku", "获取公钥失败");
			e.printStackTrace();
		}
	}
    
    /**
     * With PKCS#1 padding a single block holds at most the modulus byte length minus 11 bytes, so
     * longer input makes doFinal throw. The text is encoded with the platform default charset.
     */
    public String encodeData(String originalData) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] enBytes = cipher.doFinal(originalData.getBytes());
        return bytesToHexString(enBytes);
    }
    
    /**
     * Each byte becomes two hex digits. Null or empty input returns null, not "". For example,
     * byte -1 masks to 255 and gives "ff", while 10 gives "a", padded to "0a".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    private PublicKey getPublicKey(String modulus) {
        // Signum 1 keeps both values positive even when the leading decoded byte has its high bit
        // set. Factory errors are only printed, and null is returned.
        byte[] ary_exponent = Base64.decode(EXPONENT, Base64.DEFAULT);
        byte[] ary_modulus = Base64.decode(modulus, Base64.DEFAULT);

        BigInteger big_exponent = new BigInteger(1, ary_exponent);
        BigInteger big_modulus = new BigInteger(1, ary_modulus);

        RSAPublicKeySpec keyspec = new RSAPublicKeySpec(big_modulus,
                big_exponent);

        KeyFactory keyfac;
        PublicKey publicKey = null;
		try {
			keyfac = KeyFactory.getInstance("RSA");
			publicKey = keyfac.generatePublic(keyspec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} 

        return publicKey;
    }
}
