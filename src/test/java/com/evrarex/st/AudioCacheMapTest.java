/*
 * Robolectric tests of AudioCacheMap's own rules: merging another map into it, making file names
 * for URLs, and reporting status changes. The shared map sends each constructor callback into
 * calls, so a test can check exactly which file removals were reported.
 */
package com.evrarex.st;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrarex.st.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the audio cache map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Each callback arrives as a key, a file path and a success flag, which are stored as one
     * string.
     */
    private final AudioCacheMap map = new AudioCacheMap((key, path, success) -> calls.add(key + " " + path + " " + success));

    /**
     * A record counts as cached only when it has a file name.
     */
    private static void record(AudioCacheMap map, String key, CacheStatus status, String fileName) {
        map.setStatus(key, status);
        map.setFileName(key, fileName);
        map.setCached(key, fileName != null);
    }

    @Test
    public void mergeMovesRecordsOverButKeepsAFileAndDeletesAReplacedOne() throws Exception {
        // init is called first so that getFilePath can resolve paths.
        AudioCacheMap.init(RuntimeEnvironment.getApplication());
        File replaced = new File(map.getFilePath("c_old.ogg"));
        replaced.getParentFile().mkdirs();
        assertTrue(replaced.createNewFile());
        record(map, "a", CacheStatus.READY, null);
        record(map, "b", CacheStatus.DOWNLOADED, "b.ogg");
        record(map, "c", CacheStatus.DOWNLOADED, "c_old.ogg");
        AudioCacheMap other = new AudioCacheMap(null);
        record(other, "a", CacheStatus.QUEUED, null);
        other.setProgress("a", 20);
        record(other, "b", CacheStatus.ERROR, null);
        record(other, "c", CacheStatus.DOWNLOADED, "c.ogg");
        record(other, "d", CacheStatus.DOWNLOADED, "d.ogg");

        // Traced per key: "a" has no file on either side, so other's QUEUED status and progress 20
        // win. "b" keeps its own b.ogg because other has no file for it. "c" takes other's c.ogg,
        // and c_old.ogg is deleted and reported once. "d" exists only in other and is added.
        map.merge(other);
        assertEquals(CacheStatus.QUEUED, map.getStatus("a"));
        assertEquals(20, map.getItem("a").progress);
        assertEquals(map.getFilePath("b.ogg"), map.getPath("b"));
        assertEquals(map.getFilePath("c.ogg"), map.getPath("c"));
        assertTrue(map.isCached("d"));
        assertFalse(replaced.exists());
        assertEquals(Arrays.asList("c " + replaced.getPath() + " true"), calls);
    }

    /**
     * Per the asserts: the name is the last path segment without query or fragment, and a key's
     * own recorded name is returned again. A name that differs only in case from another key's
     * name gets "_2". "%" and ":" become "_". An empty last segment gives "audio", and ".." gets
     * "audio" in front.
     */
    @Test
    public void fileNamesAreSafeAndUniqueAmongTheMapsRecords() {
        String url = "http://localhost:8081/harbour_song.ogg";
        assertEquals("harbour_song.ogg", map.createFileName(url));
        map.setFileName(url, "harbour_song.ogg");
        assertEquals("harbour_song.ogg", map.createFileName(url));
        assertEquals("Harbour_Song_2.ogg", map.createFileName("http://example.com/a/Harbour_Song.ogg?x=1#t"));
        assertEquals("my_20song_1.ogg", map.createFileName("http://example.com/my%20song:1.ogg"));
        assertEquals("audio", map.createFileName("http://localhost:8081/"));
        assertEquals("audio..", map.createFileName("http://localhost:8081/.."));
    }

    /**
     * setStatus reports every call, even one that repeats the same status, while setCached reports
     * nothing. An unknown key reads as NONE, not cached and not contained, and reading its status
     * does not add it. A key without a file name has an empty path.
     */
    @Test
    public void everyStatusSetIsReportedAndUnknownUrlsHaveNone() {
        List<String> statuses = new ArrayList<>();
        map.statusCallback = (key, status) -> statuses.add(key + " " + status);
        map.setStatus("a", CacheStatus.QUEUED);
        map.setStatus("a", CacheStatus.QUEUED);
        map.setCached("a", true);
        assertEquals(Arrays.asList("a QUEUED", "a QUEUED"), statuses);
        assertEquals(CacheStatus.NONE, map.getStatus("b"));
        assertFalse(map.isCached("b") || map.contains("b"));
        assertEquals("", map.getPath("a"));
    }
}
