/*
 * Latest-release details returned inside UpdateResponse.data. Setters let a JSON parser fill it,
 * and a field missing from the reply stays null.
 */
package com.zenvetra.freight.entity;

/**
 * 服务器最新版本信息
 */
public class UpdateData {

    private String version;
    // y 为强制更新
    private String forceUpdateMark;
    // 更新内容，按#分行
    private String remark;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getForceUpdateMark() {
        return forceUpdateMark;
    }

    public void setForceUpdateMark(String forceUpdateMark) {
        this.forceUpdateMark = forceUpdateMark;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
