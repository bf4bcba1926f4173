/*
 * Spring Data access to ZBKOperateDetail, keyed by its String lsh.
 */
package com.garralin.onemap.zbph.dao.zbkmanager;

import com.garralin.onemap.zbph.domain.zbkmanager.ZBKOperateDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ZBKOperateDetailRepository extends JpaRepository<ZBKOperateDetail, String> {

    /**
     * A derived query: the details with this operation code and sync flag, for example
     * EnumZBKOutputType.JSXMGGCK.toValue() with "0" for the unsynced ones.
     */
    List<ZBKOperateDetail> findByCzlxAndSyncFlag(String czlx, String syncFlag);

    /**
     * The details whose lsh is in the list.
     */
    @Query("select d from ZBKOperateDetail d where d.lsh in ?1")
    List<ZBKOperateDetail> findByLsh_2In(List<String> lshs);
}
