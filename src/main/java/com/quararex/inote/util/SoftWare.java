/*
 * Holds one app record from a JSON listing, with every field kept as a string, plus a cached icon,
 * an install state and an image type. parseJson builds a record and returns null for blacklisted
 * ids. refreshState sets softstate from AppUtil.check. compareTo sorts on that state and then on
 * the numeric sort number, so states should be refreshed before a list is sorted.
 */
package com.quararex.inote.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftWare implements Serializable,Comparable<SoftWare> {

	private static final long serialVersionUID = -8916452186961120043L;

	private String appDesc; // * 应用描述
	private String appid;// * 应用ID
	private String appName; // *应用名称
	private String appPicturePath; // * 应用展示图片
	private String appRatingLevel; // * 应用评级
	private String appSize; // *应用大小
	private String appSortNO; // * 应用排序
	private String appState; // *应用状态
	private String appVersion; // *应用版本
	private String appIconPath; // *图标
	private String appPkgName; // * 包名
	private String appPkgVersionName; // * 包版本名称
	private String appPkgVersionCode; // * 包版本号
	private String appLanguage; // * 语言版本
	private String appDownPath; // *下载地址
	private String appCreateTime; // *创建时间
	private String appscreenshoturl;//截图地址
	private String appDownNum;
	private String appauthor;//开发者
	private String appType;//类型
	
	/**
	 * Not filled by parseJson; callers set it through setDrawable.
	 */
	private Drawable drawable;
	
	/**
	 * 0 until refreshState or setSoftstate runs; compareTo uses it as the primary sort key.
	 */
	private int softstate;
	
	public int getAppImgType() {
		return appImgType;
	}

	public void setAppImgType(int appImgType) {
		this.appImgType = appImgType;
	}

	/**
	 * Stays 0 when the JSON has no appImgType.
	 */
	private int appImgType;
	

	public int getSoftstate() {
		return softstate;
	}

	public void setSoftstate(int softstate) {
		this.softstate = softstate;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public String getAppauthor() {
		return appauthor;
	}

	public void setAppauthor(String appauthor) {
		this.appauthor = appauthor;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getAppDownNum() {
		return appDownNum;
	}

	public void setAppDownNum(String appDownNum) {
		this.appDownNum = appDownNum;
	}

	public String getAppscreenshoturl() {
		return appscreenshoturl;
	}

	public void setAppscreenshoturl(String appscreenshoturl) {
		this.appscreenshoturl = appscreenshoturl;
	}

	public String getAppCreateTime() {
		return appCreateTime;
	}

	public void setAppCreateTime(String appCreateTime) {
		this.appCreateTime = appCreateTime;
	}

	public String getAppDownPath() {
		return appDownPath;
	}

	public void setAppDownPath(String appDownPath) {
		this.appDownPath = appDownPath;
	}

	public String getAppLanguage() {
		return appLanguage;
	}

	public void setAppLanguage(String appLanguage) {
		this.appLanguage = appLanguage;
	}

	public String getAppPkgVersionCode() {
		return appPkgVersionCode;
	}

	public void setAppPkgVersionCode(String appPkgVersionCode) {
		this.appPkgVersionCode = appPkgVersionCode;
	}

	public String getAppPkgVersionName() {
		return appPkgVersionName;
	}

	public void setAppPkgVersionName(String appPkgVersionName) {
		this.appPkgVersionName = appPkgVersionName;
	}

	public String getAppPkgName() {
		return appPkgName;
	}

	public void setAppPkgName(String appPkgName) {
		this.appPkgName = appPkgName;
	}

	public String getAppIconPath() {
		return appIconPath;
	}

	public void setAppIconPath(String appIconPath) {
		this.appIconPath = appIconPath;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public String getAppSortNO() {
		return appSortNO;
	}

	public void setAppSortNO(String appSortNO) {
		this.appSortNO = appSortNO;
	}

	public String getAppPicturePath() {
		return appPicturePath;
	}

	public void setAppPicturePath(String appPicturePath) {
		this.appPicturePath = appPicturePath;
	}

	public String getAppRatingLevel() {
		return appRatingLevel;
	}

	public void setAppRatingLevel(String appRatingLevel) {
		this.appRatingLevel = appRatingLevel;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppDesc() {
		return appDesc;
	}

	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppState() {
		return appState;
	}

	public void setAppState(String appState) {
		this.appState = appState;
	}

	// Returns null for a null object or an app id on the blacklist
	public static SoftWare parseJson(JSONObject jo) throws JSONException {
		SoftWare soft = null;
		if (null != jo) {
			String blacklist_appids = Constants.blacklist_appids;
			// A null or empty blacklist skips the check entirely.
			if (!TextUtils.isEmpty(blacklist_appids)) {
				// Throws JSONException when "appid" is missing, before any blacklist comparison.
				String appId = jo.getString("appid");
				// Entries are not trimmed, so a blacklist "5, 12" does not drop appid "12",
				// because the entry is " 12".
				String[] b_appids = blacklist_appids.split(",");
				for (String b_appid : b_appids) {
					// An appid is dropped only when it equals an entry exactly.
					if (b_appid.equals(appId)) {
						return soft;
					}
				}
			}
			soft = new SoftWare();
			// Each getString throws JSONException for a missing key. One absent field aborts the
			// parse, and no partial record is returned.
			soft.setAppDesc(jo.getString("appDesc"));
			soft.setAppid(jo.getString("appid"));
			soft.setAppName(jo.getString("appName"));
			soft.setAppPicturePath(jo.getString("appPicturePath"));
			soft.setAppRatingLevel(jo.getString("appRatingLevel"));
			soft.setAppSize(jo.getString("appSize"));
			soft.setAppSortNO(jo.getString("appSortNO"));
			soft.setAppState(jo.getString("appState"));
			soft.setAppVersion(jo.getString("appVersion"));
			soft.setAppIconPath(jo.getString("appIconPath"));
			soft.setAppPkgName(jo.getString("appPkgName"));
			soft.setAppPkgVersionName(jo.getString("appPkgVersionName"));
			soft.setAppPkgVersionCode(jo.getString("appPkgVersionCode"));
			soft.setAppLanguage(jo.getString("appLanguage"));
			soft.setAppDownPath(jo.getString("appDownPath"));
			soft.setAppCreateTime(jo.getString("appCreateTime"));
			soft.setAppscreenshoturl(jo.getString("appscreenshoturl"));
			soft.setAppDownNum(jo.getString("appDownNum"));
			soft.setAppType(jo.getString("appType"));
			soft.setAppauthor(jo.getString("appauthor"));

			// A non-numeric value such as "abc" lands in the catch and sets 0.
			if (jo.has("appImgType")) {
				try {
					soft.setAppImgType(Integer.valueOf(jo
							.getString("appImgType")));
				} catch (Exception e) {
					soft.setAppImgType(0);
				}
			}

		}
		return soft;
	}

	public int refreshState(Context context) {
		// Stored as well as returned, so a later compareTo sees the new state.
		softstate = AppUtil.check(context, appPkgName, appPkgVersionCode);
		return softstate;
	}

	// Higher state first, then ascending sort number
	@Override
	public int compareTo(SoftWare another) {
		// For example, states 2 and 1 give -1, so state 2 sorts first. Equal states with sort
		// numbers 3 and 5 give -2. A non-numeric appSortNO makes parseInt throw
		// NumberFormatException.
		return  softstate>another.softstate?-1:(softstate==another.softstate?(Integer.parseInt(appSortNO)-Integer.parseInt(another.appSortNO)):1);
	}

}
