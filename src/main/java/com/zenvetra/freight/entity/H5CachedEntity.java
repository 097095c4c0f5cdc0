/*
 * Login data from the page, a JSON object such as {"token":"t1","phone":"13800000000"}. Its
 * setters let a JSON parser fill it.
 */
package com.zenvetra.freight.entity;

/**
 * H5页面传入的登录缓存
 */
public class H5CachedEntity {

    private String token;
    private String phone;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
