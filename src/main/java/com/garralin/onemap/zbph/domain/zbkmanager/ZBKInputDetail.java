/*
 * JPA entity for tb_zbph_zbk_input_detail; only its String key f_id is mapped, and Lombok supplies
 * its getter and setter.
 */
package com.garralin.onemap.zbph.domain.zbkmanager;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 指标入库明细
 */
@Getter
@Setter
@Entity
@Table(name = "tb_zbph_zbk_input_detail")
public class ZBKInputDetail {

    @Id
    @Column(name = "f_id")
    private String id;
}
