/*
 * Static helpers for moving bytes between files, assets, raw resources and streams, and for
 * launching other apps to share text, open links or files, or uninstall this app. Several methods
 * go through CacheFile, which holds either a plain File or a documentFile, plus the streams and
 * descriptor opened on it. Those methods pick the document path when documentFile is set and the
 * plain path otherwise, and close the CacheFile when done. Most I/O methods swallow exceptions and
 * return null, false, an empty or partial result, or nothing. String helpers split paths and
 * decoded content URIs on their last "/", "." or ":".
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.soltevo.android.constants.AppConfig;
import com.soltevo.android.constants.source.SourceType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils2
{
	public static final String TAG = "k";


	/**
	 * Returns at once; the delete runs on a minimum-priority thread, so callers cannot tell when
	 * or whether it happened. Directories are never removed, only single files. A content URI is
	 * checked for being a directory through its documentFile, and any other path through its plain
	 * File.
	 */
	public static void deleteInBackground(final String path, final Context context) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				CacheFile cacheFile = null;
				try {
					cacheFile = new CacheFile(path, context);
					if(cacheFile.exists())
					{
						boolean isDirectory = false;
						if(cacheFile.isContentUri()){
							if(cacheFile.documentFile != null)
								isDirectory = cacheFile.documentFile.isDirectory();
						}else{
							if(cacheFile.file != null)
								isDirectory = cacheFile.file.isDirectory();
						}
						if(isDirectory == false){
							if(cacheFile.documentFile != null)
								cacheFile.documentFile.delete();
							else if(cacheFile.file != null)
								cacheFile.file.delete();
						}

					}
				}
				catch(Exception ex)
				{

				}
				finally
				{
					// The CacheFile is closed whether the delete succeeded, was skipped, or threw.
					if(cacheFile != null) {
						try {
							cacheFile.close();
						} catch (Exception ex) {

						}
					}
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}




	public static void shareText( Activity activity, String text, String title)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The text is sent as the body; no recipient is set.
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		// The message/rfc822 type narrows the chooser to apps that handle email.
		sendIntent.setType("message/rfc822");

		try {
			// If starting the chooser throws, a toast is shown instead of letting the exception
			// escape.
			activity.startActivity(Intent.createChooser(sendIntent, activity.getString(AppResources.StringResources.chooseEmailClient)));
		}
		catch(Exception ex)
		{ 
			UiUtils.showLongTopToast(activity, activity.getString(AppResources.StringResources.noApplicationFound));
		}
	}
	
	
	public static String getStoreUrl(Context context)
	{
		// The market scheme opens the Play Store app directly; getShareLink gives the web form
		// for browsers.
		String url = "market://details?id=" + context.getPackageName(); 
		return url;
	}
	
	public static String getShareLink(Context context)
	{
		String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		return url;
	}
	
	public static void openUrl( Activity activity, String strUrl)
	{
		try {
			// Spaces become "+" before parsing, so "a b" is sent as "a+b".
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl.replace(" ","+")));
			activity.startActivity(intent);
		}
		catch(Exception ex)
		{
			UiUtils.showLongTopToast(activity, activity.getString(AppResources.StringResources.noApplicationFound));
		}
	}
	
	private static Intent buildOpenIntent( Activity activity, String path, int openMode)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri= null;
		CacheFile cacheFile = new CacheFile(path, activity);
		String absolutePath = cacheFile.getAbsolutePath();

		if(openMode == OpenMode.LOCAL && absolutePath != null && absolutePath.startsWith("content") == false && new File(absolutePath).exists()) {
			uri = Uri.fromFile(new File(absolutePath));
		} else if (openMode == OpenMode.PROVIDER) {
			// In PROVIDER mode the absolute path must name a real file, since FileProvider maps
			// that File to a content URI.
			File requestFile = new File(absolutePath);
			uri = FileProvider.getUriForFile( activity, activity.getString(AppResources.StringResources.file_provider_authority), requestFile );
		} else {
			if (cacheFile.documentFile != null)
				uri = cacheFile.documentFile.getUri();
			else if (cacheFile.file != null)
				uri = Uri.fromFile(cacheFile.file);
		}
		

		// the cache file is closed only after the uri has been obtained
		cacheFile.close();


		String extension = getExtensionFromPath(path);
		String mimeType = StoreProvider.getSettingsStore(activity).getMimeType(extension, false);

		intent.setDataAndType(uri, mimeType);
		// Both read and write grants are set so the receiving app can open the content URI it is
		// given.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		return intent;
	}

	/**
	 * Reads the whole file into an array sized from File.length(). Any exception is swallowed, so
	 * the result is null if opening fails, or an array holding only the bytes read so far if a
	 * read fails.
	 */
	public static byte[] readFileBytes(String path)
	{
		FileInputStream fin = null;
		byte[] midiBuffer = null;
		try
		{
			// Read whole file into byte array
			File file = new File(path);
		    fin = new FileInputStream(file);
		    int iBuffSize = (int)file.length();
	    	midiBuffer = new byte[iBuffSize];

	    	// fileSize is the write position in midiBuffer; each chunk is appended at this
	    	// position and it then advances by bytesRead.
	    	long fileSize = 0; 
	    	byte[] buffer = new byte[iBuffSize];
		    int bytesRead = 0;
		    while ((bytesRead = fin.read(buffer)) > 0)
		    {
		    	System.arraycopy(buffer, 0, midiBuffer, (int)fileSize, bytesRead);
				fileSize += bytesRead;
		    }
		}
		catch(Exception ex)
		{

		}
		finally
		{
		    if (fin != null)
			    try { fin.close(); } catch (IOException ignore) {}
		}

		return midiBuffer;
	}
	
	/**
	 * The existence check runs first, and the CacheFile is closed on both branches before any
	 * intent is built. The first attempt uses PROVIDER for paths starting with AppConfig.adUnitId
	 * and LOCAL for all others. If launching that chooser throws, one retry uses FALLBACK, and
	 * only if that also fails is a toast shown.
	 */
	public static void openFile( Activity activity, String path)
	{
		CacheFile cacheFile = new CacheFile(path, activity);
		if(cacheFile.exists() == false)
		{
			UiUtils.showShortToast(activity, activity.getString(AppResources.StringResources.fileOrDirDoesNotExistFile));
			cacheFile.close();
			return;
		}
		else {
			cacheFile.close();
		}

		Intent localIntent = null;
		if( path.startsWith(AppConfig.adUnitId))
			localIntent = buildOpenIntent(activity, path, OpenMode.PROVIDER);
		else
			localIntent = buildOpenIntent(activity, path, OpenMode.LOCAL);
		try {
			activity.startActivity(Intent.createChooser(localIntent, activity.getString(AppResources.StringResources.openWithPeriods)));
		}
		catch(Exception ex) {
			Intent intent = buildOpenIntent(activity, path, OpenMode.FALLBACK);
			try {
				activity.startActivity(Intent.createChooser(intent, activity.getString(AppResources.StringResources.openWithPeriods)));
			}
			catch (Exception ex2) {
				UiUtils.showLongToast(activity, activity.getString(AppResources.StringResources.noApplicationFound));
			}
		}
	}


	/**
	 * Replaces file with everything left in fin. It returns false on any exception, including when
	 * the output file cannot be created.
	 */
	public static boolean copyStreamToFile(ByteArrayInputStream fin, File file)
	{
		try 
		{ 
			if(file.exists())
				file.delete();

			OutputStream fout = new FileOutputStream(file);
			try
			{
				// Transfer bytes from in to out
				byte[] buff = new byte[4096];
			    int bytesRead = 0;
			    // The loop ends on -1; a read of 0 bytes just writes nothing and continues.
			    while ((bytesRead = fin.read(buff)) >= 0)
			    	fout.write(buff, 0, bytesRead);
			}
			finally
			{
				fout.close();
			}
		}
		catch(Exception ex)
		{
		    return false;
		}

		return true;

	}

	/**
	 * Creates the target directory if needed and copies the asset into it under its asset name. An
	 * existing file of that name is left alone, so the copy happens only once. Errors are
	 * swallowed and both streams are closed in finally.
	 */
	public static void copyAssetToDir( Context context, String assetFile, String path)
	{
		AssetManager assetManager = context.getResources().getAssets();
		InputStream fin = null;
		OutputStream fout = null;
		
		try { 
			File dir = new File(path);
	    	if(dir.exists() == false)
	    	{
	    		dir.mkdirs();
				try
				{
					// setWritable may be missing on older platforms, so NoSuchMethodError is
					// caught and the directory is used as it is.
					dir.setWritable(true);
				}
				catch( NoSuchMethodError ex)
				{
					// setWritable may be missing on old platforms.
				}
	    	}
	    	
			File file = new File(path +  "/" + assetFile);
			if(file.exists())
				return;

		    fin = assetManager.open(assetFile);
		    fout = new FileOutputStream(file);
					
			// Transfer bytes from in to out
			byte[] buff = new byte[8092];
		    int bytesRead = 0;
		    while ((bytesRead = fin.read(buff)) > 0)
		    {
		    	fout.write(buff, 0, bytesRead);
		    }
		}
		catch(Exception ex)
		{

		}
		finally
		{
		    if (fout != null)
		    try { fout.close(); } catch (IOException ignore) {}
		    
			if (fin != null)
			    try { fin.close(); } catch (IOException ignore) {}
		    
		}
	}
	
	/**
	 * Overwrites file with data. On failure nothing is reported, and the file may already have
	 * been created or truncated.
	 */
	public static void writeBytesToFile(byte[] data, File file)
	{
		FileOutputStream fout = null;
		
		try { 
		    fout = new FileOutputStream(file);
					
			// Transfer bytes from in to out
		    fout.write(data);
		}
		catch(Exception ex)
		{

		}
		finally
		{
		    if (fout != null)
		    try { fout.close(); } catch (IOException ignore) {}
		    
		}
	}	
	
	/**
	 * Copies file to newFilePath while replacing two bytes: values[0] at position offsets[0] and
	 * values[1] at offsets[1]. Both arrays therefore need at least two entries. The offsets are
	 * Java bytes, so only positions 0 to 127 can match, because negative offsets never fall inside
	 * a chunk.
	 */
	public static void patchFileBytes(File file, String newFilePath, byte[] offsets, byte[] values)
	{
		FileInputStream fin = null;
		OutputStream fout = null;

		try
		{
			File newFile = new File(newFilePath);
			fin = new FileInputStream(file);
			fout = new FileOutputStream(newFilePath);

			// Transfer bytes from in to out
			byte[] buff = new byte[8092];
			int bytesRead = 0;
			int totalSize = 0;
			while ((bytesRead = fin.read(buff)) > 0)
			{
				totalSize += bytesRead;  // keep track of total read size.

				// patch byte of buffer if on it's range.
				for(int i = 0; i < 2; i++)
				{
					// totalSize - bytesRead is the file position of this chunk's first byte. If
					// the first read returns 8092 bytes, the chunk covers 0 to 8091, so offset 10
					// patches buff[10]. If the first read returned only 5 bytes, offset 10 would
					// instead land in the second chunk at buff[10 - 5].
					if(offsets[i] >= totalSize - bytesRead && offsets[i] < totalSize)
						buff[offsets[i] - (totalSize-bytesRead)] = values[i];
				}
				fout.write(buff, 0, bytesRead);
			}
			fout.close();
			fin.close();
		}
		catch(Exception ex)
		{

		}
	}
	/**
	 * Copies an asset to path, replacing the byte at file position 102 with byteVal; other bytes
	 * pass through unchanged.
	 */
	public static void copyAssetWithByte( Activity activity, String assetFile, String path, byte byteVal)
	{
		InputStream fin = null;
		OutputStream fout = null;

		try {
			File file = new File(path);

			fin = activity.getResources().getAssets().open(assetFile);
			fout = new FileOutputStream(path);

			// Transfer bytes from in to out
			byte[] buff = new byte[8092];
			int bytesRead = 0;
			int totalSize = 0;
			while ((bytesRead = fin.read(buff)) > 0)
			{
				totalSize += bytesRead;  // keep track of total read size.

				// patch byte of buffer if on it's range.
				if(102 >= totalSize - bytesRead && 102 < totalSize)
					buff[102 - (totalSize-bytesRead)] = byteVal;

				fout.write(buff, 0, bytesRead);
			}
		}
		catch(Exception ex)
		{

		}
		finally
		{
			if (fout != null)
				try { fout.close(); } catch (IOException ignore) {}

			if (fin != null)
				try { fin.close(); } catch (IOException ignore) {}

		}
	}


	/**
	 * Returns the file's bytes, or null if the file cannot be opened or any read fails. The result
	 * array is sized from File.length() when reading starts.
	 */
	public static byte[] readFileFully(String path)
	{
		
	    File file = null;
	    FileInputStream fin = null;
	    byte[] buff = null;

		try 
		{
			file = new File(path);
		} 
		catch (Exception e) 
		{
			return null;
		}

		try 
		{
			fin = new FileInputStream(file);
		} 
		catch (IOException e) 
		{
			return null;
		}
		
	    try 
	    {
    		int len = (int)file.length();
    		
    		byte[] buff2 = new byte[len];
    		buff = new byte[len];
	    	
		    int bytesRead = 0;
		    int totalRead = 0;
		    while ((bytesRead = fin.read(buff2)) > 0)
		    {
		    	System.arraycopy(buff2, 0, buff, totalRead, bytesRead);
		    	totalRead += bytesRead;
		    }
		    
		    fin.close();
		
		} 
		catch (IOException e) 
		{
			return null;
		} 
		catch (Exception e) 
		{
			return null;
		}
	    
	    return buff;
		
	}

	/**
	 * Chooses the raw text by the prefix of the stored locale, such as es, pt, fr or it. Any other
	 * locale uses AppConfig.eulaTitleRes.
	 */
	public static String getEulaText(Context context) throws IOException
	{
		int textId = AppConfig.eulaTitleRes;
		String locale = UiUtils.getStoredLocale(context);
		if(locale.startsWith("es"))
			textId = AppResources.RawResources.eula_es;
		else if(locale.startsWith("pt"))
			textId = AppResources.RawResources.eula_pt;
		else if(locale.startsWith("fr"))
			textId = AppResources.RawResources.eula_fr;
		else if(locale.startsWith("it"))
			textId = AppResources.RawResources.eula_it;


		return readRawText(context, textId);
	}

	/**
	 * Same locale selection as getEulaText, using the privacy policy resources and
	 * AppConfig.privacyTitleRes as the default.
	 */
	public static String getPrivacyPolicyText(Context context) throws IOException
	{
		int textId = AppConfig.privacyTitleRes;
		String locale = UiUtils.getStoredLocale(context);
		if(locale.startsWith("es"))
			textId = AppResources.RawResources.privacy_policy_es;
		else if(locale.startsWith("pt"))
			textId = AppResources.RawResources.privacy_policy_pt;
		else if(locale.startsWith("fr"))
			textId = AppResources.RawResources.privacy_policy_fr;
		else if(locale.startsWith("it"))
			textId = AppResources.RawResources.privacy_policy_it;

		return readRawText(context, textId);
	}

	/**
	 * The resource stream is closed by readStreamBytes, which readStreamAsString calls.
	 */
	private static String readRawText(Context context, int resId) throws  IOException
	{
		Resources res = context.getResources();
		InputStream in_s = res.openRawResource(resId);

		return  readStreamAsString(in_s);
	}


	/**
	 * Reads text lines from an asset path, a file path or a raw resource id, depending on
	 * sourceType. An unknown sourceType, or a raw resource that fails to open, gives an empty
	 * list. On a read error the lines collected so far are returned.
	 */
	public static ArrayList<String> readLines(Context context, String path, int sourceType, int resId)
	{
		ArrayList<String> lines = new ArrayList<>();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;

		try {
			if (sourceType == SourceType.ASSETS)
				is = context.getResources().getAssets().open(path);
			else if (sourceType == SourceType.FILE)
				is = new FileInputStream(path);
			else if (sourceType == SourceType.RAW) {
				try {
					is = context.getResources().openRawResource(resId);
				}
				catch(Exception ex)
				{

				}
			}

			if(is != null) {
				isr = new InputStreamReader(is);
				reader = new BufferedReader(isr);

				// the first line is skipped
				String line = "";
				int count = 0;
				while (line != null) {
					count++;
					line = reader.readLine();
					if (count > 1 && line != null)   
						lines.add(line);
				}
			}
		}
		catch(Exception ex)
		{
			return lines;
		}
		finally
		{
			// The three streams are closed only when the reader was created; that happens only if
			// the source stream opened.
			if( isr != null )
			{
				try {
		        	isr.close();
				} catch (IOException e) {
				}

	        	try {
		        	reader.close();
				} catch (IOException e) {
				}
	        	
	        	try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return lines;
	}
	
	
	
	public static void uninstallApp(Activity activity)
	{
	   Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
	   Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
	   activity.startActivity(uninstallIntent);
	}	
	
	
	/**
	 * True when the MIME entry registered for the path's extension belongs to groupType. A null
	 * path or an unknown extension gives false.
	 */
	public static boolean isFileOwnedBy(Context context, String path, String groupType)
	{
		if(path == null)
			return false;

		String extension = getExtension(path);

		MimeTypes.MimeEntry mimeEntry = StoreProvider.getSettingsStore(context).getEntryByExtension(extension);

		if(mimeEntry != null && mimeEntry.groupName.equals(groupType))
			return true;

		return false;
	}	
	
	
	
	public static boolean isVideoFile(String path )
	{
		if(path == null)
			return false;

		// The suffix test runs on the trimmed, lower-cased path, so " CLIP.MP4 " matches.
		if( (path.trim().toLowerCase().endsWith(".mp4")) || (path.trim().toLowerCase().endsWith(".3gp")) || (path.trim().toLowerCase().endsWith(".webm")) || (path.trim().toLowerCase().endsWith(".ts")) || (path.trim().toLowerCase().endsWith(".mkv")))
		    return true;

		return false;
	}
	
	public static boolean isImageFile(String path )
	{
		if(path == null)
			return false;

		if( (path.trim().toLowerCase().endsWith(".jpg")) || (path.trim().toLowerCase().endsWith(".jpeg")) || (path.trim().toLowerCase().endsWith(".png")) || (path.trim().toLowerCase().endsWith(".bmp")) || (path.trim().toLowerCase().endsWith(".gif")))
		    return true;
	
		return false;
	}
	
	/**
	 * Synchronized on the class, so only one bitmap is saved at a time. The output stream is
	 * stored on cacheFile, opened in "w" mode through the content resolver for a document, or as a
	 * FileOutputStream for a plain file. It is closed here after the PNG is written. PNG is
	 * lossless, so the quality value 100 has no effect.
	 */
	public synchronized static void saveBitmap (Bitmap b, CacheFile cacheFile)
	{
        OutputStream out = null;
        try {
		  	if(cacheFile.documentFile != null) {
				cacheFile.parcelDescriptor = cacheFile.context.getContentResolver().openFileDescriptor(cacheFile.documentFile.getUri(), "w");
				cacheFile.outputStream = new FileOutputStream(cacheFile.parcelDescriptor.getFileDescriptor());
            }
            else if(cacheFile.file != null) {
				cacheFile.outputStream = new FileOutputStream(cacheFile.file);
            }

            out =  cacheFile.outputStream;
            b.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
        }
        finally{
        	if( out != null )
        	{
        		try {
        			out.close();
        		} catch (IOException ignore) {
        		}
        	}
        }
    }
	
	/**
	 * Decodes from a file descriptor rather than a path. For documents it reuses an already open
	 * parcelDescriptor, or opens one in cacheFile.mode. For plain files the FileInputStream is
	 * stored on cacheFile and is not closed in this method. The decode asks for ARGB_8888.
	 */
	public static Bitmap decodeBitmap( CacheFile cacheFile) throws IOException {

		FileDescriptor descriptor = null;
		if(cacheFile.documentFile != null) {
			if(cacheFile.parcelDescriptor == null)
				cacheFile.parcelDescriptor = cacheFile.context.getContentResolver().openFileDescriptor(cacheFile.documentFile.getUri(), cacheFile.mode);
			descriptor = cacheFile.parcelDescriptor.getFileDescriptor();
		}else if(cacheFile.file != null) {
			cacheFile.inputStream = new FileInputStream(cacheFile.file);
			descriptor = cacheFile.inputStream.getFD();
		}

		Bitmap b = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;

        b = BitmapFactory.decodeFileDescriptor(descriptor, null, o);
        
        return b;
	}

	
	/**
	 * "dir/sub/a.txt" gives "a.txt"; a path with no slash is returned unchanged.
	 */
	public static String getFileName(String path)
	{
		int end = path.lastIndexOf("/");
		if(end >= 0)
			return  path.substring(end+1);
		else
			return path;
	}

	
	/**
	 * Takes the text after the last dot, so "a.tar.gz" gives "gz" and "README" gives "".
	 */
	public static String getExtension(String path)
	{
		if(path == null)
			return "";

		int end = path.lastIndexOf(".");
		if(end >= 0)
			return path.substring(end + 1);
		else
			return "";
	}

	/**
	 * "/a/b" gives "/a", "/a" gives "/" and "a" gives null.
	 */
	public static String getParentPath( String path)
	{
		int end = path.lastIndexOf("/");
		if(end < 0)
			return null;
		else if(end == 0) {  // parent of /folder is /
			return "/";
		}
		else
			return  path.substring(0, end);
	}
	
	/**
	 * The file name is taken first so that a dot in a directory name, as in "/v1.2/readme", is not
	 * read as an extension.
	 */
	public static String getExtensionFromPath(String path )
	{
		if(path == null)
			return "";

		String filename = getFileName(path);
		if(filename != null)
			return getExtension(filename);
		else
			return "";
	}	
	
	private static String readStreamAsString(InputStream in) throws java.io.IOException{
		return new String(readStreamBytes(in, 0), "UTF-8");
	}
	
	
	/**
	 * Reads in to the end into a byte array, then closes in. A maxBytes of 0 or less means no
	 * limit. The limit is tested only before each read, so the result can exceed maxBytes by up to
	 * one 32768-byte buffer. A read failure returns null.
	 */
	public static byte[] readStreamBytes(InputStream in, int maxBytes) throws java.io.IOException{
		
		if(in == null)
			return null;
		
		ByteArrayOutputStream bos = null;
	    byte[] byteArray = null;
	    
	    try 
	    {
		    bos = new ByteArrayOutputStream();
		    
			// set default to max size
		    if(maxBytes <= 0)
		    	maxBytes = Integer.MAX_VALUE;
		    
		    byte[] buf = new byte[32768];
		    long byteCount=0;
		    while(true)
		    {
		    	int len = in.read(buf);
		    	
				if(len == -1 || byteCount >= maxBytes)
					break;

		    	byteCount += len;
		    	
		    	bos.write(buf, 0, len);
		    }
		    
		    bos.flush();

		    byteArray =  bos.toByteArray();
	    }
	    catch(Exception ex)
	    {
	    	return null;
	    }
	    finally
	    {
	        if (bos != null) {
	            bos.close();
	        }
	        if (in != null) {
	        	in.close();
	        }
	    }
	    
	    return byteArray;

	}	
	
	
	
	/**
	 * Splits the decoded URI at its last colon. A storage part ending in "primary:" gets the
	 * prefix "INTERNAL:/", and any other storage part gets "SDCARD:/". For example
	 * "tree/primary:Docs/a.txt" gives "INTERNAL:/Docs/a.txt". With no colon the whole string
	 * follows "SDCARD:/".
	 */
	private static String toStoragePath(String uri)
	{
		String path = "";

		try {
			String decodedUri = Uri.decode(uri);

            int start = decodedUri.lastIndexOf(":") + 1;
			String storage = decodedUri.substring(0, start);
			path = decodedUri.substring(start);

			if( storage != null && storage.endsWith("primary:") )
				path = "INTERNAL:/" + path;
			else
				path = "SDCARD:/" + path ;
		} catch (Exception ex) {

		}
		 
		 return path;
	}	
	
	/**
	 * Returns the decoded text after the last colon, or the whole decoded string if there is none.
	 */
	public static String getAfterColon(String uri)
	{
		String filename ="";

		try {
			String decodedUri = Uri.decode(uri);
			filename = decodedUri.substring(decodedUri.lastIndexOf(":") + 1);
		} catch (Exception ex) {

		}


		return filename;
	}
	
	/**
	 * Cuts first after the last colon, then after the last slash, so "primary:Docs/a.txt" gives
	 * "a.txt".
	 */
	public static String getFileNameFromUri(String uri)
	{
		String filename = null;
		try {
			String decodedUri = Uri.decode(uri);
			filename = decodedUri.substring(decodedUri.lastIndexOf(":") + 1);
			filename = filename.substring(filename.lastIndexOf("/") + 1);
		} catch (Exception ex) {

		}
		

		return  filename;
	}
	

	/**
	 * Maps the URI with toStoragePath and cuts at the last slash, so "INTERNAL:/Docs/a.txt" gives
	 * "INTERNAL:/Docs". On any failure the result stays "".
	 */
	public static String getParentFromUri(String uri)
	{
		String parent = "";
		try {
			String decodedUri = Uri.decode(toStoragePath(uri));
			parent = decodedUri.substring(0, decodedUri.lastIndexOf("/"));
		} catch (Exception ex) {

		}
		
		return  parent;
	}
	

	/**
	 * Cuts the still-encoded URI before its last "%2F", so "primary%3ADocs%2Fa.txt" gives
	 * "primary%3ADocs". If there is no "%2F", substring throws and null is returned.
	 */
	public static String stripEncodedSlash(String uri)
	{
		String path = null;
		try {
			path = uri.substring(0, uri.lastIndexOf("%2F"));
		} catch (Exception ex) {

		}
		
		return path;
	}


	/**
	 * Copies in to path and closes in in all cases. The limit is tested after each read and before
	 * its write, so the whole last chunk is written. For example, maxBytes 5000 with full
	 * 4096-byte reads gives 8192 bytes.
	 */
	public static void copyStreamLimited(InputStream in, String path, long maxBytes)
	{
		OutputStream out = null;
		try {
			File file = new File(path);
			// copy only up to maxBytes
			out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int bytesRead;
			long bytesCopied = 0;
			while ((bytesRead = in.read(buf)) != -1 && bytesCopied < maxBytes) {
			  out.write(buf, 0, bytesRead);
			  bytesCopied += bytesRead;
			}
		} catch( Exception ex)
		{

		}
		finally
		{
			try {
                if (in != null)
                    in.close();
				if(out != null) {
					try {
						out.flush();
					}
					catch (IOException e) {
					}
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	public static long getBitmapByteCount(Bitmap b)
	{
		// getByteCount exists from API level 12. Older levels multiply row bytes by height, which
		// gives the same count.
		if(Build.VERSION.SDK_INT >= 12)
			return b.getByteCount();
		else
			return b.getRowBytes() * b.getHeight();

	}	
	
    /**
     * Modes for buildOpenIntent; openFile starts with LOCAL or PROVIDER and retries with FALLBACK.
     */
    public static final class OpenMode
    {
        public static final int LOCAL = 1;
        public static final int FALLBACK = LOCAL + 1;
        public static final int PROVIDER = FALLBACK + 1;

        private static final int[] MODES = {LOCAL, FALLBACK, PROVIDER};
    }	
	
}
