/* Stand-in for the host platform's IFormView: a form's view (controls, messages, shown forms, refresh). */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showMessage(String message);

    void sendFormAction(IFormView view);

    void updateView(String key);

    void updateView(String key, int row);
}
