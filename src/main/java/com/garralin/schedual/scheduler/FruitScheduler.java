package com.garralin.schedual.scheduler;

import com.garralin.schedual.service.BusinessVerifyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableAsync
public class FruitScheduler {

    private static final Logger log = LoggerFactory.getLogger(FruitScheduler.class);

    @Autowired
    private BusinessVerifyService businessVerifyService;

    /**
     * 获取外业核查平台的检查结果
     */
    @Scheduled(initialDelayString = "${scheduler.outcheckgty.initialDelay}",
            fixedDelayString = "${scheduler.outcheckgty.fixedDelay}")
    public void getOutCheckGty() {
        businessVerifyService.start();
    }

}
