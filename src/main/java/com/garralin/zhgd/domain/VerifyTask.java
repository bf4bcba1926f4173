package com.garralin.zhgd.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 规则校验任务: status 0 waits for the rule-check server; 200 done, 500 failed.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_verify_task")
public class VerifyTask {

    @Id
    @Column(name = "f_id")
    private String id;

    /**
     * The task's id on the rule-check server.
     */
    @Column(name = "f_task_id")
    private String taskId;

    /**
     * The class of the VerifyTaskManageService bean that handles the result.
     */
    @Column(name = "f_custom_class")
    private String customClass;

    @Column(name = "f_status")
    private Integer status;

    /**
     * 1 the rules passed, 2 they did not
     */
    @Column(name = "f_rule_status")
    private Integer ruleStatus;

    @Column(name = "f_message")
    private String message;

    /**
     * The project the task was raised for.
     */
    @Column(name = "f_project_id")
    private String projectId;
}
