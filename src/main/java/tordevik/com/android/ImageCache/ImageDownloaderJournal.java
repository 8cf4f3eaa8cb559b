/*
 * Keeps journal post images as files in a hidden .Tordevik/Journal folder on external storage, one
 * file per post id. A lazily created single instance owns the folder, which the constructor
 * creates if it is absent. getImageforPost and writeBitmapforPost do their file I/O on the
 * caller's thread, with no memory cache.
 */
package tordevik.com.android.ImageCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageDownloaderJournal {

    private static ImageDownloaderJournal instance;

    public static ImageDownloaderJournal getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new ImageDownloaderJournal();
        return instance;
    }

	private File directory;
    private ImageDownloaderJournal() {

        File sdCard = Environment.getExternalStorageDirectory();

        // Reading and writing here need external storage access. If mkdirs fails, later reads find
        // no file, and writes fail into the caught exception.
        directory = new File(sdCard.getAbsolutePath() + "/.Tordevik/Journal");
        if (!directory.exists())
            directory.mkdirs();
    }
    
    /**
     * Returns null when the file is absent or decoding throws. The finally block closes the stream
     * even after the early return.
     */
    public Bitmap getImageforPost(String postId) {

    	
        	File file = new File(directory, postId + ".jpg");
            if (file.exists()) {
            	FileInputStream streamIn = null;
            	
            	try {
            		streamIn = new FileInputStream(file);
            		return BitmapFactory.decodeStream(streamIn);
            	} catch (Exception ex) {
            		ex.printStackTrace();
            	}
            	finally {
            		if (streamIn != null) {
            			try {
							streamIn.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
            		}
            	}
            }
        

        return null;
    }
    
    /**
     * Replaces any existing file for postId. Failures, including a null image, are printed rather
     * than thrown, so callers cannot tell whether the save worked.
     */
    public void writeBitmapforPost(String postId, Bitmap image) {
    	FileOutputStream out = null;

        try {

            File f = new File(directory, postId + ".jpg");
            out = new FileOutputStream(f);
            image.compress(Bitmap.CompressFormat.PNG, 80, out);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if (out != null)
                	out.close();
            } catch(Exception ex){
            	ex.printStackTrace();
            }
        }
    }
    


}
