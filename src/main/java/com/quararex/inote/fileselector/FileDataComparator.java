/*
 * Orders FileData so directories come before files, then by case-sensitive String.compareTo on
 * names. If either item, its file or its name is null, the two compare as equal (0).
 */
package com.quararex.inote.fileselector;

import java.util.Comparator;

public class FileDataComparator implements Comparator<FileData> {

	@Override
	public int compare(FileData fData1, FileData fData2) {
		int result = 0;
		if (fData1 != null 
				&& fData2 != null
				&& fData1.getFile() != null
				&& fData2.getFile() != null
				&& fData1.getFile().getName() != null
				&& fData2.getFile().getName() != null) {
			
			int f1 = (fData1.getFile().isDirectory() ? 1 : 0);
			int f2 = (fData2.getFile().isDirectory() ? 1 : 0);
			
			if (f1 != f2) {
				// With file1 a plain file (0) and file2 a directory (1), this returns 1, placing
				// the directory first.
				return f2 - f1;
			}
			
			result = fData1.getFile().getName().compareTo(fData2.getFile().getName());
		}
		
		return result;
	}

}
