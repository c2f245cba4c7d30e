/*
 * Stand-in for the push service SDK's callback (the SDK can't be had here): called members only.
 */
package cn.jpush.android.api;

import java.util.Set;

/** Told the result of JPushInterface.setAliasAndTags; code 0 means the alias and tags were set. */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
