import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless mode, presses its keys and reads its classes by reflection. */
public final class Phone {
	/**
	 * These codes go to keyPressed and keyReleased, and through keyToMask.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static final File HOME = new File("target/phone-home");

	private Phone() {
	}

	/** A new phone: no saved data. */
	public static void fresh() throws Exception {
		deleteAll(HOME);
		start();
	}

	/** Starts the MIDlet; the record store (in files under HOME) is kept from the last start. */
	public static void start() throws Exception {
		HOME.mkdirs();
		// This must be set before Headless.main, so that the file record store is made under HOME.
		System.setProperty("user.home", HOME.getAbsolutePath());
		Headless.main(new String[] { "--quiet", "--rms", "file", "--resizableDevice", "240", "320",
				"--appclasspath", "target/classes", "GameMIDlet" });
		// The current MIDlet becomes GameMIDlet only once the emulator has loaded it.
		waitFor("the game class loaded", () -> "GameMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
		waitFor("the splash", () -> screenName().equals("SplashScreen"));
		waitFor("the title", () -> screenName().equals("LevelSelectScreen") && idle());
	}

	/** Ends the game loop, as Exit does, and waits for the MIDlet to end. */
	public static void stop() throws Exception {
		// After Exit the MIDlet has already ended. Returning here keeps tearDown from waiting on
		// an end that has passed.
		if (!"GameMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()))
			return;
		set("ResourceUtils", null, "exitRequested", Boolean.TRUE);
		waitFor("the MIDlet ended", () -> !"GameMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
	}

	public static Class<?> cls(String name) throws Exception {
		// Game classes must come from the MIDlet's class loader. Otherwise the statics read would
		// not be those of the running game.
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A field of the class, or of the object when it is given. */
	public static Object get(String className, Object target, String name) throws Exception {
		// A null target reads a static field.
		return field(target != null ? target.getClass() : cls(className), name).get(target);
	}

	public static Object get(Object target, String name) throws Exception {
		return get(null, target, name);
	}

	public static int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	public static void set(String className, Object target, String name, Object value) throws Exception {
		field(target != null ? target.getClass() : cls(className), name).set(target, value);
	}

	public static Object call(String className, String method, Object... args) throws Exception {
		// Methods match by name and argument count only, so the first overload found with that
		// count is called.
		for (Method m : cls(className).getDeclaredMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(method);
	}

	/** Calls a method of the object, public or not. */
	public static Object invoke(Object target, String method, Object... args) throws Exception {
		// getDeclaredMethods covers only the object's own class, not inherited methods.
		for (Method m : target.getClass().getDeclaredMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(method);
	}

	public static Object screen() throws Exception {
		return get("GameCanvas", null, "screen");
	}

	public static String screenName() throws Exception {
		Object s = screen();
		// While no screen is set this returns an empty name, so callers can compare it without a
		// null check.
		return s == null ? "" : s.getClass().getName();
	}

	public static int flag(int i) throws Exception {
		return ((Number) call("GameCanvas", "getFlag", i)).intValue();
	}

	public static int record(int i) throws Exception {
		return ((Number) call("GameCanvas", "getRecord", i)).intValue();
	}

	private static boolean idleNow() throws Exception {
		return !(Boolean) get("GameCanvas", null, "transitioning") && !(Boolean) get("GameCanvas", null, "pendingChange")
				&& !(Boolean) get("GameCanvas", null, "pendingAction");
	}

	/** No transition runs and no screen change waits, over a whole frame, so a key now reaches the screen. */
	public static boolean idle() throws Exception {
		// The frame is read before the check, so the check must still hold once a later frame has
		// run. After 1000 ms without a frame the result is based on the check alone.
		int frame = frame();
		if (!idleNow())
			return false;
		long deadline = System.currentTimeMillis() + 1000;
		while (frame() <= frame && System.currentTimeMillis() < deadline)
			Thread.sleep(5);
		return idleNow();
	}

	/** Presses a key once the game takes keys, releases it once the game holds it, then waits two frames. */
	public static void press(int code) throws Exception {
		waitFor("the game to take keys", Phone::idle);
		// The mask is read before the press, because it is compared against keysHeld afterwards.
		int mask = ((Number) call("GameCanvas", "keyToMask", code)).intValue();
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		// The key is released only after the game holds it, so a press is never lost between two
		// polls.
		waitFor("the key to arrive", () -> (((Number) get("GameCanvas", null, "keysHeld")).intValue() & mask) != 0);
		int frame = frame();
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		// Two frames let the game act on the key before the next press or read.
		waitFor("the key to be read", () -> frame() >= frame + 2);
	}

	public static void keys(int... codes) throws Exception {
		for (int code : codes)
			press(code);
	}

	public static int frame() throws Exception {
		return ((Number) get("GameCanvas", null, "frameCount")).intValue();
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each wait fails after 30 seconds.
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			// A condition that throws counts as not met yet.
			try {
				if (condition.call())
					return;
			} catch (Exception notYet) {
				// the game may not have made the object yet
			}
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		// listFiles is null for a plain file or a missing path. Children go first, as a directory
		// that still has files cannot be deleted.
		if (children != null)
			for (File c : children)
				deleteAll(c);
		f.delete();
	}
}
