/*
 * Lists the two tax-source areas, each pairing the short code matched against incoming strings
 * with a Chinese display name.
 */
package com.zenvetra.freight.entity;

public enum TaxSitAreaEnum {
    // 成员
    TAX_FQ("TAXFQ", "福清税源地"),
    TAX_TJ("TAXTJ", "天津税源地");


    private String code;
    private String name;

    public String getCode(){
        return code;
    }


    public String getName() {
        return name;
    }


    TaxSitAreaEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
