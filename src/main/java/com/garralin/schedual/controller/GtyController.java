/*
 * Exposes one endpoint, /gty/syncTb, for GET or POST, that hands its three required parameters
 * bsm, dkid and xmjd to BusinessVerifyService.syncTb and reports the outcome as a JSON
 * BaseResponse.
 */
package com.garralin.schedual.controller;

import com.garralin.base.dto.BaseResponse;
import com.garralin.schedual.service.BusinessVerifyService;

import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description: 业务审核REST接口服务
 */
@RestController
@RequestMapping("/gty")
public class GtyController {

    private static final Logger log = LoggerFactory.getLogger(GtyController.class);

    @Autowired
    private BusinessVerifyService businessVerifyService;

    /**
     * 图斑外业成果同步
     */
    @ApiOperation(value = "图斑外业成果同步")
    @RequestMapping(value = "/syncTb", method = {RequestMethod.POST, RequestMethod.GET}, produces = {"application/json;charset=UTF-8"})
    @ResponseBody
    public BaseResponse syncTb(@RequestParam(value = "bsm", required = true) String bsm,
                               @RequestParam(value = "dkid", required = true) String dkid,
                               @RequestParam(value = "xmjd", required = true) String xmjd) {
        BaseResponse response = new BaseResponse();
        try {
            businessVerifyService.syncTb(bsm, dkid, xmjd);
            // Success is marked only after syncTb returns without throwing.
            response.buildSuccessResponse();
        } catch (Exception e) {
            // Any exception from the service is logged and turned into a failure BaseResponse
            // built from it, so errors come back as a response body instead of propagating to
            // Spring's error handling.
            log.error("syncTb", e);
            response = BaseResponse.buildFailuaResponse(e);
        }
        return response;
    }
}
