/*
 * Runs a token-based automatic login off the main thread and reports the outcome to a callback.
 * onPreExecute may show a progress dialog. doInBackground checks authorization and then calls the
 * login API with the stored user id and token. onPostExecute hides the progress, releases the
 * guard, calls back, and queues timing logs before flushing them. The session id captured in the
 * background step reaches onPostExecute through a field.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.AsyncTask;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.AutoLoginCallBack;

import java.util.Date;

public class AutoLoginTask extends AsyncTask<String, Integer, Integer>{

    private AutoLoginCallBack callback;
    private boolean showProgress;
    private Context context;
    private String account;
    private String sessionId;
    
    private LogRecord endLog = null;
    private LogRecord startLog = null;
    
    public AutoLoginTask(Context context,boolean showProgress, AutoLoginCallBack autoLoginCallBack, String account) {
        this.context = context;
        this.showProgress = showProgress;
        this.callback = autoLoginCallBack;
        this.account = account;
    }
    
    private int autoLogin() {
        // Default result, returned when auto login is not possible or no stored login info exists.
        int resultCode = -10801005;
        
        if(LoginHelper.canAutoLogin(context)){
            AutoLoginInfo autoLoginInfo = AccountStore.getAutoLoginInfo(context);
            if(autoLoginInfo != null){
                ApiTimer apiTimer = ApiTimer.getInstance().start();
                ApiResult oaResult = LoginApi.autoLogin(context, autoLoginInfo.getUserId(), autoLoginInfo.getToken());
                apiTimer.stop();
                // sessionId is set only on result 0, so for any other result it stays null and the
                // start log below records status -1.
                if (oaResult.resultCode == 0) {
                    this.sessionId = oaResult.sessionId;
                }
                
                startLog = new LogRecord(context, LoginHelper.loginType, "120", apiTimer.getStartTime(), StringUtils.isEmpty(sessionId) ? -1 : 0, apiTimer.getElapsed(), 1,sessionId);
                resultCode = oaResult.resultCode;
            }
        } 
        
        return resultCode;
    }
    private void appendLogSuffix(LogRecord log) {
        if (null != log) {
            switch (LoginHelper.loginType) {
                // Login type 15 gets "02" appended to the code, so "120" becomes "12002"; other
                // types are left unchanged.
                case 15:
                    log.setCode(log.getCode() + "02");
                    break;
                default:
                    break;
            }
        }
    }
    protected Integer doInBackground(String... params) {
        LogUtil.error("E","backg");
        if (!ApiGuard.checkAuthorized()) {
            //返回结果 “未授权的操作，如未初始化接口”
            return -10801019;
        }
        return autoLogin();
    }

    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if(showProgress){
            LoginHelper.hideProgress();
        }
        // Runs on every completion, including when checkAuthorized failed in the background.
        ApiGuard.release();
        if(result==0)
            callback.callBack(result, OpenAPI.getStatusText(result), sessionId);
        else
            callback.callBack(result, OpenAPI.getStatusText(result), null);
            
	      {
          // Type 15 records no end log. For other types the duration runs from
          // LoginHelper.loginStartTime, which must be non-null here.
          if (LoginHelper.loginType != 15) {
            long duration = new Date().getTime() - LoginHelper.loginStartTime.getTime();
            endLog = new LogRecord(context, LoginHelper.loginType, "0", LoginHelper.loginStartTime.getTime(), result, duration, 0,sessionId);
          }
	      }

        // The end log is queued before the start log, and a single flush sends everything queued.
        if (endLog != null) {
          LogSender.add(context, endLog);
        }
        if (startLog != null) {
          appendLogSuffix(startLog);
          LogSender.add(context, startLog);
        }
        LogSender.flush(context, null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(showProgress){
            LoginHelper.showProgress(context, "检查通讯网络情况");
        }
        LogUtil.error("E","pre");
    }

}
