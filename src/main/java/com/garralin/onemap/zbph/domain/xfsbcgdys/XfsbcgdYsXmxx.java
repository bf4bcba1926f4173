package com.garralin.onemap.zbph.domain.xfsbcgdys;

import com.garralin.onemap.zbph.domain.base.BaseXmxx;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 补充耕地预审项目
 */
@Entity
@Table(name = "tb_zbph_bcgdys_xmxx")
public class XfsbcgdYsXmxx extends BaseXmxx {
}
