/*
 * Millisecond stopwatch using System.currentTimeMillis. start records the start time, and stop or
 * lap records an end time; getElapsed uses the stored end time when there is one and the live
 * clock otherwise, so it keeps growing until stop or lap is called.
 */
package unnamed;

/**
 * 秒表计数器
 *
 *
 */
public final class Stopwatch {

    private long startTime;
    private long endTime;

    public final void start() {
        this.startTime = System.currentTimeMillis();
    }

    public final void stop() {
        this.endTime = System.currentTimeMillis();
    }

    /**
     * 是否已经开始计时
     */
    public final boolean isStarted() {
        // Depends on startTime being greater than zero, which only start sets and reset clears.
        if (this.startTime > 0) {
            return true;
        }

        return false;
    }

    public final void reset() {
        this.startTime = this.endTime = 0;
    }

    /**
     * 获取逝去时间
     */
    public final int getElapsed() {
        // Once an end time is set, the result stays fixed until reset. Without start it measures
        // from zero and so returns the whole clock value.
        if (this.endTime > 0) {
            return (int) (this.endTime - this.startTime);
        }

        return (int) (System.currentTimeMillis() - this.startTime);
    }

    /**
     * 取得一圈时间并进入下一圈
     *
     *
     */
    public final int lap() {
        // Records the end time but leaves the start in place, so the next lap still counts from
        // the original start.
        if (this.isStarted()) {
            this.endTime = System.currentTimeMillis();
            return (int) (this.endTime - this.startTime);
        }

        return 0;
    }
}
