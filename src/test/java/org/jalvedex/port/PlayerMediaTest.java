/*
 * Runs short scripts through the player and checks what the engine and the user see. Movies and
 * audio files are one-byte files whose duration and failure time come from ShadowMediaPlayer
 * registrations. Scene layers and effects are checked through the activity's dump output and the
 * engine's acknowledgement commands. The players field takes each media player shadow in creation
 * order, so tests index it by the order in which the script opens channels.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Movies, audio and scene drawing through the player on the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMediaTest {
    /**
     * Filled by the create listener. The index is the creation order: in the audio test, 0 is
     * bgm01, 1 is se1, 2 is the voice and 3 is bgm02.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** An empty media file at path in the game folder that plays for ms, or fails at failAt when not negative. */
    private static void media(PlayerHost host, String path, int ms, int failAt) throws Exception {
        // The byte only makes the file exist. Playback length and errors come from the MediaInfo
        // registered for its path.
        host.write(path, new byte[1]);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 0);
        // The error codes 1 and -1004 appear in the toast and the movieError command.
        if (failAt >= 0) info.scheduleErrorAtOffset(failAt, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(host.root, path).getPath()), info);
    }

    private static List<String> sent(String prefix) {
        List<String> sent = new ArrayList<>();
        for (String call : PlayerHost.commands()) if (call.startsWith(prefix)) sent.add(call);
        return sent;
    }

    /**
     * The activity's dump text records how the scene was drawn, including the wave and noise
     * effects checked by the scene test.
     */
    private static String dump(PlayerHost host) {
        StringWriter out = new StringWriter();
        host.activity.dump("", null, new PrintWriter(out), new String[0]);
        return out.toString();
    }

    @Test
    public void moviesPlayReportTheirPositionAndEndFailOrAreSkipped() throws Exception {
        PlayerHost host = new PlayerHost("movie video/op.mp4", "text After the movie", "movie video/bad.mp4",
                "text After the error", "movie video/op.mp4", "text After the skip");
        // op.mp4 plays its full 1000 ms. bad.mp4 fails 100 ms in, so the second movie ends by
        // error rather than by reaching its end.
        media(host, "video/op.mp4", 1000, -1);
        media(host, "video/bad.mp4", 1000, 100);
        host.start();
        // 1500 ms covers the whole movie, its 250 ms position report, and the step to the next
        // text.
        host.advance(1500);
        assertEquals("After the movie", host.dialogue());
        host.tap();
        host.advance(800);
        assertEquals("After the error", host.dialogue());
        assertEquals("Movie error: m2 media 1 -1004", ShadowToast.getTextOfLatestToast());
        host.tap();
        // The third movie is only 100 ms in when Back skips it, which is reported as "movieSkip
        // m3".
        host.advance(100);
        host.activity.onBackPressed();
        host.settle();
        host.advance(800);
        assertEquals("After the skip", host.dialogue());
        // containsAll checks presence only, not order, and allows other movie commands besides
        // these.
        assertTrue(sent("movie").toString(), sent("movie").containsAll(List.of("moviePrepared m1 1000",
                "moviePosition m1 250 1000 0", "movieEnded m1 1000 1000 0", "movieError m2 media 1 -1004", "movieSkip m3")));
    }

    @Test
    public void audioChannelsPlayAtTheUsersVolumesFadeAndReportEndsAndErrors() throws Exception {
        PlayerHost host = new PlayerHost("audio channel=bgm path=audio/bgm01.hw.ogg volume=0.5 loop=true",
                "audio channel=se1 path=audio/se.ogg", "voice v01", "text Hello",
                "audio channel=bgm path=audio/bgm02.hw.ogg loop=true oldFadeOutMs=500",
                "audio channel=se2 path=audio/missing.ogg", "audio channel=se3 path=audio/se.ogg loopRegion.startMs=0",
                "text Second");
        media(host, "audio/bgm01.hw.ogg", 60_000, -1);
        media(host, "audio/bgm02.hw.ogg", 60_000, -1);
        media(host, "audio/se.ogg", 200, -1);
        media(host, "audio/v01.hw.ogg", 400, -1);
        // Volume preferences are percentages. bgm at 80 scales the script's 0.5 to 0.4. se at 50
        // with no script volume gives 0.5, as asserted below.
        host.app.getSharedPreferences("display", 0).edit().putInt("volume_bgm", 80).putInt("volume_se", 50).commit();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host.start();
        ShadowMediaPlayer bgm = players.get(0);
        assertTrue(bgm.isReallyPlaying());
        assertEquals(0.4f, bgm.getLeftVolume(), 1e-6);
        assertEquals(0.5f, players.get(1).getLeftVolume(), 1e-6);
        // 600 ms outlasts se1 (200 ms) and the voice (400 ms), so both report their ends before
        // the tap.
        host.advance(600);
        host.tap();
        host.advance(300);
        // 300 ms into the 500 ms fade, the old bgm still plays alongside the new one, players
        // index 3.
        assertTrue(bgm.isReallyPlaying());
        assertTrue(players.get(3).isReallyPlaying());
        // A total of 700 ms exceeds the fade, so the old bgm has been ended.
        host.advance(400);
        assertEquals(ShadowMediaPlayer.State.END, bgm.getState());
        // A loop region on a channel without loop=true is refused as "nonloop-region".
        assertEquals("Audio error: se3 a6 nonloop-region", ShadowToast.getTextOfLatestToast());
        // In commands, spaces in an error text appear as hyphens, as in the IOException for the
        // missing file.
        assertEquals(List.of("audioEnded se1 a2", "audioEnded voice a3",
                "audioError se2 a5 java.io.IOException:-Missing-Steam-resource:-audio/missing.ogg",
                "audioError se3 a6 nonloop-region"), sent("audio"));
    }

    @Test
    public void bgmStillPreparingWhenThePlayerResumesStartsOncePrepared() throws Exception {
        PlayerHost host = new PlayerHost("audio channel=bgm path=audio/bgm01.hw.ogg loop=true", "text Hello");
        host.write("audio/bgm01.hw.ogg", new byte[1]);
        // The 300 ms prepare delay keeps the bgm preparing across the pause and resume.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(host.root, "audio/bgm01.hw.ogg").getPath()),
                new ShadowMediaPlayer.MediaInfo(60_000, 300));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE makes a call in the wrong state raise a player error rather than pass
            // silently, so a start before preparation ends would surface as an audio command. The
            // empty list asserted below shows none did.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        host.start();
        host.game.pause().resume();
        // 400 ms is past the 300 ms preparation, so the bgm is expected to be playing by now.
        host.advance(400);
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals(List.of(), sent("audio"));
    }

    @Test
    public void sceneLayersParticlesAndRuleTransitionDrawAreAcknowledgedAndSavedWithAThumbnail() throws Exception {
        PlayerHost host = new PlayerHost(
                "layer id=1 image=images/bg.mzp.png window.x=100 window.y=100 window.width=800 window.height=600 window.softEdge=30",
                "layer id=2 parent=1 image=images/bg.mzp.png wave.preset=6 wave.strength=0.5 blend=19",
                "layer id=3 image=images/bg.mzp.png noise.profile=78",
                "layer id=4 image=images/bg.mzp.png alphaRule.rule=images/rule.mzp.png alphaRule.p=128 alphaRule.s=16",
                "particles family=fallNote resource=images/note.mzp.png", "text Before", "layer id=3",
                "transition rule=images/rule.mzp.png time=300", "text After");
        // All three images are 192×108, as the layers, rule transition and particles name them.
        for (String image : new String[] {"bg", "rule", "note"}) host.image("images/" + image + ".mzp.png", 192, 108, 0xff204060);
        host.start();
        host.advance(500);
        String drawn = dump(host);
        // Layer 2's wave (preset 6, strength 0.5) and layer 3's noise profile 78 must appear in
        // the drawing dump.
        assertTrue(drawn, drawn.contains("WoHWave 2:6/0.5/") && drawn.contains("WoHNoise 3:78/85/"));
        host.tap();
        host.advance(600);
        assertEquals("After", host.dialogue());
        // The engine must receive acknowledgements that the particles and the rule transition were
        // drawn.
        assertTrue(PlayerHost.commands().containsAll(List.of("particlesReady 4 1 0", "transitionReady t2")));
        host.click("Save");
        PlayerExtrasTest.saveInSlot1(host);
        File thumbnail = new File(host.app.getFilesDir(), "slot-thumbnails/slot1.thumb");
        // The thumbnail for slot 1 is written asynchronously under the app's files folder, so it
        // is awaited rather than checked at once.
        PlayerExtrasTest.await(host, thumbnail::isFile);
        assertNull(PlayerHost.alert());
    }
}
