/*
 * Runs a level-select screen as a state machine driven by update() each frame and drawn by
 * paint(). State -1 is a three-row top menu; states 1, 2 and 3 are option lists reached from it;
 * state 0 is a map of five nodes with up to 25 level markers. The constructor loads every image
 * and builds the grey copies the paint code indexes. In state 0 a phase counter runs, in turn,
 * set-up, a sliding dialog panel, a frame-timed unlock animation, and then cursor selection. The
 * last of these writes flags 5 and 3 and leaves through GameCanvas.changeScreen(6).
 */
import javax.microedition.lcdui.Graphics;

public final class LevelSelectScreen2 implements Screen
{
    private static final int originX = GameCanvas.offsetX;
    private static final int originY = GameCanvas.offsetY;
    private static final int screenWidth = GameCanvas.areaWidth;
    private static final int screenHeight = GameCanvas.areaHeight;

    /**
     * Start state, read once from flag 6. This initializer runs before the constructor body, which
     * then writes -1 to flag 6, so a requested start state is used only by the first screen built
     * after it is set.
     */
    private int state = GameCanvas.getFlag(6);
    /**
     * Static, so the highlighted top-menu row (0 to 2) survives when the screen is created again.
     */
    private static int selectedOption = 0;

    /**
     * Row index in the option lists. On the map it is the chosen level index, kept in 0..level and
     * used as an index into nodeOffsets.
     */
    private byte cursor = 0;
    /**
     * Map sub-state. 0 runs set-up; 2 to 8 drive the dialog panel; other values below 512 count
     * frames for the unlock animation; 512 and above accept input. -1 is stepped back to 0 by the
     * increment at the end of the map branch, so the map is set up again.
     */
    private int phase = 0;
    /**
     * Highest selectable map index, clamped to 24 so that cursor and nodeOffsets indexes stay
     * inside the 25-entry table.
     */
    private int level;
    /**
     * Nodes drawn in colour. Values 5 and 6 also decide how node 4 is drawn, and filledRows * 5
     * bounds the marker loop in paint().
     */
    private int filledRows;
    /**
     * Markers drawn on the map, at most 25. This limit is what keeps nodeOffsets[i] in range when
     * filledRows is 6.
     */
    private int filledCount;

    /**
     * Five node anchors in screen pixels. Entries 0 to 3 are filled from nodeLayout during set-up.
     * Entry 4 is scaled from a 176x220 design: on a 240x320 area it becomes 44*240/176 = 60 and
     * 78*320/220 = 113.
     */
    private int[][] nodePositions = {
        new int[2], new int[2], new int[2], new int[2],
        {44 * screenWidth / 176, 78 * screenHeight / 220}
    };

    /**
     * Top of the option rows, which sit 30 pixels apart. A 220-pixel area gives 110 - 60 = 50.
     */
    private static final int rowBaseY = (screenHeight >> 1) - 60;
    /**
     * The shift binds looser than the minus, so this is 37 + (areaWidth - 176) / 2. That gives 37
     * on a 176-wide area and 69 on a 240-wide one.
     */
    private static final int columnX = 37 + (GameCanvas.areaWidth - 176 >> 1);

    /**
     * Eight scaled node points. Rows 0 to 3 are the first map layout, and rows 4 to 7 are the
     * layout used past level 20 and the target of the level-20 move animation.
     */
    private static int[][] nodeLayout;

    /**
     * Offset of each level marker from its node. Marker i hangs off node i / 5, so markers 0 to 4
     * belong to node 0 and 20 to 24 to node 4.
     */
    private static final int[][] nodeOffsets =
    {
        {-1, 40}, {-9, 14}, {6, -5}, {34, -7}, {59, 13},
        {-4, 7}, {-13, 30}, {0, 50}, {27, 56}, {50, 40},
        {55, 0}, {69, 27}, {63, 53}, {25, 56}, {-6, 39},
        {40, 56}, {10, 51}, {-3, 26}, {11, 2}, {39, -3},
        {36, 50}, {80, 46}, {92, 16}, {58, -2}, {17, 1}
    };

    /**
     * Top edge of the dialog panel. screenHeight puts it fully below the visible area.
     */
    private int scrollY = screenHeight;
    /**
     * True while the dialog panel is in use. It stops the per-frame phase increment, so phases 2
     * to 8 move only when the dialog code sets them.
     */
    private boolean scrolling = false;
    /**
     * Top-left corner of the level popup box, worked out each interactive frame from the cursor's
     * marker.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Inner height of the popup box. It starts at -1 and grows by 2 per frame to exactly 11 before
     * the label is drawn. Because it must land on 11, it must always restart at an odd value, and
     * every reset uses -1.
     */
    private int pulseWidth = -1;

    /**
     * Indices 0 to 29 are resource images in load order, 30 to 32 are dark copies of 12 to 14, and
     * 33 to 37 are grey copies of 5 to 9.
     */
    private ImageList spriteBank;
    /**
     * Six glyph images. The level label only ever uses the digits 0 to 5.
     */
    private ImageList textSprites;
    private Figure menuSprite;
    private Figure cursorSprite;
    private String[] labels;
    private int rowOffsetX;
    /**
     * Y positions of the three top-menu rows relative to originY.
     */
    private int[] rowY;
    private TextBox dialog;

    public LevelSelectScreen2()
    {
        // The returned font is not stored here.
        ResourceUtils.getFont(8);
        // Rebuilt on every construction because the loop below scales the values in place, so
        // reusing the static array would scale them twice.
        nodeLayout = new int[][] {
            {22, 49}, {116, 27}, {97, 108}, {17, 117},
            {18, 25}, {116, 10}, {97, 134}, {14, 144}
        };

        // Scale the 176x220 layout to the actual screen size
        for (int i = 0; i < nodeLayout.length; i++)
        {
            // Integer scaling from the 176x220 design: on a 240-wide area, x = 116 becomes
            // 116*240/176 = 158.
            nodeLayout[i][0] = nodeLayout[i][0] * screenWidth / 176;
            nodeLayout[i][1] = nodeLayout[i][1] * screenHeight / 220;
        }

        // The setLoadTarget values (10, 30, 60, 80, 100) mark loading progress between groups of
        // work.
        GameCanvas.startLoading();
        GameCanvas.setLoadTarget(10);
        ResourceUtils.loadResources("/select.pak");
        GameCanvas.setLoadTarget(30);

        this.spriteBank = new ImageList();
        // Appends in load order, so resource n ends up at bank index n for n < 30.
        for (int i = 0; i < 30; i++)
            this.spriteBank.add(ResourceUtils.getImage(0 + i));

        // Centres image 12 horizontally. The shift applies to the whole difference.
        this.rowOffsetX = GameCanvas.areaWidth - this.spriteBank.getWidth(12) >> 1;
        // Centres a 310-pixel column of rows. On a 220-high area it is -45, giving rows at -45, 29
        // and 150.
        int topMargin = GameCanvas.areaHeight - 310 >> 1;
        this.rowY = new int[] { topMargin, 74 + topMargin, 195 + topMargin };

        this.textSprites = new ImageList();
        for (int i = 0; i < 6; i++)
            this.textSprites.add(ResourceUtils.getImage(24 + i));

        GameCanvas.setLoadTarget(60);

        // Darkened grey copies of images 12..14
        for (int i = 0; i < 3; i++)
        {
            // Pixels are read as packed RGB triples. Every getResourceBytes call must come before
            // clearResources() below.
            byte[] pixels = ResourceUtils.getResourceBytes(12 + i);
            for (int p = 0; p < pixels.length; p += 3)
            {
                // Dividing the channel sum by 5 instead of 3 gives a darker grey. White (765)
                // becomes 153 instead of 255. These copies land at indices 30 to 32 and mark
                // unselected top-menu rows.
                byte gray = (byte)(((pixels[p] & 255) + (pixels[p + 1] & 255) + (pixels[p + 2] & 255)) / 5);
                pixels[p] = gray;
                pixels[p + 1] = gray;
                pixels[p + 2] = gray;
            }
            this.spriteBank.add(ResourceUtils.buildImage(12 + i, pixels));
        }

        GameCanvas.setLoadTarget(80);

        // Grey copies of images 5..9
        for (int i = 0; i < 5; i++)
        {
            byte[] pixels = ResourceUtils.getResourceBytes(5 + i);
            for (int p = 0; p < pixels.length; p += 3)
            {
                // A plain average of the three channels. 765 / 3 = 255 still fits once cast to
                // byte and masked back with & 255. These copies land at indices 33 to 37 and draw
                // locked nodes.
                byte gray = (byte)(((pixels[p] & 255) + (pixels[p + 1] & 255) + (pixels[p + 2] & 255)) / 3);
                pixels[p] = gray;
                pixels[p + 1] = gray;
                pixels[p + 2] = gray;
            }
            this.spriteBank.add(ResourceUtils.buildImage(5 + i, pixels));
        }

        // Dialog and label texts, split on the backtick character. Index 0 is the first text and
        // indices 1 to 6 are picked by level in update().
        this.labels = ResourceUtils.splitBytes(ResourceUtils.copyResource(30), '`');
        ResourceUtils.clearResources();
        GameCanvas.setLoadTarget(100);

        this.dialog = new TextBox(0, GameCanvas.areaWidth - 12, this.spriteBank.getHeight(23) - 6, -1, -16777216, 0, 2);

        // Five centred shapes cycled 0 to 4 make the menu highlight animation. Positions passed to
        // setPosition are 8-bit fixed point, and setOffset adds the area origin.
        this.menuSprite = new Figure(this.spriteBank, 0, 5, 0);
        for (int i = 0; i < 5; i++)
            this.menuSprite.centerShape(i, 0);
        this.menuSprite.buildFrames();
        this.menuSprite.setSequence(0, new byte[] {0, 1, 2, 3, 4});
        this.menuSprite.setOffset(originX, originY);

        // Four frames whose only part moves from y -14 to -11. The sequence walks these frames
        // down and back up.
        this.cursorSprite = new Figure(this.spriteBank, 0, 4, 0);
        for (int i = 0; i < 4; i++)
            this.cursorSprite.addPart(-6, -14 + i, 20, 0);
        this.cursorSprite.buildFrames();
        this.cursorSprite.setSequence(0, new byte[] {0, 0, 1, 1, 2, 3, 2, 1, 1, 0, 0});
        this.cursorSprite.setOffset(originX, originY);

        GameCanvas.setFlag(6, -1);
        // Flag 2 is clamped to 24 to give level, and flag 3 to 24 to give the starting cursor. The
        // value 25 is tested separately in update() to detect full completion.
        this.level = GameCanvas.getFlag(2) < 25 ? GameCanvas.getFlag(2) : 24;
        this.cursor = GameCanvas.getFlag(3) < 25 ? GameCanvas.getFlag(3) : 24;
    }

    /**
     * Does nothing; every state change happens inside update().
     */
    public final void setState(int newState) {}

    public final void load() {}

    public final void update()
    {
        int optionCount;

        // Cases 1, 2 and 3 wrap the cursor at both ends. The mask 131072 returns each of them to
        // the top menu.
        switch (this.state)
        {
            case -1:
                // 327712 is 262176 | 65536, the two masks the other states test one at a time.
                if (GameCanvas.isPressed(327712))
                {
                    // Row 0 opens state 3, row 1 state 1 and row 2 state 2.
                    this.state = selectedOption;
                    if (this.state == 0)
                        this.state = 3;
                    this.cursor = 0;
                    // Moves the highlight to (-208, -220) pixels in the 8-bit fixed-point units
                    // the other setPosition calls use. The next state then places it from cursor
                    // 0.
                    this.menuSprite.setPosition(-53248, -56320);
                    return;
                }
                if (GameCanvas.isPressed(8448))
                {
                    if (selectedOption == 2)
                        selectedOption = 0;
                    else
                        selectedOption++;
                }
                else if (GameCanvas.isPressed(4100))
                {
                    if (selectedOption == 0)
                        selectedOption = 2;
                    else
                        selectedOption--;
                }
                else if (GameCanvas.isPressed(131072))
                    GameCanvas.changeScreen(2);
                return;

            case 1:
                // The extra first row exists only when flag 4 is non-zero, so the fixed rows are
                // addressed relative to optionCount. With 4 rows, row 1 is a fresh start; with 3
                // rows, row 0 is.
                optionCount = GameCanvas.getFlag(4) == 0 ? 3 : 4;

                if (GameCanvas.isPressed(262176) || GameCanvas.isPressed(65536))
                {
                    if (optionCount == 4 && this.cursor == 0)
                    {
                        // Resumes from stage flag 4 with the score in record 1. Record 2 is
                        // written as 1 here, as 2 from state 2 and as 0 from the map.
                        PuzzleCanvas.stage = GameCanvas.getFlag(4);
                        PuzzleCanvas.totalScore = GameCanvas.getRecord(1);
                        GameCanvas.setRecord(2, 1);
                        GameCanvas.changeScreen(6);
                    }
                    else if (this.cursor == optionCount - 3)
                    {
                        PuzzleCanvas.stage = 0;
                        GameCanvas.setRecord(2, 1);
                        GameCanvas.changeScreen(6);
                    }
                    else if (this.cursor == optionCount - 2)
                    {
                        HighScoreScreen.findInsertIndex(false, 10, 5, 4, 0, -1, false, false);
                        GameCanvas.changeScreen(4);
                    }
                    else if (this.cursor == optionCount - 1)
                    {
                        this.cursor = 0;
                        this.state = -1;
                    }
                }
                else if (GameCanvas.isPressed(4100))
                {
                    if (this.cursor == 0)
                        this.cursor = (byte)(optionCount - 1);
                    else
                        this.cursor--;
                }
                else if (GameCanvas.isPressed(8448))
                {
                    if (this.cursor == optionCount - 1)
                        this.cursor = 0;
                    else
                        this.cursor++;
                }
                else if (GameCanvas.isPressed(131072))
                {
                    this.cursor = 0;
                    this.state = -1;
                }
                // The only case that breaks out of the switch; it reaches the shared highlight
                // positioning after the switch.
                break;

            case 0:
                int factor;

                if (this.phase == 0)
                {
                    // Past level 20 the second layout (nodeLayout rows 4 to 7) is used. Level 20
                    // itself starts from the first layout and animates to the second.
                    factor = 0;
                    if (this.level > 20)
                        factor = 4;

                    for (int i = factor; i < 4 + factor; i++)
                    {
                        this.nodePositions[i - factor][0] = nodeLayout[i][0];
                        this.nodePositions[i - factor][1] = nodeLayout[i][1];
                    }

                    // Every fifth level opens with a dialog and an unlock animation. The counts
                    // start one block short (level 5 gives 1 row and 5 markers) so the animation
                    // can add the new block.
                    if (this.level == 0 || this.level == 5 || this.level == 10 || this.level == 15 || this.level == 20)
                    {
                        switch (this.level)
                        {
                            case 0:
                                this.filledRows = 0;
                                this.filledCount = 0;
                                this.dialog.setText(this.labels[0]);
                                this.scrolling = true;
                                this.phase = 2;
                                break;

                            case 5:
                                this.filledRows = 1;
                                this.filledCount = 5;
                                this.dialog.setText(this.labels[2]);
                                this.scrolling = true;
                                this.phase = 2;
                                break;

                            case 10:
                                this.filledRows = 2;
                                this.filledCount = 10;
                                this.dialog.setText(this.labels[3]);
                                this.scrolling = true;
                                this.phase = 2;
                                break;

                            case 15:
                                this.filledRows = 3;
                                this.filledCount = 15;
                                this.dialog.setText(this.labels[4]);
                                this.scrolling = true;
                                this.phase = 2;
                                break;

                            case 20:
                                this.filledRows = 4;
                                this.filledCount = 20;
                                this.dialog.setText(this.labels[5]);
                                this.scrolling = true;
                                this.phase = 2;
                                break;
                        }

                        this.cursorSprite.visible = false;
                    }
                    else
                    {
                        // Levels that are not multiples of five show their block straight away.
                        // Level 7 gives 2 rows and 10 markers; level 23 gives 6 rows and 25
                        // markers, which draws node 4 in colour.
                        this.filledRows = this.level < 20 ? this.level / 5 + 1 : 6;
                        this.filledCount = (this.level / 5 + 1) * 5;
                        this.phase = 512;
                        this.cursorSprite.visible = true;
                    }

                    // Full completion (flags 2 and 3 both 25) overrides the above with the final
                    // text from labels[6].
                    if (GameCanvas.getFlag(3) == 25 && GameCanvas.getFlag(2) == 25)
                    {
                        this.dialog.setText(this.labels[6]);
                        this.scrolling = true;
                        this.phase = 2;
                        this.cursorSprite.visible = false;
                    }
                }
                else if (this.phase < 512)
                {
                    // Only when neither a transition nor the dialog is active does the timed
                    // animation run, with phase counting frames from the end-of-branch increment.
                    if (GameCanvas.isTransitioning() || !this.scrolling)
                    {
                        if (!GameCanvas.isTransitioning())
                        {
                            switch (this.level)
                            {
                                case 0:
                                    // Rows blink between 1 and 0 at phases 10 to 30. A marker is
                                    // then added each time phase equals (filledCount + 7) * 5,
                                    // which is 35, 40, ... 55 for filledCount 0 to 4. When the
                                    // count reaches 5, the screen turns interactive.
                                    if (this.phase == 10) this.filledRows = 1;
                                    else if (this.phase == 15) this.filledRows = 0;
                                    else if (this.phase == 20) this.filledRows = 1;
                                    else if (this.phase == 25) this.filledRows = 0;
                                    else if (this.phase == 30) this.filledRows = 1;
                                    else if (this.filledCount < 5 && this.phase == (this.filledCount + 7) * 5) this.filledCount++;
                                    else if (this.filledCount == 5) this.phase = 512;
                                    break;

                                case 5:
                                    if (this.phase == 10) this.filledRows = 2;
                                    else if (this.phase == 15) this.filledRows = 1;
                                    else if (this.phase == 20) this.filledRows = 2;
                                    else if (this.phase == 25) this.filledRows = 1;
                                    else if (this.phase == 30) this.filledRows = 2;
                                    else if (this.filledCount < 10 && this.phase == (this.filledCount + 2) * 5) this.filledCount++;
                                    else if (this.filledCount == 10) this.phase = 512;
                                    break;

                                case 10:
                                    if (this.phase == 10) this.filledRows = 3;
                                    else if (this.phase == 15) this.filledRows = 2;
                                    else if (this.phase == 20) this.filledRows = 3;
                                    else if (this.phase == 25) this.filledRows = 2;
                                    else if (this.phase == 30) this.filledRows = 3;
                                    else if (this.filledCount < 15 && this.phase == (this.filledCount - 3) * 5) this.filledCount++;
                                    else if (this.filledCount == 15) this.phase = 512;
                                    break;

                                case 15:
                                    if (this.phase == 10) this.filledRows = 4;
                                    else if (this.phase == 15) this.filledRows = 3;
                                    else if (this.phase == 20) this.filledRows = 4;
                                    else if (this.phase == 25) this.filledRows = 3;
                                    else if (this.phase == 30) this.filledRows = 4;
                                    else if (this.filledCount < 20 && this.phase == (this.filledCount - 8) * 5) this.filledCount++;
                                    else if (this.filledCount == 20) this.phase = 512;
                                    break;

                                case 20:
                                    // Level 20 has a longer script. All four nodes blink at phases
                                    // 10 to 40, move at phases 43 to 74, node 4 blinks at 75 to
                                    // 105, and markers 20 to 24 appear at (20 + 2) * 5 = 110
                                    // through 130.
                                    if (this.phase == 10) this.filledRows = 4;
                                    else if (this.phase == 15) this.filledRows = 0;
                                    else if (this.phase == 20) this.filledRows = 4;
                                    else if (this.phase == 25) this.filledRows = 0;
                                    else if (this.phase == 30) this.filledRows = 4;
                                    else if (this.phase == 35) this.filledRows = 0;
                                    else if (this.phase == 40) this.filledRows = 4;
                                    else if (this.phase > 42 && this.phase < 75)
                                    {
                                        // Move each node one pixel per frame towards its second layout position
                                        for (int i = 0; i < 4; i++)
                                        {
                                            // The quotient is the sign of the difference, so each
                                            // axis moves one pixel per frame and stops exactly on
                                            // target. The 32 frames of this window limit the
                                            // travel to 32 pixels per axis.
                                            if (this.nodePositions[i][0] != nodeLayout[4 + i][0])
                                                this.nodePositions[i][0] += (nodeLayout[4 + i][0] - this.nodePositions[i][0]) / Math.abs(nodeLayout[4 + i][0] - this.nodePositions[i][0]);
                                            if (this.nodePositions[i][1] != nodeLayout[4 + i][1])
                                                this.nodePositions[i][1] += (nodeLayout[4 + i][1] - this.nodePositions[i][1]) / Math.abs(nodeLayout[4 + i][1] - this.nodePositions[i][1]);
                                        }
                                    }
                                    else if (this.phase == 75) this.filledRows = 6;
                                    else if (this.phase == 80) this.filledRows = 5;
                                    else if (this.phase == 85) this.filledRows = 6;
                                    else if (this.phase == 90) this.filledRows = 5;
                                    else if (this.phase == 95) this.filledRows = 6;
                                    else if (this.phase == 100) this.filledRows = 5;
                                    else if (this.phase == 105) this.filledRows = 6;
                                    else if (this.filledCount < 25 && this.phase == (this.filledCount + 2) * 5) this.filledCount++;
                                    else if (this.filledCount == 25) this.phase = 512;
                                    break;
                            }
                        }
                    }
                    else
                    {
                        if (this.phase == 2 || this.phase == 6)
                        {
                            // Slides the panel up 5 pixels per frame until within 5 of its resting
                            // top (panel height plus a 6-pixel margin above the bottom), then
                            // snaps there. Phases 2 and 6 lead to 3 and 7 respectively.
                            if (this.scrollY > screenHeight - this.dialog.boxHeight - 6 + 5)
                                this.scrollY -= 5;
                            else
                            {
                                this.scrollY = screenHeight - this.dialog.boxHeight - 6;
                                if (this.phase != 6) this.phase = 3;
                                else this.phase = 7;
                            }
                        }
                        else if (this.phase == 3 || this.phase == 7)
                        {
                            // Phases 3 and 7 show the cursor sprite as a prompt on the panel. The
                            // key is only accepted once dialog.scroll() reports true.
                            this.cursorSprite.visible = true;
                            if (this.dialog.scroll())
                            {
                                if (GameCanvas.isPressed(262176))
                                {
                                    if (this.phase != 7) this.phase = 4;
                                    else this.phase = 8;
                                    this.cursorSprite.visible = false;
                                }
                            }
                        }
                        else if (this.phase == 4 || this.phase == 8)
                        {
                            // Slides the panel down 6 pixels per frame and snaps it to fully
                            // hidden.
                            if (this.scrollY < screenHeight)
                                this.scrollY += 6;
                            else
                            {
                                this.scrollY = screenHeight;
                                // Only level 0 has a second text, labels[1], shown through phases
                                // 6 to 8. Every other path ends at phase 5.
                                if (this.level == 0 && this.phase != 8)
                                {
                                    this.dialog.setText(this.labels[1]);
                                    this.phase = 6;
                                }
                                else
                                    this.phase = 5;
                            }
                        }
                        else if (this.phase == 5)
                        {
                            // Clearing scrolling restarts the phase increment, so the animation
                            // timer counts on from 5. Full completion skips the animation and
                            // jumps to 512.
                            this.scrolling = false;
                            if (GameCanvas.getFlag(3) == 25 && GameCanvas.getFlag(2) == 25)
                                this.phase = 512;
                        }
                    }
                }
                else if (this.phase > 512)
                {
                    if (GameCanvas.isPressed(262176) || GameCanvas.isPressed(65536))
                    {
                        // The chosen index is written to flags 5 and 3 before leaving; phase -1
                        // makes the map set itself up again on return.
                        GameCanvas.setFlag(5, this.cursor);
                        GameCanvas.setFlag(3, this.cursor);
                        GameCanvas.setRecord(2, 0);
                        GameCanvas.changeScreen(6);
                        this.phase = -1;
                    }
                    else if (GameCanvas.isPressed(16400) || GameCanvas.isPressed(4100))
                    {
                        // The cursor wraps between 0 and level. Resetting pulseWidth makes the
                        // popup box grow again for the new marker.
                        this.cursor = (byte)(this.cursor == 0 ? this.level : this.cursor - 1);
                        this.pulseWidth = -1;
                    }
                    else if (GameCanvas.isPressed(32832) || GameCanvas.isPressed(8448))
                    {
                        this.cursor = this.cursor == this.level ? 0 : (byte)(this.cursor + 1);
                        this.pulseWidth = -1;
                    }
                    else if (GameCanvas.isPressed(131072))
                    {
                        // Going back restores the milestone start counts, and for level 20 the
                        // first node layout, so the unlock animation replays on the next visit.
                        if (this.level == 0 || this.level == 5 || this.level == 10 || this.level == 15 || this.level == 20)
                        {
                            switch (this.level)
                            {
                                case 0: this.filledRows = 0; this.filledCount = 0; break;
                                case 5: this.filledRows = 1; this.filledCount = 5; break;
                                case 10: this.filledRows = 2; this.filledCount = 10; break;
                                case 15: this.filledRows = 3; this.filledCount = 15; break;
                                case 20:
                                    this.filledRows = 4;
                                    this.filledCount = 20;
                                    for (int i = 0; i < 4; i++)
                                    {
                                        this.nodePositions[i][0] = nodeLayout[i][0];
                                        this.nodePositions[i][1] = nodeLayout[i][1];
                                    }
                                    break;
                            }
                            this.cursorSprite.visible = false;
                        }
                        this.phase = -1;
                        GameCanvas.requestAction(-1);
                        this.cursor = 0;
                        this.state = -1;
                        this.pulseWidth = -1;
                    }

                    // Phase 513 is the first interactive frame, because 512 is raised to 513 by
                    // the increment below.
                    if (this.phase == 513)
                        this.cursorSprite.visible = true;
                }

                if (this.phase >= 512)
                {
                    // Cursor 7 sits on node 7 / 5 = 1, offset by nodeOffsets[7] = (0, 50).
                    this.cursorSprite.setPosition((nodePositions[this.cursor / 5][0] + nodeOffsets[this.cursor][0]) << 8, (nodePositions[this.cursor / 5][1] + nodeOffsets[this.cursor][1]) << 8);
                    this.cursorSprite.nextFrame();
                    // The popup opens 10 pixels to the right of the marker, or 39 to the left when
                    // the marker is past mid-screen, and always 15 pixels above it.
                    this.cursorX = nodePositions[this.cursor / 5][0] + nodeOffsets[this.cursor][0] + (nodePositions[this.cursor / 5][0] + nodeOffsets[this.cursor][0] > screenWidth / 2 ? -39 : 10);
                    this.cursorY = nodePositions[this.cursor / 5][1] + nodeOffsets[this.cursor][1] - 15;
                }
                else if (this.phase == 3 || this.phase == 7)
                {
                    // Centres the prompt horizontally, 4 pixels below the panel top, in fixed
                    // point.
                    this.cursorSprite.setPosition((screenWidth << 8) / 2, scrollY + 4 << 8);
                    this.cursorSprite.nextFrame();
                }

                // Phase 0 always advances; later phases freeze during transitions and while the
                // dialog runs.
                if (this.phase >= 1 && (GameCanvas.isTransitioning() || this.scrolling))
                    return;

                this.phase++;
                return;

            case 2:
                if (GameCanvas.isPressed(262176) || GameCanvas.isPressed(65536))
                {
                    if (this.cursor == 0)
                    {
                        PuzzleCanvas.stage = 0;
                        GameCanvas.setRecord(2, 2);
                        GameCanvas.changeScreen(6);
                    }
                    else if (this.cursor == 1)
                    {
                        // The same high-score setup as state 1, with different argument values.
                        HighScoreScreen.findInsertIndex(false, 10, 5, 9, 5, -1, false, false);
                        GameCanvas.changeScreen(4);
                    }
                    else if (this.cursor == 2)
                    {
                        this.cursor = 0;
                        this.state = -1;
                    }
                }
                else if (GameCanvas.isPressed(4100))
                {
                    if (this.cursor == 0)
                        this.cursor = (byte)2;
                    else
                        this.cursor--;
                }
                else if (GameCanvas.isPressed(8448))
                {
                    if (this.cursor == 2)
                        this.cursor = 0;
                    else
                        this.cursor++;
                }
                else if (GameCanvas.isPressed(131072))
                {
                    this.cursor = 0;
                    this.state = -1;
                }

                this.menuSprite.setPosition(columnX << 8, rowBaseY + (this.cursor + 1) * 30 << 8);
                this.menuSprite.nextFrame();
                return;

            case 3:
                // Without progress (flag 2 is 0) the continue row is dropped and two rows remain.
                optionCount = GameCanvas.getFlag(2) == 0 ? 2 : 3;

                if (GameCanvas.isPressed(262176) || GameCanvas.isPressed(65536))
                {
                    if (optionCount == 3 && this.cursor == 0)
                    {
                        // Continue opens the map on the level stored in flag 3, clamped like in
                        // the constructor. Level keeps its value from construction.
                        this.cursor = GameCanvas.getFlag(3) < 25 ? GameCanvas.getFlag(3) : 24;
                        GameCanvas.requestAction(0);
                        this.state = 0;
                    }
                    else if (this.cursor == optionCount - 2)
                    {
                        // A new game clears flags 2 and 3 and saves before the map opens at level
                        // 0.
                        GameCanvas.setFlag(2, 0);
                        GameCanvas.setFlag(3, 0);
                        this.cursor = 0;
                        GameCanvas.requestAction(0);
                        this.state = 0;
                        this.level = 0;
                        GameCanvas.saveData();
                    }
                    else if (this.cursor == optionCount - 1)
                    {
                        this.cursor = 0;
                        this.state = -1;
                    }
                }
                else if (GameCanvas.isPressed(4100))
                {
                    if (this.cursor == 0)
                        this.cursor = (byte)(optionCount - 1);
                    else
                        this.cursor--;
                }
                else if (GameCanvas.isPressed(8448))
                {
                    if (this.cursor == optionCount - 1)
                        this.cursor = 0;
                    else
                        this.cursor++;
                }
                else if (GameCanvas.isPressed(131072))
                {
                    this.cursor = 0;
                    this.state = -1;
                }

                // Pushes a short list down so its rows line up with paint(). With 2 rows and
                // cursor 0, the offset is (4 - 2 + 0) * 30, which is row 2.
                this.menuSprite.setPosition(columnX << 8, rowBaseY + (4 - optionCount + this.cursor) * 30 << 8);
                this.menuSprite.nextFrame();
                return;

            default:
                return;
        }

        this.menuSprite.setPosition(columnX << 8, rowBaseY + (4 - optionCount + this.cursor) * 30 << 8);
        this.menuSprite.nextFrame();
    }

    public final void paint(Graphics g)
    {
        // -16777216 is 0xFF000000, opaque black.
        GameCanvas.fillArea(g, -16777216);

        if (this.state != 0)
        {
            // The selected top row uses its original image (12 + i); the others use the dark
            // copies at 30 + i.
            for (int i = 0; i < 3; i++)
                this.spriteBank.drawAt(g, (selectedOption == i ? 12 : 30) + i, originX + this.rowOffsetX, originY + this.rowY[i]);
        }

        switch (this.state)
        {
            case 1:
                // Bar image 19 sits one pixel above each option image. With flag 4 at 0 the loop
                // starts at row 1, to match the highlight offset in update().
                for (int i = GameCanvas.getFlag(4) == 0 ? 1 : 0; i < 4; i++)
                {
                    this.spriteBank.drawClipped(g, 19, originX, originY + rowBaseY + i * 30 - 1, screenWidth, 0, 0, 3);
                    this.spriteBank.drawClipped(g, 15 + i, originX, originY + rowBaseY + i * 30, screenWidth, 0, 0, 3);
                }
                this.menuSprite.render(g);
                break;

            case 2:
                for (int i = 0; i < 3; i++)
                {
                    this.spriteBank.drawClipped(g, 19, originX, originY + rowBaseY + (i + 1) * 30 - 1, screenWidth, 0, 0, 3);
                    this.spriteBank.drawClipped(g, 16 + i, originX, originY + rowBaseY + (i + 1) * 30, screenWidth, 0, 0, 3);
                }
                this.menuSprite.render(g);
                break;

            case 3:
                // Row i uses image 15 + i for the first two rows and image 18 for the last, placed
                // one row lower than in state 1.
                for (int i = GameCanvas.getFlag(2) == 0 ? 1 : 0; i < 3; i++)
                {
                    this.spriteBank.drawClipped(g, 19, originX, originY + rowBaseY + (i + 1) * 30 - 1, screenWidth, 0, 0, 3);
                    this.spriteBank.drawClipped(g, i < 2 ? 15 + i : 18, originX, originY + rowBaseY + (i + 1) * 30, screenWidth, 0, 0, 3);
                }
                this.menuSprite.render(g);
                break;

            case 0:
                for (int i = 0; i < 4; i++)
                    this.spriteBank.drawAt(g, (this.filledRows > i ? 5 : 33) + i, originX + this.nodePositions[i][0], originY + this.nodePositions[i][1]);

                // Node 4 appears only when filledRows is 5 or 6, grey at 5 and coloured at 6,
                // which gives the blink at phases 75 to 105.
                if (this.filledRows > 4)
                    this.spriteBank.drawAt(g, this.filledRows > 5 ? 9 : 37, originX + this.nodePositions[4][0], originY + this.nodePositions[4][1]);

                for (int i = 0; i < this.filledRows * 5; i++)
                {
                    // Markers below level use image 11, and the marker at level and beyond uses
                    // image 10. The filledCount check also keeps i below 25 when filledRows is 6.
                    if (this.filledCount > i)
                        this.spriteBank.drawClipped(g, i > this.level - 1 ? 10 : 11, originX + nodePositions[i / 5][0] + nodeOffsets[i][0], originY + nodePositions[i / 5][1] + nodeOffsets[i][1], 0, 0, 0, 3);
                }

                // When every level is complete, marker 24 is redrawn with image 11, since the loop
                // above drew it as image 10 (24 > level - 1).
                if (this.filledCount == 25 && this.level == 24 && GameCanvas.getFlag(2) == 25)
                    this.spriteBank.drawClipped(g, 11, originX + nodePositions[4][0] + nodeOffsets[24][0], originY + nodePositions[4][1] + nodeOffsets[24][1], 0, 0, 0, 3);

                if (this.scrolling)
                {
                    // Blacks out everything below the panel top before drawing the panel image at
                    // the left and again at the right edge with transform 2.
                    ResourceUtils.fillRect(g, originX, originY + this.scrollY, screenWidth, screenHeight - this.scrollY, -16777216);
                    this.spriteBank.drawAt(g, 23, originX, originY + this.scrollY);
                    this.spriteBank.drawRegionAt(g, 23, originX + screenWidth - this.spriteBank.getWidth(23), originY + this.scrollY, 2);
                    this.dialog.drawAt(g, originX + 6, originY + this.scrollY + 6);
                }

                if (this.cursorSprite.visible && this.phase != 3 && this.phase != 7)
                {
                    // The label is the row digit, "0", then the column digit: cursor 7 gives row 2
                    // and column 3, so "203".
                    int row = (this.cursor / 5) + 1;
                    int col = (this.cursor % 5) + 1;
                    ResourceUtils.drawFrame(g, originX + this.cursorX, originY + this.cursorY, 29, this.pulseWidth + 4, 2, -1776417);
                    ResourceUtils.drawFrame(g, originX + this.cursorX + 1, originY + this.cursorY + 1, 28, this.pulseWidth + 3, 1, -7433566);
                    ResourceUtils.fillRect(g, originX + this.cursorX + 2, originY + this.cursorY + 2, 25, this.pulseWidth, -16777216);

                    // The box height grows -1, 1, 3 ... 11 over six frames, and the label is drawn
                    // only once it reaches 11.
                    if (this.pulseWidth != 11)
                        this.pulseWidth += 2;
                    else
                    {
                        String levelString = new StringBuffer(String.valueOf(row)).append("0").append(col).toString();
                        ResourceUtils.drawAlignedSpriteText(g, this.textSprites, '0', 1, levelString, originX + cursorX + 3, originY + cursorY + 3, 0x23, 9, 20);
                    }
                }

                this.cursorSprite.render(g);
                break;

            default:
                break;
        }

        if (this.phase == 0 || this.phase > 512)
        {
            // Drawn on the map's set-up frame and while it accepts input. Anchors 36 and 40 equal
            // Graphics BOTTOM|LEFT and BOTTOM|RIGHT.
            ResourceUtils.drawImageAligned(g, this.spriteBank.getImage(21), originX + 1, originY, screenWidth - 2, screenHeight - 1, 0, 36);
            ResourceUtils.drawImageAligned(g, this.spriteBank.getImage(22), originX + 1, originY, screenWidth - 2, screenHeight - 1, 0, 40);
        }
    }

    public final void hideNotify() {}

    public final void showNotify() {}
}
