/*
 * Binds a note's attachments to list rows, each showing a title, a "size, date" line and an icon.
 * getView gets each row's entry from getItem. In editable mode getItem swaps a rendered image
 * (pen_, scrawl_ or hw_ names) for its source entry from storage, and getView turns the source
 * name back into the image name for display. Rows with a local file go to the shared AttachLoader,
 * except when the icon view first bound to row 0 is reused. Rows without a local file are unbound
 * from the loader and get a text icon.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.control.AttachLoader;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.util.Setting;
import com.quararex.inote.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttachArrayAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater mInflater;

	private List<AttachFile> attachFileList = new ArrayList<AttachFile>();

	/**
	 * 60 dp converted to pixels for this screen, e.g. 120 at a density factor of 2; it goes to
	 * AttachLoader and is the target side in decodeFile.
	 */
	private int width;

	/**
	 * When set, getItem returns source entries and getView maps their names back to image names;
	 * rows only change on their next bind.
	 */
	private boolean isEditable;


	public AttachArrayAdapter(Context c, List<AttachFile> _attachFileList) {
		context = c;
		attachFileList = _attachFileList;
		mInflater = LayoutInflater.from(c);
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				dm);
		// dateFormat and attachLoader are declared near the end of the class; getView uses both on
		// every row, so they must be set here.
		dateFormat = Setting.getSystemDateFormat(c);
		attachLoader = new AttachLoader(c, width);
	}

	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean isEdit) {
		this.isEditable = isEdit;
	}

	@Override
	public int getCount() {
		return attachFileList.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end reads the last entry, e.g. position 5 on a 3-item list reads
		// index 2.
		if (position >= attachFileList.size()) {
			position = attachFileList.size() - 1;
		}
		AttachFile attachFile = attachFileList.get(position);
		AttachFile sourceFile;
		if (isEditable) {

			String fileName = attachFile.getFileName();
			// The source name drops the last 4 characters and adds the source extension, e.g.
			// "pen_1.png" becomes "pen_1.pen" and "hw_2.jpg" becomes "hw_2.hw"; the lookup uses
			// this name and the note id, and if storage finds nothing the listed entry is returned
			// below.
			if (fileName.startsWith("pen_") && fileName.endsWith("png")) {
				String sourceName = fileName.substring(0, fileName.length() - 4)
						+ ".pen";
				sourceFile = MaiKuStorageV2.getAttachByNote_idAndName(sourceName,
						attachFile.getNote_id());
				if (sourceFile != null) {
					return sourceFile;
				}
			} else if (fileName.startsWith("scrawl_")
					&& fileName.endsWith("jpg")) {
				String sourceName = fileName.substring(0, fileName.length() - 4)
						+ ".scrawl";
				sourceFile = MaiKuStorageV2.getAttachByNote_idAndName(sourceName,
						attachFile.getNote_id());
				if (sourceFile != null) {
					return sourceFile;
				}
			} else if (fileName.startsWith("hw_") && fileName.endsWith("jpg")) {
				String sourceName = fileName.substring(0, fileName.length() - 4)
						+ ".hw";
				sourceFile = MaiKuStorageV2.getAttachByNote_idAndName(sourceName,
						attachFile.getNote_id());
				if (sourceFile != null) {
					return sourceFile;
				}
			}
		}
		return attachFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<AttachFile> getAttachFileList() {
		return attachFileList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AttachItem attachItem;
		// A new row is inflated once and its three views are cached in an AttachItem tag; a
		// recycled row reuses the tag, so findViewById runs only on inflation.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.attachitem, null);
			attachItem = new AttachItem();
			attachItem.title = (TextView) convertView
					.findViewById(R.id.attach_title);
			attachItem.size = (TextView) convertView
					.findViewById(R.id.attach_size);
			attachItem.cacheIcon = (ImageView) convertView
					.findViewById(R.id.list_select_icon);
			convertView.setTag(attachItem);
		} else {
			attachItem = (AttachItem) convertView.getTag();
		}
		// In editable mode this may be the source entry rather than the listed image, so file
		// below is the source file.
		AttachFile attachFile = (AttachFile) getItem(position);
		String showName = attachFile.getFileName();
		File file;
		file = attachFile.getFile();
		// null: an attachment that is only on the server has no file here yet
		if (file != null && file.exists()) {
			attachItem.cacheIcon.setVisibility(View.VISIBLE);
			// Image extensions, and every file in editable mode, skip the extension-icon branch;
			// their title and size text come from the loader or the row-0 branch below.
			if (attachFile.getFileName().toLowerCase().endsWith("png")
					|| attachFile.getFileName().toLowerCase().endsWith("jpg")
					|| attachFile.getFileName().toLowerCase().endsWith("jpeg")
					|| attachFile.getFileName().toLowerCase().endsWith("bmp")
					|| isEditable) {
				try {
					if (isEditable) {

						String fileName = attachFile.getFileName()
								.toLowerCase();
						// Reverses getItem's mapping for display only: "pen_1.pen" loses 4
						// characters to become "pen_1.png", "hw_2.hw" loses 3 to "hw_2.jpg",
						// "scrawl_3.scrawl" loses 7 to "scrawl_3.jpg"; the File is built just to
						// take its name.
						if (fileName != null && fileName.startsWith("pen")
								&& fileName.endsWith(".pen")) {
							String pictureName = showName.substring(0,
									showName.length() - 4)
									+ ".png";
							File picture = new File(file.getParentFile(),
									pictureName);
							showName = picture.getName();
						} else if (fileName != null
								&& fileName.startsWith("hw_")
								&& fileName.endsWith(".hw")) {
							String pictureName = showName.substring(0,
									showName.length() - 3)
									+ ".jpg";
							File picture = new File(file.getParentFile(),
									pictureName);
							showName = picture.getName();
						} else if (fileName != null
								&& fileName.startsWith("scrawl_")
								&& fileName.endsWith(".scrawl")) {
							String pictureName = showName.substring(0,
									showName.length() - 7)
									+ ".jpg";
							File picture = new File(file.getParentFile(),
									pictureName);
							showName = picture.getName();
						}
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			} else {
				// Other files get the icon matched by extension, and their title and "size, date"
				// text are set here.
				attachItem.cacheIcon.setImageResource(getIcon(attachFile
						.getFileName().toLowerCase()));
				attachItem.cacheIcon.setVisibility(View.VISIBLE);
				attachItem.title.setText(showName);
				StringBuilder sb = new StringBuilder();
				sb.append(
						StringUtil.formatSize(context, attachFile.getFileSize()))
						.append(", ")
						.append(dateFormat.format(attachFile.getUploadTime()));
				attachItem.size.setText(sb.toString());
			}

			// firstRowIconHash holds the hash code of the icon view first bound to row 0, with 0 meaning
			// none yet. Later binds of that same view, for any row, show the text icon with size
			// and date instead of going through the loader.
			if (firstRowIconHash != 0 && firstRowIconHash == attachItem.cacheIcon.hashCode()) {
				attachItem.cacheIcon.setImageResource(R.drawable.fi_text);
				attachItem.cacheIcon.setVisibility(View.VISIBLE);
				attachItem.title.setText(showName);
				StringBuilder sb = new StringBuilder();
				sb.append(
						StringUtil.formatSize(context,
								attachFile.getFileSize())).append(", ")
						.append(dateFormat.format(attachFile.getUploadTime()));
				attachItem.size.setText(sb.toString());
			} else {
				// The hash is taken only when row 0 is bound and is not reset afterwards, so the
				// check above compares against that first icon view for the adapter's lifetime.
				if (position == 0) {
					firstRowIconHash = attachItem.cacheIcon.hashCode();
				}
				// Hands the row's title, size and icon views to the shared loader together with
				// this entry and its position.
				attachLoader.displayAttach(attachItem.title, attachItem.size,
						attachFile, position, attachItem.cacheIcon);
			}

		} else {
			// unbind is keyed on the title view, the same view passed to displayAttach for this
			// row.
			attachLoader.unbind(attachItem.title);
			if (isEditable) {
				String fileName = attachFile.getFileName().toLowerCase();
				if (fileName != null && fileName.startsWith("pen")
						&& fileName.endsWith(".pen")) {
					String pictureName = showName.substring(0,
							showName.length() - 4)
							+ ".png";
					// Same name mapping as the local-file branch, but built from the bare name
					// because there is no parent file; getName then returns that name unchanged.
					File picture = new File(pictureName);
					showName = picture.getName();
				} else if (fileName != null && fileName.startsWith("hw_")
						&& fileName.endsWith(".hw")) {
					String pictureName = showName.substring(0,
							showName.length() - 3)
							+ ".jpg";
					File picture = new File(pictureName);
					showName = picture.getName();
				} else if (fileName != null && fileName.startsWith("scrawl_")
						&& fileName.endsWith(".scrawl")) {
					String pictureName = showName.substring(0,
							showName.length() - 7)
							+ ".jpg";
					File picture = new File(pictureName);
					showName = picture.getName();
				}
			}
			attachItem.cacheIcon.setImageResource(R.drawable.fi_text);
			attachItem.cacheIcon.setVisibility(View.VISIBLE);
			attachItem.title.setText(showName);
			StringBuilder sb = new StringBuilder();
			sb.append(StringUtil.formatSize(context, attachFile.getFileSize()))
					.append(", ")
					.append(dateFormat.format(attachFile.getUploadTime()));
			attachItem.size.setText(sb.toString());
		}

		return convertView;
	}

	/**
	 * Stores the given list reference, the same one getAttachFileList returns, then notifies so
	 * the list view rebinds its rows.
	 */
	public void setAttachFileList(List<AttachFile> attachFileList) {
		this.attachFileList = attachFileList;
		notifyDataSetChanged();
	}

	/**
	 * extensionList and iconValue are parallel, 33 entries each: index i of one pairs with index i
	 * of the other, e.g. "docx" at index 3 maps to fi_docx. An entry added to one must go in at
	 * the same index in the other.
	 */
	public final static ArrayList<String> extensionList = new ArrayList<String>(
			Arrays.asList("avi", "bmp", "doc", "docx", "exe", "gif", "html",
					"jpg", "jpeg", "mid", "mov", "mp3", "mp4", "mpeg", "mpg",
					"pdf", "png", "ppt", "pptx", "ram", "rar", "swf", "tiff",
					"txt", "wav", "wma", "xls", "xlsx", "zip", "amr", "3gpp",
					"ogg", "apk"));
	public final static int iconValue[] = { R.drawable.fi_avi,
			R.drawable.fi_bmp, R.drawable.fi_docx, R.drawable.fi_docx,
			R.drawable.fi_ini, R.drawable.fi_gif, R.drawable.fi_html,
			R.drawable.fi_jpeg, R.drawable.fi_jpeg, R.drawable.fi_wav,
			R.drawable.fi_mov, R.drawable.fi_mp3, R.drawable.fi_mov,
			R.drawable.fi_mpeg, R.drawable.fi_mpeg, R.drawable.fi_pdf,
			R.drawable.fi_png, R.drawable.fi_pptx, R.drawable.fi_pptx,
			R.drawable.fi_wav, R.drawable.fi_rar, R.drawable.fi_fla,
			R.drawable.fi_tiff, R.drawable.fi_text, R.drawable.fi_wav,
			R.drawable.fi_wma, R.drawable.fi_xlsx, R.drawable.fi_xlsx,
			R.drawable.fi_zip, R.drawable.fi_mp3, R.drawable.fi_wav,
			R.drawable.fi_wav, R.drawable.defalut_icon };

	public int getIcon(String name) {

		// The extension is the text after the last dot, e.g. "report.pdf" gives "pdf", index 15,
		// fi_pdf; a name with no dot or an unlisted extension, e.g. "readme", gets fi_text.
		// Matching is case-sensitive, so the caller passes a lower-cased name.
		int dotIndex = name.lastIndexOf(".");
		String extension;
		if (dotIndex == -1) {
			extension = "";
		} else {
			extension = name.substring(dotIndex + 1);
		}

		int idx = extensionList.indexOf(extension);
		if (idx != -1) {
			return iconValue[idx];
		} else {
			return R.drawable.fi_text;
		}
	}

	SimpleDateFormat dateFormat = null;
	/**
	 * 0 means no row-0 icon view has been recorded yet; see getView.
	 */
	private int firstRowIconHash = 0;
	private AttachLoader attachLoader;

	/**
	 * Holds one row's views and is stored as that row's tag.
	 */
	static class AttachItem {
		TextView title;
		TextView size;
		ImageView cacheIcon;
	}

	/**
	 * A first pass reads only the bounds, then both sides are halved while each half stays at
	 * least width, giving a power-of-two sample size; e.g. 1000x800 with width 120 gives 500x400
	 * (scale 2), then 250x200 (scale 4), then stops because 100 < 120, so scale is 4. Returns null
	 * if the file is not found.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;

		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);

			BitmapFactory.decodeStream(fis, null, o);

			int REQUIRED_SIZE = width;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			b = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		} catch (FileNotFoundException e) {
		}
		return b;
	}

}
