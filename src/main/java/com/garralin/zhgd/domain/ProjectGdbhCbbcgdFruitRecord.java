package com.garralin.zhgd.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 外业成果包记录: an uploaded package zip and its job state (JobConstant).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_project_gdbh_cbbcgd_fruit_record")
public class ProjectGdbhCbbcgdFruitRecord {

    @Id
    @Column(name = "f_id")
    private String id;

    /**
     * The zip's path: uploadDir/fruit/<uuid>/<name>
     */
    @Column(name = "f_path")
    private String path;

    @Column(name = "f_name")
    private String name;

    @Column(name = "f_state")
    private Integer state;
}
