package com.sollator.zqxy.databean;

/**
 * The string the pay SDK's PayTask.pay returns, "resultStatus={9000};memo={...};result={...}",
 * read for its resultStatus (9000 paid, 8000 pending, anything else not paid).
 */
public class PayResult {

    private String resultStatus;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus={") && part.endsWith("}")) {
                resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
