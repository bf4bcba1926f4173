/*
 * JPA entity mapped to tb_base_file, one row per stored media file; relationId and relationType
 * tie it to its owner, and createPath locates it under the upload directory.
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
 * 附件: a stored file and what it belongs to.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_base_file")
public class BaseFile {

    /**
     * Hibernate's "uuid" generator fills this in on insert, so callers build rows without an id.
     */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid")
    @Column(name = "f_id")
    private String id;

    /**
     * In the tests this holds the plot id, such as dk1 or dkJ, that the file was stored for.
     */
    @Column(name = "f_relation_id")
    private String relationId;

    /**
     * Holds a stage code such as JHJZ, CCJZ or ZGJZ, or, for some task types, the id of a related
     * row such as jd1, hj1 or a new process row.
     */
    @Column(name = "f_relation_type")
    private String relationType;

    @Column(name = "f_upload_time")
    private Date uploadTime;

    /**
     * ZP 照片, SP 视频, FJ 附件, QT 其他
     */
    @Column(name = "f_media_type")
    private String mediaType;

    @Column(name = "f_file_type")
    private Integer fileType;

    @Column(name = "f_meta_data")
    private String metaData;

    @Column(name = "f_file_name")
    private String fileName;

    /**
     * A path relative to the upload directory with a leading slash, for example
     * /fruit/p1-uuid/p1/1(t1)/mt1.jpg.
     */
    @Column(name = "f_create_path")
    private String createPath;

    @Column(name = "f_file_format")
    private String fileFormat;
}
