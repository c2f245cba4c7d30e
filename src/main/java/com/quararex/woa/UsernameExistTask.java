/*
 * Asks the server whether a username is taken and reports the answer to a callback. doInBackground
 * forwards to runInBackground, which checks authorization and calls checkUsername. onPostExecute
 * forwards to handleResult, which releases the guard, queues and flushes a timing log, and then
 * calls back with the result code and the exists flag set by the background step.
 */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.UsernameExistsCallBack;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UsernameExistTask extends BaseTask{
    private UsernameExistsCallBack callback;
    private String username;
    private Context context;
   
    private long startTime = 0;
    private boolean exists = false;
    
    private LogRecord sessionLog = null;
    
    public UsernameExistTask
    (UsernameExistsCallBack callback, String username, Context context, String serverUrls) {
        super();
        this.callback = callback;
        this.username = username;
        this.context = context;
        
        // Timing starts at construction, so the logged cost includes any wait before the task
        // runs.
        startTime = System.currentTimeMillis();
    }
    
    private int checkUsername() {
        int errCode;
        String encodeUserName;
        try {
            // An encoding failure returns a fixed error code without contacting the server.
            encodeUserName = URLEncoder.encode(username, Config.CHARSET);
        }catch (Exception e) {
            LogUtil.exception("UserNameExistTask", "URLEncoder.encode(" + username + ")出错: ", e);
            return -10801023;
        }
        String param = "username=" + encodeUserName;
        param += "&extParamIn=";
        HttpResponse httpResp = HttpHelper.post(context, ServerConfig.SERVER_URLS[0], "/woa/username/existence.shtm", param, Config.CHARSET);
        // On HTTP failure the body is kept for the log, and the HTTP code becomes the result.
        if (!httpResp.isSuccess()) {
            setResponse(httpResp.getBody());
            errCode = httpResp.getCode();
            return errCode;
        }
        String respContent = httpResp.getBody();
        try {
            JSONObject json = new JSONObject(respContent);
            errCode = json.getInt("resultCode");
            // exists is read only for result 0, so for any other result it stays false.
            if (errCode == 0) {
                exists = json.getBoolean("existing");
            }
        } catch (JSONException e) {
            LogUtil.exception("UserNameExistTask", "调用接口判断账号是否存在出错: ", e);
            setResponse(respContent);
            // An unparsable reply keeps its body for the log and takes its code from HttpHelper.
            errCode = HttpHelper.getErrorCode(context);
        }
        return errCode;
    }

    protected Integer runInBackground(String... params) {
        if (!ApiGuard.checkAuthorized()) {
            //返回结果 “未授权的操作，如未初始化接口”
            return -10801019;
        }
        return checkUsername();
    }

    protected void handleResult(Integer result) {
        super.onPostExecute(result);
        ApiGuard.release();
        LogUtil.info("UserNameExistTask", "errCode: " + result);
        
        long cost = System.currentTimeMillis() - startTime;
        sessionLog = new LogRecord(context, 92, "0", startTime, result, cost, getResponse());
        LogSender.add(context, sessionLog); 
        LogSender.flush(context, null);
        // The log is sent even when the callback is null.
        if (null != callback ) {
        		callback.callBack(result, OpenAPI.getStatusText(result), username, exists, null);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Integer) result);
    }
}
