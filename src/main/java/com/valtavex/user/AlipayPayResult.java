package com.valtavex.user;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回的结果
 */
public class AlipayPayResult {
    private String resultStatus;

    public AlipayPayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
    }

    //9000成功 8000处理中 4000失败 6001取消 6002网络错误
    public String getResultStatus() {
        return resultStatus;
    }
}
