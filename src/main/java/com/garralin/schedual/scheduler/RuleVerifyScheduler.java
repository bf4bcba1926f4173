/*
 * Runs RuleVerifyService.verify on the verifyTask.cron schedule. It falls back to every 10 seconds
 * when that property is unset, and prints a console line before each run.
 */
package com.garralin.schedual.scheduler;

import com.garralin.schedual.service.RuleVerifyService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RuleVerifyScheduler {

    @Autowired
    private RuleVerifyService ruleVerifyService;


    @Scheduled(cron = "${verifyTask.cron:0/10 * * * * ?}")
    public void pollingTask() throws ClassNotFoundException {
        System.out.println("正在执行数据查验定时任务！");
        // 调用核心服务方法
        ruleVerifyService.verify();
    }
}
