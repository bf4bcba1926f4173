/*
 * Binds BaseXmxxService to XfsbcgdYsXmxx, so find, save, pass and verifyManage work on the ys
 * project table.
 */
package com.garralin.onemap.zbph.service.xfsbcgdys;

import com.garralin.onemap.zbph.domain.xfsbcgdys.XfsbcgdYsXmxx;
import com.garralin.onemap.zbph.service.base.BaseXmxxService;

import org.springframework.stereotype.Service;

@Service
public class XfsbcgdYsXmxxService extends BaseXmxxService<XfsbcgdYsXmxx> {

    public XfsbcgdYsXmxxService() {
        super(XfsbcgdYsXmxx.class);
    }
}
