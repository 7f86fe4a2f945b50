/*
 * Post-processes each page of install-log list rows before display. For every row it turns a
 * numeric sub-entry duration into a readable elapsed-time string. It also looks up the entity type
 * whose number is stored in the sub-entry name and writes that type's display name into the object
 * column. A failed or empty lookup is only logged, and the row is still returned.
 */
package kd.imsc.cc.formplugin.provider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.imsc.cc.common.utils.CommonUtils;

/**
 * 行业包加载日志自定义类
 */
public class InstallLogListDataProvider extends ListDataProvider {
    private static final Log logger = LogFactory.getLog(InstallLogListDataProvider.class);
    /**
     * Fetches the page through the standard provider first; a null or empty page is returned
     * untouched because there is nothing to rewrite.
     */
    public DynamicObjectCollection getData(int start, int limit ) {
        DynamicObjectCollection data = super.getData(start, limit);
        if (null == data || data.isEmpty()) {
            return data;
        }
        for (DynamicObject dynamicObject : data) {
            String subduration = dynamicObject.getString("sub_install_entry.subduration");
            // Only values that pass the numeric check are converted, so a non-numeric duration
            // keeps its raw text instead of making Long.parseLong throw.
            if(CommonUtils.isNumeric(subduration)){
                dynamicObject.set("sub_install_entry.subduration",CommonUtils.getUsedTimeStringByUsedTime(Long.parseLong(subduration)));
            }
            try {
                // The name lookup runs after the duration step, so when no entity type is found,
                // continue skips only the display-name fill.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(dynamicObject.getString("sub_install_entry.subname"));
                if (null == dataEntityType) {
                    logger.error("内容包加载日志查询|业务对象名称多语言翻译错误|结果为空");
                    continue;
                }
                String businessName = dataEntityType.getDisplayName().toString();
                dynamicObject.set("sub_install_entry.subobj",businessName);
            } catch (Exception e) {
                logger.error("内容包加载日志查询|业务对象名称多语言翻译错误|" , e);
            }
        }
        return data;
    }
}
