/*
 * Builds the browser's rows from filePaths. The list is sorted in place by bare file name,
 * ignoring case, and each non-null path becomes a row holding a type value, the file name and the
 * full path.
 */
package com.soltevo.android.vmidiui;

import com.soltevo.android.utils.StringObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

public class FileBrowser extends  com.soltevo.android.utils.FileBrowserActivity
{


	public Comparator<String> pathComparator = new Comparator<String>()
	{
		public int compare(String s1, String s2)
		{
			if (s1==null || s2==null) {
				// Sorts null before any string, and treats two nulls as equal.
				return s1 == s2 ? 0 : (s1 == null ? -1 : 1);
			}
			// The name after the last '/' is compared, so "/b/Abc.mid" sorts before "/a/zed.mid";
			// a path with no '/' gives -1 + 1 = 0 and is compared whole.
			String x1 = s1.substring(s1.lastIndexOf("/")+1);
			String x2 = s2.substring(s2.lastIndexOf("/")+1);
			return x1.compareToIgnoreCase(x2);
		}
	};

	@Override
	public final void buildRows()
	{
		fileRows = new ArrayList<StringObjectMap>();
		if (filePaths==null) {
			return;
		}
		// The sort changes filePaths itself, so the rows come out in the same order as the sorted
		// list.
		sortRows();
        for (ListIterator<String> it = filePaths.listIterator(); it.hasNext(); )
        {
        	String fullPathAndName = it.next();
        	if (fullPathAndName!=null)
        	{
	  			String fileName = fullPathAndName.substring(fullPathAndName.lastIndexOf("/")+1);
	  			StringObjectMap row = new StringObjectMap();
	  			row.put("type","17301618");
	  			row.put("filename", fileName);
	  			row.put("fullpath", fullPathAndName);
	  			fileRows.add(row);
	  		}
        }
	}

	@Override
	public final void sortRows()
	{
		Collections.sort(filePaths, pathComparator);
	}
}
