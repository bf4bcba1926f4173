/*
 * Reads dictionary items through the JPA EntityManager.
 */
package com.garralin.onemap.core.service;

import com.garralin.onemap.core.domain.DictValue;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;

@Service
public class DictService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Returns every item whose dictKey equals the argument, in no set order, or an empty list when
     * none match; the key is bound as ?1, not concatenated.
     */
    public List<DictValue> queryDictValuesByDictKey(String dictKey) {
        return entityManager.createQuery("select v from DictValue v where v.dictKey = ?1", DictValue.class)
                .setParameter(1, dictKey).getResultList();
    }
}
