/*
 * Runs a repeating particle firework inside a clipped view rectangle. tick advances every Spark on
 * every sixth call and, once the list is empty, launches a new 100-spark burst from the point set
 * by setOrigin. paint clips to the view and draws the sparks. tick and paintParticles are
 * synchronized on this object, so those two never walk the list at the same time.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class FireworksEffect {
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;
  private int originX;
  private int originY;
  private int maxBursts;
  private int burstCount;
  private int tickCounter;
  private static final int[] burstColors = new int[]{16711680, 65280, 16776960, 16711935, 65535};
  private final Random random;
  private final LinkedList particles;
  private static final int[] sineTable = new int[]{0, 44, 88, 128, 165, 196, 222, 241, 252, 256};

  public FireworksEffect(int x, int y, int width, int height) {
    random = new Random();
    particles = new LinkedList();
    viewX = x;
    viewY = y;
    viewWidth = width;
    viewHeight = height;
    burstCount = 0;
    // -1 means there is no limit on bursts.
    maxBursts = -1;
  }

  public final void setOrigin(int originX, int originY) {
    this.originX = originX;
    this.originY = originY;
  }

  public final void paint(Graphics graphics) {
    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
    paintParticles(graphics);
  }

  public final void clearParticles() {
    Spark next;

    for (Spark cur = (Spark) particles.first(); cur != null; cur = next) {
      // next is read before unlink so the walk can continue after the node leaves the list.
      next = (Spark) LinkedList.next(cur);
      cur.unlink();
    }
  }

  public final synchronized void tick() {
    tickCounter++;

    if (tickCounter >= 6) {
      tickCounter = 0;
      Spark cur;
      Spark next;

      // Update existing particles each logic tick.
      cur = (Spark) particles.first();

      while (cur != null) {
        next = (Spark) LinkedList.next(cur);
        cur.update();
        cur = next;
      }

      if (particles.isEmpty()) {
        if (maxBursts == -1 || burstCount < maxBursts) {
          burstCount++;
          burstRandom();
        }
      }
    }
  }

  private void burstRandom() {
    int color = burstColors[randomBelow(burstColors.length)];

    // Positions are passed to Spark scaled by 256.
    int startX = originX << 8;
    int startY = originY << 8;

    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 10; j++) {
        // Each cell of the 10 by 10 grid picks its angle index from its own band of three,
        // spreading indexes 0 to 29 evenly with jitter.
        int azimuth = i * 3 + randomBelow(3);
        int elevation = j * 3 + randomBelow(3);
        int factor = sine(elevation + 9);
        factor *= 2;
        int sparkDx = factor * (sine(azimuth + 9));
        // Shifting left 8 and then right 16 divides by 256. For example, with both indexes at 0,
        // factor is 512, 512 * 256 = 131072, and sparkDx comes out as 512.
        sparkDx = sparkDx << 8 >> 16;
        int sparkDy = factor * sine(azimuth);
        sparkDy = sparkDy << 8 >> 16;
        Spark spark = new Spark(startX, startY, sparkDx, sparkDy, color, 20 + randomBelow(20), viewY + viewHeight);
        particles.add(spark);
      }
    }
  }

  private synchronized void paintParticles(Graphics graphics) {
    Spark next;

    for (Spark cur = (Spark) particles.first(); cur != null; cur = next) {
      next = (Spark) LinkedList.next(cur);
      cur.draw(graphics);
    }
  }

  private int randomBelow(int bound) {
    // Clearing the sign bit keeps the result in the range 0 to bound - 1.
    return (random.nextInt() << 1 >>> 1) % bound;
  }

  private static int sine(int angle) {
    int modded;
    // Angles wrap modulo 36. Indexes 10 to 18 mirror the table and 19 to 35 take its negation, so
    // adding 9, a quarter period, gives the shifted phase.
    if ((modded = angle % 36) <= 9) {
      return sineTable[modded];
    } else if (modded <= 18) {
      return sineTable[18 - modded];
    } else {
      return modded <= 27 ? -sineTable[modded - 18] : -sineTable[36 - modded];
    }
  }
}
