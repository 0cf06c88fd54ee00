package app.config;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ralnoro.iwawadraw.application.BaseApplication;

import java.util.HashMap;
import java.util.Map;

import res.ThemeResIds;

/**
 * Plays the app's short sounds by number, silent while BaseApplication.soundMuted. Keys 0-15 are
 * the colour buttons, 17 a tool, 18 a sticker, 20 undo/redo/close, 21 a button, 22 a new canvas,
 * 23 a deletion, 24 the save screen, 25 the shutter, 29 leaving a screen, 31 paging pictures.
 */
public class SoundEffects {
    private static SoundPool soundPool;
    private static final Map<Integer, Integer> soundIds = new HashMap<>();

    public static void init() {
        Context context = BaseApplication.getInstance();
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int[] colorSounds = {ThemeResIds.color_sound_0, ThemeResIds.color_sound_1, ThemeResIds.color_sound_2,
                ThemeResIds.color_sound_3, ThemeResIds.color_sound_4, ThemeResIds.color_sound_5,
                ThemeResIds.color_sound_6, ThemeResIds.color_sound_7, ThemeResIds.color_sound_8,
                ThemeResIds.color_sound_9, ThemeResIds.color_sound_10, ThemeResIds.color_sound_11,
                ThemeResIds.color_sound_12, ThemeResIds.color_sound_13, ThemeResIds.color_sound_14};
        // Key 15 reuses the first colour sound, as BrushPanel's table does.
        for (int i = 0; i < 16; i++) {
            soundIds.put(i, soundPool.load(context, colorSounds[i % colorSounds.length], 1));
        }
        soundIds.put(17, soundPool.load(context, ThemeResIds.sound_tool, 1));
        soundIds.put(18, soundPool.load(context, ThemeResIds.sound_sticker, 1));
        soundIds.put(20, soundPool.load(context, ThemeResIds.sound_undo, 1));
        soundIds.put(21, soundPool.load(context, ThemeResIds.sound_button, 1));
        soundIds.put(22, soundPool.load(context, ThemeResIds.sound_new_canvas, 1));
        soundIds.put(23, soundPool.load(context, ThemeResIds.sound_delete, 1));
        soundIds.put(24, soundPool.load(context, ThemeResIds.sound_save, 1));
        soundIds.put(25, soundPool.load(context, ThemeResIds.sound_shutter, 1));
        soundIds.put(29, soundPool.load(context, ThemeResIds.sound_exit, 1));
        soundIds.put(31, soundPool.load(context, ThemeResIds.sound_page, 1));
    }

    /** Plays sound number id, unless sound is off or the number has no sound. */
    public static void play(int id) {
        Integer sound = soundIds.get(id);
        if (!BaseApplication.soundMuted && soundPool != null && sound != null) {
            soundPool.play(sound, 1f, 1f, 1, 0, 1f);
        }
    }
}
