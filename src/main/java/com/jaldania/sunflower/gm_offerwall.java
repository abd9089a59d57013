/*
 * Fetches an offer list over HTTP, keeps up to three game offers and their completion flags in the
 * "Offerwall" shared preferences, and reports progress to the game runner as async social events
 * whose maps carry id "offerwall" and a status. ow_init starts a looper thread used for retries,
 * then either reuses the cached list (while its stored expiry lies ahead, or once everything is
 * complete) or calls getCdn. run_task opens the first unfinished offer's link and sets open_url.
 * checker_resume runs on every onResume and on a repeating timer; it marks installed packages
 * complete, reports an install that followed an opened link, and reports all_complete once.
 */
package com.jaldania.sunflower;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yoyogames.runner.RunnerJNILib;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class gm_offerwall extends RunnerSocial {
	public gm_offerwall() { }
	private LooperThread worker ;
	private Handler wHandler ;
	/**
	 * Background thread with its own Looper; its Handler exists only so that retry runnables can
	 * be posted to it, which is why handleMessage is empty.
	 */
	class LooperThread extends Thread {
		public Handler mHandler;
		@Override
        public void run() {
			Looper.prepare();
			// The no-argument Handler binds to the Looper just prepared on this thread, so work
			// posted to it runs here rather than on the caller's thread.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
				}
			};
			// Counting down only after mHandler is assigned lets ow_init read worker.mHandler
			// safely once its await returns.
			startup_latch.countDown();
			Looper.loop();
		}
	}

    /**
     * Gates run_task and check_task; it is set on every path that sends an "initialized" status,
     * whether from cache or from the network.
     */
    public boolean initialized =  false ;
    public boolean init_started =  false ;

    /**
     * Set from ow_init. A value of 1 appends "_test" to the bundle parameter, and any nonzero
     * value shortens the cache lifetime from six hours to five minutes.
     */
    public double test =  0 ;
    /**
     * Raised by run_task after a link is opened and cleared by checker_resume when it reports the
     * first installed, still-unfinished pack.
     */
    public boolean open_url =  false ;
    /**
     * Shared timer; every response whose version differs from the stored one schedules another
     * repeating checker_resume task on it.
     */
    final Timer time = new Timer();
    /**
     * Accumulates selected Game offers across every response in this process and holds at most
     * three, since entries are only added while its length is below 3.
     */
    public JSONArray game_task =  new JSONArray() ;


    /**
     * Released by LooperThread.run; ow_init blocks on it so that wHandler is never read as null.
     */
    private CountDownLatch startup_latch = new CountDownLatch(1);
        public void getCdn() throws IOException {

        // Builds bundle=<package>[_test]&country=<language>&type=RELEASE&ver=0.0.4; the country
        // parameter actually carries the locale's language code, such as "en".
        String url_release = "https://cdn.offer-host.example/offerwoll/get_offer.php?bundle=";
        if (test == 1) url_release = url_release + RunnerActivity.CurrentActivity.getPackageName()+"_test";
        else url_release = url_release + RunnerActivity.CurrentActivity.getPackageName();
        String language = Locale.getDefault().getLanguage();
        String type_release = "RELEASE" ;
        String version = "0.0.4";
        String url = url_release +"&country="+language+"&type="+type_release+"&ver="+version;
        Log.i("yoyo", "OFFERWAL?? url request : "+url);
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .build();
        // The request is enqueued, so both callbacks run on OkHttp's threads rather than the
        // caller's, and getCdn returns before any result arrives.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("yoyo", "OFFERWAL?? EROR OFFERWALL CDN : "+e.getMessage().toString());
                SharedPreferences prefs = RunnerActivity.CurrentActivity.getSharedPreferences(
                        "Offerwall", Context.MODE_PRIVATE);
                int ver = prefs.getInt("ver",  0)  ;
                // A stored version of 0 means no list was ever saved, so the cached data is only
                // announced when an earlier response was stored; each failed attempt in that state
                // sends another "initialized" event.
                if(ver != 0){
                    initialized = true ;
                    int dsMapIndex ;
                    dsMapIndex = RunnerJNILib.jCreateDsMapTs( null, null, null );
                    RunnerJNILib.DsMapAddStringTs( dsMapIndex, "id", "offerwall");
                    RunnerJNILib.DsMapAddStringTs( dsMapIndex, "status", "initialized");
                    RunnerJNILib.CreateAsynEventWithDSMapTs( dsMapIndex, EVENT_OTHER_SOCIAL );
                    Log.i("yoyo", "OFFERWAL?? map old without internet initialized");
                    checker_resume();
                }
                // The retry sleeps 15 seconds on the worker thread and calls getCdn again, so
                // failures keep retrying until a response arrives; wHandler must already be set by
                // ow_init.
                wHandler.post(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(15000);
                            Log.i("yoyo", "OFFERWAL?? Retry request ");
                            getCdn();
                        } catch (Exception e) {
                            Log.i("yoyo", "OFFERWAL?? EROR CDN request "+e.getMessage().toString());
                        }
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final String myResponse = response.body().string();
                    Log.i("yoyo", "OFFERWAL?? OTVET Offer CDN : "+myResponse);
                    SharedPreferences prefs = RunnerActivity.CurrentActivity.getSharedPreferences(
                            "Offerwall", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    JSONObject obj = new JSONObject(myResponse);
                    int ver = obj.getInt("ver");
                    int ver_prefs = prefs.getInt("ver",  0)  ;
                    // A matching version means the stored list is current, so only the expiry is
                    // pushed forward: 21600000 ms is six hours, and 300000 ms (five minutes)
                    // applies in test mode.
                    if(ver == ver_prefs){
                        initialized = true ;
                        int dsMapIndex ;
                        dsMapIndex = RunnerJNILib.jCreateDsMapTs( null, null, null );
                        RunnerJNILib.DsMapAddStringTs( dsMapIndex, "id", "offerwall");
                        RunnerJNILib.DsMapAddStringTs( dsMapIndex, "status", "initialized");
                        RunnerJNILib.CreateAsynEventWithDSMapTs( dsMapIndex, EVENT_OTHER_SOCIAL );
                        if(test == 0) prefsEditor.putLong("time",System.currentTimeMillis() + 21600000);
                        else prefsEditor.putLong("time",System.currentTimeMillis() + 300000);
                        Log.i("yoyo", "OFFERWAL?? actual version offerwall");
                        checker_resume();
                        prefsEditor.commit();
                    }else {
                        // The first run comes after 30 seconds and it then repeats every 30
                        // seconds, so installs are noticed even while the activity stays in the
                        // foreground.
                        time.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.i("yoyo", "Atomatic check resume");
                                checker_resume();
                            }
                        }, 30000, 30000);
                        JSONArray task = obj.getJSONArray("offer");
                        Log.i("yoyo", "OFFERWAL?? ARRAY TASK OFFER =  "+task.toString());
                        JSONObject task_complete = new JSONObject();
                        String save_tasks = prefs.getString("tasks", "[]");
                        JSONArray task_save = new JSONArray(save_tasks);
                        String save_task_complete = prefs.getString("task_complete", "{}");
                        JSONObject task_complete_save = new JSONObject(save_task_complete);
                        // Fails the parse if a saved task has no completion entry
                        for (int i = 0; i < task_save.length(); i++) {
                            int complete = task_complete_save.getInt(task_save.getJSONObject(i).getString("pack"));
                        }
                        for (int i = 0; i < task.length(); i++) {
                            if(!task.isNull(i)) {
                                boolean isset = false;
                                JSONObject task_json = task.getJSONObject(i);
                                for (int j = 0; j < game_task.length(); j++) {
                                    JSONObject task_json_compare = game_task.getJSONObject(j);
                                    if (task_json_compare.getString("pack").equals(task_json.getString("pack"))) {
                                         isset = true;
                                    }
                                }
                                // Keeps only Game offers whose pack is not already held, up to
                                // three; for example, offers A(Game), B(App), C(Game), D(Game),
                                // E(Game) yield A, C and D.
                                if (task_json.getString("type").equals("Game") && game_task.length() < 3 && game_task.length() < task.length() && !isset) {
                                    game_task.put(task_json);
                                }
                            }
                        }
                        // The new list is stored only when the server version is higher; a lower
                        // one leaves the saved tasks and flags untouched but still announces
                        // initialization below.
                        if(obj.getInt("ver") > prefs.getInt("ver",  0)){
                            for(int i = 0; i < game_task.length();i++){
                                // Each kept pack starts at 0 (not done); because task_complete is
                                // freshly built here, earlier completion flags are not carried
                                // over to the new version.
                                if(!task_complete.has(game_task.getJSONObject(i).getString("pack"))) task_complete.put(game_task.getJSONObject(i).getString("pack"),0);
                            }
                            String set_task_complete = task_complete.toString() ;
                            String set_task = game_task.toString() ;
                            Log.i("yoyo", "OFFERWAL?? Json array save = "+set_task);
                            Log.i("yoyo", "OFFERWAL?? Json obj complete save = "+set_task_complete);
                            prefsEditor.putString("tasks",set_task);
                            prefsEditor.putString("task_complete", set_task_complete);
                            prefsEditor.putInt("ver",  obj.getInt("ver"))  ;
                            if(test == 0) prefsEditor.putLong("time",System.currentTimeMillis() + 21600000);
                            else prefsEditor.putLong("time",System.currentTimeMillis() + 300000);
                            prefsEditor.commit();
                        }else{
                            Log.i("yoyo", "OFFERWAL?? map lower on actual");
                        }
                        initialized = true ;
                        int dsMapIndex ;
                        dsMapIndex = RunnerJNILib.jCreateDsMapTs( null, null, null );
                        RunnerJNILib.DsMapAddStringTs( dsMapIndex, "id", "offerwall");
                        RunnerJNILib.DsMapAddStringTs( dsMapIndex, "status", "initialized");
                        RunnerJNILib.CreateAsynEventWithDSMapTs( dsMapIndex, EVENT_OTHER_SOCIAL );
                        Log.i("yoyo", "OFFERWAL?? new map offerwall initialized");
                        checker_resume();
                    }
                } catch (Exception e){
                    Log.i("yoyo", "OFFERWAL?? EROR CDN PARSE "+e.getMessage().toString());
                }
            }
        });
    }



    /**
     * Event type passed to every CreateAsynEventWithDSMapTs call in this class.
     */
    static final int EVENT_OTHER_SOCIAL = 70;
	public void ow_init(double test) {
        // init_started is set by the first call, so repeat calls return here.
        if(init_started) {
			Log.i("yoyo", "OFFERWAL?? Конч уже инициализровано");
			return;
        }
        // Set before the thread starts, so even an init that later fails will block every further
        // call.
        init_started = true;
            try{
                worker = new LooperThread();
                worker.start();
                startup_latch.await();
                wHandler = worker.mHandler;
            } catch(Exception e) {
                // Do Nothing
            }
            this.test = test;
            SharedPreferences prefs = RunnerActivity.CurrentActivity.getSharedPreferences(
                    "Offerwall", Context.MODE_PRIVATE);
            // The default for "time" is read before the second currentTimeMillis call, so when no
            // expiry is stored the left side is never greater; a first run therefore always
            // reaches getCdn.
            if(prefs.getLong("time", System.currentTimeMillis()) > System.currentTimeMillis() || prefs.getInt("all_complete",0) == 1){
                // Once everything is complete, only the "all_complete" status is sent, and neither
                // the network nor checker_resume is used again.
                if(prefs.getInt("all_complete",0) == 1) {
                    initialized = true;
                    int dsMapIndex;
                    dsMapIndex = RunnerJNILib.jCreateDsMapTs( null, null, null);
                    RunnerJNILib.DsMapAddStringTs( dsMapIndex, "id", "offerwall");
                    RunnerJNILib.DsMapAddStringTs( dsMapIndex, "status", "all_complete");
                    RunnerJNILib.CreateAsynEventWithDSMapTs( dsMapIndex, EVENT_OTHER_SOCIAL);
                }else {
                    initialized = true;
                    int dsMapIndex;
                    dsMapIndex = RunnerJNILib.jCreateDsMapTs(null, null, null);
                    RunnerJNILib.DsMapAddStringTs(dsMapIndex, "id", "offerwall");
                    RunnerJNILib.DsMapAddStringTs(dsMapIndex, "status", "initialized");
                    RunnerJNILib.CreateAsynEventWithDSMapTs(dsMapIndex, EVENT_OTHER_SOCIAL);
                    checker_resume();
                    Log.i("yoyo", "OFFERWAL?? Enough time for new request");
                }
            }else {
                try {
                    getCdn();
                } catch (IOException e) {
                    Log.i("yoyo", "OFFERWAL?? EROR CDN REQUEST" + e.getMessage().toString());
                }
            }
        }
      /**
       * Returns the number of stored tasks as a double, or 0 when none are stored or the stored
       * JSON cannot be parsed.
       */
      public double get_task_cnt(){
          SharedPreferences prefs = RunnerActivity.CurrentActivity.getSharedPreferences(
                  "Offerwall", Context.MODE_PRIVATE);
          String save_tasks = prefs.getString("tasks", "[]");
          try {
              JSONArray task_save = new JSONArray(save_tasks);
              return task_save.length();
          }catch (Exception e){
              return 0;
          }
      }
        public void run_task() {
            if(!initialized) return;
            Log.i("yoyo", "OFFERWAL?? runner task of");
            SharedPreferences prefs = RunnerActivity.CurrentActivity.getSharedPreferences(
                    "Offerwall", Context.MODE_PRIVATE);
            String save_tasks = prefs.getString("tasks", "[]");
            String save_task_complete = prefs.getString("task_complete", "{}");
            try {
                JSONArray task_save = new JSONArray(save_tasks);
                JSONObject task_complete_save = new JSONObject(save_task_complete);
                // Nothing opens when there are no tasks or when check_task counts every task as
                // done.
                if(task_save.length()<1) return;
                if(check_task() == task_save.length()) return;
                // Falls back to the first task if no pack has a 0 flag; a pack that has no flag
                // entry throws, and the catch below silently skips opening.
                JSONObject game_tasks = task_save.getJSONObject(0);
                for(int i = 0; i < task_save.length(); i++){
                    int complete =  task_complete_save.getInt(task_save.getJSONObject(i).getString("pack"));
                    if(complete == 0){
                        game_tasks = task_save.getJSONObject(i);
                        break;
                    }
                }
                Log.i("yoyo", "OFFERWAL?? open url game : "+game_tasks.getString("link"));
                int dsMapIndex ;
                dsMapIndex = RunnerJNILib.jCreateDsMapTs( null, null, null );
                RunnerJNILib.DsMapAddStringTs( dsMapIndex, "id", "offerwall");
                RunnerJNILib.DsMapAddStringTs( dsMapIndex, "status", "open_url");
                RunnerJNILib.DsMapAddStringTs( dsMapIndex, "game_bundle", game_tasks.getString("pack"));
                RunnerJNILib.CreateAsynEventWithDSMapTs( dsMapIndex, EVENT_OTHER_SOCIAL );
                // The link is sent to whatever app handles ACTION_VIEW for it, after the runner
                // has already received an "open_url" event naming the pack.
                Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(game_tasks.getString("link")));
                RunnerActivity.CurrentActivity.startActivity( browserIntent );
                open_url = true ;


            }catch (Exception e){

            }
        }
        /**
         * Counts the stored packs whose flag is 1. Returns -1 before initialization, when no tasks
         * are stored, or on any parse or missing-key error, so a caller can tell these cases apart
         * from a count of 0.
         */
        public double check_task(){
            if (!initialized) return -1;
            SharedPreferences prefs = RunnerActivity.CurrentActivity.getSharedPreferences(
                    "Offerwall", Context.MODE_PRIVATE);
            String save_tasks = prefs.getString("tasks", "[]");
            String save_task_complete = prefs.getString("task_complete", "{}");
            try {
                JSONArray task_save = new JSONArray(save_tasks);
                JSONObject task_complete_save = new JSONObject(save_task_complete);
                if(task_save.length()<1) return -1;
                int res = 0 ;
                for(int i = 0; i < task_save.length(); i++){
                    int complete =  task_complete_save.getInt(task_save.getJSONObject(i).getString("pack"));
                    if(complete == 1){
                        res++;
                    }
                }
                return res ;
            }catch (Exception e){
                return -1;
            }
        }
        /**
         * Re-checks installs every time the activity resumes, which is how an install made through
         * an opened link gets detected.
         */
        @Override
        public void onResume() {
                checker_resume();
        }
        /**
         * Returns 1 when PackageManager resolves the package and 0 when it throws
         * NameNotFoundException; API 33 and later use the PackageInfoFlags overload.
         */
        public double check_pack(String pack_game){
            final PackageManager pm = RunnerActivity.CurrentActivity.getPackageManager();
            boolean app_pack = false ;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(pack_game, PackageManager.PackageInfoFlags.of(0));
                } else {
                    pm.getPackageInfo(pack_game, 0);
                }
                app_pack=true;
            }
            catch (PackageManager.NameNotFoundException e){
                app_pack=false;
            }
            if(app_pack){
                Log.i("yoyo", "OFFERWAL??: game is exist = "+pack_game);
                return 1 ;
            }else{
                Log.i("yoyo", "OFFERWAL??:  game is not exist = "+pack_game);
                return 0 ;
            }
         }
    public void checker_resume() {
        // Empty-string defaults make the JSON constructors throw, so until a list has been saved
        // this method does nothing past the catch.
        if (RunnerActivity.CurrentActivity != null) {
            SharedPreferences prefs = RunnerActivity.CurrentActivity.getSharedPreferences(
                    "Offerwall", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            String save_tasks = prefs.getString("tasks", "");
            String save_task_complete = prefs.getString("task_complete", "");
            try {
                JSONArray task_save = new JSONArray(save_tasks);
                JSONObject task_complete_save = new JSONObject(save_task_complete);
                for(int i = 0; i < task_save.length(); i++){
                    JSONObject task_json = task_save.getJSONObject(i);
                    if(check_pack(task_json.getString("pack")) == 1){
                        // Only one install per opened link is reported, because open_url is
                        // cleared at the first installed pack that is still marked 0.
                        if(open_url && task_complete_save.getInt(task_json.getString("pack")) == 0){
                            open_url = false;
                            int dsMapIndex ;
                            dsMapIndex = RunnerJNILib.jCreateDsMapTs( null, null, null );
                            RunnerJNILib.DsMapAddStringTs( dsMapIndex, "id", "offerwall");
                            RunnerJNILib.DsMapAddStringTs( dsMapIndex, "status", "game_install_after_url");
                            RunnerJNILib.DsMapAddStringTs( dsMapIndex, "game_bundle", task_json.getString("pack"));
                            RunnerJNILib.CreateAsynEventWithDSMapTs( dsMapIndex, EVENT_OTHER_SOCIAL );
                        }
                        Log.i("yoyo", "OFFERWAL?? pack installed offerwall: "+task_json.getString("pack"));
                        task_complete_save.put(task_json.getString("pack"),1);
                        prefsEditor.putString("task_complete",task_complete_save.toString());
                    }
                }
                // This commit comes before check_task and get_task_cnt, which re-read the
                // preferences, so they see the flags just set; for example, with three tasks all
                // installed both return 3 and the branch runs.
                prefsEditor.commit();
                // The stored all_complete flag keeps the "all_complete" event to a single
                // delivery; when initialization has not happened, check_task returns -1 and the
                // counts never match.
                if(check_task() == get_task_cnt() && initialized && prefs.getInt("all_complete",0) == 0){

                    int dsMapIndex ;
                    dsMapIndex = RunnerJNILib.jCreateDsMapTs( null, null, null );
                    RunnerJNILib.DsMapAddStringTs( dsMapIndex, "id", "offerwall");
                    RunnerJNILib.DsMapAddStringTs( dsMapIndex, "status", "all_complete");
                    RunnerJNILib.CreateAsynEventWithDSMapTs( dsMapIndex, EVENT_OTHER_SOCIAL );
                    prefsEditor.putInt("all_complete",  1)  ;
                }
                prefsEditor.commit();
                Log.i("yoyo", "OFFERWAL?? task complete after resume : "+task_complete_save.toString());
            }catch (Exception e){
            }

        }

    }
    
}
