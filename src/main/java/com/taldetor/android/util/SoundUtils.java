package com.taldetor.android.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.taldetor.android.SinPreferenceManager;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Plays the game's raw sound resources, only while SinPreferenceManager.soundOn is set.
 */
public class SoundUtils {

    private static SoundUtils instance;

    private SoundPool soundPool;

    /** Resource id to SoundPool sample id. */
    private final HashMap<Integer, Integer> sampleIds = new HashMap<Integer, Integer>();

    /** Sample ids whose loading has finished. */
    private final HashSet<Integer> loadedSamples = new HashSet<Integer>();

    private SoundUtils() {
    }

    public static synchronized SoundUtils getInstance() {
        if (instance == null) {
            instance = new SoundUtils();
        }
        return instance;
    }

    /**
     * Plays a short sound through a SoundPool. A sound is loaded on its first use and played as
     * soon as the loading has finished.
     */
    @SuppressWarnings("deprecation")
    public synchronized void soundPoolPlay(Context context, int resId) {
        if (!SinPreferenceManager.soundOn) return;

        if (soundPool == null) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    if (status == 0) {
                        synchronized (SoundUtils.this) {
                            loadedSamples.add(sampleId);
                        }
                        pool.play(sampleId, 1f, 1f, 0, 0, 1f);
                    }
                }
            });
        }

        Integer sampleId = sampleIds.get(resId);
        if (sampleId == null) {
            sampleIds.put(resId, soundPool.load(context.getApplicationContext(), resId, 1));
        } else if (loadedSamples.contains(sampleId)) {
            soundPool.play(sampleId, 1f, 1f, 0, 0, 1f);
        }
    }

    /**
     * Plays a sound through its own MediaPlayer, which is released when the sound has ended.
     */
    public void playFromResource(Context context, int resId) {
        if (!SinPreferenceManager.soundOn) return;

        // create returns null when the resource cannot be played.
        MediaPlayer player = MediaPlayer.create(context, resId);
        if (player == null) return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
