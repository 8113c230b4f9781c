/*
 * Plays the game's jobs through the real lineMidlet and LineCanvas in one JVM, all tests sharing
 * the canvas, the static game state and the in-memory record store that Game starts once. Tests
 * run by name, so job02 picks Deutsch before the others, which look labels up through
 * CONSTANTS.text. Several tests set unlocked_levels, sound or the score table first, so earlier
 * tests do not decide their outcome.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job of the game, played through the real lineMidlet and LineCanvas, in the
 * order of the jobs: the language is chosen before the other jobs open the menu. The jobs that end
 * the MIDlet have classes of their own, each run in a fresh JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Test
    public void job01StartShowsLogoCreditsThenSplashThenLanguages() {
        // startScreens notes each change of screen, skipping 0, while the MIDlet's own loop ran up
        // to the language screen.
        assertEquals(Arrays.asList(LineCanvas.SCREEN_CREDITS, LineCanvas.SCREEN_SPLASH, LineCanvas.SCREEN_LANGUAGE),
                Game.startScreens);
        assertSame(Game.canvas, Display.getDisplay(lineMidlet.instance).getCurrent());
        assertEquals("1.0.0", lineMidlet.version);
    }

    @Test
    public void job02LanguageWrapsAndLoadsTheMenuInIt() throws Exception {
        // UP from the top goes round to the last of the six names, and three DOWNs pass English
        // and Français to reach Deutsch.
        Game.press(Game.UP);
        assertEquals("Čeština", CONSTANTS.languageNames[LineCanvas.current_menu]);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals("Deutsch", CONSTANTS.languageNames[LineCanvas.current_menu]);
        Game.press(Game.FIRE);
        // FIRE shows the loading screen first; the German labels appear only once stepped frames
        // carry it on to the menu.
        assertEquals(LineCanvas.SCREEN_LOADING, LineCanvas.current_screen);
        Game.untilScreen(LineCanvas.SCREEN_MENU);
        assertArrayEquals(new String[] {"Neues Spiel", "Galerie", "Ton an", "Bestenliste", "Hilfe", "Info",
                "Mehr Spiele", "Beenden"}, LineCanvas.menu_list);
        assertEquals("Ende", CONSTANTS.text[59]);
    }

    @Test
    public void job03MenuWrapsRunsEntriesAndAsksToExit() throws Exception {
        Game.menu();
        // UP from entry 0 wraps to the last entry, text[48], the exit label, and DOWN wraps back
        // to 0.
        Game.press(Game.UP);
        assertEquals(CONSTANTS.text[48], LineCanvas.menu_list[LineCanvas.current_menu]);
        Game.press(Game.DOWN);
        assertEquals(0, LineCanvas.current_menu);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.SOFT_LEFT);
        assertEquals(LineCanvas.SCREEN_HELP, LineCanvas.current_screen);
        Game.menu();
        Game.choose(CONSTANTS.text[46]);
        assertEquals(LineCanvas.SCREEN_ABOUT, LineCanvas.current_screen);
        Game.menu();
        Game.press(Game.SOFT_RIGHT);
        assertEquals(LineCanvas.SCREEN_CONFIRM_EXIT, LineCanvas.current_screen);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(LineCanvas.SCREEN_MENU, LineCanvas.current_screen);
    }

    @Test
    public void job04NewGameStartsLevelOneWithItsIntroCard() throws Exception {
        Game.menu();
        // With no level unlocked, New Game starts level 0 at once; job08 shows the level list that
        // appears otherwise.
        LineCanvas.unlocked_levels = 0;
        Game.choose(CONSTANTS.text[41]);
        assertEquals(LineCanvas.SCREEN_PLAY, LineCanvas.current_screen);
        assertEquals(0, LineCanvas.current_level);
        // The intro card stays up through ten frames; a key, even RIGHT, ends it before any time
        // is used.
        Game.frames(10);
        assertTrue(LineCanvas.level_intro);
        Game.press(Game.RIGHT);
        assertFalse(LineCanvas.level_intro);
        assertEquals(0, LineCanvas.used_time);
    }

    @Test
    public void job05ClosingALineClaimsTheSideWithoutTheBigCursor() throws Exception {
        Game.play(0);
        // The big cursor stands still at column 60, so the cut at column 20 leaves it on the right
        // and the left strip becomes wall.
        Game.still(0, 60, 40);
        Game.cut(20);
        assertEquals(LineCanvas.CELL_MASK_WALL, LineCanvas.getCell(10, 40));
        assertNotEquals(LineCanvas.CELL_MASK_WALL, LineCanvas.getCell(40, 40));
        // The picture image shows the claimed side in one colour and the unclaimed side in the
        // colour the gallery shows for picture 2 while it is locked.
        assertEquals(0xB03A3A, Game.rgb(LineCanvas.imgPlayfield, 10, 60));
        assertEquals(0x404858, Game.rgb(LineCanvas.imgPlayfield, 100, 60));
        assertTrue(LineCanvas.game_score > 0);
        assertEquals(1, LineCanvas.animation_count);
        assertEquals(0, LineCanvas.level_animations[0] >> 8 & 0xff);
        assertTrue(LineCanvas.used_time > 0);
    }

    @Test
    public void job06WinningShowsResultsThenTheNextLevelBehindCurtains() throws Exception {
        Game.menu();
        LineCanvas.unlocked_levels = 0;
        LineCanvas.storeSettings(0);
        // win fixes the big cursor at 72,40 and cuts at column 64, the claim Game describes as 80
        // percent.
        Game.win(0);
        assertTrue(LineCanvas.win_level);
        assertEquals(1, LineCanvas.unlocked_levels);
        Game.untilScreen(LineCanvas.SCREEN_LEVEL_COMP);
        Game.until(() -> LineCanvas.result_step == 1, 10);
        int score = LineCanvas.game_score;
        // On the first results step the fourth score value equals the sum of the other three, and
        // the first two are positive.
        assertEquals(LineCanvas.level_score[0] + LineCanvas.level_score[1] + LineCanvas.level_score[2],
                LineCanvas.level_score[3]);
        assertTrue(LineCanvas.level_score[0] > 0 && LineCanvas.level_score[1] > 0);
        // After 17 more frames FIRE leaves the results for level 1 with its full intro, carrying
        // the score over unchanged.
        Game.frames(17);
        Game.press(Game.FIRE);
        assertEquals(LineCanvas.SCREEN_PLAY, LineCanvas.current_screen);
        assertEquals(1, LineCanvas.current_level);
        assertTrue(LineCanvas.level_intro && !LineCanvas.short_intro);
        assertEquals(score, LineCanvas.game_score);
    }

    @Test
    public void job07TimeOutClosesTheCurtainsAndRecordsTheScore() throws Exception {
        Game.play(0);
        Game.table(900, 0, 0, 0, 0, 0);
        LineCanvas.game_score = 500;
        LineCanvas.used_time = LineCanvas.TIME_LIMIT - 1;
        Game.until(() -> LineCanvas.level_over, 5);
        assertTrue(LineCanvas.time_out && !LineCanvas.win_level);
        Game.frames(31);
        assertEquals(0x8B1A1A, Game.pixel(40, 110));
        Game.untilScreen(LineCanvas.SCREEN_HIGHSCORES);
        assertEquals(500, SaveData.scores[1]);
        assertEquals(1, SaveData.lastScoreIndex);
    }

    @Test
    public void job08LevelListOffersFinishedLevelsAndTheNextOne() throws Exception {
        Game.menu();
        // With two levels finished the list starts on level 2; DOWN wraps to 0 and two UPs go
        // round through 2 to 1.
        LineCanvas.unlocked_levels = 2;
        Game.choose(CONSTANTS.text[41]);
        assertEquals(LineCanvas.SCREEN_LEVELS, LineCanvas.current_screen);
        assertEquals(2, LineCanvas.selected_level);
        Game.press(Game.DOWN);
        assertEquals(0, LineCanvas.selected_level);
        Game.press(Game.UP, Game.UP);
        assertEquals(1, LineCanvas.selected_level);
        Game.press(Game.FIRE);
        assertEquals(LineCanvas.SCREEN_PLAY, LineCanvas.current_screen);
        assertEquals(1, LineCanvas.current_level);
        assertTrue(LineCanvas.short_intro);
    }

    @Test
    public void job09PauseMenuContinuesSwitchesSoundHelpsAndQuits() throws Exception {
        Game.play(0);
        // Making another Displayable current hides the canvas; the phone's event thread then
        // pauses the game, so the test waits rather than stepping frames.
        Display display = Display.getDisplay(lineMidlet.instance);
        display.setCurrent(new Form(""));
        Game.waitFor(() -> LineCanvas.current_screen == LineCanvas.SCREEN_PAUSE);
        display.setCurrent(Game.canvas);
        Game.waitFor(() -> display.getCurrent() == Game.canvas);
        Game.press(Game.FIRE);
        assertEquals(LineCanvas.SCREEN_PLAY, LineCanvas.current_screen);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(LineCanvas.SCREEN_PAUSE, LineCanvas.current_screen);
        boolean sound = LineCanvas.sound;
        // After storeSettings(0), the second byte of record 1 follows the sound flag, 1 for on and
        // 0 for off.
        LineCanvas.storeSettings(0);
        // From the first pause entry, DOWN FIRE switches sound and the next DOWN FIRE opens help;
        // back in pause, a third DOWN FIRE asks about quitting.
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(!sound, LineCanvas.sound);
        assertEquals(sound ? 0 : 1, LineCanvas._recstore.getRecord(1)[1]);
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(LineCanvas.SCREEN_HELP, LineCanvas.current_screen);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(LineCanvas.SCREEN_PAUSE, LineCanvas.current_screen);
        Game.table(0, 0, 0, 0, 0, 0);
        LineCanvas.game_score = 777;
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(LineCanvas.SCREEN_CONFIRM_QUIT, LineCanvas.current_screen);
        // UP moves the answer to yes; confirming quits to the menu and adds the score to the
        // table.
        Game.press(Game.UP, Game.FIRE);
        assertEquals(LineCanvas.SCREEN_MENU, LineCanvas.current_screen);
        assertEquals(777, SaveData.scores[0]);
    }

    @Test
    public void job10GalleryShowsFinishedPicturesAndCoversTheRest() throws Exception {
        Game.menu();
        // With two levels finished, pictures 0 and 1 show their own colours and picture 2 shows
        // the covering colour.
        LineCanvas.unlocked_levels = 2;
        Game.choose(CONSTANTS.text[42]);
        assertEquals(LineCanvas.SCREEN_GALLERY, LineCanvas.current_screen);
        assertEquals(0xB03A3A, Game.pixel(88, 100));
        Game.press(Game.RIGHT);
        assertEquals(0x3A8F3A, Game.pixel(88, 100));
        Game.press(Game.RIGHT);
        assertEquals(0x404858, Game.pixel(88, 100));
        Game.press(Game.LEFT);
        assertEquals(0x3A8F3A, Game.pixel(88, 100));
        // Twelve RIGHTs from picture 2 stop at 9; the gallery does not wrap at its end.
        for (int i = 0; i < 12; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(9, LineCanvas.gallery_level);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(LineCanvas.SCREEN_MENU, LineCanvas.current_screen);
    }

    @Test
    public void job11SoundEntrySwitchesLabelSettingAndMusic() throws Exception {
        LineCanvas.sound = true;
        Game.menu();
        assertEquals(Player.STARTED, SoundManager.players[0].getState());
        // The cursor stays on the sound entry, so FIRE alone switches it back; its label adds
        // text[16] or text[15] to text[43].
        Game.choose(CONSTANTS.text[43]);
        assertFalse(LineCanvas.sound);
        assertEquals(CONSTANTS.text[43] + " " + CONSTANTS.text[16], LineCanvas.menu_list[2]);
        assertEquals(0, LineCanvas._recstore.getRecord(1)[1]);
        assertNotEquals(Player.STARTED, SoundManager.players[0].getState());
        Game.press(Game.FIRE);
        assertTrue(LineCanvas.sound);
        assertEquals(CONSTANTS.text[43] + " " + CONSTANTS.text[15], LineCanvas.menu_list[2]);
        assertEquals(1, LineCanvas._recstore.getRecord(1)[1]);
    }

    @Test
    public void job12HighScoresShowTheTableAndResetAfterYes() throws Exception {
        Game.menu();
        // finishLevel records 850 between 900 and 800; the last zero drops out of the six slots.
        Game.table(900, 800, 0, 0, 0, 0);
        LineCanvas.game_score = 850;
        LineCanvas.finishLevel();
        Game.menu();
        Game.choose(CONSTANTS.text[44]);
        assertEquals(LineCanvas.SCREEN_HIGHSCORES, LineCanvas.current_screen);
        assertArrayEquals(new int[] {900, 850, 800, 0, 0, 0}, SaveData.scores);
        assertEquals(850, SaveData.scores[SaveData.lastScoreIndex]);
        // SOFT_LEFT asks whether to reset; FIRE on the default answer keeps the table, while UP
        // then FIRE resets it.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.FIRE);
        assertEquals(900, SaveData.scores[0]);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.UP, Game.FIRE);
        assertEquals(LineCanvas.SCREEN_HIGHSCORES, LineCanvas.current_screen);
        LineCanvas.save_data.loadScores(LineCanvas._recstore);
        assertArrayEquals(new int[6], SaveData.scores);
    }

    @Test
    public void job13HelpAndAboutScrollWithArrowsAndGoBack() throws Exception {
        Game.menu();
        Game.choose(CONSTANTS.text[45]);
        assertTrue(LineCanvas.scroller_max_position > 0);
        // At the top of the text only the lower point, 88,213, shows the highlight colour; at the
        // end the two points swap.
        assertEquals(16770048, Game.pixel(88, 213));
        assertNotEquals(16770048, Game.pixel(88, 204));
        int line = LineCanvas.textFont.lineHeight();
        // Each string is a pixel mask of the text colour; one DOWN must bring the second line's
        // mask to the first line's place.
        String second = Game.text(LineCanvas.TEXT_TOP_Y + line, line);
        Game.press(Game.DOWN);
        assertTrue("the second line moved up to the top", second.equals(Game.text(LineCanvas.TEXT_TOP_Y, line)));
        for (int i = 0; i < 40; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(LineCanvas.scroller_max_position, LineCanvas.scroller_text_position);
        assertEquals(16770048, Game.pixel(88, 204));
        assertNotEquals(16770048, Game.pixel(88, 213));
        Game.press(Game.UP);
        assertEquals(LineCanvas.scroller_max_position - 1, LineCanvas.scroller_text_position);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(LineCanvas.SCREEN_MENU, LineCanvas.current_screen);
        Game.choose(CONSTANTS.text[46]);
        assertEquals(LineCanvas.SCREEN_ABOUT, LineCanvas.current_screen);
        assertNotEquals(16770048, Game.pixel(88, 213));
        // The About page painted with two different version strings must differ, proving the
        // version is drawn; the real value is put back afterwards.
        int[] page = Game.area(0, LineCanvas.TEXT_TOP_Y, 176, LineCanvas.TEXT_HEIGHT);
        lineMidlet.version = "9.9.9";
        int[] other = Game.area(0, LineCanvas.TEXT_TOP_Y, 176, LineCanvas.TEXT_HEIGHT);
        lineMidlet.version = "1.0.0";
        assertFalse("the page shows the version", Arrays.equals(page, other));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(LineCanvas.SCREEN_MENU, LineCanvas.current_screen);
    }

    @Test
    public void job17FillKeyTypedOnHelpClaimsTheAreaInPlay() throws Exception {
        try {
            Game.play(0);
            Game.press(Game.SOFT_LEFT);
            assertEquals(0, LineCanvas.total_cells_coverage);
            Game.menu();
            Game.choose(CONSTANTS.text[45]);
            // On the help page, LEFT RIGHT FIRE does not turn the key on; LEFT FIRE RIGHT does.
            Game.press(Game.LEFT, Game.RIGHT, Game.FIRE);
            assertFalse(LineCanvas.cheatUsed);
            Game.press(Game.LEFT, Game.FIRE, Game.RIGHT);
            assertTrue(LineCanvas.cheatUsed);
            Game.play(0);
            // With the key on, SOFT_LEFT claims at least 75 percent of FIELD_SIZE and the level is
            // won within 20 frames.
            Game.press(Game.SOFT_LEFT);
            assertTrue(LineCanvas.total_cells_coverage * 100 / LineCanvas.FIELD_SIZE >= 75);
            Game.until(() -> LineCanvas.level_over && LineCanvas.win_level, 20);
        } finally {
            LineCanvas.cheatUsed = false;
            LineCanvas.cheat_step = 0;
        }
    }
}
