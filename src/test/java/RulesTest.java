/*
 * Plays the real game to check the scoring and life rules, the win threshold, the result bonuses,
 * stored progress, the high score table, sound, texts and line wrapping. Game state is static and
 * shared, so one menu start serves the whole class. Most tests start their own level and place the
 * cursors themselves, and the sound and language tests set those back afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, played through the real game as in JobsTest.
 */
public class RulesTest {

    /**
     * Runs once, so every test starts from whatever screen and state the test before it left.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Game.menu();
    }

    @Test
    public void claimScoresByItsShareAndRemovesCursorsCaughtInside() throws Exception {
        Game.play(2);
        // The two hostile cursors are parked on either side of the cut, so the claim keeps the one
        // at x 10 and removes the one at x 60.
        Game.still(0, 10, 40);
        Game.still(1, 60, 40);
        Game.cut(30);
        assertEquals(LineCanvas.CELL_MASK_WALL, LineCanvas.getCell(50, 40));
        assertNotEquals(LineCanvas.CELL_MASK_WALL, LineCanvas.getCell(20, 40));
        assertEquals(1, LineCanvas.CURSORS_COUNT);
        assertEquals(0, LineCanvas.HOSTILE_CURSORS_COUNT);
        assertEquals(2, LineCanvas.level_animations[0] >> 8 & 0xff);
        // The share is in thousandths, so for half the field, share 500 gives (25000 + 2500) / 10
        // = 2750 points.
        int share = LineCanvas.total_cells_coverage * 1000 / LineCanvas.FIELD_SIZE;
        assertEquals((share * share / 10 + 5 * share) / 10, LineCanvas.game_score);
        // Twenty more frames must not end the level, because this claim stays under the win
        // threshold.
        Game.frames(20);
        assertFalse(LineCanvas.level_over);
    }

    @Test
    public void cursorsStartAtTheirLevelSpeedAndBounceOffTheWalls() throws Exception {
        Game.play(2);
        int v = LineCanvas.enemyCursorData[3];
        // At level index 2 the summed absolute speed on both axes is at least 3.
        assertTrue(Math.abs(LineCanvas.extractDelta(v, 0)) + Math.abs(LineCanvas.extractDelta(v, 1)) >= 3);
        boolean[][] seen = new boolean[2][4];
        for (int f = 0; f < 300; f++) {
            Game.frame();
            for (int i = 0; i < 2; i++) {
                // isWall is asked with isMainCursor matching the cursor being checked.
                LineCanvas.isMainCursor = i == 0;
                // Positions are packed with x in the high 16 bits and y in the low 16.
                int p = LineCanvas.enemyCursorData[2 * i];
                assertFalse(LineCanvas.isWall(p >> 16, p & 0xffff));
                int d = LineCanvas.enemyCursorData[2 * i + 1];
                // Records the sign on each axis; after 300 frames each cursor must have moved both
                // ways on both axes, which only happens if it bounced, and no life may be lost.
                seen[i][LineCanvas.extractDelta(d, 0) > 0 ? 0 : 1] = true;
                seen[i][LineCanvas.extractDelta(d, 1) > 0 ? 2 : 3] = true;
            }
        }
        assertArrayEquals(new boolean[] {true, true, true, true}, seen[0]);
        assertArrayEquals(new boolean[] {true, true, true, true}, seen[1]);
        assertEquals(2, LineCanvas.num_player_lives);
    }

    @Test
    public void aCursorOnTheLineCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        Game.play(0);
        // The cursor waits at x 18, y 30, beside the path the player then draws downward at x 20.
        Game.still(0, 18, 30);
        Game.press(Game.RIGHT);
        Game.until(() -> Game.px() >= 20, 20);
        Game.press(Game.DOWN);
        Game.until(() -> LineCanvas.num_player_lives < 2, 30);
        // After the lost life the player is back at x 20, y 2, packed as 20 << 16 | 2.
        assertEquals(20 << 16 | 2, LineCanvas.playerCursorData[0]);
        assertFalse(LineCanvas.is_drawing);
        assertEquals(1, LineCanvas.level_animations[0] >> 8 & 0xff);
        // With no lives left, the next hit ends the level with neither a win nor a timeout.
        LineCanvas.num_player_lives = 0;
        Game.press(Game.DOWN);
        Game.until(() -> LineCanvas.level_over, 30);
        assertFalse(LineCanvas.win_level || LineCanvas.time_out);
        Game.untilScreen(LineCanvas.SCREEN_MENU);
    }

    @Test
    public void crossingTheOwnLineCostsALifeAndClaimsNothing() throws Exception {
        Game.play(0);
        // The cursor is parked far off, so the only way to lose a life is turning left into the
        // player's own vertical line at x 20.
        Game.still(0, 70, 60);
        Game.press(Game.RIGHT);
        Game.until(() -> Game.px() >= 20, 20);
        Game.press(Game.DOWN);
        Game.until(() -> Game.py() >= 30, 20);
        Game.press(Game.RIGHT);
        Game.until(() -> Game.px() >= 30, 20);
        Game.press(Game.UP);
        Game.until(() -> Game.py() <= 20, 20);
        Game.press(Game.LEFT);
        Game.until(() -> LineCanvas.num_player_lives < 2, 20);
        assertEquals(0, LineCanvas.total_cells_coverage);
        assertEquals(20 << 16 | 2, LineCanvas.playerCursorData[0]);
    }

    @Test
    public void theLevelIsWonAtThreeQuartersOnceTheEffectsHavePlayed() throws Exception {
        Game.play(0);
        Game.still(0, 72, 40);
        // This is the ceiling of 74 percent, so the coverage stays just under the threshold.
        LineCanvas.total_cells_coverage = (LineCanvas.FIELD_SIZE * 74 + 99) / 100;
        Game.frames(5);
        assertFalse(LineCanvas.level_over);
        Game.cut(30);
        // This is the floor of 75 percent, so the percentage computes to exactly 75.
        LineCanvas.total_cells_coverage = LineCanvas.FIELD_SIZE * 75 / 100;
        assertEquals(75, LineCanvas.total_cells_coverage * 100 / LineCanvas.FIELD_SIZE);
        // The win is held back while effects play, and it lands one frame after the last one ends.
        while (LineCanvas.animation_count > 0) {
            assertFalse(LineCanvas.level_over);
            Game.frame();
        }
        Game.frame();
        assertTrue(LineCanvas.level_over && LineCanvas.win_level);
    }

    @Test
    public void resultsAddTimeFieldAndRemovedEnemiesToTheTotal() throws Exception {
        Game.play(2);
        Game.still(0, 72, 40);
        Game.still(1, 10, 40);
        Game.cut(64);
        Game.untilScreen(LineCanvas.SCREEN_LEVEL_COMP);
        int percent = LineCanvas.total_cells_coverage * 100 / LineCanvas.FIELD_SIZE;
        // Field bonus: 76 percent gives 200, 80 gives 1000, and 83 gives 1000 + 900 = 1900.
        int field = percent <= 80 ? (percent - 75) * 200 : 1000 + (percent - 80) * 300;
        assertTrue(percent > 75 && percent <= 85);
        // Time bonus: with used_time 200 it is (600 * 1000 / 6000 + 1) * 90 = 101 * 90 = 9090.
        assertEquals(((800 - LineCanvas.used_time) * 1000 / 6000 + 1) * 90, LineCanvas.level_score[0]);
        assertEquals(field, LineCanvas.level_score[1]);
        assertEquals(2000, LineCanvas.level_score[2]);
        assertEquals(LineCanvas.level_score[0] + field + 2000, LineCanvas.level_score[3]);
        Game.until(() -> LineCanvas.result_step == 1, 10);
        Game.frames(4);
        Game.press(Game.FIRE);
        // The first FIRE only brings the counter to 17 and keeps the results screen; the second
        // one moves on to the next level.
        assertEquals(17, LineCanvas.frameCounter);
        assertEquals(LineCanvas.SCREEN_LEVEL_COMP, LineCanvas.current_screen);
        Game.press(Game.FIRE);
        assertEquals(LineCanvas.SCREEN_PLAY, LineCanvas.current_screen);
        assertEquals(3, LineCanvas.current_level);
    }

    @Test
    public void storedProgressNeverDecreases() throws Exception {
        Game.menu();
        // Stores 3 first, so the checks show that neither winning level 0 nor storing 0 lowers it.
        LineCanvas.unlocked_levels = 3;
        LineCanvas.storeSettings(0);
        Game.win(0);
        assertEquals(3, LineCanvas.unlocked_levels);
        assertEquals(3, LineCanvas._recstore.getRecord(1)[0]);
        LineCanvas.unlocked_levels = 0;
        LineCanvas.storeSettings(1);
        assertEquals(3, LineCanvas.unlocked_levels);
    }

    @Test
    public void afterTheTenthLevelTheGameCompletedScreenLeadsToTheHighScores() throws Exception {
        // The table is emptied so that the final score ranks first.
        Game.table(0, 0, 0, 0, 0, 0);
        Game.play(9);
        Game.still(0, 72, 40);
        // The remaining hostile cursors are parked at x 74 with y 30, 50 and onward.
        for (int i = 1; i < LineCanvas.CURSORS_COUNT; i++) {
            Game.still(i, 74, 10 + 20 * i);
        }
        Game.cut(64);
        Game.untilScreen(LineCanvas.SCREEN_LEVEL_COMP);
        assertEquals(10, LineCanvas.unlocked_levels);
        Game.until(() -> LineCanvas.result_step == 1, 10);
        Game.frames(17);
        Game.press(Game.FIRE);
        assertEquals(LineCanvas.SCREEN_GAME_COMPLETED, LineCanvas.current_screen);
        Game.untilScreen(LineCanvas.SCREEN_HIGHSCORES);
        assertEquals(LineCanvas.game_score, SaveData.scores[0]);
    }

    @Test
    public void highScoresRankHighestFirstAndComeBackFromTheRecord() throws Exception {
        Game.menu();
        SaveData table = LineCanvas.save_data;
        table.resetScores(6, new int[] {500, 400, 300, 200, 100, 0});
        // addScore returns the place plus one, here 3 for index 2, or 0 when the score does not
        // enter; 100 ties the lowest and is refused, while 101 enters at index 5.
        assertEquals(3, table.addScore(350, true));
        assertArrayEquals(new int[] {500, 400, 350, 300, 200, 100}, SaveData.scores);
        assertEquals(2, SaveData.lastScoreIndex);
        assertEquals(0, table.addScore(100, true));
        assertEquals(6, table.addScore(101, true));
        assertEquals(5, SaveData.lastScoreIndex);
        // A name with accented letters checks that the record keeps non-ASCII text.
        String[] names = {"Čeněk", "b", "c", "d", "e", "f"};
        table.saveScores(LineCanvas._recstore, 1, names, new int[] {9, 8, 7, 6, 5, 4});
        table.resetScores(6, new int[6]);
        table.loadScores(LineCanvas._recstore);
        assertArrayEquals(new int[] {9, 8, 7, 6, 5, 4}, SaveData.scores);
        assertArrayEquals(names, table.names);
    }

    @Test
    public void withSoundOffTheClaimPlaysNothing() throws Exception {
        // Stopping every player with -1 keeps an earlier sound from counting as started here.
        SoundManager.stop(-1);
        LineCanvas.sound = false;
        Game.play(0);
        Game.still(0, 60, 40);
        Game.cut(20);
        assertNotEquals(Player.STARTED, SoundManager.players[2].getState());
        LineCanvas.sound = true;
        Game.play(0);
        Game.still(0, 60, 40);
        Game.cut(20);
        assertEquals(Player.STARTED, SoundManager.players[2].getState());
    }

    @Test
    public void everyLanguageLoadsItsOwnSixtyFourTexts() {
        try {
            for (int id = 1; id <= 6; id++) {
                // Emptying the array first means a text the language fails to load throws here
                // instead of passing on an older value.
                java.util.Arrays.fill(CONSTANTS.text, null);
                CONSTANTS.loadTexts(id);
                assertEquals(CONSTANTS.languageSoftkeys[id - 1], CONSTANTS.text[4]);
                for (int i = 0; i < 64; i++) {
                    // These five slots are empty in every language and all the others are filled.
                    boolean unused = i == 2 || i == 6 || i == 40 || i == 53 || i == 57;
                    assertEquals("language " + id + " text " + i, unused, CONSTANTS.text[i].isEmpty());
                }
            }
        } finally {
            // Puts back the game's own language for the tests that follow.
            CONSTANTS.loadTexts(LineCanvas._languageID);
        }
    }

    @Test
    public void textWrapsAtTheWidthBetweenWords() {
        FontRenderer font = LineCanvas.textFont;
        // The double space yields no empty word, so four words result.
        String[] words = font.splitString("ab  ab ab ab");
        assertEquals(4, words.length);
        // A width of exactly "ab ab" fits two words per line, giving 2 lines; one pixel less puts
        // each word alone, giving 4.
        int two = font.font.stringWidth("ab ab");
        assertEquals(2, font.countLines(words, two));
        assertEquals(4, font.countLines(words, two - 1));
        assertEquals(1, font.countLines(words, 1000));
    }
}
