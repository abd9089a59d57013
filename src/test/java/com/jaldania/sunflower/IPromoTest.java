package com.jaldania.sunflower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IPromoTest extends JobBase {

    gm_IPromo promo;
    SharedPreferences saved;

    @Before
    public void create() {
        promo = new gm_IPromo();
        // Mode 0 is private mode; the tests read and preset the token that the promo keeps here.
        saved = runner.get().getSharedPreferences("IPromo", 0);
    }

    @After
    public void stopRetries() {
        // Stops the promo's timer so that a scheduled retry does not outlive the test.
        promo.time.cancel();
    }

    /** A promo list of four games (the last one's link is neither https nor a package). */
    void serveList(String pause, String sec) throws Exception {
        // The indexes matter below: 0 and 1 are store links carrying an id, 2 is a bare package
        // name, and 3 uses plain http.
        String[] links = {"https://store.example/details?id=com.jaldania.tulip&hl=en",
                "https://store.example/details?id=com.jaldania.daisy&utm_source=utm_source",
                "com.jaldania.rose", "http://plain.example/details?id=com.jaldania.lily"};
        StringBuilder ads = new StringBuilder();
        for (int i = 0; i < links.length; i++) {
            ads.append(i == 0 ? "" : ",").append("{\"link\":\"").append(links[i])
                    .append("\",\"img\":\"https://" + PROMO + "/img/" + i + ".png\"}");
        }
        // pause and sec go in unquoted, so passing "soon" with its quotes makes sec a JSON string.
        // With 30 and 4 the body reads {"token":"t1","pause":30,"sec":4,"ads":[...]}.
        serve(PROMO, "/ipromo/get_promo.php",
                "{\"token\":\"t1\",\"pause\":" + pause + ",\"sec\":" + sec + ",\"ads\":[" + ads + "]}");
    }

    void serveImages(int count) throws Exception {
        // Serves images 0 to count-1, so a count of 3 leaves image 3 answered with 404.
        for (int i = 0; i < count; i++) serve(PROMO, "/img/" + i + ".png", "image" + i);
    }

    File cached(int i) {
        return new File(RunnerJNILib.ms_context.getFilesDir(), "IPromo" + i + ".png");
    }

    @Test
    public void initFetchesListCachesImagesAndSendsEvent() throws Exception {
        serveList("30", "4");
        serveImages(4);
        promo.fake_init(1);
        promo.fake_init(0);
        // After fake_init(1) then fake_init(0), the expected name still carries the DebugExt_
        // prefix, where ipromo_init(0) on its own asks with Ext_.
        assertEquals("https://" + PROMO + "/ipromo/get_promo.php?name=DebugExt_com.jaldania.sunflower", promo.promo_url);
        assertEquals("IPromo", nextEvent(10000).get("id"));
        assertEquals("image3", Files.readString(cached(3).toPath()));
        assertEquals("t1", saved.getString("token", ""));
        // Exactly one event is expected: nothing more may arrive in the next half second.
        assertNull(nextEvent(500));
    }

    @Test
    public void timingIsMinusOneBeforeInitAndOnBadValue() throws Exception {
        assertEquals(-1, promo.get_pause(), 0);
        serveList("30", "\"soon\"");
        serveImages(4);
        promo.ipromo_init(0);
        assertEquals("IPromo", nextEvent(10000).get("id"));
        // AdServer keeps the whole request line, so the query that the promo built can be matched.
        assertTrue(server.requests.contains("GET /ipromo/get_promo.php?name=Ext_com.jaldania.sunflower HTTP/1.1"));
        assertEquals(30, promo.get_pause(), 0);
        // A sec that is not a number leaves get_second() at -1, while pause still reads 30.
        assertEquals(-1, promo.get_second(), 0);
    }

    @Test
    public void picksGamesThatAreNotInstalled() throws Exception {
        serveList("30", "4");
        serveImages(4);
        ExampleGame.install("com.jaldania.tulip");
        assertEquals(0, promo.ipromo_validate(), 0);
        promo.ipromo_init(0);
        nextEvent(10000);
        // tulip is installed, so daisy, rose and lily remain; validate reports 0 before the list
        // is loaded and 1 after.
        assertEquals(1, promo.ipromo_validate(), 0);

        assertEquals("IPromo1.png", new JSONObject(promo.ipromo_get()).getString("img"));
        assertEquals("IPromo1.png", promo.get_img());
        assertEquals("https://store.example/details?id=com.jaldania.daisy&utm_source=com.jaldania.sunflower", promo.get_link());
        // isPlay is 0 for a store link and 1 for the bare package name that follows.
        assertEquals(0, promo.isPlay(), 0);

        assertEquals("IPromo2.png", new JSONObject(promo.ipromo_get()).getString("img"));
        assertEquals("com.jaldania.rose", promo.get_link());
        assertEquals(1, promo.isPlay(), 0);
        // After index 2 the next pick is index 1 again: index 0 is installed and index 3 with its
        // http link is passed over, so the order runs 1, 2, 1.
        assertEquals("IPromo1.png", new JSONObject(promo.ipromo_get()).getString("img"));

        ExampleGame.install("com.jaldania.daisy");
        ExampleGame.install("com.jaldania.rose");
        assertEquals(0, promo.ipromo_validate(), 0);
        // With every eligible game installed, validate gives 0 and ipromo_get returns the empty
        // marker.
        assertEquals("empty_promo", promo.ipromo_get());
    }

    @Test
    public void helpersFindInstalledGamesAndBundles() {
        assertEquals(0, promo.check_pack("com.jaldania.tulip"), 0);
        ExampleGame.install("com.jaldania.tulip");
        assertEquals(1, promo.check_pack("com.jaldania.tulip"), 0);
        assertEquals("com.jaldania.tulip", promo.extract_bundle("https://store.example/details?id=com.jaldania.tulip&hl=en"));
        assertEquals("com.jaldania.tulip", promo.extract_bundle("https://store.example/details?id=com.jaldania.tulip"));
        assertEquals("com.jaldania.rose", promo.extract_bundle("com.jaldania.rose"));
        // The id is read only as the first query parameter; placed after hl=en it yields an empty
        // string.
        assertEquals("", promo.extract_bundle("https://store.example/details?hl=en&id=com.jaldania.tulip"));
    }

    @Test
    public void sameTokenSkipsTheDownloads() throws Exception {
        saved.edit().putString("token", "t1").commit();
        serveList("30", "4");
        promo.ipromo_init(0);
        assertEquals("IPromo", nextEvent(10000).get("id"));
        // A served token equal to the saved one means no image is fetched; no images are served
        // here, yet the event still comes.
        assertFalse(cached(0).exists());
    }

    @Test
    public void imagesSentWithoutLengthAreKept() throws Exception {
        serveList("30", "4");
        serveImages(4);
        // Bodies go out in 64-byte chunks with no Content-Length, and the cached file must still
        // hold the whole body.
        server.chunked = true;
        promo.ipromo_init(0);
        assertEquals("IPromo", nextEvent(10000).get("id"));
        assertEquals("image3", Files.readString(cached(3).toPath()));
    }

    @Test
    public void failedDownloadSendsNoEventAndRetries() throws Exception {
        serveList("30", "4");
        serveImages(3);
        promo.ipromo_init(0);
        // Image 3 answers 404, so no event comes, the token stays unsaved and the timing stays at
        // -1.
        assertNull(nextEvent(4000));
        assertEquals("", saved.getString("token", ""));
        assertFalse(cached(3).exists());
        assertEquals(-1, promo.get_pause(), 0);

        serveImages(4);
        // The long wait gives a scheduled retry time to fetch the now complete set and then save
        // the token.
        assertEquals("IPromo", nextEvent(25000).get("id"));
        assertEquals("t1", saved.getString("token", ""));
    }
}
