/*
 * Fills the note editor's attachment bar. Each AttachFile becomes a row in one of three layouts,
 * chosen by file name: an image layout (with a separate layout for names starting pen_, scrawl_ or
 * hw_), an audio layout, or a generic layout showing the name and size. Thumbnails come from
 * EditBarAttachLoader, which is sized to a third of the screen width. Every delete button removes
 * the item from the shared attachFiles list, tells the NoteEditBarListener and refreshes the bar.
 * Clicking a row calls open or openAudio; both check the SD card and whether the file exists, and
 * fall back to the attachment list screen. setAttachFiles must be called before the list view asks
 * for getCount.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.R;
import com.quararex.inote.activity.AttachListActivity;
import com.quararex.inote.activity.PlayRecordingActivity;
import com.quararex.inote.control.EditBarAttachLoader;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.MimeUtil;
import com.quararex.inote.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class NoteEditBarAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Set only through setAttachFiles. The adapter keeps the caller's list and removes deleted
     * items from it, so the caller sees the removals.
     */
    private List<AttachFile> attachFiles;
    /**
     * Optional. When it is null, a delete only changes the list.
     */
    private NoteEditBarListener noteEditBarListener;
    private EditBarAttachLoader editBarAttachLoader;
    public interface NoteEditBarListener {
        void deleteAttachFile(AttachFile attachFile);
    }

    public NoteEditBarAdapter(Context context) {
        this.context = context;
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Loader width is a third of the screen, e.g. 360 for a screen 1080 pixels wide.
        this.editBarAttachLoader = new EditBarAttachLoader(context,
                context.getResources().getDisplayMetrics().widthPixels / 3);
    }

    /**
     * Delegates entirely to the loader's clear.
     */
    public void clear() {
        editBarAttachLoader.clear();
    }

    public NoteEditBarListener getNoteEditBarListener() {
        return noteEditBarListener;
    }

    public void setNoteEditBarListener(NoteEditBarListener noteEditBarListener) {
        this.noteEditBarListener = noteEditBarListener;
    }

    public List<AttachFile> getAttachFiles() {
        return attachFiles;
    }

    public void setAttachFiles(List<AttachFile> attachFiles) {
        this.attachFiles = attachFiles;
    }

    @Override
    public int getCount() {
        // Throws when setAttachFiles has not been called, since attachFiles is still null.
        return attachFiles.size();
    }

    @Override
    public AttachFile getItem(int position) {
        return attachFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        NoteEditBarHolder holder;
        // All three layouts live inside one inflated view, so a recycled row can show any
        // attachment type. Each branch below sets every layout's visibility for that reason.
        if (view != null) {
            holder = (NoteEditBarHolder) view.getTag();
        } else {
            view = mInflater.inflate(R.layout.noteeditbaritemlayout, null);
            holder = new NoteEditBarHolder();
            holder.barImageView = (ImageView) view.findViewById(R.id.barImageView);
            holder.deleteImageView = (ImageView) view.findViewById(R.id.deleteImageView);
            holder.deleteOtherImageView= (ImageView) view.findViewById(R.id.deleteOtherImageView);
            holder.deleteMusicImageView= (ImageView) view.findViewById(R.id.deleteMusicView);
            holder.nameView = (TextView) view.findViewById(R.id.nameText);
            holder.musicText=(TextView) view.findViewById(R.id.musicText);
            holder.sizeView = (TextView) view.findViewById(R.id.sizeText);
            holder.otherImage= (ImageView) view.findViewById(R.id.otherImage);
            view.setTag(holder);
        }
        // final so the click listeners capture this row's attachment.
        final AttachFile attachFile = getItem(position);
        if (attachFile != null) {
        	// Set for every item before the type is checked. The drawing, audio and generic
        	// branches also set their own delete buttons.
        	holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // List.remove(Object) removes the first equal element. notifyDataSetChanged
                    // then redraws the bar, because the positions after it have shifted.
                    attachFiles.remove(attachFile);
                    if (noteEditBarListener != null) {
                        noteEditBarListener.deleteAttachFile(attachFile);
                    }                    
                    notifyDataSetChanged();
                }
        	});
        	
            //定义图片
            if (attachFile.getFile() != null
            		&& attachFile.getFile().getName().toLowerCase()
                    .matches("^.+\\.(jpg|png|bmp|jpeg|jpe|gif|tif|tga)$")) {
            	//判断非图片类型的图片
            	
            	if (attachFile.getFile().getName().startsWith("pen_") 
                		|| attachFile.getFile().getName().startsWith("scrawl_")
                		|| attachFile.getFile().getName().startsWith("hw_")) {//点涂
            		
                	// Drawing branch. The prefix test is case-sensitive while the extension test
                	// uses the lowercased name, so "Pen_1.png" is treated as a real image.
                	view.findViewById(R.id.barMusicLayout).setVisibility(View.GONE);   
                	view.findViewById(R.id.barMainLayout).setVisibility(View.GONE); 
            		view.findViewById(R.id.barOtherLayout).setVisibility(View.VISIBLE);                	
            		view.findViewById(R.id.barOtherLayout).setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				open(attachFile);
            			}
            		});
            		
            		//设定删除操作
                    holder.deleteOtherImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            attachFiles.remove(attachFile);
                            if (noteEditBarListener != null) {
                                noteEditBarListener.deleteAttachFile(attachFile);
                            }                    
                            notifyDataSetChanged(); 
                        }
                    });
                    
                    // Clears text the generic branch may have left on this recycled row.
                    holder.nameView.setText("");
                    holder.sizeView.setText("");
                    // Drawings and real images both go through displayAttach but pass different
                    // flags and target views: true with otherImage here, false with barImageView
                    // for photos.
                    editBarAttachLoader.displayAttach(position, true, attachFile, holder.otherImage);//设置图片
                    
            	} else {//真实图片
            		
                	view.findViewById(R.id.barMusicLayout).setVisibility(View.GONE);
                    view.findViewById(R.id.barMainLayout).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.barMainLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            open(attachFile);
                        }
                    });                       
                    view.findViewById(R.id.barOtherLayout).setVisibility(View.GONE);
                    editBarAttachLoader.displayAttach(position, false, attachFile, holder.barImageView);              
            	}
            
            } else if (attachFile.getFile() != null
                    && attachFile.getFile().getName().toLowerCase().matches("^.+\\.(imy|mp3|3gpp|mid|wav|midi|wma|aac|vqf|flac|ape|ogg|m4a|aiff|amr|awb)$")) {
                // Checked only when the name is not an image. The pattern needs at least one
                // character before the dot, so a file named ".mp3" falls through to the generic
                // branch.
                view.findViewById(R.id.barMainLayout).setVisibility(View.GONE);
                view.findViewById(R.id.barOtherLayout).setVisibility(View.GONE);
                view.findViewById(R.id.barMusicLayout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.barMusicLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAudio(attachFile);
                    }
                });
                holder.deleteMusicImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachFiles.remove(attachFile);
                        if (noteEditBarListener != null) {
                            noteEditBarListener.deleteAttachFile(attachFile);
                        }                    
                        notifyDataSetChanged(); 
                    }
                });
                // Shows the attachment's getFileName, not the name of the file on disk.
                holder.musicText.setText(attachFile.getFileName());
            } 

            else{
            	// Generic branch. It also catches attachments whose getFile is null; the name and
            	// size still come from the AttachFile.
            	view.findViewById(R.id.barMainLayout).setVisibility(View.GONE);//添加其他的文件
                view.findViewById(R.id.barOtherLayout).setVisibility(View.VISIBLE);
            	view.findViewById(R.id.barMusicLayout).setVisibility(View.GONE);              
                view.findViewById(R.id.barOtherLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        open(attachFile);
                    }
                });  
                holder.nameView.setText(attachFile.getFileName());
                holder.sizeView.setText(formatSize((long) attachFile.getFileSize()));
                // The row may last have shown a drawing in this layout: clear it, and let no
                // pending load put it back.
                editBarAttachLoader.unbind(holder.otherImage);
                // The row may last have shown a drawing in otherImage; after unbinding, clearing
                // it leaves the generic row with no image.
                holder.otherImage.setImageDrawable(null);
                holder.deleteOtherImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachFiles.remove(attachFile);
                        if (noteEditBarListener != null) {
                            noteEditBarListener.deleteAttachFile(attachFile);
                        }                    
                        notifyDataSetChanged();
                    }
                });
            } 
        } 
        return view;
    }

    /**
     * Plays an audio attachment, passing along the paths of all audio attachments.
     *
     * @param attachFileOpen
     */
    public void openAudio(AttachFile attachFileOpen) {
        try {
            // A removed SD card stops here with a toast, before the file is touched.
            if (!IOUtil.isRemovedSDCard()) {
                if (attachFileOpen.getFile() != null && attachFileOpen.getFile().exists()) {

                    Intent intent = new Intent(context, PlayRecordingActivity.class);
                    intent.setData(Uri.fromFile(attachFileOpen.getFile()));
                    if (attachFiles != null) {
                        ArrayList<String> mList = new ArrayList<String>();
                        for (AttachFile attachFile : attachFiles) {
                            // Null and missing files are skipped, so only playable paths reach the
                            // player.
                            if (attachFile != null && attachFile.getFile() != null && attachFile.getFile().exists()) {
                                String type = MimeUtil.getSingleton().getMimeTypeFromExtension(MimeUtil.getFileExtensionFromUrl(attachFile.getFile()
                                        .getAbsolutePath().toLowerCase()));
                                // An extension with no known MIME type is left out of the list.
                                if (!StringUtil.isEmpty(type)) {
                                    if (type.startsWith("audio/")) {
                                        mList.add(attachFile.getFile()
                                                .getAbsolutePath());
                                    }
                                }
                            }
                        }
                        intent.putStringArrayListExtra("Audio", mList);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, R.string.file_is_not_exit,
                            Toast.LENGTH_LONG).show();
                    // A missing file with a note id above 0 opens AttachListActivity for that note
                    // with edit set to false; otherwise only the toast is shown.
                    if (attachFileOpen.getNote_id() > 0) {
                        Intent intentAttath = new Intent(context, AttachListActivity.class);
                        intentAttath.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentAttath.putExtra("noteID", attachFileOpen.getNote_id());
                        intentAttath.putExtra("edit", false);
                        context.startActivity(intentAttath);
                    } 
                }
            } else {
                Toast.makeText(context, R.string.empty_sdcard_error,
                        Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            // Any exception, such as having no activity to handle the intent, ends in this toast.
            Toast.makeText(context, R.string.alert_not_support_file,
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private String formatSize(long size) {
        // Formats the byte count with units for the context's locale.
        return Formatter.formatFileSize(context, size);
    }

    /**
     * Chooses how to view a file from the MIME type its extension maps to. Images go to the custom
     * action VIEW_INOTE with the note id, and other known types use ACTION_VIEW with that type.
     * Unknown types are matched against video and audio extension patterns, and anything else goes
     * to VIEW_INOTE with no type.
     */
    private void open(AttachFile attachFileOpen) {
        Intent intent;
        intent = new Intent(Intent.ACTION_VIEW);
        try {
            if (!IOUtil.isRemovedSDCard()) {
                if (attachFileOpen.getFile() != null && attachFileOpen.getFile().exists()) {
                    String type = MimeUtil.getSingleton().getMimeTypeFromExtension(MimeUtil.getFileExtensionFromUrl(attachFileOpen.getFile()
                            .getAbsolutePath().toLowerCase()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (!StringUtil.isEmpty(type)) {
                        if (type.startsWith("image/")) {
                            // The action is replaced, but the DEFAULT category and the NEW_TASK
                            // flag set above stay on the intent.
                            intent.setAction("android.intent.action.VIEW_INOTE");                     
                            intent.putExtra("noteID", attachFileOpen.getNote_id());
                        }
                        intent.setDataAndType(Uri.fromFile(attachFileOpen.getFile()), type);
                        context.startActivity(intent);
                    } else {
                        // Unlike the MIME lookup, this path is not lowercased, so "CLIP.MP4"
                        // matches neither pattern and goes to VIEW_INOTE.
                        String path = attachFileOpen.getFile().getPath();
                        
                        if (path.matches("^.+\\.(mp4|3gp|avi|mov|rm|rmvb|wmv|flv|mpg|mkv|mpeg)$")) {
                            type = "video/*";
                            intent.setDataAndType(Uri.fromFile(attachFileOpen.getFile()), type);
                            context.startActivity(intent);
                        } else if(path.matches("^.+\\.(imy|mp3|3gpp|mid|wav|midi|wma|aac|vqf|flac|ape|ogg|m4a|aiff|amr|awb)$")) {
                            type = "audio/*";
                            intent.setDataAndType(Uri.fromFile(attachFileOpen.getFile()), type);
                            context.startActivity(intent);
                        } else {
                            intent.setAction("android.intent.action.VIEW_INOTE");
                            intent.setData(Uri.fromFile(attachFileOpen.getFile()));
                            context.startActivity(intent);                            
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.file_is_not_exit,
                            Toast.LENGTH_LONG).show();
                    // Same fallback as in openAudio: a missing file with a note id above 0 opens
                    // the read-only attachment list.
                    if (attachFileOpen.getNote_id() > 0) {
                        Intent intentAttath = new Intent(context, AttachListActivity.class);
                        intentAttath.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentAttath.putExtra("noteID", attachFileOpen.getNote_id());
                        intentAttath.putExtra("edit", false);
                        context.startActivity(intentAttath);
                    } 
                }
            } else {
                Toast.makeText(context, R.string.empty_sdcard_error,
                        Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            // Same toast as openAudio, but the exception is not printed.
            Toast.makeText(context, R.string.alert_not_support_file,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds views from all three layouts of the one row view, so any branch can reach its own
     * views on a recycled row.
     */
    class NoteEditBarHolder {
        ImageView barImageView;
        ImageView otherImage;
        ImageView deleteImageView;
        ImageView deleteOtherImageView;
        ImageView deleteMusicImageView;
        TextView musicText;
        TextView nameView;
        TextView sizeView;
    }
}
