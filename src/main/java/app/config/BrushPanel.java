/*
 * Keeps a row of sixteen color buttons in step with the active brush mode and passes the chosen
 * color or texture to the DrawView. setBrushMode looks the buttons up once, loads the click
 * sounds, and restyles every button from that mode's normal and selected drawable tables. It then
 * applies the stored color and attaches one shared click listener. A click maps the button id to
 * an index and color value and records them in the static BaseApplication arrays. It then moves
 * the highlight from the stored button to the tapped one and updates the brush. setBrushMode must
 * run before any apply*Mode method or click, because only it fills colorButtons.
 */
package app.config;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnoro.iwawadraw.activity.GraffitisActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.view.DrawView;

import java.util.HashMap;
import java.util.Map;

import res.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.ThemeResIds;

/**
 * Drives the row of sixteen color buttons for each brush mode. Slots in the BaseApplication
 * arrays: 0 pencil, 1 water, 2 small paint, 3 fluorescent, 4 bucket button state (bucket color
 * lives in slot 3). penColorIndexes[slot] holds the chosen button index 0..15, and
 * penColorButtons[slot] holds that button's view id.
 */
public class BrushPanel {
    /**
     * Index 0..15 of the most recently tapped button, written by onClick. It is a panel field, so
     * every listener instance shares it, and it keeps its last value when a click matches no known
     * id.
     */
    int selectedColorIndex = 0;
    // 发声池
    private SoundPool soundPool;
    /**
     * Maps keys 0..16 to the sample ids returned by SoundPool.load. It stays null until loadSounds
     * runs.
     */
    Map soundIds = null;	
    private DrawView drawView;
    private GraffitisActivity activity;
    /**
     * Mode from the last setBrushMode call. onClick branches on it to choose the slot, the
     * drawable tables and whether to return early.
     */
    private ScreenSize.BrushStatusType currentMode;
    /**
     * Built once in the constructor from dimension resources. Every non-highlighted button gets
     * this size, and exactly one button gets selectedLayoutParams.
     */
    private LinearLayout.LayoutParams normalLayoutParams;
    private LinearLayout.LayoutParams selectedLayoutParams;
    /**
     * Entry 0 of every normal table, so button 0 shares one background across all modes.
     * defaultSelectedBackground plays the same role in the selected tables.
     */
    int defaultNormalBackground;
    int defaultSelectedBackground;
    /**
     * Per-mode drawable tables of 16 entries, indexed by button index. Each pair is built lazily
     * the first time its mode is applied, and onClick reads the pair for the current mode.
     */
    private int[] pencilNormalIds;
    private int[] pencilSelectedIds;
    private int[] waterNormalIds;
    private int[] waterSelectedIds;
    private int[] fluorescentNormalIds;
    private int[] fluorescentSelectedIds;
    private int[] colorSmallNormalIds;
    private int[] colorSmallSelectedIds;
    private int[] bucketNormalIds;
    private int[] bucketSelectedIds;
    /**
     * Texture names for fluorescent buttons 1..15, so it has 15 entries, one fewer than the
     * buttons.
     */
    private String[] fluorescentImageNames;
    private int[] previewIds;
    /**
     * The order of assignment in setBrushMode fixes each button's index. The index used in every
     * table and in penColorIndexes is this array position.
     */
    private ImageView[] colorButtons;
    /**
     * Set to 0 on every setBrushMode call.
     */
    public int selectedSlot;

    /**
     * Only resolves resources here. Button lookup waits for the first setBrushMode call, so
     * building the panel does not need the button views to be found yet.
     */
    public BrushPanel(GraffitisActivity activity, DrawView drawView) {
        this.drawView = drawView;
        this.activity = activity;

        defaultNormalBackground = DrawableRes.color_bg_n;
        defaultSelectedBackground = DrawableRes.color_bg_s;

        int normalWidth = activity.getResources().getDimensionPixelOffset(DimenRes.paint_width_n);
        int normalHeight = activity.getResources().getDimensionPixelOffset(DimenRes.paint_height_n);
        int selectedWidth = activity.getResources().getDimensionPixelOffset(DimenRes.paint_width_s);
        int selectedHeight = activity.getResources().getDimensionPixelOffset(DimenRes.paint_height_s);
        normalLayoutParams = new LinearLayout.LayoutParams(normalWidth, normalHeight);
        selectedLayoutParams = new LinearLayout.LayoutParams(selectedWidth, selectedHeight);
    }

    /**
     * Index 0 in the slot always gives a transparent brush and wins over any texture. Otherwise a
     * non-null texture name wins over penColors. For example, slot 0 with index 2 and no name
     * calls setColor(penColors[0]), and slot 3 with index 4 and a name calls setTexture.
     */
    private void setBrushColor(int slot, String textureName) {
        if (BaseApplication.penColorIndexes[slot] == 0) {
            drawView.setColor(Color.TRANSPARENT);
        } else if (textureName != null) {
            drawView.setTexture(textureName);
        } else {
            drawView.setColor(BaseApplication.penColors[slot]);
        }
    }
    
    /**
     * The null check makes repeated calls do nothing until release() sets soundPool back to null.
     */
    private void loadSounds(){
		if (soundPool == null) {
			// 创建发声池
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			
			// SoundPool.load returns an id at once but decodes in the background, so a sample may
			// not be playable immediately after this block.
			soundIds = new HashMap<Integer, Integer>();
			soundIds.put(0, soundPool.load(activity, ThemeResIds.color_sound_0, 1));
			soundIds.put(1, soundPool.load(activity, ThemeResIds.color_sound_1, 1));
			soundIds.put(2, soundPool.load(activity, ThemeResIds.color_sound_2, 1));
			soundIds.put(3, soundPool.load(activity, ThemeResIds.color_sound_3, 1));
			soundIds.put(4, soundPool.load(activity, ThemeResIds.color_sound_4, 1));
			soundIds.put(5, soundPool.load(activity, ThemeResIds.color_sound_5, 1));
			soundIds.put(6, soundPool.load(activity, ThemeResIds.color_sound_6, 1));
			soundIds.put(7, soundPool.load(activity, ThemeResIds.color_sound_7, 1));
			soundIds.put(8, soundPool.load(activity, ThemeResIds.color_sound_8, 1));
			soundIds.put(9, soundPool.load(activity, ThemeResIds.color_sound_9, 1));
			soundIds.put(10, soundPool.load(activity, ThemeResIds.color_sound_10, 1));
			soundIds.put(11, soundPool.load(activity, ThemeResIds.color_sound_11, 1));
			soundIds.put(12, soundPool.load(activity, ThemeResIds.color_sound_12, 1));
			soundIds.put(13, soundPool.load(activity, ThemeResIds.color_sound_13, 1));
			soundIds.put(14, soundPool.load(activity, ThemeResIds.color_sound_14, 1));
			soundIds.put(15, soundPool.load(activity, ThemeResIds.color_sound_0, 1));
			soundIds.put(16, soundPool.load(activity, ThemeResIds.color_sound_1, 1));

		}
	}

    /**
     * On the first call it finds the buttons and loads sounds. Every call then restyles all
     * buttons for the mode, pushes the slot's stored color or texture to the DrawView and rebinds
     * the click listener. The slot argument is not read; each branch uses its own fixed slot.
     */
    public void setBrushMode(ScreenSize.BrushStatusType mode, int slot) {
        currentMode = mode;
        selectedSlot = 0;
        // Lookup runs only once, so the views are cached for later calls. The order below defines
        // button indexes 0..15.
        if (colorButtons == null) {
            colorButtons = new ImageView[16];
            colorButtons[0] = activity.findViewById(IdRes.doodle_black);
            colorButtons[1] = activity.findViewById(IdRes.doodle_blue);
            colorButtons[2] = activity.findViewById(IdRes.doodle_red);
            colorButtons[3] = activity.findViewById(IdRes.doodle_deepblue);
            colorButtons[4] = activity.findViewById(IdRes.doodle_gold);
            colorButtons[5] = activity.findViewById(IdRes.doodle_green);
            colorButtons[6] = activity.findViewById(IdRes.doodle_orange);
            colorButtons[7] = activity.findViewById(IdRes.doodle_pink);
            colorButtons[8] = activity.findViewById(IdRes.doodle_purple);
            colorButtons[9] = activity.findViewById(IdRes.doodle_red2);
            colorButtons[10] = activity.findViewById(IdRes.doodle_red3);
            colorButtons[11] = activity.findViewById(IdRes.doodle_green2);
            colorButtons[12] = activity.findViewById(IdRes.doodle_blue2);
            colorButtons[13] = activity.findViewById(IdRes.doodle_purple2);
            colorButtons[14] = activity.findViewById(IdRes.doodle_coffee);
            colorButtons[15] = activity.findViewById(IdRes.doodle_white);
            loadSounds();
        }
        // Button 15 is made visible on every mode switch.
        colorButtons[15].setVisibility(View.VISIBLE);
        if (mode == ScreenSize.BrushStatusType.CASUAL_PENCIL) {
            applyPencilMode();
            setBrushColor(0, null);
        } else if (mode == ScreenSize.BrushStatusType.CASUAL_WATER) {
            applyWaterMode();
            setBrushColor(1, null);
        } else if (mode == ScreenSize.BrushStatusType.CASUAL_FLUORESCENT) {
            // Each apply*Mode call must come before setBrushColor in its branch. The fluorescent
            // branch in particular needs applyFluorescentMode to have built fluorescentImageNames
            // first.
            System.out.println("BaseApplication.penColorIndexes[3]----------:" + BaseApplication.penColorIndexes[3]);
            applyFluorescentMode();
            // The name list has no entry for index 0, so button i maps to name i - 1. For example,
            // penColorIndexes[3] = 4 reads fluorescentImageNames[3].
            setBrushColor(3, BaseApplication.penColorIndexes[3] > 0 ? fluorescentImageNames[BaseApplication.penColorIndexes[3] - 1] : null);
        } else if (mode == ScreenSize.BrushStatusType.CASUAL_COLOR_SMALL) {
            applyColorSmallMode();
            setBrushColor(2, null);
        } else if (mode == ScreenSize.BrushStatusType.CASUAL_THEPAINTBUCKET) {
            // The bucket branch only restyles the buttons. The DrawView color stays as it was
            // until a button is tapped, because onClick also skips setBrushColor for this mode.
            applyBucketMode();
        }
        // A new listener is created on each call and replaces the previous one on all 16 buttons.
        // Its previousButton starts null but is always assigned from penColorButtons before it is
        // used.
        ColorClickListener colorClickListener = new ColorClickListener(colorButtons);
        for (int i = 0; i < colorButtons.length; i++) {
            colorButtons[i].setOnClickListener(colorClickListener);
        }
    }

    /**
     * Turns a tap into a selection for currentMode: it picks the index and color, stores them
     * globally, swaps the highlighted button and updates the brush.
     */
    class ColorClickListener implements View.OnClickListener {
        private ImageView previousButton;
        private ImageView buttons[];

        public ColorClickListener(ImageView buttons[]) {
            this.buttons = buttons;
        }

        @Override
        public void onClick(View view) {
            // These defaults remain only if the id matches no branch. In that case
            // selectedColorIndex also keeps its previous value.
            int colorValue = 0xff0500ff;
            // onClick sets the slot for every mode. The value is only used by the setBrushColor
            // call at the end, which the bucket branch never reaches.
            int slot = 0;
            if (IdRes.doodle_blue == view.getId()) {
                colorValue = 0xff0500ff;
                selectedColorIndex = 1;
            } else if (IdRes.doodle_red == view.getId()) {
                colorValue = 0xffff0000;
                selectedColorIndex = 2;
            } else if (IdRes.doodle_deepblue == view.getId()) {
                colorValue = 0xff00aaff;
                selectedColorIndex = 3;
            } else if (IdRes.doodle_gold == view.getId()) {
                colorValue = 0xffff9999;
                selectedColorIndex = 4;
            } else if (IdRes.doodle_green == view.getId()) {
                colorValue = 0xff835eff;
                selectedColorIndex = 5;
            } else if (IdRes.doodle_orange == view.getId()) {
                colorValue = 0xffff6400;
                selectedColorIndex = 6;
            } else if (IdRes.doodle_pink == view.getId()) {
                colorValue = 0xffff00c8;
                selectedColorIndex = 7;
            } else if (IdRes.doodle_purple == view.getId()) {
                colorValue = 0xffff9600;
                selectedColorIndex = 8;
            } else if (IdRes.doodle_red2 == view.getId()) {
                colorValue = 0xffff4795;
                selectedColorIndex = 9;
            } else if (IdRes.doodle_red3 == view.getId()) {
                colorValue = 0xffffd26e;
                selectedColorIndex = 10;
            } else if (IdRes.doodle_green2 == view.getId()) {
                colorValue = 0xff7a3200;
                selectedColorIndex = 11;
            } else if (IdRes.doodle_blue2 == view.getId()) {
                colorValue = 0xff0f8c00;
                selectedColorIndex = 12;
            } else if (IdRes.doodle_purple2 == view.getId()) {
                colorValue = 0xffc1c1c1;
                selectedColorIndex = 13;
            } else if (IdRes.doodle_coffee == view.getId()) {
                colorValue = 0xff64c800;
                selectedColorIndex = 14;
            } else if (IdRes.doodle_white == view.getId()) {
                colorValue = 0xff000000;
                selectedColorIndex = 15;
            } else if (IdRes.doodle_black == view.getId()) {
                colorValue = 0x00000000;
                selectedColorIndex = 0;
            }
            // The global index and the sound are updated before the mode branch, so they change
            // for every mode, including bucket.
            BaseApplication.currentColorIndex = selectedColorIndex;

            // The sound is chosen by the button index 0..15.
            SoundEffects.play(BaseApplication.currentColorIndex);

            // Pencil uses slot 0 for its color, its stored button id and its index.
            if (currentMode == ScreenSize.BrushStatusType.CASUAL_PENCIL) {
                slot = 0;
                BaseApplication.penColors[0] = colorValue;
                // penColorButtons[slot] must already hold a button id from this layout. The old
                // button is fetched and reset before penColorButtons and penColorIndexes are
                // overwritten. Reversing that order would reset the new button instead. Tapping the
                // same button again applies the normal style first and then the selected one.
                previousButton = activity.findViewById(BaseApplication.penColorButtons[slot]);
                previousButton.setBackgroundResource(pencilNormalIds[BaseApplication.penColorIndexes[0]]);
                buttons[selectedColorIndex].setBackgroundResource(pencilSelectedIds[selectedColorIndex]);
                BaseApplication.penColorButtons[slot] = view.getId();
                BaseApplication.penColorIndexes[0] = selectedColorIndex;
            } else if (currentMode == ScreenSize.BrushStatusType.CASUAL_WATER) {
                slot = 1;
                BaseApplication.penColors[1] = colorValue;
                previousButton = activity.findViewById(BaseApplication.penColorButtons[slot]);
                previousButton.setBackgroundResource(waterNormalIds[BaseApplication.penColorIndexes[1]]);
                buttons[selectedColorIndex].setBackgroundResource(waterSelectedIds[selectedColorIndex]);
                BaseApplication.penColorButtons[slot] = view.getId();
                BaseApplication.penColorIndexes[1] = selectedColorIndex;
            } else if (currentMode == ScreenSize.BrushStatusType.CASUAL_FLUORESCENT) {
                slot = 3;
                previousButton = activity.findViewById(BaseApplication.penColorButtons[slot]);
                previousButton.setBackgroundResource(fluorescentNormalIds[BaseApplication.penColorIndexes[3]]);
                buttons[selectedColorIndex].setBackgroundResource(fluorescentSelectedIds[selectedColorIndex]);
                BaseApplication.penColorButtons[slot] = view.getId();
                BaseApplication.penColorIndexes[slot] = selectedColorIndex;
            } else if (currentMode == ScreenSize.BrushStatusType.CASUAL_COLOR_SMALL) {
                slot = 2;
                BaseApplication.penColors[slot] = colorValue;
                previousButton = activity.findViewById(BaseApplication.penColorButtons[slot]);
                previousButton.setBackgroundResource(colorSmallNormalIds[BaseApplication.penColorIndexes[slot]]);
                buttons[selectedColorIndex].setBackgroundResource(colorSmallSelectedIds[selectedColorIndex]);
                BaseApplication.penColorButtons[slot] = view.getId();
                BaseApplication.penColorIndexes[slot] = selectedColorIndex;
            } else if (currentMode == ScreenSize.BrushStatusType.CASUAL_THEPAINTBUCKET) {
                // the bucket keeps its color in slot 3 but its button state in slot 4
                slot = 3;
                BaseApplication.penColors[slot] = colorValue;
                // The previous button comes from penColorButtons[4], not [3], so the bucket
                // highlight does not depend on the fluorescent selection.
                previousButton = activity.findViewById(BaseApplication.penColorButtons[4]);
                previousButton.setBackgroundResource(bucketNormalIds[BaseApplication.penColorIndexes[4]]);
                buttons[selectedColorIndex].setBackgroundResource(bucketSelectedIds[selectedColorIndex]);
                BaseApplication.penColorButtons[4] = view.getId();
                BaseApplication.penColorIndexes[4] = selectedColorIndex;
                // Only the bucket sets maskHidden to true. Every other mode sets it back to false
                // below.
                drawView.maskHidden = true;
                previousButton.setLayoutParams(normalLayoutParams);
                buttons[selectedColorIndex].setLayoutParams(selectedLayoutParams);
                // This early return skips setBrushColor and the maskHidden reset. A bucket tap
                // therefore changes only penColors[3] and the button highlight.
                return;
            }
            // The previous button is shrunk before the new one grows. When the same button is
            // tapped twice, both are the same view and it ends up at the selected size.
            previousButton.setLayoutParams(normalLayoutParams);
            buttons[selectedColorIndex].setLayoutParams(selectedLayoutParams);
            System.out.println("index--------:" + selectedColorIndex);
            // Only fluorescent mode with an index above 0 passes a texture name. For example,
            // button 1 reads fluorescentImageNames[0]. Other modes pass null, so setBrushColor
            // reads the penColors value written earlier in this click.
            setBrushColor(slot, currentMode == ScreenSize.BrushStatusType.CASUAL_FLUORESCENT && selectedColorIndex > 0 ? fluorescentImageNames[selectedColorIndex - 1] : null);
            drawView.maskHidden = false;
        }
    }

    /**
     * After release() soundPool is null, so a second call does nothing. soundIds is left
     * unchanged.
     */
    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * The numbered drawables are listed in steps of four (1, 5, 9, 13, then 2, 6, …), so button
     * index and drawable suffix differ. For example, button 2 uses _5 and button 5 uses _2. The
     * normal and selected tables follow the same order, so a button keeps its image when it is
     * highlighted.
     */
    public void applyFluorescentMode() {
        if (fluorescentNormalIds == null)
            fluorescentNormalIds = new int[] {defaultNormalBackground, DrawableRes.brush_fluorescent_n_1,
                    DrawableRes.brush_fluorescent_n_5, DrawableRes.brush_fluorescent_n_9, DrawableRes.brush_fluorescent_n_13,
                    DrawableRes.brush_fluorescent_n_2, DrawableRes.brush_fluorescent_n_6, DrawableRes.brush_fluorescent_n_10,
                    DrawableRes.brush_fluorescent_n_14, DrawableRes.brush_fluorescent_n_3, DrawableRes.brush_fluorescent_n_7,
                    DrawableRes.brush_fluorescent_n_11, DrawableRes.brush_fluorescent_n_15, DrawableRes.brush_fluorescent_n_4,
                    DrawableRes.brush_fluorescent_n_8, DrawableRes.brush_fluorescent_n_12
            };
        // Built lazily like the normal table and indexed the same way, so
        // fluorescentSelectedIds[i] is the highlighted form of fluorescentNormalIds[i].
        if (fluorescentSelectedIds == null)
            fluorescentSelectedIds = new int[] {defaultSelectedBackground, DrawableRes.brush_fluorescent_s_1,
                    DrawableRes.brush_fluorescent_s_5, DrawableRes.brush_fluorescent_s_9, DrawableRes.brush_fluorescent_s_13,
                    DrawableRes.brush_fluorescent_s_2, DrawableRes.brush_fluorescent_s_6, DrawableRes.brush_fluorescent_s_10,
                    DrawableRes.brush_fluorescent_s_14, DrawableRes.brush_fluorescent_s_3, DrawableRes.brush_fluorescent_s_7,
                    DrawableRes.brush_fluorescent_s_11, DrawableRes.brush_fluorescent_s_15, DrawableRes.brush_fluorescent_s_4,
                    DrawableRes.brush_fluorescent_s_8, DrawableRes.brush_fluorescent_s_12
            };
        // Only the button whose index equals penColorIndexes[3] gets the selected background and
        // size. All others are reset, so exactly one stays highlighted. The tables hold 16 entries
        // to match colorButtons.
        for (int i = 0; i < fluorescentNormalIds.length; i++) {
            if (i == BaseApplication.penColorIndexes[3]) {
                colorButtons[i].setBackgroundResource(fluorescentSelectedIds[i]);
                colorButtons[i].setLayoutParams(selectedLayoutParams);
            } else {
                colorButtons[i].setBackgroundResource(fluorescentNormalIds[i]);
                colorButtons[i].setLayoutParams(normalLayoutParams);
            }
        }
        // Built once alongside the other fluorescent tables. It has 15 entries, one per non-zero
        // button.
        if (previewIds == null)
            previewIds = new int[] {DrawableRes.f_small_one, DrawableRes.f_small_two, DrawableRes.f_small_three,
                    DrawableRes.f_small_four, DrawableRes.f_small_five, DrawableRes.f_small_six, DrawableRes.f_small_seven,
                    DrawableRes.f_small_eight, DrawableRes.f_small_nine, DrawableRes.f_small_ten, DrawableRes.f_small_eleven,
                    DrawableRes.f_small_twelve, DrawableRes.f_small_thirteen, DrawableRes.f_small_fourteen,
                    DrawableRes.f_small_fifteen
            };
        // Building the names here means both setBrushMode's fluorescent branch and onClick's
        // fluorescent branch depend on this method having run at least once.
        if (fluorescentImageNames == null)
            fluorescentImageNames = new String[] { "yingguangbi_05.png", "yingguangbi_02.png", "yingguangbi_06.png",
                    "yingguangbi_14.png", "yingguangbi_13.png", "yingguangbi_01.png", "yingguangbi_04.png",
                    "yingguangbi_03.png", "yingguangbi_15.png", "yingguangbi_10.png", "yingguangbi_12.png",
                    "yingguangbi_07.png", "yingguangbi_11.png", "yingguangbi_08.png", "yingguangbi_09.png" };

    }

    /**
     * Same 16-entry layout and ordering as the fluorescent tables. The highlighted button is
     * penColorIndexes[2].
     */
    public void applyColorSmallMode() {
        // Built on first use and kept for later calls. Each index lines up with colorButtons.
        if (colorSmallNormalIds == null)
            colorSmallNormalIds = new int[] {defaultNormalBackground, DrawableRes.brush_paint_small_n_1,
                    DrawableRes.brush_paint_small_n_5, DrawableRes.brush_paint_small_n_9, DrawableRes.brush_paint_small_n_13,
                    DrawableRes.brush_paint_small_n_2, DrawableRes.brush_paint_small_n_6, DrawableRes.brush_paint_small_n_10,
                    DrawableRes.brush_paint_small_n_14, DrawableRes.brush_paint_small_n_3, DrawableRes.brush_paint_small_n_7,
                    DrawableRes.brush_paint_small_n_11, DrawableRes.brush_paint_small_n_15, DrawableRes.brush_paint_small_n_4,
                    DrawableRes.brush_paint_small_n_8, DrawableRes.brush_paint_small_n_12
            };
        if (colorSmallSelectedIds == null)
            colorSmallSelectedIds = new int[] {defaultSelectedBackground, DrawableRes.brush_paint_small_s_1,
                    DrawableRes.brush_paint_small_s_5, DrawableRes.brush_paint_small_s_9, DrawableRes.brush_paint_small_s_13,
                    DrawableRes.brush_paint_small_s_2,DrawableRes.brush_paint_small_s_6, DrawableRes.brush_paint_small_s_10,
                    DrawableRes.brush_paint_small_s_14, DrawableRes.brush_paint_small_s_3, DrawableRes.brush_paint_small_s_7,
                    DrawableRes.brush_paint_small_s_11, DrawableRes.brush_paint_small_s_15, DrawableRes.brush_paint_small_s_4,
                    DrawableRes.brush_paint_small_s_8,DrawableRes.brush_paint_small_s_12
            };
        // Loops over colorButtons.length, which is 16, matching both table lengths.
        for (int i = 0; i < colorButtons.length; i++) {
            if (i == BaseApplication.penColorIndexes[2]) {
                colorButtons[i].setBackgroundResource(colorSmallSelectedIds[i]);
                colorButtons[i].setLayoutParams(selectedLayoutParams);
            } else {
                colorButtons[i].setBackgroundResource(colorSmallNormalIds[i]);
                colorButtons[i].setLayoutParams(normalLayoutParams);
            }
        }
    }

    /**
     * Same 16-entry layout and ordering. The highlighted button is penColorIndexes[0].
     */
    public void applyPencilMode() {
        // Built on first use. Index 0 is the shared default background and indexes 1..15 are the
        // pencil images in the step-of-four order.
        if (pencilNormalIds == null)
            pencilNormalIds = new int[] {defaultNormalBackground, DrawableRes.brush_casual_pencil_n_1,
                    DrawableRes.brush_casual_pencil_n_5, DrawableRes.brush_casual_pencil_n_9, DrawableRes.brush_casual_pencil_n_13,
                    DrawableRes.brush_casual_pencil_n_2, DrawableRes.brush_casual_pencil_n_6, DrawableRes.brush_casual_pencil_n_10,
                    DrawableRes.brush_casual_pencil_n_14, DrawableRes.brush_casual_pencil_n_3, DrawableRes.brush_casual_pencil_n_7,
                    DrawableRes.brush_casual_pencil_n_11, DrawableRes.brush_casual_pencil_n_15, DrawableRes.brush_casual_pencil_n_4,
                    DrawableRes.brush_casual_pencil_n_8, DrawableRes.brush_casual_pencil_n_12
            };
        if (pencilSelectedIds == null)
            pencilSelectedIds = new int[] {defaultSelectedBackground, DrawableRes.brush_casual_pencil_s_1,
                    DrawableRes.brush_casual_pencil_s_5, DrawableRes.brush_casual_pencil_s_9, DrawableRes.brush_casual_pencil_s_13,
                    DrawableRes.brush_casual_pencil_s_2, DrawableRes.brush_casual_pencil_s_6, DrawableRes.brush_casual_pencil_s_10,
                    DrawableRes.brush_casual_pencil_s_14, DrawableRes.brush_casual_pencil_s_3, DrawableRes.brush_casual_pencil_s_7,
                    DrawableRes.brush_casual_pencil_s_11, DrawableRes.brush_casual_pencil_s_15, DrawableRes.brush_casual_pencil_s_4,
                    DrawableRes.brush_casual_pencil_s_8, DrawableRes.brush_casual_pencil_s_12
            };
        // Each pass resets both background and size, so any highlight left over from another mode
        // is cleared.
        for (int i = 0; i < colorButtons.length; i++) {
            if (i == BaseApplication.penColorIndexes[0]) {
                colorButtons[i].setBackgroundResource(pencilSelectedIds[i]);
                colorButtons[i].setLayoutParams(selectedLayoutParams);
            } else {
                colorButtons[i].setBackgroundResource(pencilNormalIds[i]);
                colorButtons[i].setLayoutParams(normalLayoutParams);
            }
        }
    }

    /**
     * Highlights penColorIndexes[4], the bucket's button slot, not slot 3 where its color lives.
     */
    public void applyBucketMode() {
        System.out.println("BaseApplication.penColorIndexes[4]-------:" + BaseApplication.penColorIndexes[4]);
        // Bucket tables are built on first use, in the same step-of-four order as the brush
        // tables.
        if (bucketNormalIds == null)
            bucketNormalIds = new int[] {defaultNormalBackground, DrawableRes.bucket_n_1,
                    DrawableRes.bucket_n_5, DrawableRes.bucket_n_9, DrawableRes.bucket_n_13,
                    DrawableRes.bucket_n_2, DrawableRes.bucket_n_6, DrawableRes.bucket_n_10,
                    DrawableRes.bucket_n_14, DrawableRes.bucket_n_3, DrawableRes.bucket_n_7,
                    DrawableRes.bucket_n_11, DrawableRes.bucket_n_15, DrawableRes.bucket_n_4,
                    DrawableRes.bucket_n_8, DrawableRes.bucket_n_12
            };
        if (bucketSelectedIds == null)
            bucketSelectedIds = new int[] {defaultSelectedBackground, DrawableRes.bucket_s_1,
                    DrawableRes.bucket_s_5, DrawableRes.bucket_s_9, DrawableRes.bucket_s_13,
                    DrawableRes.bucket_s_2, DrawableRes.bucket_s_6, DrawableRes.bucket_s_10,
                    DrawableRes.bucket_s_14, DrawableRes.bucket_s_3, DrawableRes.bucket_s_7,
                    DrawableRes.bucket_s_11, DrawableRes.bucket_s_15, DrawableRes.bucket_s_4,
                    DrawableRes.bucket_s_8, DrawableRes.bucket_s_12
            };
        // penColorIndexes[4] starts the highlight. onClick later reads the same slot to find the
        // button to reset.
        for (int i = 0; i < colorButtons.length; i++) {
            if (i == BaseApplication.penColorIndexes[4]) {
                colorButtons[i].setBackgroundResource(bucketSelectedIds[i]);
                colorButtons[i].setLayoutParams(selectedLayoutParams);
            } else {
                colorButtons[i].setBackgroundResource(bucketNormalIds[i]);
                colorButtons[i].setLayoutParams(normalLayoutParams);
            }
        }
    }

    /**
     * Same 16-entry layout and ordering. The highlighted button is penColorIndexes[1].
     */
    public void applyWaterMode() {
        // Water tables are built on first use, in the same step-of-four order.
        if (waterNormalIds == null)
            waterNormalIds = new int[] {defaultNormalBackground, DrawableRes.brush_casual_water_n_1,
                    DrawableRes.brush_casual_water_n_5, DrawableRes.brush_casual_water_n_9, DrawableRes.brush_casual_water_n_13,
                    DrawableRes.brush_casual_water_n_2, DrawableRes.brush_casual_water_n_6, DrawableRes.brush_casual_water_n_10,
                    DrawableRes.brush_casual_water_n_14, DrawableRes.brush_casual_water_n_3, DrawableRes.brush_casual_water_n_7,
                    DrawableRes.brush_casual_water_n_11, DrawableRes.brush_casual_water_n_15, DrawableRes.brush_casual_water_n_4,
                    DrawableRes.brush_casual_water_n_8, DrawableRes.brush_casual_water_n_12
            };
        if (waterSelectedIds == null)
            waterSelectedIds = new int[] {defaultSelectedBackground, DrawableRes.brush_casual_water_s_1,
                    DrawableRes.brush_casual_water_s_5, DrawableRes.brush_casual_water_s_9, DrawableRes.brush_casual_water_s_13,
                    DrawableRes.brush_casual_water_s_2, DrawableRes.brush_casual_water_s_6, DrawableRes.brush_casual_water_s_10,
                    DrawableRes.brush_casual_water_s_14, DrawableRes.brush_casual_water_s_3, DrawableRes.brush_casual_water_s_7,
                    DrawableRes.brush_casual_water_s_11, DrawableRes.brush_casual_water_s_15, DrawableRes.brush_casual_water_s_4,
                    DrawableRes.brush_casual_water_s_8, DrawableRes.brush_casual_water_s_12
            };
        // Loops over waterNormalIds.length, which is 16, the same as colorButtons.
        for (int i = 0; i < waterNormalIds.length; i++) {
            if (i == BaseApplication.penColorIndexes[1]) {
                colorButtons[i].setBackgroundResource(waterSelectedIds[i]);
                colorButtons[i].setLayoutParams(selectedLayoutParams);
            } else {
                colorButtons[i].setBackgroundResource(waterNormalIds[i]);
                colorButtons[i].setLayoutParams(normalLayoutParams);
            }
        }
    }
}
