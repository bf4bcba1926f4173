package com.garralin.onemap.zbph.domain.base;

import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;

/**
 * A step of a process: the processes of one key run through their steps in order.
 */
@Getter
@Entity
@Table(name = "tb_zbph_process_step")
public class ProcessStep {

    @Id
    @Column(name = "f_id")
    private String id;

    @Column(name = "f_process_key")
    private String processKey;

    @Column(name = "f_step_order")
    private Integer stepOrder;

    /**
     * The state code a project takes on this step, e.g. p05, p06.
     */
    @Column(name = "f_state_code")
    private String stateCode;

    /**
     * Comma-separated names of the roles that may handle this step.
     */
    @Column(name = "f_related_roles")
    private String relatedRoles;

    public List<String> getRelatedRoles() {
        return Arrays.asList(relatedRoles.split(","));
    }
}
