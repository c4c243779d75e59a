/* Stand-in for the host platform's task-click handler base: the task, its job form and views. */
package kd.bos.schedule.form.sample;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class MyTaskClick {
    private String taskId;
    private boolean taskEnd;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private String progressPageId;

    /** What the platform hands the handler before a click. */
    public void init(String taskId, boolean taskEnd, JobFormInfo jobFormInfo, IFormView mainView) {
        this.taskId = taskId;
        this.taskEnd = taskEnd;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
    }

    public abstract void click(ClickEventArgs e);

    /**
     * The state is only the flag last given to init and never changes between clicks, while the
     * platform looks the task up each time it is asked.
     */
    public TaskInfo queryTask() {
        return new TaskInfo(taskEnd);
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public String getProgressPageId() {
        return progressPageId;
    }

    public void setProgressPageId(String pageId) {
        this.progressPageId = pageId;
    }
}
