/*
 * Builds the platform's list and form show parameters from loose arguments, so a caller gets a
 * ready ListShowParameter or FormShowParameter in one call. Both methods set the form id and open
 * style first. They then apply caption, custom plugin, filters and custom parameters only when
 * those are non-empty, and otherwise leave the parameter's own defaults. No state is kept between
 * calls.
 */
package kd.imsc.cc.business.builder;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class ShowParameterBuilder {

    /**
     * 列表
     * @param formId 实体Id
     * @param templateId 模板Id
     * @param showType 打开类型
     * @param customParams 自定义参数
     * @param qFilterList 过滤条件
     * @param caption 标题
     * @param custPlugin 自定义插件
     * @return
     */
    public static ListShowParameter listShowParameter(String formId, String templateId, ShowType showType, Map<String,Object> customParams, List<QFilter> qFilterList, String caption, String custPlugin) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(showType);
        // The template id, not the entity id, becomes the form id, and the entity id goes to the
        // bill form id, so swapping the two arguments opens the wrong list.
        listShowParameter.setFormId(templateId);//模板
        listShowParameter.setBillFormId(formId);//实体
        if (!StringUtils.isEmpty(caption)) {
            listShowParameter.setCaption(caption);
        }

        // A null or empty filter list leaves the list filter untouched rather than setting an
        // empty list on it.
        if (qFilterList != null && !qFilterList.isEmpty()) {
            listShowParameter.getListFilterParameter().setQFilters(qFilterList);
        }

        if (!StringUtils.isEmpty(custPlugin)) {
            listShowParameter.addCustPlugin(custPlugin);
        }

        if (customParams != null && !customParams.isEmpty()) {
            listShowParameter.setCustomParams(customParams);
        }

        return listShowParameter;
    }



    /**
     * 表单
     * @param formId 实体Id
     * @param showType 打开类型
     * @param customParams 自定义参数
     * @param caption 标题
     * @param custPlugin 自定义插件
     * @return
     */
    public static FormShowParameter formShowParameter(String formId, ShowType showType,Map<String,Object> customParams,String caption,String custPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Here formId is used directly as the form id; forms take no separate template argument.
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(showType);
        if (!StringUtils.isEmpty(caption)) {
            formShowParameter.setCaption(caption);
        }

        if (!StringUtils.isEmpty(custPlugin)) {
            formShowParameter.addCustPlugin(custPlugin);
        }

        if (customParams != null && !customParams.isEmpty()) {
            formShowParameter.setCustomParams(customParams);
        }

        return formShowParameter;
    }


}
