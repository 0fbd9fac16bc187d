/*
 * Drives AudioBus through JSON updates with file-backed assets in a temporary folder, recording
 * every error and end callback in events. media() creates an empty file and registers its duration
 * with the shadow media player. The first test checks which loop region objects parse. The second
 * feeds known PCM through the shadow extractor and codec, captures what reaches AudioTrack, and
 * checks the frame order that loop playback produces.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio loop regions that the player test does not reach: their rules and the repeated region. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Errors and endings reported by the bus; the playback test expects none.
     */
    private final List<String> events = new ArrayList<>();
    private SceneRenderer.Assets assets;
    private AudioBus bus;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        assets = name -> GameAsset.loose(new File(folder.getRoot(), name));
        bus = new AudioBus(context, new DisplayPrefs(context), error -> events.add("error " + error),
                end -> events.add("ended " + end));
        bus.resume();
    }

    private String media(String name, int durationMs) throws IOException {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The file only needs to exist; the registered media info supplies its duration, and the
        // second argument sets no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file.getPath();
    }

    private void update(String json) throws Exception {
        bus.update(new JSONArray(json), assets);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loopRegionRulesAndErrors() throws Exception {
        PartialBgmPlayer.LoopSpec spec = PartialBgmPlayer.LoopSpec.fromJson(new JSONObject("{startMs:1500,endMs:90000}"));
        assertEquals(1500, spec.startMs);
        assertEquals(90000, spec.endMs);
        // Without endMs the region runs to the end of the track, recorded as -1.
        assertEquals(-1, PartialBgmPlayer.LoopSpec.fromJson(new JSONObject("{startMs:0}")).endMs);
        // Rejected cases: no startMs, a fractional start, a negative start, a string start, and an
        // end equal to the start.
        for (String bad : new String[] {"{}", "{startMs:1.5}", "{startMs:-1}", "{startMs:'x'}", "{startMs:5,endMs:5}"})
            try {
                PartialBgmPlayer.LoopSpec.fromJson(new JSONObject(bad));
                fail(bad);
            } catch (IllegalArgumentException expected) {}
    }

    @Test
    public void loopRegionPlaysTheIntroThenRepeatsTheRegion() throws Exception {
        // 8000 Hz mono 16-bit PCM (8 frames a millisecond), each frame holding its own index; the
        // test decoder passes samples through.
        byte[] pcm = new byte[1600];
        // 800 little-endian 16-bit frames, 100 ms at 8 frames per millisecond, which matches the
        // 100 ms duration registered for the file.
        for (int i = 0; i < 800; i++) {
            pcm[2 * i] = (byte) i;
            pcm[2 * i + 1] = (byte) (i >> 8);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(media("loop.ogg", 100)),
                MediaFormat.createAudioFormat("audio/x-test", 8000, 1), pcm);
        // The test codec uses 256-byte buffers and copies its input unchanged, so the output
        // frames still hold their indices.
        ShadowMediaCodec.addDecoder("audio/x-test", new ShadowMediaCodec.CodecConfig(256, 256, (in, out) -> out.put(in)));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // The listener runs on the playback thread while the test thread polls the size, so
            // both sides lock the same stream.
            synchronized (written) { written.write(data, 0, data.length); }
        });
        // The region from 20 ms to 60 ms covers frames 160 to 479, so each repeat is 320 frames
        // long.
        update("[{channel:bgm,id:l,path:'loop.ogg',loop:true,loopRegion:{startMs:20,endMs:60}}]");
        // Waits up to 5 seconds for 1120 frames, that is 2240 bytes.
        for (int wait = 0; wait < 500 && written.size() < 2 * 1120; wait++) Thread.sleep(10);
        bus.close();
        // Joining the playback thread after close() ensures no write lands after the snapshot
        // below.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("WoH.PartialBgm")) thread.join(2000);
        shadowOf(Looper.getMainLooper()).idle();
        byte[] frames;
        synchronized (written) { frames = written.toByteArray(); }
        assertEquals(List.of(), events);
        // 1120 frames are the 480-frame intro plus two full passes of the region; for example
        // frame 480 holds index 160 and frame 800 holds 160 + 320 % 320 = 160.
        assertTrue(frames.length >= 2 * 1120);
        // The intro up to 60 ms (frame 480), then the region from 20 ms (frame 160) again and again.
        for (int i = 0; i < 1120; i++)
            assertEquals("frame " + i, i < 480 ? i : 160 + (i - 480) % 320,
                    frames[2 * i] & 0xff | (frames[2 * i + 1] & 0xff) << 8);
    }
}
