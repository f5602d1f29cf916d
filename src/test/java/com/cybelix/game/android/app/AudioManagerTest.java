package com.cybelix.game.android.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Sound as native code drives it: effects through the SoundPool, looping background music, files under Data. */
@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {

    /**
     * Counts "Load BGM" log lines for one id, showing whether a missing track was tried again.
     */
    static long loads(int audioId) {
        return ShadowLog.getLogsForTag("AudioManager").stream().filter(l -> l.msg.equals("Load BGM " + audioId + " before playing.")).count();
    }

    @Test
    public void effectsAndBackgroundMusicPlayFromTheResourceFolder() throws Exception {
        File res = new File(AppConfig.getInstance().getResourcePath());
        File hu = new File(res, "sound/hu.ogg");
        File bgm = new File(res, "music/main.mp3");
        File bad = new File(res, "music/bad.mp3");
        for (File f : new File[] {hu, bgm, bad}) {
            f.getParentFile().mkdirs();
            // The content does not matter; the shadows supply media info or an error per path.
            Files.write(f.toPath(), new byte[] {1, 2, 3});
        }
        // 60000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bgm.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("corrupt"));
        SparseArray<String> map = new SparseArray<>();
        map.put(1, "sound/hu.ogg");
        map.put(2, "music/main.mp3");
        // Id 3 maps to a file that is never created.
        map.put(3, "sound/none.ogg");
        map.put(4, "music/bad.mp3");
        AudioManager audio = new AudioManager(RuntimeEnvironment.getApplication(), 4, map); // on the main looper
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(audio, "mPool"));
        MediaPlayer mp = ReflectionHelpers.getField(audio, "mMediaPlayer");
        ShadowMediaPlayer player = shadowOf(mp);
        // Calls made in an invalid player state fail the test instead of being ignored.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as the platform does

        audio.playSE(1, 0.5f, AudioManager.NO_LOOP, 1f);
        // The expected playback is sound id, left and right volume 0.5, priority 1, loop 0 and
        // rate 1.
        assertEquals(new ShadowSoundPool.Playback(audio.loadSE(1), 0.5f, 0.5f, 1, 0, 1f), pool.getPathPlaybacks(hu.getPath()).get(0));
        audio.playSE(3, 1f, AudioManager.NO_LOOP, 1f); // no such file: nothing loaded or played
        assertEquals(0, audio.loadSE(3));
        audio.unloadSE(1);
        audio.playSE(1, 1f, AudioManager.INFINITIVE_LOOP, 1f); // loaded again
        assertEquals(2, pool.getPathPlaybacks(hu.getPath()).size());

        audio.playBGM(2, 0.8f); // loads first; the play is retried until the track is prepared
        assertEquals(2, audio.getBGMAudioId());
        assertEquals(State.PREPARING, player.getState());
        // 100 ms lets the delayed play retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(State.STARTED, player.getState());
        assertTrue(mp.isLooping());
        assertEquals(0.8f, player.getLeftVolume(), 0f);
        audio.autoPause();
        assertEquals(State.PAUSED, player.getState());
        audio.autoResume();
        assertEquals(State.STARTED, player.getState());
        audio.stopBGM();
        audio.playBGM(2, 0.8f); // after a stop the track is prepared again and plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(State.STARTED, player.getState());

        assertFalse(audio.loadBGM(3)); // a missing track stops the current one
        assertEquals(State.IDLE, player.getState());
        assertEquals(0, audio.getBGMAudioId());
        audio.playBGM(3, 1f); // a missing track is not retried
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Exactly one load even after 300 ms, so the missing track was not retried.
        assertEquals(1, loads(3));
        audio.playBGM(2, 0.8f);
        // Taken before idling, so any retry of track 3 would raise the count.
        long missingLoads = loads(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(State.STARTED, player.getState());
        assertEquals(missingLoads, loads(3));

        audio.autoPause();
        assertFalse(audio.loadBGM(3)); // a paused track is dropped as well: nothing is left to resume
        assertEquals(0, audio.getBGMAudioId());
        audio.autoResume();
        assertEquals(State.IDLE, player.getState());
        assertFalse(audio.loadBGM(4)); // a file the player refuses is not left loading
        // A second call also fails, showing the refused file left nothing loading.
        assertFalse(audio.loadBGM(4));

        audio.playBGM(2, 0.8f);
        // idle runs only tasks already due, so the delayed play is still pending.
        shadowOf(Looper.getMainLooper()).idle(); // prepared, its play still pending
        audio.stopBGM(); // the stop drops the pending play
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(State.STOPPED, player.getState());
    }
}
