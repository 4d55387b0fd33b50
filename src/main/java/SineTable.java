/**
 * Gives sine and cosine scaled by 256 from a 91-entry quarter-wave table, rounding the angle to
 * whole degrees and mirroring or negating the table for the other three quadrants.
 */
public final class SineTable {
  private static final short[] sineTable = new short[] { 
      0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 
      44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 
      87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 
      128, 131, 135, 139, 143, 146, 150, 154, 157, 161, 
      164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 
      196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 
      221, 223, 226, 228, 230, 232, 233, 235, 237, 239, 
      240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 
      252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 
      256 };
  
  private static final int[] thresholds = new int[] { 256, 695, 1891, 5141, 13977 };
  
  private static int roundFixed(int value) {
    // Rounds to the nearest multiple of 256: 383 becomes 256, so toIndex gives 1.
    return (value + 128) & 0xFFFFFF00;
  }

  public static final int toIndex(int value) {
    return roundFixed(value) >> 8;
  }

  // Angles are in 1/256 degree units (92160 = 360 degrees); results are scaled by 256
  public static final int sin(int angle) {
    angle %= 92160;
    if (angle < 0) {
      angle += 92160;
    }
    if (angle <= 23040) {
      return sineTable[toIndex(angle)];
    }
    if (angle <= 46080) {
      // Second quadrant mirrors the first: 30720 (120 degrees) gives index 120, read as entry 60,
      // which is 221.
      return sineTable[180 - toIndex(angle)];
    }
    if (angle <= 69120) {
      return -sineTable[toIndex(angle) - 180];
    }
    return -sineTable[360 - toIndex(angle)];
  }

  public static final int cos(int angle) {
    // Cosine is the sine shifted by a quarter turn.
    return sin(23040 - angle);
  }
}
