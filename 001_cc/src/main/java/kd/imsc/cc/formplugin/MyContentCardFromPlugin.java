/*
 * Fills a statistics card with two clickable counts and opens the my-content list when either is
 * clicked. After binding, it reads the current user's collect and subscribe records from
 * cc_pack_record and sends their non-empty content numbers as a JSON array to ResourceListProxy.
 * It then shows how many resources come back, along with how many cc_mycontent records exist.
 * Clicking either count opens cc_mycontent in a new main tab, with tabSelectType choosing the tab.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.cc.business.resource.ResourceListProxy;

/**
 * description: 内容中心-(我的资源)-数据包发布统计界面
 */
public class MyContentCardFromPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(MyContentCardFromPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label  collectLabel = this.getControl("collect_count");
        Label localLabel = this.getControl("local_count");
        // Both labels must be registered as click sources, or click below would never receive
        // them.
        collectLabel.addClickListener(this);
        localLabel.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // (1) 查询当前人员收藏、订阅的包
        // 构造过滤条件
        QFilter qFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).
                and("type", "in", Arrays.asList("collect","subscribe"));
        DynamicObjectCollection packRecordList = QueryServiceHelper.query(
                "cc_pack_record",
                "id,contentinfo",
                qFilter.toArray());
        // 提取内容包编码
        List<String> contentNumberList = packRecordList.stream().map(y -> y.getString("contentinfo")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        // 我的收藏数量
        Label collectCountLabel = this.getView().getControl("collect_count");
        // With no content numbers, the label shows 0 and the collect_count control gets the same
        // fc metadata change used for every empty or failed count.
        if (contentNumberList.isEmpty()){
            collectCountLabel.setText(kd.bos.util.StringUtils.getStringValue(0));
            Map<String,Object> map = new HashMap<>();
            map.put("fc","#bbbbbb");
            this.getView().updateControlMetadata("collect_count",map);
        }else {
            try {
                // 根据 contentNumberList 列表中的内容包编码获取对应的资源
                List<String> contentList = ResourceListProxy.getResourceListByNumber(JSON.toJSONString(contentNumberList));
                if (CollectionUtils.isEmpty(contentList)){
                    collectCountLabel.setText(kd.bos.util.StringUtils.getStringValue(0));
                    Map<String,Object> map = new HashMap<>();
                    map.put("fc","#bbbbbb");
                    this.getView().updateControlMetadata("collect_count",map);
                }else {
                    // 展示数量
                    collectCountLabel.setText(kd.bos.util.StringUtils.getStringValue(contentList.size()));
                }
            }catch (Exception ex){
                log.error("获取数据失败：",ex);
                Map<String,Object> map = new HashMap<>();
                map.put("fc","#bbbbbb");
                this.getView().updateControlMetadata("collect_count",map);
            }
        }

        // (2) 查询本地模版的数量
        List<Object> localIds = QueryServiceHelper.queryPrimaryKeys("cc_mycontent", null, null, -1);
        // 设置数量
        Label locaCountLabel = this.getView().getControl("local_count");
        locaCountLabel.setText(kd.bos.util.StringUtils.getStringValue(localIds.size()));
        // 处理样式
        if (localIds.isEmpty()){
            Map<String,Object> map = new HashMap<>();
            map.put("fc","#bbbbbb");
            this.getView().updateControlMetadata("local_count",map);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // Clicks from any other control are ignored; collect_count selects collecttab and
        // local_count selects localtab.
        if ("collect_count".equals(ctlSource.getKey()) || "local_count".equals(ctlSource.getKey())) {
            String tabSelectType;
            if ("collect_count".equals(ctlSource.getKey())) {
                tabSelectType = "collecttab";
            } else {
                tabSelectType = "localtab";
            }
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId("cc_mycontent");
            param.setCustomParam("tabSelectType", tabSelectType);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }
}
