// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.core.util;

/** The progress of a long-running task: count of total, percentage, status text and outcome. */
public class ProgressMeter {
    private volatile int percentage;
    private volatile int currentCount;
    private volatile int total;
    private volatile boolean completedSuccessfully;
    private volatile String status = "";

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
        update();
    }

    public void setTotalObjects(int total) {
        this.total = total;
        update();
    }

    private void update() {
        if (total > 0) {
            percentage = Math.min(100, currentCount * 100 / total);
        }
    }

    public int getTotal() {
        return total;
    }

    public int getPercentageComplete() {
        return percentage;
    }

    public void setCompletedSuccessfully(boolean completedSuccessfully) {
        this.completedSuccessfully = completedSuccessfully;
    }

    public boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
