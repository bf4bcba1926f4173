package com.garralin.onemap.zbph.domain.base;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * The columns that the two project kinds (立项, 预审) share.
 */
@Getter
@Setter
@MappedSuperclass
public class BaseXmxx {

    @Id
    @Column(name = "f_id")
    private String id;

    @Column(name = "f_xzqdm")
    private String xzqdm;

    @Column(name = "f_process_id")
    private String processId;

    @Column(name = "f_check_state")
    private String processState;

    /**
     * 是否完成外业核查，1 是
     */
    @Column(name = "f_iswy")
    private Double iswy;

    /**
     * 规则校验结果，1 通过，2 不通过
     */
    @Column(name = "f_rule_status")
    private Integer ruleStatus;
}
