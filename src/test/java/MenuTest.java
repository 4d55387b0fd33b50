/*
 * Tests the title, the wheel menu of LevelSelectScreen and the saved store, pressing keys from a
 * fresh start and waiting on currentNode and state. Node 0 is the title, node 1 the wheel and node
 * 2 the options, and state 0 means the wheel takes keys. Several tests stop and start the MIDlet
 * again to check which values survive in the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The start, the title, the wheel menu (LevelSelectScreen) and the saved data. */
public class MenuTest {
	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	private static int state() throws Exception {
		return Phone.num(Phone.screen(), "state");
	}

	private static int node() throws Exception {
		return ((Number) Phone.get("LevelSelectScreen", null, "currentNode")).intValue();
	}

	private static int cursor() throws Exception {
		return ((Number) Phone.get("LevelSelectScreen", null, "cursor")).intValue();
	}

	private static void waitWheel(int node) throws Exception {
		// Checking only the node is not enough, because help (state 1) and about (state 2) open on
		// node 1 too.
		Phone.waitFor("wheel " + node, () -> node() == node && state() == 0);
	}

	/** Opens the wheel from the title and turns it to the entry. */
	private static void openWheelAt(int entry) throws Exception {
		Phone.press(Phone.FIRE);
		waitWheel(1);
		for (int i = 0; i < entry; i++)
			Phone.press(Phone.RIGHT);
		assertEquals(entry, cursor());
	}

	@Test
	public void startCountsRunsAndSavesThem() throws Exception {
		Phone.fresh();
		// Record 0 counts starts: 1 on a fresh store, then 2 after one restart.
		assertEquals(1, Phone.record(0));
		Phone.stop();
		Phone.start();
		assertEquals(2, Phone.record(0));
	}

	@Test
	public void anyKeyOpensTheWheelWhichTurnsAndGoesBack() throws Exception {
		Phone.fresh();
		assertEquals(0, node());
		// Key code 53 is used rather than FIRE, to show that a key other than FIRE also opens the
		// wheel.
		Phone.press(53);
		waitWheel(1);
		Phone.press(Phone.RIGHT);
		assertEquals(1, cursor());
		// The wheel has five entries: RIGHT from 0 gives 1, and two LEFTs from 1 wrap past 0 to 4.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(4, cursor());
		Phone.press(Phone.RIGHT_SOFT);
		waitWheel(0);
	}

	@Test
	public void optionsStepTheSoundAndTutorialAndAreSavedOnBack() throws Exception {
		Phone.fresh();
		assertEquals(2, Phone.flag(0));
		openWheelAt(1);
		Phone.press(Phone.FIRE);
		waitWheel(2);
		// Flag 0 starts at 2, and each FIRE steps it through 3, 0, 1, 2, 3, wrapping after 3.
		// Volume follows as flag * 100 / 3 in integer arithmetic, so 3 gives 100, 2 gives 66 and 1
		// gives 33.
		int[] expected = { 3, 0, 1, 2, 3 };
		for (int flag : expected) {
			Phone.press(Phone.FIRE);
			assertEquals(flag, Phone.flag(0));
			assertEquals(flag * 100 / 3, ((Number) Phone.get("SoundPlayer", null, "volume")).intValue());
		}
		// The next entry switches flag 7 to 0. The entry after that returns to the wheel, and the
		// restart shows both flags were saved.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.flag(7));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		waitWheel(1);
		Phone.stop();
		Phone.start();
		assertEquals(3, Phone.flag(0));
		assertEquals(0, Phone.flag(7));
		assertEquals(100, ((Number) Phone.get("SoundPlayer", null, "volume")).intValue());
	}

	@Test
	public void helpScrollsWithTheKeysAndCloses() throws Exception {
		Phone.fresh();
		openWheelAt(2);
		Phone.press(Phone.FIRE);
		Phone.waitFor("help", () -> state() == 1 && Phone.idle());
		Object box = Phone.get(Phone.screen(), "menu");
		// One DOWN scrolls the help text, and one UP brings it back to offset 0.
		Phone.press(Phone.DOWN);
		int offset = Phone.num(box, "scrollOffset");
		assertTrue(offset > 0);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.num(box, "scrollOffset"));
		Phone.press(Phone.RIGHT_SOFT);
		waitWheel(1);
	}

	@Test
	public void aboutScrollsByItselfAndCloses() throws Exception {
		Phone.fresh();
		openWheelAt(3);
		Phone.press(Phone.FIRE);
		Phone.waitFor("about", () -> state() == 2 && Phone.idle());
		Object box = Phone.get(Phone.screen(), "menu");
		int start = Phone.num(box, "scrollOffset");
		// The about text scrolls by itself, past its starting offset plus 5, with no key pressed.
		Phone.waitFor("the text to scroll", () -> Phone.num(box, "scrollOffset") > start + 5);
		Phone.press(Phone.RIGHT_SOFT);
		waitWheel(1);
	}

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		Phone.fresh();
		openWheelAt(4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet to end",
				() -> !"GameMIDlet".equals(org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName()));
		// Record 0 reads 2 after the restart, so the first run's count was saved on exit.
		Phone.start();
		assertEquals(2, Phone.record(0));
	}

	@Test
	public void keyCodeUnlocksAllPuzzleLevels() throws Exception {
		Phone.fresh();
		Phone.press(Phone.FIRE);
		waitWheel(1);
		// These seven keys change nothing. The same last six keys after key 42 set flags 2 and 3
		// to 25, and flag 2 survives a restart.
		Phone.keys(57, 55, 54, 56, 54, 51, 54);
		assertEquals(0, Phone.flag(2));
		Phone.press(42);
		Phone.keys(55, 54, 56, 54, 51, 54);
		assertEquals(25, Phone.flag(2));
		assertEquals(25, Phone.flag(3));
		Phone.stop();
		Phone.start();
		assertEquals(25, Phone.flag(2));
	}

	@Test
	public void aStoreWhoseCrcDoesNotMatchIsReplacedByDefaults() throws Exception {
		Phone.fresh();
		Phone.call("GameCanvas", "setFlag", 0, 3);
		Phone.call("GameCanvas", "saveData");
		// After flag 0 is saved as 3, one bit of record 2 is flipped. On the next start the
		// defaults return: flag 0 is back at 2 and the start count is back at 1.
		RecordStore store = RecordStore.openRecordStore("Jewel2Deluxe", false);
		byte[] crc = store.getRecord(2);
		crc[0] ^= 1;
		store.setRecord(2, crc, 0, crc.length);
		store.closeRecordStore();
		Phone.stop();
		Phone.start();
		assertEquals(2, Phone.flag(0));
		assertEquals(1, Phone.record(0));
	}
}
