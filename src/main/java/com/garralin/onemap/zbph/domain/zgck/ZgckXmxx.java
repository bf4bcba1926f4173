/*
 * JPA entity for a project in tb_zbph_zgck_xmxx, keyed by xmid. ZbsyncService reads its xmmc,
 * cksid and cklx to hook the project at the ministry and to unhook it.
 */
package com.garralin.onemap.zbph.domain.zgck;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 占耕出库项目信息
 */
@Getter
@Setter
@Entity
@Table(name = "tb_zbph_zgck_xmxx")
public class ZgckXmxx {

    @Id
    @Column(name = "f_xmid")
    private String xmid;

    @Column(name = "f_xmmc")
    private String xmmc;

    /**
     * 出库流水号: the lsh of the outgoing operate detail
     */
    @Column(name = "f_cksid")
    private String cksid;

    /**
     * 出库指标类型
     */
    @Column(name = "f_cklx")
    private String cklx;
}
