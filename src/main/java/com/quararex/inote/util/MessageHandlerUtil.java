/*
 * Static helpers that post a Message to an android.os.Handler, doing nothing when the handler is
 * null. The overloads differ only in which of the Bundle data, obj, arg1 and arg2 fields they
 * fill. Apart from the two empty-message helpers, each takes its Message from the handler's
 * obtainMessage with the given what, and leaves unset fields at their defaults.
 */
package com.quararex.inote.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MessageHandlerUtil {
    /**
     * sendEmptyMessage carries only the what code.
     */
    public static void sendMessageToHandler(Handler mHandler, int what){
        if(mHandler!=null){
            mHandler.sendEmptyMessage(what);
        }
    }
    
    /**
     * delay is in milliseconds from now, as Handler.sendEmptyMessageDelayed expects.
     */
    public static void sendMessageToHandlerDelayed(Handler mHandler, int what,long delay){
        if(mHandler!=null){
            mHandler.sendEmptyMessageDelayed(what, delay);
        }
    }
    
    /**
     * The Bundle is attached with setData and read on the receiving side through getData.
     */
    public static void sendMessageToHandler(Handler mHandler, int what,Bundle data){
        if(mHandler!=null){
            Message msg = mHandler.obtainMessage(what);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }
    
    public static void sendMessageToHandler(Handler mHandler, int what,Bundle data,Object obj){
        if(mHandler!=null){
            Message msg = mHandler.obtainMessage(what);
            msg.setData(data);
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }
    
    public static void sendMessageToHandler(Handler mHandler, int what,Object obj){
        if(mHandler!=null){
            Message msg = mHandler.obtainMessage(what);
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * what1 and what2 go into arg1 and arg2, not into the message's what.
     */
    public static void sendMessageToHandler(Handler mHandler, int what,Object obj,int what1,int what2){
        if(mHandler!=null){
            Message msg = mHandler.obtainMessage(what);
            msg.arg1 = what1;
            msg.arg2 = what2;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }
    /**
     * Same as the overload above but without obj.
     */
    public static void sendMessageToHandler(Handler mHandler, int what,int what1,int what2){
        if(mHandler!=null){
            Message msg = mHandler.obtainMessage(what);
            msg.arg1 = what1;
            msg.arg2 = what2;
            mHandler.sendMessage(msg);
        }
    }
    /**
     * what1 becomes arg1, and arg2 stays at its default of 0.
     */
    public static void sendMessageToHandler(Handler mHandler, int what,int what1,Object obj){
        if(mHandler!=null){
            Message msg = mHandler.obtainMessage(what);
            msg.arg1 = what1;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }
    /**
     * Only arg1 is set besides what.
     */
    public static void sendMessageToHandler(Handler mHandler, int what,int what1){
        if(mHandler!=null){
            Message msg = mHandler.obtainMessage(what);
            msg.arg1 = what1;
            mHandler.sendMessage(msg);
        }
    }
}
