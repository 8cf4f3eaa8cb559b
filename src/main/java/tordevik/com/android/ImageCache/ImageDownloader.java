/*
 * Loads dog pictures into ImageViews through three layers: an in-memory map keyed by dog id, image
 * files in an app-private folder, and a network fetch through Api.getDogPicture. displayImage
 * shows the cached bitmap or a placeholder at once. A SdCardImageLoader thread then reads the
 * file, and asks the API when the file is missing or unreadable, or when a refresh is forced.
 * MyAsyncTaskCompleteListener shrinks each fetched bitmap, stores it in the map, shows it if the
 * view still carries the same id tag, and hands it to a SdcardImageWriter thread that saves it.
 * All of these share imageMap and directory of the single instance.
 */
package tordevik.com.android.ImageCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Context;
import android.widget.ImageView;

import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskStatusListener;
import tordevik.com.android.communication.ServiceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

public class ImageDownloader {

    /**
     * Memory cache keyed by dog id, filled by setCache, the disk loader and the network listener;
     * this class only adds entries and never removes them.
     */
    private HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();
    private long cacheDuration;

    private static ImageDownloader instance;

    /**
     * Uses the application-wide context from FBApplication, so callers need no context of their
     * own.
     */
    public static ImageDownloader getInstance() {
        return getInstance(FBApplication.get());
    }

    /**
     * The one downloader; its files lie in the app's TordeVik/Dogs folder.
     */
    public static ImageDownloader getInstance(Context context) {
        // The first call creates the instance and fixes its folder; any context passed on a later
        // call is ignored.
        if (instance != null) {
            return instance;
        }

        instance = new ImageDownloader(context);
        return instance;
    }

	private File directory;
    private ImageDownloader(Context context) {

        // Lives in internal storage, so reading and writing these files needs no storage
        // permission.
        directory = new File(context.getFilesDir(), "TordeVik/Dogs");
        if (!directory.exists())
            directory.mkdirs();
    }
    
    /**
     * Checks memory, then the file named dog_id plus ".jpg", on the calling thread, and returns
     * null if neither yields a bitmap. A bitmap decoded from disk is returned without being put
     * into imageMap.
     */
    public Bitmap getImage(String dog_id) {

    	Bitmap item = null;
    	
        if (imageMap.get(dog_id) != null) {
            item = imageMap.get(dog_id);
        } else {
        	
        	File file = new File(directory, dog_id + ".jpg");
            if (file.exists()) {
            	
            	try (FileInputStream streamIn = new FileInputStream(file)) {
            		return BitmapFactory.decodeStream(streamIn);
            	} catch (Exception ex) {
            		ex.printStackTrace();
            	}
            }
        }
        
        
        return item;
    }
    
    public void setCache(String dog_id, Bitmap bmp) {
    	// Null ids or null bitmaps are dropped without notice; an existing entry for the same id
    	// is replaced.
    	if ((bmp != null) && (dog_id != null))
    			this.imageMap.put(dog_id, bmp);
    }

    /**
     * dog_id must be non-null, since equals is called on it. This variant always refreshes from
     * the network, even after showing the memory copy, and passes forceDownload as true to the
     * loader.
     */
    public void displayImage(String authToken, String dog_id, ImageView dogImage, int bg_dog) {
    	
    	// No dog id set, just show the default image
        if (dog_id.equals("-1") || dog_id.equals("")) {
            dogImage.setImageResource(bg_dog);
            return;
        }

        // The tag records which dog this view currently wants. Later results from threads and
        // callbacks compare against it, so a reused view does not show an older dog's picture.
        dogImage.setTag(dog_id);

        // check if the image is in the memory
        if (imageMap.get(dog_id) != null) {
            dogImage.setImageBitmap(imageMap.get(dog_id));
            Api.get(dogImage.getContext()).getDogPicture(authToken, dog_id, new MyAsyncTaskCompleteListener(dogImage), dog_id);
            return;
        }

        // check if the image is in the sdcard
        dogImage.setImageResource(bg_dog);

        // The placeholder stays until the thread posts the file image or the download arrives.
        SdCardImageLoader imageLoader = new SdCardImageLoader(authToken, dog_id, dogImage, true);
        imageLoader.start();
    }
    
    /**
     * Behaves like the four-argument version, except that a network refresh happens only when
     * forceDownload is true or no usable file exists.
     */
    public void displayImage(String authToken, String dog_id, ImageView dogImage, int bg_dog, boolean forceDownload) {
        if (dog_id.equals("-1") || dog_id.equals("")) {
            dogImage.setImageResource(bg_dog);
            return;
        }

        dogImage.setTag(dog_id);

        // check if the image is in the memory
        if (imageMap.get(dog_id) != null) {
        	dogImage.setImageBitmap(imageMap.get(dog_id));
            if (forceDownload) 
                Api.get(dogImage.getContext()).getDogPicture(authToken, dog_id, new MyAsyncTaskCompleteListener(dogImage), dog_id);
            return;
        }

        // check if the image is in the sdcard
        dogImage.setImageResource(bg_dog);

        SdCardImageLoader imageLoader = new SdCardImageLoader(authToken, dog_id, dogImage, forceDownload);
        imageLoader.start();
    }

    private class MyAsyncTaskCompleteListener implements AsyncTaskStatusListener {

        ImageView imageRef;

        public MyAsyncTaskCompleteListener(ImageView imageRef) {
            this.imageRef = imageRef;
        }

        @Override
        public void onTaskCompleted(String requestCode,
                List result) {
            // Only the first element of result is read, and its extras are cast to Bitmap; a null
            // bitmap leaves the cache, the view and the disk unchanged.
            ServiceResponse s = ((ServiceResponse)result.get(0));
            final Bitmap dogImage1 = (Bitmap) s.get_extras();

            if (dogImage1 != null) {
            	Bitmap dogImage;

                // large images are scaled down to half size
                if (dogImage1.getWidth() > 320) {
                    dogImage = Bitmap.createScaledBitmap(dogImage1, (dogImage1.getWidth() / 2) - 1,
                            (dogImage1.getWidth() >  320 ? (dogImage1.getHeight() / 2) - 1 : dogImage1.getHeight() - 1), true);
                }
                else {
                    dogImage = Bitmap.createScaledBitmap(dogImage1, dogImage1.getWidth() - 1,
                            (dogImage1.getWidth() >  320 ? (dogImage1.getHeight() / 2) - 1 : dogImage1.getHeight() - 1), true);
                }

                // The unscaled bitmap is freed at once, because only the scaled copy is cached,
                // shown and written.
                dogImage1.recycle();

                // Keyed by requestCode, so the cache key, the tag check and the file name all rely
                // on it being the dog id.
                imageMap.put(requestCode + "", dogImage);

                String new_tag = imageRef.getTag() + "";
                if (new_tag.equals(requestCode)) {
                    // post runs the update on the view's UI thread, because this callback may
                    // arrive on another thread.
                    imageRef.post(new Runnable() {
                        public void run() {
                            imageRef.setImageBitmap(dogImage);
                        }
                    });
                }

                // Saving runs on its own thread, so file I/O does not hold up the callback.
                SdcardImageWriter imageWriter = new SdcardImageWriter(requestCode + "", dogImage);
                imageWriter.start();
            }
        }

        @Override
        public void onTaskError(String requestCode,
                ServiceResponse error) {
        }

    }

    private class SdCardImageLoader extends Thread {

        private String dog_id;
        private ImageView dogImageView;
        private String mAccessToken;
        private boolean forceDownload;
        
        public SdCardImageLoader(String authToken, String dog_id, ImageView dogImage, boolean forceDownload) {
            this.dog_id = dog_id;
            this.mAccessToken = authToken;
            this.dogImageView = dogImage;
            this.forceDownload = forceDownload;
        }

        @Override
        public void run() {
            // Runs off the UI thread, so reading and decoding the file do not block drawing.
            File file = new File(directory, dog_id + ".jpg");
            if (file.exists()) {
                
            	FileInputStream streamIn = null;
                try {
                    streamIn = new FileInputStream(file);
                    final Bitmap bitmap = BitmapFactory.decodeStream(streamIn);

                    if (bitmap != null) {

                        // Both the cache write and the view update are posted to the UI thread,
                        // and the view changes only if its tag still equals this dog id.
                        dogImageView.post(new Runnable() {
                            public void run() {
                                imageMap.put(dog_id, bitmap);
                                if (dog_id.equals(dogImageView.getTag()))
                                    dogImageView.setImageBitmap(bitmap);
                            }
                        });

                    }
                    else {
                        Api.get(dogImageView.getContext()).getDogPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImageView), dog_id);
                        // Cleared so that the forced refresh below does not send a second request
                        // for the same dog.
                        this.forceDownload = false;
                    }

                    if (this.forceDownload)
                        Api.get(dogImageView.getContext()).getDogPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImageView), dog_id);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                	if (streamIn != null)
                		try {
							streamIn.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
                }
            } else {
                // No file yet, so the download happens whatever forceDownload says.
                Api.get(dogImageView.getContext()).getDogPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImageView), dog_id);
            }
        }

    }

    private class SdcardImageWriter extends Thread {

        String dog_id;
        Bitmap image;

        public SdcardImageWriter(String dog_id, Bitmap image) {
            this.dog_id = dog_id;
            this.image = image;
        }

        @Override
        public void run() {

        	FileOutputStream out = null;

            try {

                // Overwrites any earlier file for this id, which getImage and SdCardImageLoader
                // read back later; errors while closing are ignored.
                File f = new File(directory, dog_id + ".jpg");
                out = new FileOutputStream(f);
                image.compress(Bitmap.CompressFormat.PNG, 80, out);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try{
                    if (out != null)
                    	out.close();
                } catch(Exception ex){}
            }
        }
    }
}
