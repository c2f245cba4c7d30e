/*
 * Callback enabling or disabling filter controls; CameraPicLoader enables it after each load.
 */
package com.quararex.inote.control;

public interface FilterListener {


	/**
	 * 设置滤镜是否可用
	 */
	public void setFilterEnable(boolean enable);

}
