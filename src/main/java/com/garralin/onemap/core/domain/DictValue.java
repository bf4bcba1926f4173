/*
 * JPA entity for one row of tb_sys_dict_value: a stored item value and its display text, grouped
 * under a dictionary key and identified by its own id.
 */
package com.garralin.onemap.core.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 字典项
 */
@Getter
@Setter
@Entity
@Table(name = "tb_sys_dict_value")
public class DictValue {

    @Id
    @Column(name = "f_id")
    private String id;

    /**
     * The key shared by all items of one dictionary; DictService filters on it.
     */
    @Column(name = "f_dict_key")
    private String dictKey;

    @Column(name = "f_item_value")
    private String itemValue;

    @Column(name = "f_item_text")
    private String itemText;
}
