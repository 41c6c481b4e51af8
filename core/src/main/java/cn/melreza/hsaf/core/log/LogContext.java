package cn.melreza.hsaf.core.log;

/**
 * Where a call comes from: area code (digits), business code and application sign.
 */
public class LogContext {

    /**
     * The trace upload reports 330100 as provinceCode 330000.
     */
    private String areaCode;

    /**
     * Area, business code and sign open the trace counter key, for example 330100_order_shop_...
     */
    private String bizCode;

    private String appSign;

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getAppSign() {
        return appSign;
    }

    public void setAppSign(String appSign) {
        this.appSign = appSign;
    }
}
