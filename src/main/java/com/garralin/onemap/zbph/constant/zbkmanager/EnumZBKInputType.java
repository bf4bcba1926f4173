package com.garralin.onemap.zbph.constant.zbkmanager;

/**
 * 指标库入库操作类型
 */
public enum EnumZBKInputType {
    /**
     * 非农建设占用耕地解挂入库
     */
    FNJSZYGDJGRK;

    /**
     * The operation-type code stored in ZBKOperateDetail.czlx.
     */
    public String toValue() {
        return name();
    }
}
