// Stand-in for the game engine runner's native bridge: ds maps that the extension fills, and the
// async events that it sends to the game, kept in order for the game (here, the example and the
// tests) to read. The extension calls it from background threads.
package com.yoyogames.runner;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class RunnerJNILib {

    /** An async event as the game reads it: its type and its map. */
    public record AsyncEvent(int type, Map<String, String> map) { }

    public static Context ms_context;

    public static final LinkedBlockingQueue<AsyncEvent> asyncEvents = new LinkedBlockingQueue<>();

    private static final Map<Integer, Map<String, String>> dsMaps = new HashMap<>();
    private static int nextMap = 0;

    /** Creates an empty map and returns its id (the extension passes no initial entries). */
    public static synchronized int jCreateDsMapTs(String[] keys, String[] values, double[] numbers) {
        dsMaps.put(nextMap, new LinkedHashMap<>());
        return nextMap++;
    }

    public static synchronized void DsMapAddStringTs(int map, String key, String value) {
        dsMaps.get(map).put(key, value);
    }

    /** Hands the map to the game as an async event of the given type. */
    public static synchronized void CreateAsynEventWithDSMapTs(int map, int type) {
        asyncEvents.add(new AsyncEvent(type, dsMaps.remove(map)));
    }
}
