/*
 * Drives whole Classic (mode 1) and Action (mode 2) games through Board and Phone. Each test
 * starts a fresh MIDlet and lays out gems on the running PuzzleCanvas by reflection. It then
 * presses keys, waits until the board takes moves again, and reads fields, flags and records. Most
 * layouts start from Board.stuck(), which has no line of three, and add gems of type 3 so that one
 * chosen swap makes exactly the line the test wants.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game board (PuzzleCanvas) in Classic and Action. */
public class BoardTest {
	/**
	 * Ends the MIDlet after every test, so the next test's Board.newGame starts from a new run and
	 * an empty store.
	 */
	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	/**
	 * The null target makes Phone.get read a static field of the PuzzleCanvas class, not a field
	 * of the board instance.
	 */
	private static int score() throws Exception {
		return ((Number) Phone.get("PuzzleCanvas", null, "totalScore")).intValue();
	}

	private static int stage() throws Exception {
		return ((Number) Phone.get("PuzzleCanvas", null, "stage")).intValue();
	}

	/**
	 * Takes each cell as the start of a horizontal or a vertical run of three equal types; the x <
	 * 6 and y < 6 guards keep the look-ahead inside the 8 by 8 board.
	 */
	private static boolean hasLine() throws Exception {
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				int t = Board.type(x, y);
				if (x < 6 && t == Board.type(x + 1, y) && t == Board.type(x + 2, y)
						|| y < 6 && t == Board.type(x, y + 1) && t == Board.type(x, y + 2))
					return true;
			}
		return false;
	}

	@Test
	public void classicSwapClearsAMatchAndSwapsBackOtherwise() throws Exception {
		Board.newGame(1);
		// The dealt board must hold no ready line, and the cursor sprite must be shown.
		assertFalse(hasLine());
		assertTrue((Boolean) Phone.get(Phone.get(Board.game(), "cursorSprite"), "visible"));
		Board.arrange(Board.stuck());
		// In the stuck layout row 3 is (x + 2) mod 4, so (3,3) is 1 and (4,3) is 2. Swapping them
		// lines up nothing, so the gems go back and the score stays 0.
		Board.swap(3, 3, Phone.RIGHT);
		Board.waitPlayable();
		assertEquals(1, Board.type(3, 3));
		assertEquals(2, Board.type(4, 3));
		assertEquals(0, score());
		// Row 7 of the stuck layout already has a 3 at x = 1. With 3s added at (0,7) and (2,6),
		// swapping (2,6) down lines up 3s at x 0 to 2.
		Board.arrange(Board.stuckWith(0, 7, 2, 6));
		// The gem is kept by identity so its removal can be seen after the refill, which brings
		// the board back to 64 gems.
		Object taken = Board.cells()[0][7];
		Board.swap(2, 6, Phone.DOWN);
		Board.waitPlayable();
		assertTrue(score() >= 3);
		assertTrue(Board.num("progress") >= 3);
		assertFalse(Board.gems().containsKey(taken));
		assertEquals(64, Board.gems().size());
		assertFalse(hasLine());
	}

	@Test
	public void cascadesRaiseTheCombo() throws Exception {
		Board.newGame(1);
		// After the swap, row 7 clears at x 0 to 2 and the gems above drop: (0,6) = 2, (1,6) = 0
		// and the old (2,7) = 0 land beside (3,7) = 0. That gives a second line, 0s at x 1 to 3.
		// (0,6) is set to 2 so that this line has three gems, not four.
		int[][] types = Board.stuckWith(0, 7, 2, 6);
		types[6][0] = 2;
		types[6][1] = 0;
		types[7][3] = 0;
		Board.arrange(types);
		Board.swap(2, 6, Phone.DOWN);
		// comboLevel is read while the cascade runs, because it is back to 0 once the board takes
		// moves.
		Phone.waitFor("a combo", () -> Board.num("comboLevel") >= 2);
		Board.waitPlayable();
		assertEquals(0, Board.num("comboLevel"));
		assertTrue(score() >= 6);
	}

	@Test
	public void fourInARowLeavesAFlashGemThatBurstsItsNeighbours() throws Exception {
		Board.newGame(1);
		// The extra 3 at (3,7) makes four in a row at x 0 to 3. The gem left at the swapped cell
		// (2,7) keeps type 3 and gets pieceState[1] = 1.
		Board.arrange(Board.stuckWith(0, 7, 3, 7, 2, 6));
		Board.swap(2, 6, Phone.DOWN);
		Board.waitPlayable();
		assertEquals(1, Board.pieceState(2, 7, 1));
		assertEquals(3, Board.type(2, 7));
		// Setting (2,7) to -1 makes arrange keep the flash gem in that cell. The 3 moved down from
		// (0,6), the stuck 3 at (1,7) and the flash gem then make three.
		int[][] types = Board.stuck();
		types[6][0] = 3;
		types[7][2] = -1;
		Board.arrange(types);
		Object[][] cells = Board.cells();
		// These are the gems around (2,7), taken before the swap; all of them must be gone after
		// it.
		Object[] neighbours = { cells[3][6], cells[3][7], cells[2][6], cells[1][6] };
		Board.swap(0, 6, Phone.DOWN);
		Board.waitPlayable();
		Map<Object, int[]> after = Board.gems();
		for (Object gem : neighbours)
			assertFalse(after.containsKey(gem));
	}

	@Test
	public void fiveInARowLeavesTheSpecialGemWhichClearsAColour() throws Exception {
		Board.newGame(1);
		// Once (2,6) drops, there are five 3s at x 0 to 4, and the cell (2,7) is left holding a
		// gem of type 7.
		Board.arrange(Board.stuckWith(0, 7, 1, 7, 3, 7, 4, 7, 2, 6));
		Board.swap(2, 6, Phone.DOWN);
		Board.waitPlayable();
		assertEquals(7, Board.type(2, 7));
		// The type-7 gem is swapped with its right neighbour. Every gem that had the neighbour's
		// type before the swap must then be gone.
		int colour = Board.type(3, 7);
		Map<Object, int[]> before = Board.gems();
		Board.swap(2, 7, Phone.RIGHT);
		Board.waitPlayable();
		Map<Object, int[]> after = Board.gems();
		for (Map.Entry<Object, int[]> gem : before.entrySet())
			if (Phone.num(gem.getKey(), "kind") == colour)
				assertFalse(after.containsKey(gem.getKey()));
	}

	@Test
	public void classicStageCompleteIsSavedForContinue() throws Exception {
		Board.newGame(1);
		Board.arrange(Board.stuckWith(0, 7, 2, 6));
		// One line of three adds at least 3 to progress, so 59 is enough to reach stage 1. The
		// stage change stores flag 4 = 1 and the score in record 1, the pair that ModeMenuTest's
		// Continue reads back.
		Phone.set(null, Board.game(), "progress", 59);
		Board.swap(2, 6, Phone.DOWN);
		Phone.waitFor("the next stage", () -> stage() == 1);
		assertEquals(1, Phone.flag(4));
		assertEquals(score(), Phone.record(1));
		Board.waitPlayable();
		assertEquals(0, Board.num("progress"));
	}

	@Test
	public void noMoreMovesEndsTheGameAndClearsTheSavedStage() throws Exception {
		Board.newGame(1);
		// A saved stage and score are seeded here so that clearing them at game over can be seen.
		Phone.call("GameCanvas", "setFlag", 4, 5);
		Phone.call("GameCanvas", "setRecord", 1, 700);
		Board.arrange(Board.stuck());
		// Setting nextState to 7 on the stuck board leads it to state 9 without waiting.
		Phone.set(null, Board.game(), "nextState", (byte) 7);
		Phone.waitFor("no more moves", () -> Board.num("state") == 9);
		Phone.waitFor("the high scores", () -> Phone.screenName().equals("HighScoreScreen"));
		assertEquals(0, Phone.flag(4));
		assertEquals(0, Phone.record(1));
		assertEquals(2, ((Number) Phone.get("HighScoreScreen", null, "returnScreen")).intValue());
	}

	@Test
	public void actionBarDrainsFillsToTheNextStageAndEmptiesToTimeUp() throws Exception {
		Board.newGame(2);
		int start = Board.num("progress");
		Phone.waitFor("the bar to drain", () -> Board.num("progress") < start - 2);
		Board.arrange(Board.stuckWith(0, 7, 2, 6));
		// The gem is chosen before progress is set to goal - 1. That way only the DOWN press
		// stands between setting the draining bar and the match that fills it.
		Board.moveCursor(2, 6);
		Phone.press(Phone.FIRE);
		Phone.set(null, Board.game(), "progress", Board.num("goal") - 1);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the next stage", () -> stage() == 1);
		Board.waitPlayable();
		// At progress 1 the drain empties the bar and gives state 11. The high scores then open
		// with scoreStart 9, the start that HighScoreTest finds for the Action table.
		Phone.set(null, Board.game(), "progress", 1);
		Phone.waitFor("time up", () -> Board.num("state") == 11);
		Phone.waitFor("the high scores", () -> Phone.screenName().equals("HighScoreScreen"));
		assertEquals(9, ((Number) Phone.get("HighScoreScreen", null, "scoreStart")).intValue());
	}

	@Test
	public void idleTimeShowsAHint() throws Exception {
		Board.newGame(1);
		Board.arrange(Board.stuckWith(0, 7, 2, 6));
		assertEquals(0, Board.num("flashTimer"));
		// Setting idleCounter to 220 brings the hint without waiting. The two hintCells must be
		// side by side, with x and y differences summing to 1. The key is taken from where the
		// second cell lies, so the hinted swap must score.
		Phone.set(null, Board.game(), "idleCounter", 220);
		Phone.waitFor("the hint", () -> Board.num("flashTimer") > 0);
		int[][] hint = (int[][]) Phone.get(Board.game(), "hintCells");
		assertEquals(1, Math.abs(hint[0][0] - hint[1][0]) + Math.abs(hint[0][1] - hint[1][1]));
		Board.moveCursor(hint[0][0], hint[0][1]);
		Phone.press(Phone.FIRE);
		Phone.press(hint[1][0] > hint[0][0] ? Phone.RIGHT : hint[1][0] < hint[0][0] ? Phone.LEFT
				: hint[1][1] > hint[0][1] ? Phone.DOWN : Phone.UP);
		Board.waitPlayable();
		assertTrue(score() >= 3);
	}

	@Test
	public void pauseHidesTheBoardResumesAndQuits() throws Exception {
		Board.newGame(1);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.get(Board.game(), "paused"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse((Boolean) Phone.get(Board.game(), "paused"));
		// pauseApp from the emulator sets ResourceUtils.suspended, and RIGHT_SOFT clears it again.
		// cursorY reads 3 after one DOWN while suspended and 4 after another DOWN once resumed.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue((Boolean) Phone.get("ResourceUtils", null, "suspended"));
		Phone.press(Phone.DOWN);
		assertEquals(3, Board.num("cursorY"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse((Boolean) Phone.get("ResourceUtils", null, "suspended"));
		Phone.press(Phone.DOWN);
		assertEquals(4, Board.num("cursorY"));
		// Two LEFT_SOFT presses pause the game and then quit it to the wheel.
		Phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		Phone.waitFor("the menu", () -> Phone.screenName().equals("LevelSelectScreen"));
	}

	@Test
	public void actionQuitFromPauseChecksTheHighScores() throws Exception {
		Board.newGame(2);
		// A score of 9000 set before quitting from pause makes row 1 of the Action table. It is
		// also stored in record 3, the record that HighScoreTest fills with the ending game's
		// score.
		Phone.set("PuzzleCanvas", null, "totalScore", 9000);
		Phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		Phone.waitFor("the new high score", () -> Phone.screenName().equals("HighScoreScreen"));
		assertEquals(1, ((Number) Phone.get("HighScoreScreen", null, "selectedRow")).intValue());
		assertEquals(9000, Phone.record(3));
	}
}
