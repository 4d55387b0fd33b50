/*
 * Runs a match-three game screen on an 8x8 board of 22-pixel cells, for three modes held in the
 * static mode field plus a scripted tutorial. update() is a per-frame state machine: a value put
 * in nextState becomes state at the start of the next call, and each timed state counts frame from
 * 0, setting it to -1 on exit so the closing increment hands the next state a 0. Resting pieces
 * and cell backgrounds are baked into an off-screen buffer by refreshCell, while moving pieces are
 * flagged in pieceState[3] and drawn over that buffer by paint. markMatches, isStuck, trySwap and
 * findHint all scan the cells grid, indexed [col][row], together with the matching cellState grid,
 * so both must be changed together whenever a cell changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas
  implements Screen
{
  /**
   * Mode 1 target for each stage: the stage is won once progress reaches classicTargets[stage],
   * rising by 5 from 60. The 50 entries match the cap of 49 that state 10 applies before it
   * advances stage in mode 1.
   */
  private static final short[] classicTargets = { 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 
      110, 115, 120, 125, 130, 135, 140, 145, 150, 155, 
      160, 165, 170, 175, 180, 185, 190, 195, 200, 205, 
      210, 215, 220, 225, 230, 235, 240, 245, 250, 255, 
      260, 265, 270, 275, 280, 285, 290, 295, 300, 305 };
  /**
   * Zero-based stage index, static, so it carries over from one PuzzleCanvas to the next;
   * drawStatus shows it as group:level, so stage 7 reads 2:3.
   */
  public static  byte stage;
  /**
   * Mode 2 only: once elapsed passes this value for the stage, growth rises by 1 whenever the
   * excess is a multiple of 75. The 60 entries match the cap of 59 on stage in mode 2.
   */
  private static final short[] actionSpeedUpTimes = { 1500, 1500, 1500, 1425, 1425, 1425, 1350, 1350, 1350, 1275, 
      1275, 1275, 1200, 1200, 1200, 1125, 1125, 1125, 1050, 1050, 
      1050, 975, 975, 975, 900, 900, 900, 825, 825, 825, 
      750, 750, 750, 675, 675, 675, 600, 600, 600, 525, 
      525, 525, 450, 450, 450, 375, 375, 375, 300, 300, 
      300, 300, 300, 300, 300, 300, 300, 300, 300, 300 };
  /**
   * Mode 0 starting value for both goal and progress. Progress falls by 1 every 15 updates while
   * the clock runs, so a value of 62 lasts 930 updates. The 25 entries match the cap of 24 on
   * stage in mode 0.
   */
  private static final short[] puzzleTimes = { 62, 61, 76, 75, 82, 83, 82, 105, 104, 129, 
      104, 103, 134, 143, 158, 125, 124, 165, 164, 187, 
      146, 159, 198, 197, 228 };
  /**
   * Per-cell board state, [col][row]. A 3 cell holds an empty piece, is skipped by the cursor,
   * blocks falling and gets background image 3; a 2 cell cannot be picked or swapped into and
   * becomes 1 when hit; a 1 cell becomes 0 when its piece clears; 1 and 2 share background image 2
   * and 0 uses the checkerboard (col + row) & 1. In mode 0 the stage is won when no cell is 1 or
   * 2.
   */
  private byte[][] cellState = { new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8] };
  /**
   * Two fixed tutorial boards, row-major (index col + row * 8), each entry a pieceTemplates index
   * where 8 means an empty cell. layouts[0] serves tutorial steps 0-7 and layouts[1] the steps
   * from 8 on.
   */
  private byte[][] layouts = { { 6, 5, 4, 6, 5, 4, 6, 5, 
      5, 4, 6, 5, 4, 6, 5, 4, 
      4, 6, 5, 4, 6, 5, 4, 6, 
      1, 0, 0, 2, 0, 2, 1, 3, 
      0, 1, 2, 3, 1, 1, 0, 1, 
      2, 2, 3, 2, 2, 1, 3, 1, 
      0, 3, 3, 1, 3, 0, 3, 2, 
      2, 1, 1, 3, 1, 0, 2, 0 }, { 8, 8, 5, 5, 3, 0, 6, 0, 
      8, 4, 1, 5, 6, 2, 0, 6, 
      4, 3, 6, 2, 3, 8, 8, 8, 
      4, 6, 5, 6, 6, 8, 8, 8, 
      8, 8, 8, 8, 6, 8, 8, 8, 
      8, 8, 8, 8, 8, 8, 8, 8, 
      8, 8, 8, 8, 8, 8, 8, 8, 
      8, 7, 8, 8, 8, 8, 8, 7 } };
  /**
   * cellState values for the second tutorial board, row-major like layouts; copied into cellState
   * when phase 0 runs with stepIndex 8.
   */
  private byte[] initialCells = { 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
      1, 3, 3, 3, 1, 1, 1, 1, 1, 3, 
      3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 
      3, 3, 3, 1, 1, 1, 3, 3, 3, 3, 
      1, 1, 1, 1, 1, 3, 3, 1, 1, 1, 
      1, 1, 1, 1 };
  /**
   * One row per tutorial step: the cell {x, y} the player must pick up, the key mask that must
   * then be pressed, and the cell {x, y} the hint marks once the piece is held. A mask equal to
   * the select mask (262176) asks only for a pick-up and release, with no move.
   */
  private int[][] tutorialSteps = { { 3, 3, 32832, 4, 3 }, { 3, 6, 32832, 4, 6 }, { 3, 7, 32832, 4, 7 }, { 3, 7, 262176, 3, 7 }, { 4, 6, 32832, 5, 6 }, { 6, 3, 32832, 7, 3 }, { 6, 6, 8448, 6, 7 }, { 6, 7, 262176, 6, 7 }, { 6, 1, 4100, 6, 0 }, { 2, 2, 262176, 2, 2 }, { 1, 1, 16400, 0, 1 }, { 4, 1, 8448, 4, 2 }, { 7, 7, 16400, 6, 7 } };
  /**
   * Tutorial sub-state: 0 builds the board, 1 waits for the pick-up or opens the panel when
   * showPanel is set, 2 waits for the move, 10-29 is a pause before the panel, and 30-33 slide the
   * panel in, wait for reading, slide it out and close it.
   */
  private int tutorialPhase;
  /**
   * Current row of tutorialSteps and tutorialTexts; values 13 to 15 index only texts, because the
   * step logic runs only while stepIndex is below 13.
   */
  private int stepIndex;
  /**
   * Top edge of the tutorial text panel in area coordinates; screenHeight means it is fully below
   * the area.
   */
  private int panelY;
  /**
   * Play-area origin on the screen. Board coordinates below are relative to the area; Figures add
   * the origin themselves through setOffset at render time, and text drawn straight to the screen
   * adds it by hand.
   */
  private static final int offsetX = GameCanvas.offsetX;
  private static final int offsetY = GameCanvas.offsetY;
  private static final int screenWidth = GameCanvas.areaWidth;
  private static final int screenHeight = GameCanvas.areaHeight;
  /**
   * While set, update reads only the resume and quit keys and paint covers the board with the
   * pause messages.
   */
  private boolean paused;
  /**
   * Game mode read from record 2: 0 plays boards from levels.pak against a countdown, 1 plays
   * toward classicTargets, 2 plays against a bar that drains over time toward goal.
   */
  private static int mode;
  /**
   * Current step of the update state machine; nextState holds the step to enter on the next call,
   * or -1 when no change is pending.
   */
  private byte state;
  private byte nextState;
  /**
   * Counts 0 to 20 and wraps during the tutorial; paint shows message image 10 while it is below
   * 10, so that image blinks with a 21-update period.
   */
  private byte idleTimer;
  /**
   * Tutorial flag taken from game flag 7. State 0 keeps it only when stage 0 starts; any other
   * start clears it. While set, the mode 0 clock is frozen and refills avoid a third piece of the
   * same kind in a row.
   */
  private boolean assistMode;
  private boolean showPanel;
  /**
   * Cursor cell in grid coordinates, each 0 to 7; every move keeps it off wall (state 3) cells.
   */
  private int cursorX;
  private int cursorY;
  /**
   * Step counter for the timed states (1, 4-11); states 0, 2, 3 and 12 leave it alone, so it is
   * still 0 when they hand over to a timed state.
   */
  private int frame;
  /**
   * Number of regular kinds passed to ResourceUtils.randomInt when filling the board; state 0 sets
   * it per stage and mode, and mode 2 also uses it for the drain step 3 * (pieceKinds - 1).
   */
  private int pieceKinds;
  /**
   * Swap slide speed in 1/256-pixel units per update: three advances cover 1877 * 3 / 256 = 22
   * pixels, exactly one cell.
   */
  private int slideSpeed;
  /**
   * Added to a falling piece's velY every update (625 / 256, about 2.4 px); three times it, 1875,
   * is the sideways slide speed used in mode 0.
   */
  private int gravity;
  /**
   * Kind cleared across the board by a swap with a kind-7 piece, taken from the other piece of the
   * swap; it is 7 itself when two kind-7 pieces meet.
   */
  private int matchType;
  private int matchCount;
  /**
   * Cell where the kind-7 piece ends up after its swap in state 8; its countdown starts there at
   * frame 3.
   */
  private int spawnX;
  private int spawnY;
  /**
   * Mode 1: points collected toward classicTargets[stage]. Mode 2: bar value raised by awardBonus
   * and drained by time, won at goal and lost at 0. Mode 0: time left, lost at 0.
   */
  private int progress;
  /**
   * Running score across stages, static like stage; it is reset when stage 0 starts in modes 1 and
   * 2 and when the tutorial ends.
   */
  public static  int totalScore;
  /**
   * Mode 2 win threshold and mode 0 starting time; in both, progress below a fifth of it shows the
   * warning sprite and shortens the hint delay.
   */
  private int goal;
  /**
   * In mode 2 it accumulates growth each update; in mode 0 it counts the updates in which the
   * clock runs.
   */
  private int elapsed;
  /**
   * Mode 2 amount added to elapsed per update: 1, 2 or 3 by stage, raised over time past
   * actionSpeedUpTimes[stage].
   */
  private int growth;
  /**
   * Flipped between 1 and -1 every update in modes 0 and 2; it picks which side the mode 0
   * sideways slide tries first and which warning image paint shows, so that image alternates.
   */
  private int direction;
  /**
   * Cascade depth: 0 while clearing the swap's own matches, set to 2 by the first chained match
   * and raised by 1 per further chain. Above 2 it shows the combo banner, adds progress and
   * multiplies score.
   */
  private int comboLevel;
  /**
   * Updates left to show the two hint markers at hintCells; 44 for an idle hint, 512 in the
   * tutorial so the marker stays up, 0 to hide it.
   */
  private int flashTimer;
  /**
   * Updates spent idle or holding a piece since the last hint or swap; states 4 and 8 reset it.
   */
  private int idleCounter;
  /**
   * The two hint cells as {x, y}: [0] the cell a piece should move into, [1] the piece to move;
   * both point at the same cell for a kind-7 piece or a tutorial step.
   */
  private int[][] hintCells = { new int[2], new int[2] };
  /**
   * Width in pixels of the bar fill currently drawn into the buffer; updateBar eases it toward
   * targetBar a little on each call.
   */
  private int barShown = 0;
  private int targetBar;
  /**
   * Assist-mode refill memory: how many times in a row the last spawned kind (lastType) has
   * repeated.
   */
  private byte repeatCount = 0;
  private byte lastType = 7;
  /**
   * Left edge of the 176-pixel board (8 cells of 22) centred in the area, 32 for a 240-wide area;
   * the board's top edge is the constant 63 used throughout.
   */
  private static final int boardX = (PuzzleCanvas.screenWidth - 176) >> 1;
  /**
   * Left edge of the bar fill, centred for a 126-pixel span; 57 when the area is 240 wide.
   */
  private static final int barX = (PuzzleCanvas.screenWidth - 126) >> 1;
  /**
   * Anchors for the level and score labels in drawStatus; they include offsetX and offsetY because
   * that text goes straight to the screen, and they shift a 240-wide layout to the centre.
   */
  private static final int levelLabelX = PuzzleCanvas.offsetX + 73 + (PuzzleCanvas.screenWidth - 240 >> 1);
  private static final int levelLabelY = PuzzleCanvas.offsetY + 269;
  private static final int scoreLabelX = PuzzleCanvas.offsetX + 190 + (PuzzleCanvas.screenWidth - 240 >> 1);
  private static final int scoreLabelY = PuzzleCanvas.levelLabelY;
  /**
   * Image lists filled in the constructor from consecutive game.pak indexes; pieceSprites, for
   * example, holds images 49 to 163, 13 animation images for each of 7 kinds followed by extras.
   */
  private ImageList hudSprites;
  private ImageList cellSprites;
  private ImageList pieceSprites;
  private ImageList cursorSprites;
  private ImageList messageSprites;
  private ImageList flashSprites;
  private ImageList sweepSprites;
  private ImageList numberFont;
  private ImageList titleFont;
  private String[] tutorialTexts;
  /**
   * Nine prototypes: 0-6 the regular kinds, 7 the kind-7 piece, 8 an empty cell with kind -1.
   * Every assignment of a new piece to the board uses copy() of one of these.
   */
  private Figure[] pieceTemplates;
  /**
   * Board figures, [col][row]. pieceState slots: [0] marked to clear; [1] special flag (0 none, 5
   * just made, 1 special with its own cellViews entry, 2 to become kind 7, 3 and 4 targets of a
   * kind-7 swap); [2] slide direction (1 up, 2 right, 3 down, 4 left); [3] must be drawn by paint;
   * [4] state-8 countdown.
   */
  private Figure[][] cells;
  private Figure cursorSprite;
  private Figure hintSpriteA;
  private Figure hintSpriteB;
  private Figure bannerSprite;
  private Figure flashEffect;
  /**
   * Effect figure per cell, swapped together with its cell. Most entries point at the single
   * shared flashEffect; a cell gets its own copy only when it needs a running effect, so entries
   * are updated or rendered only when pieceState[1] or seqIndex shows they are live.
   */
  private Figure[][] cellViews;
  private Figure burstTemplate;
  /**
   * Area-sized image holding the HUD frame, the cell backgrounds, the bar and every piece at rest;
   * paint draws it first and puts only moving things on top.
   */
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * Cell whose piece paint draws last during swap states 4 and 5, so the sliding piece passes over
   * its neighbours.
   */
  private int selectX;
  private int selectY;

  /**
   * Text area of the tutorial panel; tutorial phases set its text and wait on scroll().
   */
  private TextBox textBox;

  /**
   * Loads the game.pak images into the lists while stepping the loading bar, reads tutorial.pak
   * entry 0 and splits it at backquote characters into tutorialTexts, builds all prototype
   * Figures, and paints the fixed HUD frame into a black buffer. nextState starts at 0, so the
   * first update runs the state 0 set-up.
   */
  public PuzzleCanvas()
  {
    this.panelY = PuzzleCanvas.screenHeight;
    this.paused = false;
    this.state = 0;
    this.nextState = 0;
    this.assistMode = (GameCanvas.getFlag(7) == 1);
    this.showPanel = false;
    this.pieceKinds = 3;
    this.slideSpeed = 1877;
    this.gravity = 625;
    this.direction = 1;
    this.hintCells = new int[][] { new int[2], new int[2] };
    this.barShown = 0;
    this.repeatCount = 0;
    this.lastType = 7;
    this.selectX = 0;
    this.selectY = 0;

    ResourceUtils.getFont(8);
    GameCanvas.startLoading();
    // Loading targets from 10 up to 100 mark progress through loading; every getImage call on
    // game.pak comes before clearResources below.
    GameCanvas.setLoadTarget(10);
    ResourceUtils.loadResources("/game.pak");
    GameCanvas.setLoadTarget(30);

    this.hudSprites = new ImageList();
    for (int idx = 0; idx < 8; idx++) {
      this.hudSprites.add(ResourceUtils.getImage(41 + idx));
    }
    this.cellSprites = new ImageList();
    for (int idx = 0; idx < 4; idx++) {
      this.cellSprites.add(ResourceUtils.getImage(10 + idx));
    }
    GameCanvas.setLoadTarget(40);

    this.pieceSprites = new ImageList();
    for (int idx = 0; idx < 115; idx++) {
      this.pieceSprites.add(ResourceUtils.getImage(49 + idx));
    }
    GameCanvas.setLoadTarget(55);

    this.cursorSprites = new ImageList();
    for (int idx = 0; idx < 7; idx++) {
      this.cursorSprites.add(ResourceUtils.getImage(27 + idx));
    }
    this.flashSprites = new ImageList();
    for (int idx = 0; idx < 7; idx++) {
      this.flashSprites.add(ResourceUtils.getImage(34 + idx));
    }
    this.sweepSprites = new ImageList();
    for (int idx = 0; idx < 13; idx++) {
      this.sweepSprites.add(ResourceUtils.getImage(14 + idx));
    }
    GameCanvas.setLoadTarget(60);

    this.messageSprites = new ImageList();
    for (int idx = 0; idx < 11; idx++) {
      this.messageSprites.add(ResourceUtils.getImage(175 + idx));
    }
    GameCanvas.setLoadTarget(70);

    this.numberFont = new ImageList();
    for (int idx = 0; idx < 10; idx++) {
      this.numberFont.add(ResourceUtils.getImage(0 + idx));
    }
    this.titleFont = new ImageList();
    for (int idx = 0; idx < 11; idx++) {
      this.titleFont.add(ResourceUtils.getImage(164 + idx));
    }
    GameCanvas.setLoadTarget(80);

    // After this only tutorial.pak is read, and the later images all come from the lists built
    // above.
    ResourceUtils.clearResources();
    this.tutorialTexts = ResourceUtils.splitBytes(ResourceUtils.readResourceEntry("/tutorial.pak", 0), '`');
    GameCanvas.setLoadTarget(100);

    // Cursor: six parts at offset -2,-2. Sequence 0 cycles parts 0-4; the added sequence 1 holds
    // part 5 and is selected while a piece is held in state 3 or tutorial phase 2.
    this.cursorSprite = new Figure(this.cursorSprites, 0, 6, 0);
    for (int idx = 0; idx < 6; idx++) {
      this.cursorSprite.addPart(-2, -2, idx, 0);
    }
    this.cursorSprite.buildFrames();
    this.cursorSprite.setSequence(0, new byte[] { 0, 1, 2, 3, 4 });
    this.cursorSprite.addSequence(new byte[] { 5 });
    this.cursorSprite.setOffset(PuzzleCanvas.offsetX, PuzzleCanvas.offsetY);
    this.cursorSprite.visible = false;
    this.cursorSprite.active = false;

    // Hint marker built from four copies of image 6 stepping one pixel down, played back and forth
    // through sequence 0; hintSpriteB is a copy of it so two cells can be marked at once.
    this.hintSpriteA = new Figure(this.cursorSprites, 0, 4, 0);
    for (int idx = 0; idx < 4; idx++) {
      this.hintSpriteA.addPart(1, -4 + idx, 6, 0);
    }
    this.hintSpriteA.buildFrames();
    this.hintSpriteA.setSequence(0, new byte[] { 0, 0, 1, 1, 2, 3, 2, 1, 1, 0, 0 });
    this.hintSpriteA.setOffset(PuzzleCanvas.offsetX, PuzzleCanvas.offsetY);
    this.hintSpriteB = this.hintSpriteA.copy();
    this.hintSpriteB.setOffset(PuzzleCanvas.offsetX, PuzzleCanvas.offsetY);

    // Prototypes 0-6: 13 animation images per kind at col + idx * 13, then images 91 + idx and 108
    // + idx, with six added sequences; each gets a five-slot pieceState that starts all zero.
    this.pieceTemplates = new Figure[9];
    for (int idx = 0; idx < 7; idx++) {
      this.pieceTemplates[idx] = new Figure(this.pieceSprites, idx, 15, 0);
      for (int col = 0; col < 13; col++) {
        this.pieceTemplates[idx].addPart(0, 0, col + idx * 13, 0);
      }
      this.pieceTemplates[idx].addPart(0, 0, 91 + idx, 0);
      this.pieceTemplates[idx].addPart(0, 0, 108 + idx, 0);
      this.pieceTemplates[idx].buildFrames();
      this.pieceTemplates[idx].addSequence(new byte[] { 0, 1, 2, 3, 4 });
      this.pieceTemplates[idx].addSequence(new byte[] { 5 });
      this.pieceTemplates[idx].addSequence(new byte[] { 6, 7, 8, 9 });
      this.pieceTemplates[idx].addSequence(new byte[] { 12, 11, 10, 0 });
      this.pieceTemplates[idx].addSequence(new byte[] { 13 });
      this.pieceTemplates[idx].addSequence(new byte[] { 14 });
      this.pieceTemplates[idx].setOffset(PuzzleCanvas.offsetX, PuzzleCanvas.offsetY);
      this.pieceTemplates[idx].pieceState = new int[5];
      this.pieceTemplates[idx].setPosition(0, 0);
    }
    // Prototype 7 uses images 98-107. It also adds six sequences, one of them empty, so every
    // prototype has the same number of sequences and the indexes passed to selectSequence on board
    // cells exist for every kind.
    this.pieceTemplates[7] = new Figure(this.pieceSprites, 7, 10, 1);
    for (int idx = 0; idx < 10; idx++) {
      this.pieceTemplates[7].addPart(0, 0, 98 + idx, 0);
    }
    this.pieceTemplates[7].buildFrames();
    this.pieceTemplates[7].addSequence(new byte[] { 0, 1, 2, 3, 4, 5 });
    this.pieceTemplates[7].addSequence(new byte[] { 0, 1, 2, 3, 4, 5 });
    this.pieceTemplates[7].addSequence(new byte[] { 9 });
    this.pieceTemplates[7].addSequence(new byte[] { 8, 7, 6, 0 });
    this.pieceTemplates[7].addSequence(new byte[0]);
    this.pieceTemplates[7].addSequence(new byte[] { 9 });
    this.pieceTemplates[7].setOffset(PuzzleCanvas.offsetX, PuzzleCanvas.offsetY);
    this.pieceTemplates[7].pieceState = new int[5];
    this.pieceTemplates[7].setPosition(0, 0);
    // Prototype 8 is prototype 0 marked kind -1 and is copied into every empty cell; paint hides
    // cells of kind -1 instead of drawing them.
    this.pieceTemplates[8] = this.pieceTemplates[0].copy();
    this.pieceTemplates[8].kind = -1;
    this.pieceTemplates[8].setOffset(PuzzleCanvas.offsetX, PuzzleCanvas.offsetY);

    this.cells = new Figure[8][8];
    // Banner of five centred message images; selectFrame(0, n) picks the one shown, with n = 0 for
    // the combo banner in state 6, 1 for the intro, 2 for a cleared stage, 3 for state 9 and 4 for
    // state 11.
    this.bannerSprite = new Figure(this.messageSprites, 0, 5, 0);
    for (int idx = 0; idx < 5; idx++) {
      this.bannerSprite.centerShape(idx, 0);
    }
    this.bannerSprite.buildFrames();
    this.bannerSprite.setSequence(0, new byte[] { 0, 1, 2, 3, 4 });
    this.bannerSprite.setOffset(PuzzleCanvas.offsetX, PuzzleCanvas.offsetY);
    this.bannerSprite.active = false;
    this.bannerSprite.visible = false;

    // Effect kept on special pieces; sequence 0 runs parts 0-6 and holds on part 6. It is also the
    // shared placeholder stored in every cellViews slot that has no effect of its own.
    this.flashEffect = new Figure(this.flashSprites, 0, 7, 0);
    for (int idx = 0; idx < 7; idx++) {
      this.flashEffect.addPart(0, 0, idx, 0);
    }
    this.flashEffect.buildFrames();
    this.flashEffect.setSequence(0, new byte[] { 0, 1, 2, 3, 4, 5, 6, 6, 6, 6 });
    this.flashEffect.setOffset(PuzzleCanvas.offsetX, PuzzleCanvas.offsetY);
    this.cellViews = new Figure[8][8];
    // Burst effect: parts 0-6 at offset -16,-15 and parts 7-12 at -4,-2. Sequence 0 plays parts
    // 7-12 and sequence 1 plays 6 then 0-5; explosions select sequence 1, and state 7 swaps the
    // view back to flashEffect once that sequence reaches frameIndex 1.
    this.burstTemplate = new Figure(this.sweepSprites, 0, 13, 0);
    for (int idx = 0; idx < 7; idx++) {
      this.burstTemplate.addPart(-16, -15, idx, 0);
    }
    for (int idx = 7; idx < 13; idx++) {
      this.burstTemplate.addPart(-4, -2, idx, 0);
    }
    this.burstTemplate.buildFrames();
    this.burstTemplate.setSequence(0, new byte[] { 7, 8, 9, 10, 11, 12 });
    this.burstTemplate.addSequence(new byte[] { 6, 0, 1, 2, 3, 4, 5 });
    this.burstTemplate.setOffset(PuzzleCanvas.offsetX, PuzzleCanvas.offsetY);
    this.textBox = new TextBox(0, GameCanvas.areaWidth - 12, this.hudSprites.getHeight(7) - 6, -1, -16777216, 0, 2);
    // The buffer covers the whole play area and paint draws it at offsetX/offsetY, so everything
    // drawn into it uses area coordinates.
    this.buffer = Image.createImage(PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);

    this.bufferGraphics = this.buffer.getGraphics();
    // setColor ignores the top byte, so -16777216 (0xFF000000) is plain black.
    this.bufferGraphics.setColor(-16777216);
    this.bufferGraphics.fillRect(0, 0, PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);

    // The HUD frame is drawn once: the top image, the side image on the left and again at the
    // right edge, and the bottom image at y = 320 minus its height, which is what the expression
    // reduces to; (screenWidth - 240) >> 1 centres a 240-wide layout.
    this.hudSprites.drawAt(this.bufferGraphics, 0, PuzzleCanvas.screenWidth - 240 >> 1, 0);
    this.hudSprites.drawAt(this.bufferGraphics, 2, PuzzleCanvas.screenWidth - 240 >> 1, this.hudSprites.getHeight(0));
    this.hudSprites.drawRegionAt(this.bufferGraphics, 2, PuzzleCanvas.screenWidth - (PuzzleCanvas.screenWidth - 240 >> 1) - this.hudSprites.getWidth(2), this.hudSprites.getHeight(0), 2);
    this.hudSprites.drawAt(this.bufferGraphics, 1, PuzzleCanvas.screenWidth - 240 >> 1, PuzzleCanvas.screenHeight - (PuzzleCanvas.screenHeight - 320) - this.hudSprites.getHeight(1));

    // Mode comes from record 2; mode 0 resumes the stage stored in flag 5, while modes 1 and 2
    // keep the static stage as it was before construction.
    PuzzleCanvas.mode = GameCanvas.getRecord(2);
    if (PuzzleCanvas.mode == 0) {
      PuzzleCanvas.stage = GameCanvas.getFlag(5);
    }

    ResourceUtils.suspended = false;
  }

  public final void setState(int value)
  {
  }

  public final void load()
  {
  }

  /**
   * Per-frame logic in a fixed order: pause and suspend keys, applying the pending state, cursor
   * movement, mode timers and win or loss tests, idle hints, the switch on state, then the kind-7
   * idle animation, hint markers and bar easing. A nextState set during this call takes effect at
   * the start of the next one.
   */
  public final void update()
  {
    // While paused, suspended is also cleared each frame; 131072 resumes and 65536 leaves the game
    // screen.
    if (this.paused) {
      ResourceUtils.suspended = false;
      if (GameCanvas.isPressed(131072)) {
        this.paused = false;
        return;
      }
      if (GameCanvas.isPressed(65536)) {
        // Leaving mode 2 keeps the score: it goes into record 3, and screen 4 opens when
        // findInsertIndex returns 0 or more, otherwise screen 2; other modes go straight to screen
        // 2.
        if (PuzzleCanvas.mode == 2) {
          GameCanvas.setRecord(3, PuzzleCanvas.totalScore);
          int index = HighScoreScreen.findInsertIndex(false, 2, 5, 9, 5, 3, true, false);
          if (index < 0) {
            GameCanvas.changeScreen(2);
          } else {
            GameCanvas.changeScreen(4);
          }
        } else {
          GameCanvas.changeScreen(2);
        }
      }
      return;
    }
    // Suspended freezes the game until 131072 is pressed again; paint blacks out the board
    // meanwhile.
    if (ResourceUtils.suspended) {
      if (GameCanvas.isPressed(131072)) {
        ResourceUtils.suspended = false;
      }
      return;
    }
    // In play, 131072 suspends and 65536 pauses; either returns before any game logic runs this
    // frame.
    if (GameCanvas.isPressed(131072)) {
      ResourceUtils.suspended = true;
      return;
    }
    if (GameCanvas.isPressed(65536)) {
      this.paused = true;
      return;
    }

    // The pending state is applied once, at the start of the update, and the slot is emptied with
    // -1.
    if (this.nextState != -1) {
      this.state = this.nextState;
      this.nextState = -1;
    }
    // States 3-5 and the tutorial outside phase 1 only animate the cursor. The cursor can move
    // during the intro, while idle, during cascades (6-8) and in tutorial phase 1, with masks
    // 32832 right, 16400 left, 8448 down and 4100 up.
    if ((this.state == 3) || (this.state == 4) || (this.state == 5) || ((this.state == 12) && (this.tutorialPhase != 1))) {
      this.cursorSprite.update();
    } else if ((this.state == 1) || (this.state == 2) || (this.state == 6) || (this.state == 7) || (this.state == 8) || ((this.state == 12) && (this.tutorialPhase == 1)) ) {
      // Right. Before leaving a cell its highlight is replaced by the rest sequence (5 on locked
      // cells, else 0) and baked into the buffer; this happens in state 1 only after frame 6, once
      // the cursor is on the board, in state 2 and in the tutorial.
      if (GameCanvas.isPressed(32832)) {
        if (((this.state == 1) && (this.frame > 6)) || (this.state == 2) || (this.state == 12)) {
          if (this.cellState[this.cursorX][this.cursorY] == 2) {
            this.cells[this.cursorX][this.cursorY].selectSequence(5);
          } else {
            this.cells[this.cursorX][this.cursorY].selectSequence(0);
          }
          refreshCell(this.cursorX, this.cursorY, 0);
        }
        // Moves with wrap-around and skips every wall cell: from x = 7 it goes to 0, then steps
        // right past walls until it reaches a non-wall cell.
        if (this.cursorX < 7) {
          this.cursorX += 1;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            if (this.cursorX < 7) {
              this.cursorX += 1;
            } else {
              this.cursorX = 0;
            }
          }
        } else {
          this.cursorX = 0;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            this.cursorX += 1;
          }
        }
      } else if (GameCanvas.isPressed(16400)) {
        // Left: the same restore, then a mirrored move that wraps from 0 to 7 and skips walls
        // leftward.
        if (((this.state == 1) && (this.frame > 6)) || (this.state == 2) || (this.state == 12)) {
          if (this.cellState[this.cursorX][this.cursorY] == 2) {
            this.cells[this.cursorX][this.cursorY].selectSequence(5);
          } else {
            this.cells[this.cursorX][this.cursorY].selectSequence(0);
          }
          refreshCell(this.cursorX, this.cursorY, 0);
        }
        if (this.cursorX > 0) {
          this.cursorX -= 1;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            if (this.cursorX > 0) {
              this.cursorX -= 1;
            } else {
              this.cursorX = 7;
            }
          }
        } else {
          this.cursorX = 7;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            this.cursorX -= 1;
          }
        }
      } else if (GameCanvas.isPressed(8448)) {
        // Down (cursorY + 1): the same restore, then a move that wraps from 7 to 0 and skips
        // walls.
        if (((this.state == 1) && (this.frame > 6)) || (this.state == 2) || (this.state == 12)) {
          if (this.cellState[this.cursorX][this.cursorY] == 2) {
            this.cells[this.cursorX][this.cursorY].selectSequence(5);
          } else {
            this.cells[this.cursorX][this.cursorY].selectSequence(0);
          }
          refreshCell(this.cursorX, this.cursorY, 0);
        }
        if (this.cursorY < 7) {
          this.cursorY += 1;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            if (this.cursorY < 7) {
              this.cursorY += 1;
            } else {
              this.cursorY = 0;
            }
          }
        } else {
          this.cursorY = 0;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            this.cursorY += 1;
          }
        }
      } else if (GameCanvas.isPressed(4100)) {
        // Up (cursorY - 1): the same restore, then a move that wraps from 0 to 7 and skips walls.
        if (((this.state == 1) && (this.frame > 6)) || (this.state == 2) || (this.state == 12)) {
          if (this.cellState[this.cursorX][this.cursorY] == 2) {
            this.cells[this.cursorX][this.cursorY].selectSequence(5);
          } else {
            this.cells[this.cursorX][this.cursorY].selectSequence(0);
          }
          refreshCell(this.cursorX, this.cursorY, 0);
        }
        if (this.cursorY > 0) {
          this.cursorY -= 1;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            if (this.cursorY > 0) {
              this.cursorY -= 1;
            } else {
              this.cursorY = 7;
            }
          }
        } else {
          this.cursorY = 7;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            this.cursorY -= 1;
          }
        }
      }
      this.cursorSprite.update();
      // Positions are in 1/256-pixel units; + binds tighter than <<, so this is (boardX + cursorX
      // * 22) << 8, and cell (3,3) with boardX 32 gives x = 98 << 8.
      this.cursorSprite.setPosition(PuzzleCanvas.boardX + (this.cursorX * 22) << 8, 63 + (this.cursorY * 22) << 8);
    }
    // Mode 1 is won as soon as progress reaches the stage target, checked only while idle or
    // holding a piece, so a running cascade finishes first.
    if (PuzzleCanvas.mode == 1) {
      if (((this.state == 2) || (this.state == 3)) && (this.progress >= PuzzleCanvas.classicTargets[PuzzleCanvas.stage]))
        this.nextState = 10;
    }
    else if (PuzzleCanvas.mode == 2) {
      // Mode 2 drains progress while idle or holding: elapsed rises by growth, progress drops by
      // growth / step once growth reaches step, and by 1 more each time elapsed crosses a multiple
      // of step (the remainder wraps). With 3 kinds step is 6, so at growth 1 progress drops by 1
      // every 6 updates.
      if ((this.state == 2) || (this.state == 3)) {
        int oldElapsed = this.elapsed;
        int oldProgress = this.progress;
        this.elapsed += this.growth;
        int step = 3 * (this.pieceKinds - 1);
        if (this.growth >= step) {
          this.progress -= this.growth / step;
        }
        if (oldElapsed % step > this.elapsed % step) {
          this.progress -= 1;
        }
        // The bar is redrawn only when the value actually changed.
        if (oldProgress != this.progress) {
          updateBar();
        }
        // Past actionSpeedUpTimes[stage], growth gains 1 each time the excess is an exact multiple
        // of 75, so draining speeds up over time.
        if (this.elapsed > PuzzleCanvas.actionSpeedUpTimes[PuzzleCanvas.stage]) {
          if ((this.elapsed - PuzzleCanvas.actionSpeedUpTimes[PuzzleCanvas.stage]) % 75 == 0) {
            this.growth += 1;
          }
        }
        // Reaching goal wins and reaching 0 loses; flashTimer 0 hides any hint for the ending.
        if (this.progress >= this.goal) {
          this.nextState = 10;
        } else if (this.progress <= 0) {
          this.nextState = 11;
          this.flashTimer = 0;
        }
      }
      // The side flip happens every update in modes 0 and 2, whatever the state.
      if (this.direction > 0) {
        this.direction = (-1);
      } else {
        this.direction = 1;
      }
    } else if (PuzzleCanvas.mode == 0) {
      // The mode 0 clock runs outside states 0, 1, 9, 10 and 11 and not in the tutorial: one unit
      // every 15 updates, so puzzleTimes count in units of 15 updates.
      if ((!this.assistMode) && (this.state != 1) && (this.state != 0) && (this.state != 9) && (this.state != 11) && (this.state != 10)) {
        this.elapsed += 1;
        if (this.elapsed % 15 == 0) {
          this.progress -= 1;
          updateBar();
        }
        if ((this.state == 2) || (this.state == 3)) {
          // The stage is cleared when no cell is state 1 or 2; this is tested only while idle or
          // holding so cascades finish first, and the clear test wins over the time test.
          boolean cleared = true;
          for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
              if ((this.cellState[col][row] == 1) || (this.cellState[col][row] == 2)) {
                cleared = false;
              }
            }
          }
          if (cleared) {
            this.nextState = 10;
          } else if (this.progress <= 0) {
            this.nextState = 11;
            this.flashTimer = 0;
          }
        }
      }
      if (this.direction > 0) {
        this.direction = (-1);
      } else {
        this.direction = 1;
      }
    }
    // Idle hints: after 75 idle updates when progress is below a fifth of goal in modes 0 and 2,
    // otherwise after 225; with goal 450 the short delay applies below progress 90. flashTimer 44
    // shows the markers for 44 updates.
    if ((this.state == 3) || (this.state == 2)) {
      this.idleCounter += 1;
      if (((PuzzleCanvas.mode == 2) || (PuzzleCanvas.mode == 0)) && (this.progress < this.goal * 20 / 100) && (this.idleCounter > 75)) {
        this.flashTimer = 44;
        showHint();
        this.idleCounter = 0;
      } else if (this.idleCounter > 225) {
        this.flashTimer = 44;
        showHint();
        this.idleCounter = 0;
      }
    }

    switch (this.state)
    {
    // Tutorial: scripted steps on fixed boards, alternating the text panel with one required move
    // each.
    case 12: {
      boolean finished = false;
      // idleTimer wraps from 20 to 0, giving the blink period paint uses for the tutorial label.
      if (this.idleTimer < 20)
        this.idleTimer = (byte)(this.idleTimer + 1);
      else {
        this.idleTimer = 0;
      }
      if (this.stepIndex < 13) {
        // Phase 0 builds the board: for steps below 8, layouts[0] with every cell state 0;
        // otherwise layouts[1] with initialCells, where cell (2,3) starts as a special piece.
        if (this.tutorialPhase == 0) {
          if (this.stepIndex < 8) {
            for (int row = 0; row < 8; row++) {
              for (int col = 0; col < 8; col++) {
                this.cells[col][row] = this.pieceTemplates[this.layouts[0][(col + row * 8)]].copy();
              }
            }

            for (int row = 0; row < 8; row++) {
              for (int col = 0; col < 8; col++) {
                this.cellState[col][row] = 0;
              }
            }

            // Draws the empty bar background (HUD image 3) over any old fill in the buffer.
            this.hudSprites.drawAt(this.bufferGraphics, 3, 21 + (PuzzleCanvas.screenWidth - 176 >> 1), 243);
          } else {
            for (int row = 0; row < 8; row++) {
              for (int col = 0; col < 8; col++) {
                this.cells[col][row] = this.pieceTemplates[this.layouts[1][(col + row * 8)]].copy();
              }
            }

            for (int row = 0; row < 8; row++) {
              for (int col = 0; col < 8; col++) {
                this.cellState[col][row] = this.initialCells[(col + row * 8)];
              }
            }
            // Flag 1 makes (2,3) special; its own flashEffect copy is placed further down when
            // stepIndex is 8.
            this.cells[2][3].pieceState[1] = 1;
          }

          for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
              // Every view goes back to the shared flashEffect and every piece to its cell;
              // non-empty pieces are baked into the buffer with their rest sequence, which also
              // paints the background under them.
              this.cellViews[col][row] = this.flashEffect;
              this.cells[col][row].setPosition(boardX + col * 22 << 8, 63 + row * 22 << 8);
              if (this.cells[col][row].kind != -1) {
                if (this.cellState[col][row] != 2)
                  this.cells[col][row].selectSequence(0);
                else
                  this.cells[col][row].selectSequence(5);
                refreshCell(col, row, 0);
              }

              // Only mode 0 paints walls and empty cells here; refreshCell has already painted the
              // cells under pieces.
              if (PuzzleCanvas.mode == 0)
              {
                if (this.cellState[col][row] == 3)
                  this.cellSprites.drawAt(this.bufferGraphics, 3, boardX + col * 22, 63 + row * 22);
                else if ((this.cellState[col][row] == 1) && (this.cells[col][row].kind == -1))
                  this.cellSprites.drawAt(this.bufferGraphics, 2, boardX + col * 22, 63 + row * 22);
                else if ((this.cellState[col][row] == 0) && (this.cells[col][row].kind == -1))
                  this.cellSprites.drawAt(this.bufferGraphics, col + row & 0x1, boardX + col * 22, 63 + row * 22);
              }

            }

          }

          if (this.stepIndex == 8) {
            this.cellViews[2][3] = this.flashEffect.copy();
            this.cellViews[2][3].setPosition(this.cells[2][3].fixedX, this.cells[2][3].fixedY);
          }

          // The cursor starts at (3,3). The step counter resets to 0 except when phase 0 builds
          // the second board (stepIndex 8).
          this.cursorSprite.visible = true;
          this.cursorSprite.active = true;
          this.cursorY = 3;
          this.cursorX = 3;
          this.cursorSprite.setPosition(boardX + this.cursorX * 22 << 8, 63 + this.cursorY * 22 << 8);

          if (this.stepIndex != 8) {
            this.stepIndex = 0;
          }
          // Phase 1 with showPanel set makes the step's text open before any move.
          this.tutorialPhase = 1;
          this.panelY = PuzzleCanvas.screenHeight;
          this.showPanel = true;
        }

        // The cursor cell shows sequence 2 while waiting and sequence 1 while a piece is held
        // (phase 2); locked cells and kind-7 pieces keep their own sequence.
        if (this.cellState[this.cursorX][this.cursorY] != 2) {
          if ((this.tutorialPhase != 2) && (this.cells[this.cursorX][this.cursorY].kind != 7)) {
            this.cells[this.cursorX][this.cursorY].selectSequence(2);
            refreshCell(this.cursorX, this.cursorY, 1);
          } else if ((this.tutorialPhase == 2) && (this.cells[this.cursorX][this.cursorY].kind != 7)) {
            this.cells[this.cursorX][this.cursorY].selectSequence(1);
            refreshCell(this.cursorX, this.cursorY, 1);
          }
        }

        // The hint marks the step's source cell, or its target once the piece is held; 512 keeps
        // the markers on screen for as long as the step lasts.
        if ((PuzzleCanvas.mode == 1) || (PuzzleCanvas.mode == 2) || (PuzzleCanvas.mode == 0)) {
          if (this.tutorialPhase == 2) {
            this.hintCells[0][0] = this.tutorialSteps[this.stepIndex][3];
            this.hintCells[0][1] = this.tutorialSteps[this.stepIndex][4];
            this.hintCells[1][0] = this.tutorialSteps[this.stepIndex][3];
            this.hintCells[1][1] = this.tutorialSteps[this.stepIndex][4];
          } else {
            this.hintCells[0][0] = this.tutorialSteps[this.stepIndex][0];
            this.hintCells[0][1] = this.tutorialSteps[this.stepIndex][1];
            this.hintCells[1][0] = this.tutorialSteps[this.stepIndex][0];
            this.hintCells[1][1] = this.tutorialSteps[this.stepIndex][1];
          }
          this.flashTimer = 512;

          // Panel flow: phase 1 loads the step's text and goes to 10; the first step of each board
          // (0 and 8) counts 10 up to 30, a 20-update pause, while other steps jump straight to
          // 30; then 30 slides in, 31 waits, 32 slides out and 33 closes.
          if (this.showPanel) {
            if (this.tutorialPhase == 1) {
              this.tutorialPhase = 10;
              this.textBox.setText(this.tutorialTexts[this.stepIndex]);
            } else if (this.tutorialPhase < 30) {
              if ((this.stepIndex == 0) || (this.stepIndex == 8)) {
                this.tutorialPhase += 1;
              }
              else {
                this.tutorialPhase = 30;
              }
            }
            else if (this.tutorialPhase == 30) {
              // The panel rises 5 px per update and snaps to its rest position, 6 px above the
              // text height from the bottom, once it is within 5 px of it.
              if (this.panelY > PuzzleCanvas.screenHeight - this.textBox.boxHeight - 6 + 5) {
                this.panelY -= 5;
              } else {
                this.panelY = (PuzzleCanvas.screenHeight - this.textBox.boxHeight - 6);
                this.tutorialPhase += 1;
              }
            }
            else if (this.tutorialPhase == 31) {
              // scroll() must return true in the same update that key 32 is pressed for the panel
              // to start closing.
              if ((this.textBox.scroll()) && (GameCanvas.isPressed(32))) {
                this.tutorialPhase = 32;
              }
            }
            else if (this.tutorialPhase == 32) {
              if (this.panelY < PuzzleCanvas.screenHeight) {
                this.panelY += 6;
              } else {
                this.panelY = PuzzleCanvas.screenHeight;
                this.tutorialPhase += 1;
              }
            }
            else if (this.tutorialPhase == 33) {
              this.showPanel = false;
              this.tutorialPhase = 1;
            }

          }
          else if ((this.tutorialPhase == 1) && (this.cursorX == this.tutorialSteps[this.stepIndex][0]) && (this.cursorY == this.tutorialSteps[this.stepIndex][1]) && (GameCanvas.isPressed(262176)))
          {
            // With the panel closed, only the step's own cell can be picked, and only with the
            // select mask.
            this.tutorialPhase = 2;
            this.cursorSprite.selectSequence(1);
            this.selectX = this.cursorX;
            this.selectY = this.cursorY;
          } else if (this.tutorialPhase == 2) {
            // Select while holding cancels the pick-up and returns to waiting.
            if (GameCanvas.isPressed(262176)) {
              this.tutorialPhase = 1;
              this.cursorSprite.selectSequence(0);
            }
            // The required key performs the move: it sets slide directions on both cells as state
            // 3 does, then hands over to state 4, 5 or 8, and the cursor follows the moved piece.
            if (GameCanvas.isPressed(this.tutorialSteps[this.stepIndex][2])) {
              if (this.tutorialSteps[this.stepIndex][2] != 262176) {
                int targetX = 0;
                int targetY = 0;
                int fromDir = 0;
                int toDir = 0;
                // Masks map to neighbours as in the free cursor code, and fromDir/toDir are the
                // pieceState[2] codes for the two cells, e.g. right gives 2 for the source and 4
                // for the target.
                switch (this.tutorialSteps[this.stepIndex][2]) {
                case 32832:
                  targetX = this.cursorX + 1;
                  targetY = this.cursorY;
                  fromDir = 2;
                  toDir = 4;
                  break;
                case 16400:
                  targetX = this.cursorX - 1;
                  targetY = this.cursorY;
                  fromDir = 4;
                  toDir = 2;
                  break;
                case 8448:
                  targetX = this.cursorX;
                  targetY = this.cursorY + 1;
                  fromDir = 3;
                  toDir = 1;
                  break;
                case 4100:
                  targetX = this.cursorX;
                  targetY = this.cursorY - 1;
                  fromDir = 1;
                  toDir = 3;
                }

                this.cells[this.cursorX][this.cursorY].pieceState[2] = fromDir;
                this.cells[targetX][targetY].pieceState[2] = toDir;
                if ((this.cells[this.cursorX][this.cursorY].kind != 7) && (this.cells[targetX][targetY].kind != 7)) {
                  if (trySwap(this.cursorX, this.cursorY, targetX, targetY))
                    this.nextState = 4;
                  else
                    this.nextState = 5;
                }
                else {
                  if (this.cells[this.cursorX][this.cursorY].kind == 7)
                    this.matchType = this.cells[targetX][targetY].kind;
                  else
                    this.matchType = this.cells[this.cursorX][this.cursorY].kind;
                  this.nextState = 8;
                }
                this.cursorX = targetX;
                this.cursorY = targetY;
                this.cursorSprite.setPosition(boardX + this.cursorX * 22 << 8, 63 + this.cursorY * 22 << 8);
              }
              this.tutorialPhase = 1;
              this.showPanel = true;

              // After step 7 the first board is done: modes 1 and 2 jump to text 13, which ends
              // the tutorial, and mode 0 to text 14, which leads to the second board; after step
              // 12 text 15 ends it.
              if (this.stepIndex == 7) {
                if ((PuzzleCanvas.mode == 1) || (PuzzleCanvas.mode == 2)) {
                  this.stepIndex = 13;
                } else if (PuzzleCanvas.mode == 0) {
                  this.stepIndex = 14;
                }

              }
              else if (this.stepIndex == 12) {
                this.stepIndex = 15;
              } else {
                this.stepIndex += 1;
              }

              // A short flashTimer lets the marker fade out while the move plays.
              this.flashTimer = 5;
              this.cursorSprite.selectSequence(0);
            }
          }
        }

      }
      else if (this.tutorialPhase == 1) {
        // From stepIndex 13 on, only the panel runs. At phase 33 text 14 restarts phase 0 with
        // stepIndex 8 for the second board, while texts 13 and 15 end the tutorial.
        this.tutorialPhase = 30;
        this.textBox.setText(this.tutorialTexts[this.stepIndex]);
      } else if (this.tutorialPhase == 30) {
        if (this.panelY > PuzzleCanvas.screenHeight - this.textBox.boxHeight - 6 + 5) {
          this.panelY -= 5;
        } else {
          this.panelY = (PuzzleCanvas.screenHeight - this.textBox.boxHeight - 6);
          this.tutorialPhase += 1;
        }
      }
      else if (this.tutorialPhase == 31) {
        if ((this.textBox.scroll()) && (GameCanvas.isPressed(32))) {
          this.tutorialPhase = 32;
        }
      }
      else if (this.tutorialPhase == 32) {
        if (this.panelY < PuzzleCanvas.screenHeight) {
          this.panelY += 6;
        } else {
          this.panelY = PuzzleCanvas.screenHeight;
          this.tutorialPhase += 1;
        }
      }
      else if (this.tutorialPhase == 33) {
        if ((this.stepIndex != 13) && (this.stepIndex != 15)) {
          GameCanvas.requestAction(12);
          this.tutorialPhase = 0;
          this.stepIndex = 8;
        } else {
          finished = true;
        }
      }

      // The tutorial ends when its last text closes, on key 1, or on a pointer press in the right
      // half of the top 20 pixels; it clears score, goal, hints and assist, hides the cursor and
      // panel, and restarts in state 0, which then goes to the intro.
      if ((finished) || (GameCanvas.isPressed(1)) || ((GameCanvas.isPressed(8388608)) && (GameCanvas.getPointerX() >= GameCanvas.areaWidth >> 1) && (GameCanvas.getPointerY() < 20)))
      {
        this.tutorialPhase = 0;
        this.stepIndex = 0;
        PuzzleCanvas.totalScore = 0;
        this.goal = 0;
        this.flashTimer = 0;
        this.panelY = PuzzleCanvas.screenHeight;

        this.cursorSprite.visible = false;
        this.cursorSprite.active = false;
        this.assistMode = false;
        this.showPanel = false;
        this.cursorSprite.selectSequence(0);
        GameCanvas.requestAction(0);
        this.nextState = 0;
      }
      // Special pieces keep their effects animating during the tutorial.
      for (int row = 0; row < 8; row++)
        for (int col = 0; col < 8; col++)
          if (this.cells[col][row].pieceState[1] == 1)
            this.cellViews[col][row].update();

      break;
    }
    // Intro: frames 1-6 replay the piece animation and place the cursor, 7-17 slide the banner in
    // from the left, it rests until frame 33, slides on from 34 to 43, and frame 44 enters state
    // 2.
    case 1:
      if ((this.frame > 6) && 
        (this.cellState[this.cursorX][this.cursorY] != 2)) {
        this.cells[this.cursorX][this.cursorY].selectSequence(2);
        refreshCell(this.cursorX, this.cursorY, 1);
      }

      // The banner starts half its width left of the area, vertically centred, moving 10 *
      // screenWidth / 176 px per update (10 px for a 176-wide area).
      if (this.frame == 0) {
        this.bannerSprite.visible = true;
        this.bannerSprite.active = true;
        this.bannerSprite.selectFrame(0, 1);
        this.bannerSprite.setPosition(-(this.bannerSprite.spanX << 8) / 2, (PuzzleCanvas.screenHeight << 8) / 2);
        this.bannerSprite.velX = (10 * PuzzleCanvas.screenWidth / 176 << 8);
      }
      else if (this.frame < 7) {
        for (int row = 0; row < 8; row++) {
          for (int col = 0; col < 8; col++) {
            if (this.cellState[col][row] != 3) {
              // Frame 1 sets selectFrame(4, 3) on every piece, frames 2-5 flag pieces for drawing
              // without repainting the background, and frame 6 bakes the rest sequence (5 on
              // locked cells).
              if (this.frame == 1) {
                this.cells[col][row].selectFrame(4, 3);
              } else if ((this.frame > 1) && (this.frame < 6)) {
                refreshCell(col, row, 2);
              } else if (this.frame == 6) {
                if (this.cellState[col][row] == 2)
                  this.cells[col][row].selectSequence(5);
                else
                  this.cells[col][row].selectSequence(0);
                refreshCell(col, row, 0);
              }
            }
          }
        }

        if (this.frame == 6) {
          this.cursorSprite.visible = true;
          this.cursorSprite.active = true;
          // The cursor starts at (3,3), or (3,2) when that is a wall, or (2,3) when both are.
          if (this.cellState[3][3] != 3) {
            this.cursorY = 3;
            this.cursorX = 3;
          } else if (this.cellState[3][2] != 3) {
            this.cursorX = 3;
            this.cursorY = 2;
          } else {
            this.cursorX = 2;
            this.cursorY = 3;
          }

          this.cursorSprite.setPosition(boardX + this.cursorX * 22 << 8, 63 + this.cursorY * 22 << 8);
        }
      }
      else if ((this.frame > 6) && (this.frame < 18)) {
        this.bannerSprite.advance();
      } else if (this.frame == 18) {
        // At frame 18 the banner is stopped and set exactly to the centre, so the summed velocity
        // need not land there.
        this.bannerSprite.velX = 0;
        this.bannerSprite.setPosition((PuzzleCanvas.screenWidth << 8) / 2, (PuzzleCanvas.screenHeight << 8) / 2);
      }
      else if ((this.frame > 33) && (this.frame < 44)) {
        this.bannerSprite.velX = (10 * PuzzleCanvas.screenWidth / 176 << 8);
        this.bannerSprite.advance();
      } else if (this.frame == 44) {
        this.nextState = 2;
        this.bannerSprite.velX = 0;
        this.bannerSprite.visible = false;
        this.bannerSprite.active = false;
        this.frame = -1;
      }
      this.frame += 1;
      break;
    // Successful swap: the grid already holds the swapped pieces, and both slide toward their new
    // cells for three updates (22 px) before state 6 clears the runs trySwap marked.
    case 4:
      if (this.frame == 0) {
        this.idleCounter = 0;
        this.flashTimer = 0;
      }
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          // Velocity follows the direction code, with up and left negative.
          if (this.cells[col][row].pieceState[2] != 0) {
            switch (this.cells[col][row].pieceState[2]) {
            case 1:
              this.cells[col][row].velY = (-this.slideSpeed);
              break;
            case 2:
              this.cells[col][row].velX = this.slideSpeed;
              break;
            case 3:
              this.cells[col][row].velY = this.slideSpeed;
              break;
            case 4:
              this.cells[col][row].velX = (-this.slideSpeed);
            }

            if (this.frame < 3) {
              this.cells[col][row].selectSequence(0);
              refreshCell(col, row, 1);
              this.cells[col][row].advance();
            }
            // At frame 2 each piece stops on its cell, loses its direction code and is baked into
            // the buffer.
            if (this.frame == 2) {
              this.cells[col][row].velX = 0;
              this.cells[col][row].velY = 0;
              this.cells[col][row].pieceState[2] = 0;
              refreshCell(col, row, 0);
            }
          }

          // Special effects follow their pieces while they slide.
          if (this.cells[col][row].pieceState[1] == 1) {
            this.cellViews[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][row].fixedY);
            this.cellViews[col][row].update();
          }
        }
      }

      if (this.frame == 2) {
        this.nextState = 6;
        this.frame = -1;
      }
      this.frame += 1;
      break;
    // Refused swap: trySwap put the grid back, so the two pieces slide toward each other and back
    // again without changing cells.
    case 5: {
      boolean moved = false;
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          if (this.cells[col][row].pieceState[2] != 0) {
            if (this.frame == 0) {
              switch (this.cells[col][row].pieceState[2]) {
              case 1:
                this.cells[col][row].velY = (-this.slideSpeed);
                break;
              case 2:
                this.cells[col][row].velX = this.slideSpeed;
                break;
              case 3:
                this.cells[col][row].velY = this.slideSpeed;
                break;
              case 4:
                this.cells[col][row].velX = (-this.slideSpeed);
              }

            }

            // (frame < 3) || (frame < 6) is just frame < 6, so the pieces advance six times in
            // all.
            if ((this.frame < 3) || (this.frame < 6)) {
              this.cells[col][row].selectSequence(0);
              refreshCell(col, row, 1);
              this.cells[col][row].advance();
            }
            // At frame 2 the velocity reverses after that frame's advance, giving three steps out
            // and three back; selectX/selectY move to the cursor cell, so paint puts the other
            // piece on top for the return leg.
            if (this.frame == 2) {
              if (((this.cursorX != this.selectX) || (this.cursorY != this.selectY)) && (!moved)) {
                this.selectX = this.cursorX;
                this.selectY = this.cursorY;
                moved = true;
              }
              this.cells[col][row].velX = (-this.cells[col][row].velX);
              this.cells[col][row].velY = (-this.cells[col][row].velY);
            }

            if (this.frame == 5) {
              this.cells[col][row].velX = 0;
              this.cells[col][row].velY = 0;
              this.cells[col][row].pieceState[2] = 0;
              refreshCell(col, row, 0);
            }
          }

          if (this.cells[col][row].pieceState[1] == 1) {
            this.cellViews[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][row].fixedY);
            this.cellViews[col][row].update();
          }
        }
      }

      // Back to play, or to the tutorial while assist is on.
      if (this.frame == 5) {
        if (!this.assistMode)
          this.nextState = 2;
        else
          this.nextState = 12;
        this.frame = -1;
      }
      this.frame += 1;
      break;
    }
    // Settling: refill the top row, drop and bounce pieces, and in mode 0 slide pieces sideways
    // beside walls and locked cells. settled stays true only if nothing moved this update; then
    // new runs continue the cascade or the board is tested for a possible move.
    case 7: {
      boolean settled = true;
      // Assist mode clears its repeat memory at the start of each settle.
      if ((this.assistMode) && (this.frame == 0)) {
        this.repeatCount = 0;
        this.lastType = 0;
      }
      for (int col = 0; col < 8; col++) {
        int topRow = 7;
        for (int row = 0; row < 8; row++) {
          // Only an empty, non-wall top cell spawns a piece; it starts at y = 41 (10496 >> 8), one
          // cell above the board, and falls in.
          if ((row == 0) && (this.cells[col][row].kind == -1) && (this.cellState[col][row] != 3)) {
            this.cells[col][row] = this.pieceTemplates[ResourceUtils.randomInt(0, this.pieceKinds)].copy();
            // Assist mode: when the same kind would spawn a third time running, it is rolled again
            // until the kind differs.
            if (this.assistMode) {
              if (this.lastType == this.cells[col][row].kind) {
                this.repeatCount = ((byte)(this.repeatCount + 1));
              } else {
                this.lastType = this.cells[col][row].kind;
                this.repeatCount = 0;
              }
              if (this.repeatCount > 1) {
                do
                  this.cells[col][row] = this.pieceTemplates[ResourceUtils.randomInt(0, this.pieceKinds)].copy();
                while (this.lastType == this.cells[col][row].kind);
                this.lastType = this.cells[col][row].kind;
                this.repeatCount = 0;
              }
            }

            this.cells[col][row].setPosition(boardX + col * 22 << 8, 10496);
          }
          // Mode 0 sideways slide in progress: the piece advances until drawX reaches its column,
          // then snaps to its cell and is baked; until then it is flagged and the background under
          // it is repainted.
          if ((PuzzleCanvas.mode == 0) && (this.cells[col][row].velX != 0)) {
            this.cells[col][row].advance();
            if (this.cells[col][row].velX > 0) {
              if (this.cells[col][row].drawX >= boardX + col * 22) {
                this.cells[col][row].setPosition(boardX + col * 22 << 8, 63 + row * 22 << 8);
                this.cells[col][row].velX = 0;
                refreshCell(col, row, 0);
              } else {
                refreshCell(col, row, 1);
              }
            } else if (this.cells[col][row].velX < 0) {
              if (this.cells[col][row].drawX <= boardX + col * 22) {
                this.cells[col][row].setPosition(boardX + col * 22 << 8, 63 + row * 22 << 8);
                this.cells[col][row].velX = 0;
                refreshCell(col, row, 0);
              } else {
                refreshCell(col, row, 1);
              }
            }
            settled = false;

          }
          else if ((row + 1 < 8) && (this.cells[col][row].kind != -1) && (this.cells[col][(row + 1)].kind == -1) && (this.cellState[col][(row + 1)] != 3) && (this.cellState[col][row] != 2) || (this.cells[col][row].velY < 0))
          {
            // A piece falls when the cell below is empty and not a wall and its own cell is not
            // locked, or whenever velY is negative from a blast, since || binds loosest in the
            // condition.
            this.cells[col][row].velY += this.gravity;
            this.cells[col][row].advance();
            // A rising piece that would come within 15 px of a piece or wall above is held 14 px
            // (3584 >> 8) below it, then takes that piece's falling speed plus 2 px or, if that
            // piece is not falling, bounces back down.
            if ((this.cells[col][row].velY < 0) && (row > 0) && 
              (((this.cells[col][(row - 1)].kind != -1) || (this.cellState[col][(row - 1)] == 3)) && (this.cells[col][row].drawY < this.cells[col][(row - 1)].drawY + 15)))
            {
              this.cells[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][(row - 1)].fixedY + 3584);
              if (this.cells[col][(row - 1)].velY > 0)
                this.cells[col][row].velY = (this.cells[col][(row - 1)].velY + 512);
              else {
                this.cells[col][row].velY = (-this.cells[col][row].velY);
              }
            }
            // Kind-7 pieces keep their own animation while falling.
            if (this.cells[col][row].kind != 7) {
              this.cells[col][row].selectSequence(0);
            }
            refreshCell(col, row, 1);

            // On reaching this row's line the piece trades places, and views, with the empty cell
            // below, moving down one row in the grid, and the empty cell is set to this row's
            // line; the piece is then checked against the next row.
            if (this.cells[col][row].drawY >= 63 + row * 22) {
              Figure temp = this.cells[col][row];
              this.cells[col][row] = this.cells[col][(row + 1)];
              this.cells[col][(row + 1)] = temp;
              temp = this.cellViews[col][row];
              this.cellViews[col][row] = this.cellViews[col][(row + 1)];
              this.cellViews[col][(row + 1)] = temp;
              this.cells[col][row].setPosition(this.cells[col][row].fixedX, 63 + row * 22 << 8);
              // row++ also stops the loop from handling the same piece again in this update.
              row++;
              if (this.cells[col][row].drawY >= 63 + row * 22) {
                if ((row + 1 < 8) && (this.cells[col][(row + 1)].kind == -1) && (this.cellState[col][(row + 1)] != 3)) {
                  temp = this.cells[col][row];
                  this.cells[col][row] = this.cells[col][(row + 1)];
                  this.cells[col][(row + 1)] = temp;
                  temp = this.cellViews[col][row];
                  this.cellViews[col][row] = this.cellViews[col][(row + 1)];
                  this.cellViews[col][(row + 1)] = temp;
                  this.cells[col][row].setPosition(this.cells[col][row].fixedX, 63 + row * 22 << 8);
                  row++;
                } else {
                  this.cells[col][row].setPosition(boardX + col * 22 << 8, 63 + row * 22 << 8);
                  this.cells[col][row].velY = 0;
                  refreshCell(col, row, 0);
                }
              }
            }
            settled = false;

          }
          else if ((this.cells[col][row].kind != -1) && (this.cells[col][row].drawY != 63 + row * 22))
          {
            // Any other piece that is off its row line keeps falling until it reaches the line,
            // then snaps and is baked.
            this.cells[col][row].velY += this.gravity;
            this.cells[col][row].advance();
            if (this.cells[col][row].drawY >= 63 + row * 22) {
              this.cells[col][row].setPosition(boardX + col * 22 << 8, 63 + row * 22 << 8);
              this.cells[col][row].velY = 0;
              refreshCell(col, row, 0);
            } else {
              refreshCell(col, row, 1);
            }
            settled = false;

          }

          // Special effects follow their pieces; a burst playing sequence 1 runs until frameIndex
          // 1 and is then replaced by the shared flashEffect.
          if (this.cells[col][row].pieceState[1] == 1) {
            this.cellViews[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][row].fixedY);
            this.cellViews[col][row].update();
          } else if (this.cellViews[col][row].seqIndex == 1) {
            this.cellViews[col][row].update();
            if (this.cellViews[col][row].frameIndex == 1)
              this.cellViews[col][row] = this.flashEffect;
          }
        }
        // Mode 0 sideways pass for this column, skipped on the first tutorial board. Walking up
        // from topRow, a resting piece with a resting unlocked piece above it may step into an
        // empty non-wall neighbour whose own upper cell is empty, locked or not at rest, trying
        // the direction side first; falling alone cannot fill such gaps.
        if ((PuzzleCanvas.mode == 0) && ((!this.assistMode) || (this.stepIndex > 7))) {
          do {
            for (int row = topRow; row > 0; row--) {
              if (((this.cells[col][row].kind == -1) && (this.cellState[col][row] != 3)) || 
                (this.cells[col][row].velX != 0) || 
                (this.cells[col][(row - 1)].kind == -1) || 
                (this.cellState[col][(row - 1)] == 2) || 
                (this.cells[col][(row - 1)].drawY != 63 + (row - 1) * 22) || 
                (this.cells[col][(row - 1)].drawX != boardX + col * 22))
              {
                // The walk stops at a gap, a sliding piece, or an upper cell that is empty, locked
                // or not at rest; topRow keeps the row to resume from.
                topRow = row - 1;
                row = 0;
              } else {
                // Wall and locked cells never slide.
                if ((this.cellState[col][row] != 3) && (this.cellState[col][row] != 2)) {
                  if ((((this.direction > 0) && (col + this.direction < 8)) || ((this.direction < 0) && (col > 0))) && 
                    (this.cells[(col + this.direction)][row].kind == -1) && 
                    (this.cellState[(col + this.direction)][row] != 3) && (
                    ((this.cells[(col + this.direction)][(row - 1)].drawY != 63 + (row - 1) * 22) && 
                    (this.cells[(col + this.direction)][(row - 1)].drawX != boardX + (col + this.direction) * 22)) || 
                    (this.cells[(col + this.direction)][(row - 1)].kind == -1) || 
                    (this.cellState[(col + this.direction)][(row - 1)] == 2)))
                  {
                    // The piece and its view trade places with the empty neighbour; the vacated
                    // cell takes the empty figure at its own position.
                    Figure temp = this.cells[col][row];
                    this.cells[col][row] = this.cells[(col + this.direction)][row];
                    this.cells[(col + this.direction)][row] = temp;
                    temp = this.cellViews[col][row];
                    this.cellViews[col][row] = this.cellViews[(col + this.direction)][row];
                    this.cellViews[(col + this.direction)][row] = temp;
                    this.cells[col][row].setPosition(boardX + col * 22 << 8, 63 + row * 22 << 8);
                    // The moved piece starts at its old pixel position with velX ±3 * gravity =
                    // ±1875, about 7.3 px per update, and the velX branch above carries it to its
                    // new column on later updates.
                    this.cells[(col + this.direction)][row].velX = (this.direction * 3 * this.gravity);
                    refreshCell(col + this.direction, row, 1);

                    // The vacated cell's background is repainted in the buffer so the baked piece
                    // image disappears.
                    if ((this.cellState[col][row] == 1) || (this.cellState[col][row] == 2))
                    {
                      this.cellSprites.drawAt(this.bufferGraphics, 2, boardX + col * 22, 63 + row * 22);
                    }
                    else {
                      this.cellSprites.drawAt(this.bufferGraphics, col + row & 0x1, boardX + col * 22, 63 + row * 22);
                    }

                    settled = false;
                    row = 0;
                  }
                  else if ((((this.direction > 0) && (col > 0)) || ((this.direction < 0) && (col - this.direction < 8))) && 
                    (this.cells[(col - this.direction)][row].kind == -1) && 
                    (this.cellState[(col - this.direction)][row] != 3) && (
                    ((this.cells[(col - this.direction)][(row - 1)].drawY != 63 + (row - 1) * 22) && 
                    (this.cells[(col - this.direction)][(row - 1)].drawX != boardX + (col - this.direction) * 22)) || 
                    (this.cells[(col - this.direction)][(row - 1)].kind == -1) || 
                    (this.cellState[(col - this.direction)][(row - 1)] == 2)))
                  {
                    // Same step toward the other side, when the first side was not free.
                    Figure temp = this.cells[col][row];
                    this.cells[col][row] = this.cells[(col - this.direction)][row];
                    this.cells[(col - this.direction)][row] = temp;
                    temp = this.cellViews[col][row];
                    this.cellViews[col][row] = this.cellViews[(col - this.direction)][row];
                    this.cellViews[(col - this.direction)][row] = temp;
                    this.cells[col][row].setPosition(boardX + col * 22 << 8, 63 + row * 22 << 8);
                    this.cells[(col - this.direction)][row].velX = (-this.direction * 3 * this.gravity);
                    refreshCell(col - this.direction, row, 1);

                    if ((this.cellState[col][row] == 1) || (this.cellState[col][row] == 2))
                    {
                      this.cellSprites.drawAt(this.bufferGraphics, 2, boardX + col * 22, 63 + row * 22);
                    }
                    else {
                      this.cellSprites.drawAt(this.bufferGraphics, col + row & 0x1, boardX + col * 22, 63 + row * 22);
                    }

                    settled = false;
                    row = 0;
                  }
                }
                // Without a slide the walk goes on one row higher.
                topRow = row - 1;
              }
            }
            // move up to the row just above the next wall or locked cell
            while ((--topRow > 0) && (this.cellState[col][(topRow + 1)] != 3) && (this.cellState[col][(topRow + 1)] != 2)) {
            }
          } while (topRow > 0);
        }
      }
      // The combo banner (comboLevel above 2) bounces during the first ten frames: frames 1, 4, 7
      // lift it by 9 - frame px, frames 2, 5, 8 by 2 px, frames 3, 6, 9 lower it by 13 - frame px,
      // so each group of three nets to zero (e.g. -8 - 2 + 10).
      if (this.comboLevel > 2) {
        if (this.frame == 0) {
          this.bannerSprite.advance();
        } else {
          if ((this.frame < 10) && ((this.frame + 2) % 3 == 0)) {
            this.bannerSprite.setPosition(this.bannerSprite.fixedX, this.bannerSprite.fixedY - (9 - this.frame << 8));
          }
          else if ((this.frame < 10) && ((this.frame + 1) % 3 == 0)) {
            this.bannerSprite.setPosition(this.bannerSprite.fixedX, this.bannerSprite.fixedY - 512);
          }
          else if ((this.frame < 10) && (this.frame % 3 == 0)) {
            this.bannerSprite.setPosition(this.bannerSprite.fixedX, this.bannerSprite.fixedY + (13 - this.frame << 8));
          }
        }

        // The banner is hidden once the board settles or at frame 9, whichever comes first.
        if ((settled) || (this.frame == 9)) {
          this.bannerSprite.velY = 0;
          this.bannerSprite.active = false;
          this.bannerSprite.visible = false;
        }
      }

      // Once settled, new runs continue the cascade in state 6 and raise comboLevel (0 becomes 2
      // on the first chain).
      if (settled) {
        if (markMatches()) {
          if (this.comboLevel == 0)
            this.comboLevel = 1;
          this.comboLevel += 1;
          this.nextState = 6;
        } else if (isStuck()) {
          boolean cleared = true;
          if (PuzzleCanvas.mode == 0) {
            for (int row = 0; row < 8; row++) {
              for (int col = 0; col < 8; col++) {
                if ((this.cellState[col][row] == 1) || (this.cellState[col][row] == 2))
                  cleared = false;
              }
            }
          }
          if (((PuzzleCanvas.mode == 1) && (this.progress < PuzzleCanvas.classicTargets[PuzzleCanvas.stage])) || ((PuzzleCanvas.mode == 2) && (this.progress < this.goal)) || ((PuzzleCanvas.mode == 0) && (!cleared)))
          {
            this.nextState = 9;
          }
          else {
            this.nextState = 2;
          }
          this.comboLevel = 0;
        } else {
          // Otherwise the cascade is over and play, or the tutorial, resumes.
          this.comboLevel = 0;
          if (!this.assistMode)
            this.nextState = 2;
          else {
            this.nextState = 12;
          }
        }
        this.frame = -1;
      }
      this.frame += 1;
      break;
    }
    // Idle: the select mask picks up the cursor's piece, except on locked cells, and remembers it
    // for state 3.
    case 2:
      if ((GameCanvas.isPressed(262176)) && (this.cellState[this.cursorX][this.cursorY] != 2)) {
        this.nextState = 3;
        this.selectX = this.cursorX;
        this.selectY = this.cursorY;
      }

      // The cursor cell plays its highlight sequence every update, except on locked cells.
      if (this.cellState[this.cursorX][this.cursorY] != 2) {
        this.cells[this.cursorX][this.cursorY].selectSequence(2);
        refreshCell(this.cursorX, this.cursorY, 1);
      }
      // Special effects keep animating and follow their pieces.
      for (int row = 0; row < 8; row++)
        for (int col = 0; col < 8; col++)
          if (this.cells[col][row].pieceState[1] == 1) {
            this.cellViews[col][row].update();
            this.cellViews[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][row].fixedY);
          }

      break;
    // Holding a piece: select drops it; a direction swaps with that neighbour when it is on the
    // board and neither wall nor locked, otherwise the piece is dropped and the cursor just moves
    // with the usual wrap.
    case 3:
      // The held piece shows sequence 1 and is flagged without repainting the background.
      this.cells[this.cursorX][this.cursorY].selectSequence(1);
      refreshCell(this.cursorX, this.cursorY, 2);
      this.cursorSprite.selectSequence(1);
      if (GameCanvas.isPressed(262176)) {
        this.nextState = 2;
        this.cursorSprite.selectSequence(0);
      }
      else if (GameCanvas.isPressed(32832)) {
        // Right: both cells get direction codes (2 for the held piece, 4 for its neighbour) before
        // the cursor moves onto the neighbour.
        if ((this.cursorX < 7) && (this.cellState[(this.cursorX + 1)][this.cursorY] != 3) && (this.cellState[(this.cursorX + 1)][this.cursorY] != 2)) {
          this.cells[this.cursorX][this.cursorY].pieceState[2] = 2;
          this.cursorX += 1;
          this.cells[this.cursorX][this.cursorY].pieceState[2] = 4;
          // A kind-7 piece on either side goes to state 8 with matchType the other piece's kind;
          // otherwise trySwap chooses between state 4 (runs found) and the bounce-back state 5.
          if ((this.cells[this.cursorX][this.cursorY].kind == 7) || (this.cells[(this.cursorX - 1)][this.cursorY].kind == 7)) {
            if (this.cells[this.cursorX][this.cursorY].kind == 7)
              this.matchType = this.cells[(this.cursorX - 1)][this.cursorY].kind;
            else
              this.matchType = this.cells[this.cursorX][this.cursorY].kind;
            this.nextState = 8;
          } else if (trySwap(this.cursorX, this.cursorY, this.cursorX - 1, this.cursorY)) {
            this.nextState = 4;
            // The moved piece is the one drawn on top while sliding.
            this.selectX = this.cursorX;
            this.selectY = this.cursorY;
          } else {
            this.nextState = 5;
          }
        }
        else {
          // Blocked: drop the piece, bake it at rest, and move the cursor right with wrap-around,
          // skipping walls.
          this.cells[this.cursorX][this.cursorY].selectSequence(0);
          refreshCell(this.cursorX, this.cursorY, 0);
          if (this.cursorX == 7) this.cursorX = 0; else
            this.cursorX += 1;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            if (this.cursorX == 7) this.cursorX = 0; else {
              this.cursorX += 1;
            }
          }
          this.nextState = 2;
        }
        this.cursorSprite.selectSequence(0);
      }
      else if (GameCanvas.isPressed(16400)) {
        // Left: the same logic mirrored, with codes 4 and 2 and the partner at cursorX + 1.
        if ((this.cursorX > 0) && (this.cellState[(this.cursorX - 1)][this.cursorY] != 3) && (this.cellState[(this.cursorX - 1)][this.cursorY] != 2)) {
          this.cells[this.cursorX][this.cursorY].pieceState[2] = 4;
          this.cursorX -= 1;
          this.cells[this.cursorX][this.cursorY].pieceState[2] = 2;
          if ((this.cells[this.cursorX][this.cursorY].kind == 7) || (this.cells[(this.cursorX + 1)][this.cursorY].kind == 7)) {
            if (this.cells[this.cursorX][this.cursorY].kind == 7)
              this.matchType = this.cells[(this.cursorX + 1)][this.cursorY].kind;
            else
              this.matchType = this.cells[this.cursorX][this.cursorY].kind;
            this.nextState = 8;
          } else if (trySwap(this.cursorX, this.cursorY, this.cursorX + 1, this.cursorY)) {
            this.nextState = 4;
            this.selectX = this.cursorX;
            this.selectY = this.cursorY;
          } else {
            this.nextState = 5;
          }
        }
        else {
          this.cells[this.cursorX][this.cursorY].selectSequence(0);
          refreshCell(this.cursorX, this.cursorY, 0);
          if (this.cursorX == 0) this.cursorX = 7; else
            this.cursorX -= 1;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            if (this.cursorX == 0) this.cursorX = 7; else {
              this.cursorX -= 1;
            }
          }
          this.nextState = 2;
        }
        this.cursorSprite.selectSequence(0);
      }
      else if (GameCanvas.isPressed(8448)) {
        // Down: the same logic with codes 3 and 1 and the partner at cursorY - 1.
        if ((this.cursorY < 7) && (this.cellState[this.cursorX][(this.cursorY + 1)] != 3) && (this.cellState[this.cursorX][(this.cursorY + 1)] != 2)) {
          this.cells[this.cursorX][this.cursorY].pieceState[2] = 3;
          this.cursorY += 1;
          this.cells[this.cursorX][this.cursorY].pieceState[2] = 1;
          if ((this.cells[this.cursorX][this.cursorY].kind == 7) || (this.cells[this.cursorX][(this.cursorY - 1)].kind == 7)) {
            if (this.cells[this.cursorX][this.cursorY].kind == 7)
              this.matchType = this.cells[this.cursorX][(this.cursorY - 1)].kind;
            else
              this.matchType = this.cells[this.cursorX][this.cursorY].kind;
            this.nextState = 8;
          } else if (trySwap(this.cursorX, this.cursorY, this.cursorX, this.cursorY - 1)) {
            this.nextState = 4;
            this.selectX = this.cursorX;
            this.selectY = this.cursorY;
          } else {
            this.nextState = 5;
          }
        }
        else {
          this.cells[this.cursorX][this.cursorY].selectSequence(0);
          refreshCell(this.cursorX, this.cursorY, 0);
          if (this.cursorY == 7) this.cursorY = 0; else
            this.cursorY += 1;
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            if (this.cursorY == 7) this.cursorY = 0; else {
              this.cursorY += 1;
            }
          }
          this.nextState = 2;
        }
        this.cursorSprite.selectSequence(0);
      }
      else if (GameCanvas.isPressed(4100)) {
        // Up: the same logic with codes 1 and 3 and the partner at cursorY + 1.
        if ((this.cursorY > 0) && (this.cellState[this.cursorX][(this.cursorY - 1)] != 3) && (this.cellState[this.cursorX][(this.cursorY - 1)] != 2)) {
          this.cells[this.cursorX][this.cursorY].pieceState[2] = 1;
          this.cursorY -= 1;
          this.cells[this.cursorX][this.cursorY].pieceState[2] = 3;
          if ((this.cells[this.cursorX][this.cursorY].kind == 7) || (this.cells[this.cursorX][(this.cursorY + 1)].kind == 7)) {
            if (this.cells[this.cursorX][this.cursorY].kind == 7)
              this.matchType = this.cells[this.cursorX][(this.cursorY + 1)].kind;
            else
              this.matchType = this.cells[this.cursorX][this.cursorY].kind;
            this.nextState = 8;
          } else if (trySwap(this.cursorX, this.cursorY, this.cursorX, this.cursorY + 1)) {
            this.nextState = 4;
            this.selectX = this.cursorX;
            this.selectY = this.cursorY;
          } else {
            this.nextState = 5;
          }
        }
        else {
          this.cells[this.cursorX][this.cursorY].selectSequence(0);
          refreshCell(this.cursorX, this.cursorY, 0);
          if (this.cursorY == 0) this.cursorY = 7; else
            this.cursorY -= 1;
          // Same wrap-and-skip loop as the other directions, written with continue.
          for (;this.cellState[this.cursorX][this.cursorY] == 3;) {
            if (this.cursorY == 0) {
              this.cursorY = 7; continue;
            }
            this.cursorY -= 1;
          }
          this.nextState = 2;
        }
        this.cursorSprite.selectSequence(0);
      }

      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          if (this.cells[col][row].pieceState[1] == 1)
            this.cellViews[col][row].update();
        }
      }
      // The cursor sprite follows the cursor cell.
      this.cursorSprite.setPosition(boardX + this.cursorX * 22 << 8, 63 + this.cursorY * 22 << 8);
      break;
    // Clearing: frames 0-3 animate the marked pieces. At frame 3 they are removed, specials blow
    // up their 3x3 neighbourhood, new specials and kind-7 pieces appear, and state 7 lets the rest
    // fall.
    case 6: {
      boolean cleared = false;
      // The combo banner starts 12 px left of centre at y = 107 px plus half its height and moves
      // down 10 px per update (2560 >> 8).
      if (this.comboLevel > 2) {
        if (this.frame == 0) {
          this.bannerSprite.active = true;
          this.bannerSprite.visible = true;
          this.bannerSprite.selectFrame(0, 0);
          this.bannerSprite.setPosition((PuzzleCanvas.screenWidth << 8) / 2 - 3072, 27392 + (this.bannerSprite.spanY << 8) / 2);
          this.bannerSprite.velY = 2560;
        } else {
          this.bannerSprite.advance();
        }
      }
      // Score is given once per clear, at frame 0, in modes 1 and 2; mode 0 has no score.
      if ((this.frame == 0) && (PuzzleCanvas.mode != 0)) {
        awardBonus();
      }
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          if (this.cells[col][row].pieceState[0] == 1) {
            if (this.cells[col][row].pieceState[1] != 0) {
              // A marked special gets its own burst view and sound 7 at frame 0, then explodes at
              // frame 3.
              if ((this.cells[col][row].pieceState[1] == 1) || (this.cells[col][row].pieceState[1] == 5)) {
                if (this.frame == 0) {
                  this.cells[col][row].pieceState[1] = 1;
                  this.cellViews[col][row] = this.burstTemplate.copy();
                  this.cellViews[col][row].selectSequence(1);
                  this.cellViews[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][row].fixedY);

                  SoundPlayer.play(7);
                } else if (this.frame == 3) {
                  // In the three columns around the blast, pieces at rows above row - 1 are thrown
                  // upward harder the higher they sit: -(4 + (row - 2 - y) * 2) px per update, so
                  // for a blast on row 5, row 3 gets -4 and row 0 gets -10.
                  for (int dx = -1; dx < 2; dx++) {
                    if ((col + dx <= -1) || (col + dx >= 8))
                      continue;
                    // In mode 0 a wall or locked cell above stops the throw: the first scan finds
                    // it and the highest empty cell below it, and only pieces below that empty
                    // cell are thrown, at -(8 + (row - 2 - y)); with no such empty cell nothing is
                    // thrown.
                    if (PuzzleCanvas.mode == 0) {
                      boolean blocked = false;
                      boolean hasEmpty = false;
                      int lastEmpty = 0;
                      for (int y = row - 2; y >= 0; y--) {
                        if ((this.cellState[(col + dx)][y] != 3) && (this.cellState[(col + dx)][y] != 2)) {
                          if (this.cells[(col + dx)][y].kind == -1) {
                            hasEmpty = true;
                            lastEmpty = y;
                          }
                        } else {
                          y = 0;
                          blocked = true;
                        }
                      }

                      for (int y = row - 2; y >= 0; y--) {
                        if (!blocked) {
                          if (this.cells[(col + dx)][y].kind != -1)
                            this.cells[(col + dx)][y].velY = (-(4 + (row - 2 - y) * 2) << 8);
                          lastEmpty = 0;
                        } else if (hasEmpty) {
                          if ((this.cellState[(col + dx)][y] != 3) && (this.cellState[(col + dx)][y] != 2)) {
                            if ((y > lastEmpty) && (this.cells[(col + dx)][y].kind != -1)) {
                              this.cells[(col + dx)][y].velY = (-(8 + (row - 2 - y)) << 8);
                            }
                          } else {
                            lastEmpty = 0;
                            y = 0;
                          }
                        } else {
                          y = 0;
                        }
                      }
                    } else {
                      for (int y = row - 2; y >= 0; y--)
                        if (this.cells[(col + dx)][y].kind != -1)
                          this.cells[(col + dx)][y].velY = (-(4 + (row - 2 - y) * 2) << 8);
                    }
                    // Clears the 3x3 around the blast, skipping cells off the board, walls and
                    // other flag-1 specials (markMatches marks adjacent specials, so they blow up
                    // on their own); the blast cell itself is always included.
                    for (int dy = -1; dy < 2; dy++) {
                      if ((row + dy > -1) && (row + dy < 8) && ((this.cells[(col + dx)][(row + dy)].pieceState[1] != 1) || ((dx == 0) && (dy == 0))) && (this.cellState[(col + dx)][(row + dy)] != 3)) {
                        // A locked cell loses its lock and keeps its piece; any other cell becomes
                        // an empty state-0 cell with a checkerboard background.
                        if (this.cellState[(col + dx)][(row + dy)] == 2) {
                          this.cells[(col + dx)][(row + dy)].pieceState[0] = 0;
                          this.cells[(col + dx)][(row + dy)].pieceState[1] = 0;
                          this.cellState[(col + dx)][(row + dy)] = 1;
                          this.cellSprites.drawAt(this.bufferGraphics, 2, boardX + (col + dx) * 22, 63 + (row + dy) * 22);
                          this.cells[(col + dx)][(row + dy)].selectSequence(0);
                          refreshCell(col + dx, row + dy, 0);
                        } else {
                          this.cellState[(col + dx)][(row + dy)] = 0;
                          this.cellSprites.drawAt(this.bufferGraphics, col + dx + row + dy & 0x1, boardX + (col + dx) * 22, 63 + (row + dy) * 22);
                          this.cells[(col + dx)][(row + dy)] = this.pieceTemplates[8].copy();
                          this.cells[(col + dx)][(row + dy)].setPosition(boardX + (col + dx) * 22 << 8, 63 + (row + dy) * 22 << 8);
                        }
                      }
                    }
                  }

                  cleared = true;
                }
              }

            }
            else if (this.cellState[col][row] != 2) {
              // A plain marked piece on an unlocked cell plays its vanish sequence and becomes an
              // empty state-0 cell at frame 3.
              this.cells[col][row].selectSequence(3);
              refreshCell(col, row, 1);
              if (this.frame == 3) {
                this.cells[col][row] = this.pieceTemplates[8].copy();
                this.cells[col][row].setPosition(boardX + col * 22 << 8, 63 + row * 22 << 8);
                cleared = true;
                this.cellState[col][row] = 0;
                this.cellSprites.drawAt(this.bufferGraphics, col + row & 0x1, boardX + col * 22, 63 + row * 22);
              }
            }
            else if (this.frame == 3) {
              // A marked piece on a locked cell keeps its piece; frame 3 only unlocks the cell to
              // state 1 and unmarks the piece.
              this.cellState[col][row] = 1;
              this.cells[col][row].pieceState[0] = 0;
              this.cells[col][row].selectSequence(0);
              refreshCell(col, row, 0);
              cleared = true;
            }

          }

          // A flag-2 cell becomes a kind-7 piece at frame 0, plays sequence 4, and at frame 3 its
          // cell becomes state 0 and its flag is cleared.
          if (this.cells[col][row].pieceState[1] == 2) {
            if (this.frame == 0) {
              this.cells[col][row] = this.pieceTemplates[7].copy();
              this.cells[col][row].pieceState[1] = 2;
              this.cells[col][row].setPosition(boardX + col * 22 << 8, 63 + row * 22 << 8);
            }
            this.cells[col][row].selectSequence(4);
            refreshCell(col, row, 1);
            if (this.frame == 3) {
              this.cellState[col][row] = 0;
              this.cells[col][row].selectSequence(0);
              refreshCell(col, row, 0);
              this.cells[col][row].pieceState[1] = 0;
            }
          }
          // A fresh special (flag 5) becomes flag 1 at frame 3 with its own flashEffect copy, and
          // its cell becomes state 0.
          if ((this.cells[col][row].pieceState[1] == 5) && 
            (this.frame == 3)) {
            this.cells[col][row].pieceState[1] = 1;
            this.cellViews[col][row] = this.flashEffect.copy();
            this.cellViews[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][row].fixedY);
            this.cellState[col][row] = 0;
            this.cells[col][row].selectSequence(0);
            refreshCell(col, row, 0);
          }

          if (this.cells[col][row].pieceState[1] == 1) {
            this.cellViews[col][row].update();
          }
        }
      }
      // cleared is only set at frame 3, so the clear animation always lasts until then before
      // state 7.
      if (cleared) {
        this.nextState = 7;
        this.frame = -1;
      }

      // Sound per cascade depth: comboLevel 0 plays 0, levels up to 6 play level - 1, and 7 or
      // more play 6, so level 3 plays 2.
      if (this.frame == 0) {
        SoundPlayer.play(this.comboLevel == 0 ? 0 : this.comboLevel < 7 ? this.comboLevel - 1 : 6);
      }

      this.frame += 1;
      break;
    }
    // Swap with a kind-7 piece: every piece of matchType (every kind-7 piece when two meet)
    // shakes, then bursts and is cleared; specials among them explode their 3x3 as in state 6.
    case 8: {
      boolean settled = true;
      if (this.frame == 0) {
        this.idleCounter = 0;
        this.flashTimer = 0;
        this.matchCount = (this.matchType != 7 ? 1 : 0);
        this.spawnX = 0;
        this.spawnY = 0;
      }
      if (this.frame < 3) {
        int fromX = 0;
        int fromY = 0;
        int toX = 0;
        int toY = 0;
        for (int row = 0; row < 8; row++) {
          for (int col = 0; col < 8; col++) {
            // Frame 0 marks the targets: 4 for pieces that are already special, 3 for others.
            if ((this.frame == 0) && (this.cells[col][row].kind == this.matchType)) {
              if (this.cells[col][row].pieceState[1] == 1)
                this.cells[col][row].pieceState[1] = 4;
              else
                this.cells[col][row].pieceState[1] = 3;
              this.matchCount += 1;
            }
            // The pair slides as in state 4. Codes 1 and 2 mark one cell of the pair and 3 and 4
            // the other, and every swap pair has one of each, so from and to name the two swapped
            // cells.
            if (this.cells[col][row].pieceState[2] != 0) {
              switch (this.cells[col][row].pieceState[2]) {
              case 1:
                this.cells[col][row].velY = (-this.slideSpeed);
                fromX = col;
                fromY = row;
                break;
              case 2:
                this.cells[col][row].velX = this.slideSpeed;
                fromX = col;
                fromY = row;
                break;
              case 3:
                this.cells[col][row].velY = this.slideSpeed;
                toX = col;
                toY = row;
                break;
              case 4:
                this.cells[col][row].velX = (-this.slideSpeed);
                toX = col;
                toY = row;
              }

              if (this.frame < 3) {
                this.cells[col][row].selectSequence(0);
                refreshCell(col, row, 1);
                this.cells[col][row].advance();
              }
              if (this.frame == 2) {
                this.cells[col][row].velX = 0;
                this.cells[col][row].velY = 0;
                this.cells[col][row].pieceState[2] = 0;
                refreshCell(col, row, 0);
                // The grid was swapped at frame 0, so this finds the cell where the kind-7 piece
                // ended; when two meet, the one later in scan order is kept.
                if (this.cells[col][row].kind == 7) {
                  this.spawnX = col;
                  this.spawnY = row;
                }
              }
            }
            if ((this.cells[col][row].pieceState[1] == 4) || (this.cells[col][row].pieceState[1] == 1)) {
              this.cellViews[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][row].fixedY);
              this.cellViews[col][row].update();
            }
          }
        }

        // The grid swap happens once, at frame 0, while the pieces still slide from their old
        // positions.
        if (this.frame == 0) {
          Figure temp = this.cells[fromX][fromY];
          this.cells[fromX][fromY] = this.cells[toX][toY];
          this.cells[toX][toY] = temp;
          temp = this.cellViews[fromX][fromY];
          this.cellViews[fromX][fromY] = this.cellViews[toX][toY];
          this.cellViews[toX][toY] = temp;
        }
        settled = false;
      }
      else if (this.frame > 2)
      {
        // Frame 3 starts a countdown of 255 on the kind-7 piece and every target, turning flag 4
        // back into 1 and flag 3 into 0.
        if (this.frame == 3) {
          this.cells[this.spawnX][this.spawnY].pieceState[4] = 255;
          this.cells[this.spawnX][this.spawnY].pieceState[1] = 0;
          for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
              if ((this.cells[col][row].pieceState[1] == 3) || (this.cells[col][row].pieceState[1] == 4)) {
                this.cells[col][row].pieceState[4] = 255;
                if (this.cells[col][row].pieceState[1] == 4)
                  this.cells[col][row].pieceState[1] = 1;
                else {
                  this.cells[col][row].pieceState[1] = 0;
                }
              }
            }
          }
          this.matchCount = 1;
        }
        for (int row = 0; row < 8; row++) {
          for (int col = 0; col < 8; col++) {
            // The first cell whose count is 4 triggers the bonus; frame jumps to 513, so it
            // happens once per swap.
            if ((this.frame < 512) && (this.cells[col][row].pieceState[4] == 4)) {
              if (PuzzleCanvas.mode != 0)
                awardBonus();
              this.frame = 513;
            }
            if (this.cells[col][row].pieceState[4] > 0) {
              int left = boardX + col * 22;
              int top = 63 + row * 22;
              // Countdown, one step per update: 255-246 shake ±1 px on odd counts, 245-216 shake
              // ±2 px, and 216 jumps to 10 with sound 8; then 9 starts the burst, 4 plays the
              // special burst and 1 removes the piece. From 255 that is 40 shaking updates and 9
              // more to removal.
              if (this.cells[col][row].pieceState[4] > 245) {
                if ((this.cells[col][row].pieceState[4] & 0x1) == 1)
                  this.cells[col][row].setPosition(left + ResourceUtils.randomInt(-1, 1) << 8, top + ResourceUtils.randomInt(-1, 1) << 8);
                if (this.cells[col][row].kind == 7)
                  this.cells[col][row].selectSequence(2);
                else if (this.cellState[col][row] == 2)
                  this.cells[col][row].selectSequence(5);
                else {
                  this.cells[col][row].selectSequence(0);
                }
                refreshCell(col, row, 1);
              } else if (this.cells[col][row].pieceState[4] > 215) {
                this.cells[col][row].setPosition(left + ResourceUtils.randomInt(-2, 2) << 8, top + ResourceUtils.randomInt(-2, 2) << 8);
                if (this.cells[col][row].kind == 7)
                  this.cells[col][row].selectSequence(2);
                else if (this.cellState[col][row] == 2)
                  this.cells[col][row].selectSequence(5);
                else {
                  this.cells[col][row].selectSequence(0);
                }
                refreshCell(col, row, 1);

                if (this.cells[col][row].pieceState[4] == 216) {
                  this.cells[col][row].pieceState[4] = 10;
                  SoundPlayer.play(8);
                }
              }
              else if (this.cells[col][row].pieceState[4] == 9) {
                // At 9 a plain piece becomes flag 4 so its burst view is kept and drawn; a special
                // calls spreadFlash, which starts count 8 on every special touching a counting
                // special.
                boolean burst = true;
                if (this.cells[col][row].pieceState[1] == 0) {
                  this.cells[col][row].pieceState[1] = 4;
                }
                else if (this.cells[col][row].pieceState[1] == 1) {
                  spreadFlash();
                }
                else {
                  burst = false;
                }

                if (burst) {
                  this.cellViews[col][row] = this.burstTemplate.copy();
                  this.cellViews[col][row].setPosition(left << 8, top << 8);
                }

                // Locked cells go back to their locked sequence while their piece counts down.
                if (this.cellState[col][row] == 2) {
                  this.cells[col][row].selectSequence(5);
                  refreshCell(col, row, 0);
                }
              } else if ((this.cells[col][row].pieceState[4] == 4) && (this.cells[col][row].pieceState[1] == 1)) {
                // At 4 a special's burst switches to sequence 1.
                this.cellViews[col][row] = this.burstTemplate.copy();
                this.cellViews[col][row].selectSequence(1);
                this.cellViews[col][row].setPosition(left << 8, top << 8);
              }
              else if (this.cells[col][row].pieceState[4] == 1) {
                // At 1 a special blows up its 3x3 and throws pieces above as in state 6, with -(4
                // + (row - 2 - y)) in the blocked mode 0 case. Outside mode 0 every cell in the
                // 3x3 becomes empty, walls included; only flag-1 specials other than the centre
                // are skipped.
                if (this.cells[col][row].pieceState[1] == 1) {
                  for (int dx = -1; dx < 2; dx++) {
                    if ((col + dx <= -1) || (col + dx >= 8))
                      continue;
                    if (PuzzleCanvas.mode == 0) {
                      boolean blocked = false;
                      boolean hasEmpty = false;
                      int lastEmpty = 0;
                      for (int y = row - 2; y >= 0; y--) {
                        if ((this.cellState[(col + dx)][y] != 3) && (this.cellState[(col + dx)][y] != 2)) {
                          if (this.cells[(col + dx)][y].kind == -1) {
                            hasEmpty = true;
                            lastEmpty = y;
                          }
                        } else {
                          y = 0;
                          blocked = true;
                        }
                      }

                      for (int y = row - 2; y >= 0; y--) {
                        if (!blocked) {
                          if (this.cells[(col + dx)][y].kind != -1)
                            this.cells[(col + dx)][y].velY = (-(4 + (row - 2 - y) * 2) << 8);
                          lastEmpty = 0;
                        } else if (hasEmpty) {
                          if ((this.cellState[(col + dx)][y] != 3) && (this.cellState[(col + dx)][y] != 2)) {
                            if ((y > lastEmpty) && (this.cells[(col + dx)][y].kind != -1)) {
                              this.cells[(col + dx)][y].velY = (-(4 + (row - 2 - y)) << 8);
                            }
                          } else {
                            lastEmpty = 0;
                            y = 0;
                          }
                        } else {
                          y = 0;
                        }
                      }
                    } else {
                      for (int y = row - 2; y >= 0; y--)
                        if (this.cells[(col + dx)][y].kind != -1)
                          this.cells[(col + dx)][y].velY = (-(4 + (row - 2 - y) * 2) << 8);
                    }
                    for (int dy = -1; dy < 2; dy++) {
                      if ((row + dy <= -1) || (row + dy >= 8))
                        continue;
                      if ((this.cells[(col + dx)][(row + dy)].pieceState[1] == 1) && ((dx != 0) || (dy != 0)))
                      {
                        continue;
                      }
                      if (PuzzleCanvas.mode == 0) {
                        if (this.cellState[(col + dx)][(row + dy)] == 3)
                          continue;
                        if (this.cellState[(col + dx)][(row + dy)] == 2) {
                          this.cellState[(col + dx)][(row + dy)] = 1;
                          this.cellSprites.drawAt(this.bufferGraphics, 2, boardX + (col + dx) * 22, 63 + (row + dy) * 22);

                          this.cells[(col + dx)][(row + dy)].setPosition(boardX + (col + dx) * 22 << 8, 63 + (row + dy) * 22 << 8);
                          this.cells[(col + dx)][(row + dy)].selectSequence(0);
                          refreshCell(col + dx, row + dy, 0);
                        } else {
                          this.cellState[(col + dx)][(row + dy)] = 0;
                          this.cellSprites.drawAt(this.bufferGraphics, col + dx + row + dy & 0x1, boardX + (col + dx) * 22, 63 + (row + dy) * 22);

                          this.cells[(col + dx)][(row + dy)] = this.pieceTemplates[8].copy();
                          this.cells[(col + dx)][(row + dy)].setPosition(boardX + (col + dx) * 22 << 8, 63 + (row + dy) * 22 << 8);
                        }

                        // Neighbours still playing a burst (seqIndex 1) keep it; the others get
                        // the shared flashEffect back.
                        if (this.cellViews[(col + dx)][(row + dy)].seqIndex == 1) continue;
                      }
                      else {
                        this.cells[(col + dx)][(row + dy)] = this.pieceTemplates[8].copy();
                        this.cells[(col + dx)][(row + dy)].setPosition(boardX + (col + dx) * 22 << 8, 63 + (row + dy) * 22 << 8);
                        this.cellSprites.drawAt(this.bufferGraphics, col + dx + row + dy & 0x1, boardX + (col + dx) * 22, 63 + (row + dy) * 22);

                        if (this.cellViews[(col + dx)][(row + dy)].seqIndex == 1) continue;
                      }
                      this.cellViews[(col + dx)][(row + dy)] = this.flashEffect;
                    }
                  }
                } else {
                  // A plain piece at count 1 leaves an empty state-0 cell, or on a locked cell
                  // stays and unlocks it to state 1.
                  if (this.cellState[col][row] != 2) {
                    this.cells[col][row] = this.pieceTemplates[8].copy();
                    this.cells[col][row].setPosition(left << 8, top << 8);
                    this.cellState[col][row] = 0;

                    this.cellSprites.drawAt(this.bufferGraphics, col + row & 0x1, boardX + col * 22, 63 + row * 22);
                  } else {
                    this.cellState[col][row] = 1;
                    this.cells[col][row].pieceState[4] = 0;
                    this.cells[col][row].pieceState[1] = 0;

                    this.cellSprites.drawAt(this.bufferGraphics, 2, boardX + col * 22, 63 + row * 22);

                    this.cells[col][row].setPosition(left << 8, top << 8);
                    this.cells[col][row].selectSequence(0);
                    refreshCell(col, row, 0);
                  }

                  this.cellViews[col][row] = this.flashEffect;
                }
              }
              // Any running countdown keeps the board unsettled, so state 7 starts only after
              // every count has reached 0.
              this.cells[col][row].pieceState[4] -= 1;
              settled = false;
            }

            // Effects follow their pieces until the count drops to 3, then stay where the piece
            // was.
            if ((this.cells[col][row].pieceState[1] == 4) || (this.cells[col][row].pieceState[1] == 1)) {
              if (this.cells[col][row].pieceState[4] > 3) {
                this.cellViews[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][row].fixedY);
              }
              this.cellViews[col][row].update();
            }
          }
        }
      }
      if (settled) {
        this.nextState = 7;
        this.frame = -1;
      }
      this.frame += 1;
      break;
    }
    // Endings: 9 when no move is left, 11 when progress ran out. The banner drops in and bounces,
    // disappears at frame 38 while every piece is flung with a random speed and falls, and frame
    // 54 leaves the screen or, in mode 0, restarts the same stage.
    case 9:
    case 11:
      if (this.frame == 0) {
        if (this.cellState[this.cursorX][this.cursorY] != 2) {
          this.cells[this.cursorX][this.cursorY].selectSequence(0);
          refreshCell(this.cursorX, this.cursorY, 0);
        }
        this.cursorSprite.visible = false;
        this.cursorSprite.active = false;

        this.bannerSprite.visible = true;
        this.bannerSprite.active = true;
        if (this.state == 9)
          this.bannerSprite.selectFrame(0, 3);
        else
          this.bannerSprite.selectFrame(0, 4);
        this.bannerSprite.setPosition((PuzzleCanvas.screenWidth << 8) / 2, -(this.bannerSprite.spanY << 8) / 2);
        // The banner drops 15 * screenHeight / 208 px per update for 8 updates, 15 px each for a
        // 208-high area.
        this.bannerSprite.velY = (15 * PuzzleCanvas.screenHeight / 208 << 8);
      } else if (this.frame < 9) {
        this.bannerSprite.advance();
        if (this.frame == 8) {
          this.bannerSprite.velY = 0;
          if (GameCanvas.getFlag(1) == 1)
          {
          }
        }
      } else if (this.frame < 32) {
        // Damped bounce made of offset steps: 9, 5, 2 up then 2, 5, 9 down around frame 12, then
        // 7, 3, 1 around 19, 5, 2 around 25, then 2 and 1; each group sums to zero, so the banner
        // ends where it started.
        int sign = 0;
        int amount = 0;
        if (this.frame < 16) {
          sign = this.frame < 12 ? -1 : 1;
          if (Math.abs(this.frame - 12) == 3) {
            amount = 9;
          } else if (Math.abs(this.frame - 12) == 2) {
            amount = 5;
          } else if (Math.abs(this.frame - 12) == 1) {
            amount = 2;
          }
        } else if (this.frame < 23) {
          sign = this.frame < 19 ? -1 : 1;
          if (Math.abs(this.frame - 19) == 3) {
            amount = 7;
          } else if (Math.abs(this.frame - 19) == 2) {
            amount = 3;
          } else if (Math.abs(this.frame - 19) == 1) {
            amount = 1;
          }
        } else if (this.frame < 28) {
          sign = this.frame < 25 ? -1 : 1;
          if (Math.abs(this.frame - 25) == 2) {
            amount = 5;
          } else if (Math.abs(this.frame - 25) == 1) {
            amount = 2;
          }
        } else if (this.frame < 30) {
          sign = this.frame < 29 ? -1 : 1;
          amount = 2;
        } else {
          sign = this.frame < 31 ? -1 : 1;
          amount = 1;
        }
        this.bannerSprite.setPosition(this.bannerSprite.fixedX, this.bannerSprite.fixedY + (sign * amount << 8));
      }
      else if (this.frame == 38) {
        this.bannerSprite.visible = false;
        this.bannerSprite.active = false;
      }
      else if (this.frame == 54) {
        // Mode 1 stores the score in record 3, runs the high score check, opens screen 4 and
        // clears the flag 4 and record 1 values that state 10 saves; mode 2 does the same without
        // clearing anything.
        if (PuzzleCanvas.mode == 1) {
          GameCanvas.setRecord(3, PuzzleCanvas.totalScore);
          HighScoreScreen.findInsertIndex(false, 2, 5, 4, 0, 3, true, false);
          GameCanvas.changeScreen(4);
          GameCanvas.setFlag(4, 0);
          GameCanvas.setRecord(1, 0);
          GameCanvas.saveData();
        } else if (PuzzleCanvas.mode == 2) {
          GameCanvas.setRecord(3, PuzzleCanvas.totalScore);
          HighScoreScreen.findInsertIndex(false, 2, 5, 9, 5, 3, true, false);
          GameCanvas.changeScreen(4);
        }
        else if (PuzzleCanvas.mode == 0) {
          // Mode 0 restarts the same stage through state 0.
          GameCanvas.requestAction(0);
          this.nextState = 0;
        }
        this.frame = -1;
      }

      // Rows start shaking one after another (row r from frame 3r + 3), switch to sequence 6 at
      // frame 19 + 2r, e.g. row 0 at 19 and row 1 at 21, and fly off from frame 38 under random
      // velocity plus gravity.
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          if (this.cells[col][row].kind == -1) continue;
          // The first shaking frame of a row repaints the background under its pieces; later
          // frames only flag them.
          if ((this.frame / 3 > row) && (this.cells[col][row].seqIndex != 6))
          {
            this.cells[col][row].setPosition(boardX + col * 22 + ResourceUtils.randomInt(-2, 2) << 8, 63 + row * 22 + ResourceUtils.randomInt(0, 2) << 8);
            if (this.cells[col][row].kind != 7) {
              if ((this.frame - 1) / 3 > row)
                refreshCell(col, row, 2);
              else {
                refreshCell(col, row, 1);
              }
            }
          }

          // When a row switches to sequence 6 its specials lose their flag and their effect.
          if (((this.frame - 18) / 2 == row) && ((this.frame & 0x1) == 1))
          {
            this.cells[col][row].selectSequence(6);
            refreshCell(col, row, 0);

            if (this.cells[col][row].pieceState[1] == 1)
            {
              this.cellViews[col][row] = this.flashEffect;
              this.cells[col][row].pieceState[1] = 0;
            }
          }

          if (this.frame == 38) {
            this.cells[col][row].velX = ResourceUtils.randomInt(-3072, 3072);
            this.cells[col][row].velY = ResourceUtils.randomInt(-3072, 3072);
          }
          else if (this.frame > 38) {
            this.cells[col][row].velY += this.gravity;
            this.cells[col][row].advance();
            if (this.frame == 39) {
              refreshCell(col, row, 1);
            } else {
              refreshCell(col, row, 2);
            }
          }
          // Effects follow only specials that have not switched yet.
          if ((this.cells[col][row].pieceState[1] != 1) || (this.cells[col][row].seqIndex == 6))
            continue;
          this.cellViews[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][row].fixedY);
          this.cellViews[col][row].update();
        }
      }
      this.frame += 1;
      break;
    // Stage clear: the banner rises from below, rests, then leaves upward; pieces get
    // selectFrame(3, 0) over frames 34-36, specials lose their flag at 37, and frame 38 saves
    // progress and advances.
    case 10:
      if (this.frame == 0) {
        this.cells[this.cursorX][this.cursorY].selectSequence(0);
        refreshCell(this.cursorX, this.cursorY, 0);

        this.cursorSprite.visible = false;
        this.cursorSprite.active = false;
        this.bannerSprite.visible = true;
        this.bannerSprite.active = true;
        this.bannerSprite.selectFrame(0, 2);
        // The banner starts half its height below the area and rises 15 * screenHeight / 208 px
        // per update.
        this.bannerSprite.setPosition((PuzzleCanvas.screenWidth << 8) / 2, (PuzzleCanvas.screenHeight << 8) + (this.bannerSprite.spanY << 8) / 2);
        this.bannerSprite.velY = (-15 * PuzzleCanvas.screenHeight / 208 << 8);
      } else if (this.frame < 9) {
        this.bannerSprite.advance();
      } else if (this.frame == 9) {
        this.bannerSprite.velY = 0;
      }
      else if (this.frame == 23) {
        this.bannerSprite.velY = (-15 * PuzzleCanvas.screenHeight / 208 << 8);
      } else if ((this.frame > 23) && (this.frame < 33)) {
        this.bannerSprite.advance();
      } else if (this.frame == 33) {
        this.bannerSprite.velY = 0;
        this.bannerSprite.visible = false;
        this.bannerSprite.active = false;
      }
      else if ((this.frame > 33) && (this.frame < 37)) {
        for (int row = 0; row < 8; row++)
          for (int col = 0; col < 8; col++)
            if (this.cells[col][row].kind != -1)
            {
              if (this.frame == 34) {
                this.cells[col][row].selectFrame(3, 0);
                refreshCell(col, row, 1);
              } else {
                refreshCell(col, row, 2);
              }
            }
      }
      else if (this.frame == 38) {
        // Mode 1 stores the next stage in flag 4 and the score in record 1; mode 0 stores the next
        // stage in flag 3 and raises flag 2 to it when it is the furthest stage reached.
        if (PuzzleCanvas.mode == 1) {
          GameCanvas.setFlag(4, PuzzleCanvas.stage + 1);

          GameCanvas.setRecord(1, PuzzleCanvas.totalScore);

          GameCanvas.saveData();
        } else if (PuzzleCanvas.mode == 0) {
          GameCanvas.setFlag(3, PuzzleCanvas.stage + 1);

          if (PuzzleCanvas.stage >= GameCanvas.getFlag(2)) {
            GameCanvas.setFlag(2, PuzzleCanvas.stage + 1);
          }
          GameCanvas.saveData();

          // After every fifth mode 0 stage (4, 9, 14, 19, 24) screen 10 opens instead of the next
          // board.
          if ((PuzzleCanvas.stage != 4) && (PuzzleCanvas.stage != 9) && (PuzzleCanvas.stage != 14) && (PuzzleCanvas.stage != 19) && (PuzzleCanvas.stage != 24))
          {
            GameCanvas.requestAction(0);
          } else {
            GameCanvas.changeScreen(10);
            GameCanvas.setFlag(6, 0);
          }
        }
        // The caps 49, 59 and 24 are the last indexes of classicTargets, actionSpeedUpTimes and
        // puzzleTimes, so those lookups stay in range; at the cap stage stays unchanged.
        if (((PuzzleCanvas.mode == 1) && (PuzzleCanvas.stage < 49)) || ((PuzzleCanvas.mode == 2) && (PuzzleCanvas.stage < 59)) || ((PuzzleCanvas.mode == 0) && (PuzzleCanvas.stage < 24)))
        {
          PuzzleCanvas.stage += 1;
        }
        this.nextState = 0;
        this.frame = -1;
      }
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          if (this.cells[col][row].pieceState[1] == 1) {
            if (this.frame < 37) {
              this.cellViews[col][row].update();
              this.cellViews[col][row].setPosition(this.cells[col][row].fixedX, this.cells[col][row].fixedY);
            }
            else if (this.frame == 37) {
              this.cells[col][row].pieceState[1] = 0;
            }
          }
        }
      }
      this.frame += 1;
      break;
    // Stage set-up: choose kinds and targets per mode, fill the board at random, replace any cell
    // markMatches flags until no run is left, and repeat the whole fill until isStuck reports a
    // move. Then every cell background is repainted and play goes to the tutorial or the intro.
    case 0:
      this.idleCounter = 0;
      this.cursorSprite.selectSequence(0);
      // Mode 1 starts progress at 0 and resets the score on stage 0.
      if (PuzzleCanvas.mode == 1) {
        if (PuzzleCanvas.stage == 0)
          PuzzleCanvas.totalScore = 0;
        this.progress = 0;
        // Kinds grow with the stage: 3 for stages 0-4, 4 for 5-9, 5 for 10-14 and 6 from 15.
        if (PuzzleCanvas.stage < 5)
          this.pieceKinds = 3;
        else if (PuzzleCanvas.stage < 10)
          this.pieceKinds = 4;
        else if (PuzzleCanvas.stage < 15)
          this.pieceKinds = 5;
        else {
          this.pieceKinds = 6;
        }
        while (true) {
          for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
              this.cells[col][row] = this.pieceTemplates[ResourceUtils.randomInt(0, this.pieceKinds)].copy();
            }
          }
          // markMatches flags every cell of a run and only flagged cells are replaced, so this
          // loop ends once no run of three remains; the outer loop repeats if that board has no
          // move.
          while (markMatches()) {
            for (int row = 0; row < 8; row++) {
              for (int col = 0; col < 8; col++) {
                if ((this.cells[col][row].pieceState[0] != 0) || (this.cells[col][row].pieceState[1] != 0))
                {
                  this.cells[col][row] = this.pieceTemplates[ResourceUtils.randomInt(0, this.pieceKinds)].copy();
                }
              }
            }
          }
          if (!isStuck()) {
            updateBar();
            break;
          }
        }
      }
      else if (PuzzleCanvas.mode == 2) {
        if (PuzzleCanvas.stage == 0)
          PuzzleCanvas.totalScore = 0;
        // Stages 0-4 and 20-24 use 3 kinds and goal 450, 5-9 and 25-29 use 4 and 300, 10-14 and
        // 30-34 use 5 and 180, and all other stages 6 and 100.
        if ((PuzzleCanvas.stage < 5) || (
          (PuzzleCanvas.stage > 19) && (PuzzleCanvas.stage < 25)))
        {
          this.pieceKinds = 3;
          this.goal = 450;
        } else if ((PuzzleCanvas.stage < 10) || (
          (PuzzleCanvas.stage > 19) && (PuzzleCanvas.stage < 30)))
        {
          this.pieceKinds = 4;
          this.goal = 300;
        } else if ((PuzzleCanvas.stage < 15) || (
          (PuzzleCanvas.stage > 19) && (PuzzleCanvas.stage < 35)))
        {
          this.pieceKinds = 5;
          this.goal = 180;
        } else if ((PuzzleCanvas.stage < 20) || (PuzzleCanvas.stage > 19)) {
          this.pieceKinds = 6;
          this.goal = 100;
        }
        do {
          for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
              this.cells[col][row] = this.pieceTemplates[ResourceUtils.randomInt(0, this.pieceKinds)].copy();
            }
          }
          while (markMatches()) {
            for (int row = 0; row < 8; row++) {
              for (int col = 0; col < 8; col++) {
                if ((this.cells[col][row].pieceState[0] != 0) || (this.cells[col][row].pieceState[1] != 0))
                {
                  this.cells[col][row] = this.pieceTemplates[ResourceUtils.randomInt(0, this.pieceKinds)].copy();
                }
              }
            }
          }

        }
        while (isStuck());

        // The starting fill drops by 5% per stage within each group of five: stage 7 (4 kinds,
        // goal 300) starts at 300 * 40 / 100 = 120.
        switch (PuzzleCanvas.stage % 5) {
        case 0:
          this.progress = (this.goal * 50 / 100);
          break;
        case 1:
          this.progress = (this.goal * 45 / 100);
          break;
        case 2:
          this.progress = (this.goal * 40 / 100);
          break;
        case 3:
          this.progress = (this.goal * 35 / 100);
          break;
        case 4:
          this.progress = (this.goal * 30 / 100);
        }

        updateBar();
        this.elapsed = 0;
        // growth is 1 below stage 20, 2 below 40, then 3.
        if (PuzzleCanvas.stage < 20) this.growth = 1; else
          if (PuzzleCanvas.stage < 40) this.growth = 2; else
          this.growth = 3;
      }
      else if (PuzzleCanvas.mode == 0) {
        // Mode 0 reads the stage's 64 cellState bytes from levels.pak in row-major order.
        byte[] layout = ResourceUtils.readResourceEntry("/levels.pak", PuzzleCanvas.stage);
        for (int row = 0; row < 8; row++) {
          for (int col = 0; col < 8; col++) {
            this.cellState[col][row] = layout[(col + row * 8)];
          }
        }
        // goal and progress both start at the stage's time, so the bar starts full.
        this.goal = PuzzleCanvas.puzzleTimes[PuzzleCanvas.stage];
        this.progress = PuzzleCanvas.puzzleTimes[PuzzleCanvas.stage];
        this.pieceKinds = 4;
        while (true) {
          for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
              // Wall cells get the empty figure and are left out of the random fill and the
              // re-rolls.
              if (this.cellState[col][row] != 3)
                this.cells[col][row] = this.pieceTemplates[ResourceUtils.randomInt(0, this.pieceKinds)].copy();
              else {
                this.cells[col][row] = this.pieceTemplates[8].copy();
              }
            }
          }
          while (markMatches()) {
            for (int row = 0; row < 8; row++) {
              for (int col = 0; col < 8; col++) {
                if (this.cellState[col][row] == 3)
                  continue;
                if ((this.cells[col][row].pieceState[0] != 0) || (this.cells[col][row].pieceState[1] != 0))
                {
                  this.cells[col][row] = this.pieceTemplates[ResourceUtils.randomInt(0, this.pieceKinds)].copy();
                }
              }
            }
          }

          if (!isStuck()) {
            // The bar restarts from empty and eases up to full.
            this.barShown = 0;
            updateBar();
            this.elapsed = 0;
            break;
          }
        }

      }

      // Every view goes back to the shared flashEffect, every piece to its cell, and every cell
      // background is painted into the buffer by cellState.
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          this.cellViews[col][row] = this.flashEffect;
          this.cells[col][row].setPosition(boardX + col * 22 << 8, 63 + row * 22 << 8);
          if (this.cellState[col][row] == 3)
            this.cellSprites.drawAt(this.bufferGraphics, 3, boardX + col * 22, 63 + row * 22);
          else if ((this.cellState[col][row] != 1) && (this.cellState[col][row] != 2)) {
            if (this.cellState[col][row] == 0)
            {
              this.cellSprites.drawAt(this.bufferGraphics, col + row & 0x1, boardX + col * 22, 63 + row * 22);
            }
          }
          else
            this.cellSprites.drawAt(this.bufferGraphics, 2, boardX + col * 22, 63 + row * 22);
        }
      }
      // The tutorial runs only when stage 0 starts with assist on; any other start clears assist
      // and goes to the intro.
      if (((PuzzleCanvas.mode == 1) || (PuzzleCanvas.mode == 2)) && (PuzzleCanvas.stage == 0) && (this.assistMode)) {
        this.nextState = 12;
        updateBar();
      }
      else if ((PuzzleCanvas.mode == 0) && (PuzzleCanvas.stage == 0) && (this.assistMode)) {
        this.nextState = 12;
        updateBar();
      } else {
        this.assistMode = false;
        this.nextState = 1;
      }
      break;
    default:
      break;
    }

    // Kind-7 pieces play sequence 1 each update, except in sequences 5, 6 or 3, under the cursor
    // in states 2 and 3, and during the last 7 counts of a countdown.
    if ((this.state != 0) && (this.state != 1))
    {
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          if ((this.cells[col][row].kind == 7) && (this.cells[col][row].seqIndex != 5) && (this.cells[col][row].seqIndex != 6) && (this.cells[col][row].seqIndex != 3) && (((this.state != 2) && (this.state != 3)) || (this.cursorX != col) || (this.cursorY != row)) && ((this.cells[col][row].pieceState[4] == 0) || (this.cells[col][row].pieceState[4] > 7)))
          {
            this.cells[col][row].selectSequence(1);
            refreshCell(col, row, 1);
          }
        }
      }
    }

    // The hint markers follow hintCells, 3 px right of each cell's corner, while flashTimer runs
    // down.
    if (this.flashTimer > 0) {
      this.hintSpriteA.setPosition(boardX + this.hintCells[0][0] * 22 + 3 << 8, 63 + this.hintCells[0][1] * 22 << 8);
      this.hintSpriteA.update();
      this.hintSpriteB.setPosition(boardX + this.hintCells[1][0] * 22 + 3 << 8, 63 + this.hintCells[1][1] * 22 << 8);
      this.hintSpriteB.update();
      this.flashTimer -= 1;
    }
    // Bar easing continues on later updates until the shown width matches the target.
    if ((this.state != 0) && (this.barShown != this.targetBar))
      updateBar();
  }

  /**
   * Draws the buffer, then, clipped to the board, pieces flagged in pieceState[3], live effects,
   * the sliding piece and the cursor; then hint markers, the low warning, banner, combo number,
   * status text, the tutorial panel and the suspend or pause overlay.
   */
  public final void paint(Graphics graphics) {
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    graphics.drawImage(this.buffer, PuzzleCanvas.offsetX, PuzzleCanvas.offsetY, 20);
    graphics.setClip(PuzzleCanvas.offsetX + boardX, PuzzleCanvas.offsetY + 63, 176, 176);

    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {
        // Empty cells are made invisible so their figures draw nothing.
        if (this.cells[j][i].kind != -1) {
          if (this.cells[j][i].pieceState[3] == 1) {
            this.cells[j][i].render(graphics);
            // Each flag covers one paint, so a moving piece must be flagged again by every update
            // to stay visible over the buffer.
            this.cells[j][i].pieceState[3] = 0;
          }
        }
        else this.cells[j][i].visible = false;
      }
    }

    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {
        // Effects are drawn for specials (flag 1), kind-7 targets (flag 4) and any burst still in
        // sequence 1.
        if ((this.cells[j][i].pieceState[1] == 1) || (this.cells[j][i].pieceState[1] == 4) || (this.cellViews[j][i].seqIndex == 1))
        {
          this.cellViews[j][i].render(graphics);
        }
      }
    }
    // The sliding piece is drawn a second time last so it stays above its neighbour.
    if ((this.state == 4) || (this.state == 5))
      this.cells[this.selectX][this.selectY].render(graphics);
    this.cursorSprite.render(graphics);
    // clipArea resets the clip after the board clip for the HUD drawing below.
    GameCanvas.clipArea(graphics);

    if (this.flashTimer > 0) {
      this.hintSpriteA.render(graphics);
      this.hintSpriteB.render(graphics);
    }

    // Low warning in modes 2 and 0 when progress is below a fifth of goal; image 5 or 6 by
    // direction, so it alternates every update.
    if (((PuzzleCanvas.mode == 2) || (PuzzleCanvas.mode == 0)) && (this.progress < this.goal / 5)) {
      this.hudSprites.drawAt(graphics, this.direction == 1 ? 5 : 6, PuzzleCanvas.offsetX + (PuzzleCanvas.screenWidth - 10 >> 1), PuzzleCanvas.offsetY + 263);
    }

    this.bannerSprite.render(graphics);

    // The combo number is drawn beside the banner only while it is moving.
    if ((this.comboLevel > 2) && (this.bannerSprite.velY != 0)) {
      ResourceUtils.drawAlignedSpriteText(graphics, this.numberFont, '0', -3, new StringBuffer().append(this.comboLevel).toString(), PuzzleCanvas.offsetX + PuzzleCanvas.screenWidth / 2 + 18, PuzzleCanvas.offsetY + this.bannerSprite.drawY, 0, 0, 6);
    }

    drawStatus(graphics);

    if (this.showPanel) {
      drawHeader(graphics, this.panelY);
    }

    // The assist label blinks with idleTimer.
    if ((this.assistMode) && (this.idleTimer < 10))
    {
      ResourceUtils.drawImageAligned(graphics, this.messageSprites.getImage(10), PuzzleCanvas.offsetX, PuzzleCanvas.offsetY, PuzzleCanvas.screenWidth - 2, PuzzleCanvas.screenHeight - 2, 0, 24);
    }

    // Suspended: the board is blacked out so no pieces show, the panel is redrawn over it, and
    // message images 6 and 5 are placed on the board.
    if (ResourceUtils.suspended) {
      ResourceUtils.fillRect(graphics, PuzzleCanvas.offsetX + boardX, PuzzleCanvas.offsetY + 63, 176, 176, -16777216);
      if (this.showPanel)
        drawHeader(graphics, this.panelY);
      ResourceUtils.drawImageAligned(graphics, this.messageSprites.getImage(6), PuzzleCanvas.offsetX + boardX, PuzzleCanvas.offsetY + 63, 176, 176, 0, 40);

      ResourceUtils.drawImageAligned(graphics, this.messageSprites.getImage(5), PuzzleCanvas.offsetX + boardX, PuzzleCanvas.offsetY + 63, 176, 176, 0, 3);
    }
    else if (this.paused) {
      // Paused: the same black-out with message images 7, 8 and 9.
      ResourceUtils.fillRect(graphics, PuzzleCanvas.offsetX + boardX, PuzzleCanvas.offsetY + 63, 176, 176, -16777216);
      if (this.showPanel) {
        drawHeader(graphics, this.panelY);
      }
      ResourceUtils.drawImageAligned(graphics, this.messageSprites.getImage(7), PuzzleCanvas.offsetX + boardX, PuzzleCanvas.offsetY + 63, 176, 176, 0, 3);

      ResourceUtils.drawImageAligned(graphics, this.messageSprites.getImage(8), PuzzleCanvas.offsetX + boardX, PuzzleCanvas.offsetY + 63, 176, 176, 0, 36);

      ResourceUtils.drawImageAligned(graphics, this.messageSprites.getImage(9), PuzzleCanvas.offsetX + boardX, PuzzleCanvas.offsetY + 63, 176, 176, 0, 40);
    }
  }

  public final void showNotify()
  {
  }

  public final void hideNotify()
  {
  }

  /**
   * Tutorial panel from y top to the bottom of the area: black fill, HUD image 7 at the left and
   * again at the right edge through drawRegionAt, and the text 6 px in from the left and top.
   */
  private void drawHeader(Graphics graphics, int top) {
    ResourceUtils.fillRect(graphics, PuzzleCanvas.offsetX, PuzzleCanvas.offsetY + top, PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight - top, -16777216);

    this.hudSprites.drawAt(graphics, 7, PuzzleCanvas.offsetX, PuzzleCanvas.offsetY + top);

    this.hudSprites.drawRegionAt(graphics, 7, PuzzleCanvas.offsetX + PuzzleCanvas.screenWidth - this.hudSprites.getWidth(7), PuzzleCanvas.offsetY + top, 2);

    this.textBox.drawAt(graphics, PuzzleCanvas.offsetX + 6, PuzzleCanvas.offsetY + top + 6);
  }

  /**
   * Marks every horizontal and vertical run of three or more equal kinds (not empty, not kind 7)
   * with pieceState[0] = 1 and returns whether any run exists. In a run of four one middle piece
   * becomes a fresh special (flag 5, unmarked so it stays); longer runs flag a piece with 2 to
   * become kind 7. Marked specials then mark their special neighbours until the chain stops;
   * existing flags are cleared only on pieces picked to change.
   */
  private boolean markMatches()
  {
    boolean found = false;
    boolean spreading = true;

    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 6; j++) {
        if ((this.cells[j][i].kind != -1) && 
          (this.cells[j][i].kind != 7) && 
          (this.cells[j][i].kind == this.cells[(j + 1)][i].kind))
        {
          // Example: cells 2-5 of a row are equal, state 7, none locked: j reaches 3 and cells 2-4
          // are marked, j becomes 4 and cell 5 is marked, and cell 4 (j) becomes flag 5 and is
          // unmarked.
          j++;
          if (this.cells[j][i].kind == this.cells[(j + 1)][i].kind) {
            for (int k = -1; k < 2; k++) {
              this.cells[(j + k)][i].pieceState[0] = 1;
            }
            j++;
            if ((j + 1 < 8) && (this.cells[j][i].kind == this.cells[(j + 1)][i].kind)) {
              this.cells[(j + 1)][i].pieceState[0] = 1;

              if ((this.cells[j][i].pieceState[1] == 0) && (this.cells[(j - 1)][i].pieceState[1] == 0)) {
                // The later of the middle pair is chosen when settling (state 7) on an unlocked
                // cell or when it is in the cursor's column, otherwise the earlier one if
                // unlocked; if one is already special, the other becomes special if unlocked.
                if (((this.cellState[j][i] != 2) && (this.state == 7)) || (j == this.cursorX)) {
                  this.cells[j][i].pieceState[1] = 5;
                  this.cells[j][i].pieceState[0] = 0;
                } else if (this.cellState[(j - 1)][i] != 2) {
                  this.cells[(j - 1)][i].pieceState[1] = 5;
                  this.cells[(j - 1)][i].pieceState[0] = 0;
                }
              }
              else if ((this.cells[j][i].pieceState[1] == 0) && (this.cellState[j][i] != 2)) {
                this.cells[j][i].pieceState[1] = 5;
              } else if ((this.cells[(j - 1)][i].pieceState[1] == 0) && (this.cellState[(j - 1)][i] != 2)) {
                this.cells[(j - 1)][i].pieceState[1] = 5;
              }
              j++;
              // In longer runs each further equal cell is marked, and the cell two before it is
              // flagged 2 unless it is a flag-1 special or locked.
              while ((j + 1 < 8) && (this.cells[j][i].kind == this.cells[(j + 1)][i].kind)) {
                this.cells[(j + 1)][i].pieceState[0] = 1;
                if ((this.cells[(j - 1)][i].pieceState[1] == 1) || (this.cellState[(j - 1)][i] == 2)) {
                  j++;
                }
                else {
                  this.cells[(j - 1)][i].pieceState[1] = 2;
                  this.cells[(j - 1)][i].pieceState[0] = 0;
                  j++;
                }
              }
            }

            found = true;

          }
        }
      }
    }
    // The same scan down each column; pieces flagged 5 are left unmarked so a special made by a
    // row run survives a crossing column run.
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 6; j++) {
        if ((this.cells[i][j].kind != -1) && 
          (this.cells[i][j].kind != 7) && 
          (this.cells[i][j].kind == this.cells[i][(j + 1)].kind))
        {
          j++;
          if (this.cells[i][j].kind == this.cells[i][(j + 1)].kind) {
            for (int k = -1; k < 2; k++) {
              if (this.cells[i][(j + k)].pieceState[1] != 5) {
                this.cells[i][(j + k)].pieceState[0] = 1;
              }
            }
            j++;
            if ((j + 1 < 8) && (this.cells[i][j].kind == this.cells[i][(j + 1)].kind)) {
              if (this.cells[i][(j + 1)].pieceState[1] != 5) {
                this.cells[i][(j + 1)].pieceState[0] = 1;
              }

              if ((this.cells[i][j].pieceState[1] == 0) && (this.cells[i][(j - 1)].pieceState[1] == 0)) {
                if (((this.cellState[i][j] != 2) && (this.state == 7)) || (j == this.cursorY)) {
                  this.cells[i][j].pieceState[1] = 5;
                  this.cells[i][j].pieceState[0] = 0;
                } else if (this.cellState[i][(j - 1)] != 2) {
                  this.cells[i][(j - 1)].pieceState[1] = 5;
                  this.cells[i][(j - 1)].pieceState[0] = 0;
                }
              }
              else if ((this.cells[i][j].pieceState[1] == 0) && (this.cellState[i][j] != 2)) {
                this.cells[i][j].pieceState[1] = 5;
              } else if ((this.cells[i][(j - 1)].pieceState[1] == 0) && (this.cellState[i][(j - 1)] != 2)) {
                this.cells[i][(j - 1)].pieceState[1] = 5;
              }
              j++;
              while ((j + 1 < 8) && (this.cells[i][j].kind == this.cells[i][(j + 1)].kind)) {
                if (this.cells[i][(j + 1)].pieceState[1] != 5) {
                  this.cells[i][(j + 1)].pieceState[0] = 1;
                }
                if ((this.cells[i][(j - 1)].pieceState[1] == 1) || (this.cellState[i][(j - 1)] == 2)) {
                  j++;
                }
                else {
                  this.cells[i][(j - 1)].pieceState[1] = 2;
                  this.cells[i][(j - 1)].pieceState[0] = 0;
                  j++;
                }
              }
            }

            found = true;

          }
        }
      }
    }
    // Chain pass: any marked special (1 or 5) marks all eight neighbours that are special,
    // repeated until a full pass adds nothing.
    while (spreading) {
      spreading = false;
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 8; j++) {
          if ((this.cells[i][j].pieceState[0] != 1) || ((this.cells[i][j].pieceState[1] != 1) && (this.cells[i][j].pieceState[1] != 5)))
          {
            continue;
          }
          for (int k = -1; k < 2; k++) {
            for (int m = -1; m < 2; m++)
              if ((i + k > -1) && (j + m > -1) && (i + k < 8) && (j + m < 8) && (this.cells[(i + k)][(j + m)].pieceState[0] != 1) && ((this.cells[(i + k)][(j + m)].pieceState[1] == 1) || (this.cells[(i + k)][(j + m)].pieceState[1] == 5)))
              {
                this.cells[(i + k)][(j + m)].pieceState[0] = 1;
                spreading = true;
              }
          }
        }
      }
    }
    return found;
  }

  /**
   * Scores the current clear into progress and totalScore. State 6: each marked piece gives 1
   * score and 1 progress (8 and 4 if special), a fresh special 3 and 2, a piece becoming kind 7 5
   * and 3. State 8: each counting piece 1 and 1 (8 and 4 if special), plus 9 and 3 for the swap.
   * Above level 2, comboLevel adds (level - 2) * 6 progress and multiplies the score: three plain
   * pieces at level 3 give 9 and 9.
   */
  private void awardBonus() {
    int gained = 0;
    int score = 0;
    if (this.state == 6) {
      for (int i = 0; i < 8; i++) {
        for (int m = 0; m < 8; m++)
          if (this.cells[m][i].pieceState[0] == 1) {
            score++;
            gained++;
            if ((this.cells[m][i].pieceState[1] == 1) || (this.cells[m][i].pieceState[1] == 5)) {
              score += 7;
              gained += 3;
            }
          } else if (this.cells[m][i].pieceState[1] == 5) {
            score += 3;
            gained += 2;
          } else if (this.cells[m][i].pieceState[1] == 2) {
            score += 5;
            gained += 3;
          }
      }
    } else if (this.state == 8) {
      for (int i = 0; i < 8; i++) {
        for (int m = 0; m < 8; m++)
          if (this.cells[m][i].pieceState[4] > 0) {
            score++;
            gained++;
            if (this.cells[m][i].pieceState[1] == 1) {
              score += 7;
              gained += 3;
            }
          }
      }
      score += 9;
      gained += 3;
    }
    this.progress += gained + (this.comboLevel > 2 ? (this.comboLevel - 2) * 6 : 0);
    PuzzleCanvas.totalScore += score * (this.comboLevel > 2 ? this.comboLevel : 1);
    updateBar();
  }

  /**
   * Starts count 8 on every flag-1 special touching a counting special, repeating until none is
   * added, so touching specials chain-explode in state 8.
   */
  private void spreadFlash() {
    boolean changed = true;
    while (changed) {
      changed = false;
      for (int j = 0; j < 8; j++)
        for (int k = 0; k < 8; k++)
          if ((this.cells[j][k].pieceState[4] > 0) && (this.cells[j][k].pieceState[1] == 1)) {
            for (int dx = -1; dx < 2; dx++)
              for (int dy = -1; dy < 2; dy++)
                if ((j + dx > -1) && (k + dy > -1) && (j + dx < 8) && (k + dy < 8) && (this.cells[(j + dx)][(k + dy)].pieceState[4] == 0) && (this.cells[(j + dx)][(k + dy)].pieceState[1] == 1))
                {
                  this.cells[(j + dx)][(k + dy)].pieceState[4] = 8;
                  changed = true;
                }
          }
    }
  }

  /**
   * Draws the stage as group:level (stage / 5 + 1 and stage % 5 + 1, so stage 12 shows 3:3) in
   * every mode, and the total score in modes 1 and 2.
   */
  private void drawStatus(Graphics graphics) {
    int group = PuzzleCanvas.stage / 5 + 1;
    int level = PuzzleCanvas.stage % 5 + 1;
    if ((PuzzleCanvas.mode == 1) || (PuzzleCanvas.mode == 2))
    {
      ResourceUtils.drawAlignedSpriteText(graphics, this.titleFont, '0', 3, new StringBuffer().append(group).append(":").append(level).toString(), levelLabelX, levelLabelY, 0, 0, 33);

      ResourceUtils.drawAlignedSpriteText(graphics, this.titleFont, '0', -1, new StringBuffer().append(PuzzleCanvas.totalScore).toString(), scoreLabelX, scoreLabelY, 0, 0, 40);

    }
    else if (PuzzleCanvas.mode == 0)
    {
      ResourceUtils.drawAlignedSpriteText(graphics, this.titleFont, '0', 3, new StringBuffer().append(group).append(":").append(level).toString(), levelLabelX, levelLabelY, 0, 0, 33);
    }
  }

  /**
   * Sets targetBar to progress as a share of full (the stage target in mode 1, goal otherwise),
   * clamped to 0..image width, moves barShown a quarter of the way there, or 1 px when closer than
   * 4, and redraws the bar into the buffer. With a 120-px image and progress 150 of 300 the target
   * is 60, and from 0 the shown width goes 15, 26, 34, and so on.
   */
  private void updateBar() {
    int full = PuzzleCanvas.mode == 1 ? PuzzleCanvas.classicTargets[PuzzleCanvas.stage] : this.goal;
    // The << 8 and >> 8 cancel out, giving width * progress / full rounded down.
    if ((this.progress > 0) && (this.progress < full))
      this.targetBar = (this.hudSprites.getWidth(4) * (this.progress << 8) / full >> 8);
    else if (this.progress >= full)
      this.targetBar = this.hudSprites.getWidth(4);
    else if (this.progress <= 0) {
      this.targetBar = 0;
    }
    if (this.targetBar != this.barShown) {
      if (Math.abs(this.targetBar - this.barShown) < 4) {
        if (this.barShown >= this.targetBar)
          this.barShown -= 1;
        else
          this.barShown += 1;
      }
      else this.barShown += ((this.targetBar - this.barShown) / 4);
    }

    // The bar background is always redrawn first, so a shrinking fill leaves no trace.
    this.hudSprites.drawAt(this.bufferGraphics, 3, 21 + (PuzzleCanvas.screenWidth - 176 >> 1), 243);

    if (this.barShown > 0)
      ResourceUtils.drawImageRegion(this.bufferGraphics, this.hudSprites.getImage(4), 0, 0, this.barShown, this.hudSprites.getHeight(4), barX, 246);
  }

  /**
   * Returns true when no single swap can make a run of three. Along rows, then columns, it looks
   * for a pair with a third equal piece diagonally beside either end or two cells beyond it, or a
   * gap pattern with an equal piece beside the gap; the cell moved into must be neither wall nor
   * locked and the piece moved must not be locked. Meeting a kind-7 piece in the scan returns
   * false at once.
   */
  private boolean isStuck()
  {
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 7; j++) {
        if (this.cells[j][i].kind == 7)
          return false;
        if ((this.cells[j][i].kind != -1) && (this.cells[j][i].kind == this.cells[(j + 1)][i].kind))
        {
          // Pair at j and j+1: the cell before the pair is the one a third piece would move into.
          if ((j > 0) && (this.cellState[(j - 1)][i] != 3) && (this.cellState[(j - 1)][i] != 2)) {
            if ((i > 0) && (this.cells[j][i].kind == this.cells[(j - 1)][(i - 1)].kind) && (this.cellState[(j - 1)][(i - 1)] != 2))
            {
              return false;
            }
            if ((i + 1 < 8) && (this.cells[j][i].kind == this.cells[(j - 1)][(i + 1)].kind) && (this.cellState[(j - 1)][(i + 1)] != 2))
            {
              return false;
            }
            if ((j - 1 > 0) && (this.cells[j][i].kind == this.cells[(j - 2)][i].kind) && (this.cellState[(j - 2)][i] != 2))
            {
              return false;
            }
          }
          // The cell after the pair is the other place a third piece could move into.
          if ((j + 2 < 8) && (this.cellState[(j + 2)][i] != 3) && (this.cellState[(j + 2)][i] != 2))
          {
            if ((i > 0) && (this.cells[j][i].kind == this.cells[(j + 2)][(i - 1)].kind) && (this.cellState[(j + 2)][(i - 1)] != 2))
            {
              return false;
            }
            if ((i + 1 < 8) && (this.cells[j][i].kind == this.cells[(j + 2)][(i + 1)].kind) && (this.cellState[(j + 2)][(i + 1)] != 2))
            {
              return false;
            }
            if ((j + 3 < 8) && (this.cells[j][i].kind == this.cells[(j + 3)][i].kind) && (this.cellState[(j + 3)][i] != 2))
            {
              return false;
            }
          }

          // Skips the second cell of the pair.
          j++;
        }
        else if ((j + 2 < 8) && (this.cells[j][i].kind != -1) && (this.cells[j][i].kind == this.cells[(j + 2)][i].kind) && (this.cellState[(j + 1)][i] != 3) && (this.cellState[(j + 1)][i] != 2))
        {
          // Gap pattern: equal pieces at j and j+2 with a movable gap between; a matching piece
          // above or below the gap completes it.
          if ((i > 0) && (this.cells[j][i].kind == this.cells[(j + 1)][(i - 1)].kind) && (this.cellState[(j + 1)][(i - 1)] != 2))
          {
            return false;
          }
          if ((i + 1 < 8) && (this.cells[j][i].kind == this.cells[(j + 1)][(i + 1)].kind) && (this.cellState[(j + 1)][(i + 1)] != 2))
          {
            return false;
          }
        }
      }
    }
    // The same tests down each column, with the grid indexes swapped.
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 7; j++) {
        if (this.cells[i][j].kind == 7)
          return false;
        if ((this.cells[i][j].kind != -1) && (this.cells[i][j].kind == this.cells[i][(j + 1)].kind))
        {
          if ((j > 0) && (this.cellState[i][(j - 1)] != 3) && (this.cellState[i][(j - 1)] != 2)) {
            if ((i > 0) && (this.cells[i][j].kind == this.cells[(i - 1)][(j - 1)].kind) && (this.cellState[(i - 1)][(j - 1)] != 2))
            {
              return false;
            }
            if ((i + 1 < 8) && (this.cells[i][j].kind == this.cells[(i + 1)][(j - 1)].kind) && (this.cellState[(i + 1)][(j - 1)] != 2))
            {
              return false;
            }
            if ((j - 1 > 0) && (this.cells[i][j].kind == this.cells[i][(j - 2)].kind) && (this.cellState[i][(j - 2)] != 2))
            {
              return false;
            }
          }
          if ((j + 2 < 8) && (this.cellState[i][(j + 2)] != 3) && (this.cellState[i][(j + 2)] != 2))
          {
            if ((i > 0) && (this.cells[i][j].kind == this.cells[(i - 1)][(j + 2)].kind) && (this.cellState[(i - 1)][(j + 2)] != 2))
            {
              return false;
            }
            if ((i + 1 < 8) && (this.cells[i][j].kind == this.cells[(i + 1)][(j + 2)].kind) && (this.cellState[(i + 1)][(j + 2)] != 2))
            {
              return false;
            }
            if ((j + 3 < 8) && (this.cells[i][j].kind == this.cells[i][(j + 3)].kind) && (this.cellState[i][(j + 3)] != 2))
            {
              return false;
            }
          }

          j++;
        }
        else if ((j + 2 < 8) && (this.cells[i][j].kind != -1) && (this.cells[i][j].kind == this.cells[i][(j + 2)].kind) && (this.cellState[i][(j + 1)] != 3) && (this.cellState[i][(j + 1)] != 2))
        {
          if ((i > 0) && (this.cells[i][j].kind == this.cells[(i - 1)][(j + 1)].kind) && (this.cellState[(i - 1)][(j + 1)] != 2))
          {
            return false;
          }
          if ((i + 1 < 8) && (this.cells[i][j].kind == this.cells[(i + 1)][(j + 1)].kind) && (this.cellState[(i + 1)][(j + 1)] != 2))
          {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Swaps two cells together with their views and keeps the swap only when markMatches then finds
   * a run, leaving its marks for state 6; otherwise it swaps back and returns false. When no run
   * is found markMatches sets no marks, so a refused swap leaves no flags behind.
   */
  private boolean trySwap(int x1, int y1, int x2, int y2)
  {
    Figure temp = this.cells[x1][y1];
    this.cells[x1][y1] = this.cells[x2][y2];
    this.cells[x2][y2] = temp;
    temp = this.cellViews[x1][y1];
    this.cellViews[x1][y1] = this.cellViews[x2][y2];
    this.cellViews[x2][y2] = temp;
    if (markMatches()) {
      return true;
    }
    temp = this.cells[x1][y1];
    this.cells[x1][y1] = this.cells[x2][y2];
    this.cells[x2][y2] = temp;
    temp = this.cellViews[x1][y1];
    this.cellViews[x1][y1] = this.cellViews[x2][y2];
    this.cellViews[x2][y2] = temp;
    return false;
  }

  /**
   * The same pattern scan as isStuck, but it records the first swap found in hintCells ([0] the
   * cell to move into, [1] the piece to move) and returns true; a kind-7 piece is hinted on its
   * own cell. Both offsets apply to every row and column scanned, so findHint(5, 3) covers only
   * rows 5-7 from column 3 in the row pass. hintCells[0] may be changed even when false is
   * returned.
   */
  private boolean findHint(int outerStart, int innerStart)
  {
    for (int i = outerStart; i < 8; i++) {
      for (int j = innerStart; j < 7; j++) {
        // A kind-7 piece can always be swapped, so it is a hint on its own.
        if (this.cells[j][i].kind == 7) {
          this.hintCells[0][0] = j;
          this.hintCells[0][1] = i;
          this.hintCells[1][0] = j;
          this.hintCells[1][1] = i;
          return true;
        }
        if ((this.cells[j][i].kind != -1) && (this.cells[j][i].kind == this.cells[(j + 1)][i].kind))
        {
          // The cell before the pair is stored first; the second point is filled only when a
          // matching piece is found.
          if ((j > 0) && (this.cellState[(j - 1)][i] != 3) && (this.cellState[(j - 1)][i] != 2)) {
            this.hintCells[0][0] = (j - 1);
            this.hintCells[0][1] = i;
            if ((i > 0) && (this.cells[j][i].kind == this.cells[(j - 1)][(i - 1)].kind) && (this.cellState[(j - 1)][(i - 1)] != 2))
            {
              this.hintCells[1][0] = (j - 1);
              this.hintCells[1][1] = (i - 1);
              return true;
            }
            if ((i + 1 < 8) && (this.cells[j][i].kind == this.cells[(j - 1)][(i + 1)].kind) && (this.cellState[(j - 1)][(i + 1)] != 2))
            {
              this.hintCells[1][0] = (j - 1);
              this.hintCells[1][1] = (i + 1);
              return true;
            }
            if (j - 1 > 0) {
              this.hintCells[0][0] = (j - 1);
              this.hintCells[0][1] = i;
              if ((this.cells[j][i].kind == this.cells[(j - 2)][i].kind) && (this.cellState[(j - 2)][i] != 2))
              {
                this.hintCells[1][0] = (j - 2);
                this.hintCells[1][1] = i;
                return true;
              }
            }
          }
          // Same search for the cell after the pair.
          if ((j + 2 < 8) && (this.cellState[(j + 2)][i] != 3) && (this.cellState[(j + 2)][i] != 2))
          {
            this.hintCells[0][0] = (j + 2);
            this.hintCells[0][1] = i;
            if ((i > 0) && (this.cells[j][i].kind == this.cells[(j + 2)][(i - 1)].kind) && (this.cellState[(j + 2)][(i - 1)] != 2))
            {
              this.hintCells[1][0] = (j + 2);
              this.hintCells[1][1] = (i - 1);
              return true;
            }
            if ((i + 1 < 8) && (this.cells[j][i].kind == this.cells[(j + 2)][(i + 1)].kind) && (this.cellState[(j + 2)][(i + 1)] != 2))
            {
              this.hintCells[1][0] = (j + 2);
              this.hintCells[1][1] = (i + 1);
              return true;
            }
            if (j + 3 < 8) {
              this.hintCells[0][0] = (j + 2);
              this.hintCells[0][1] = i;
              if ((this.cells[j][i].kind == this.cells[(j + 3)][i].kind) && (this.cellState[(j + 3)][i] != 2))
              {
                this.hintCells[1][0] = (j + 3);
                this.hintCells[1][1] = i;
                return true;
              }
            }

          }

          j++;
        }
        else if ((j + 2 < 8) && (this.cells[j][i].kind != -1) && (this.cells[j][i].kind == this.cells[(j + 2)][i].kind) && (this.cellState[(j + 1)][i] != 3) && (this.cellState[(j + 1)][i] != 2))
        {
          // Gap pattern: the gap cell is the target and a matching piece above or below it the one
          // to move.
          this.hintCells[0][0] = (j + 1);
          this.hintCells[0][1] = i;
          if ((i > 0) && (this.cells[j][i].kind == this.cells[(j + 1)][(i - 1)].kind) && (this.cellState[(j + 1)][(i - 1)] != 2))
          {
            this.hintCells[1][0] = (j + 1);
            this.hintCells[1][1] = (i - 1);
            return true;
          }
          if ((i + 1 < 8) && (this.cells[j][i].kind == this.cells[(j + 1)][(i + 1)].kind) && (this.cellState[(j + 1)][(i + 1)] != 2))
          {
            this.hintCells[1][0] = (j + 1);
            this.hintCells[1][1] = (i + 1);
            return true;
          }
        }
      }
    }
    // The same search down each column.
    for (int i = outerStart; i < 8; i++) {
      for (int j = innerStart; j < 7; j++) {
        if (this.cells[i][j].kind == 7) {
          this.hintCells[0][0] = i;
          this.hintCells[0][1] = j;
          this.hintCells[1][0] = i;
          this.hintCells[1][1] = j;
          return true;
        }
        if ((this.cells[i][j].kind != -1) && (this.cells[i][j].kind == this.cells[i][(j + 1)].kind))
        {
          if ((j > 0) && (this.cellState[i][(j - 1)] != 3) && (this.cellState[i][(j - 1)] != 2)) {
            this.hintCells[0][0] = i;
            this.hintCells[0][1] = (j - 1);
            if ((i > 0) && (this.cells[i][j].kind == this.cells[(i - 1)][(j - 1)].kind) && (this.cellState[(i - 1)][(j - 1)] != 2))
            {
              this.hintCells[1][0] = (i - 1);
              this.hintCells[1][1] = (j - 1);
              return true;
            }
            if ((i + 1 < 8) && (this.cells[i][j].kind == this.cells[(i + 1)][(j - 1)].kind) && (this.cellState[(i + 1)][(j - 1)] != 2))
            {
              this.hintCells[1][0] = (i + 1);
              this.hintCells[1][1] = (j - 1);
              return true;
            }
            if (j - 1 > 0) {
              this.hintCells[0][0] = i;
              this.hintCells[0][1] = (j - 1);
              if ((this.cells[i][j].kind == this.cells[i][(j - 2)].kind) && (this.cellState[i][(j - 2)] != 2))
              {
                this.hintCells[1][0] = i;
                this.hintCells[1][1] = (j - 2);
                return true;
              }
            }
          }
          if ((j + 2 < 8) && (this.cellState[i][(j + 2)] != 3) && (this.cellState[i][(j + 2)] != 2))
          {
            this.hintCells[0][0] = i;
            this.hintCells[0][1] = (j + 2);
            if ((i > 0) && (this.cells[i][j].kind == this.cells[(i - 1)][(j + 2)].kind) && (this.cellState[(i - 1)][(j + 2)] != 2))
            {
              this.hintCells[1][0] = (i - 1);
              this.hintCells[1][1] = (j + 2);
              return true;
            }
            if ((i + 1 < 8) && (this.cells[i][j].kind == this.cells[(i + 1)][(j + 2)].kind) && (this.cellState[(i + 1)][(j + 2)] != 2))
            {
              this.hintCells[1][0] = (i + 1);
              this.hintCells[1][1] = (j + 2);
              return true;
            }
            if (j + 3 < 8) {
              this.hintCells[0][0] = i;
              this.hintCells[0][1] = (j + 2);
              if ((this.cells[i][j].kind == this.cells[i][(j + 3)].kind) && (this.cellState[i][(j + 3)] != 2))
              {
                this.hintCells[1][0] = i;
                this.hintCells[1][1] = (j + 3);
                return true;
              }
            }
          }
          j++;
        }
        else if ((j + 2 < 8) && (this.cells[i][j].kind != -1) && (this.cells[i][j].kind == this.cells[i][(j + 2)].kind) && (this.cellState[i][(j + 1)] != 3) && (this.cellState[i][(j + 1)] != 2))
        {
          this.hintCells[0][0] = i;
          this.hintCells[0][1] = (j + 1);
          if ((i > 0) && (this.cells[i][j].kind == this.cells[(i - 1)][(j + 1)].kind) && (this.cellState[(i - 1)][(j + 1)] != 2))
          {
            this.hintCells[1][0] = (i - 1);
            this.hintCells[1][1] = (j + 1);
            return true;
          }
          if ((i + 1 < 8) && (this.cells[i][j].kind == this.cells[(i + 1)][(j + 1)].kind) && (this.cellState[(i + 1)][(j + 1)] != 2))
          {
            this.hintCells[1][0] = (i + 1);
            this.hintCells[1][1] = (j + 1);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Scans from a random start first, then from (0, 0) when that finds nothing.
   */
  private void showHint() {
    if (!findHint(ResourceUtils.randomInt(0, 7), ResourceUtils.randomInt(0, 7)))
      findHint(0, 0);
  }

  /**
   * Keeps the buffer in step with one cell. how 1 repaints the cell's background and flags the
   * piece for paint, how 2 only flags it, and both advance its animation one step; any other value
   * bakes a non-empty resting piece into the buffer.
   */
  private void refreshCell(int col, int row, int how)
  {
    if ((how == 1) || (how == 2)) {
      if (how == 1)
      {
        if ((this.cellState[col][row] == 1) || (this.cellState[col][row] == 2))
        {
          this.cellSprites.drawAt(this.bufferGraphics, 2, boardX + col * 22, 63 + row * 22);
        }
        else {
          this.cellSprites.drawAt(this.bufferGraphics, col + row & 0x1, boardX + col * 22, 63 + row * 22);
        }

      }

      this.cells[col][row].pieceState[3] = 1;
      this.cells[col][row].update();
    } else {
      // Empty cells are skipped here, so their background is left as it was.
      if (this.cells[col][row].kind != -1) {
        if ((this.cellState[col][row] == 1) || (this.cellState[col][row] == 2))
        {
          this.cellSprites.drawAt(this.bufferGraphics, 2, boardX + col * 22, 63 + row * 22);
        }
        else {
          this.cellSprites.drawAt(this.bufferGraphics, col + row & 0x1, boardX + col * 22, 63 + row * 22);
        }
        // The buffer uses area coordinates, so the screen offset is removed while drawing into it
        // and put back afterwards; the flag is cleared because the buffer now holds the piece.
        this.cells[col][row].setOffset(0, 0);
        this.cells[col][row].render(this.bufferGraphics);
        this.cells[col][row].setOffset(PuzzleCanvas.offsetX, PuzzleCanvas.offsetY);
        this.cells[col][row].pieceState[3] = 0;
      }
    }
  }
}
