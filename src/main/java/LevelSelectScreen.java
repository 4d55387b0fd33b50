/*
 * Drives a menu drawn as a wheel of icons that turns to bring the chosen item to the front, with
 * nested nodes, a blinking entry prompt and two scrolling text pages. links holds each node's
 * items and targets the item that opens each node. update runs states 0 (input and easing toward
 * the cursor), 3 (icons slide out while spinning), 4 (icons slide in, then the node switches) and
 * 1 or 2 (text pages), and paint draws the current one. currentNode and cursor are static, so the
 * position survives a rebuilt screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelSelectScreen implements Screen {
	private byte state = 0;

	private TextBox menu = null;

	private static final int promptX = GameCanvas.offsetX
			+ (GameCanvas.areaWidth >> 1), promptY = GameCanvas.offsetY
			+ GameCanvas.areaHeight - 45;
	private static final int wheelX = GameCanvas.offsetX
			+ (GameCanvas.areaWidth >> 1), wheelY = GameCanvas.offsetY
			+ GameCanvas.areaHeight - 96;

	// Angles and offsets are kept in 8.8 fixed point.
	private static int frontAngle = 90 << 8, rotateGain = 85,
			maxAngleStep = 18 << 8, minAngleStep = 5 << 8, slideGainX = 85,
			maxSlideX = 4 << 8, minSlideX = 3 << 8, slideGainY = 85,
			maxSlideY = 4 << 8, minSlideY = 3 << 8, holdFrames = 0;

	/**
	 * targets[n] is the item that opens node n: none for node 0 (-1), item 0 opens node 1, item 5
	 * opens node 2.
	 */
	private byte[] targets = { -1, 0, 5 };
	/**
	 * links[n] lists node n's items in wheel order; an item id is also its wheelImages index.
	 */
	private byte[][] links;

	private ImageList wheelImages;
	private ImageList hudImages;
	private String[] labels;
	private Image buffer = null;
	private Graphics bufferGraphics = null;

	/**
	 * nextNode and nextCursor hold the destination while state 4 collapses the wheel.
	 */
	private static byte currentNode = 0, cursor = 0, nextNode = 0, nextCursor = 0;

	/**
	 * 8.8 fixed point: angle in degrees from 0 to 360, offsets are the wheel radius, from 0
	 * (collapsed) to -60 pixels (open).
	 */
	private int angle = 0, offsetX = 0, offsetY = 0;

	private byte waitCount;
	/**
	 * Lets option changes be saved once, on leaving the node, not on every press.
	 */
	private boolean settingsChanged = false;

	/**
	 * Node 2's first two items are computed from flags 0 and 7, so this must rerun after either
	 * changes; flag 0 at 2 makes the first item 8.
	 */
	private void initGraph() {
		links[0] = new byte[] { 0 };

		links[1] = new byte[] { 2, 5, 3, 4, 12 };

		links[2] = new byte[] { (byte) (6 + GameCanvas.getFlag(0)),
				(byte) (13 + GameCanvas.getFlag(7)), 1 };
	}

	/**
	 * Handles items that open no node. Items 6 to 9 each store a flag-0 value and a volume; as
	 * node 2 shows 6 + flag 0, choosing 6 stores 1 and turns it into 7, and 9 stores 0, wrapping
	 * back to 6.
	 */
	private void onSelect(int item) {
		switch (item) {
		case 2:
			GameCanvas.changeScreen(10);
			return;
		case 3:
			GameCanvas.requestAction(1);
			return;
		case 4:
			GameCanvas.requestAction(2);
			return;
		case 5:
			return;
		case 6:
			GameCanvas.setFlag(0, 1);
			SoundPlayer.setVolume(33);
			settingsChanged = true;
			initGraph();
			return;
		case 7:
			GameCanvas.setFlag(0, 2);
			SoundPlayer.setVolume(66);
			settingsChanged = true;
			initGraph();
			return;
		case 8:
			GameCanvas.setFlag(0, 3);
			SoundPlayer.setVolume(100);
			settingsChanged = true;
			initGraph();
			return;
		case 9:
			GameCanvas.setFlag(0, 0);
			SoundPlayer.setVolume(0);
			settingsChanged = true;
			initGraph();
			return;
		case 10:
		case 11:
			// Item 10 stores 1, item 11 stores 0.
			GameCanvas.setFlag(1, 11 - item);
			settingsChanged = true;
			initGraph();
			return;
		case 12:
			GameCanvas.changeScreen(0);
			return;
		case 13:
		case 14:
			// Item 13 stores 1 and 14 stores 0; node 2 shows 13 + flag 7, so each choice swaps one
			// for the other.
			GameCanvas.setFlag(7, 14 - item);
			settingsChanged = true;
			initGraph();
			return;
		}
	}

	private void drawPrompt(Graphics g, int x, int y) {
		// Visible 7 frames out of every 10.
		if (GameCanvas.getFrameCount() % 10 < 7) {
			wheelImages.drawClipped(g, 0, x, y, 0, 0, 0, 3);
		}
	}

	/**
	 * Draws a frame (15 for the item under the cursor, 16 otherwise), then the item's icon over
	 * it.
	 */
	private void drawNode(Graphics g, int idx, int offsetX, int offsetY) {
		if (idx == links[currentNode][cursor]) {

			wheelImages.drawClipped(g, 15, offsetX, offsetY, 0, 0, 0, 3);
		} else {

			wheelImages.drawClipped(g, 16, offsetX, offsetY, 0, 0, 0, 3);
		}

		wheelImages.drawClipped(g, idx, offsetX, offsetY, 0, 0, 0, 3);
	}

	private void loadResources() {
		// Everything needed goes into the lists, the buffer and labels before clearResources runs
		// at the end.
		ResourceUtils.loadResources("/menu.pak");

		wheelImages = new ImageList();

		// Icons 0 to 14 come from resources 1 to 15; the two frames follow at indices 15 and 16.
		for (int idx = 0; idx < 15; idx++) {
			wheelImages.add(ResourceUtils.getImage(1 + idx));
		}

		wheelImages.add(ResourceUtils.getImage(22));
		wheelImages.add(ResourceUtils.getImage(23));

		hudImages = new ImageList();

		for (int idx = 0; idx < 6; idx++) {
			hudImages.add(ResourceUtils.getImage(16 + idx));
		}

		// The background is drawn once into this buffer, centred horizontally and bottom-aligned,
		// so paint only blits it.
		buffer = Image.createImage(GameCanvas.areaWidth, GameCanvas.areaHeight);
		bufferGraphics = buffer.getGraphics();

		Image bg = ResourceUtils.getImage(0);

		bufferGraphics.drawImage(bg, (buffer.getWidth() - bg.getWidth()) >> 1,
				buffer.getHeight() - bg.getHeight(), 20);

		// labels[0] (resource 25) is state 1's text, labels[1] (resource 24) state 2's.
		labels = new String[] {
				ResourceUtils
						.decodeUtf8(ResourceUtils.getResource(25)),
				ResourceUtils
						.decodeUtf8(ResourceUtils.getResource(24)) };

		ResourceUtils.clearResources();
	}

	public LevelSelectScreen() {
		loadResources();

		// One row per node, sized by targets so both arrays index nodes alike.
		links = new byte[targets.length][];
		initGraph();

		// A saved node reopens its wheel in state 3; node 0 starts at the prompt.
		state = (byte) (currentNode == 0 ? 0 : 3);
		load();
	}

	public final void setState(int newState) {
		state = (byte) newState;
	}

	public final void load() {
		menu = null;

		switch (state) {
		case 1:
			ResourceUtils.getFont(8);

			// + binds before <<, so width is areaWidth - 2 * (piece 1 width + 1); height removes
			// pieces 0, 2 and 3 plus 3 pixels.
			menu = new TextBox(0, GameCanvas.areaWidth
					- (hudImages.getWidth(1) + 1 << 1), GameCanvas.areaHeight
					- hudImages.getHeight(0) - hudImages.getHeight(2)
					- hudImages.getHeight(3) - 3, -1, 0xFF000000, 0x202020, 0);

			menu.setText(labels[0]);
			break;
		case 2:
			ResourceUtils.getFont(8);

			menu = new TextBox(2, GameCanvas.areaWidth
					- (hudImages.getWidth(1) + 1 << 1), GameCanvas.areaHeight
					- hudImages.getHeight(0) - hudImages.getHeight(2)
					- hudImages.getHeight(3) - 3, -1, 0xFF000000, 0x202020, 0);

			menu.setText(labels[1]);
			menu.spacing = 3;
			break;
		case 3:
			// The slide out starts from a collapsed wheel.
			offsetX = 0;
			offsetY = 0;
			break;
		}
	}

	public StringBuffer cheatInput = new StringBuffer("");

	public final void update() {
		// Typing the key sequence below raises flags 2 and 3 and saves.
		if (GameCanvas.isPressed(2048)) {
			cheatInput.setLength(0);
		} else if (GameCanvas.isPressed(-1)) {
			// Once the entry reaches the sequence length nothing more is appended until key 2048
			// clears it.
			if (cheatInput.length() < "1286425664864".length()) {
				cheatInput.append(GameCanvas.keysDown);

				String s = cheatInput.toString();

				if (s.equals("1286425664864")) {
					cheatInput.setLength(0);

					GameCanvas.setFlag(2, 25);
					GameCanvas.setFlag(3, 25);

					GameCanvas.saveData();

					initGraph();
				}
			}
		}

		switch (state) {
		case 1:
		case 2:
			menu.scroll();

			// Leaving a text page returns to the wheel in state 0.
			if (GameCanvas.isPressed(131072)) {
				GameCanvas.requestAction(0);
				state = 0;
			}
			break;
		case 0:
			// Backing out: only away from node 0, on key 131072, or on 327712 with item 1 under
			// the cursor.
			if (currentNode != 0
					&& (GameCanvas.isPressed(131072) || links[currentNode][cursor] == 1 && GameCanvas
							.isPressed(327712))) {
				if (settingsChanged) {
					settingsChanged = false;
					GameCanvas.saveData();
				}

				boolean targetFound = false;

				// Finds the slot holding the item that opens this node; from node 2 it finds item
				// 5 at slot 1 of node 1, so the cursor lands back on it.
				for (int idx = 0; idx < links.length; idx++) {
					if (links[idx] != null) {
						for (int i = 0; i < links[idx].length; i++) {
							if (links[idx][i] == targets[currentNode]) {
								targetFound = true;
								nextNode = (byte) idx;
								nextCursor = (byte) i;
								break;
							}
						}
					}

					if (targetFound) {
						break;
					}
				}

				waitCount = 0;
				state = 4;
			} else if (GameCanvas.isPressed(327712)
					|| (currentNode == 0 && GameCanvas.isPressed(-1))) {
				// Forward: the item under the cursor opens a child if it appears in targets, else
				// goes to onSelect; at node 0 any key works.
				boolean targetFound = false;

				// targets[0] is -1, matching no item, so node 0 is never a child.
				for (int idx = 0; idx < targets.length; idx++) {
					if (links[currentNode][cursor] == targets[idx]
							&& links[idx] != null) {
						targetFound = true;
						nextNode = (byte) idx;
						nextCursor = 0;
						break;
					}
				}

				if (targetFound) {
					// Node 0 has no open wheel to collapse, so it jumps straight to the child and
					// opens it.
					if (currentNode != 0) {
						state = 4;
						waitCount = 0;
					} else {
						offsetX = (offsetY = 0);

						currentNode = nextNode;
						cursor = nextCursor;
						state = 3;
					}
				} else {
					onSelect(links[currentNode][cursor]);
				}
			} else {
				// Key 16400 moves the cursor back, 32832 forward, wrapping at either end.
				if (GameCanvas.isPressed(16400)) {
					if (--cursor < 0) {
						cursor = (byte) (links[currentNode].length - 1);
					}
				} else if (GameCanvas.isPressed(32832)
						&& ++cursor >= links[currentNode].length) {
					cursor = 0;
				}
			}

			// Each slot spans 360/n degrees: 5 items, cursor 2 gives (720 << 8) / 5, i.e. 144
			// degrees.
			int targetAngle = 360 * cursor << 8;
			targetAngle /= links[currentNode].length;

			int diff = targetAngle - angle;

			// Wrapping diff into -180..180 degrees makes the wheel turn the short way.
			if (diff > 180 << 8) {
				diff -= 360 << 8;
			} else if (-diff > 180 << 8) {
				diff += 360 << 8;
			}

			// Each frame moves about a third of the gap (85/256) clamped to 5..18 degrees,
			// snapping within 5; a 144 degree gap gives 47, clamped to 18.
			if (Math.abs(diff) <= minAngleStep) {
				angle = targetAngle;
			} else if (diff >= 0) {
				angle += Math.min(
						Math.max(diff * rotateGain / 256, minAngleStep),
						maxAngleStep);

				if (angle >= 360 << 8) {
					angle -= 360 << 8;
				}
			} else {
				angle += Math.max(
						Math.min(diff * rotateGain / 256, -minAngleStep),
						-maxAngleStep);

				if (angle < 0) {
					angle += 360 << 8;
				}
			}
			break;
		case 3:
			angle += maxAngleStep;

			if (angle >= 360 << 8) {
				angle -= 360 << 8;
			}

			// How far the cursor's slot lies ahead of the current angle, within 0..360 degrees.
			int i = 360 * cursor << 8;
			i /= links[currentNode].length;

			i -= angle;

			if (i < 0) {
				i += 360 << 8;
			}

			// Opening ends with the radius fully out and the slot less than half a turn ahead, so
			// state 0 keeps turning the same way to reach it.
			if ((offsetX == (-60 << 8) && offsetY == (-60 << 8))
					&& i < 180 << 8) {
				state = 0;
			} else {
				// The radius grows toward -60 by about a third of the remaining distance, clamped
				// to 3..4 pixels a frame, and stops exactly at -60.
				offsetX -= Math.min(
						Math.max((offsetX - (-60 << 8)) * slideGainX / 256,
								minSlideX),
						maxSlideX);

				if (offsetX < -60 << 8) {
					offsetX = -60 << 8;
				}

				offsetY -= Math.min(
						Math.max((offsetY - (-60 << 8)) * slideGainY / 256,
								minSlideY),
						maxSlideY);

				if (offsetY < -60 << 8) {
					offsetY = -60 << 8;
				}
			}
			break;
		case 4:
			angle += maxAngleStep;

			if (angle >= 360 << 8) {
				angle -= 360 << 8;
			}

			if (offsetX == 0 && offsetY == 0) {
				// holdFrames is 0, so the switch comes on the first fully collapsed frame; node 0
				// goes to state 0 as it has no wheel.
				if (waitCount >= holdFrames) {
					currentNode = nextNode;
					cursor = nextCursor;
					state = (byte) (currentNode != 0 ? 3 : 0);
				}

				waitCount++;
			} else {
				// Same eased 3..4 pixel step, now shrinking to exactly 0.
				offsetX += Math
						.min(Math.max(
								(0 - offsetX) * slideGainX / 256,
								minSlideX),
								maxSlideX);

				if (offsetX > 0) {
					offsetX = 0;
				}

				offsetY += Math
						.min(Math.max(
								(0 - offsetY) * slideGainY / 256,
								minSlideY),
								maxSlideY);

				if (offsetY > 0) {
					offsetY = 0;
				}
			}

			break;
		}
	}

	public final void paint(Graphics g) {
		switch (state) {
		case 1:
		case 2:
			// Text pages: solid fill, a title image, frame pieces around the box, then the
			// scrolling text inside.
			ResourceUtils.fillRect(g, GameCanvas.offsetX,
					GameCanvas.offsetY, GameCanvas.areaWidth,
					GameCanvas.areaHeight, 0xFF202020);

			hudImages.drawClipped(
					g,
					state == 1 ? 4 : 5,
					GameCanvas.offsetX,
					GameCanvas.offsetY + 18,
					GameCanvas.areaWidth,
					hudImages.getHeight(state == 1 ? 4 : 5), 0, 3);

			hudImages.drawAt(g, 0, GameCanvas.offsetX, GameCanvas.offsetY);

			hudImages.drawClipped(g, 0, GameCanvas.offsetX,
					GameCanvas.offsetY, GameCanvas.areaWidth, 0, 2,
					16 | 8);

			hudImages.drawAt(g, 1, GameCanvas.offsetX, GameCanvas.offsetY
					+ hudImages.getHeight(0));

			// Transform 2 is Sprite.TRANS_MIRROR, so piece 1 is mirrored to form the right edge.
			hudImages.drawRegionAt(g, 1, GameCanvas.offsetX
					+ buffer.getWidth() - hudImages.getWidth(1),
					GameCanvas.offsetY + hudImages.getHeight(0), 2);

			hudImages.drawAt(g, 2, GameCanvas.offsetX, GameCanvas.offsetY
					+ buffer.getHeight() - hudImages.getHeight(2));

			hudImages.drawClipped(g, 2, GameCanvas.offsetX,
					GameCanvas.offsetY, GameCanvas.areaWidth,
					GameCanvas.areaHeight, 2, 32 | 8);

			hudImages.drawClipped(g, 3, GameCanvas.offsetX,
					GameCanvas.offsetY, GameCanvas.areaWidth
							- hudImages.getWidth(1) - 1,
					GameCanvas.areaHeight - hudImages.getHeight(2) - 1,
					0, 32 | 8);

			menu.drawAt(g, GameCanvas.offsetX + hudImages.getWidth(1) + 1,
					GameCanvas.offsetY + hudImages.getHeight(0) + 1);
			break;
		case 0:
		case 3:
		case 4:
			g.drawImage(buffer, GameCanvas.offsetX, GameCanvas.offsetY, 20);

			if (currentNode != 0) {

				// Per slot: angles is its screen angle (slot position minus rotation plus
				// frontAngle), zbuf its depth, the cosine of the rotation-relative angle, largest
				// at the front.
				byte[] order = new byte[links[currentNode].length];
				int[] angles = new int[order.length];
				int[] zbuf = new int[order.length];

				for (byte id = 0; id < order.length; id++) {
					order[id] = id;
					angles[id] = 360 * id << 8;
					angles[id] /= order.length;
					angles[id] -= angle;
					angles[id] += frontAngle;

					zbuf[id] = SineTable
							.cos(angles[id] - frontAngle);
				}

				// Bubble sort by ascending depth so nearer slots are drawn last, on top; order
				// moves in step with zbuf.
				for (int i = 1; i < order.length; i++) {
					for (int id = 0; id < order.length - i; id++) {
						if (zbuf[id] <= zbuf[id + 1]) {
							continue;
						}

						int temp = order[id];
						order[id] = order[id + 1];
						order[id + 1] = (byte) temp;
						temp = zbuf[id];
						zbuf[id] = zbuf[id + 1];
						zbuf[id + 1] = temp;
					}
				}

				for (int id = 0; id < order.length; id++) {
					// Each icon sits at the wheel centre plus the 8.8 radius times the cosine or
					// sine of its angle, shifted right 16 bits.
					drawNode(g, links[currentNode][order[id]], wheelX
							+ (offsetX * SineTable.cos(angles[order[id]])
									>> 16),
							wheelY
									+ (offsetY
											* SineTable
													.sin(angles[order[id]])
											>> 16));

				}
			} else {
				drawPrompt(g, promptX, promptY);
			}
			break;
		default:
			break;
		}
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
