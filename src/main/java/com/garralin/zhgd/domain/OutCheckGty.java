/*
 * JPA entity mapped to tb_out_check_gty, one row per plot sent out for checking, tying a platform
 * import and record bsm to a project, a stage and a plot.
 */
package com.garralin.zhgd.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 外业核查辅助表: one plot sent to a field-check platform. State 1 waits for the result, 2 done,
 * 3 failed.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "tb_out_check_gty")
public class OutCheckGty {

    /**
     * No generator is declared, so the id must be set before saving.
     */
    @Id
    @Column(name = "f_id")
    private String id;

    /**
     * Several records can share one import, and a failed import in the tests marks every one of
     * them.
     */
    @Column(name = "f_import_id")
    private String importId;

    @Column(name = "f_project_id")
    private String projectId;

    /**
     * 项目阶段
     */
    @Column(name = "f_xmjd")
    private String xmjd;

    /**
     * 外业项目中标识码
     */
    @Column(name = "f_bsm")
    private String bsm;

    @Column(name = "f_dk_id")
    private String dkId;

    @Column(name = "f_state")
    private Integer state;

    @Column(name = "f_remark")
    private String remark;

    /**
     * The time of the last change, as set by whoever updates the row.
     */
    @Column(name = "f_update_time")
    private Date updateTime;
}
