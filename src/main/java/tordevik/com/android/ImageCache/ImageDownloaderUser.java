/*
 * Caches user pictures in memory by id and as files in a .Tordevik/User folder on external
 * storage, fetching them through Api.getUserPicture and drawing each one clipped to a circle.
 * displayUserImage tags the ImageView with the id, then shows a memory hit or starts a worker
 * thread that reads the file. A memory or disk hit is shown and then refreshed by a network
 * request. The request's callback scales the image, stores it unrounded in the map, draws it if
 * the tag still matches, and writes it to disk on another thread. Ids must parse as int because
 * requests pass them as integers.
 */
package tordevik.com.android.ImageCache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.widget.ImageView;

import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

public class ImageDownloaderUser {
    /**
     * Holds scaled, unrounded bitmaps keyed by the decimal taskID; rounding is applied each time
     * one is shown.
     */
    private HashMap<String, Bitmap> imageMap = new HashMap<>();
    private File directory;
    private long cacheDuration;
    private static ImageDownloaderUser instance;

    private ImageDownloaderUser() {
        // Unlike the dog cache, this folder is on shared external storage rather than in the app's
        // private files; mkdirs makes both levels.
        File sdCard = Environment.getExternalStorageDirectory();
        this.directory = new File(sdCard.getAbsolutePath() + "/.Tordevik/User");
        if (!this.directory.exists())
            this.directory.mkdirs();
    }

    public static ImageDownloaderUser getInstance() {
        // Created lazily with no locking and no context; the folder is fixed by the first call.
        return
                ImageDownloaderUser.instance != null ?
                        ImageDownloaderUser.instance : (ImageDownloaderUser.instance = new ImageDownloaderUser());
    }

    public void displayUserImage(String mAccessToken, String dog_id, ImageView dogImage, int bg_dog) {
        // The ids -1, 0 and the empty string mean no picture: only the placeholder is set, with no
        // tag change and no request.
        if (!dog_id.equals("-1") && !dog_id.equals("") && !dog_id.equals("0")) {
            if (imageMap.get(dog_id) != null){
                // A memory hit is rounded and shown at once, then fetched again; Integer.parseInt
                // throws NumberFormatException here for a non-numeric id.
                dogImage.setImageBitmap(getRoundedBitmap(imageMap.get(dog_id)));
                dogImage.setTag(dog_id);
                Api.get(dogImage.getContext()).getUserPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImage), Integer.parseInt(dog_id));
            }else {
                dogImage.setImageResource(bg_dog);
                dogImage.setTag(dog_id);
                SdCardImageLoader imageLoader = new SdCardImageLoader(mAccessToken, dog_id, dogImage);
                imageLoader.start();
            }
        } else {
            dogImage.setImageResource(bg_dog);
        }
    }

    /**
     * Follows the same flow as the dog downloader's callback, but with int task ids, a null check
     * on the received bitmap, and rounding left until display time.
     */
    private class MyAsyncTaskCompleteListener implements AsyncTaskCompleteListener {
        ImageView imageRef;

        public MyAsyncTaskCompleteListener(ImageView imageRef) {
            this.imageRef = imageRef;
        }

        @Override
        public void onTaskCompleted(int taskID, List response) {
            ServiceResponse item = (ServiceResponse) response.get(0);
            final Bitmap img_receive = (Bitmap) item.get_extras();
            if (img_receive != null) {
                // Large images are halved before caching
                int down_x = 0;
                int down_y = 0;
                // Example: 800x600 becomes 400x300 and is scaled to 399x299, while a 320-wide
                // image keeps its size less one pixel each way.
                if (img_receive.getWidth() > 320) {
                    down_x = img_receive.getWidth() / 2;
                    down_y = img_receive.getHeight() / 2;
                } else {
                    down_x = img_receive.getWidth();
                    down_y = img_receive.getHeight();
                }
                final Bitmap dogImage = Bitmap.createScaledBitmap(img_receive, down_x - 1, down_y - 1, true);
                img_receive.recycle();

                // This string key matches displayUserImage's lookup only if the id was written in
                // plain decimal: task 42 matches "42" but not "042".
                ImageDownloaderUser.this.imageMap.put("" + taskID, dogImage);
                // The tag holds the String id set by displayUserImage, and the Integer unboxes for
                // ==, so tag "42" equals task 42 by value.
                Integer dog_id = Integer.parseInt("" + imageRef.getTag());
                if (dog_id == taskID) {
                    imageRef.post(new Runnable() {
                        @Override
                        public void run() {
                            // Rounding runs on the UI thread inside the posted runnable and
                            // allocates a new bitmap for each display.
                            Bitmap dogImg=getRoundedBitmap(dogImage);
                            imageRef.setImageBitmap(dogImg);
                            imageRef.invalidate();
                        }
                    });
                }
                SdcardImageWriter imageWriter = new SdcardImageWriter("" + taskID, dogImage);
                imageWriter.start();
            }
        }

        @Override
        public void onTaskError(int taskID, ServiceResponse response) {
        }
    }

    /**
     * Writes the unrounded bitmap to id.jpg on a background thread; errors on close are dropped.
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
            File myImage = new File(ImageDownloaderUser.this.directory, dog_id + ".jpg");
            try {
                fStream = new FileOutputStream(
                        myImage);
                image.compress(Bitmap.CompressFormat.PNG, 80, fStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fStream != null) {
                    try {
                        fStream.close();
                    } catch (Exception e) {
                        //Exceptions on closing.  No recovery.
                    }
                }
            }
        }
    }

    /**
     * Shows the file copy if it decodes, then requests the network picture as well, so the disk
     * image stands in only until the refreshed one arrives.
     */
    private class SdCardImageLoader extends Thread {
        private String dog_id;
        private String mAccessToken;
        private ImageView dogImageView;


        public SdCardImageLoader(String mAccessToken, String dog_id, ImageView dogImage) {
            this.dog_id = dog_id;
            this.mAccessToken = mAccessToken;
            this.dogImageView = dogImage;
        }

        @Override
        public void run() {
            final File myImage = new File(ImageDownloaderUser.this.directory, dog_id + ".jpg");
            if (myImage.exists()) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(myImage);
                    // A null decode skips drawing but still falls through to the request below.
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap != null){
                        ((Activity) dogImageView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Leaves the view alone when it was rebound to another user before
                                // this runs.
                                if (!dog_id.equals(dogImageView.getTag())) {
                                    return;
                                }
                                Bitmap bmp=getRoundedBitmap(bitmap);
                                dogImageView.setImageBitmap(bmp);
                            }
                        });
                    }
                    // Reached only if nothing before it threw, so a failed Activity cast also
                    // skips the request; the else branch below is outside the try.
                    Api.get(dogImageView.getContext()).getUserPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImageView), Integer.parseInt(dog_id));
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
                Api.get(dogImageView.getContext()).getUserPicture(mAccessToken, dog_id,
                        new MyAsyncTaskCompleteListener(dogImageView), Integer.parseInt(dog_id));
            }

        }

    }
    /**
     * Clips a bitmap to a disc. A circle of radius width/2, centred on the image, is drawn into a
     * transparent ARGB_8888 canvas, and SRC_IN then keeps source pixels only where that circle has
     * alpha. For 100x100 the disc touches all four edges and the corners go clear. For 100x80 the
     * radius of 50 runs past the 80-pixel height, so the top and bottom are cut flat.
     */
    private Bitmap getRoundedBitmap(Bitmap bitmap){

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the opaque alpha of this grey matters, because SRC_IN takes its colour from the
        // bitmap.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;

    }
}
