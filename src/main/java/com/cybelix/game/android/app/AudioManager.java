package com.cybelix.game.android.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.cybelix.game.android.annotation.CalledByJNI;
import com.cybelix.game.android.utils.Log;

import java.io.File;
import java.io.IOException;

/**
 * Bridges game-side audio ids to Android playback: short effects go through a SoundPool, one
 * background track at a time goes through a single MediaPlayer.
 */
@CalledByJNI
public class AudioManager implements SoundPool.OnLoadCompleteListener, MediaPlayer.OnPreparedListener
{
    private static final String TAG = AudioManager.class.getSimpleName();

    /**
     * Retry interval in milliseconds for plays that could not start yet; retries repeat every 100
     * ms until they succeed.
     */
    private static final long DELAY = 100L;

    public static final int DEFAULT_MAX_STREAMS = 4;

    public static final float DEFAULT_VOLUME = 1.0f;

    public static final int DEFAULT_PRIORITY = 1;

    public static final float DEFAULT_RATE = 1.0f;

    public static final int NO_LOOP = 0;

    /**
     * Loop value for SoundPool.play that repeats the sound until it is stopped.
     */
    public static final int INFINITIVE_LOOP = -1;

    private static final int MSG_PENDING_PLAY_SE = 1;

    private static final int MSG_PENDING_PLAY_BGM = 2;

    private final Context mContext;

    private final SoundPool mPool;

    private final MediaPlayer mMediaPlayer;

    private final SparseArray<String> mAudioResourceMap;

    /**
     * Maps audio id to SoundPool sound id; 0 means not loaded, which is also what
     * SparseIntArray.get returns for a missing key.
     */
    protected final SparseIntArray mAudioSoundMap = new SparseIntArray();

    /**
     * Keyed by sound id, so only the most recent stream of each sound is kept; an earlier
     * overlapping play can no longer be stopped, paused or changed.
     */
    protected final SparseIntArray mSoundStreamMap = new SparseIntArray();

    /**
     * Sign records the preparation state: 0 means no track, -id means loading, and +id means
     * prepared and playable. For example, loading id 7 stores -7, and onPrepared turns it into 7.
     */
    private int mBGMAudioId = 0;

    /**
     * Runs on the thread that created the manager and replays deferred play requests.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_PENDING_PLAY_SE:
                {
                    final PendingPlayRequest request = (PendingPlayRequest)msg.obj;
                    // Goes through the same path again, so a play that keeps failing schedules
                    // itself again every DELAY.
                    playSE(request.audioId, request.volume, request.loop, request.rate);
                }
                    break;

                case MSG_PENDING_PLAY_BGM:
                {
                    final PendingPlayRequest request = (PendingPlayRequest)msg.obj;
                    // Repeats until onPrepared has made mBGMAudioId equal to audioId; a track that
                    // never prepares keeps this retry loop running until another track is asked for
                    // or the music is stopped.
                    playBGM(request.audioId, request.volume);
                }
                    break;
            }
        }
    };

    public AudioManager(final Context context, final int maxStreams,
            final SparseArray<String> resourceMap)
    {
        mContext = context;

        mMediaPlayer = createMediaPlayer();

        // maxStreams caps the number of effects playing at once; the last argument is the
        // sample-rate converter quality, which is ignored by the platform.
        mPool = new SoundPool(maxStreams, android.media.AudioManager.STREAM_MUSIC, 0);
        // The listener only logs; playSE treats a sound that is not yet decoded as a failed play
        // and retries it.
        mPool.setOnLoadCompleteListener(this);

        mAudioResourceMap = resourceMap;
    }

    public Context getContext()
    {
        return mContext;
    }

    private MediaPlayer createMediaPlayer()
    {
        final MediaPlayer player = new MediaPlayer();

        player.setOnPreparedListener(this);

        player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);

        return player;
    }

    /**
     * Resolves an id against the app resource root, or returns null when the id has no entry or an
     * empty entry.
     */
    protected String getAudioPath(int audioId)
    {
        String path = mAudioResourceMap.get(audioId);
        if (!TextUtils.isEmpty(path))
        {
            final String rootPath = AppConfig.getInstance().getResourcePath();
            File f = new File(rootPath, path);
            path = f.toString();
        }
        else
        {
            path = null;
        }

        return path;
    }

    /**
     * Returns 0 when the id is unmapped, the file is missing or the pool refuses it. A sound id is
     * cached only when it is non-zero, so a failed load is tried again on the next request.
     */
    private int loadSound(int audioId)
    {
        int soundId = 0;
        String value = mAudioResourceMap.get(audioId);
        if (!TextUtils.isEmpty(value))
        {
            final String rootPath = AppConfig.getInstance().getResourcePath();
            File f = new File(rootPath, value);
            if (f.exists())
            {
                soundId = mPool.load(f.toString(), DEFAULT_PRIORITY);
                Log.d(TAG, "Loading audio %d(%s) as %d.", audioId, value, soundId);

                if (soundId != 0)
                {
                    mAudioSoundMap.put(audioId, soundId);
                }
            }
        }

        return soundId;
    }

    public int getBGMAudioId()
    {
        // Hides the sign used for the loading state, so a track still loading reports the same id
        // as a prepared one.
        return (mBGMAudioId < 0) ? -mBGMAudioId : mBGMAudioId;
    }

    /**
     * Load a sound effect.
     * @param audioId The cross-platform sound effect as identifier.
     * @return The platform-specified sound id.
     */
    public int loadSE(int audioId)
    {
        int soundId = mAudioSoundMap.get(audioId);
        if (soundId == 0)
        {
            soundId = loadSound(audioId);
        }

        return soundId;
    }

    /**
     * Load background music. This music will be looped by default.
     * @param audioId The resource id of this music.
     * @return True if this resource id is available, otherwise false.
     */
    public boolean loadBGM(int audioId)
    {
        boolean result = true;

        // Asking again for the current track, whether it is loading or prepared, does nothing and
        // returns true.
        if (audioId != getBGMAudioId())
        {
            if (mMediaPlayer.isPlaying())
            {
                unloadBGM();
            }

            // reset is required before setDataSource, because the player may be left in any state
            // by a previous track.
            mMediaPlayer.reset();

            String value = mAudioResourceMap.get(audioId);
            if (!TextUtils.isEmpty(value))
            {
                final String rootPath = AppConfig.getInstance().getResourcePath();
                File f = new File(rootPath, value);
                if (f.exists())
                {
                    try
                    {
                        // Marks the track as loading before preparation starts, so onPrepared can
                        // tell an async prepare apart from one that finished.
                        mBGMAudioId = -audioId;
                        mMediaPlayer.setDataSource(f.toString());
                        mMediaPlayer.prepareAsync();

                        Log.d(TAG, "Loading BGM %d.", audioId);
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                        result = false;
                    }
                    catch (SecurityException e)
                    {
                        e.printStackTrace();
                        result = false;
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                        result = false;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        result = false;
                    }
                }
                else
                {
                    result = false;
                }
            }
            else
            {
                result = false;
            }

            // The player was reset, so a failed load leaves no track loading or prepared.
            if (!result)
            {
                mBGMAudioId = 0;
            }
        }

        // A true result only means preparation began; playback must wait for onPrepared.
        return result;
    }

    /**
     * Unload the sound effect of this identifier.
     * @param audioId The cross-platform sound effect identifier.
     */
    public void unloadSE(int audioId)
    {
        int soundId = mAudioSoundMap.get(audioId);
        if (soundId != 0)
        {
            Log.d(TAG, "Unload audio %d(soundId=%d).", audioId, soundId);

            mPool.unload(soundId);

            // Clears both maps so later stop, pause and volume calls on this id do nothing.
            mSoundStreamMap.delete(soundId);
            mAudioSoundMap.delete(audioId);
        }
    }

    /**
     * Unload background music, this music will be stopped if it is playing.
     */
    public void unloadBGM()
    {
        mHandler.removeMessages(MSG_PENDING_PLAY_BGM);

        if (mBGMAudioId != 0)
        {
            Log.d(TAG, "Unloading BGM %s.", mBGMAudioId);
            // stop is skipped when nothing was loaded. reset after it returns the player to idle
            // so loadBGM can reuse it.
            mMediaPlayer.stop();
        }

        mMediaPlayer.reset();
        mBGMAudioId = 0;
    }

    /**
     * Play the sound effect at the specified volume.
     * @param audioId Cross-platform sound effect identifier.
     * @param volume Volume for both channels.
     * @param loop Loop mode passed to the sound pool.
     * @param rate Playback rate.
     */
    public void playSE(int audioId, float volume, int loop, float rate)
    {
        int soundId = mAudioSoundMap.get(audioId);
        if (soundId == 0)
        {
            soundId = loadSound(audioId);
        }

        if (soundId != 0)
        {
            // play returns 0 when the sound is not decoded yet or no stream could be taken; that
            // case is scheduled for a retry instead of being dropped.
            int streamId = mPool.play(soundId, volume, volume, DEFAULT_PRIORITY, loop, rate);
            if (streamId > 0)
            {
                Log.d(TAG, "Playing audio %d(soundId=%d, streamId=%d).", audioId, soundId,
                        streamId);

                mSoundStreamMap.put(soundId, streamId);
            }
            else
            {
                Log.w(TAG, "Failed to play audio %d(soundId=%d).", audioId, soundId);

                PendingPlayRequest pendingPlayRequest = new PendingPlayRequest(audioId, volume,
                        loop, rate);

                Message msg = mHandler.obtainMessage(MSG_PENDING_PLAY_SE, pendingPlayRequest);
                mHandler.sendMessageDelayed(msg, DELAY);
            }
        }
    }

    /**
     * Play background music at the specified volume. Background music is looped.
     * @param audioId The specified background music identifier.
     * @param volume Volume for both channels.
     */
    public void playBGM(int audioId, float volume)
    {
        // A new request drops the pending retry of an earlier one.
        mHandler.removeMessages(MSG_PENDING_PLAY_BGM);

        // Plays only a prepared track: a positive stored id equals audioId only after onPrepared
        // has run.
        if (audioId == mBGMAudioId)
        {
            if (!mMediaPlayer.isPlaying())
            {
                Log.d(TAG, "Play BGM %d.", audioId);

                mMediaPlayer.setVolume(volume, volume);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }
        }
        else
        {
            // A match against the negated id means this track is still loading; any other id
            // triggers a load first.
            if (audioId == -mBGMAudioId)
            {
                Log.d(TAG, "BGM %d is not ready, delay playing.", audioId);
            }
            else
            {
                Log.d(TAG, "Load BGM %d before playing.", audioId);
                // A track that cannot be loaded is not retried.
                if (!loadBGM(audioId))
                {
                    return;
                }
            }

            // The loop and rate values are ignored on this path; playBGM always loops the track.
            PendingPlayRequest pendingPlayRequest = new PendingPlayRequest(audioId, volume, INFINITIVE_LOOP,
                    DEFAULT_RATE);
            Message msg = mHandler.obtainMessage(MSG_PENDING_PLAY_BGM, pendingPlayRequest);
            mHandler.sendMessageDelayed(msg, DELAY);
        }
    }

    /**
     * Stop playing a sound effect.
     * @param audioId The specified sound effect.
     */
    public void stopSE(int audioId)
    {
        int soundId = mAudioSoundMap.get(audioId);
        if (soundId != 0)
        {
            int streamId = mSoundStreamMap.get(soundId);
            if (streamId != 0)
            {
                Log.d(TAG, "Stop audio %d(soundId=%d, streamId=%d).", audioId, soundId, streamId);

                mPool.stop(streamId);
            }
        }
    }

    /**
     * Stop playing background music.
     */
    public void stopBGM()
    {
        Log.d(TAG, "Stop BGM %s.", mBGMAudioId);

        // A pending play would start the track again after the stop.
        mHandler.removeMessages(MSG_PENDING_PLAY_BGM);

        if (mBGMAudioId != 0)
        {
            mMediaPlayer.stop();
            // A stopped player must be prepared again before it plays.
            mBGMAudioId = 0;
        }
    }

    /**
     * Pause playing a sound effect.
     * @param audioId The specified sound effect.
     */
    public void pauseSE(int audioId)
    {
        int soundId = mAudioSoundMap.get(audioId);
        if (soundId != 0)
        {
            int streamId = mSoundStreamMap.get(soundId);
            if (streamId != 0)
            {
                Log.d(TAG, "Pause audio %d(soundId=%d, streamId=%d).", audioId, soundId, streamId);

                mPool.pause(streamId);
            }
        }
    }

    /**
     * Pause playing background music.
     */
    public void pauseBGM()
    {
        Log.d(TAG, "Pause BGM %d.", mBGMAudioId);

        // Only a prepared track is paused; pausing a player that is still loading would throw
        // IllegalStateException.
        if (mBGMAudioId > 0)
        {
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.pause();
            }
        }
    }

    /**
     * Pause all sound effects and background music.
     */
    public void autoPause()
    {
        pauseBGM();

        mPool.autoPause();
    }

    /**
     * Resume playing a sound effect.
     * @param audioId The specified sound effect.
     */
    public void resumeSE(int audioId)
    {
        int soundId = mAudioSoundMap.get(audioId);
        if (soundId != 0)
        {
            int streamId = mSoundStreamMap.get(soundId);
            if (streamId != 0)
            {
                Log.d(TAG, "Resume audio %d(soundId=%d, streamId=%d).", audioId, soundId, streamId);

                mPool.resume(streamId);
            }
        }
    }

    /**
     * Resume playing background music.
     */
    public void resumeBGM()
    {
        Log.d(TAG, "Resume BGM %d.", mBGMAudioId);

        // Restarts even if playback was never paused, so a prepared track that had not been
        // started begins here.
        if (mBGMAudioId > 0)
        {
            mMediaPlayer.start();
        }
    }

    /**
     * Resume playing all sound effects and background music.
     */
    public void autoResume()
    {
        resumeBGM();

        mPool.autoResume();
    }

    public void setBGMVolume(float volume)
    {
        mMediaPlayer.setVolume(volume, volume);
    }

    /**
     * Set volume of a sound effect.
     * @param audioId The specified sound effect.
     * @param volume Expected volume.
     */
    public void setSEVolume(int audioId, float volume)
    {
        int soundId = mAudioSoundMap.get(audioId);
        if (soundId != 0)
        {
            int streamId = mSoundStreamMap.get(soundId);
            if (streamId != 0)
            {
                mPool.setVolume(streamId, volume, volume);
            }
        }
    }

    public void setSERate(int audioId, float rate)
    {
        int soundId = mAudioSoundMap.get(audioId);
        if (soundId != 0)
        {
            int streamId = mSoundStreamMap.get(soundId);
            if (streamId != 0)
            {
                mPool.setRate(streamId, rate);
            }
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
    {
        Log.d(TAG, "Sound %d loaded: %d.", sampleId, status);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Only the loading state is flipped; a repeated callback leaves a positive id unchanged.
        if (mBGMAudioId < 0)
        {
            mBGMAudioId = -mBGMAudioId;
            Log.d(TAG, "BGM %d is prepared.", mBGMAudioId);
        }
    }

    private final class PendingPlayRequest
    {
        final int audioId;

        final float volume;

        final int loop;

        final float rate;

        PendingPlayRequest(int audioId, float volume, int loop, float rate)
        {
            this.audioId = audioId;
            this.volume = volume;
            this.loop = loop;
            this.rate = rate;
        }
    }
}
