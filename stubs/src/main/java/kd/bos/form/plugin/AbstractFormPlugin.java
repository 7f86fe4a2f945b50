// Stand-in for the host platform's kd.bos.form.plugin.AbstractFormPlugin: base of form plugins: access to the view, model, page cache and controls, and the form events the runtime fires.
package kd.bos.form.plugin;

import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import standin.form.FormView;

public abstract class AbstractFormPlugin implements ClickListener {
    private IFormView view;
    private String pluginName;

    public void setView(IFormView view) { this.view = view; }
    public IFormView getView() { return view; }
    public IDataModel getModel() { return view.getModel(); }
    public IPageCache getPageCache() { return view.getPageCache(); }
    public <T extends Control> T getControl(String key) { return view.getControl(key); }
    public String getPluginName() { return pluginName == null ? getClass().getName() : pluginName; }
    public void setPluginName(String pluginName) { this.pluginName = pluginName; }

    /** Registers this plugin for clicks on the controls with these keys. */
    public void addClickListeners(String... keys) {
        // Registers the clicks only when the view is this program's FormView; with any other view
        // the keys are silently ignored, whereas the platform's class registers the plugin on the
        // view's controls.
        if (view instanceof FormView) {
            for (String k : keys) ((FormView) view).addClickListener(k, this);
        }
    }

    public void initialize() { }
    public void registerListener(EventObject e) { }
    public void afterCreateNewData(EventObject e) { }
    public void afterLoadData(EventObject e) { }
    public void beforeBindData(EventObject e) { }
    public void afterBindData(EventObject e) { }
    public void click(EventObject evt) { }
    public void beforeDoOperation(BeforeDoOperationEventArgs args) { }
    public void afterDoOperation(AfterDoOperationEventArgs args) { }
    public void confirmCallBack(MessageBoxClosedEvent evt) { }
    public void closedCallBack(ClosedCallBackEvent evt) { }
    public void beforeClosed(BeforeClosedEvent e) { }
    public void packageData(PackageDataEvent e) { }
}
