/*
 * Contract each screen meets: state selection, loading, per-frame update and paint, and visibility
 * callbacks.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
	public abstract void setState(int stateIndex);

	public abstract void load();

	public abstract void update();

	public abstract void paint(Graphics g);

	public abstract void hideNotify();

	public abstract void showNotify();
}
