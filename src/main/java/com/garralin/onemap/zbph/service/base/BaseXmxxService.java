package com.garralin.onemap.zbph.service.base;

import com.garralin.onemap.core.domain.system.SysUser;
import com.garralin.onemap.zbph.domain.base.BaseXmxx;
import com.garralin.onemap.zbph.domain.base.ProcessStep;
import com.garralin.zhgd.domain.VerifyTask;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * What the services of the two project kinds share: reading and saving a project, passing its
 * process one step and recording a rule-check result on it.
 */
@Transactional(rollbackFor = Exception.class)
public abstract class BaseXmxxService<T extends BaseXmxx> implements VerifyTaskManageService {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ProcessInstanceService processInstanceService;

    private final Class<T> xmxxClass;

    protected BaseXmxxService(Class<T> xmxxClass) {
        this.xmxxClass = xmxxClass;
    }

    public T findById(String id) {
        return entityManager.find(xmxxClass, id);
    }

    public T saveOrUpdate(T xmxx, String userId) {
        return entityManager.merge(xmxx);
    }

    /**
     * Passes each project's process one step as the user; the project takes the new step's
     * state code. The opinion and the other arguments are not recorded. A refused pass
     * (IllegalStateException) has written nothing, so it leaves a caller's transaction to the caller.
     */
    @Transactional(rollbackFor = Exception.class, noRollbackFor = IllegalStateException.class)
    public void pass(List<String> ids, SysUser user, String opinion, String nextUser, String nextRole, Object files) {
        for (String id : ids) {
            T xmxx = getExisting(id);
            ProcessStep next = processInstanceService.pass(xmxx.getProcessId(), user);
            xmxx.setProcessState(next.getStateCode());
        }
    }

    /**
     * Records the task's rule result on the project it was raised for.
     */
    @Override
    public void verifyManage(VerifyTask task) {
        getExisting(task.getProjectId()).setRuleStatus(task.getRuleStatus());
    }

    private T getExisting(String id) {
        T xmxx = findById(id);
        if (xmxx == null) {
            throw new IllegalArgumentException("项目【" + id + "】不存在");
        }
        return xmxx;
    }
}
