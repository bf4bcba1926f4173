/*
 * Spring Data JPA repository for uploaded package records, with a lookup by job state.
 */
package com.garralin.zhgd.dao;

import com.garralin.zhgd.domain.ProjectGdbhCbbcgdFruitRecord;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IProjectGdbhCbbcgdFruitRecordDao extends JpaRepository<ProjectGdbhCbbcgdFruitRecord, String> {

    /**
     * Spring Data derives this query from the method name: every row whose f_state equals the
     * argument.
     */
    List<ProjectGdbhCbbcgdFruitRecord> findByState(Integer state);
}
