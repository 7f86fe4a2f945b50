/*
 * Fills six count labels on a content card from a classification-to-count map and turns three
 * clickable controls into navigation and refresh actions. afterBindData asks ResourceListProxy for
 * the counts, writes each code's count (or 0) into its label, and greys a label whose count is
 * missing or zero. If fetching or filling fails, all six labels are greyed and their text is left
 * as it was. click opens the cc_mycontent list on the tab matching the clicked count, or refreshes
 * the view.
 */
package kd.imsc.cc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.resource.ResourceListProxy;

public class ContentCardFromPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ContentCardFromPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click only reacts to these three keys, so a new clickable control needs its key added
        // here as well as a branch in click.
        this.addClickListeners("collect_count", "local_count", "refresh");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {

            // The empty-string argument is passed through as is. A null result skips the whole
            // block, so no label text or colour changes at all.
            Map<String, Integer> classification = ResourceListProxy.getResourceListByClassification("");
            if (classification != null) {
                // ZT01
                Label dataCountLabel = this.getView().getControl("data_count");

                // getOrDefault makes a code absent from the map print as 0, so every label gets a
                // number whenever the map exists.
                dataCountLabel.setText(StringUtils.getStringValue(classification.getOrDefault("ZT01",0)));

                // The null test must come before the == 0 test, because comparing a null Integer
                // with 0 unboxes it and would throw. Example: a map holding only ZT02=5 shows a
                // grey 0 here and a normal 5 in template_count. The same pattern repeats for the
                // other five labels.
                if (classification.get("ZT01") == null || classification.get("ZT01") == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("fc", "#bbbbbb");
                    this.getView().updateControlMetadata("data_count", map);
                }

                // ZT02
                Label templateCountLabel = this.getView().getControl("template_count");
                templateCountLabel.setText(StringUtils.getStringValue(classification.getOrDefault("ZT02",0)));

                if (classification.get("ZT02") == null || classification.get("ZT02") == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("fc", "#bbbbbb");
                    this.getView().updateControlMetadata("template_count", map);
                }

                // ZT03
                Label processCountLabel = this.getView().getControl("process_count");
                processCountLabel.setText(StringUtils.getStringValue(classification.getOrDefault("ZT03",0)));

                if (classification.get("ZT03") == null || classification.get("ZT03") == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("fc", "#bbbbbb");
                    this.getView().updateControlMetadata("process_count", map);
                }

                // ZT04
                Label schemaCountLabel = this.getView().getControl("schema_count");
                schemaCountLabel.setText(StringUtils.getStringValue(classification.getOrDefault("ZT04",0)));

                if (classification.get("ZT04") == null || classification.get("ZT04") == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("fc", "#bbbbbb");
                    this.getView().updateControlMetadata("schema_count", map);
                }

                // ZT05
                Label configCountLabel = this.getView().getControl("config_count");
                configCountLabel.setText(StringUtils.getStringValue(classification.getOrDefault("ZT05",0)));

                if (classification.get("ZT05") == null || classification.get("ZT05") == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("fc", "#bbbbbb");
                    this.getView().updateControlMetadata("config_count", map);
                }

                // ZT06
                Label areaCountLabel = this.getView().getControl("area_count");
                areaCountLabel.setText(StringUtils.getStringValue(classification.getOrDefault("ZT06",0)));

                if (classification.get("ZT06") == null || classification.get("ZT06") == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("fc", "#bbbbbb");
                    this.getView().updateControlMetadata("area_count", map);
                }
            }
        } catch (Exception ex) {
            log.error("获取数据失败：", ex);
            // One shared metadata map sets "fc" to #bbbbbb on all six labels. Any exception above
            // lands here, including one thrown partway through, so earlier labels may already show
            // new text.
            Map<String, Object> map = new HashMap<>();
            map.put("fc", "#bbbbbb");
            this.getView().updateControlMetadata("data_count", map);

            this.getView().updateControlMetadata("template_count", map);

            this.getView().updateControlMetadata("process_count", map);

            this.getView().updateControlMetadata("schema_count", map);

            this.getView().updateControlMetadata("config_count", map);

            this.getView().updateControlMetadata("area_count", map);

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is the clicked control; its key decides the action.
        Control ctlSource = (Control)evt.getSource();
        if ("collect_count".equals(ctlSource.getKey()) || "local_count".equals(ctlSource.getKey())) {
            String tabSelectType;
            // collect_count selects "collecttab" and local_count selects "localtab". The value
            // reaches the cc_mycontent list as the custom parameter "tabSelectType", and the list
            // opens in a new main tab.
            if ("collect_count".equals(ctlSource.getKey())) {
                tabSelectType = "collecttab";
            } else {
                tabSelectType = "localtab";
            }
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId("cc_mycontent");

            param.setCustomParam("tabSelectType",tabSelectType);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
        else if ("refresh".equals(ctlSource.getKey())) {
            // refresh only asks the view to update itself; it does not call ResourceListProxy
            // directly.
            this.getView().updateView();
        }

    }
}
