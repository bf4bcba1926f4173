/*
 * Runs rule verification through the inherited verifyTask and gives it task handlers by loading
 * the class named in customClass and returning its Spring bean cast to VerifyTaskManageService.
 */
package com.garralin.schedual.service.impl;

import com.garralin.onemap.core.support.SpringContextUtil;
import com.garralin.onemap.zbph.service.base.VerifyTaskManageService;
import com.garralin.schedual.service.RuleVerifyService;

import org.springframework.stereotype.Service;

@Service
public class RuleVerifyServiceImpl extends AbstractRuleVerify implements RuleVerifyService{

    @Override
    public void verify() {
        super.verifyTask();
    }

    @Override
    protected VerifyTaskManageService getTaskBean(String customClass) throws Exception {
        return (VerifyTaskManageService) SpringContextUtil.getBean(Class.forName(customClass));
    }


}
