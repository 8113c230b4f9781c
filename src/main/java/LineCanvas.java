/*
 * Runs an area-capture game on a 176 by 220 canvas: the player draws a right-angled trail from the
 * wall through open cells, and on reaching wall again the side without the main enemy cursor
 * becomes wall and shows a picture. runLoop calls tick each frame, which runs updateScreen and
 * then paint; keyPressed maps device keys to logical codes for handleKey. Most state is static and
 * shared, current_screen picks the branch in those methods, and setScreen prepares each screen.
 * Loading is spread over frames, and computeLayout must run before startLevel because the grid
 * sizes come from it. In play, movePlayer finds wall crossings, closeArea walks the wall back to
 * the trail start, and filledArea fills and scores the enclosed area.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Only fps, sleep and stopped belong to the instance; every other field is static, which lets
 * static methods such as setScreen and handleKey change screens and game state without a reference
 * to the canvas.
 */
public final class LineCanvas extends Canvas {

    /**
     * Screen identifiers held in current_screen and passed to setScreen; paint, updateScreen and
     * handleKey each switch on them, and exitGame sets current_screen to -1, which none of them
     * handles.
     */
    static final int SCREEN_INTRO = 1;
    static final int SCREEN_PLAY = 2;
    static final int SCREEN_MENU = 3;
    static final int SCREEN_MENU_CURTAIN = 4;
    static final int SCREEN_SPLASH1 = 5;
    static final int SCREEN_LEVELS = 6;
    static final int SCREEN_BEST = 7;
    static final int SCREEN_LEVEL_RESET = 8;
    static final int SCREEN_LEVEL_COMP = 9;
    static final int SCREEN_SPLASH = 10;
    static final int SCREEN_HELP = 11;
    static final int SCREEN_ABOUT = 12;
    static final int SCREEN_GAME_COMPLETED = 13;
    static final int SCREEN_HIGHSCORES = 14;
    static final int SCREEN_EXIT = 15;
    static final int SCREEN_LOADING = 16;
    static final int SCREEN_PAUSE = 17;
    static final int SCREEN_CONFIRM_EXIT = 18;
    static final int SCREEN_CONFIRM_QUIT = 19;
    static final int SCREEN_CONFIRM_RESET = 20;
    static final int SCREEN_CREDITS = 21;
    static final int SCREEN_LANGUAGE = 22;
    static final int SCREEN_INFO = 23;
    static final int SCREEN_GALLERY = 24;

    /**
     * Logical key codes stored in pressedKey and passed to handleKey. The directions and fire are
     * 0 to 4, while the soft keys use 2048 and 4096 so they can't be confused with a direction;
     * keyReleased stores -1, which matches none of them.
     */
    public static final int KEY_LEFT = 0;
    public static final int KEY_UP = 1;
    public static final int KEY_RIGHT = 2;
    public static final int KEY_DOWN = 3;
    public static final int KEY_FIRE = 4;
    public static final int KEY_SOFT_LEFT = 2048;
    public static final int KEY_SOFT_RIGHT = 4096;

    /**
     * Selects the corner drawSoftkey anchors its label to: the left one at x 2, the right one at x
     * 174.
     */
    static final int SOFTKEY_LEFT = 0;
    static final int SOFTKEY_RIGHT = 1;

    /**
     * Cell value for wall. getCell never returns it for cells outside the grid.
     */
    public static final int CELL_MASK_WALL = 14;
    /**
     * Frames allowed per level. movePlayer ends the game once used_time reaches it,
     * drawStatusDisplay scales the time bar by the remainder, and the level score pays for unused
     * frames.
     */
    static final int TIME_LIMIT = 800;

    public static int FRAME_WIDTH = 0; // width of the left frame image
    public static int RIGHT_FRAME_WIDTH = 0; // width of the right frame image
    public static int FRAME_HEIGHT = 0; // height of the top frame image
    public static int BOTTOM_FRAME_HEIGHT = 0; // height of the bottom frame image
    public static int PANNEL_HEIGHT = 0; // height of the status panel image
    /**
     * Last logical key from keyPressed, or -1 after keyReleased; the menu arrows are drawn white
     * while the matching direction is held.
     */
    public static int pressedKey = 0;
    /**
     * Language number counted from 1, set to the language menu choice plus one. loadAppProperties
     * picks the buy properties by it, CONSTANTS.loadTexts loads the texts for it, and the gallery
     * uses labelFont only for language 1.
     */
    public static int _languageID = 1;
    /**
     * Shared generator seeded from the clock, so cursor start cells and angles differ between
     * runs; randomInt reads it.
     */
    public static final Random random = new Random(System.currentTimeMillis());
    /**
     * When true, used_time advances on every active play frame so the time limit applies, and
     * loseLife leaves the life count negative after the last life; when false, time doesn't run
     * and loseLife puts the count back to 0 after ending the level.
     */
    public static boolean IS_DEBUG = true;
    // tangent * 100 for the angles 0, 15, 30, 45, 60, 75 degrees
    public static int[] ANGLE_TANGENTS = {0, 26, 57, 100, 173, 372};
    // sine * 100 for the angles 0, 15, ..., 90 degrees
    public static int[] ANGLE_SINES = {0, 25, 50, 71, 87, 97, 100};
    /**
     * Counts calls to updateScreen; most screens reset it on entry and time their animations and
     * transitions against it, and during loading its value picks the asset step to run.
     */
    public static int frameCounter = 0;
    public static int current_screen;
    public static int selected_level = 0;
    /**
     * movePlayer recomputes it every frame: true whenever the player's current cell is not wall.
     */
    public static boolean is_drawing = false; // is the player drawing a new line
    /**
     * Packed cell position, x in the upper 16 bits and y in the lower, of the wall cell where the
     * last move crossed the wall border; findCrossing sets it and closeArea starts its wall walk
     * there.
     */
    public static int crossing_point = 0;
    /**
     * Walk state for stepTrail: old_point is the previous cell, trail_cursor_point the current one
     * and possible_cursor_point the candidate next cell, all packed as x in the upper 16 bits and
     * y in the lower.
     */
    public static int old_point = 0;
    public static int possible_cursor_point = 0;
    public static int trail_cursor_point = 0;
    /**
     * Corners of the polygon closeArea builds, entries 0 to trail_count: the turns of the wall
     * walk followed by the trail corners. isInsidePolygon and filledArea read it, and a walk with
     * more turns than the array holds throws, which closeArea catches.
     */
    public static int[] playertrail_points = new int[500];
    /**
     * Index of the last valid entry in playertrail_points; closeArea starts it at -1 for an empty
     * list.
     */
    public static int trail_count = 0;
    /**
     * Set by closeArea when the main cursor lies outside the polygon just walked, which is the
     * condition for filling that side.
     */
    public static boolean enemy_outside = false;
    /**
     * Cells turned to wall this level; its share of FIELD_SIZE as a whole percent is shown in the
     * status bar, and 75 percent ends the level.
     */
    public static int total_cells_coverage = 0;
    /**
     * Frames spent in active play this level, compared with TIME_LIMIT by movePlayer and the
     * status bar.
     */
    public static int used_time = 0;
    /**
     * True while the main cursor flashes: it stays in place, is drawn on its first frame with
     * sparks around it, and can cut the trail from a distance through lineCollidesPlayer.
     */
    public static boolean flash = false;
    /**
     * When true, updateCursors adds no velocity to the tentative position, so cursors keep their
     * cells while collisions are still checked.
     */
    public static boolean lock_cursor = false;
    /**
     * True from startLevel until the intro ends or a key skips it; cursor movement, player
     * movement and sprite drawing wait while it is set.
     */
    public static boolean level_intro = false;
    /**
     * True for the 40 frames after a level is won or lost, while paint shows the result.
     */
    public static boolean level_over = false;
    /**
     * Stage of the level complete screen: 0 shows the finished field, and updateScreen moves it to
     * 1 after 5 frames, when the score table appears.
     */
    public static int result_step = 0;
    /**
     * Highlighted row in the confirmation dialogs: 0 is the first answer, which carries out the
     * action, and 1 the second, which cancels. setScreen and the highscore reset open the dialogs
     * at 1.
     */
    public static int dialog_choice = 0;
    /**
     * Chosen by setScreen(SCREEN_PLAY): true when the level starts from the level list or the
     * menu, giving a 30-frame intro without curtains; false after a completed level, giving the
     * longer intro with the previous results and curtains.
     */
    public static boolean short_intro = false;
    /**
     * Whether the current level_over phase is a win; loseLife clears it on game over and
     * startLevel sets it again.
     */
    public static boolean win_level = true;
    /**
     * Sound on or off; saved with the level progress in the settings record and toggled from the
     * main and pause menus.
     */
    public static boolean sound = true;
    /**
     * Copied from the level's sixth data entry by loadLevel; when false, updateCursors leaves
     * flash as startLevel set it, false, so the main cursor doesn't flash in that level.
     */
    public static boolean flash_marked = true;
    /**
     * Hides the player sprite after a lost life; addLevel_animations sets it for type 1, and it is
     * cleared by movePlayer on a frame number divisible by 8 or when that effect ends.
     */
    public static boolean flash_loss = false;
    /**
     * Frame number of the last horizontal turn that stored a corner; handleKey ignores play keys
     * while frameCounter still equals it, so a second turn can't land in the same frame. -1 lifts
     * the block.
     */
    public static int old_direction = -1;
    /**
     * Scroll state for the help and about pages: the position is the first visible line, the
     * maximum the highest start line allowed, and one_page the lines that fit between header and
     * footer.
     */
    public static int scroller_text_position = 0;
    public static int scroller_line_count = 1;
    public static int scroller_one_page = 0;
    public static int scroller_max_position = 1;
    /**
     * Set when the game ended by running out of time, so the result shows the time-out text
     * instead of the normal loss text.
     */
    public static boolean time_out = false;
    /**
     * Highscore table kept by SaveData; loadScores and saveScores read and write it through
     * _recstore.
     */
    public static SaveData save_data = new SaveData(2, new String[]{"a ", "a", "a", "a", "a", "q ", "2"}, "UTF-8");
    /**
     * Record store opened by the first storeSettings call; record 1 holds the settings bytes, and
     * save_data also reads and writes its scores through it.
     */
    public static RecordStore _recstore = null;
    /**
     * Effect list for drawEffects, two ints per effect; startLevel allocates it with 40 ints and
     * the menu drops it.
     */
    public static int[] level_animations = null;
    /**
     * Number of effects in level_animations; the level only ends while it is 0, so the last score
     * popup finishes first.
     */
    public static int animation_count = 0;
    /**
     * Two ints per cursor: the position packed as the x cell in the upper 16 bits and y in the
     * lower, then the velocity packed as two signed 16-bit halves. Entry 0 is the main cursor,
     * followed by the hostile cursors, the extra ones, and BONUS_NUM bonus entries.
     */
    public static int[] enemyCursorData;
    /**
     * CURSORS_COUNT includes the main cursor, so a level with h hostile and e extra cursors starts
     * with h + e + 1. removeEnemy lowers these counts as cursors are captured.
     */
    public static int CURSORS_COUNT = 0;
    public static int HOSTILE_CURSORS_COUNT = 0;
    public static int BONUS_NUM = 0;
    /**
     * Set by updateCursors before it processes a cursor; isWall and reverseDirection use it to
     * choose the big or small cursor size and the re-angling step.
     */
    public static boolean isMainCursor = false;
    /**
     * Entry 0 is the player's packed position and 1 its packed velocity; entry 2 is where the
     * trail left the wall and entries 3 to corner_index are the trail's turns in order.
     */
    public static int[] playerCursorData = new int[500];
    /**
     * Index of the newest trail corner in playerCursorData; 2 means the trail has no turn yet.
     */
    public static int corner_index = 2;
    /**
     * Selected entry in the main menu, 0 to MENU_ITEMS - 1, and in the language menu, 0 to 5.
     */
    public static int current_menu = 0;
    /**
     * Number of levels beaten, loaded from the settings record; levels below it show their names,
     * and the level at this index can be chosen as the next one.
     */
    public static int unlocked_levels;
    /**
     * Count of newly walled cells while filling; filledArea then reuses it for the points the fill
     * earns.
     */
    public static int filled_cells = 0;
    public static Image imgPlayer;
    /**
     * Offscreen image of the field that keeps walls and revealed picture between frames; its
     * graphics is translated by minus the shadow offset in startLevel, matching the translation
     * paint uses for sprites.
     */
    public static Image imgPlayfield;
    public static Graphics g_img_playfield;
    public static Image backgroundImg;
    public static Image imgFrameLeft;
    public static Image imgFrameRight;
    public static Image imgFrameTop;
    public static Image imgFrameBottom;
    public static Image imgPanel;
    public static Image imgBlob;
    public static Image imgEnemyCursor;
    public static Image imgFront;
    public static Image imgCurtainLeft;
    public static Image imgCurtainRight;
    public static Image imgSplash;
    public static Image imgIntro;
    public static Image imgTitle;
    public static Image imgTopBar;
    public static Image bgImgMenu;
    public static Image pipImg;
    public static Image logoImg;
    /**
     * Picture shown on the gallery screen, 0 to 9.
     */
    public static int gallery_level = 0;
    /**
     * Level result: 0 time bonus, 1 coverage bonus, 2 bonus for removed cursors, 3 their sum;
     * filled in by setScreen(SCREEN_LEVEL_COMP).
     */
    public static int[] level_score = new int[4];
    public static int current_level = 0;
    /**
     * Spare lives; the status bar draws one square more than this value, and dropping below 0 ends
     * the game.
     */
    public static int num_player_lives = 4;
    public static int game_score = 0;
    /**
     * Scratch values for the object being moved: updateCursors and movePlayer unpack position and
     * velocity here, reverseDirection and isWall work on them, and the result is packed back.
     */
    public static int x = 0;
    public static int y = 0;
    public static int nextX = 0;
    public static int nextY = 0;
    public static int dx = 0;
    public static int dy = 0;
    /**
     * Bounding box of the polygon, set by filledArea before it scans for inside cells.
     */
    public static int minX = 0;
    public static int minY = 0;
    public static int maxX = 0;
    public static int maxY = 0;
    /**
     * Four x and y sign pairs; loadLevel uses pair turn & 3, so successive cursors start toward
     * different diagonal quadrants: (1,1), (-1,1), (-1,-1), (1,-1).
     */
    public static final int[] rotationDirections = {1, 1, -1, 1, -1, -1, 1, -1};
    /**
     * Confirmation dialog geometry, set by computeLayout and used by drawTextPanel.
     */
    public static int dialogWidth = 0;
    public static int dialogHeight = 0;
    public static int selectionWidth = 0;
    public static int selectionHeight = 0;
    public static int dialogTextY = 0;
    public static int dialogTextX = 0;
    /**
     * Main menu entries; loadAppProperties lowers it by one when the buy link is not offered in
     * the menu.
     */
    public static int MENU_ITEMS = 8;
    /**
     * Rows shown at once; the selected entry sits in the middle row, index (MENU_DISPLAYED - 1) /
     * 2 = 2.
     */
    public static int MENU_DISPLAYED = 5;
    /**
     * Menu texts built in initLevelAssets; entry 2 is the sound toggle label and is rebuilt when
     * sound changes.
     */
    public static String[] menu_list = null;
    /**
     * Menu list layout: top of the first row, row image height, row spacing and text offset inside
     * a row; computeMenuLayout replaces these defaults from image sizes.
     */
    public static int MENU_REL_POS_Y = 55;
    public static int MENU_REL_POS_IHEIGHT = 15;
    public static int MENU_REL_POS_HEIGHT = 18;
    public static int MENU_REL_POS_TOP_TEXT = 4;
    /**
     * These screen positions stay zero until computeLayout derives them from image sizes and the
     * font.
     */
    public static int PAGE_HEADER_BOTTOM_Y = 0;
    public static int PAGE_FOOTER_Y = 0;
    public static int PAGE_HEADER_Y = 0;
    public static int SECOND_COLUMN_OFFSET = 88;
    public static int HIGHSCORE_ROW_1_Y = 0;
    public static int HIGHSCORE_ROW_HEIGHT = 0;
    public static int PAGE_FOOTER_TEXT_X = 88;
    public static int PAGE_FOOTER_TEXT_Y = 0;
    public static int FIRST_COLUMN_OFFSET = 0;
    public static int TEXT_WIDTH = 0;
    public static int TEXT_TOP_Y = 0;
    public static int LINE_HEIGHT = 0;
    public static int TEXT_HEIGHT = 0;
    public static int LEVELS_Y = 0;
    public static int LEVEL_LIST_Y = 0;
    public static int LEVEL_NUMBER_X = 0;
    public static int LEVEL_NAME_X = 0;
    public static int LEVEL_ROW_HEIGHT = 0;
    public static int INTRO_TITLE_Y = 0;
    public static int INTRO_TEXT_Y = 0;
    public static int INTRO_ICONS_X = 0;
    public static int INTRO_ICONS_Y = 0;
    public static int INTRO_ICON_SPACING = 0;
    public static int INTRO_TEXT_WIDTH = 0;
    public static int RESULT_TEXT_Y = 0;
    public static int SCORE_LABEL_X = 0;
    public static int SCORE_TOP_Y = 0;
    public static int SCORE_ROW_HEIGHT = 0;
    public static int SCORE_VALUE_X = 0;
    public static int SKIP_TEXT_Y = 0;
    public static int GALLERY_BAR_HEIGHT = 0;
    public static int FRAME_SIDE_Y = 0;
    public static int WINDOW_OFFSET_X = 0;
    public static int WINDOW_OFFSET_Y = 0;
    /**
     * FIELD_WIDTH and FIELD_HEIGHT are the field in pixels; a cell is 2 by 2 pixels, so
     * PLAYFIELD_WIDTH and PLAYFIELD_HEIGHT start as half of them. FIELD_SIZE is the cell count
     * taken before computeLayout widens the grid, and coverage percentages divide by it.
     */
    public static int FIELD_WIDTH = 0;
    public static int FIELD_HEIGHT = 0;
    public static int PLAYFIELD_WIDTH = 0;
    public static int PLAYFIELD_HEIGHT = 0;
    public static int FIELD_SIZE = 0;
    /**
     * Cell grid stored row by row at index y * PLAYFIELD_WIDTH + x, holding CELL_MASK_WALL for
     * wall. It starts empty because the sizes are still 0, is rebuilt by drawPlayingField for each
     * level, and is set to null when leaving play.
     */
    public static int[] cells = new int[PLAYFIELD_HEIGHT * PLAYFIELD_WIDTH];
    /**
     * Offset between the playfield image and the screen field, set to 6 by computeLayout.
     */
    public static int SHADOW_OFFSET_X = 0;
    public static int SHADOW_OFFSET_Y = 0;
    // per level: hostile count, hostile speed, extra count, extra speed, main cursor speed, flashing
    public static int[] level_data = {0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 4, 0, 1, 3, 0, 0, 2, 0, 2, 2, 0, 0, 3, 0, 2, 3, 0, 0, 3, 0,
            1, 3, 1, 3, 2, 1, 1, 4, 1, 4, 2, 1, 1, 4, 1, 4, 3, 1, 1, 4, 2, 3, 2, 1, 1, 4, 2, 4, 3, 1};
    /**
     * Set once the player confirms exit; the credits screen then shows the closing texts and leads
     * to exitGame.
     */
    public static boolean exitUnlocked = false;
    /**
     * Buy link and label read by loadAppProperties for the current language.
     */
    public static String buyURL = "";
    public static String buyLabel = null;
    /**
     * exitEnabled lets the credits screen offer the link on exit; linkEnabled keeps the link entry
     * in the main menu.
     */
    public static boolean exitEnabled = false;
    public static boolean linkEnabled = false;
    /**
     * cheatUsed is set by a key sequence on the help and about pages; it lets the left soft key
     * call filledArea in play and adds 5000 cells to each fill.
     */
    public static boolean cheatUsed = false;
    public static int cheat_step = 0;
    /**
     * Selected pause entry, 1 to 4: resume, sound, help, quit.
     */
    public static int pause_menu = 1;
    /**
     * Set when help opens from the pause menu, so its back key returns there instead of to the
     * main menu.
     */
    public static boolean help_from_pause = false;
    /**
     * Line count of the current help or about text, from FontRenderer.countLines.
     */
    public static int MAX_SCROLLER_LEN = 0;
    /**
     * fps holds the setFrameRate argument, sleep the target frame time in milliseconds, and
     * stopped ends runLoop.
     */
    public int fps;
    public int sleep;
    public boolean stopped;
    /**
     * ballWidth is one frame of the three-frame player image; ballHeight is its height.
     */
    public static int ballWidth = 0;
    public static int ballHeight = 14;
    /**
     * Enemy sprite sizes in pixels and the same sizes in cells, half as many; sparkSize sets how
     * far the flash sparks and the trail cut reach.
     */
    public static int bigCursorSize = 0;
    public static int smallCursorSize = 0;
    public static int smallCursorCells = 0;
    public static int bigCursorCells = 0;
    public static int sparkSize = 0;
    /**
     * Offsets for drawing the front image and the picture relative to the field, derived from the
     * shadow offset.
     */
    public static int shadowSX = 0;
    public static int shadowSY = 0;
    public static int FRONT_SX = 0;
    public static int FRONT_SY = 0;
    /**
     * Status panel positions: the label bubbles for lives, time, field and score, the lives
     * squares, the time bar and the value texts.
     */
    public static int BLOB_LIVES_X = 0;
    public static int BLOB_LIVES_Y = 0;
    public static int GRID_START_X = 0;
    public static int GRID_Y = 0;
    public static int GRID_CELL_WIDTH = 0;
    public static int GRID_CELL_HEIGHT = 0;
    public static int GRID_LEN = 0;
    public static int BLOB_TIME_X = 0;
    public static int BLOB_TIME_Y = 0;
    public static int BLOB_BAR_START_X = 0;
    public static int BLOB_BAR_START_Y = 0;
    public static int BLOB_BAR_MAX_WIDTH = 0;
    public static int BLOB_BAR_MAX_HEIGHT = 0;
    public static int BLOB_FIELD_X = 0;
    public static int BLOB_FIELD_Y = 0;
    public static int FIELD_TEXT_X = 0;
    public static int FIELD_TEXT_Y = 0;
    public static int BLOB_SCORE_X = 0;
    public static int BLOB_SCORE_Y = 0;
    public static int SCORE_TEXT_X = 0;
    public static int SCORE_TEXT_Y = 0;
    /**
     * Font renderers created in initLevelAssets, except textFont, which setScreen(SCREEN_LANGUAGE)
     * creates.
     */
    public static FontRenderer dialogFont;
    public static FontRenderer statusFont;
    public static FontRenderer textFont;
    public static FontRenderer highlightFont;
    public static FontRenderer normalFont;
    public static FontRenderer disabledFont;
    public static FontRenderer creditsFont;
    public static FontRenderer headlineFont;
    public static FontRenderer labelFont;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Resetting to -1 ends the highlighted arrow and keeps a stale direction from being reused
     * when the next key maps to nothing.
     */
    public final void keyReleased(int keyCode) {
        pressedKey = -1;
    }

    /**
     * Soft keys are handled at once and return, so getGameAction never overrides them. Number keys
     * set a direction first, then getGameAction can replace it; when neither matches, pressedKey
     * keeps its earlier value, usually -1, and handleKey still runs, so such a key can skip an
     * intro or result phase.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                pressedKey = KEY_SOFT_RIGHT;
                handleKey(pressedKey);
                return;
            case -6:
                pressedKey = KEY_SOFT_LEFT;
                handleKey(pressedKey);
                return;
            case Canvas.KEY_NUM2:
                pressedKey = KEY_UP;
                break;
            case Canvas.KEY_NUM4:
                pressedKey = KEY_LEFT;
                break;
            case Canvas.KEY_NUM5:
                pressedKey = KEY_FIRE;
                break;
            case Canvas.KEY_NUM6:
                pressedKey = KEY_RIGHT;
                break;
            case Canvas.KEY_NUM8:
                pressedKey = KEY_DOWN;
                break;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                pressedKey = KEY_UP;
                break;
            case Canvas.LEFT:
                pressedKey = KEY_LEFT;
                break;
            case Canvas.RIGHT:
                pressedKey = KEY_RIGHT;
                break;
            case Canvas.DOWN:
                pressedKey = KEY_DOWN;
                break;
            case Canvas.FIRE:
                pressedKey = KEY_FIRE;
                break;
            default:
                break;
        }
        handleKey(pressedKey);
    }

    /**
     * Prepares the first run: setFrameRate(6000) gives a frame time of 1000000 / 6000 = 166 ms,
     * every sound is loaded up front, and the game opens on the credits screen.
     */
    public final void start() {
        setFullScreenMode(true);
        setFrameRate(6000);
        frameCounter = 0;
        for (int i = 0; i < SoundManager.sounds.length; i++) {
            SoundManager.load(i);
        }
        num_player_lives = 2;
        setScreen(SCREEN_CREDITS);
    }

    /**
     * Draws a confirmation box centred on (88, 110): a light border and a dark inner rectangle
     * inset by 2 pixels, the question text[50], and the two answers 18 and 36 pixels lower. The
     * selection bar sits at dialogTextY + 18 * (1 + dialog_choice) - 4, so choice 0 covers
     * text[51] and choice 1 covers text[52].
     */
    public static final void drawTextPanel(Graphics graphics) {
        graphics.setColor(9636823);
        graphics.fillRect(88 - dialogWidth / 2, 110 - dialogHeight / 2, dialogWidth, dialogHeight);
        graphics.setColor(1055297);
        graphics.fillRect(88 - dialogWidth / 2 + 2, 110 - dialogHeight / 2 + 2, dialogWidth - 4, dialogHeight - 4);
        dialogFont.drawString(graphics, CONSTANTS.text[50], dialogTextX, dialogTextY, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(9636823);
        graphics.fillRect(dialogTextX - selectionWidth / 2, dialogTextY + 18 * (1 + dialog_choice) - 4, selectionWidth,
                selectionHeight);
        dialogFont.drawString(graphics, CONSTANTS.text[51], dialogTextX, dialogTextY + 18, Graphics.TOP | Graphics.HCENTER);
        dialogFont.drawString(graphics, CONSTANTS.text[52], dialogTextX, dialogTextY + 36, Graphics.TOP | Graphics.HCENTER);
        // Clipping to the bottom 13 rows and redrawing the front image twice clears the soft-key
        // strip before the labels are drawn.
        graphics.setClip(0, 207, 176, 13);
        graphics.drawImage(imgFront, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(imgFront, imgFront.getWidth(), 220, Graphics.BOTTOM | Graphics.LEFT);
        drawSoftkey(graphics, SOFTKEY_LEFT, CONSTANTS.text[4]);
        drawSoftkey(graphics, SOFTKEY_RIGHT, CONSTANTS.text[5]);
    }

    /**
     * Redraws the status panel from the current values; FIELD_SIZE must be nonzero, so
     * computeLayout has to run first.
     */
    public static final void drawStatusDisplay(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(imgBlob, BLOB_LIVES_X, BLOB_LIVES_Y + 5, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(imgBlob, BLOB_TIME_X, BLOB_TIME_Y + 5, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(imgBlob, BLOB_FIELD_X, BLOB_FIELD_Y + 5, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(imgBlob, BLOB_SCORE_X, BLOB_SCORE_Y + 5, Graphics.TOP | Graphics.HCENTER);
        labelFont.drawString(graphics, CONSTANTS.text[3], BLOB_LIVES_X, BLOB_LIVES_Y, Graphics.TOP | Graphics.HCENTER);
        labelFont.drawString(graphics, CONSTANTS.text[7], BLOB_TIME_X, BLOB_TIME_Y, Graphics.TOP | Graphics.HCENTER);
        labelFont.drawString(graphics, CONSTANTS.text[8], BLOB_FIELD_X, BLOB_FIELD_Y, Graphics.TOP | Graphics.HCENTER);
        labelFont.drawString(graphics, CONSTANTS.text[9], BLOB_SCORE_X, BLOB_SCORE_Y, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16754432);
        // One square per spare life plus one: with num_player_lives 2, three squares are drawn.
        for (int i = 0; i <= num_player_lives; i++) {
            graphics.fillRect(GRID_START_X + i * GRID_LEN, GRID_Y, GRID_CELL_WIDTH, GRID_CELL_HEIGHT);
        }
        graphics.setColor(16754432);
        // The bar shrinks with used time: at used_time 200 of 800 it is 600 * BLOB_BAR_MAX_WIDTH /
        // 800, three quarters of full width.
        graphics.fillRect(BLOB_BAR_START_X, BLOB_BAR_START_Y, (TIME_LIMIT - used_time) * BLOB_BAR_MAX_WIDTH / TIME_LIMIT,
                BLOB_BAR_MAX_HEIGHT);
        statusFont.drawString(graphics, game_score + "", SCORE_TEXT_X, SCORE_TEXT_Y, Graphics.TOP | Graphics.HCENTER);
        // Whole percent, truncated: 1499 of 2000 cells shows 74%.
        statusFont.drawString(graphics, total_cells_coverage * 100 / FIELD_SIZE + "%", FIELD_TEXT_X, FIELD_TEXT_Y,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Labels sit on a bottom anchor at y 222, two pixels below the screen edge.
     */
    public static final void drawSoftkey(Graphics graphics, int softkey, String text) {
        if (softkey == SOFTKEY_LEFT) {
            textFont.drawString(graphics, text, 2, 222, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        textFont.drawString(graphics, text, 174, 222, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the four frame pieces and the status panel over the field; the panel's top is
     * PANNEL_HEIGHT + 13 pixels above the bottom, leaving 13 rows for soft-key labels.
     */
    public static final void drawPlayingArea(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(imgFrameLeft, 0, FRAME_SIDE_Y, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(imgFrameRight, 176, FRAME_SIDE_Y, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(imgFrameBottom, 0, 220 - PANNEL_HEIGHT - 13, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(imgFrameTop, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imgPanel, 0, 220 - PANNEL_HEIGHT - 13, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the area above the front strip, tiles the front image twice across the bottom, then
     * draws the title and the top bar overlapping the title's last 4 rows.
     */
    public static final void drawMenuBackground(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(198213);
        graphics.fillRect(0, 0, 176, 220 - imgFront.getHeight() + 1);
        graphics.drawImage(imgFront, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(imgFront, imgFront.getWidth(), 220, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(imgTitle, 88, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(imgTopBar, 88, imgTitle.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Shows five rows of a wrapping list with the selected entry in the middle row. Rows 0 and 1
     * hold the two entries before it and rows 3 and 4 the two after it, and the special cases wrap
     * those indices around MENU_ITEMS.
     */
    public static final void drawMainMenu(Graphics graphics) {
        drawMenuBackground(graphics);
        // Each row clips to MENU_REL_POS_IHEIGHT pixels, so only the upper half of bgImgMenu
        // shows; the middle row draws it again shifted up by that height to show the lower half.
        for (int i = 0; i < MENU_DISPLAYED; i++) {
            graphics.setClip(0, MENU_REL_POS_Y + i * MENU_REL_POS_HEIGHT, 176, MENU_REL_POS_IHEIGHT);
            graphics.drawImage(bgImgMenu, 88, MENU_REL_POS_Y + i * MENU_REL_POS_HEIGHT, Graphics.TOP | Graphics.HCENTER);
            if (i == (MENU_DISPLAYED - 1) / 2) {
                // the middle entry uses the highlighted half of the image
                graphics.setClip(0, MENU_REL_POS_Y + i * MENU_REL_POS_HEIGHT, 176, MENU_REL_POS_IHEIGHT);
                graphics.drawImage(bgImgMenu, 88, MENU_REL_POS_Y + i * MENU_REL_POS_HEIGHT - MENU_REL_POS_IHEIGHT,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        graphics.setClip(0, 0, 176, 220);
        // current_menu 1 wraps row 0 to the last entry; current_menu 0 wraps both upper rows, so
        // with 8 entries rows 0 and 1 show entries 6 and 7.
        if (current_menu == 1) {
            textFont.drawString(graphics, menu_list[MENU_ITEMS - 1], 88,
                    MENU_REL_POS_Y + 0 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
            textFont.drawString(graphics, menu_list[0], 88, MENU_REL_POS_Y + 1 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT,
                    Graphics.TOP | Graphics.HCENTER);
        } else if (current_menu == 0) {
            textFont.drawString(graphics, menu_list[current_menu + MENU_ITEMS - 2], 88,
                    MENU_REL_POS_Y + 0 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
            textFont.drawString(graphics, menu_list[current_menu + MENU_ITEMS - 1], 88,
                    MENU_REL_POS_Y + 1 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
        } else {
            textFont.drawString(graphics, menu_list[current_menu - 2], 88,
                    MENU_REL_POS_Y + 0 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
            textFont.drawString(graphics, menu_list[current_menu - 1], 88,
                    MENU_REL_POS_Y + 1 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
        }
        textFont.drawString(graphics, menu_list[current_menu], 88,
                MENU_REL_POS_Y + 2 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
        // Near the end the lower rows wrap to the start: with 8 entries, current_menu 6 shows 7
        // and 0, and current_menu 7 shows 0 and 1.
        if (current_menu + 2 == MENU_ITEMS) {
            textFont.drawString(graphics, menu_list[current_menu + 1], 88,
                    MENU_REL_POS_Y + 3 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
            textFont.drawString(graphics, menu_list[0], 88, MENU_REL_POS_Y + 4 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT,
                    Graphics.TOP | Graphics.HCENTER);
        } else if (current_menu + 1 == MENU_ITEMS) {
            textFont.drawString(graphics, menu_list[0], 88, MENU_REL_POS_Y + 3 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT,
                    Graphics.TOP | Graphics.HCENTER);
            textFont.drawString(graphics, menu_list[1], 88, MENU_REL_POS_Y + 4 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            textFont.drawString(graphics, menu_list[current_menu + 1], 88,
                    MENU_REL_POS_Y + 3 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
            textFont.drawString(graphics, menu_list[current_menu + 2], 88,
                    MENU_REL_POS_Y + 4 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
        }
        // Down arrow below the list: a dark copy 2 pixels lower forms a shadow, then the arrow is
        // drawn white while the down key is held and yellow otherwise.
        graphics.setColor(12594477);
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(88 - i, MENU_REL_POS_Y + MENU_DISPLAYED * MENU_REL_POS_HEIGHT + 7 - i, 88 + i,
                    MENU_REL_POS_Y + MENU_DISPLAYED * MENU_REL_POS_HEIGHT + 7 - i);
        }
        if (pressedKey == KEY_DOWN) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16770048);
        }
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(88 - i, MENU_REL_POS_Y + MENU_DISPLAYED * MENU_REL_POS_HEIGHT + 5 - i, 88 + i,
                    MENU_REL_POS_Y + MENU_DISPLAYED * MENU_REL_POS_HEIGHT + 5 - i);
        }
        // Up arrow above the list, drawn the same way; its shadow covers only the two widest rows.
        graphics.setColor(12594477);
        for (int i = 4; i < 6; i++) {
            graphics.drawLine(88 - i, MENU_REL_POS_Y - 11 + 2 + i, 88 + i, MENU_REL_POS_Y - 11 + 2 + i);
        }
        if (pressedKey == KEY_UP) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16770048);
        }
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(88 - i, MENU_REL_POS_Y - 11 + i, 88 + i, MENU_REL_POS_Y - 11 + i);
        }
        drawSoftkey(graphics, SOFTKEY_LEFT, CONSTANTS.text[4]);
        drawSoftkey(graphics, SOFTKEY_RIGHT, CONSTANTS.text[59]);
    }

    /**
     * Fixed down arrow near the bottom edge for the scrolling pages, with the same shadow and
     * highlight as the menu arrows.
     */
    private static void drawDownArrow(Graphics graphics) {
        graphics.setColor(12594477);
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(88 - i, 217 - i, 88 + i, 217 - i);
        }
        if (pressedKey == KEY_DOWN) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16770048);
        }
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(88 - i, 215 - i, 88 + i, 215 - i);
        }
    }

    /**
     * Fixed up arrow just above the down arrow, shown while the page can scroll up.
     */
    private static void drawUpArrow(Graphics graphics) {
        graphics.setColor(12594477);
        for (int i = 4; i < 6; i++) {
            graphics.drawLine(88 - i, 204 + i, 88 + i, 204 + i);
        }
        if (pressedKey == KEY_UP) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16770048);
        }
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(88 - i, 202 + i, 88 + i, 202 + i);
        }
    }

    /**
     * Draws the current screen from the shared state; the only state it changes is through
     * drawEffects, which also ages the effects, so effects advance once per paint.
     */
    public final void paint(Graphics graphics) {
        switch (current_screen) {
            case SCREEN_INTRO:
                return;
            // Play draws in layers: the playfield image, the enemy cursors, the frame over them,
            // then the trail, the player and effects, then the status panel and any intro or
            // result overlay.
            case SCREEN_PLAY:
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 207, 176, 13);
                graphics.drawImage(imgPlayfield, WINDOW_OFFSET_X, WINDOW_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
                if (!level_intro && !level_over) {
                    drawSoftkey(graphics, SOFTKEY_RIGHT, CONSTANTS.text[54]);
                    // Shifting by minus the shadow offset matches the translation of
                    // g_img_playfield, so a sprite at cell x lands on the same pixel as cell x in
                    // the image.
                    graphics.translate(-SHADOW_OFFSET_X, -SHADOW_OFFSET_Y);
                    // The main cursor uses a bigCursorSize square of the sprite sheet, chosen by
                    // shifting the image left: 6 small frames plus one of four animation frames,
                    // or no animation frame while flashing.
                    graphics.setClip((enemyCursorData[0] >> 16 & 0xffff) * 2 + WINDOW_OFFSET_X,
                            (enemyCursorData[0] & 0xffff) * 2 + WINDOW_OFFSET_Y, bigCursorSize, bigCursorSize);
                    graphics.drawImage(imgEnemyCursor, (enemyCursorData[0] >> 16 & 0xffff) * 2 + WINDOW_OFFSET_X
                            - 6 * smallCursorSize - (flash ? 0 : frameCounter % 4) * bigCursorSize,
                            (enemyCursorData[0] & 0xffff) * 2 + WINDOW_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 220);
                    // Sparks appear on even frames only, so they blink while the cursor flashes.
                    if (flash && (frameCounter & 1) == 0) {
                        drawSparks(graphics, (enemyCursorData[0] >> 16 & 0xffff) * 2 + bigCursorSize / 2 + WINDOW_OFFSET_X,
                                (enemyCursorData[0] & 0xffff) * 2 + bigCursorSize / 2 + WINDOW_OFFSET_Y);
                    }
                    try {
                        // Small cursors cycle three frames; the sheet row depends on kind, with
                        // cursors past the hostile ones shifted up by one small size.
                        for (int i = 2; i < 2 * CURSORS_COUNT; i += 2) {
                            graphics.setClip((enemyCursorData[i] >> 16 & 0xffff) * 2 + WINDOW_OFFSET_X,
                                    (enemyCursorData[i] & 0xffff) * 2 + WINDOW_OFFSET_Y, smallCursorSize, smallCursorSize);
                            graphics.drawImage(imgEnemyCursor, (enemyCursorData[i] >> 16 & 0xffff) * 2 + WINDOW_OFFSET_X
                                    - smallCursorSize * (frameCounter % 3), (enemyCursorData[i] & 0xffff) * 2
                                    - smallCursorSize * (i / 2 <= HOSTILE_CURSORS_COUNT ? 0 : 1) + WINDOW_OFFSET_Y,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } catch (Exception e) {}
                    graphics.setClip(0, 0, 176, 220);
                    graphics.translate(SHADOW_OFFSET_X, SHADOW_OFFSET_Y);
                }
                drawPlayingArea(graphics);
                if (!level_intro && !level_over) {
                    graphics.translate(-SHADOW_OFFSET_X, -SHADOW_OFFSET_Y);
                    drawTrail(graphics);
                    // On the wall the player animates through three frames and is hidden while
                    // flash_loss is set; while drawing it shows the first frame, 2 pixels higher.
                    if (!is_drawing) {
                        if (!flash_loss) {
                            graphics.setClip((playerCursorData[0] >> 16 & 0xffff) * 2 + 1 + WINDOW_OFFSET_X - ballWidth / 2,
                                    (playerCursorData[0] & 0xffff) * 2 - imgPlayer.getHeight() / 2 + 1 + WINDOW_OFFSET_Y + 2,
                                    ballWidth, ballHeight);
                            graphics.drawImage(imgPlayer, (playerCursorData[0] >> 16 & 0xffff) * 2 + 1 + WINDOW_OFFSET_X
                                    - ballWidth / 2 - frameCounter % 3 * ballWidth,
                                    (playerCursorData[0] & 0xffff) * 2 - imgPlayer.getHeight() / 2 + 1 + WINDOW_OFFSET_Y + 2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        graphics.setClip((playerCursorData[0] >> 16 & 0xffff) * 2 + 1 + WINDOW_OFFSET_X - ballWidth / 2,
                                (playerCursorData[0] & 0xffff) * 2 - imgPlayer.getHeight() / 2 + 1 + WINDOW_OFFSET_Y,
                                ballWidth, ballHeight);
                        graphics.drawImage(imgPlayer, (playerCursorData[0] >> 16 & 0xffff) * 2 + 1 + WINDOW_OFFSET_X
                                - ballWidth / 2, (playerCursorData[0] & 0xffff) * 2 - imgPlayer.getHeight() / 2 + 1
                                + WINDOW_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, 176, 220);
                    drawEffects(graphics);
                    graphics.translate(SHADOW_OFFSET_X, SHADOW_OFFSET_Y);
                }
                drawStatusDisplay(graphics);
                // The long intro runs in stages: frames 0 to 15 show the previous level's results
                // while the curtain closes, 16 to 45 open it, and from 46 the level title, cursor
                // counts and description appear until updateScreen ends the intro after frame 76.
                if (level_intro && !short_intro) {
                    if (frameCounter < 16) {
                        drawLevelCompleteScreen(graphics, false);
                        drawCurtainClose(graphics, 0, 15);
                    } else if (frameCounter >= 16 && frameCounter < 46) {
                        drawCurtainOpen(graphics, 16, 30);
                    } else if (frameCounter >= 46) {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(imgFront, WINDOW_OFFSET_X + shadowSX, WINDOW_OFFSET_Y + shadowSY,
                                Graphics.TOP | Graphics.LEFT);
                        drawPlayingArea(graphics);
                        drawStatusDisplay(graphics);
                        headlineFont.drawString(graphics, CONSTANTS.text[39] + "  " + (current_level + 1), 88,
                                INTRO_TITLE_Y, Graphics.TOP | Graphics.HCENTER);
                        // Icon 0 is the main cursor, shown with count 1; icons 1 and 2 show the
                        // hostile and extra cursors and appear only when the level has some.
                        for (int i = 0; i < 3; i++) {
                            if (i == 0 || i == 1 && level_data[6 * current_level] > 0
                                    || i == 2 && level_data[6 * current_level + 2] > 0) {
                                graphics.setClip(INTRO_ICONS_X + i * INTRO_ICON_SPACING, INTRO_ICONS_Y + (i > 0 ? 7 : 0),
                                        i == 0 ? bigCursorSize : smallCursorSize, i == 0 ? bigCursorSize : smallCursorSize);
                                graphics.drawImage(imgEnemyCursor, INTRO_ICONS_X + i * INTRO_ICON_SPACING
                                        - (i == 0 ? 10 * smallCursorSize : 0), INTRO_ICONS_Y + (i > 0 ? 7 : 0)
                                        - (i == 2 ? smallCursorSize : 0), Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 176, 220);
                                if (i > 0) {
                                    textFont.drawString(graphics,
                                            "X " + level_data[6 * current_level + (i == 1 ? 0 : 2)],
                                            INTRO_ICONS_X + i * INTRO_ICON_SPACING - (i == 0 ? 10 * smallCursorSize : 0)
                                            + smallCursorSize + 6, INTRO_ICONS_Y + (i > 0 ? 7 : 0) + 2,
                                            Graphics.TOP | Graphics.LEFT);
                                } else if (i == 0) {
                                    textFont.drawString(graphics, "X 1", INTRO_ICONS_X + bigCursorSize + 4,
                                            INTRO_ICONS_Y + 10 - 1, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        graphics.setClip(0, 0, 176, 220);
                        textFont.drawString(graphics, CONSTANTS.text[17 + current_level], 88, INTRO_TEXT_Y,
                                INTRO_TEXT_WIDTH, Graphics.TOP | Graphics.HCENTER);
                        highlightFont.drawString(graphics, CONSTANTS.text[56], 88, SKIP_TEXT_Y,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                } else if (level_intro && short_intro) {
                    // The short intro shows the same title, icons and text over the closed picture
                    // for up to 30 frames, without curtains.
                    graphics.setClip(0, 0, 176, 220);
                    graphics.drawImage(imgFront, WINDOW_OFFSET_X + shadowSX, WINDOW_OFFSET_Y + shadowSY,
                            Graphics.TOP | Graphics.LEFT);
                    drawPlayingArea(graphics);
                    drawStatusDisplay(graphics);
                    if (frameCounter <= 30) {
                        headlineFont.drawString(graphics, CONSTANTS.text[39] + "  " + (current_level + 1), 88,
                                INTRO_TITLE_Y, Graphics.TOP | Graphics.HCENTER);
                        for (int i = 0; i < 3; i++) {
                            if (i == 0 || i == 1 && level_data[6 * current_level] > 0
                                    || i == 2 && level_data[6 * current_level + 2] > 0) {
                                graphics.setClip(INTRO_ICONS_X + i * INTRO_ICON_SPACING, INTRO_ICONS_Y + (i > 0 ? 7 : 0),
                                        i == 0 ? bigCursorSize : smallCursorSize, i == 0 ? bigCursorSize : smallCursorSize);
                                graphics.drawImage(imgEnemyCursor, INTRO_ICONS_X + i * INTRO_ICON_SPACING
                                        - (i == 0 ? 10 * smallCursorSize : 0), INTRO_ICONS_Y + (i > 0 ? 7 : 0)
                                        - (i == 2 ? smallCursorSize : 0), Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 176, 220);
                                if (i > 0) {
                                    textFont.drawString(graphics,
                                            "X " + level_data[6 * current_level + (i == 1 ? 0 : 2)],
                                            INTRO_ICONS_X + i * INTRO_ICON_SPACING - (i == 0 ? 10 * smallCursorSize : 0)
                                            + smallCursorSize + 6, INTRO_ICONS_Y + (i > 0 ? 7 : 0) + 2,
                                            Graphics.TOP | Graphics.LEFT);
                                } else {
                                    textFont.drawString(graphics, "X 1", INTRO_ICONS_X + bigCursorSize + 4,
                                            INTRO_ICONS_Y + 10 - 1, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        graphics.setClip(0, 0, 176, 220);
                        textFont.drawString(graphics, CONSTANTS.text[17 + current_level], 88, INTRO_TEXT_Y,
                                INTRO_TEXT_WIDTH, Graphics.TOP | Graphics.HCENTER);
                        highlightFont.drawString(graphics, CONSTANTS.text[56], 88, SKIP_TEXT_Y,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                // Result phase of 40 frames: the result text for frames 0 to 15; then a win shows
                // the whole picture until frame 40, and a loss closes the curtain over frames 16
                // to 30 and keeps it closed.
                if (level_over) {
                    if (frameCounter <= 15) {
                        if (win_level) {
                            headlineFont.drawString(graphics, CONSTANTS.text[61], 88, RESULT_TEXT_Y,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            headlineFont.drawString(graphics, time_out ? CONSTANTS.text[62] : CONSTANTS.text[1], 88,
                                    RESULT_TEXT_Y, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (frameCounter > 15 && frameCounter <= 40 && win_level) {
                        graphics.translate(-SHADOW_OFFSET_X, -SHADOW_OFFSET_Y);
                        graphics.drawImage(backgroundImg, WINDOW_OFFSET_X + FRONT_SX, WINDOW_OFFSET_Y + FRONT_SY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.translate(SHADOW_OFFSET_X, SHADOW_OFFSET_Y);
                        drawPlayingArea(graphics);
                        drawStatusDisplay(graphics);
                    }
                    if (frameCounter > 15 && frameCounter <= 30 && !win_level) {
                        headlineFont.drawString(graphics, time_out ? CONSTANTS.text[62] : CONSTANTS.text[1], 88,
                                RESULT_TEXT_Y, Graphics.TOP | Graphics.HCENTER);
                        graphics.setClip(0, 0, 176, 220);
                        drawCurtainClose(graphics, 15, 15);
                    }
                    if (frameCounter > 30 && !win_level) {
                        graphics.drawImage(imgCurtainLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(imgCurtainRight, 176, 0, Graphics.TOP | Graphics.RIGHT);
                        return;
                    }
                }
                break;
            case SCREEN_MENU:
                drawMainMenu(graphics);
                return;
            case SCREEN_MENU_CURTAIN:
                // The menu appears behind opening curtains for the first 30 frames; updateScreen
                // switches to the plain menu after that.
                if (frameCounter <= 30) {
                    drawMainMenu(graphics);
                    drawCurtainOpen(graphics, 1, 30);
                    return;
                }
                break;
            case SCREEN_SPLASH1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(16777215);
                graphics.drawString(CONSTANTS.text[2], 88, 110, Graphics.TOP | Graphics.HCENTER);
                return;
            case SCREEN_LEVELS:
                {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setColor(16777215);
                    graphics.drawImage(imgFront, WINDOW_OFFSET_X + shadowSX, WINDOW_OFFSET_Y + shadowSY,
                            Graphics.TOP | Graphics.LEFT);
                    drawPlayingArea(graphics);
                    drawStatusDisplay(graphics);
                    drawSoftkey(graphics, SOFTKEY_LEFT, CONSTANTS.text[4]);
                    drawSoftkey(graphics, SOFTKEY_RIGHT, CONSTANTS.text[5]);
                    headlineFont.drawString(graphics, CONSTANTS.text[60], 88, LEVELS_Y, Graphics.TOP | Graphics.HCENTER);
                    graphics.setClip(0, 0, 176, 220);
                    // Ten rows: beaten levels show their names, the next level shows a selectable
                    // question mark, and later levels use the disabled font.
                    for (int i = 0; i < 10; i++) {
                        if (i < unlocked_levels) {
                            if (i == selected_level) {
                                drawNumberedEntry(graphics, highlightFont, i, CONSTANTS.text[27 + i]);
                            } else {
                                drawNumberedEntry(graphics, normalFont, i, CONSTANTS.text[27 + i]);
                            }
                        } else if (i == unlocked_levels) {
                            if (i == selected_level) {
                                drawNumberedEntry(graphics, highlightFont, i, "?");
                            } else {
                                drawNumberedEntry(graphics, normalFont, i, "?");
                            }
                        } else {
                            drawNumberedEntry(graphics, disabledFont, i, "?");
                        }
                    }
                    break;
                }
            case SCREEN_LEVEL_COMP:
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(imgFront, WINDOW_OFFSET_X + shadowSX, WINDOW_OFFSET_Y + shadowSY,
                        Graphics.TOP | Graphics.LEFT);
                // Stage 0 shows the finished field for 5 frames; stage 1 draws the result table
                // with its values appearing over time.
                if (result_step == 0) {
                    drawPlayingArea(graphics);
                    drawStatusDisplay(graphics);
                    return;
                }
                if (result_step == 1) {
                    drawLevelCompleteScreen(graphics, true);
                    return;
                }
                break;
            case SCREEN_SPLASH:
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(198213);
                graphics.fillRect(0, 0, 176, imgTitle.getHeight());
                // A splash taller than the screen is drawn from half the title height downward
                // instead of being bottom-aligned.
                if (imgSplash.getHeight() <= 220) {
                    graphics.drawImage(imgSplash, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(imgIntro, 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    graphics.drawImage(imgSplash, 0, imgTitle.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(imgIntro, 175, 219, Graphics.BOTTOM | Graphics.RIGHT);
                }
                graphics.drawImage(imgTitle, 88, 0, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(imgTopBar, 166, imgTitle.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
                return;
            case SCREEN_HELP:
            case SCREEN_ABOUT:
                drawMenuBackground(graphics);
                // Clipping to the region between the header and footer lines keeps scrolled text
                // off the title and soft-key area; the text is offset by whole lines.
                graphics.setClip(0, PAGE_HEADER_BOTTOM_Y + 2, 176, PAGE_FOOTER_Y - PAGE_HEADER_BOTTOM_Y - 2);
                if (current_screen == SCREEN_ABOUT) {
                    textFont.drawStringMLS(graphics,
                            textFont.splitString(CONSTANTS.text[13] + " " + lineMidlet.version),
                            FIRST_COLUMN_OFFSET, TEXT_TOP_Y, TEXT_WIDTH, TEXT_HEIGHT,
                            scroller_text_position * textFont.lineHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    textFont.drawStringMLS(graphics, textFont.splitString(CONSTANTS.text[14]), FIRST_COLUMN_OFFSET,
                            TEXT_TOP_Y, TEXT_WIDTH, TEXT_HEIGHT, scroller_text_position * textFont.lineHeight(),
                            Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(9636823);
                graphics.drawLine(0, PAGE_HEADER_BOTTOM_Y, 176, PAGE_HEADER_BOTTOM_Y);
                graphics.drawLine(0, PAGE_FOOTER_Y, 176, PAGE_FOOTER_Y);
                drawSoftkey(graphics, SOFTKEY_RIGHT, CONSTANTS.text[5]);
                // Arrows appear only when scrolling that way is possible; a negative
                // scroller_max_position from a short text hides the down arrow.
                if (scroller_text_position > 0) {
                    drawUpArrow(graphics);
                }
                if (scroller_text_position < scroller_max_position) {
                    drawDownArrow(graphics);
                    return;
                }
                break;
            case SCREEN_GAME_COMPLETED:
                {
                    graphics.drawImage(imgFront, WINDOW_OFFSET_X + shadowSX, WINDOW_OFFSET_Y + shadowSY,
                            Graphics.TOP | Graphics.LEFT);
                    drawPlayingArea(graphics);
                    drawStatusDisplay(graphics);
                    textFont.drawString(graphics, CONSTANTS.text[10], 88, 74, Graphics.BOTTOM | Graphics.HCENTER);
                    textFont.drawString(graphics, CONSTANTS.text[11], 88, 110, 152, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
            case SCREEN_HIGHSCORES:
                {
                    drawMenuBackground(graphics);
                    textFont.drawString(graphics, CONSTANTS.text[0], 88, PAGE_HEADER_Y, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(9636823);
                    graphics.drawLine(0, PAGE_HEADER_BOTTOM_Y, 176, PAGE_HEADER_BOTTOM_Y);
                    graphics.drawLine(0, PAGE_FOOTER_Y, 176, PAGE_FOOTER_Y);
                    // Five ranked rows, then the last score in the footer through
                    // SaveData.lastScoreIndex.
                    for (int i = 0; i < 5; i++) {
                        textFont.drawString(graphics, (i + 1) + "", SECOND_COLUMN_OFFSET - 36,
                                HIGHSCORE_ROW_1_Y + HIGHSCORE_ROW_HEIGHT * i, Graphics.TOP | Graphics.LEFT);
                        textFont.drawString(graphics, "" + SaveData.scores[i], SECOND_COLUMN_OFFSET,
                                HIGHSCORE_ROW_1_Y + HIGHSCORE_ROW_HEIGHT * i, Graphics.TOP | Graphics.LEFT);
                    }
                    textFont.drawString(graphics, CONSTANTS.text[12] + " " + SaveData.scores[SaveData.lastScoreIndex],
                            PAGE_FOOTER_TEXT_X, PAGE_FOOTER_TEXT_Y, Graphics.BOTTOM | Graphics.HCENTER);
                    drawSoftkey(graphics, SOFTKEY_RIGHT, CONSTANTS.text[5]);
                    drawSoftkey(graphics, SOFTKEY_LEFT, CONSTANTS.text[49]);
                    return;
                }
            case SCREEN_LOADING:
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(15693823);
                // Progress bar and player ball grow with frameCounter as (frameCounter - 1) * 176
                // / 20, so frame 11 gives 88 pixels, and from frame 18 the bar is full.
                graphics.fillRect(0, 110, frameCounter > 17 ? 176 : (frameCounter - 1) * 176 / 20, 2);
                graphics.setClip((frameCounter > 17 ? 176 : (frameCounter - 1) * 176 / 20) - ballWidth / 2,
                        110 - ballWidth / 2, ballWidth, ballWidth);
                graphics.drawImage(imgPlayer, (frameCounter > 17 ? 176 : (frameCounter - 1) * 176 / 20) - ballWidth / 2,
                        110 - ballWidth / 2, Graphics.TOP | Graphics.LEFT);
                return;
            case SCREEN_PAUSE:
                {
                    drawMenuBackground(graphics);
                    for (int i = 0; i < 4; i++) {
                        graphics.setClip(0, MENU_REL_POS_Y + i * MENU_REL_POS_HEIGHT, 176, MENU_REL_POS_IHEIGHT);
                        graphics.drawImage(bgImgMenu, 88, MENU_REL_POS_Y + i * MENU_REL_POS_HEIGHT,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    // Highlights row pause_menu - 1 with the lower half of the row image, as in
                    // the main menu.
                    graphics.setClip(0, MENU_REL_POS_Y + (pause_menu - 1) * MENU_REL_POS_HEIGHT, 176, MENU_REL_POS_IHEIGHT);
                    graphics.drawImage(bgImgMenu, 88, MENU_REL_POS_Y + (pause_menu - 1) * MENU_REL_POS_HEIGHT
                            - MENU_REL_POS_IHEIGHT, Graphics.TOP | Graphics.HCENTER);
                    graphics.setClip(0, 0, 176, 220);
                    textFont.drawString(graphics, CONSTANTS.text[55], 88, MENU_REL_POS_Y + MENU_REL_POS_TOP_TEXT,
                            Graphics.TOP | Graphics.HCENTER);
                    textFont.drawString(graphics, CONSTANTS.text[43] + " " + CONSTANTS.text[15 + (sound ? 0 : 1)], 88,
                            MENU_REL_POS_Y + MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                    textFont.drawString(graphics, CONSTANTS.text[45], 88,
                            MENU_REL_POS_Y + MENU_REL_POS_HEIGHT * 2 + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                    textFont.drawString(graphics, CONSTANTS.text[63], 88,
                            MENU_REL_POS_Y + MENU_REL_POS_HEIGHT * 3 + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                    drawSoftkey(graphics, SOFTKEY_RIGHT, CONSTANTS.text[5]);
                    drawSoftkey(graphics, SOFTKEY_LEFT, CONSTANTS.text[4]);
                    return;
                }
            case SCREEN_CONFIRM_EXIT:
                drawTextPanel(graphics);
                return;
            case SCREEN_CONFIRM_QUIT:
                drawTextPanel(graphics);
                return;
            case SCREEN_CONFIRM_RESET:
                drawTextPanel(graphics);
                return;
            case SCREEN_CREDITS:
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 176, 220);
                graphics.fillRect(0, 0, 176, 220);
                // After the exit confirmation the credits add two text lines, and with exitEnabled
                // the soft-key labels for exit and the link.
                graphics.drawImage(logoImg, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                if (exitUnlocked) {
                    graphics.setColor(0);
                    creditsFont.drawString(graphics, "(c)2006 Sample Studio", 88, 7, Graphics.TOP | Graphics.HCENTER);
                    creditsFont.drawString(graphics, "www.sample-studio.example", 88, 200, Graphics.TOP | Graphics.HCENTER);
                    if (exitEnabled) {
                        creditsFont.drawString(graphics, CONSTANTS.text[47], 2, 222, Graphics.BOTTOM | Graphics.LEFT);
                        creditsFont.drawString(graphics, CONSTANTS.text[59].toLowerCase(), 174, 222,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        return;
                    }
                }
                break;
            case SCREEN_LANGUAGE:
                {
                    drawMenuBackground(graphics);
                    for (int i = 0; i < MENU_DISPLAYED; i++) {
                        graphics.setClip(0, MENU_REL_POS_Y + i * MENU_REL_POS_HEIGHT, 176, MENU_REL_POS_IHEIGHT);
                        graphics.drawImage(bgImgMenu, 88, MENU_REL_POS_Y + i * MENU_REL_POS_HEIGHT,
                                Graphics.TOP | Graphics.HCENTER);
                        if (i == (MENU_DISPLAYED - 1) / 2) {
                            graphics.setClip(0, MENU_REL_POS_Y + i * MENU_REL_POS_HEIGHT, 176, MENU_REL_POS_IHEIGHT);
                            graphics.drawImage(bgImgMenu, 88, MENU_REL_POS_Y + i * MENU_REL_POS_HEIGHT - MENU_REL_POS_IHEIGHT,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    graphics.setClip(0, 0, 176, 220);
                    // Same wrapping five-row list as the main menu over six language names,
                    // indices 0 to 5: current_menu 0 puts 4 and 5 above, 4 puts 5 and 0 below, and
                    // 5 puts 0 and 1 below.
                    if (current_menu == 1) {
                        textFont.drawString(graphics, CONSTANTS.languageNames[5], 88,
                                MENU_REL_POS_Y + 0 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                        textFont.drawString(graphics, CONSTANTS.languageNames[0], 88,
                                MENU_REL_POS_Y + 1 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                    } else if (current_menu == 0) {
                        textFont.drawString(graphics, CONSTANTS.languageNames[4], 88,
                                MENU_REL_POS_Y + 0 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                        textFont.drawString(graphics, CONSTANTS.languageNames[5], 88,
                                MENU_REL_POS_Y + 1 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        textFont.drawString(graphics, CONSTANTS.languageNames[current_menu - 2], 88,
                                MENU_REL_POS_Y + 0 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                        textFont.drawString(graphics, CONSTANTS.languageNames[current_menu - 1], 88,
                                MENU_REL_POS_Y + 1 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                    }
                    textFont.drawString(graphics, CONSTANTS.languageNames[current_menu], 88,
                            MENU_REL_POS_Y + 2 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                    if (current_menu + 1 == 5) {
                        textFont.drawString(graphics, CONSTANTS.languageNames[5], 88,
                                MENU_REL_POS_Y + 3 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                        textFont.drawString(graphics, CONSTANTS.languageNames[0], 88,
                                MENU_REL_POS_Y + 4 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                    } else if (current_menu == 5) {
                        textFont.drawString(graphics, CONSTANTS.languageNames[0], 88,
                                MENU_REL_POS_Y + 3 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                        textFont.drawString(graphics, CONSTANTS.languageNames[1], 88,
                                MENU_REL_POS_Y + 4 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        textFont.drawString(graphics, CONSTANTS.languageNames[current_menu + 1], 88,
                                MENU_REL_POS_Y + 3 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                        textFont.drawString(graphics, CONSTANTS.languageNames[current_menu + 2], 88,
                                MENU_REL_POS_Y + 4 * MENU_REL_POS_HEIGHT + MENU_REL_POS_TOP_TEXT, Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.setColor(12594477);
                    for (int i = 0; i < 6; i++) {
                        graphics.drawLine(88 - i, MENU_REL_POS_Y + MENU_DISPLAYED * MENU_REL_POS_HEIGHT + 7 - i, 88 + i,
                                MENU_REL_POS_Y + MENU_DISPLAYED * MENU_REL_POS_HEIGHT + 7 - i);
                    }
                    if (pressedKey == KEY_DOWN) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16770048);
                    }
                    for (int i = 0; i < 6; i++) {
                        graphics.drawLine(88 - i, MENU_REL_POS_Y + MENU_DISPLAYED * MENU_REL_POS_HEIGHT + 5 - i, 88 + i,
                                MENU_REL_POS_Y + MENU_DISPLAYED * MENU_REL_POS_HEIGHT + 5 - i);
                    }
                    graphics.setColor(12594477);
                    for (int i = 4; i < 6; i++) {
                        graphics.drawLine(88 - i, MENU_REL_POS_Y - 11 + 2 + i, 88 + i, MENU_REL_POS_Y - 11 + 2 + i);
                    }
                    if (pressedKey == KEY_UP) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16770048);
                    }
                    for (int i = 0; i < 6; i++) {
                        graphics.drawLine(88 - i, MENU_REL_POS_Y - 11 + i, 88 + i, MENU_REL_POS_Y - 11 + i);
                    }
                    // The left soft key label comes from the highlighted language, so it reads in
                    // that language.
                    drawSoftkey(graphics, SOFTKEY_LEFT, CONSTANTS.languageSoftkeys[current_menu]);
                    break;
                }
            case SCREEN_INFO:
                {
                    drawMenuBackground(graphics);
                    dialogFont.drawString(graphics, CONSTANTS.text[58], 88, 86, Graphics.TOP | Graphics.HCENTER);
                    dialogFont.drawString(graphics, CONSTANTS.text[50], 88, 122, Graphics.TOP | Graphics.HCENTER);
                    drawSoftkey(graphics, SOFTKEY_LEFT, CONSTANTS.text[51]);
                    drawSoftkey(graphics, SOFTKEY_RIGHT, CONSTANTS.text[52]);
                    return;
                }
            case SCREEN_GALLERY:
                {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setColor(16777215);
                    // Film strip look: white bars top and bottom with 13 holes each, 13 pixels
                    // apart, and the status panel image as the lower strip.
                    graphics.fillRect(0, 0, 176, GALLERY_BAR_HEIGHT);
                    graphics.setClip(0, GALLERY_BAR_HEIGHT + WINDOW_OFFSET_Y + FIELD_HEIGHT + BOTTOM_FRAME_HEIGHT - 1, 176,
                            GALLERY_BAR_HEIGHT);
                    graphics.drawImage(imgPanel, 0, GALLERY_BAR_HEIGHT + WINDOW_OFFSET_Y + FIELD_HEIGHT + BOTTOM_FRAME_HEIGHT - 1,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    // film strip holes above and below the picture
                    for (int i = 0; i < 13; i++) {
                        graphics.fillRect(6 + i * 13, GALLERY_BAR_HEIGHT / 2, 6, 6);
                        graphics.fillRect(6 + i * 13, 195 - GALLERY_BAR_HEIGHT, 6, 6);
                    }
                    graphics.setClip(WINDOW_OFFSET_X, WINDOW_OFFSET_Y + GALLERY_BAR_HEIGHT, FIELD_WIDTH, FIELD_HEIGHT);
                    // Beaten levels show their picture and name; others show the front image and
                    // question marks.
                    if (gallery_level < unlocked_levels) {
                        graphics.drawImage(backgroundImg, WINDOW_OFFSET_X, WINDOW_OFFSET_Y + GALLERY_BAR_HEIGHT,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 220);
                        if (_languageID == 1) {
                            labelFont.drawString(graphics, (gallery_level + 1) + ". " + CONSTANTS.text[27 + gallery_level],
                                    88, 195, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            textFont.drawString(graphics, (gallery_level + 1) + ". " + CONSTANTS.text[27 + gallery_level],
                                    88, 195, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        graphics.drawImage(imgFront, WINDOW_OFFSET_X, WINDOW_OFFSET_Y + GALLERY_BAR_HEIGHT,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 220);
                        if (_languageID == 1) {
                            labelFont.drawString(graphics, (gallery_level + 1) + ". ???", 88, 195,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            textFont.drawString(graphics, (gallery_level + 1) + ". ???", 88, 195,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    graphics.setClip(0, GALLERY_BAR_HEIGHT, 176, FIELD_HEIGHT + WINDOW_OFFSET_Y + BOTTOM_FRAME_HEIGHT);
                    graphics.drawImage(imgFrameLeft, 0, FRAME_SIDE_Y + GALLERY_BAR_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(imgFrameRight, 176, FRAME_SIDE_Y + GALLERY_BAR_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawImage(imgFrameTop, 0, GALLERY_BAR_HEIGHT, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(imgFrameBottom, 0, WINDOW_OFFSET_Y + FIELD_HEIGHT + GALLERY_BAR_HEIGHT - 1,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 220);
                    // Arrows show that more pictures lie to either side within 0 to 9.
                    if (gallery_level < 9) {
                        if (_languageID == 1) {
                            labelFont.drawString(graphics, ">", 171, 196, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            textFont.drawString(graphics, ">", 171, 196, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                    if (gallery_level > 0) {
                        if (_languageID == 1) {
                            labelFont.drawString(graphics, "<", 5, 196, Graphics.TOP | Graphics.LEFT);
                        } else {
                            textFont.drawString(graphics, "<", 5, 196, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    drawSoftkey(graphics, SOFTKEY_RIGHT, CONSTANTS.text[5]);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * One frame: advance state, then request a repaint and wait for it, so paint sees the state of
     * this step before the next one.
     */
    public final void tick(long gameTime) {
        updateScreen();
        repaint();
        serviceRepaints();
    }

    /**
     * Pauses automatically when the canvas is hidden during active play, not during intro or
     * result phases, and stops sound through SoundManager.stop(-1).
     */
    public final void hideNotify() {
        if (current_screen == SCREEN_PLAY && !level_intro && !level_over) {
            current_screen = SCREEN_PAUSE;
            pause_menu = 1;
        }
        SoundManager.stop(-1);
    }

    /**
     * Redraws at once when the canvas becomes visible again.
     */
    public final void showNotify() {
        repaint();
        serviceRepaints();
    }

    /**
     * Number right-aligned at LEVEL_NUMBER_X and text left-aligned 12 pixels after it, one row per
     * LEVEL_ROW_HEIGHT.
     */
    public static final void drawNumberedEntry(Graphics graphics, FontRenderer font, int row, String str) {
        font.drawString(graphics, (row + 1) + ".", LEVEL_NUMBER_X, LEVEL_LIST_Y + row * LEVEL_ROW_HEIGHT,
                Graphics.TOP | Graphics.RIGHT);
        font.drawString(graphics, str, LEVEL_NAME_X, LEVEL_LIST_Y + row * LEVEL_ROW_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Converts the argument to a frame time: positive values give 1000000 / fps milliseconds, so
     * 6000 gives 166; 0 gives no wait; a negative value gives 10 ms and runLoop then skips tick.
     */
    public final void setFrameRate(int fps) {
        this.fps = fps;
        sleep = fps >= 0 ? fps != 0 ? 1000000 / fps : 0 : 10;
    }

    /**
     * Relative names are taken from /res/, so fl.png becomes /res/fl.png. Any failure returns
     * null, so a missing image shows up later where its size or pixels are used.
     */
    public static final Image loadImage(String name) {
        if (name.charAt(0) != '/') {
            name = "/res/" + name;
        }
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An interrupt ends the wait early without an error.
     */
    public static final void sleepMillis(int time) {
        try {
            Thread.sleep(time);
            return;
        } catch (InterruptedException e) {
            return;
        }
    }

    /**
     * Calls tick, then waits out the rest of the frame: the delay is the frame time minus the time
     * since the previous target, clamped to 0 to sleep. With sleep 166 and 40 ms spent, 126 ms are
     * slept as 50, 50 and 26. frameTime becomes now plus delay, the planned start of the next
     * frame; stopped is checked only between frames.
     */
    public final void runLoop(Display display, int width, int height) {
        start();
        display.setCurrent(this);
        long frameTime = System.currentTimeMillis();
        while (!stopped) {
            if (fps >= 0) {
                tick(frameTime);
            }
            long now = System.currentTimeMillis();
            int delay;
            if ((delay = sleep - (int) (now - frameTime)) < 0) {
                delay = 0;
            } else if (delay > sleep) {
                delay = sleep;
            }
            frameTime = now + delay;
            for (; delay > 50; delay -= 50) {
                sleepMillis(50);
            }
            sleepMillis(delay);
        }
    }

    /**
     * Asks the platform to open buyURL, then ends the MIDlet whether or not the request succeeded.
     */
    public static final void openLink() {
        try {
            lineMidlet.instance.platformRequest(buyURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lineMidlet.instance.notifyDestroyed();
    }

    /**
     * Reads the buy link settings for the current language from the JAD.
     */
    public static final void loadAppProperties() {
        try {
            // Languages 1 to 7 map to one URL and label property pair each; any other id keeps the
            // previous values.
            switch (_languageID) {
                case 1:
                    buyURL = lineMidlet.instance.getAppProperty("HO-URL-en-GB");
                    buyLabel = lineMidlet.instance.getAppProperty("HO-Label-en-GB");
                    break;
                case 2:
                    buyURL = lineMidlet.instance.getAppProperty("HO-URL-fr-FR");
                    buyLabel = lineMidlet.instance.getAppProperty("HO-Label-fr-FR");
                    break;
                case 3:
                    buyURL = lineMidlet.instance.getAppProperty("HO-URL-de-DE");
                    buyLabel = lineMidlet.instance.getAppProperty("HO-Label-de-DE");
                    break;
                case 4:
                    buyURL = lineMidlet.instance.getAppProperty("HO-URL-it-IT");
                    buyLabel = lineMidlet.instance.getAppProperty("HO-Label-it-IT");
                    break;
                case 5:
                    buyURL = lineMidlet.instance.getAppProperty("HO-URL-es-ES");
                    buyLabel = lineMidlet.instance.getAppProperty("HO-Label-es-ES");
                    break;
                case 6:
                    buyURL = lineMidlet.instance.getAppProperty("HO-URL-cs-CZ");
                    buyLabel = lineMidlet.instance.getAppProperty("HO-Label-cs-CZ");
                    break;
                case 7:
                    buyURL = lineMidlet.instance.getAppProperty("HO-URL-en-US");
                    buyLabel = lineMidlet.instance.getAppProperty("HO-Label-en-US");
                    break;
                default:
                    break;
            }
            // A URL of 10 characters or fewer counts as no link. Otherwise the buy setup property
            // decides: a value containing menu keeps the menu entry, and one containing exit
            // offers the link on exit; without menu, MENU_ITEMS drops by one.
            if (buyURL.length() > 10) {
                String buySetup = lineMidlet.instance.getAppProperty("HO-BuySetup");
                String lowercaseBuySetup = buySetup.toLowerCase();
                if (lowercaseBuySetup.indexOf("menu") >= 0) {
                    linkEnabled = true;
                } else {
                    linkEnabled = false;
                    MENU_ITEMS--;
                }
                if (lowercaseBuySetup.indexOf("exit") >= 0) {
                    exitEnabled = true;
                } else {
                    exitEnabled = false;
                }
            } else {
                exitEnabled = false;
                linkEnabled = false;
                MENU_ITEMS--;
            }
            return;
        } catch (Exception e) {
            exitEnabled = false;
            linkEnabled = false;
            MENU_ITEMS--;
            return;
        }
    }

    /**
     * Loads one group of game images per loading frame.
     */
    public static final void loadGameImages() {
        // Frame 1 loads nothing so the empty bar is shown first; frames 2 to 5 load one group
        // each, and the collector runs between the frame images and the blob image.
        switch (frameCounter) {
            case 1:
                return;
            case 2:
                imgFrameLeft = loadImage("fl.png");
                imgFrameRight = loadImage("fr.png");
                imgFrameTop = loadImage("ft.png");
                imgFrameBottom = loadImage("fb.png");
                imgPanel = loadImage("panel.png");
                System.gc();
                imgBlob = loadImage("blob.png");
                return;
            case 3:
                imgEnemyCursor = loadImage("e.png");
                return;
            case 4:
                imgCurtainLeft = loadImage("dl.png");
                imgCurtainRight = loadImage("dr.png");
                return;
            case 5:
                pipImg = loadImage("p1.png");
                break;
            default:
                break;
        }
    }

    /**
     * Creates the fonts, the highscore table and the menu texts, one step per loading frame.
     */
    public static final void initLevelAssets() {
        // Runs on frames 11 to 15 of the loading screen; updateScreen also calls it on frame 10
        // and after 15, which have no step.
        switch (frameCounter) {
            case 11:
                dialogFont = new FontRenderer(0);
                creditsFont = new FontRenderer(4);
                headlineFont = new FontRenderer(5);
                labelFont = new FontRenderer(7);
                return;
            case 12:
                statusFont = new FontRenderer(3);
                return;
            case 13:
                highlightFont = new FontRenderer(1);
                normalFont = new FontRenderer(0);
                disabledFont = new FontRenderer(2);
                return;
            case 14:
                // Scores start from the defaults and are then replaced by the stored table; a
                // store error leaves the defaults.
                save_data.resetScores(lineMidlet.scoreCount, lineMidlet.scoreDefaults);
                try {
                    save_data.loadScores(_recstore);
                    return;
                } catch (RecordStoreException e) {
                    return;
                }
            case 15:
                CONSTANTS.loadTexts(_languageID);
                // With the link, the menu takes text[41] onward and entry 6 takes the buy label if
                // one is set. Without it MENU_ITEMS is 7, and the last entry skips one text,
                // taking text[48], so text[47] is left out.
                menu_list = new String[MENU_ITEMS];
                if (linkEnabled) {
                    for (int i = 0; i < MENU_ITEMS; i++) {
                        menu_list[i] = CONSTANTS.text[41 + i];
                        if (i == 6 && buyLabel != null) {
                            menu_list[i] = buyLabel;
                        }
                    }
                } else {
                    for (int i = 0; i < MENU_ITEMS; i++) {
                        if (i + 1 == MENU_ITEMS) {
                            menu_list[i] = CONSTANTS.text[41 + i + 1];
                        } else {
                            menu_list[i] = CONSTANTS.text[41 + i];
                        }
                    }
                }
                // Entry 2 combines the sound label with the word from text[15] when sound is on or
                // text[16] when off.
                menu_list[2] = CONSTANTS.text[43] + " " + CONSTANTS.text[15 + (sound ? 0 : 1)];
                break;
            default:
                break;
        }
    }

    /**
     * Positions the menu list 24 pixels below the title and top bar; bgImgMenu stacks two row
     * images, so a row is half its height and rows are 3 pixels apart. Needs the images loaded by
     * setScreen(SCREEN_SPLASH).
     */
    public static final void computeMenuLayout() {
        MENU_REL_POS_Y = imgTitle.getHeight() + imgTopBar.getHeight() + 24;
        MENU_REL_POS_IHEIGHT = bgImgMenu.getHeight() / 2;
        MENU_REL_POS_HEIGHT = MENU_REL_POS_IHEIGHT + 3;
        ballWidth = imgPlayer.getWidth() / 3;
    }

    /**
     * Computes the positions of the screen items from the loaded images.
     */
    public static final void computeLayout() {
        // Needs the frame, panel, blob, player, cursor, title and top-bar images plus textFont; a
        // null image throws here.
        FRAME_WIDTH = imgFrameLeft.getWidth();
        RIGHT_FRAME_WIDTH = imgFrameRight.getWidth();
        FRAME_HEIGHT = imgFrameTop.getHeight();
        BOTTOM_FRAME_HEIGHT = imgFrameBottom.getHeight();
        PANNEL_HEIGHT = imgPanel.getHeight();
        WINDOW_OFFSET_X = FRAME_WIDTH;
        WINDOW_OFFSET_Y = FRAME_HEIGHT;
        // The field is what the frames and the 13-pixel soft-key strip leave of the 176 by 220
        // screen.
        FIELD_WIDTH = 176 - FRAME_WIDTH - RIGHT_FRAME_WIDTH;
        FIELD_HEIGHT = 220 - PANNEL_HEIGHT - FRAME_HEIGHT - BOTTOM_FRAME_HEIGHT - 13;
        // Cells are 2 by 2 pixels, so a 160-pixel-wide field gives 80 columns. FIELD_SIZE is taken
        // now, before the grid is widened by 6 columns and 8 rows, so coverage is measured against
        // the narrower count.
        PLAYFIELD_WIDTH = FIELD_WIDTH / 2;
        PLAYFIELD_HEIGHT = FIELD_HEIGHT / 2;
        FIELD_SIZE = PLAYFIELD_WIDTH * PLAYFIELD_HEIGHT;
        cells = new int[PLAYFIELD_HEIGHT * PLAYFIELD_WIDTH];
        System.out.println("FRAME_WIDTH: " + WINDOW_OFFSET_X);
        System.out.println("FRAME_HEIGHT: " + WINDOW_OFFSET_Y);
        System.out.println("GROUND_WIDTH: " + FIELD_WIDTH);
        System.out.println("GROUND_HEIGHT: " + FIELD_HEIGHT);
        System.out.println("GROUND_AREA: " + FIELD_SIZE);
        System.out.println("PLAYFIELD_WIDTH: " + PLAYFIELD_WIDTH);
        System.out.println("PLAYFIELD_HEIGHT: " + PLAYFIELD_HEIGHT);
        // The picture and the front image are offset by 6 pixels against the field, matching the
        // translation used for the playfield image and the sprites.
        SHADOW_OFFSET_X = 6;
        SHADOW_OFFSET_Y = 6;
        shadowSX = -SHADOW_OFFSET_X;
        shadowSY = -SHADOW_OFFSET_Y;
        FRONT_SX = SHADOW_OFFSET_X;
        FRONT_SY = SHADOW_OFFSET_Y;
        // The widened grid adds cells that drawPlayingField fills with wall; the cells array
        // allocated above is replaced there with the widened size.
        PLAYFIELD_WIDTH += 6;
        PLAYFIELD_HEIGHT += 8;
        ballWidth = imgPlayer.getWidth() / 3;
        ballHeight = imgPlayer.getHeight();
        // The enemy sheet is bigCursorSize tall with small frames half that size; sizes in cells
        // are half the pixel sizes.
        bigCursorSize = imgEnemyCursor.getHeight();
        smallCursorSize = imgEnemyCursor.getHeight() / 2;
        smallCursorCells = smallCursorSize / 2;
        bigCursorCells = bigCursorSize / 2;
        sparkSize = bigCursorCells;
        // Status panel: the lives and field bubbles share a row and the time and score bubbles the
        // row above; the lives squares are a quarter of the bubble wide and spread across it, and
        // the time bar is 16 pixels narrower than the bubble.
        BLOB_LIVES_X = 44;
        BLOB_LIVES_Y = 207 - PANNEL_HEIGHT - 1;
        GRID_START_X = BLOB_LIVES_X - (imgBlob.getWidth() - 8) / 2;
        GRID_Y = BLOB_LIVES_Y + imgBlob.getHeight() / 2 + 2;
        GRID_CELL_WIDTH = imgBlob.getWidth() / 4;
        GRID_CELL_HEIGHT = imgBlob.getHeight() / 3;
        GRID_LEN = GRID_CELL_WIDTH + (imgBlob.getWidth() - 4 - GRID_CELL_WIDTH * 3) / 3;
        BLOB_FIELD_X = 132;
        BLOB_FIELD_Y = BLOB_LIVES_Y;
        FIELD_TEXT_X = BLOB_FIELD_X;
        FIELD_TEXT_Y = BLOB_FIELD_Y + imgBlob.getHeight() / 2 + 2;
        BLOB_TIME_X = 35;
        BLOB_TIME_Y = 207 - imgBlob.getHeight() - imgBlob.getHeight() / 3 - 1;
        BLOB_BAR_START_X = BLOB_TIME_X - (imgBlob.getWidth() - 16) / 2;
        BLOB_BAR_START_Y = BLOB_TIME_Y + imgBlob.getHeight() / 2 + 2;
        BLOB_BAR_MAX_WIDTH = imgBlob.getWidth() - 16;
        BLOB_BAR_MAX_HEIGHT = imgBlob.getHeight() / 3;
        BLOB_SCORE_X = 141;
        BLOB_SCORE_Y = BLOB_TIME_Y;
        SCORE_TEXT_X = BLOB_SCORE_X;
        SCORE_TEXT_Y = BLOB_BAR_START_Y;
        RESULT_TEXT_Y = FIELD_HEIGHT / 2;
        SCORE_LABEL_X = 88;
        SCORE_VALUE_X = 88;
        SKIP_TEXT_Y = 207 - PANNEL_HEIGHT - BOTTOM_FRAME_HEIGHT - 1;
        SCORE_TOP_Y = WINDOW_OFFSET_Y + 4;
        SCORE_ROW_HEIGHT = 30;
        GALLERY_BAR_HEIGHT = PANNEL_HEIGHT / 3;
        FRAME_SIDE_Y = 220 - PANNEL_HEIGHT - BOTTOM_FRAME_HEIGHT - 13;
        PAGE_HEADER_BOTTOM_Y = imgTitle.getHeight() + imgTopBar.getHeight() + 5;
        PAGE_FOOTER_Y = 200;
        PAGE_HEADER_Y = PAGE_HEADER_BOTTOM_Y + 5;
        HIGHSCORE_ROW_1_Y = PAGE_HEADER_Y + 12 + 3;
        HIGHSCORE_ROW_HEIGHT = 17;
        PAGE_FOOTER_TEXT_Y = PAGE_FOOTER_Y - 1;
        dialogWidth = 142;
        dialogHeight = 60;
        selectionWidth = 50;
        selectionHeight = 16;
        // dialogTextY is 5 pixels inside the top of the dialog: 110 - 30 + 5 = 85.
        dialogTextY = 110 - dialogHeight / 2 + 5;
        dialogTextX = 88;
        FIRST_COLUMN_OFFSET = 5;
        TEXT_WIDTH = 176 - FIRST_COLUMN_OFFSET * 2;
        TEXT_TOP_Y = PAGE_HEADER_BOTTOM_Y + 2;
        LINE_HEIGHT = textFont.lineHeight();
        TEXT_HEIGHT = PAGE_FOOTER_Y - PAGE_HEADER_BOTTOM_Y;
        LEVELS_Y = WINDOW_OFFSET_Y + 4;
        LEVEL_LIST_Y = LEVELS_Y + 12 + 4;
        LEVEL_NUMBER_X = WINDOW_OFFSET_X + 24;
        LEVEL_NAME_X = LEVEL_NUMBER_X + 12;
        LEVEL_ROW_HEIGHT = 12;
        // Intro title 24 pixels below the frame, icons at twice that height, and the description
        // below both.
        INTRO_TITLE_Y = WINDOW_OFFSET_Y + 24;
        INTRO_ICONS_Y = INTRO_TITLE_Y * 2;
        INTRO_TEXT_Y = INTRO_TITLE_Y + INTRO_ICONS_Y + WINDOW_OFFSET_Y;
        INTRO_ICONS_X = WINDOW_OFFSET_X * 2;
        INTRO_ICON_SPACING = bigCursorSize * 2;
        INTRO_TEXT_WIDTH = 176 - FRAME_WIDTH - RIGHT_FRAME_WIDTH - 12;
    }

    /**
     * Switches to a screen and prepares it. Any exception in the setup ends the call silently,
     * possibly after current_screen has already changed.
     */
    public static final void setScreen(int screenID) {
        try {
            switch (screenID) {
                // SCREEN_INTRO only sets flags and leaves current_screen unchanged.
                case SCREEN_INTRO:
                    is_drawing = true;
                    flash = true;
                    break;
                case SCREEN_PLAY:
                    // startLevel runs before current_screen changes, so short_intro still sees the
                    // previous screen: from the level list or menu the intro is short, after a
                    // completed level it is long.
                    startLevel(current_level);
                    short_intro = current_screen == SCREEN_LEVELS || current_screen == SCREEN_MENU;
                    current_screen = SCREEN_PLAY;
                    frameCounter = 0;
                    level_intro = true;
                    break;
                case SCREEN_MENU:
                    current_screen = SCREEN_MENU;
                    current_menu = 0;
                    // Leaving a level releases the grid, picture and effects, and restores two
                    // spare lives for the next game.
                    cells = null;
                    num_player_lives = 2;
                    backgroundImg = null;
                    level_animations = null;
                    System.gc();
                    sleepMillis(1);
                    if (sound) {
                        SoundManager.play(0);
                    }
                    break;
                case SCREEN_MENU_CURTAIN:
                    current_screen = SCREEN_MENU_CURTAIN;
                    frameCounter = 0;
                    break;
                case SCREEN_SPLASH1:
                    frameCounter = 0;
                    current_screen = SCREEN_SPLASH1;
                    break;
                case SCREEN_LEVELS:
                    current_screen = SCREEN_LEVELS;
                    current_level = 0;
                    // Preselects the newest playable level: unlocked_levels, or level 9 once all
                    // ten are beaten.
                    if (unlocked_levels == 10) {
                        selected_level = 9;
                        break;
                    }
                    selected_level = unlocked_levels;
                    break;
                case SCREEN_BEST:
                    current_screen = SCREEN_BEST;
                    frameCounter = 0;
                    break;
                case SCREEN_LEVEL_RESET:
                    current_screen = SCREEN_LEVEL_RESET;
                    frameCounter = 0;
                    break;
                case SCREEN_LEVEL_COMP:
                    current_screen = SCREEN_LEVEL_COMP;
                    frameCounter = 0;
                    result_step = 0;
                    try {
                        // Scores the level just won; updateScreen has already advanced
                        // current_level, so current_level - 1 indexes its data. Time pays ((800 -
                        // used_time) * 1000 / 6000 + 1) * 90, so used_time 200 gives (100 + 1) *
                        // 90 = 9090.
                        level_score[3] = 0;
                        level_score[0] = ((TIME_LIMIT - used_time) * 1000 / 6000 + 1) * 15 * 6;
                        level_score[3] += level_score[0];
                        level_score[1] = scoreForPercent(total_cells_coverage * 100 / FIELD_SIZE);
                        level_score[3] += level_score[1];
                        // Removed cursors: starting hostile plus extra, minus the remaining
                        // CURSORS_COUNT, plus 1 because the count includes the main cursor. Two
                        // hostile and one extra with one removed gives (3 - 3 + 1) * 2000 = 2000.
                        level_score[2] = (level_data[6 * (current_level - 1) + 2] + level_data[6 * (current_level - 1)]
                                - CURSORS_COUNT + 1) * 2000;
                        level_score[3] += level_score[2];
                        game_score += level_score[3];
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case SCREEN_SPLASH:
                    current_screen = SCREEN_SPLASH;
                    frameCounter = 0;
                    imgSplash = loadImage("splash.png");
                    imgIntro = loadImage("intro.png");
                    imgTitle = loadImage("title.png");
                    imgTopBar = loadImage("caption.png");
                    // Unlike loadImage, Image.createImage throws when the file is missing, which
                    // ends setScreen through the outer handler.
                    bgImgMenu = Image.createImage("/res/mi.png");
                    imgFront = loadImage("front.png");
                    imgPlayer = loadImage("p.png");
                    System.gc();
                    break;
                case SCREEN_HELP:
                    current_screen = SCREEN_HELP;
                    scroller_text_position = 0;
                    // Lines per page come from the region between header and footer;
                    // scroller_max_position is the last start line that still fills a page and is
                    // negative when the text fits.
                    MAX_SCROLLER_LEN = textFont.countLines(textFont.splitString(CONSTANTS.text[14]), TEXT_WIDTH);
                    scroller_line_count = MAX_SCROLLER_LEN;
                    scroller_one_page = (PAGE_FOOTER_Y - PAGE_HEADER_BOTTOM_Y) / LINE_HEIGHT;
                    scroller_max_position = scroller_line_count - scroller_one_page;
                    break;
                case SCREEN_ABOUT:
                    current_screen = SCREEN_ABOUT;
                    scroller_text_position = 0;
                    MAX_SCROLLER_LEN = textFont.countLines(
                            textFont.splitString(CONSTANTS.text[13] + " " + lineMidlet.version), TEXT_WIDTH);
                    scroller_line_count = MAX_SCROLLER_LEN;
                    scroller_one_page = (PAGE_FOOTER_Y - PAGE_HEADER_BOTTOM_Y) / LINE_HEIGHT;
                    scroller_max_position = scroller_line_count - scroller_one_page;
                    break;
                case SCREEN_GAME_COMPLETED:
                    cells = null;
                    System.gc();
                    sleepMillis(1);
                    current_screen = SCREEN_GAME_COMPLETED;
                    frameCounter = 0;
                    scroller_text_position = 0;
                    break;
                case SCREEN_HIGHSCORES:
                    current_screen = SCREEN_HIGHSCORES;
                    try {
                        save_data.loadScores(_recstore);
                        break;
                    } catch (RecordStoreException e) {
                        break;
                    }
                // Saves scores and closes the store now; updateScreen ends the MIDlet 30 frames
                // later.
                case SCREEN_EXIT:
                    current_screen = SCREEN_EXIT;
                    frameCounter = 0;
                    cells = null;
                    backgroundImg = null;
                    System.gc();
                    try {
                        Thread.sleep(100L);
                        save_data.saveScores(_recstore, 1, null, null);
                        _recstore.closeRecordStore();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case SCREEN_LOADING:
                    current_screen = SCREEN_LOADING;
                    frameCounter = 0;
                    // Reads the stored settings, creating the store on the first run, then the buy
                    // properties that set MENU_ITEMS before initLevelAssets builds the menu.
                    storeSettings(1);
                    loadAppProperties();
                    break;
                case SCREEN_CONFIRM_EXIT:
                    dialog_choice = 1;
                    current_screen = SCREEN_CONFIRM_EXIT;
                    break;
                case SCREEN_CONFIRM_QUIT:
                    dialog_choice = 1;
                    current_screen = SCREEN_CONFIRM_QUIT;
                    break;
                case SCREEN_CREDITS:
                    current_screen = SCREEN_CREDITS;
                    frameCounter = 0;
                    try {
                        logoImg = Image.createImage("/handsonlogo.png");
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case SCREEN_LANGUAGE:
                    current_screen = SCREEN_LANGUAGE;
                    frameCounter = 0;
                    current_menu = 0;
                    // The language menu needs textFont before the loading screen creates the other
                    // fonts.
                    textFont = new FontRenderer(0);
                    break;
                case SCREEN_INFO:
                    current_screen = SCREEN_INFO;
                    frameCounter = 0;
                    break;
                case SCREEN_GALLERY:
                    current_screen = SCREEN_GALLERY;
                    gallery_level = 0;
                    try {
                        backgroundImg = null;
                        System.gc();
                        // The gallery opens on picture 1 when a level is beaten, else on the front
                        // image.
                        if (unlocked_levels > 0) {
                            backgroundImg = loadImage((gallery_level + 1) + ".png");
                        } else {
                            backgroundImg = imgFront;
                        }
                        System.gc();
                        sleepMillis(10);
                    } catch (Exception e) {}
                    sleepMillis(100);
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Advances the current screen by one frame after incrementing frameCounter; timed screens move
     * on here once their frame count passes.
     */
    public static final void updateScreen() {
        frameCounter++;
        switch (current_screen) {
            case SCREEN_INTRO:
                return;
            case SCREEN_PLAY:
                // The level ends at 75 percent coverage, but only while no effect is playing, so
                // the last score popup finishes first.
                if (total_cells_coverage * 100 / FIELD_SIZE >= 75 && animation_count == 0 && !level_over && !level_intro) {
                    level_over = true;
                    // Stores progress: the first save writes the just-finished level index, then
                    // current_level advances, is capped at 10, and the larger of it and the stored
                    // value is written and kept in unlocked_levels. Finishing level index 2 with 2
                    // unlocked stores 3.
                    storeSettings(0);
                    frameCounter = 0;
                    current_level++;
                    int reached;
                    if ((reached = current_level) >= 10) {
                        reached = 10;
                    }
                    storeSettings(1);
                    int saved = current_level;
                    current_level = max(reached, unlocked_levels);
                    storeSettings(0);
                    if (unlocked_levels < current_level) {
                        unlocked_levels = current_level;
                    }
                    current_level = saved;
                    if (sound) {
                        SoundManager.play(1);
                    }
                    return;
                }
                // The long intro clears time and coverage at frame 31 and ends after frame 76; the
                // short one ends at frame 30.
                if (level_intro && !short_intro) {
                    if (frameCounter == 31) {
                        total_cells_coverage = 0;
                        used_time = 0;
                    } else if (frameCounter > 76) {
                        level_intro = false;
                        frameCounter = 0;
                        total_cells_coverage = 0;
                        used_time = 0;
                    }
                }
                if (level_intro && short_intro && frameCounter >= 30) {
                    level_intro = false;
                    frameCounter = 0;
                    total_cells_coverage = 0;
                    used_time = 0;
                }
                // After 40 result frames a win shows the level score; a loss frees the level and
                // records the score through finishLevel.
                if (level_over && frameCounter >= 40) {
                    level_over = false;
                    if (win_level) {
                        setScreen(SCREEN_LEVEL_COMP);
                        return;
                    }
                    cells = null;
                    backgroundImg = null;
                    System.gc();
                    sleepMillis(1);
                    finishLevel();
                    return;
                }
                // Cursors move before the player, so movePlayer checks against their new
                // positions; used_time advances only while IS_DEBUG is true.
                if (!level_intro && !level_over) {
                    updateCursors();
                    movePlayer();
                    if (IS_DEBUG) {
                        used_time++;
                        return;
                    }
                }
                break;
            case SCREEN_MENU_CURTAIN:
                if (frameCounter > 30) {
                    setScreen(SCREEN_MENU);
                    return;
                }
                break;
            case SCREEN_SPLASH1:
                if (frameCounter > 20) {
                    setScreen(SCREEN_MENU);
                    return;
                }
                break;
            case SCREEN_LEVELS:
                return;
            case SCREEN_LEVEL_COMP:
                if (frameCounter >= 5 && result_step == 0) {
                    result_step = 1;
                    frameCounter = 0;
                    return;
                }
                break;
            case SCREEN_SPLASH:
                if (frameCounter > 40) {
                    imgSplash = null;
                    imgIntro = null;
                    System.gc();
                    sleepMillis(100);
                    setScreen(SCREEN_LANGUAGE);
                    computeMenuLayout();
                    return;
                }
                break;
            case SCREEN_GAME_COMPLETED:
                if (frameCounter > 30) {
                    finishLevel();
                    return;
                }
                break;
            case SCREEN_EXIT:
                if (frameCounter > 30) {
                    lineMidlet.instance.notifyDestroyed();
                    return;
                }
                break;
            case SCREEN_LOADING:
                // Frames 1 to 9 load images, later frames build fonts, scores and texts, and after
                // frame 20 the layout is computed and the menu opens.
                if (frameCounter < 10) {
                    loadGameImages();
                } else {
                    initLevelAssets();
                }
                if (frameCounter > 20) {
                    computeLayout();
                    computeMenuLayout();
                    setScreen(SCREEN_MENU);
                    return;
                }
                break;
            case SCREEN_CREDITS:
                // The credits stay 20 frames, then lead to the splash, or end the game after an
                // exit confirmation.
                if (frameCounter > 20) {
                    logoImg = null;
                    System.gc();
                    sleepMillis(100);
                    if (exitUnlocked) {
                        exitGame();
                        return;
                    }
                    setScreen(SCREEN_SPLASH);
                    return;
                }
                break;
            case SCREEN_INFO:
                // With exit confirmed, the info screen ends the game after 40 frames.
                if (frameCounter > 40 && exitUnlocked) {
                    System.gc();
                    sleepMillis(100);
                    exitGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves all enemy cursors and checks them against the player's trail.
     */
    public static final void updateCursors() {
        // The main cursor flashes for frames 76 to 99 of every 100.
        // While flashing it stands still and can cut the trail from a distance; see
        // lineCollidesPlayer.
        if (flash_marked) {
            flash = frameCounter % 100 >= 76;
        }
        // Runs over regular cursors and bonus entries alike, two ints each.
        for (int k = 0; k < 2 * (CURSORS_COUNT + BONUS_NUM); k += 2) {
            x = enemyCursorData[k] >> 16 & 0xffff;
            y = enemyCursorData[k] & 0xffff;
            // Velocity halves are signed 16-bit values: dx of -3 is stored as 65533 and
            // extractDelta returns 65533 - 65536 = -3.
            dx = extractDelta(enemyCursorData[k + 1], 0);
            dy = extractDelta(enemyCursorData[k + 1], 1);
            nextX = x + (lock_cursor ? 0 : dx);
            nextY = y + (lock_cursor ? 0 : dy);
            isMainCursor = k == 0;
            // reverseDirection may change dx, dy, nextX and nextY through the shared fields before
            // the move is stored.
            reverseDirection(k / 2);
            // Regular cursors hit when their square touches a trail segment, including the open
            // one to the player; bonus entries use collisionPlayerCur with a 6-cell span instead.
            if (k < 2 * CURSORS_COUNT && isCursorColliding(x, y, k == 0)
                    || k >= 2 * CURSORS_COUNT && k < 2 * (CURSORS_COUNT + BONUS_NUM)
                    && collisionPlayerCur(x, y, x + 6, y + 6, 6, 6, true)) {
                loseLife();
            }
            // the main cursor stands still while it flashes
            if ((!flash || k != 0) && total_cells_coverage * 100 / FIELD_SIZE < 75) {
                // Once coverage reaches 75 percent nothing is written back, so every cursor
                // freezes while the level ends.
                enemyCursorData[k] = (nextX & 0xffff) << 16 | nextY & 0xffff;
                enemyCursorData[k + 1] = (dx & 0xffff) << 16 | dy & 0xffff;
            }
        }
    }

    /**
     * Builds a fresh level: loads picture (level + 1).png, creates the playfield image and its
     * translated graphics, resets level flags and effects, draws the walls, then places cursors
     * and the player. drawPlayingField must run before loadLevel, and BONUS_NUM must be 0 before
     * it because it sizes enemyCursorData.
     */
    public static final void startLevel(int level) {
        backgroundImg = loadImage((level + 1) + ".png");
        imgPlayfield = Image.createImage(FIELD_WIDTH, FIELD_HEIGHT);
        g_img_playfield = imgPlayfield.getGraphics();
        g_img_playfield.translate(-SHADOW_OFFSET_X, -SHADOW_OFFSET_Y);
        System.gc();
        sleepMillis(1);
        is_drawing = false;
        corner_index = 2;
        flash = false;
        level_intro = true;
        level_over = false;
        result_step = 0;
        win_level = true;
        time_out = false;
        level_animations = new int[40];
        animation_count = 0;
        flash_loss = false;
        old_direction = -1;
        System.gc();
        sleepMillis(1);
        System.gc();
        sleepMillis(11);
        drawPlayingField();
        BONUS_NUM = 0;
        loadLevel(level);
        reset_player();
        playerCursorData[0] = 131074;
    }

    /**
     * Places the enemy cursors of the level near the field center with random directions.
     */
    public static final int loadLevel(int level) {
        int turn = 0;
        int level_index = level * 6;
        HOSTILE_CURSORS_COUNT = level_data[level_index];
        // The count includes the main cursor: level data with 2 hostile and 1 extra gives 4
        // cursors.
        CURSORS_COUNT = HOSTILE_CURSORS_COUNT + level_data[level_index + 2] + 1;
        enemyCursorData = new int[(CURSORS_COUNT + BONUS_NUM) * 2];
        for (int line = 0; line < 2 * CURSORS_COUNT; line += 2) {
            // Start cells lie near the field centre: FIELD_WIDTH / 2 is the width in cells, halved
            // again, plus 0 to 4 from randomInt.
            int col = FIELD_WIDTH / 2 / 2 + randomInt(0, 5);
            int row = FIELD_HEIGHT / 2 / 2 + randomInt(0, 5);
            enemyCursorData[line] = (col & 0xffff) << 16 | row & 0xffff;
            // Each cursor starts at 45 degrees plus -15 to 15, with the sign pair chosen by its
            // order. Speed 3 at exactly 45 degrees gives 3 * 71 / 100 = 2 on both axes.
            int dir = 2 * (turn++ & 3);
            int angle_delta = randomInt(0, 31) - 15;
            // The main cursor takes the fifth level entry as speed, hostile cursors the second and
            // extra ones the fourth.
            int speed = line == 0 ? level_data[level_index + 4]
                    : level_data[level_index + 1 + (line / 2 <= HOSTILE_CURSORS_COUNT ? 0 : 2)];
            int speedX = enemy_speeds(1, speed, 45, angle_delta);
            int speedY = enemy_speeds(-1, speed, 45, angle_delta);
            int vX = speedX * rotationDirections[dir];
            int vY = speedY * rotationDirections[dir + 1];
            enemyCursorData[line + 1] = (vX & 0xffff) << 16 | vY & 0xffff;
        }
        for (int i = 0; i < BONUS_NUM; i++) {
            // Bonus entries get one fixed packed position each and no velocity word is written for
            // them here.
            enemyCursorData[2 * (CURSORS_COUNT + i)] = 1310740;
        }
        flash_marked = level_data[level_index + 5] == 1;
        return 1;
    }

    /**
     * Reads the newest corner and the player's cell before the switch; only the play branch uses
     * them.
     */
    public static final void handleKey(int key) {
        int cornerX = playerCursorData[corner_index] >> 16 & 0xffff;
        int cornerY = playerCursorData[corner_index] & 0xffff;
        int px = playerCursorData[0] >> 16 & 0xffff;
        int py = playerCursorData[0] & 0xffff;
        switch (current_screen) {
            case SCREEN_PLAY:
                // In play, keys first serve the intro and result phases: a lost level ignores
                // them, the long intro ignores the first 15 frames, a key during result frames 6
                // to 15 jumps to frame 15 and a later one ends the phase, and a key during an
                // intro skips it.
                if (level_over && !win_level) {
                    return;
                }
                if (level_intro && !short_intro && frameCounter <= 15) {
                    return;
                }
                if (level_over && !level_intro && frameCounter > 5 && frameCounter <= 15) {
                    frameCounter = 15;
                    return;
                }
                if (level_over && !level_intro && frameCounter > 15) {
                    level_over = false;
                    if (win_level) {
                        setScreen(SCREEN_LEVEL_COMP);
                        return;
                    }
                    storeSettings(0);
                    return;
                }
                if (level_intro) {
                    level_intro = false;
                    frameCounter = 0;
                    total_cells_coverage = 0;
                    used_time = 0;
                    return;
                }
                // Play keys are ignored while frameCounter still equals the frame of the last
                // horizontal turn.
                if (frameCounter - old_direction > 0 && !level_intro) {
                    switch (key) {
                        case KEY_LEFT:
                            {
                                // Turning horizontal while not already moving horizontally stores
                                // the current cell as a corner, unless it is already the newest
                                // corner; this happens on the wall too, and movePlayer sets
                                // corner_index back to 2 when a trail starts.
                                if (absVal(extractDelta(playerCursorData[1], 0)) != absVal(-1)
                                        && (cornerX != px || cornerY != py)) {
                                    playerCursorData[++corner_index] = playerCursorData[0];
                                    old_direction = frameCounter;
                                }
                                // The velocity holds one step per axis with x in the upper half,
                                // and movePlayer moves twice this per frame; left stores 0xffff
                                // there, which reads back as -1.
                                playerCursorData[1] = 0;
                                playerCursorData[1] &= 0xffff;
                                playerCursorData[1] |= 0xffff0000;
                                break;
                            }
                        case KEY_UP:
                            {
                                if (absVal(extractDelta(playerCursorData[1], 1)) != absVal(-1)
                                        && (cornerX != px || cornerY != py)) {
                                    playerCursorData[++corner_index] = playerCursorData[0];
                                }
                                playerCursorData[1] = 0;
                                // Up stores 0xffff in the lower half for dy -1; down stores 1.
                                playerCursorData[1] &= ~0xffff;
                                playerCursorData[1] |= 0xffff;
                                break;
                            }
                        case KEY_RIGHT:
                            {
                                if (absVal(extractDelta(playerCursorData[1], 0)) != absVal(1)
                                        && (cornerX != px || cornerY != py)) {
                                    playerCursorData[++corner_index] = playerCursorData[0];
                                    old_direction = frameCounter;
                                }
                                playerCursorData[1] = 0;
                                playerCursorData[1] &= 0xffff;
                                playerCursorData[1] |= 0x10000;
                                break;
                            }
                        case KEY_DOWN:
                            {
                                if (absVal(extractDelta(playerCursorData[1], 1)) != absVal(1)
                                        && (cornerX != px || cornerY != py)) {
                                    playerCursorData[++corner_index] = playerCursorData[0];
                                }
                                playerCursorData[1] = 0;
                                playerCursorData[1] &= ~0xffff;
                                playerCursorData[1] |= 1;
                                break;
                            }
                        case KEY_SOFT_LEFT:
                            if (cheatUsed) {
                                // With the cheat, the left soft key fills the polygon last built
                                // by closeArea.
                                filledArea();
                            }
                            break;
                        case KEY_SOFT_RIGHT:
                            if (!level_intro && !level_over) {
                                current_screen = SCREEN_PAUSE;
                                pause_menu = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case SCREEN_MENU:
                // The menu selection wraps at both ends of the list.
                switch (key) {
                    case KEY_UP:
                        if (current_menu > 0) {
                            current_menu--;
                            break;
                        }
                        current_menu = MENU_ITEMS - 1;
                        break;
                    case KEY_DOWN:
                        if (current_menu < MENU_ITEMS - 1) {
                            current_menu++;
                            break;
                        }
                        current_menu = 0;
                        break;
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                        handleMenuAction(current_menu);
                        break;
                    case KEY_SOFT_RIGHT:
                        setScreen(SCREEN_CONFIRM_EXIT);
                        break;
                    default:
                        break;
                }
                return;
            case SCREEN_MENU_CURTAIN:
                if (frameCounter >= 30) {
                    switch (key) {
                        case KEY_SOFT_LEFT:
                            setScreen(SCREEN_MENU);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case SCREEN_SPLASH1:
                setScreen(SCREEN_MENU);
                return;
            case SCREEN_LEVELS:
                switch (key) {
                    case KEY_UP:
                        // Selection runs over 0 to unlocked_levels, the beaten levels plus the
                        // next, or 0 to 9 once all ten are beaten, wrapping at both ends.
                        if (selected_level > 0) {
                            selected_level--;
                            break;
                        }
                        if (unlocked_levels == 10) {
                            selected_level = unlocked_levels - 1;
                            break;
                        }
                        selected_level = unlocked_levels;
                        break;
                    case KEY_DOWN:
                        if (unlocked_levels == 10) {
                            if (selected_level < unlocked_levels - 1) {
                                selected_level++;
                                break;
                            }
                            selected_level = 0;
                            break;
                        }
                        if (selected_level < unlocked_levels) {
                            selected_level++;
                            break;
                        }
                        selected_level = 0;
                        break;
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                        // The chosen level starts with a short intro because current_screen is
                        // still the level list when setScreen runs.
                        current_level = selected_level;
                        setScreen(SCREEN_PLAY);
                        if (sound) {
                            SoundManager.stop(0);
                        }
                        break;
                    case KEY_SOFT_RIGHT:
                        setScreen(SCREEN_MENU);
                        break;
                    default:
                        break;
                }
                return;
            case SCREEN_LEVEL_COMP:
                // The first key shows the whole table by jumping to frame 17, when all four values
                // are visible; the next starts the following level, or the end screen after level
                // 10.
                if (result_step == 1 && frameCounter < 17) {
                    frameCounter = 17;
                    return;
                }
                level_intro = true;
                setScreen(current_level >= 10 ? SCREEN_GAME_COMPLETED : SCREEN_PLAY);
                return;
            case SCREEN_HELP:
            case SCREEN_ABOUT:
                // key sequence left, fire, right unlocks the fill cheat
                if (cheat_step == 0 && key == KEY_LEFT) {
                    cheat_step++;
                } else if (cheat_step == 1 && key == KEY_FIRE) {
                    cheat_step++;
                } else if (cheat_step == 2 && key == KEY_RIGHT) {
                    cheatUsed = true;
                } else {
                    cheat_step = 0;
                }
                // The cheat check runs for every key, so left, fire and right still do their
                // normal work here while up and down scroll.
                if (key == KEY_UP && scroller_text_position >= 0) {
                    if (scroller_text_position <= 0) {
                        scroller_text_position = 0;
                        return;
                    }
                    scroller_text_position--;
                    return;
                }
                if (key == KEY_DOWN) {
                    if (scroller_text_position < scroller_max_position) {
                        scroller_text_position++;
                        return;
                    }
                    break;
                }
                if (key == KEY_SOFT_RIGHT) {
                    if (help_from_pause) {
                        help_from_pause = false;
                        current_screen = SCREEN_PAUSE;
                        return;
                    }
                    setScreen(SCREEN_MENU);
                    return;
                }
                break;
            case SCREEN_GAME_COMPLETED:
                if (frameCounter > 5) {
                    finishLevel();
                    return;
                }
                break;
            case SCREEN_HIGHSCORES:
                if (key == KEY_SOFT_RIGHT) {
                    setScreen(SCREEN_MENU);
                    return;
                }
                if (key == KEY_SOFT_LEFT) {
                    current_screen = SCREEN_CONFIRM_RESET;
                    dialog_choice = 1;
                    return;
                }
                break;
            case SCREEN_PAUSE:
                if (key == KEY_SOFT_RIGHT) {
                    current_screen = SCREEN_PLAY;
                    return;
                }
                if (key == KEY_UP) {
                    if (pause_menu > 1) {
                        pause_menu--;
                        return;
                    }
                    pause_menu = 4;
                    return;
                }
                if (key == KEY_DOWN) {
                    if (pause_menu < 4) {
                        pause_menu++;
                        return;
                    }
                    pause_menu = 1;
                    return;
                }
                if (key != KEY_SOFT_LEFT && key != KEY_FIRE) {
                    break;
                }
                // Entry 2 toggles sound and saves it at once; entry 3 opens help and remembers to
                // return here; entry 4 asks before quitting.
                switch (pause_menu) {
                    case 1:
                        current_screen = SCREEN_PLAY;
                        break;
                    case 2:
                        sound = !sound;
                        menu_list[2] = CONSTANTS.text[43] + " " + CONSTANTS.text[15 + (sound ? 0 : 1)];
                        storeSettings(0);
                        break;
                    case 3:
                        help_from_pause = true;
                        setScreen(SCREEN_HELP);
                        scroller_text_position = 0;
                        break;
                    case 4:
                        setScreen(SCREEN_CONFIRM_QUIT);
                        break;
                    default:
                        break;
                }
                return;
            case SCREEN_CONFIRM_EXIT:
                if (key == KEY_UP) {
                    if (dialog_choice > 0) {
                        dialog_choice--;
                        return;
                    }
                    dialog_choice = 1;
                    return;
                }
                if (key == KEY_DOWN) {
                    if (dialog_choice < 1) {
                        dialog_choice++;
                        return;
                    }
                    dialog_choice = 0;
                    return;
                }
                if (key == KEY_SOFT_RIGHT) {
                    current_screen = SCREEN_MENU;
                    return;
                }
                if (key != KEY_FIRE && key != KEY_SOFT_LEFT) {
                    break;
                }
                // Confirming stops sound and shows the credits with exitUnlocked set, which then
                // lead to exitGame.
                if (dialog_choice == 0) {
                    SoundManager.stop(-1);
                    exitUnlocked = true;
                    setScreen(SCREEN_CREDITS);
                    return;
                }
                if (dialog_choice == 1) {
                    current_screen = SCREEN_MENU;
                    return;
                }
                break;
            case SCREEN_CONFIRM_QUIT:
                if (key == KEY_UP) {
                    if (dialog_choice > 0) {
                        dialog_choice--;
                        return;
                    }
                    dialog_choice = 1;
                    return;
                }
                if (key == KEY_DOWN) {
                    if (dialog_choice < 1) {
                        dialog_choice++;
                        return;
                    }
                    dialog_choice = 0;
                    return;
                }
                if (key == KEY_SOFT_RIGHT) {
                    current_screen = SCREEN_PAUSE;
                    return;
                }
                if (key != KEY_SOFT_LEFT && key != KEY_FIRE) {
                    break;
                }
                // Quitting records the score; finishLevel may pick the highscore screen, but the
                // menu set right after replaces it.
                if (dialog_choice == 0) {
                    finishLevel();
                    setScreen(SCREEN_MENU);
                    return;
                }
                current_screen = SCREEN_PAUSE;
                return;
            case SCREEN_CONFIRM_RESET:
                if (key == KEY_UP) {
                    if (dialog_choice > 0) {
                        dialog_choice--;
                        return;
                    }
                    dialog_choice = 1;
                    return;
                }
                if (key == KEY_DOWN) {
                    if (dialog_choice < 1) {
                        dialog_choice++;
                        return;
                    }
                    dialog_choice = 0;
                    return;
                }
                if (key == KEY_SOFT_RIGHT) {
                    current_screen = SCREEN_HIGHSCORES;
                    return;
                }
                if (key != KEY_SOFT_LEFT && key != KEY_FIRE) {
                    break;
                }
                // Confirming zeroes every score and saves the table; a store error is ignored.
                if (dialog_choice == 0) {
                    try {
                        for (int i = 0; i < lineMidlet.scoreCount; i++) {
                            SaveData.scores[i] = 0;
                        }
                        save_data.saveScores(_recstore, 1, null, null);
                    } catch (RecordStoreException e) {}
                }
                current_screen = SCREEN_HIGHSCORES;
                return;
            case SCREEN_CREDITS:
                // After the exit confirmation with exitEnabled, the right soft key quits and the
                // left opens the buy link.
                if (exitUnlocked && exitEnabled) {
                    if (key == KEY_SOFT_RIGHT) {
                        exitGame();
                        return;
                    }
                    if (key == KEY_SOFT_LEFT) {
                        openLink();
                        return;
                    }
                }
                break;
            case SCREEN_LANGUAGE:
                if (key == KEY_UP) {
                    if (current_menu > 0) {
                        current_menu--;
                        return;
                    }
                    current_menu = 5;
                    return;
                }
                if (key == KEY_DOWN) {
                    if (current_menu < 5) {
                        current_menu++;
                        return;
                    }
                    current_menu = 0;
                    return;
                }
                if (key != KEY_SOFT_LEFT && key != KEY_FIRE) {
                    break;
                }
                // Languages are numbered from 1, so the top entry gives _languageID 1.
                _languageID = current_menu + 1;
                setScreen(SCREEN_LOADING);
                return;
            case SCREEN_INFO:
                if (key == KEY_SOFT_RIGHT) {
                    if (!exitUnlocked) {
                        setScreen(SCREEN_MENU);
                        return;
                    }
                    lineMidlet.instance.notifyDestroyed();
                    return;
                }
                if (key == KEY_SOFT_LEFT) {
                    openLink();
                    return;
                }
                break;
            case SCREEN_GALLERY:
                // Moving within 0 to 9 reloads the picture; levels not yet beaten get a null
                // picture, and paint shows the front image for them.
                if (key == KEY_RIGHT) {
                    if (gallery_level < 9) {
                        gallery_level++;
                    }
                    backgroundImg = null;
                    System.gc();
                    if (gallery_level < unlocked_levels) {
                        backgroundImg = loadImage((gallery_level + 1) + ".png");
                    } else {
                        backgroundImg = null;
                    }
                    System.gc();
                    sleepMillis(20);
                    return;
                }
                if (key == KEY_LEFT) {
                    if (gallery_level > 0) {
                        gallery_level--;
                    }
                    backgroundImg = null;
                    System.gc();
                    if (gallery_level < unlocked_levels) {
                        backgroundImg = loadImage((gallery_level + 1) + ".png");
                    } else {
                        backgroundImg = null;
                    }
                    System.gc();
                    sleepMillis(20);
                    return;
                }
                if (key == KEY_SOFT_RIGHT) {
                    backgroundImg = null;
                    sleepMillis(10);
                    setScreen(SCREEN_MENU);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Indices follow menu_list order: 0 play, 1 gallery, 2 sound, 3 scores, 4 help, 5 about, 6
     * info screen when the link is enabled or else exit confirmation, 7 exit confirmation.
     */
    public static final void handleMenuAction(int menuitem) {
        switch (menuitem) {
            case 0:
                if (sound) {
                    SoundManager.stop(0);
                }
                game_score = 0;
                total_cells_coverage = 0;
                used_time = 0;
                num_player_lives = 2;
                // A first game starts level 0 directly; otherwise the player picks from the level
                // list.
                if (unlocked_levels == 0) {
                    current_level = 0;
                    setScreen(SCREEN_PLAY);
                    return;
                }
                setScreen(SCREEN_LEVELS);
                return;
            case 1:
                setScreen(SCREEN_GALLERY);
                return;
            case 2:
                {
                    if (sound) {
                        SoundManager.stop(0);
                    }
                    sound = !sound;
                    menu_list[2] = CONSTANTS.text[43] + " " + CONSTANTS.text[15 + (sound ? 0 : 1)];
                    // Saving sound writes the level byte too, so current_level is briefly set to
                    // unlocked_levels to keep the stored progress unchanged.
                    int saved = current_level;
                    current_level = unlocked_levels;
                    storeSettings(0);
                    current_level = saved;
                    return;
                }
            case 3:
                setScreen(SCREEN_HIGHSCORES);
                return;
            case 4:
                setScreen(SCREEN_HELP);
                return;
            case 5:
                setScreen(SCREEN_ABOUT);
                return;
            case 6:
                if (linkEnabled) {
                    setScreen(SCREEN_INFO);
                    return;
                }
                setScreen(SCREEN_CONFIRM_EXIT);
                return;
            case 7:
                setScreen(SCREEN_CONFIRM_EXIT);
                break;
            default:
                break;
        }
    }

    /**
     * Writes value into the cell when in range; on the play screen it also counts cells that
     * weren't wall before, which gives the fill size.
     */
    public static final void fillMap(int cellX, int cellY, int value, boolean field) {
        if (!inRange(cellX, cellY)) {
            return;
        }
        if (current_screen == SCREEN_PLAY && getCell(cellX, cellY) != CELL_MASK_WALL) {
            filled_cells++;
        }
        cells[cellY * PLAYFIELD_WIDTH + cellX] = value;
    }

    /**
     * Accepts 0 to PLAYFIELD_WIDTH and 0 to PLAYFIELD_HEIGHT, both ends included.
     */
    public static final boolean inRange(int fX, int fY) {
        if (fX >= 0 && fX <= PLAYFIELD_WIDTH && fY >= 0 && fY <= PLAYFIELD_HEIGHT) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 outside inRange, and 0 when the lookup throws, such as when cells is null.
     */
    public static final int getCell(int cellX, int cellY) {
        try {
            if (!inRange(cellX, cellY)) {
                return -1;
            }
            return cells[cellY * PLAYFIELD_WIDTH + cellX];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns 0 when both points are the same cell and -2 otherwise; findCrossing uses 0 to skip a
     * move that goes nowhere, and movePlayer uses -2 to tell a landing away from the newest
     * corner.
     */
    public static final int getCellCollision(int x1, int y1, int x2, int y2) {
        if (x1 == x2 && y1 == y2) {
            return 0;
        }
        return -2;
    }

    /**
     * Tests two axis-aligned segments for overlap.
     */
    public static final boolean lineCollide(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Orders each segment's ends along its axis, then overlaps the two ranges; touching ends
        // count. (0,5)-(10,5) and (3,9)-(3,0) give x ranges 0 to 10 and 3 to 3 and y ranges 5 to 5
        // and 0 to 9, so they collide.
        if (ax1 == ax2) {
            if (ay1 > ay2) {
                int swap = ay1;
                ay1 = ay2;
                ay2 = swap;
            }
        } else if (ax1 > ax2) {
            int swap = ax1;
            ax1 = ax2;
            ax2 = swap;
        }
        if (bx1 == bx2) {
            if (by1 > by2) {
                int swap = by1;
                by1 = by2;
                by2 = swap;
            }
        } else if (bx1 > bx2) {
            int swap = bx1;
            bx1 = bx2;
            bx2 = swap;
        }
        if (ax1 > bx2) {
            return false;
        }
        if (ax2 < bx1) {
            return false;
        }
        if (ay2 < by1) {
            return false;
        }
        if (ay1 > by2) {
            return false;
        }
        return true;
    }

    /**
     * Bounces the current enemy cursor off walls; the main cursor also gets a new random angle.
     */
    public static final void reverseDirection(int cursornumber) {
        // Works on the shared x, y, dx, dy, nextX and nextY that updateCursors has just unpacked for
        // this cursor.
        int testX = nextX;
        int testY = nextY;
        boolean rotated = false;
        // On a wall hit it tries a vertical bounce, then a horizontal one, and otherwise keeps a
        // full reversal without testing it; the two tests look from nextX and nextY, and the move
        // is then recomputed from x and y.
        if (isWall(testX, testY)) {
            rotated = true;
            dy = -dy;
            if (isWall(nextX + dx, nextY + dy)) {
                dx = -dx;
                dy = -dy;
                if (isWall(nextX + dx, nextY + dy)) {
                    dy = -dy;
                }
            }
            nextX = x + dx;
            nextY = y + dy;
        }
        // Only the main cursor takes a new angle: getDirection finds its heading, a random -15 to
        // 15 is added, and a component above the speed is replaced so the other gets 1. The signs
        // from the bounce are kept.
        if (rotated && isMainCursor) {
            int signDX = sign(dx);
            int signDY = sign(dy);
            int direction = getDirection(dx, dy);
            int angle_delta = randomInt(0, 31) - 15;
            int speed = cursornumber == 0 ? level_data[6 * current_level + 4]
                    : level_data[6 * current_level + 1 + (cursornumber < HOSTILE_CURSORS_COUNT ? 0 : 2)];
            int speedX = enemy_speeds(1, speed, direction, angle_delta);
            int speedY = enemy_speeds(-1, speed, direction, angle_delta);
            if (speedX > speed) {
                speedX = speed - 1;
                speedY = 1;
            }
            if (speedY > speed) {
                speedY = speed - 1;
                speedX = 1;
            }
            dx = speedX * signDX;
            dy = speedY * signDY;
        }
    }

    public static final boolean isWall(int x2, int y2) {
        // A cursor covers a square of bigCursorCells or smallCursorCells from (x2, y2); any wall
        // cell inside it counts as a hit.
        for (int i = x2; i < x2 + (isMainCursor ? bigCursorCells : smallCursorCells); i++) {
            for (int j = y2; j < y2 + (isMainCursor ? bigCursorCells : smallCursorCells); j++) {
                if (getCell(i, j) == CELL_MASK_WALL) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the player and handles starting, extending and closing the trail.
     */
    public static final void movePlayer() {
        // Running out of time sets the lives to 0, so the following loseLife ends the game with
        // time_out set.
        if (TIME_LIMIT - used_time <= 0) {
            num_player_lives = 0;
            time_out = true;
            loseLife();
        }
        if (flash_loss && frameCounter % 8 == 0) {
            flash_loss = false;
        }
        x = playerCursorData[0] >> 16 & 0xffff;
        y = playerCursorData[0] & 0xffff;
        dx = extractDelta(playerCursorData[1], 0);
        dy = extractDelta(playerCursorData[1], 1);
        // The player moves 2 cells per frame and stops at the edges, keeping nextX in 1 to
        // PLAYFIELD_WIDTH - 2 and nextY in 1 to PLAYFIELD_HEIGHT - 4.
        nextX = x + dx * 2;
        nextY = y + dy * 2;
        if (nextX <= 0 || nextX >= PLAYFIELD_WIDTH - 1) {
            nextX = x;
            playerCursorData[1] = 0;
        }
        if (nextY <= 0 || nextY >= PLAYFIELD_HEIGHT - 2 - 1) {
            nextY = y;
            playerCursorData[1] = 0;
        }
        // Standing on an open cell means a trail is in progress.
        is_drawing = getCell(x, y) != CELL_MASK_WALL;
        // A flashing main cursor close to the trail costs a life before the move.
        if (lineCollidesPlayer()) {
            loseLife();
            return;
        }
        if (is_drawing && findCrossing(x, y, nextX, nextY)) {
            // Reaching the trail's own start after turning is refused and the player stays put.
            // Otherwise cursors on the trail cost a life, and a clean return closes the area and
            // ends the trail.
            if (crossing_point == playerCursorData[2] && corner_index > 2) {
                nextX = x;
                nextY = y;
                return;
            }
            old_direction = -1;
            for (int i = 0; i < 2 * CURSORS_COUNT; i += 2) {
                if (isCursorColliding(enemyCursorData[i] >> 16 & 0xffff, enemyCursorData[i] & 0xffff, i == 0)) {
                    loseLife();
                    return;
                }
            }
            closeArea();
            corner_index = 2;
            is_drawing = false;
            playerCursorData[1] = 0;
        }
        if (!is_drawing) {
            // Leaving the wall starts a trail at the crossing cell. When the cell halfway along
            // the two-cell step is open, closeArea runs at once with the landing cell as the end
            // point.
            if (findCrossing(x, y, nextX, nextY)) {
                if (!canStartTrail()) {
                    playerCursorData[1] = 0;
                    return;
                }
                corner_index = 2;
                playerCursorData[corner_index] = crossing_point;
                is_drawing = true;
                if (getCell((x + nextX) / 2, (y + nextY) / 2) != CELL_MASK_WALL) {
                    crossing_point = (nextX & 0xffff) << 16 | nextY & 0xffff;
                    closeArea();
                }
            }
        } else {
            for (int i = 0; i < 2 * CURSORS_COUNT; i += 2) {
                if (isCursorColliding(enemyCursorData[i] >> 16 & 0xffff, enemyCursorData[i] & 0xffff, i == 0)) {
                    loseLife();
                    return;
                }
            }
            // While drawing, cursors touching the trail cost a life; then a step back along the
            // last segment from its corner removes that corner.
            int current_corner_x = playerCursorData[corner_index] >> 16 & 0xffff;
            int current_corner_y = playerCursorData[corner_index] & 0xffff;
            if (current_corner_x == x && current_corner_y == y) {
                int prev_corner_x = playerCursorData[corner_index - 1] >> 16 & 0xffff;
                int prev_corner_y = playerCursorData[corner_index - 1] & 0xffff;
                // moving back along the last segment removes the corner
                if (sign(dx) == sign(prev_corner_x - x) && sign(dy) == sign(prev_corner_y - y)) {
                    corner_index--;
                }
            }
            int last_corner_x = playerCursorData[corner_index] >> 16 & 0xffff;
            int last_corner_y = playerCursorData[corner_index] & 0xffff;
            // Crossing an earlier part of the trail costs a life, unless the landing cell is the
            // newest corner.
            if (collisionPlayerCur(x, y, nextX, nextY, dx, dy, false)
                    && getCellCollision(last_corner_x, last_corner_y, nextX, nextY) == -2) {
                loseLife();
                return;
            }
        }
        // Past 75 percent coverage the player no longer moves.
        if (total_cells_coverage * 100 / FIELD_SIZE < 75) {
            playerCursorData[0] = (nextX & 0xffff) << 16 | nextY & 0xffff;
        }
    }

    /**
     * Puts the player on a fixed start cell and stops it.
     */
    public static final void reset_player() {
        playerCursorData[0] = 131074;
        playerCursorData[1] = 0;
    }

    /**
     * Finds where a straight move crosses the border between wall and open field.
     */
    public static final boolean findCrossing(int x1, int y1, int x2, int y2) {
        // Scans cell by cell along the straight move and stops at the first change between wall
        // and open. crossing_point is always the wall cell of the pair: moving from wall cell 10
        // to open cell 11 gives 10, moving from open 11 into wall 12 gives 12.
        if (getCellCollision(x1, y1, x2, y2) == 0) {
            return false;
        }
        int current = getCell(x1, y1);
        if (x1 == x2) {
            int step = y1 > y2 ? -1 : 1;
            for (int pos = y1; pos != y2; pos += step) {
                int next = getCell(x1, pos + step);
                if (current == CELL_MASK_WALL && next != CELL_MASK_WALL
                        || current != CELL_MASK_WALL && next == CELL_MASK_WALL) {
                    crossing_point = (x1 & 0xffff) << 16 | (current == CELL_MASK_WALL ? pos : pos + step);
                    return true;
                }
                current = next;
            }
        } else {
            int step = x1 > x2 ? -1 : 1;
            for (int pos = x1; pos != x2; pos += step) {
                int next = getCell(pos + step, y1);
                if (current == CELL_MASK_WALL && next != CELL_MASK_WALL
                        || current != CELL_MASK_WALL && next == CELL_MASK_WALL) {
                    crossing_point = ((current == CELL_MASK_WALL ? pos : pos + step) & 0xffff) << 16 | y1;
                    return true;
                }
                current = next;
            }
        }
        return false;
    }

    /**
     * Returns the signed 16-bit half of a packed value: part 0 is the upper half, part 1 the lower.
     */
    public static final int extractDelta(int packed, int part) {
        int value;
        // Values above 32768 are negative: 0xfffe reads as 65534 - 65536 = -2.
        if ((value = packed >> 16 * (1 - part) & 0xffff) > 32768) {
            return value - 65536;
        }
        return value;
    }

    /**
     * Draws the trail as 2-pixel lines: each stored segment, then the open segment from the newest
     * corner to the player. The first segment starts one cell past the trail start, which is a
     * wall cell, so the line begins on open ground.
     */
    public static final void drawTrail(Graphics graphics) {
        if (is_drawing) {
            graphics.setColor(15693823);
            int i;
            for (i = 2; i < corner_index; i++) {
                int x1 = playerCursorData[i] >> 16 & 0xffff;
                int y1 = playerCursorData[i] & 0xffff;
                int x2 = playerCursorData[i + 1] >> 16 & 0xffff;
                int y2 = playerCursorData[i + 1] & 0xffff;
                if (x1 == x2) {
                    if (corner_index > 2 && i == 2) {
                        y1 += sign(y2 - y1);
                    }
                    graphics.fillRect(x1 * 2 + WINDOW_OFFSET_X, min(y1, y2) * 2 + WINDOW_OFFSET_Y, 2,
                            (absVal(y1 - y2) + 1) * 2);
                } else {
                    if (corner_index > 2 && i == 2) {
                        x1 += sign(x2 - x1);
                    }
                    graphics.fillRect(min(x1, x2) * 2 + WINDOW_OFFSET_X, y1 * 2 + WINDOW_OFFSET_Y,
                            (absVal(x1 - x2) + 1) * 2, 2);
                }
            }
            int x1 = playerCursorData[i] >> 16 & 0xffff;
            int y1 = playerCursorData[i] & 0xffff;
            int x2 = playerCursorData[0] >> 16 & 0xffff;
            int y2 = playerCursorData[0] & 0xffff;
            if (x1 == x2) {
                if (corner_index == 2) {
                    y1 += sign(y2 - y1);
                }
                graphics.fillRect(x1 * 2 + WINDOW_OFFSET_X, min(y1, y2) * 2 + WINDOW_OFFSET_Y, 2,
                        (absVal(y1 - y2) + 1) * 2);
                return;
            }
            if (corner_index == 2) {
                x1 += sign(x2 - x1);
            }
            graphics.fillRect(min(x1, x2) * 2 + WINDOW_OFFSET_X, y1 * 2 + WINDOW_OFFSET_Y, (absVal(x1 - x2) + 1) * 2, 2);
        }
    }

    /**
     * Starts the test one cell past (x1, y1) in the step's direction, so the cell the player
     * stands on, the end of the open segment, doesn't hit itself. Stored segments are tested while
     * drawing, and withHead adds the open segment to the player.
     */
    public static final boolean collisionPlayerCur(int x1, int y1, int x2, int y2, int stepX, int stepY,
            boolean withHead) {
        int fromX = x1;
        int fromY = y1;
        if (stepX != 0) {
            fromX = x1 + (stepX > 0 ? 1 : -1);
        }
        if (stepY != 0) {
            fromY = y1 + (stepY > 0 ? 1 : -1);
        }
        if (!is_drawing) {
            return false;
        }
        int i;
        for (i = 2; i < corner_index; i++) {
            if (lineCollide(fromX, fromY, x2, y2, playerCursorData[i] >> 16 & 0xffff, playerCursorData[i] & 0xffff,
                    playerCursorData[i + 1] >> 16 & 0xffff, playerCursorData[i + 1] & 0xffff)) {
                return true;
            }
        }
        if (withHead) {
            if (!is_drawing) {
                return false;
            }
            if (lineCollide(fromX, fromY, x2, y2, playerCursorData[i] >> 16 & 0xffff, playerCursorData[i] & 0xffff,
                    playerCursorData[0] >> 16 & 0xffff, playerCursorData[0] & 0xffff)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the lost-life effect at the player, puts the player back on the trail start and drops
     * the trail. Going below 0 lives ends the level as a loss, and the sound plays only on the
     * play screen.
     */
    public static final void loseLife() {
        addLevel_animations(1, 0, playerCursorData[0] >> 16 & 0xffff, playerCursorData[0] & 0xffff);
        playerCursorData[0] = playerCursorData[2];
        playerCursorData[1] = 0;
        is_drawing = false;
        corner_index = 2;
        if (--num_player_lives < 0) {
            if (current_screen == SCREEN_PLAY && sound) {
                SoundManager.play(3);
            }
            win_level = false;
            level_over = true;
            frameCounter = 0;
            if (!IS_DEBUG) {
                num_player_lives++;
            }
        }
    }

    public static final int sign(int value) {
        if (value == 0) {
            return 0;
        }
        if (value > 0) {
            return 1;
        }
        return -1;
    }

    /**
     * True for a wall cell whose four neighbours are wall too, inside a filled area; the wall walk
     * skips such cells so it follows the border.
     */
    public static final boolean isSurrounded(int cellX, int cellY) {
        if (getCell(cellX - 1, cellY) == CELL_MASK_WALL && getCell(cellX + 1, cellY) == CELL_MASK_WALL
                && getCell(cellX, cellY - 1) == CELL_MASK_WALL
                && getCell(cellX, cellY + 1) == CELL_MASK_WALL
                && getCell(cellX, cellY) == CELL_MASK_WALL) {
            return true;
        }
        return false;
    }

    /**
     * Compares the step from old_point to trail_cursor_point with the step to
     * possible_cursor_point; a different sign on either axis means the walk turns, so only turning
     * points are recorded.
     */
    public static final boolean cur_corner_changed() {
        if (sign((possible_cursor_point >> 16 & 0xffff) - (trail_cursor_point >> 16 & 0xffff))
                == sign((trail_cursor_point >> 16 & 0xffff) - (old_point >> 16 & 0xffff))
                && sign((possible_cursor_point & 0xffff) - (trail_cursor_point & 0xffff))
                == sign((trail_cursor_point & 0xffff) - (old_point & 0xffff))) {
            return false;
        }
        return true;
    }

    /**
     * Walks one step along the wall edge; returns true when the start of the trail is reached.
     */
    public static final boolean stepTrail() {
        int cx = trail_cursor_point >> 16 & 0xffff;
        int cy = trail_cursor_point & 0xffff;
        boolean moved = false;
        int dir = 0;
        // Tries right, down, left and up in that order, dir 0 to 3, and takes the first border
        // wall cell that isn't the previous one. Reaching the trail start ends the walk.
        while (dir < 4) {
            int nx = cx + ((dir & 1) == 0 ? 1 - dir : 0);
            int ny = cy + ((dir & 1) == 1 ? 2 - dir : 0);
            if (getCell(nx, ny) != CELL_MASK_WALL || ((nx & 0xffff) << 16 | ny & 0xffff) == old_point
                    || isSurrounded(nx, ny)) {
                dir++;
                continue;
            }
            possible_cursor_point = (nx & 0xffff) << 16 | ny & 0xffff;
            if (possible_cursor_point == playerCursorData[2]) {
                return true;
            }
            if (cur_corner_changed()) {
                playertrail_points[++trail_count] = trail_cursor_point;
            }
            old_point = trail_cursor_point;
            trail_cursor_point = possible_cursor_point;
            moved = true;
            break;
        }
        // With no candidate the walk continues straight: the next cell is the current one plus its
        // last step.
        if (!moved) {
            int previous = trail_cursor_point;
            trail_cursor_point = ((trail_cursor_point >> 16 & 0xffff)
                    + ((trail_cursor_point >> 16 & 0xffff) - (old_point >> 16 & 0xffff)) & 0xffff) << 16
                    | (trail_cursor_point & 0xffff) + ((trail_cursor_point & 0xffff) - (old_point & 0xffff));
            old_point = previous;
        }
        return false;
    }

    /**
     * Fills the enclosed polygon, paints the revealed picture and adds the score.
     */
    public static final void filledArea() {
        // maxX and maxY start at 2 and the minimums at 1000, so the box shrinks to the polygon's
        // corners.
        minX = 1000;
        minY = 1000;
        maxX = 2;
        maxY = 2;
        filled_cells = 0;
        for (int i = 0; i <= trail_count; i++) {
            int px = playertrail_points[i] >> 16 & 0xffff;
            int py = playertrail_points[i] & 0xffff;
            if (px < minX) {
                minX = px;
            }
            if (px > maxX) {
                maxX = px;
            }
            if (py < minY) {
                minY = py;
            }
            if (py > maxY) {
                maxY = py;
            }
        }
        // Scans each column of the box: cells inside the polygon become wall and count when new,
        // and each run of inside cells is painted from the picture once it ends; a run reaching
        // the bottom row is painted through it, starting one cell higher.
        for (int px = minX; px <= maxX; px++) {
            int segment_start = -1;
            for (int py = minY; py <= maxY; py++) {
                if (isInsidePolygon(px, py)) {
                    if (getCell(px, py) != CELL_MASK_WALL) {
                        filled_cells++;
                    }
                    if (segment_start == -1) {
                        segment_start = py;
                    }
                    cells[py * PLAYFIELD_WIDTH + px] = CELL_MASK_WALL;
                } else if (segment_start != -1) {
                    g_img_playfield.setClip(px * 2, segment_start * 2, 2, 2 * (py - segment_start));
                    g_img_playfield.drawImage(backgroundImg, FRONT_SX, FRONT_SY, Graphics.TOP | Graphics.LEFT);
                    segment_start = -1;
                }
                if (py == maxY && segment_start != -1) {
                    g_img_playfield.setClip(px * 2, (segment_start - 1) * 2, 2, 2 * (py - segment_start + 1 + 1));
                    g_img_playfield.drawImage(backgroundImg, FRONT_SX, FRONT_SY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Then the trail itself becomes wall and the white border is drawn.
        closeTrail();
        drawFilledAreas();
        if (cheatUsed) {
            filled_cells += 5000;
        }
        total_cells_coverage += filled_cells;
        // Points grow faster than area: a fill of 100 per mille of FIELD_SIZE earns (100 * 100 /
        // 10 + 5 * 100) / 10 = 150, and 200 per mille earns 500.
        filled_cells = scoreForPerMille(filled_cells * 1000 / FIELD_SIZE);
        game_score += filled_cells;
        int textX;
        // The score popup is kept 15 cells from the left, right and top edges and 20 from the
        // bottom.
        if ((textX = crossing_point >> 16 & 0xffff) > PLAYFIELD_WIDTH - 15) {
            textX = PLAYFIELD_WIDTH - 15;
        } else if (textX < 15) {
            textX = 15;
        }
        int textY;
        if ((textY = crossing_point & 0xffff) <= 15) {
            textY = 15;
        } else if (textY > PLAYFIELD_HEIGHT - 20) {
            textY = PLAYFIELD_HEIGHT - 20;
        }
        if (filled_cells != 0) {
            addLevel_animations(0, filled_cells, textX, textY);
        }
    }

    /**
     * Casts a ray from the cell to the right edge and counts crossed polygon edges, including the
     * closing edge; an odd count means inside. An edge only counts when an end lies above the row,
     * so a ray through a corner or along a horizontal edge isn't counted twice.
     */
    public static final boolean isInsidePolygon(int px, int py) {
        int crossings = 0;
        for (int n = 0; n < trail_count; n++) {
            if (lineCollide(px, py, PLAYFIELD_WIDTH, py, playertrail_points[n] >> 16 & 0xffff,
                    playertrail_points[n] & 0xffff, playertrail_points[n + 1] >> 16 & 0xffff,
                    playertrail_points[n + 1] & 0xffff)
                    && (py - (playertrail_points[n] & 0xffff) > 0 || py - (playertrail_points[n + 1] & 0xffff) > 0)) {
                crossings++;
            }
        }
        if (lineCollide(px, py, PLAYFIELD_WIDTH, py, playertrail_points[trail_count] >> 16 & 0xffff,
                playertrail_points[trail_count] & 0xffff, playertrail_points[0] >> 16 & 0xffff,
                playertrail_points[0] & 0xffff)
                && (py - (playertrail_points[trail_count] & 0xffff) > 0 || py - (playertrail_points[0] & 0xffff) > 0)) {
            crossings++;
        }
        if ((crossings & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds a kill effect, shifts later entries down over the removed one and lowers the counts;
     * callers recheck the same index afterwards, as closeArea does. An index of
     * HOSTILE_CURSORS_COUNT or below counts as hostile, CURSORS_COUNT or above as bonus.
     */
    public static final void removeEnemy(int index) {
        addLevel_animations(index <= HOSTILE_CURSORS_COUNT ? 2 : 3, 0, enemyCursorData[2 * index] >> 16 & 0xfff,
                enemyCursorData[2 * index] & 0xffff);
        for (int i = 2 * index; i < 2 * (CURSORS_COUNT + BONUS_NUM - 1); i += 2) {
            enemyCursorData[i] = enemyCursorData[i + 2];
            enemyCursorData[i + 1] = enemyCursorData[i + 2 + 1];
        }
        if (index >= CURSORS_COUNT) {
            BONUS_NUM--;
            return;
        }
        if (index <= HOSTILE_CURSORS_COUNT) {
            HOSTILE_CURSORS_COUNT--;
        }
        CURSORS_COUNT--;
    }

    /**
     * Draws the white border line along the closed trail, shifted onto the open side.
     */
    public static final void drawFilledAreas() {
        int nextCornerX = 0;
        int nextCornerY = 0;
        int prevCornerX = 0;
        int prevCornerY = 0;
        // Points are the trail start, its corners and the cell where it closed. Each segment is
        // drawn one cell toward the side whose neighbour isn't wall, and inner ends are moved so
        // neighbouring segments meet; the first segment starts one cell in and the last ends one
        // cell early.
        int[] points = new int[1 + corner_index - 2 + 1];
        points[points.length - 1] = playertrail_points[0];
        System.arraycopy(playerCursorData, 2, points, 0, corner_index - 2 + 1);
        // A clip far larger than the image replaces the one left by the picture painting.
        g_img_playfield.setClip(0, 0, 1000, 1000);
        g_img_playfield.setColor(16777215);
        for (int i = 0; i < points.length - 1; i++) {
            int shift = 0;
            int x1 = points[i] >> 16 & 0xffff;
            int y1 = points[i] & 0xffff;
            int x2 = points[i + 1] >> 16 & 0xffff;
            int y2 = points[i + 1] & 0xffff;
            if (i < points.length - 2) {
                nextCornerX = points[i + 2] >> 16 & 0xffff;
                nextCornerY = points[i + 2] & 0xffff;
            }
            if (i > 0) {
                prevCornerX = points[i - 1] >> 16 & 0xffff;
                prevCornerY = points[i - 1] & 0xffff;
            }
            if (i == 0) {
                x1 += sign(x2 - x1);
                y1 += sign(y2 - y1);
            }
            if (i == points.length - 2) {
                x2 += sign(x1 - x2);
                y2 += sign(y1 - y2);
            }
            // Vertical segment: shift picks the left or right column, and the end adjustments look
            // at the rows above and below the corners.
            if (x1 == x2) {
                int testY = y1;
                if (getCell(x1, y1) == CELL_MASK_WALL) {
                    testY += sign(y2 - y1);
                }
                if (getCell(x1 - 1, testY) == CELL_MASK_WALL && getCell(x1 + 1, testY) != CELL_MASK_WALL) {
                    shift = 1;
                } else if (getCell(x1 + 1, testY) == CELL_MASK_WALL
                        && getCell(x1 - 1, testY) != CELL_MASK_WALL) {
                    shift = -1;
                }
                if (i < points.length - 2) {
                    int testX = x2;
                    if (getCell(x2, y2) == CELL_MASK_WALL) {
                        testX += sign(nextCornerX - x2);
                    }
                    if (getCell(testX, y2 - 1) == CELL_MASK_WALL
                            && getCell(testX, y2 + 1) != CELL_MASK_WALL) {
                        y2++;
                    } else if (getCell(testX, y2 - 1) != CELL_MASK_WALL
                            && getCell(testX, y2 + 1) == CELL_MASK_WALL) {
                        y2--;
                    }
                }
                if (i > 0 && i < points.length - 1) {
                    int testX = x1;
                    if (getCell(x1, y1) == CELL_MASK_WALL) {
                        testX += sign(prevCornerX - x1);
                    }
                    if (getCell(testX, y1 - 1) == CELL_MASK_WALL
                            && getCell(testX, y1 + 1) != CELL_MASK_WALL) {
                        y1++;
                    } else if (getCell(testX, y1 - 1) != CELL_MASK_WALL
                            && getCell(testX, y1 + 1) == CELL_MASK_WALL) {
                        y1--;
                    }
                }
                g_img_playfield.fillRect((x1 + shift) * 2, min(y1, y2) * 2, 2, (absVal(y1 - y2) + 1) * 2);
            } else {
                // Horizontal segment: the same rules with the axes swapped.
                int testX = x1;
                if (getCell(x1, y1) == CELL_MASK_WALL) {
                    testX += sign(x2 - x1);
                }
                if (getCell(testX, y1 - 1) == CELL_MASK_WALL && getCell(testX, y1 + 1) != CELL_MASK_WALL) {
                    shift = 1;
                } else if (getCell(testX, y1 + 1) == CELL_MASK_WALL
                        && getCell(testX, y1 - 1) != CELL_MASK_WALL) {
                    shift = -1;
                }
                if (i >= 0 && i < points.length - 2) {
                    int testY = y2;
                    if (getCell(x2, y2) == CELL_MASK_WALL) {
                        testY += sign(nextCornerY - y2);
                    }
                    if (getCell(x2 - 1, testY) == CELL_MASK_WALL
                            && getCell(x2 + 1, testY) != CELL_MASK_WALL) {
                        x2++;
                    } else if (getCell(x2 - 1, testY) != CELL_MASK_WALL
                            && getCell(x2 + 1, testY) == CELL_MASK_WALL) {
                        x2--;
                    }
                }
                if (i > 0 && i < points.length - 1) {
                    int testY = y1;
                    if (getCell(x1, y1) == CELL_MASK_WALL) {
                        testY += sign(prevCornerY - y1);
                    }
                    if (getCell(x1 - 1, testY) == CELL_MASK_WALL
                            && getCell(x1 + 1, testY) != CELL_MASK_WALL) {
                        x1++;
                    } else if (getCell(x1 - 1, testY) != CELL_MASK_WALL
                            && getCell(x1 + 1, testY) == CELL_MASK_WALL) {
                        x1--;
                    }
                }
                g_img_playfield.fillRect(min(x1, x2) * 2, (y1 + shift) * 2, (absVal(x1 - x2) + 1) * 2, 2);
            }
        }
    }

    /**
     * Draws diamonds of radius bigCursorCells, plus 5, plus 10 and so on below 2 * sparkSize: with
     * sparkSize 5, radii 5 and 10.
     */
    public static final void drawSparks(Graphics graphics, int centerX, int centerY) {
        graphics.setColor(16777215);
        for (int i = 0; i < sparkSize * 2; i += 5) {
            int radius = bigCursorCells + i;
            graphics.drawLine(centerX, centerY - radius, centerX + radius, centerY);
            graphics.drawLine(centerX + radius, centerY, centerX, centerY + radius);
            graphics.drawLine(centerX, centerY + radius, centerX - radius, centerY);
            graphics.drawLine(centerX - radius, centerY, centerX, centerY - radius);
        }
    }

    /**
     * Checks whether the flashing main cursor is close enough to the trail to cut it.
     */
    public static final boolean lineCollidesPlayer() {
        // Measures from the cursor's centre cell to the nearest point of each trail segment,
        // including the one to the player, and hits when the x distance plus the y distance is at
        // most sparkSize plus half the cursor. A centre within a segment's span uses the
        // perpendicular point, else the nearer end.
        if (is_drawing && flash) {
            int centerX = (enemyCursorData[0] >> 16 & 0xffff) + bigCursorCells / 2;
            int centerY = (enemyCursorData[0] & 0xffff) + bigCursorCells / 2;
            int reach = sparkSize + bigCursorCells / 2;
            int[] points = new int[corner_index - 1 + 1];
            System.arraycopy(playerCursorData, 2, points, 0, corner_index - 1);
            points[points.length - 1] = playerCursorData[0];
            for (int i = 0; i < points.length - 1; i++) {
                int x1 = points[i] >> 16 & 0xffff;
                int y1 = points[i] & 0xffff;
                int x2 = points[i + 1] >> 16 & 0xffff;
                int y2 = points[i + 1] & 0xffff;
                int nearY;
                int nearX;
                if (x1 == x2) {
                    if (min(y1, y2) < centerY && centerY < max(y1, y2)) {
                        nearY = centerY;
                    } else {
                        nearY = absVal(y2 - centerY) > absVal(centerY - y1) ? y1 : y2;
                    }
                    nearX = x1;
                } else {
                    if (min(x1, x2) < centerX && centerX < max(x1, x2)) {
                        nearX = centerX;
                    } else {
                        nearX = absVal(x2 - centerX) > absVal(centerX - x1) ? x1 : x2;
                    }
                    nearY = y1;
                }
                if (absVal(nearX - centerX) + absVal(nearY - centerY) <= reach) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Rounds a tangent (times 100) to the nearest multiple of 15 degrees.
     */
    public static final int angleFromTangent(int tangent) {
        // Finds the table bracket and picks the nearer end: 80 lies between 57 and 100 and is
        // closer to 100, giving 45. Exactly 372 gives 75, larger values 90.
        for (int i = 0; i < ANGLE_TANGENTS.length - 1; i++) {
            if (ANGLE_TANGENTS[i] <= tangent && tangent < ANGLE_TANGENTS[i + 1]) {
                return (tangent - ANGLE_TANGENTS[i] < ANGLE_TANGENTS[i + 1] - tangent ? i : i + 1) * 15;
            }
        }
        if (tangent == ANGLE_TANGENTS[ANGLE_TANGENTS.length - 1]) {
            return 75;
        }
        return 90;
    }

    /**
     * Returns the sine of the angle in percent, rounded to 15 degree steps.
     */
    public static final int sinPercent(int value) {
        int angle;
        // Folds the angle into 0 to 90, treats 83 to 90 as 100, then adds 1 and rounds to the
        // nearest 15 degrees: 30 becomes 31, rounds to 30 and returns 50. An angle left outside 0
        // to 90 finds no bracket and gives -2.
        if ((angle = absVal(value)) > 360) {
            angle -= 360;
        }
        if (90 < angle && angle < 180) {
            angle = 180 - angle;
        } else if (180 < angle && angle < 270) {
            angle -= 180;
        } else if (270 < angle && angle < 360) {
            angle = 360 - angle;
        }
        if (angle > 82 && angle <= 90) {
            return 100;
        }
        angle++;
        for (int i = 0; i < ANGLE_SINES.length - 1; i++) {
            if (i * 15 <= angle && angle < (i + 1) * 15) {
                if (angle - i * 15 < (i + 1) * 15 - angle) {
                    return ANGLE_SINES[i];
                }
                return ANGLE_SINES[i + 1];
            }
        }
        return -2;
    }

    /**
     * Uses sin(90 - angle) from the same table.
     */
    public static final int cosPercent(int angle) {
        return sinPercent(90 - angle);
    }

    /**
     * Splits a speed into its x part (axis 1) or y part (axis -1) for the given angle.
     */
    public static final int enemy_speeds(int axis, int speed, int angle, int angle_delta) {
        // Folds angle plus delta into 0 to 89 and scales speed by the cosine for x or the sine for
        // y. A result of 0 becomes 1, so each axis keeps moving.
        int result = 0;
        int normalized = absVal((angle + angle_delta) % 90);
        if (axis == 1) {
            result = speed * cosPercent(normalized) / 100;
        } else if (axis == -1) {
            result = speed * sinPercent(normalized) / 100;
        }
        if (result == 0) {
            return 1;
        }
        return result;
    }

    /**
     * The tangent of the first quadrant gives the base angle, and the signs add 90, 180 or 270: vx
     * 2 and vy -2 give tangent 100, base 45, and 315.
     */
    public static final int getDirection(int vx, int vy) {
        int angle = angleFromTangent(absVal(vy * 100) / absVal(vx));
        if (vx < 0 && vy > 0) {
            angle += 90;
        } else if (vx < 0 && vy < 0) {
            angle += 180;
        } else if (vx > 0 && vy < 0) {
            angle += 270;
        }
        return angle;
    }

    /**
     * Turns the finished trail into wall and reveals the picture beneath it.
     */
    public static final void closeTrail() {
        // Walls every cell of the trail from its start through the corners to the closing cell and
        // paints each segment from the picture. Each loop stops before a segment's end, which the
        // next segment starts from, or for the last one the closing cell.
        int[] points = new int[corner_index - 1 + 1];
        System.arraycopy(playerCursorData, 2, points, 0, corner_index - 1);
        points[points.length - 1] = playertrail_points[0];
        for (int i = 0; i < points.length - 1; i++) {
            int x1 = points[i] >> 16 & 0xffff;
            int y1 = points[i] & 0xffff;
            int x2 = points[i + 1] >> 16 & 0xffff;
            int y2 = points[i + 1] & 0xffff;
            if (x1 == x2) {
                for (int pos = y1; pos != y2; pos += sign(y2 - y1)) {
                    fillMap(x1, pos, CELL_MASK_WALL, false);
                }
                g_img_playfield.setClip(x1 * 2, min(y1, y2) * 2, 2, 2 * (absVal(y1 - y2) + 1));
                g_img_playfield.drawImage(backgroundImg, FRONT_SX, FRONT_SY, Graphics.TOP | Graphics.LEFT);
            } else {
                for (int pos = x1; pos != x2; pos += sign(x2 - x1)) {
                    fillMap(pos, y1, CELL_MASK_WALL, false);
                }
                g_img_playfield.setClip(min(x1, x2) * 2, y1 * 2, 2 * (absVal(x1 - x2) + 1), 2);
                g_img_playfield.drawImage(backgroundImg, FRONT_SX, FRONT_SY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Saves (mode 0) or loads (other modes) the unlocked level and the sound setting.
     */
    public static final void storeSettings(int mode) {
        // The store is opened on first use; when missing it is created with one 10-byte record
        // holding current_level and sound on, unlocked_levels set to 0 and fresh scores, and the
        // call returns without applying mode. Mode 0 stores the larger of unlocked_levels and
        // current_level; other modes read both bytes back. Store errors are ignored.
        try {
            byte[] data = new byte[10];
            if (_recstore == null) {
                try {
                    _recstore = RecordStore.openRecordStore("line", false);
                } catch (RecordStoreNotFoundException e) {
                    _recstore = RecordStore.openRecordStore("line", true);
                    _recstore.addRecord(data, 0, data.length);
                    unlocked_levels = 0;
                    sound = true;
                    data[0] = (byte) current_level;
                    data[1] = (byte) (sound ? 1 : 0);
                    _recstore.setRecord(1, data, 0, data.length);
                    save_data.resetScores(lineMidlet.scoreCount, lineMidlet.scoreDefaults);
                    try {
                        save_data.saveScores(_recstore, 0, new String[]{"a", "a", "a", "a", "a", "a"},
                                new int[]{0, 0, 0, 0, 0, 0});
                        return;
                    } catch (RecordStoreException e2) {
                        return;
                    }
                } catch (RecordStoreFullException e) {
                    return;
                }
            }
            if (mode == 0) {
                if (unlocked_levels <= current_level) {
                    data[0] = (byte) current_level;
                } else {
                    data[0] = (byte) unlocked_levels;
                }
                data[1] = (byte) (sound ? 1 : 0);
                _recstore.setRecord(1, data, 0, data.length);
                return;
            }
            byte[] record;
            unlocked_levels = (record = _recstore.getRecord(1))[0];
            sound = record[1] == 1;
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    /**
     * Curtains stay shut for the first half of duration, then slide out at two image widths per
     * half-duration: with start 16 and duration 30, frame 35 gives elapsed 19 and an offset of 2 *
     * 4 * width / 15.
     */
    public static final void drawCurtainOpen(Graphics graphics, int start, int duration) {
        int elapsed;
        if ((elapsed = frameCounter - start) < duration / 2) {
            graphics.drawImage(imgCurtainLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(imgCurtainRight, 176, 0, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        graphics.drawImage(imgCurtainLeft, 0 - 2 * (elapsed - duration / 2) * imgCurtainLeft.getWidth() / (duration / 2), 0,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imgCurtainRight,
                176 + 2 * (elapsed - duration / 2) * imgCurtainLeft.getWidth() / (duration / 2), 0,
                Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Curtains slide in linearly over duration + 1 frames: with duration 15, elapsed 8 puts the
     * left curtain at minus half its width.
     */
    public static final void drawCurtainClose(Graphics graphics, int start, int duration) {
        int elapsed = frameCounter - start;
        duration++;
        graphics.drawImage(imgCurtainLeft, 0 - imgCurtainLeft.getWidth() + elapsed * imgCurtainLeft.getWidth() / duration, 0,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imgCurtainRight,
                176 + imgCurtainLeft.getWidth() - elapsed * imgCurtainLeft.getWidth() / duration, 0,
                Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * With instant false every value shows, as if at frame 17; with true the values follow
     * frameCounter and appear at frames 3, 7, 11 and 15.
     */
    public static final void drawLevelCompleteScreen(Graphics graphics, boolean instant) {
        int frames = instant ? frameCounter : 17;
        drawPlayingArea(graphics);
        drawStatusDisplay(graphics);
        headlineFont.drawString(graphics, CONSTANTS.text[7], SCORE_LABEL_X, SCORE_TOP_Y + 0 * SCORE_ROW_HEIGHT,
                Graphics.TOP | Graphics.HCENTER);
        headlineFont.drawString(graphics, CONSTANTS.text[8], SCORE_LABEL_X, SCORE_TOP_Y + 1 * SCORE_ROW_HEIGHT,
                Graphics.TOP | Graphics.HCENTER);
        headlineFont.drawString(graphics, CONSTANTS.text[37], SCORE_LABEL_X, SCORE_TOP_Y + 2 * SCORE_ROW_HEIGHT,
                Graphics.TOP | Graphics.HCENTER);
        headlineFont.drawString(graphics, CONSTANTS.text[38], SCORE_LABEL_X, SCORE_TOP_Y + 3 * SCORE_ROW_HEIGHT,
                Graphics.TOP | Graphics.HCENTER);
        // the values appear one after another
        for (int i = 0; i < 4; i++) {
            if (frames >= 1 + 4 * i + 2) {
                textFont.drawString(graphics, "" + level_score[i], SCORE_VALUE_X, SCORE_TOP_Y + i * SCORE_ROW_HEIGHT + 12 + 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        graphics.setClip(0, 0, 176, 220);
        highlightFont.drawString(graphics, CONSTANTS.text[56], 88, SKIP_TEXT_Y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Setting current_screen to -1 makes paint and updateScreen do nothing while scores are saved
     * and the store closed; errors are ignored and the MIDlet ends.
     */
    public static final void exitGame() {
        cells = null;
        backgroundImg = null;
        System.gc();
        try {
            current_screen = -1;
            Thread.sleep(100L);
            save_data.saveScores(_recstore, 1, null, null);
            _recstore.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
        lineMidlet.instance.notifyDestroyed();
    }

    /**
     * Tests the cursor's bounding box against every segment of the player's trail.
     */
    public static final boolean isCursorColliding(int cellX, int cellY, boolean big) {
        // Tests the four sides of the cursor's square against each stored segment and the open one
        // to the player; without a trail nothing can be hit.
        int size = big ? bigCursorCells : smallCursorCells;
        if (is_drawing) {
            int i;
            for (i = 2; i < corner_index; i++) {
                int x1 = playerCursorData[i] >> 16 & 0xffff;
                int y1 = playerCursorData[i] & 0xffff;
                int x2 = playerCursorData[i + 1] >> 16 & 0xffff;
                int y2 = playerCursorData[i + 1] & 0xffff;
                if (lineCollide(cellX, cellY, cellX + size, cellY, x1, y1, x2, y2)
                        || lineCollide(cellX, cellY, cellX, cellY + size, x1, y1, x2, y2)
                        || lineCollide(cellX + size, cellY, cellX + size, cellY + size, x1, y1, x2, y2)
                        || lineCollide(cellX, cellY + size, cellX + size, cellY + size, x1, y1, x2, y2)) {
                    return true;
                }
            }
            int x1 = playerCursorData[i] >> 16 & 0xffff;
            int y1 = playerCursorData[i] & 0xffff;
            int x2 = playerCursorData[0] >> 16 & 0xffff;
            int y2 = playerCursorData[0] & 0xffff;
            if (lineCollide(cellX, cellY, cellX + size, cellY, x1, y1, x2, y2)
                    || lineCollide(cellX, cellY, cellX, cellY + size, x1, y1, x2, y2)
                    || lineCollide(cellX + size, cellY, cellX + size, cellY + size, x1, y1, x2, y2)
                    || lineCollide(cellX, cellY + size, cellX + size, cellY + size, x1, y1, x2, y2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when cX matches the column of a vertical segment or cY the row of a horizontal one,
     * over the whole line rather than the segment's span; the last segment runs from the newest
     * corner to crossing_point. closeArea then retests the main cursor one cell diagonally away.
     */
    public static final boolean isOnEdge(int cX, int cY) {
        for (int i = 2; i < corner_index; i++) {
            int x1 = playerCursorData[i] >> 16 & 0xffff;
            int y1 = playerCursorData[i] & 0xffff;
            int x2 = playerCursorData[i + 1] >> 16 & 0xffff;
            int y2 = playerCursorData[i + 1] & 0xffff;
            if (x1 == x2 && x1 == cX || y1 == y2 && y1 == cY) {
                return true;
            }
        }
        int x1 = playerCursorData[corner_index] >> 16 & 0xffff;
        int y1 = playerCursorData[corner_index] & 0xffff;
        int x2 = crossing_point >> 16 & 0xffff;
        int y2 = crossing_point & 0xffff;
        if (x1 == x2 && x1 == cX || y1 == y2 && y1 == cY) {
            return true;
        }
        return false;
    }

    /**
     * Pays for each percent above 75 in bands of five: 200 points each for 76 to 80, 300 for 81 to
     * 85, 400 for 86 to 90 and 600 for up to five more. 83 percent gives 5 * 200 + 3 * 300 = 1900.
     */
    public static final int scoreForPercent(int percent) {
        percent -= 75;
        int[] PERCENT_VALUES = {0, 5, 10, 15};
        int[] POINT_VALUES = {2, 3, 4, 6};
        int score = 0;
        int residual;
        for (int mult = 0; mult < PERCENT_VALUES.length && (residual = percent - PERCENT_VALUES[mult]) > 0; mult++) {
            score += min(5, residual) * POINT_VALUES[mult] * 100;
        }
        return score;
    }

    /**
     * Draws and ages the score, lost life and killed enemy effects.
     */
    public static final void drawEffects(Graphics graphics) {
        if (animation_count == 0) {
            return;
        }
        for (int a = 0; a < 2 * animation_count; a += 2) {
            // Word a holds ticks in bits 24 to 31, the value's high byte in bits 16 to 23, type in
            // bits 8 to 15 and the value's low byte in bits 0 to 7. Word a + 1 is the packed cell
            // position.
            int type = level_animations[a] >> 8 & 0xff;
            int value = (level_animations[a] >> 16 & 0xff) << 8 | level_animations[a] & 0xff;
            int ticks = level_animations[a] >> 24 & 0xff;
            int animation_x = level_animations[a + 1] >> 16 & 0xffff;
            int animation_y = level_animations[a + 1] & 0xffff;
            // Type 1 shows the player image at 7 ticks, then frames of pipImg; types 2 and 3 show
            // enemy frames from the cursor sheet, type 3 one row higher.
            if (type != 0) {
                if (type == 1) {
                    graphics.setClip(animation_x * 2 + WINDOW_OFFSET_X - ballWidth / 2,
                            animation_y * 2 + WINDOW_OFFSET_Y - ballHeight / 2, smallCursorSize, smallCursorSize);
                    if (ticks == 7) {
                        graphics.drawImage(imgPlayer, animation_x * 2 + WINDOW_OFFSET_X - ballWidth / 2,
                                animation_y * 2 + WINDOW_OFFSET_Y - ballHeight / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(pipImg, animation_x * 2 - (3 - (ticks - 1) / 2) * smallCursorSize
                                + WINDOW_OFFSET_X - ballWidth / 2, animation_y * 2 + WINDOW_OFFSET_Y - ballHeight / 2,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (type == 2 || type == 3) {
                    graphics.setClip(animation_x * 2 + WINDOW_OFFSET_X, animation_y * 2 + WINDOW_OFFSET_Y, smallCursorSize,
                            smallCursorSize);
                    graphics.drawImage(imgEnemyCursor, animation_x * 2 - (3 + (3 - ticks / 3)) * smallCursorSize
                            + WINDOW_OFFSET_X, animation_y * 2 - (type - 2) * smallCursorSize + WINDOW_OFFSET_Y,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            // Score popups drift upward as ticks fall, 4 pixels per tick.
            if (value != 0) {
                textFont.drawString(graphics, "+" + value, animation_x * 2 + WINDOW_OFFSET_X,
                        animation_y * 2 + ticks * 4 + WINDOW_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
            }
            // Effects age in paint: one tick per frame, two for typed effects, and removal at 1 or
            // below. A score popup starting at 9 shows for 8 frames, a lost life starting at 7 for
            // 3.
            ticks--;
            if (type != 0) {
                ticks--;
            }
            if (ticks <= 1) {
                if (type == 1) {
                    flash_loss = false;
                }
                // Removal shifts later effects down and revisits this slot.
                for (int k = a; k < 2 * (animation_count - 1); k += 2) {
                    level_animations[k] = level_animations[k + 2];
                    level_animations[k + 1] = level_animations[k + 2 + 1];
                }
                a -= 2;
                animation_count--;
            } else {
                level_animations[a] &= 0xffffff;
                level_animations[a] |= (ticks & 0xff) << 24;
            }
        }
    }

    /**
     * Adds an effect: type 0 score, 1 lost life, 2 and 3 killed enemy.
     */
    public static final void addLevel_animations(int type, int value, int position_x, int position_y) {
        // Appends at 2 * animation_count; a lost-life effect also hides the player through
        // flash_loss.
        if (type == 1 && value == 0) {
            flash_loss = true;
        }
        // Lost-life effects start with 7 ticks, others with 9 (+ binds before &). The low 16 bits
        // of value are kept, the high byte in bits 16 to 23. The array holds 20 effects.
        level_animations[2 * animation_count] = (6 + (type == 1 ? 1 : 3) & 0xff) << 24 | (value >> 8 & 0xff) << 16
                | (type & 0xff) << 8 | value & 0xff;
        level_animations[2 * animation_count++ + 1] = (position_x & 0xffff) << 16 | position_y & 0xffff;
    }

    /**
     * Quadratic in per mille, (p * p / 10 + 5 * p) / 10, so 10 per mille earns 6.
     */
    public static final int scoreForPerMille(int perMille) {
        return (perMille * perMille / 10 + 5 * perMille) / 10;
    }

    /**
     * Returns true, so movePlayer starts a trail at every crossing; a false result would stop the
     * player instead.
     */
    public static final boolean canStartTrail() {
        return true;
    }

    /**
     * Follows the wall from the trail's end back to its start and fills the side without the main cursor.
     */
    public static final void closeArea() {
        // Starts at crossing_point with old_point one cell toward the newest corner, the trail
        // side, so the walk leaves along the wall.
        nextX = crossing_point >> 16 & 0xffff;
        nextY = crossing_point & 0xffff;
        trail_cursor_point = (nextX & 0xffff) << 16 | nextY;
        old_point = (nextX + sign((playerCursorData[corner_index] >> 16 & 0xffff) - nextX) & 0xffff) << 16
                | nextY + sign((playerCursorData[corner_index] & 0xffff) - nextY);
        trail_count = -1;
        enemy_outside = false;
        // Tries each of the four wall neighbours of the crossing as the first step, so the border
        // can be walked both ways; the first walk whose polygon leaves the main cursor outside is
        // filled.
        for (int i1 = 0; i1 < 4; i1++) {
            int startX = nextX + ((i1 & 1) == 0 ? 1 - i1 : 0);
            int startY = nextY + ((i1 & 1) == 1 ? 2 - i1 : 0);
            trail_cursor_point = (nextX & 0xffff) << 16 | nextY;
            old_point = (nextX + sign((playerCursorData[corner_index] >> 16 & 0xffff) - nextX) & 0xffff) << 16
                    | nextY + sign((playerCursorData[corner_index] & 0xffff) - nextY);
            if (getCell(startX, startY) == CELL_MASK_WALL && !isSurrounded(startX, startY)
                    && ((startX & 0xffff) << 16 | startY) != old_point) {
                trail_count = -1;
                possible_cursor_point = (startX & 0xffff) << 16 | startY;
                old_point = (nextX & 0xffff) << 16 | nextY;
                playertrail_points[++trail_count] = old_point;
                trail_cursor_point = possible_cursor_point;
                try {
                    // stepTrail walks until it reaches the trail start; an exception abandons the
                    // trail and leaves the player at the crossing.
                    while (!stepTrail()) {}
                } catch (Exception e) {
                    corner_index = 2;
                    is_drawing = false;
                    playerCursorData[1] = 0;
                    playerCursorData[0] = crossing_point;
                    return;
                }
                // The trail corners follow the walk's turns, closing the polygon. A trail that
                // returns to its own start with at least two turns forms the polygon alone.
                for (int i = 2; i <= corner_index; i++) {
                    playertrail_points[i + trail_count + 1 - 2] = playerCursorData[i];
                }
                trail_count += 1 + corner_index - 2;
                if (playerCursorData[2] == crossing_point && corner_index > 3) {
                    for (i1 = 2; i1 <= corner_index; i1++) {
                        playertrail_points[i1 - 2] = playerCursorData[i1];
                    }
                    trail_count = corner_index - 2;
                }
                // A main cursor lying on an edge line is tested one cell down and right instead.
                enemy_outside = !isInsidePolygon(enemyCursorData[0] >> 16 & 0xffff, enemyCursorData[0] & 0xffff);
                if (isOnEdge(enemyCursorData[0] >> 16 & 0xffff, enemyCursorData[0] & 0xffff)) {
                    enemy_outside = !isInsidePolygon((enemyCursorData[0] >> 16 & 0xffff) + 1,
                            (enemyCursorData[0] & 0xffff) + 1);
                }
                if (enemy_outside) {
                    // Cursors inside the captured side are removed before filling, and those left
                    // on wall after it, the index stepping back after each removal.
                    for (int i = 2; i < 2 * CURSORS_COUNT; i += 2) {
                        if (isInsidePolygon(enemyCursorData[i] >> 16 & 0xffff, enemyCursorData[i] & 0xffff)) {
                            removeEnemy(i / 2);
                            i -= 2;
                        }
                    }
                    if (sound) {
                        SoundManager.play(2);
                    }
                    filledArea();
                    for (int i = 2; i < 2 * CURSORS_COUNT; i += 2) {
                        if (getCell((enemyCursorData[i] >> 16 & 0xffff) + 1, (enemyCursorData[i] & 0xffff) + 1)
                                == CELL_MASK_WALL) {
                            removeEnemy(i / 2);
                            i -= 2;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Adds game_score to the stored table and saves it; a nonzero result from addScore opens the
     * highscores, otherwise the menu. Errors fall through to the menu.
     */
    public static final void finishLevel() {
        int highscored = 0;
        try {
            save_data.loadScores(_recstore);
            highscored = save_data.addScore(game_score, true);
            save_data.saveScores(_recstore, 1, null, null);
        } catch (Exception e) {}
        setScreen(highscored != 0 ? SCREEN_HIGHSCORES : SCREEN_MENU);
    }

    /**
     * Clears the playfield image and builds the border walls.
     */
    public static final void drawPlayingField() {
        // Clears the image to black and draws the front image; the clip starting at the shadow
        // offset covers the image from its corner because the graphics is translated by minus that
        // offset.
        g_img_playfield.setColor(0);
        g_img_playfield.fillRect(0, 0, FIELD_WIDTH, FIELD_HEIGHT);
        g_img_playfield.setClip(SHADOW_OFFSET_X, SHADOW_OFFSET_Y, FIELD_WIDTH, FIELD_HEIGHT);
        g_img_playfield.drawImage(imgFront, 0, 0, Graphics.TOP | Graphics.LEFT);
        g_img_playfield.setClip(0, 0, FIELD_WIDTH, FIELD_HEIGHT);
        int width = PLAYFIELD_WIDTH - 1;
        int height = PLAYFIELD_HEIGHT - 1;
        // Rebuilds the grid at the widened size and walls a three-cell border on each side; right
        // and bottom get a fourth line when FIELD_WIDTH / 2 - 4 or FIELD_HEIGHT / 2 - 4 is even,
        // so a 160-pixel-wide field gives 76 and four columns.
        cells = new int[PLAYFIELD_HEIGHT * PLAYFIELD_WIDTH];
        for (int i = 0; i <= width; i++) {
            fillMap(i, 0, CELL_MASK_WALL, false);
            fillMap(i, 1, CELL_MASK_WALL, false);
            fillMap(i, 2, CELL_MASK_WALL, false);
        }
        for (int j = 0; j <= height; j++) {
            fillMap(width, j, CELL_MASK_WALL, false);
            fillMap(width - 1, j, CELL_MASK_WALL, false);
            fillMap(width - 2, j, CELL_MASK_WALL, false);
            if ((FIELD_WIDTH / 2 - 1 - 3 & 1) == 0) {
                fillMap(width - 3, j, CELL_MASK_WALL, false);
            }
        }
        for (int i = 0; i <= width; i++) {
            fillMap(i, height, CELL_MASK_WALL, false);
            fillMap(i, height - 1, CELL_MASK_WALL, false);
            fillMap(i, height - 2, CELL_MASK_WALL, false);
            if ((FIELD_HEIGHT / 2 - 1 - 3 & 1) == 0) {
                fillMap(i, height - 3, CELL_MASK_WALL, false);
            }
        }
        for (int j = 0; j <= height; j++) {
            fillMap(0, j, CELL_MASK_WALL, false);
            fillMap(1, j, CELL_MASK_WALL, false);
            fillMap(2, j, CELL_MASK_WALL, false);
        }
    }

    public static final int min(int a, int b) {
        if (a >= b) {
            return b;
        }
        return a;
    }

    public static final int max(int a, int b) {
        if (a <= b) {
            return b;
        }
        return a;
    }

    public static final int absVal(int a) {
        if (a <= 0) {
            return -a;
        }
        return a;
    }

    /**
     * Returns from up to to - 1; masking the sign bit keeps the remainder non-negative, so
     * randomInt(0, 31) - 15 gives -15 to 15.
     */
    public static final int randomInt(int from, int to) {
        if (from == to) {
            return from;
        }
        return from + (random.nextInt() & 0x7fffffff) % (to - from);
    }
}
