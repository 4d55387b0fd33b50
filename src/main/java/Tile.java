// A part of a Figure: Figure keeps an array of them (Figure.parts) and copies it; no member of one is used.
public final class Tile {
}
