/*
 * Static helpers for a MIDP game: drawing (translucent fills, frames, aligned images, outlined and
 * sprite-sheet text), time formatting and string splitting, loading packed byte blobs from the
 * JAR, building images by patching bytes into a stored template, saving one record checked by
 * CRC-32, and random numbers. Text drawing shares the cached font and fontHeight. Image and byte
 * accessors index the shared resources table, so loadResources must run before them. The same CRC
 * table serves both image patching and the save and load checks.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ResourceUtils {
  public static MIDlet midlet;
  public static int frameDelay = 66;
  public static boolean exitRequested = false;
  public static boolean suspended = false;
  /**
   * Initialising through getFont also sets fontHeight; fontHeight has no initialiser of its own,
   * so that value is not overwritten afterwards.
   */
  public static Font font = getFont(8);
  public static int fontHeight;
  /**
   * Starts empty, so any index lookup fails until loadResources fills it.
   */
  public static byte[][] resources = new byte[0][];
  public static final int[] crcTable = buildCrcTable();
  private static Random random = new Random();

  public static final void fillRect(Graphics g, int x, int y, int width, int height, int argb) {
    // setColor(int) keeps only the RGB bits, so only a fully opaque colour takes this path; an
    // alpha of zero draws nothing at all.
    if ((argb & 0xFF000000) == 0xFF000000) {
      g.setColor(argb);
      g.fillRect(x, y, width, height);
    } else if ((argb & 0xFF000000) != 0) {
      // Translucent colour: fill a pixel buffer by doubling copies and blend it with drawRGB
      int[] rgbData = new int[width * height];
      rgbData[0] = argb;
      int patternLen = 1;
      // The filled prefix doubles on each pass and the last copy is clipped: for 5 pixels the
      // length goes 1, 2, 4, 5.
      while (patternLen < rgbData.length) {
        int copyLen = patternLen;
        if (patternLen + copyLen > rgbData.length) {
          copyLen = rgbData.length - patternLen;
        }
        System.arraycopy(rgbData, 0, rgbData, patternLen, copyLen);
        patternLen += copyLen;
      }
      g.drawRGB(rgbData, 0, width, x, y, width, height, true);
    }
  }

  public static final void drawFrame(Graphics g, int x, int y, int width, int height, int border, int argb) {
    // Top, right, bottom and left strips each stop one border short, so they meet without
    // overlapping and translucent corners are not blended twice.
    fillRect(g, x, y, width - border, border, argb);
    fillRect(g, x + width - border, y, border, height - border, argb);
    fillRect(g, x + border, y + height - border, width - border, border, argb);
    fillRect(g, x, y + border, border, height - border, argb);
  }

  public static final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY) {
    g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, 0, destX, destY, 20);
  }

  public static void drawImageAligned(Graphics g, Image image, int areaX, int areaY, int areaWidth, int areaHeight, int transform, int anchor) {
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    // Sprite transforms 4 to 7 rotate by a quarter turn, so the drawn width and height swap.
    int w = (transform < 4) ? imageWidth : imageHeight;
    int h = (transform < 4) ? imageHeight : imageWidth;
    // Graphics LEFT (0x4) and RIGHT (0x8) pin one edge, otherwise the image is centred; TOP (0x10)
    // and BOTTOM (0x20) do the same vertically, and 20 draws from the computed top-left.
    int x = ((anchor & 0x4) != 0) ? areaX : (((anchor & 0x8) != 0) ? (areaX + areaWidth - w) : (areaX + ((areaWidth - w) >> 1)));
    int y = ((anchor & 0x10) != 0) ? areaY : (((anchor & 0x20) != 0) ? (areaY + areaHeight - h) : (areaY + ((areaHeight - h) >> 1)));
    g.drawRegion(image, 0, 0, imageWidth, imageHeight, transform, x, y, 20);
  }

  public static final Font getFont(int size) {
    // Creates a system plain font only when the size changes, so repeated calls with the same size
    // reuse the cached font and height.
    if (font == null || font.getSize() != size) {
      font = Font.getFont(0, 0, size);
      fontHeight = font.getHeight();
    }
    return font;
  }

  private static int getStringWidth(String str) {
    return font.stringWidth(str);
  }

  // Each bit of mask, row by row from the top-left, enables one outline copy in the 3x3 neighbourhood
  private static void drawOutlinedString(Graphics g, String str, int mask, int outlineColor, int textColor, int x, int y) {
    g.setFont(font);
    if (mask != 0) {
      g.setColor(outlineColor);
      for (int dy = -1; dy <= 1; dy++) {
        for (int dx = -1; dx <= 1; dx++) {
          // The bit index is (dy + 1) * 3 + (dx + 1); mask 0xAA sets bits 1, 3, 5 and 7, giving
          // copies above, left, right and below, while bit 4 is the centre that the text covers
          // anyway.
          if ((mask & 0x1) != 0) {
            g.drawString(str, x + dx, y + dy, 20);
          }
          mask >>= 0x1;
        }
      }
    }
    g.setColor(textColor);
    g.drawString(str, x, y, 20);
  }

  public static final void drawAlignedString(Graphics g, String str, int textColor, int outlineColor, int x, int y, int width, int height, int mask, int align) {
    int strWidth = getStringWidth(str);
    // Same anchor bits as drawImageAligned, using the string's pixel width and the cached font
    // height.
    x = ((align & 0x4) != 0) ? x : (((align & 0x8) != 0) ? (x + width - strWidth) : (x + ((width - strWidth) >> 1)));
    y = ((align & 0x10) != 0) ? y : (((align & 0x20) != 0) ? (y + height - fontHeight) : (y + ((height - fontHeight) >> 1)));
    drawOutlinedString(g, str, mask, outlineColor, textColor, x, y);
  }

  private static void drawSpriteText(Graphics g, ImageList sheet, char firstChar, String str, int spacing, int x, int y) {
    int offset = spacing;
    for (int i = 0; i < str.length(); i++) {
      // Glyphs are taken from the sheet by their offset from firstChar, and each advance uses that
      // glyph's own width plus spacing.
      int charIndex = str.charAt(i) - firstChar;
      sheet.drawAt(g, charIndex, x, y);
      x += sheet.getWidth(charIndex) + offset;
    }
  }

  public static final void drawAlignedSpriteText(Graphics g, ImageList sheet, char firstChar, int offset, String s, int x, int y, int width, int height, int align) {
    // The width for alignment assumes every glyph is as wide as glyph 0: 3 characters 8 pixels
    // wide with offset 1 give 3 * 9 - 1 = 26.
    int textWidth = (s.length() * (sheet.getWidth(0) + offset)) - offset;
    int textHeight = sheet.getHeight(0);
    x = ((align & 0x4) != 0) ? x : (((align & 0x8) != 0) ? (x + width - textWidth) : (x + ((width - textWidth) >> 1)));
    y = ((align & 0x10) != 0) ? y : (((align & 0x20) != 0) ? (y + height - textHeight) : (y + ((height - textHeight) >> 1)));
    drawSpriteText(g, sheet, firstChar, s, offset, x, y);
  }

  /**
   * Splits a count of seconds into two-digit fields: 125 gives "02:05"; minutes over 99 print with
   * more digits.
   */
  public static final String formatTime(int t) {
    int minutes = t / 60;
    int seconds = t % 60;
    String prefix = ((minutes >= 10) ? "" : "0");
    StringBuffer sb = new StringBuffer(prefix).append(minutes).append(":");
    prefix = ((seconds >= 10) ? "" : "0");
    return sb.append(prefix).append(seconds).toString();
  }

  public static final String decodeUtf8(byte[] data) {
    try {
      return new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  public static final String[] splitBytes(byte[] data, char delimiter) {
    return split(decodeUtf8(data), delimiter);
  }

  /**
   * Consecutive or trailing delimiters yield empty strings ("a,,b" gives a, empty, b; "a," gives
   * a, empty), and an empty string yields an empty array.
   */
  private static String[] split(String str, char delimiter) {
    int i = 0;
    Vector v = new Vector();
    int start = 0;
    while (i < str.length()) {
      i = str.indexOf(delimiter, start);
      if (i == -1) {
        i = str.length();
      }
      String substr = str.substring(start, i);
      v.addElement(substr);
      start = i + 1;
    }
    String[] temp = new String[v.size()];
    v.copyInto(temp);
    return temp;
  }

  /**
   * Expects a big-endian short count, then for each entry a short length and that many bytes;
   * lengths are read signed, so each must be below 32768.
   */
  public static final byte[][] loadResources(String path) {
    try {
      InputStream is = path.getClass().getResourceAsStream(path);
      DataInputStream dis = new DataInputStream(is);
      int numResources = dis.readShort();
      // Dropping the old table first leaves its arrays unreachable before the new one is
      // allocated. If reading fails midway, the partly filled new table is kept and returned.
      resources = null;
      resources = new byte[numResources][];
      for (int i = 0; i < numResources; i++) {
        int len = dis.readShort();
        resources[i] = new byte[len];
        dis.read(resources[i]);
      }
      is.close();
    } catch (IOException iOException) {}

    return resources;
  }

  public static void clearResources() {
    resources = new byte[0][];
  }

  public static final byte[] getResourceBytes(int index) {
    return extractPayload(resources[index]);
  }

  private static final byte[] extractPayload(byte[] data) {
    // Reads a big-endian length at offset 33 and copies that many bytes starting at offset 41.
    int imgLen = readInt(data, 33);
    byte[] img = new byte[imgLen];
    System.arraycopy(data, 41, img, 0, imgLen);
    return img;
  }

  public static final Image buildImage(int index, byte[] pixelData) {
    // The template is copied first, so patching leaves resources[index] unchanged for later calls;
    // the template must hold at least 45 + pixelData.length bytes.
    return embedAndCreateImage(copyResource(index), pixelData);
  }

  // Writes data into the template at offset 41 and appends a CRC over bytes 37..(41 + length)
  private static final Image embedAndCreateImage(byte[] base, byte[] data) {
    int pngLen = data.length;
    System.arraycopy(data, 0, base, 41, pngLen);
    int crc = computeCrc(base, 37, pngLen + 4);
    writeInt(base, 41 + pngLen, crc);
    return createImage(base);
  }

  public static final Image getImage(int index) {
    return createImage(resources[index]);
  }

  private static Image createImage(byte[] data) {
    return Image.createImage(data, 0, data.length);
  }

  public static final byte[] readResource(String path) {
    int len = 0;
    InputStream is = null;
    try {
      is = path.getClass().getResourceAsStream(path);
      // The first pass only measures the resource by skipping to its end; the second pass reopens
      // it to fill a buffer of exactly that size.
      len = (int) is.skip(Integer.MAX_VALUE);
      is.close();
    } catch (IOException iOException) {}
    byte[] ret = new byte[len];
    try {
      is = path.getClass().getResourceAsStream(path);
      is.read(ret);
      is.close();
    } catch (IOException iOException) {}

    return ret;
  }

  public static final byte[] copyResource(int index) {
    byte[] copy = new byte[resources[index].length];
    System.arraycopy(resources[index], 0, copy, 0, resources[index].length);
    return copy;
  }

  public static final byte[] getResource(int index) {
    return resources[index];
  }

  public static final byte[] readResourceEntry(String path, int index) {
    byte[] data = null;
    try {
      InputStream is = path.getClass().getResourceAsStream(path);
      DataInputStream dis = new DataInputStream(is);
      int numResources = dis.readShort();
      // Skips earlier entries by their length prefixes without keeping them, then reads just the
      // requested entry.
      for (int i = 0; i < index && i < numResources; i++) {
        dis.skipBytes(dis.readShort());
      }
      int len = dis.readShort();
      data = new byte[len];
      dis.read(data);
      is.close();
    } catch (IOException iOException) {}

    return data;
  }

  public static final byte[] loadRecord() {
    byte[] data = null;
    try {
      RecordStore rs = RecordStore.openRecordStore("Jewel2Deluxe", true);
      // Record 1 holds the data and record 2 its big-endian CRC; null is returned when either is
      // missing, the CRC differs or any exception occurs.
      if (rs.getNumRecords() > 1) {
        data = rs.getRecord(1);
        byte[] crc = rs.getRecord(2);
        if (readInt(crc, 0) != computeCrc(data, 0, data.length)) {
          data = null;
        }
      }
      rs.closeRecordStore();
    } catch (Exception exception) {}

    return data;
  }

  public static final void saveRecord(byte[] data) {
    try {
      // Deleting and recreating the store makes the data and CRC records the first two added,
      // matching the ids loadRecord reads.
      RecordStore.deleteRecordStore("Jewel2Deluxe");
      RecordStore rs = RecordStore.openRecordStore("Jewel2Deluxe", true);
      rs.addRecord(data, 0, data.length);
      int crcValue = computeCrc(data, 0, data.length);
      byte[] crc = new byte[4];
      writeInt(crc, 0, crcValue);
      rs.addRecord(crc, 0, crc.length);
      rs.closeRecordStore();
    } catch (Exception exception) {}
  }

  /**
   * Big-endian: bytes 00 00 01 02 give 258; writeInt stores the same order.
   */
  private static int readInt(byte[] data, int offset) {
    return (data[offset + 3] & 0xFF) | ((data[offset + 2] << 8) & 0xFF00) | ((data[offset + 1] << 16) & 0xFF0000) | ((data[offset] << 24) & 0xFF000000);
  }

  private static void writeInt(byte[] data, int offset, int value) {
    data[offset] = (byte) (value >> 24 & 0xFF);
    data[offset + 1] = (byte) (value >> 16 & 0xFF);
    data[offset + 2] = (byte) (value >> 8 & 0xFF);
    data[offset + 3] = (byte) (value & 0xFF);
  }

  public static int randomInt(int min, int max) {
    // Shifting out the sign bit keeps the value non-negative before the modulo, giving min..max
    // inclusive: min 1, max 6 takes the remainder by 6 and adds 1.
    return (random.nextInt() >>> 1) % (max - min + 1) + min;
  }

  private static final int[] buildCrcTable() {
    int[] table = new int[256];
    for (int i = 0; i < 256; i++) {
      int c = i;
      // Each entry is the reflected CRC-32 remainder of byte i after eight shift steps.
      for (int j = 0; j < 8; j++) {
        if ((c & 0x1) != 0) {
          c = 0xEDB88320 ^ c >>> 1;
        } else {
          c >>>= 1;
        }
      }
      table[i] = c;
    }
    return table;
  }

  private static int computeCrc(byte[] data, int offset, int length) {
    // Standard CRC-32: register starts at all ones, takes one table lookup per byte and is
    // inverted at the end.
    int crc = -1;
    for (int i = offset; i < offset + length; i++) {
      crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
    }
    return crc ^ 0xFFFFFFFF;
  }
}
