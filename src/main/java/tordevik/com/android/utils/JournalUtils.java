/*
 * Keeps a cached copy of each dog's journal posts as one JSON file per slug in the app's internal
 * storage. Each file holds a "last_sync_time" string and a "journal_posts" array whose entries
 * wrap a "post" object with an integer "id". getJournalCache loads a file, or the empty default
 * when there is none. addAndRemovePosts and the appendPosts overloads merge a server response into
 * that object in memory. writeToFile and removeAndSavePosts write it back. Failures are printed
 * and swallowed, so callers get back the unchanged, partly changed or default object instead of an
 * exception.
 */
package tordevik.com.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class JournalUtils {

    /**
     * Created lazily by getInstance, which returns this same object whatever slug it is given;
     * none of the static methods read it.
     */
    private static JournalUtils INSTANCE;
    /**
     * Sync time placed into a fresh default cache, in ISO-8601 UTC form.
     */
    public static final String STARTING_DATE = "1970-01-01T00:00:00.000Z";

    private String defaultJson;

    private JournalUtils(){}

    public static JournalUtils getInstance(String dog_slug){

        if (INSTANCE == null){

            INSTANCE = new JournalUtils();
        }

        return INSTANCE;
    }

    /**
     * The app's folder of cached journal posts, one <dog slug>.json each (ExtStorageCleanerRunnable
     * moved the external .Tordevik/JournalPosts there).
     */
    private static File getJournalDir(Context context){

        return new File (context.getFilesDir(), "TordeVik/JournalPosts");
    }

    public static JSONObject getJournalCache(Context context, String slug){

        // Starting from the default means a missing or empty file yields an empty post list
        // stamped with STARTING_DATE.
        JSONObject json = getDefaultJson();

        File dir = getJournalDir(context);
        if (!dir.exists()) dir.mkdirs();

        File file = new File (dir, slug+".json");
        if(file.exists()){

            String str = readFile(file);

            try {
                // If parsing fails, the exception is printed and the default built above is
                // returned instead.
                json = new JSONObject(str);

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return json;
    }

    public static void cleatJournalCache(Context context){

        File dir = getJournalDir(context);
        if (dir.exists()) {

            // The files are deleted first because File.delete removes a directory only when it is
            // empty.
            File[] listFile = dir.listFiles();

            for(File file : listFile)
                file.delete();

            dir.delete();
        }

    }

    public static void clearDogJournalCache(Context context, String slug){

        // Only this slug's file is removed; the directory and other dogs' caches stay.
        File dir = new File (getJournalDir(context), slug+".json");
        if (dir.exists()) dir.delete();

    }

    private static String readFile(File file){

        Scanner scanner;
        String str = "";

        try {
            scanner = new Scanner(file);

            while (scanner.hasNextLine()){
                // Lines are joined with no separator, which JSON parsing tolerates because line
                // breaks between tokens are only whitespace.
                str += scanner.nextLine();
            }

            scanner.close();
        } catch (FileNotFoundException e) {
            // A missing file returns an empty string.
            e.printStackTrace();
        }

        return str;
    }


    public static JSONObject getDefaultJson(){

        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("last_sync_time", STARTING_DATE);


            JSONArray array = new JSONArray();
            json.put("journal_posts", array);
        } catch (Exception e) {
            e.printStackTrace();
            // A null return propagates through getJournalCache to its callers.
            json = null;
        }

        return json;
    }

    /**
     * Mutates and returns oldJSON: it deletes cached entries whose post id is listed in "removed",
     * then rebuilds the list with the response's posts first and the surviving cached ones after.
     * Example: cached ids [3,2,1], removed [2], new [5,4] gives [5,4,3,1]. If newJSON lacks
     * "journal_posts", the removals are already applied but no posts are added.
     */
    public static JSONObject addAndRemovePosts(JSONObject oldJSON, JSONObject newJSON){


        try {
            JSONArray cachedArray = oldJSON.getJSONArray("journal_posts");

            if (newJSON.has("removed")){
                JSONArray removedIds = newJSON.getJSONArray("removed");
                for (int i = 0; i < removedIds.length(); i++) {
                    int removedId = removedIds.getInt(i);
                    for(int j = 0; j < cachedArray.length(); j++){
                        int postID = cachedArray.getJSONObject(j).getJSONObject("post").getInt("id");
                        if(postID == removedId) {
                            // Breaking after the first match keeps j valid and removes one entry
                            // per listed id.
                            cachedArray.remove(j);
                            break;
                        }
                    }
                }
            }

            JSONArray newPostsArray = newJSON.getJSONArray("journal_posts");

            // New posts go first, followed by the remaining cached ones
            JSONArray temp = new JSONArray();

            for(int i = 0; i < newPostsArray.length(); i++){
                temp.put(newPostsArray.get(i));
            }

            for (int i = 0; i<cachedArray.length(); i++){
                temp.put(cachedArray.get(i));
            }

            oldJSON.put("journal_posts", temp);

            JSONArray posts = oldJSON.getJSONArray("journal_posts");

            int length = posts.length();



        }catch (Exception ex){
            ex.printStackTrace();
        }

        return oldJSON;
    }
    /**
     * Adds newJSON's posts to the end of oldJSON's own array in place; posts already cached are
     * not checked for duplicates.
     */
    public static JSONObject appendPosts(JSONObject oldJSON, JSONObject newJSON){
        try {


            JSONArray oldArray = oldJSON.getJSONArray("journal_posts");
            JSONArray newPostsArray = newJSON.getJSONArray("journal_posts");

            for(int j = 0; j < newPostsArray.length(); j++){
                oldArray.put(newPostsArray.get(j));
            }


        }catch (Exception ex){
            ex.printStackTrace();
        }
        return oldJSON;
    }

    /**
     * appendPosts, and each new post gets the "unread" flag (PostView's red dot) markUnread, all
     * but the post of the given slug (the one the user just wrote).
     */
    public static JSONObject appendPosts(JSONObject oldJSON, JSONObject newJSON, String postSlug, boolean markUnread){
        try {
            // JSONArray.put stores references, so after appending, setting "unread" on these post
            // objects also changes the entries now in oldJSON.
            JSONArray posts = newJSON.getJSONArray("journal_posts");
            appendPosts(oldJSON, newJSON);

            for(int j = 0; j < posts.length(); j++){
                JSONObject post = posts.getJSONObject(j).getJSONObject("post");
                if (!post.optString("slug").equals(postSlug)) {
                    post.put("unread", markUnread);
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return oldJSON;
    }

    /**
     * Deletes from the saved cache every post whose id appears in json's "removed" or
     * "journal_posts", then rewrites the file; the incoming posts are not added. Example: cached
     * ids [4,3,2], removed [2], and an incoming post with id 4 leaves [3] on disk.
     */
    public static void removeAndSavePosts(Context context, String slug, JSONObject json){


        try {
            JSONObject oldJSON = getJournalCache(context, slug);

            JSONArray cachedArray = oldJSON.getJSONArray("journal_posts");


            if (json.has("removed")){
                JSONArray removedIds = json.getJSONArray("removed");
                for (int i = 0; i < removedIds.length(); i++) {
                    int removedId = removedIds.getInt(i);
                    for(int j = 0; j < cachedArray.length(); j++){
                        int postID = cachedArray.getJSONObject(j).getJSONObject("post").getInt("id");
                        if(postID == removedId) {
                            cachedArray.remove(j);
                            break;
                        }
                    }
                }
            }

            if(json.has("journal_posts")){

                JSONArray newCachedArray = json.getJSONArray("journal_posts");

                for (int i = 0; i < newCachedArray.length(); i++) {

                    int id = newCachedArray.getJSONObject(i).getJSONObject("post").getInt("id");
                    for(int j = 0; j < cachedArray.length(); j++){
                        int postID = cachedArray.getJSONObject(j).getJSONObject("post").getInt("id");
                        if(postID == id) {
                            cachedArray.remove(j);
                            break;
                        }
                    }
                }
            }

            // The stored time is written back, so this cleanup leaves the sync point unchanged.
            String time = oldJSON.getString("last_sync_time");

            writeToFile(context, slug, time, oldJSON);

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }



    /**
     * Stamps the caller's json with sync, which changes that object, then overwrites the slug's
     * file with its full text.
     */
    public static void writeToFile(Context context, String slug, String sync, JSONObject json){

        File dir = getJournalDir(context);
        if (!dir.exists()) dir.mkdirs();

        File file = new File (dir, slug+".json");

        PrintWriter out = null;

        try {
            json.put("last_sync_time", sync);
            String str = json.toString();
            out = new PrintWriter(new FileOutputStream(file));

            out.write(str);
        }catch (Exception e){

            e.printStackTrace();

        } finally {

            // Done in finally so the stream is closed even when put or write fails; PrintWriter
            // itself swallows I/O errors rather than throwing.
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

}
