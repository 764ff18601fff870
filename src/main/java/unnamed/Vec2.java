/*
 * Two-dimensional vector whose components are FixedPoint values with eight fractional bits in raw,
 * as the << 8 and >> 8 shifts show. set, subtract(int, int), distanceTo(int, int) and isAt take
 * whole units, while matches, nudge and directionTo compare or change raw values directly.
 * Arithmetic is done in place on the components. getDirection returns an approximate length, not
 * an angle, and normalize divides by it.
 */
package unnamed;

public final class Vec2 {
    public FixedPoint x = new FixedPoint(0);
    public FixedPoint y = new FixedPoint(0);
    public static final Vec2 UNIT_X = new Vec2(1, 0);

    static {
        new Vec2(0, 1);
    }

    public Vec2() {
        x.setInt(0);
        y.setInt(0);
    }

    public Vec2(int x, int y) {
        this.x.setInt(x);
        this.y.setInt(y);
    }

    public Vec2(Vec2 p) {
        this.x.copyFrom(p.x);
        this.y.copyFrom(p.y);
    }

    public final boolean matches(int nx, int ny) {
        // Compares raw fixed-point values, so whole-unit callers must shift by 8 first.
        return x.raw == nx & y.raw == ny;
    }

    public final void nudge(int dx, int dy) {
        x.raw += dx;
        y.raw += dy;
    }

    public final void add(Vec2 p) {
        x.add(p.x);
        y.add(p.y);
    }

    public final void subtract(Vec2 v) {
        x.subtract(v.x);
        y.subtract(v.y);
    }

    public final void subtract(int dx, int dy) {
        x.raw -= dx << 8;
        y.raw -= dy << 8;
    }

    /**
     * A zero vector is left unchanged, which avoids a division by zero.
     */
    public final void normalize() {
        int l = getDirection();
        if (l != 0) {
            x.divideBy(l);
            y.divideBy(l);
        }
    }

    public final void multiply(int k) {
        x.multiplyBy(k);
        y.multiplyBy(k);
    }

    public final void scale(int scale) {
        x.scaleBy(scale);
        y.scaleBy(scale);
    }

    public final String toString() {
        return new StringBuffer()
            .append("(")
            .append(x.raw >> 8)
            .append(",")
            .append(y.raw >> 8)
            .append(")")
            .toString();
    }

    /**
     * Returns the larger of the two axis gaps in raw units; for example (3, 4) against (0, 0)
     * gives gaps 768 and 1024, so the result is 1024.
     */
    public final int distanceTo(int dx, int dy) {
        int xDelta = x.raw - (dx << 8);
        int yDelta = y.raw - (dy << 8);
        xDelta = Math.abs(xDelta);
        yDelta = Math.abs(yDelta);
        return Math.max(xDelta, yDelta);
    }

    public final int distanceTo(Vec2 v) {
        int xDelta = x.raw - v.x.raw;
        int yDelta = y.raw - v.y.raw;
        xDelta = Math.abs(xDelta);
        yDelta = Math.abs(yDelta);
        return Math.max(xDelta, yDelta);
    }

    /**
     * 返回向量的近似长度
     */
    public final int getDirection() {
        return FixedPoint.approxMagnitude(x.raw, y.raw);
    }

    /**
     * Unlike distanceTo(int, int), the arguments are not shifted, so they must already be raw
     * values.
     */
    public final int directionTo(int dx, int dy) {
        int xDelta = x.raw - dx;
        int yDelta = y.raw - dy;
        return FixedPoint.approxMagnitude(xDelta, yDelta);
    }

    public final void set(int x, int y) {
        this.x.setInt(x);
        this.y.setInt(y);
    }

    public final void setFrom(Vec2 p) {
        x.copyFrom(p.x);
        y.copyFrom(p.y);
    }

    public final void set(Vec2 p) {
        setFrom(p);
    }

    public final boolean isZero() {
        if (x.raw == 0 && y.raw == 0) {
            return true;
        }

        return false;
    }

    /**
     * Compares whole-unit parts, so fractions below one unit are ignored.
     */
    public final boolean isAt(int dx, int dy) {
        if (x.toInt() == dx && y.toInt() == dy) {
            return true;
        }

        return false;
    }
}
