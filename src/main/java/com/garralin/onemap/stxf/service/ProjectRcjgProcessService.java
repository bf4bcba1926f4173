/*
 * Creates process records tied to a record id through JPA.
 */
package com.garralin.onemap.stxf.service;

import com.garralin.zhgd.domain.ProjectRcjgProcess;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 管护期过程记录
 */
@Service
public class ProjectRcjgProcessService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Persists a new process for recordId, stamped with the current time, and returns the managed
     * entity; any checked or unchecked exception rolls the insert back.
     */
    @Transactional(rollbackFor = Exception.class)
    public ProjectRcjgProcess addOne(String recordId) {
        ProjectRcjgProcess process = new ProjectRcjgProcess();
        process.setRecordId(recordId);
        process.setCreateTime(new Date());
        entityManager.persist(process);
        return process;
    }
}
