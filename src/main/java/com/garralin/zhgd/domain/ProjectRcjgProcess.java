/*
 * JPA entity mapped to tb_project_rcjg_process, one process row per maintenance-period record.
 */
package com.garralin.zhgd.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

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

    /**
     * Hibernate's "uuid" generator assigns the id on insert.
     */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid")
    @Column(name = "f_id")
    private String id;

    /**
     * The id of the ProjectRcjgRecord this process row belongs to.
     */
    @Column(name = "f_record_id")
    private String recordId;

    @Column(name = "f_create_time")
    private Date createTime;
}
