/*
 * Declares a business verification contract: a start hook and a three-key sync that may throw.
 */
package com.garralin.schedual.service;

/**
 * 业务验证服务
 */
public interface BusinessVerifyService {

    void start();

    boolean syncTb(String bsm,String dkid,String xmjd) throws Exception;

}
