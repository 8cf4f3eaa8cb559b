/*
 * Keeps JSON caches in the app's internal files folder under TordeVik: a discovered-dogs document
 * per user ID in DiscoverDogs, the user dashboard in Data/userInfo.json, and firmware binaries in
 * Firmware. Each userInfo reader reads and parses the whole file anew on every call and walks
 * user_dashboard.relations, whose entries hold a status and a dog object; nothing is kept in
 * memory between calls. The readers print a failure and fall back to a default such as null,
 * false, a partial set or UNKNOWN. Writers replace a file in full, so setExternalServiceName and
 * updateLocalCache read the dashboard, change it and write the whole document back.
 */
package tordevik.com.android.utils;

import android.content.Context;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheFileUtils {

    /**
     * The outcome of getUserStatus, derived from the owner relations in userInfo.json.
     */
    public enum UserState {
        NO_DOG_AS_OWNER,
        NO_DOG_AVAILABLE_PUBLIC,
        HAS_ONE_DOG_PUBLIC,
        UNKNOWN
    };

    private static CacheFileUtils INSTANCE;

    private CacheFileUtils() {

    }

    /**
     * Created on the first call and reused afterwards. The class has no instance fields, so the
     * instance holds no state, and every other method is static.
     */
    public static CacheFileUtils getINSTANCE(){

        if(INSTANCE == null){

            INSTANCE = new CacheFileUtils();
        }

        return INSTANCE;
    }

    /**
     * Returns the cached document only while discovered_dogs.cache_expires_utc lies in the future.
     * A missing file, unparsable JSON, a missing key or a bad date all give null. The file is
     * named after the stored user ID, so each user has a separate cache.
     */
    public static JSONObject getDiscoverJson(Context context){

        final File dirTordevik = getLocalDataDir(context, "DiscoverDogs");

        final String userID = AppSharedPreferences.getUserID(context);

        final File file = new File(dirTordevik, userID +".json");

        JSONObject result = null;

        if(file.exists()){

            final String jsonString = readFile(file);

            try {

                result = new JSONObject(jsonString);

                final JSONObject innerObj = result.getJSONObject("discovered_dogs");

                final String cacheExpDate = innerObj.getString("cache_expires_utc");

                if(isExpired(cacheExpDate)){

                    result = null;
                }

            } catch (Exception e) {

                e.printStackTrace();

                result = null;
            }
        }

        return result;
    }

    /**
     * The date is read as UTC with millisecond precision, e.g. "2030-01-01T12:00:00.000". parse
     * ignores any text after the milliseconds, and a date equal to now already counts as expired.
     * An unparsable string throws ParseException, which getDiscoverJson turns into null.
     */
    private static boolean isExpired(String cacheExpDate) throws Exception{

        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        final Date expDate = formatter.parse(cacheExpDate);

        final Date today = Calendar.getInstance().getTime();

        return expDate.compareTo(today) <= 0;
    }

    /**
     * Replaces the current user's file with the text as given, without checking it;
     * getDiscoverJson applies the expiry when reading. PrintWriter does not throw on write errors,
     * so only a failure to open the file is printed.
     */
    public static void writeDiscoverJson(Context context, String json){

        final File dirTordevik = getLocalDataDir(context, "DiscoverDogs");

        final String userID = AppSharedPreferences.getUserID(context);

        final File file = new File(dirTordevik, userID +".json");

        PrintWriter pw = null;

        try {

            pw = new PrintWriter(new FileOutputStream(file));

            pw.write(json);

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if(pw != null) {

                pw.flush();
                pw.close();
            }
        }
    }

    /**
     * Deletes the cache files of every user, not just the current one. getLocalDataDir creates the
     * folder, so it normally exists here.
     */
    public static void clearDiscoverDogsJson(){

        final File dirTordevik = getLocalDataDir(FBApplication.get(), "DiscoverDogs");

        if(dirTordevik.exists()){

            final File[] files = dirTordevik.listFiles();

            for (File file:files) {

                file.delete();
            }
        }


    }

    /**
     * Joins the lines without separators. Valid JSON stays parsable, since a string value can't
     * hold a raw line break. A missing file gives "", which the callers treat as no data.
     */
    private static String readFile(File file){

        String jsonString = "";

        try {

            final Scanner scan = new Scanner(file);

            while (scan.hasNextLine()) {

                jsonString += scan.nextLine();
            }

            scan.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Returns UNKNOWN only when the file is missing or empty. Any content first sets
     * NO_DOG_AS_OWNER, which stays if no relation is OWNER or if parsing fails early. An OWNER
     * relation sets NO_DOG_AVAILABLE_PUBLIC. The first owned dog with discovery_opt_out false sets
     * HAS_ONE_DOG_PUBLIC and ends the loop. For example, two owned dogs, the first opted out and
     * the second not, give HAS_ONE_DOG_PUBLIC.
     */
    public static UserState getUserStatus(){

        final HashSet<String> dogList = new HashSet<String>();

        final File userInfoFile = new File(getLocalDataDir(FBApplication.get(), "Data"), "userInfo.json");

        UserState userStatus = UserState.UNKNOWN;

        try{

            String userJsonStr = readFile(userInfoFile);

            if(!userJsonStr.equals("")) {

                userStatus = UserState.NO_DOG_AS_OWNER;

                final JSONObject userJson = new JSONObject(userJsonStr);

                final JSONObject userDash = userJson.getJSONObject("user_dashboard");

                final JSONArray relationArr = userDash.getJSONArray("relations");

                for (int i = 0; i < relationArr.length(); i++) {

                    final JSONObject inner = relationArr.getJSONObject(i);

                    final String status = inner.getString("status"); // check if current user is an owner of a dog

                    if (status.equalsIgnoreCase("OWNER")) {

                        final JSONObject dogJson = inner.getJSONObject("dog");

                        userStatus = UserState.NO_DOG_AVAILABLE_PUBLIC;

                        final boolean discovery_opt_out = dogJson.getBoolean("discovery_opt_out");

                        if (!discovery_opt_out) {

                            userStatus = UserState.HAS_ONE_DOG_PUBLIC;

                            break;

                        } else {

                            final String dogSlug = dogJson.getString("slug");

                            dogList.add(dogSlug);
                        }
                    }
                }
            }

        }catch (Exception e){

            e.printStackTrace();

        }

        return userStatus;
    }

    /**
     * Collects the slug of every relation's dog, whatever its status, and duplicates collapse in
     * the set. A relation without dog or slug stops the loop, leaving the slugs gathered so far.
     */
    public static HashSet<String> getUserDogsList(){

        final HashSet<String> dogList = new HashSet<String>();

        final File userInfoFile = new File(getLocalDataDir(FBApplication.get(), "Data"), "userInfo.json");

        try{

            String userJsonStr = readFile(userInfoFile);

            if(!userJsonStr.equals("")) {

                final JSONObject userJson = new JSONObject(userJsonStr);

                final JSONObject userDash = userJson.getJSONObject("user_dashboard");

                final JSONArray relationArr = userDash.getJSONArray("relations");

                for (int i = 0; i < relationArr.length(); i++) {

                    final JSONObject inner = relationArr.getJSONObject(i);

                    final JSONObject dogJson = inner.getJSONObject("dog");

                    final String dogSlug = dogJson.getString("slug");

                    dogList.add(dogSlug);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return dogList;
    }

    /**
     * True only for a relation whose status is OWNER, in any letter case, and whose dog id equals
     * dog_id; a parse failure gives false.
     */
    public static boolean isDogOwner(int dog_id){

        boolean result = false;

        final File userInfoFile = new File(getLocalDataDir(FBApplication.get(), "Data"), "userInfo.json");

        try{

            String userJsonStr = readFile(userInfoFile);

            if(!userJsonStr.equals("")) {

                final JSONObject userJson = new JSONObject(userJsonStr);

                final JSONObject userDash = userJson.getJSONObject("user_dashboard");

                final JSONArray relationArr = userDash.getJSONArray("relations");

                for (int i = 0; i < relationArr.length(); i++) {

                    final JSONObject inner = relationArr.getJSONObject(i);

                    final String status = inner.getString("status");

                    if(status.toUpperCase().equals("OWNER")){

                        final JSONObject dogJson = inner.getJSONObject("dog");

                        final int dog_id_json = dogJson.getInt("id");

                        if(dog_id_json == dog_id){

                            result = true;
                            break;
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns {name, id} with the id as a decimal string, so id 42 becomes "42". Gives null when
     * the file is missing or empty, or lacks either key.
     */
    public static String[] getUserDetails(){

        String[] nameAndUserId = null;

        final File userInfoFile = new File(getLocalDataDir(FBApplication.get(), "Data"), "userInfo.json");

        if(userInfoFile.exists()) {

            String userJsonStr = "";

            try {

                userJsonStr = readFile(userInfoFile);

                if (!userJsonStr.equals("")) {

                    final JSONObject userJson = new JSONObject(userJsonStr);

                    final JSONObject userDash = userJson.getJSONObject("user_dashboard");

                    final String name = userDash.getString("name");

                    final int user_id = userDash.getInt("id");

                    nameAndUserId = new String[]{name, user_id + ""};
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return nameAndUserId;
    }


    /**
     * Uses the application context from FBApplication.
     */
    public static HashSet<String> getUserDogsBleList(){

        return getUserDogsBleList(FBApplication.get());
    }

    /**
     * Gathers every relation's dog bluetooth_id in uppercase colon form. Ids that already contain
     * a colon pass through toMacAddress unchanged and are only uppercased here. A dog without
     * bluetooth_id stops the loop, leaving the addresses found so far.
     */
    public static HashSet<String> getUserDogsBleList(Context context){

        final HashSet<String> dogBleList = new HashSet<String>();

        final File userInfoFile = new File(getLocalDataDir(context, "Data"), "userInfo.json");

        try{

            String userJsonStr = readFile(userInfoFile);

            if(!userJsonStr.equals("")) {

                final JSONObject userJson = new JSONObject(userJsonStr);

                final JSONObject userDash = userJson.getJSONObject("user_dashboard");

                final JSONArray relationArr = userDash.getJSONArray("relations");

                for (int i = 0; i < relationArr.length(); i++) {

                    final JSONObject inner = relationArr.getJSONObject(i);

                    final JSONObject dogJson = inner.getJSONObject("dog");

                    final String ble_id = dogJson.getString("bluetooth_id");

                    final String mac_add = BluetoothAddress.toMacAddress(ble_id).toUpperCase();

                    dogBleList.add(mac_add);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return dogBleList;
    }

    /**
     * org.json gives a JSON null as the text "null", so that text is mapped to null. A missing key
     * throws and also gives null.
     */
    public static String getExternalServiceName(){

        String service_name = null;

        final File userInfoFile = new File(getLocalDataDir(FBApplication.get(), "Data"), "userInfo.json");

        String userJsonStr = "";

        try{

            userJsonStr = readFile(userInfoFile);

            if(!userJsonStr.equals("")) {

                final JSONObject userJson = new JSONObject(userJsonStr);

                final JSONObject userDash = userJson.getJSONObject("user_dashboard");

                service_name = userDash.getString("user_external_service");

                if(service_name.equals("null")){

                    service_name = null;
                }
            }

        }catch (Exception e){

            service_name = null;

            e.printStackTrace();
        }

        return service_name;
    }

    /**
     * Changes only an existing, non-empty userInfo.json. Passing null makes JSONObject.put remove
     * the key; getExternalServiceName then throws on the missing key and returns null.
     */
    public static void setExternalServiceName(String service_name){

        final File userInfoFile = new File(getLocalDataDir(FBApplication.get(), "Data"), "userInfo.json");

        String userJsonStr = "";

        try{

            userJsonStr = readFile(userInfoFile);

            if(!userJsonStr.equals("")) {

                final JSONObject userJson = new JSONObject(userJsonStr);

                final JSONObject userDash = userJson.getJSONObject("user_dashboard");

                userDash.put("user_external_service", service_name);

                final String newJsonString = userJson.toString();

                writeToFile("userInfo", newJsonString);
            }

        }catch (Exception e){

            e.printStackTrace();
        }
    }

    public static void writeToFile(String fileName, String jsonString){

        writeToFile(FBApplication.get(), fileName, jsonString);
    }

    /**
     * Writes Data/<fileName>.json, so "userInfo" becomes the dashboard file the readers here use.
     * The text is encoded in the platform's default charset.
     */
    public static void writeToFile(Context context, String fileName, String jsonString){

        final File dirTordevik = getLocalDataDir(context, "Data");

        final File outFile = new File(dirTordevik, fileName +".json");

        write(outFile, jsonString.getBytes());
    }

    /**
     * Writes the bytes to the file, replacing it; a failure is logged, not thrown.
     */
    private static void write(File outFile, byte[] bytes){

        FileOutputStream out = null;

        try {

            out = new FileOutputStream(outFile);

            out.write(bytes);

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            // out stays null when opening failed. Otherwise the stream is flushed and closed even
            // after a failed write, and a failure there is printed too.
            if(out != null) {

                try {

                    out.flush();
                    out.close();

                }catch(Exception ex){

                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the dog of each relation whose id matches the id in editDogJson, then writes the
     * whole dashboard back. Nothing happens when the file is missing or empty. A relation, or
     * editDogJson, that lacks an id aborts the update once compared, before anything is written.
     */
    public static void updateLocalCache(String editDogJson){

        final File userInfoFile = new File(getLocalDataDir(FBApplication.get(), "Data"), "userInfo.json");

        String userJsonStr = "";

        if(userInfoFile.exists()) {

            try {

                userJsonStr = readFile(userInfoFile);

                if (!userJsonStr.equals("")) {

                    final JSONObject editDogJsonObj = new JSONObject(editDogJson);

                    final JSONObject userJson = new JSONObject(userJsonStr);

                    final JSONObject userDash = userJson.getJSONObject("user_dashboard");

                    JSONArray relationArray = userDash.getJSONArray("relations");

                    for (int i = 0; i < relationArray.length(); i++) {

                        final JSONObject relationJson = relationArray.getJSONObject(i);

                        final JSONObject dogInfoObj = relationJson.getJSONObject("dog");

                        final int dog_id = dogInfoObj.getInt("id");

                        final int changedDogID = editDogJsonObj.getInt("id");

                        if (dog_id == changedDogID) {

                            // A fresh parse for each match, so two matching relations don't share
                            // one object.
                            relationArray.getJSONObject(i).put("dog", new JSONObject(editDogJson));
                        }
                    }

                    final String newJsonString = userJson.toString();

                    writeToFile("userInfo", newJsonString);
                }

            } catch (JSONException e) {

                e.printStackTrace();

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * The app's folder TordeVik/<name>, where ExtStorageCleanerRunnable moved the .Tordevik/<name>
     * folders of the external storage; the methods without a Context use the application's.
     */
    public static File getLocalDataDir(Context context, String name){

        // The name may itself hold a slash; mkdirs creates TordeVik and every missing folder below
        // it.
        final File dir = new File(context.getFilesDir(), "TordeVik/" + name);

        if (!dir.exists()) {

            dir.mkdirs();
        }

        return dir;
    }

    /**
     * The cached user dashboard ("userInfo", as DataManager writes it), or null.
     */
    public static JSONObject getUserInfoJson(Context context){

        // An existing but empty file reads as "", which fails to parse and gives null.
        final File userInfoFile = new File(getLocalDataDir(context, "Data"), "userInfo.json");

        JSONObject result = null;

        if(userInfoFile.exists()){

            try {

                result = new JSONObject(readFile(userInfoFile));

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Whether the user owns a dog whose device is of the given hardware version.
     */
    public static boolean isOwnerOf(Context context, String hardwareVersion){

        try {

            // With no userInfo file, getUserInfoJson returns null and this line throws. The catch
            // turns that, like any missing key, into false.
            final JSONArray relationArr = getUserInfoJson(context).getJSONObject("user_dashboard").getJSONArray("relations");

            for (int i = 0; i < relationArr.length(); i++) {

                final JSONObject inner = relationArr.getJSONObject(i);

                final JSONObject dogJson = inner.getJSONObject("dog");

                // optString gives "" for a dog without device_hardware_version, so an empty
                // hardwareVersion matches such dogs.
                if (inner.getString("status").equalsIgnoreCase("OWNER")
                        && hardwareVersion.equals(dogJson.optString("device_hardware_version"))) {

                    return true;
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return false;
    }

    /**
     * The user's agreement with the partner, as the cached dashboard holds it
     * (user_dashboard.partner_agreements.<partner>), or null.
     */
    public static String getPartnerAgreement(Context context, String partner){

        try {

            // A missing dashboard, object or partner key gives null. A JSON null stored for the
            // partner comes back as the text "null".
            return getUserInfoJson(context).getJSONObject("user_dashboard").getJSONObject("partner_agreements").getString(partner);

        } catch (Exception e) {

            return null;
        }
    }

    /**
     * The downloaded firmware file of the given path (as the firmware list names it).
     */
    public static File getFWBinFile(Context context, String path){

        // The path may name subfolders of Firmware; a null path gives null.
        return path == null ? null : new File(getLocalDataDir(context, "Firmware"), path);
    }

    public static boolean asFWBinFile(Context context, String path){

        final File file = getFWBinFile(context, path);

        // True only for an existing regular file, so a null path or a folder gives false.
        return file != null && file.isFile();
    }

    public static void saveFWBin(Context context, byte[] bin, String path){

        final File file = getFWBinFile(context, path);

        // mkdirs covers subfolders named in path. A null path makes getFWBinFile return null, and
        // this line then throws NullPointerException.
        file.getParentFile().mkdirs();

        write(file, bin);
    }
}
