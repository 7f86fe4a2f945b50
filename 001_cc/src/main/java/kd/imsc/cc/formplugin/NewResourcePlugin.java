/*
 * Shows the detail page of one cloud content package and handles its actions. The opener's billno
 * parameter is stored in afterCreateNewData. afterBindData then uses it to fetch the detail from
 * GcpManager and fill the labels, pictures, rich text, file grid, rating and collect status. It
 * also caches the detail and the picture URLs in the page cache for later events. Install is
 * checked in beforeDoOperation against the user's language and the system version, then opens the
 * load form in afterDoOperation; score opens a rating form whose result returns in closedCallBack.
 * Previewing a file needs a grid row clicked first, because entryRowClick caches the row index,
 * and uncollecting goes through a confirm box whose Yes answer runs the operation again.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.business.helper.NewResourceHelper;
import kd.imsc.cc.business.resource.ResourceListProxy;
import kd.imsc.cc.business.utils.ResourceInfoUtil;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.model.ContentDetailModel;
import kd.imsc.cc.common.utils.ContentHelper;
import kd.imsc.cc.common.utils.PackUploadUtils;
import kd.imsc.cc.formplugin.helper.CollectHelper;

/**
 * Serves as both the form plugin and the row-click listener of the file grid, so entryRowClick
 * receives grid clicks once registerListener has added it. State shared between events lives in
 * the page cache, not in instance fields.
 */
public class NewResourcePlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final Log logger = LogFactory.getLog(NewResourcePlugin.class);
    /**
     * 按钮标识-安装
     */
    private final static String OPERATION_KEY_INSTALL = "install";
    /**
     * 按钮标识-评分
     */
    private final static String OPERATION_KEY_SCORE = "score";

    /**
     * 回调标识-iprm_loadpackage开发包
     */
    private final static String CALLBACK_KEY_LOAD_PACKAGE = "callback_iprm_loadpackage";
    /**
     * 回调标识-resource_score
     */
    private final static String CALLBACK_KEY_RESOURCE_SCORE = "callback_resource_score";
    /**
     * 控件标识-richtexteditorap
     */
    private final static String CONTROL_RICH_TEXT = "richtexteditorap";
    /**
     * 模板标识-cc_loadpackage
     */
    private final static String ENTITY_LOAD_PACKAGE = "cc_loadpackage";
    /**
     * 模板标识-cc_resource_score
     */
    private final static String ENTITY_RESOURCE_SCORE = "cc_resource_score";

    /**
     * 页面缓存key-当前详情
     */
    private final static String CACHE_KEY_RESOURCEINFO = "cache_key_resourceinfo";

    /**
     * 页面缓存key-当前行下标
     */
    private final static String CACHE_KEY_INDEX = "cache_key_index";

    /**
     * Label key for the package title, which setFormValue fills from the package name.
     */
    private final static String CONTROL_TITLE = "labelaptitle";

    /**
     * 适用行业标签
     */
    private final static String CONTROL_LABEL_INDUSTRY = "industry_1";

    /**
     * 产品领域
     */
    private final static String CONTROL_LABEL_DOMAIN = "domain_1";

    /**
     * 资源类型
     */
    private final static String CONTROL_LABEL_THEME = "theme";

    /**
     * The rate control and the label below both show the package grade. setFormValue writes the
     * same value to both of them and to the model field re_score.
     */
    private final static String RATE_CONTROL = "rateap";
    private final static String LABEI_SCORE = "labelap2";

    /**
     * Returns the detail stored by setFormValue, or null when nothing was cached, for example when
     * the lookup returned null before that cache write.
     */
    private ContentDetailModel getResourceInfo() {
        String content = getPageCache().get(CACHE_KEY_RESOURCEINFO);
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        // Each call parses the cached JSON into a new model, so changes to the returned object do
        // not reach the cache.
        return SerializationUtils.fromJsonString(content, ContentDetailModel.class);
    }

    /**
     * 创建模型对象后的操作
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener passes the package number as the custom parameter billno. Writing it to the
        // model here is what lets afterBindData read it and fetch the details.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billno = (String) formShowParameter.getCustomParam("billno");
        this.getModel().setValue("billno", billno);
    }

    /**
     * Loads the page from the package number and closes it on any lookup failure. The default
     * message says the package was taken down; code 99 replaces it with a network error text, and
     * code 5002 uses the exception's own message. The message goes back to the parent view only
     * when one exists, so the caller can show it.
     */
    @Override
    public void afterBindData(EventObject e) {
        String resourceNumber = this.getModel().getValue("billno").toString();
        try {
            this.setFormValue(resourceNumber);
        } catch (KdXkIprmException ex) {
            String msg = ResManager.loadKDString("内容包已下架，请刷新列表。", "NewResourcePlugin_0", "imsc-cc", new Object[0]);
            if (ex.getCode() == 99) {
                msg = "Network error!";
            }
            if (ex.getCode() == 5002) {
                msg = ex.getMessage();
            }
            if (this.getView().getParentView() != null) {
                this.getView().returnDataToParent(msg);
            }
            this.getView().close();
        }
    }

    /**
     * 设置界面值
     */
    private void setFormValue(String resourceNumber) throws KdXkIprmException {
        // A null here means no detail came back. The empty-number case has already shown its own
        // error in getInfoData, so the page is left unfilled without a second message; service
        // failures arrive as exceptions instead.
        ContentDetailModel detailModel = this.getInfoData(resourceNumber);
        if (detailModel == null) {
            return;
        }
        // 记录浏览次数
        NewResourceHelper.recordBrowseCount(resourceNumber);
        // 获取picture控件
        Image image = this.getControl("picture");
        // 渲染图片控件
        this.getView().getPageCache().put("pictUrlCache", PackUploadUtils.getPictureInfo(detailModel.getPicList(), image));
        // 资源标题
        Label label = this.getView().getControl(CONTROL_TITLE);
        label.setText(detailModel.getPkgName());
        // 内容包编号
        Label billNo = this.getView().getControl("billno_1");
        billNo.setText(detailModel.getPkgNumber());
        // 版本
        setLabValueAndVisible("versions", detailModel.getVersion());
        // 适用行业
        String indValue = StringUtils.getStringValue(ResourceInfoUtil.getIndustry(detailModel.getAdaindustry(), Boolean.FALSE));
        // Industry, domain and type all go through setLabValueAndVisible, so a package without one
        // of them simply hides that label.
        setLabValueAndVisible(CONTROL_LABEL_INDUSTRY, indValue);
        // 产品领域
        String domainValue = StringUtils.getStringValue(ResourceInfoUtil.getDomain(detailModel.getDomain(), Boolean.FALSE));
        setLabValueAndVisible(CONTROL_LABEL_DOMAIN, domainValue);
        // 资源类型
        String typeValue = StringUtils.getStringValue(ResourceInfoUtil.getClassification(detailModel.getClassification(), Boolean.FALSE));
        setLabValueAndVisible(CONTROL_LABEL_THEME, typeValue);
        // 使用场景
        List<String> sceneList = detailModel.getScene();
        // 渲染使用场景
        ContentHelper.setScene(sceneList, this.getView());
        // 简介
        this.getModel().setValue("brief", detailModel.getPkgSummery());
        this.getView().updateView("brief");
        // 编写者
        String authorName = detailModel.getAuthorName();
        setLabValueAndVisible("writer", authorName);
        // 创建人部门
        Label creatorOrgLabel = this.getView().getControl("createorg");
        Object createOrg = detailModel.getCreateTeam();
        // The team may be any object and is shown through its string form; a null team clears the
        // label text.
        creatorOrgLabel.setText(createOrg == null ? null : String.valueOf(createOrg));
        // 发布日期
        Label dataLab = this.getView().getControl("data");
        Date dataVal = detailModel.getReleaseDate();
        // Without a release date the label keeps whatever text it had. The format is a four-digit
        // year, then month and day, separated by hyphens.
        if (dataVal != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            dataLab.setText(sdf.format(dataVal));
        }
        // 适用系统版本
        Label appVisionLab = this.getView().getControl("appvisionstr");
        // The service must supply a list here, possibly empty, because forEach is called on it
        // directly.
        List<String> starryVersion = detailModel.getStarryVersion();
        boolean backwards = detailModel.isBackwards();
        StringBuilder appVision = new StringBuilder();
        starryVersion.forEach(y -> appVision.append(y).append(','));
        // Drops the trailing comma added by the loop. For example, ["V5.0", "V6.0"] becomes
        // "V5.0,V6.0". An empty list leaves an empty string.
        if (appVision.length() > 0) {
            appVision.deleteCharAt(appVision.lastIndexOf(","));
        }
        // When backwards is true, the joined list is placed into a localized "and above" phrase,
        // so ["V5.0"] reads as V5.0 followed by that suffix. Otherwise the bare joined list is
        // shown.
        appVisionLab.setText(backwards ? String.format(ResManager.loadKDString("%s及以上版本", "NewResourcePlugin_1", "imsc-cc", new Object[0]), appVision) : appVision.toString());
        // 存储业务对象信息
        this.getPageCache().put(CACHE_KEY_RESOURCEINFO, SerializationUtils.toJsonString(detailModel));
        // 内容包名称
        this.getModel().setValue("name", detailModel.getPkgName());
        // 发布时间
        this.getModel().setValue("createdate", detailModel.getCreateDate());
        // 内容亮点
        RichTextEditor contentHighlights = this.getView().getControl("contenthighlights");
        contentHighlights.setText(detailModel.getLightDetail());
        this.getView().updateView("contenthighlights");
        // 内容包详情
        String detailText = detailModel.getDetailText();
        setDetailText(detailText);
        // Rebuilds the file grid from pInfoContent, which getInfoData has already passed through
        // coverPInfoContent.
        refreshResourceList(detailModel);

        String scoreVal = detailModel.getGrade();
        this.getModel().setValue("re_score",scoreVal);
        // 评分
        Label score = this.getControl(LABEI_SCORE);
        score.setText(scoreVal);

        Rate rate = this.getView().getControl(RATE_CONTROL);
        // Double.valueOf needs numeric text such as "4.5" here, while the label above shows the
        // same text unparsed.
        rate.setRateScore(Double.valueOf(scoreVal));

        // 收藏状态
        this.getModel().setValue("collectstatus",CollectHelper.isCollect(resourceNumber, RequestContext.get().getCurrUserId()) ? "collect" : "uncollect");
    }

    /**
     * 设置标签的值，如果值为空，则隐藏标签
     */
    private void setLabValueAndVisible(String key, String value) {
        // The value is set even when empty, and visibility then follows emptiness. A label hidden
        // for one package therefore comes back when a later value is non-empty.
        Label label = this.getView().getControl(key);
        label.setText(value);
        this.getView().setVisible(!StringUtils.isEmpty(value), new String[]{key});
    }

    /**
     * 设置详情文本
     */
    private void setDetailText(String detailText) {
        // 内容详情
        if (!StringUtils.isEmpty(detailText)) {
            // base64图片转换
            detailText = ResourceInfoUtil.convertFromBase64Image(detailText);
            // 富文本
            RichTextEditor richTextEditor = this.getView().getControl(CONTROL_RICH_TEXT);
            // Only reached for non-empty text; an empty detail leaves the rich text editor as it
            // was. Embedded base64 images are converted before the text is shown.
            richTextEditor.setText(detailText);
            this.getView().updateView(CONTROL_RICH_TEXT);
        }
    }

    /**
     * 图片点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Handles the three click sources registered in registerListener. The picture opens a
        // viewer over the cached URLs, clicking collectpic removes the collection, and clicking
        // uncollectpic adds one.
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        String billNo = (String) this.getModel().getValue("billno");
        if ("picture".equals(fieldKey)) {
            String pictUrlCacheStr = this.getView().getPageCache().get("pictUrlCache");
            List<String> pictUrlCache = SerializationUtils.fromJsonString(pictUrlCacheStr, List.class);
            // Relies on the pictUrlCache entry written during setFormValue; index 0 opens the
            // viewer at the first picture.
            this.getView().showPictureView(pictUrlCache.toArray(new String[0]), 0);
        } else if ("collectpic".equals(fieldKey)) {
            CollectHelper.cancelCollectClick(billNo, "cc_resourcenew", this.getView(), this.getPluginName());
        } else if ("uncollectpic".equals(fieldKey)) {
            CollectHelper.collectClick(billNo, "cc_mycontent", this.getView());
        }
    }

    /**
     * 刷新详情表格
     */
    private void refreshResourceList(ContentDetailModel detailModel) {
        // Nothing happens when pInfoContent is empty or has no files list, so in those cases the
        // grid keeps its old rows.
        String packStr = detailModel.getpInfoContent();
        if (StringUtils.isEmpty(packStr)) {
            return;
        }
        Map<String, Object> mapData = SerializationUtils.fromJsonString(packStr, Map.class);
        List<Map<String, Object>> contentList = (List<Map<String, Object>>) mapData.get("files");
        if (contentList != null) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
            // 清空之前的数据
            dynamicObjectCollection.clear();
            // 遍历行数据
            for (Map<String, Object> content : contentList) {
                // Rows are added in the order of the files list after the old rows are cleared.
                // The preview check later reads sourcename and dataencrypt by the clicked row's
                // index, so this order ties grid rows to files.
                DynamicObject dynamicObjectRow = dynamicObjectCollection.addNew();
                dynamicObjectRow.set("sourcename", content.get("fileName"));
                dynamicObjectRow.set("businessobjecttype", content.get("businessObjectType"));
                dynamicObjectRow.set("billName", content.get("billName"));
                dynamicObjectRow.set("dataencrypt", content.get("dataencrypt"));
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 功能描述 ：查询开发包信息
     *
     */
    private ContentDetailModel getInfoData(String number) throws KdXkIprmException {
        // Returns null without calling the service when the number is empty.
        if (StringUtils.isEmpty(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("附件路径获取失败。“内容包编码”为空。", "NewResourcePlugin_2", "imsc-cc", new Object[0]));
            return null;
        }
        // The request header carries only the package number, under pkgNum.
        Map<String, Object> header = new HashMap<>(4);
        header.put("pkgNum", number);
        BizOperationResult bizOperationResult = GcpManager.getDetail(header);
        if (bizOperationResult != null && bizOperationResult.getSuccess()) {
            // The data is serialized and parsed again to turn the service's generic payload into a
            // ContentDetailModel. The file content is then normalized by NewResourceHelper before
            // any caller parses it.
            ContentDetailModel contentDetailModel = JSON.parseObject(JSON.toJSONString(bizOperationResult.getData()), ContentDetailModel.class);
            contentDetailModel.setpInfoContent(NewResourceHelper.coverPInfoContent(contentDetailModel.getpInfoContent()));
            return contentDetailModel;
        }

        logger.error("查询云内容详情|失败结果|{}", JSON.toJSONString(bizOperationResult));
        // A null result is reported with code 1001. Otherwise the service's own error code is
        // kept, and afterBindData inspects it for 99 and 5002.
        throw new KdXkIprmException(ResManager.loadKDString("内容包已下架，请刷新列表。", "NewResourcePlugin_0", "imsc-cc", new Object[0]), bizOperationResult == null ? 1001 : bizOperationResult.getErrorCode());
    }

    public static String getLoadTipHintMsg() {
        // Builds three numbered loading tips joined by CRLF, with no trailing line break.
        StringBuilder hintMsgBuilder = new StringBuilder();
        hintMsgBuilder.append(ResManager.loadKDString("1、建议先在测试环境加载验证，再加载到生产环境；", "NewResourcePlugin_3", "imsc-cc", new Object[0]));
        hintMsgBuilder.append("\r\n");
        hintMsgBuilder.append(ResManager.loadKDString("2、可能会更新已有数据，建议先备份数据；", "NewResourcePlugin_4", "imsc-cc", new Object[0]));
        hintMsgBuilder.append("\r\n");
        hintMsgBuilder.append(ResManager.loadKDString("3、可能出现加载异常，请根据日志处理。", "NewResourcePlugin_5", "imsc-cc", new Object[0]));
        return hintMsgBuilder.toString();
    }

    /**
     * 多按钮的情况下处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // For install, beforeDoOperation has already checked language and system version. Here the
        // load form opens in a new main tab, with the package name, version, number and file list
        // passed through ResourceListProxy. Without a cached detail no form is shown.
        if (afterDoOperationEventArgs.getOperateKey().equals(OPERATION_KEY_INSTALL)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(ENTITY_LOAD_PACKAGE);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY_LOAD_PACKAGE));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ContentDetailModel detailModel = getResourceInfo();
            if (detailModel == null) {
                return;
            }
            String packStr = detailModel.getpInfoContent();
            // Stays null when the package has no file content, and is passed on to getLoadParam as
            // null.
            List<Map<String, String>> contentList = null;
            if (!StringUtils.isEmpty(packStr)) {
                Map<String, Object> mapData = SerializationUtils.fromJsonString(packStr, Map.class);
                contentList = (List<Map<String, String>>) mapData.get("files");
            }

            Map<String, Object> params = ResourceListProxy.getLoadParam(detailModel.getPkgName(),
                    detailModel.getVersion(), detailModel.getPkgNumber(), contentList);
            formShowParameter.setCustomParams(params);
            this.getView().showForm(formShowParameter);
        } else if (afterDoOperationEventArgs.getOperateKey().equals(OPERATION_KEY_SCORE)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(ENTITY_RESOURCE_SCORE);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY_RESOURCE_SCORE));
            // The score form opens modally and receives only the package number; its result comes
            // back in closedCallBack.
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            ContentDetailModel detailModel = getResourceInfo();
            if (detailModel != null) {
                Map<String, Object> params = new HashMap<>(12);
                params.put("form_key_billno", detailModel.getPkgNumber());
                formShowParameter.setCustomParams(params);
                this.getView().showForm(formShowParameter);
            }
        }else if (afterDoOperationEventArgs.getOperateKey().equals("uncollect") || afterDoOperationEventArgs.getOperateKey().equals("collect")){
            // After collect or uncollect the whole view is refreshed so the collect status shown
            // matches the new state.
            this.getView().updateView();
        }
    }

    /**
     * 确认框关闭后的回调操作
     *
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles two confirm boxes. For "uncollect", which comes from beforeDoOperation, Yes runs
        // the operation again with isAfterConfirm set, so that check lets it pass instead of
        // prompting again. For "cancelcollect", CollectHelper removes the collection directly and
        // refresh runs whether or not it succeeded. Any answer other than Yes does nothing.
        if ("uncollect".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            String params = messageBoxClosedEvent.getCustomVaule();
            // The custom value is the JSON map built when the confirm was shown, holding
            // contentNumber.
            Map<String, String> map = SerializationUtils.fromJsonString(params, Map.class);
            operateOption.setVariableValue("contentNumber", map.get("contentNumber"));
            operateOption.setVariableValue("isCollect", "false");
            operateOption.setVariableValue("isAfterConfirm", "true");
            this.getView().invokeOperation("uncollect", operateOption);
        } else if ("cancelcollect".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 执行取消收藏操作
            String params = messageBoxClosedEvent.getCustomVaule();
            Map<String, String> map = SerializationUtils.fromJsonString(params, Map.class);
            boolean isSuccess = CollectHelper.collect(map.get("contentNumber"), RequestContext.get().getCurrUserId(), false);
            if(isSuccess){
                this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功。", "NewResourcePlugin_8", "imsc-cc", new Object[0]));
            }
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the score form's return is acted on; other action ids, including the load package
        // callback, fall through with nothing done.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals(CALLBACK_KEY_RESOURCE_SCORE)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                // Expects submitSuccess in the returned map. Its string form is parsed, so only
                // "true", in any letter case, counts as success.
                boolean submitSuccess = Boolean.parseBoolean(data.get("submitSuccess").toString());
                if (submitSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "NewResourcePlugin_9", "imsc-cc", new Object[0]));
                }
            }
        }
    }

    /**
     * 关闭界面不提示
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turning off the data-change check lets the page close without asking about unsaved
        // changes, even though setFormValue writes several model fields.
        e.setCheckDataChange(false);
    }

    @Override
    public void registerListener(EventObject e) {
        // These registrations route row clicks to entryRowClick and picture clicks to click.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
        // 注册图片监听
        Image image = this.getControl("picture");
        image.addClickListener(this);
        // 给收藏和取消收藏图片添加点击事件
        this.addClickListeners(new String[]{"collectpic", "uncollectpic"});
    }

    /**
     * 表格的点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Stores the clicked row index as JSON; the preview reads it back through getCurRowIndex.
        getPageCache().put(CACHE_KEY_INDEX, SerializationUtils.toJsonString(evt.getRow()));
    }

    /**
     * 获取当前行的下标
     */
    private int getCurRowIndex() {
        // 初值为-1
        int value = -1;
        // A result of -1 means no row has been clicked yet on this page.
        String content = getPageCache().get(CACHE_KEY_INDEX);

        if (!StringUtils.isBlank(content)) {
            value = SerializationUtils.fromJsonString(content, Integer.class);
        }
        return value;
    }

    /**
     * 前置事件-判断是否选中行，确定预览的excel
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取按钮的标识
        String operateKey = formOperate.getOperateKey();
        if ("previewfile".equals(operateKey)) {
            // Uses the last clicked row, as stored by entryRowClick.
            int index = this.getCurRowIndex();
            if (index < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未选中行。", "NewResourcePlugin_10", "imsc-cc", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 源文件名字段
            String sourceName = this.getModel().getValue("sourcename", index).toString();
            // Only file names ending in .xlsx are previewed. For example "a.xlsx" passes, while
            // "a.xls" and "a.XLSX" only get the tip.
            if (StringUtils.isEmpty(sourceName) || !sourceName.endsWith(".xlsx")) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持预览xlsx格式的Excel文件。", "NewResourcePlugin_11", "imsc-cc", new Object[0]));
                return;
            }
            // dataencrypt is read back as a boolean from the row filled by refreshResourceList.
            boolean isDataEncrypt = (boolean) this.getModel().getValue("dataencrypt", index);
            if (isDataEncrypt) {
                this.getView().showTipNotification(ResManager.loadKDString("内容包数据加密，无法预览。", "NewResourcePlugin_12", "imsc-cc", new Object[0]));
                return;
            }

            // This is null when the detail lookup failed, and then no preview form is opened.
            DataPackageInputModel model = this.getDataPackageInputModel();
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("内容包详情查询为空，请提交评价反馈或稍后再试。", "NewResourcePlugin_14", "imsc-cc", new Object[0]));
                return;
            }

            // 给即将打开的界面填充数据
            FormShowParameter formShowParameter = new FormShowParameter();
            // 模板标识
            formShowParameter.setFormId("cc_excelpreview");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The preview form receives the package model as JSON under c_c_i and the file name
            // under p_f_n.
            formShowParameter.setCustomParam("c_c_i", JSONObject.toJSONString(model));
            formShowParameter.setCustomParam("p_f_n", sourceName);
            this.getView().showForm(formShowParameter);
        } else if (OPERATION_KEY_INSTALL.equals(operateKey)) {
            try {
                // A fresh lookup is made here instead of using the cached detail, so a package
                // taken down since the page opened is caught. Any KdXkIprmException, whether
                // thrown here or by getInfoData, lands in the catch below.
                String number = this.getModel().getValue("billno").toString();
                if (StringUtils.isEmpty(number)) {
                    throw new KdXkIprmException(ResManager.loadKDString("内容包编码为空，请提交评价反馈或稍后再试。", "NewResourcePlugin_13", "imsc-cc", new Object[0]), 1001);
                }
                ContentDetailModel detailModel = this.getInfoData(number);
                if (null == detailModel) {
                    throw new KdXkIprmException(ResManager.loadKDString("内容包详情查询为空，请提交评价反馈或稍后再试。", "NewResourcePlugin_14", "imsc-cc", new Object[0]), 1001);
                }
                // 不加载没有语言认证的内容包
                String supportlanguage = detailModel.getSupportlanguage();
                if(StringUtils.isNotEmpty(supportlanguage)){
                    // supportlanguage is comma separated, and an entry must match the current
                    // locale's string form exactly, such as "zh_CN". An empty value allows every
                    // language.
                    String[] langs = supportlanguage.split(",");
                    //当前语言不在内容包的支持语言列表中，不能安装
                    if(!Arrays.asList(langs).contains(RequestContext.get().getLang().getLocale().toString())) {
                        args.setCancel(true);
                        this.getView().showErrorNotification(ContentHelper.getLanguageAuthenTips());
                        return;
                    }
                }
                // The installed products reported by VersionService supply the current system
                // version.
                List<Version> versions = VersionService.getVersionInfos();
                boolean backwards = detailModel.isBackwards();
                // Only the first product whose number starts with "constellation_" is used. If
                // there is none, or the package lists no version, the version check is skipped and
                // installation goes ahead.
                Optional<Version> constellation = versions.stream().filter(o -> o.getProductNumber().startsWith("constellation_")).findFirst();
                // Each listed version keeps only the text after the first "V", so "V5.0" becomes
                // "5.0". Sorting by compareVersion puts the highest version last; the check below
                // relies on that.
                List<String> starryVersion = detailModel.getStarryVersion().stream().map(o -> o.split("V")[1]).sorted(NewResourcePlugin::compareVersion).collect(Collectors.toList());
                if (!constellation.isPresent() || starryVersion.isEmpty()) {
                    return;
                }
                String version = removeLastVersion(constellation.get().getVersion());
                if (starryVersion.contains(version)) {
                    return;
                }
                // With the list ["5.0"] and the current version "5.0.0", the exact match fails and
                // maxVersion is "5.0". compareVersion then gives -1, because the shorter version
                // counts as lower, so a backwards package passes.
                String maxVersion = starryVersion.get(starryVersion.size() - 1);
                // Installation passes only if the content package allows later versions and its
                // highest listed version is not above the current one. So with the list
                // ["5.0", "6.0"] the current version "6.5" or "10.0" passes and "5.5" is rejected.
                if (!backwards || compareVersion(maxVersion, version) > 0) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("内容包不适用于当前系统版本。", "NewResourcePlugin_15", "imsc-cc", new Object[0]));
                }
            } catch (KdXkIprmException e) {
                // Cancels the install, logs the exception and shows its message to the user.
                args.setCancel(true);
                logger.error("加载操作|校验异常|", e);
                this.getView().showErrorNotification(e.getMessage());
            }
        } else if (operateKey.equals("uncollect") || operateKey.equals("collect")){
            // 获取收藏的业务对象
            String number =  getModel().getDataEntity().getString("billno");
            switch (operateKey) {
                case "collect":
                    // 点击收藏时将内容编号写入操作参数
                    formOperate.getOption().setVariableValue("contentNumber", number);
                    // These option variables carry the number and the wanted state to the collect
                    // operation itself.
                    formOperate.getOption().setVariableValue("isCollect", "true");
                    break;
                case "uncollect":
                    // 未确认时先弹出取消收藏的确认框
                    if(!formOperate.getOption().containsVariable("isAfterConfirm")) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
                        Map<Integer, String> btnNameMaps = new HashMap<>();
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "NewResourcePlugin_16", "imsc-cc", new Object[0]));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "NewResourcePlugin_17", "imsc-cc", new Object[0]));
                        Map<String, String> params = new HashMap<>();
                        String contentName = getModel().getDataEntity().getString("name");
                        params.put("contentNumber", number);
                        String confirmTip = String.format(ResManager.loadKDString("云内容“%s”，请确认是否取消收藏？", "NewResourcePlugin_18", "imsc-cc", new Object[0]), contentName);
                        getView().showConfirm(confirmTip, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(params));
                        args.setCancel(true);
                    }
                    break;
            }
        }
    }

    /**
     * 获取要素模型
     */
    DataPackageInputModel getDataPackageInputModel() {
        // Lookup errors are only logged, so callers get null both for a failed lookup and for an
        // empty number.
        ContentDetailModel detailModel = null;
        try {
            detailModel = getInfoData(this.getModel().getValue("billno").toString());
        } catch (KdXkIprmException ex) {
            logger.error(ex);
        }
        // Null is also returned when ObjectUtils finds the model empty.
        if (detailModel == null || ObjectUtils.isEmpty(detailModel)) {
            logger.error("getDataPackageInputModel dataMap is null. billno : {}", this.getModel().getValue("billno").toString());
            return null;
        }
        // 模型数据
        // 1. 包编号
        String id = String.valueOf(detailModel.getPkgNumber());
        // 2. 包名称
        String name = String.valueOf(detailModel.getPkgName());
        // 3. 版本
        String version = String.valueOf(detailModel.getVersion());

        // 4. 对象编码，从云端返回的附件信息中获取
        Map<String, String> billNameMap = new HashMap<>();
        String packStr = detailModel.getpInfoContent();
        if (!StringUtils.isEmpty(packStr)) {
            Map<String, Object> mapData = SerializationUtils.fromJsonString(packStr, Map.class);
            List<Map<String, String>> contentList = (List<Map<String, String>>) mapData.get("files");
            // 遍历行数据
            if (contentList != null) {
                for (Map<String, String> content : contentList) {
                    // Maps each file name to its business object type; when two files share a
                    // name, the later one wins.
                    billNameMap.put(content.get("fileName"), content.get("businessObjectType"));
                }
            }
        }
        // 5. 组装
        return new DataPackageInputModel.Builder().id(id).name(name).ver(version).objInfoMap(billNameMap).builder();
    }
    /**
     * Compares two dotted versions part by part as numbers, so "10.0.0" is above "9.0.0", and a
     * version that goes on after the other's last part is above it.
     */
    static int compareVersion(String left, String right) {
        // Parts are compared as text rather than parsed, so any part length works. For "10.0"
        // against "9.5", the first parts have lengths 2 and 1, so the result is 1 and "10.0" is
        // higher.
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < leftParts.length && i < rightParts.length; i++) {
            // A longer part is a bigger number; parts of the same length compare as text.
            int result = leftParts[i].length() - rightParts[i].length();
            if (result == 0) {
                result = leftParts[i].compareTo(rightParts[i]);
            }
            if (result != 0) {
                return result;
            }
        }
        // When all shared parts match, the version with more parts is higher by the difference;
        // for example "5.0.1" against "5.0" gives 1.
        return leftParts.length - rightParts.length;
    }

    /**
     * 去除版本后面的第四位
     */
    private String removeLastVersion(String version) {
        // Null or empty versions come back unchanged. Only a version of exactly four parts loses
        // its last part, so "5.0.0" and "5.0.0.1.2" are returned as they are.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length == 4) {
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }
}
