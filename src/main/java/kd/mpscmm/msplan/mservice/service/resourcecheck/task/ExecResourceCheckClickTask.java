/*
 * Handles a click on a scheduled resource-check task. It first looks for the page that started the
 * job, using the "pageId" entry in the job parameters and the current session. Then it takes one
 * of three paths. A finished task is cleared. If the starting page can no longer be found, the
 * user gets a message. Otherwise the modal task-progress form opens on top of that page.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.sample.MyTaskClick;

public class ExecResourceCheckClickTask extends MyTaskClick {

	private static final String APPPARAM = "mpscmm-msplan-mservice";

	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = queryTask();
		IFormView parentView = null;
		JobFormInfo jobFormInfo = this.getJobFormInfo();
		if (null != jobFormInfo) {
			JobInfo jobInfo = jobFormInfo.getJobInfo();
			if (null != jobInfo) {
				Map<String, Object> params = jobInfo.getParams();
				if (null != params && !params.isEmpty()) {
					// A missing "pageId" leaves parentView null, which leads to the closed-page
					// message unless the task has already ended; a non-String value would fail the
					// cast.
					Object pageIdObj = params.get("pageId");
					if (null != pageIdObj) {
						String pageId = (String) params.get("pageId");
						parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
					}
				}
			}
		}
		// The task-end check comes before the view check, so a finished task is cleared even when
		// its starting page is still open.
		if (taskInfo.isTaskEnd()) {
			e.setClearTask(true);
		}else if(parentView == null) {
			this.getMainView()
					.showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "ExecResourceCheckClickTask_01", APPPARAM));
		}else {
			showProgressForm(parentView);
		}
	}
	
	/**
	 * 显示任务进度表单
	 * @param view
	 */
	private void showProgressForm(IFormView view) {
		// Does nothing when isExistProgressForm() is true, so repeated clicks do not stack several
		// progress forms.
		if (!isExistProgressForm()) {
			FormShowParameter showParameter = new FormShowParameter();
			// 任务进度表单标识
			showParameter.setFormId("sch_taskprogress");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			String caption = getJobFormInfo().getCaption();
			if (StringUtils.isBlank(caption)) {
				showParameter.setCaption(ResManager.loadKDString("异步任务的执行", "ExecResourceCheckClickTask_02", APPPARAM));
			} else {
				showParameter.setCaption(caption);
			}

			// The serialized job info, task id and service app id go to the progress form as
			// custom parameters, and the job's own close callback is passed through.
			showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());

			String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
			showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
			showParameter.getCustomParams().put("sch_taskid", getTaskId());
			showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());

			view.showForm(showParameter);

			// The form is shown on the parent view first, then sendFormAction(view) goes through
			// the main view; the pageId is read only after showForm has used the parameter.
			getMainView().sendFormAction(view);
			// 记录进度页面的pageId
			setProgressPageId(showParameter.getPageId());
		}
	}
}
