/*
 * Opens the list view of a bill entity as a new main tab on the desktop, or brings forward an open
 * tab that already shows it. Each openBillList overload ends in the four-argument one. That method
 * first searches the app's sub-main tab container through openTabIfExist and existTabPage. It
 * reuses a list tab only when the tab is for the same entity and has a filter list equal element
 * by element. Otherwise it builds a ListShowParameter and shows it.
 */
package kd.imsc.cc.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.report.ReportShowParameter;

/**
 * 在桌面打开业务列表帮助类
 */
public class FormOpenHelper {
    /**应用主页签Key*/
    private static final String APP_MIAN_TAB = "appmiantab";
    /**业务数据分组容器Key*/
    private static final String CTRL_SUBMAINTAB = "_submaintab_";
    /**列表类型Key*/
    private static final String BOS_LIST = "bos_list";
    /**打开表单参数类型*/
    private static Map<String,Class<?>> ptypes;

    static {
        ptypes = new HashMap<String, Class<?>>();
        ptypes.put("form", FormShowParameter.class);
        ptypes.put("report", ReportShowParameter.class);
        ptypes.put("bill", BillShowParameter.class);
        ptypes.put("base", BaseShowParameter.class);
        ptypes.put("list", ListShowParameter.class);
        ptypes.put("parameter", ParameterShowParameter.class);
        ptypes.put("mobilebase", MobileBaseShowParameter.class);
        ptypes.put("mobilebill", MobileBillShowParameter.class);
        ptypes.put("mobileform", MobileFormShowParameter.class);
        ptypes.put("mobilelist", MobileListShowParameter.class);
        ptypes.put("mobiletreelist", MobileListShowParameter.class);
    }

    /**
     * 在桌面根据单据类型ID打开单据列表
     * @param form
     * @param entity
     */
    public static void showList(AbstractFormPlugin form, String entity) {
        // Passes an empty list rather than null, because only a non-null filter list can match an
        // open tab. An open list of the same entity with zero filters is reused.
        openBillList(form, entity, Collections.emptyList());
    }

    /**
     * 在桌面根据单据类型ID打开单据列表
     * @param form
     * @param entity
     * @param filters
     */
    @SuppressWarnings("Duplicates")
    public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters) {
        // A null caption leaves the caption that the list form gives by default.
        openBillList(form, entity, filters, null);
    }

    public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters, String caption) {
        // A null form or an empty entity id opens nothing and raises no error.
        if (form == null || StringUtils.isEmpty(entity)) {
            return;
        }
        // When a tab is reused, the caption argument is ignored and the tab keeps the caption it
        // already has.
        if (openTabIfExist(form, entity, filters)) {
            return;
        }

        ListShowParameter param = getListShowParameter(entity, filters);
        if (StringUtils.isNotBlank(caption)) {
            param.setCaption(caption);
        }
        form.getView().showForm(param);
    }

    private static ListShowParameter getListShowParameter(String entity, List<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        // The list form id comes from the entity's cached list form config, while the bill form id
        // stays the entity itself. existTabPage later matches tabs on that bill form id.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(entity);
        param.setFormId(formConfig.getListFormId());
        // The filters are stored on the tab's parameter so that a later call can compare against
        // them in existTabPage.
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);//打开到新签页
        return param;
    }

    /**
     * 查找并激活已打开的页签页面
     * @param form
     * @param entity
     * @param filters
     * @return
     */
    @SuppressWarnings("unchecked")
    private static boolean openTabIfExist(AbstractFormPlugin form, String entity, List<QFilter> filters) {
        IFormView view = form.getView();
        IFormView mainView = view.getMainView();
        // The search only runs from a child view. Called from the main view itself, the method
        // always opens a new tab.
        if (mainView == null || mainView.getPageId().equals(view.getPageId())) {
            // 没有主视图或当前即主视图
            return false;
        }

        // The app container's view is found by joining the app id and the main view's page id into
        // a single session key.
        IFormView appview = SessionManager.getCurrent().getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());
        if (appview == null) {
            return false;
        }

        // Without a Tab container under _submaintab_, there is nothing to search and a new tab is
        // opened.
        Control control = appview.getControl(CTRL_SUBMAINTAB);
        if (!(control instanceof Tab)) {
            return false;
        }

        return existTabPage(entity, view, appview, (Tab)control, filters);
    }

    /**
     * 判断是否存在打开的单据，存在则激活
     * @param entity
     * @param view
     * @param appview
     * @param control
     * @param filters
     * @return
     */
    @SuppressWarnings("unchecked")
    private static boolean existTabPage(String entity, IFormView view, IFormView appview, Tab control, List<QFilter> filters) {
        // Tabs are scanned in container order, and the first one that matches is activated.
        for (Object c : control.getItems()) {
            TabPage tabPage = (TabPage)c;
            String tabPageKey = tabPage.getKey();
            IFormView lv = appview.getViewNoPlugin(tabPageKey);
            // Pages that have no view, and the app's own main tab, are never candidates.
            if(lv == null || APP_MIAN_TAB.equals(tabPageKey)) {
                continue;
            }

            // Only tabs that were opened with a ListShowParameter can match. Forms and bills
            // opened in tabs are skipped.
            FormShowParameter formShowParameter = lv.getFormShowParameter();
            if (!(formShowParameter instanceof ListShowParameter)) {
                continue;
            }

            ListShowParameter param = (ListShowParameter) formShowParameter;
            // 该页签页面打开的单据实体
            String formId = param.getBillFormId();
            boolean flush = false;
            // 类型相同
            if (filters != null && entity.equals(formId)) {
                // This block is reached only when filters is non-null and the tab's bill entity
                // equals entity, so a null filter list never reuses a tab.
                boolean sameFilters = true;
                ListFilterParameter listFilterParameter = param.getListFilterParameter();
                if (listFilterParameter == null) {
                    continue;
                }
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // The filter lists must have the same length and are compared position by
                // position, so the same filters in a different order count as different.
                if (filters.size() != qFilters.size()) {
                    continue;
                }
                // 过滤条件相同
                for (int i = 0; i < qFilters.size(); i++) {
                    QFilter qFilter = qFilters.get(i);
                    QFilter filter = filters.get(i);
                    // Each filter pair must have equal property names and equal compare operators
                    // before their values are checked.
                    boolean property = qFilter.getProperty().equals(filter.getProperty());
                    boolean cp = qFilter.getCP().equals(filter.getCP());
                    if (!property || !cp) {
                        sameFilters = false;
                        break;
                    }
                    Object tabValue = qFilter.getValue();
                    Object filterValue = filter.getValue();
                    // List values must have the same length and are compared element by element in
                    // the same order.
                    if (tabValue instanceof List && filterValue instanceof List) {
                        // Example: [1L, 2L] matches [1L, 2L] but not [2L, 1L] and not [1L].
                        List tabValues = (List)tabValue;
                        List filterValues = (List)filterValue;
                        if (tabValues.size() != filterValues.size()) {
                            sameFilters = false;
                            break;
                        }
                        for (int j = 0; j < tabValues.size(); j++) {
                            if (filterValues.size() > j && tabValues.get(j).equals(filterValues.get(j))) {
                                continue;
                            }
                            sameFilters = false;
                            break;
                        }
                    } else {
                        // Scalar values are compared only as Long with Long, String with String,
                        // or Integer with Integer. A Long 100 against an Integer 100 is a
                        // mismatch.
                        if (tabValue instanceof Long && filterValue instanceof Long) {
                            if (!tabValue.equals(filterValue)) {
                                sameFilters = false;
                                break;
                            }
                        } else if (tabValue instanceof String && filterValue instanceof String) {
                            if (!tabValue.equals(filterValue)) {
                                sameFilters = false;
                                break;
                            }
                        } else if (tabValue instanceof Integer && filterValue instanceof Integer) {
                            if (!tabValue.equals(filterValue)) {
                                sameFilters = false;
                                break;
                            }
                        } else {
                            // Any other value type, such as a date or null, never matches, so
                            // those filters always open a new tab.
                            sameFilters = false;
                            break;
                        }
                    }
                }

                if (sameFilters) {
                    control.activeTab(tabPageKey);
                    if (flush) {
                        lv.invokeOperation("refresh");
                    }
                    // 向容器同步视图状态
                    view.sendFormAction(appview);
                    // Returning true stops openBillList before it calls showForm.
                    return true;
                }
            }
        }
        // No list tab with the same entity and equal filters was found.
        return false;
    }
}
