package com.garralin.onemap.zbph.service.base;

import com.garralin.zhgd.domain.VerifyTask;

/**
 * Handles a rule-check task once the rule-check server has finished it.
 */
public interface VerifyTaskManageService {

    void verifyManage(VerifyTask task);
}
