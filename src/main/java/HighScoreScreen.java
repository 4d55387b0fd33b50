/*
 * Shows a high-score table and, after a qualifying score, lets the player enter a name on a letter
 * grid. findInsertIndex is called first: it stores the table settings in static fields, picks the
 * row the new score beats and sets mode 1. load then draws the static screen into an off-screen
 * image and, in mode 1, shifts scores down to open that row. update moves the grid cursor, edits
 * the name buffer, and on confirm saves the name and leaves. paint copies the off-screen image to
 * the screen and draws the changing parts over it, while mode 0 only shows the table and pulses
 * the new row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreScreen implements Screen {
    private static final int headerWidth = GameCanvas.areaWidth;
    private static final int scoreWidth = GameCanvas.areaWidth;
    /**
     * Half of the height left after the 84-pixel letter grid and 59 more pixels; it sizes the
     * score band above the grid and so sets the grid's top.
     */
    private static final int scoreHeight = (GameCanvas.areaHeight - 84 - 59) >> 1;
    /**
     * Left edge that centres seven 21-pixel cells, plus one; areaWidth 176 gives ((176 - 147) >>
     * 1) + 1 = 15.
     */
    private static final int gridLeft = ((GameCanvas.areaWidth - (21 * 7)) >> 1) + 1;
    private static final int tableTop = 53 + scoreHeight;
    /**
     * The name line starts below the grid's four 21-pixel rows (4 * 21 = 84).
     */
    private static final int nameY = tableTop + 84;
    private static final int nameWidth = GameCanvas.areaWidth;
    private static final int nameHeight = GameCanvas.areaHeight - nameY - 6;
    private static final int iconAreaWidth = GameCanvas.areaWidth - 8;
    private static final int iconAreaHeight = GameCanvas.areaHeight - 7;
    private static final int rowWidth = GameCanvas.areaWidth - 6;
    /**
     * Height left after the 53-pixel top, 14 pixels and five 27-pixel rows, shared out as six
     * equal gaps; areaHeight 220 gives (220 - 202) / 6 = 3.
     */
    private static final int rowSpacing = (GameCanvas.areaHeight - 53 - 14 - 27 * 5) / 6;
    private static final int rowStartY = 53 + rowSpacing;
    private static final int[] rowColors = {-13828041, -13828041, -13828041, -13828041, -13828041};
    private static final int nameTextY = rowStartY + 6;
    private static final int nameTextWidth = rowWidth * 3 / 5;
    /**
     * The step between text lines is 14 plus this gap, which equals the row step 27 + rowSpacing,
     * so each line of text stays in line with its row.
     */
    private static final int nameTextGap = 27 + rowSpacing - 14;
    private static final int scoreTextY = nameTextY;
    private static final int scoreTextWidth = 3 + rowWidth - 12;
    private static final int scoreTextGap = nameTextGap;
    private static final int[] altRowColors = {-14540254, -15658735};

    /**
     * Static state set by findInsertIndex and read by every instance. It has to be set before the
     * screen is constructed, since the constructor runs load.
     */
    private static boolean leaveAfterEntry;
    private static int returnScreen;
    private static int rowsShown;
    private static int scoreStart;
    private static int nameStart;
    private static int newScoreRecord;
    private static boolean clearNewScore;
    private static boolean scoresAreTimes;
    /**
     * Row the new score takes, or -1 when there is none; load, update and paint index the stored
     * tables with it.
     */
    private static int selectedRow = -1;
    /**
     * 0 shows the table and 1 enters a name. It is static, so all instances share it.
     */
    private static int mode = 1;

    /**
     * Grid cursor column 0..6 and row 0..3; the letter under it is cursorY * 7 + cursorX.
     */
    private int cursorX = 0;
    private int cursorY = 0;

    private Image canvasImage;
    private Graphics canvasGraphics;
    /**
     * Name typed so far. load creates it only in mode 1 with a selected row.
     */
    private StringBuffer nameBuffer;

    private ImageList rowSprite;
    private ImageList cursorSprite;
    private ImageList letterSprites;
    private ImageList placeholderSprite;
    private ImageList digitSprites;
    private ImageList cellSprite;
    private ImageList arrowSprite;
    private ImageList backgroundSprite;

    /**
     * Loads the pack, pulls every needed image into sprite lists while reporting progress, then
     * clears the pack, so every getImage call has to come before clearResources. Index n of
     * letterSprites holds image 10 + n and index n of digitSprites holds image n, matching the 'A'
     * and '0' base characters later passed to drawAlignedSpriteText.
     */
    private void loadResources() {
        GameCanvas.startLoading();
        GameCanvas.setLoadTarget(10);
        ResourceUtils.loadResources("/highscore.pak");
        GameCanvas.setLoadTarget(40);
        this.cursorSprite = new ImageList();
        this.cursorSprite.add(ResourceUtils.getImage(41));
        this.letterSprites = new ImageList();
        for (int i = 0; i < 26; i++) {
            this.letterSprites.add(ResourceUtils.getImage(10 + i));
        }
        GameCanvas.setLoadTarget(60);
        this.placeholderSprite = new ImageList();
        this.placeholderSprite.add(ResourceUtils.getImage(36));
        this.digitSprites = new ImageList();
        for (int i = 0; i < 10; i++) {
            this.digitSprites.add(ResourceUtils.getImage(0 + i));
        }
        GameCanvas.setLoadTarget(70);
        this.rowSprite = new ImageList();
        this.rowSprite.add(ResourceUtils.getImage(47));
        this.rowSprite.add(ResourceUtils.getImage(48));
        this.cellSprite = new ImageList();
        this.cellSprite.add(ResourceUtils.getImage(39));
        this.cellSprite.add(ResourceUtils.getImage(40));
        GameCanvas.setLoadTarget(80);
        this.arrowSprite = new ImageList();
        this.arrowSprite.add(ResourceUtils.getImage(37));
        this.arrowSprite.add(ResourceUtils.getImage(38));
        this.arrowSprite.add(ResourceUtils.getImage(46));
        this.backgroundSprite = new ImageList();
        for (int i = 0; i < 4; i++) {
            this.backgroundSprite.add(ResourceUtils.getImage(42 + i));
        }
        GameCanvas.setLoadTarget(100);
        ResourceUtils.clearResources();
    }

    /**
     * Stores the settings and returns the first row whose stored score is strictly lower than the
     * new one. It returns -1 when newScoreRecord is negative or no row is beaten, and ties keep
     * the older entry above. Stored 500, 300, 100 with a new 300 gives row 2; mode is reset to 1
     * every time.
     */
    public static int findInsertIndex(
        boolean leaveAfterEntry, int returnScreen,
        int rowsShown, int scoreStart, int nameStart,
        int newScoreRecord, boolean clearNewScore, boolean scoresAreTimes) {
        mode = 1;
        HighScoreScreen.leaveAfterEntry = leaveAfterEntry;
        HighScoreScreen.returnScreen = returnScreen;
        HighScoreScreen.rowsShown = rowsShown;
        HighScoreScreen.scoreStart = scoreStart;
        HighScoreScreen.nameStart = nameStart;
        HighScoreScreen.newScoreRecord = newScoreRecord;
        HighScoreScreen.clearNewScore = clearNewScore;
        HighScoreScreen.scoresAreTimes = scoresAreTimes;
        selectedRow = -1;
        if (newScoreRecord >= 0) {
            for (int i = 0; i < rowsShown; i++) {
                if (GameCanvas.getRecord(newScoreRecord) > GameCanvas.getRecord(scoreStart + i)) {
                    selectedRow = i;
                    break;
                }
            }
        }
        return selectedRow;
    }

    public HighScoreScreen() {
        load();
    }

    /**
     * Sets the shared mode. update follows it at once, but the off-screen image only changes after
     * load runs again.
     */
    public final void setState(int s) {
        mode = s;
    }

    /**
     * Rebuilds the off-screen image: an opaque black fill, the background pieces, then either the
     * table or the score and letter grid, depending on mode.
     */
    public final void load() {
        loadResources();
        // Dropping the old image before creating the new one lets it be collected before the new
        // allocation.
        this.canvasGraphics = null;
        this.canvasImage = null;
        this.canvasImage = Image.createImage(GameCanvas.areaWidth, GameCanvas.areaHeight);
        this.canvasGraphics = this.canvasImage.getGraphics();
        this.canvasGraphics.setColor(-16777216);
        this.canvasGraphics.fillRect(0, 0, this.canvasImage.getWidth(), this.canvasImage.getHeight());
        this.backgroundSprite.drawAt(this.canvasGraphics, 0, 0, 0);
        this.backgroundSprite.drawClipped(this.canvasGraphics, 0, 0, 0, this.canvasImage.getWidth(), 0, 2, 24);
        this.backgroundSprite.drawAt(this.canvasGraphics, 1, 0, this.backgroundSprite.getHeight(0));
        this.backgroundSprite.drawRegionAt(this.canvasGraphics, 1, this.canvasImage.getWidth() - this.backgroundSprite.getWidth(1), this.backgroundSprite.getHeight(0), 2);
        this.backgroundSprite.drawClipped(this.canvasGraphics, 2, 0, 0, this.canvasImage.getWidth(), this.canvasImage.getHeight(), 0, 36);
        this.backgroundSprite.drawClipped(this.canvasGraphics, 2, 0, 0, this.canvasImage.getWidth(), this.canvasImage.getHeight(), 2, 40);
        switch (mode) {
            case 0:
                // The stored new score is zeroed only after findInsertIndex has already used it to
                // place the row.
                if (clearNewScore) {
                    GameCanvas.setRecord(newScoreRecord, 0);
                }
                this.rowSprite.drawClipped(this.canvasGraphics, this.rowSprite.getCount() - 1, 0, 18, headerWidth, 23, 0, 3);
                // Each row is a 27-pixel band at rowStartY plus (27 + rowSpacing) per row, holding
                // the name and the score, which is shown as a formatted time or a plain number.
                for (int i = 0; i < rowsShown; i++) {
                    this.canvasGraphics.setColor(rowColors[i]);
                    this.canvasGraphics.fillRect(3, rowStartY + (27 + rowSpacing) * i, rowWidth, 27);
                    this.backgroundSprite.drawAt(this.canvasGraphics, 3, 3, rowStartY + (27 + rowSpacing) * i);
                    this.backgroundSprite.drawClipped(this.canvasGraphics, 3, 3, rowStartY + (27 + rowSpacing) * i, rowWidth, 0, 2, 24);
                    ResourceUtils.drawAlignedSpriteText(this.canvasGraphics, this.letterSprites, 'A', 1, 
                        GameCanvas.getName(nameStart + i), 13, 
                        nameTextY + (14 + nameTextGap) * i, nameTextWidth, 
                        (14), 36);
                    String sdata = scoresAreTimes ? ResourceUtils.formatTime(GameCanvas.getRecord(scoreStart + i)) : String.valueOf(GameCanvas.getRecord(scoreStart + i));
                    ResourceUtils.drawAlignedSpriteText(this.canvasGraphics, this.digitSprites, '0', 1, sdata, 0, 
                        scoreTextY + (14 + scoreTextGap) * i, scoreTextWidth, (14), 40);
                }
                this.arrowSprite.drawClipped(this.canvasGraphics, this.arrowSprite.getCount() - 1, 4, 0, iconAreaWidth, iconAreaHeight, 0, 40);
                break;
            case 1:
                if (selectedRow >= 0) {
                    // Shifts entries down from the bottom so each copy reads its source before
                    // that source is overwritten. The last entry falls off, and the opened row
                    // keeps its old name until a new one is confirmed.
                    for (int i = rowsShown - 1; i > selectedRow; i--) {
                        GameCanvas.setRecord(scoreStart + i, GameCanvas.getRecord(scoreStart + i - 1));
                        GameCanvas.setName(nameStart + i, GameCanvas.getName(nameStart + i - 1));
                    }
                    GameCanvas.setRecord(scoreStart + selectedRow, GameCanvas.getRecord(newScoreRecord));
                    // The name buffer starts empty, so paint shows the placeholder.
                    this.nameBuffer = new StringBuffer("");
                    this.rowSprite.drawClipped(this.canvasGraphics, 0, 0, 18, headerWidth, 23, 0, 3);
                    String sdata = scoresAreTimes ? ResourceUtils.formatTime(GameCanvas.getRecord(newScoreRecord)) : String.valueOf(GameCanvas.getRecord(newScoreRecord));
                    ResourceUtils.drawAlignedSpriteText(this.canvasGraphics, this.digitSprites, '0', 1, sdata, 0, 53, scoreWidth, scoreHeight, 3);
                    // Draws the 7-by-4 letter grid column by column. Code j * 7 + i stops at 25,
                    // so the bottom row has only five cells, in columns 0 to 4.
                    for (int i = 0; i < 7; i++) {
                        for (int j = 0; j < 4; j++) {
                            int code;
                            if ((code = j * 7 + i) < 26) {
                                this.cellSprite.drawClipped(this.canvasGraphics, 0, gridLeft + i * 21, tableTop + j * 21, 21, 21, 0, 3);
                                if (code < this.letterSprites.getCount()) {
                                    this.letterSprites.drawClipped(this.canvasGraphics, code, gridLeft + i * 21, tableTop + j * 21, 21, 21, 0, 3);
                                }
                            }
                        }
                    }
                    this.arrowSprite.drawClipped(this.canvasGraphics, 0, 4, 0, iconAreaWidth, iconAreaHeight, 0, 36);
                    this.arrowSprite.drawClipped(this.canvasGraphics, 1, 4, 0, iconAreaWidth, iconAreaHeight, 0, 40);
                } else {
                    // With no qualifying row, the screen falls back to mode 0 and draws the same
                    // table as case 0.
                    mode = 0;
                    if (clearNewScore) {
                        GameCanvas.setRecord(newScoreRecord, 0);
                    }
                    this.rowSprite.drawClipped(this.canvasGraphics, this.rowSprite.getCount() - 1, 0, 18, headerWidth, 23, 0, 3);
                    for (int i = 0; i < rowsShown; i++) {
                        this.canvasGraphics.setColor(rowColors[i]);
                        this.canvasGraphics.fillRect(3, rowStartY + (27 + rowSpacing) * i, rowWidth, 27);
                        this.backgroundSprite.drawAt(this.canvasGraphics, 3, 3, rowStartY + (27 + rowSpacing) * i);
                        this.backgroundSprite.drawClipped(this.canvasGraphics, 3, 3, rowStartY + (27 + rowSpacing) * i, rowWidth, 0, 2, 24);
                        ResourceUtils.drawAlignedSpriteText(this.canvasGraphics, this.letterSprites, 'A', 1, 
                            GameCanvas.getName(nameStart + i), 13, 
                            nameTextY + (14 + nameTextGap) * i, nameTextWidth, 
                            (14), 36);
                        String sdata = scoresAreTimes ? ResourceUtils.formatTime(GameCanvas.getRecord(scoreStart + i)) : String.valueOf(GameCanvas.getRecord(scoreStart + i));
                        ResourceUtils.drawAlignedSpriteText(this.canvasGraphics, this.digitSprites, '0', 1, sdata, 0, 
                            scoreTextY + (14 + scoreTextGap) * i, scoreTextWidth, (14), 40);
                    }
                    this.arrowSprite.drawClipped(this.canvasGraphics, this.arrowSprite.getCount() - 1, 4, 0, iconAreaWidth, iconAreaHeight, 0, 40);
                }
                break;
        }
    }

    /**
     * Handles input for the current mode. In mode 1 at most one of the movement, letter, delete
     * and confirm branches runs per call.
     */
    public final void update() {
        switch (mode) {
            case 0:
                if (GameCanvas.isPressed(131072)) {
                    GameCanvas.changeScreen(returnScreen);
                }
                break;
            case 1:
                // While isActive reports mask 4456480, the cursor's cell is drawn with the second
                // cell image and its letter one pixel down and right. On release both are drawn
                // back as normal, straight into the off-screen image.
                if (GameCanvas.isActive(4456480)) {
                    this.cellSprite.drawClipped(this.canvasGraphics, 1, gridLeft + this.cursorX * 21, tableTop + this.cursorY * 21, 21, 21, 0, 3);
                    this.letterSprites.drawClipped(this.canvasGraphics, this.cursorY * 7 + this.cursorX, gridLeft + this.cursorX * 21 + 1, tableTop + this.cursorY * 21 + 1, 21, 21, 0, 3);
                }
                if (GameCanvas.isReleased(4456480)) {
                    this.cellSprite.drawClipped(this.canvasGraphics, 0, gridLeft + this.cursorX * 21, tableTop + this.cursorY * 21, 21, 21, 0, 3);
                    this.letterSprites.drawClipped(this.canvasGraphics, this.cursorY * 7 + this.cursorX, gridLeft + this.cursorX * 21, tableTop + this.cursorY * 21, 21, 21, 0, 3);
                }
                // Left wraps column 0 to 6; on the bottom row it then lands on column 4, skipping
                // the two empty cells.
                if (GameCanvas.isPressed(16400)) {
                    this.cursorX--;
                    if (this.cursorX < 0) {
                        this.cursorX = 6;
                    }
                    if (this.cursorY == 3 && this.cursorX == 6) {
                        this.cursorX = 4;
                    }
                } else if (GameCanvas.isPressed(32832)) {
                    this.cursorX++;
                    if (this.cursorX >= 7) {
                        this.cursorX = 0;
                    }
                    if (this.cursorY == 3 && this.cursorX == 5) {
                        this.cursorX = 0;
                    }
                } else if (GameCanvas.isPressed(4100)) {
                    this.cursorY--;
                    if (this.cursorY < 0) {
                        this.cursorY = 3;
                    }
                    if (this.cursorY == 3 && (this.cursorX == 6 || this.cursorX == 5)) {
                        this.cursorY = 2;
                    }
                } else if (GameCanvas.isPressed(8448)) {
                    this.cursorY++;
                    if (this.cursorY >= 4) {
                        this.cursorY = 0;
                    }
                    if (this.cursorY == 3 && (this.cursorX == 6 || this.cursorX == 5)) {
                        this.cursorY = 0;
                    }
                } else if (GameCanvas.isPressed(4456480)) {
                    // Adds the letter under the cursor while the name is shorter than six
                    // characters.
                    int code = this.cursorX + this.cursorY * 7;
                    if (this.nameBuffer.length() < 6 && code < 26) {
                        this.nameBuffer.append((char) ('A' + code));
                    }
                } else if (GameCanvas.isPressed(2228224)) {
                    // Deletes the last character; on an empty name it fills in the fixed default
                    // name instead.
                    if (this.nameBuffer.length() == 0) {
                        this.nameBuffer.append("SOTODO");
                    } else {
                        this.nameBuffer.setLength(this.nameBuffer.length() - 1);
                    }
                } else if (GameCanvas.isPressed(65536)) {
                    // An empty name is first filled with the default, so a second confirm saves
                    // it. Otherwise the name goes into the selected row, the data is saved, and
                    // the screen either switches to returnScreen or requests action 0.
                    if (this.nameBuffer.length() == 0) {
                        this.nameBuffer.append("SOTODO");
                    } else {
                        GameCanvas.setName(nameStart + selectedRow, this.nameBuffer.toString());
                        GameCanvas.saveData();
                        if (leaveAfterEntry) {
                            GameCanvas.changeScreen(returnScreen);
                        } else {
                            GameCanvas.requestAction(0);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Copies the off-screen image to the screen at the canvas offset with anchor 20 (TOP | LEFT).
     * Parts that change every frame are drawn into that image first or on the screen after it.
     */
    public final void paint(Graphics g) {
        switch (mode) {
            case 0:
                if (selectedRow >= 0 && selectedRow < rowsShown) {
                    // r rises 0..4 and falls 4..0 over each 10 frames, and the row colour fades
                    // from (112, 65, 133) at r 0 to black at r 4. For example, r 2 gives (56, 33,
                    // 67), with integer division truncating toward zero.
                    int r = GameCanvas.getFrameCount() / 5 % 2 == 0 ? GameCanvas.getFrameCount() % 5 : 4 - GameCanvas.getFrameCount() % 5;
                    this.canvasGraphics.setColor(112 + -112 * r / 4, 65 + -65 * r / 4, 133 + -133 * r / 4);
                    // The pulsing row is redrawn into the off-screen image every frame: the band
                    // is refilled, then its text and edge pieces go back on top.
                    this.canvasGraphics.fillRect(3, rowStartY + (27 + rowSpacing) * selectedRow, rowWidth, 27);
                    ResourceUtils.drawAlignedSpriteText(this.canvasGraphics, this.letterSprites, 'A', 1, 
                        GameCanvas.getName(nameStart + selectedRow), 13, 
                        nameTextY + (14 + nameTextGap) * selectedRow, nameTextWidth, 
                        (14), 36);
                    String sdata = scoresAreTimes ? ResourceUtils.formatTime(GameCanvas.getRecord(scoreStart + selectedRow)) : String.valueOf(GameCanvas.getRecord(scoreStart + selectedRow));
                    ResourceUtils.drawAlignedSpriteText(this.canvasGraphics, this.digitSprites, '0', 1, sdata, 0, 
                        scoreTextY + (14 + scoreTextGap) * selectedRow, scoreTextWidth, (14), 40);
                    this.backgroundSprite.drawAt(this.canvasGraphics, 3, 3, rowStartY + (27 + rowSpacing) * selectedRow);
                    this.backgroundSprite.drawClipped(this.canvasGraphics, 3, 3, rowStartY + (27 + rowSpacing) * selectedRow, rowWidth, 0, 2, 24);
                }
                g.drawImage(this.canvasImage, GameCanvas.offsetX, GameCanvas.offsetY, 20);
                break;
            case 1:
                g.drawImage(this.canvasImage, GameCanvas.offsetX, GameCanvas.offsetY, 20);
                // The placeholder image stands in for an empty name.
                if (this.nameBuffer.length() <= 0) {
                    this.placeholderSprite.drawClipped(g, 0, GameCanvas.offsetX, GameCanvas.offsetY + nameY, nameWidth, nameHeight, 0, 3);
                } else {
                    ResourceUtils.drawAlignedSpriteText(g, this.letterSprites, 'A', 1, this.nameBuffer.toString(), 
                        GameCanvas.offsetX, 
                        GameCanvas.offsetY + nameY, nameWidth, nameHeight, 3);
                }
                // The animated cursor goes to the screen rather than the off-screen image, 10
                // pixels into the 21-pixel cell, with its image chosen by the frame count.
                this.cursorSprite.drawClipped(g, GameCanvas.getFrameCount() % this.cursorSprite.getCount(), GameCanvas.offsetX + gridLeft + this.cursorX * 21 + 10, GameCanvas.offsetY + tableTop + this.cursorY * 21 + 10, 21, 21, 0, 3);
                break;
        }
    }

    public final void hideNotify() { }

    public final void showNotify() { }
}
