/*
 * Growable list of images drawn by index; each add builds an array one slot longer and copies the
 * old entries in, so adds cost linear time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList {
	private Image[] images;

	public ImageList() {
		clear();
	}

	public final int getCount() {
		return images.length;
	}

	public final int getWidth(int idx) {
		return images[idx].getWidth();
	}

	public final int getHeight(int idx) {
		return images[idx].getHeight();
	}

	public final Image getImage(int idx) {
		return images[idx];
	}

	private void clear() {
		images = new Image[0];
	}

	public final void add(Image image) {
		int len = images.length;
		Image[] newImages = images;
		images = new Image[len + 1];
		System.arraycopy(newImages, 0, images, 0, len);
		images[len] = image;
	}

	public final void drawAt(Graphics g, int idx, int x, int y) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner.
		g.drawImage(images[idx], x, y, 20);
	}

	public final void drawRegionAt(Graphics g, int idx, int x, int y, int trans) {
		// Draws the whole image through a Sprite transform, anchored top-left.
		g.drawRegion(images[idx], 0, 0, images[idx].getWidth(),
				images[idx].getHeight(), trans, x, y, 20);
	}

	public final void drawClipped(Graphics g, int idx, int x, int y, int w,
			int h, int trans, int anchor) {
		ResourceUtils.drawImageAligned(g, images[idx], x, y, w, h,
				trans, anchor);
	}
}
