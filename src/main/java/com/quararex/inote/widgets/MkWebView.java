/*
 * Shows note HTML in a WebView, rewriting every img tag so it points at a local cached copy, an
 * attachment file, a bundled placeholder, or an image that a background download fills in later.
 * loadContent stores the HTML and starts LoadContentTask, which parses it with Jsoup on a worker
 * thread, builds the full page and posts messages to UiHandler; the handler loads the page on the
 * UI thread and swaps finished downloads in through the page's resetImg script. The task's steps
 * and the page-load progress both feed one shared progress bar, which is hidden once
 * loadContentFinish and loadNoteFinish are both true. stop() sets isStop, which blocks every load
 * override and makes the task return early.
 */
package com.quararex.inote.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.api.MaiKuLog;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.WebImage;
import com.quararex.inote.util.AppUtil;
import com.quararex.inote.util.CacheManager;
import com.quararex.inote.util.IntentUtils;
import com.quararex.inote.util.NoteLoader;
import com.quararex.inote.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every constructor runs initMkWebView while mEditMode is still false, so the editor bridge is
 * added only when setEditMode(true, ...) runs initialisation again.
 */
public class MkWebView extends WebView {
	
    /**
     * Static and shared by every instance: setCacheDir changes it for all views. Cached images are
     * stored here as md5(url) + ".jpg".
     */
    private static String cacheDirectory = Environment.getExternalStorageDirectory() + File.separator + "maiku/images";

    private static String lightModeFontColor ="#787878";
    private static String lightModeBgColor = "#182431";
    private static String dayModeFontColor ="#000000";
    private static String dayModeBgColorString = "#f4f4f4";
    /**
     * Indexed by currentFontSizeIndex, which the zoom methods keep within 0..4.
     */
    private static int[] fontSizes = new int[] { 14, 16, 18, 24, 32 };
    private WebViewTouchFocusListener webViewTouchFocusListener;
    private String mWebContent = null;

    private Context mContext = null;

    private UiHandler mUiHandler = null;

    /**
     * Once set to true it stays set, because nothing in this class clears it, so a stopped view
     * ignores every later load.
     */
    private boolean isStop = false;
    
    /**
     * Maps an img's original src attribute to the local file URI that replaced it. It is filled
     * only in edit mode, by the scan and by RESET_IMAGE, and lets callers map images back to their
     * sources.
     */
    private Map<String, String> mReplaceSrcMap = new HashMap<String, String>(); 
    
    private Map<String, String> mReplaceIDMap = new HashMap<String, String>();
    

    private LoadContentTask mLoadContentTask = null;

    private long mNote_ID = -1;

    public long getmNote_ID() {
        return mNote_ID;
    }

    public void setmNote_ID(long mNote_ID) {
        this.mNote_ID = mNote_ID;
    }

    /**
     * This and the other load overrides silently drop the call after stop() or setStop().
     */
    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (!isStop) {
            super.loadData(data, mimeType, encoding);
        }

    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (!isStop) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // give the editor page a moment to load before switching it to insert mode
            if (mEditMode && ((NoteEditActivity)mContext).mState == NoteEditActivity.STATE_INSERT) {
                // a WebView is called on the UI thread only
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MkWebView.this.loadUrl("javascript:setEditorMode('insert');");
                    }
                }, 500);
            }
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (!isStop) {
            super.loadUrl(url, additionalHttpHeaders);
        }

    }
    
    @Override
    public void loadUrl(String url) {
        if (!isStop) {
            super.loadUrl(url);
        }
    }

    /**
     * onPageStarted clears loadContentFinish, so a page that is reloading never lets the progress
     * bar be hidden early.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadContentFinish = false;
        }

        // In light mode the colours are applied only after the page script exists. JS_IS_LOADED
        // releases any image results that UiHandler queued while the page was loading.
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isLightMode) {
                mkLightMode();
                setBackgroundColor(Color.parseColor(lightModeBgColor));
            }
            mUiHandler.obtainMessage(UiHandler.JS_IS_LOADED).sendToTarget();
            loadContentFinish =true;
            if (loadContentFinish && loadNoteFinish) {
                mProgressBar.setProgress(100);
                mProgressBar.setVisibility(View.GONE);
            }
        }

        // Handles tel, mailto, attach and http(s) links itself and returns true, so the WebView
        // does not navigate; any other scheme goes to the default handling. Errors from starting
        // an activity are swallowed.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean overloading;
            if (url.startsWith("tel:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    mContext.startActivity(intent);
                }
                catch (Exception e) {
                }

                overloading = true;
            }
            else if (url.startsWith("mailto:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(intent);
                }
                catch (Exception e) {
                }

                overloading = true;
            }
            else if (url.startsWith("attach:")) {
                // Attachments don't open in light mode, but the link is still consumed. For
                // example "attach:42" splits into two parts and opens attachment 42, while a value
                // containing a second colon gives three parts and is ignored.
                if (!isLightMode) {
                    String[] sp = url.split(":");
                    if (sp.length == 2) {
                        try {
                            long attach_ID = Long.parseLong(sp[1]);
                            AttachFile _file = MaiKuStorageV2.getAttachFileBy_id(attach_ID);
                            if (_file != null) {
                                Inote.instance.openAttachFile(_file.getFile(), mContext, _file.getNote_id());
                            }
                        }
                        catch (Exception e) {
                        }

                    }
                }

                return true;
            }
            else if (url.startsWith("http:") || url.startsWith("https:")) {
                IntentUtils.openURI(mContext, url);
                overloading = true;
            }
            else {
                overloading = super.shouldOverrideUrlLoading(view, url);
            }

            return overloading;

        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        private int preProgress = 0;

        // Adds a fifth of each progress step, so a full page load adds at most 20. For example,
        // progress that goes 0, 40, 100 adds 8 and then 12.
        public void onProgressChanged(WebView view, int newProgress) {

            int realProgress = (int) ((newProgress - preProgress) * 0.2);
            if (mProgressBar != null) {
                mProgressBar.incrementProgressBy(realProgress);
                if (mProgressBar.getProgress() == mProgressBar.getMax()) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
            // Resetting at 100 makes the next page count from zero again.
            if (newProgress == 100) {
                preProgress = 0;
            }
            else {
                preProgress = newProgress;
            }
        }
    };

    private boolean mEditMode = false;

    private ProgressBar mProgressBar = null;

    private int currentFontSizeIndex = 0;

    private boolean isLightMode = false;
    private boolean loadContentFinish = false;
    private boolean loadNoteFinish = false;
    private String mAttachHtml = null;

    public MkWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initMkWebView(context);
    }

    public MkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initMkWebView(context);
    }

    public MkWebView(Context context) {
        super(context);
        
        initMkWebView(context);
    }

    /**
     * Can run more than once through setEditMode. Each run adds the mk_js bridge again and
     * replaces mUiHandler, so its jsIsLoaded flag and its queue of waiting images start empty.
     */
    @TargetApi(11)
    private void initMkWebView(Context context) {
        mContext = context;
        addJavascriptInterface(new JavascriptInterface(), "mk_js");
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setBuiltInZoomControls(true);
        // On API 11 and later the on-screen zoom buttons are hidden while pinch zoom stays
        // enabled.
        if (Build.VERSION.SDK_INT >= 11)
            webSettings.setDisplayZoomControls(false);
        
        setWebViewClient(mWebViewClient);
        setWebChromeClient(mWebChromeClient);

        if (mEditMode) {
            addJavascriptInterface(new WebViewTouchJavaScriptInterface(), "getCursorTextView");
        }

        mUiHandler = new UiHandler(this);

    }

    /**
     * isLightMode is stored first because onPageFinished reads it later. setProgressBar must be
     * called before this runs, since the empty-content branch uses the bar without a null check.
     */
    public void loadContent(String content, boolean isLightMode) {
        checkCacheDir();
        this.isLightMode = isLightMode;
        if (content == null || content.trim().length() < 0) {
            // A null content with attachment HTML in view mode shows only the attachments.
            // Otherwise there is nothing to load, so the bar is finished at once.
            if (mAttachHtml != null && mAttachHtml.length() > 0 && !mEditMode) {
                mWebContent = String
                        .format("<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no' /><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><title>麦库记事</title><link rel='stylesheet' href='file:///android_asset/inote.css' type='text/css'/><script type =\"text/javascript\" src=\"file:///android_asset/inote.js\"></script></head><body id='noteContent'>%s\r\n%s</body></html>",
                                "", mAttachHtml);
                loadDataWithBaseURL("file:///", mWebContent, "text/html", "UTF-8", null);
                loadNoteFinish = true;

            }
            else {
                mProgressBar.setProgress(100);
                mProgressBar.setVisibility(View.GONE);
            }
            return;
        }
        this.mWebContent = content;

        // Each call starts a new task. This method does not cancel an earlier task.
        mLoadContentTask = new LoadContentTask();
        mLoadContentTask.execute();
    }

    /**
     * Creates the directory if it is missing before making it the shared cache location.
     */
    public void setCacheDir(String cacheDir) {
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs();
        }
        MkWebView.cacheDirectory = cacheDir;
    }

    private void checkCacheDir() {
        File cacheDirFile = new File(cacheDirectory);
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs();
        }
    }

    /**
     * doInBackground returns -1 when stopped, -2 when building the page runs out of memory, and
     * null otherwise. Returned values reach onPostExecute only if the task was not cancelled.
     */
    private class LoadContentTask extends AsyncTask<Void, Integer, Integer> {
        private ArrayList<WebImage> noCacheImages = new ArrayList<WebImage>();

        @Override
        protected Integer doInBackground(Void... params) {
            Document dc = Jsoup.parse(mWebContent);
            Elements images = dc.getElementsByTag("img");
            this.publishProgress(10);
            File imgFile = null;
            File imageFile = null;
            // Warns once if the note has images but external storage isn't mounted, since no
            // cached file can be read or written.
            if(images.size()>0 && !Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
            	mUiHandler.obtainMessage(UiHandler.TOAST_MESSAGE, "没有可用SD卡，缓存图片不可用!").sendToTarget();
            }
            int perProgress=0;
            if(images.size()>0){
            	// Images share 30 progress points by integer division. With 7 images each adds
            	// 30/7 = 4, giving 28 in total; with no images the 30 points are added at once.
            	perProgress = 30 / images.size();
            }else{
            	this.publishProgress(30);
            }
            
            for (Element element : images) {
                if (isStop) {
                    return -1;
                }
                 
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    String imgURI = element.attr("src");
                    String imgURITemp = imgURI;
                    MaiKuLog.d("InoteLog", "imgURI ===="+imgURI);
                    
                    // Spaces become %20 so the URL is usable both as an HTTP request and as the
                    // cache key.
                    if (imgURI != null && imgURI.trim().length() > 0) {
                        imgURI = imgURI.trim();
                        imgURI =imgURI.replace(" ", "%20");
                    }
                    
                    // The GUID is the last path segment, cut to 40 characters. It is taken before
                    // the query is removed, so ".../abc?x=1" gives "abc?x=1".
                    int position = imgURI.lastIndexOf("/")+1;
                    String global_id = imgURI.substring(position);
                    if(global_id!=null && global_id.length()>40){
                    	global_id = global_id.substring(0,40);
                    }
                    // Removing the query makes ".../a.jpg?v=1" and ".../a.jpg?v=2" share one cache
                    // file.
                    int queryIndex = imgURI.indexOf("?");
                    if(queryIndex>0){
                    	imgURI = imgURI.substring(0,queryIndex);
                    }
                    
                    // The length check makes sure a segment still follows the last slash once the
                    // query is gone, before that segment is written into the name attribute.
                    if(imgURI.length()>position && imgURI.contains("files.note.sdo.com")){
                    	element.removeAttr("name").attr("name", imgURI.substring(position));
                    }

                    // The file name is the 32-character hex MD5 of the URL without its query.
                    String id = md5(imgURI);
                    imageFile = new File(cacheDirectory + File.separator + id + ".jpg");
                    imgFile =null;
                    boolean needReplace = true;
                    // A src that is already a recorded replacement value was rewritten on an
                    // earlier load, so it is left alone.
                    if(mReplaceSrcMap.containsValue(imgURITemp)){
                    	needReplace = false;
                    }
                    
	                AttachFile attachFile = MaiKuStorageV2.getAttachFileBy_GUID(global_id);
	                MaiKuLog.d("InoteLog","mkview load image globalid ==="+global_id);
					if(attachFile!=null){
						imgFile = attachFile.getFile();
					}
                    // Sources are tried in order: the cached file, then the attachment file, then
                    // a download if there is a network, and finally the failure placeholder in
                    // view mode. In view mode a cache hit also touches the file's modified time.
                    if (imageFile.exists() && needReplace) {
                    	MaiKuLog.d("InoteLog","11111111111111111111");
                        element.removeAttr("src").attr("src", Uri.fromFile(imageFile).toString());
                        if (!mEditMode) {
                            // In view mode a tap passes the image's current src to openPicture
                            // through the mk_js bridge.
                            element.attr("onclick", "window.mk_js.openPicture(this.src)");
                            updateModifiedTime(imageFile);
                        }
                        else {
                            mReplaceSrcMap.put(imgURITemp, Uri.fromFile(imageFile).toString());
                        }
                    }
                    else if (imgFile!=null && imgFile.exists() &&needReplace) {
                    	element.removeAttr("src").attr("src", Uri.fromFile(imgFile).toString());
                        if (!mEditMode) {
                            element.attr("onclick", "window.mk_js.openPicture(this.src)");
                        }
                        else {
                            mReplaceSrcMap.put(imgURITemp, Uri.fromFile(imgFile).toString());
                        }
					}
                    else if (MkWebView.isNetworkAvailable(mContext) != -1 && needReplace) {
                        // The element's id is set to the WebImage id so resetImg can find the tag
                        // later. View mode shows the loading placeholder until then, while edit
                        // mode keeps the original src.
                        WebImage wi = new WebImage(id, imgURI);
                        wi.setTempUrl(imgURITemp);
                        element.removeAttr("id").attr("id", wi.getId());
                        if (!mEditMode) {
                            element.attr("onclick", "window.mk_js.openPicture(this.src)");
                            element.removeAttr("src").attr("src", "file:///android_asset/load.png");
                        }

                        noCacheImages.add(wi);
                    }
                    else if (needReplace){
                    	if(!mEditMode){
                    		element.removeAttr("src").attr("src", "file:///android_asset/failload.png");
                    	}
                    }
                }
                else if (!mEditMode) {
                    element.removeAttr("src").attr("src", "file:///android_asset/failload.png");

                }
                this.publishProgress(perProgress);

            }

            try {
                // The page is rebuilt from the rewritten body. The edit page loads editinote.js
                // and allows zoom up to 7x. The view page loads inote.js, blocks user scaling and
                // appends mAttachHtml after the note.
                String noteContent = dc.body().html();
                MaiKuLog.d("InoteLog", "加载之后===="+noteContent);
                if (mEditMode) {
                    mWebContent = String
                            .format("<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=7.0, user-scalable=yes' /><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><title>麦库记事</title><link rel='stylesheet' href='file:///android_asset/inote.css' type='text/css'/><script type =\"text/javascript\" src=\"file:///android_asset/editinote.js\"></script></head><body id='noteContent'>%s</body></html>",
                                    noteContent);
                }
                else {
                    mWebContent = String
                            .format("<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no' /><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><title>麦库记事</title><link rel='stylesheet' href='file:///android_asset/inote.css' type='text/css'/><script type =\"text/javascript\" src=\"file:///android_asset/inote.js\"></script></head><body id='noteContent'>%s\r\n%s</body></html>",
                                    noteContent, mAttachHtml);
                }
            }
            catch (OutOfMemoryError e) {
                return -2;
            }

            // Posting the page now shows it with placeholders while the images download below.
            mUiHandler.obtainMessage(UiHandler.RESET_CONTENT).sendToTarget();

            // If storage or the network went away during the scan, every pending image is reported
            // as not downloaded, so view mode shows the failure placeholder.
            if (noCacheImages.size() > 0 && (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED) || MkWebView.isNetworkAvailable(mContext)==-1)) {
                mUiHandler.obtainMessage(UiHandler.TOAST_MESSAGE, "没有可用SD卡或者可用网络，无法缓存图片!").sendToTarget();
                perProgress =  30 / noCacheImages.size();
                for (int i = 0; i < noCacheImages.size(); i++) {
                    if (isStop) {
                        return -1;
                    }
                    WebImage webImage = noCacheImages.get(i);
                    mUiHandler.obtainMessage(UiHandler.RESET_IMAGE, webImage).sendToTarget();
                    this.publishProgress(perProgress);
                }
            }
            else if (noCacheImages.size() > 0) {
                // Uses 60-second timeouts, no retries and no automatic redirects, so redirects are
                // handled by hand below. The client allows 20 connections in total and 10 per
                // route.
                HttpParams httpParams = createHttpParams();
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

                DefaultHttpClient httpClient = new DefaultHttpClient(manager, httpParams);
                httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
                perProgress = 30 / noCacheImages.size();
                try {
                for (int i = 0; i < noCacheImages.size(); i++) {
                    if (isStop) {
                        return -1;
                    }
                    WebImage webImage = noCacheImages.get(i);
                    // This checks CacheManager's directory, since the file may have been cached
                    // after the scan ran.
                    imageFile = new File(CacheManager.CACHE_DIRECTORY + File.separator + webImage.getImageID()
                            + ".jpg");
                    if (imageFile.exists()) {
                        webImage.setDownLoaded(true);
                        this.publishProgress(perProgress);
                        mUiHandler.obtainMessage(UiHandler.RESET_IMAGE, webImage).sendToTarget();
                        continue;
                    }

                    try {
                        HttpGet httpGet = new HttpGet(webImage.getUri());
                        // Images from the service need the visiting cookie and the user token, and
                        // they are sent again on the redirected request.
                        if(webImage.isFromMKService()) {
                            httpGet.addHeader("Cookie", ".iNoteVisiting=true");
                            httpGet.addHeader("auth", Inote.getUserToken());
                        }
                        HttpResponse httpResponse = httpClient.execute(httpGet);
                        if (httpResponse.getStatusLine().getStatusCode() == 301
                                || httpResponse.getStatusLine().getStatusCode() == 302) {
                            String realURL = httpResponse.getFirstHeader("Location").getValue();
                            if(!StringUtil.isEmpty(realURL) && realURL.startsWith("/")) {
                                realURL = httpGet.getURI().getScheme() + "://" + httpGet.getURI().getHost() + realURL;
                            }
                            // The redirect body is consumed so its connection is released before
                            // the next request.
                            if (httpResponse.getEntity() != null) {
                                httpResponse.getEntity().consumeContent();
                            }
                            httpGet = new HttpGet(realURL);
                            if(webImage.isFromMKService()) {
                                httpGet.addHeader("Cookie", ".iNoteVisiting=true");
                                httpGet.addHeader("auth", Inote.getUserToken());
                            }
                            httpResponse = httpClient.execute(httpGet);
                        }
                        
                        // Streams the body to disk in 4 KB chunks. If the view is stopped during
                        // the copy, the partial file is deleted so it is never mistaken for a
                        // cache hit.
                        if (httpResponse.getStatusLine().getStatusCode() == 200) {

                            InputStream is = httpResponse.getEntity().getContent();

                            CacheManager.getInstanse().checkCacheDirect();

                            if (isStop) {
                                if (is != null) {
                                    is.close();
                                }
                                return -1;
                            }

                            imageFile.createNewFile();
                            BufferedOutputStream fos = null;
                            try {
                            fos = new BufferedOutputStream(new FileOutputStream(imageFile));
                            byte[] buffer = new byte[4096];
                            int dataLength = 0;
                            while ((dataLength = is.read(buffer, 0, buffer.length)) > 0) {
                                if (isStop) {
                                    if (imageFile != null && imageFile.exists()) {
                                        imageFile.delete();
                                    }
                                    fos.close();
                                    is.close();
                                    return -1;
                                }
                                if (buffer == null) {
                                    continue;
                                }
                                fos.write(buffer, 0, dataLength);
                            }
                            fos.close();
                            is.close();
                            } finally {
                                if (fos != null) {
                                    fos.close();
                                }
                                is.close();
                            }

                            // Marks the image as downloaded so UiHandler points the tag at the
                            // cached file.
                            webImage.setDownLoaded(true);
                            mUiHandler.obtainMessage(UiHandler.RESET_IMAGE, webImage).sendToTarget();
                            if (httpGet != null && !httpGet.isAborted()) {
                                httpGet.abort();
                            }
                            this.publishProgress(perProgress);
                            continue;
                        }

                        // For any other status the body is drained and the image is reported as
                        // failed.
                        if (httpResponse.getEntity() != null) {
                            httpResponse.getEntity().consumeContent();
                        }
                        mUiHandler.obtainMessage(UiHandler.RESET_IMAGE, webImage).sendToTarget();
                    }
                    catch (Exception e) {
                        // Deletes a partly written file so a later scan does not load a truncated
                        // image.
                        if (imageFile != null && imageFile.exists()) {
                            imageFile.delete();
                        }

                        mUiHandler.obtainMessage(UiHandler.RESET_IMAGE, webImage).sendToTarget();
                        e.printStackTrace();
                    }
                    this.publishProgress(perProgress);
                }

                } finally {
                // Closes all pooled connections whether the loop finished, returned early or
                // threw.
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                 
                }
                }
                noCacheImages.clear();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread and marks the note part as finished. The bar is hidden only if the
         * page has also finished loading.
         */
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            noCacheImages.clear();
            loadNoteFinish = true;
            if (loadContentFinish && loadNoteFinish) {
                mProgressBar.setProgress(100);
                mProgressBar.setVisibility(View.GONE);
            }
            if (result != null && result == -2) {
                System.gc();
                MkWebView.this.loadDataWithBaseURL("file:///", mWebContent, "text/html", "UTF-8", null);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noCacheImages.clear();
            loadNoteFinish = false;
        }

        /**
         * Adds each published step to the shared bar and hides the bar once it reaches its
         * maximum.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mProgressBar != null) {
                mProgressBar.incrementProgressBy(values[0]);
                if (mProgressBar.getProgress() == mProgressBar.getMax()) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Drops any handler messages not yet delivered and cancels the task with interruption. The
     * task also checks isStop between its steps.
     */
    public void stop() {
        isStop = true;
        if (mUiHandler != null) {
            mUiHandler.removeCallbacksAndMessages(null);
        }

        if (mLoadContentTask != null && !mLoadContentTask.isCancelled()) {
            mLoadContentTask.cancel(true);
        }
    }
    
    public boolean isStop(){
    	return isStop;
    }

    /**
     * Only sets the flag; unlike stop(), it leaves queued messages and the running task alone.
     */
    public void setStop() {
        isStop = true;
    }

    /**
     * Updates the modified time of a cached file each time view mode displays it.
     */
    private void updateModifiedTime(File f) {
        Date date = new Date();
        f.setLastModified(date.getTime());
    }

    /**
     * Produces lowercase hex with two digits per byte, so byte 0x0A becomes "0a". It hashes the
     * string's bytes in the platform default charset and returns an empty string if hashing fails.
     */
    private String md5(String s) {
        String result = "";
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            result = hexString.toString();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    class JavascriptInterface {
        @android.webkit.JavascriptInterface
        @SuppressWarnings("unused")
        public void openPicture(String imgPath) {
        	if(!"file:///android_asset/failload.png".equals(imgPath)){
        		Intent intent = new Intent("android.intent.action.VIEW_INOTE");
        		intent.setDataAndType(Uri.parse(imgPath), "image/*"); 
        		mContext.startActivity(intent);
        	}
        }
    }

    /**
     * Exposed as getCursorTextView only in edit mode and forwards editor script calls to the
     * listener. The last two callbacks use the listener without a null check, so it must be set
     * before the editor script calls them.
     */
    class WebViewTouchJavaScriptInterface {

        @android.webkit.JavascriptInterface
        public void setCursorTextViewContent(String noteContent) {
            if (webViewTouchFocusListener != null) {
                webViewTouchFocusListener.setCursorTextViewContent(noteContent);
            }

        }
        
        @android.webkit.JavascriptInterface
        public void addMaiuContent() {
            if (webViewTouchFocusListener != null) {
                webViewTouchFocusListener.addMaiuContent();
            }

        }
        
        @android.webkit.JavascriptInterface
        public void saveMaiuContent() {
            if (webViewTouchFocusListener != null) {
                webViewTouchFocusListener.saveMaiuContent();
            }
        }
        
        @android.webkit.JavascriptInterface
        public void outLogMessage(String msg) {
            MaiKuLog.d("EditInoteJS",msg);
        }
        
        @android.webkit.JavascriptInterface
        public void setCaretStringsCallBack(String string1, String string2) {
            Log.d("EditInoteJS", string1 +"+++++" + string2);
            webViewTouchFocusListener.setCaretStringsCallBack(string1, string2);

        }
        @android.webkit.JavascriptInterface
        public void setCaretCallBack() {
        	
            webViewTouchFocusListener.setCaretCallBack();

        }
    }

    /**
     * Returns 0 for connected Wi-Fi, 1 for connected mobile data, and -1 for no network or any
     * other connection type.
     */
    public static int isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {

            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && NetworkInfo.State.CONNECTED.equals(ni.getState())
                    && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                return 0;
            }
            else if (ni != null && NetworkInfo.State.CONNECTED.equals(ni.getState())
                    && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 1;
            }
        }

        return -1;
    }

    private HttpParams createHttpParams() {
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUserAgent(params, AppUtil.initUserAgent());
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        HttpClientParams.setRedirecting(params, false);

        ConnManagerParams.setMaxTotalConnections(params, 20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
        return params;
    }

    /**
     * Holds the view only through a weak reference, so queued messages don't keep it alive. It is
     * bound to the thread that ran initMkWebView, and it drops every message once the view is gone
     * or stopped.
     */
    class UiHandler extends Handler {

        public static final int RESET_CONTENT = 0;
        public static final int JS_IS_LOADED = 1;
        public static final int TOAST_MESSAGE = 2;
        public static final int RESET_IMAGE = 3;

        private WeakReference<MkWebView> mUiReference = null;
        private boolean jsIsLoaded = false;
        private ArrayList<WebImage> needLoadImages = new ArrayList<WebImage>();

        public UiHandler(MkWebView mkWebView) {
            mUiReference = new WeakReference<MkWebView>(mkWebView);
        }

        @Override
        public void handleMessage(Message msg) {
            MkWebView mkWebView = mUiReference.get();
            if (mkWebView == null || mkWebView.isStop)
                return;

            // Clears results queued for the previous page and loads the current mWebContent, read
            // at the moment the message is handled.
            if (msg.what == RESET_CONTENT) {
                needLoadImages.clear();
                mkWebView.loadDataWithBaseURL("file:///", mUiReference.get().mWebContent, "text/html", "UTF-8", null);
            }
            else if (msg.what == JS_IS_LOADED) {
                // Replays every queued image against the page script that is now loaded: a cache
                // URL for downloads and the failure placeholder for the rest.
                jsIsLoaded = true;
                for (int i = 0; i < needLoadImages.size(); i++) {
                    WebImage webImage = needLoadImages.get(i);
                    if (webImage.isDownLoaded()) {
                        String url = NoteLoader.CACHE_DIRECTORY_URI + File.separator + webImage.getImageID() + ".jpg";
                        mkWebView.loadUrl("javascript:resetImg('" + webImage.getId() + "', '" + url + "')");
                    }
                    else {
                        mkWebView.loadUrl("javascript:resetImg('" + webImage.getId() + "', 'file:///android_asset/failload.png')");
                    }
                }

            }
            else if (msg.what == TOAST_MESSAGE) {
                Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
            }
            else if (msg.what == RESET_IMAGE) {
                // In view mode, results that arrive before the page script has loaded are queued
                // for JS_IS_LOADED. Edit mode applies only successful downloads and records them
                // in mReplaceSrcMap, while failed ones keep their original src.
                WebImage webImage = (WebImage) msg.obj;
                if (!jsIsLoaded&&!mEditMode) {
                    needLoadImages.add(webImage);
                }
                else {
                    if (webImage.isDownLoaded()) {
                        String url = NoteLoader.CACHE_DIRECTORY_URI + File.separator + webImage.getImageID() + ".jpg";
                        mkWebView.loadUrl("javascript:resetImg('" + webImage.getId() + "', '" + url + "')");
                        if (mEditMode&&!TextUtils.isEmpty(webImage.getTempUrl())) {
                            mReplaceSrcMap.put(webImage.getTempUrl(), url);
                        }
                    }
                    else if (!mEditMode) {
                        mkWebView.loadUrl("javascript:resetImg('" + webImage.getId() + "', 'file:///android_asset/failload.png')");
                    }
                }
            }

        }
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.mProgressBar = progressBar;
    }

    public static interface WebViewTouchFocusListener {
        public void onTouchMove();

        public void setCursorTextViewContent(String contentString);

        public void addMaiuContent() ;
        
        public void saveMaiuContent();

        void setCaretStringsCallBack(String string1, String string2);

        void setCaretCallBack();

    }
    
    /**
     * At the top index the counter is pulled back to 4, so the font size is left unchanged. For
     * example 4 goes to 5 and is clamped back to 4.
     */
    public void mkZoomIn() {
        currentFontSizeIndex++;
        if (currentFontSizeIndex > 4) {
            currentFontSizeIndex = 4;

        }
        else {
            this.getSettings().setDefaultFontSize(fontSizes[currentFontSizeIndex]);
           
        }
    }

    /**
     * The mirror of mkZoomIn: at index 0 the counter is clamped back and nothing is changed.
     */
    public void mkZoomOut() {
        currentFontSizeIndex--;
        if (currentFontSizeIndex < 0) {
            currentFontSizeIndex = 0;
        }
        else {
            this.getSettings().setDefaultFontSize(fontSizes[currentFontSizeIndex]);
        }
    }
    
    /**
     * Calls the page's setColor script with the dark colours; mkDayMode does the same with the day
     * colours.
     */
    public void mkLightMode() {
        loadUrl("javascript:setColor('"+lightModeBgColor+"', '"+lightModeFontColor+"')");
    }
    
    public void mkDayMode() {
        loadUrl("javascript:setColor('"+dayModeBgColorString+"', '"+dayModeFontColor+"')");
    }
    
    public boolean isMaxFont() {
        return currentFontSizeIndex == 4;
    }

    public boolean isMinFont() {
        return currentFontSizeIndex == 0;
    }
    
    /**
     * The index must be 0..4 because it is used directly to index fontSizes.
     */
    public void setFontSizeIndex(int fontSizeIndex) {
        this.currentFontSizeIndex = fontSizeIndex;
        this.getSettings().setDefaultFontSize(fontSizes[currentFontSizeIndex]);
        
    }

    /**
     * A null or blank value is stored as an empty string.
     */
    public void setAttachHtml(String attachHtml) {
        if (attachHtml != null && (attachHtml.trim().length() > 0)) {
            mAttachHtml = attachHtml;
        }
        else {
            mAttachHtml = "";
        }
    }
    
    @Override
    public void destroy() {
        super.destroy();
    }

    
    @Override  
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (webViewTouchFocusListener != null) {

            } 
        } 
        return super.onTouchEvent(event);
    }  

    /**
     * Call this before loadContent, since the task and the page builders read mEditMode.
     */
    public void setEditMode(boolean mode, Context context) {
        mEditMode = mode;
        initMkWebView(context);
    }

    /**
     * Returns the live map, so later image results also appear in it.
     */
    public Map<String, String> getRepaceImgURLMap(){
    	return mReplaceSrcMap;
    }
    
    public WebViewTouchFocusListener getWebViewTouchFocusListener() {
        return webViewTouchFocusListener;
    }

    public void setWebViewTouchFocusListener(WebViewTouchFocusListener webViewTouchFocusListener) {
        this.webViewTouchFocusListener = webViewTouchFocusListener;
    }
    
}
