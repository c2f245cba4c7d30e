/*
 * Lists the attachments of one note and lets the user open, edit, redownload, delete, share or
 * copy them. The note id comes from the launching intent, and the attachments are loaded by a
 * background task. Tapping a row opens the local file if it is present, and otherwise offers to
 * download it. Each download is written into a cache folder for the note, and the list is then
 * reloaded. selectAttachFile is the shared selection: row taps and the context menu set it, and
 * the dialogs, tasks and change check read it. openAttachFile records the opened file's time and
 * length; fileChange compares them later to mark the attachment updated, which starts a sync when
 * the user leaves.
 */
package com.quararex.inote.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.drawpen.DrawPenActivity;
import com.quararex.inote.activity.view.BestProgressDialog;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.adapter.AttachArrayAdapter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.control.StopListener;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.FileUtil;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.MimeUtil;
import com.quararex.inote.util.StorageUtil;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements StopListener so the progress dialogs can call stop(), which flags both download tasks
 * and closes the screen.
 */
public class AttachListActivity extends SimpleBaseListActivity implements StopListener {
    private SharedPreferences mSharedPref;
    /**
     * Ids for showDialog and removeDialog; onCreateDialog builds the dialog for each one.
     */
    private static final int DIALOG_DOWNLOAD = 0;
    private static final int DIALOG_DOWNLOAD_LOADING = 1;
    private static final int DIALOG_DELETE = 2;
    private static final int DIALOG_LOADING = 3;

    private TextView titleTextView;
    private ListView listView;
    private View viewEmpty;
    private View viewLoading;
    private AttachArrayAdapter adapter;

    /**
     * The attachment that the last row tap or long press acted on. Dialogs and tasks read it
     * later, and it survives recreation through the saved instance state.
     */
    private AttachFile selectAttachFile;
    private long noteID;
    /**
     * Taken from the "edit" extra. It enables the open and delete menu items and routes drawing
     * attachments to their editors.
     */
    private boolean isEditAction;

    /**
     * Both fields are filled by AttachLoadTask on a background thread and read on the UI thread
     * after it finishes.
     */
    private List<AttachFile> attachFileList;
    private Note note;

    private DownloadAttachTask task;
    private DownloadAllAttachFiles allTask;

    private final Context context = this;

    /**
     * Counts downloads that returned without error; any value above zero makes onStop broadcast a
     * note reload.
     */
    private int newDownLoadAttachCount = 0;

    private Toast mToast;

    /**
     * Request codes that let onActivityResult tell an external viewer result from a drawing editor
     * result.
     */
    private final int ATTACH_REQ = 1001;
    private final int DREWPAN_REQ = 1002;

    /**
     * Baseline time and length of the file last launched through openAttachFile; fileChange
     * compares the current file with these.
     */
    private long fileChangeTime = 0;
    private long fileChangSize = 0;
    private File openedFile;

    /**
     * Set by fileChange when the opened file differs from its baseline; leaving the screen then
     * starts a sync.
     */
    private boolean isChangeAttach = false;

    /**
     * Becomes false once any activity result has arrived, which is one of the conditions that
     * enable the onResume change check.
     */
    private boolean isNormalProcesses = true;

    /**
     * isStop is set when the activity first pauses. isOpenFile is true from a successful viewer
     * launch until fileChange runs.
     */
    private boolean isStop = false;
    private boolean isOpenFile = false;

    /**
     * Navigation back button: it may start a sync, cancels the single download, flags the
     * download-all task to stop, and closes the screen.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A sync needs all of these: an edited attachment, a connection, a loaded note and a
            // non-empty note version.
            if (isChangeAttach && Inote.isConnected() && note != null && !StringUtil.isEmpty(note.getVersion())) {
                Inote.instance.startSyncByNormalAuto();
                Toast.makeText(getBaseContext(), R.string.sync_your_edited_files, Toast.LENGTH_SHORT).show();
            }
            if(task != null){
                task.cancel(true);
            }
            if(allTask!= null){
                allTask.setStop(true);
            }
            finish();
            overridePendingTransition(R.anim.still, R.anim.flydowncommon);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachlist);
        //夜间模式启动
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The night mode preference key ends with the user id, so each account keeps its own
        // setting.
        String lightName = "LowLight" + Inote.getUserID();
        boolean isLowLight = mSharedPref.getBoolean(lightName, false);
        if (isLowLight) {
            UIUtil.lowLight(this, mSharedPref);
        }

        // Falls back to note id 0 when the extra is absent.
        noteID = getIntent().getLongExtra("noteID", 0L);
        isEditAction=getIntent().getBooleanExtra("edit", false);

        initView();
        // This progress dialog stays up until AttachLoadTask's onPostExecute removes it, after
        // refresh.
        showDialog(DIALOG_LOADING);
        new AttachLoadTask().execute();

        overridePendingTransition(R.anim.flyupcommon, R.anim.still);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The selection is restored before super because super restores managed dialogs through
        // onCreateDialog, and DIALOG_DOWNLOAD dereferences selectAttachFile.
        selectAttachFile = (AttachFile) savedInstanceState.getSerializable("select_attach");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (selectAttachFile != null) {
            outState.putSerializable("select_attach", selectAttachFile);
        }
        super.onSaveInstanceState(outState);
    }

    private void initView() {
        viewLoading = findViewById(R.id.load);
        viewEmpty = findViewById(R.id.empty);
        listView = this.getListView();
        listView.setDivider(null);
        // The loading view acts as the empty view until refresh finds zero items and switches to
        // viewEmpty.
        listView.setEmptyView(viewLoading);
        listView.setOnItemClickListener(onCursorItemClickListener);
        listView.setOnCreateContextMenuListener(this);
        titleTextView = (TextView) findViewById(R.id.nav_title_label);

        findViewById(R.id.nav_back_btn).setOnClickListener(btnClickListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DOWNLOAD:
                File file = selectAttachFile.getFile();
                if (file == null) {
                    // only on the server: the prompt names it by its attachment name
                    file = new File(selectAttachFile.getFileName());
                }
                // In edit mode the prompt names the rendered image instead of the source file, in
                // the same parent directory. For example, pen01.pen becomes pen01.png, hw_2.hw
                // becomes hw_2.jpg, and scrawl_a.scrawl becomes scrawl_a.jpg. Matching ignores
                // case, but the kept stem keeps its original case.
                if (isEditAction) {
                    String fileName_lowerCase = selectAttachFile.getFileName().toLowerCase();
                    String fileName = selectAttachFile.getFileName();
                    if (fileName_lowerCase != null && fileName_lowerCase.startsWith("pen") && fileName_lowerCase.endsWith(".pen")) {
                        String endName = fileName.substring(0, fileName.length() - 4) + ".png";
                        file = new File(file.getParentFile(), endName);
                    } else if (fileName_lowerCase != null && fileName_lowerCase.startsWith("hw_") && fileName_lowerCase.endsWith(".hw")) {
                        String endName = fileName.substring(0, fileName.length() - 3) + ".jpg";
                        file = new File(file.getParentFile(), endName);
                    } else if (fileName_lowerCase != null && fileName_lowerCase.startsWith("scrawl_") && fileName_lowerCase.endsWith(".scrawl")) {
                        String endName = fileName.substring(0, fileName.length() - 7) + ".jpg";
                        file = new File(file.getParentFile(), endName);
                    }
                }
                // The download button checks storage and network again, then downloads the current
                // selection with overwrite.
                dialog = new MKAlertDialogBuilder(context).setMessage(getString(R.string.title_note_downTip, file.getName())).setPositiveButton(R.string.down, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (validatdSDcardAndNetworkStatus()) {
                            showDialog(DIALOG_DOWNLOAD_LOADING);
                            task = new DownloadAttachTask();
                            task.execute(selectAttachFile);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create();
                dialog.setCanceledOnTouchOutside(false);
                break;
            // A single download and download-all share this progress dialog. Its stop listener
            // calls stop(), and cancelling it with back cancels only the single download task.
            case DIALOG_DOWNLOAD_LOADING:
                dialog = new BestProgressDialog(context);
                ((BestProgressDialog) dialog).setStopListener(this);
                ((BestProgressDialog) dialog).setMessage(getString(R.string.sync_downloading));
                ((BestProgressDialog) dialog).setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (task != null) {
                            task.cancel(true);
                        }
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                break;
            // After deleteAttachByStatus runs, the list is reloaded from storage behind a loading
            // dialog.
            case DIALOG_DELETE:
                dialog = new MKAlertDialogBuilder(context).setMessage(getString(R.string.title_attach_delete)).setPositiveButton(R.string.alert_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog(DIALOG_LOADING);
                        MaiKuStorageV2.deleteAttachByStatus(selectAttachFile, false);
                        new AttachLoadTask().execute();
                    }
                }).setNegativeButton(R.string.cancel, null).create();
                break;

            case DIALOG_LOADING:
                dialog = new BestProgressDialog(this);
                ((BestProgressDialog) dialog).setStopListener(this);
                ((BestProgressDialog) dialog).setMessage(getString(R.string.loading));
                ((BestProgressDialog) dialog).setIndeterminate(true);
                // This dialog cannot be cancelled, so the user waits until the load task removes
                // it.
                dialog.setCancelable(false);
                break;
        }
        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu conMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The long-pressed row becomes the selection that every menu action below uses.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Adapter adapter = getListView().getAdapter();
        selectAttachFile = (AttachFile) adapter.getItem(info.position);
        boolean isEdit = getIntent().getBooleanExtra("edit", false);
        if(isEdit){
            conMenu.add(1, ListEditMenu.OPEN.ordinal(), ListEditMenu.OPEN.ordinal(), getString(R.string.open));
            conMenu.add(1, ListEditMenu.DELETE.ordinal(), ListEditMenu.DELETE.ordinal(), getString(R.string.delete));
        }
        // Redownload is offered only for attachments that have a server rid.
        if (selectAttachFile.getRid() != null) {
            conMenu.add(1, ListEditMenu.REDOWNLOAD.ordinal(), ListEditMenu.REDOWNLOAD.ordinal(), getString(R.string.attach_list_menu_down_retry));
        }
        // Share and save are offered only when the local file exists.
        if(selectAttachFile.getFile() != null &&selectAttachFile.getFile().exists()){
        	conMenu.add(1, ListEditMenu.SHARE.ordinal(), ListEditMenu.SHARE.ordinal(), getString(R.string.share_this_file));
        }
        if(selectAttachFile.getFile() != null &&selectAttachFile.getFile().exists()){
    		conMenu.add(1, ListEditMenu.SAVE.ordinal(), ListEditMenu.SAVE.ordinal(), getString(R.string.save_to_albums));
        }
        // Download-all is always offered, whatever row was pressed.
        conMenu.add(1, ListEditMenu.DOWNLOADALL.ordinal(), ListEditMenu.DOWNLOADALL.ordinal(), getString(R.string.download_all_attach_file));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are ListEditMenu ordinals, both where the items are added and here, so the
        // order of the enum constants sets the ids.
        if (item.getItemId() == ListEditMenu.DELETE.ordinal()) {
            showDialog(DIALOG_DELETE);
        } else if (item.getItemId() == ListEditMenu.DOWNLOADALL.ordinal()) {
            if (validatdSDcardAndNetworkStatus()) {
                showDialog(DIALOG_DOWNLOAD_LOADING);
                allTask = new DownloadAllAttachFiles();
                allTask.execute();
            }
        } else if (item.getItemId() == ListEditMenu.REDOWNLOAD.ordinal()) {
            if (validatdSDcardAndNetworkStatus()) {
                showDialog(DIALOG_DOWNLOAD);
            }
        } else if (item.getItemId() == ListEditMenu.OPEN.ordinal()) {
            // Open, share and save go through the same storage, network and free-space check as
            // downloads, although they use only the local file.
            if (validatdSDcardAndNetworkStatus()) {
                openAttachFile(selectAttachFile.getFile());
            }
        } else if (item.getItemId() == ListEditMenu.SHARE.ordinal()) {
            if (validatdSDcardAndNetworkStatus()) {
            	sendFile(selectAttachFile.getFile());
            }
        }else if (item.getItemId() == ListEditMenu.SAVE.ordinal()) {
            if (validatdSDcardAndNetworkStatus()) {
            	new CopyLoadTask().execute();
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The ordinal of each constant serves as a context menu item id and order.
     */
    private enum ListEditMenu {
        OPEN, DELETE, REDOWNLOAD, DOWNLOADALL , SHARE , SAVE
    }

    private AdapterView.OnItemClickListener onCursorItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            Adapter adapter = l.getAdapter();
            // The tapped row becomes the selection, so the download dialog and the change check
            // refer to it.
            AttachFile attachFile = (AttachFile) adapter.getItem(position);
            selectAttachFile = attachFile;
            try {
                File file = attachFile.getFile();
                double fileSize = attachFile.getFileSize();
                //打开有关文件
                if (file != null && file.exists()) {
                    // A missing file has a length of 0, so this branch holds only when the
                    // recorded size is 0, and openFileCheck then reports a failed download.
                    openFileCheck(attachFile, file);
                } else if (file != null && fileSize == file.length()) {
                    openFileCheck(attachFile, file);
                } else {
                    // Any other case offers a download, provided storage and network pass the
                    // check.
                    if (validatdSDcardAndNetworkStatus()) {
                        showDialog(DIALOG_DOWNLOAD);
                    }
                }
            } catch (Exception e) {
                // An exception thrown while checking or opening the file ends in a single failure
                // toast.
                showToast(getString(R.string.open_attach_fail));
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        //判断是否第三方应用已经更改过
        if (!isNormalProcesses && isStop && !isOpenFile) {
            fileChange();
        }
    }

    /**
     * Compares the selected attachment with the baseline that openAttachFile saved. Nothing is
     * recorded when the selection is not that same file.
     */
    private void fileChange() {
        if (selectAttachFile != null) {
            File file = selectAttachFile.getFile();
            // File.equals compares paths, so the selection must point at the exact path that was
            // opened.
            if (file == null || !file.equals(openedFile)) {
                isOpenFile = false;
                return;
            }
            long mfileChangSize = file.length();
            long mfileChangeTime = file.lastModified();

            // The attachment counts as changed when its modification time or its length differs
            // from the baseline saved in openAttachFile.
            if (fileChangeTime != mfileChangeTime || mfileChangSize != fileChangSize) {
                // The changed attachment is stored, and the flag makes the back handlers start a
                // sync.
                MaiKuStorageV2.updateAttach(selectAttachFile);
                isChangeAttach = true;
            }
            // Clears the open flag, so later onResume calls may run the check again.
            isOpenFile = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result enables the onResume change check from now on.
        isNormalProcesses = false;
        if (requestCode == ATTACH_REQ) {
            fileChange();
        }else if(requestCode == DREWPAN_REQ){
            // A drawing editor may have rewritten the attachment, so the list is reloaded from
            // storage.
            showDialog(DIALOG_LOADING);
            new AttachLoadTask().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isStop = true;
    }

    //支持分享单个或者以一个文件夹
    public void sendFile(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A directory is shared as ACTION_SEND_MULTIPLE, with the URIs of the files that FileUtil
        // collects from it and a wildcard type.
        if (file != null && file.isDirectory()) { //支持文件夹和多文件共享
            ArrayList<Uri> list = new ArrayList<Uri>();
            FileUtil.getFilesUriList(file, list);
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            intent.setType("*/*");
        } else {
            // The MIME type comes from the file extension. The path is passed as it is here, while
            // openAttachFile lowercases it first.
            String mimeType = MimeUtil.getSingleton().getMimeTypeFromExtension(MimeUtil.getFileExtensionFromUrl(file.getAbsolutePath()));
            if (!StringUtil.isEmpty(mimeType)) {
                if (Build.VERSION.SDK_INT <= 10 && mimeType.startsWith("application")) {
                    mimeType = "*/*";
                }
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } else { //没有mimeType的时候
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        }
        // A chooser is always shown, titled with the share string.
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Checks run in order, and the first failure shows its toast and returns false: removed SD
     * card, then no connection, then low free space.
     */
    private boolean validatdSDcardAndNetworkStatus() {
        if (IOUtil.isRemovedSDCard()) {
            showToast(getString(R.string.attach_download_tip));
            return false;
        } else if (!Inote.isConnected()) {
            showToast(getString(R.string.connection_error));
            return false;
        } else if (StorageUtil.getAvailableSDCardStorage() < 52428800L) {
            showToast(getString(R.string.sdcard_is_full));
            return false;
        }
        return true;
    }

    /**
     * Accepts an existing file that is non-empty, or an empty one only when the recorded size is
     * also 0. For example, a 0-byte file with a recorded size of 120 is reported as a failed
     * download.
     */
    private void openFileCheck(AttachFile attachFile, File file) {
        if (file != null && file.exists() && (file.length() != 0 || attachFile.getFileSize() == 0)) {
            String name = file.getName();
            // In edit mode, names starting with "pen" open in DrawNoteActivity. "hw_" and
            // "scrawl_" names open in DrawPenActivity with DREWPAN_REQ, so the list reloads when
            // it returns. This prefix test is case-sensitive, and these paths need the loaded
            // note.
            if (name != null && name.startsWith("pen") && isEditAction) {
                DrawNoteActivity.show4Edit(context, note.get_ID(), selectAttachFile.getId(), selectAttachFile.getFile().getPath());
            }else if(name != null && name.startsWith("hw_") && isEditAction){
                Intent mIntent = new Intent();
                mIntent.setClass(this, DrawPenActivity.class);
                mIntent.putExtra("_id", note.get_ID());
                mIntent.putExtra("att_id", selectAttachFile.getId());
                mIntent.putExtra("path", selectAttachFile.getFile().getPath());
                startActivityForResult(mIntent, DREWPAN_REQ);
            }else if(name != null && name.startsWith("scrawl_") && isEditAction){
                Intent mIntent = new Intent();
                mIntent.setClass(this, DrawPenActivity.class);
                mIntent.putExtra("_id", note.get_ID());
                mIntent.putExtra("att_id", selectAttachFile.getId());
                mIntent.putExtra("path", selectAttachFile.getFile().getPath());
                startActivityForResult(mIntent, DREWPAN_REQ);
            }else {
                // View mode, and files without a drawing prefix, go to the generic opener.
                openAttachFile(file);
            }
        } else {
            showToast(getString(R.string.attach_download_failed_error));
        }
    }

    /**
     * Files that are missing or empty are ignored without a message.
     */
    private void openAttachFile(File file) {
        if (file != null && file.exists() && file.length() != 0) {
            // Records the baseline before launching, so that fileChange can detect edits made by
            // the external app.
            fileChangeTime = file.lastModified();
            fileChangSize = file.length();
            openedFile = file;
            Uri uri = Uri.fromFile(file);
            // The path is lowercased so that extensions such as .MP3 resolve to the same MIME type
            // as .mp3.
            final String mimeType = MimeUtil.getSingleton().getMimeTypeFromExtension(MimeUtil.getFileExtensionFromUrl(file.getAbsolutePath().toLowerCase()));
            if (StringUtil.hasText(mimeType)) {
                // Audio opens in PlayRecordingActivity with an "Audio" list of every existing
                // local audio attachment. It is started without a result, so no change check
                // follows.
                if (mimeType.startsWith("audio/")) {
                    try {
                        Intent it = new Intent(this, PlayRecordingActivity.class);
                        it.setData(Uri.fromFile(file));
                        if (attachFileList != null) {
                            ArrayList<String> mList = new ArrayList<String>();
                            for (AttachFile s : attachFileList) {
                                if (s != null && s.getFile() != null && s.getFile().exists()) {
                                    String mimeT = MimeUtil.getSingleton().getMimeTypeFromExtension(MimeUtil.getFileExtensionFromUrl(s.getFile().getAbsolutePath().toLowerCase()));
                                    if (!StringUtil.isEmpty(mimeT) && mimeT.startsWith("audio/")) {
                                        mList.add(s.getFile().getAbsolutePath());
                                    }
                                }
                            }
                            it.putStringArrayListExtra("Audio", mList);
                        }
                        startActivity(it);
                    } catch (Exception e) {
                        showToast(getString(R.string.alert_not_support_file));
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent();
                    // Images go to the app's own VIEW_INOTE action with the note id; every other
                    // type uses ACTION_VIEW.
                    if (mimeType.startsWith("image/")) {
                        intent.setAction("android.intent.action.VIEW_INOTE");
                        intent.putExtra("noteID", noteID);
                    } else {
                        intent.setAction(Intent.ACTION_VIEW);
                    }
                    intent.setDataAndType(uri, mimeType);
                    try {
                        // ATTACH_REQ makes onActivityResult run fileChange when the viewer
                        // returns.
                        startActivityForResult(intent, ATTACH_REQ);
                        // Set only after the launch succeeds, so a failed launch leaves the
                        // onResume check enabled.
                        isOpenFile = true;
                    } catch (Exception e) {
                        showToast(getString(R.string.alert_not_support_file));
                        e.printStackTrace();
                    }
                }
            } else {
                // With no known MIME type, the file is reported as unsupported.
                showToast(getString(R.string.alert_not_support_file));
            }
        }
    }

    /**
     * The first call creates the adapter, and later calls swap in the reloaded list. The title
     * shows the count, which is 0 when the list is null.
     */
    private void refresh() {
        int count = 0;
        if (attachFileList != null) {
            if (adapter == null) {
                adapter = new AttachArrayAdapter(context, attachFileList);
                adapter.setEditable(isEditAction);
                listView.setAdapter(adapter);
            } else {
                adapter.setAttachFileList(attachFileList);
            }
            count = attachFileList.size();
        }
        // With no items, the loading view is hidden and the empty view takes its place.
        if (count == 0) {
            viewLoading.setVisibility(View.GONE);
            listView.setEmptyView(viewEmpty);
        }
        titleTextView.setText(String.format(getString(R.string.attachlist_title), count));
    }

    /**
     * Opens the list in edit mode, which enables open, delete and the drawing editors.
     */
    public static void showForEdit(Context context, long _noteID) {
        Intent intent = new Intent();
        intent.setClass(context, AttachListActivity.class);
        intent.putExtra("noteID", _noteID);
        intent.putExtra("edit", true);
        context.startActivity(intent);
    }

    /**
     * Opens the list read-only.
     */
    public static void showForView(Context context, long _noteID) {
        Intent intent = new Intent();
        intent.setClass(context, AttachListActivity.class);
        intent.putExtra("noteID", _noteID);
        intent.putExtra("edit", false);
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back key: the same sync rule as the navigation button.
            if (isChangeAttach && Inote.isConnected() && note != null && !StringUtil.isEmpty(note.getVersion())) {
                Inote.instance.startSyncByNormalAuto();
                Toast.makeText(getBaseContext(), R.string.sync_your_edited_files, Toast.LENGTH_SHORT).show();
            }
            finish();
            overridePendingTransition(R.anim.still, R.anim.flydowncommon);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The previous toast is cancelled so that messages replace each other instead of queueing.
     */
    private void showToast(String str) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, str, Toast.LENGTH_LONG);
        mToast.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A download during this visit makes the note screen reload through a local broadcast.
        if (newDownLoadAttachCount > 0) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quararex.inote.Reloadnote"));
        }
    }

    /**
     * Called by a progress dialog: it flags both download tasks so their copy loops stop at the
     * next chunk, then closes the screen.
     */
    @Override
    public void stop() {
        if(task != null){
            task.setStop(true);
        }
        if(allTask != null){
            allTask.setStop(true);
        }
        finish();
    }

    /**
     * Downloads every attachment that has a server rid into the note's cache folder, without
     * overwriting. Its own isStop shadows the activity field.
     */
    private class DownloadAllAttachFiles extends AsyncTask<AttachFile, Void, String> {
        private boolean isStop = false;

        public void setStop(boolean stop) {
            this.isStop = stop;
        }

        /**
         * Returns the local path of the file in the cache folder for the note. It returns null
         * when stopped, and throws IOException on failure.
         */
        private String saveAttachFile2CacheFolder(String fileUrl, String filePath, String noteID, boolean ifOverWrite) throws IOException {
            IOUtil.makeLocalDir("maiku/cache/.file/");
            // The shared cache root is created before the subfolder for the note.
            IOUtil.makeNomediaFile("maiku/cache/.file/");
            File dir = IOUtil.getExternalFile("maiku/cache/.file/" + noteID + "/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = IOUtil.getExternalFile("maiku/cache/.file/" + noteID + "/" + filePath);
            // Rejects file names that resolve outside the note folder before anything is fetched
            // or deleted.
            checkInsideDir(dir, file);
            // An existing file is either deleted for a fresh fetch or returned as it is without
            // any network access.
            if (file.exists()) {
                if (ifOverWrite) {
                    file.delete();
                } else {
                    return file.getPath();
                }
            }
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                is = IOUtil.fetch(fileUrl.replaceAll("\\\\", "/"));
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    // The stop flags are checked for every 1024-byte chunk. When stopped, the
                    // partial file is deleted and null is returned.
                    if (isCancelled() || isStop) {
                        fos.close();
                        file.delete();
                        return null;
                    }
                    fos.write(buffer, 0, len);
                }
                return file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
                // On any error the partial file is removed, and exceptions that are not
                // IOException are wrapped in one.
                if (fos != null) {
                    fos.close();
                    file.delete();
                }
                if (e instanceof IOException) throw (IOException) e;
                throw new IOException(e.toString());
            } finally {
                // Flushes and closes the output and closes the input on every path, including
                // after the early close in the loop.
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (is != null) is.close();
            }
        }

        @Override
        public String doInBackground(AttachFile... params) {
            try {
                // Iterates the adapter's current list, so it downloads exactly what is shown.
                List<AttachFile> attachFileList = adapter.getAttachFileList();
                String paramID;
                for (AttachFile attachFile : attachFileList) {
                    if (isCancelled() || isStop) return null;
                    if (attachFile != null && attachFile.getRid() != null) {
                        // The folder key is the note's rid, or its local _ID when the rid is
                        // empty, so files of an unsynced note still get a folder.
                        paramID = note.getRid();
                        if (!StringUtil.hasText(paramID)) {
                            paramID = String.valueOf(note.get_ID());
                        }
                        String fileName = attachFile.getFileName();
                        try {
                            // Each call that returns without throwing adds to the count, including
                            // when the file was already present.
                            saveAttachFile2CacheFolder(attachFile.getFileDownPath(), fileName, paramID, false);
                            newDownLoadAttachCount++;
                        } catch (SocketException e) {
                            if (isCancelled() || isStop) {
                                return null;
                            } else {
                                saveAttachFile2CacheFolder(attachFile.getFileDownPath(), fileName, paramID, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception text becomes errorMsg, which selects the error toast in
                // onPostExecute.
                return e.toString();
            }
            return null;
        }

        @Override
        public void onCancelled() {
            removeDialog(DIALOG_DOWNLOAD_LOADING);
            super.onCancelled();
        }

        @Override
        public void onPostExecute(String errorMsg) {
            removeDialog(DIALOG_DOWNLOAD_LOADING);
            // After a stop, the list and toasts are left untouched; otherwise the list refreshes
            // and one toast reports the outcome.
            if (!isCancelled() && !isStop) {
                refresh();
                if (errorMsg != null) {
                    showToast(getString(R.string.alert_download_attach_error));
                } else {
                    showToast(getString(R.string.alert_all_download_attach_finish));
                }
            }
        }
    }

    /**
     * Reads the note and its attachment list by noteID off the UI thread, then refreshes the list
     * and removes the loading dialog.
     */
    private class AttachLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            note = MaiKuStorageV2.getNoteBy_ID(noteID);
            attachFileList = MaiKuStorageV2.getAttachFileListByNote_ID(noteID);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            refresh();
            removeDialog(DIALOG_LOADING);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Downloads one attachment with overwrite, then opens it and reloads the list. It handles both
     * the first download and redownload.
     */
    private class DownloadAttachTask extends AsyncTask<AttachFile, Void, String> {
        private boolean isStop;

        public void setStop(boolean stop) {
            this.isStop = stop;
        }

        /**
         * Same cache download as in DownloadAllAttachFiles: the note folder, a containment check,
         * chunked copy with stop checks, and removal of partial files.
         */
        private String saveAttachFile2CacheFolder(String fileUrl, String filePath, String noteID, boolean ifOverWrite)throws IOException {
            IOUtil.makeLocalDir("maiku/cache/.file/");
            IOUtil.makeNomediaFile("maiku/cache/.file/");
            File dir = IOUtil.getExternalFile("maiku/cache/.file/" + noteID + "/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = IOUtil.getExternalFile("maiku/cache/.file/" + noteID + "/" + filePath);
            checkInsideDir(dir, file);
            if (file.exists()) {
                if (ifOverWrite) {
                    file.delete();
                } else {
                    return file.getPath();
                }
            }
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                is = IOUtil.fetch(fileUrl.replaceAll("\\\\", "/"));
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    if (isCancelled() || isStop) {
                        fos.close();
                        file.delete();
                        return null;
                    }
                    fos.write(buffer, 0, len);
                }
                return file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
                if (fos != null) {
                    fos.close();
                    file.delete();
                }
                if (e instanceof IOException) throw (IOException) e;
                throw new IOException(e.toString());
            } finally {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (is != null) is.close();
            }
        }

        @Override
        public String doInBackground(AttachFile... params) {
            try {
                AttachFile attachFile = params[0];
                String fileDownPath;
                // A null attachment or a null download path returns null, which onPostExecute
                // reports as a failed download.
                if (attachFile != null) {
                    String paramID = note.getRid();
                    if (!StringUtil.hasText(paramID)) {
                        paramID = String.valueOf(note.get_ID());
                    }
                    String fileName = attachFile.getFileName();
                    fileDownPath = attachFile.getFileDownPath();
                    if (fileDownPath != null) {
                        try {
                            // Overwrite is true, so a redownload always replaces the local copy.
                            fileDownPath = saveAttachFile2CacheFolder(attachFile.getFileDownPath(), fileName, paramID, true);
                            return fileDownPath;
                        } catch (SocketException e) {
                            if (isCancelled() || isStop) {
                                return null;
                            } else {
                                fileDownPath = saveAttachFile2CacheFolder(attachFile.getFileDownPath(), fileName, paramID, true);
                                return fileDownPath;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onCancelled() {
            // A cancelled download closes the progress dialog here, because onPostExecute does not
            // run.
            dismissDialog(DIALOG_DOWNLOAD_LOADING);
            super.onCancelled();
        }

        @Override
        public void onPostExecute(String downFile) {
            removeDialog(DIALOG_DOWNLOAD_LOADING);
            // A path that no longer exists on disk is reported as an error, just like a null
            // result.
            if (!isCancelled()) {
                if (downFile != null) {
                    File file = new File(downFile);
                    if (!file.exists()) {
                        showToast(getString(R.string.alert_download_attach_error));
                    } else {
                        // The downloaded file is attached to the selection before opening, so
                        // openFileCheck and fileChange see the new path.
                        selectAttachFile.setFile(file);
                        openFileCheck(selectAttachFile, file);
                        showDialog(DIALOG_LOADING);
                        new AttachLoadTask().execute();
                        // The count makes onStop broadcast a note reload.
                        newDownLoadAttachCount++;
                    }
                } else {
                    showToast(getString(R.string.alert_download_attach_error));
                }
            }
        }

    }
    
    /**
     * Copies the selected local file into a folder at the root of external storage. Media files
     * are then passed to the media scanner.
     */
    private class CopyLoadTask extends AsyncTask<Void, Void, Void> {
    	private File fileSave;
        @Override
        protected Void doInBackground(Void... voids) {
        	try{
        		File f = new File(Environment.getExternalStorageDirectory(), "/maikufiles");
        		if(!f.exists()){
        			f.mkdir();
        		}
        		// The copy keeps the attachment's file name, so a later save of the same name
        		// targets the same path.
        		File newFile = new File(f.getPath(),selectAttachFile.getFile().getName());
        		IOUtil.copy(selectAttachFile.getFile(), newFile);
        		// fileSave is set only after the copy returns; any exception leaves it null, which
        		// later shows the failure toast.
        		fileSave = newFile;
        	}catch(Exception e){
        		
        	}
        	return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	// Extensions are matched case-sensitively against lowercase image, audio and video
        	// lists, so "a.JPG" skips the scan and takes the plain toast branch.
        	if(fileSave!=null && (fileSave.getPath().matches("^.+\\.(jpg|png|bmp|jpeg|jpe|gif|tif|tga)$")||
        		fileSave.getPath().matches("^.+\\.(imy|mp3|3gpp|mid|wav|midi|wma|aac|vqf|flac|ape|ogg|m4a|aiff|amr|awb)$")||
        		fileSave.getPath().matches("^.+\\.(mp4|3gp|avi|mov|rm|rmvb|wmv|flv|mpg|mkv|mpeg)$"))){
	        	MediaScannerConnection.scanFile(getBaseContext(),  
	                    new String[] { fileSave.toString() }, null,  
	                    new MediaScannerConnection.OnScanCompletedListener() {  
	                        @Override
	                        public void onScanCompleted(final String path, final Uri uri) {  
	                            // The scan result is posted to mHandler, so the toast is shown on
	                            // the thread that created the handler.
	                            mHandler.post(new Runnable() {  
	                            	@Override
	                            	public void run() {  
	                                    // A null path or uri from the scanner is reported as a
	                                    // failed save.
	                                    if (path != null && uri != null) {  
	                                        Toast.makeText(getBaseContext(),
	                                                getString(R.string.successfully_saved) + " " + path, Toast.LENGTH_LONG)  
	                                            .show();  
	                                    } else {  
	                                        Toast.makeText(getBaseContext(),  
	                                                R.string.failed_to_save, Toast.LENGTH_SHORT)  
	                                            .show();  
	                                    }  
	                                }  
	                            });  
	                        }  
	        });
        	}else{
        		// Files that are not media, or a failed copy, get a single toast: the saved path,
        		// or the failure text.
        		mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getBaseContext(),
			                      (fileSave != null ? getString(R.string.successfully_saved) + " " + fileSave.getPath() : getString(R.string.failed_to_save)), Toast.LENGTH_LONG)
			                      .show();  
					}
				});
        	}
        }
        
    }
    
    /**
     * Created when the activity is constructed; CopyLoadTask posts its toasts through it.
     */
    private Handler mHandler = new Handler();  

    /**
     * Throws when the file's canonical path is not inside dir. For example, with dir /s/cache/12,
     * the name "../13/a" resolves to /s/cache/13/a and is rejected. The trailing separator also
     * rejects the sibling /s/cache/123/a.
     */
    private static void checkInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid attachment file name: " + file.getName());
        }
    }
}
