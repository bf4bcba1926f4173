package com.garralin.onemap.zbph.constant.zbkmanager;

/**
 * 指标库出库操作类型
 */
public enum EnumZBKOutputType {
    /**
     * 建设项目挂钩出库
     */
    JSXMGGCK;

    /**
     * The operation-type code stored in ZBKOperateDetail.czlx.
     */
    public String toValue() {
        return name();
    }
}
