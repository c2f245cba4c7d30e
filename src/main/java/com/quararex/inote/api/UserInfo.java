/*
 * Plain data holder for an account's VIP flag, attachment size limit and quota figures.
 */
package com.quararex.inote.api;

public class UserInfo {
	public boolean isVip;

	public long maxAttachmentSize;

	public long totalQuota;

	public long usedQuota;

	public long remainQuota;
}
