package com.quararex.inote.util;

import android.net.Uri;

import com.quararex.inote.galley.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The file Uris handed to other apps when files are shared.
 */
public class FileUtil {

	/** Adds every file in the folder and its subfolders. */
	public static void getFilesUriList(File dir, ArrayList<Uri> list) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				getFilesUriList(file, list);
			} else {
				list.add(Uri.fromFile(file));
			}
		}
	}

	public static ArrayList<Uri> getUriList(List<FileInfo> files) {
		ArrayList<Uri> list = new ArrayList<Uri>();
		for (FileInfo info : files) {
			if (info.getFile() != null) {
				list.add(Uri.fromFile(info.getFile()));
			}
		}
		return list;
	}
}
