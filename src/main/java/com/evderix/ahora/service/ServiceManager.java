/*
 * Wraps the app's backend calls: each request method first checks connectivity, then sends a
 * request through AQuery (or, for uploads, through ApiClient's Retrofit interface). It parses the
 * JSON reply and reports through a ServiceManagerHandler, either with loaded and a parsed item or
 * list, or with error and a short label string. Login, getRTMP and ingresarTransmision store
 * tokens and stream keys in UserPreference, and later calls read them back. So login must come
 * before the calls that use the stored token, and getRTMP before ingresarTransmision. getInstance
 * caches one shared manager in a static field, and the AQuery calls all go through its single
 * AQuery and Gson.
 */
package com.evderix.ahora.service;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.evderix.ahora.delegate.ProgressListener;
import com.evderix.ahora.models.CountingTypedFile;
import com.evderix.ahora.models.Folder;
import com.evderix.ahora.models.Tags;
import com.evderix.ahora.models.User;
import com.evderix.ahora.models.VideoModels;
import com.evderix.ahora.utils.SystemUtils;
import com.evderix.ahora.utils.UserPreference;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ServiceManager {
    public final String URL_BASE = SystemUtils.apiUrl("https://media-api.example/api/api2/v2/");
    public final String URL_BASE_2 = SystemUtils.apiUrl("https://media-api.example/api/api2/api-movil/");
    public final String END_POINT = SystemUtils.apiUrl("https://media-api.example/api/api2/v2");
    /**
     * Set by the first getInstance call; later calls return it whatever context they pass.
     */
    public static ServiceManager instance;
    private AQuery aq;
    private Gson gson;
    /**
     * Used for connectivity checks and for every UserPreference read and write; both constructors
     * set it, while context is set only by the Context constructor.
     */
    private Context activity;
    private Context context;

    /**
     * Public, so callers can also build separate managers that do not go through the shared
     * instance.
     */
    public ServiceManager(Activity _activity) {
        activity = _activity;
        aq = new AQuery(_activity);
        gson = new Gson();
    }

    private ServiceManager(Context _context) {
        context = _context;
        activity = _context;
        aq = new AQuery(context);
        gson = new Gson();
    }

    /**
     * The first caller's context becomes the one the shared instance keeps for its whole life.
     */
    public static ServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceManager(context);
        }
        return instance;
    }

    /**
     * Overload resolution picks the public Activity constructor here, so whichever getInstance
     * runs first decides which constructor built the shared instance.
     */
    public static ServiceManager getInstance(Activity context) {
        if (instance == null) {
            instance = new ServiceManager(context);
        }
        return instance;
    }

    public void nada() {

    }

    /**
     * Posts the credentials. On success it stores the token, logo, name and logged-in flag before
     * calling loaded, so the handler can already read them from UserPreference.
     * type_device is always "A".
     */
    public void login(final ServiceManagerHandler<User> handler, String usuario, String password, String id_device, String token_notification) {

        // Without a connection the handler gets "no internet" at once and no request is made;
        // every request method below opens the same way.
        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {
            // Each AQuery call builds its URL from URL_BASE_2 plus a path and sends the hash as
            // request parameters.
            String urlr = URL_BASE_2 + "login-user";
            HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("rudo_email", usuario);
            hash.put("rudo_password", password);
            hash.put("type_device", "A");
            hash.put("id_device", id_device);
            hash.put("token_notification", token_notification);
            // Cancels AQuery requests still in flight before sending this one; getRTMP and the two
            // live stream calls do the same, while logout, verifySesion and the list calls do not.
            aq.ajaxCancel();
            aq.ajax(urlr, hash, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    if (json != null) {
                        try {
                            // The status is compared case-insensitively, so "OK" counts; a reply
                            // without a status field throws and the catch reports "error".
                            if (json.getString("status").equalsIgnoreCase("ok")) {
                                // Only the user object inside the reply is mapped to User by Gson.
                                User u = gson.fromJson(json.getJSONObject("user").toString(), User.class);
                                UserPreference.setTokenRudo(activity, u.getTokenRudo());
                                UserPreference.setImage(activity, u.getLogo());
                                UserPreference.setName(activity, u.getNombre());
                                UserPreference.setLogin(activity, true);
                                handler.loaded(u);
                            } else {
                                Log.e("OK", "no");
                                // Maps server codes to labels, so code_error 103 gives "no-login"
                                // and 42 gives "error"; each branch calls getInt again, so a reply
                                // without code_error throws into the catch.
                                if(json.getInt("code_error")==101){
                                    handler.error("no-sesion");
                                }else if(json.getInt("code_error")==103){
                                    handler.error("no-login");
                                }else if(json.getInt("code_error")==100){
                                    handler.error("datos-no-validos");
                                }else if(json.getInt("code_error")==500){
                                    handler.error("error-server");
                                }else{
                                    handler.error("error");
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("error login ","-> "+e.getMessage()   );
                            handler.error("error");
                        }
                    } else {
                        Log.e("object null ","lalala");
                        handler.error("error");
                    }
                }
            });

        }
    }

    public void logout(final ServiceManagerHandler<String> handler, String usertoken) {

        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {
            String urlr = URL_BASE_2 + "cerrar-sesion-user";
            HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("user_token", usertoken);
            aq.ajax(urlr, hash, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    if (json != null) {
                        try {
                            if (json.getString("status").equals("ok")) {
                                // loaded runs before the login flag is cleared, so inside loaded
                                // the stored flag still reads true.
                                handler.loaded("ok");
                                UserPreference.setLogin(activity,false);
                            } else {
                                handler.error("error-request");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.error("exception");
                        }
                    } else {
                        handler.error("null");
                    }
                }
            });
        }
    }

    public void verifySesion(final ServiceManagerHandler<String> handler, String usertoken) {

        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {
            String urlr = URL_BASE_2 + "login-user/verificar";
            HashMap<String, Object> hash = new HashMap<>();
            hash.put("user_token", usertoken);
            aq.ajax(urlr, hash, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    if (json != null) {
                        try {
                            if (json.getString("status").equals("ok")) {
                                handler.loaded("ok");
                            } else if (json.getInt("code_error") == 101) {
                                handler.error("no-sesion");
                            } else {
                                handler.error("error-request");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.error("exception");
                        }
                    } else {
                        handler.error("null");
                    }
                }
            });

        }
    }

    public void getFolders(final ServiceManagerHandler<Folder> handler, String usertoken) {

        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {
            // Folders come from the carpetas path, selected by the user's token.
            String urlr = URL_BASE_2 + "carpetas";
            HashMap<String, Object> hash = new HashMap<>();
            hash.put("user_token", usertoken);
            aq.ajax(urlr, hash, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    if (json != null) {
                        try {
                            if (json.getString("status").equals("ok")) {
                                // Each array element is turned back into a string and parsed by
                                // Gson into a Folder; an empty array yields an empty list passed
                                // to loaded.
                                JSONArray folders = json.getJSONArray("categorias");
                                List<Folder> list = new ArrayList<Folder>();
                                int limite = folders.length();
                                for (int i = 0; i < limite; i++) {
                                    Folder f = gson.fromJson(folders.get(i).toString(), Folder.class);
                                    list.add(f);
                                }
                                // Results arrive through the loaded(List) overload, as in getTags
                                // and getListVideos, so a handler must override that overload, not
                                // loaded(T), to see them.
                                handler.loaded(list);
                            } else {
                                handler.error("error-request");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.error("exception");
                        }

                    } else {
                        handler.error("null");
                    }
                }
            });
        }
    }

    public void getTags(final ServiceManagerHandler<Tags> handler, String tag) {

        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {
            String urlr = URL_BASE_2 + "tags";
            HashMap<String, Object> hash = new HashMap<>();
            // The search text goes out as term, and the reply's tags array is parsed the same way
            // as the folders.
            hash.put("term", tag);
            aq.ajax(urlr, hash, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    if (json != null) {
                        try {
                            if (json.getString("status").equals("ok")) {
                                JSONArray tagArray = json.getJSONArray("tags");
                                List<Tags> list = new ArrayList<Tags>();
                                int limite = tagArray.length();
                                for (int i = 0; i < limite; i++) {
                                    Tags item = gson.fromJson(tagArray.get(i).toString(), Tags.class);
                                    list.add(item);
                                }
                                handler.loaded(list);
                            } else {
                                handler.error("error-request");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.error("exception");
                        }

                    } else {
                        handler.error("null");
                    }
                }
            });
        }
    }

    public void getRTMP(final ServiceManagerHandler<String> handler, String user_token) {

        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {
            String urlr = URL_BASE_2 + "v2/en-vivo/rtmp";
            HashMap<String, Object> hash = new HashMap<>();
            hash.put("user_token", user_token);
            aq.ajaxCancel();
            aq.ajax(urlr, hash, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    if (json != null) {
                        try {
                            if (json.getString("status").equals("ok")) {
                                // Both the stream url and key_live are saved before loaded runs;
                                // ingresarTransmision later sends that saved key_live, so this
                                // call must succeed first.
                                String rtmp = json.getJSONObject("rtmp").getString("url");
                                UserPreference.setRTMP(activity, rtmp);
                                UserPreference.setKeyLive(activity, json.getJSONObject("rtmp").getString("key_live"));
                                handler.loaded(rtmp);
                            } else if (json.getInt("code_error") == 102) {
                                handler.error("nop");
                            } else {
                                handler.error("error-request");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.error("exception");
                        }
                    } else {
                        handler.error("null");
                    }
                }
            });
        }
    }

    public void ingresarTransmision(final ServiceManagerHandler<String> handler, String user_token, String titulo) {

        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {
            String urlr = URL_BASE_2 + "v2/en-vivo/ingresar";
            HashMap<String, Object> hash = new HashMap<>();
            hash.put("user_token", user_token);
            // Read from UserPreference, where getRTMP stored it.
            hash.put("key_live", UserPreference.getKeyLive(activity));
            aq.ajaxCancel();
            aq.ajax(urlr, hash, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    if (json != null) {
                        try {
                            if (json.getString("status").equals("ok")) {
                                String key = json.getJSONObject("vivo").getString("key");
                                // The returned vivo key overwrites the stored key_live, so a
                                // second ingresarTransmision without a new getRTMP sends this key
                                // instead of the RTMP one.
                                UserPreference.setKeyLive(activity, key);
                                handler.loaded(key);
                            } else {
                                handler.error("error-request");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.error("exception");
                        }
                    } else {
                        handler.error("null");
                    }
                }
            });
        }
    }

    public void detenerTransmision(final ServiceManagerHandler<String> handler, String user_token, String key_live, String titulo) {

        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {
            String urlr = URL_BASE_2 + "v2/en-vivo/eliminar";
            HashMap<String, Object> hash = new HashMap<>();
            hash.put("user_token", user_token);
            // Here the key comes from the caller rather than from UserPreference.
            hash.put("key_live", key_live);
            aq.ajaxCancel();
            aq.ajax(urlr, hash, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    if (json != null) {
                        try {
                            if (json.getString("status").equals("ok")) {
                                handler.loaded("ok");
                            } else {
                                handler.error("error-request");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.error("exception");
                        }
                    } else {
                        handler.error("null");
                    }
                }
            });
        }
    }



    public void loadVideo(final ServiceManagerHandler<String> handler, String title, String description, String tags, String cats, File file_c, File image_c) {

        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {
            try {
                // Read once, so every progress callback divides by the same total; a null file_c
                // throws here and is reported as "null 6".
                final long totalSize = file_c.length();   // --> get total size of the file
                ProgressListener progressListener = new ProgressListener() {
                    @Override
                    public void transferred(long num, long max) {
                        // num = no. of bytes uploaded so far
                        if (handler != null) {
                            // For example, 5,000,000 of 20,000,000 bytes gives 25. With an empty
                            // file the float division yields NaN or Infinity, which the int cast
                            // turns into 0 or Integer.MAX_VALUE.
                            handler.progressUpdate((int) ((float) num / totalSize * 100)); //--> Calculating Progress percentage
                        }
                    }
                };

                // Pairs the file with progressListener; this object is the file_name part that
                // uploadVideo sends.
                CountingTypedFile video_c = new CountingTypedFile("multipart/form-data", file_c, progressListener); //--> our CountingTypedFile class object

                RequestBody requestFile = RequestBody.create(MediaType.parse("video/mp4"), file_c.getAbsolutePath());

                HashMap<String, Object> map = new HashMap<>();
                // Fixed values mark the upload as origin reporter and type v; the other fields
                // come from the caller and from UserPreference.
                map.put("origin", "reporter");
                map.put("title", title);
                map.put("description", description);
                map.put("type", "v");
                map.put("tags", tags);
                map.put("cats", cats);
                // The token is the one stored at login, and the same value is passed to
                // getMyApiInterface below.
                map.put("user_token", UserPreference.getTokenRudo(activity));
                map.put("file_name", requestFile);
                // The image part is added only when a cover file is given; ServiceTask passes
                // null, so it uploads without one.
                if (image_c != null) {
                    map.put("image", image_c);
                }
                // Retrofit calls success or failure later, so loadVideo returns right after
                // starting the upload.
                ApiClient.getMyApiInterface(UserPreference.getTokenRudo(activity)).uploadVideo(video_c, map, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response rawResponse) {
                        // The whole body is read into one string; a body that cannot be read gives
                        // an empty string, which the JSONObject constructor rejects, leading to
                        // "null 3".
                        String detailsString = getStringFromRetrofitResponse(response);
                        JSONObject object = null;
                        try {
                            object = new JSONObject(detailsString);
                            try {
                                // Listed codes map to labels: 101 no-title, 106 no-filee, 116
                                // no-file, and the rest no-token; any other code gives "error".
                                // A reply without code_error throws and gives "null 2".
                                if (object.getString("status").equalsIgnoreCase("ok")) {
                                    // Success is reported with the literal "OK", not with any
                                    // field of the reply.
                                    handler.loaded("OK");
                                } else {
                                    if(object.getInt("code_error") == 100){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 101){
                                        handler.error("no-title");
                                    }else if(object.getInt("code_error") == 106){
                                        handler.error("no-filee");
                                    }else if(object.getInt("code_error") == 108){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 110){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 111){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 112){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 113){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 114){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 115){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 116){
                                        handler.error("no-file");
                                    }else if(object.getInt("code_error") == 117){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 118){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 119){
                                        handler.error("no-token");
                                    }else if(object.getInt("code_error") == 120){
                                        handler.error("no-token");
                                    }else{
                                        handler.error("error");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Reached when the reply has no status, or has a status other than
                                // ok and no code_error.
                                handler.error("null 2");
                            }
                        } catch (JSONException e) {
                            handler.error("null 3");
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Network errors, timeouts and non-2xx HTTP statuses all arrive here and
                        // share the "null 4" label.
                        handler.error("null 4");
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                handler.error("null 6");
            }
        }
    }

    public void getListVideos(final ServiceManagerHandler<VideoModels> handler,String page) {
        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {
            String urlr = URL_BASE_2 + "videos";
            HashMap<String, Object> hash = new HashMap<>();
            // Pages through the user's videos; page is sent as given, and the files array of each
            // reply becomes VideoModels.
            hash.put("user_token", UserPreference.getTokenRudo(activity));
            hash.put("page", page);
            aq.ajax(urlr, hash, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    if (json != null) {
                        try {
                            if (json.getString("status").equalsIgnoreCase("ok")) {
                                Log.e("Listados de video", json.toString());
                                List<VideoModels> list=new ArrayList<>();
                                JSONArray array=json.getJSONArray("files");
                                int limite=array.length();
                                for (int i=0;i<limite;i++){
                                    VideoModels v=gson.fromJson(array.get(i).toString(),VideoModels.class);
                                    list.add(v);
                                }
                                handler.loaded(list);
                            } else {
                                // Any non-ok status gives "nop" without looking at code_error.
                                handler.error("nop");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.error("error");
                        }
                    } else {
                        handler.error("null");
                    }
                }
            });
        }
    }

    public void getDetailsVideo(final ServiceManagerHandler<Integer> handler, final String id, final String key_trans ) {
        if (!SystemUtils.isNetworkAvailable(activity)) {
            handler.error("no internet");
        } else {

            // A GET without parameters to the task status service asking about transcoding; id and
            // key_trans are concatenated into the query as given.
            String urlr = SystemUtils.apiUrl("https://media-api.example/public/task/status/index.php?id="+id +"&time="+key_trans+"&type=transcoding");
            aq.ajax(urlr, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    if (json != null) {
                        try {
                            // Only HTTP 200 is accepted; any other code that still comes with a
                            // JSON body gives "no".
                            if(status.getCode()==200){
                                // Progress is packed into one integer by stage: transcoding at 40
                                // percent gives 1041. Once transcoding reports end, a second
                                // thumbnail query runs, and 40 percent there gives 2041. When both
                                // have ended the value is -2.
                                if(json.getString("progress").equalsIgnoreCase("end")){
                                    String urlr2 = SystemUtils.apiUrl("https://media-api.example/public/task/status/index.php?id="+id+"&time="+key_trans+"&type=thumb");
                                    // Inside this nested callback, json and status shadow the
                                    // outer ones and refer to the thumbnail reply.
                                    aq.ajax(urlr2, JSONObject.class, new AjaxCallback<JSONObject>() {
                                        public void callback(String url, JSONObject json, AjaxStatus status) {
                                            super.callback(url, json, status);
                                            if (json != null) {
                                                try {
                                                    if(json.getString("progress").equalsIgnoreCase("end")){
                                                        handler.loaded(-2);
                                                    }else{
                                                        handler.loaded(json.getInt("percentage")+2001);
                                                    }
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                    handler.error("error");
                                                }
                                            }else{
                                                handler.error("null");
                                            }
                                        }
                                    });
                                }else{
                                    handler.loaded(json.getInt("percentage")+1001);
                                }
                            }
                            else{
                                handler.error("no");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            handler.error("error");
                        }
                    } else {
                        handler.error("null");
                    }
                }
            });
        }
    }

    /**
     * Joins the body's lines with no separator, which drops newlines but leaves JSON parseable; if
     * the body stream cannot be opened, the error is printed and an empty string is returned.
     */
    public static String getStringFromRetrofitResponse(Response response) {
        BufferedReader reader;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));

            String line;

            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Every callback has an empty default body, so callers override only the ones they need;
     * request methods report through loaded or error, and loadVideo also calls progressUpdate as
     * bytes go out.
     */
    public static abstract class ServiceManagerHandler<T> {

        public void loaded(T item) {
        }

        /**
         * Receives the list results of getFolders, getTags and getListVideos.
         */
        public void loaded(List<T> items) {
        }

        public void error(String error) {
        }

        /**
         * Only loadVideo calls this, with the percentage of bytes sent so far.
         */
        public void progressUpdate(int progress) {
        }
    }


}
