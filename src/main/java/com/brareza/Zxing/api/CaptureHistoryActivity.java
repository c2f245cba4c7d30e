/*
 * Shows the current user's QR scan history in a grid and lets the user open or delete entries. A
 * cursor loader fills the adapter with the user's rows. Tapping an entry opens its content as a
 * URI or as a new note, unless the adapter is in delete mode, where a tap deletes that row.
 * Deletes run in AsyncTasks behind a progress dialog and then put a newly queried cursor into the
 * adapter. selectId is shared by the click handlers and DeleteItemTask, so it must be set before
 * that task starts.
 */
package com.brareza.Zxing.api;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.BaseFragmentActivity;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.adapter.QRAdapter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.util.IntentUtils;
import com.quararex.inote.util.MKCursorLoader;

public class CaptureHistoryActivity extends BaseFragmentActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	  /**
	   * Rows for one uid, newest first, since _id is sorted descending.
	   */
	  private  final String SQL_BY_QRHistory="select * from qrhistory where uid=? order by _id desc";
	private GridView gridView;
	private  QRAdapter qrAdapter;
	/**
	 * Kept so DeleteItemTask can tell the loader's cursor apart from its own and leave it open.
	 */
	private Cursor loaderCursor;
	private TextView emptyTextView;
	/**
	 * Ids passed to showDialog/removeDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_LOADING = 0;
	private static final int DIALOG_DELETE=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capturehistorylayout);
		emptyTextView=(TextView) findViewById(R.id.emptyText);
		findViewById(R.id.closeImage).setOnClickListener(this);
		findViewById(R.id.cleanImage).setOnClickListener(this);
		gridView=(GridView) findViewById(R.id.qrGridView);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		// The adapter starts with no cursor; onLoadFinished supplies the first one.
		qrAdapter=new QRAdapter(getBaseContext(),null,false);
		gridView.setAdapter(qrAdapter);
		registerForContextMenu(gridView);
		// Loader id 1 must match the case in onCreateLoader and the getLoader(1) call in
		// DeleteItemTask.
		getSupportLoaderManager().initLoader(1, null, this);
	}
	 @Override
     public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
         super.onCreateContextMenu(menu, view, menuInfo);
         // The item id is the enum ordinal, and onContextItemSelected compares against that same
         // value.
         menu.add(1, NoteListActivity.NoteMenu.DELETE.ordinal(), NoteListActivity.NoteMenu.DELETE.ordinal(), getString(R.string.delete));

     }
	 @Override
     public boolean onContextItemSelected(MenuItem item) {
         // Deletes the row whose id onItemLongClick stored just before this menu opened.
         if (item.getItemId() == NoteListActivity.NoteMenu.DELETE.ordinal()) {
         	showDialog(DIALOG_LOADING);
             new DeleteItemTask().execute(new Void[0]);
         }
         return super.onContextItemSelected(item);
     }

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.closeImage) {
			 Intent intent = new Intent(this, CaptureActivity.class);
	         startActivity(intent);
	         finish();
                
		}else if (v.getId()==R.id.cleanImage) {
			clean();
		}
		
		
	}
	private void clean(){
		
		// Delete mode toggles only when there are rows; an empty history shows a toast instead.
		if (!qrAdapter.isEmpty()) {
			qrAdapter.setDeleteMode(!qrAdapter.isDeleteMode());
		}else {
			Toast.makeText(getBaseContext(), R.string.qr_is_empty, Toast.LENGTH_SHORT).show();
			
		}
		
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		 Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog pd=new ProgressDialog(this);
			pd.setMessage(getString(R.string.deleting));
			pd.setIndeterminate(true);
			// Not cancelable, so it stays up until the task's onPostExecute removes it.
			pd.setCancelable(false);
			dialog=pd;
			break;
		// Confirmation for wiping all history; OK starts DeleteTask, which does not depend on
		// selectId.
		case DIALOG_DELETE:
			dialog = new MKAlertDialogBuilder(this)
			.setMessage(R.string.delete_all_qr_history)
			.setPositiveButton(R.string.alert_ok, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_LOADING);
					new DeleteTask().execute(new Void[0]);
				}
			})
			.setNegativeButton(R.string.not_save_note_btn_no,
                     new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // removeDialog rather than dismiss, so the dialog is rebuilt the next
                             // time it is shown.
                             removeDialog(DIALOG_DELETE);
                         }
             }
             )
            .create();
			break;
		}
		return dialog;
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		MKCursorLoader loader = null;
		switch (id) {
		case 1:
			
			loader = new MKCursorLoader(getApplicationContext(),
					SQL_BY_QRHistory, new String[] { Inote.getUserID() });

			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		loaderCursor = cursor;
		qrAdapter.changeCursor(cursor);
		// The empty view is attached only once a load comes back with no rows.
		if (qrAdapter.isEmpty()) {
			gridView.setEmptyView(emptyTextView);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so it stops reading a cursor the loader is releasing.
		qrAdapter.changeCursor(null);
  	
		
	}
	/**
	 * 0 means no row is selected, and DeleteItemTask deletes only when this is above 0.
	 */
	private long selectId=0;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor cursor=qrAdapter.getCursor();
		// In delete mode a single tap deletes at once, with no confirmation.
		if (qrAdapter.isDeleteMode()) {
			if (cursor != null && cursor.moveToPosition(position)) {
				selectId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				showDialog(DIALOG_LOADING);
				new DeleteItemTask().execute(new Void[0]);
			}
		}else {
			if (cursor!=null && cursor.moveToPosition(position)) {
				selectId=cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				String code=cursor.getString(cursor.getColumnIndexOrThrow("content"));
			handleCodeResult(code);
		}
		}
		
			
		
	}
	private void handleCodeResult(String content) {
        if (content == null || content.trim().length() < 1) return;
        if (content.matches("[a-zA-Z]+://[^\\s]*")) {
        	IntentUtils.openURI(getBaseContext(), content);
			
		} else {
		    boolean prefixed = false;
		    if(!content.startsWith("http://") && !content.startsWith("https://")) {
		    	content = "http://" + content;
		    	prefixed = true;
		    }
		    if(content.matches("(\\w+://)?\\w+(\\.\\w+)+.*")) {
		        IntentUtils.openURI(getBaseContext(), content);
		        // Only this branch closes the history screen after opening the URI.
		        finish();
		    } else {
		    	// not a URL: strip any added "http://" prefix and open the text as a note
		    	if (prefixed) {
		    		content = content.substring(7);
		    	}
		        Intent intent = new Intent(this, NoteEditActivity.class);
				intent.putExtra("decrypt_content", content);
		        startActivity(intent);
		    }
		}
    }
	@Override
	   public boolean onKeyDown(int keyCode, KeyEvent event){
	       if (keyCode == KeyEvent.KEYCODE_BACK){
	       	// Back first leaves delete mode and consumes the key. Only a second press returns to
	       	// the capture screen.
	       	if (qrAdapter.isDeleteMode()) {
	       		qrAdapter.setDeleteMode(false);
	       		 return true;
				}else {
					Intent intent = new Intent(this, CaptureActivity.class);
			         startActivity(intent);
			         finish();
				}
	       }
	       return super.onKeyDown(keyCode, event);
	   }
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor cursor = qrAdapter.getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            selectId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
		// Returning false lets the long press go on to open the context menu registered on
		// gridView.
		return false;
	}
	
	private class DeleteTask extends AsyncTask<Void, Void, Void> {
		private int deletedCount=0;

		@Override
		protected Void doInBackground(Void... params) {
			// The number of rows removed; the success toast appears only when it is positive.
			deletedCount=MaiKuStorageV2.deleteQRHistory();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			 removeDialog(DIALOG_LOADING);
			 // Clears the grid directly instead of waiting for a reload.
			 qrAdapter.changeCursor(null);	
			 
			 // Setting the adapter again makes the grid rebuild its item views.
			 gridView.setAdapter(qrAdapter);
			 if (deletedCount>0) {
				 Toast.makeText(getBaseContext(), R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
				 
			}
		}

	}
	private class DeleteItemTask extends AsyncTask<Void, Void, Void> {
		private Cursor cursor;
		private int deletedCount=0;

		@Override
		protected Void doInBackground(Void... params) {
			// The history is queried again even when nothing was selected, so the grid is always
			// refreshed.
			if (selectId > 0) {
				deletedCount = MaiKuStorageV2.deleteQRHistoryById(selectId);
			}
			// Fetched in the background so that onPostExecute only swaps it in on the UI thread.
			cursor = MaiKuStorageV2.getQRHistoryList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			removeDialog(DIALOG_LOADING);
			// The task's cursor replaces the current one; the old one is closed unless the loader owns it.
			Cursor old = qrAdapter.swapCursor(cursor);
			if (old != null && old != loaderCursor) {
				old.close();
			}
			// The loader's cursor predates the delete; reload it so a later redelivery is current.
			getSupportLoaderManager().getLoader(1).onContentChanged();
			gridView.setAdapter(qrAdapter);
			 if (deletedCount>0) {
				 Toast.makeText(getBaseContext(), R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
				 
			}
			 if(qrAdapter.isEmpty())
		        {
			 // Delete mode ends once the last row is gone, since there is nothing left to tap.
			 qrAdapter.setDeleteMode(false);
		            gridView.setEmptyView(emptyTextView);
		        }
		}

	}
	
	

}
