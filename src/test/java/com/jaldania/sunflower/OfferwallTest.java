package com.jaldania.sunflower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import adserver.AdServer;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OfferwallTest extends JobBase {

    /**
     * A task's link is this prefix followed by its package name.
     */
    static final String LINK = "https://store.example/details?id=";

    gm_offerwall offerwall;
    SharedPreferences saved;

    @Before
    public void create() {
        offerwall = new gm_offerwall();
        saved = runner.get().getSharedPreferences("Offerwall", 0);
    }

    @After
    public void stopWorker() {
        offerwall.time.cancel();
        // Finds live LooperThread workers through the stack-trace map, quits each one's looper so
        // its loop ends, and interrupts it in case it is waiting.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof gm_offerwall.LooperThread) {
                ((gm_offerwall.LooperThread) thread).mHandler.getLooper().quit();
                thread.interrupt();
            }
        }
    }

    /** An offer list of four games and a video. */
    void serveOffers(int ver) throws Exception {
        StringBuilder offers = new StringBuilder();
        for (String pack : new String[] {"tulip", "daisy", "rose", "lily"}) {
            offers.append("{\"type\":\"Game\",\"pack\":\"com.jaldania." + pack + "\",\"link\":\"" + LINK + "com.jaldania." + pack + "\"},");
        }
        // The video comes first and four games follow; substring drops the trailing comma after
        // the last game. With ver 3 the body starts {"ver":3,"offer":[{"type":"Video",...
        serve(OFFERS, "/offerwoll/get_offer.php", "{\"ver\":" + ver + ",\"offer\":[{\"type\":\"Video\",\"pack\":\"com.jaldania.film\","
                + "\"link\":\"" + LINK + "com.jaldania.film\"}," + offers.substring(0, offers.length() - 1) + "]}");
    }

    void saveTasks(int ver, String pack) {
        // Presets one saved task that task_complete marks as not done (0), like a list left by an
        // earlier run.
        saved.edit().putInt("ver", ver)
                .putString("tasks", "[{\"type\":\"Game\",\"pack\":\"" + pack + "\",\"link\":\"" + LINK + pack + "\"}]")
                .putString("task_complete", "{\"" + pack + "\":0}").commit();
    }

    void init(double test) throws Exception {
        offerwall.ow_init(test);
        // The first event after init must carry status initialized within 10 s.
        assertEquals("initialized", nextEvent(10000).get("status"));
    }

    @Test
    public void initKeepsThreeGamesAndSendsInitialized() throws Exception {
        serveOffers(3);
        long now = System.currentTimeMillis();
        init(0);
        // The query carries the bundle, the default locale's language as country, the RELEASE type
        // and the version.
        assertTrue(server.requests.contains("GET /offerwoll/get_offer.php?bundle=com.jaldania.sunflower&country="
                + Locale.getDefault().getLanguage() + "&type=RELEASE&ver=0.0.4 HTTP/1.1"));
        JSONArray tasks = new JSONArray(saved.getString("tasks", ""));
        // Only three of the four games are kept, in list order, and the video is left out.
        assertEquals(3, tasks.length());
        assertEquals("com.jaldania.daisy", tasks.getJSONObject(1).getString("pack"));
        assertEquals("{\"com.jaldania.tulip\":0,\"com.jaldania.daisy\":0,\"com.jaldania.rose\":0}", saved.getString("task_complete", ""));
        assertEquals(3, saved.getInt("ver", 0));
        // 21600000 ms is 6 hours, so the next refresh is set at least that far ahead.
        assertTrue(saved.getLong("time", 0) >= now + 21600000);
    }

    @Test
    public void secondInitIsIgnored() throws Exception {
        serveOffers(3);
        init(0);
        offerwall.ow_init(0);
        // A second ow_init on the same instance sends no event within a second.
        assertNull(nextEvent(1000));
    }

    @Test
    public void testModeAsksForTheTestBundleAndRefreshesIn5Minutes() throws Exception {
        serveOffers(3);
        init(1);
        // Index 1, because index 0 holds the proxy CONNECT line, which AdServer also records.
        assertTrue(server.requests.get(1).startsWith("GET /offerwoll/get_offer.php?bundle=com.jaldania.sunflower_test&"));
        // 300000 ms is 5 minutes, so test mode refreshes far sooner than the 6 hours of release.
        assertTrue(saved.getLong("time", 0) <= System.currentTimeMillis() + 300000);
    }

    @Test
    public void progressCountsTasksDone() throws Exception {
        assertEquals(-1, offerwall.check_task(), 0);
        // Before init there is no progress (-1) and no task.
        assertEquals(0, offerwall.get_task_cnt(), 0);
        serveOffers(3);
        init(0);
        assertEquals(3, offerwall.get_task_cnt(), 0);
        assertEquals(0, offerwall.check_task(), 0);
        ExampleGame.install("com.jaldania.rose");
        offerwall.onResume();
        // rose was never opened through run_task, so its install sends no event, yet check_task
        // counts it as done.
        assertNull(nextEvent(1000));
        assertEquals(1, offerwall.check_task(), 0);
    }

    @Test
    public void runTaskOpensTheFirstTaskNotDone() throws Exception {
        serveOffers(3);
        init(0);
        ExampleGame.install("com.jaldania.tulip");
        offerwall.onResume();
        offerwall.run_task();
        Map<String, String> event = nextEvent(1000);
        assertEquals("open_url", event.get("status"));
        // tulip is installed and so counts as done after onResume, which makes daisy the first
        // task not done.
        assertEquals("com.jaldania.daisy", event.get("game_bundle"));
        Intent started = shadowOf(runner.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(LINK + "com.jaldania.daisy", started.getDataString());
    }

    @Test
    public void resumeMarksInstalledGamesDoneUntilAllComplete() throws Exception {
        serveOffers(3);
        init(0);
        offerwall.run_task();
        assertEquals("com.jaldania.tulip", nextEvent(1000).get("game_bundle"));
        ExampleGame.install("com.jaldania.tulip");
        offerwall.onResume();
        Map<String, String> event = nextEvent(1000);
        // A game opened through run_task and found installed on resume sends
        // game_install_after_url with its bundle.
        assertEquals("game_install_after_url", event.get("status"));
        assertEquals("com.jaldania.tulip", event.get("game_bundle"));
        assertEquals(1, offerwall.check_task(), 0);

        ExampleGame.install("com.jaldania.daisy");
        ExampleGame.install("com.jaldania.rose");
        offerwall.onResume();
        // Once all three are installed, resume sends all_complete instead.
        assertEquals("all_complete", nextEvent(1000).get("status"));

        int requests = server.requests.size();
        new gm_offerwall().ow_init(0);
        assertEquals("all_complete", nextEvent(1000).get("status"));
        // A fresh instance reads the completed saved tasks and a refresh time hours ahead, so it
        // reports all_complete without making any request.
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void newListIsCheckedEvery30Seconds() throws Exception {
        serveOffers(3);
        init(0);
        assertNull(nextEvent(1000));
        ExampleGame.install("com.jaldania.tulip");
        ExampleGame.install("com.jaldania.daisy");
        ExampleGame.install("com.jaldania.rose");
        // No onResume is called here, so all_complete has to come from the periodic check, and the
        // 35 s wait covers one 30 s period.
        assertEquals("all_complete", nextEvent(35000).get("status"));
    }

    @Test
    public void checkPackTellsInstalledGames() {
        assertEquals(0, offerwall.check_pack("com.jaldania.tulip"), 0);
        ExampleGame.install("com.jaldania.tulip");
        assertEquals(1, offerwall.check_pack("com.jaldania.tulip"), 0);
    }

    @Test
    public void equalVersionKeepsTheSavedTasks() throws Exception {
        saveTasks(3, "com.jaldania.old");
        serveOffers(3);
        init(0);
        // An equal version keeps the single saved task rather than the three served ones.
        assertEquals(1, offerwall.get_task_cnt(), 0);
    }

    @Test
    public void initBeforeRefreshIsDueAsksNothing() throws Exception {
        saveTasks(2, "com.jaldania.old");
        saved.edit().putLong("time", System.currentTimeMillis() + 3600000).commit();
        init(0);
        // Not even a CONNECT is recorded while the saved time is an hour ahead.
        assertEquals(0, server.requests.size());
        assertEquals(1, offerwall.get_task_cnt(), 0);
    }

    @Test
    public void failedFetchInitializesFromSavedTasksAndRetries() throws Exception {
        saveTasks(2, "com.jaldania.old");
        server.shutdown();
        // With the server shut down the fetch fails, yet init still sends initialized from the one
        // saved task.
        init(0);
        assertEquals(1, offerwall.get_task_cnt(), 0);

        serveOffers(3);
        // The new server on the same folder sets the proxy port properties again, and its ver 3
        // differs from the saved 2, so the retry replaces the task list.
        server = new AdServer(data.getRoot());
        // The retry sends a second initialized event within 20 s.
        assertEquals("initialized", nextEvent(20000).get("status"));
        assertEquals(3, offerwall.get_task_cnt(), 0);
    }
}
