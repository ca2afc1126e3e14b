/*
 * Calls the slice wrapper's rewrite directly on Druid-parsed MySQL selects, with no Spring
 * context. Before each test it fills the static rule, column and organization maps and a session
 * for ent 91. rewrite sends a union query or a plain query block to the matching wrapper method,
 * together with the wrapper's callback, then prints the changed tree on one line. The tests check
 * OR grouping, joins, subqueries, unions, case-insensitive table matching, and a session with no
 * code.
 */
package com.product.storage.slice.filter.standard;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.util.SpringContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * How the slice filter rewrites a query: the session's split code on each sliced table.
 */
class SliceRewriteTest {
    private final ExecutorSliceNewWrapper wrapper = new ExecutorSliceNewWrapper();

    @BeforeEach
    void rules() {
        // rw_order follows the ent_id rule into column slicecode, and "ent_id:91" maps the
        // session's ent to Q1. These maps are static and never cleared, so the entries stay for
        // later tests in the same JVM.
        SliceBaseNew.RULE_MAP.put("rw_order", "ent_id");
        SliceBaseNew.COLLECTION_MAP.put("rw_order", "slicecode");
        SliceBaseNew.ORGANIZATION_MAP.put("ent_id:91", "Q1");
        ServiceSession session = new ServiceSession();
        session.setEnt_id(91);
        SpringContext.putSession(session);
    }

    private String rewrite(String sql) {
        SQLSelectStatement statement = (SQLSelectStatement) SQLUtils.parseSingleStatement(sql, DbType.mysql);
        if (statement.getSelect().getQuery() instanceof SQLUnionQuery) {
            wrapper.getUnionSqlInfo((SQLUnionQuery) statement.getSelect().getQuery(), new JSONObject(), wrapper.callback);
        } else {
            wrapper.getSqlInfo((SQLSelectQueryBlock) statement.getSelect().getQuery(), wrapper.callback);
        }
        // Whitespace is collapsed so the expected strings do not depend on where Druid breaks
        // lines.
        return SQLUtils.toMySqlString(statement).replaceAll("\\s+", " ");
    }

    @Test
    void anOrKeepsItsMeaning() {
        // The original OR is put in parentheses after the slice condition, so both branches stay
        // inside the filter.
        assertThat(rewrite("select * from rw_order where a = 1 or b = 2"))
                .isEqualTo("SELECT * FROM rw_order WHERE slicecode = 'Q1' AND (a = 1 OR b = 2)");
    }

    @Test
    void joinsSubqueriesAndUnionsAreEachFiltered() {
        // In a join the condition uses the alias, as in o.slicecode, and rw_other has no rule, so
        // it is left as it is.
        assertThat(rewrite("select * from rw_order o join rw_other x on o.id = x.oid"))
                .isEqualTo("SELECT * FROM rw_order o JOIN rw_other x ON o.id = x.oid WHERE o.slicecode = 'Q1'");
        assertThat(rewrite("select * from (select id from rw_order) t"))
                .isEqualTo("SELECT * FROM ( SELECT id FROM rw_order WHERE slicecode = 'Q1' ) t");
        assertThat(rewrite("select * from rw_other where id in (select oid from rw_order)"))
                .isEqualTo("SELECT * FROM rw_other WHERE id IN ( SELECT oid FROM rw_order WHERE slicecode = 'Q1' )");
        // Only the rw_order branch of the union gets the filter.
        assertThat(rewrite("select id from rw_order union select id from rw_other"))
                .isEqualTo("SELECT id FROM rw_order WHERE slicecode = 'Q1' UNION SELECT id FROM rw_other");
    }

    @Test
    void aTableWithNoRuleOrASessionWithNoCodeIsLeftAsItIs() {
        assertThat(wrapper.isIntercept("select * from rw_other")).isFalse();
        // Table names match regardless of case.
        assertThat(wrapper.isIntercept("select * from RW_ORDER")).isTrue();
        // A session with no ent id finds no split code, so the statement stays unchanged.
        SpringContext.putSession(new ServiceSession());
        assertThat(rewrite("select * from rw_order where a = 1")).isEqualTo("SELECT * FROM rw_order WHERE a = 1");
    }
}
