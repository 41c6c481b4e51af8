package com.qcloud.cmq.client.producer;

/**
 * Stand-in for the CMQ client's publish result (see the README): 0, or an error code and message.
 */
public class PublishResult {

    private final int returnCode;

    private final String errorMsg;

    PublishResult(int returnCode, String errorMsg) {
        this.returnCode = returnCode;
        this.errorMsg = errorMsg;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
