/* Stand-in for the host platform's CloseCallBack: the plug-in and action called when a form closes. */
package kd.bos.form;

public class CloseCallBack {
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
