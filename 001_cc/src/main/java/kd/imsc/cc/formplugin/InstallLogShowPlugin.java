/*
 * Backs a dialog that shows or edits a large block of text passed in by a parent page through the
 * custom parameter largeTextValue. On OK it returns the text area's current value to that parent
 * and closes. initialize refuses to run without a parent page. When the lock custom parameter is
 * true, it makes the text area read-only, hides OK and relabels the cancel button.
 */
package kd.imsc.cc.formplugin;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @desc 大文本编辑页面
 */
public class InstallLogShowPlugin extends AbstractFormPlugin {
    private String textAreaFieldKey = "textareafield";
    private static final String BTN_OK = "btnok";
    @Override
    public void initialize() {
        addClickListeners(BTN_OK);
        FormShowParameter showParameter= this.getView().getFormShowParameter();
        // 没有父页面时不能单独打开，提示并关闭
        if (showParameter.getParentPageId() == null){
            getView().showErrorNotification(ResManager.loadKDString("本页面作为大文本编辑页面，不能单独打开。",
                    "InstallLogShowPlugin_0",
                    "imsc-iprm-formplugin",
                    new Object[]{}));
            getView().close();
            return;
        }
        // 锁定时，页面只读
        if (this.getView().getFormShowParameter().getCustomParam("lock") != null){
            // lock is only read when it is present; a present false value leaves the page fully
            // editable with OK visible.
            Boolean lock = (Boolean)this.getView().getFormShowParameter().getCustomParam("lock");
            if (lock){                // 设置页面不可编辑
                getView().setEnable(false,  textAreaFieldKey);
                // 确定按钮不可见
                getView().setVisible(false, BTN_OK);
                // 修改取消按钮按钮名称
                IClientViewProxy proxy =  getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty("btncancel", "text",  ResManager.loadKDString("关闭",
                        "InstallLogShowPlugin_1",
                        "imsc-iprm-formplugin",
                        new Object[]{}));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The value is copied into the text area once, when the model is first created, so the
        // parent's text is what the user starts editing.
        getView().getModel().setValue(textAreaFieldKey, this.getView().getFormShowParameter().getCustomParams().get("largeTextValue"));
    }

    @Override
    public void click(EventObject evt) {
        // 获取来源对象
        Button btn = (Button) evt.getSource();
        // The key is lower-cased with an English locale before it is matched against btnok, so an
        // upper-case OK key still matches; any other button does nothing here.
        switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
            case BTN_OK:
                Object text = getView().getModel().getValue(textAreaFieldKey);
                //返回文本内容给父页面
                getView().returnDataToParent(text);
                getView().close();
                break;
        }
    }
}
