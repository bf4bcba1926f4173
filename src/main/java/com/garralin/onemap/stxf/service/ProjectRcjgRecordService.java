/*
 * Updates records through the DAO.
 */
package com.garralin.onemap.stxf.service;

import com.garralin.zhgd.dao.IProjectRcjgRecordDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 管护期记录
 */
@Service
public class ProjectRcjgRecordService {

    @Autowired
    private IProjectRcjgRecordDao rcjgRecordDao;

    /**
     * Sets resultState on the record with recordId and saves it; an unknown id is ignored without
     * error, and a null state is stored as given.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateRcjgRecordState(Integer state, String recordId) {
        rcjgRecordDao.findById(recordId).ifPresent(record -> {
            record.setResultState(state);
            rcjgRecordDao.save(record);
        });
    }
}
