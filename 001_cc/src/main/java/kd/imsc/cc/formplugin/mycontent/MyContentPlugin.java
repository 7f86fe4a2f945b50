/*
 * Detail form for one content package, keyed by the billno and tabSelectType custom parameters it
 * is opened with. When tabSelectType is "localtab" it fills its labels, rich text and
 * resource_entry table from the stored cc_mycontent record; for any other value it fetches the
 * package through GcpManager.getDetail and keeps the result as JSON in the page cache. The page
 * cache is the shared state between events: the open type, picture URLs, name, version, resource
 * file URL, cached detail and the last clicked row all live there. Uncollect runs twice:
 * beforeDoOperation cancels the first pass to ask for confirmation, and confirmCallBack invokes it
 * again with an isAfterConfirm variable so it goes through. A successful install opens the
 * cc_loadpackage page with parameters built from the cache or the entity.
 */
package kd.imsc.cc.formplugin.mycontent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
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
 * My Content Plugin
 */
public class MyContentPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(MyContentPlugin.class);

    /**
     * Page-cache key for the ContentDetailModel that setFormList stores as JSON once it has
     * rendered the remote detail. getResourceInfo reads it back for the score and install
     * operations without another remote call. It is written only on the remote path, so on the
     * local tab getResourceInfo returns null.
     */
    private static final String CONTENT_INFO_CACHE = "contentInfoCache";

    /**
     * Tag of industry
     */
    private static final String CONTROL_LABEL_INDUSTRY = "industry_1";


    /**
     * Tag of domain
     */
    private static final String CONTROL_LABEL_DOMAIN = "domain_1";
    /**
     * Tag of theme
     */
    private static final String CONTROL_LABEL_THEME = "theme";
    /**
     * Score tag
     */
    private static final String LABEI_SCORE = "labelap2";

    /**
     * Page-cache key for the index of the last clicked resource_entry row. entryRowClick writes it
     * as a JSON integer and getRowIndexFromCache reads it before a preview.
     */
    private static final String INDEX_ROW_CACHE = "entryRowCache";

    @Override
    public void registerListener(EventObject e) {
        // Row clicks on the resource table must reach entryRowClick, or the previewfile operation
        // never finds a selected row.
        EntryGrid entryGrid = this.getControl("resource_entry");
        entryGrid.addRowClickListener(this);
        // A click on the picture opens the gallery in click, using the URL list cached at bind
        // time.
        Image image = this.getControl("picture");
        image.addClickListener(this);
        // Both collect icons go to click, which picks collect or cancel-collect by the control
        // key.
        this.addClickListeners("collectpic", "uncollectpic");
    }

    /**
     * Copies the two custom open parameters where later events can read them. tabSelectType goes
     * into the page cache, because afterBindData, the operations and the preview all branch on it.
     * billno is written into the model, so afterBindData and the operations read it from there.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String tabSelectType = (String) showParameter.getCustomParam("tabSelectType");
        this.getView().getPageCache().put("tabSelectType", tabSelectType);
        String billNumber = (String) showParameter.getCustomParam("billno");
        this.getModel().setValue("billno", billNumber);
        logger.info("我的内容{}打开类型为{}", billNumber, tabSelectType);
    }


    /**
     * Bind data. For the local tab the fields are loaded from the 'My content' entity,
     * otherwise the content details are obtained through the GCP interface.
     *
     * @param e EventObject
     */
    @Override
    public void afterBindData(EventObject e) {
        // The number label is set first on both paths, so it shows even when the remote fetch
        // fails and the form closes.
        String resourceNumber = (String) this.getModel().getValue("billno");
        this.setLabelValue("billno_1", resourceNumber);
        String tabSelectType = this.getView().getPageCache().get("tabSelectType");
        if ("localtab".equals(tabSelectType)) {
            // The local copy has no score or collect data, so those panels are hidden here and
            // collectstatus is fixed to "uncollect" at the end of this branch.
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3", "collectvect", "bar_score", "collect"});
            // Looks the record up by billno; the steps that follow read fields from it directly,
            // so a matching cc_mycontent row must exist.
            DynamicObject oneContent = BusinessDataServiceHelper.loadSingle("cc_mycontent", new QFilter[]{new QFilter("billno", "=", resourceNumber)});
            Image image = this.getControl("picture");
            // pict1 alone is shown in the image control; pict1 to pict5 all go into the gallery
            // list. Example: pict1 "a", pict2 "", pict3 "b" with the rest empty gives the list
            // ["a","b"].
            List<String> pictUrlCache = new ArrayList<>(10);
            String pict1 = (String) oneContent.get("pict1");
            if (StringUtils.isNotEmpty(pict1)) {
                image.setUrl(UrlService.getImageFullUrl(pict1));
                pictUrlCache.add(pict1);
            }
            pictUrlCache.add(oneContent.getString("pict2"));
            pictUrlCache.add(oneContent.getString("pict3"));
            pictUrlCache.add(oneContent.getString("pict4"));
            pictUrlCache.add(oneContent.getString("pict5"));
            // getString can return empty values for unset pictures, so empty entries are dropped
            // before caching.
            List<String> collect = pictUrlCache.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            // Stored as JSON because the page cache holds strings; click deserializes it back into
            // a List.
            this.getView().getPageCache().put("pictUrlCache", SerializationUtils.toJsonString(collect));

            this.setLabelValue("labelaptitle", oneContent.getString("name"));
            // Name and version are cached because getDataPackageInputModel builds the local-tab
            // preview input from the page cache rather than reloading the entity.
            this.getView().getPageCache().put("contentName", oneContent.getString("name"));
            this.setLabelValue("versions", oneContent.getString("version"));
            this.getView().getPageCache().put("contentVersion", oneContent.getString("version"));
            this.setLabelValue("industry_1", oneContent.getString("rtype.name"));
            // domain2 is a multi-value field: each row's fbasedataid holds the referenced record,
            // rows without one are skipped, and the locale names of the rest are passed to
            // ResourceInfoUtil.getDomain to make the label text.
            DynamicObjectCollection domainArr = oneContent.getDynamicObjectCollection("domain2");
            List<String> labVal = new ArrayList<>(10);
            for (DynamicObject item : domainArr) {
                DynamicObject dyo = item.getDynamicObject("fbasedataid");
                if (dyo != null) {
                    labVal.add(dyo.getLocaleString("name").getLocaleValue());
                }
            }
            Object domain = ResourceInfoUtil.getDomain(labVal, Boolean.FALSE);
            this.setLabelValue("domain_1", (String) domain);
            this.setLabelValue("theme", oneContent.getString("ttype.name"));

            // Scenes are gathered the same way as domains and handed to ContentHelper.setScene,
            // which renders them on this view.
            DynamicObjectCollection sceneArr = oneContent.getDynamicObjectCollection("scenestore");
            List<String> sceneList = new ArrayList<>(10);
            for (DynamicObject item : sceneArr) {
                DynamicObject dyo = item.getDynamicObject("fbasedataid");
                if (dyo != null) {
                    sceneList.add(dyo.getLocaleString("name").getLocaleValue());
                }
            }
            ContentHelper.setScene(sceneList, this.getView());
            this.getModel().setValue("brief", oneContent.get("brief"));
            this.setLabelValue("writer", oneContent.getString("writerstr"));
            this.setLabelValue("createorg", oneContent.getString("create_org"));
            // setData writes the issue date only when it is not null, formatted as yyyy-MM-dd.
            this.setData(oneContent.getDate("issuedate"));
            this.setLabelValue("appvisionstr", oneContent.getString("appvision"));
            // setDetailText leaves the editor untouched when the stored tag text is empty.
            this.setDetailText("contenthighlights", oneContent.getString("contenthightstore_tag"));
            this.setDetailText("richtexteditorap", oneContent.getString("introduction_tag"));

            DynamicObjectCollection resourceFile = oneContent.getDynamicObjectCollection("resourcefile");
            // Caches the URL of the first attached resource file, or an empty string when there is
            // none. The preview input model and the install parameters read it later.
            this.getView().getPageCache().put("resourceFile", resourceFile == null || resourceFile.isEmpty() ? "" : resourceFile.get(0).getDynamicObject("fbasedataid").getString("url"));
            DynamicObjectCollection resourceEntry = oneContent.getDynamicObjectCollection("resource_entry");
            // Uses the overload that takes entity rows; the remote path uses the one that parses
            // the JSON file list.
            this.refreshResourceList(resourceEntry);
            this.getModel().setValue("collectstatus", "uncollect");
        } else {
            // Remote path: setFormList throws KdXkIprmException when the detail call fails, and
            // the form is then closed instead of showing partial data.
            try {
                this.setFormList(resourceNumber);
            } catch (KdXkIprmException ex) {
                // Starts from the default localized message. Error code 99 replaces it with a
                // fixed network-error text, and code 5002 uses the exception's own message.
                String msg = ResManager.loadKDString("内容包已下架，请刷新列表。", "MyContentPlugin_0", "imsc-cc", new Object[0]);
                if (ex.getCode() == 99) {
                    msg = "Network error!";
                }
                if (ex.getCode() == 5002) {
                    msg = ex.getMessage();
                }
                // The message is returned only when a parent view exists, but the form closes in
                // every case.
                if (this.getView().getParentView() != null) {
                    this.getView().returnDataToParent(msg);
                }
                this.getView().close();
            }
        }
    }


    /**
     * Fills the form with the content details obtained from GCP
     */
    private void setFormList(String resourceNumber) throws KdXkIprmException {
        // Shows the score and collect panels that the local-tab branch hides.
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap3", "collectvect", "bar_score", "collect"});
        // getInfoData returns null only for an empty number, after it has already shown a
        // notification; a failed call throws instead.
        ContentDetailModel detailModel = this.getInfoData(resourceNumber);
        if (detailModel == null) {
            return;
        }
        //2.1 Browse count + 1
        NewResourceHelper.recordBrowseCount(resourceNumber);
        Image image = this.getControl("picture");
        // PackUploadUtils.getPictureInfo receives the image control together with the picture list
        // and returns the string cached for the gallery.
        this.getView().getPageCache().put("pictUrlCache", PackUploadUtils.getPictureInfo(detailModel.getPicList(), image));
        // 2.3 Content package name value
        this.setLabelValue("labelaptitle", detailModel.getPkgName());
        this.setLabelValue("versions", detailModel.getVersion());
        // 2.4 Label value
        String indValue = StringUtils.getStringValue(ResourceInfoUtil.getIndustry(detailModel.getAdaindustry(), Boolean.FALSE));
        if (!StringUtils.isEmpty(indValue)) {
            this.setLabelValue(CONTROL_LABEL_INDUSTRY, indValue);
        }
        this.getView().setVisible(!StringUtils.isEmpty(indValue), CONTROL_LABEL_INDUSTRY);
        String domainValue = StringUtils.getStringValue(ResourceInfoUtil.getDomain(detailModel.getDomain(), Boolean.FALSE));
        if (!StringUtils.isEmpty(domainValue)) {
            this.setLabelValue(CONTROL_LABEL_DOMAIN, domainValue);
        }
        this.getView().setVisible(!StringUtils.isEmpty(domainValue), CONTROL_LABEL_DOMAIN);
        String typeValue = StringUtils.getStringValue(ResourceInfoUtil.getClassification(detailModel.getClassification(), Boolean.FALSE));
        if (!StringUtils.isEmpty(typeValue)) {
            this.setLabelValue(CONTROL_LABEL_THEME, typeValue);
        }
        this.getView().setVisible(!StringUtils.isEmpty(typeValue), CONTROL_LABEL_THEME);
        //2.5 scene
        List<String> sceneList = detailModel.getScene();
        ContentHelper.setScene(sceneList, this.getView());
        //2.6 abstract of content package
        this.getModel().setValue("brief", detailModel.getPkgSummery());
        this.getView().updateView("brief");
        // 2.7 editor
        this.setLabelValue("writer", detailModel.getAuthorName());
        //2.8 organization
        Label creatorOrgLabel = this.getView().getControl("createorg");
        // The create team value may be null; the label then gets null text instead of the string
        // "null".
        Object createOrg = detailModel.getCreateTeam();
        creatorOrgLabel.setText(createOrg == null ? null : String.valueOf(createOrg));
        //2.9 issuance date
        Date dataVal = detailModel.getReleaseDate();
        this.setData(dataVal);
        //2.10 Application Horizon Version
        Label appVisionLab = this.getView().getControl("appvisionstr");
        List<String> starryVersion = detailModel.getStarryVersion();
        boolean backwards = detailModel.isBackwards();
        // Joins the versions with commas and removes the trailing one. Example: ["A","B"] builds
        // "A,B," and becomes "A,B". When isBackwards is true, the result is put into the localized
        // "and above" template; otherwise it is shown as it is.
        StringBuilder appVision = new StringBuilder();
        starryVersion.forEach(y -> appVision.append(y).append(','));
        if (appVision.length() > 0) {
            appVision.deleteCharAt(appVision.lastIndexOf(","));
        }
        appVisionLab.setText(backwards ? String.format(ResManager.loadKDString("%s及以上版本", "MyContentPlugin_1", "imsc-cc", new Object[0]), appVision) : appVision.toString());
        // The detail is cached after the labels are filled, so the score and install operations
        // read the same model that was displayed.
        this.getPageCache().put(CONTENT_INFO_CACHE, SerializationUtils.toJsonString(detailModel));
        // name is stored in the model because the uncollect confirmation text reads it from the
        // data entity.
        this.getModel().setValue("name", detailModel.getPkgName());
        this.getModel().setValue("createdate", detailModel.getCreateDate());
        //2.11 table content highlights
        RichTextEditor contentHighlights = this.getView().getControl("contenthighlights");
        // Highlights are set directly, without the base64 image conversion that setDetailText
        // applies to the description.
        contentHighlights.setText(detailModel.getLightDetail());
        this.getView().updateView("contenthighlights");

        // Compose Resources
        //2.12 Content description
        String detailText = detailModel.getDetailText();
        this.setDetailText("richtexteditorap", detailText);
        // Fills resource_entry from the detail's file list; a detail with no pInfoContent leaves
        // the table as it was.
        this.refreshResourceList(detailModel);

        // Comment Resources
        // 2.13 Score and stars
        String scoreVal = detailModel.getGrade();
        // The grade string goes to re_score, the score label and the star control; the star
        // control needs it parsed with Double.valueOf.
        this.getModel().setValue("re_score", scoreVal);
        this.setLabelValue(LABEI_SCORE, scoreVal);
        Rate rate = this.getView().getControl("rateap");
        rate.setRateScore(Double.valueOf(scoreVal));
        // Collect status is looked up per current user, so the matching collect or uncollect icon
        // shows for whoever opened the form.
        this.getModel().setValue("collectstatus", CollectHelper.isCollect(resourceNumber, RequestContext.get().getCurrUserId()) ? "collect" : "uncollect");
    }

    /**
     * Writes the date label only for a non-null date, so a missing date leaves the label as it
     * was.
     */
    private void setData(Date dataVal) {
        if (dataVal != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            this.setLabelValue("data", sdf.format(dataVal));
        }
    }

    /**
     * Set up a single Label value
     *
     * @param labNumber {@link String}
     * @param value     {@link String}
     */
    private void setLabelValue(String labNumber, String value) {
        // Sets the text and then hides the label when the value is null or empty, so empty fields
        // take no space on the form.
        Label label = this.getView().getControl(labNumber);
        label.setText(value);
        this.getView().setVisible(!StringUtils.isEmpty(value), labNumber);
    }

    /**
     * Sets the text value of a single control that displays detailed content
     *
     * @param key        {@link String}
     * @param detailText {@link String}
     */
    private void setDetailText(String key, String detailText) {
        // Embedded base64 images are converted by ResourceInfoUtil before the text is shown; empty
        // text skips the control entirely.
        if (!StringUtils.isEmpty(detailText)) {
            detailText = ResourceInfoUtil.convertFromBase64Image(detailText);
            RichTextEditor richTextEditor = this.getView().getControl(key);
            richTextEditor.setText(detailText);
            this.getView().updateView(key);
        }
    }

    @Override
    public void click(EventObject evt) {
        // All three registered click sources arrive here; they are told apart by control key, and
        // each branch uses billno from the model.
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        String billNo = (String) this.getModel().getValue("billno");
        // Opens the picture viewer at the first picture, with the list cached at bind time.
        if ("picture".equals(fieldKey)) {
            String pictUrlCacheStr = this.getView().getPageCache().get("pictUrlCache");
            List<String> pictUrlCache = (List<String>) SerializationUtils.fromJsonString(pictUrlCacheStr, List.class);
            this.getView().showPictureView(pictUrlCache.toArray(new String[0]), 0);

        } else if ("collectpic".equals(fieldKey)) {
            // collectpic is shown when the package is already collected, so clicking it starts the
            // cancel flow.
            CollectHelper.cancelCollectClick(billNo, "cc_resourcenew", this.getView(), this.getPluginName());

        } else if ("uncollectpic".equals(fieldKey)) {
            // uncollectpic starts collecting the package.
            CollectHelper.collectClick(billNo, "cc_mycontent", this.getView());
        }
    }

    /**
     * Handles two confirmations, and acts only when the user chose Yes. The contentNumber in the
     * custom value is the JSON map that beforeDoOperation attached to the uncollect dialog.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("uncollect".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            String params = messageBoxClosedEvent.getCustomVaule();
            Map<String, String> map = SerializationUtils.fromJsonString(params, Map.class);
            operateOption.setVariableValue("contentNumber", map.get("contentNumber"));
            operateOption.setVariableValue("isCollect", "false");
            operateOption.setVariableValue("isAfterConfirm", "true");
            // Re-invokes uncollect with isAfterConfirm set, so beforeDoOperation lets it through
            // this time instead of showing the dialog again.
            this.getView().invokeOperation("uncollect", operateOption);

        } else if ("cancelcollect".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String params = messageBoxClosedEvent.getCustomVaule();
            Map<String, String> map = SerializationUtils.fromJsonString(params, Map.class);
            // The "cancelcollect" confirmation cancels the collection directly by passing false,
            // shows a notice only on success, and refreshes in either case.
            boolean isSuccess = CollectHelper.collect(map.get("contentNumber"), RequestContext.get().getCurrUserId(), false);
            if (isSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功。", "MyContentPlugin_2", "imsc-cc", new Object[0]));
            }
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * The content package without a backfills field refreshes list information
     *
     * @param collection === resourceEntry
     */
    private void refreshResourceList(DynamicObjectCollection collection) {
        // Clears the table before copying, so rebinding never appends duplicates. The source field
        // businessObjectType maps to the lower-case businessobjecttype entry field.
        DynamicObjectCollection resourceEntry = this.getModel().getEntryEntity("resource_entry");
        resourceEntry.clear();
        for (DynamicObject content : collection) {
            DynamicObject entryRow = resourceEntry.addNew();
            entryRow.set("sourcename", content.get("sourcename"));
            entryRow.set("businessobjecttype", content.get("businessObjectType"));
            entryRow.set("billName", content.get("billName"));
            entryRow.set("dataencrypt", content.get("dataencrypt"));
        }
        // The entry grid only shows the new rows after updateView.
        this.getView().updateView("resource_entry");
    }


    /**
     * The content package for the backfill field refreshes list information
     *
     * @param detailModel the content package detail
     */
    private void refreshResourceList(ContentDetailModel detailModel) {
        // pInfoContent is a JSON object whose "files" array lists the package files. Example:
        // {"files":[{"fileName":"a.xlsx"}]} produces one row with sourcename "a.xlsx". Empty text,
        // or JSON without "files", leaves the existing rows in place.
        String packStr = detailModel.getpInfoContent();
        if (StringUtils.isEmpty(packStr)) {
            return;
        }
        Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(packStr, Map.class);
        List<Map<String, Object>> contentList = (List<Map<String, Object>>) mapData.get("files");
        if (contentList != null) {
            DynamicObjectCollection resourceEntry = this.getModel().getEntryEntity("resource_entry");
            resourceEntry.clear();
            for (Map<String, Object> content : contentList) {
                this.setResourceEntry(resourceEntry, content);
            }
            this.getView().updateView("resource_entry");
        }
    }

    private void setResourceEntry(DynamicObjectCollection resourceEntry, Map<String, Object> content) {
        // fileName from the remote JSON fills sourcename, the same column the local path fills
        // from the entity's sourcename.
        DynamicObject entryRow = resourceEntry.addNew();
        entryRow.set("sourcename", content.get("fileName"));
        entryRow.set("businessobjecttype", content.get("businessObjectType"));
        entryRow.set("billName", content.get("billName"));
        entryRow.set("dataencrypt", content.get("dataencrypt"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Intercepts the form's operations before they run. Setting cancel on args stops the
        // operation, and option variables set here are carried into it.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        String type = this.getView().getPageCache().get("tabSelectType");
        //Content Package Number
        String number = this.getModel().getDataEntity().getString("billno");
        switch (operateKey) {
            case "collect":
                // Passes the package number and the collect flag to the collect operation as
                // option variables.
                formOperate.getOption().setVariableValue("contentNumber", number);
                formOperate.getOption().setVariableValue("isCollect", "true");
                break;
            case "uncollect":
                // First pass only: the confirm dialog is shown and the operation cancelled.
                // confirmCallBack later invokes uncollect again with isAfterConfirm, which skips
                // this block.
                if (!formOperate.getOption().containsVariable("isAfterConfirm")) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MyContentPlugin_3", "imsc-cc", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "MyContentPlugin_4", "imsc-cc", new Object[0]));
                    Map<String, String> params = new HashMap<>();
                    String contentName = this.getModel().getDataEntity().getString("name");
                    params.put("contentNumber", number);
                    String confirmTip = String.format(ResManager.loadKDString("云内容“%s”，请确认是否取消收藏？", "MyContentPlugin_5", "imsc-cc", new Object[0]), contentName);
                    // The params JSON rides on the dialog as its custom value and is read back in
                    // confirmCallBack. The listener's callback id is the operate key "uncollect".
                    this.getView().showConfirm(confirmTip, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(params));
                    args.setCancel(true);
                }
                break;
            case "previewfile":
                // getRowIndexFromCache has already shown the no-row notice when it returns -1, so
                // this only stops.
                Integer index = getRowIndexFromCache();
                if (index < 0) {
                    return;
                }
                this.preView(index);
                break;
            case "install":
                // Install checks run only for "collecttab". The version and language checks both
                // run, so both can cancel and both can notify. Any KdXkIprmException, including
                // the remote failure from getInfoData, cancels and shows its message.
                try {
                    if (StringUtils.isEmpty(number)) {
                        throw new KdXkIprmException(ResManager.loadKDString("内容包编码为空，稍后再试。", "MyContentPlugin_8", "imsc-cc", new Object[0]), 1001);
                    }
                    if ("collecttab".equals(type)) {
                        // The detail is fetched fresh, not read from the cache, so the version and
                        // language checks use the current remote state.
                        ContentDetailModel detailModel = this.getInfoData(number);
                        if (null == detailModel) {
                            throw new KdXkIprmException(ResManager.loadKDString("内容包详情查询为空，请提交评价反馈或稍后再试。", "MyContentPlugin_9", "imsc-cc", new Object[0]), 1001);
                        }
                        if (!detailModel.isMappingVersion()) {
                            args.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("产品版本不匹配，请等待升级或联系运营人员。", "MyContentPlugin_10", "imsc-cc", new Object[0]));
                        }

                        if (!detailModel.isMappingLang()) {
                            args.setCancel(true);
                            // The language check cancels even when ContentHelper returns no tip;
                            // in that case no notification is shown.
                            String tip = ContentHelper.languageAuthenTips(detailModel);
                            if (!StringUtils.isEmpty(tip)) {
                                this.getView().showErrorNotification(tip);
                            }
                        }
                    }
                } catch (KdXkIprmException e) {
                    args.setCancel(true);
                    logger.error("加载操作|校验异常|", e);
                    this.getView().showErrorNotification(e.getMessage());
                }
                break;
            case "score":
                // Opens the score form modally with a close callback. It opens only when a cached
                // detail exists, so on the local tab, where nothing is cached, nothing happens.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("cc_resource_score");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "callback_resource_score"));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                ContentDetailModel detailModel = this.getResourceInfo();
                if (detailModel != null) {
                    Map<String, Object> params = new HashMap<>(12);
                    params.put("form_key_billno", detailModel.getPkgNumber());
                    formShowParameter.setCustomParams(params);
                    this.getView().showForm(formShowParameter);
                }
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The score form returns a map whose submitSuccess value is parsed as a boolean; any other
        // return data, such as closing without data, shows nothing.
        String actionId = closedCallBackEvent.getActionId();
        if ("callback_resource_score".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                boolean submitSuccess = Boolean.parseBoolean(data.get("submitSuccess").toString());
                if (submitSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "MyContentPlugin_11", "imsc-cc", new Object[0]));
                }
            }
        }
    }


    /**
     * 从缓存中获取所选行的索引，未选中时提示并返回 -1
     *
     * @return {@link Integer}
     */
    private Integer getRowIndexFromCache() {
        // Returns the cached row index, or -1 with an error notice when no row has been clicked.
        // Example: cache "2" gives 2; a missing or blank entry keeps -1.
        String indexStr = this.getPageCache().get(INDEX_ROW_CACHE);
        Integer index = -1;
        if (StringUtils.isNotNull(indexStr) && !StringUtils.isBlank(indexStr)) {
            index = SerializationUtils.fromJsonString(indexStr, Integer.class);

        }
        if (index < 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("未选中行。", "MyContentPlugin_13", "imsc-cc", new Object[0]));
            return -1;
        }
        return index;
    }

    /**
     * 预览
     */
    private void preView(Integer index) {
        // Only names ending in ".xlsx" can be previewed, and the check is case-sensitive; rows
        // flagged dataencrypt are refused.
        String sourceName = this.getModel().getValue("sourcename", index).toString();
        if (StringUtils.isEmpty(sourceName) || !sourceName.endsWith(".xlsx")) {
            this.getView().showErrorNotification(ResManager.loadKDString("仅支持预览xlsx格式的Excel文件。", "MyContentPlugin_14", "imsc-cc", new Object[0]));
        } else {
            Boolean isDataEncrypt = (Boolean) this.getModel().getValue("dataencrypt", index);
            if (isDataEncrypt) {
                this.getView().showErrorNotification(ResManager.loadKDString("内容包数据加密，无法预览。", "MyContentPlugin_15", "imsc-cc", new Object[0]));
            } else {
                // A null model means the input lookup failed and has already notified the user.
                DataPackageInputModel model = getDataPackageInputModel();
                if (model == null) {
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("cc_excelpreview");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The preview form gets the tab type, the input model as JSON, and the file name
                // to open.
                formShowParameter.setCustomParam("tabSelectType", this.getView().getPageCache().get("tabSelectType"));
                formShowParameter.setCustomParam("c_c_i", JSONObject.toJSONString(model));
                formShowParameter.setCustomParam("p_f_n", sourceName);
                this.getView().showForm(formShowParameter);
            }
        }
    }


    /**
     * 获取输入参数
     *
     * @return {@link DataPackageInputModel}
     */
    DataPackageInputModel getDataPackageInputModel() {
        // Builds the preview input from one of two sources. For "collecttab" it refetches the
        // remote detail and maps each file name to its business object type. Otherwise it uses
        // billno, the cached name, version and resource file, and the current table rows. A
        // duplicate file name keeps the last mapping, and resourceFile stays empty for
        // "collecttab".
        String tabSelectType = this.getView().getPageCache().get("tabSelectType");
        Map<String, String> billNameMap = new HashMap<>(2);
        String id = "";
        String name = "";
        String version = "";
        String resourceFile = "";
        try {
            if ("collecttab".equals(tabSelectType)) {
                ContentDetailModel detailModel = this.getInfoData(this.getModel().getValue("billno").toString());
                if (detailModel == null) {
                    return null;
                }
                id = String.valueOf(detailModel.getPkgNumber());
                name = String.valueOf(detailModel.getPkgName());
                version = String.valueOf(detailModel.getVersion());
                String packStr = detailModel.getpInfoContent();
                if (!StringUtils.isEmpty(packStr)) {
                    Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(packStr, Map.class);
                    List<Map<String, String>> contentList = (List<Map<String, String>>) mapData.get("files");
                    if (contentList != null) {
                        for (Map<String, String> content : contentList) {
                            billNameMap.put(content.get("fileName"), content.get("businessObjectType"));
                        }
                    }
                }
            } else {
                id = (String) this.getModel().getValue("billno");
                name = this.getView().getPageCache().get("contentName");
                version = this.getView().getPageCache().get("contentVersion");
                DynamicObjectCollection resourceEntry = this.getModel().getEntryEntity("resource_entry");
                for (DynamicObject entryData : resourceEntry) {
                    billNameMap.put(entryData.getString("sourcename"), entryData.getString("businessobjecttype"));
                }
                resourceFile = this.getView().getPageCache().get("resourceFile");
            }
        } catch (KdXkIprmException e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            // Remote failures are logged and shown, and null tells preView to stop.
            return null;
        }
        return new DataPackageInputModel.Builder().id(id).name(name).type(tabSelectType).resourceFileUrl(resourceFile).ver(version).objInfoMap(billNameMap).builder();
    }


    /**
     * Stores the clicked row index in the page cache; only previewfile reads it.
     */
    public void entryRowClick(RowClickEvent evt) {
        this.getPageCache().put(INDEX_ROW_CACHE, SerializationUtils.toJsonString(evt.getRow()));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A successful install opens cc_loadpackage in a new main tab. For "collecttab" the
        // parameters come from the cached detail; otherwise they come from the cc_mycontent record
        // and the cached resource file. Collect and uncollect only refresh the view.
        String key = args.getOperateKey();
        String type = this.getView().getPageCache().get("tabSelectType");
        if ("install".equals(key) && args.getOperationResult().isSuccess()) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cc_loadpackage");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> params = new HashMap<>(4);
            if ("collecttab".equals(type)) {
                ContentDetailModel detailModel = this.getResourceInfo();
                // Nothing opens when the detail cache is empty.
                if (detailModel == null) {
                    return;
                }
                List<Map<String, String>> contentList = null;
                String packStr = detailModel.getpInfoContent();
                if (!StringUtils.isEmpty(packStr)) {
                    Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(packStr, Map.class);
                    contentList = (List<Map<String, String>>) mapData.get("files");
                }
                params.putAll(ResourceListProxy.getLoadParam(detailModel.getPkgName(), detailModel.getVersion(), detailModel.getPkgNumber(), contentList));

            } else {
                String billNo = (String) this.getModel().getValue("billno");
                // Loads the record through the cache-backed lookup and rebuilds the file list in
                // the same fileName/businessObjectType shape as the remote "files" array, adding
                // dataencrypt.
                DynamicObject oneContent = BusinessDataServiceHelper.loadSingleFromCache("cc_mycontent", new QFilter[]{new QFilter("billno", "=", billNo)});
                List<Map<String, String>> contentList = new ArrayList<>();
                DynamicObjectCollection resourceEntry = oneContent.getDynamicObjectCollection("resource_entry");
                for (DynamicObject item : resourceEntry) {
                    Map<String, String> map = new HashMap<>(2);
                    map.put("fileName", item.getString("sourcename"));
                    map.put("businessObjectType", item.getString("businessobjecttype"));
                    map.put("dataencrypt", item.getString("dataencrypt"));
                    contentList.add(map);
                }
                params.putAll(ResourceListProxy.getLoadParam(oneContent.getString("name"), oneContent.getString("version"), billNo, contentList));
                params.put("resourcefile", this.getView().getPageCache().get("resourceFile"));
            }

            // The tab type is passed in both branches, so the load page can tell which source the
            // parameters came from.
            params.put("tabSelectType", type);
            formShowParameter.setCustomParams(params);
            this.getView().showForm(formShowParameter);
        } else if (key.equals("uncollect") || key.equals("collect")) {
            // Refreshes the form after collect or uncollect so the status field and icons match
            // the new state.
            this.getView().updateView();
        }
    }

    /**
     * Gets the details of the loaded content package
     *
     * @return {@link ContentDetailModel}
     */
    private ContentDetailModel getResourceInfo() {
        // Returns null when setFormList has not cached a detail, which is always the case on the
        // local tab.
        String content = this.getPageCache().get(CONTENT_INFO_CACHE);
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        return SerializationUtils.fromJsonString(content, ContentDetailModel.class);
    }


    /**
     * Get the details of the content package
     *
     * @param number {@link String}
     * @return {@link ContentDetailModel}
     * @throws KdXkIprmException exception
     */
    private ContentDetailModel getInfoData(String number) throws KdXkIprmException {
        // 1. To determine the number
        if (StringUtils.isEmpty(number)) {
            // An empty number is reported here and null is returned; each caller checks for null.
            this.getView().showErrorNotification(ResManager.loadKDString("附件路径获取失败。“内容包编码”为空。", "MyContentPlugin_19", "imsc-cc", new Object[0]));
            return null;
        }
        //2 Call the GCP interface to obtain data
        Map<String, Object> header = new HashMap<>(2);
        // The GCP detail request is keyed only by the package number, under pkgNum.
        header.put("pkgNum", number);
        BizOperationResult bizOperationResult = GcpManager.getDetail(header);
        if (bizOperationResult != null && bizOperationResult.getSuccess()) {
            // The data is converted to the model by serializing it to JSON and parsing it back,
            // and pInfoContent is then passed through NewResourceHelper.coverPInfoContent. A null
            // result or an unsuccessful one throws, with error code 1001 when there is no result.
            ContentDetailModel contentDetailModel = JSON.parseObject(JSON.toJSONString(bizOperationResult.getData()), ContentDetailModel.class);
            //  Compensate for the cover path of pInfoContent
            contentDetailModel.setpInfoContent(NewResourceHelper.coverPInfoContent(contentDetailModel.getpInfoContent()));
            return contentDetailModel;
        } else {
            throw new KdXkIprmException(ResManager.loadKDString("内容包已下架，请刷新列表。", "MyContentPlugin_0", "imsc-cc", new Object[0]), bizOperationResult == null ? 1001 : bizOperationResult.getErrorCode());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turns off the data-change check on close: binding writes billno, brief, name and
        // collectstatus into the model, and this plugin never saves them.
        e.setCheckDataChange(false);
    }


}
