/*
 * Shows a form that creates a new category or edits an existing one, with a name field and a
 * spinner that picks the access section or parent category. onCreate reads the intent extras and
 * starts CategoryLoader, which shows a loading dialog while it loads the edited category and
 * builds the spinner list off the main thread. initView then binds the views and preselects the
 * spinner. Saving checks the name, copies the access level and parent from the chosen spinner
 * entry, then writes through MaiKuStorageV2, broadcasts a list refresh, starts a sync and closes
 * the activity.
 */
package com.quararex.inote.activity.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.SimpleBaseActivity;
import com.quararex.inote.api.Consts;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.util.UIUtil;
import com.quararex.inote.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CategoryEditActivity extends SimpleBaseActivity {
    private Spinner categoryTypeSpinner;
    private EditText categoryNameEditText;
    
    private ArrayAdapter<Category> adapter;
    private Toast mToast;
    /**
     * Row id taken from the "cate_id" extra; 0 means there is nothing to load, so oldCategory
     * stays null.
     */
    private long _id;
    private Activity context = this;
    /**
     * Loaded by CategoryLoader when _id is nonzero; when it is null, saving creates a new Category
     * instead of updating this one.
     */
    private Category oldCategory;
    /**
     * True whenever the "isEdit" extra is present, whatever its value; initView then expects
     * oldCategory to have been loaded.
     */
    boolean isEdit = false;
    /**
     * Set by the first accepted save so that further taps on save do nothing while the activity is
     * finishing.
     */
    boolean isEditFinish = false;
    private final int DIALOG_LOADING = 1;
    private SharedPreferences mSharedPref;

    /**
     * Written on the background thread in doInBackground and read in initView only after
     * onPostExecute.
     */
    private List<Category> categoryList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_edit_activity);
        
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The key includes the user id, so each user has a separate low-light setting, which
        // defaults to off.
        String lightName = "LowLight" +  Inote.getUserID();
        boolean isLowLight = mSharedPref.getBoolean(lightName, false);
        if (isLowLight)
        	UIUtil.lowLight(this, mSharedPref);
        
        _id = getIntent().getLongExtra("cate_id", 0);
        isEdit = getIntent().getStringExtra("isEdit") != null;
        
        // Views are looked up and filled only in initView, once loading has finished.
        new CategoryLoader().execute();
        overridePendingTransition(R.anim.flyupcommon, R.anim.still);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_LOADING:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            // Cancelling the loading dialog finishes the activity instead of leaving a form with
            // no data.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    CategoryEditActivity.this.finish();
                }
            });
            dialog = progressDialog;
            break;
        default:
            break;
        }
        return dialog;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
       // Back closes the screen with the fly-down animation; the key event is still passed on to
       // the superclass.
       if(keyCode==KeyEvent.KEYCODE_BACK)
       {
           finish();
            this.overridePendingTransition(R.anim.still, R.anim.flydowncommon);
       }      
       return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        UIUtil.hideKeyboardWithEditText(categoryNameEditText, context);
    }
    
    /**
     * Entry point for opening the screen: it passes the id and edit flag as extras, then reports a
     * user action, "note.update" when editing and "category.create" otherwise.
     */
    public static void show(Context context, long _id, boolean isEdit) {
        Intent intent = new Intent();
        intent.setClass(context, CategoryEditActivity.class);
        intent.putExtra("cate_id", _id);
        if (isEdit) {
        	intent.putExtra("isEdit", "isEdit");
        }
        context.startActivity(intent);
        if(isEdit)
        {
        	 UserAction userAction = new UserAction("note.update", "", new Date(System.currentTimeMillis()));
        	    DataReporter.getInstance().reportData(false, userAction);
        }
        else
        {
        	 UserAction userAction = new UserAction("category.create", "", new Date(System.currentTimeMillis()));
        	    DataReporter.getInstance().reportData(false, userAction);
        }
       
    }
    
    private void initView() {
        categoryTypeSpinner = (Spinner)findViewById(R.id.categoryType);
        categoryNameEditText = (EditText)findViewById(R.id.category_edit_text);
        
    	findViewById(R.id.category_edit_save_btn).setOnClickListener(btnClickListener);
        findViewById(R.id.category_edit_cancel_btn).setOnClickListener(btnClickListener);
        categoryNameEditText.setText("");
        // ppid selects the initial spinner entry; it starts as the loaded category's own id and is
        // replaced by its parent id in edit mode.
        long ppid = 0;
        if (oldCategory != null) {
            ppid = oldCategory.get_ID();
        }
        adapter = new ArrayAdapter<Category>(context, R.layout.spinner_item, categoryList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categoryTypeSpinner.setAdapter(adapter);
        if (isEdit) {
            categoryNameEditText.setText(oldCategory.getName());
            ppid = oldCategory.get_pid();
            ((TextView)findViewById(R.id.nav_title_label)).setText(R.string.edit_category_header_title);
        }
        // With no parent, the first entry whose access level matches the old category is selected,
        // which is a section header. For example, with parents [A(0), B(1)], a level-1 category
        // selects index 2, the public header, which comes after the private header and A. Without
        // an old category, index 0, the private header, is used.
        if (ppid == 0) {
        	int idx = 0;
        	if(oldCategory != null)
        		for(Category category : categoryList){
        			if(category.getAccessLevel().equals(oldCategory.getAccessLevel()))
        				break;
        			idx++;
        		}
        	categoryTypeSpinner.setSelection(idx);
        }else {
            // The parent is read again from storage and looked up with indexOf, which compares
            // with Category.equals.
            Category parent = MaiKuStorageV2.getCategoryBy_ID(ppid);
            int index = categoryList.indexOf(parent);
            categoryTypeSpinner.setSelection(index);
        }
        UIUtil.popKeyboardWithEditText(categoryNameEditText, context);
    }

    /**
     * Builds the spinner list: a private header with access level 0, then the stored parent
     * categories, with a public header (level 1) inserted before the first level-1 category. The
     * public header is appended at the end if there is no level-1 category. For example, stored
     * [A(0), B(1), C(1)] gives [private, A, public, B, C].
     */
    private List<Category> getParentCategoryList(){
        List<Category> parentCategoryList = MaiKuStorageV2.getParentCategoryList();
        List<Category> resultArray = new ArrayList<Category>();
        Category item = new Category();
        item.setName(getString(R.string.private_category_section_title));
        item.setIsGroupName(true);
        item.setAccessLevel(0);
        resultArray.add(item);
        Category publicItem = new Category();
        publicItem.setName(getString(R.string.public_category_section_title));
        publicItem.setIsGroupName(true);
        publicItem.setAccessLevel(1);
        boolean isAdd = false;
        for (Category category : parentCategoryList) {
            if (category.getAccessLevel() == 1 && isAdd == false) {
                resultArray.add(publicItem);
                isAdd = true;
            }
            // The category being edited is left out so it cannot be picked as its own parent.
            if (oldCategory != null && category.get_ID() == oldCategory.get_ID()) {
                continue;
            }
            resultArray.add(category);
        }
        if (isAdd == false) {
            resultArray.add(publicItem);
        }
        return resultArray;
    }
    
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
            case R.id.category_edit_save_btn:
                if (isEditFinish == true) {
                    break;
                }
                String categoryName = categoryNameEditText.getText().toString();
                int length = categoryName.trim().length();
                // The trimmed length must be 2 to 20 and the raw length at most 20. For example, "
                // ab  " passes and "a" fails. The untrimmed text is what gets saved.
                if (length < 2 || length > 20 || categoryName.length() > 20) {
                    showToast(getString(R.string.category_length_error));
                    break;
                }
                Integer selectIndex = categoryTypeSpinner.getSelectedItemPosition();
                // An edit changes the loaded object in place, while a new category starts from a
                // fresh Category.
                Category endCategory = oldCategory == null ? new Category() : oldCategory;
                adapter = (ArrayAdapter<Category>)categoryTypeSpinner.getAdapter();
                Category parentCategory = adapter.getItem(selectIndex);
                endCategory.setAccessLevel(parentCategory.getAccessLevel());
                endCategory.setName(categoryName);
                // A selection with _ID 0 is a section header: it copies the access level and
                // makes the category top-level.
                if (parentCategory.get_ID() != 0) {
                    endCategory.set_pid(parentCategory.get_ID());
                } else {
                    endCategory.set_pid(0);
                }
                isEditFinish = true;
                // For an existing category, its subcategories are updated from the new values
                // before the category itself is saved. A new category gets a generated global id
                // before it is inserted.
                if (oldCategory != null) {
                    //update sub category
                    MaiKuStorageV2.updateSubCategoryByParent(endCategory);
                    //update category
                    MaiKuStorageV2.updateCategoryByStatus(endCategory, false);
                } else {
                    endCategory.setGlobalId(Utils.makeGUID(Consts.Attr.CATEGORY));
                    MaiKuStorageV2.addCategory(endCategory);
                }
                // The "REFRESH_CATEGORY_LIST" broadcast lets listening screens reload before this
                // activity closes.
                CategoryEditActivity.this.sendBroadcast(new Intent("REFRESH_CATEGORY_LIST"));
                Inote.instance.startSyncByNormalAuto();
                finish();
                overridePendingTransition(R.anim.still, R.anim.flydowncommon);
                break;
            case R.id.category_edit_cancel_btn:
                finish();
                overridePendingTransition(R.anim.still, R.anim.flydowncommon);
                break;
            }
        }
    };
    
    /**
     * Cancels the previous toast so that repeated validation errors replace one another instead of
     * queuing up.
     */
    private void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * onPreExecute shows the loading dialog on the main thread, doInBackground loads the data, and
     * onPostExecute removes the dialog and calls initView.
     */
    private class CategoryLoader extends AsyncTask<Void, Void, Void> {
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            removeDialog(DIALOG_LOADING);
            initView();
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_LOADING);
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            if (_id != 0) {
                oldCategory = MaiKuStorageV2.getCategoryBy_ID(_id);
            }
            categoryList = getParentCategoryList();
            return null;
        }
    }
}
