/** Plays the tutorial through the keys: '5' closes each text once read, and each step's move, which must make a line, is made. */
final class TutorialDriver {
	interface Hook {
		void run() throws Exception;
	}

	private static int num(String field) throws Exception {
		return Phone.num(Phone.screen(), field);
	}

	private static boolean waitsForMove() throws Exception {
		return num("tutorialPhase") == 1 && !(Boolean) Phone.get(Phone.screen(), "showPanel");
	}

	/** Plays until the tutorial ends and the game's own first stage starts; the hook runs before each move. */
	static void play(Hook beforeMove) throws Exception {
		while (true) {
			Phone.waitFor("a tutorial text or move, or the game", () -> num("state") == 1
					|| num("state") == 12 && (num("tutorialPhase") == 31 || waitsForMove()));
			if (num("state") == 1)
				return;
			if (num("tutorialPhase") == 31) {
				Phone.press(53);
				continue;
			}
			int step = num("stepIndex");
			if (beforeMove != null)
				beforeMove.run();
			int[] s = ((int[][]) Phone.get(Phone.screen(), "tutorialSteps"))[step];
			// Up to 40 presses. Tries 0-7 of every 16 fix the row first and tries 8-15 the column,
			// so a cursor stuck on one axis still moves on the other.
			for (int tries = 0; tries < 40 && (num("cursorX") != s[0] || num("cursorY") != s[1]); tries++)
				Phone.press(num("cursorY") != s[1] && tries % 16 < 8 ? (num("cursorY") < s[1] ? Phone.DOWN : Phone.UP)
						: num("cursorX") != s[0] ? (num("cursorX") < s[0] ? Phone.RIGHT : Phone.LEFT)
								: (num("cursorY") < s[1] ? Phone.DOWN : Phone.UP));
			Phone.press(Phone.FIRE);
			Phone.press(s[2] == 32832 ? Phone.RIGHT : s[2] == 16400 ? Phone.LEFT : s[2] == 8448 ? Phone.DOWN
					: s[2] == 4100 ? Phone.UP : Phone.FIRE);
			// State 5 right after the move counts as no line made, except for a step whose value
			// is 262176.
			if (s[2] != 262176 && num("state") == 5)
				throw new AssertionError("the move of tutorial step " + step + " makes no line");
			// Waiting for the index to change stops the next turn from replaying this step.
			Phone.waitFor("the step to end", () -> num("stepIndex") != step);
		}
	}
}
