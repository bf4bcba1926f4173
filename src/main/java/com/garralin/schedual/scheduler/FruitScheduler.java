/*
 * Runs two fixed-delay jobs that share the same delay properties. One triggers
 * BusinessVerifyService.start. The other takes each fruit record in CREATE state through RUNNING
 * to SUCCESS or FAILED around FruitParseJob.execute.
 */
package com.garralin.schedual.scheduler;

import com.garralin.schedual.constants.JobConstant;
import com.garralin.schedual.job.FruitParseJob;
import com.garralin.schedual.service.BusinessVerifyService;
import com.garralin.zhgd.dao.IProjectGdbhCbbcgdFruitRecordDao;
import com.garralin.zhgd.domain.ProjectGdbhCbbcgdFruitRecord;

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

    @Autowired
    private FruitParseJob fruitParseJob;

    @Autowired
    private IProjectGdbhCbbcgdFruitRecordDao fruitRecordDao;

    /**
     * 获取外业核查平台的检查结果
     */
    @Scheduled(initialDelayString = "${scheduler.outcheckgty.initialDelay}",
            fixedDelayString = "${scheduler.outcheckgty.fixedDelay}")
    public void getOutCheckGty() {
        businessVerifyService.start();
    }

    /**
     * 解析新上传的外业成果包：created, running, then success or failure
     */
    @Scheduled(initialDelayString = "${scheduler.outcheckgty.initialDelay}",
            fixedDelayString = "${scheduler.outcheckgty.fixedDelay}")
    public void parseFruit() {
        for (ProjectGdbhCbbcgdFruitRecord fruitRecord : fruitRecordDao.findByState(JobConstant.JOB_STATE_CREATE)) {
            fruitRecord.setState(JobConstant.JOB_STATE_RUNNING);
            // RUNNING is saved before parsing, so a record that stays RUNNING marks a parse that
            // never finished.
            fruitRecordDao.save(fruitRecord);
            try {
                fruitParseJob.execute(fruitRecord);
                fruitRecord.setState(JobConstant.JOB_STATE_SUCCESS);
            } catch (Exception e) {
                log.error("外业成果包【" + fruitRecord.getPath() + "】解析失败", e);
                fruitRecord.setState(JobConstant.JOB_STATE_FAILED);
            }
            fruitRecordDao.save(fruitRecord);
        }
    }

}
