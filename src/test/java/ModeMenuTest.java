/*
 * Tests LevelSelectScreen2: the mode choice at state -1, each mode's menu, and the Puzzle map with
 * its story dialog. Its static helpers also take BoardTest, HighScoreTest and PuzzleTest from the
 * title into a mode. state, cursor and phase read fields of whatever screen is current, so they
 * mean something only while this screen shows. readStory keys off phase: 3 and 7 are dialog steps
 * that take FIRE, and above 512 the level pointer shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The mode choice, the mode menus and the puzzle map (LevelSelectScreen2). */
public class ModeMenuTest {
	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	static int state() throws Exception {
		return Phone.num(Phone.screen(), "state");
	}

	static int cursor() throws Exception {
		return Phone.num(Phone.screen(), "cursor");
	}

	static int phase() throws Exception {
		return Phone.num(Phone.screen(), "phase");
	}

	/** From the title: Play on the wheel opens the mode choice. */
	static void openModeChoice() throws Exception {
		Phone.press(Phone.FIRE);
		// The second FIRE must wait for node 1 in state 0, where it picks the wheel's first entry.
		Phone.waitFor("the wheel", () -> Phone.num(Phone.screen(), "state") == 0
				&& ((Number) Phone.get("LevelSelectScreen", null, "currentNode")).intValue() == 1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the mode choice", () -> Phone.screenName().equals("LevelSelectScreen2") && Phone.idle());
		assertEquals(-1, state());
	}

	/** From the title: opens the menu of mode 0 (Puzzle), 1 (Classic) or 2 (Action). */
	static void openModeMenu(int mode) throws Exception {
		openModeChoice();
		// Presses DOWN until the selected option is the mode. The Puzzle menu opens in state 3,
		// while Classic and Action open in the state of their own number.
		while (((Number) Phone.get("LevelSelectScreen2", null, "selectedOption")).intValue() != mode)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(mode == 0 ? 3 : mode, state());
	}

	/** Fire until the story dialog has closed and the level pointer shows. */
	static void readStory() throws Exception {
		Phone.waitFor("the dialog", () -> phase() == 3);
		// Presses FIRE on each dialog step until phase reaches 512. The cap of 20 rounds ends the
		// loop if the dialog never closes, and the final wait then times out with a message.
		for (int i = 0; i < 20 && phase() < 512; i++) {
			Phone.waitFor("a dialog to read", () -> phase() == 3 || phase() == 7 || phase() >= 512);
			if (phase() < 512)
				Phone.press(Phone.FIRE);
		}
		Phone.waitFor("the level pointer", () -> phase() > 512);
	}

	@Test
	public void modeChoiceMovesOpensMenusAndGoesBack() throws Exception {
		Phone.fresh();
		openModeChoice();
		// UP from option 0 wraps to 2, and later DOWN from 2 wraps back to 0.
		Phone.press(Phone.UP);
		assertEquals(2, ((Number) Phone.get("LevelSelectScreen2", null, "selectedOption")).intValue());
		Phone.press(Phone.FIRE);
		assertEquals(2, state());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(-1, state());
		Phone.press(Phone.DOWN);
		assertEquals(0, ((Number) Phone.get("LevelSelectScreen2", null, "selectedOption")).intValue());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the wheel", () -> Phone.screenName().equals("LevelSelectScreen") && Phone.idle());
	}

	@Test
	public void classicMenuShowsContinueOnlyForASavedStage() throws Exception {
		Phone.fresh();
		openModeMenu(1);
		// With no saved stage the menu has three entries, since UP from 0 wraps to 2. Entry 2
		// leads back to the mode choice.
		Phone.press(Phone.UP);
		assertEquals(2, cursor());
		Phone.press(Phone.FIRE);
		assertEquals(-1, state());
		// Flag 4 and record 1 now describe a saved stage 3 with score 1234, and FIRE reopens
		// Classic. The menu then has four entries, since UP wraps to 3. Back at 0, FIRE starts the
		// board at that stage and score, with record 2 holding mode 1.
		Phone.call("GameCanvas", "setFlag", 4, 3);
		Phone.call("GameCanvas", "setRecord", 1, 1234);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		assertEquals(3, cursor());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the board", () -> Phone.screenName().equals("PuzzleCanvas"));
		assertEquals(1, Phone.record(2));
		assertEquals(3, ((Number) Phone.get("PuzzleCanvas", null, "stage")).intValue());
		assertEquals(1234, ((Number) Phone.get("PuzzleCanvas", null, "totalScore")).intValue());
	}

	@Test
	public void actionMenuStartsANewGame() throws Exception {
		Phone.fresh();
		openModeMenu(2);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the board", () -> Phone.screenName().equals("PuzzleCanvas"));
		// Starting stores the mode, 2, in record 2, and the game begins at stage 0.
		assertEquals(2, Phone.record(2));
		assertEquals(0, ((Number) Phone.get("PuzzleCanvas", null, "stage")).intValue());
	}

	@Test
	public void puzzleNewGameTellsTheStoryAndStartsLevelOne() throws Exception {
		Phone.fresh();
		// With flag 3 set to 4, UP and then DOWN return the cursor to where it opened. Firing
		// there plays the story and resets flag 3 to 0.
		Phone.call("GameCanvas", "setFlag", 3, 4);
		openModeMenu(0);
		Phone.press(Phone.UP);
		assertEquals(1, cursor());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(0, state());
		readStory();
		assertEquals(0, Phone.flag(3));
		Object[] labels = (Object[]) Phone.get(Phone.screen(), "labels");
		// The map has seven labels. On this fresh store RIGHT leaves the pointer at 0.
		assertEquals(7, labels.length);
		Phone.press(Phone.RIGHT);
		assertEquals(0, cursor());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the board", () -> Phone.screenName().equals("PuzzleCanvas"));
		// Starting the level stores mode 0 in record 2 and leaves flag 5 at 0.
		assertEquals(0, Phone.record(2));
		assertEquals(0, Phone.flag(5));
	}

	@Test
	public void puzzleMapOpensLevelsByProgressAndGoesBack() throws Exception {
		Phone.fresh();
		// Flag 2 opens the map at level 5, and flag 3 puts the pointer at 2 once the story is
		// read. The pointer runs from 0 to 5 and wraps in both directions.
		Phone.call("GameCanvas", "setFlag", 2, 5);
		Phone.call("GameCanvas", "setFlag", 3, 2);
		openModeMenu(0);
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.num(Phone.screen(), "level"));
		readStory();
		assertEquals(2, cursor());
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(5, cursor());
		Phone.press(Phone.RIGHT);
		assertEquals(0, cursor());
		Phone.press(Phone.LEFT);
		assertEquals(5, cursor());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the mode choice", () -> state() == -1 && Phone.idle());
	}

	@Test
	public void allLevelsSolvedShowsTheLastStory() throws Exception {
		Phone.fresh();
		Phone.call("GameCanvas", "setFlag", 2, 25);
		Phone.call("GameCanvas", "setFlag", 3, 25);
		openModeMenu(0);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the dialog", () -> phase() == 3);
		Object box = Phone.get(Phone.screen(), "dialog");
		String[] lines = (String[]) Phone.get(box, "lines");
		Object[] labels = (Object[]) Phone.get(Phone.screen(), "labels");
		// With every level solved, the dialog's first line opens the last of the seven labels.
		assertTrue(((String) labels[6]).startsWith(lines[0]));
		readStory();
	}
}
