/*
 * Tab group that opens the category list as its first child, under the id "categorylist".
 */
package com.quararex.inote.activity.tabgroup;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.inote.Inote;
import com.quararex.inote.activity.CategoryListActivity;

public class CategoryTabGroupActivity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("categorylist", new Intent(CategoryTabGroupActivity.this, CategoryListActivity.class));
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Only a positive cached id replaces selectCategoryID on resume; 0 or a negative value
		// leaves the current selection unchanged.
		if(Inote.selectCacheCategoryID>0){
			Inote.selectCategoryID=Inote.selectCacheCategoryID;
		}
	}
}
