// Stand-in for the host platform's kd.bos.form.IFormView: an open form as its plugins see it; implemented by standin.form.FormView.
package kd.bos.form;

import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();
    String getPageId();
    IDataModel getModel();
    IPageCache getPageCache();
    <T extends Control> T getControl(String key);
    IFormView getParentView();
    IFormView getMainView();
    IFormView getViewNoPlugin(String pageId);
    <T> T getService(Class<T> serviceClass);
    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);
    void close();
    void returnDataToParent(Object data);

    void showTipNotification(String msg);
    void showSuccessNotification(String msg);
    void showErrorNotification(String msg);
    void showMessage(String msg);
    void showConfirm(String msg, String title, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);
    void showConfirm(String msg, String title, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);
    void showConfirm(String msg, String title, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);
    void showPictureView(String[] urls, int index);
    void openUrl(String url);

    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void updateView();
    void updateView(String key);
    void updateControlMetadata(String key, Map<String, Object> metadata);

    OperationResult invokeOperation(String operateKey);
    OperationResult invokeOperation(String operateKey, OperateOption option);
}
