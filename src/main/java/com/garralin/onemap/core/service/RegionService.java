package com.garralin.onemap.core.service;

import com.garralin.onemap.core.domain.Region;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;

@Service
public class RegionService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Regions whose code matches the LIKE pattern, e.g. "43%". The second argument is not used.
     */
    public List<Region> queryAllRegionByCode(String code, String level) {
        return entityManager.createQuery("select r from Region r where r.code like ?1 order by r.code", Region.class)
                .setParameter(1, code).getResultList();
    }
}
