/*
 * Spring Data CRUD access to ZBKInputDetail rows, keyed by their String id.
 */
package com.garralin.onemap.zbph.dao.zbkmanager;

import com.garralin.onemap.zbph.domain.zbkmanager.ZBKInputDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ZBKInputDetailRepository extends JpaRepository<ZBKInputDetail, String> {
}
