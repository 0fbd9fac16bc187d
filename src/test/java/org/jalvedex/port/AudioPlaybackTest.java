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
import java.time.Duration;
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

/** Job P14 and the voice replay of P5: AudioBus with its MediaPlayers, loop regions and history replay. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private SceneRenderer.Assets assets;
    private AudioBus bus;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayPrefs prefs = new DisplayPrefs(context);
        prefs.values.edit().putInt("volume_bgm", 80).putInt("volume_se", 50).commit();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assets = name -> GameAsset.loose(new File(folder.getRoot(), name));
        bus = new AudioBus(context, prefs, error -> events.add("error " + error), end -> events.add("ended " + end));
        bus.setHistoryReplayListener((type, pair) -> events.add(type + " " + pair));
        bus.resume();
    }

    private String media(String name, int durationMs) throws IOException {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file.getPath();
    }

    private void update(String json) throws Exception {
        bus.update(new JSONArray(json), assets);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void channelsPlayFadeStopAndReportWithTheUsersVolumes() throws Exception {
        media("a.ogg", 60_000);
        media("b.ogg", 60_000);
        media("v.ogg", 1000);
        media("s.ogg", 1000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(folder.getRoot(), "bad.ogg").getPath()),
                new IOException("bad file"));
        update("[{channel:bgm,id:a,path:'a.ogg',volume:0.5,loop:true},{channel:voice,id:v,path:'v.ogg'},"
                + "{channel:se2,id:s,path:'s.ogg',pan:128},{channel:se3,id:x,path:'bad.ogg'}]");
        ShadowMediaPlayer bgm = players.get(0), se = players.get(2);
        assertTrue(bgm.isReallyPlaying());
        assertEquals(0.4f, bgm.getLeftVolume(), 1e-6);
        assertEquals(0.5f, se.getRightVolume(), 1e-6);
        assertTrue(se.getLeftVolume() < 1e-4);
        assertEquals(List.of("error se3 x bad-file"), events);
        idleFor(1000);
        assertEquals(List.of("error se3 x bad-file", "ended voice v", "ended se2 s"), events);

        update("[{channel:bgm,id:b,path:'b.ogg',loop:true,oldFadeOutMs:1000}]");
        ShadowMediaPlayer next = players.get(players.size() - 1);
        idleFor(500);
        assertTrue(bgm.isReallyPlaying());
        assertEquals(0.2f, bgm.getLeftVolume(), 0.03f);
        assertEquals(0.8f, next.getLeftVolume(), 1e-6);
        idleFor(600);
        assertEquals(ShadowMediaPlayer.State.END, bgm.getState());

        update("[{channel:voice,id:w,path:'v.ogg'}]");
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        update("[{channel:bgm,id:c,stop:true}]");
        assertEquals(ShadowMediaPlayer.State.END, next.getState());
        assertEquals("error voice w media-player-1--1004", events.get(events.size() - 1));
    }

    @Test
    public void loopRegionRulesAndErrors() throws Exception {
        PartialBgmPlayer.LoopSpec spec = PartialBgmPlayer.LoopSpec.fromJson(new JSONObject("{startMs:1500,endMs:90000}"));
        assertEquals(1500, spec.startMs);
        assertEquals(90000, spec.endMs);
        assertEquals(-1, PartialBgmPlayer.LoopSpec.fromJson(new JSONObject("{startMs:0}")).endMs);
        for (String bad : new String[] {"{}", "{startMs:1.5}", "{startMs:-1}", "{startMs:'x'}", "{startMs:5,endMs:5}"})
            try {
                PartialBgmPlayer.LoopSpec.fromJson(new JSONObject(bad));
                fail(bad);
            } catch (IllegalArgumentException expected) {}
        media("s.ogg", 1000);
        update("[{channel:se1,id:r,path:'s.ogg',loop:true,loopRegion:{startMs:5,endMs:5}},"
                + "{channel:se2,id:n,path:'s.ogg',loopRegion:{startMs:0}}]");
        assertEquals(List.of("error se1 r invalid-loop-region", "error se2 n nonloop-region"), events);
    }

    @Test
    public void loopRegionPlaysTheIntroThenRepeatsTheRegion() throws Exception {
        // 8000 Hz mono 16-bit PCM (8 frames a millisecond), each frame holding its own index; the
        // test decoder passes samples through.
        byte[] pcm = new byte[1600];
        for (int i = 0; i < 800; i++) {
            pcm[2 * i] = (byte) i;
            pcm[2 * i + 1] = (byte) (i >> 8);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(media("loop.ogg", 100)),
                MediaFormat.createAudioFormat("audio/x-test", 8000, 1), pcm);
        ShadowMediaCodec.addDecoder("audio/x-test", new ShadowMediaCodec.CodecConfig(256, 256, (in, out) -> out.put(in)));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (written) { written.write(data, 0, data.length); }
        });
        update("[{channel:bgm,id:l,path:'loop.ogg',loop:true,loopRegion:{startMs:20,endMs:60}}]");
        for (int wait = 0; wait < 500 && written.size() < 2 * 1120; wait++) Thread.sleep(10);
        bus.close();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("WoH.PartialBgm")) thread.join(2000);
        shadowOf(Looper.getMainLooper()).idle();
        byte[] frames;
        synchronized (written) { frames = written.toByteArray(); }
        assertEquals(List.of(), events);
        assertTrue(frames.length >= 2 * 1120);
        // The intro up to 60 ms (frame 480), then the region from 20 ms (frame 160) again and again.
        for (int i = 0; i < 1120; i++)
            assertEquals("frame " + i, i < 480 ? i : 160 + (i - 480) % 320,
                    frames[2 * i] & 0xff | (frames[2 * i + 1] & 0xff) << 8);
    }

    @Test
    public void voiceReplayPlaysItsClipsAndReportsTheEnd() throws Exception {
        media("audio/a1.hw.ogg", 500);
        media("audio/a2.hw.ogg", 500);
        bus.updateHistoryReplay(new JSONObject("{status:playing,generation:'3',id:'7',clips:["
                + "{path:'audio/a1.hw.ogg',actorId:2,row:0,index:0,rowVolumePercent:80,pan:64,variant:0},"
                + "{path:'audio/a2.hw.ogg',actorId:4,row:1,index:0,rowVolumePercent:100,pan:64,variant:0}]}"), assets);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.8f, players.get(0).getLeftVolume(), 1e-6);
        idleFor(500);
        assertEquals(List.of(), events);
        idleFor(500);
        assertEquals(List.of("historyReplayEnded 3 7"), events);
    }
}
