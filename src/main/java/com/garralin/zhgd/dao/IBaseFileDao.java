/*
 * Spring Data JPA repository for stored file rows, keyed by string id.
 */
package com.garralin.zhgd.dao;

import com.garralin.zhgd.domain.BaseFile;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IBaseFileDao extends JpaRepository<BaseFile, String> {
}
