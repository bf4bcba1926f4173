/*
 * Turns the platform's filter string into a native SQL query on tb_zbph_zgck_xmxx. Each clause
 * adds one in or not in condition with its own positional parameter, bound to that clause's list
 * of strings. Rows are mapped back to ZgckXmxx.
 */
package com.garralin.onemap.zbph.service.zgck;

import com.garralin.onemap.zbph.domain.zgck.ZgckXmxx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;

@Service
public class ZgckXmxxService {

    /**
     * The column names a filter may use; only these can reach the SQL text.
     */
    private static final List<String> COLUMNS = Arrays.asList("f_xmid", "f_xmmc", "f_cksid", "f_cklx");

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The platform's filter string: clauses split by ";", each Q_<column>_<type>_<op>=<values>,
     * values comma-separated. Supported: string columns (S) with IN and NOTIN, e.g.
     * "Q_f_cksid_S_IN=A,B;Q_f_cklx_S_NOTIN=C". Column names are checked, values bound.
     */
    @SuppressWarnings("unchecked")
    public List<ZgckXmxx> findByFilter(String filter) {
        // With where 1 = 1 in place, every clause can append the same " and ..." form.
        StringBuilder sql = new StringBuilder("select * from tb_zbph_zgck_xmxx where 1 = 1");
        List<List<String>> params = new ArrayList<>();
        // An empty filter still yields one empty clause, which throws before any query runs.
        for (String clause : filter.split(";")) {
            String[] nameValue = clause.split("=", 2);
            String name = nameValue[0];
            int opAt = name.lastIndexOf('_');
            // The type underscore is searched for just before the op underscore. For
            // "Q_f_cksid_S_IN", opAt is 11 and typeAt is 9, which gives column "f_cksid", type "S"
            // and op "IN".
            int typeAt = name.lastIndexOf('_', opAt - 1);
            // typeAt > 2 requires a non-empty column after "Q_"; otherwise the column is empty and
            // fails the whitelist below.
            String column = name.startsWith("Q_") && typeAt > 2 ? name.substring(2, typeAt) : "";
            // A clause name with no underscore at all makes this substring throw
            // StringIndexOutOfBoundsException instead of the message below.
            String type = name.substring(typeAt + 1, opAt);
            String op = name.substring(opAt + 1);
            if (!COLUMNS.contains(column) || !"S".equals(type) || !("IN".equals(op) || "NOTIN".equals(op))) {
                throw new IllegalArgumentException("不支持的查询条件：" + clause);
            }
            // The value is split on commas, so "A,B" binds [A, B]; a clause with no "=" binds a
            // single empty string.
            params.add(Arrays.asList(nameValue.length > 1 ? nameValue[1].split(",") : new String[]{""}));
            // Parameters are numbered in clause order, so the n-th clause uses ?n, and index i
            // below binds i + 1.
            sql.append(" and ").append(column).append("IN".equals(op) ? " in " : " not in ").append("(?").append(params.size()).append(")");
        }
        Query query = entityManager.createNativeQuery(sql.toString(), ZgckXmxx.class);
        for (int i = 0; i < params.size(); i++) {
            // Each clause's list is bound whole, as one collection parameter for its in list.
            query.setParameter(i + 1, params.get(i));
        }
        return query.getResultList();
    }
}
