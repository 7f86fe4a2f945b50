// Stand-in for the host platform's kd.bos.list.plugin.AbstractListPlugin: base of list plugins: adds the list events (data provider, filter panel, opening a row's bill).
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) { }
    public void filterContainerInit(FilterContainerInitArgs args) { }
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) { }
    public void beforeShowBill(BeforeShowBillFormEvent e) { }
}
