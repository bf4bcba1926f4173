/*
 * JPA entity mapped to tb_project_rcjg_record, one maintenance-period record of a project.
 */
package com.garralin.zhgd.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 管护期记录, read through the view v_project_rcjg_record.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_project_rcjg_record")
public class ProjectRcjgRecord {

    /**
     * Assigned id with no generator, so it must be set before saving.
     */
    @Id
    @Column(name = "f_id")
    private String id;

    @Column(name = "f_project_id")
    private String projectId;

    @Column(name = "f_code")
    private String code;

    /**
     * The workflow process this record follows.
     */
    @Column(name = "f_process_id")
    private String processId;

    /**
     * Parsing an rcjg package in the tests moves this from 2 to 4.
     */
    @Column(name = "f_result_state")
    private Integer resultState;

    @Column(name = "f_judge_matter_time")
    private Date judgeMatterTime;
}
