package com.garralin.onemap.zbph.constant.base;

/**
 * Project kinds: type is the platform's stage code, gtyType the field-check platform's.
 */
public enum XmxxType {
    /**
     * 立项，计划库
     */
    LX("lx", "jhk"),
    /**
     * 预审，复核库
     */
    YS("ys", "fhk");

    public final String type;

    public final String gtyType;

    XmxxType(String type, String gtyType) {
        this.type = type;
        this.gtyType = gtyType;
    }
}
