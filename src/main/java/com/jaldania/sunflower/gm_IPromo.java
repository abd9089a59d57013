/*
 * Fetches a JSON promotion list over HTTPS on a background thread, caches each entry's image in
 * the app files directory, and exposes the list to the game runner through getters that return
 * numbers and strings. ipromo_init builds the request name from the package name and dev_mode,
 * then parses the reply into map and ads. It downloads images only when the reply's token differs
 * from the one saved in SharedPreferences, and on success sets initialize and posts a social async
 * event with id "IPromo". Any failure schedules another ipromo_init on the shared Timer 20 seconds
 * later. The getters return sentinels until initialize is true, and ipromo_get sets cur_game,
 * which get_link, get_img and isPlay then read.
 */
package com.jaldania.sunflower;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.yoyogames.runner.RunnerJNILib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class gm_IPromo  extends RunnerSocial {

    /**
     * A value of 1 selects the "DebugExt_" name prefix and any other value selects "Ext_". It is
     * stored so that timer retries repeat the same request.
     */
    double dev_mode = 0;
    /**
     * initialize is written by the worker thread and read by every getter. fake_init only makes
     * fake_init() forward to ipromo_init once.
     */
    boolean initialize = false, fake_init = false;
    /**
     * One Timer is shared by every retry, and each retry is scheduled 20000 ms ahead.
     */
    final Timer time = new Timer();
    String promo_url = "", response;
    InputStream stream;
    JSONObject map;
    JSONArray ads;
    /**
     * Index into ads of the entry last returned by ipromo_get, or -1 before any pick. With -1,
     * getJSONObject throws, so get_link falls back to its placeholder link.
     */
    int cur_game = -1;
    /**
     * Absolute files-dir path where images are stored as IPromo<i>.png. get_img returns only the
     * file name, relative to this directory.
     */
    String data_path = "";
    SharedPreferences pref;
    SharedPreferences.Editor editor;


    /**
     * RunnerActivity.CurrentActivity must already be set. The "IPromo" preferences file holds only
     * the last accepted token.
     */
    public gm_IPromo() {
        pref = RunnerActivity.CurrentActivity.getSharedPreferences("IPromo", Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    public void fake_init(double en) {
        if (this.fake_init) {
            return;
        }
        this.fake_init = true;
        ipromo_init(en);
    }

    public void ipromo_init(double en) {

        // This only blocks calls after a successful run, so a call made while a request is still
        // pending starts another thread.
        if (this.initialize) return;

        this.dev_mode = en;
        data_path = RunnerJNILib.ms_context.getFilesDir().getAbsolutePath();
        // For example, a package "com.example.game" in normal mode is requested as
        // name=Ext_com.example.game.
        if(dev_mode==1) promo_url = "https://cdn.promo-service.example/ipromo/get_promo.php?name=" + "DebugExt_" + RunnerActivity.CurrentActivity.getPackageName();
        else promo_url = "https://cdn.promo-service.example/ipromo/get_promo.php?name=" + "Ext_" + RunnerActivity.CurrentActivity.getPackageName();
        Log.i("yoyo", "IPromo: url = " + promo_url);
        // The request and the image downloads run off the calling thread, and results reach the
        // game only through the async event.
        new Thread() {
            public void run() {

                try {

                    HttpsURLConnection conn = (HttpsURLConnection) new URL(promo_url).openConnection();
                    conn.setRequestMethod("GET");
                    stream = conn.getInputStream();

                    BufferedReader buf = new BufferedReader(new InputStreamReader(stream));
                    StringBuilder sb = new StringBuilder();
                    String content = "";
                    while ((content = buf.readLine()) != null) {
                        sb.append(content);
                    }
                    buf.close();
                    response = sb.toString();

                    Log.i("yoyo", "Ipromo: result after request = " + response);
                    // A malformed reply makes the JSONObject constructor throw, which lands in the
                    // catch and its 20 s retry.
                    map  = new JSONObject(response);

                    if(map == null) {
                        time.schedule(new TimerTask(){
                            public void run(){
                                Log.i("yoyo", "IPromo: restart request ");
                                ipromo_init(dev_mode);
                            }
                        }, 20000);
                        Log.i("yoyo", "IPromo: Eror null response ");
                    }

                    // getJSONArray throws if "ads" is missing or is not an array, so that case
                    // also goes to the retry path.
                    ads = map.getJSONArray("ads");

                    if(ads == null) {
                        Log.i("yoyo", "IPromo: Eror null ads for show ");
                        time.schedule(new TimerTask(){
                            public void run(){
                                Log.i("yoyo", "IPromo: restart request ");
                                ipromo_init(dev_mode);
                            }
                        }, 20000);
                    }

                    for ( int i = 0; i < ads.length(); i++ ) {
                        JSONObject obj = ads.getJSONObject( i );
                    }
                    // images are downloaded again only when the token has changed
                    boolean  images_ok = true;
                    // Token check: images are fetched only when the server token differs from the
                    // saved one. When they match, images_ok stays true and the stored token and
                    // cached files are reused.
                    if(!map.getString("token").equals(pref.getString("token", ""))) {
                        for ( int i = 0; i < ads.length(); i++ ) {
                            JSONObject obj = ads.getJSONObject( i );

                            // Each entry i is saved as IPromo<i>.png in the files dir, so the
                            // index in "ads" is the only link between an entry and its image. A
                            // failed download makes images_ok false, so the token is not saved and
                            // the whole request is retried 20 s later.
                            if(syncDownload(obj.getString("img"), data_path  + "/IPromo" + String.valueOf(i) + ".png") == -1) {
                                images_ok = false;
                            }
                        }
                    }


                    // The token is saved only after every image is written. After a partial
                    // failure the token still differs next time, so all images are fetched again.
                    if(images_ok) {
                        initialize = true;
                        editor.putString("token",map.getString("token"));
                        editor.commit();
                        // Builds a DS map holding id "IPromo" and fires it as
                        // gm_offerwall.EVENT_OTHER_SOCIAL, telling the game that promo data is
                        // loaded.
                        int dsMap = RunnerJNILib.jCreateDsMapTs(null, null, null);
                        RunnerJNILib.DsMapAddStringTs(dsMap, "id", "IPromo");
                        RunnerJNILib.CreateAsynEventWithDSMapTs(dsMap, gm_offerwall.EVENT_OTHER_SOCIAL);
                    } else throw new Exception("IPromo: image download failed");

                }catch (Exception e) {
                    // Resetting the flag makes the getters return their sentinels again until a
                    // retry succeeds.
                    initialize =  false;
                    Log.i("yoyo", "eroree " + e);
                    time.schedule(new TimerTask(){
                        public void run(){
                            Log.i("yoyo", "IPromo: restart request ");
                            ipromo_init(dev_mode);
                        }
                    }, 20000);
                }


            }
        }.start();
    }

    /**
     * Parses the "pause" string as a double, so "3" gives 3.0. It returns -1 when not initialized
     * or when the field is missing or not numeric.
     */
    public double get_pause() {
        if(!this.initialize) return -1;

        try {
            if(map != null) return Double.parseDouble( map.getString("pause"));
        } catch(Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * Same as get_pause but reads the "sec" field.
     */
    public double get_second() {
        if(!this.initialize) return -1;
        try {
            if(map != null) return Double.parseDouble( map.getString("sec"));
        } catch(Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * Returns the link of the entry at cur_game. The placeholder link is returned when not
     * initialized or on any JSON or index error.
     */
    public String get_link() {
        if(!this.initialize) return "https://exceptionlink322";
        try {

            if(ads != null) {
                JSONObject obj = ads.getJSONObject(cur_game);
                String link = obj.getString("link");

                // A "=utm_source" placeholder is replaced by this app's package, so
                // "…&referrer=utm_source" becomes "…&referrer=com.example.game". replaceFirst
                // treats its first argument as a regex, and this one has no special characters.
                if (link.indexOf("=utm_source") >= 0) {
                    Log.i("yoyo", "IPromo: open url dynamic utm_source = " +  link.replaceFirst("=utm_source", "=" + RunnerActivity.CurrentActivity.getPackageName()));
                    return link.replaceFirst("=utm_source", "=" + RunnerActivity.CurrentActivity.getPackageName());
                } else {
                    Log.i("yoyo", "IPromo: open url = " + obj.getString("link"));
                    return obj.getString("link");
                }
            }
        } catch(Exception e) {
            return "https://exceptionlink322";
        }
        return "https://exceptionlink322";
    }

    /**
     * Gives the cached file name for cur_game, so ipromo_get must have picked an entry first.
     */
    public String get_img() {
        if(!this.initialize) return "";
        try {
            if(ads != null) return "IPromo" + String.valueOf(cur_game) + ".png";
        } catch(Exception e) {
            return "";
        }
        return "";
    }

    public double ipromo_validate() {
        try {

            if(!this.initialize) return 0;

            boolean valid = false;
            // Unlike ipromo_get, this check does not skip cur_game, so an entry already being
            // shown still counts.
            for ( int i = 0; i < ads.length(); i++ ) {
                JSONObject obj = ads.getJSONObject( i );
                if( check_pack(extract_bundle(obj.getString("link"))) == 0) {
                    if(obj.getString("link").indexOf("https://")==0 ||  obj.getString("link").indexOf("com.jaldania")==0) {
                        valid = true;
                    }
                }
            }
            if(valid) {
                return 1;
            } else {
                Log.i("yoyo", "IPromo: dont have game to show");
            }
        } catch(Exception e) {

        }
        return 0;
    }

    /**
     * Returns the chosen entry as JSON text with "img" set to its cached file name, or
     * "empty_promo" when nothing qualifies or anything throws.
     */
    public String ipromo_get() {
        try {

            if (this.ipromo_validate()==0) {
                Log.i("yoyo", "IPromo: dont have game to show");
                return "empty_promo";
            }

            // pick the first not-installed game other than the current one
            for ( int i = 0; i < ads.length(); i++ ) {
                JSONObject obj = ads.getJSONObject( i );
                if(i != cur_game  && (check_pack(extract_bundle(obj.getString("link"))) == 0)) {
                    if(obj.getString("link").indexOf("https://")==0 ||  obj.getString("link").indexOf("com.jaldania")==0) {
                        // put changes the entry inside ads itself, so the added "img" field
                        // persists in the shared array.
                        obj.put("img", "IPromo" + String.valueOf(i) + ".png");
                        cur_game = i;
                        return obj.toString();
                    }
                }
            }

            if(cur_game == -1) {
                Log.i("yoyo", "IPromo: dont have valid game to show");
                return "empty_promo";
            }

            // Reached when the only eligible entry is the current one, so that entry is returned
            // again.
            JSONObject obj = ads.getJSONObject(cur_game);
            obj.put("img", "IPromo" + String.valueOf(cur_game) + ".png");
            return obj.toString();

        } catch(Exception e) {
            Log.i("yoyo", "IPromo: dont have game to show");
            return "empty_promo";
        }
    }

    /**
     * Returns 1 when the package manager knows the package and 0 on NameNotFoundException. Other
     * exceptions propagate to the caller's catch.
     */
    public double check_pack(String pack) {
        PackageManager man = RunnerActivity.CurrentActivity.getPackageManager();

        boolean installed = false;
        try {
            // The PackageInfoFlags overload exists from API 33, and older devices use the
            // int-flags overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                man.getPackageInfo(pack, PackageManager.PackageInfoFlags.of(0));
            } else {
                man.getPackageInfo(pack, 0);
            }
            installed = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (installed) {
            Log.i("yoyo", "IPromo: game is exist = " + pack);
            return 1;
        } else {
            Log.i("yoyo", "IPromo:  game is not exist = " + pack);
            return 0;
        }
    }

    /**
     * Returns the byte count on success or -1 on failure, deleting the partial file. When the
     * server sends a Content-Length, a success also requires the bytes read to equal it.
     */
    private int syncDownload(String src, String dest) {
        File file = new File(dest);
        int downloaded_size = 0;
        // An existing file is deleted first, so a failed download leaves no stale image under that
        // name. Otherwise the parent directories are created.
        if(file.exists()) {
            file.delete();
        } else {
            file.getParentFile().mkdirs();
        }
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(src).openConnection();

            int totalSize;

            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();

            InputStream is = conn.getInputStream();
            // getContentLength returns -1 when the length is unknown, and then the size check
            // below is skipped.
            totalSize = conn.getContentLength();
            // Both streams are closed before the size check, so a short file is already flushed
            // when it is deleted.
            try (is; FileOutputStream fos = new FileOutputStream(file)) {

                byte[] buffer = new byte[4096];
                int len;

                while ((len = is.read(buffer)) > 0) {

                    fos.write(buffer, 0, len);
                    downloaded_size += len;

                }

            }

            if(totalSize != -1 && downloaded_size != totalSize) {
                file.delete();
                return -1;
            } else return downloaded_size;

        } catch(Exception e) {
            Log.e("yoyo", e.toString());
            file.delete();
            return -1;
        }
    }

    /**
     * Depends on cur_game through get_link. The placeholder link and any error both yield 0.
     */
    public double isPlay() {
        try {
            // A link starting with "com.jaldania." is a bare package name rather than a web URL,
            // which this reports as 1.
            if(get_link().indexOf("com.jaldania.")==0) return 1;
        }catch (Exception e) {

        }
        return 0;
    }

    /**
     * Bare "com.jaldania." links are already package names. Otherwise the text between "id=" and the
     * first "&" is taken, for example "…?id=a.b&hl=en" gives "a.b". An "&" before "id=" makes
     * substring throw, and "" is returned.
     */
    public String extract_bundle(String link) {
        try{
            if(link.indexOf("com.jaldania.")==0) return link;
            int index = link.indexOf("id=");
            int end = link.indexOf("&")==-1?link.length():link.indexOf("&");
            String bundle = link.substring(index+"id=".length(), end);
            return bundle;
        } catch ( Exception e) {
            Log.i("yoyo", "IPromo: cant extract bundle from: "+  link);
            return "";
        }
    }


}
