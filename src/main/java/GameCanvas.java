/*
 * Runs a fixed-rate game loop on a full-screen MIDP canvas, keeps a small persisted store of
 * scores, settings and names, and switches between screen objects through animated transitions.
 * Constructing it loads three sprite frames and queues the first screen. update() then loops until
 * ResourceUtils.exitRequested is set: each pass applies any queued screen change, latches input,
 * updates the active Screen and repaints. changeScreen and requestAction only record a request and
 * start a covering transition; the request is applied when that transition ends, and a revealing
 * transition follows. A separate thread animates a loading bar while a screen loads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
implements Screen, Runnable {

	/**
	 * Persisted store of 14 ints, 8 bytes and 10 strings, written and read in this exact order by
	 * saveData and readSaved, so changing a length means changing both loops.
	 */
	private static int[] records = new int[14];
	private static short[] levelData = new short[0];
	private static byte[] flags = new byte[8];
	private static String[] names = new String[10];

	private static int keysHeld = 0, keysPressed = 0, keysReleased = 0;
	private static boolean pointerDragging = false;
	private static int pointerX, pointerY;

	private static int lastKeysHeld = 0, lastKeysReleased = 0;
	public static int keysDown = 0;
	private static int snapX, snapY;

	/**
	 * Target frame period in milliseconds, 66 for 15 frames per second; updateScreen copies it
	 * into ResourceUtils.frameDelay on every screen change or action.
	 */
	public static int frameTime = 1000 / 15;
	private static Screen screen = null;
	private static int stateCode = 0;

	public static int areaWidth, areaHeight;
	public static int offsetX, offsetY;
	public static int screenWidth, screenHeight;

	/**
	 * Set to 1 by initOnce so data loading and sound registration happen once per process.
	 */
	private static byte loaded = 0;
	public static boolean drawScreen = true;
	private ImageList sprite;

	/**
	 * Length in frames of each transition effect, indexed by effect number 0 to 7.
	 */
	private static final byte[] durations =
		new byte[] {0x08, 0x0a, 0x0a, 0x08, 0x08, 0x10, 0x10, 0x10};
	/**
	 * Requests recorded by changeScreen and requestAction and consumed by updateScreen between
	 * frames.
	 */
	private static boolean pendingChange = false, pendingAction = false;
	private static int pendingState = 0, pendingCode = 0;

	private static boolean randomEffect = false, transitioning = false;
	/**
	 * An effect of -1 keeps the previous duration and ends at once in paint; -2, set through
	 * setEffect, picks a random effect for each transition. A direction of 1 covers the old screen
	 * and 0 reveals the new one.
	 */
	private static int effect = 7, direction, duration = 0x10;
	private static int speed = 1, fadeColor = 0xff000000, progress;

	private static boolean loading = false;
	private static int loadTarget = 0, loadProgress = 0;

	/**
	 * Fills the store with default values; loadOrInit calls it only when no saved record exists.
	 */
	private static void resetDefaults() {

		// initializes data
		for (int i = 0; i < records.length; ++i)
			records[i] = 0;
		for (int i = 0; i < flags.length; ++i)
			flags[i] = 0;
		for (int i = 0; i < names.length; ++i)
			names[i] = "";

		// default records
		setRecord(4, 8000);
		setRecord(5, 5000);
		setRecord(6, 3000);
		setRecord(7, 2000);
		setRecord(8, 1000);
		setRecord(9, 10000);
		setRecord(10, 8000);
		setRecord(11, 5000);
		setRecord(12, 2000);
		setRecord(13, 1000);

		// default setting values
		setFlag(0, 2);
		setFlag(1, 1);
		setFlag(7, 1);
		setFlag(6, -1);

		setName(0, "A");
		setName(1, "B");
		setName(2, "C");
		setName(3, "D");
		setName(4, "E");
		setName(5, "A");
		setName(6, "B");
		setName(7, "C");
		setName(8, "D");
		setName(9, "E");

	}

	/**
	 * Returns false only when ResourceUtils.loadRecord gives null, which makes loadOrInit write
	 * the defaults; when an IOException stops the read partway, the fields already read keep their
	 * new values.
	 */
	private static boolean readSaved() {

		// loads saved data
		byte array[];
		if ((array = ResourceUtils.loadRecord()) == null)
			return false;

		try {

			DataInputStream stream =
				new DataInputStream(new ByteArrayInputStream(array));

			for (int j = 0; j < 14; ++j)
				records[j] = stream.readInt();
			for (int j = 0; j < 8; ++j)
				flags[j] = stream.readByte();
			for (int j = 0; j < 10; ++j)
				names[j] = stream.readUTF();

			stream.close();

		} catch (IOException ioexception) {
		}

		// saved data exists, even if reading it failed
		return true;

	}

	/**
	 * Serializes the store into a byte array and hands it to ResourceUtils.saveRecord; an
	 * IOException skips the save without any report.
	 */
	public static void saveData() {

		// creates new byte array stream
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(outputStream);

		try {

			// builds data for saving
			for (int i = 0; i < 14; ++i)
				stream.writeInt(records[i]);
			for (int i = 0; i < 8; ++i)
				stream.writeByte(flags[i]);
			for (int i = 0; i < 10; ++i)
				stream.writeUTF(names[i]);

			// saves data
			stream.close();
			byte[] array = outputStream.toByteArray();
			outputStream.close();

			ResourceUtils.saveRecord(array);

		} catch (IOException ioexception) {
		}

	}

	private static void loadOrInit() {

		// resets data if failed
		if (!readSaved()) {
			resetDefaults();
			saveData();
		}

	}

	/**
	 * Writes the store before dropping the record and name arrays, so getRecord, setRecord,
	 * getName and setName cannot be used after this.
	 */
	private static void unloadData() {

		// saves data
		saveData();

		// frees record array
		records = null;
		names = null;

	}

	public static int getRecord(int pos) {
		return records[pos];
	}

	public static void setRecord(int pos, int record) {
		records[pos] = record;
	}

	public static byte getFlag(int pos) {
		return flags[pos];
	}

	public static void setFlag(int pos, int value) {
		flags[pos] = (byte) value;
	}

	public static String getName(int pos) {
		return names[pos];
	}

	public static void setName(int pos, String name) {
		names[pos] = name;
	}

	/**
	 * Maps a key code to one bit of the shared input mask. Codes 48 to 57 are the MIDP digit keys
	 * KEY_NUM0 to KEY_NUM9 and take bits 0 to 9, 35 and 42 are the pound and star keys, and the
	 * negative codes are device keys. Bit 0x800000 is left for the pointer, and unknown codes give
	 * 0, so they change no state.
	 */
	private static final int keyToMask(int keyCode) {

		switch (keyCode) {
			case -50:
				return 0x400000;
			case -11:
				return 1048576;
			case -10:
				return 524288;
			case -8:
				return 2097152;
			case -7:
				return 131072;
			case -6:
				return 65536;
			case -5:
				return 262144;
			case -4:
				return 32768;
			case -3:
				return 16384;
			case -2:
				return 8192;
			case -1:
				return 4096;
			case 35:
				return 1024;
			case 42:
				return 2048;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
		}

		return 0;

	}

	/**
	 * keysPressed collects presses since the last latch and keysHeld tracks the current state;
	 * both are guarded by the canvas lock that latchInput also takes.
	 */
	public final synchronized void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		keysPressed |= mask;
		keysHeld |= mask;
	}

	public final synchronized void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		keysReleased |= mask;
		keysHeld &= ~mask;
	}

	/**
	 * A touch counts as a virtual key at bit 0x800000, so screens can test it with the same mask
	 * queries used for keys.
	 */
	public final synchronized void pointerPressed(int x, int y) {
		keysPressed |= 0x800000;
		keysHeld |= 0x800000;
		pointerDragging = false;
		pointerX = x;
		pointerY = y;
	}

	public final synchronized void pointerReleased(int x, int y) {
		keysReleased |= 0x800000;
		keysHeld &= ~0x800000;
		pointerDragging = false;
		pointerX = x;
		pointerY = y;
	}

	public final void pointerDragged(int x, int y) {
		pointerDragging = true;
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Copies the input collected since the previous frame while holding the lock, then clears the
	 * edge bits. A key pressed and released within one frame therefore still reads as pressed for
	 * exactly one frame.
	 */
	private final synchronized void latchInput() {

		// latches input from last frame
		keysDown = keysPressed;
		lastKeysHeld = keysHeld;
		lastKeysReleased = keysReleased;
		snapX = pointerX;
		snapY = pointerY;

		// clears new input
		keysPressed = 0;
		keysReleased = 0;

	}

	/**
	 * Called during transitions and from showNotify, so input given while a screen is changing or
	 * hidden does not reach the next screen.
	 */
	private static final void clearInput() {

		// clears all input
		keysPressed = 0;
		keysHeld = 0;
		keysReleased = 0;
		keysDown = 0;
		lastKeysHeld = 0;
		lastKeysReleased = 0;
		pointerDragging = false;

	}

	public static final boolean isPressed(int mask) {
		return (keysDown & mask) != 0;
	}

	public static final boolean isReleased(int mask) {
		return (lastKeysReleased & mask) != 0;
	}

	public static final boolean isHeld(int mask) {
		return (lastKeysHeld & mask) != 0;
	}

	/**
	 * True on the frame a key went down and on every frame it is held.
	 */
	public static final boolean isActive(int mask) {
		return (keysDown & mask | lastKeysHeld & mask) != 0;
	}

	public static final int getPointerX() {
		return snapX;
	}

	public static final int getPointerY() {
		return snapY;
	}

	public static final void fillArea(Graphics g, int color) {

		g.setColor(color);
		g.fillRect(offsetX, offsetY, areaWidth, areaHeight);

	}

	public static final void clipArea(Graphics g) {

		g.setClip(offsetX, offsetY, areaWidth, areaHeight);

	}

	public static final int getFrameCount() {
		return frameCount;
	}

	private static int frameCount = 0;
	public static GameCanvas instance;

	/**
	 * Registers the instance that startLoading uses, before load queues the first screen.
	 */
	public GameCanvas() {

		instance = this;
		load();

	}

	/**
	 * Runs on the first screen change to any state other than 1, so screen 1 can show before saved
	 * data and sounds are loaded. Record 0 is increased by one and saved each time this body runs.
	 */
	private static void initOnce() {

		// already initialized
		if (loaded != 0)
			return;

		loaded = 1;

		// loads saved data
		loadOrInit();
		setRecord(0, getRecord(0) + 1);
		saveData();

		// add sounds
		SoundPlayer.addSound("/0.mid", 1, 1);
		SoundPlayer.addSound("/1.mid", 1, 1);
		SoundPlayer.addSound("/2.mid", 1, 1);
		SoundPlayer.addSound("/3.mid", 1, 1);
		SoundPlayer.addSound("/4.mid", 1, 1);
		SoundPlayer.addSound("/5.mid", 1, 1);
		SoundPlayer.addSound("/6.mid", 1, 1);
		SoundPlayer.addSound("/boom.wav", 0, 1);
		SoundPlayer.addSound("/annihi.wav", 0, 1);
		// Scales flag 0 into a percentage; the default of 2 gives 2 * 100 / 3 = 66.
		SoundPlayer.setVolume(getFlag(0) * 100 / 3);

	}

	/**
	 * The stored screen size only grows, so a smaller report never shrinks it. The play area is
	 * capped at 240 by 320 and centered: a 360 by 640 screen gives offsets of 60 and 160.
	 */
	public final synchronized void sizeChanged(int w, int h) {

		// updates canvas size and offsets
		screenWidth = Math.max(screenWidth, w);
		screenHeight = Math.max(screenHeight, h);
		areaWidth = Math.min(screenWidth, 240);
		areaHeight = Math.min(screenHeight, 320);
		offsetX = screenWidth - areaWidth >> 1;
		offsetY = screenHeight - areaHeight >> 1;

	}

	public final void setState(int state) {
	}

	/**
	 * Copies frames 0 to 2 from the pak file before its resources are released; drawLoadingBar
	 * uses the width of frame 0, and transition effect 7 draws frame 2.
	 */
	public final void load() {

		ResourceUtils.loadResources("/other.pak");
		sprite = new ImageList();
		for (int i = 0; i < 3; ++i)
			sprite.add(ResourceUtils.getImage(0 + i));
		ResourceUtils.clearResources();

		changeScreen(1);

	}

	/**
	 * Blocks the calling thread until exit is requested; an exception ends the loop without
	 * reaching SoundPlayer.clear.
	 */
	public final void update() {

		// sets current
		Display.getDisplay(ResourceUtils.midlet).setCurrent(this);
		setFullScreenMode(true);
		sizeChanged(getWidth(), getHeight());

		try {

			// Queued changes are applied before input is latched, so a new screen starts with
			// fresh input. While the old screen is being covered (direction 1), it is neither
			// updated nor given input.
			while (!ResourceUtils.exitRequested) {

				// records frame starting time
				long frameStart = System.currentTimeMillis();

				// updates screen state
				updateScreen();

				// latches input for this frame
				if (!transitioning)
					latchInput();
				else
					clearInput();

				// updates current screen
				if (!transitioning || direction != 1)
					screen.update();

				// repaints screen
				if (drawScreen ||
					transitioning) {
					repaint();
					serviceRepaints();
				}

				// increase frame count
				++frameCount;

				// sleeps thread for constant frame rate
				long elapsed = System.currentTimeMillis() - frameStart;
				// Sleeps for the rest of frameDelay, or 1 ms when the frame overran; 20 ms of work
				// against a 66 ms delay sleeps 46 ms.
				Thread.sleep(elapsed < ResourceUtils.frameDelay ?
						ResourceUtils.frameDelay - elapsed : 1);

			}

			SoundPlayer.clear();

		} catch (Exception exception) {
			return;
		}

	}

	public static final boolean isTransitioning() {
		return transitioning;
	}

	/**
	 * A type of -2 turns on random selection, which startTransition applies on every transition;
	 * any other value fixes the effect.
	 */
	public static final void setEffect(int type) {
		randomEffect = (type == -2);
		effect = type;
	}

	/**
	 * Progress steps added on each painted frame of a transition, never less than 1.
	 */
	public static final void setSpeed(int value) {
		speed = Math.max(1, value);
	}

	/**
	 * Does nothing while a transition runs, so a change waits until the covering animation has
	 * ended. A newly built screen then starts with a revealing transition, because the local
	 * direction stays 0. An unknown state saves data and requests exit instead.
	 */
	private static final void updateScreen() {

		// transition if neccessary
		if (transitioning)
			return;

		int direction = 0;
		if (pendingChange) {

			pendingChange = false;
			screen = null;
			ResourceUtils.frameDelay = frameTime;
			drawScreen = true;

			if (pendingState != 1)
				initOnce();

			switch(pendingState) {
				case 0x01:
					screen = new SplashScreen();
					break;
				case 0x02:
					screen = new LevelSelectScreen();
					break;
				case 0x04:
					screen = new HighScoreScreen();
					break;
				case 0x06:
					screen = new PuzzleCanvas();
					break;
				case 0x0a:
					screen = new LevelSelectScreen2();
					break;
				default:
					unloadData();
					ResourceUtils.exitRequested = true;
					transitioning = true;
					return;
			}

		} else if (pendingAction) {

			pendingAction = false;
			ResourceUtils.frameDelay = frameTime;
			drawScreen = true;

			// An action keeps the current screen; the screen gets the code through setState and
			// reloads while it is still covered.
			screen.setState(pendingCode);
			screen.load();

		} else {
			return;
		}

		startTransition(direction);

	}

	/**
	 * The first call, made before any screen exists, starts no transition, so the first screen is
	 * built on the first loop pass.
	 */
	public static final void changeScreen(int state) {
		pendingChange = true;
		pendingState = state;
		if (screen != null)
			startTransition(1);
	}

	public static final void requestAction(int command) {
		pendingAction = true;
		pendingCode = command;
		startTransition(1);
	}

	/**
	 * Covering sets drawScreen to false, so paint stops calling the old screen and draws only the
	 * effect until the next screen is built.
	 */
	private static final void startTransition(int direction) {

		// determines if screen is drawn
		if (direction == 1)
			drawScreen = false;

		GameCanvas.direction = direction;
		transitioning = true;
		progress = 0;

		// determines random effect
		if (randomEffect)
			effect = ResourceUtils.randomInt(0, 7);
		if (effect != -1)
			duration = durations[effect];

	}

	/**
	 * Starts a thread that runs run() to animate the bar, then forces one paint. paint clears
	 * loading once the bar reaches 100, which also ends that thread's loop.
	 */
	public static void startLoading() {

		loadTarget = loadProgress = 0;
		loading = true;
		(new Thread(instance)).start();
		instance.repaint();
		instance.serviceRepaints();

	}

	public static void setLoadTarget(int target) {
		loadTarget = target;
	}

	/**
	 * Builds a string with '1' for each filled cell and '0' for each empty one, drawn as sprite
	 * text based on the character '0'. A 240 pixel area with an 8 pixel frame 0 gives 221 / 11 =
	 * 20 cells, and 50 percent gives ten of each.
	 */
	private void drawLoadingBar(Graphics g) {

		// builds progress string
		int items = (areaWidth - 19) / (sprite.getWidth(0) + 3);
		StringBuffer buffer = new StringBuffer("");

		for (int i = 0; i < items * loadProgress / 100; ++i)
			buffer.append('1');
		for (int i = items * loadProgress / 100; i < items; ++i)
			buffer.append('0');

		// draws progress bar
		ResourceUtils.drawAlignedSpriteText(g, sprite, '0', 3,
			buffer.toString(), 0, offsetY + areaHeight - 24,
			screenWidth, 0, 3);

	}

	/**
	 * Moves loadProgress by a quarter of the remaining gap on each tick, at least 1, clamped to
	 * loadTarget; from 0 toward 100 it goes 25, 43, 57. The sleep subtracts the time spent
	 * repainting since the thread last woke.
	 */
	public final void run() {
		long startTime = System.currentTimeMillis();
		while (loading) {
			loadProgress += Math.max(1,
				(loadTarget - loadProgress >> 2));
			if (loadProgress > loadTarget)
				loadProgress = loadTarget;
			repaint();
			serviceRepaints();
			try {
				long elapsed = System.currentTimeMillis() - startTime;
				Thread.sleep(Math.max(1, ResourceUtils.frameDelay - elapsed));
			} catch (InterruptedException exception) {
			}
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Paints the letterbox borders, then either the loading bar alone or the screen plus one step
	 * of the active transition. Progress advances by speed after each drawn step, and the
	 * transition ends on the paint that draws progress at or past duration.
	 */
	public final void paint(Graphics g) {

		// fills borders around user area
		if (areaHeight < screenHeight) {

			// draws border rectangle
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xff000000);

			// The top and bottom bars share one height, half of the unused rows.
			int aboveHeight = screenHeight - areaHeight >> 1;
			int belowY = areaHeight + aboveHeight;

			g.fillRect(0, 0, screenWidth, aboveHeight);
			g.fillRect(0, belowY, screenWidth, aboveHeight);

			if (areaWidth < screenWidth) {

				int leftWidth = screenWidth - areaWidth >> 1;
				int rightX = leftWidth + areaWidth;

				g.fillRect(0, aboveHeight, leftWidth, areaHeight);
				g.fillRect(rightX, aboveHeight, leftWidth, areaHeight);

			}

		}

		// clips drawing area
		clipArea(g);

		// draws loading bar
		if (loading) {
			drawLoadingBar(g);
			if (loadProgress >= 100)
				loading = false;
			return;
		}

		// draws current screen
		if (screen != null && drawScreen)
			screen.paint(g);

		// transitions if neccessary
		if (!transitioning)
			return;

		// Each effect scales with progress / duration, counting down while revealing (direction 0)
		// and up while covering.
		switch (effect) {
			case 0:
				// A grid of 16 pixel cells whose centered squares shrink while revealing. With
				// duration 8 and progress 2, space is 16 * 6 / 8 = 12, drawn 2 pixels inside each
				// cell.
				int space = direction == 0 ?
					16 * (duration - progress) / duration :
					16 * progress / duration;
				for (int ny = screenHeight / 16; ny >= 0; --ny)
					for (int nx = screenWidth / 16; nx >= 0; --nx)
						ResourceUtils.fillRect(g, nx * 16 + (16 - space) / 2,
								ny * 16 + (16 - space) / 2, space, space, fadeColor);
				break;
			case 1:
				// Two bars grow from the top and bottom edges, each up to half the screen height,
				// so together they fill the screen.
				int height = direction == 0 ?
					screenHeight * (duration - progress) / (duration << 1) :
					screenHeight * progress / (duration << 1);
				ResourceUtils.fillRect(g, 0, 0, screenWidth, height, fadeColor);
				ResourceUtils.fillRect(g, 0, screenHeight - height, screenWidth, height, fadeColor);
				break;
			case 2:
				int width = direction == 0 ?
					screenWidth * (duration - progress) / (duration << 1) :
					screenWidth * progress / (duration << 1);
				ResourceUtils.fillRect(g, 0, 0, width, screenHeight, fadeColor);
				ResourceUtils.fillRect(g, screenWidth - width, 0, width, screenHeight, fadeColor);
				break;
			case 3:
				// A full-screen fade whose alpha byte goes between 0 and 255 and replaces the top
				// byte of fadeColor.
				int alpha = direction == 0 ?
					255 * (duration - progress) / duration :
					255 * progress / duration;
				ResourceUtils.fillRect(g, 0, 0, screenWidth, screenHeight, (alpha << 24) | (fadeColor & 0xffffff));
				break;
			case 4:
				// A centered ellipse that grows to 1.5 times the screen size, large enough that it
				// covers the corners at the end.
				width = direction == 0 ?
					screenWidth * 3 * (duration - progress) / (duration << 1) :
					screenWidth * 3 * progress / (duration << 1);
				height = direction == 0 ?
					screenHeight * 3 * (duration - progress) / (duration << 1) :
					screenHeight * 3 * progress / (duration << 1);
				g.setColor(fadeColor);
				g.fillArc(screenWidth - width >> 1,
					screenHeight - height >> 1, width, height, 0, 360);
				break;
			case 5:
				// Ten stripes of screenHeight / 10 pixels, plus one more when the height is not a
				// multiple of ten. Each stripe starts one step after the one above it, and
				// dividing by duration - space leaves room for that stagger within the total time.
				space = 10;
				int size = screenHeight / 10;
				if (size * 10 < screenHeight) ++space;
				for (int nx = 0; nx <= space; ++nx) {
					int dy = size * (progress - nx) / (duration - space);
					if (direction == 0)
						ResourceUtils.fillRect(g, 0,
							nx * size + dy,
							screenWidth, size - dy, fadeColor);
					else
						ResourceUtils.fillRect(g, 0,
							nx * size,
							screenWidth, dy, fadeColor);
				}
				break;
			case 6:
				space = 10;
				size = screenWidth / 10;
				if (size * 10 < screenWidth) ++space;
				for (int nx = 0; nx <= space; ++nx) {
					int dx = size * (progress - nx) / (duration - space);
					if (direction == 0)
						ResourceUtils.fillRect(g, nx * size + dx, 0,
							size - dx, screenHeight, fadeColor);
					else
						ResourceUtils.fillRect(g, nx * size, 0,
							dx, screenHeight, fadeColor);
				}
				break;
			case 7:
				// Two columns of frame 2 slide in from the left and right edges of the play area
				// until they meet; each travels up to half the area width plus 11 pixels.
				int halfwidth = (areaWidth >> 1) + 11;
				int position = direction == 0 ?
					halfwidth * (duration - progress) / duration :
					halfwidth * progress / duration;
				for (int y = 0; y < areaHeight;
						y += sprite.getHeight(2))
					sprite.drawClipped(g, 2,
						offsetX, offsetY + y,
						position, 0, 0, 24);
				for (int y = -33; y < areaHeight;
						y += sprite.getHeight(2))
					sprite.drawClipped(g, 2,
							offsetX + areaWidth - position,
							offsetY + y, 0, 0, 2, 20);
				break;
			default:
				// Effect -1 or any unknown value skips the animation and ends the transition on
				// this paint.
				progress = duration;
		}

		if (progress < duration) {
			progress += speed;
			return;
		}

		// transition finished
		transitioning = false;

	}

	/**
	 * Marks ResourceUtils as suspended and passes the event on to the current screen.
	 */
	public final void hideNotify() {
		ResourceUtils.suspended = true;
		if (screen != null) screen.hideNotify();
	}
	public final void showNotify() {
		clearInput();
		if (screen != null) screen.showNotify();
	}

}
