/*
 * Binds BaseXmxxService to XfsbcgdLxXmxx, so find, save, pass and verifyManage work on the lx
 * project table.
 */
package com.garralin.onemap.zbph.service.xfsbcgdlx;

import com.garralin.onemap.zbph.domain.xfsbcgdlx.XfsbcgdLxXmxx;
import com.garralin.onemap.zbph.service.base.BaseXmxxService;

import org.springframework.stereotype.Service;

@Service
public class XfsbcgdLxXmxxService extends BaseXmxxService<XfsbcgdLxXmxx> {

    public XfsbcgdLxXmxxService() {
        super(XfsbcgdLxXmxx.class);
    }
}
