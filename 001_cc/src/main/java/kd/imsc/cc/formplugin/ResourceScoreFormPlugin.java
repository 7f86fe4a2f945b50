/*
 * Collects a star rating and written feedback for a resource and submits them through GcpManager.
 * The rate control's listener copies each new score into the page cache as text, and both
 * validation and parameter building read it from there rather than from the model. On the submit
 * operation, beforeDoOperation cancels unless three checks pass: a resource number came in the
 * show parameters, a score is cached, and evaluation content is filled for scores of three or
 * less. afterDoOperation then sends the request. On success the form returns a success flag to its
 * parent and closes; otherwise it shows the error description.
 */
package kd.imsc.cc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;

/**
 * 内容评分表单插件
 *
 */
public class ResourceScoreFormPlugin extends AbstractFormPlugin implements RateListener {

    /**
     * Key of the rate control, and also the page cache key for its score, because update stores
     * the score under the control's own key.
     */
    private static final String RATEAP = "rateap";
    private static final String SUBMIT = "submit";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        Rate rate = getControl(RATEAP);
        rate.addRateListener(this);
    }

    @Override
    public void update(RateEvent evt) {
        Number rateScore = evt.getRateScore();
        Rate rate = (Rate) evt.getSource();
        // Stored as text because the page cache holds strings; beforeDoOperation and getParams
        // parse it back to an int.
        this.getPageCache().put(rate.getKey(),rateScore.toString());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (SUBMIT.equals(operateKey)){
            Object resourceNumber = getResourceNumber();
            // Without the number passed in by the opener there is nothing to score against, so
            // submit is cancelled.
            if (ObjectUtils.isEmpty(resourceNumber)){
                getView().showTipNotification(ResManager.loadKDString("提交评价信息失败，请稍后再试。", "ResourceScoreFormPlugin_0", "imsc-cc", new Object[0]));
                args.setCancel(true);
                return;
            }

            String scoreText = this.getPageCache().get(RATEAP);
            if (StringUtils.isEmpty(scoreText)) {
                getView().showTipNotification(ResManager.loadKDString("请填写内容评分。", "ResourceScoreFormPlugin_1", "imsc-cc", new Object[0]));
                args.setCancel(true);
                return;
            }

            int score = Integer.parseInt(scoreText);
            // Low ratings need an explanation: a score of 3 requires eva_content, while a score of
            // 4 passes without it.
            if (score <= 3){
                Object content = this.getModel().getValue("eva_content");
                if (ObjectUtils.isEmpty(content)){
                    getView().showTipNotification(ResManager.loadKDString("请填写评价内容。", "ResourceScoreFormPlugin_2", "imsc-cc", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (SUBMIT.equals(operateKey)){
            submit();
        }
    }

    /**
     * 提交评分信息
     */
    private void submit() {
        BizOperationResult bizOperationResult = GcpManager.submitResourceScore(getParams());
        boolean success = bizOperationResult.getSuccess();
        if (success){
            setReturnData();
            getView().close();
        } else {
            // The error description from the result fills the %s placeholder of the localized
            // message.
            getView().showTipNotification(String.format(ResManager.loadKDString("提交评价信息失败，失败原因：%s。", "ResourceScoreFormPlugin_3", "imsc-cc", new Object[0]), bizOperationResult.getErrorDesc()));
        }
    }

    /**
     * 获取提交的参数
     *
     * @return 提交的参数
     */
    private Map<String, Object> getParams(){
        Map<String,Object> params  = new HashMap<>(12);
        params.put("number",getResourceNumber());
        // The score comes from the page cache, as written by update, not from a model field.
        params.put("score",Integer.valueOf(this.getPageCache().get(RATEAP)));

        IDataModel model = this.getModel();
        params.put("evacontent",model.getValue("eva_content"));
        params.put("telphone",model.getValue("phone"));
        params.put("username",model.getValue("name"));

        return params;
    }

    /**
     * 获取资源编号
     *
     * @return 资源编号
     */
    private Object getResourceNumber(){
        FormShowParameter showParameter = getView().getFormShowParameter();
        // Null when the opener did not pass form_key_billno; beforeDoOperation treats an empty
        // value as a reason to cancel submit.
        return showParameter.getCustomParams().get("form_key_billno");
    }

    public void setReturnData(){
        Map<String,Object> tmpMap = new HashMap<>();
        // The parent can read submitSuccess from the returned map to know the submission went
        // through.
        tmpMap.put("submitSuccess",Boolean.TRUE);
        this.getView().returnDataToParent(tmpMap);
    }

}
