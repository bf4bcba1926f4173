/*
 * JPA entity for a row of tb_sys_region, keyed by its code; RegionService matches codes with LIKE
 * patterns.
 */
package com.garralin.onemap.core.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 行政区
 */
@Getter
@Setter
@Entity
@Table(name = "tb_sys_region")
public class Region {

    @Id
    @Column(name = "f_code")
    private String code;

    @Column(name = "f_name")
    private String name;
}
