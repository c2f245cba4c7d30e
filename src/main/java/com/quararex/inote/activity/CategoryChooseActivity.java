/*
 * Lets the user pick a note category from a list and hands the chosen category's ID back as an
 * activity result. onCreate reads the preselected ID from the incoming intent and wires the list
 * and back button. It then loads categories from MaiKuStorageV2 and passes them to showData.
 * showData splits them into private (access level 0) and public (access level 1) groups, puts
 * defaults first and nests children under their top-level parent. It adds a header row before each
 * group, marks the preselected item and fills the adapter. A tap puts that row's ID in the result
 * and closes the screen.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quararex.inote.R;
import com.quararex.inote.adapter.SimpleCategoryAdapter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryChooseActivity extends ListActivity {

	/**
	 * The activity itself, used by showData for string resources and as the adapter's context.
	 */
	private final Activity context = this;
	private List<Category> categoryList;
	private SimpleCategoryAdapter adapter;

	private ListView listView;
	private long selectedCateID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_choose_list);
		{
			Intent intent = getIntent();
			// A missing extra yields 0, so showData then marks only an item whose ID equals 0.
			selectedCateID = intent.getLongExtra("cate_id", 0);
		}
		initView();
		reloadCategoryList();
	}
	
    /**
     * Puts each top-level item (pid 0) in input order, each followed by the items whose pid equals
     * its ID. For example, [A id1 pid0, C id2 pid0, B id5 pid1] gives A, B, C. Items whose parent
     * is not a top-level entry of this list are dropped, so grandchildren never appear.
     */
    private List<Category> sortCategoryBy_Pid(List<Category> list) {
        List<Category> result = new ArrayList<Category>();
		for (Category category : list) {
            if (category.get_pid() == 0) {
				result.add(category);
				for(Category subCategory : list){
                    if (subCategory.get_pid() == category.get_ID()) {
						result.add(subCategory);
					}
				}
			}
		}
		return result;
	}

	private void initView() {
		listView = getListView();
		// The loading view R.id.load shows while the list has no rows.
		listView.setEmptyView(findViewById(R.id.load));
		listView.setOnItemClickListener(onItemClickListener);		
		
		View navBackBtn = findViewById(R.id.nav_back_btn);
		navBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listView.setOnCreateContextMenuListener(this);
	}

	/**
	 * Uses startActivity rather than startActivityForResult, so the chosen ID reaches no caller.
	 * No cate_id extra is sent, so the preselected ID is 0.
	 */
	public static void show (Context context) {
		Intent intent = new Intent() ;
		 intent.setClass(context, CategoryChooseActivity.class) ;
		 context.startActivity(intent) ;
	}

	private void reloadCategoryList() {
		List<Category> list = MaiKuStorageV2.getCategoryList();
		// A null list from storage leaves the rows already shown in place.
		if (list != null) {
			if (categoryList == null || categoryList.size() != list.size()) {
				showData(list);
			} else {
				showData(list);
			}
		}
	}

	private void showData(List<Category> items) {
		
		// Empty input returns early, keeping the previous categoryList and adapter contents.
		if(items == null || items.size() == 0) {
			return;
		}		
		
		categoryList = new ArrayList<Category>();
		List<Category> categoryPrivateList = new ArrayList<Category>();
		List<Category> categoryPublicList = new ArrayList<Category>();
		// Two passes put default categories ahead of the others within each group. Items with an
		// access level other than 0 or 1 are left out entirely.
		for (Category category : items) {
            if (category.getAccessLevel() == 0 && category.getDefault() == 1) {
				categoryPrivateList.add(category);
            } else if (category.getAccessLevel() == 1 && category.getDefault() == 1) {
				categoryPublicList.add(category);
			}
		}
		for (Category category : items) {
            if (category.getAccessLevel() == 0 && category.getDefault() != 1) {
				categoryPrivateList.add(category);
            } else if (category.getAccessLevel() == 1 && category.getDefault() != 1) {
				categoryPublicList.add(category);
			}
		}
		categoryPrivateList = sortCategoryBy_Pid(categoryPrivateList);
		categoryPublicList = sortCategoryBy_Pid(categoryPublicList);

		// Header row: a Category flagged as a group name that carries its section's access level.
		Category category = new Category();
		category.setName(context.getString(R.string.private_category_section_title));
		category.setIsGroupName(true);
		category.setAccessLevel(0);
		categoryList.add(category);
		categoryList.addAll(categoryPrivateList);

		category = new Category();
		category.setName(context.getString(R.string.public_category_section_title));
		category.setIsGroupName(true);
		category.setAccessLevel(1);
		categoryList.add(category);
		categoryList.addAll(categoryPublicList);
		
		// Only the first row whose ID matches selectedCateID is flagged.
		for(Category item : categoryList) {
			if(item.get_ID() == selectedCateID) {
				item.setSelected(true);
				break;
			}
		}
		
		// The adapter is built once; later loads hand it the new list instead.
		if (adapter == null) {
			adapter = new SimpleCategoryAdapter(context, categoryList);
			listView.setAdapter(adapter);
		} else {
			adapter.updateCategoryList(categoryList);
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The ID of the tapped row goes back under the same "cate_id" key that onCreate reads.
			Category category = adapter.getItem(position);
			Intent intent = new Intent();
			intent.putExtra("cate_id", category.get_ID());
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
