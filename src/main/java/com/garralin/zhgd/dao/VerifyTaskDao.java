/*
 * Spring Data JPA repository for rule-check tasks; JpaSpecificationExecutor adds
 * Specification-based criteria queries and paging.
 */
package com.garralin.zhgd.dao;

import com.garralin.zhgd.domain.VerifyTask;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface VerifyTaskDao extends JpaRepository<VerifyTask, String>, JpaSpecificationExecutor<VerifyTask> {
}
