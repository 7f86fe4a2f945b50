/*
 * Makes a list form load its rows from InstallLogListDataProvider instead of the default provider.
 * It also sets a localized caption on bills that open from the list in edit status.
 */
package kd.imsc.cc.formplugin;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imsc.cc.formplugin.provider.InstallLogListDataProvider;

public class InstallLogListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Runs before the list builds its provider, so every row shown comes from this provider.
        args.setListDataProvider(new InstallLogListDataProvider());
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        // The status enum name is lowercased, so only the EDIT status matches "edit".
        String key = e.getParameter().getBillStatus().name().toLowerCase();
        if ("edit".equals(key)) {
            billShowParameter.setCaption(ResManager.loadKDString("内容加载日志", "InstallLogListPlugin_0", "imsc-cc", new Object[0]));
        }
    }
}
