/*
 * Wraps a password-login callback so that each of the three results is first recorded by ApiTracer
 * under the login trace and then forwarded unchanged to the wrapped callback.
 */
package com.quararex.woa;

import com.quararex.woa.android.callback.PwdLoginCallBack;

public class PwdLoginCallBackProxy implements PwdLoginCallBack {
    private PwdLoginCallBack delegate;
    
    public PwdLoginCallBackProxy(PwdLoginCallBack delegate) {
        // Unwraps a proxy passed in, so wrapping twice still traces each result only once.
        if(delegate instanceof PwdLoginCallBackProxy) delegate = ((PwdLoginCallBackProxy)delegate).delegate;
        this.delegate = delegate;
    }
    
    public void callBack(int resultCode, String resultText, String sessionId) {
        ApiTracer.trace(ApiTracer.TRACE_TYPE, ApiTracer.TRACE_LOGIN, false, new String[]{ApiTracer.KEY_RESULT_CODE, "message", "sessionId"}, new Object[]{resultCode, resultText, sessionId});
        delegate.callBack(resultCode, resultText, sessionId);
        
    }

    public void eCardCallBack(int resultCode, String resultText, String sessionId, String[] concurrentEcards) {
        // Here and in eKeyCallBack the session id is traced under the key guid, and the e-card
        // array is joined into one string for the trace.
        ApiTracer.trace(ApiTracer.TRACE_TYPE, ApiTracer.TRACE_LOGIN, false, new String[]{ApiTracer.KEY_RESULT_CODE, "message", "guid", "eCard"}, new Object[]{resultCode, resultText, sessionId, StringUtils.join(concurrentEcards)});
        delegate.eCardCallBack(resultCode, resultText,sessionId, concurrentEcards);
        
    }

    public void eKeyCallBack(int resultCode, String resultText, String sessionId, String eKey) {
        ApiTracer.trace(ApiTracer.TRACE_TYPE, ApiTracer.TRACE_LOGIN, false, new String[]{ApiTracer.KEY_RESULT_CODE, "message", "guid", "ekey"}, new Object[]{resultCode, resultText, sessionId, eKey});
        delegate.eKeyCallBack(resultCode, resultText, sessionId, eKey);
        
    }
}
