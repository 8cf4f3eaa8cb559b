/*
 * Sends the app's REST calls to its backend through one shared Volley request queue and passes
 * each outcome to a listener supplied by the caller. A typical public method builds a URL from the
 * base API address and usually nests its JSON body under one wrapper key. It sets an Accept header
 * and, on most calls, a Bearer Authorization header, then enqueues the request and returns at
 * once. When Volley calls back, the reply is wrapped in a ServiceResponse and handed to
 * onTaskCompleted as a one-item list, or to onTaskError. The single Api instance, made on the
 * first get(), owns the queue that every call shares. Calls routed through jsonRequest also treat
 * a 200 reply carrying an "error" key as a failure; login, getClientToken and the two createUser
 * methods mark such replies through hasError and setErrorResponse but still deliver them to
 * onTaskCompleted. Firmware files, firmware lists and the server timestamp use other base URLs and
 * raw-byte or string requests.
 */
package tordevik.com.android.communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.util.FileLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.BitmapHelper;
import tordevik.com.android.common.Constants;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.localdata.LocalData;
import tordevik.com.android.models.User;
import tordevik.com.android.serializers.SerializerForUser;
import tordevik.com.android.utils.BitmapUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. None of its request methods returns a value: each one only enqueues
 * work, and the result reaches the listener later. With Volley's stock delivery that happens on
 * the main thread, after the calling method has already returned.
 */
public class Api {
    /**
     * Holds the one instance for the life of the process. Only the Context given to the first
     * get() call is used to build the queue.
     */
    private static Api   sInstance;
    /**
     * Private, so get() is the only way to obtain an instance. This keeps every request on the
     * same queue.
     */
    private        Api(Context ctx) {
        // Volley.newRequestQueue creates and starts a queue with its own disk cache and network
        // dispatcher threads. Every request method in this class adds to this queue.
        mQueue=Volley.newRequestQueue(ctx);

    }

    /**
     * Returns the shared instance and creates it on the first call. On later calls ctx is ignored,
     * so passing an Activity here only matters the first time.
     */
    public static Api get(Context ctx) {
        if ( sInstance == null )
            sInstance = new Api(ctx);
        return sInstance;
    }
    static final String TAG=Api.class.getSimpleName();
    /**
     * Copied from Constants.BASE_API_URL when the instance is built. Paths such as "login" or
     * "dog/" + id are appended with no separator, so the base must already end with one; otherwise
     * "login" would run straight into the last path segment.
     */
    private String mApiUrl = Constants.BASE_API_URL;

    /**
     * The queue shared by all requests. It is never stopped or replaced after construction.
     */
    private RequestQueue mQueue;
    /**
     * Posts the username and password, serialized through SerializerForUser, under the wrapper key
     * "login". No Authorization header is sent. A 200 reply that carries an "error" object still
     * goes to onTaskCompleted, but with hasError true and the code and message filled in by
     * setErrorResponse, so callers must check the flag and not only which callback fired.
     */
    public void login(String userName, String password, final AsyncTaskCompleteListener listener, final int request_code) {
        // Plain concatenation: with a base ending in "/api/", this gives ".../api/login".
        final String  url = mApiUrl + "login";
        // Which User fields end up in the JSON is decided by SerializerForUser, not by this
        // constructor.
        User us = new User(userName, password);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(User.class, new SerializerForUser());
        Gson gson = gsonBuilder.create();
        // Gson produces a string, which is parsed back into an org.json object because Volley's
        // JsonObjectRequest takes a JSONObject body.
        String sjson = gson.toJson(us);

        JSONObject json=null;
        try {
            // If this parse fails, json stays null. Putting a null value into json_final then
            // leaves the "login" key out, and the request is sent with an empty object.
            json = new JSONObject(sjson);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // The server expects the credentials nested one level down, for example {"login":{...user
        // fields...}}.
        JSONObject json_final = new JSONObject();
        try{
            json_final.put("login", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // The POST body is json_final. JsonObjectRequest sends it as UTF-8 JSON and parses the
        // reply as a JSON object.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jo) {
                        Log.v(TAG, "login(): response received");
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        // This checks only that the key "error" is present. A successful reply
                        // without that key gets the fixed success message and the whole reply
                        // object as extras.
                        if ( hasError(jo) )
                            setErrorResponse(response, jo);
                        else {
                            response.set_hasError(false);
                            response.set_message("Successfully logged in!");
                            response.set_extras(jo);
                        }
                        result.add(response);
                        // The result list always holds exactly one ServiceResponse here, whether
                        // it marks success or a server-reported error.
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                // VolleyError messages are often absent, for example on timeouts, so the message
                // given to onTaskError may be null.
                response.set_message(error.getMessage());
                listener.onTaskError(request_code, response);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "*/*");
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }
    /**
     * Fetches one dog record with GET dog/{dog_id} and passes the reply object through untouched
     * as extras, with no message on success. Any failure, whatever its cause, gets the same fixed
     * message.
     */
    public void getDogInfo(final String access_token, String dog_id, final AsyncTaskCompleteListener listener, final int request_code) {
        // dog_id is inserted raw into the path. An id holding "/" or "?" would change which
        // resource is requested.
        final String  url = mApiUrl + "dog/" + dog_id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                // The message is fixed, so network failures, auth failures and unknown ids all
                // look the same to the caller.
                response.set_message( "An error has occurred. The dog id you have inserted may not exist.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends Accept plus a Bearer token built from access_token, the same pair most
                // calls in this class use.
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Loads a dog's picture, which the server returns as Base64 text inside JSON. The text is
     * decoded with BitmapHelper. Of the picture loaders taking a listener and a request code, this
     * overload alone turns a missing or undecodable image into onTaskError instead of a success
     * with null extras.
     */
    public void getDogPicture(final String access_token, String dog_id, final AsyncTaskCompleteListener listener, final int request_code) {
        final String url = mApiUrl + "picture/dog/" + dog_id;
        // The image cache comes from VolleySingleton, which is separate from the queue this class
        // owns.
        ImageLoader.ImageCache imageCache = VolleySingleton.getInstance().getImageCache();
        imageCache.getBitmap(url);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        Bitmap dogPicture = null;
                        try {
                            // The expected reply shape is {"image":{"data":"<base64>"}}.
                            // getJSONObject and getString throw if either key is missing, and the
                            // catch below absorbs that.
                            String base64String = o.getJSONObject("image").getString("data");
                            dogPicture = BitmapHelper.stringToBitMap(base64String);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // dogPicture is null here if a key was missing, if decoding threw, or if
                        // stringToBitMap itself returned null.
                        if ( dogPicture == null ) {
                            response.set_hasError(true);
                            response.set_message("An error has occurred.");
                            listener.onTaskError(request_code, response);
                            // Returning here means onTaskCompleted is not reached, so each request
                            // produces a single callback.
                            return;
                        }
                        // On success the extras are a Bitmap and not the JSON reply, unlike
                        // getDogInfo.
                        response.set_extras(dogPicture);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred. The dog id you have inserted may not exist.");
                listener.onTaskError(request_code, response);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Builds the same Accept and Bearer pair as getStandardAuthHeaders, inline.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }
    /**
     * The same dog picture fetch, but for an AsyncTaskStatusListener with a String request code.
     * Here a missing or undecodable image still arrives through onTaskCompleted with hasError
     * false and null extras, so the caller has to test the extras.
     */
    public void getDogPicture(final String access_token, String dog_id, final AsyncTaskStatusListener listener, final String request_code) {
        final String url = mApiUrl + "picture/dog/" + dog_id;
        ImageLoader.ImageCache imageCache = VolleySingleton.getInstance().getImageCache();
        imageCache.getBitmap(url);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        Bitmap dogPicture = null;
                        try {
                            String base64String = o.getJSONObject("image").getString("data");
                            dogPicture = BitmapHelper.stringToBitMap(base64String);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // dogPicture may be null at this point, since the catch above only prints
                        // the trace and execution carries on.
                        response.set_extras(dogPicture);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred. The dog id you have inserted may not exist.");
                listener.onTaskError(request_code, response);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Fetches a user's picture from picture/user/{user_id} for an AsyncTaskStatusListener. The
     * reply shape and decoding are the same as for dog pictures. A decode failure arrives as
     * success with null extras.
     */
    public void getUserPicture(final String access_token, String user_id, final AsyncTaskStatusListener listener, final String request_code) {
        final String url = mApiUrl + "picture/user/"+ user_id;
        ImageLoader.ImageCache imageCache = VolleySingleton.getInstance().getImageCache();
        imageCache.getBitmap(url);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        Bitmap dogPicture = null;
                        try {
                            String base64String = o.getJSONObject("image").getString("data");
                            dogPicture = BitmapHelper.stringToBitMap(base64String);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The extras carry the decoded user picture, or null when the image key
                        // was missing or could not be decoded.
                        response.set_extras(dogPicture);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                // The error text is the same fixed message the dog picture loaders use.
                response.set_message( "An error has occurred. The dog id you have inserted may not exist.");
                listener.onTaskError(request_code, response);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }


    /**
     * The AsyncTaskCompleteListener overload of the user picture fetch, with an int request code.
     * Unlike the dog overload with the same listener type, it does not turn a null bitmap into an
     * error.
     */
    public void getUserPicture(final String access_token, String user_id, final AsyncTaskCompleteListener listener, final int request_code) {
        final String url = mApiUrl + "picture/user/"+ user_id;
        ImageLoader.ImageCache imageCache = VolleySingleton.getInstance().getImageCache();
        imageCache.getBitmap(url);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        Bitmap dogPicture = null;
                        try {
                            String base64String = o.getJSONObject("image").getString("data");
                            dogPicture = BitmapHelper.stringToBitMap(base64String);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        response.set_extras(dogPicture);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred. The dog id you have inserted may not exist.");
                listener.onTaskError(request_code, response);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * A cache-first dog picture loader. On a cache hit, onDownloadSuccess runs synchronously,
     * before this method returns, on the caller's thread. On a miss the picture is downloaded,
     * decoded, stored in the cache and then delivered later on Volley's delivery thread.
     */
    public void getDogPicture(final String access_token, String dog_id, final NetworkImageDownloadListener listener, final int request_code) {
        final String url = mApiUrl + "picture/dog/" + dog_id;
        final ImageLoader.ImageCache imageCache = VolleySingleton.getInstance().getImageCache();
        // The cache key is the full request URL. Each dog id therefore has its own entry, and a
        // different base URL would not reuse it.
        Bitmap bmp = imageCache.getBitmap(url);
        // A non-null bitmap means no network request is made at all.
        if(bmp!=null)
            listener.onDownloadSuccess(request_code, bmp);
        else {
            // Built only on a cache miss, so repeated calls for the same dog hit the network until
            // one download has filled the cache.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                    Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject o) {
                            try {
                                String base64String = o.getJSONObject("image").getString("data");
                                Bitmap dogPicture = BitmapHelper.stringToBitMap(base64String);
                                // Stores the decoded picture under the same URL key read above, so
                                // the next call for this dog returns from the cache without a
                                // request.
                                imageCache.putBitmap(url, dogPicture);
                                listener.onDownloadSuccess(request_code, dogPicture);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure in parsing or decoding ends here. e.getMessage() may
                                // be null, for example for a NullPointerException.
                                listener.onDownloadError(request_code, e.getMessage());
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                        // The download listener receives a plain String message and not a
                        // ServiceResponse.
                        listener.onDownloadError(request_code, "An error has occurred. The dog id you have inserted may not exist.");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Accept", "*/*");
                    params.put("Authorization", "Bearer " + access_token);
                    return params;
                }
            };
            mQueue.add(jsonObjReq);
        }


    }
    /**
     * Registers the device's push token with POST notification_token. The body is
     * {"token":{"notification_token":..., "client_platform":"android"}}, sent with a Bearer
     * header.
     */
    public void registerPushToken(final String access_token, String push_token, final AsyncTaskCompleteListener listener, final int request_code) {
        // makeUrl adds the same base as mApiUrl and also logs the full URL at verbose level.
        String url = makeUrl("notification_token");
        JSONObject json = new JSONObject();
        try {
            json.put("notification_token", push_token);
            // The platform field is a fixed string, so every registration made here reports
            // Android.
            json.put("client_platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject json_final = new JSONObject();
        try{
            // If push_token is null, JSONObject.put drops that key, and the inner object holds
            // only the platform field.
            json_final.put("token", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_message("Successfully updated push token");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }


    /**
     * Clears the push token on the server with GET logout/{push_token}. Unlike most methods in
     * this class, it accepts a null listener: each callback is guarded, so the call can be fired
     * and forgotten.
     */
    public void pushTokenLogout(final String access_token, String push_token, final AsyncTaskCompleteListener listener, final int request_code) {
        // push_token becomes a path segment unencoded. For example, "abc" gives ".../logout/abc".
        String url = makeUrl("logout/"+push_token);

        // Exceptions thrown while the request is built or enqueued are printed and dropped. In
        // that case neither callback runs.
        try{
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                    url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jo) {
                            List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                            ServiceResponse response = new ServiceResponse();
                            response.set_hasError(false);
                            response.set_extras(jo);
                            result.add(response);
                            // This guard is what lets callers pass a null listener. It is repeated
                            // in the error branch below.
                            if ( listener != null )
                                listener.onTaskCompleted(request_code, result);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message("An error has occurred in clearing push notification token");
                    if ( listener != null )
                        listener.onTaskError(request_code, response);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getStandardAuthHeaders(access_token);
                }
            };
            mQueue.add(jsonObjReq);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Sends PUT dog/{dog_id} with a body holding only medical_conditions under the "dog" wrapper.
     * The reply object goes through as extras with a fixed success message.
     */
    public void editDog(final String access_token, String dog_id, String medicalConditions,
                        final AsyncTaskCompleteListener listener, final int request_code) {
        // makeUrl logs this URL; the other dog update methods build theirs from mApiUrl without
        // logging.
        final String url = makeUrl("dog/" + dog_id);

        JSONObject json = new JSONObject();
        try {

            // A null medicalConditions removes the key, so the body becomes {"dog":{}}.
            json.put("medical_conditions", medicalConditions);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("dog", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_message("Dog successfully edited!");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Full dog edit: every profile field goes in one PUT dog/{dog_id} under the "dog" wrapper. The
     * success and error listeners are built as variables before the request, which behaves the
     * same as the inline anonymous classes used elsewhere.
     */
    public void editDog(final String access_token, String dog_id, String name, String birthday, int breed1Id, int breed2Id,
                        String gender, boolean isNeutered, float weight, String weight_unit, String notes,
                        String country, String zip, String medicalConditions, final AsyncTaskCompleteListener listener, final int request_code) {
        final String url = mApiUrl + "dog/" + dog_id;

        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("birth", birthday);
            json.put("breed1_id", breed1Id);
            json.put("breed2_id", breed2Id);
            json.put("gender", gender);
            // The float is widened to double on put, so 12.3f is sent as 12.300000190734863. A NaN
            // or infinite weight makes put throw, and every field after it (weight_unit, notes,
            // neutered, country, zip, medical_conditions) is left out.
            json.put("weight", weight);
            json.put("weight_unit", weight_unit);
            json.put("notes", notes);
            // Sent as a JSON boolean, not as a string.
            json.put("neutered", isNeutered);
            json.put("country", country);
            json.put("zip", zip);
            json.put("medical_conditions", medicalConditions);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("dog", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Runs on Volley's delivery thread once the PUT succeeds. It reports the reply object with
        // a fixed success message.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_message("Dog successfully edited!");
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        };
        // Every failure, whether network, HTTP status or parse, gets the same generic message. The
        // VolleyError itself is not passed on.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        };
        // The method and body are the same as in updateDogInfo and updateDogMedicalConditions.
        // Only the set of fields in json differs.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, json_final, responseListener, errorListener
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
               return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }
    /**
     * PUT dog/{dog_id} with name, birth date, breeds, gender, weight, unit, notes, country and
     * zip. Neutered status and medical conditions are not part of this body.
     */
    public void updateDogInfo(final String access_token, String dog_id, String name, String birthday, int breed1Id, int breed2Id,
                              String gender, float weight, String weight_unit, String notes, String country, String zip, final AsyncTaskCompleteListener listener, final int request_code) {
        final String url = mApiUrl + "dog/" + dog_id;

        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("birth", birthday);
            json.put("breed1_id", breed1Id);
            json.put("breed2_id", breed2Id);
            json.put("gender", gender);
            // As in editDog, the float weight is widened to double, and a NaN or infinite value
            // stops the fields after it from being added.
            json.put("weight", weight);
            json.put("weight_unit", weight_unit);
            json.put("notes", notes);
            json.put("country", country);
            json.put("zip", zip);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("dog", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_message("Dog successfully edited!");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }
    /**
     * PUT dog/{dog_id} carrying only medical_conditions. It sends the same body as the
     * three-argument editDog but builds the URL from mApiUrl directly.
     */
    public void updateDogMedicalConditions(final String access_token, String dog_id, String medicalConditions,
                                           final AsyncTaskCompleteListener listener, final int request_code) {
        final String url = mApiUrl + "dog/" + dog_id;

        JSONObject json = new JSONObject();
        try {
            json.put("medical_conditions", medicalConditions);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("dog", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_message("Dog successfully edited!");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
               return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Starts a password reset with POST forgot_password and the body
     * {"forgot_password":{"username": email_id}}. No getHeaders override is made, so no
     * Authorization header is sent, which lets this run before login.
     */
    public void forgotPassword( String email_id , final AsyncTaskCompleteListener listener, final int  requestCode)
    {
        // Uses the constant directly. mApiUrl is copied from the same constant, so both give the
        // same base.
        String url = Constants.BASE_API_URL + "forgot_password";
        JSONObject jo = new JSONObject();

        try
        {
            // The email goes under the key "username", because the server identifies the account
            // by username.
            jo.put("username", email_id);
            JSONObject joFinal = new JSONObject();
            joFinal.put("forgot_password", jo);
            // Built inside the try, so a JSONException from the puts above skips the request
            // entirely and no callback runs.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    url,joFinal ,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject o) {

                            List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                            ServiceResponse response = new ServiceResponse();
                            response.set_hasError(false);
                            response.set_message("Password rest successfully.");
                            response.set_extras(o);
                            result.add(response);
                            listener.onTaskCompleted(requestCode, result);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message("An error has occurred resetting the password.");
                    listener.onTaskError(requestCode, response);
                }
            });
            mQueue.add(jsonObjReq);

        }
        catch ( Exception e )
        {
            // The only thing reported for a failure here is a printed stack trace; the listener
            // hears nothing.
            e.printStackTrace();
        }
    }
    /**
     * GET invitations_v2/pending with a Bearer header. The reply object goes through untouched as
     * extras.
     */
    public void getPendingInvitations( final String access_token  , final AsyncTaskCompleteListener listener, final int  request_code)
    {
        // Each invitation list method differs only in the last path segment: pending, all,
        // accepted or follow_requested.
        String url = Constants.BASE_API_URL + "invitations_v2/pending";
        JSONObject object = new JSONObject();
        try
        {
            object.put("type", "pending");

            // GET with a null body, so nothing is sent but the headers.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                    Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jo) {
                    List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(false);
                    response.set_extras(jo);
                    result.add(response);
                    listener.onTaskCompleted(request_code, result);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message( "An error has occurred. unable to get pending invitations.");
                    listener.onTaskError(request_code, response);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getStandardAuthHeaders(access_token);
                }
            };
            mQueue.add(jsonObjReq);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * GET invitations_v2/all. Unlike the pending list, this request disables timeouts and retries
     * through its retry policy.
     */
    public void getAllInvitations(final String access_token  , final AsyncTaskCompleteListener listener, final int  request_code)
    {
        String url = Constants.BASE_API_URL + "invitations_v2/all";
        JSONObject object = new JSONObject();
        try
        {
            object.put("type", "all");

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                    Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jo) {
                    List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(false);
                    response.set_extras(jo);
                    result.add(response);
                    listener.onTaskCompleted(request_code, result);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message( "An error has occurred. unable to get pending invitations.");
                    listener.onTaskError(request_code, response);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getStandardAuthHeaders(access_token);
                }
            };
            // A zero timeout reaches the stock HTTP stack as no timeout, and zero retries means a
            // single attempt. The request therefore waits as long as the connection stays open
            // instead of failing after Volley's default timeout.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

            mQueue.add(jsonObjReq);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    /**
     * GET invitations_v2/accepted, with the same no-timeout, single-attempt policy as
     * getAllInvitations.
     */
    public void getInvitationsHistory(final String access_token  , final AsyncTaskCompleteListener listener, final int  request_code)
    {
        String url = Constants.BASE_API_URL + "invitations_v2/accepted";
        JSONObject object = new JSONObject();
        try
        {
            object.put("type", "all");

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                    Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jo) {
                    List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(false);
                    response.set_extras(jo);
                    result.add(response);
                    listener.onTaskCompleted(request_code, result);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message( "An error has occurred. unable to get pending invitations.");
                    listener.onTaskError(request_code, response);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getStandardAuthHeaders(access_token);
                }
            };
            // Same policy as in getAllInvitations: no timeout and no retry.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

            mQueue.add(jsonObjReq);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    /**
     * GET invitations_v2/follow_requested, again with no timeout and no retry.
     */
    public void getInvitationsFollowRequests(final String access_token  , final AsyncTaskCompleteListener listener, final int  request_code)
    {
        String url = Constants.BASE_API_URL + "invitations_v2/follow_requested";
        JSONObject object = new JSONObject();
        try
        {
            object.put("type", "all");

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                    Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jo) {
                    List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(false);
                    response.set_extras(jo);
                    result.add(response);
                    listener.onTaskCompleted(request_code, result);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message( "An error has occurred. unable to get pending invitations.");
                    listener.onTaskError(request_code, response);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getStandardAuthHeaders(access_token);
                }
            };
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

            mQueue.add(jsonObjReq);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
    /**
     * This will check the status of the TordeVik.It will tell whether it is whether it is being used or not.
     * */
    public void getDeviceStatus( final String access_token  ,String bluetooth_id , final AsyncTaskCompleteListener listener, final int  request_code)
    {
        // Asks the server about a collar by its bluetooth id, with GET
        // query_device/{bluetooth_id}. The reply object is passed through as extras.
        String url =Constants.BASE_API_URL + "query_device/" + bluetooth_id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jo) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(jo);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                // The error text is a shared fixed string and does not describe this call.
                response.set_message( "An error has occurred. unable to get pending invitations.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Reports a collar's battery level with PUT dog/{dogId} and the body {"dog":{"battery_level":
     * n}}. The value is sent as a JSON number, unchecked, so any int, negative ones included, is
     * passed on.
     */
    public void updateBatteryLevel(final String token, final String dogId, final int battery_level, final AsyncTaskCompleteListener listener, final int requestCode)
    {
        String url = Constants.BASE_API_URL + "dog/" + dogId;

        JSONObject jo = new JSONObject();
        try
        {
            // The body holds only this field, so the PUT touches the battery level and leaves the
            // other dog fields alone.
            jo.put("battery_level", battery_level);
            JSONObject joFinal = new JSONObject();
            // Because the request is built inside the try, a failure here means nothing is sent
            // and no callback runs.
            joFinal.put("dog", jo);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                    url, joFinal,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject o) {
                            List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                            ServiceResponse response = new ServiceResponse();
                            response.set_hasError(false);
                            response.set_message("Battery level successfully updated!");
                            response.set_extras(o);
                            result.add(response);
                            listener.onTaskCompleted(requestCode, result);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message( "An error has occurred updating the battery level.");
                    listener.onTaskError(requestCode, response);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getStandardAuthHeaders(token);
                }
            };
            mQueue.add(jsonObjReq);
        }
        catch ( Throwable ex)
        {
            // Catching Throwable also swallows Errors such as OutOfMemoryError. The caller then
            // gets no callback at all.
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Reports the collar's firmware version with PUT dog/{dogId} and the body
     * {"dog":{"firmware_version": fw_version}}.
     */
    public void updateFWVersion(final String token, final String dogId, final String fw_version, final AsyncTaskCompleteListener listener, final int requestCode)
    {
        String url = Constants.BASE_API_URL + "dog/" + dogId;

        JSONObject jo = new JSONObject();
        try
        {
            // A null fw_version drops the key, leaving {"dog":{}}.
            jo.put("firmware_version",  fw_version);
            JSONObject joFinal = new JSONObject();
            joFinal.put("dog", jo);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                    url, joFinal,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject o) {
                            List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                            ServiceResponse response = new ServiceResponse();
                            response.set_hasError(false);
                            response.set_message("FW Version successfully updated!");
                            response.set_extras(o);
                            result.add(response);
                            listener.onTaskCompleted(requestCode, result);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message( "An error has occurred updating the FW version.");
                    listener.onTaskError(requestCode, response);
                }
            })  {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getStandardAuthHeaders(token);

                }
            };
            mQueue.add(jsonObjReq);
        }
        catch ( Throwable ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Sets whether the dog is hidden from discovery, with PUT dog/{dogId} and the body
     * {"dog":{"discovery_opt_out": true|false}}.
     */
    public void updateDogPrivacy(final String token, final String dogId, final boolean discovery_opt_out, final AsyncTaskCompleteListener listener, final int requestCode)
    {
        String url = Constants.BASE_API_URL + "dog/" + dogId;

        JSONObject jo = new JSONObject();
        try
        {
            // Sent as a JSON boolean. true asks for the opt-out.
            jo.put("discovery_opt_out",  discovery_opt_out);
            JSONObject joFinal = new JSONObject();
            joFinal.put("dog", jo);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                    url, joFinal,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject o) {
                            List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                            ServiceResponse response = new ServiceResponse();
                            response.set_hasError(false);
                            // Messages here are fixed strings; callers should rely on hasError and
                            // the extras.
                            response.set_message("Battery level successfully updated!");
                            response.set_extras(o);
                            result.add(response);
                            listener.onTaskCompleted(requestCode, result);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message( "An error has occurred updating the battery level.");
                    listener.onTaskError(requestCode, response);
                }
            })  {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getStandardAuthHeaders(token);
                }
            };
            mQueue.add(jsonObjReq);
        }
        catch ( Throwable ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }
    /**
     * Links a collar to a dog with PUT update_device and the body {"update_device":{"dog_id":...,
     * "bluetooth_id":...}}. The id is written to logcat and to FileLog before the request is
     * built.
     */
    public void updateDevice(final String token, final String dogId, final String bluetoothId, final AsyncTaskCompleteListener listener, final int requestCode)
    {
        // Logged at warning level so it appears in release logs; FileLog keeps a copy in the app's
        // own log file.
        Log.w(TAG, "UpdateDevice() bluetooth id "  +  bluetoothId);
        FileLog.getInstance().appendLog(TAG + " , UpdateDevice() bluetooth id "  +  bluetoothId);
        // makeUrl also logs the full URL at verbose level.
        String url = makeUrl("update_device");
        JSONObject jo = new JSONObject();
        try
        {

            jo.put("dog_id", dogId);
            jo.put("bluetooth_id", bluetoothId);
            JSONObject joFinal = new JSONObject();
            // The wrapper key matches the endpoint name, unlike the dog updates that use "dog".
            joFinal.put("update_device", jo);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                    url, joFinal,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject o) {
                            List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                            ServiceResponse response = new ServiceResponse();
                            response.set_hasError(false);
                            response.set_message("Device successfully updated!");
                            response.set_extras(o);
                            result.add(response);
                            listener.onTaskCompleted(requestCode, result);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message( "An error has occurred updating the device.");
                    listener.onTaskError(requestCode, response);
                }
            })  {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getStandardAuthHeaders(token);
                }
            };
            mQueue.add(jsonObjReq);
        }
        catch ( Throwable ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }
    /**
     * This will release the tordevik.And the tordevik will be removed from the dog.
     * */
    public void releaseDevice(final String access_token, String dog_slug, final AsyncTaskCompleteListener listener , final int request_code)
    {
        // Frees the collar held by a dog with PUT release_device. The body is flat, {"dog_slug":
        // ...}, with no wrapper key.
        String url = makeUrl("release_device");
        JSONObject jo = new JSONObject();
        try
        {

            // The dog is named by its slug here, not by its numeric id.
            jo.put("dog_slug", dog_slug);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                    url, jo,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject o) {
                            List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                            ServiceResponse response = new ServiceResponse();
                            response.set_hasError(false);
                            response.set_message("Device successfully released!");
                            response.set_extras(o);
                            result.add(response);
                            listener.onTaskCompleted(request_code, result);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(true);
                    response.set_message( "Error has occurred while releasing device. Please check " +
                            "your network connectivity, and try again later.");
                    // The message points at connectivity, since the user is asked to retry.
                    listener.onTaskError(request_code, response);
                }
            })  {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getStandardAuthHeaders(access_token);
                }
            };
            mQueue.add(jsonObjReq);
        }
        catch ( Throwable ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }
    /**
     * This will be used for getting the client token .
     * **/
    public void getClientToken(final AsyncTaskCompleteListener listener , final int request_code )
    {
        // Uses Constants.getBaseUrl() and not mApiUrl, so the token endpoint sits outside the API
        // path.
        String url = Constants.getBaseUrl() + "oauth/token";
        JSONObject json = new JSONObject();
        try {

            json.put("client_id", Constants.CLIENT_ID);
            json.put("client_secret",Constants.SECRET_ID);
            // The client_credentials grant needs no user: the server identifies the app by the
            // client id and secret alone.
            json.put("grant_type","client_credentials");
            json.put("scope","tordevik_application_286YH");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The body is flat, with no wrapper key, and no Authorization header is sent, since this
        // call is what obtains a token.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        // As in login, a 200 reply with an "error" key is still delivered through
                        // onTaskCompleted, marked by setErrorResponse.
                        if ( hasError(o) )
                            setErrorResponse(response, o);
                        else {
                            response.set_hasError(false);
                            response.set_message("User successfully created!");
                            response.set_extras(o);
                        }
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only Accept is set, because there is no token yet.
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "*/*");
                return params;

            }
        };
        // No timeout and a single attempt, so a slow token request is not sent twice.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        mQueue.add(jsonObjReq);

    }

    /**
     * Creates a dog with POST dog. The body carries the full profile, the caller's time zone
     * offset and name, and the collar's bluetooth id, all under the "dog" wrapper. The create is
     * logged to logcat and FileLog first. The request is sent once, with no timeout.
     */
    public void createDog(final String access_token, String name,int tzoffset,String tzname, String birthday, int breed1Id, int breed2Id,
                          String gender, boolean isNeutered, float weight, String weight_unit, String notes,
                          String country, String zip, String medicalConditions , String bluetoothId , final AsyncTaskCompleteListener listener, final int request_code) {
        Log.w(TAG, "create Dog " + name);
        FileLog.getInstance().appendLog(TAG + " , create Dog " + name);
        // The plain "dog" path with POST creates a dog; "dog/" + id with PUT edits one.
        final String url = mApiUrl + "dog";

        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            // tzoffset is sent as given, with no unit conversion here. The caller decides whether
            // it is in minutes or seconds.
            json.put("tzoffset", tzoffset);
            json.put("tzname", tzname);
            json.put("birth", birthday);
            json.put("breed1_id", breed1Id);
            json.put("breed2_id", breed2Id);
            json.put("gender", gender);
            json.put("neutered", isNeutered);
            // Widened to double as in editDog. A NaN or infinite weight throws, which drops weight
            // and every field after it.
            json.put("weight", weight);
            json.put("weight_unit", weight_unit);
            json.put("notes", notes);
            json.put("country", country);
            // Sending the bluetooth id with the create links the collar in the same request.
            json.put("bluetooth_id",bluetoothId);
            json.put("zip", zip);
            json.put("medical_conditions", medicalConditions);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("dog", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        Log.w(TAG, "successfully created a dog!");
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_message("Dog successfully created!");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred");
                // networkResponse is null when no HTTP reply arrived, for example after a
                // connection failure, and then prints as "null".
                Log.w(TAG, "Error in creating a dog! " + error.getMessage() + " " + error.networkResponse);
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        // A single attempt, so a slow reply cannot lead to a second POST and a duplicate dog.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        mQueue.add(jsonObjReq);
    }
    /**
     * Same as createDog but posts to dog_v2 and adds daily_activity_goal. The body uses the same
     * "dog" wrapper and the same single-attempt, no-timeout policy.
     */
    public void createDog_V2(final String access_token, String name,int tzoffset,String tzname, String birthday, int breed1Id, int breed2Id,
                             String gender, boolean isNeutered, float weight, String weight_unit, String notes,
                             String country, String zip, String medicalConditions ,int daily_goal ,String bluetoothId , final AsyncTaskCompleteListener listener, final int request_code) {
        Log.w(TAG, "create Dog " + name);
        FileLog.getInstance().appendLog(TAG + " , create Dog " + name);
        // The only endpoint difference from createDog.
        final String url = mApiUrl + "dog_v2";

        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("tzoffset", tzoffset);
            json.put("tzname", tzname);
            json.put("birth", birthday);
            json.put("breed1_id", breed1Id);
            json.put("breed2_id", breed2Id);
            json.put("gender", gender);
            json.put("neutered", isNeutered);
            json.put("weight", weight);
            json.put("weight_unit", weight_unit);
            json.put("notes", notes);
            json.put("country", country);
            json.put("bluetooth_id",bluetoothId);
            json.put("zip", zip);
            json.put("medical_conditions", medicalConditions);
            // The goal is sent as an int.
            json.put("daily_activity_goal",daily_goal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("dog", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        Log.w(TAG, "successfully created a dog!");
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_message("Dog successfully created!");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred");
                Log.w(TAG, "Error in creating a dog! " + error.getMessage() + " " + error.networkResponse);
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        mQueue.add(jsonObjReq);
    }

    /**
     * Uploads a new dog picture, given as Base64 text, with PUT picture/set_picture_dog/{dog_id}
     * and the body {"image":{"data": picture}}. The locally stored copy of the old picture is
     * deleted first.
     */
    public void setDogPicture(final String access_token, String picture, String dog_id, final AsyncTaskCompleteListener listener, final int request_code) {
        Log.w(TAG, "Set Dog Picture");
        FileLog.getInstance().appendLog(TAG + " , Set Dog Picture");
        final String url = mApiUrl + "picture/set_picture_dog/" + dog_id;

        // For dog_id "42" this deletes the stored file at "dogs/42/image". It happens before the
        // upload is even enqueued, so the local copy is gone whether or not the upload later
        // succeeds.
        LocalData.get().deleteBitmapFromPath(FBApplication.get(), String.format("dogs/%s/image", dog_id));

        JSONObject json = new JSONObject();
        try {
            // picture is expected to be the encoded image text itself, the same form that
            // getDogPicture decodes from image.data.
            json.put("data", picture);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            // This is the same {"image":{"data":...}} shape the picture fetches read back.
            json_final.put("image", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_message("Dog picture successfully applied!");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }
    /**
     * Uploads the signed-in user's picture with PUT picture/set_picture_user. No id appears in the
     * path, so the server takes the user from the Bearer token. The body shape is the same as
     * setDogPicture, but no local file is cleared.
     */
    public void setUserPicture(final String access_token, String picture, final AsyncTaskCompleteListener listener, final int request_code) {
        final String url = mApiUrl + "picture/set_picture_user";

        JSONObject json = new JSONObject();
        try {
            json.put("data", picture);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("image", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        // The fixed success text is shared with setDogPicture.
                        response.set_message("Dog picture successfully applied!");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET user for the user owning the token, since no id is sent. The reply object goes through
     * as extras.
     */
    public void getUserInfo( final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {
        final String url = mApiUrl + "user";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred. The user id you have inserted may not exist.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Joins mApiUrl and path, with no separator added, and logs the result at verbose level.
     * Protected, so a subclass can use it.
     */
    protected String makeUrl(String path) {
        String url = mApiUrl + path;
        // Verbose logs are usually filtered out of release logcat output, but the full URL, path
        // ids included, is logged.
        Log.v(TAG, "makeUrl(): url=" + url);
        return url;
    }
    /**
     * Returns a fresh HashMap on each call, so a caller may add to it, as getJournalPostsV3 does
     * with Content-Type, without affecting other requests.
     */
    private Map<String, String> getStandardAuthHeaders(final String token) {
        Map<String, String> params = new HashMap<> ();
        params.put("Accept", "*/*");
        // String concatenation turns a null token into the header value "Bearer null".
        params.put("Authorization", "Bearer " + token);
        return params;
    }
    /**
     * Differs from the next overload only in argument order and forwards to it unchanged.
     */
    public void getFirmwareBin( Context ctx,final AsyncTaskCompleteListener listener ,String version, final int request_code) {
        getFirmwareBin(ctx, version, listener, request_code);
    }

    /**
     * Fetches a firmware binary for the version given. The version is substituted into the
     * FIRMWARE_BIN_URL format string, and the bytes come back through getFirmwareFile.
     */
    public void getFirmwareBin(Context ctx, String version, final AsyncTaskCompleteListener listener, final int request_code) {
        // version is passed twice: once to build the URL and once to be echoed back as the
        // ServiceResponse message.
        getFirmwareFile(String.format(Constants.FIRMWARE_BIN_URL, version), version, listener, request_code);
    }

    /**
     * Same as getFirmwareBin but with the V2 URL template, filled with binPath.
     */
    public void getFirmwareV2Bin(Context ctx, String binPath, final AsyncTaskCompleteListener listener, final int request_code) {
        getFirmwareFile(String.format(Constants.FIRMWARE_V2_BIN_URL, binPath), binPath, listener, request_code);
    }

    /**
     * The GPS variant; getFirmware also uses it for every device type it does not name.
     */
    public void getFirmwareGpsBin(Context ctx, String binPath, final AsyncTaskCompleteListener listener, final int request_code) {
        getFirmwareFile(String.format(Constants.FIRMWARE_GPS_BIN_URL, binPath), binPath, listener, request_code);
    }

    /**
     * The V4 variant, chosen by getFirmware for DEV_TYPE_TORDEVIK_V4.
     */
    public void getFirmwareV4Bin(Context ctx, String binPath, final AsyncTaskCompleteListener listener, final int request_code) {
        getFirmwareFile(String.format(Constants.FIRMWARE_V4_BIN_URL, binPath), binPath, listener, request_code);
    }

    /**
     * Picks the firmware URL template by device type and hands over to the matching fetch.
     */
    public void getFirmware(Context ctx, TordeVikDevice.DEV_TYPE devType, String binPath, final AsyncTaskCompleteListener listener, final int request_code) {
        // Switching on a null devType throws NullPointerException before any request is made.
        switch (devType) {
            case DEV_TYPE_TORDEVIK_2:
                getFirmwareV2Bin(ctx, binPath, listener, request_code);
                break;
            case DEV_TYPE_TORDEVIK_V4:
                getFirmwareV4Bin(ctx, binPath, listener, request_code);
                break;
            // Any type other than the two named above, including any constant added later, gets
            // the GPS firmware.
            default:
                getFirmwareGpsBin(ctx, binPath, listener, request_code);
                break;
        }
    }

    /**
     * Delivers the raw bytes as extras and the requested version or bin path as message.
     */
    private void getFirmwareFile(String url, final String path, final AsyncTaskCompleteListener listener, final int request_code) {
        // A custom Request<byte[]> because the firmware is binary. Neither the string nor the JSON
        // requests could carry it unchanged.
        Request<byte[]> binRequest = new Request<byte[]>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The listener gets a null ServiceResponse here, so its onTaskError must cope with
                // null and cannot read a message or code.
                listener.onTaskError(request_code,null);
            }
        }) {

            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse networkResponse) {
                // This only passes through raw data, and doesn't do any
                // parsing!
                return Response.success(networkResponse.data, HttpHeaderParser.parseCacheHeaders(networkResponse));
            }

            // Overriding deliverResponse removes the need for a Response.Listener: Volley calls
            // this with the parsed bytes on its delivery thread.
            @Override
            protected void deliverResponse(byte[] bytes) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(bytes);
                // The message is the path or version the caller asked for, so one listener can
                // tell several parallel downloads apart.
                response.set_message(path);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        };

        // The parsed cache headers let Volley's disk cache serve a repeated download if the server
        // allows caching.
        mQueue.add(binRequest);
    }
    /**
     * Lists the available firmware versions from the fixed FIRMWARE_LIST_URL.
     */
    public void getFirmwareVersionList(final AsyncTaskCompleteListener listener, final int request_code)
    {
        getFirmwareVersionList(Constants.FIRMWARE_LIST_URL, listener, request_code);
    }

    /**
     * The V2 firmware list.
     */
    public void getFirmwareV2VersionList(final AsyncTaskCompleteListener listener, final int request_code)
    {
        getFirmwareVersionList(Constants.FIRMWARE_V2_LIST_URL, listener, request_code);
    }

    /**
     * The GPS firmware list.
     */
    public void getFirmwareVGPSVersionList(final AsyncTaskCompleteListener listener, final int request_code)
    {
        getFirmwareVersionList(Constants.FIRMWARE_GPS_LIST_URL, listener, request_code);
    }

    /**
     * The V4 firmware list.
     */
    public void getFirmwareV4VersionList(final AsyncTaskCompleteListener listener, final int request_code)
    {
        getFirmwareVersionList(Constants.FIRMWARE_V4_LIST_URL, listener, request_code);
    }

    /**
     * Fetches a firmware list as text and parses it into a JSONObject before delivery. Text that
     * is not a JSON object turns into onTaskError instead of a success.
     */
    private void getFirmwareVersionList(String url, final AsyncTaskCompleteListener listener, final int request_code)
    {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {  @Override
                public void onResponse(String s) {
                    List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(false);
                    JSONObject jsonObject = null;
                    try {
                        // A StringRequest plus a manual parse is used here instead of
                        // JsonObjectRequest, so that a malformed list becomes this method's own
                        // error message and not a ParseError.
                        jsonObject = new JSONObject(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // null means the text failed to parse as an object; a top-level JSON array
                    // would also land here.
                    if ( jsonObject == null ) {
                        response.set_hasError(true);
                        response.set_message("An error has occurred.");
                        listener.onTaskError(request_code, response);
                        return;
                    }
                    response.set_extras(jsonObject);
                    result.add(response);
                    listener.onTaskCompleted(request_code, result);
                }
            },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        });

        mQueue.add(stringRequest);
    }

    /**
     * Fetches the firmware version file from FIRMWARE_VERSION_URL and passes the body through as a
     * raw String. Nothing is parsed or trimmed.
     */
    public void getFirmwareVersion(final AsyncTaskCompleteListener listener, final int request_code)
    {
        String url = Constants.FIRMWARE_VERSION_URL;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {  @Override
                public void onResponse(String s) {
                    List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(false);
                    // Extras are the raw text, trailing newlines included, so callers must trim
                    // before comparing versions.
                    response.set_extras(s);


                    result.add(response);
                    listener.onTaskCompleted(request_code, result);
                }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(true);
                        response.set_message("An error has occurred.");
                        listener.onTaskError(request_code, response);
                    }
                });

        mQueue.add(stringRequest);
    }


    /**
     * Fetches the firmware CRC text from FIRMWARE_CRC_URL and returns it unparsed in the extras.
     */
    public void getFirmwareCrc(final AsyncTaskCompleteListener listener, final int request_code)
    {
        String url = Constants.FIRMWARE_CRC_URL;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {  @Override
                public void onResponse(String s) {
                    List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                    ServiceResponse response = new ServiceResponse();
                    response.set_hasError(false);
                    response.set_extras(s);


                    result.add(response);
                    listener.onTaskCompleted(request_code, result);
                }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(true);
                        response.set_message("An error has occurred.");
                        listener.onTaskError(request_code, response);
                    }
                });

        mQueue.add(stringRequest);
    }


    /**
     * Loads the user's dashboard with GET user_dashboard_v2, in a single attempt with no timeout.
     * On success it stores the collar ids and the dashboard locally before telling the listener.
     */
    public void getUserDashboardInfo( final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = makeUrl("user_dashboard_v2");

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jo) {

                        // Runs before the listener, so anything the listener reads from LocalData
                        // already reflects this reply. Both saves catch their own failures, so the
                        // listener is still called.
                        saveBluetoothIds(access_token, jo);
                        saveUserDashboard(access_token, jo);
		
                        List<ServiceResponse> result = new ArrayList<>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(jo);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred. The user id you have inserted may not exist.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        // Same single-attempt, no-timeout policy as the invitation lists.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        mQueue.add(jsonObjReq);
    }

    /**
     * Stores the whole dashboard reply and, when present, its relations array separately. It runs
     * on Volley's delivery thread, just before the listener.
     */
    void saveUserDashboard(String access_token, JSONObject jo) {
        Log.v(TAG, "saveUserDashboard(): jo=" + jo);

        try {
            // Relations are looked for first at the top level of the reply.
            JSONArray joRelations = jo.optJSONArray("relations");
            JSONObject joDashboard = jo.optJSONObject("user_dashboard");
            // If they are missing at the top level, a nested form is used: for
            // {"user_dashboard":{"relations":[...]}} the inner array is taken.
            if ( joRelations == null && joDashboard != null )
                joRelations = joDashboard.optJSONArray("relations");

            // The full reply is stored whether or not relations were found.
            LocalData.get().saveUserDashboard(access_token, jo);

            // Without relations in either place, only the dashboard is saved.
            if ( joRelations != null )
                LocalData.get().saveRelations(access_token, joRelations);
        }
        catch ( Throwable ex ) {
            // Any Throwable is logged and swallowed, so a storage failure cannot prevent the
            // listener from being called.
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Walks user_dashboard.relations[i].dog and saves each dog's bluetooth id under its dog id.
     * Only the nested form is read here, unlike saveUserDashboard, which also accepts a top-level
     * relations array.
     */
    void saveBluetoothIds(String access_token, JSONObject jo) {
        JSONObject top = jo.optJSONObject("user_dashboard");
        if ( top != null ) {
            JSONArray aa = top.optJSONArray("relations");
            if ( aa != null ) {
                int size = aa.length();
                for ( int i = 0; i < size; i += 1 ) {
                    JSONObject ja = aa.optJSONObject(i);
                    if ( ja != null ) {
                        JSONObject jd = ja.optJSONObject("dog");
                        if ( jd != null ) {
                            // optString returns "" when the key is missing, so a dog with no
                            // collar is saved with an empty bluetooth id.
                            String bluetoothId = jd.optString("bluetooth_id");
                            // An id sent as a JSON number is returned as its text by optString; 42
                            // becomes "42".
                            String dogId = jd.optString("id");
                            if(bluetoothId!=null)
                                try {
                                    // Each save has its own catch, so one failing dog does not
                                    // stop the loop over the others.
                                    LocalData.get().saveDevice(access_token, dogId, bluetoothId);
                                } catch (Throwable ex) {
                                    Log.e(TAG, ex.getMessage(), ex);
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * Edits the user with PUT user/{id}. The User is serialized through SerializerForUser and sent
     * under the "user" wrapper.
     */
    public void editUserInfo(final String access_token, User user, final AsyncTaskCompleteListener listener, final int request_code) {
        // The id comes from the User object itself, so it must already be set.
        String url = mApiUrl + "user/" + user.get_id();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(User.class, new SerializerForUser());
        Gson gson = gsonBuilder.create();
        String sjson = gson.toJson(user);

        JSONObject json = null;
        try {
            json = new JSONObject(sjson);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        JSONObject json_final = new JSONObject();
        try {
            // If Gson's output failed to parse, json is null and the body becomes {} without the
            // "user" key.
            json_final.put("user", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_message("User successfully edited!");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Creates an account with POST create_account, sending the serialized User under the
     * "create_account" wrapper. No Authorization header is sent, and a 200 reply with "error" is
     * reported through onTaskCompleted with hasError set.
     */
    public void createUser(User user, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "create_account";
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(User.class, new SerializerForUser());
        Gson gson = gsonBuilder.create();
        String sjson = gson.toJson(user);

        JSONObject json=null;
        try {
            json = new JSONObject(sjson);
        } catch (JSONException e) {
            Log.e(TAG,e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try{
            // The wrapper key matches the endpoint name.
            json_final.put("create_account", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        // A code 3 from the server becomes "Username already taken" in
                        // setErrorResponse.
                        if ( hasError(o) )
                            setErrorResponse(response, o);
                        else {
                            response.set_hasError(false);
                            response.set_message("User successfully created!");
                            response.set_extras(o);
                        }
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only Accept: the account does not exist yet, so there is no user token.
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "*/*");
                return params;

            }
        };
        // A single attempt, so a slow reply cannot create the account twice.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        mQueue.add(jsonObjReq);

    }
    /**
     * Creates an account with POST create_account_v2, authorized by client_token, the app-level
     * token, instead of sending no token. The body uses the same "create_account" wrapper as
     * createUser.
     */
    public void createUserV2(final String client_token,User user, final AsyncTaskCompleteListener listener, final int request_code) {
        final String url = mApiUrl + "create_account_v2";
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(User.class, new SerializerForUser());
        Gson gson = gsonBuilder.create();
        String sjson = gson.toJson(user);

        JSONObject json=null;
        try {
            json = new JSONObject(sjson);
        } catch (JSONException e) {
            Log.e(TAG,e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try{
            // The wrapper key stays "create_account" although the path is create_account_v2.
            json_final.put("create_account", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        if ( hasError(o) )
                            setErrorResponse(response, o);
                        else {
                            response.set_hasError(false);
                            response.set_message("User successfully created!");
                            response.set_extras(o);
                        }
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // client_token goes into the Bearer header in place of a user access token.
                return getStandardAuthHeaders(client_token);

            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        mQueue.add(jsonObjReq);

    }
    /**
     * int convenience overload: the id is turned into text, 42 becoming "42", and forwarded.
     */
    public void getActivitySeries(final String access_token, int dog_id, final String from, final String to, String resolution, String type, final AsyncTaskCompleteListener listener, final int request_code) {
        getActivitySeries(access_token, String.valueOf(dog_id), from, to, resolution, type, listener, request_code);
    }

    /**
     * dog_id is the dog's id or its slug, as for dog/{id}.
     */
    public void getActivitySeries(final String access_token, String dog_id, final String from, final String to, String resolution, String type, final AsyncTaskCompleteListener listener, final int request_code) {
        // POST activity_series with {"activity_series":{dog_id, from, to, resolution, type}}. A
        // POST is used to carry the query in the body; the reply goes through as extras.
        String url = mApiUrl + "activity_series";

        JSONObject json = new JSONObject();
        try {
            // dog_id is always sent as a JSON string, even when it came from the int overload.
            json.put("dog_id", dog_id);
            json.put("from", from);
            json.put("to", to);
            json.put("resolution", resolution);
            json.put("type", type);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("activity_series", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Hides a journal post with PUT journal_posts/hide and the body
     * {"hide_journal_entries":[post_id]}.
     */
    public void hideJournalPost(final String access_token, int post_id, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "journal_posts/hide";

        JSONArray json = new JSONArray();
        JSONObject finalJson = new JSONObject();
        try {
            // One id is sent in an array, so post 7 gives {"hide_journal_entries":[7]}.
            json.put(post_id);
            finalJson.put("hide_journal_entries",json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.PUT, url, finalJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred. The dog id you have inserted may not exist.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * DELETE journal_post/{post_id}. JsonObjectRequest still expects a JSON object in the reply,
     * so an empty success body fails to parse and goes to the error listener.
     */
    public void deleteJournalPost(final String access_token, int post_id,final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "journal_post/"+post_id;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred. The dog id you have inserted may not exist.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET breeds_activity_avg/{dog_id} with a String id. getBreedActivityAverageStats calls the
     * same endpoint with an int id.
     */
    public void getBreedsActivity(final String access_token, String dog_id, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "breeds_activity_avg/" + dog_id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred. The dog id you have inserted may not exist.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET activity_totals with the dog and time range in the query string.
     */
    public void getActivityTotals(final String access_token, String dog_id, String from, String to, final AsyncTaskCompleteListener listener, final int request_code) {
        // The values are concatenated unencoded, so dog_id "7", from "A", to "B" gives
        // "activity_totals?dog[id]=7&dog[start_time]=A&dog[end_time]=B". A value holding "&", "#"
        // or a space changes the query.
        String url = mApiUrl + "activity_totals?dog[id]=" + dog_id + "&dog[start_time]="+from + "&dog[end_time]=" + to;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET time_breakdown with the dog id and range in the query string, built the same way as
     * getActivityTotals.
     */
    public void getActivityBreakdown(final String access_token, final int dog_id, final String from, final String to, final AsyncTaskCompleteListener listener, final int request_code) {
        // The int id prints as digits. from and to are inserted unencoded, as in
        // getActivityTotals.
        String url = mApiUrl + "time_breakdown?dog[id]=" + dog_id + "&dog[start_time]="+from + "&dog[end_time]=" + to;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders( access_token);
            }

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("dog[id]", String.valueOf(dog_id));
                params.put("dog[start_time]", from);
                params.put("dog[end_time]", to);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET daily_goal/{dog_id}, passing the reply through as extras.
     */
    public void getDailyGoal(final String access_token, final String dog_id, final AsyncTaskCompleteListener listener, final int request_code) {

        String url = mApiUrl + "daily_goal/"+dog_id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Sets a dog's daily goal with PUT daily_goal/{dog_id}. Its error handler is the only one here
     * that gives authorization failures their own message, naming the current dog.
     */
    public void updateDailyGoal(final String access_token, String dog_id, final int goal , final String date, final AsyncTaskCompleteListener listener, final int request_code) {
        String url =   mApiUrl +"daily_goal/"+ dog_id;


        JSONObject json_final = new JSONObject();
        try {
            // The body is flat, {"daily_goals": goal}, with no wrapper.
            json_final.put("daily_goals", goal);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest  jsonObjReq = new JsonObjectRequest(
                Request.Method.PUT, url, json_final, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_message("Successfully updated!");
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {



            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response= new ServiceResponse();
                response.set_hasError(true);


                // The error's runtime class decides the message.
                String causeStr = error.getClass().getName();

                // Reads the current dog's name from shared preferences when the error arrives, not
                // when the request was made.
                String dogName = AppSharedPreferences.getCurrentDogName(FBApplication.get());
                // Volley raises AuthFailureError for 401 and 403 replies. The exact class name is
                // compared, so a subclass would get the generic message instead.
                if(causeStr.equals("com.android.volley.AuthFailureError")) {
                    response.set_message("Sorry pal! Only " + dogName + "'s owners can edit this info.");

                } else {
                    response.set_message("An error has occurred.");
                }

                listener.onTaskError(request_code, response);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET dog_relations: the dogs linked to the token's user.
     */
    public void getUserRelatedDogs(final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "dog_relations";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET user_relations/{dog_id}: the users linked to one dog.
     */
    public void getDogRelatedUsers(final String access_token, String dog_id, final AsyncTaskCompleteListener listener, final int request_code) {
        String url =  mApiUrl + "user_relations/" + dog_id;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET dog_leaderboard, with no parameters beyond the token.
     */
    public void getLeaderBoardInfo(final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "dog_leaderboard";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Adds a person to a dog's relations with POST user_relations, sent as form fields, not JSON.
     * The raw reply text becomes the extras.
     */
    public void createUserRelation(final String access_token, final String dog_id, final String username, final String name, final String status, final AsyncTaskCompleteListener listener,final int request_code) {
        String url = mApiUrl + "user_relations";
        // StringRequest does not override the body, so Volley builds it from getParams as
        // URL-encoded form data.
        StringRequest strReq = new StringRequest(
                Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_message("Successfully updated!");
                // The extras are the reply as a String, not a JSONObject, so callers must parse it
                // themselves.
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }

            // Bracketed keys such as user_relation[user][username] express nesting in form data;
            // the server reads them as a nested object.
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The dog id, status, username and name are the four fields; the form body holds
                // no others.
                params.put("user_relation[dog_id]", dog_id);
                params.put("user_relation[status]", status);
                params.put("user_relation[user][username]", username);
                params.put("user_relation[user][name]", name);
                return params;
            }

        };
        mQueue.add(strReq);
    }

    /**
     * DELETE user_relations/{relation_id} as a StringRequest, so an empty success body still
     * reaches onTaskCompleted. removeUserDogRelationship sends the same DELETE as a
     * JsonObjectRequest.
     */
    public void deleteUserRelation(final String access_token, final String relation_id, final AsyncTaskCompleteListener listener,final int request_code) {
        String url = mApiUrl + "user_relations/"+ relation_id;
        // Delivered as text, so the extras are a String, which may be empty.
        StringRequest strReq = new StringRequest(
                Request.Method.DELETE, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_message("Successfully deleted!");
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(strReq);
    }
    /**
     * Adds a journal entry with POST add-entry. When a picture is given it is encoded into the
     * body, and the request is sent once, with no timeout.
     */
    public void createJournalEntry(final String access_token, int dog_id, String activity, String note, String privacy, String date, Bitmap picture, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "add-entry";

        JSONObject json = new JSONObject();
        try {
            json.put("dog_id", dog_id);
            json.put("activity", activity);
            json.put("note", note);
            json.put("privacy", privacy);
            json.put("date", date);
            // Without a picture the "picture" key is left out entirely.
            if (picture != null) {
                String encodedImage = BitmapUtils.encodeBitmap(picture);
                json.put("picture", encodedImage);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            // The hyphenated wrapper matches the endpoint name.
            json_final.put("add-entry", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_message("Journal entry successfully added!");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        // A single attempt: a large picture upload that is slow to answer is not posted twice.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        mQueue.add(jsonObjReq);
    }

    /**
     * The same as createJournalEntry but posts to add_entry_v2, names the dog by slug, and adds
     * the public_post flag.
     */
    public void createJournalEntryV2(final String access_token, String dog_slug, String activity, String note,
                                     String privacy,boolean isPublic, String date, Bitmap picture, final AsyncTaskCompleteListener listener, final int request_code) {
        final String url = mApiUrl + "add_entry_v2";

        JSONObject json = new JSONObject();
        try {
            json.put("dog_slug", dog_slug);
            json.put("activity", activity);
            json.put("note", note);
            json.put("privacy", privacy);
            json.put("date", date);
            // Sent as a JSON boolean, alongside the privacy string.
            json.put("public_post", isPublic);
            if (picture != null) {
                String encodedImage = BitmapUtils.encodeBitmap(picture);
                json.put("picture", encodedImage);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            // The wrapper stays "add-entry" as in the first version.
            json_final.put("add-entry", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_message("Journal entry successfully added!");
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        mQueue.add(jsonObjReq);
    }

    /**
     * GET activity-tag-list/{dog_id}: the activity tags available for that dog.
     */
    public void getActivityTagList(final String access_token, String dog_id, final AsyncTaskCompleteListener listener , final int request_code)
    {
        String url = mApiUrl + "activity-tag-list/"+dog_id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * POST journal_posts with {"journal_posts":{dog_id, from, to}}, a POST used as a query for the
     * range.
     */
    public void getJournalPost(final String access_token, String dog_slug, String from, String to, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "journal_posts";

        JSONObject json = new JSONObject();
        try {
            // The slug is sent under the key "dog_id".
            json.put("dog_id", dog_slug);
            json.put("from", from);
            json.put("to", to);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("journal_posts", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        mQueue.add(jsonObjReq);
    }

    /**
     * Incremental journal fetch with POST journal_posts_v3, carrying this request's time and the
     * last check time. page is optional. The listener gets five items so it can merge the reply
     * with earlier data.
     */
    public void getJournalPostsV3(final String access_token, final String dog_slug, final String currentTimeUTC, final String lastSaveTimeUTC, final int page,final JSONObject previousJson, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "journal_posts_v3";

        JSONObject json = new JSONObject();
        try {
            json.put("dog_slug", dog_slug);
            json.put("request_datetime_utc", currentTimeUTC);
            json.put("last_check_datetime_utc", lastSaveTimeUTC);
            // -1 means no paging: the "page" key is left out.
            if(page!=-1) {
                json.put("page", page);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("journal_posts", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);

                        // The result list order is fixed: [0] the reply, [1] currentTimeUTC, [2]
                        // lastSaveTimeUTC, [3] dog_slug, [4] previousJson. Only item [0] has
                        // hasError set. Listeners read these by position, so the order must not
                        // change.
                        ServiceResponse startTime= new ServiceResponse();
                        startTime.set_extras(currentTimeUTC);
                        result.add(startTime);

                        ServiceResponse lastSyncTime = new ServiceResponse();
                        lastSyncTime.set_extras(lastSaveTimeUTC);
                        result.add(lastSyncTime);

                        ServiceResponse dogSlugResponse= new ServiceResponse();
                        dogSlugResponse.set_extras(dog_slug);
                        result.add(dogSlugResponse);

                        // previousJson is handed back unchanged and may be null.
                        ServiceResponse oldJsonData = new ServiceResponse();
                        oldJsonData.set_extras(previousJson);
                        result.add(oldJsonData);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // getStandardAuthHeaders returns a new map, so adding Content-Type here affects
                // only this request.
                Map params = getStandardAuthHeaders(access_token);
                params.put("Content-Type","application/json");
                return  params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        mQueue.add(jsonObjReq);
    }

    /**
     * Fetches one journal post with POST journal_post and the body {"journal_post":{dog_id,
     * journal_post_id}}.
     */
    public void getJournalPost(final String access_token, String dog_id, int journal_post_id, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "journal_post";

        JSONObject json = new JSONObject();
        try {
            json.put("dog_id", dog_id);
            json.put("journal_post_id",journal_post_id);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("journal_post", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map params = getStandardAuthHeaders(access_token);
                params.put("Content-Type","application/json");
                return  params;
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Posts a comment on a journal entry with POST comment and {"comment":{journal_id, comment}}.
     * It is sent once, with no timeout.
     */
    public void createComment(final String access_token, final String journal_id, String comment, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "comment";

        JSONObject json = new JSONObject();
        try {
            json.put("journal_id", journal_id);
            json.put("comment", comment);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("comment", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        // A single attempt, so a slow reply does not post the comment twice.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        mQueue.add(jsonObjReq);
    }

    /**
     * Asks for activity targets for a dog described by age and weight alone, with POST
     * dog/activity_targets.
     */
    public void getActivityTargets(final String access_token, int age_in_months, int weight_in_lbs, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "dog/activity_targets";

        JSONObject json = new JSONObject();
        try {
            json.put("age_in_months", age_in_months);
            json.put("weight_in_lbs", weight_in_lbs);
            // Both breeds are sent as 0.
            json.put("primary_breed", 0);
            json.put("secondary_breed",0);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("target_data", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);

    }

    /**
     * GET dog/activity_targets/{dog_id}: the stored targets of an existing dog.
     */
    public void getActivityTargets(final String access_token, String dog_id, final AsyncTaskCompleteListener listener, final int request_code){

        String url = mApiUrl + "dog/activity_targets/"+ dog_id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Sends a follow request for one dog with POST follow_request and the body
     * {"follow_dogs":[dog_slug]}.
     */
    public void requestInvite(final String access_token, final String dog_slug, final AsyncTaskCompleteListener listener, final int request_code) {

        String url = mApiUrl+"follow_request";

        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // The slug goes in a one-element array, so "rex" gives {"follow_dogs":["rex"]}.
            array.put(dog_slug);
            json.put("follow_dogs", array);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error occurred while sending a follow request");
                // On failure the extras carry the slug, so a listener handling several requests
                // can tell which dog failed.
                response.set_extras(dog_slug);
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);


    }

    /**
     * GET dog/discovery, sent once with no timeout.
     */
    public void getDiscoveryDogs(final String access_token , final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "dog/discovery";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        mQueue.add(jsonObjReq);

    }

    /**
     * GET comments/{journal_id}: the comments on one journal entry.
     */
    public void getComments(final String access_token, String journal_id, final AsyncTaskCompleteListener listener, final int request_code) {
        String url  =  mApiUrl + "comments/" +  journal_id;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);

    }

    /**
     * GET notifications/{dog_id}.
     */
    public void getNotifications(final String access_token, String dog_id, final AsyncTaskCompleteListener listener,final int request_code) {
        String url  =   mApiUrl + "notifications/" +  dog_id;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Creates a to-do for a dog with POST to-do and {"to-do":{dog_id, note}}.
     */
    public void createToDo(final String access_token, int dog_id, String note, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "to-do";

        JSONObject json = new JSONObject();
        try {
            json.put("dog_id", dog_id);
            json.put("note", note);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            // The wrapper key contains a hyphen, matching the path.
            json_final.put("to-do", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    public void markToDoDone(final String access_token, String todo_id, final AsyncTaskCompleteListener  listener, final int request_code) {
        String url =  mApiUrl + "to-do/done/" + todo_id;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);

    }

    public void deleteToDo(final String access_token, String todo_id,  final AsyncTaskCompleteListener listener, final int request_code) {
        String url =  mApiUrl + "to-do/" + todo_id;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET to-do/{dog_id}: the to-dos of one dog.
     */
    public void getToDos(final String access_token, String dog_id, final AsyncTaskCompleteListener listener , final int request_code) {
        String url  = mApiUrl + "to-do/" + dog_id;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET breeds with the standard headers; getBreeds requests the same path with the
     * Authorization header only.
     */
    public void getAllBreeds(final String access_token, final AsyncTaskCompleteListener listener , final int request_code) {
        String url = mApiUrl + "breeds";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET medical_conditions: the list to pick from when editing a dog.
     */
    public void getAllMedicalConditions(final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "medical_conditions";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * POST community_stats, comparing a dog with the group described by weight, age, medical
     * condition and breed.
     */
    public void getDogCommunityStats(final String access_token, int dog_id, String time_resolution, float weight, int age, int medical_condition_id, int breed_id, final AsyncTaskCompleteListener listener, final int request_code) {
        String url = mApiUrl + "community_stats";

        JSONObject json = new JSONObject();
        try {
            // The float weight is widened to double as elsewhere; a NaN or infinite weight drops
            // it and the fields after it.
            json.put("weight", weight);
            json.put("age", age);
            json.put("medical_condition_id", medical_condition_id);
            json.put("breed_id",breed_id);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            // This body has no wrapper: dog_id and time_resolution sit at the top, beside the
            // comparison_group object.
            json_final.put("dog_id", dog_id);
            json_final.put("time_resolution",time_resolution);
            json_final.put("comparison_group",json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json_final,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message( "An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET breeds_activity_avg/{dog_id} with an int id; the endpoint is the one getBreedsActivity
     * uses.
     */
    public void getBreedActivityAverageStats(final String access_token, int dog_id, final AsyncTaskCompleteListener listener, final int request_code)
    {
        String url = mApiUrl + "breeds_activity_avg/"+dog_id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET weight_activity_avg/{dog_id}.
     */
    public void getWeightActivityAverageStats(final String access_token, int dog_id, final AsyncTaskCompleteListener listener, final int request_code)
    {
        String url = mApiUrl + "weight_activity_avg/"+dog_id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET age_activity_avg/{dog_id}.
     */
    public void getAgeActivityAverageStats(final String access_token, int dog_id, final AsyncTaskCompleteListener listener, final int request_code)
    {
        String url = mApiUrl + "age_activity_avg/"+dog_id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }


    /**
     * GET breeds, sending only the Authorization header and no Accept.
     */
    public void getBreeds(final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {

        String url = mApiUrl + "breeds";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Without Accept, Volley sends no Accept header of its own, and the server's
                // default applies.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + access_token);
                return params;

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET user_external_scopes/{service_name}: what the user has granted for that external
     * service.
     */
    public void getUserExternalScopes( final String access_token, final String service_name, final AsyncTaskCompleteListener listener, final int request_code)
    {
        String url = mApiUrl + "user_external_scopes/"+service_name;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {

                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error occurred while requesting the scope of external tokens ");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Uploads step data for an external service with POST user_external_data/{service_name}. The
     * path takes whatever service_name is given, and the array goes under "step_data".
     */
    public void setGoogleFitData(final String access_token , final String service_name , final JSONArray json, final AsyncTaskCompleteListener listener, final int request_code)
    {
        String url = mApiUrl + "user_external_data/"+service_name;

        JSONObject jsonObject = new JSONObject();
        try {
            // The caller's array is put in as is, not copied, so changing it before the request
            // body is serialized would change what is sent.
            jsonObject.put("step_data", json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Stores an external service token and secret for a user with PUT user_external_token. The
     * body is flat: user_id, service_name, token and secret.
     */
    public void setUserExternalToken(final String access_token, int user_id, String service_name, String token , String secret,final AsyncTaskCompleteListener listener, final int request_code)
    {
        String url = mApiUrl + "user_external_token";

        JSONObject json = new JSONObject();
        try {
            json.put("user_id", user_id);
            json.put("service_name", service_name);
            json.put("token", token);
            json.put("secret", secret);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // PUT with no wrapper key, unlike most dog and user updates.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {

                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }
    /**
     * Reads the user's profile from an external service's fixed user endpoint, not from mApiUrl,
     * and sends the given token as the Bearer credential.
     */
    public void getJawboneUserDetails(final String access_token, final AsyncTaskCompleteListener listener,final int request_code)
    {
        // An absolute address: this request bypasses the app's own API base entirely.
        String url = "https://jawbone.com/nudge/api/v.1.1/users/@me";
        JsonObjectRequest  jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error occurred jawbone user information");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }


    /**
     * Stores an OAuth2 token for an external service with PUT user_external_token_oauth2. The
     * relative lifetime is turned into an absolute expiry in epoch seconds.
     */
    public void setUserExternalToken(final String access_token, String service_name, String service_token,String refresh_token,String user_id,int expires_in,String timezoneName, final AsyncTaskCompleteListener listener, final int request_code)
    {
        final String url = mApiUrl + "user_external_token_oauth2";

        JSONObject json = new JSONObject();
        try {
            json.put("service_user_id", user_id);
            json.put("service_name", service_name);
            json.put("access_token", service_token);
            json.put("refresh_token",refresh_token);
            // The current time in seconds plus the lifetime: at 5,000,000 ms with expires_in 3600
            // it sends 5000 + 3600 = 8600. The result is a long.
            json.put("expires_at", System.currentTimeMillis()/1000L+expires_in);
            // The time zone is sent only when known; otherwise the key is absent.
            if(timezoneName!=null)
                json.put("timezone_name",timezoneName);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {

                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        ServiceResponse response = new ServiceResponse();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * GET user_external_token: the external tokens stored for the user.
     */
    public void getUserExternalToken( final String access_token, final AsyncTaskCompleteListener listener ,final int request_code)
    {
        String url = mApiUrl + "user_external_token";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error occurred inretrievingg the external tokens ");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);

            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Removes the stored token for one service with DELETE user_external_token/{service_name}. As
     * with other DELETE calls parsed as JSON, an empty success body arrives as an error.
     */
    public void deleteUserExternalToken( final String access_token, final String service_name, final AsyncTaskCompleteListener listener , final int request_code)
    {
        // service_name picks which token is deleted.
        String url = mApiUrl + "user_external_token/" + service_name;
        JSONObject object = new JSONObject();
        try {
            object.put("service_name", "fitbit_oauth2");
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {

                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error occurred in retriving the external tokens ");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Exchanges an authorization code at the token endpoint under Constants.FITBIT_API_URL with a
     * POST, authenticating with a Basic header.
     */
    public void getExchangeTokens(final String code ,  final AsyncTaskCompleteListener listener,final int request_code)
    {
        String url = Constants.FITBIT_API_URL + "oauth2/token";
        // temp is the Base64 form of the fixed string above; it follows "Basic " in the
        // Authorization header.
        final String temp = Base64.encodeToString("FITBIT_CLIENT_ID:FITBIT_CLIENT_SECRET".getBytes(), Base64.DEFAULT);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Basic "  + temp );
                params.put("Content-Type" , "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", Constants.FIT_BIT_CLIENT_ID);
                params.put("grant_type", "authorization_code");
                params.put("code", code);
                return params;
            }
        };
        mQueue.add(jsonObjReq);
    }
    /**
     * Invites someone to a dog with POST invitation and {"invitation":{dog_id, username, name,
     * profile}}. It replaces the reply parsing so that one non-JSON success body is accepted.
     */
    public void sendInvitation(final String access_token, String dog_id, String username, String name, String profile,  final AsyncTaskCompleteListener listener,final int request_code)
    {
        String url = mApiUrl + "invitation";
        JSONObject json = new JSONObject();
        try {
            json.put("dog_id", dog_id);
            json.put("username", username);
            json.put("name", name);
            json.put("profile", profile);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject json_final = new JSONObject();
        try {
            json_final.put("invitation", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.POST, url, json_final, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "*/*");
                params.put("Authorization", "Bearer " + access_token);
                return params;
            }
            // Replaces JsonObjectRequest's parsing: a 200 reply whose body is a single space
            // becomes an empty object instead of a ParseError.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response<JSONObject> res;
                try {
                    // The charset is named explicitly, so the text does not depend on the platform
                    // default.
                    String value = new String(response.data, "utf-8");
                    // Only an exact single space matches. A 200 with the empty string "" still
                    // goes to the parse below, fails, and becomes a ParseError.
                    if(response.statusCode == 200 && value.equals(" ")) {
                        res = Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
                    }
                    else {
                        // Any other body, whatever its status, must be a JSON object, or the
                        // request fails.
                        JSONObject js = new JSONObject(value);
                        res = Response.success(js, HttpHeaderParser.parseCacheHeaders(response));
                    }
                } catch (JSONException e) {
                    // A ParseError makes Volley call the error listener, so the caller sees the
                    // generic error.
                    res = Response.error(new ParseError(e));
                } catch (UnsupportedEncodingException e) {
                    res = Response.error(new ParseError(e));
                }
                return res;
            }
        };
        mQueue.add(jsonObjReq);

    }
    /**
     * Declines an invitation with DELETE invitation/{secure}. Its error handler passes on the HTTP
     * status and Volley's message instead of a fixed text.
     */
    public void dismissInvitation(final String access_token, String secure, final AsyncTaskCompleteListener listener, final int request_code)
    {
        String url = mApiUrl + "invitation/" + secure;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                // networkResponse is null when no HTTP reply arrived, such as on a timeout or no
                // connection; the error code then keeps its default.
                if ( error.networkResponse != null )
                    response.set_errorCode(error.networkResponse.statusCode);
                // May be null, since Volley errors often carry no message.
                response.set_message(error.getMessage());
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * Accepts an invitation with PUT invitation_v2/{secure} and no body. Errors are reported with
     * the HTTP status, as in dismissInvitation.
     */
    public void acceptInvitation(final String access_token, String secure, final AsyncTaskCompleteListener listener, final int request_code)
    {
        String url =mApiUrl+ "invitation_v2/" + secure;

        // A PUT with a null body sends no content; the secure code in the path is all the server
        // gets.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.PUT, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                if ( error.networkResponse != null )
                    response.set_errorCode(error.networkResponse.statusCode);
                response.set_message(error.getMessage());
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);

    }

    /**
     * DELETE user_relations/{relation_id} with an int id. The reply is parsed as JSON, unlike
     * deleteUserRelation.
     */
    public void removeUserDogRelationship(final String access_token, int relation_id, final  AsyncTaskCompleteListener listener, final int request_code)
    {
        String url = mApiUrl + "user_relations/"+relation_id;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(false);
                response.set_extras(o);
                result.add(response);
                listener.onTaskCompleted(request_code, result);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);


    }
    /**
     * Changes the password with PUT update_password and {"update_password":{old_password,
     * new_password}}, sent through jsonRequest. A 200 holding "error" therefore goes to
     * onTaskError.
     */
    public void updatePassword(String old_password, String new_password, final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject json = new JSONObject();
        JSONObject json_final = new JSONObject();
        try {
            json.put("old_password", old_password);
            json.put("new_password", new_password);
            json_final.put("update_password", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // jsonRequest adds the Bearer header and its error rules.
        jsonRequest(Request.Method.PUT, makeUrl("update_password"), json_final, access_token, listener, request_code);
    }

    /**
     * The callers pass no token: the stored session token is used.
     */
    public void resendVerificationEmail(final AsyncTaskCompleteListener listener, final int request_code) {
        // The token is read from shared preferences at call time, so a token saved later is not
        // picked up by a request already enqueued.
        jsonRequest(Request.Method.POST, makeUrl("resend_verification_email"), null,
                AppSharedPreferences.getAccessToken(FBApplication.get()), listener, request_code);
    }

    /**
     * The server time as epoch seconds, in plain text.
     */
    public void getTimestamp(final SimpleAsyncTaskCompleteListener<String> listener, final int request_code) {
        // Uses the non-API base URL, like the client token call.
        String url = Constants.getBaseUrl() + "timestamp";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {  @Override
                public void onResponse(String s) {
                    // The body is handed over as a raw String; turning it into a number is left to
                    // the listener.
                    listener.onTaskCompleted(request_code, s);
                }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The String error may be null.
                        listener.onTaskError(request_code, volleyError.getMessage());
                    }
                });

        mQueue.add(stringRequest);
    }

    /**
     * period is "week", "month", "three_months" or "year"; the reply holds one series per factor.
     */
    public void getChartSeries(final String access_token, String dog_slug, String date, String period, String[] factors, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject json = new JSONObject();
        JSONObject json_final = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // The order of factors is kept in the array. A null factors array throws
            // NullPointerException, which this catch for JSONException does not stop, so it
            // reaches the caller.
            for (String factor : factors)
                array.put(factor);
            json.put("dog_slug", dog_slug);
            json.put("date", date);
            json.put("period", period);
            json.put("factors", array);
            json_final.put("chart_series", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        jsonRequest(Request.Method.POST, makeUrl("chart_series"), json_final, access_token, listener, request_code);
    }

    /**
     * Sets the hour at which the dog's sleep scoring starts, with PUT dog/{dog_slug} and
     * {"dog":{"sleep_score_start_hour": start_hour}}. The hour is not range-checked here.
     */
    public void editDogSleepInterval(final String access_token, String dog_slug, int start_hour, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject jo = new JSONObject();
        JSONObject joFinal = new JSONObject();
        try {
            jo.put("sleep_score_start_hour", start_hour);
            joFinal.put("dog", jo);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // The dog path takes the slug here, where the older dog edits pass an id.
        jsonRequest(Request.Method.PUT, makeUrl("dog/" + dog_slug), joFinal, access_token, listener, request_code);
    }

    /**
     * Sets the points-per-mile estimate with PUT dog/{dog_slug} and {"dog":{"points_per_mile":
     * n}}.
     */
    public void updateDogMilesEst(final String access_token, String dog_slug, int points_per_mile, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject jo = new JSONObject();
        JSONObject joFinal = new JSONObject();
        try {
            jo.put("points_per_mile", points_per_mile);
            joFinal.put("dog", jo);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        jsonRequest(Request.Method.PUT, makeUrl("dog/" + dog_slug), joFinal, access_token, listener, request_code);
    }

    /**
     * PUT dog/reset_points_per_mile/{dog_slug} with no body. The reply goes through jsonRequest's
     * error rules.
     */
    public void resetPointsPerMile(final String access_token, String dog_slug, final AsyncTaskCompleteListener listener, final int request_code) {
        jsonRequest(Request.Method.PUT, makeUrl("dog/reset_points_per_mile/" + dog_slug), null, access_token, listener, request_code);
    }

    /**
     * cellular holds the collar's bluetooth_id, imei and iccid.
     */
    public void updateCellularData(final String access_token, JSONObject cellular, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject joFinal = new JSONObject();
        try {
            // The caller's object is nested by reference, not copied.
            joFinal.put("update_cellular", cellular);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        jsonRequest(Request.Method.PUT, makeUrl("update_cellular"), joFinal, access_token, listener, request_code);
    }

    /**
     * GET dog_safe_places/{dog_slug}.
     */
    public void getSafePlacesForDog(final String access_token, String dog_slug, final AsyncTaskCompleteListener listener, final int request_code) {
        jsonRequest(Request.Method.GET, makeUrl("dog_safe_places/" + dog_slug), null, access_token, listener, request_code);
    }

    /**
     * GET user_safe_places: every safe place of the token's user, across dogs.
     */
    public void getAllUserSafePlaces(final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {
        jsonRequest(Request.Method.GET, makeUrl("user_safe_places"), null, access_token, listener, request_code);
    }

    /**
     * safe_place is the whole body, {"safe_place":{…}}, as its caller builds it.
     */
    public void addSafePlace(final String access_token, String safe_place, final AsyncTaskCompleteListener listener, final int request_code) {
        // If safe_place does not parse, json stays null and the POST is sent with no body at all.
        JSONObject json = null;
        try {
            json = new JSONObject(safe_place);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        jsonRequest(Request.Method.POST, makeUrl("safe_place"), json, access_token, listener, request_code);
    }

    /**
     * update is the whole body, {"update_data":{…}}, as its callers build it.
     */
    public void updateSafePlace(final String access_token, String safe_place_slug, JSONObject update, final AsyncTaskCompleteListener listener, final int request_code) {
        // update is sent as the entire body, so its top-level key must already be the wrapper.
        jsonRequest(Request.Method.PUT, makeUrl("safe_place/" + safe_place_slug), update, access_token, listener, request_code);
    }

    /**
     * rollback is true when the place was just created and is dropped again because it could not
     * be written to the collar, false when the user deletes it.
     */
    public void deleteSafePlace(final String access_token, String safe_place_slug, boolean rollback, final AsyncTaskCompleteListener listener, final int request_code) {
        // The boolean prints as "true" or "false", for example "safe_place/abc?rollback=true".
        jsonRequest(Request.Method.DELETE, makeUrl("safe_place/" + safe_place_slug + "?rollback=" + rollback), null, access_token, listener, request_code);
    }

    /**
     * Adds one dog to the dogs of the safe place.
     */
    public void setDogToSafePlace(final String access_token, String safe_place_slug, String dog_slug, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(dog_slug);
            json.put("dog_slugs", array);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // POST adds to the existing set, while setDogsToSafePlace uses PUT on the same path to
        // replace it.
        jsonRequest(Request.Method.POST, makeUrl("safe_place/" + safe_place_slug + "/dogs"), json, access_token, listener, request_code);
    }

    /**
     * Replaces the dogs of the safe place with dog_slugs.
     */
    public void setDogsToSafePlace(final String access_token, String safe_place_slug, ArrayList<String> dog_slugs, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject json = new JSONObject();
        try {
            // The list becomes a JSON array of strings in its iteration order.
            json.put("dog_slugs", new JSONArray(dog_slugs));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        jsonRequest(Request.Method.PUT, makeUrl("safe_place/" + safe_place_slug + "/dogs"), json, access_token, listener, request_code);
    }

    /**
     * DELETE base_station/{base_station_slug}.
     */
    public void deleteBaseStation(final String access_token, String base_station_slug, final AsyncTaskCompleteListener listener, final int request_code) {
        jsonRequest(Request.Method.DELETE, makeUrl("base_station/" + base_station_slug), null, access_token, listener, request_code);
    }

    /**
     * POST last_known_locations with {"dog_slugs":[...]}, sent as a POST so a list of dogs fits in
     * the body.
     */
    public void getLastKnownDogLocations(final String access_token, ArrayList<String> dog_slugs, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject json = new JSONObject();
        try {
            json.put("dog_slugs", new JSONArray(dog_slugs));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        jsonRequest(Request.Method.POST, makeUrl("last_known_locations"), json, access_token, listener, request_code);
    }

    /**
     * Withdraws the follow request sent with requestInvite.
     */
    public void cancelRequestInvite(final String access_token, String dog_slug, final AsyncTaskCompleteListener listener, final int request_code) {
        // The DELETE path uses the same follow_request base that requestInvite posts to, with the
        // slug appended.
        jsonRequest(Request.Method.DELETE, makeUrl("follow_request/" + dog_slug), null, access_token, listener, request_code);
    }

    /**
     * GET subscription/plans: the plans on offer.
     */
    public void getPaymentPlans(final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {
        jsonRequest(Request.Method.GET, makeUrl("subscription/plans"), null, access_token, listener, request_code);
    }

    /**
     * GET subscription/client_token: a payment client token for the payment form.
     */
    public void getBrainTreeClientToken(final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {
        jsonRequest(Request.Method.GET, makeUrl("subscription/client_token"), null, access_token, listener, request_code);
    }

    /**
     * With review_only the server only prices the plan (result.review_info); without it the
     * subscription is set up and paid with the nonce.
     */
    public void setupPaymentSubscription(final String access_token, String dog_slug, String plan_id, String nonce, String invitation_code, boolean review_only, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject json = new JSONObject();
        JSONObject json_final = new JSONObject();
        try {
            json.put("plan_id", plan_id);
            json.put("payment_method_nonce", nonce);
            // A null invitation_code or nonce leaves that key out, since JSONObject.put with a
            // null value drops the key.
            json.put("invitation_code", invitation_code);
            json.put("review_only", review_only);
            json_final.put("subscription", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // The dog whose subscription this is goes in the path; the plan and payment go in the
        // body.
        jsonRequest(Request.Method.POST, makeUrl("subscription/" + dog_slug), json_final, access_token, listener, request_code);
    }

    /**
     * GET subscription/{dog_slug}: the subscription state for one dog.
     */
    public void getSubscriptionStatus(final String access_token, String dog_slug, final AsyncTaskCompleteListener listener, final int request_code) {
        jsonRequest(Request.Method.GET, makeUrl("subscription/" + dog_slug), null, access_token, listener, request_code);
    }

    /**
     * PUT subscription/{dog_slug}/cancel with no body.
     */
    public void cancelSubscriptionRenewal(final String access_token, String dog_slug, final AsyncTaskCompleteListener listener, final int request_code) {
        jsonRequest(Request.Method.PUT, makeUrl("subscription/" + dog_slug + "/cancel"), null, access_token, listener, request_code);
    }

    /**
     * PUT subscription/{dog_slug}/reenable with no body, the counterpart of
     * cancelSubscriptionRenewal.
     */
    public void reenableSubscription(final String access_token, String dog_slug, final AsyncTaskCompleteListener listener, final int request_code) {
        jsonRequest(Request.Method.PUT, makeUrl("subscription/" + dog_slug + "/reenable"), null, access_token, listener, request_code);
    }

    /**
     * Replaces the payment method with PUT subscription/{dog_slug}/payment_method and
     * {"subscription":{"payment_method_nonce": nonce}}.
     */
    public void updateCreditCardSubscription(final String access_token, String dog_slug, String nonce, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject json = new JSONObject();
        JSONObject json_final = new JSONObject();
        try {
            json.put("payment_method_nonce", nonce);
            json_final.put("subscription", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        jsonRequest(Request.Method.PUT, makeUrl("subscription/" + dog_slug + "/payment_method"), json_final, access_token, listener, request_code);
    }

    /**
     * plan_id is a plan id such as SUBSCRIPTION_TYPE_MONTHLY.
     */
    public void updateSubscriptionType(final String access_token, String dog_slug, String plan_id, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject json = new JSONObject();
        JSONObject json_final = new JSONObject();
        try {
            json.put("plan_id", plan_id);
            json_final.put("subscription", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        jsonRequest(Request.Method.PUT, makeUrl("subscription/" + dog_slug + "/type"), json_final, access_token, listener, request_code);
    }

    /**
     * Checks an invitation code with POST subscription/invitation_code and the flat body
     * {"invitation_code": code}.
     */
    public void validateInvitationCode(final String access_token, String code, final AsyncTaskCompleteListener listener, final int request_code) {
        JSONObject json = new JSONObject();
        try {
            json.put("invitation_code", code);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        jsonRequest(Request.Method.POST, makeUrl("subscription/invitation_code"), json, access_token, listener, request_code);
    }

    /**
     * The reply is the Stripe ephemeral key JSON for the stored session's customer.
     */
    public void stripeGetEphimeralKey(final AsyncTaskCompleteListener listener, String api_version, final int request_code) {
        // api_version is forwarded, so the key returned matches the version the client library
        // expects.
        JSONObject json = new JSONObject();
        try {
            json.put("api_version", api_version);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // The token comes from shared preferences, not from a parameter.
        jsonRequest(Request.Method.POST, makeUrl("stripe/ephemeral_key"), json,
                AppSharedPreferences.getAccessToken(FBApplication.get()), listener, request_code);
    }

    /**
     * GET partner/{partner}/pages, using the stored token.
     */
    public void getPartnerPagesText(final AsyncTaskCompleteListener listener, String partner, final int request_code) {
        jsonRequest(Request.Method.GET, makeUrl("partner/" + partner + "/pages"), null,
                AppSharedPreferences.getAccessToken(FBApplication.get()), listener, request_code);
    }

    /**
     * Records a consent choice with PUT partner/{partner}/consent and
     * {"consent":{"consent_identifier": ..., "given": true|false}}, using the stored token.
     */
    public void setPartnerConsent(final AsyncTaskCompleteListener listener, String partner, String consent_identifier, boolean given, final int request_code) {
        JSONObject json = new JSONObject();
        JSONObject json_final = new JSONObject();
        try {
            json.put("consent_identifier", consent_identifier);
            json.put("given", given);
            json_final.put("consent", json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        jsonRequest(Request.Method.PUT, makeUrl("partner/" + partner + "/consent"), json_final,
                AppSharedPreferences.getAccessToken(FBApplication.get()), listener, request_code);
    }

    /**
     * The JSON request of the calls above. The reply goes to onTaskCompleted as extras; an error,
     * whether an HTTP error or a 200 holding "error", goes to onTaskError with the reply body as a
     * String in extras and the HTTP status as error code.
     */
    private void jsonRequest(int method, String url, JSONObject body, final String access_token, final AsyncTaskCompleteListener listener, final int request_code) {
        // A null body is allowed: JsonObjectRequest then sends no content, which the GET and
        // DELETE calls above rely on.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        ServiceResponse response = new ServiceResponse();
                        // A 200 whose reply contains "error" is treated as a failure. It goes to
                        // onTaskError and never to onTaskCompleted.
                        if ( hasError(o) ) {
                            // Set before setErrorResponse, so codes 1 to 3 replace this text while
                            // any other code keeps it.
                            response.set_message("An error has occurred.");
                            setErrorResponse(response, o);
                            // On this path the extras are the reply as a String, the same type the
                            // HTTP-error path below uses, so listeners can handle both alike.
                            response.set_extras(o.toString());
                            // The error callback gets the ServiceResponse itself and not a list.
                            listener.onTaskError(request_code, response);
                            return;
                        }
                        // Only the success path builds a result list, always with one item.
                        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
                        response.set_hasError(false);
                        response.set_extras(o);
                        result.add(response);
                        listener.onTaskCompleted(request_code, result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ServiceResponse response = new ServiceResponse();
                response.set_hasError(true);
                response.set_message("An error has occurred.");
                // networkResponse is present only when the server answered, for example with 404
                // or 500; timeouts and connection failures leave the error code and extras unset.
                if ( error.networkResponse != null ) {
                    response.set_errorCode(error.networkResponse.statusCode);
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    response.set_extras(new String(error.networkResponse.data));
                }
                // Called in every case, whether or not a status code was found.
                listener.onTaskError(request_code, response);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getStandardAuthHeaders(access_token);
            }
        };
        mQueue.add(jsonObjReq);
    }

    /**
     * True when the key exists with any value, even JSON null. The value's shape is checked later,
     * in setErrorResponse.
     */
    private boolean hasError(JSONObject o) {
        return o.has("error");
    }


    /**
     * Marks the response as an error first. It then reads error.code to set the error code and,
     * for the three codes it knows, a message.
     */
    private void setErrorResponse(ServiceResponse s, JSONObject o) {
        s.set_hasError(true);

        try {
            // If "error" is not an object, for example a plain string, this throws. Only the
            // hasError flag set above remains.
            JSONObject joError = o.getJSONObject("error");
            // getInt also accepts numeric text, so {"code":"2"} reads as 2. A missing code throws,
            // and the error code stays unset.
            int error_code = joError.getInt("code");
            s.set_errorCode(error_code);
            // For {"error":{"code":2}} the code becomes 2 and the message "Session expired". For
            // code 7 the code is stored but the message stays whatever it was before:
            // jsonRequest's generic text, or none in login.
            switch (error_code) {
                case 1:
                    s.set_message("Wrong login");
                    break;
                case 2:
                    s.set_message("Session expired");
                    break;
                case 3:
                    s.set_message("Username already taken");
                    break;
            }
        }
        catch ( JSONException e ) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
