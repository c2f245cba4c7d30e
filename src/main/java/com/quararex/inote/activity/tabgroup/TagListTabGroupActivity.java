/*
 * Tab group that starts the tag list as its child under "taglist" and refreshes that child each
 * time the group resumes.
 */
package com.quararex.inote.activity.tabgroup;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.quararex.inote.activity.TagsStickyActivity;

public class TagListTabGroupActivity extends TabGroupActivity {
	
	private LocalActivityManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("taglist", new Intent(TagListTabGroupActivity.this,
				TagsStickyActivity.class));
		// manager is set only after the child starts; onResume checks it for null and looks the
		// child up by id before calling refresh.
		manager=getLocalActivityManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(manager!=null&&manager.getActivity("taglist")!=null){
			TagsStickyActivity ta = (TagsStickyActivity) manager.getActivity("taglist");
			ta.refresh();
		}
	}
}
