/*
 * Fills a form's scene1 to scene6 label controls from a list of names, and builds localized tips
 * saying the current system language is not supported by a content package. setScene writes texts
 * and visibility directly onto the given view, showing up to five names plus a "+N" overflow label
 * with a hover tip. The tip methods read the request's current language, find matching
 * inte_language records, and put language names into ResManager message templates.
 */
package kd.imsc.cc.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.utils.ResourceInfoUtil;
import kd.imsc.cc.common.model.ContentDetailModel;

public class ContentHelper {

    /* 设置适用分录 */
    public static void setScene(List<String> sceneList, IFormView view) {
        // Null is treated as an empty list, which ends with all six labels hidden.
        if (sceneList == null) {
            sceneList = new ArrayList<>();
        }
        int noScene = 0;
        // 大于5处理
        if (sceneList.size() > 5) {
            // Names a to g, for example, give scene6 the text "+2" and a hover tip "f,g" listing
            // names six and seven.
            Label label = view.getControl("scene6");
            label.setText(String.format("+%s", sceneList.size() - 5));
            // 设置气泡多语显示
            StringBuilder st = new StringBuilder();
            for (int i = 5; i < sceneList.size(); i++) {
                st.append(sceneList.get(i)).append(',');
            }
            // 移除多余逗号
            st.deleteCharAt(st.lastIndexOf(","));
            // 气泡提醒
            Tips tips = new Tips();
            // 纯文本提醒
            tips.setType("text");
            tips.setContent(new LocaleString(st.toString()));
            // 悬浮提示
            tips.setTriggerType("hover");
            tips.setShowIcon(false);
            label.addTips(tips);
        } else {
            // Counts the unused slots among the first five; with three names this is 2, so scene4
            // and scene5 are hidden below.
            noScene = 5 - sceneList.size();
            // 不显示第6个标签
            view.setVisible(false, "scene6");
        }
        // 显示的标签
        List<String> sceneVisibleList = new ArrayList<>(10);
        // 不显示的标签
        List<String> sceneNoVisibleList = new ArrayList<>(10);
        for (int i = 1; i <= sceneList.size() && i <= 5; i++) {
            String sceneValue = sceneList.get(i - 1);
            // An empty name within the first five hides its label rather than showing blank text.
            if (!StringUtils.isEmpty(sceneValue)) {
                sceneVisibleList.add(String.format("scene%s", i));
                Label label = view.getControl(String.format("scene%s", i));
                label.setText(sceneValue);
            } else {
                sceneNoVisibleList.add(String.format("scene%s", i));
            }
        }
        // 隐藏多出来的分录
        if (noScene != 0) {
            for (int i = 1; i <= noScene; i++) {
                sceneNoVisibleList.add(String.format("scene%s", (sceneList.size() + i)));
            }
        }
        // Visibility is applied in two batches after all texts are set; scene6 is in neither list,
        // so only the hide call in the five-or-fewer branch changes it.
        view.setVisible(true, sceneVisibleList.toArray(new String[0]));
        view.setVisible(false, sceneNoVisibleList.toArray(new String[0]));
    }

    public static String getLanguageAuthenTips() {
        Lang lang = RequestContext.get().getLang();
        // The locale's toString form is matched against the inte_language number, whereas
        // languageAuthenTips matches the tag normalized by getStandardLang.
        String langTag = lang.getLocale().toString();

        DynamicObject langObj = QueryServiceHelper.queryOne("inte_language", "name", new QFilter[]{new QFilter("number", QCP.equals, langTag)});

        return String.format(ResManager.loadKDString("当前内容包不支持“%1$s”", "ContentHelper_0", "imsc-cc"), langObj.getString("name"));

    }

    public static String languageAuthenTips(ContentDetailModel dataMap) {

        String supportlanguage = dataMap.getSupportlanguage();

        // With no supported languages declared there is no tip, signalled by an empty string.
        if (StringUtils.isBlank(supportlanguage)) {
            return "";
        }

        Lang lang = RequestContext.get().getLang();
        String langTag = lang.getLangTag();

        String[] supportlanguages = supportlanguage.split(",");
        List<String> langList = new ArrayList<>();
        for (String suLang : supportlanguages) {
            if (!StringUtils.isBlank(suLang)) {
                // Each supported tag is passed through getStandardLang, so it is compared in the
                // same form as the current language below.
                String standardLang = ResourceInfoUtil.getStandardLang(suLang);
                langList.add(standardLang);
            }
        }

        String currentLang = ResourceInfoUtil.getStandardLang(langTag);

        // These records are loaded only for their ids; the displayed names come from the
        // t_int_language map below.
        DynamicObject curDyn = BusinessDataServiceHelper.loadSingle("inte_language", "id,name", new QFilter[]{new QFilter("number", QCP.equals, currentLang)});

        DynamicObject[] supportDyns = BusinessDataServiceHelper.load("inte_language", "id,name", new QFilter[]{new QFilter("number", QCP.in, langList)});

        // Reads every language row into an id-to-name map in one query, so the current and
        // supported names are resolved without more lookups.
        Map<Long, String> localeNameMap = DB.query(DBRoute.base, "select fid,fname from t_int_language", (Object[]) null, rs -> {
            HashMap<Long, String> map = new HashMap<>(1);
            while (rs.next()) {
                map.put(rs.getLong("fid"), rs.getString("fname"));
            }
            return map;
        });


        String currentLangguage = localeNameMap.get(curDyn.get("id"));

        // Supported names keep the order the records were loaded in and are joined with "/";
        // whether the current language is among them is not checked here.
        String supportLangname = Arrays.stream(supportDyns).map(e -> localeNameMap.get(e.get("id"))).collect(Collectors.joining("/"));

        return String.format(ResManager.loadKDString("当前内容包不支持“%1$s”，请将系统语言切换为“%2$s”再加载。", "MyContentPlugin_12", "imsc-cc"), currentLangguage, supportLangname);
    }
}
