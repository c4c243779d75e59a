/*
 * Tests the click handler of the resource-check schedule task, using form views faked by dynamic
 * proxies that log each call. A click on an ended task asks the scheduler to clear it. Otherwise
 * the handler looks up the page named by the job's pageId in the session. If that page is gone it
 * shows a message on the main view; if not, it opens the task-progress form on that page and sends
 * a form action to the main view.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckClickTask;

public class ExecResourceCheckClickTaskTest {

    /**
     * Log of proxied calls in order, each as "view.method:argument", shared by every view the test
     * creates.
     */
    private final List<String> calls = new ArrayList<>();

    private IFormView view(String name) {
        // Calls without arguments return the view's name, except hashCode, which returns 0; calls
        // with arguments are logged and return null. A FormShowParameter argument is logged as its
        // form id, caption and sch_taskid custom parameter.
        return (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(), new Class<?>[] {IFormView.class}, (p, m, a) -> {
            if (a == null) {
                return m.getName().equals("hashCode") ? 0 : name;
            }
            Object arg = a[0] instanceof FormShowParameter ? ((FormShowParameter) a[0]).getFormId() + " "
                + ((FormShowParameter) a[0]).getCaption() + " " + ((FormShowParameter) a[0]).getCustomParams().get("sch_taskid") : a[0];
            calls.add(name + "." + m.getName() + ":" + arg);
            return null;
        });
    }

    /**
     * Runs one click for task "T-9" whose job parameters carry the page id, and returns the event
     * so its clear-task flag can be checked.
     */
    private ClickEventArgs click(ExecResourceCheckClickTask handler, boolean ended, String pageId) {
        JobFormInfo form = new JobFormInfo();
        form.setJobInfo(new JobInfo());
        form.getJobInfo().getParams().put("pageId", pageId);
        handler.init("T-9", ended, form, view("main"));
        ClickEventArgs e = new ClickEventArgs();
        handler.click(e);
        return e;
    }

    @Test
    public void clearsEndedTasksAndReopensTheProgressFormOnce() {
        SessionManager.getCurrent().put("page-9", view("page"));
        assertTrue(click(new ExecResourceCheckClickTask(), true, "page-9").isClearTask());
        // An ended task touches neither view.
        assertTrue(calls.isEmpty());
        click(new ExecResourceCheckClickTask(), false, "page-gone");
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("main.showMessage:"));
        calls.clear();
        ExecResourceCheckClickTask handler = new ExecResourceCheckClickTask();
        assertFalse(click(handler, false, "page-9").isClearTask());
        assertTrue(calls.get(0), calls.get(0).startsWith("page.showForm:sch_taskprogress ") && calls.get(0).endsWith(" T-9"));
        assertTrue(calls.get(1).startsWith("main.sendFormAction:"));
        // A second click on the same handler adds no calls, so the progress form opens only once
        // per handler.
        click(handler, false, "page-9");
        assertEquals(2, calls.size());
    }
}
