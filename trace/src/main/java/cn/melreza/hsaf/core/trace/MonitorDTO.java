/*
 * Carries one set of counters as a serializable bean. Each field has a plain getter and setter
 * with no checks and no derived values, so whoever builds it must set every field it needs before
 * sending it.
 */
package cn.melreza.hsaf.core.trace;

import java.io.Serializable;
import java.util.Date;

/**
 * The call counts of one service under one area, business and application, as uploaded to the
 * monitoring service.
 */
public class MonitorDTO implements Serializable {

    /**
     * Fixed at 1, so serialized copies stay readable only while this value is unchanged; changing
     * it makes earlier copies fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The area and province codes are Integer, so an unset code stays null rather than 0.
     */
    private Integer areaCode;
    private String bizCode;
    private String appSign;
    private String epCode;
    private String serviceName;
    /**
     * The primitive counts start at 0, and their setters replace the value rather than add to it.
     */
    private int countSuccess;
    private int countFail;
    private Integer provinceCode;
    private Date sttTime;

    public Integer getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(Integer areaCode) {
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

    public String getEpCode() {
        return epCode;
    }

    public void setEpCode(String epCode) {
        this.epCode = epCode;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getCountSuccess() {
        return countSuccess;
    }

    public void setCountSuccess(int countSuccess) {
        this.countSuccess = countSuccess;
    }

    public int getCountFail() {
        return countFail;
    }

    public void setCountFail(int countFail) {
        this.countFail = countFail;
    }

    public Integer getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(Integer provinceCode) {
        this.provinceCode = provinceCode;
    }

    public Date getSttTime() {
        return sttTime;
    }

    public void setSttTime(Date sttTime) {
        this.sttTime = sttTime;
    }
}
