/*
 * Holds shared constants for the recommendation and download features: server endpoints, key names
 * for app-info fields and intent extras, preference file and key names, separators and label
 * colors. A few non-final static fields serve as state shared across the process. loadProperties
 * fills blacklist_appids from a raw properties resource and leaves it non-null even on failure, so
 * the load runs at most once per process.
 */
package com.quararex.inote.util;

import android.content.Context;
import android.graphics.Color;

import com.quararex.inote.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class Constants
{
    // =======常量定义=========

	public static final String BASE_IMAGE_URL = "http://mobile.example";

	/**
     * 新版本的基SERVER_URL
     */
    public static final String BASE_NEW_SERVER_URL = "http://recommend.example";
    
    /**
     * 获取免费的游戏推荐 
     */
    public static final String LIKESANDVERSIONS_URL = BASE_NEW_SERVER_URL + "/services/recommend/toplistupdatelist";
	
    public final static String SOFTLIST_SERVER_URL = "http://apps.example/HurrayWirelessOA/api/appmore/applikelist";
    
    public final static String SOFTDETAIL_SERVER_URL = "http://apps.example/HurrayWirelessOA/api/appmore/appdetail";
    
    public static final String DOWNLOADAPK_PATH = "http://apps.example/cookie/Recommend.apk";    
    
    /**
     * Not final, so any code can change it; it defaults to 0 until set.
     */
    public static int APPID;
    
    public static final String APP_TAG = "tag";
    /**
     * These keys name the fields of an app record.
     */
    public static final String APPINFO_APPID = "appid";
    public static final String APPINFO_TITLE = "title";
    public static final String APPINFO_AUTHOR = "author";
    public static final String APPINFO_LANGUAGE = "language";
    public static final String APPINFO_ICONPATH = "iconpath";
    public static final String APPINFO_DESCRIPTION = "description";
    public static final String APPINFO_NAME = "name";
    
    public static final String APPINFO_SIZE = "size";
	public static final String APPINFO_VERSION = "version";
    public static final String APPINFO_CREATETIME = "createtime";
    public static final String APPINFO_DOWNLOADPATH = "downloadpath";
    public static final String APPINFO_DOWNLOADCOUNT = "downloadcount";
    public static final String APPINFO_IMAGEPATH = "imagepath";

    /**
     * Dark gray for download labels and a lighter gray for installed ones.
     */
    public static final int DOWNLOAD_TEXT_COLOR =  Color.rgb(65, 65, 65);
    public static final int INSTALLED_TEXT_COLOR = Color.rgb(155, 155, 155);
   
    public static final String INTENT_KEY_APP = "app";
    
    
    public static final String INTENT_KEY_APPID = "appID";
    
    
    /** 存储card中对应的键值 */
    public static HashMap<String, ArrayList<SoftWare>> listCategorys = new HashMap<String, ArrayList<SoftWare>>();

    /** 存储记录更新标记 */
    public static String updatetag = "0";
    /** 存储记录文件名 */
    public static HashMap<String, String[]> filenames = new HashMap<String, String[]>();
    
    //检测更新、下载存放路径
    public final static String SD_FILE_PATH = "/sdcard/sdwoa/";
    public static final int CLIENT_VERSIONCODE = 1;
    public static final String BASE_SERVER_URL = "http://apps.example/";
    /**
     * 1000 * 60 = 60,000 ms, one minute.
     */
    public static final int NETTIMEOUT = 1000 * 60;

    /** 存储对话框状态 */
    public static final int DIALOG_KEY = 1;
    
    public static final String PACKAGE_NAME = "com.quararex.sdw.woa.recommend";
    
    /** 新版本推荐工具，相关值 **/
    public static final String APPPKGNAMES_URL = BASE_NEW_SERVER_URL + "/services/recommend/packagelist";
    
    
    /** 向服务器上传统计日志URL */
    public static final String UPLOAD_LOG_URL = "http://log.recommend.example/services/recommend/apps";
    
    /** 配置文件 */
    public static final String RECOMMEND_PREF_NAME = "recommend_pref";
    
    /** 记录推荐应用的包名列表 */
    public static final String KEY_RECOMMEND_APPPKG_NAMES = "recommend_apppkg_names";
    
    /** 记录推荐应用的统计文件名 */
    public static final String KEY_RECOMMEND_STATLOG_UPLOADED = "recommend_statLog_uploaded";
    
    /** 存储推荐推荐应用 导入MCGame和vas 分配的 AppID */
    public static final String KEY_RECOMMEND_SELF_APPID = "recommend_self_app_id";
    
    /** 存储推荐推荐应用 导入MCGame和vas 用户的电话号码 */
    public static final String KEY_RECOMMEND_SELF_PHONENUMBER = "recommend_self_phonenumber";
    
    /** 存储推荐推荐应用 导入MCGame和vas 用户的传输过来的sdid */
    public static final String KEY_RECOMMEND_SELF_SDID = "recommend_self_sdid";  
    
    /** 分隔符 */
    public static final String SEPARATOR_DOUHAO = ",";
    public static final String SEPARATOR_SHUGANG = "|";
    /**
     * The raw pipe is regex alternation, so String.split needs this escaped form;
     * getRecommendAppPkgNames splits the stored package list with it.
     */
    public static final String SEPARATOR_SHUGANG_RE = "\\|";
    /**
     * Joins the matched package names that getRecommendAppPkgNames returns.
     */
    public static final String SEPARATOR_MAOHAO = ":";
    
    /**
     * null means not yet loaded; "" means the load ran but found no value or failed.
     */
    public static String blacklist_appids = null;
    
    /** 新SOFT详情中统计下载的情况 */
    public static final String RECOMMEND_STAT_PREF_NAME = "recommend_stat_prefs";
    
    public static void loadProperties(Context context) {
        // The guard skips reloading once a value, even an empty one, is set.
        if (blacklist_appids == null) {
            InputStream is = null;
            // Reads the recommend raw resource in Java properties format; any read or parse error
            // is caught and the value stays null until the fallback below.
            try {
                is = context.getResources().openRawResource(R.raw.recommend);
                Properties prop = new Properties();
                prop.load(is);
                // getProperty returns null when the key is absent.
                blacklist_appids = prop.getProperty("blacklist_appids");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Normalizing to "" keeps the field non-null, so the guard above stops any further
            // load attempts.
            if (blacklist_appids == null)
                blacklist_appids = "";            
        }

    }
}
