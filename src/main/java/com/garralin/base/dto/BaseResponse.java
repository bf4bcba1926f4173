package com.garralin.base.dto;

import lombok.Getter;

/**
 * The JSON answer of a REST call: a success flag and a message.
 */
@Getter
public class BaseResponse {

    private boolean success;

    private String message;

    public BaseResponse buildSuccessResponse() {
        this.success = true;
        this.message = "success";
        return this;
    }

    public static BaseResponse buildFailuaResponse(Exception e) {
        BaseResponse response = new BaseResponse();
        response.success = false;
        response.message = e.getMessage();
        return response;
    }
}
