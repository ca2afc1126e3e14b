/*
 * Builds SQL where-clauses from annotated query-model fields, runs the resulting select and count
 * statements through a SqlSessionTemplate, and converts the rows to entity objects. Each field
 * reaches onWhere, which either fills the [value] placeholder of an explicit expression by its
 * operator or, for a field without an expression, looks up the ModelProperty query type in
 * normalMap and calls one of the static toUse builders. The query methods call onParse on the
 * model before onGenerate or onGenerateCount, then pass the SQL as the parameter of one mapped
 * statement. Paging comes from RowBounds, and the total comes from a PageHelper Page or from a
 * separate count query.
 */
package com.product.query;

import com.alibaba.fastjson.parser.ParserConfig;
import com.github.pagehelper.Page;
import com.google.common.base.Splitter;
import com.product.storage.strategy.SqlSessionTemplate;
import com.product.util.BeanUtils;
import com.product.util.TypeUtils;
import com.shiji.core.annotation.KeepTransient;
import com.shiji.core.annotation.ModelProperty;
import com.shiji.core.enums.QueryUsed;
import com.shiji.core.sensor.query.builder.EntryImpl;
import com.shiji.core.sensor.query.builder.TableQueryModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The prefixFuzzy and suffixFuzzy flags set at construction are the only per-instance settings the
 * builders receive; normalMap and transientSet are filled in the constructor and only read
 * afterwards.
 */
public class MyTableQueryModel extends TableQueryModel {
	private static final Logger log = LoggerFactory.getLogger(MyTableQueryModel.class);
	/**
	 * Maps each supported query type to a builder taking field name, value and the two fuzzy
	 * flags; onWhere hands any type not in the map to the superclass.
	 */
	private Map<QueryUsed, QueryUsedFunction<String, Object, Boolean, Boolean, String>> normalMap;
	/**
	 * Matches an expression that ends in whitespace, an operator, whitespace and the literal
	 * [value], case-insensitively; for example "t.name like [value]" gives operator "like".
	 */
	private final Pattern pattern = Pattern.compile(".*\\s(?<operator>like|in|not\\s+in|between)\\s+\\[value\\]", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	/**
	 * Mapped statement id used for both the list query and the count query; the generated SQL
	 * travels as its parameter.
	 */
	private final String SQL_SELECT = "mybatis.sql.select";
	private Boolean prefixFuzzy;
	private Boolean suffixFuzzy;
	/**
	 * Comma-separated field names that never become where-conditions; the constructor splits them
	 * into transientSet.
	 */
	private final String TRANSIENTS = "fields,order_direction,page_no,page_size";
	private Set<String> transientSet;
	
	/**
	 * The lambda reads the outer fieldName and value rather than its own parameters, which carry
	 * the same values; only the fuzzy flags it receives reach onValueConvert, and the result reads
	 * "name like " followed by the converted value.
	 */
	public static String toUseLikeValue(String fieldName, Object value, Boolean prefixFuzzy, Boolean suffixFuzzy) {
		QueryUsedFunction<String, Object, Boolean, Boolean, String> function = (colName, colValue, prefix, suffix) -> {
			Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, null, ",", prefix, suffix);
			return String.format("%1$s like %2$s", fieldName, responseEntry.getValue());
		};
		return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
	}

	/**
	 * Joins the values with commas and wraps them in parentheses, and never applies fuzzy matching
	 * whatever flags are passed.
	 */
	public static String toUseInValue(String fieldName, Object value, Boolean prefixFuzzy, Boolean suffixFuzzy) {
		QueryUsedFunction<String, Object, Boolean, Boolean, String> function = (colName, colValue, prefix, suffix) -> {
			Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, ",", ",", false, false);
			return String.format("%1$s in (%2$s)", fieldName, responseEntry.getValue());
		};
		return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
	}

	/**
	 * The key of the converted entry decides the form, so a single value becomes an equality test
	 * instead of a range.
	 */
	public static String toUseBeetweenValue(String fieldName, Object value, Boolean prefixFuzzy, Boolean suffixFuzzy) {
		QueryUsedFunction<String, Object, Boolean, Boolean, String> function = (colName, colValue, prefix, suffix) -> {
			Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, ",", " AND ", false, false);
			if (responseEntry.getKey()) {
				// 数组类型，直接返回 XXX between xxx and xxx
				return String.format("%1$s between %2$s", fieldName, responseEntry.getValue());
			}
			// single
			return String.format("%1$s = %2$s", fieldName, responseEntry.getValue());
		};
		return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
	}

	/**
	 * Ignores the value and both flags; only the field name appears in the output.
	 */
	public static String toUseIsNullValue(String fieldName, Object value, Boolean prefixFuzzy, Boolean suffixFuzzy) {
		QueryUsedFunction<String, Object, Boolean, Boolean, String> function = (colName, colValue, prefix, suffix) -> {
			return String.format("%1$s is null", fieldName);
		};
		return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
	}

	/**
	 * Like toUseIsNullValue, only the field name is used.
	 */
	public static String toUseNotNullValue(String fieldName, Object value, Boolean prefixFuzzy, Boolean suffixFuzzy) {
		QueryUsedFunction<String, Object, Boolean, Boolean, String> function = (colName, colValue, prefix, suffix) -> {
			return String.format("%1$s is not null", fieldName);
		};
		return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
	}

	/**
	 * The four comparison builders make the same conversion call and differ only in the operator
	 * placed between field and value.
	 */
	public static String toUseGreaterThanValue(String fieldName, Object value, Boolean prefixFuzzy, Boolean suffixFuzzy) {
		QueryUsedFunction<String, Object, Boolean, Boolean, String> function = (colName, colValue, prefix, suffix) -> {
			Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, ",", "','", false, false);
			return String.format("%1$s > %2$s", fieldName, responseEntry.getValue());
		};
		return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
	}

	public static String toUseGreaterThanEqualValue(String fieldName, Object value, Boolean prefixFuzzy, Boolean suffixFuzzy) {
		QueryUsedFunction<String, Object, Boolean, Boolean, String> function = (colName, colValue, prefix, suffix) -> {
			Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, ",", "','", false, false);
			return String.format("%1$s >= %2$s", fieldName, responseEntry.getValue());
		};
		return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
	}

	public static String toUseLessThanValue(String fieldName, Object value, Boolean prefixFuzzy, Boolean suffixFuzzy) {
		QueryUsedFunction<String, Object, Boolean, Boolean, String> function = (colName, colValue, prefix, suffix) -> {
			Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, ",", "','", false, false);
			return String.format("%1$s < %2$s", fieldName, responseEntry.getValue());
		};
		return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
	}

	public static String toUseThanEqualValue(String fieldName, Object value, Boolean prefixFuzzy, Boolean suffixFuzzy) {
		QueryUsedFunction<String, Object, Boolean, Boolean, String> function = (colName, colValue, prefix, suffix) -> {
			Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, ",", "','", false, false);
			return String.format("%1$s <= %2$s", fieldName, responseEntry.getValue());
		};
		return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
	}

    /**
     * Defaults to suffix-only fuzzy matching: prefixFuzzy false, suffixFuzzy true.
     */
    public MyTableQueryModel() {
		this(false, true);
	}

	public MyTableQueryModel(Boolean prefixFuzzy, Boolean suffixFuzzy) {
		this.prefixFuzzy = prefixFuzzy;
		this.suffixFuzzy = suffixFuzzy;
		// The map must be complete before onWhere runs, because a missing query type quietly falls
		// back to the superclass.
		normalMap = new HashMap<QueryUsed, QueryUsedFunction<String, Object, Boolean, Boolean, String>>();
		normalMap.put(QueryUsed.UseLike, MyTableQueryModel::toUseLikeValue);
		normalMap.put(QueryUsed.UseIn, MyTableQueryModel::toUseInValue);
		normalMap.put(QueryUsed.UseBetween, MyTableQueryModel::toUseBeetweenValue);
		normalMap.put(QueryUsed.UseIsNull, MyTableQueryModel::toUseIsNullValue);
		normalMap.put(QueryUsed.UseNotNull, MyTableQueryModel::toUseNotNullValue);
		normalMap.put(QueryUsed.UseGreaterThan, MyTableQueryModel::toUseGreaterThanValue);
		normalMap.put(QueryUsed.UseGreaterThanEqual, MyTableQueryModel::toUseGreaterThanEqualValue);
		normalMap.put(QueryUsed.UseLessThan, MyTableQueryModel::toUseLessThanValue);
		normalMap.put(QueryUsed.UseLessThanEqual, MyTableQueryModel::toUseThanEqualValue);
		// The set ends up with the four names from TRANSIENTS: fields, order_direction, page_no
		// and page_size.
		transientSet = new HashSet<String>();
        Splitter splitter = Splitter.on(",");
        Iterable<String> iterable = splitter.split(TRANSIENTS);
        for(String item : iterable) {
        	transientSet.add(item);
        }		
	}

	/**
	 * A field is skipped when the superclass already skips it, when its name is in transientSet,
	 * or when it carries KeepTransient; the superclass check comes first, so a true result from it
	 * is never overridden.
	 */
	@Override
	protected boolean isTransient(Object model, Field field, String fieldName) {
		boolean isTransient = super.isTransient(model, field, fieldName);
		if (isTransient) {
			return true;
		}
		if (transientSet.contains(fieldName)) {
			return true;
		}
		if (field.isAnnotationPresent(KeepTransient.class)) {
			return true;
		}
		return false;
	}

	protected String onParseExpression(String fieldExpr) {
		List<String> tokenList = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(fieldExpr);
		while (tokenizer.hasMoreElements()) {
			tokenList.add(tokenizer.nextToken());
		}
		return "";
	}

	@Override
	protected String onWhere(Object target, Field field, String fieldName, String fieldExpr, Object value) {
		// With no explicit expression the condition comes from the ModelProperty annotation;
		// fields without it, or with an unmapped query type, go to super.onWhere.
		if (StringUtils.isEmpty(fieldExpr)) {
			if (field.isAnnotationPresent(ModelProperty.class)) {
				ModelProperty modelProperty = field.getAnnotation(ModelProperty.class);
				if (normalMap.containsKey(modelProperty.queryType())) {
					QueryUsedFunction<String, Object, Boolean, Boolean, String> function = normalMap.get(modelProperty.queryType());
					// When paramsField is set, the value is read by reflection from that other
					// field of the target instead of from the annotated field; any reflection
					// failure is logged and rethrown as UnsupportedOperationException naming the
					// model class and the field.
					if (!StringUtils.isEmpty(modelProperty.paramsField())) {
						Field paramsField = getField(target.getClass(), modelProperty.paramsField());
						try {
							paramsField.setAccessible(true);
							value = paramsField.get(target);
						} catch (Exception e) {
							String errorMsg = String.format("模型 %1$s 配置标注指定参数字段 %2$s 不正确", target.getClass().getName(), modelProperty.paramsField());
							log.error(errorMsg, e);
							throw new UnsupportedOperationException(errorMsg);
						}
						return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
					} else {
						return function.apply(fieldName, value, prefixFuzzy, suffixFuzzy);
					}
				}
			}
		} else {
			// Only the first match is used; an expression without the operator-then-[value] shape
			// falls through to super.onWhere.
			Matcher matcher = pattern.matcher(fieldExpr);
			if (matcher.find()) {
				String operator = matcher.group("operator");
				if ("like".equalsIgnoreCase(operator)) {
					Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, null, ",", prefixFuzzy, suffixFuzzy);
					// Matcher.quoteReplacement keeps dollar signs and backslashes in the converted
					// value literal, since replaceAll would otherwise read them as group
					// references.
					return fieldExpr.replaceAll("\\[value\\]", Matcher.quoteReplacement(responseEntry.getValue()));
				} else if ("in".equalsIgnoreCase(operator)) {
					Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, ",", ",", false, false);
					return fieldExpr.replaceAll("\\[value\\]", Matcher.quoteReplacement(String.format("(%1$s)", responseEntry.getValue())));
				} else if ("between".equalsIgnoreCase(operator)) {
					Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, ",", " AND ", false, false);
					if (responseEntry.getKey()) {
						return fieldExpr.replaceAll("\\[value\\]", Matcher.quoteReplacement(responseEntry.getValue()));
					} else {
						// A single converted value v becomes " v AND v", so "x between [value]"
						// yields "x between  v AND v", a range holding only that value.
						return fieldExpr.replaceAll("\\[value\\]", Matcher.quoteReplacement(String.format(" %1$s AND %1$s", responseEntry.getValue())));
					}
				} else if ("not#in".equalsIgnoreCase(operator.replaceAll("\\s+", "#"))) {
					Entry<Boolean, String> responseEntry = TableQueryModel.onValueConvert(value, ",", ",", false, false);
					return fieldExpr.replaceAll("\\[value\\]", Matcher.quoteReplacement(String.format("(%1$s)", responseEntry.getValue())));
				}
			}
		}
		return super.onWhere(target, field, fieldName, fieldExpr, value);
	}

    /**
     * Encodes the SQL as GBK bytes and decodes those bytes with the given charset; an empty or
     * null charset, or any conversion error such as an unknown charset name, returns the SQL
     * unchanged.
     */
    private String convertCharsetSQL(String sql, String charset) {
        if (StringUtils.isEmpty(charset)) {
        	// no charset given, keep the SQL as is
            return sql;
        }
        try {
            String s = new String(sql.getBytes("GBK"), charset);
            return s;
        } catch (Exception ex) {
            return sql;
        }
    }

    private <T> T toJavaObject(Object obj, Class<T> entityClass) {
        return TypeUtils.cast(obj, entityClass, ParserConfig.getGlobalInstance());
    }

    /**
     * A PageHelper Page input yields a new Page, so callers such as onQuery can still read its
     * total; any other list yields an ArrayList. Elements are converted one by one with
     * TypeUtils.cast, keeping their order.
     */
    public <T> List<T> toJavaObjectList(List<?> objlist, Class<T> entityClass) {
    	if (objlist instanceof Page) {
			@SuppressWarnings("unchecked")
			Page<T> page = (Page<T>)objlist;
			Page<T> list = new Page();
			BeanUtils.copyProperties(page, list);
			for(Object obj :objlist) {
				list.add(toJavaObject(obj, entityClass));
			}
    		return list;
    	} else {
			List<T> list = new ArrayList<>();
			for(Object obj :objlist) {
				list.add(toJavaObject(obj, entityClass));
			}
			return list;	
    	}

    }

	/**
	 * Parses the model, generates the SQL, logs it and runs it; a positive pageSize pages with
	 * RowBounds, while zero or a negative size returns every row.
	 */
	private <T> List<T> doQueryList(SqlSessionTemplate sqlTemplate, Object model, String fields, String orders, int pageSize, int pageno,
			Class<T> entityClass, String charset) {
		onParse(model);
		String querySQL = onGenerate(fields, orders);
		log.info(String.format("query:%1$s", querySQL));
		List<T> dataList = null;
		if (pageSize > 0) {
			// The offset is pageSize times pageno, so pageno counts from zero: size 10 and page 2
			// skip 20 rows and return up to 10. A product that is not positive gives offset 0.
			long offset = pageSize * pageno > 0 ? pageSize * pageno : 0;
			// Inside this branch pageSize is always positive, so the limit is always pageSize.
			int limit = pageSize > 0 ? pageSize : Integer.MAX_VALUE;
			RowBounds rowBounds = new RowBounds(Math.toIntExact(offset), limit);
			dataList = toJavaObjectList(sqlTemplate.selectList(SQL_SELECT, convertCharsetSQL(querySQL, charset), rowBounds), entityClass);
		} else {
			dataList = toJavaObjectList(sqlTemplate.selectList(SQL_SELECT, convertCharsetSQL(querySQL, charset)), entityClass);
		}
		return dataList;
	}

	/**
	 * Passes a null charset, so the SQL is sent without conversion.
	 */
	public <T> List<T> onQueryList(SqlSessionTemplate sqlTemplate, Object model, String fields, String orders, int pageSize, int pageno,
			Class<T> entityClass) {
		return doQueryList(sqlTemplate, model, fields, orders, pageSize, pageno, entityClass, null);
	}

	public <T> List<T> onQueryList(SqlSessionTemplate sqlTemplate, Object model, String fields, String orders, int pageSize, int pageno,
			Class<T> entityClass, String charset) {
		onParse(model);
		return doQueryList(sqlTemplate, model, fields, orders, pageSize, pageno, entityClass, charset);
	}

	/**
	 * Passing pageSize 0 selects the unpaged branch of doQueryList, so the page number is never
	 * used.
	 */
	public <T> List<T> onQueryAll(SqlSessionTemplate sqlTemplate, Object model, String fields, String orders, Class<T> entityClass,
			String charset) {
		onParse(model);
		return doQueryList(sqlTemplate, model, fields, orders, 0, Integer.MAX_VALUE, entityClass, charset);
	}

	public <T> EntryImpl<Long, List<T>> onQuery(SqlSessionTemplate sqlTemplate, Object model, int pageSize, int pageno, Class<T> entityClass) {
		return onQuery(sqlTemplate, model, null, null, pageSize, pageno, entityClass, null);
	}

	public <T> EntryImpl<Long, List<T>> onQuery(SqlSessionTemplate sqlTemplate, Object model, String fields, int pageSize, int pageno,
			Class<T> entityClass) {
		return onQuery(sqlTemplate, model, fields, null, pageSize, pageno, entityClass, null);
	}

	public <T> EntryImpl<Long, List<T>> onQuery(SqlSessionTemplate sqlTemplate, Object model, String fields, String orders, int pageSize, int pageno,
			Class<T> entityClass, String charset) {
		// The initial key of 1 is always replaced below, by the Page total or by getCount.
		EntryImpl<Long, List<T>> responseEntry = new EntryImpl<Long, List<T>>();
		responseEntry.setKey(1L);
		List<T> dataList = onQueryList(sqlTemplate, model, fields, orders, pageSize, pageno, entityClass, charset);
		if (dataList instanceof Page) {
			Long total = ((Page<?>)dataList).getTotal();
			responseEntry.setKey(total);
		} else {
			// Without a Page the total needs a second round trip: the model is parsed again and a
			// count statement runs with the same charset.
			Long total = getCount(sqlTemplate, model, charset);
			responseEntry.setKey(total);		
		}
		responseEntry.setValue(dataList);
		return responseEntry;
	}

	/**
	 * Returns the "count" entry of a Map result cast to Long, or null when the statement returns
	 * anything other than a Map.
	 */
	public Long getCount(SqlSessionTemplate sqlTemplate, Object model, String charset) {
		onParse(model);
		String countSQL = onGenerateCount();
		System.out.println(String.format("count:%1$s", countSQL));
		Object response = sqlTemplate.selectOne(SQL_SELECT, convertCharsetSQL(countSQL, charset));
		if (response instanceof Map) {
			Map<String, Long> responseMap = (Map) response;
			return TypeUtils.castToLong(responseMap.get("count"));
		}
		return null;
	}
}
