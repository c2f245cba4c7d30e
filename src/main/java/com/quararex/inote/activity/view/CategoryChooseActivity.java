/*
 * Shows the user's categories in two sections, private and public, and returns the one tapped.
 * reloadCategoryList shows a loading dialog and runs CategoryLoader, which fetches the list off
 * the main thread; onPostExecute passes it to showData and then removes the dialog. showData
 * splits and orders the categories, inserts section header entries, marks the one matching the
 * incoming "cate_id" and hands the list to the adapter. A tap on a real category stores its id in
 * Inote.selectCategoryID and finishes with RESULT_OK plus "cate_id" and "cate_name".
 */
package com.quararex.inote.activity.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.CategoryListActivity;
import com.quararex.inote.activity.SimpleBaseActivity;
import com.quararex.inote.adapter.SimpleCategoryAdapter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;
import com.quararex.inote.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Category choose activity.
 */
public class CategoryChooseActivity extends SimpleBaseActivity {

	private final Activity context = this;
	private SimpleCategoryAdapter adapter;
	private ListView listView;
	private SharedPreferences mSharedPref;
	/**
	 * Category id passed in as "cate_id", 0 when the extra is missing; used only to mark the
	 * matching row as selected.
	 */
	private long selectedCateID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_choose_list);
        selectedCateID = getIntent().getLongExtra("cate_id", 0);
        
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The LowLight preference, false by default, switches this screen to low-light mode
        // through UIUtil.
        boolean isLowLight = mSharedPref.getBoolean("LowLight", false);
    	if (isLowLight) {
    		UIUtil.lowLight(this, mSharedPref);
    	}
		initView();
		reloadCategoryList();
		overridePendingTransition(R.anim.fly_in_down, R.anim.fly_out_up);
	}
	
	/**
	 * Keeps only top-level categories (pid 0), each followed at once by its direct children from
	 * the same list, both in input order. E.g. [A(id 1, pid 0), C(id 3, pid 0), B(id 2, pid 1)]
	 * becomes [A, B, C]; a child whose parent is absent, or whose parent is itself a child, is
	 * left out.
	 */
	private List<Category> sortCategoryBy_Pid(List<Category> catgorys){
		List<Category> sortedList = new ArrayList<Category>();
		for(Category c : catgorys){
			if(c.get_pid() == 0){
				sortedList.add(c);
				for(Category s: catgorys){
					if(s.get_pid() != 0 && s.get_pid() == c.get_ID()){
						sortedList.add(s);
					}
				}
			}
		}
		return sortedList;
		
	}
    
	/**
	 * Init view
	 */
	private void initView() {
		listView = (ListView) findViewById(R.id.listview);
		listView.setEmptyView(findViewById(R.id.load));
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnCreateContextMenuListener(this);
		listView.setDivider(null);
		View view = context.getLayoutInflater().inflate(R.layout.bottom_mask_view, null);
		listView.addFooterView(view);
		findViewById(R.id.nav_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fly_in_up,R.anim.fly_out_down);
			}
		});
		findViewById(R.id.add_category_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens CategoryEditActivity with 0L and false; when this screen comes back,
				// onResume reloads the list so changes appear.
				CategoryEditActivity.show(context, 0L, false);
			}
		});
    }
    
    /**
     * Starts the chooser without "cate_id" and not for a result, so no row is preselected and the
     * choice reaches others only through Inote.selectCategoryID.
     */
    public static void show(Context context) {
    	Intent intent = new Intent();
        intent.setClass(context, CategoryChooseActivity.class);
        context.startActivity(intent);
	}
    
    private void reloadCategoryList() {
    	// The dialog stays until onPostExecute removes it; it is not cancelable, so the user waits
    	// for the load.
    	showDialog(DIALOG_LOADING);
    	new CategoryLoader().execute(new Void[0]);
    }
    
    private class CategoryLoader extends AsyncTask<Void, Void, Void> {

        private List<Category> categories;
        
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread; the result is kept in a field that onPostExecute reads
			// on the main thread.
			categories = MaiKuStorageV2.getCategoryList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showData(categories);
			// removeDialog discards the dialog, so the next reload builds a new one through
			// onCreateDialog.
			removeDialog(DIALOG_LOADING);
		}
    }

    private final int DIALOG_LOADING = 1;
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
		switch (id) {
	    	case DIALOG_LOADING: {
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.loading));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setCancelable(false);
	            dialog = progressDialog;
	    		break;
	    	}
		}
		return dialog;
	}

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Category category = adapter.getItem(position);
            // Null entries and entries with ID 0 are ignored and the screen stays open.
            if (category == null || category.get_ID() == 0) {
            	return;
            }
            Inote.selectCategoryID = category.get_ID();
            Intent intent = new Intent();
    		intent.putExtra("cate_id", category.get_ID());
    		intent.putExtra("cate_name", category.getName());
    		setResult(RESULT_OK, intent);
    		finish();
    		overridePendingTransition(R.anim.fly_in_up,R.anim.fly_out_down);
        }
    };

    private void showData(List<Category> items) {
    	// A null or empty result leaves the adapter unchanged, so earlier rows or the empty view
    	// stay shown.
    	if (items == null || items.size() == 0) {
    		return;
    	}
    	List<Category> priveteCategoryList = new ArrayList<Category>();
    	List<Category> publicCategoryList = new ArrayList<Category>();
    	// have default gategory separated in addition
    	for (Category c : items) {
    		// The first pass takes defaults (default == 1) and the second the rest, so within each
    		// access level defaults come first; access levels other than 0 and 1 are dropped.
    		if (c.getAccessLevel().intValue() == 0 && c.getDefault().intValue() == 1) {
    			priveteCategoryList.add(c);
    		} else if (c.getAccessLevel().intValue() == 1 && c.getDefault().intValue() == 1) {
    			publicCategoryList.add(c);
    		}
    	}
    	for (Category c : items) {
    		if (c.getAccessLevel().intValue() == 0 && c.getDefault().intValue() != 1) {
    			priveteCategoryList.add(c);
    		} else if (c.getAccessLevel().intValue() == 1 && c.getDefault().intValue() != 1) {
    			publicCategoryList.add(c);
    		}
    	}
    	// Sorting keeps root order, so default roots stay ahead of the other roots.
    	priveteCategoryList = sortCategoryBy_Pid(priveteCategoryList);
    	publicCategoryList = sortCategoryBy_Pid(publicCategoryList);

    	List<Category> categoryList = new ArrayList<Category>();
    	// Header rows are plain Category objects flagged as group names, carrying the access level
    	// of their section.
    	Category categoryName = new Category();
    	categoryName.setName(getString(R.string.private_category_section_title));
    	categoryName.setIsGroupName(true);
        categoryName.setAccessLevel(0);

        //Add private item to private categorylist
        categoryList.add(categoryName);
        categoryList.addAll(priveteCategoryList);
        
        //then public item
    	categoryName = new Category();
    	categoryName.setName(getString(R.string.public_category_section_title));
    	categoryName.setIsGroupName(true);
    	categoryName.setAccessLevel(1);

        categoryList.add(categoryName);
        categoryList.addAll(publicCategoryList);
        
        // Only the first entry whose ID equals selectedCateID is marked.
        for (Category category : categoryList) {
        	if (category.get_ID() == selectedCateID) {
        		category.setSelected(true);
        		break;
        	}
        }
        
        // The adapter is created once; later reloads replace its list in place.
        if (adapter == null) {
        	adapter = new SimpleCategoryAdapter(context,categoryList);
            listView.setAdapter(adapter);
        } else {
        	adapter.updateCategoryList(categoryList);
        }
    }

    /**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes with the same animation as the back button and without setResult, so a
		// caller waiting for a result gets RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.fly_in_up,R.anim.fly_out_down);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Reloads each time the screen returns to the foreground, e.g. after adding a category, in
		// addition to the load started in onCreate.
		super.onResume();
		reloadCategoryList();
	}

}
