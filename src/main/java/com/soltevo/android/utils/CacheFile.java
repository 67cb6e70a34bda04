/*
 * Wraps either a plain file path or a "content:" URI behind one set of file operations. setup
 * decides which backing object to build: a java.io.File for ordinary paths, or a DocumentFile for
 * content URIs, where it prefers the tree form when it names the same document. exists,
 * lastModified and getAbsolutePath each read whichever object was built. openInputStream stores
 * the stream it returns, and for documents also the descriptor behind it. close then flushes,
 * syncs and releases every stored resource.
 */
package com.soltevo.android.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class CacheFile {

    public static final String TAG = "x";
    public static long counter;
    public FileChannel channel;
    /**
     * Filled by openInputStream when the source is a document; close syncs its descriptor and then
     * closes it.
     */
    public ParcelFileDescriptor parcelDescriptor;
    public DocumentFile documentFile;
    public File file;
    FileInputStream inputStream;
    FileOutputStream outputStream;
    Context context;
    String path;
    String mode;
    private RandomAccessFile randomAccessFile;
    /**
     * Only setup writes this, from the mode string. It stays false unless the mode is exactly "r".
     */
    private boolean readOnly;

    public CacheFile(String path, String mode, Context context) {
        setup(path,mode, context);
    }

    public CacheFile(String path, Context context)
    {
        setup(path,null, context);
    }

    /**
     * Both constructors delegate here. The mode may be null, which leaves readOnly at its default
     * of false.
     */
    private void setup(String path1, String mode1, Context context1)
    {
        context = context1;
        // path must be assigned before the next line, because isContentUri reads the field rather
        // than the parameter.
        path = path1;
        mode = mode1;
        boolean isFile = path1 != null && !isContentUri();

        // Plain paths stop here, so documentFile stays null and every later method falls back to
        // file.
        if(isFile) {
            try {
                file = new File(path1);
            } catch (Exception e) {
            }
            return;
        }

        if(documentFile == null) {
            // Both the single-document and the tree wrappers are built for the same URI, so the
            // comparison below can choose between them.
            DocumentFile doc1 = DocumentFile.fromSingleUri(context, Uri.parse(path1));
            DocumentFile doc2 = DocumentFile.fromTreeUri(context, Uri.parse(path1));
            // Mode examples: "w" or "rw" set readOnly to false, exactly "r" sets it to true, and
            // any other text leaves it unchanged.
            if(mode != null)
            {
                if(mode.contains("w"))
                {
                    readOnly = false;
                }
                else if(mode.contentEquals("r"))
                {
                    readOnly = true;
                }
            }
            // prefer the tree document when it points at the same location as the single document
            String u1 = doc2 == null ? null : FileUtils2.getAfterColon(doc2.getUri().toString());
            String u2 = doc1 == null ? null : FileUtils2.getAfterColon(doc1.getUri().toString());
            if(doc2 != null && u1.equals(u2))
            {
                documentFile = doc2;
                return;
            }
            // Falls back to the single-document wrapper. If both wrappers are null, documentFile
            // stays null and exists() reports false.
            if(doc1 != null)
            {
                documentFile = doc1;
            }
        }
    }



    /**
     * Each resource is released in its own try block, so a failure on one does not stop the later
     * ones from closing. Output is flushed, and channels and descriptors are synced, before they
     * are closed so that written data reaches storage.
     */
    public final void close()
    {
        if(inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch(Exception e)
            {
            }
        }

        if(outputStream != null)
        {
            try
            {
                outputStream.flush();
            }
            catch(Exception e)
            {

            }
            try
            {
                outputStream.close();
            }
            catch(Exception e)
            {
            }
        }

        if(channel != null)
        {
            try
            {
                // The true argument asks the channel to write file metadata as well as content.
                channel.force(true);
            }
            catch(Exception e)
            {
            }
            try
            {
                channel.close();
            }
            catch(Exception e)
            {
            }
        }

        if(randomAccessFile != null)
        {
            try
            {
                randomAccessFile.getFD().sync();
            }
            catch(Exception e)
            {
            }
            try
            {
                randomAccessFile.close();
            }
            catch(Exception e)
            {
            }
        }

        if(parcelDescriptor != null)
        {
            try
            {
                parcelDescriptor.getFileDescriptor().sync();
            }
            catch(Exception e)
            {
            }
            try
            {
                parcelDescriptor.close();
            }
            catch(Exception e)
            {
            }
        }
    }

    final boolean isContentUri()
    {
        if(path == null || !path.startsWith("content:"))
        {
            return false;
        }
        else
        {
            return true;
        }
    }


    public final boolean exists()
    {

        // documentFile is checked first. With neither object built, the method returns false
        // rather than throwing.
        if(documentFile != null)
        {
            return documentFile.exists();
        }
        else if(file != null)
        {
            return file.exists();
        }
        else
        {
            return false;
        }
    }


    /**
     * Each call replaces the stored stream, and for documents the stored descriptor too. close()
     * reaches only the latest ones, so pair each open with one close. If neither backing object
     * exists, the current field value is returned, which is null on a fresh instance.
     */
    public final InputStream openInputStream() throws FileNotFoundException
    {
        if(documentFile != null)
        {
            // Opens the document read-only through the content resolver. This throws
            // FileNotFoundException when the provider cannot open it.
            parcelDescriptor = context.getContentResolver().openFileDescriptor(documentFile.getUri(), "r");
            inputStream = new FileInputStream(parcelDescriptor.getFileDescriptor());
        }
        else if(file != null)
        {
            inputStream = new FileInputStream(file);
        }

        return inputStream;
    }



    /**
     * The branch is picked by the path's scheme. The result is 0 when the matching backing object
     * was never built.
     */
    public final long lastModified()
    {
        long val = 0;

        if(isContentUri())
        {
            if(documentFile != null)
            {
                val = documentFile.lastModified();
            }
        }
        else
        {
            if(file != null)
            {
                val = file.lastModified();
            }
        }

        return val;
    }


    public final String getAbsolutePath()
    {

        String val = null;

        // Content URIs are turned into a file system path by resolveDocumentPath. The result can
        // be null when that mapping fails.
        if(isContentUri())
        {
            if(documentFile != null)
            {
                val = resolveDocumentPath();
            }
        }
        else
        {
            if(file != null)
            {
                val = file.getAbsolutePath();
            }
        }

        return val;
    }

    // maps a document id such as "primary:dir/file" to a file system path on external storage
    private String resolveDocumentPath()
    {
        try
        {
            String docId = null;

            if (Build.VERSION.SDK_INT >= 19) {
                docId = DocumentsContract.getDocumentId(documentFile.getUri());
            }
            // The id splits at its first colon into a volume label and a relative path. For
            // example, "primary:Music/a.mid" gives "primary" and "Music/a.mid".
            String type = docId.substring(0, docId.indexOf(":"));
            String relativePath = docId.substring(docId.indexOf(":") + 1);

            if (Build.VERSION.SDK_INT >= 19) {
                File[] paths = context.getExternalFilesDirs(null);
                File primaryPath = paths[0];

                // Worked example: an app files dir of "/storage/emulated/0/Android/data/pkg/files"
                // has "/Android/" at index 19. Keeping characters 0–19 gives
                // "/storage/emulated/0/", and adding the relative path gives
                // "/storage/emulated/0/Music/a.mid".
                if (docId.startsWith("primary:")) {
                    String primaryPath2 = primaryPath.getAbsolutePath();

                    int endIndex = primaryPath2.indexOf("/Android/");

                    if (endIndex > 0) {
                        return primaryPath2.substring(0, endIndex + 1) + relativePath;
                    }
                }

                // For other volumes, each app files dir is searched for the volume label. The text
                // before the first match becomes the prefix of the rebuilt path.
                for (int i = 0; i < paths.length; i++) {
                    String testPath = paths[i].getAbsolutePath();


                    int endPathIndex = testPath.indexOf(type);

                    if (endPathIndex > 0) {
                        return testPath.substring(0, endPathIndex) + "/" + type + "/" + relativePath;
                    }
                }
            }

        }
        catch(Exception e)
        {
        }
        // Reached when no directory matches or any step throws, since every exception above is
        // swallowed.
        return null;
    }
}
