package com.garralin.zhgd.domain;

import cn.hutool.core.util.IdUtil;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 管护期过程记录
 */
@Getter
@Setter
@Entity
@Table(name = "tb_project_rcjg_process")
public class ProjectRcjgProcess {

    @Id
    @Column(name = "f_id")
    private String id;

    @Column(name = "f_record_id")
    private String recordId;

    @Column(name = "f_create_time")
    private Date createTime;

    @PrePersist
    private void newId() {
        id = IdUtil.simpleUUID();
    }
}
