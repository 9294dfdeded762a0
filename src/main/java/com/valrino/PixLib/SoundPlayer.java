/*
 * Manages one shared set of short sound effects on an Android SoundPool, with all state held in
 * static fields reached through INSTANCE. loadSounds builds a fresh pool, registers resource ids
 * by list index and starts asynchronous loads. onLoadComplete marks each sample as loaded or
 * failed and plays any request made while it was loading. playSound plays by index, or by enum
 * ordinal, at a gain derived from a 0 to 10 level. release unloads, frees the pool and empties the
 * list, so loadSounds must run again before anything plays.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/** Plays short sound effects through a shared SoundPool. */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public final class SoundPlayer implements SoundPool.OnLoadCompleteListener {

    // Per-sound record holding the resource id, the load state, the pool's sample id (-1 when
    // none) and the stream id from the most recent play.
    private static final class Sound {
        private int soundResId;
        private SoundState state = SoundState.UNKNOWN;
        private int loadId = -1;
        private int streamId = -1;
        private boolean playWhenLoaded;
        public Sound(int soundResId) {
            this.soundResId = soundResId;
        }
        public int getSoundResId() {
            return this.soundResId;
        }
        public void setLoadId(int loadId) {
            this.loadId = loadId;
        }
        public void setState(SoundState state) {
            this.state = state;
        }
        public SoundState getState() {
            return this.state;
        }
        public void setStreamId(int streamId) {
            this.streamId = streamId;
        }
        public int getLoadId() {
            return this.loadId;
        }
        public int getStreamId() {
            return this.streamId;
        }
    }

    public enum InitState {
        NEW, SETTINGUP, OK
    };

    private enum SoundState {
        UNKNOWN, LOADING, LOADED, ERROR
    };

    public static final SoundPlayer INSTANCE = new SoundPlayer();
    private static SoundPool soundPool;
    private static int volume = 5;
    // loadSound skips sounds in these states, so a sound is never loaded twice; UNKNOWN and ERROR
    // sounds can be loaded again.
    private static final EnumSet<SoundState> PENDING_STATES = EnumSet.of(SoundState.LOADING, SoundState.LOADED);
    private static InitState initState = InitState.NEW;
    private static final ArrayList<Sound> sounds = new ArrayList<Sound>();

    private SoundPlayer() { super(); }

    public int  getVolume() { return volume; }
    // Clamps to the range 0 to 10, so 15 becomes 10 and -3 becomes 0.
    public void setVolume(int value) {
        if (value <= 0)
            value = 0;
        else if (value >= 10)
            value = 10;
        volume = value;
    }

    public void sleep(long ms) {
        if (ms <= 0)
            return;
        try { Thread.sleep(ms, 0); } catch (InterruptedException ignored) { }
    }

    // Averages a linear and a squared curve of the level, so 5 gives t=0.5 and (0.5+0.25)/2=0.375,
    // 10 gives 1.0 and 0 gives 0.
    private float computeVolume(int v) {
        float tmp = (float)v / 10f;
        return (tmp + tmp * tmp) / 2f;
    }

    private float currentVolume() {
        return computeVolume(volume);
    }

    private void initSoundPool() {
        // Discards any previous pool and clears the registered sounds, so loadSounds always starts
        // from an empty list.
        release();
        AudioAttributes aa = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
        // From API 21 on, a builder makes a 4-stream pool with game sonification attributes; older
        // devices fall through to the legacy constructor on the music stream.
        if (aa != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            soundPool = new SoundPool.Builder().setAudioAttributes(aa).setMaxStreams(4).build();
        else
            aa = null;
        if (aa == null)
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0); // Legacy
        // Registers this object so every load result reaches onLoadComplete.
        if (soundPool != null)
            soundPool.setOnLoadCompleteListener(this);
    }

    private void unloadAll() {
        for (int i : CollectionsKt.getIndices(SoundPlayer.sounds))
            SoundPlayer.INSTANCE.unloadSound(i);
    }

    private void loadAll(Context ctx) {
        for (int i : CollectionsKt.getIndices(SoundPlayer.sounds))
            SoundPlayer.INSTANCE.loadSound(ctx, i);
    }

    private void unloadSound(int i) {
        if (soundPool == null)
            return;
        Sound s = sounds.get(i);
        // Only LOADED sounds are unloaded; a sound still LOADING keeps its state and load id.
        if (!Intrinsics.areEqual(s.getState(), SoundState.LOADED))
            return;
        soundPool.unload(s.getLoadId());
        s.setState(SoundState.UNKNOWN);
        s.setLoadId(-1);
    }

    private void loadSound(Context ctx, int i) {
        if (soundPool == null)
            return;
        Sound s = sounds.get(i);
        if (PENDING_STATES.contains(s.getState()))
            return;
        // Non-positive resource ids are never loaded and stay UNKNOWN, so playing one only sets
        // playWhenLoaded.
        if (s.getSoundResId() <= 0)
            return;
        // The returned sample id is what onLoadComplete matches against.
        s.setLoadId(soundPool.load(ctx, s.getSoundResId(), 1));
        s.setState(SoundState.LOADING);
    }

    // --------------------------------------------------------------

    public boolean isIdle() {
        // True before the first loadSounds and after release.
        return Intrinsics.areEqual(initState, InitState.NEW);
    }
    public void stopAll() {
        if (soundPool == null)
            return;
        Iterator<Sound> it = sounds.iterator();
        while (it.hasNext()) {
            Sound snd = it.next();
            // Only the latest stream of each sound is stored, so an earlier overlapping play of
            // the same sound is not stopped here.
            soundPool.stop(snd.getStreamId());
        }
    }
    /** Unloads all sounds, releases the pool and forgets the registered sounds. */
    public void release() {
        // Must run before sounds.clear, because unloading looks sounds up by index.
        unloadAll();
        SoundPool tmp = soundPool;
        if (tmp != null) {
            tmp.release();
            tmp.setOnLoadCompleteListener(null);
            soundPool = null;
        }
        initState = InitState.NEW;
        sounds.clear();
    }
    /** Sets up a fresh pool, registers the given sound resources and starts loading them. */
    public void loadSounds(Context ctx, int[] idList, int newVolume) {
        initSoundPool();
        // Each array position becomes the index that playSound takes and that the enum overload
        // derives from the ordinal.
        for (int i : ArraysKt.getIndices(idList))
            sounds.add(new Sound(idList[i]));
        setVolume(newVolume);
        loadAll(ctx);
        // Set to OK as soon as loads are requested, while they may still be pending.
        initState = InitState.OK;
    }
    public void playSound(Context ctx, int i) {
        if (soundPool == null)
            return;
        // An index outside the registered list makes ArrayList.get throw.
        Sound s = sounds.get(i);
        // A sound that is not yet loaded has its load started and plays from onLoadComplete. The
        // pool reports the load on its creating thread's looper, so waiting here would block it.
        if (!Intrinsics.areEqual(s.getState(), SoundState.LOADED)) {
            s.playWhenLoaded = true;
            loadSound(ctx, i);
            return;
        }
        if (Intrinsics.areEqual(s.getState(), SoundState.LOADED)) {
            if (volume <= 0)
                return;
            // At level 0 nothing plays; otherwise both channels get the same gain, with priority
            // 1, no loop and normal rate.
            s.setStreamId(soundPool.play(s.getLoadId(), currentVolume(), currentVolume(), 1, 0, 1.0f));
        }
    }
    // Works only if the enum's ordinals follow the order of the ids passed to loadSounds.
    public void playSound(Context ctx, Enum<?> e) { playSound(ctx, e.ordinal()); }
    @Override public void onLoadComplete(SoundPool sp, int sampleId, int status) {
        // Searches the list for the sound whose load id matches; status 0 means success, any other
        // value marks ERROR.
        for (Sound s : sounds)
            if (s.getLoadId() == sampleId) {
                s.setState(status == 0 ? SoundState.LOADED : SoundState.ERROR);
                // A play asked for while the sound was loading starts now.
                if (s.playWhenLoaded && status == 0 && volume > 0)
                    s.setStreamId(sp.play(s.getLoadId(), currentVolume(), currentVolume(), 1, 0, 1.0f));
                // Cleared on failure as well, so a sound that loads later does not play a stale
                // request.
                s.playWhenLoaded = false;
                break;
            }
    }
}
