package com.jaldania.sunflower;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What the runner and the game do around each test: ad-server stand-in on a temp folder, activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {

    static final String PROMO = "cdn.promo-service.example";
    static final String OFFERS = "cdn.offer-host.example";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    AdServer server;
    ActivityController<RunnerActivity> runner;

    @Before
    public void startRunner() throws Exception {
        new File(data.getRoot(), PROMO).mkdir();
        new File(data.getRoot(), OFFERS).mkdir();
        RunnerJNILib.asyncEvents.clear();
        server = new AdServer(data.getRoot());
        runner = Robolectric.buildActivity(RunnerActivity.class).setup();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Writes the file that the ad server answers for https://host/path. */
    void serve(String host, String path, String body) throws Exception {
        File file = new File(data.getRoot(), host + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** The map of the next async event, or null when none comes in time. */
    static java.util.Map<String, String> nextEvent(long millis) throws InterruptedException {
        RunnerJNILib.AsyncEvent event = RunnerJNILib.asyncEvents.poll(millis, MILLISECONDS);
        return event == null ? null : event.map();
    }
}
