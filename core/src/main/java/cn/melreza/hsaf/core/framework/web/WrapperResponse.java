package cn.melreza.hsaf.core.framework.web;

/**
 * The JSON answer of a service: a code, a message and its data.
 */
public class WrapperResponse {

    private int code;

    private String message;

    /**
     * Untyped and null until set; code likewise reads 0 until set.
     */
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
