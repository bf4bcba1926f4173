package com.garralin.onemap.zbph.domain.xfsbcgdlx;

import com.garralin.onemap.zbph.domain.base.BaseXmxx;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 补充耕地立项项目
 */
@Entity
@Table(name = "tb_zbph_bcgdlx_xmxx")
public class XfsbcgdLxXmxx extends BaseXmxx {
}
