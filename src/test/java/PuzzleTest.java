/*
 * Plays Puzzle levels from levels.pak. playLevel starts from a fresh store with flags 2 and 3 at
 * the level and flag 7 at 0, then goes through the map to the board. cellState is a byte array
 * indexed [x][y], like the gem cells, and its cells of state 3 hold no gem, so layouts leave them
 * out. Here progress acts as the level's timer: it drains while playing, and setting it to 1 runs
 * it out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Puzzle mode: the levels of levels.pak on the board (PuzzleCanvas mode 0). */
public class PuzzleTest {
	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	private static byte[][] cellState() throws Exception {
		return (byte[][]) Phone.get(Board.game(), "cellState");
	}

	private static int stage() throws Exception {
		return ((Number) Phone.get("PuzzleCanvas", null, "stage")).intValue();
	}

	/** Continue in the Puzzle menu, then fire on the map at the level: the tutorial is off. */
	private static void playLevel(int level) throws Exception {
		Phone.fresh();
		Phone.call("GameCanvas", "setFlag", 7, 0);
		Phone.call("GameCanvas", "setFlag", 2, level);
		Phone.call("GameCanvas", "setFlag", 3, level);
		ModeMenuTest.openModeMenu(0);
		Phone.press(Phone.FIRE);
		// The map may first show a story dialog (phase 3) or go straight to the pointer (above
		// 512). Both cases are waited for, and the story is read only when it shows.
		Phone.waitFor("the map", () -> ModeMenuTest.phase() == 3 || ModeMenuTest.phase() > 512);
		if (ModeMenuTest.phase() == 3)
			ModeMenuTest.readStory();
		Phone.press(Phone.FIRE);
		Board.waitPlayable();
		assertEquals(level, stage());
	}

	/** The stuck board, without the walls of the level. */
	private static int[][] stuckLevel(int... threes) throws Exception {
		// Cells of state 3 get -1, so arrange leaves them empty.
		int[][] types = Board.stuckWith(threes);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				if (cellState()[x][y] == 3)
					types[y][x] = -1;
		return types;
	}

	/** Leaves two tiles, at (3, 7) and (4, 7), with the rest of the level cleared, and clears them with a match. */
	private static void clearTheLastTiles() throws Exception {
		byte[][] cells = cellState();
		cells[3][7] = 1;
		cells[4][7] = 1;
		// 59 and 60 are the cells (3,7) and (4,7), counted as y * 8 + x; every other cell not of
		// state 3 is set to 0. The 3s at (3,7) and (4,6), plus the stuck 3 at (5,7), then line up
		// over both tiles when (4,6) drops.
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				if (cells[x][y] != 3 && y * 8 + x != 59 && y * 8 + x != 60)
					cells[x][y] = 0;
		Board.arrange(stuckLevel(3, 7, 4, 6));
		Board.swap(4, 6, Phone.DOWN);
	}

	@Test
	public void tilesClearUnderMatchesAndALockedGemIsFreed() throws Exception {
		playLevel(5);
		// Entry 5 lists the layout row by row, so byte i belongs to cell (i mod 8, i / 8).
		byte[] layout = (byte[]) Phone.call("ResourceUtils", "readResourceEntry", "/levels.pak", 5);
		for (int i = 0; i < 64; i++)
			assertEquals(layout[i], cellState()[i % 8][i / 8]);
		assertEquals(2, cellState()[2][7]);
		assertEquals(3, cellState()[0][7]);
		assertEquals(-1, Board.type(0, 7));
		// FIRE on the gem at (2,7), a cell of state 2, leaves state at 2. Then the stuck 3 at
		// (1,5) swaps right into (2,5), lining up with the 3s at (2,6) and (2,7).
		Board.arrange(stuckLevel(2, 7, 2, 6));
		Board.moveCursor(2, 7);
		Phone.press(Phone.FIRE);
		assertEquals(2, Board.num("state"));
		int time = Board.num("progress");
		Board.swap(1, 5, Phone.RIGHT);
		Board.waitPlayable();
		// The match moves (2,7) off state 2 and leaves (2,6) and (2,5) at 0, while (0,7) still
		// holds no gem.
		assertTrue(cellState()[2][7] != 2);
		assertEquals(0, cellState()[2][6]);
		assertEquals(0, cellState()[2][5]);
		assertEquals(-1, Board.type(0, 7));
		assertTrue(Board.num("progress") < time);
	}

	@Test
	public void solvingALevelSavesItAndStartsTheNext() throws Exception {
		playLevel(2);
		clearTheLastTiles();
		// Solving level 2 opens level 3 and saves it in flags 2 and 3; level 3 has a goal of 75.
		Phone.waitFor("the next level", () -> stage() == 3);
		assertEquals(3, Phone.flag(2));
		assertEquals(3, Phone.flag(3));
		Board.waitPlayable();
		assertEquals(75, Board.num("goal"));
	}

	@Test
	public void solvingTheLastLevelOfARegionOpensTheMapWithItsStory() throws Exception {
		playLevel(4);
		clearTheLastTiles();
		// After level 4 the map opens again at level 5 with its story, and the pointer then rests
		// on 5.
		Phone.waitFor("the map", () -> Phone.screenName().equals("LevelSelectScreen2") && ModeMenuTest.phase() == 3);
		assertEquals(5, Phone.flag(2));
		assertEquals(5, Phone.num(Phone.screen(), "level"));
		ModeMenuTest.readStory();
		assertEquals(5, ModeMenuTest.cursor());
	}

	@Test
	public void timeUpOrNoMoreMovesStartsTheLevelAgain() throws Exception {
		playLevel(1);
		int full = Board.num("goal");
		// At progress 1 the time runs out, giving state 11. The same stage then starts again with
		// progress refilled to within 5 of the goal, which leaves room for the drain.
		Phone.set(null, Board.game(), "progress", 1);
		Phone.waitFor("time up", () -> Board.num("state") == 11);
		Board.waitPlayable();
		assertEquals(1, stage());
		assertTrue(Board.num("progress") > full - 5);
		Board.arrange(stuckLevel());
		// Setting nextState to 7 on a stuck board gives state 9, which also restarts stage 1 and
		// leaves flag 2 unchanged.
		Phone.set(null, Board.game(), "nextState", (byte) 7);
		Phone.waitFor("no more moves", () -> Board.num("state") == 9);
		Board.waitPlayable();
		assertEquals(1, stage());
		assertEquals(1, Phone.flag(2));
	}
}
