/*
 * Loads small bitmaps for ImageViews in file lists: local image and video thumbnails kept as PNG
 * files, file-type icons from assets or from the app that opens the type, and previews downloaded
 * over HTTP. displayImage picks a key for a view, shows whatever the in-memory cache already
 * holds, and pushes the remaining keys onto a stack that a LoaderThread drains, handing each
 * request to its own worker thread. Workers call loadBitmap, which fills memoryCache (null results
 * included) and, for URLs, records size and content type in downloadingUrls. The result is posted
 * to the main thread and applied only if the view's tag has no key or still names the same key.
 * The view tag, either a String or a FileListAdapter ThumbnailRequest, carries the per-row state
 * both sides read, and shutdown stops the loop while clearCache empties the cache, the queue and
 * the download table.
 */
package com.soltevo.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.soltevo.android.constants.AppConfig;
import com.soltevo.android.utils.MimeTypes.MimeEntry;
import com.soltevo.android.utils.FileListAdapter.ThumbnailRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Semaphore;

public class ThumbnailLoader 
{
	public static final String TAG = "y";
	/**
	 * Insertion-ordered map from key (URL, path or extension) to bitmap. A key may map to null,
	 * which records a load that produced nothing, so isCached stops it from being requested again.
	 * Read and written through the synchronized accessors of this object.
	 */
	public LinkedHashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>();

	/**
	 * When false, displayImage shows placeholderBitmap and queues nothing, and loadBitmap returns
	 * the placeholder for http keys instead of downloading.
	 */
	public boolean showPlaceholder = true;
	/**
	 * Lets displayImage key a view by its extension and makes loadFileBitmap build icons; when
	 * false, loadFileBitmap decodes the placeholder resource instead.
	 */
	public boolean useFileIcons = false;
	public boolean fallbackToMime = false;
	/**
	 * Enables url keys for image and video files in displayImage and the local thumbnail branch in
	 * loadBitmap.
	 */
	public boolean useThumbnails = false;
	/**
	 * These four flags reach downloadBitmap by position: skipThumbnailCache fills
	 * generatePreviews, useDownloadCache fills getSizes, allowVideoDownload fills
	 * allowVideoDownload and allowImageDownload fills getVideoSizes. skipThumbnailCache also turns
	 * off the local thumbnail branch of loadBitmap.
	 */
	public boolean skipThumbnailCache;
	public boolean allowVideoDownload;
	public boolean allowImageDownload;
	public boolean useDownloadCache;
	/**
	 * Sum of getBitmapByteCount over the values of memoryCache, changed only through addCacheSize
	 * and resetCacheSize under this object's lock.
	 */
	public volatile long cacheSize;
	/**
	 * 52428800 bytes is 50 MiB; putCache evicts entries while cacheSize is above this.
	 */
	public long maxCacheSize = 52428800L;

	/**
	 * Replaced by ensureLoaderThread once it has terminated, and started lazily by
	 * startLoaderThread on the first enqueue.
	 */
	public LoaderThread loaderThread = null;
	private final Context appContext;
	/**
	 * Defaults to false; when true, decodeScaledBitmap uses its halving loop instead of a single
	 * division.
	 */
	private static boolean powerOfTwoSampling;
	public boolean stopped = false;
	int placeholderResId = 0;
	/**
	 * Its pending stack doubles as the monitor the loader thread waits on and enqueueRequests
	 * notifies.
	 */
	RequestQueue requestQueue = new RequestQueue();
	/**
	 * Static, so every instance shares the directory set by the latest constructor call; it holds
	 * the PNG thumbnails and a videos subfolder.
	 */
	private static String cacheDir;
	Bitmap placeholderBitmap = null;
    /**
     * Serialises the check-and-replace of loaderThread in ensureLoaderThread.
     */
    final Object threadLock = new Object();
	/**
	 * One DownloadInfo per URL that downloadBitmap has started. Entries stay until clearCache, so
	 * the table also serves as the record of content size and type that displayImage and
	 * loadBitmap read later.
	 */
	public Hashtable<String,DownloadInfo> downloadingUrls = new Hashtable<String,DownloadInfo>();
	Handler mainHandler;
	/**
	 * Pairs a decoded bitmap, which may be null, with the number of bytes read from the stream
	 * rather than the bitmap's memory size; downloadBitmap uses that count as a size when the
	 * server sends no length.
	 */
	final static class DecodedBitmap
	{
		public final Bitmap bitmap;
		public final long sizeBytes;

		public DecodedBitmap(Bitmap bitmap, long sizeBytes)
		{
			this.bitmap = bitmap;
			this.sizeBytes = sizeBytes;
		}
	}
	/**
	 * 3 equals MediaStore.Images.Thumbnails.MICRO_KIND, so decodeScaledBitmap aims at 64 pixels;
	 * the same value is passed to ThumbnailUtils for videos.
	 */
	public static int THUMBNAIL_KIND = 3;

	/**
	 * size starts at -1, which displayImage and the worker treat as nothing to show; mimeType
	 * holds the raw Content-Type header.
	 */
	public static final class DownloadInfo
	{
		private final String url;
		public long size;
		public String mimeType;

		public DownloadInfo(String url)
		{
			this.url = url;
			this.size = -1L;
		}
	}
	
	/**
	 * Keeps only the application context. A resource id of 0 falls back to
	 * android.R.drawable.ic_menu_help. The loader thread is created here but not started until
	 * enqueueRequests runs.
	 */
	public ThumbnailLoader(Context context,int iconResId)
	{
        this.appContext = context.getApplicationContext();
		this.placeholderResId = iconResId;
		if (this.placeholderResId == 0) this.placeholderResId = android.R.drawable.ic_menu_help;
		placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), placeholderResId);
		mainHandler = new Handler(context.getMainLooper());
        cacheDir = AppConfig.adUnitId + "/thumbnails";
		ensureLoaderThread();
	}
	
	/**
	 * Creates a new thread when there is none or the previous one ended, for example after
	 * shutdown let its loop exit; the lock keeps two callers from each creating one. The new
	 * thread is left unstarted.
	 */
	private void ensureLoaderThread() {
        synchronized (threadLock) 
        {
            // 如果线程不存在或已终止，创建新线程
            if (loaderThread == null || loaderThread.getState() == Thread.State.TERMINATED) 
            {
                loaderThread = new LoaderThread();
                loaderThread.setPriority(Thread.MIN_PRIORITY);
    			loaderThread.setPriority(Thread.MIN_PRIORITY);
            } 
        }
    }
    /**
     * Starts the thread only in state NEW, since Thread.start throws on a second call; a running
     * thread just picks up the notified queue.
     */
    private void startLoaderThread()
    {
        	if (loaderThread.getState() == Thread.State.NEW)
        	{
        		loaderThread.start();
        	}
    }

	
	/**
	 * Returns null unless the first argument, an icon file name here, is in
	 * MimeTypes.getAssetList(); an asset that cannot be opened also yields null. The stream is
	 * closed in finally whatever the outcome.
	 */
	private static Drawable loadAssetDrawable(Context context, String mimeType, String assetPath)
	{
		
		StoreProvider.getSettingsStore(context);
		if (MimeTypes.getAssetList().contains(mimeType) == true)
		{
			InputStream inputStream = null;
			try 
			{
				inputStream = context.getAssets().open(assetPath);
				Drawable d = Drawable.createFromStream(inputStream, null);
				return d;
			}
			catch (IOException e) 
			{
			}
			finally
			{
				if (inputStream != null)
				{
					try{inputStream.close();}catch(IOException e) {}
				}
			}
		}
		return null;
	}

	/**
	 * Keeps a PNG copy of each source's thumbnail in cacheDir under a name from thumbnailFileName.
	 * When no usable copy exists it creates the empty file if needed, builds a thumbnail from the
	 * image or video and writes it over the copy. Returns null when the source is missing,
	 * useCache is false, the type is neither image nor video, or any step throws.
	 */
	private static Bitmap loadCachedThumbnail(String srcName, boolean useCache, Context appContext)
	{
		CacheFile src = null;
		CacheFile cache = null;
		try 
		{
			String fileName = thumbnailFileName(srcName);
			src = new CacheFile(srcName,appContext);
			if (src.exists() == false)
			{
				return null;
			}
			cache = new CacheFile(cacheDir + "/" + fileName,"r",appContext);
			Date srcDate = new Date(src.lastModified());
			Date cacheDate = new Date(cache.lastModified());
			// An existing cache file that is not newer than the source falls through and is
			// regenerated in place; only a missing file goes through the creation block.
			if (cache.exists() == true)
			{
				// a cached thumbnail newer than the source is reused
				if (cacheDate.compareTo(srcDate) > 0)
				{
					return FileUtils2.decodeBitmap(cache);
				}
			}
			else
			{
		        File f = new File(cacheDir);
		        try 
		        {
		            if (f.exists() == false) 
		            {
						f.mkdir();
		            }
		            // In a document tree the file must be created through its parent DocumentFile
		            // with a MIME type taken from the extension; a plain file only needs
		            // createNewFile. Failures here are ignored and generation still runs.
		            if (cache.documentFile != null)
		            {
		                String directory = FileUtils2.stripEncodedSlash(cache.path);
		                fileName = FileUtils2.getFileNameFromUri(cache.path);
		                String mimeType = StoreProvider.getSettingsStore(cache.context).getMimeType(FileUtils2.getExtension(fileName),false);
		                DocumentFile dfParent = DocumentFile.fromTreeUri(cache.context, Uri.parse(directory));
		                if (dfParent.exists() == false)
		                	throw new Exception(cache.context.getString(AppResources.StringResources.DirectoryNotExists));
		                cache.documentFile = dfParent.createFile(mimeType, fileName);
		                if (cache.documentFile == null)
		                	throw new Exception("Could not create file");
		            }
		            else if (cache.file != null)
		            {
		                cache.file.createNewFile();
		            }
		        } 
		        catch (Exception e) 
		        {
		        }
			}
			
			Bitmap bitmap = null;
			// useCache receives useThumbnails from loadBitmap; when false nothing is generated and
			// the method returns null.
			if (useCache == true)
			{
				if (FileUtils2.isImageFile(srcName))
				{
					bitmap = decodeThumbnail(srcName, THUMBNAIL_KIND, appContext);
				}
				else if (FileUtils2.isVideoFile(srcName))
				{
					bitmap = createVideoThumbnail(srcName, THUMBNAIL_KIND, appContext);	
				}
			}
			if (bitmap != null)
			{
				FileUtils2.saveBitmap(bitmap, cache);
				return bitmap;
			}
		} 
		catch (Exception e) 
		{
		}
		finally
		{
			if (src != null) try{src.close();}catch(Exception e){}
			if (cache != null) try{cache.close();}catch(Exception e){}
		}
		return null;
	}

	/**
	 * Names the cache file by String.hashCode of the path, so the same path always maps to the
	 * same name; for example "a" hashes to 97 and becomes 97.png.
	 */
	private static String thumbnailFileName(String fileName)
	{
		return String.valueOf(fileName.hashCode()) + ".png";
	}
	
	/**
	 * Returns null at once when AppConfig.adsVisible is false. Synchronized on the class because
	 * every call shares the single tmpthumb.mp4 file, which is deleted and rewritten for each
	 * content URI before ThumbnailUtils reads it.
	 */
	private static synchronized Bitmap createVideoThumbnail(String videoName, int thumbKind, Context appContext)
	{
		if (AppConfig.adsVisible == false) return null;
		Bitmap b = null;
		CacheFile videoFile = null;
		try 
		{
			videoFile = new CacheFile(videoName,appContext);
			String videoFileName = videoFile.getAbsolutePath();
			if (videoFile.isContentUri())
			{
				// copy the beginning of the remote video to a local temp file
				InputStream inputStream = null;
				try 
				{
					inputStream = videoFile.openInputStream();
					String thumbFileName = AppConfig.adUnitId + "/tmpthumb.mp4";
					File file = new File(thumbFileName);
					// The old temp file is deleted first so that the exists() check after copying
					// succeeds only for this call's copy; if no copy appears, the original path
					// goes to ThumbnailUtils.
					if (file.exists())
					{
						file.delete();
					}
					FileUtils2.copyStreamLimited(inputStream, thumbFileName, AppConfig.onDeviceMaxCacheSize);
					if (file.exists())
					{
						videoFileName = thumbFileName;
					}
				}
				catch (Exception e) 
				{
				}
				finally
				{
					if (inputStream != null)
					{
						try {inputStream.close();}catch(IOException e) {}
					}
				}
			}
			b = ThumbnailUtils.createVideoThumbnail(videoFileName, thumbKind);
			return b;
		}
		catch (Exception ex) 
		{
		}
		finally
		{
			if (videoFile != null) videoFile.close();
		}
		return null;
	}
	
	/**
	 * Writes the start of a downloaded video to cacheDir/videos under a thumbnailFileName name
	 * (ending in .png although it holds video bytes) and extracts a frame from it. Returns null
	 * when AppConfig.adsVisible is false or anything throws.
	 */
	private static Bitmap saveVideoThumbnail(InputStream inputStream, String filePath, int thumbKind)
	{
		if (AppConfig.adsVisible == false) return null;
		Bitmap bitmap = null;
		RandomAccessFile writer = null;
		File videoFile = null;
		try 
		{
			String fileName = thumbnailFileName(filePath);
			File f = new File(cacheDir + "/videos/");
	        if (!f.exists()) 
	        {
				f.mkdirs();
	        }
			String dstVideoFile = cacheDir + "/videos/" + fileName;

			writer = new RandomAccessFile(dstVideoFile, "rw");
			byte[] buffer = new byte[32768];
			long count = 0;
			int n = 0;
			videoFile = new File(dstVideoFile);
			// The limit is checked before each read, so the loop writes whole 32768-byte buffers
			// until more than AppConfig.bufferSize bytes are written or the stream ends; up to one
			// buffer past the limit can land in the file.
			while ((count <= AppConfig.bufferSize) && (n = inputStream.read(buffer)) > 0)
			{
				writer.write(buffer, 0, n);
				count += n;
			}
			bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), thumbKind);
			return bitmap;
		}
		catch (Exception ex) 
		{
		}
		finally
		{
			// deleteOnExit only schedules removal at VM exit; the file stays on disk until then.
			if (videoFile != null) try{videoFile.deleteOnExit();}catch(Exception e){}
			if (writer != null) try{writer.close();}catch(Exception e){}
		}
		return null;
	}
	
	/**
	 * Opens the source through CacheFile and returns just the bitmap part of decodeScaledBitmap,
	 * or null on any failure.
	 */
	private static Bitmap decodeThumbnail(String filePath, int kind, Context appContext)
	{
		InputStream inputStream = null;
		CacheFile inFile = null;
		try 
		{
			inFile = new CacheFile(filePath,appContext);
			inputStream = inFile.openInputStream();
			DecodedBitmap decodedBitmap = decodeScaledBitmap(inputStream,kind);
			return (decodedBitmap != null) ? decodedBitmap.bitmap : null;
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (inputStream != null)
			{
				try{inputStream.close();}catch(Exception ioex) {}
			}
			if (inFile != null) inFile.close();
		}
		return null;
	}

	/**
	 * Decodes an image from a stream at reduced resolution: 64, 96 or 160 pixels for the MICRO,
	 * MINI and FULL_SCREEN kinds, 96 for anything else. The stream is closed here whether or not
	 * reading succeeded.
	 */
	private static DecodedBitmap decodeScaledBitmap(InputStream inputStream, int kind)
	{
		int thumbnailSize = 96;
		if (kind == MediaStore.Images.Thumbnails.MICRO_KIND)
		{
			thumbnailSize = 64;
		}
		else if (kind == MediaStore.Images.Thumbnails.MINI_KIND)
		{
			thumbnailSize = 96;
		}
		else if (kind == MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)
		{
			thumbnailSize = 160;
		}
		ByteArrayInputStream boundsStream = null;
		long streamSize = 0;
		try
		{
			// The stream is read into a byte array (AppConfig.bufferSize is passed to
			// readStreamBytes) so the image can be decoded twice, once for bounds and once for
			// pixels.
			byte[] streamData = FileUtils2.readStreamBytes(inputStream, AppConfig.bufferSize);
			boundsStream = new ByteArrayInputStream(streamData);
			streamSize = streamData.length;
		}
		catch (Exception ex)
		{
			return null;
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch(IOException ioex)
				{
				}
			}
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		try
		{
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(boundsStream, null, options);
		}
		catch (Exception ex)
		{
			return null;
		}

		Bitmap bitmap = null;
		try
		{
			int width = options.outWidth;
			int height = options.outHeight;
			int sampleSize = 1;

			// Halving loop example with a 64 target and a 1000x600 image: 500x300, 250x150 and
			// 125x75 give sample sizes 2, 4 and 8, then 62 and 37 are both below 64, so one final
			// doubling makes 16.
			if (powerOfTwoSampling == true)
			{
				while (true)
				{
					if ((width / 2 < thumbnailSize) && (height / 2 < thumbnailSize))
					{
						sampleSize *= 2;
						break;
					}
					width /= 2;
					height /= 2;
					sampleSize *= 2;
				}
			}
			else if (height > width)
			{
				if (height > thumbnailSize)
				{
					sampleSize = height / thumbnailSize;
				}
			}
			else if (width > thumbnailSize)
			{
				sampleSize = width / thumbnailSize;
			}

			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = sampleSize;
			// The bounds pass consumed the byte stream; reset returns a ByteArrayInputStream to
			// its start, since its mark defaults to 0, so the second decode sees the whole image.
			boundsStream.reset();
			bitmap = BitmapFactory.decodeStream(boundsStream, null, decodeOptions);
		}
		catch (Exception ex)
		{
			bitmap = null;
		}
		finally
		{
			try
			{
				boundsStream.close();
			}
			catch(IOException ioex)
			{
			}
		}
		// A DecodedBitmap is returned even when the pixel decode failed, so callers must check its
		// bitmap field; null comes back only when reading or the bounds pass threw.
		return new DecodedBitmap(bitmap, streamSize);
	}
	
	/**
	 * Loads an asset icon named after the extension from Mimetypes/, with "com" mapped to the
	 * _page icon. If none is listed, it tries the icon named after the extension's MimeEntry
	 * group. Any exception leaves null.
	 */
	private static Drawable loadFileIconDrawable(Context appContext,File file)
	{
		Drawable d = null;
		try 
		{
			String extension = FileUtils2.getExtensionFromPath(file.getPath());
			if (extension != null)
			{
				if (extension.equals("com"))
				{
					extension = "_page";
				}
			}
			// With no extension the whole path becomes the icon name, which finds an asset only if
			// that exact name is listed.
			if (extension == null || extension.equals("")) extension = file.getPath();
			String iconName = extension + ".png";
			d = loadAssetDrawable(appContext, iconName, "Mimetypes/" + iconName);
			if (d == null)
			{
				// fall back to the icon of the extension's group
				MimeEntry mEntry = StoreProvider.getSettingsStore(appContext).getEntryByExtension(extension);
				if (mEntry != null)
				{
					if (mEntry.group != null)
					{
						String groupIcon = mEntry.group + ".png";
						d = loadAssetDrawable(appContext, groupIcon, "Mimetypes/" + groupIcon);
					}
				}
			}
		} 
		catch (Exception e) 
		{
		}
		return d;
	}
	
	/**
	 * Uses the icon of the first activity that can view this file with this MIME type; returns
	 * null when nothing resolves or the icon fails to load.
	 */
	private static Drawable queryAppIcon(Context context,File file,String mimeType) 
	{
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri dataUri = Uri.fromFile(file);
		intent.setDataAndType(dataUri, mimeType);
        List<ResolveInfo> lstInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if ((lstInfo == null) || (lstInfo.size() <= 0)) return null;
		ResolveInfo firstInfo = lstInfo.get(0);
		try 
		{
			return firstInfo.loadIcon(packageManager);
		} catch (Exception e) 
		{
		}
		return null;
	}

	/**
	 * Binds a view to a key and shows what memoryCache already holds, then queues the key and
	 * cachePath that are not cached yet.
	 */
	public final void displayImage(String url, ImageView imageView, boolean isVideoSrc,String cachePath)
	{
		String key = url;
		String fileName = null;
		String extension = "";
		if (url != null && !url.equals(""))
		{
			if (url.startsWith("http:") || url.startsWith("https://"))
			{
				try 
				{
					fileName = FileUtils.fileNameFromUrl(url);
					extension = FileUtils2.getExtension(fileName);
				} 
				catch (Exception e) 
				{
					
				}
			}
			else
			{
				fileName = FileUtils2.getFileName(url);
				extension = FileUtils2.getExtensionFromPath(url);
			}
			// A file that can have a thumbnail, by name or by the pictures and video filters,
			// keeps the url as key; otherwise, with file icons on, the extension becomes the key
			// so every file of that type shares one cached icon.
			if (useThumbnails == true && isVideoSrc == true && ((fileName != null) && (FileUtils2.isImageFile(fileName) || FileUtils2.isVideoFile(fileName))))
			{
				key = url;
			}
			else
			{
				if (useThumbnails == true && isVideoSrc == true && ((FileUtils2.isFileOwnedBy(appContext, fileName, appContext.getString(AppResources.StringResources.pictures_filter))) || FileUtils2.isFileOwnedBy(appContext, fileName, appContext.getString(AppResources.StringResources.video_filter))))
				{
					key = url;
				}
				else if (useFileIcons == true && extension != null && extension.equals("") == false)
				{
					key = extension;
				}
			}
		}


		

		// With placeholders off or no usable key, the view only gets the placeholder and nothing
		// is queued.
		if ((imageView != null) &&  (showPlaceholder == false || key == null || key.equals("")))
		{
			imageView.setImageBitmap(placeholderBitmap);
			return;
		}

		// memoryCache may hold null for a key whose load produced nothing; isCached tells that
		// apart from a missing key, and the branches below rely on the difference.
		Bitmap cachedBitmap = getCachedBitmap(key);
		Bitmap cachedCacheBitmap = getCachedBitmap(cachePath);
		long size = -1;
		ImageView taggedImageView = getTaggedView(imageView);
		String taggedKey = getTaggedKey(imageView);
		if (downloadingUrls.containsKey(key))
		{
			size = downloadingUrls.get(key).size;
		}
		TextView sizeView = getTaggedSizeView(imageView);
		if (sizeView != null)
		{
			if (size >=0 && size < Long.MAX_VALUE)
			{
				sizeView.setText(FileUtils.formatFileSize(size));
				sizeView.setVisibility(View.VISIBLE);
				sizeView.invalidate();
			}
		}
		// Both views are cleared before any cached bitmap is applied, so a recycled row does not
		// keep a previous file's image.
		imageView.setImageBitmap(null);
		if (taggedImageView != null)
		{
			taggedImageView.setImageBitmap(null);
		}

		if (key != null && isCached(key) == true && imageView != null)
		{
			// Cached results are applied only when the view's tag has no key or names this key,
			// meaning the row still shows the same item.
			if (taggedKey == null || taggedKey.equals(key))
			{
				if ((cachedBitmap == null) && (taggedImageView != null))
				{
					setViewVisibility(taggedImageView,ImageView.INVISIBLE);
					if (cachedCacheBitmap != null)
					{
						imageView.setImageBitmap(cachedCacheBitmap);
					}
				}
				else
				{
					setViewVisibility(taggedImageView,ImageView.VISIBLE);
				}
			}
				
			// A null stored for an icon key is replaced by a freshly built icon when there is no
			// secondary view.
			if (cachedBitmap == null && useFileIcons)
			{
				if (taggedImageView == null)
				{
					cachedBitmap = loadFileBitmap(extension);
				}
			}
			
			if (cachedBitmap != null)
			{
				if (taggedKey == null || taggedKey.equals(key))
				{
					imageView.setImageBitmap(cachedBitmap);
					// Setting key to null keeps an already-shown key out of the queue.
					key = null;
				}
			}
		}
		else 
		{
			if (cachePath != null && isCached(cachePath) && imageView != null && cachedCacheBitmap != null)
			{
				imageView.setImageBitmap(cachedCacheBitmap);
				cachePath = null;
			}
		}
		
		// Anything present in memoryCache, stored nulls included, is dropped from the request so
		// only unknown keys reach the loader.
		if (cachePath != null && isCached(cachePath) == true)
		{
			cachePath = null;
		}
		if (key != null && isCached(key) == true)
		{
			key = null;
		}
		// Null entries in this array are skipped by enqueueRequests.
		String[] filePaths = {key,cachePath};
		enqueueRequests(filePaths, imageView);
	}

	private synchronized Bitmap getCachedBitmap(String url)
	{
		return memoryCache.get(url);
	}

	/**
	 * Runs under the pending stack's monitor so removal, push and notifyAll are atomic for the
	 * waiting loader. Older requests for the same view are dropped first. Because pending is a
	 * stack, cachePath is pushed after key and popped first, and the newest view's requests are
	 * served before older ones.
	 */
	private void enqueueRequests(String[] urls, ImageView imageView)
	{
		synchronized(requestQueue.pending)
		{
			if (imageView != null)
			{
				requestQueue.removeRequestsFor(imageView);
			}
			for (int i=0;i<urls.length;i++)
			{
				String url = urls[i];
				if (url != null)
				{
					ImageRequest imgRequest = new ImageRequest(url, imageView);
					requestQueue.pending.push(imgRequest);
				}
			}
			requestQueue.pending.notifyAll();
		}

		// The thread is created and started after the lock is released; a terminated thread is
		// replaced here.
		ensureLoaderThread();
		startLoaderThread();
	}

	final class RequestQueue
	{
		final Stack<ImageRequest> pending = new Stack<ImageRequest>();

		/**
		 * Callers hold the pending monitor. For example, with requests [A, A, B] and view A, index
		 * 0 is examined twice and only B remains.
		 */
		public final void removeRequestsFor(ImageView view)
		{
			if (pending != null)
			{
				for (int i=0;i<pending.size();i++)
				{
					ImageRequest ir = null;
					try
					{
						ir = pending.get(i);
					}
					catch (Exception e)
					{

					}
					if (ir != null && ir.view == view)
					{
						try
						{
							pending.remove(i);
						}
						catch (Exception e)
						{

						}
						// re-check the same index after a removal attempt
						i--;
					}
				}
			}
		}


	}

	/**
	 * view may be null, in which case the worker does nothing for the request.
	 */
	final class ImageRequest 
	{
		public String url;
		public ImageView view;

		public ImageRequest(String url, ImageView view) 
		{
			this.url = url;
			this.view = view;
		}
	}

	/**
	 * GETs the url with 10-second connect and read timeouts and caching off, sending cachePath as
	 * Referer when given. Only a 200 response is examined: image responses no larger than
	 * AppConfig.bufferSize are decoded when generatePreviews is set, and video responses go to
	 * saveVideoThumbnail when allowVideoDownload is set and the name looks like a video. Other
	 * statuses, other types and exceptions inside the request give null.
	 */
	private static Bitmap downloadBitmap(String url, String cachePath, Hashtable<String,DownloadInfo> downloadingUrls, boolean generatePreviews, boolean getSizes, boolean allowVideoDownload, boolean getVideoSizes) throws IOException 
	{
		URL urlObject = new URL(url);
		InputStream inputStream = null;
		Bitmap bitmap = null;
		DownloadInfo dInfo = new DownloadInfo(url);
		// Registering the url under the table's lock means only the first call for a url
		// downloads; any later call, in flight or after, returns null without connecting until
		// clearCache empties the table.
		if (downloadingUrls != null)
		{
			synchronized (downloadingUrls)
			{
				if (downloadingUrls.containsKey(url) == true)
				{
					return null;
				}
				downloadingUrls.put(url, dInfo);
			}
		}
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) urlObject.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Accept", "*/*");
			boolean redirect = true;
			conn.setInstanceFollowRedirects(redirect);
			String userAgent = AppConfig.appVersion;
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (cachePath != null)
			{
				conn.setRequestProperty("Referer", cachePath);
			}
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				// getContentLength is -1 when no length is sent; -1 passes the bufferSize check,
				// and with getSizes the recorded size then comes from the bytes actually read.
				long contentLength = conn.getContentLength();
				String contentType = conn.getHeaderField("Content-Type");
				String fileName = FileUtils.fileNameFromUrl(url);
				dInfo.mimeType = contentType;
				// An image/ Content-Type or an image file name selects this branch, but sizes are
				// recorded only for a real image/ type. Without a Content-Type header startsWith
				// throws and the catch leaves bitmap null.
				if (contentType.startsWith("image/") || FileUtils2.isImageFile(fileName))
				{
					if (getSizes && contentType.startsWith("image/"))
					{
						dInfo.size = contentLength;
					}
					if (contentLength <= AppConfig.bufferSize)
					{
						if (generatePreviews)
						{
							inputStream = conn.getInputStream();
							DecodedBitmap decodedBitmap = decodeScaledBitmap(inputStream, THUMBNAIL_KIND);
							if (decodedBitmap != null)
							{
								bitmap = decodedBitmap.bitmap;
								if (dInfo.size < 0 && getSizes && contentType.startsWith("image/"))
								{
									dInfo.size = decodedBitmap.sizeBytes;
								}
							}
						}
					}
				}
				else if (contentType.startsWith("video/") || FileUtils2.isVideoFile(fileName))
				{
					if (getVideoSizes && contentType.startsWith("video/"))
					{
						dInfo.size = contentLength;
					}
					if (allowVideoDownload && FileUtils2.isVideoFile(fileName))
					{
						inputStream = conn.getInputStream();
						bitmap = saveVideoThumbnail(inputStream, url, THUMBNAIL_KIND);
					}
				}
			}
		}
		catch (Exception e)
		{
	    }
		finally 
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
			if (conn != null)
			{
				try {conn.disconnect();}catch(Exception e) {}
			}
		}
		return bitmap;
	}

	/**
	 * Dispatcher that waits on the pending stack, pops one request at a time and starts a worker
	 * thread per request once a semaphore permit is free. The loop runs while running is false;
	 * shutdown sets it to true and wakes the thread, and on exit the cache is cleared.
	 */
	final class LoaderThread extends Thread
	{

		public boolean running;
		final Semaphore downloadPermits = new Semaphore(3, true);
		@Override
		public final void run()
		{
			try 
			{
				while (running == false)
				{
					synchronized (requestQueue.pending)
					{
						if (requestQueue.pending.size() == 0)
						{
							// Waits only while the stack is empty; enqueueRequests and shutdown
							// both notify this monitor.
							requestQueue.pending.wait();
						}
					}
					if (running)
					{
						break;
					}

					// Checked again outside the lock; an empty stack here goes back to waiting
					// unless the thread was interrupted.
					if (requestQueue.pending.size() == 0)
					{
						if (Thread.interrupted())
						{
							break;
						}
						continue;
					}
					ImageRequest imageToLoad = null;
					synchronized (requestQueue.pending)
					{
						try
						{
							// pop throws EmptyStackException if the stack was emptied after the
							// check, for example by clearCache; the loop then starts over.
							imageToLoad = requestQueue.pending.pop();
					    }
					    catch (Exception e)
						{
					    	continue;
					    }
					}

					if (imageToLoad != null)
					{
						try
						{
							// at most three requests are loaded at the same time
							downloadPermits.acquire(1);
							// acquire blocks only this dispatcher, so waiting requests stay on the
							// stack and newer pushes can overtake them.
							final ImageRequest request = imageToLoad;
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										if (request.view != null)
										{
											// Tag data is read on the worker: key is the row's
											// current image key, view an optional secondary view,
											// cachePath the tagged pageUrl sent as Referer, and
											// keyExtension the tagged cachePath used for the icon
											// fallback.
											final String key = getTaggedKey(request.view);
											final String cachePath = getTaggedPath(request.view);
											final ImageView view = getTaggedView(request.view);
											final String keyExtension = getTaggedReferer(request.view);
											final Bitmap[] bitmaps = new Bitmap[1];
											bitmaps[0] =  null;
											// An icon fallback on failure is wanted only when
											// there is no secondary view and this request is the
											// row's own key.
											bitmaps[0] = loadBitmap(request.url, (view == null) && ((key != null && key.equals(request.url) == true)), cachePath, keyExtension);
											if (key == null || key.equals(request.url) == true)
											{
												// When the main key produced nothing and a secondary
												// view exists, that view is hidden and a bitmap is
												// loaded from the secondary view's String tag
												// instead.
												if (bitmaps[0] == null && view != null)
												{
													setViewVisibility(view, ImageView.INVISIBLE);
													String tagKey = (String)(view.getTag());
													if (tagKey != null)
													{
														bitmaps[0] = loadBitmap(tagKey, true, null, keyExtension);
													}
												}
												else if (view != null)
												{
													setViewVisibility(view, ImageView.VISIBLE);
												}

											}
											// Views are touched only on the main thread; the tag
											// is read again there because the row may have been
											// rebound to another item while loading, in which case
											// the bitmap is not applied.
											mainHandler.post(new Runnable() {
												@Override
												public void run()
												{
													if (bitmaps[0] == null)
													{
														bitmaps[0] = placeholderBitmap;
													}
													final String key = getTaggedKey(request.view);
													final SimpleAdapter adapter = getTaggedAdapter(request.view);
													long size = -1;
													if (downloadingUrls.containsKey(request.url))
													{
														size = downloadingUrls.get(request.url).size;
													}
													TextView sizeView = getTaggedSizeView(request.view);
													if (key == null || key.equals(request.url) == true)
													{
														request.view.setImageBitmap(bitmaps[0]);
														if (sizeView != null)
														{
															if (size >=0 && size < Long.MAX_VALUE)
															{
																sizeView.setText(FileUtils.formatFileSize(size));
																sizeView.setVisibility(View.VISIBLE);
																sizeView.invalidate();
															}
														}
														mainHandler.postDelayed(new Runnable() {
															@Override
															public void run() {
																if (adapter != null)
																{
																	adapter.notifyDataSetChanged();
																}
															}
														}, 500);
													}

												}
											});
										}

									} 
								    catch (Exception e)
									{
						
									}
									finally {
										// Released in finally so a failed load still frees its
										// permit; without it, three failures would block the
										// dispatcher for good.
										downloadPermits.release(1);
									}
								}
							});
							t.start();
						}
						catch (InterruptedException e)
						{

						}
							
					}
					
					if (Thread.interrupted())
					{
						break;
					}
									
		        }
			} 
			catch (Exception e) 
			{

			}
			finally
			{
				// Emptying the cache on exit also clears the queue and download table.
				clearCache();
			}
		}	
	}
	
	

	/**
	 * Sets the loop's exit flag and wakes the thread if it waits; the loop leaves at its next
	 * check of running. Requests already handed to workers still finish and post their results.
	 */
	public final void shutdown()
	{
		loaderThread.running = true;
		synchronized (requestQueue.pending)
		{
			requestQueue.pending.notifyAll();
		
		}

		clearCache();
	}



	
	/**
	 * Stores a value, null included, and keeps cacheSize equal to the byte count of all stored
	 * bitmaps.
	 */
	private synchronized void putCache(String key,Bitmap value)
	{
		long valueSize = 0;
		if (value != null)
		{
			valueSize = FileUtils2.getBitmapByteCount(value);
		}
		// Removing before put moves a replaced key to the end of the insertion order and subtracts
		// its old size first.
		Bitmap oldValue = memoryCache.remove(key);
		if (oldValue != null)
		{
			addCacheSize(-FileUtils2.getBitmapByteCount(oldValue));
		}
		memoryCache.put(key, value);
		addCacheSize(valueSize);
		// The oldest bitmaps go first once the cache is larger than maxCacheSize.
		Iterator<Bitmap> oldest = memoryCache.values().iterator();
		// Example: with cacheSize at 49 MiB, a new 2 MiB bitmap makes 51 MiB, so entries go from
		// the oldest until the total is at most 50 MiB. The new entry is last, so it is dropped
		// only when everything older was not enough, as with one bitmap above 50 MiB. Null values
		// count as 0 bytes but are still removed in turn.
		while (cacheSize > maxCacheSize && oldest.hasNext())
		{
			Bitmap evicted = oldest.next();
			if (evicted != null) addCacheSize(-FileUtils2.getBitmapByteCount(evicted));
			oldest.remove();
		}
	}
	
	private synchronized boolean isCached(String key)
	{
		return memoryCache.containsKey(key);
	}
	
	/**
	 * Synchronized on this object, which guards memoryCache and cacheSize; the stack and the table
	 * clear through their own synchronized methods. Emptying downloadingUrls lets previously
	 * fetched urls download again.
	 */
	public synchronized final void clearCache()
	{
		try
		{
			memoryCache.clear();
			resetCacheSize();
		}
		catch (Exception e)
		{

		}
		try
		{
			requestQueue.pending.clear();
		}
		catch (Exception e)
		{

		}
		try
		{
			downloadingUrls.clear();
		}
		catch (Exception e)
		{

		}
	}

	private synchronized void resetCacheSize()
	{
		cacheSize = 0;
	}

	private synchronized void addCacheSize(long size)
	{
		cacheSize += size;
	}
	
	/**
	 * Builds an icon bitmap from the text after the last dot, lowercased: "Report.PDF" gives
	 * "pdf", and a key with no dot is used whole. An extension without a MIME type gets
	 * placeholderBitmap.
	 */
	private Bitmap loadFileBitmap(String key)
	{
		if (useFileIcons == true)
		{
			String fileExtension = key.substring(key.lastIndexOf(".") + 1).toLowerCase();
			String mimeType  = StoreProvider.getSettingsStore(appContext).getMimeType(fileExtension,fallbackToMime);
			Context context = appContext;
			File file = new File(key);
			Drawable d = null;
			if (mimeType != null)
			{
				// AppConfig.isAnimated selects the bundled asset icons; otherwise the icon of the
				// app that opens the type is used.
				if (AppConfig.isAnimated)
				{
					d = loadFileIconDrawable(context, file);
				}
				else
				{
					d = queryAppIcon(context,file,mimeType);
				}
			}
			if (d == null)
			{
				return placeholderBitmap;
			}

			if (d instanceof BitmapDrawable)
			{
				return ((BitmapDrawable) d).getBitmap();
			}

			try
			{
				Bitmap bitmap;
				// Other drawables are drawn onto a bitmap of their intrinsic size; a drawable
				// without one reports -1, createBitmap throws and null is returned.
				bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);
				d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				d.draw(canvas);
				return bitmap;
			}
			catch (Exception e)
			{

			}
		}
		else
		{
			// The placeholder resource is decoded anew on each call rather than reusing
			// placeholderBitmap.
			return BitmapFactory.decodeResource(appContext.getResources(), placeholderResId);
		}
		return null;
	}
	
	/**
	 * Posted to the main thread because worker threads call this.
	 */
	private void setViewVisibility(final ImageView view, final int visibility)
	{
		if (view != null)
		{
			mainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					view.setVisibility(visibility);
				}
			});
		}
	}
	
	/**
	 * A tag is either a String key or a FileListAdapter ThumbnailRequest, and only the latter
	 * carries a secondary view. Unlike the getters below, this one has no catch.
	 */
	static ImageView getTaggedView(ImageView view)
	{
		Object tagObject = view.getTag();
		if (tagObject == null)
		{
			return null;
		}
		if (tagObject instanceof String)
		{
			return null;
		}
		ThumbnailRequest request = (ThumbnailRequest)tagObject;
		return request.imageView;
	}
	
	static String getTaggedPath(ImageView view)
	{
		try
		{
			Object tagObject = view.getTag();
			if (tagObject == null)
			{
				return null;
			}
			if (tagObject instanceof String)
			{
				return null;
			}
			ThumbnailRequest request = (ThumbnailRequest) tagObject;
			return request.pageUrl;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	static String getTaggedReferer(ImageView view)
	{
		try
		{
			Object tagObject = view.getTag();
			if (tagObject == null)
			{
				return null;
			}
			if (tagObject instanceof String)
			{
				return null;
			}
			ThumbnailRequest request = (ThumbnailRequest) tagObject;
			return request.cachePath;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	static SimpleAdapter getTaggedAdapter(ImageView view)
	{
		try
		{
			Object tagObject = view.getTag();
			if (tagObject == null)
			{
				return null;
			}
			if (tagObject instanceof String)
			{
				return null;
			}
			ThumbnailRequest request = (ThumbnailRequest) tagObject;
			return request.adapter;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	static TextView getTaggedSizeView(ImageView view)
	{
		try
		{
			Object tagObject = view.getTag();
			if (tagObject == null)
			{
				return null;
			}
			if (tagObject instanceof String)
			{
				return null;
			}
			ThumbnailRequest request = (ThumbnailRequest) tagObject;
			return request.sizeView;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * A String tag is itself the key, and a ThumbnailRequest gives its imageUrl. Any failure, such
	 * as a tag of another type, gives null, which callers treat as matching every url.
	 */
	static String getTaggedKey(ImageView view)
	{
		try
		{
			Object tagObject = view.getTag();
			if (tagObject == null)
			{
				return null;
			}
			if (tagObject instanceof String)
			{
				return (String)tagObject;
			}
			ThumbnailRequest request = (ThumbnailRequest)tagObject;
			return request.imageUrl;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Checks memoryCache first, then picks one source: a local image or video gets a cached
	 * thumbnail with an icon fallback, a local key with file icons on gets an icon, an http key is
	 * downloaded, and any other local key tries a thumbnail, then an icon. The result, null
	 * included, is stored under key, so the key is not loaded again until eviction or clearCache.
	 */
	public final Bitmap loadBitmap(String key, boolean loadExtensionOnError, String cachePath, String keyExtension) 
	{
		Bitmap bitmap = null;

		if (isCached(key) == true)
		{
			bitmap = getCachedBitmap(key);
		}
		else
		{
			// The thumbnail branch is skipped for http keys and when skipThumbnailCache is set.
			if (useThumbnails == true && (FileUtils2.isVideoFile(FileUtils.fileNameFromUrl(key)) || FileUtils2.isImageFile(FileUtils.fileNameFromUrl(key))) && skipThumbnailCache == false && key.startsWith("http") == false)
			{
				bitmap = loadCachedThumbnail(key, useThumbnails, appContext);
				if (bitmap == null)
				{
					bitmap = loadFileBitmap(key);
				}
			}
			else if (useFileIcons == true && key.startsWith("http") == false)
			{
				bitmap = loadFileBitmap(key);
			}
			else if (key.startsWith("http"))
			{
				try
				{
					// With showPlaceholder false no request is made and the placeholder is cached
					// under the url.
					if (showPlaceholder == false)
						bitmap = placeholderBitmap;
					else
						bitmap = downloadBitmap(key, cachePath, downloadingUrls, skipThumbnailCache, useDownloadCache, allowVideoDownload, allowImageDownload);

					if (bitmap == null)
					{
						// Icon name priority: the extension of the MimeEntry for the recorded
						// Content-Type, else keyExtension when no type was recorded, else the url
						// itself; a recorded type with no entry also keeps the url.
						if (loadExtensionOnError)
						{
							// fall back to a file-type icon named after the content type, the given name or the url
							String iconKey = key;
							String mimeType = null;
							if (downloadingUrls.containsKey(key))
							{
								mimeType = downloadingUrls.get(key).mimeType;
							}
							if (mimeType == null)
							{
								if (keyExtension != null)
								{
									iconKey = keyExtension;
								}
							}
							else
							{
								MimeEntry mEntry = StoreProvider.getSettingsStore(appContext).getEntryByType(mimeType);
								if (mEntry != null)
								{
									if (mEntry.extension != null)
									{
										iconKey = mEntry.extension;
									}
								}
							}
							bitmap = loadFileBitmap(FileUtils.fileNameFromUrl(iconKey));
						}
					}
				}
				catch (Exception ex)
				{
					// Same icon fallback when downloadBitmap throws, for example on a malformed
					// url or on closing the stream.
					if (loadExtensionOnError)
					{
						String iconKey = key;
						String mimeType = null;
						if (downloadingUrls.containsKey(key))
						{
							mimeType = downloadingUrls.get(key).mimeType;
						}
						if (mimeType == null)
						{
							if (keyExtension != null)
							{
								iconKey = keyExtension;
							}
						}
						else
						{
							MimeEntry mEntry = StoreProvider.getSettingsStore(appContext).getEntryByType(mimeType);
							if (mEntry != null)
							{
								if (mEntry.extension != null)
								{
									iconKey = mEntry.extension;
								}
							}
						}
						bitmap = loadFileBitmap(FileUtils.fileNameFromUrl(iconKey));
					}
					else
					{
						bitmap = null;
					}
				}
			}
			else
			{
				bitmap = loadCachedThumbnail(key, useThumbnails, appContext);
				if (bitmap == null)
				{
					bitmap = loadFileBitmap(key);
				}
			}
		}
		putCache(key,bitmap);
		return bitmap;
	}
}
