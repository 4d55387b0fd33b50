/*
 * Shows each image of the logo pack in turn over a background colour, moving on after 20 updates
 * or any key, then clears the pack and switches to screen 2. The pack's last resource is a colour
 * table with three bytes per image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {
	private int lastIndex;

	private byte[] frameData = null;
	private int index = 0;
	private Image image;
	private int background;
	private int frameTimer = 0;

	public SplashScreen() {
		ResourceUtils.frameDelay = 100;
		GameCanvas.setSpeed(1);
		GameCanvas.setEffect(-1);

		ResourceUtils.loadResources("/logo.pak");

		lastIndex = ResourceUtils.resources.length - 1;
		frameData = ResourceUtils.getResource(lastIndex);

		load();
	}

	public final void setState(int newIndex) {
		index = newIndex;
	}

	public final void load() {
		image = ResourceUtils.getImage(index);

		int bgIndex = index * 3;

		// Byte 0 fills the low byte, byte 2 the high one: 0x10, 0x20, 0x30 gives 0xFF302010; with
		// no entry the previous colour stays.
		if (frameData.length > bgIndex) {
			background = 0xFF000000 | frameData[bgIndex] & 0xFF
					| frameData[bgIndex + 1] << 8 & 0xFF00
					| frameData[bgIndex + 2] << 16 & 0xFF0000;
		}

		frameTimer = 0;
	}

	public final void update() {
		if (frameTimer >= 20 || GameCanvas.isPressed(-1)) {
			if (index < lastIndex - 1) {
				GameCanvas.requestAction(index + 1);
			} else {
				ResourceUtils.clearResources();

				GameCanvas.setSpeed(1);
				GameCanvas.setEffect(7);
				GameCanvas.changeScreen(2);
			}
		}

		frameTimer++;
	}

	public final void paint(Graphics g) {
		GameCanvas.fillArea(g, background);

		ResourceUtils.drawImageAligned(g, image, GameCanvas.offsetX,
				GameCanvas.offsetY, GameCanvas.areaWidth,
				GameCanvas.areaHeight, 0, 3);

	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
