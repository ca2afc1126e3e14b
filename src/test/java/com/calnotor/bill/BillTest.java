/*
 * Runs the bill service against its own order and order-item tables for tenant 61. It checks that
 * a master row and its item rows are inserted, viewed, saved, numbered, audited and deleted
 * together. Before each test, tables() creates the two tables if they are absent, empties them,
 * seeds one numbering rule and puts the session into SpringContext, where the services read it.
 * insert() is the shared way to make a bill and get back its seqno. @DirtiesContext drops the
 * Spring context afterwards, because Beans adds three services of the test's own.
 */
package com.calnotor.bill;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;
import com.product.model.ServiceSession;
import com.product.util.SpringContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * A master with its slaves (C4) and a bill on them (C5), with services of the test's own.
 */
@SpringBootTest(classes = CalnotorApplication.class)
@DirtiesContext
@Import(BillTest.Beans.class)
class BillTest {

    static class Beans {
        @Bean
        OrderService orderService() {
            return new OrderService();
        }

        @Bean
        OrderItemService orderItemService() {
            return new OrderItemService();
        }

        @Bean
        OrderBillService orderBillService() {
            return new OrderBillService();
        }
    }

    @Autowired
    OrderBillService bills;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * One session is shared by the test and the services; tables() sets its tenant and user before
     * each test, and audit later records its user_code as the checker.
     */
    ServiceSession session = new ServiceSession();

    @BeforeEach
    void tables() {
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS ms_order (seqno BIGINT PRIMARY KEY, entId BIGINT, sheetid VARCHAR(32),"
                + " flag INT DEFAULT 0, checker VARCHAR(20), checkdate DATETIME, memo VARCHAR(20))");
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS ms_item (seqno BIGINT PRIMARY KEY, entId BIGINT, orderid BIGINT, sku VARCHAR(20))");
        jdbcTemplate.execute("DELETE FROM ms_order");
        jdbcTemplate.execute("DELETE FROM ms_item");
        // Only tenant 61's rules are cleared, so the rule inserted below is the only sheetid rule
        // this tenant sees.
        jdbcTemplate.execute("DELETE FROM globrule WHERE entId = 61");
        jdbcTemplate.execute("DELETE FROM globruledet WHERE entId = 61");
        // The sheetid rule is a prefix, the day and a sequence, 12 characters in all; the third
        // test expects SO plus a yyMMdd day plus 0001, which is 2 + 6 + 4 = 12.
        jdbcTemplate.execute("INSERT INTO globrule (ruleId, entId, ruleDef, ruleSysLen) VALUES ('sheetid', 61, 'SO|#DAY|#SEQ', 12)");
        session.setEnt_id(61);
        session.setUser_code("u61");
        // The services read the session from SpringContext, so it must be put there before any
        // call.
        SpringContext.putSession(session);
    }

    private long insert(String memo) {
        // The items are listed B before A so the view can show that they come back sorted by sku
        // and not in insert order.
        JSONObject order = JSON.parseObject("{\"memo\":\"" + memo + "\",\"ms_item\":[{\"sku\":\"B\"},{\"sku\":\"A\"}]}");
        // onInsert's data is turned into a JSONObject whatever its type, so that seqno can be read
        // as a long.
        return ((JSONObject) JSON.toJSON(bills.onInsert(session, order).getData())).getLongValue("seqno");
    }

    @Test
    void masterAndSlavesAreInsertedViewedSavedAndDeletedAsOne() throws Exception {
        long seqno = insert("m1");
        Order order = bills.viewWithBean(session, seqno);
        // The items were inserted as B then A but are expected back as A, B, and every item's
        // orderid must equal the master's seqno.
        assertThat(order.getMs_item()).extracting(OrderItem::getSku).containsExactly("A", "B");
        assertThat(order.getMs_item()).extracting(OrderItem::getOrderid).containsOnly(seqno);
        // Item A is first after sorting; its seqno is needed to delete it by key in the save
        // below.
        long itemA = order.getMs_item().get(0).getSeqno();
        // One save marks the master U and its items D and I; afterwards the memo is m2 and the
        // items are B and C.
        bills.onSave(session, JSON.parseObject("{\"seqno\":" + seqno + ",\"memo\":\"m2\",\"_flag\":\"U\",\"ms_item\":["
                + "{\"_flag\":\"D\",\"seqno\":" + itemA + "},{\"_flag\":\"I\",\"sku\":\"C\"}]}"));
        order = bills.viewWithBean(session, seqno);
        assertThat(order.getMemo()).isEqualTo("m2");
        assertThat(order.getMs_item()).extracting(OrderItem::getSku).containsExactly("B", "C");
        // onSaveByUniqueKey takes a table-keyed array of masters flagged I; here the single item
        // is given as an object instead of an array.
        bills.onSaveByUniqueKey(JSON.parseObject("{\"ms_order\":[{\"_flag\":\"I\",\"memo\":\"m3\",\"ms_item\":{\"sku\":\"Q\"}}]}"));
        assertThat(jdbcTemplate.queryForList("SELECT memo FROM ms_order ORDER BY memo", String.class)).containsExactly("m2", "m3");
        // The m3 master is removed directly, so only the first bill is left for onDelete.
        jdbcTemplate.update("DELETE FROM ms_order WHERE memo = 'm3'");
        // Deleting the master by seqno is expected to remove its items too, leaving both tables
        // empty.
        bills.onDelete(session, JSON.parseObject("{\"seqno\":" + seqno + "}"));
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ms_order", Integer.class)
                + jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ms_item", Integer.class)).isZero();
    }

    @Test
    void batchInsertJoinsEachSlaveToItsMaster() throws Exception {
        Order order = new Order();
        order.setEntId(61L);
        OrderItem item = new OrderItem();
        item.setSku("Z");
        order.setMs_item(List.of(item));
        // After batchInsert, the Order object holds its new seqno, and the item row in ms_item
        // must carry that value as orderid.
        bills.batchInsert(List.of(order), Set.of("entId"), 10);
        assertThat(order.getSeqno()).isNotNull();
        assertThat(jdbcTemplate.queryForObject("SELECT orderid FROM ms_item WHERE sku = 'Z'", Long.class)).isEqualTo(order.getSeqno());
    }

    @Test
    void aBillTakesItsNumberIsAuditedAndIsThenNotDeleted() throws Exception {
        long first = insert("b1");
        long second = insert("b2");
        // The day is formatted the same way as the rule's day part, so the expected numbers follow
        // the current date.
        String day = new SimpleDateFormat("yyMMdd").format(new Date());
        assertThat(jdbcTemplate.queryForList("SELECT sheetid FROM ms_order ORDER BY sheetid", String.class))
                .containsExactly("SO" + day + "0001", "SO" + day + "0002");
        // audit takes a list of seqnos here and a single seqno below; it sets flag to 100 and
        // checker to the session's user_code, u61.
        bills.audit(List.of(first));
        Order audited = bills.viewWithBean(session, first);
        assertThat(audited.getFlag()).isEqualTo(100);
        assertThat(audited.getChecker()).isEqualTo("u61");
        // An audited bill must refuse deletion; the expected message text is matched only in part.
        assertThatThrownBy(() -> bills.onDelete(session, JSON.parseObject("{\"seqno\":" + first + "}"))).hasMessageContaining("不允许删除");
        // invalid sets flag 99, and a bill in that state then refuses audit.
        bills.invalid(second);
        assertThat(bills.<Order>viewWithBean(session, second).getFlag()).isEqualTo(99);
        assertThatThrownBy(() -> bills.audit(second)).hasMessageContaining("已作废");
        // Both bills remain, because neither the refused delete nor invalid removed a row.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ms_order", Integer.class)).isEqualTo(2);
    }
}
