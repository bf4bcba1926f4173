/*
 * Spring Data CRUD access to ZBKOutputDetail rows, keyed by their String id.
 */
package com.garralin.onemap.zbph.dao.zbkmanager;

import com.garralin.onemap.zbph.domain.zbkmanager.ZBKOutputDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ZBKOutputDetailRepository extends JpaRepository<ZBKOutputDetail, String> {
}
