/*
 * Each public call builds a fresh parameter map with newParams, holding the thread's session. It
 * builds SQL text in which every value is added through param as a #{pN} placeholder. statement
 * turns that text into a mapped statement, registered once per distinct text. Reads run through
 * the session template and return maps or beans via toBean. Writes go through write, which joins
 * the current transaction if there is one and reports the rows changed.
 */
package com.product.storage.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.toolkit.JdbcUtils;
import com.product.model.ServiceSession;
import com.product.storage.strategy.SqlSessionTemplate;
import com.shiji.core.enums.AggregateFunc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.ibatis.builder.SqlSourceBuilder;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.bson.BsonRegularExpression;
import org.bson.Document;
import org.mybatis.spring.SqlSessionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Runs the Spring Data Query and Update of the data components as SQL on the named table through
 * MyBatis: a criterion's operators ($or, $in, $gt, regex as LIKE, ...) become conditions, the
 * sort ORDER BY, skip and limit OFFSET and LIMIT. Values are parameters; each statement's
 * parameter map also holds the session under "servicesession" for the interceptors.
 */
public class FMybatisTemplate {
    /**
     * The factory and executor type are used by write to get a session directly, and the template
     * serves reads.
     */
    private final SqlSessionFactory sqlSessionFactory;
    private final ExecutorType executorType;
    private final SqlSessionTemplate sqlSessionTemplate;
    /**
     * Set per thread by onSetContext and kept until replaced. newParams copies it into every
     * statement's parameters.
     */
    private final ThreadLocal<ServiceSession> context = new ThreadLocal<>();
    /**
     * Matches a plain identifier with optional dotted parts and surrounding spaces: "t.name"
     * passes, "name; x" does not.
     */
    private static final Pattern COLUMN = Pattern.compile("\\s*[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*\\s*");

    public FMybatisTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        this.sqlSessionFactory = sqlSessionFactory;
        this.executorType = executorType;
        this.sqlSessionTemplate = new SqlSessionTemplate(sqlSessionFactory, executorType);
    }

    public SqlSessionTemplate getSqlSessionTemplate() {
        return sqlSessionTemplate;
    }

    /**
     * The session that the next statements of this thread carry.
     */
    public void onSetContext(ServiceSession session) {
        context.set(session);
    }

    public DbType getDBType() {
        // Opens a connection only to read its URL, and try-with-resources closes it again.
        try (Connection connection = sqlSessionTemplate.getConfiguration().getEnvironment().getDataSource().getConnection()) {
            return JdbcUtils.getDbType(connection.getMetaData().getURL());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> List<T> select(Query query, Class<T> entityClass, String collectionName) {
        return select(query, entityClass, collectionName, 0);
    }

    public <T> List<T> select(Query query, Class<T> entityClass, String collectionName, int mycatState) {
        Map<String, Object> params = newParams();
        StringBuilder sql = new StringBuilder("SELECT ").append(fields(query.getFieldsObject()))
                .append(" FROM ").append(collectionName).append(where(query.getQueryObject(), params));
        List<String> orders = new ArrayList<>();
        // A direction of -1 sorts descending and anything else ascending. For example,
        // {createTime: -1, id: 1} gives ORDER BY createTime DESC, id ASC. Sort keys must pass the
        // column check.
        query.getSortObject().forEach((key, direction) -> orders.add(column(key) + (Integer.valueOf(-1).equals(direction) ? " DESC" : " ASC")));
        if (!orders.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        // A limit of 0 adds neither LIMIT nor OFFSET, so a skip without a limit is ignored.
        if (query.getLimit() > 0) {
            sql.append(" LIMIT ").append(param(query.getLimit(), params)).append(" OFFSET ").append(param(query.getSkip(), params));
        }
        // Each row arrives as a LinkedHashMap through the inline result map of statement. A row
        // that comes back null becomes an empty map before conversion.
        List<Map<String, Object>> rows = sqlSessionTemplate.selectList(statement(sql.toString(), SqlCommandType.SELECT), params);
        List<T> response = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            response.add(toBean(row == null ? new LinkedHashMap<>() : row, entityClass));
        }
        return response;
    }

    public <T> T selectOne(Query query, Class<T> entityClass, String collectionName) {
        return selectOne(query, entityClass, collectionName, 0);
    }

    public <T> T selectOne(Query query, Class<T> entityClass, String collectionName, int mycatState) {
        // limit(1) is set on the copy made by Query.of, so the caller's query is left unchanged.
        List<T> rows = select(Query.of(query).limit(1), entityClass, collectionName, mycatState);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> select(Query query, String collectionName, int mycatState) {
        // The double cast goes through List<?> because List<Map> cannot be cast to
        // List<Map<String, Object>> directly.
        return (List<Map<String, Object>>) (List<?>) select(query, Map.class, collectionName, mycatState);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> selectOne(Query query, String collectionName, int mycatState) {
        return selectOne(query, Map.class, collectionName, mycatState);
    }

    public Map<String, Object> selectOne(Query query, String collectionName) {
        return selectOne(query, collectionName, 0);
    }

    public long count(Query query, String collectionName, int mycatState, Class<?> entityClass) {
        // Drivers return COUNT in different numeric types, so the value is read through Number.
        Object count = aggregate("COUNT(*)", query, collectionName);
        return ((Number) count).longValue();
    }

    /**
     * The MAX, MIN, SUM or AVG of the field over the rows that the query selects.
     */
    public Object aggregateCalc(Query query, String collectionName, int mycatState, Class<?> entityClass, String fieldName, AggregateFunc aggregateFunc) {
        // For example, SUM with field amount yields SUM(amount) AS value.
        return aggregate(aggregateFunc.name() + "(" + fieldName + ")", query, collectionName);
    }

    private Object aggregate(String expression, Query query, String collectionName) {
        Map<String, Object> params = newParams();
        // The result is aliased "value" so aggregate can read it back by that key.
        String sql = "SELECT " + expression + " AS value FROM " + collectionName + where(query.getQueryObject(), params);
        Map<String, Object> row = sqlSessionTemplate.selectOne(statement(sql, SqlCommandType.SELECT), params);
        return row == null ? null : row.get("value");
    }

    public long insert(Map<String, Object> row, String collectionName, int mycatState) {
        Map<String, Object> params = newParams();
        List<String> values = new ArrayList<>();
        // Values follow the row's iteration order, and the column list uses the key set in that
        // same order, so column i pairs with value i.
        for (Object value : row.values()) {
            values.add(param(value, params));
        }
        String sql = "INSERT INTO " + collectionName + " (" + String.join(", ", row.keySet()) + ") VALUES (" + String.join(", ", values) + ")";
        return write(statement(sql, SqlCommandType.INSERT), params);
    }

    public long insert(Map<String, Object> row, String collectionName) {
        return insert(row, collectionName, 0);
    }

    public int update(Query query, Update update, String collectionName) {
        return update(query, update, collectionName, 0);
    }

    /**
     * $set and plain keys set the column, $inc adds to it, $unset empties it; $setOnInsert is
     * left to the insert of an upsert.
     */
    public int update(Query query, Update update, String collectionName, int mycatState) {
        Map<String, Object> params = newParams();
        List<String> sets = new ArrayList<>();
        update.getUpdateObject().forEach((operator, value) -> {
            if ("$set".equals(operator)) {
                ((Document) value).forEach((column, v) -> sets.add(column + " = " + param(v, params)));
            } else if ("$inc".equals(operator)) {
                ((Document) value).forEach((column, v) -> sets.add(column + " = " + column + " + " + param(v, params)));
            } else if ("$unset".equals(operator)) {
                ((Document) value).keySet().forEach(column -> sets.add(column + " = NULL"));
            } else if (!operator.startsWith("$")) {
                // A top-level key that is not an operator sets that column directly, as $set does.
                sets.add(operator + " = " + param(value, params));
            }
        });
        // When nothing is to be set, no statement runs and 0 is returned.
        if (sets.isEmpty()) {
            return 0;
        }
        // SET and WHERE share one parameter map, so WHERE placeholders continue the numbering and
        // names never clash.
        String sql = "UPDATE " + collectionName + " SET " + String.join(", ", sets) + where(query.getQueryObject(), params);
        return (int) write(statement(sql, SqlCommandType.UPDATE), params);
    }

    public long delete(Query query, String collectionName, int mycatState) {
        Map<String, Object> params = newParams();
        // An empty query produces no WHERE clause, so every row of the table is deleted.
        String sql = "DELETE FROM " + collectionName + where(query.getQueryObject(), params);
        return write(statement(sql, SqlCommandType.DELETE), params);
    }

    /**
     * Appends the column names of the bean, the fields of it and its superclasses that are
     * neither static nor transient, separated by commas.
     */
    public void fetchAllDeclaredField(Class<?> beanClass, StringBuffer sb) {
        // Walks from the class up to, but not including, Object, so subclass fields come before
        // inherited ones.
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    sb.append(sb.length() > 0 ? "," : "").append(field.getName());
                }
            }
        }
    }

    private Map<String, Object> newParams() {
        Map<String, Object> params = new HashMap<>();
        // The session occupies one entry, which is why param numbers its placeholders from size
        // minus one.
        params.put("servicesession", context.get());
        return params;
    }

    private static String param(Object value, Map<String, Object> params) {
        // The name is taken before the value is stored. With only the session present, size is 1
        // and the name is p0; the next value gets p1.
        String name = "p" + (params.size() - 1);
        // Maps and collections are stored as JSON text, so a list [1,2] is bound as the string
        // "[1,2]".
        params.put(name, value instanceof Map || value instanceof Collection ? JSON.toJSONString(value) : value);
        return "#{" + name + "}";
    }

    private static String fields(Document fields) {
        // An empty projection, or one holding only "*", selects all columns.
        if (fields.isEmpty() || fields.keySet().equals(Set.of("*"))) {
            return "*";
        }
        // Each key is only checked here, and the first invalid one throws.
        fields.keySet().forEach(FMybatisTemplate::column);
        return String.join(", ", fields.keySet());
    }

    /**
     * The key as a column name: a plain name, optionally dotted; any other text is refused.
     */
    private static String column(String key) {
        if (!COLUMN.matcher(key).matches()) {
            throw new IllegalArgumentException("not a column name: " + key);
        }
        return key;
    }

    private static String where(Document criteria, Map<String, Object> params) {
        String conditions = conditions(criteria, params);
        return conditions.isEmpty() ? "" : " WHERE " + conditions;
    }

    private static String conditions(Document criteria, Map<String, Object> params) {
        List<String> parts = new ArrayList<>();
        // Top-level criteria are joined with AND in document order.
        criteria.forEach((key, value) -> parts.add(condition(key, value, params)));
        return String.join(" AND ", parts);
    }

    private static String condition(String key, Object value, Map<String, Object> params) {
        if ("$or".equals(key) || "$and".equals(key) || "$nor".equals(key)) {
            List<String> parts = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                parts.add("(" + conditions((Document) item, params) + ")");
            }
            // For example, {$or: [{a: 1}, {b: 2}]} gives ((a = #{p0}) OR (b = #{p1})). $and joins
            // with AND, and $nor prefixes the same OR group with NOT.
            String joined = "(" + String.join("$and".equals(key) ? " AND " : " OR ", parts) + ")";
            return "$nor".equals(key) ? "NOT " + joined : joined;
        }
        // The key is checked only after the logical operators, since $or and the others are not
        // column names.
        column(key);
        if (value instanceof Pattern || value instanceof BsonRegularExpression) {
            String pattern = value instanceof Pattern ? ((Pattern) value).pattern() : ((BsonRegularExpression) value).getPattern();
            // The regular-expression text is bound unchanged as the LIKE pattern.
            return key + " LIKE " + param(pattern, params);
        }
        // Equality with null becomes IS NULL, because = NULL matches no row in SQL.
        if (value == null) {
            return key + " IS NULL";
        }
        if (!(value instanceof Document)) {
            return key + " = " + param(value, params);
        }
        Document operators = (Document) value;
        // An empty operator document, e.g. {name: {}}, becomes IS NOT NULL.
        if (operators.isEmpty()) {
            return key + " IS NOT NULL";
        }
        List<String> parts = new ArrayList<>();
        // Several operators on one key are joined with AND, e.g. {$gte: 1, $lt: 5} on age gives
        // age >= #{p0} AND age < #{p1}.
        operators.forEach((operator, operand) -> {
            switch (operator) {
                // Recursing lets $eq reuse the null, pattern and plain-value handling above.
                case "$eq": parts.add(condition(key, operand, params)); break;
                case "$ne": parts.add(operand == null ? key + " IS NOT NULL" : key + " <> " + param(operand, params)); break;
                case "$gt": parts.add(key + " > " + param(operand, params)); break;
                case "$gte": parts.add(key + " >= " + param(operand, params)); break;
                case "$lt": parts.add(key + " < " + param(operand, params)); break;
                case "$lte": parts.add(key + " <= " + param(operand, params)); break;
                // $all is rendered as IN, like $in.
                case "$in": case "$all": parts.add(list(key, " IN ", operand, params)); break;
                case "$nin": parts.add(list(key, " NOT IN ", operand, params)); break;
                case "$exists": parts.add(key + (Boolean.TRUE.equals(operand) ? " IS NOT NULL" : " IS NULL")); break;
                // Regex text is compiled into a Pattern, which the recursive call turns into LIKE.
                // $options is skipped.
                case "$regex": parts.add(condition(key, operand instanceof String ? Pattern.compile((String) operand) : operand, params)); break;
                case "$options": break;
                case "$not": parts.add("NOT (" + condition(key, operand, params) + ")"); break;
                // An unknown operator throws, so no SQL is produced for the whole query.
                default: throw new IllegalArgumentException("unsupported query operator " + operator);
            }
        });
        return String.join(" AND ", parts);
    }

    private static String list(String key, String operator, Object operand, Map<String, Object> params) {
        Collection<?> values = (Collection<?>) operand;
        if (values.isEmpty()) {
            // An empty IN list matches no row and an empty NOT IN list matches every row, because
            // "x IN ()" is not valid SQL.
            return " IN ".equals(operator) ? "1 = 0" : "1 = 1";
        }
        List<String> names = new ArrayList<>();
        for (Object value : values) {
            names.add(param(value, params));
        }
        return key + operator + "(" + String.join(", ", names) + ")";
    }

    /**
     * The id of the mapped statement of this SQL, added to the configuration on first use.
     */
    private String statement(String sql, SqlCommandType type) {
        Configuration configuration = sqlSessionTemplate.getConfiguration();
        // The id is a name-based UUID of the SQL text with its dashes removed. Identical text
        // always gives the same id, so the statement is registered once and reused with new
        // parameter values.
        String id = "FMybatisTemplate." + type + "." + UUID.nameUUIDFromBytes(sql.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        // The check and the add happen under one lock on the configuration, so two threads cannot
        // both add the same id; the configuration rejects duplicate ids.
        synchronized (configuration) {
            // false means hasStatement does not first try to complete pending statements.
            if (!configuration.hasStatement(id, false)) {
                List<ResultMap> resultMaps = new ArrayList<>();
                if (type == SqlCommandType.SELECT) {
                    // An empty result map of type LinkedHashMap lets auto-mapping put each column
                    // into the row map under its label.
                    resultMaps.add(new ResultMap.Builder(configuration, id + "-Inline", LinkedHashMap.class, new ArrayList<>(), null).build());
                }
                // SqlSourceBuilder replaces each #{pN} with ? and records a parameter mapping for
                // it, read from the Map parameter.
                configuration.addMappedStatement(new MappedStatement.Builder(configuration, id,
                        new SqlSourceBuilder(configuration).parse(sql, Map.class, new HashMap<>()), type)
                        .resultMaps(resultMaps).build());
            }
        }
        return id;
    }

    /**
     * Runs a write in the session of the current transaction, if any, and returns the rows that
     * it changed, also with the BATCH executor.
     */
    private long write(String statement, Map<String, Object> params) {
        // SqlSessionUtils returns the session bound to the current Spring transaction if there is
        // one, otherwise a new session.
        SqlSession session = SqlSessionUtils.getSqlSession(sqlSessionFactory, executorType, null);
        try {
            long count = session.update(statement, params);
            // With the BATCH executor, update() does not return the changed rows until the
            // statements are flushed, so the counts of every flushed batch are summed instead.
            if (executorType == ExecutorType.BATCH) {
                count = 0;
                for (BatchResult result : session.flushStatements()) {
                    for (int n : result.getUpdateCounts()) {
                        count += n;
                    }
                }
            }
            // Outside a Spring transaction the write is committed here, with force set. Inside
            // one, the transaction commits it.
            if (!SqlSessionUtils.isSqlSessionTransactional(session, sqlSessionFactory)) {
                session.commit(true);
            }
            return count;
        } finally {
            // Closing releases the session, or only its use of a transaction-bound session.
            SqlSessionUtils.closeSqlSession(session, sqlSessionFactory);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T toBean(Map<String, Object> row, Class<T> entityClass) {
        if (Map.class.isAssignableFrom(entityClass)) {
            // A Map interface becomes a LinkedHashMap, while a concrete Map class is created
            // through its no-argument constructor.
            Map<String, Object> map = entityClass.isInterface() ? new LinkedHashMap<>() : (Map<String, Object>) BeanUtils.instantiateClass(entityClass);
            map.putAll(row);
            return (T) map;
        }
        // fastjson fills the bean's properties from the map entries with matching keys.
        return TypeUtils.castToJavaBean(row, entityClass);
    }
}
