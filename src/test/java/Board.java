import java.util.IdentityHashMap;
import java.util.Map;

/** The board of the running PuzzleCanvas: arranging gems by reflection, and moves made through the keys. */
final class Board {
	static Object game() throws Exception {
		return Phone.screen();
	}

	static int num(String field) throws Exception {
		return Phone.num(game(), field);
	}

	static Object[][] cells() throws Exception {
		return (Object[][]) Phone.get(game(), "cells");
	}

	static int type(int x, int y) throws Exception {
		return Phone.num(cells()[x][y], "kind");
	}

	static int pieceState(int x, int y, int i) throws Exception {
		return ((int[]) Phone.get(cells()[x][y], "pieceState"))[i];
	}

	/** From the title: a new game of mode 1 (Classic) or 2 (Action), tutorial off, waiting for the cursor. */
	static void newGame(int mode) throws Exception {
		Phone.fresh();
		Phone.call("GameCanvas", "setFlag", 7, 0);
		ModeMenuTest.openModeMenu(mode);
		Phone.press(Phone.FIRE);
		waitPlayable();
	}

	static void waitPlayable() throws Exception {
		// All four must hold at once. Being on PuzzleCanvas alone is not enough, because a state
		// change may still be pending.
		Phone.waitFor("the board to take moves", () -> Phone.screenName().equals("PuzzleCanvas") && num("state") == 2
				&& num("nextState") == -1 && Phone.idle());
	}

	/** Puts gems of the given types (types[y][x]; -1 leaves the cell) on the board. */
	static void arrange(int[][] types) throws Exception {
		Object[] templates = (Object[]) Phone.get(game(), "pieceTemplates");
		int boardX = ((Number) Phone.get("PuzzleCanvas", null, "boardX")).intValue();
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				if (types[y][x] >= 0) {
					Object gem = Phone.invoke(templates[types[y][x]], "copy");
					// The shift binds after the sum, so (boardX + x * 22) << 8: cells are 22
					// pixels apart and row 0 starts at y 63, scaled by 256. For example, y = 1
					// gives (63 + 22) << 8 = 21760.
					Phone.invoke(gem, "setPosition", boardX + x * 22 << 8, 63 + y * 22 << 8);
					// The board is indexed cells[x][y], while the types argument is indexed
					// [y][x].
					cells()[x][y] = gem;
					Phone.invoke(game(), "refreshCell", x, y, 0);
				}
	}

	/** A board with no move at all: types (x + 2y) mod 4. */
	static int[][] stuck() {
		int[][] types = new int[8][8];
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				types[y][x] = (x + 2 * y) % 4;
		return types;
	}

	/** The stuck board with gems of type 3 at the cells given as x, y pairs. */
	static int[][] stuckWith(int... cells) {
		int[][] types = stuck();
		// Pairs are x then y, and an odd count throws on the last pair. The target array is
		// indexed [y][x], hence cells[i + 1] first.
		for (int i = 0; i < cells.length; i += 2)
			types[cells[i + 1]][cells[i]] = 3;
		return types;
	}

	static void moveCursor(int x, int y) throws Exception {
		// The cursor is re-read after every press, so it moves one cell per key until it reaches
		// the target.
		while (num("cursorX") != x)
			Phone.press(num("cursorX") < x ? Phone.RIGHT : Phone.LEFT);
		while (num("cursorY") != y)
			Phone.press(num("cursorY") < y ? Phone.DOWN : Phone.UP);
	}

	/** Chooses the gem at (x, y) and swaps it in the direction of the key. */
	static void swap(int x, int y, int key) throws Exception {
		moveCursor(x, y);
		Phone.press(Phone.FIRE);
		Phone.press(key);
	}

	/** The gems now on the board, by identity. */
	static Map<Object, int[]> gems() throws Exception {
		// Keys are compared by identity, so a gem that was cleared and a new gem of the same type
		// count as different entries. A full board gives 64 entries.
		Map<Object, int[]> gems = new IdentityHashMap<>();
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				gems.put(cells()[x][y], new int[] { x, y });
		return gems;
	}
}
