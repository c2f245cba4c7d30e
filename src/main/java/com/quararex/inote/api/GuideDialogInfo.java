package com.quararex.inote.api;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 自定义弹出框类
 * 
 */
public class GuideDialogInfo{

	/**
	 * 弹出框的信息
	 */
	private String mDialogMessage;
	/**
	 * 弹出框的按钮文字及对应的监听事件
	 */
	private Map< String, View.OnClickListener > mButtonInfo;
	
    public GuideDialogInfo( String message )
	{
    	// A LinkedHashMap keeps insertion order, so buttons read back from it come in the order
    	// they were added.
    	mButtonInfo = new LinkedHashMap< String, View.OnClickListener>();
    	mDialogMessage = message;
	}
    
    /**
     * 添加按钮信息
     * @param buttonName 按钮名称
     * @param listener 监听事件
     */
    public void addButtonInfo( String buttonName, View.OnClickListener listener )
    {
    	// A repeated button name replaces the earlier listener.
    	mButtonInfo.put( buttonName, listener );
    }

    /**
     * 获取该自定义对话框的按钮信息
     * @return 该自定义对话框的按钮信息
     */
    public Map< String, View.OnClickListener > getButtonInfoMap()
    {
    	// This returns the live map, so changes made by the caller alter this dialog's buttons.
    	return mButtonInfo;
    }
    
    /**
     * 设置弹出框的信息
     * @param message 弹出框的信息
     */
    public void setMessage( String message )
    {
    	mDialogMessage = message;
    }
    
    /**
     * 获取弹出框的信息
     * @return 弹出框的信息
     */
    public String getMessage()
    {
    	return mDialogMessage;
    }
    
}
