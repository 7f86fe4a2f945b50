/*
 * Checks scoring a content from its detail page. scoreForm opens the detail bill for a bill number
 * and runs its score operation, after which the score form is the top form. A score of 3 needs a
 * comment before submit sends an evaluation; a score of 4 goes through without one. A server
 * refusal keeps the form open and shows the reason in a tip.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import kd.bos.form.control.Rate;
import org.junit.jupiter.api.Test;
import standin.form.FormView;
import standin.form.Forms;

/** Scoring a content (cc_resource_score, ResourceScoreFormPlugin) from its detail page, against the replacement server. */
class ResourceScoreTest extends ContentPlatformTests {
    private static FormView scoreForm(String billNo) {
        FormView detail = Forms.open("cc_resourcenew", "bill", Collections.singletonMap("billno", billNo));
        detail.invokeOperation("score");
        return Forms.top();
    }

    @Test
    void lowScoreNeedsCommentThenReachesServer() {
        FormView score = scoreForm("CP0002");
        assertEquals("cc_resource_score", score.getFormId());
        ((Rate) score.getControl("rateap")).rate(3);
        // The count is taken before submitting. The check below can then prove the refused submit
        // sent nothing, and get(sentBefore) picks the first new request.
        int sentBefore = server.received("evaluation").size();
        Forms.drain();
        score.invokeOperation("submit");
        List<String> seen = Forms.drain();
        assertTrue(seen.contains("[cc_resource_score] tip: 请填写评价内容。"), seen.toString());
        assertEquals(sentBefore, server.received("evaluation").size());

        // With a comment added, the same score of 3 submits, closes the form and shows success on
        // the detail form beneath it.
        score.getModel().setValue("eva_content", "缺少说明");
        score.invokeOperation("submit");
        assertTrue(score.isClosed());
        assertTrue(Forms.drain().contains("[cc_resourcenew] success: 提交成功。"));
        JSONObject sent = server.received("evaluation").get(sentBefore);
        assertEquals("CP0002", sent.getString("number"));
        // The request carries the bill number, the score as an integer, and the comment under
        // evacontent.
        assertEquals(3, sent.getIntValue("score"));
        assertEquals("缺少说明", sent.getString("evacontent"));
    }

    @Test
    void highScoreWithoutCommentAndServerRefusal() {
        FormView score = scoreForm("CP0003");
        ((Rate) score.getControl("rateap")).rate(4);
        score.invokeOperation("submit");
        assertTrue(score.isClosed());
        List<JSONObject> sent = server.received("evaluation");
        // Only the latest evaluation request is read, so earlier requests in the server's record
        // do not matter here.
        assertEquals(4, sent.get(sent.size() - 1).getIntValue("score"));

        // The form is opened directly with form_key_billno CP0099, a number the server rejects, so
        // submit fails and the form stays open.
        FormView refused = Forms.open("cc_resource_score", "form", Collections.singletonMap("form_key_billno", "CP0099"));
        ((Rate) refused.getControl("rateap")).rate(5);
        Forms.drain();
        refused.invokeOperation("submit");
        assertFalse(refused.isClosed());
        List<String> seen = Forms.drain();
        assertTrue(seen.contains("[cc_resource_score] tip: 提交评价信息失败，失败原因：获取数据失败：content package CP0099 does not exist or was removed。"),
                seen.toString());
    }
}
