/*
 * Gathers the program's shared constants and a few pieces of process-wide mutable state into one
 * static holder with no methods. It covers Intent extra keys, activity request codes, option and
 * context menu ids built on Menu.FIRST, filter and sort identifiers, preference and event-report
 * keys, and regular expressions that classify files by extension. Most members are final
 * compile-time constants, which javac inlines into the classes that read them. The non-final
 * statics (thumbnail size, display flags, the database lock and the photo category fields) are
 * read and written directly by other classes, so one writer's change is seen by every reader in
 * the process.
 */
package com.quararex.inote.galley;

import android.content.Intent;
import android.view.Menu;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileManagerConstant {

	// 缩略图的宽高
	public static int thumbnailWidth = 96;
	/**
	 * Width and height are not final, so other code can reassign them at runtime, and every later
	 * thumbnail request in the process then uses the new size.
	 */
	public static int thumbnailHeight = 96;

	/* Screen size categories */
	public static final int smallScreens = 1;
	/**
	 * Screen size categories are plain ints from 1 to 5, compared by value, so code that branches
	 * on them depends on these exact numbers rather than on any ordering by physical size.
	 */
	public static final int normalScreens = 2;
	public static final int largeScreens = 3;
	public static final int leastScreens = 4;
	public static final int tabScreens = 5;

	//应用Id
	public static String RecommendAppId="RECOMMEND_APP_ID";
	
	/**
	 * The key string is used exactly as spelled; both the writer and the reader of this extra must
	 * go through this constant for the lookup to match.
	 */
	public static final String UITPYE = "UITpye";

	/* Extras for inter activity communication */
	public static final String EXTRA_STORAGE = "ExtraStorage";
	/**
	 * Each extra key is a distinct string, so one Intent can carry several of them at once without
	 * one value overwriting another.
	 */
	public static final String EXTRA_COMPONENT = "ExtraComponent";
	public static final String EXTRA_LIST = "ExtraList";
	public static final String EXTRA_FILE = "ExtraFile";
	public static final String EXTRA_BACK = "ExtraBack";
	public static final String EXTRA_PASTE = "ExtraPaste";
	public static final String EXTRA_FAVORITES = "ExtraFavorites";
	public static final String EXTRA_COMPRESS = "ExtraCompress";
	public static final String EXTRA_REBOOT = "ExtraReboot";
	public static final String EXTRA_PICK = "ExtraPick";
	public static final String EXTRA_PICK_FROM_MAIN = "ExtraPickFromMain";
	public static final String EXTRA_EXTRACT = "ExtraExtract";
	public static final String EXTRA_FOLDER_NAME = "ExtraFolderName";
	public static final String EXTRA_OPEN_FILE = "ExtraOpenFile";
	public static final String EXTRA_FILTERTYPE = "ExtraFilterType";
	public static final String EXTRA_JUMP_TO_PICK_ACTIVITY = "ExtraJumpToPickActivity";
	public static final String EXTRA_UPDATE_ICON_INFO = "ExtraUpdateIconInfo";
	public static final String EXTRA_TYPE = "ExtraType";
	/**
	 * Unlike the surrounding keys this field is not final, so any class can reassign it and change
	 * the key for every later reader.
	 */
	public static String isCyclePlayer = "isCyclePlayer";
	

	public static final String VERSION_UPDATE_URL = "http://wj.vendor.example/upload/file_manager_version.php";
	public static final String YOUNI_WEB_URL = "http://y.vendor.example/res/apk/870/Youni.apk";
	public static final String BOUTIQUE_URL = "http://market.vendor.example/recommend_apk/index.php";
	public static String HIAPIURL = "http://m.sc.hiapk.com/himarket?srcCode=SRC_CODE_PLACEHOLDER&clientType=81002";

	// 文件夹列表显示效果
	public static final int GRID_REQUEST_CODE = 101;
	// 第三方文件打开请求码
	public static final int FILE_OPEN_REQUEST_CODE = 102;
	/**
	 * Request codes 101 to 113 are all distinct, so an onActivityResult handler can tell from the
	 * code alone which launched activity has returned.
	 */
	public static final int FAVORITES_FODLER_OPEN_REQUEST_CODE = 103;
	// 选项菜单请求码
	public static final int OPTION_MENU_REQUEST_CODE = 104;
	/**
	 * Because request codes are compared by value, a new code must not reuse any number already
	 * taken in the 101 to 113 range.
	 */
	public static final int FILE_HANDLE_REQUEST_CODE = 105;
	// 启动安装界面
	public static final int INSTALL_APK_REQUEST_CODE = 106;
	// 跳转到Activity的请求码
	public static final int JUMP_ACTIVITY_REQUEST_CODE = 107;
	// 详细的Storage请求码
	public static final int DETAIL_STORAGE_REQUEST_CODE = 108;
	// 设置界面的请求码
	public static final int SETTINGS_REQUEST_CODE = 109;
	// 移动原图和裁剪图的请求码
	public static final int PHOTO_CUT_MOVE_REQUEST_CODE = 110;
	// 更改设置的请求码
	public static final int CHANGE_SETTING_REQUEST_CODE = 111;
	// 图片裁剪界面
	public static final int PHOTO_CROP_REQUEST_CODE = 112;
	// 文件夹浏览界面
	public static final int FOLDER_OPEN_REQUEST_CODE = 113;
	// 更新信息指示列表
	public static final String updateSystemInfo = "updateSystemInfo";
	// 最近更新时间
	public static final String REPORTTIME = "updateTime";


	/** Modes for manipulating files */
	public static final int TYPE_CUT = 1;
	public static final int TYPE_COPY = 2;
	public static final int TYPE_COMPRESS = 2;
	public static final int TYPE_EXTRACT = 1;

	/**
	 * Compression formats run from 1 to 5 in the same order as the menu ids MENU_ZIP to MENU_GZIP,
	 * which are Menu.FIRST plus 9 to 13. For example, MENU_TAR minus MENU_ZIP plus 1 gives 11
	 * minus 9 plus 1, which is 3, the value of TYPE_COMPRESS_TAR.
	 */
	public static final int TYPE_COMPRESS_ZIP = 1;
	public static final int TYPE_COMPRESS_JAR = 2;
	public static final int TYPE_COMPRESS_TAR = 3;
	public static final int TYPE_COMPRESS_BZIP = 4;
	public static final int TYPE_COMPRESS_GZIP = 5;

	/**
	 * Each category has a sort type key here and a matching sort id key below, so the two settings
	 * for one category are stored and read under separate names.
	 */
	public static final String SORTTYPE = "SortType";
	public static final String APKSORTTYPE = "ApkSortType";
	public static final String APPSORTTYPE = "AppSortType";
	public static final String DOCSORTTYPE = "DocSortType";
	public static final String MUSICSORTTYPE = "MusicSortType";
	public static final String PHOTOSORTTYPE = "PhotoSortType";
	public static final String VIDEOSORTTYPE = "VideoSortType";
	public static final String ARCHIVESORTTYPE = "ArchiveSortType";
	public static final String FAVORITESSORTTYPE = "FavoritesSortType";
	public static final String DOWNLOADSORTTYPE = "DownloadSortType";
	/**
	 * Sort id keys pair with the sort type keys above, one for each category, and the two lists
	 * name the same ten categories.
	 */
	public static final String SORTID = "SortId";
	public static final String APKSORTID = "ApkSortId";
	public static final String APPSORTID = "AppSortId";
	public static final String DOCSORTID = "DocSortId";
	public static final String MUSICSORTID = "MusicSortId";
	public static final String PHOTOSORTID = "PhotoSortId";
	public static final String VIDEOSORTID = "VideoSortId";
	public static final String ARCHIVESORTID = "ArchiveSortId";
	public static final String FAVORITESSORTID = "FavoritesSortId";
	public static final String DOWNLOADSORTID = "DownloadSortId";
	/** Help menu ids */
	public static final int MENU_OPTION_ABOUT = Menu.FIRST;
	/**
	 * Menu.FIRST is 1 on Android, so MENU_OPTION_ABOUT is 1 and MENU_OPTION_CHECK_UPDATE is 2.
	 * Operation ids below start at the same base, so MENU_FAVORITES also equals 1, and an id only
	 * identifies an item within the menu it was added to.
	 */
	public static final int MENU_OPTION_CHECK_UPDATE = Menu.FIRST + 1;
	public static final int MENU_OPTION_SETTINGS = Menu.FIRST + 2;
	public static final int MENU_OPTION_REFRESH = Menu.FIRST + 3;
	public static final int MENU_OPTION_NEW_FOLDER = Menu.FIRST + 4;
	public static final int MENU_OPTION_QUIT = Menu.FIRST + 5;
	public static final int MENU_OPTION_STOP = Menu.FIRST + 6;
	public static final int MENU_OPTION_SEARCH = Menu.FIRST + 7;
	public static final int MENU_OPTION_FEEDBACK = Menu.FIRST + 8;
	public static final int MENU_OPTION_SHOW_HIDDEN_ITEMS = Menu.FIRST + 9;
	public static final int MENU_OPTION_HIDE_HIDDEN_ITEMS = Menu.FIRST + 10;
	public static final int MENU_OPTION_SELECT_ALL = Menu.FIRST + 11;
	public static final int MENU_OPTION_DESELECT_ALL = Menu.FIRST + 12;
	public static final int MENU_OPTION_PLAY_LIST = Menu.FIRST + 14;
	public static final int MENU_OPTION_NOT_PLAY_LIST = Menu.FIRST + 13;

	/** Operation menu ids */
	public static final int MENU_FAVORITES = Menu.FIRST;
	public static final int MENU_CANCEL = Menu.FIRST + 1;
	public static final int MENU_PROPERTY = Menu.FIRST + 2;
	public static final int MENU_DELETE = Menu.FIRST + 3;
	public static final int MENU_COPY = Menu.FIRST + 4;
	public static final int MENU_MOVE = Menu.FIRST + 5;
	public static final int MENU_SEND = Menu.FIRST + 6;
	public static final int MENU_EXTRACT = Menu.FIRST + 7;
	public static final int MENU_DELETE_FAVORITES = Menu.FIRST + 8;
	public static final int MENU_ZIP = Menu.FIRST + 9;
	public static final int MENU_JAR = Menu.FIRST + 10;
	public static final int MENU_TAR = Menu.FIRST + 11;
	public static final int MENU_BZIP = Menu.FIRST + 12;
	public static final int MENU_GZIP = Menu.FIRST + 13;
	public static final int MENU_CANCEL_COMPRESS = Menu.FIRST + 14;
	 public static final int MENU_HIDDEN_FOLDER = Menu.FIRST + 26;
	public static final int MENU_DELETE_ALL_FAVORITES = Menu.FIRST + 15;
	public static final int MENU_RENAME = Menu.FIRST + 16;
	public static final int MENU_COMPRESS = Menu.FIRST + 17;
	public static final int MENU_BROWSE = Menu.FIRST + 18;
	public static final int MENU_DETAIL = Menu.FIRST + 19;
	public static final int MENU_RUN = Menu.FIRST + 20;
	public static final int MENU_UNINSTALL = Menu.FIRST + 21;
	public static final int MENU_YOUNI_SEND = Menu.FIRST + 22;
	public static final int MENU_OPEN = Menu.FIRST + 23;
	public static final int MENU_SET_WALLPAPER = Menu.FIRST + 25;
	public static final int MENU_ENTER_DIR = Menu.FIRST + 24;
	public static final int MENU_DELETE_MULTIPLE = Menu.FIRST + 26;
	public static final int MENU_COPY_MULTIPLE = Menu.FIRST + 27;
	public static final int MENU_MOVE_MULTIPLE = Menu.FIRST + 28;
	public static final int MENU_SEND_MULTIPLE = Menu.FIRST + 29;
	public static final int MENU_SET_AS_RINGTONE = Menu.FIRST + 30;
	public static final int MENU_EDIT = Menu.FIRST + 31;
	public static final int MENU_SEND_SUBMENU = Menu.FIRST + 32;
	public static final int MENU_SET_AS_NOTIFICATION = Menu.FIRST + 33;
	public static final int MENU_SET_AS_ALARM = Menu.FIRST + 34;
	public static final int MENU_SET_RINGTONE = Menu.FIRST + 35;
	public static final int MENU_CROP = Menu.FIRST + 36;
	 /**
	  * The two rotate ids continue the sequence at offsets 37 and 38.
	  */
	 public static final int MENU_ROTATE_LEFT = Menu.FIRST + 37;
     public static final int MENU_ROTATE_RIGHT = Menu.FIRST + 38;

	/**
	 * filter type
	 */
	public static final int FILTER_FILE = 1;
	/**
	 * Files and directories get separate filter values, 1 and 2, so a filter can select either
	 * kind.
	 */
	public static final int FILTER_DIRECTORY = 2;

	// 过滤界面
	public static final int SEARCHUI = 0;
	/**
	 * These two values select which interface a shared screen shows, search at 0 and filter at 1.
	 */
	public static final int FILTERUI = 1;

	/**
	 * Category filter values are not in declaration order: photo is 1 and music is 2. Code that
	 * indexes arrays or tabs by these values must follow the numbers, not the listing order.
	 */
	public static final int ALL_FILTER = 0;
	public static final int MUSIC_FILTER = 2;
	public static final int PHOTO_FILTER = 1;
	public static final int VIDEO_FILTER = 3;
	public static final int APK_FILTER = 5;
	public static final int DOCUMENT_FILTER = 4;
	public static final int ARCHIVE_FILTER = 6;
	public static final int OTHERS = 7;

	/** category filter ids */

	public static final int FILTER_ALL = 0;
	/**
	 * Every "all" id is 0. Per-type ids in each category start at 1, so 0 never collides with a
	 * specific subtype.
	 */
	public static final int FILTER_MUSIC_ALL = 0;
	public static final int FILTER_PHOTO_ALL = 0;
	public static final int FILTER_VIDEO_ALL = 0;
	public static final int FILTER_DOCUMENT_ALL = 0;
	public static final int FILTER_ARCHIVE_ALL = 0;
	public static final int FILTER_APP_ALL = 0;

	/** media type filter ids */
	public static final int FILTER_MUSIC_MP3 = 1;
	/**
	 * Subtype ids restart at 1 in every category, so FILTER_MUSIC_MP3, FILTER_PHOTO_PNG and
	 * FILTER_VIDEO_MPEG are all 1. A subtype value is only meaningful together with its category.
	 */
	public static final int FILTER_MUSIC_WAV = 2;
	public static final int FILTER_MUSIC_MIDI = 3;
	public static final int FILTER_MUSIC_OTHER = 4;

	public static final int FILTER_PHOTO_PNG = 1;
	public static final int FILTER_PHOTO_JPG = 2;
	public static final int FILTER_PHOTO_GIF = 3;
	public static final int FILTER_PHOTO_BMP = 4;
	public static final int FILTER_PHOTO_OTHER = 5;

	public static final int FILTER_VIDEO_MPEG = 1;
	public static final int FILTER_VIDEO_3GP = 2;
	public static final int FILTER_VIDEO_AVI = 3;
	public static final int FILTER_VIDEO_MOV = 4;
	public static final int FILTER_VIDEO_RMVB = 5;
	public static final int FILTER_VIDEO_OTHER = 6;

	public static final int FILTER_DOCUMENT_TXT = 1;
	public static final int FILTER_DOCUMENT_DOC = 2;
	public static final int FILTER_DOCUMENT_PPT = 3;
	public static final int FILTER_DOCUMENT_XLS = 4;
	public static final int FILTER_DOCUMENT_PDF = 5;
	public static final int FILTER_DOCUMENT_EPUB = 6;
	public static final int FILTER_DOCUMENT_OTHER = 7;

	public static final int FILTER_ARCHIVE_ZIP = 1;
	/**
	 * Here JAR is 3 and TAR is 2, the reverse of TYPE_COMPRESS_JAR and TYPE_COMPRESS_TAR, so
	 * archive filter ids and compression types cannot be used in place of each other.
	 */
	public static final int FILTER_ARCHIVE_JAR = 3;
	public static final int FILTER_ARCHIVE_TAR = 2;
	public static final int FILTER_ARCHIVE_RAR = 4;
	public static final int FILTER_ARCHIVE_GZ = 5;
	public static final int FILTER_ARCHIVE_BZ = 6;
	public static final int FILTER_ARCHIVE_7Z = 7;

	/**
	 * App filters split installed applications into system and third-party, each starting from 1
	 * like the other subtype ids.
	 */
	public static final int FILTER_APP_SYSTEM = 1;
	public static final int FILTER_APP_THIRD_PARTY = 2;

	/** Refresh action */
	public static final String ACTION_REFRESH = "android.intent.action.REFRESH";

	/**
	 * The two flags are OR-ed into one mask, so an activity started with it runs as a new task,
	 * and the task is reset when it is brought forward from the launcher.
	 */
	public static final int IntentFlag = Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;

	/** Key used to pass data to intent */
	public static final String APKPOS = "ApkPos";
	/**
	 * Position keys carry a selected index per category; the "ListPosition" keys below store a
	 * list position separately from these "Pos" keys.
	 */
	public static final String DOCPOS = "DocPos";
	public static final String APPPOS = "AppPos";
	public static final String DOWNLOADPOS = "DownloadPos";
	public static final String MUSICPOS = "MusicPos";
	public static final String VIDEOPOS = "VideoPos";
	public static final String ARCHIVEPOS = "ArchivePos";
	public static final String FAVORITESPOS = "FavoritesPos";
	public static final String APKLISTPPOSTIION = "ApkListPosition";
	public static final String DOCLISTPPOSITION = "DocListPosition";
	public static final String APPLISTPPOSITION = "AppListPosition";
	public static final String MUSICLISTPPOSITION = "MusicListPosition";
	public static final String VIDEOLISTPPOSITION = "ViedoListPosition";
	public static final String ARCHIVELISTPPOSITION = "ArchiveListPosition";
	public static final String FAVORITELISTPPOSITION = "FavoritesListPosition";
	public static final String CURRENTPATH = "currentPath";
	public static final String CURRENTPOS = "currentPos";

	/** Media providers */
	public static final String MEDIA_SCANNER_INTENT = "filemanager.intent.action.MEDIA.SCAN";
	/**
	 * Both action strings are custom, so only receivers or activities that declare these exact
	 * strings in an intent filter will match them.
	 */
	public static final String INOTE_IMAGE_VIEW = "android.intent.action.VIEW_INOTE";

	/** Category parent SNDA internal SD */
	public static final String SNDAINTERNALSD = "/mnt/internal_sd";
	/**
	 * Every SNDA path is a fixed absolute path under /mnt/internal_sd and does not depend on any
	 * runtime storage query.
	 */
	public static final String SNDAINTERNALSD_BLUETOOTH = "/mnt/internal_sd/bluetooth";
	public static final String SNDAINTERNALSD_PHOTO = "/mnt/internal_sd/photo";
	public static final String SNDAINTERNALSD_DCIM = "/mnt/internal_sd/DCIM";
	public static final String SNDAINTERNALSD_DOWNLOAD = "/mnt/internal_sd/Download";

	/** Caching */
	public static final String FIRSTLAUNCH = "firstLaunch";
	/**
	 * Display and caching preference keys; each is stored and read under the exact string given
	 * here.
	 */
	public static final String TURNONANIMATION = "turnonanimation";
	public static final String SHOWHIDDEN = "showhidden";
	public static final String SHOWLABLES = "showlabels";
	public static final String SHOWALLPHOTO = "showAllPhoto";

	/** Log reporting */
	public static final String READPRIVACY = "readprivacy";

	/** Feedback */
	public static final String FeedbackEmail = "email";
	public static final String FeedbackQQ = "qq";
	public static final String FeedbackContent = "feedbackcontent";
	public static final String HAVEPHONE = "havephone";
	public static final String PHONE = "phone";

	public static final String UPDATESETTING = "updatesetting";
	public static final String UPDATETIME = "updatetime";
	/**
	 * Update frequency choices are 0 for every time, 1 for weekly and 2 for monthly, kept under
	 * the UPDATESETTING key, with the last check time under UPDATETIME.
	 */
	public static final int UPDATEEACHTIME = 0;
	public static final int UPDATEWEEKLY = 1;
	public static final int UPDATEMONTH = 2;

	/**
	 * These keys name counters, by their values, so each counter is stored under its own key.
	 */
	public static final String SETING_DOWNLOAD_TIME = "SettingDonwloadNumTime";
	public static final String SETING_RINGTONE_TIME = "SettingRingtoneNumTime";
	public static final String SHOWPHOTOTOASTTIME = "showPhotoToastNumTime";
	public static final String RecommendShowTime = "RecommendShowTime";

	public static final int SCANTIME = 3600000; // 60*60*1000 即一个小时

	public static final String SHOWABOUT = "SHOW_ABOUT";

	/**
	 * The stored key keeps this exact spelling, so renaming the string would stop the program from
	 * finding a value already saved under it.
	 */
	public static final String KEY_FIRST_SCAN = "isFirsScan";

	// Event reporting
	public static final String EVENT_NAME_CLICK = "Enter OnClick";
	/**
	 * Event names describe the trigger, such as a click, reboot or creation, while the EVENT_VALUE
	 * strings below give the detail reported with it.
	 */
	public static final String EVENT_NAME_REBOOT = "Phone OnReboot";
	public static final String EVENT_NAME_CREATE = "App OnCreate";
	public static final String EVENT_VALUE_SORT = "Sort";
	public static final String EVENT_VALUE_FILTER = "Filter";
	public static final String EVENT_VALUE_UPDATE = "Update";
	public static final String EVENT_VALUE_UPDATE_OK = "Update OK";
	public static final String EVENT_VALUE_UPDATE_CANCEL = "Update Cancel";
	public static final String EVENT_VALUE_STOP_SCAN_TRASH_FILE = "Stop Scan Trash File";
	public static final String EVENT_VALUE_SCAN_TRASH_FILE = "Scan Trash File";
	public static final String EVENT_VALUE_CLEAN_TRASH_FILE = "Clean Trash File";
	public static final String EVENT_VALUE_STOP_CLEAN_TRASH_FILE = "Stop Clean Trash File";
	public static final String EVENT_VALUE_SECONDARY_MORE = "Secondary More";
	public static final String EVENT_VALUE_SECONDARY_SEARCH = "Secondary Search";
	public static final String EVENT_VALUE_MAIN_SEARCH = "Main Search";
	public static final String EVENT_VALUE_MAIN = "App Start";
	public static final String EVENT_VALUE_SERVICE = "Service Create";
	public static final String EVENT_VALUE_REBOOT = "Reboot";
	public static final String EVENT_VALUE_SEARCH_FILTER = "Search Filter";
	public static final String EVENT_VALUE_OPEN_STORAGE_WINDOW = "Open Storage Window";

	public static final String EVENT_TIME = "EVENT_TIME";
	//内部测试模式进入
	public static final String TESTINFOPASS = "TEST_INFO_PASS_PLACEHOLDER";
	
	public static final String TIME_SHOW = "TIME_SHOW";
	
	/**
	 * A mutable process-wide flag; any class can set it, and all others then read the new value.
	 */
	public static boolean isFlyFromDown = false;
	
	//图片类型
	public static final String PHOTO_MATCHER = "^.+\\.(jpg|png|bmp|jpeg|jpe|gif|tif|tga)$";
	// 视频类型
	public static final String VIDEO_MATCHER = "^.+\\.(mp4|3gp|avi|mov|rm|rmvb|wmv|flv|mpg|mkv|mpeg)$";
	// 音频类型
	public static final String MUSIC_MATCHER = "^.+\\.(imy|mp3|3gpp|mid|wav|midi|wma|aac|vqf|flac|ape|ogg|m4a|aiff|amr|awb)$";
	// 压缩包类型
	public static final String ARCHIVE_MATCHER = "^.+\\.(kz|jar|zip|gz|bz2|tar|7z|rar)$";
	// 电子文档类型
	public static final String DOCUMENT_MATCHER = "^.+\\.(doc|docx|pdf|xls|xlsx|ppt|pptx|txt|epub)$";
	// apk文件
	public static final String APK_MATCHER = "^.+\\.(apk)$";
	// 扫描的全部类型
	public static final String SCAN_MATCHER = "^(?:.+\\.(kz|jar|zip|gz|bz2|tar|7z|rar|apk|doc|docx|pdf|xls|xlsx|ppt|pptx|txt|jpg|png|bmp|jpeg|jpe|gif|tif|tga|imy|mp3|mid|wav|midi|wma|aac|vqf|flac|ape|ogg|m4a|awb|aiff|amr|mp4|3gp|avi|mov|3gpp|rm|rmvb|wmv|flv|mpg|mkv|epub|mpeg)|\\.nomedia)$";
	
	//是否显示缩略图
	public static boolean isShowThumb = true;
	
	//是否显隐藏文件夹及图片缩略图
	public static boolean isShowHidden = false;
	
	//是否显示文件图标
	public static boolean isShowIcon = true;
	/**
	 * One ReentrantLock is shared by every caller that guards database work with it. Each lock()
	 * must be matched by an unlock(), usually in a finally block, and because it is reentrant the
	 * same thread may take it again without blocking.
	 */
	public static Lock lockDb=new ReentrantLock(); 
	
	/**
	 * The id starts at -1 and keeps that value until some code assigns one; the name and path
	 * fields beside it are likewise plain mutable statics shared by every reader.
	 */
	public static long photoCategoryId = -1;
	public static String photoCategoryName = "";
	public static String photoCategoryPath = "";
}
