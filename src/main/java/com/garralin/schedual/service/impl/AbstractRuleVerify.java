/*
 * Polls the first page of up to limit VerifyTask rows with status 0 (default 100) and asks the
 * geoserver for each task's status. A task reporting 200 or 500 gets its rule result recorded as 1
 * or 2, is passed to the VerifyTaskManageService that the subclass picks from its custom class,
 * and is saved. If that handler throws, the task is reset to status 0 with a null rule result and
 * the error message, so a later poll picks it up again. Tasks with any other status are left
 * unchanged.
 */
package com.garralin.schedual.service.impl;

import com.garralin.onemap.zbph.service.base.VerifyTaskManageService;
import com.garralin.onemap.zbph.supoort.GeoserverUtil;
import com.garralin.zhgd.dao.VerifyTaskDao;
import com.garralin.zhgd.domain.VerifyTask;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractRuleVerify {

    @Autowired
    private VerifyTaskDao verifyTaskDao;

    @Autowired
    private GeoserverUtil geoserverUtil;

    @Value("${verifyTask.limit:100}")
    private int limit;

    protected void verifyTask(){
        Specification<VerifyTask> specification = (entry, criteriaQuery, criteriaBuilder) -> {
            List<Predicate> list = new ArrayList<>();
            list.add(criteriaBuilder.equal(entry.get("status").as(Integer.class), 0));
            return criteriaBuilder.and(list.toArray(new Predicate[list.size()]));
        };
        PageRequest pageRequest = PageRequest.of(0, limit);
        Page<VerifyTask> all = verifyTaskDao.findAll(specification, pageRequest);
        List<VerifyTask> tasks = all.getContent();
        VerifyTaskManageService bean = null;
        for (VerifyTask task : tasks) {
            try {
                int status = geoserverUtil.httpFindTaskStatus(task.getTaskId());
                // Only 200 and 500 are treated as finished; any other status leaves the task
                // pending for the next poll.
                if (status == 200 || status == 500) {
                    bean = getTaskBean(task.getCustomClass());
                    Boolean ruleStatus = geoserverUtil.httpFindStatus(task.getTaskId());
                    //记录规则校验结果
                    task.setRuleStatus(ruleStatus ? 1 : 2);
                    task.setStatus(status);
                    try {
                        bean.verifyManage(task);
                    }catch (Exception e){
                        task.setStatus(0);
                        task.setRuleStatus(null);
                        task.setMessage(e.getMessage());
                        e.printStackTrace();
                    }

                    // Saved whether the handler succeeded or failed, so a failure's reset to
                    // status 0 is also stored.
                    this.updateStatus(task);
                }
            }catch (Exception e){
                // An error while checking one task skips it without saving and moves on to the
                // next.
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取业务实现类
     */
    protected abstract VerifyTaskManageService getTaskBean(String customClass) throws Exception;

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(VerifyTask task){
        this.verifyTaskDao.save(task);
    }
}
