/*
 * Drives MoviePlayer with JSON state updates against a 1000 ms file registered with
 * ShadowMediaPlayer, advancing the main looper by set amounts. Every event the player reports is
 * flattened into one string, so the test checks the whole event sequence and its order, including
 * the seek serial carried by later events.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The movie seek, which the player test does not reach. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerEventsTest {
    /**
     * Gives the movie a real file path, which the asset lambda resolves names against.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void reportsTheSeekWithItsSerial() throws Exception {
        File a = folder.newFile("a.mp4");
        // MediaInfo(1000, 0) is a 1000 ms duration with no prepare delay, so preparation finishes
        // on the first idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        // Each event becomes "type id position duration serial message". A null message would
        // print as "null", so the trailing space in the expected lines means an empty message.
        MoviePlayer player = new MoviePlayer(context, new GLSurfaceView(context),
                name -> GameAsset.loose(new File(folder.getRoot(), name)),
                event -> events.add(event.type + " " + event.id + " " + event.positionMs + " " + event.durationMs
                        + " " + event.seekSerial + " " + event.message));
        player.update(new JSONObject("{\"id\":\"a\",\"path\":\"a.mp4\"}"), false);
        // 300 ms is enough for the prepared event at 0 and exactly one position report, at 250.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Raising seekSerial to 1 with seekMs 800 asks for a seek, and every event after it
        // carries serial 1.
        player.update(new JSONObject("{\"id\":\"a\",\"path\":\"a.mp4\",\"seekSerial\":1,\"seekMs\":800}"), false);
        // After the seek to 800, 400 ms covers the remaining 200 ms, so the end event follows at
        // 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("prepared a 0 1000 0 ", "position a 250 1000 0 ", "seeked a 800 1000 1 ",
                "ended a 1000 1000 1 "), events);
    }
}
