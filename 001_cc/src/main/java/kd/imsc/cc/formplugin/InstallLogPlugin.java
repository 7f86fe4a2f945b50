/*
 * Fills the display-only fields of an install log form once its data is bound. The overall
 * duration comes from the start and end timestamps. Each sub-install row has a numeric subduration
 * rewritten as text, and subobj is filled with the display name of the entity named in subname.
 * Closing skips the data-change check, so these written values do not count as edits to save.
 */
package kd.imsc.cc.formplugin;

import java.sql.Timestamp;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.imsc.cc.common.utils.CommonUtils;

/**
 * 安装日志Plugin
 *
 */
public class InstallLogPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(InstallLogPlugin.class);

    private static final String START_TIME = "starttime";
    private static final String END_TIME = "endtime";
    private static final String DURATION = "duration";

    private static final String SUB_INSTALL_ENTRY = "sub_install_entry";
    private static final String SUB_DURATION = "subduration";
    private static final String SUB_NAME = "subname";
    private static final String SUB_OBJ = "subobj";

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // afterBindData writes duration and entry values into the model; without this, closing
        // could treat them as unsaved changes.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Both fields are cast to Timestamp, so each must hold a value for the form to bind.
        long startTime = ((Timestamp) getModel().getValue(START_TIME)).getTime();
        long endTime = ((Timestamp) getModel().getValue(END_TIME)).getTime();
        this.getModel().setValue(DURATION, CommonUtils.getUsedTime(startTime, endTime));

        initEntry();
    }

    private void initEntry(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SUB_INSTALL_ENTRY);
        // A missing or empty entry leaves the grid as it is and skips the refresh.
        if (null == entryEntity || entryEntity.isEmpty()) {
            return;
        }
        for (DynamicObject dynamicObject : entryEntity) {
            String subduration = dynamicObject.getString(SUB_DURATION);
            // Only numeric text is converted, so a value already formatted is left unchanged.
            if(CommonUtils.isNumeric(subduration)){
                dynamicObject.set(SUB_DURATION, CommonUtils.getUsedTimeStringByUsedTime(Long.parseLong(subduration)));
            }
            try {
                // 查询业务对象的多语言字段
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(dynamicObject.getString(SUB_NAME));
                // If the entity is unknown, the row keeps its old subobj and the loop moves on to
                // the next row.
                if (null == dataEntityType) {
                    logger.error("内容包加载日志详情查询|业务对象名称多语言翻译错误|结果为空");
                    continue;
                }

                String businessName = dataEntityType.getDisplayName().toString();

                dynamicObject.set(SUB_OBJ, businessName);
            } catch (Exception e) {
                logger.error("内容包加载日志详情查询|业务对象名称多语言翻译错误|", e);
            }
        }

        // Refreshes the grid so the rewritten row values become visible.
        this.getView().updateView(SUB_INSTALL_ENTRY);
    }

}
