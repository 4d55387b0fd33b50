/*
 * Tests HighScoreScreen in both of its modes: mode 0 shows a table and mode 1 takes a name on a
 * letter grid. classicGameOver puts a score in record 3 and opens screen 4, as the end of a
 * Classic game does. The tests then type with keys and read back the name buffer, the records and
 * the GameCanvas names. For Classic, records 4 to 8 hold the scores and names 0 to 4 hold the
 * names, matching the starts the first test checks.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The high-score tables and the new-high-score entry (HighScoreScreen). */
public class HighScoreTest {
	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	private static int mode() throws Exception {
		return ((Number) Phone.get("HighScoreScreen", null, "mode")).intValue();
	}

	private static String name(int i) throws Exception {
		return (String) Phone.call("GameCanvas", "getName", i);
	}

	private static String typed() throws Exception {
		return Phone.get(Phone.screen(), "nameBuffer").toString();
	}

	/** As a Classic game that ended with this score opens the high scores. */
	private static void classicGameOver(int score) throws Exception {
		Phone.call("GameCanvas", "setRecord", 3, score);
		Phone.call("HighScoreScreen", "findInsertIndex", false, 2, 5, 4, 0, 3, true, false);
		Phone.call("GameCanvas", "changeScreen", 4);
		Phone.waitFor("the high scores", () -> Phone.screenName().equals("HighScoreScreen") && Phone.idle());
	}

	@Test
	public void tablesOfBothModesOpenFromTheirMenusAndGoBack() throws Exception {
		Phone.fresh();
		// Each row gives a mode, then the scoreStart and nameStart that its table must show.
		int[][] tables = { { 1, 4, 0 }, { 2, 9, 5 } };
		for (int[] t : tables) {
			ModeMenuTest.openModeMenu(t[0]);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			Phone.waitFor("the table", () -> Phone.screenName().equals("HighScoreScreen") && Phone.idle());
			assertEquals(0, mode());
			assertEquals(t[1], ((Number) Phone.get("HighScoreScreen", null, "scoreStart")).intValue());
			assertEquals(t[2], ((Number) Phone.get("HighScoreScreen", null, "nameStart")).intValue());
			// Going back takes three steps: to the mode choice, then to the wheel, then to the
			// title at node 0.
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor("the mode choice", () -> Phone.screenName().equals("LevelSelectScreen2") && Phone.idle());
			assertEquals(-1, ModeMenuTest.state());
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor("the wheel", () -> Phone.screenName().equals("LevelSelectScreen") && Phone.idle());
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor("the title", () -> ((Number) Phone.get("LevelSelectScreen", null, "currentNode")).intValue() == 0
					&& Phone.num(Phone.screen(), "state") == 0);
		}
	}

	@Test
	public void aNewHighScoreTakesANameFromTheLetterGrid() throws Exception {
		Phone.fresh();
		classicGameOver(6000);
		assertEquals(1, mode());
		// The grid starts on A, so FIRE types A. Two RIGHTs reach C, and DOWN moves seven letters
		// on, from C to J.
		Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals("ACJ", typed());
		// RIGHT_SOFT deletes the last letter typed.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("AC", typed());
		// The five FIREs on X add only four letters, so the name stops at six letters.
		Phone.keys(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals("ACXXXX", typed());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the table", () -> mode() == 0 && Phone.idle());
		assertEquals(1, ((Number) Phone.get("HighScoreScreen", null, "selectedRow")).intValue());
		// 6000 goes in at row 1 and the rows below move down. The last row, 1000 (still there in
		// the last test), drops out, and name B moves to row 2.
		int[] scores = { 8000, 6000, 5000, 3000, 2000 };
		for (int i = 0; i < 5; i++)
			assertEquals(scores[i], Phone.record(4 + i));
		assertEquals("ACXXXX", name(1));
		assertEquals("B", name(2));
		// Record 3 is reset to 0 once the score has been placed.
		assertEquals(0, Phone.record(3));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the wheel", () -> Phone.screenName().equals("LevelSelectScreen"));
		// The name survives a restart, so it was saved to the store.
		Phone.stop();
		Phone.start();
		assertEquals("ACXXXX", name(1));
	}

	@Test
	public void anEmptyNameGetsTheDefaultName() throws Exception {
		Phone.fresh();
		classicGameOver(9000);
		// LEFT_SOFT on an empty buffer fills in SOTODO but stays in mode 1; a second LEFT_SOFT is
		// needed to confirm.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("SOTODO", typed());
		assertEquals(1, mode());
		// Six deletes empty the buffer, and one more delete on the empty buffer brings the default
		// name back.
		Phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT,
				Phone.RIGHT_SOFT);
		assertEquals("", typed());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("SOTODO", typed());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the table", () -> mode() == 0);
		assertEquals("SOTODO", name(0));
		assertEquals(9000, Phone.record(4));
	}

	@Test
	public void aScoreThatBeatsNoRowGoesStraightToTheTable() throws Exception {
		Phone.fresh();
		// A score of 10 beats no row, so the table opens at once and its last row, 1000 and E, is
		// unchanged.
		classicGameOver(10);
		assertEquals(0, mode());
		assertEquals(1000, Phone.record(8));
		assertEquals("E", name(4));
	}
}
