/* Stand-in for the host platform's form view (only what the task-click handler calls). */
package kd.bos.form;

public interface IFormView {
    void showMessage(String msg);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);
}
