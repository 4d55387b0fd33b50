/*
 * Wraps a string into lines that fit a width, sizes a box around them, draws the visible lines
 * with an optional scroll bar, and scrolls them in one of three modes. drawAt needs setText to
 * have run first; scroll is meant to be called once per frame and reads keys through the
 * GameCanvas mask queries. Mode 0 scrolls by keys with auto-repeat, mode 1 steps through whole
 * pages, and mode 2 runs the text upward at a steady speed. scroll returns true when the reader
 * reaches the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox {

	// key masks used for scrolling
	public int[] scrollKeys = {
		4100,
		8448,
		16400,
		295008
	};

	public int mode;
	private boolean scrolling;
	public int boxWidth, boxHeight;

	private int staticWidth, staticHeight;
	private String[] lines;
	private int pageSize, lineHeight, contentHeight;

	public int textWidth, bgColor;
	public int textColor, shadowColor;
	public int borderColor = 0xff666666;
	public int thumbColor = 0xffaaaaaa;

	/**
	 * Bit 1 fits the box width to the longest line, bit 2 trims the height to whole lines, and bit
	 * 4 grows the height to fit the content and turns off the scroll bar.
	 */
	private int flags;
	public int align = 0, spacing = 6, speed = 1;

	private int stepCount = 0, scrollOffset;
	private Font font = ResourceUtils.font;

	public TextBox(int mode,
		int width, int height,
		int textColor, int shadowColor,
		int bgColor, int flags) {

		// sets scrolling mode and size
		this.mode = mode;
		staticWidth = width;
		staticHeight = height;

		this.textColor = textColor;
		this.shadowColor = shadowColor;

		this.bgColor = bgColor;
		this.flags = flags;

	}

	public final void setText(String text) {

		// clears last text data
		clearLines();
		// Each line takes the font height plus a 3 pixel gap, and content heights subtract the gap
		// after the last line. Wrapping is by character, not by word.
		lineHeight = font.getHeight() + 3;

		// resets collection and flags
		Vector collection = new Vector();
		textWidth = staticWidth;
		scrolling = false;

		// builds text lines
		int index = 0, startIndex = 0;
		while (index < text.length()) {

			// add line on newline delimiter/text width
			int width;
			if (text.charAt(index) == '\n') {
				collection.addElement(
					text.substring(startIndex, index));
				startIndex = index + 1;
			} else if ((width = font.stringWidth(text.substring(
					startIndex, index + 1))) > textWidth) {
				collection.addElement(
					text.substring(startIndex, index));
				// Ends the line before the character that overflowed; stepping index back makes
				// the next pass start the new line with that character.
				startIndex = index--;
			}

			// restarts with room for a scroll bar if text overflows
			int height;
			// In mode 0 without bit 4, once the lines exceed the height, or exactly fill it with
			// text still left, wrapping restarts 5 pixels narrower to leave room for the bar;
			// index becomes -1 so the increment below restarts it at 0. With lineHeight 15 and a
			// height of 60, four lines use 57 pixels and a fifth triggers the restart.
			if (mode == 0 && !scrolling &&
				(flags & 4) == 0 &&
				((height = collection.size() *
				lineHeight - 3) > staticHeight ||
					(height == staticHeight &&
					index < text.length()))) {

				scrolling = true;
				index = -1;
				startIndex = 0;
				textWidth = staticWidth - 5;
				collection.removeAllElements();

			}

			++index;

		}

		// adds final line and copies to array
		collection.addElement(
			text.substring(startIndex, text.length()));
		lines = new String[collection.size()];
		collection.copyInto(lines);

		// calculate height and size
		contentHeight = lines.length * lineHeight - 3;
		if ((flags & 0x1) != 0) {
			textWidth = 0;
			for (int j = 0; j < lines.length; ++j) {
				int width;
				if ((width = font.stringWidth(
						lines[j])) > textWidth)
					textWidth = width;
			}
			boxWidth = scrolling ? textWidth + 5 : textWidth;
		} else {
			boxWidth = staticWidth;
		}

		if ((flags & 4) != 0) {
			boxHeight = contentHeight;
			pageSize = contentHeight;
		} else {
			// The page size is the number of whole lines that fit: height 60 and lineHeight 15
			// give (63 / 15) * 15 = 60, and bit 2 then makes the box 57 high.
			pageSize = (staticHeight + 3) /
				lineHeight * lineHeight;
			boxHeight = (flags & 0x2) != 0 ?
				pageSize - 3 : staticHeight;
		}

		// Mode 2 starts one box height above the text so the text enters from the bottom.
		scrollOffset = mode == 2 ? -boxHeight : 0;

	}

	private void clearLines() {
		lines = null;
	}

	public final void drawAt(Graphics g, int x, int y) {

		// draws background
		ResourceUtils.fillRect(g, x, y,
				boxWidth, boxHeight, bgColor);

		int height = font.getHeight();
		int size = height + 3;

		// sets clip rect and size
		int lastClipX = g.getClipX();
		int lastClipY = g.getClipY();
		int lastClipWidth = g.getClipWidth();
		int lastClipHeight = g.getClipHeight();
		g.clipRect(x, y, textWidth, boxHeight);

		// determines line and offset for scrolling
		int line, offsetY;
		if (mode == 2 && scrollOffset < 0) {
			line = 0;
			offsetY = -scrollOffset;
		} else {
			line = scrollOffset / size;
			offsetY = -scrollOffset % size;
		}

		// calculates area
		int area = mode == 1 ?
			pageSize : boxHeight;

		Font currentFont = ResourceUtils.font;
		ResourceUtils.font = font;

		// draws all displayed lines
		while (line < lines.length && offsetY < area) {

			ResourceUtils.drawAlignedString(g, lines[line],
				textColor, shadowColor, x,
				y + offsetY, textWidth,
				height, align, spacing);

			offsetY += size;
			++line;

		}

		ResourceUtils.font = currentFont;

		// resets clipping area
		g.setClip(lastClipX, lastClipY,
			lastClipWidth, lastClipHeight);

		// draws scroll bar if neccessary
		if (scrolling) {

			// draws background
			int scrollX = x + boxWidth - 5;
			// The bar is a 5 pixel column at the right edge, with 5 by 5 frames at the top and
			// bottom and a track between them.
			int scrollY = y + 5 - 1;
			int scrollHeight = boxHeight - 8;

			// draw borders
			ResourceUtils.drawFrame(g, scrollX, y, 5, 5, 1, borderColor);
			ResourceUtils.drawFrame(g, scrollX, y + boxHeight - 5, 5, 5, 1, borderColor);
			ResourceUtils.drawFrame(g, scrollX, scrollY, 5, scrollHeight, 1, borderColor);

			// draws thumb
			int thumbHeight = (scrollHeight - 2) * boxHeight / contentHeight;
			if (thumbHeight < 1) thumbHeight = 1;

			// The thumb size is the visible share of the content, and its position is the share
			// already scrolled. A 60 pixel box, 120 pixels of content and a 52 pixel track give a
			// 25 pixel thumb, which sits at 13 when the offset is 30.
			int thumbOffsetY = (scrollHeight - 2 - thumbHeight) *
				scrollOffset / (contentHeight - boxHeight) + 1;

			// The small arrow marks show only while more text lies in that direction.
			if (thumbOffsetY != 1) {
				ResourceUtils.fillRect(g, scrollX + 2, y+1, 1, 1, thumbColor);
				ResourceUtils.fillRect(g, scrollX + 1, y+2, 1, 1, thumbColor);
				ResourceUtils.fillRect(g, scrollX + 3, y+2, 1, 1, thumbColor);
			}
			if (thumbOffsetY + thumbHeight != scrollHeight - 1) {
				ResourceUtils.fillRect(g, scrollX + 2, y + boxHeight - 2, 1, 1, thumbColor);
				ResourceUtils.fillRect(g, scrollX + 1, y + boxHeight - 3, 1, 1, thumbColor);
				ResourceUtils.fillRect(g, scrollX + 3, y + boxHeight - 3, 1, 1, thumbColor);
			}
			ResourceUtils.fillRect(g, scrollX + 1, scrollY + thumbOffsetY,
				3, thumbHeight, thumbColor);

		}

	}

	public final boolean scroll() {

		// no line
		if (lines == null || lines.length == 0)
			return true;

		switch (mode) {
			// The four scrollKeys masks mean line up, line down, page up and page down. A key acts
			// on the frame it is pressed and, once it has been held more than five frames, on
			// every frame after that.
			case 0:

				// scrolls text
				if ((stepCount > 5 &&
						GameCanvas.isHeld(scrollKeys[0])) ||
					GameCanvas.isPressed(scrollKeys[0])) {
					scrollOffset -= lineHeight;
				} else if ((stepCount > 5 &&
						GameCanvas.isHeld(scrollKeys[1])) ||
					GameCanvas.isPressed(scrollKeys[1])) {
					scrollOffset += lineHeight;
				} else if ((stepCount > 5 &&
						GameCanvas.isHeld(scrollKeys[2])) ||
					GameCanvas.isPressed(scrollKeys[2])) {
					scrollOffset -= pageSize;
				} else if ((stepCount > 5 &&
						GameCanvas.isHeld(scrollKeys[3])) ||
					GameCanvas.isPressed(scrollKeys[3])) {
					// Page down at the bottom reports the end instead of moving.
					if (scrollOffset == contentHeight - boxHeight)
						return true;
					scrollOffset += pageSize;
				}

				// increases step count
				stepCount = GameCanvas.isHeld(
					scrollKeys[0] | scrollKeys[1]
					| scrollKeys[2] | scrollKeys[3]) ?
					stepCount + 1 : 0;

				// resets offset if passed bounds
				if (scrollOffset + boxHeight > contentHeight)
					scrollOffset = contentHeight - boxHeight;
				// Runs after the upper clamp, so content shorter than the box ends at offset 0
				// rather than a negative value.
				if (scrollOffset < 0)
					scrollOffset = 0;
				break;
			case 1:

				// scrolls by pages
				if (GameCanvas.isPressed(scrollKeys[3])) {

					// Only the fourth mask is used in this mode. A step that would start past the
					// content is undone and ends the text.
					scrollOffset += pageSize;
					if (scrollOffset >= contentHeight) {
						scrollOffset -= pageSize;
						return true;
					}

				}
				break;
			// Holding the first mask pauses the text, and holding the second moves it four times
			// faster.
			case 2:

				// scrolls at constant speed
				if (!GameCanvas.isHeld(scrollKeys[0]))
					scrollOffset += GameCanvas.isHeld(scrollKeys[1]) ?
						speed << 2 : speed;

				// Once the last line has scrolled past, the text restarts from below the box and
				// the call reports one full pass.
				if (scrollOffset >= contentHeight) {
					scrollOffset = -boxHeight;
					return true;
				}

				break;
		}

		return false;

	}

}
