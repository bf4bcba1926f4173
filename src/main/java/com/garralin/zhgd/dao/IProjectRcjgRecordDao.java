/*
 * Spring Data JPA repository for maintenance-period records, keyed by their string id.
 */
package com.garralin.zhgd.dao;

import com.garralin.zhgd.domain.ProjectRcjgRecord;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IProjectRcjgRecordDao extends JpaRepository<ProjectRcjgRecord, String> {
}
