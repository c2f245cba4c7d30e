package com.quararex.inote.model;

/**
 * One time range of the day in which the downloaded splash picture may show.
 */
public class SplashTimeRange {
	private int startTime;
	private int expireTime;

	public SplashTimeRange(int startTime, int expireTime) {
		this.startTime = startTime;
		this.expireTime = expireTime;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getExpireTime() {
		return expireTime;
	}
}
