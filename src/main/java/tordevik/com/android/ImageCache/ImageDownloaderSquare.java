/*
 * Keeps dog pictures in three places: an in-memory map keyed by id, files in a folder private to
 * the app, and network fetches through Api.getDogPicture. displayImage first sets the ImageView's
 * tag to the id. Later steps, the disk read on a worker thread and the network callback, check
 * that tag before drawing, so a view rebound to another id keeps its newer image. A network result
 * is scaled, passed through Utils.getSquareBitmap, put in the map and drawn. It is then written to
 * disk on its own thread, and later disk loads read that file back.
 */
package tordevik.com.android.ImageCache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Context;
import android.widget.ImageView;

import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskStatusListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

public class ImageDownloaderSquare {
    /**
     * Filled only by network callbacks and keyed by taskID. Neither getImage nor the disk loader
     * adds to it, so an image found only on disk is decoded again each time it is displayed.
     */
    private HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();
    private File directory;
    private long cacheDuration;
    private static ImageDownloaderSquare instance;

    private ImageDownloaderSquare(Context context) {
        // Sits under getFilesDir, so the files are private to the app; mkdirs creates both nested
        // folders on first use.
        this.directory = new File(context.getFilesDir(), "TordeVik/Dogs");
        if (!this.directory.exists())
            this.directory.mkdirs();


    }

    /**
     * Uses the object returned by FBApplication.get() as the context, so callers with no context
     * at hand can still reach the cache.
     */
    public static ImageDownloaderSquare getInstance() {
        return getInstance(FBApplication.get());
    }

    /**
     * The one downloader; its files lie in the app's TordeVik/Dogs folder.
     */
    public static ImageDownloaderSquare getInstance(Context context) {
        // Created lazily with no locking; once an instance exists, the context argument of later
        // calls is ignored, so the first call fixes the folder.
        if (ImageDownloaderSquare.instance != null) return ImageDownloaderSquare.instance;
        else  {
            ImageDownloaderSquare.instance = new ImageDownloaderSquare(context);
            return ImageDownloaderSquare.instance;
        }
    }

    /**
     * Runs on the caller's thread: it checks the map first, then decodes dog_id.jpg and passes it
     * through Utils.getSquareBitmap. Returns null when neither source has the image or decoding
     * throws, and it never starts a download or fills the map.
     */
    public Bitmap getImage(String dog_id) {
        Bitmap img = null;
        if (imageMap.get(dog_id) != null) {
            img = imageMap.get(dog_id);
        } else {
            File myImage = new File(this.directory, dog_id + ".jpg");
            if (myImage.exists() ) {
                try (FileInputStream is = new FileInputStream(myImage)) {
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    img = Utils.getSquareBitmap(bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return img;
    }

    public void displayImage(String mAccessToken, String dog_id, ImageView dogImage,int bg_dog) {
        // On a memory hit the cached bitmap is shown at once, but the picture is still requested,
        // so the callback replaces it and rewrites the file.
        if (imageMap.get(dog_id) != null) {
            dogImage.setImageBitmap(imageMap.get(dog_id));
            dogImage.setTag(dog_id);
            Api.get(dogImage.getContext()).getDogPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImage), dog_id);
        } else {
            // On a miss the placeholder goes in first, then the disk read runs off the UI thread;
            // the loader itself falls back to the network.
            dogImage.setImageResource(bg_dog);
            dogImage.setTag(dog_id);
            SdCardImageLoader imageLoader = new SdCardImageLoader(mAccessToken, dog_id, dogImage);
            imageLoader.start();

        }
    }

    /**
     * Carries a network result through scaling, caching, display and disk write. onTaskError is
     * empty, so after a failed request the view keeps whatever it already shows.
     */
    private class MyAsyncTaskCompleteListener implements AsyncTaskStatusListener {
        ImageView imageRef;

        public MyAsyncTaskCompleteListener(ImageView imageRef) {
            this.imageRef = imageRef;
        }

        @Override
        public void onTaskCompleted(String taskID, List response) {
            ServiceResponse item = (ServiceResponse) response.get(0);
            final Bitmap img_receive = (Bitmap) item.get_extras();
            // Large images are halved before caching
            int down_x = 0;
            int down_y = 0;
            // Only width is tested: 640x480 becomes 320x240, then 319x239 after the minus one
            // below, while 300x900 keeps its size apart from that minus one. Width and height must
            // each be at least 2, or the requested size is zero.
            if (img_receive.getWidth() > 320) {
                down_x = img_receive.getWidth() / 2;
                down_y = img_receive.getHeight() / 2;
            } else {
                down_x = img_receive.getWidth();
                down_y = img_receive.getHeight();
            }

            final Bitmap dogImage = Utils.getSquareBitmap(Bitmap.createScaledBitmap(img_receive, down_x - 1, down_y - 1, true));
            // Frees the received bitmap, so only the scaled result is kept and the response extras
            // must not be used after this.
            img_receive.recycle();

            // Keyed by taskID, while displayImage looks up by dog_id; a later hit relies on taskID
            // matching the dog id passed as the last argument of getDogPicture.
            imageMap.put("" + taskID, dogImage);

            String dog_id = "" + imageRef.getTag();
            // Skips drawing when the view was rebound to another dog while the request ran; post
            // moves the call onto the view's UI thread.
            if (dog_id.equals(taskID)) {
                imageRef.post(new Runnable() {
                    @Override
                    public void run() {
                        imageRef.setImageBitmap(dogImage);
                    }
                });
            }
            SdcardImageWriter imageWriter = new SdcardImageWriter("" + taskID, dogImage);
            imageWriter.start();

        }

        @Override
        public void onTaskError(String taskID, ServiceResponse response) {
        }
    }

    /**
     * Writes one bitmap to dog_id.jpg in the cache folder on its own thread, replacing any older
     * file; on failure the error is printed and the map entry stays in place.
     */
    private class SdcardImageWriter extends Thread {
        String dog_id;
        Bitmap image;

        public SdcardImageWriter(String dog_id, Bitmap image) {
            this.dog_id = dog_id;
            this.image = image;
        }

        @Override
        public void run() {
            FileOutputStream fStream = null;
            File myImage = new File(ImageDownloaderSquare.this.directory, dog_id + ".jpg");
            try {
                fStream = new FileOutputStream(
                        myImage);
                // PNG is lossless, so the quality value 80 has no effect here.
                image.compress(Bitmap.CompressFormat.PNG, 80, fStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fStream != null) {
                    try {
                        fStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Reads dog_id.jpg on a worker thread and calls the network only when the file is absent or
     * the squared result is null, so a file hit is never refreshed from the network.
     */
    private class SdCardImageLoader extends Thread {
        private ImageView dogImageView;
        private String dog_id;
        private String mAccessToken;


        public SdCardImageLoader(String mAccessToken, String dog_id, ImageView dogImage) {
            this.dog_id = dog_id;
            this.mAccessToken = mAccessToken;
            this.dogImageView = dogImage;
        }

        @Override
        public void run() {
            File myImage = new File(ImageDownloaderSquare.this.directory, dog_id + ".jpg");
            if (myImage.exists()) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(myImage);
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    final Bitmap bitmap = Utils.getSquareBitmap(bmp);

                    // The view's context must be an Activity. Any exception in this block, the
                    // cast included, is printed and no download is tried.
                    if (bitmap != null)
                        ((Activity) dogImageView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The tag check runs on the UI thread, so it sees the latest
                                // binding; a view reused for another dog in the meantime is left
                                // alone.
                                if (dog_id.equals(dogImageView.getTag()))
                                    dogImageView.setImageBitmap(bitmap);

                            }
                        });
                    else {
                        Api.get(dogImageView.getContext()).getDogPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImageView), dog_id);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            } else {
                Api.get(dogImageView.getContext()).getDogPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImageView), dog_id);
            }

        }
    }

}
