/*
 * Spring Data JPA repository for out-check records, with a lookup by state.
 */
package com.garralin.zhgd.dao;

import com.garralin.zhgd.domain.OutCheckGty;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OutCheckGtyDao extends JpaRepository<OutCheckGty, String> {

    /**
     * Derived query returning every record whose f_state equals the given state, such as 1.
     */
    List<OutCheckGty> findByState(Integer state);
}
