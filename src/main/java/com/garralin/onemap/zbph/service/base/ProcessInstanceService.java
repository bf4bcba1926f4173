package com.garralin.onemap.zbph.service.base;

import com.garralin.onemap.core.domain.system.SysUser;
import com.garralin.onemap.zbph.domain.base.ProcessStep;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A process instance (tb_zbph_process_instance) stands on one step of its process key.
 */
@Service
public class ProcessInstanceService {

    private static final String STEP_SQL = "select s.* from tb_zbph_process_step s"
            + " join tb_zbph_process_instance i on s.f_process_key = i.f_process_key"
            + " where i.f_id = ?1 and s.f_step_order = i.f_step_order + ?2";

    @PersistenceContext
    private EntityManager entityManager;

    public ProcessStep getCurrentStep(String processId) {
        return getStep(processId, 0);
    }

    /**
     * Moves the process one step on, as a user who holds one of the current step's roles, and
     * returns the new step. A refusal comes before the update, so it does not roll a caller's
     * transaction back.
     */
    @Transactional(rollbackFor = Exception.class, noRollbackFor = IllegalStateException.class)
    public ProcessStep pass(String processId, SysUser user) {
        List<String> roles = getCurrentStep(processId).getRelatedRoles();
        if (user.getRoles().stream().noneMatch(role -> roles.contains(role.getRolename()))) {
            throw new IllegalStateException("用户【" + user.getUsername() + "】无权办理流程【" + processId + "】的当前环节");
        }
        ProcessStep next = getStep(processId, 1);
        entityManager.createNativeQuery("update tb_zbph_process_instance set f_step_order = ?1 where f_id = ?2")
                .setParameter(1, next.getStepOrder()).setParameter(2, processId).executeUpdate();
        return next;
    }

    private ProcessStep getStep(String processId, int offset) {
        List<?> steps = entityManager.createNativeQuery(STEP_SQL, ProcessStep.class)
                .setParameter(1, processId).setParameter(2, offset).getResultList();
        if (steps.isEmpty()) {
            throw new IllegalStateException("流程【" + processId + "】没有" + (offset == 0 ? "当前" : "下一") + "环节");
        }
        return (ProcessStep) steps.get(0);
    }
}
