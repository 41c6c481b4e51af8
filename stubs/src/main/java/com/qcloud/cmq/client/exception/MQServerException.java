package com.qcloud.cmq.client.exception;

/**
 * Stand-in for the CMQ client's exception of this name (see the README): carries an error message.
 */
public class MQServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public MQServerException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
