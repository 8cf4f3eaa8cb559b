package tordevik.com.android.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class JournalUtils {

    private static JournalUtils INSTANCE;
    public static final String STARTING_DATE = "1970-01-01T00:00:00.000Z";

    private String defaultJson;

    private JournalUtils(){}

    public static JournalUtils getInstance(String dog_slug){

        if (INSTANCE == null){

            INSTANCE = new JournalUtils();
        }

        return INSTANCE;
    }

    public static JSONObject getJournalCache(String slug){

        File sdCard = Environment.getExternalStorageDirectory();

        JSONObject json = getDefaultJson();

        File dir = new File (sdCard.getAbsolutePath() + "/.Tordevik/JournalPosts");
        if (!dir.exists()) dir.mkdirs();

        File file = new File (dir, slug+".json");
        if(file.exists()){

            String str = readFile(file);

            try {
                json = new JSONObject(str);

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return json;
    }

    public static void cleatJournalCache(){

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/.Tordevik/JournalPosts");
        if (dir.exists()) {

            File[] listFile = dir.listFiles();

            for(File file : listFile)
                file.delete();

            dir.delete();
        }

    }

    public static void clearDogJournalCache(String slug){

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/.Tordevik/JournalPosts/"+slug+".json");
        if (dir.exists()) dir.delete();

    }

    private static String readFile(File file){

        Scanner scanner;
        String str = "";

        try {
            scanner = new Scanner(file);

            while (scanner.hasNextLine()){
                str += scanner.nextLine();
            }

            scanner.close();
        } catch (FileNotFoundException e) {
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
            json = null;
        }

        return json;
    }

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

            JSONArray kitty = oldJSON.getJSONArray("journal_posts");

            int length = kitty.length();



        }catch (Exception ex){
            ex.printStackTrace();
        }

        return oldJSON;
    }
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

    public static void removeAndSavePosts(String slug, JSONObject json){


        try {
            JSONObject oldJSON = getJournalCache(slug);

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

            String time = oldJSON.getString("last_sync_time");

            writeToFile(slug, time, oldJSON);

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }



    public static void writeToFile(String slug, String sync, JSONObject json){

        File sdCard = Environment.getExternalStorageDirectory();

        File dir = new File (sdCard.getAbsolutePath() + "/.Tordevik/JournalPosts");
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

            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

}
