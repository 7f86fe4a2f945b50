/*
 * Backs a modal upload dialog opened from the content list. It shapes the attachment panel after
 * each upload and validates the files when the "import" operation runs. afterUpload rewrites each
 * attachment's four-flag visibility string and pushes the list back to the client panel. On
 * import, PackUploadUtils.packageCheck returns null for a passing set, which closes the dialog and
 * returns "success" to the parent; any other result is shown as a message and the dialog stays
 * open.
 */
package kd.imsc.cc.formplugin.mycontent;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imsc.cc.common.utils.PackUploadUtils;

/**
 * @Description 云内容-个人-我的内容-个人上传
 **/
public class PackUploadFormPlugin extends AbstractFormPlugin implements UploadListener {

    public static final String ATTACHMENTPANELAP = "attachmentpanelap"; // 附件容器标识

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        // Without this listener afterUpload would not be called.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        if (attachmentData != null && !attachmentData.isEmpty()) {
            for (Map<String, Object> attachmentMap : attachmentData){
                // 是否可预览是否可下载是否可重命名是否可删除,1:可见 0:不可见。
                String visiablePreview = "0";
                String visiableDownload = "1";
                String visiableRename = "0";
                String visiableDelete = "1";
                // Flags join in the order preview, download, rename, delete, giving "0101": only
                // download and delete are offered.
                attachmentMap.put("visible", visiablePreview + visiableDownload + visiableRename + visiableDelete);
            }

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // Sends the edited list to the client panel's data property so the flags take effect
            // on screen.
            clientViewProxy.setEntryProperty("attachmentpanelap", "data", attachmentData);
        }
    }

    private void setSuccess(){
        this.getView().showSuccessNotification(ResManager.loadKDString("上传成功。","PackUploadFormPlugin_0","imsc-cc"));
        // The parent's closedCallBack refreshes its list only when this return data is non-null.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    private void setFailer(String msg){
        this.getView().showMessage(msg);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        if ("import".equals(operationKey)){
            AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
            List<Map<String, Object>> list = attachmentPanel.getAttachmentData();

            // Checks run only with at least one attachment; a null or empty list gets an error and
            // the dialog stays open.
            if(!(list == null || list.isEmpty())){
                String msg = PackUploadUtils.packageCheck(attachmentPanel, list);
                if(msg == null){
                    this.setSuccess();
                }else {
                    this.setFailer(msg);
                }
            }else {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要上传的文件。","PackUploadFormPlugin_1","imsc-cc"));
            }
        }
    }
}
