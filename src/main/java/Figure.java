/*
 * Holds a sprite figure made of parts cut from one ImageList. addPart records each part's tile,
 * size, offset and flip and widens a shared bounding box. buildFrames turns every slot into a
 * one-part frame, and sequences list frame numbers to play. selectSequence, selectFrame and
 * nextFrame move seqIndex and frameIndex, which render follows to draw the current frame's parts
 * at drawX/drawY plus the part and figure offsets. Position is kept in fixedX/fixedY and turned
 * into drawX/drawY through SineTable.toIndex whenever it changes, and copy makes a figure that
 * shares the part and animation arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class Figure {

    public ImageList sheet;
    public byte mode;
    public byte kind;

    /**
     * Bounding box of all parts, kept as a minimum and a span. The start values 127 and -128 give
     * an implied maximum of 127 + -128 = -1, so the first part sets minX outright and sets the
     * maximum whenever it ends at 0 or beyond.
     */
    public byte minX = 127;
    public short spanX = -128;
    public byte minY = 127;
    public short spanY = -128;
    public byte pad = 0;
    public byte padY = 0;
    public int drawX = 0;
    public int drawY = 0;
    public byte rot = 0;

    public boolean visible = true;
    public boolean active = true;
    public boolean solid = true;
    public boolean enabled = true;
    public boolean locked = true;
    public boolean flipped = true;

    public int offsetX = 0;
    public int offsetY = 0;

    /**
     * Number of parts added so far. It is the next write index in addPart, and the animation calls
     * do nothing while it is 1 or less.
     */
    private byte count;
    /**
     * Number of part slots, equal to the slots argument; buildFrames makes this many frames.
     */
    private byte frameCount;

    public byte[] partWidth;
    public byte[] partHeight;
    public byte[] partOffX;
    public byte[] partOffY;
    public byte[] tileIds;
    public byte[] tileFlags;
    private byte cursor;
    private byte slotCount;
    public Tile[] parts;
    /**
     * Each frame lists the part indices drawn together. It stays empty until buildFrames runs, so
     * render needs buildFrames first.
     */
    private byte[][] frames;
    /**
     * Each sequence lists frame numbers in play order; seqIndex picks one and frameIndex is a
     * position in it.
     */
    private byte[][] sequences = new byte[0][];
    public short seqIndex;
    public short frameIndex;

    public int[] extraA;
    public int[] extraB;
    public int[] pieceState;

    public int velX;
    public int velY;
    public int auxA;
    public int auxB;

    public int fixedX;
    public int fixedY;

    private static final byte[][] FLIP_TABLE = {
        {0, 2, 1, 3, 6, 5, 4, 7}, {2, 0, 3, 1, 4, 7, 6, 5},
        {1, 3, 0, 2, 7, 4, 5, 6}, {3, 1, 2, 0, 5, 6, 7, 4},
        {6, 7, 4, 5, 3, 0, 2, 1}, {5, 4, 7, 6, 0, 3, 1, 2},
        {4, 5, 6, 7, 1, 2, 0, 3}, {7, 6, 5, 4, 2, 1, 3, 0}
    };

    /**
     * Used only by copy, which sets every field it needs afterwards.
     */
    private Figure() {
        this.minX = 127; this.spanX = -128;
        this.minY = 127; this.spanY = -128;
        this.pad = 0; this.padY = 0;
        this.drawX = 0; this.drawY = 0;
        this.rot = 0;
        this.visible = true; this.active = true;
        this.solid = true; this.enabled = true;
        this.locked = true; this.flipped = true;
        this.offsetX = 0; this.offsetY = 0;
        this.sequences = new byte[0][];
        this.seqIndex = 0; this.frameIndex = 0;
    }

    /**
     * Sizes the six per-part arrays to slots and parts to subSlots. Adding more than slots parts
     * throws ArrayIndexOutOfBoundsException.
     */
    public Figure(ImageList sheet, int kind, int slots, int subSlots) {
        this.sheet = sheet;
        this.kind = (byte) kind;
        this.frameCount = (byte) slots;
        this.count = 0;
        this.tileIds = new byte[slots];
        this.tileFlags = new byte[slots];
        this.partWidth = new byte[slots];
        this.partHeight = new byte[slots];
        this.partOffX = new byte[slots];
        this.partOffY = new byte[slots];
        this.slotCount = (byte) subSlots;
        this.cursor = 0;
        this.parts = new Tile[subSlots];
        this.frames = new byte[0][];
    }

    /**
     * Adds a part whose centre sits at the figure origin: the offset is minus half the drawn size,
     * with width and height swapped for flip values 4 and up. A 20x10 image gives (-10, -5) with
     * flip 0 and (-5, -10) with flip 4.
     */
    public final void centerShape(int id, int flip) {
        this.addPart(
            - ((flip < 4 ? this.sheet.getWidth(id) : this.sheet.getHeight(id)) >> 1),
            - ((flip < 4 ? this.sheet.getHeight(id) : this.sheet.getWidth(id)) >> 1),
            id, flip);
    }

    /**
     * Stores the part at index count. Offsets and sizes are narrowed to byte, so offsets wrap
     * outside -128..127, and sizes are read back with & 0xFF to allow up to 255.
     */
    public final void addPart(int dx, int dy, int id, int flip) {
        this.tileIds[this.count] = (byte) id;
        this.partHeight[this.count] = (byte) this.sheet.getHeight(id);
        this.partWidth[this.count] = (byte) this.sheet.getWidth(id);
        this.partOffX[this.count] = (byte) dx;
        this.partOffY[this.count] = (byte) dy;
        this.tileFlags[this.count] = (byte) flip;
        growBounds(this.partOffX[this.count], this.partOffY[this.count],
                   this.partWidth[this.count] & 0xFF, this.partHeight[this.count] & 0xFF);
        // The first part also adds the one-frame sequence {0}, so sequence 0 exists as soon as any
        // part does.
        if (this.count == 0) {
            this.addSequence(new byte[]{0});
        }
        this.count++;
    }

    /**
     * Widens the box to cover a part at (x, y) of size w by h, taking the old maximum before minX
     * and minY move. For example, minX 0 with span 10 and a part at x=-5 with w=8 gives maxX 10,
     * minX -5 and spanX 15.
     */
    private void growBounds(byte x, byte y, int w, int h) {
        int maxX = this.minX + this.spanX;
        int maxY = this.minY + this.spanY;
        if (x < this.minX) this.minX = x;
        if (y < this.minY) this.minY = y;
        if (x + w > maxX) maxX = x + w;
        if (y + h > maxY) maxY = y + h;
        this.spanX = (short) (maxX - this.minX);
        this.spanY = (short) (maxY - this.minY);
    }

    /**
     * Gives every slot a frame that holds only that slot's part, so frame i draws part i.
     */
    public final void buildFrames() {
        this.frames = new byte[this.frameCount][1];
        for (int i = 0; i < this.frameCount; i++) {
            this.frames[i][0] = (byte) i;
        }
    }

    /**
     * Appends by copying into an array one longer; figures copied earlier keep the old array.
     */
    public final void addSequence(byte[] seq) {
        int n = this.sequences.length;
        byte[][] tmp = this.sequences;
        this.sequences = new byte[n + 1][];
        System.arraycopy(tmp, 0, this.sequences, 0, n);
        this.sequences[n] = seq;
    }

    /**
     * Replaces the entry in place, so any figure copied from this one sees the change too, because
     * copy shares the array.
     */
    public final void setSequence(int idx, byte[] seq) {
        this.sequences[idx] = seq;
    }

    /**
     * Keeps the current position wrapped to the new sequence's length; frameIndex 5 in a 3-frame
     * sequence becomes 2.
     */
    public final void selectSequence(int sequence) {
        if (this.count <= 1) return;
        this.seqIndex = (short) sequence;
        this.frameIndex = (short) (this.frameIndex % this.sequences[this.seqIndex].length);
    }

    /**
     * The caller must pass a sequence and a frame inside it, since render indexes with both
     * directly.
     */
    public final void selectFrame(int sequence, int frame) {
        if (this.count <= 1) return;
        this.seqIndex = (short) sequence;
        this.frameIndex = (short) frame;
    }

    /**
     * Steps to the next frame, going back to 0 after the sequence's last one.
     */
    public final void nextFrame() {
        if (this.count <= 1) return;
        this.frameIndex++;
        if (this.frameIndex >= this.sequences[this.seqIndex].length) {
            this.frameIndex = 0;
        }
    }

    // The per-frame step: an active figure's animation moves on one frame
    public final void update() {
        if (this.active) this.nextFrame();
    }

    /**
     * Adds velX/velY to fixedX/fixedY, then derives drawX/drawY from the new values through
     * SineTable.toIndex.
     */
    public final void advance() {
        this.fixedX += this.velX;
        this.fixedY += this.velY;
        this.drawX = SineTable.toIndex(this.fixedX);
        this.drawY = SineTable.toIndex(this.fixedY);
    }

    public final void setPosition(int x, int y) {
        this.fixedX = x;
        this.fixedY = y;
        this.drawX = SineTable.toIndex(this.fixedX);
        this.drawY = SineTable.toIndex(this.fixedY);
    }

    /**
     * Casts to short first, so values wrap to 16 bits before they are stored in the int fields.
     */
    public final void setOffset(int x, int y) {
        this.offsetX = (short) x;
        this.offsetY = (short) y;
    }

    /**
     * Finds the current frame through sequences[seqIndex][frameIndex], then draws its parts from
     * last to first, so the frame's first part is drawn last and ends up on top. Each part lands
     * at the draw position plus its part offset plus offsetX/offsetY.
     */
    public final void render(Graphics g) {
        if (!this.visible) return;
        for (int pi = this.frames[this.sequences[this.seqIndex][this.frameIndex]].length - 1; pi >= 0; pi--) {
            this.sheet.drawRegionAt(g, this.tileIds[this.frames[this.sequences[this.seqIndex][this.frameIndex]][pi]],
                this.drawX + this.partOffX[this.frames[this.sequences[this.seqIndex][this.frameIndex]][pi]] + this.offsetX,
                this.drawY + this.partOffY[this.frames[this.sequences[this.seqIndex][this.frameIndex]][pi]] + this.offsetY,
                this.tileFlags[this.frames[this.sequences[this.seqIndex][this.frameIndex]][pi]]);
        }
    }

    /**
     * Copies the scalar state and shares the part, frame, sequence and parts arrays with this
     * figure. extraA, extraB and pieceState get fresh copies when they are set.
     */
    public final Figure copy() {
        Figure f = new Figure();
        f.sheet = this.sheet;
        f.mode = this.mode;
        f.kind = this.kind;
        f.drawX = this.drawX;
        f.drawY = this.drawY;
        f.minX = this.minX;
        f.spanX = this.spanX;
        f.minY = this.minY;
        f.spanY = this.spanY;
        f.rot = this.rot;
        f.pad = this.pad;
        f.padY = this.padY;
        f.flipped = this.flipped;
        f.visible = this.visible;
        f.active = this.active;
        f.solid = this.solid;
        f.enabled = this.enabled;
        f.locked = this.locked;
        f.offsetX = this.offsetX;
        f.offsetY = this.offsetY;
        f.count = this.count;
        f.frameCount = this.frameCount;
        f.tileIds = this.tileIds;
        f.tileFlags = this.tileFlags;
        f.partWidth = this.partWidth;
        f.partHeight = this.partHeight;
        f.partOffX = this.partOffX;
        f.partOffY = this.partOffY;
        f.cursor = this.cursor;
        f.slotCount = this.slotCount;
        f.parts = this.parts;
        f.frames = this.frames;
        f.sequences = this.sequences;
        f.seqIndex = this.seqIndex;
        f.frameIndex = this.frameIndex;
        if (this.extraA != null) {
            f.extraA = new int[this.extraA.length];
            System.arraycopy(this.extraA, 0, f.extraA, 0, this.extraA.length);
        }
        if (this.extraB != null) {
            f.extraB = new int[this.extraB.length];
            System.arraycopy(this.extraB, 0, f.extraB, 0, this.extraB.length);
        }
        if (this.pieceState != null) {
            f.pieceState = new int[this.pieceState.length];
            System.arraycopy(this.pieceState, 0, f.pieceState, 0, this.pieceState.length);
        }
        f.velX = this.velX;
        f.velY = this.velY;
        f.auxA = this.auxA;
        f.auxB = this.auxB;
        return f;
    }
}
