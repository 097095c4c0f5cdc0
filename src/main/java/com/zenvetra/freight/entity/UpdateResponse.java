/*
 * Envelope of the version-check reply: success reports the outcome and data carries the
 * UpdateData. The fields default to false and null.
 */
package com.zenvetra.freight.entity;

/**
 * 版本检查接口返回
 */
public class UpdateResponse {

    private boolean success;
    private UpdateData data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public UpdateData getData() {
        return data;
    }

    public void setData(UpdateData data) {
        this.data = data;
    }
}
