package com.garralin.onemap.zbph.domain.zbkmanager;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 指标库操作明细
 */
@Getter
@Setter
@Entity
@Table(name = "tb_zbph_zbk_operate_detail")
public class ZBKOperateDetail {

    /**
     * 流水号
     */
    @Id
    @Column(name = "f_lsh")
    private String lsh;

    /**
     * 关联流水号
     */
    @Column(name = "f_gllsh")
    private String gllsh;

    /**
     * 操作类型
     */
    @Column(name = "f_czlx")
    private String czlx;

    /**
     * "0" not yet synced to the ministry, "1" synced
     */
    @Column(name = "f_sync_flag")
    private String syncFlag;
}
