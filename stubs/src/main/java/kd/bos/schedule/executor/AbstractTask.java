/* Stand-in for the host platform's schedule task base: progress feedback, custom data and stop. */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final List<Object> feedbacks = new ArrayList<>();
    private volatile boolean stopRequested;
    private volatile boolean stopped;

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        feedbacks.add(percent + "% " + desc + (customData == null ? "" : " " + customData));
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        feedbacks.add(customData);
    }

    public boolean isStop() {
        return stopRequested;
    }

    public void stop() {
        stopped = true;
    }

    /** What the task fed back, in order (progress lines and custom data). */
    public List<Object> getFeedbacks() {
        return feedbacks;
    }

    /** The schedule's stop request, as the job's stop button sends it. */
    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
