/*
 * Moves a caller-owned target point in place toward a copied start point, with a budget equal to
 * their raw distance. Each step(t) spends up to t*stepSize of that budget, and isFinished reports
 * when it reaches zero.
 */
package unnamed;

public class Mover {
    private FixedPoint current = new FixedPoint();
    private FixedPoint target = null;
    private FixedPoint direction = new FixedPoint();
    private int stepSize;
    private int remaining;

    public boolean isFinished() {
        return (this.remaining == 0);
    }

    public void step(int t) {
        if (this.remaining > 0) {
            FixedPoint delta = new FixedPoint(this.direction);
            // Capping at remaining stops the last step from overshooting: with remaining 10,
            // stepSize 4 and t 3, consume is 10, not 12.
            int consume = Math.min(t * this.stepSize, this.remaining);
            delta.scaleBy(consume);
            this.target.add(delta);
            this.remaining -= consume;
        }
    }

    public Mover(FixedPoint targetPoint, FixedPoint startPoint, int step) {
        this.target = targetPoint;
        this.current.copyFrom(startPoint);
        this.stepSize = step;
        this.remaining = Math.abs(this.target.raw - this.current.raw);

        // The sign points the target toward the start point; direction is positive only when the
        // start lies above the target.
        if (this.current.raw > this.target.raw) {
            this.direction.setRaw(256);
            return;
        } else {
            this.direction.setRaw(-256);
            return;
        }
    }
}
