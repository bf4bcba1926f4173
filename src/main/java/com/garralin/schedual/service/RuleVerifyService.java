/*
 * Declares a rule verification contract with a single verify entry point.
 */
package com.garralin.schedual.service;

/**
 * 规则验证服务
 */
public interface RuleVerifyService {

    void verify();
}
