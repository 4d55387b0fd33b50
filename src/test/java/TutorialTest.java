import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The tutorial that the first stage of each mode starts while the tutorial option is on. */
public class TutorialTest {
	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	private static int num(String field) throws Exception {
		return Phone.num(Phone.screen(), field);
	}

	@Test
	public void classicTutorialShowsEachStepThenStartsTheGame() throws Exception {
		Phone.fresh();
		assertEquals(1, Phone.flag(7));
		ModeMenuTest.openModeMenu(1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the tutorial", () -> Phone.screenName().equals("PuzzleCanvas") && num("state") == 12);
		// One-element arrays let the lambda count, since captured locals must be effectively
		// final.
		int[] swaps = { 0 };
		TutorialDriver.play(() -> {
			int step = num("stepIndex");
			assertTrue(step < 8);
			swaps[0]++;
		});
		// The hook runs once per move, so this means eight moves, steps 0 to 7.
		assertEquals(8, swaps[0]);
		assertFalse((Boolean) Phone.get(Phone.screen(), "assistMode"));
		// The tutorial's moves must leave the score at 0.
		assertEquals(0, ((Number) Phone.get("PuzzleCanvas", null, "totalScore")).intValue());
		Phone.waitFor("the first stage", () -> num("state") == 2);
	}

	@Test
	public void puzzleTutorialHasItsPuzzlePartThenStartsLevelOne() throws Exception {
		Phone.fresh();
		ModeMenuTest.openModeMenu(0);
		Phone.press(Phone.FIRE);
		ModeMenuTest.readStory();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the tutorial", () -> Phone.screenName().equals("PuzzleCanvas") && num("state") == 12);
		int[] swaps = { 0 };
		boolean[] unlocked = { false };
		TutorialDriver.play(() -> {
			swaps[0]++;
			int step = num("stepIndex");
			// This is checked just before the last of the 13 moves.
			if (step == 12) {
				byte[][] cells = (byte[][]) Phone.get(Phone.screen(), "cellState");
				unlocked[0] = cells[4][4] != 2 && Board.type(6, 7) != -1;
				assertEquals(7, Board.type(7, 7));
			}
		});
		assertEquals(13, swaps[0]);
		assertTrue(unlocked[0]);
		Phone.waitFor("level one", () -> num("state") == 2);
		byte[][] cells = (byte[][]) Phone.get(Phone.screen(), "cellState");
		assertEquals(1, cells[2][7]);
	}

	@Test
	public void zeroSkipsTheTutorial() throws Exception {
		Phone.fresh();
		ModeMenuTest.openModeMenu(2);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the tutorial", () -> Phone.screenName().equals("PuzzleCanvas") && num("state") == 12);
		// Key code 48 is '0'.
		Phone.press(48);
		Phone.waitFor("the game", () -> num("state") == 2);
		assertFalse((Boolean) Phone.get(Phone.screen(), "assistMode"));
	}
}
