package com.jaldania.sunflower;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays the engine runner's and the game's part against the ad-server stand-in, with
 * Robolectric's package manager as the device, and prints every call, its result and every async
 * event. mvn -q test -Dtest=ExampleGame [-Dexample.data=folder] [-Dexample.installed=a,b]
 * [-Dexample.dev=1] [-Dexample.test=1]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        AdServer server = new AdServer(new File(System.getProperty("example.data", "stubs/sample")));
        ActivityController<RunnerActivity> runner = Robolectric.buildActivity(RunnerActivity.class).setup();
        // Splitting the default empty string gives one empty element, so the isEmpty check skips
        // it, along with blanks from input such as a,,b.
        for (String pack : System.getProperty("example.installed", "").split(",")) {
            if (!pack.isEmpty()) install(pack);
        }
        gm_IPromo promo = new gm_IPromo();
        gm_offerwall offerwall = new gm_offerwall();

        // -Dexample.dev=1 is parsed to 1.0 and printed as ipromo_init(1.0).
        double dev = Double.parseDouble(System.getProperty("example.dev", "0"));
        promo.ipromo_init(dev);
        call("ipromo_init(" + dev + ")", null);
        event("IPromo", 30000);
        call("get_pause()", promo.get_pause());
        call("get_second()", promo.get_second());
        // Two rounds show whether successive ipromo_get() calls move on to a different game.
        for (int i = 0; i < 2; i++) {
            call("ipromo_validate()", promo.ipromo_validate());
            call("ipromo_get()", promo.ipromo_get());
            call("get_img()", promo.get_img());
            call("get_link()", promo.get_link());
            call("isPlay()", promo.isPlay());
        }
        for (File file : RunnerJNILib.ms_context.getFilesDir().listFiles()) {
            System.out.println("saved: " + file.getName() + " (" + file.length() + " bytes)");
        }

        double test = Double.parseDouble(System.getProperty("example.test", "0"));
        offerwall.ow_init(test);
        call("ow_init(" + test + ")", null);
        event("offerwall", 30000);
        call("get_task_cnt()", offerwall.get_task_cnt());
        call("check_task()", offerwall.check_task());
        offerwall.run_task();
        call("run_task()", null);
        // With a null id no event ends the wait early, so every event in the next second is
        // printed.
        event(null, 1000);
        Intent started = shadowOf(runner.get()).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getDataString());
            // The id query parameter of the store link names the game, and installing it plays a
            // user who got it from the store.
            String game = started.getData().getQueryParameter("id");
            install(game);
            System.out.println("installed: " + game);
        }
        runner.pause().resume();
        promo.onResume();
        offerwall.onResume();
        call("onResume()", null);
        event(null, 2000);
        call("check_task()", offerwall.check_task());
        server.shutdown();
    }

    /** Marks a game as installed on the device. */
    static void install(String pack) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        shadowOf(RunnerActivity.CurrentActivity.getPackageManager()).installPackage(info);
    }

    /**
     * Prints the async events as they arrive, until one with the given id (null: none) or the
     * time is up, and returns that event's map, or null.
     */
    static java.util.Map<String, String> event(String id, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        RunnerJNILib.AsyncEvent event;
        // The remaining time shrinks each round, and once it is zero or less poll returns null
        // straight away on an empty queue. With millis 30000, an event at 10 s leaves at most 20 s
        // for the next one.
        while ((event = RunnerJNILib.asyncEvents.poll(end - System.currentTimeMillis(), MILLISECONDS)) != null) {
            System.out.println("  event " + event.type() + " " + event.map());
            if (event.map().get("id").equals(id)) return event.map();
        }
        // Only a named wait that timed out is reported; a null id is a plain drain.
        if (id != null) System.out.println("  no " + id + " event in " + millis + " ms");
        return null;
    }

    private static void call(String call, Object result) {
        // A null result marks a call with no return value, so only its text is printed.
        System.out.println(call + (result == null ? "" : " = " + result));
    }
}
