/*
 * Lets the user pick one of five line backgrounds and returns the chosen drawable resource id to
 * the caller. onCreate reads the last index from default SharedPreferences, getSkinId turns that
 * index into a drawable id, and select highlights the matching thumbnail. Each thumbnail tap
 * updates the highlight, the drawable id in bgId and the stored index at once, so the stored index
 * changes even if the user later cancels. OK returns bgId as the "Background" extra with
 * RESULT_OK; Cancel returns RESULT_CANCELED.
 */
package com.quararex.inote.activity.richtext;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quararex.inote.R;

public class BackgroundSettingsActivity extends Activity implements View.OnClickListener {

	private SharedPreferences mSharedPref;
	private Button okButton, cancelButton;
	/**
	 * Drawable resource id of the current choice; OK sends this back, not the index.
	 */
	private int bgId;
	
	 /**
	  * Parallel to ImageSelectInt: position i holds the container of thumbnail i, and select
	  * relies on both arrays having the same length and order.
	  */
	 private int[]  LayoutInt = {
		       R.id.bgImage0Layout,R.id.bgImage1Layout,R.id.bgImage2Layout,R.id.bgImage3Layout,
			   R.id.bgImage4Layout};
	 private int[]  ImageSelectInt = { 
			   R.id.bgSelectImage0,R.id.bgSelectImage1,R.id.bgSelectImage2,R.id.bgSelectImage3,
			   R.id.bgSelectImage4};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.backgroundsettingslayout);
		
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		okButton = (Button) findViewById(R.id.okbutton);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(this);
		
		findViewById(R.id.bgImage0).setOnClickListener(this);
		findViewById(R.id.bgImage1).setOnClickListener(this);
		findViewById(R.id.bgImage2).setOnClickListener(this);
		findViewById(R.id.bgImage3).setOnClickListener(this);
		findViewById(R.id.bgImage4).setOnClickListener(this);
		// Defaults to -1 when nothing is stored. A stored index above 0 restores the highlight;
		// otherwise entry 0 is highlighted. The drawable id follows the same index.
		int savedIndex = mSharedPref.getInt(RichConstants.SkipID, -1);
		bgId = getSkinId(savedIndex);
		if(savedIndex > 0)
		{
			select(savedIndex);
		}
		else
			select(0);
		 overridePendingTransition(R.anim.flyupcommon, R.anim.still);
	}
	/**
	 * 监听返回键
	 */
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	
    	// Back finishes without calling setResult, so the caller gets RESULT_CANCELED, the same as
    	// with Cancel.
    	if(keyCode == KeyEvent.KEYCODE_BACK) { 
    		finish();	
    		overridePendingTransition(R.anim.still,R.anim.flydowncommon);
		}
		return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.okbutton){
			Intent intent = new Intent();
			intent.putExtra("Background", bgId);
			setResult(RESULT_OK, intent);
			finish();	
			overridePendingTransition(R.anim.still,R.anim.flydowncommon);
		}else if(v.getId() == R.id.bgImage0){
			select(0);
			bgId = R.drawable.linebg00image;
			// Each thumbnail branch keeps the index, the drawable and the stored value in step;
			// the index used here must match its case in getSkinId.
			saveSkinId(0);
		} else if(v.getId() == R.id.bgImage1){
			select(1);
			bgId = R.drawable.linebg01image;
			saveSkinId(1);
		} else if(v.getId() == R.id.bgImage2){
			select(2);
			bgId = R.drawable.linebg02image;
			saveSkinId(2);
		} else if(v.getId() == R.id.bgImage3){
			select(3);
			bgId = R.drawable.linebg03image;
			saveSkinId(3);
		} else if(v.getId() == R.id.bgImage4){
			select(4);
			bgId = R.drawable.linebg04image;
			saveSkinId(4);
		} else if(v.getId() == R.id.cancelbutton){
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.still,R.anim.flydowncommon);
		}
		
	}
	
	/**
	 * Writes the index with commit(), which saves synchronously before returning, so a later
	 * onCreate reads the new value.
	 */
	private void saveSkinId(int id){
		SharedPreferences.Editor e = mSharedPref.edit();
		e.putInt(RichConstants.SkipID, id);
		e.commit();
	}
	
	/**
	 * Maps a stored index to its drawable; any value outside 0 to 4 falls back to linebg00image,
	 * e.g. the -1 default when nothing is stored.
	 */
	private int getSkinId(int id){
		int skinId = R.drawable.linebg00image;
		switch (id) {
		case 0:
			skinId = R.drawable.linebg00image;
			break;
		case 1:
			skinId = R.drawable.linebg01image;
			break;
		case 2:
			skinId = R.drawable.linebg02image;
			break;
		case 3:
			skinId = R.drawable.linebg03image;
			break;
		case 4:
			skinId = R.drawable.linebg04image;
			break;
		default:
			break;
		}
		return skinId;
	}
	
	/**
	 * Marks only the container at selectId as selected and shows its check image, hiding the other
	 * four; an index outside 0 to 4 leaves none selected.
	 */
	private void select(int selectId){
		 int size = LayoutInt.length;
         for ( int i = 0; i < size; i++){
               int layid = LayoutInt[i] ;
               RelativeLayout view = (RelativeLayout)findViewById(layid) ;
               ImageView imageview = (ImageView)findViewById(ImageSelectInt[i]) ;
               
               if ( selectId != i )
               {
                    view.setSelected(false) ;
                    imageview.setVisibility(View.GONE) ;
               }
               else 
               {
                    view.setSelected(true) ;
                    imageview.setVisibility(View.VISIBLE) ;
               }
         }
	}
}
