/*
 * Implements the generic create, read, update and delete flow for one table or collection, leaving
 * the store calls to subclasses through template type X. Requests arrive as JSON: the query path
 * turns them into a paged, sorted Query. The write paths stamp the session tenant, fill audit
 * fields, run the plugins, call the store and log old and new rows through OpLogService. A JSON
 * key equal to the collection name holding a list switches a write path to per-row batch mode. The
 * plain onInsert, onUpdate and onDelete throw ServiceRuntimeException when their callback variant
 * returns a returncode other than "0".
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.google.common.base.Splitter;
import com.product.annotation.NotField;
import com.product.annotation.ReferQuery;
import com.product.annotation.UniqueKey;
import com.product.exception.ServiceRuntimeException;
import com.product.model.AbstractEntityBean;
import com.product.model.BeanConstant;
import com.product.model.RowMap;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.service.AnnotationService;
import com.product.service.OperationFlag;
import com.product.component.params.OriginalQueryConvert;
import com.product.service.QueryConvertHandler;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.BeanUtils;
import com.product.util.FileProcessorUtils;
import com.product.util.SpringContext;
import com.product.util.TypeUtils;
import com.product.util.UniqueID;
import com.shiji.core.annotation.CreateTime;
import com.shiji.core.annotation.Creator;
import com.shiji.core.annotation.CreatorName;
import com.shiji.core.annotation.Editor;
import com.shiji.core.annotation.EditorName;
import com.shiji.core.annotation.ModifyTime;
import com.shiji.core.service.BaseCompomentHandler;
import com.shiji.core.service.OpLogService;
import com.shiji.core.util.I18nUtil;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriTemplate;

/*
 * 组件服务基类实现
 */
@SuppressWarnings("unchecked")
public abstract class BaseCompomentServiceImpl<X, Y> extends BaseServiceImpl<Y> implements BaseCompomentHandler {
	private static final Logger					log						= LoggerFactory.getLogger(BaseCompomentServiceImpl.class);
	// 表名
	private String								collectionName;
	// 主键
	private String								keyfieldName;
	// 是否启动租户
	private boolean								useEntID				= true;
	/**
	 * When true, every query adds the session tenant filter even if the params lack it, and
	 * inserts, updates and deletes stamp the session tenant into each row. When false, queries
	 * filter on the tenant only when the params already name its column.
	 */
	private boolean								containEntId			= true;
	// 租户字段
	private String								entname					= "entId";
	/**
	 * When true, onQueryCallback converts the result rows to instances of the bean class before
	 * returning them.
	 */
	private boolean								queryBean				= false;
	// 新增返回bean
	private boolean								insertReturnBean 		= false;
	// 是否校验数据修改的时间戳
	private boolean								isCheckDataIsModify 	= false;
	/**
	 * Receives the old and new row of each successful write. Because it is injected, it is set
	 * only when the component is created as a Spring bean.
	 */
	@Autowired
	private OpLogService						opLogService;

	private boolean isQueryBean() {
		return queryBean;
	}

	@Override
	public void setQueryforceBean(boolean flag) {
		this.queryBean = flag;
	}

	/**
	 * When true, inserts answer with the stored row converted to the bean class instead of with
	 * its key.
	 */
	public boolean isInsertReturnBean() {
		return insertReturnBean;
	}

	public void setInsertReturnBean(boolean insertReturnBean) {
		this.insertReturnBean = insertReturnBean;
	}

	public boolean isCheckDataIsModify() {
		return isCheckDataIsModify;
	}

	/**
	 * Turns on the optimistic timestamp comparison of checkDataIsModify for every update path.
	 */
	public void setCheckDataIsModify(boolean checkDataIsModify) {
		isCheckDataIsModify = checkDataIsModify;
	}

	/**
	 * Plugins run in list order on afterQuery, Insert, Update and Delete. An exception from a
	 * plugin aborts a write with an error code, but during a query it is only printed.
	 */
	protected List<AnnotationService>	plugins;

	public List<AnnotationService> getPlugins() {
		// Created lazily, so callers never see null, even after setPlugins(null).
		if (plugins == null) {
			plugins = new ArrayList<>();
		}
		return plugins;
	}

	
	public void setPlugins(List<AnnotationService> plugins) {
		this.plugins = plugins;
	}
	
	/**
	 * 增加功能插件
	 * 
	 * @param plugin
	 */
	public void addPlugins(AnnotationService plugin) {
		getPlugins().add(plugin);
	}

	public boolean isUseEntID() {
		return useEntID;
	}

	public void setUseEntID(boolean useEntID) {
		// The tenant field name follows this flag: true gives "entId" and false gives "ent_id".
		// That name is later used both as a params key and as a criteria field.
		this.useEntID = useEntID;
		if (isUseEntID()) {
			this.entname = "entId";
		} else {
			this.entname = "ent_id";
		}
	}

	public void setContainEntId(boolean containEntId) {
		this.containEntId = containEntId;
	}

	public String getEntname() {
		return entname;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getKeyfieldName() {
		return keyfieldName;
	}

	public void setKeyfieldName(String keyfieldName) {
		this.keyfieldName = keyfieldName;
	}

	/**
	 * 获得业务标识，默认为空，子类可覆盖以标识各自业务模块
	 * 
	 * @return
	 */
	@Override
	public String getBusinessIdentify() {
		return "";
	}
	
	/**
	 * Turns request params into criteria and a Query. The constructor sets it to
	 * OriginalQueryConvert, and subclasses can replace it by overriding onInitConvert.
	 */
	protected QueryConvertHandler convertHandler;

	public QueryConvertHandler getConvertHandler() {
		return convertHandler;
	}

	public void setConvertHandler(QueryConvertHandler convertHandler) {
		this.convertHandler = convertHandler;
	}
	
	/**
	 * 抽取公用初始化 方便重载直接使用无需重复书写
	 */
	protected void onInitConvert() {
		// Runs inside the base constructor, so an override executes before the subclass's own
		// fields are initialised and must not rely on them.
		setConvertHandler(new OriginalQueryConvert());
	}
	
	/**
	 * 获得所有返回字段 <br>
	 * 支持多种模式，继承父类BeanClass级别获取返回字段
	 * 
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	protected String[] getReturnFields() throws IllegalArgumentException, IllegalAccessException {
		// Collects the fields from the bean class and from every superclass above it.
		return getReturnFields(getBeanClass());
	}

	/**
	 * 指定Class级别的返回字段
	 * 
	 * @param cl
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	protected String[] getReturnFields(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {
		List<String> fields = new ArrayList<String>();
		getReturnFields(cl, fields);
		return fields.toArray(new String[fields.size()]);
	}
	
	 /**
     * 递归到父类级别以提取返回字段
     * @param cl
     * @param fields
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
	protected void getReturnFields(Class<?> cl,List<String> fields) throws IllegalArgumentException, IllegalAccessException {
		// RETURN_FIELDS must be a static String[] field, because it is read with a null instance.
		Field fld = AbstractEntityBean.fetchDeclaredField(cl, "RETURN_FIELDS");
		String[] tmp = null;
		if (fld != null) {
			tmp = (String[]) fld.get(null);
		}
		// A subclass's names come before those of its superclasses; for example, a bean with
		// {"code"} extending one with {"name"} yields [code, name], with duplicates kept.
		if (!StringUtils.isEmpty(tmp) && tmp.length > 0) {
			fields.addAll(Arrays.asList(tmp));
		}
		// 抽切父类级别
        Class<?> superClass = cl.getSuperclass();
		if (superClass != null && (superClass != Object.class)) {
			getReturnFields(superClass, fields);
		}
	}
	
	  /**
     * 获得唯一键
     * @return
     */
    public List<String> getUniqueKeys() {
    	// Read from the bean class's @UniqueKey through getAnnotation. Without one the list is
    	// empty, and the unique-key methods below then throw.
    	List<String> uniqueKeys = new ArrayList<String>();
    	if (beanClass.isAnnotationPresent(UniqueKey.class)) {
	    	UniqueKey uniqueKey = beanClass.getAnnotation(UniqueKey.class);
	    	if (!StringUtils.isEmpty(uniqueKey.keys())) {
	    		return Arrays.asList(uniqueKey.keys());
	    	}
    	}
    	return uniqueKeys;
    }

	public BaseCompomentServiceImpl(String collectionName, String keyfieldName) {
		this.setCollectionName(collectionName);
		this.setKeyfieldName(keyfieldName);
		// The names are set before onInitConvert, so an override of it can already read them.
		this.onInitConvert();
	}

	/************************************** 基类刷新 ****************************************/
	protected abstract X getTemplate();

	/**
	 * Store primitives supplied per storage type. The int forms return the number of rows
	 * affected, which callers compare with zero to decide the response and whether to write the op
	 * log; the void forms give no count.
	 */
	protected abstract long onCount(ServiceSession session, X template, Query query, String collectionName);

	protected abstract <T> List<T> onFind(ServiceSession session, X template, Query query, Class<T> clazz, String collectionName);

	protected abstract void onUpsert(ServiceSession session, X template, Query query, Update update, String collectionName);
	
	protected abstract int onUpsertd(ServiceSession session, X template, Query query, Update update, String collectionName);

	protected abstract void onInsert(ServiceSession session, X template, JSONObject dataRow, String collectionName);

	protected abstract int onInsertd(ServiceSession session, X template, JSONObject dataRow, String collectionName);

	protected abstract void onRemove(ServiceSession session, X template, Query query, String collectionName);
	
	protected abstract int onRemoved(ServiceSession session, X template, Query query, String collectionName);

	/**
	 * Among the methods here, called only by onUpdateInsertByUniqueKeySingle, where a count of
	 * zero turns the call into an insert.
	 */
	protected abstract int onUpdate(ServiceSession session, X template, Query query, Update update, String collectionName);

	public <T> T dataQueryFirst(Query query) {
		// Uses the session bound to the current thread through SpringContext.
		return dataQueryFirst(SpringContext.getSession(), query);
	}

	public <T> T dataQueryFirst(ServiceSession session, Query query) {
		// Query.of makes a new Query, so the caller's query keeps no limit; an empty result gives
		// null.
		List<T> rows = dataQuery(session, Query.of(query).limit(1));
		return rows.isEmpty() ? null : rows.get(0);
	}

	public <T> List<T> dataQuery(Query query) {
		return dataQuery(SpringContext.getSession(), query);
	}

	public <T> List<T> dataQuery(ServiceSession session, Query query) {
		// Rows come back as the bean class and are cast to the caller's T without a check.
		return (List<T>) onFind(session, getTemplate(), query, getBeanClass(), getCollectionName());
	}

	/************************************** 入参及日志处理 ****************************************/
	/**
	 * JSON最后的标欲字段
	 * Insert
	 * Update
	 * Delete
	 * None 不操作
	 * 
	 * @param dataRow
	 * @return
	 */
	private String getModelFlag(JSONObject dataRow) {
		// _flag is read before __flag, and an empty value counts as absent. For example, {"_flag":
		// "", "__flag": "U"} gives "U", while a row with neither gives "#", which matches no
		// operation.
		if (dataRow.containsKey("_flag") && !StringUtils.isEmpty(dataRow.get("_flag"))) return dataRow.getString("_flag");
		if (dataRow.containsKey("__flag") && !StringUtils.isEmpty(dataRow.get("__flag"))) return dataRow.getString("__flag");
		return "#";
	}
		
	/**
	 * 初始化需要处理的审计字段，可以在具体实现中重载进行字段的不同处理
	 * 
	 * @param session
	 * 			创建用户
	 * @param dataRow
	 *          数据实体
	 * @param flag
	 * 			操作方式
	 */
	protected void initModel(ServiceSession session, JSONObject dataRow, OperationFlag flag) {
		// Walks every field of the bean class and its superclasses; because of the else-if chain,
		// only a field's first audit annotation counts. Insert and All fill all six audit fields,
		// and Update fills only the three editor ones. None decides from the row flag, with "I"
		// acting as Insert and "U" as Update; any other flag fills nothing. A value is written
		// under the field name and replaces whatever the client sent.
		List<Field> fieldList = getFieldList();
		for (Field field : fieldList) {
			Object value = null;
			boolean assignFlag = false;
			if (field.isAnnotationPresent(Creator.class)) {// 创建者
				if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.All)) {
					// The user code is preferred; an empty code falls back to the user id.
					value = StringUtils.isEmpty(session.getUser_code()) ? session.getUser_id() : session.getUser_code();
					assignFlag = true;
				} else if (flag.equals(OperationFlag.None) && "I".equalsIgnoreCase(getModelFlag(dataRow))) {
					value = StringUtils.isEmpty(session.getUser_code()) ? session.getUser_id() : session.getUser_code();
					assignFlag = true;
				}
			} else if (field.isAnnotationPresent(CreatorName.class)) {// 创建者Name
				if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.All)) {
					// Name fields use user_name, falling back to the user id when it is empty.
					value = StringUtils.isEmpty(session.getUser_name()) ? session.getUser_id() : session.getUser_name();
					assignFlag = true;
				} else if (flag.equals(OperationFlag.None) && "I".equalsIgnoreCase(getModelFlag(dataRow))) {
					value = StringUtils.isEmpty(session.getUser_name()) ? session.getUser_id() : session.getUser_name();
					assignFlag = true;
				}
			} else if (field.isAnnotationPresent(CreateTime.class)) {// 创建时间
				if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.All)) {
					// A Long or long field gets epoch milliseconds, and any other type gets a
					// Date; for example, createdate in TestModel is a Date, so it gets new Date().
					if (field.getType() == Long.class || field.getType() == long.class) {
						value = System.currentTimeMillis();
						assignFlag = true;
					} else {
						value = new Date();
						assignFlag = true;
					}
				} else if (flag.equals(OperationFlag.None) && "I".equalsIgnoreCase(getModelFlag(dataRow))) {
					if (field.getType() == Long.class || field.getType() == long.class) {
						value = System.currentTimeMillis();
						assignFlag = true;
					} else {
						value = new Date();
						assignFlag = true;
					}
				}
			} else if (field.isAnnotationPresent(Editor.class)) {// 更新者
				if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.Update) || flag.equals(OperationFlag.All)) {
					value = StringUtils.isEmpty(session.getUser_code()) ? session.getUser_id() : session.getUser_code();
					assignFlag = true;
				} else if (flag.equals(OperationFlag.None) && ("U".equalsIgnoreCase(getModelFlag(dataRow)) || "I".equalsIgnoreCase(getModelFlag(dataRow)))) {
					value = StringUtils.isEmpty(session.getUser_code()) ? session.getUser_id() : session.getUser_code();
					assignFlag = true;
				}
			} else if (field.isAnnotationPresent(EditorName.class)) {// 更新者Name
				if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.Update) || flag.equals(OperationFlag.All)) {
					value = StringUtils.isEmpty(session.getUser_name()) ? session.getUser_id() : session.getUser_name();
					assignFlag = true;
				} else if (flag.equals(OperationFlag.None) && ("U".equalsIgnoreCase(getModelFlag(dataRow)) || "I".equalsIgnoreCase(getModelFlag(dataRow)))) {
					value = StringUtils.isEmpty(session.getUser_name()) ? session.getUser_id() : session.getUser_name();
					assignFlag = true;
				}
			} else if (field.isAnnotationPresent(ModifyTime.class)) {// 更新时间
				if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.Update) || flag.equals(OperationFlag.All)) {
					if (field.getType() == Long.class || field.getType() == long.class) {
						value = System.currentTimeMillis();
						assignFlag = true;
					} else {
						value = new Date();
						assignFlag = true;
					}
				} else if (flag.equals(OperationFlag.None) && ("U".equalsIgnoreCase(getModelFlag(dataRow)) || "I".equalsIgnoreCase(getModelFlag(dataRow)))) {
					if (field.getType() == Long.class || field.getType() == long.class) {
						value = System.currentTimeMillis();
						assignFlag = true;
					} else {
						value = new Date();
						assignFlag = true;
					}
				}
			}
			// Fields with no matching rule are left as they are in the row.
			if (assignFlag) {
				dataRow.put(field.getName(), value);
			}
		}
	}
	
	/************************************** 查询逻辑 ****************************************/
	/**
	 * 拦截重载
	 * 
	 * @param session
	 * @param criteria
	 */
	protected void onBeforeQuery(ServiceSession session, Criteria criteria) {
	}

	/**
	 * 可扩展实现
	 * 
	 * @param session
	 * @param query
	 * @param paramsObject
	 */
	protected void onBeforeQuery(ServiceSession session, Query query, JSONObject paramsObject) {
	}

	/**
	 * 入参中的租户ID与当前会话租户不一致时抛出异常
	 * 
	 * @param session
	 * @param params
	 * @throws Exception
	 */
	protected void onDifferentWarning(ServiceSession session, JSONObject params) throws Exception {
		// No tenant key means no check. getLongValue reads a null value as 0, so {"entId": null}
		// against session tenant 10 fails with message 90001 carrying 0 and 10.
		if (params == null || !params.containsKey(getEntname())) {
			return;
		}
		long paramsEntID = params.getLongValue(getEntname());
		if (session.getEnt_id() != paramsEntID) {
			throw new Exception(I18nUtil.getMessage("90001", new Object[] { paramsEntID, session.getEnt_id() }, session.getLocale()));
		}
	}

	/**
	 * 查询租户交叉过滤器
	 * 
	 * @param session
	 * @param params
	 * @throws Exception
	 */
	protected void onQueryForEntID(ServiceSession session, JSONObject params) throws Exception {
		onDifferentWarning(session, params);
		// After the check the session's tenant overwrites the params value, so the query always
		// filters on it.
		params.put(entname, session.getEnt_id());
	}

	/**
	 * 指定租户字段
	 * @param session
	 * @param params
	 * @param entCol
	 * @throws Exception
	 */
	protected void onQueryForEntID(ServiceSession session, JSONObject params, String entCol) throws Exception {
		onDifferentWarning(session, params);
		// Same check, but the tenant is stored under entCol, the column spelling chosen by the
		// caller.
		params.put(entCol, session.getEnt_id());
	}

	/**
	 * 对单体记录进行查询后处理，变更Long型 主键为String型，为了前端安全运算
	 * 
	 * @param dataMap
	 * @param keyfieldName
	 */
	protected void onRowAfterQuery(RowMap dataMap, String keyfieldName) {
		// Rows without the key field are left unchanged.
		if (dataMap.containsKey(keyfieldName)) {
			dataMap.put(keyfieldName, TypeUtils.castToString(dataMap.get(keyfieldName)));
		}
	}
	
	/**
	 * 列表项后处理，默认转换主键为String类型，为了避免前端Long型运算导致精度丢失
	 * 
	 * @param dataList
	 * @param keyfieldName
	 */
	protected void onAfterQuery(List<RowMap> dataList, String keyfieldName) {
		for (RowMap dataMap : dataList) {
			onRowAfterQuery(dataMap, keyfieldName);
		}
	}

	/**
	 * 经过 criteria.and(key1).is(value1) 模式（permission 标配）
	 * 
	 * @param criteria
	 * @param keyName
	 * @param keyValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected Criteria onParseParamsOne(Criteria criteria, String keyName, Object keyValue) {
		// Adds one parameter to criteria, creating the criteria when it is null, and returns the
		// result. A Map value is read as operators: $gt or >, $gte or >=, $lt or <, $lte or <=,
		// $ne, != or <>, $like or like, and $in or in; other keys are ignored. The parts are
		// joined with andOperator; for example, {"$gte": 1, "<": 10} on qty gives qty >= 1 and qty
		// < 10.
		if (keyValue instanceof Map) {
			Map<String, Object> paramsMap = (Map<String, Object>) keyValue;
			Set<String> keySet = paramsMap.keySet();
			List<Criteria> criteriaList = new ArrayList<>();
			for (String subKey : keySet) {
				Object subValue = paramsMap.get(subKey);
				Criteria criteriaMap; 
				// Operator keys match with case ignored, so "$GT" works like "$gt".
				if ("$gt".equalsIgnoreCase(subKey) || ">".equalsIgnoreCase(subKey)) {
					criteriaMap = Criteria.where(keyName).gt(subValue);
					criteriaList.add(criteriaMap);
				} else if ("$gte".equalsIgnoreCase(subKey) || ">=".equalsIgnoreCase(subKey)) {
					criteriaMap = Criteria.where(keyName).gte(subValue);
					criteriaList.add(criteriaMap);
				} else if ("$lt".equalsIgnoreCase(subKey) || "<".equalsIgnoreCase(subKey)) {
					criteriaMap = Criteria.where(keyName).lt(subValue);
					criteriaList.add(criteriaMap);
				} else if ("$lte".equalsIgnoreCase(subKey) || "<=".equalsIgnoreCase(subKey)) {
					criteriaMap = Criteria.where(keyName).lte(subValue);
					criteriaList.add(criteriaMap);
				} else if ("$ne".equalsIgnoreCase(subKey) || "!=".equalsIgnoreCase(subKey) || "<>".equalsIgnoreCase(subKey)) {
					if("$null".equalsIgnoreCase(subValue.toString())) {
						criteriaMap = Criteria.where(keyName).ne(subValue);
					} else {
						criteriaMap = Criteria.where(keyName).ne(subValue);
					}
					criteriaList.add(criteriaMap);
				}else if("$like".equalsIgnoreCase(subKey) || "like".equalsIgnoreCase(subKey)) {
					// The text is escaped first, so the regex matches it literally anywhere in the
					// value; for example, "a.b" matches "xa.by" but not "axb".
					criteriaMap = Criteria.where(keyName).regex(escapeExprSpecialWord(subValue.toString()));
					criteriaList.add(criteriaMap);
				} else if ("$in".equalsIgnoreCase(subKey) || "in".equalsIgnoreCase(subKey)) {
					Object[] oos = null;
					// $in accepts a JSON array, a List or a comma-separated string; for example,
					// "A,B" gives in [A, B].
					if (subValue instanceof JSONArray) {
						oos = ((JSONArray) subValue).toArray();
					} else if (subValue instanceof List) {
						oos = ((List) subValue).toArray();
					} else {
						oos = subValue.toString().split(",");
					}
					criteriaMap = Criteria.where(keyName).in(oos);
					criteriaList.add(criteriaMap);
				}
				
			}
			// A Map whose keys are all unknown adds no condition and returns criteria as it was,
			// which may still be null.
			if (criteria == null) {
				if (criteriaList.size() > 0) {
					Criteria[] c = new Criteria[criteriaList.size()];
					criteria = new Criteria().andOperator(criteriaList.toArray(c));
				}
			} else {
				if (criteriaList.size() > 0) {
					Criteria[] c = new Criteria[criteriaList.size()];
					criteria.andOperator(criteriaList.toArray(c));
				}
			}
		} else if (keyValue instanceof JSONArray) {
			// A bare JSON array means membership: [1, 2] gives keyName in (1, 2).
			JSONArray json = (JSONArray) keyValue;
			Object[] oos = new Object[json.size()];
			for (int i = 0; i < json.size(); i++) {
				oos[i] = json.get(i);
			}
			if (criteria == null) {
				criteria = Criteria.where(keyName).in(oos);
			} else {
				criteria.and(keyName).in(oos);
			}
		} else {
			if (criteria == null) {
				if (keyValue instanceof String) {
					// A string with a comma becomes an in over its parts, so "A,B" gives in [A,
					// B], while "A" stays an equality on the whole value.
					Object[] oos = ((String) keyValue).split(",");
					if (oos.length > 1) {
						criteria = Criteria.where(keyName).in(oos);
					} else {
						criteria = Criteria.where(keyName).is(keyValue);
					}
				} else {
					criteria = Criteria.where(keyName).is(keyValue);
				}
			} else {
				if (keyValue instanceof String) {
					Object[] oos = ((String) keyValue).split(",");
					if (oos.length > 1) {
						criteria.and(keyName).in(oos);
					} else {
						criteria.and(keyName).is(keyValue);
					}
				} else {
					criteria.and(keyName).is(keyValue);
				}
			}
		}
		return criteria;
	}
	
	/**
	 * 正则字符串转义
	 * @param keyword
	 * @return
	 */
    public static String escapeExprSpecialWord(String keyword) {  
        if (!StringUtils.isEmpty(keyword)) {  
            // The backslash comes first in the list so that the backslashes added for later
            // characters are not escaped again; for example, "1+1" becomes 1\+1.
            String[] fbsArr = {"\\","$","(",")","*","+",".","[","]","?","^","{","}","|"};  
            for (String key : fbsArr) {  
            	if (keyword.contains(key)) {  
            		keyword = keyword.replace(key, "\\" + key);  
                }
            }  
        }  
        // Null or empty input is returned unchanged.
        return keyword;  
    }  
	
	/************************************** 查询扩展实现 ****************************************/
    /**
     * 仅负责去除掉入参中空值字段（空字串或null）<br>
     * 
     * @param session
     * 		用户会话信息
     * @param paramsObject 
     *      业务参数（含分页，排序等）
     * @param trimBlankValueFlag
     * 		是否清理空字串或null型入参
     * @return
     */
    public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject, Boolean trimBlankValueFlag) {
		// trimBlankValueFlag is unboxed here, so it must not be null.
		if (trimBlankValueFlag) {
			paramsObject = QueryBlankValuePreFilter.getInstance().trimBlankValue(paramsObject);
		}
		return onQueryCallback(session, paramsObject, null);
	}
    
    /**
     * 按bean声明字段（剔除ReferQuery、NotField标记字段）限定查询字段及排序字段后查询<br>
     * 
     * @param session
     * 		用户会话信息
     * @param paramsObject 
     *      业务参数（含分页，排序等）
     * @param flag
     * 		是否按bean字段限定
     * @return
     */
	public ServiceResponse onQueryWithHint(ServiceSession session, JSONObject paramsObject, Boolean flag) {
		// With flag true, the projection and the sort are limited to the bean's own mapped fields.
		// With flag false, the params pass unchanged to onQuery, with blank values trimmed.
		if(flag) {
			// Only fields declared on the bean class itself are listed, not inherited ones; for
			// example, declared fields a, b and c give "a,b,c".
			Field[] fields = beanClass.getDeclaredFields();
			StringBuffer fieldValue = new StringBuffer();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (field.isAnnotationPresent(ReferQuery.class) || field.isAnnotationPresent(NotField.class)) {
					continue;
				} else {
					// A comma is left out only after the last declared field. If that field is
					// skipped, the resulting trailing comma is discarded by the split in
					// onQueryCallback.
					if (i == fields.length - 1) {
						fieldValue.append(fields[i].getName());
					} else {
						fieldValue.append(fields[i].getName()).append(",");
					}
				}
			}
			// The computed list replaces any fields value the caller sent.
			paramsObject.put("fields", fieldValue);
			if(paramsObject.containsKey("order_field")) {
				// Sort keys are pruned only when order_field is present.
				removeOrderFld(paramsObject, fields);
			}
		}
		return onQuery(session, paramsObject, true);
	}

	/**
	 *  GoogleGuava切割一个以逗号分隔的字符串
	 */
	private List<String> onSplit(String source) {
		// Guava's Splitter keeps empty pieces, unlike String.split, so positions in order_field
		// and order_direction stay aligned; for example, "a,,b" gives [a, , b].
		List<String> responseList = new ArrayList<>();
		if (!org.apache.commons.lang3.StringUtils.isEmpty(source)) {
			Iterator<String> iterator = Splitter.on(",").split(source).iterator();
			while (iterator.hasNext()) {
				responseList.add(iterator.next());
			}
		}
		return responseList;

	}
	/**
	 * 筛选出paramsObject中的order_field
	 * @param paramsObject
	 * @param fields
	 */
	private void removeOrderFld(JSONObject paramsObject, Field[] fields) {
		// Pairs each order_field name with the order_direction at the same position. It then drops
		// names of ReferQuery or NotField fields and rewrites both keys, or removes them when
		// nothing is left. For example, order_field "name,deptname" with order_direction "desc",
		// where deptname is a ReferQuery field, becomes order_field "name" and order_direction
		// "desc".
		if (paramsObject.containsKey("order_field") && !StringUtils.isEmpty("order_field")) {
			List<String> fld_list = onSplit(paramsObject.getString("order_field"));
			List<String> sort_list = new ArrayList<>();
			// A blank order_direction counts as none, so every field then gets "asc".
			if (paramsObject.containsKey("order_direction") && !StringUtils.isEmpty(paramsObject.get("order_direction"))) {
				sort_list = onSplit(paramsObject.getString("order_direction"));
			}
				// 重新构造参数
				Map<String, String> map = new LinkedHashMap<>();
				int fld_size = fld_list.size();
				int sort_size = sort_list.size();
				for (int i = 0; i < fld_size; i++) {
					if (!StringUtils.isEmpty(fld_list.get(i))) {
						if (sort_size > i && !StringUtils.isEmpty(fld_list.get(i).trim())) {
							// A blank direction becomes "ASC" and a missing one "asc"; a repeated
							// field keeps its first position but the last direction given.
							String sortFlag = StringUtils.isEmpty(sort_list.get(i).trim()) ? "ASC" : sort_list.get(i).trim();
							map.put(fld_list.get(i), sortFlag);
						} else { //order_direction 传参少于order_field 传参时，缺少的值默认加ASC
							map.put(fld_list.get(i), "asc");
						}
					}
				}
				// 剔除ReferQuery或NotField字段
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					// 在map中删除标记前端关联查询的字段或不映射数据库字段
					if ((field.isAnnotationPresent(ReferQuery.class) || field.isAnnotationPresent(NotField.class))
							&& map.containsKey(field.getName())) {
						map.remove(field.getName());
					}
				}
				//重新更改paramsObject中order_field和order_direction
				if (map.isEmpty()) {
					// With every sort field removed, both keys are deleted and the query stays
					// unsorted.
					paramsObject.remove("order_field");
					paramsObject.remove("order_direction");
				} else {
					StringBuffer orderfield = new StringBuffer();
					StringBuffer orderSort = new StringBuffer();
					for (Map.Entry<String, String> entry : map.entrySet()) {
						String mapKey = entry.getKey();
						String mapValue = entry.getValue();
						System.out.println(mapKey + ":" + mapValue);
						orderfield.append(mapKey).append(",");
						orderSort.append(mapValue).append(",");
					}
					// Drops the comma added after the last entry of each list.
					orderfield.deleteCharAt(orderfield.length() - 1);
					orderSort.deleteCharAt(orderSort.length() - 1);
					paramsObject.put("order_field", orderfield.toString());
					paramsObject.put("order_direction", orderSort.toString());
				}
		}
	}

	/**
	 * BaseServiceImpl 的查询方法 会执行拦截器的后处理 T数据结构是WhereToList
	 * 
	 * @param paramsObject
	 *            查询条件及分页信息
	 * @return
	 */
	public ServiceResponse onQuery(JSONObject paramsObject) {
	    // Uses the session bound to the current thread and always trims blank values.
	    return onQuery(SpringContext.getSession(), paramsObject,true);
	}

	/**
	 * BaseServiceImpl 的查询方法 会执行拦截器的后处理 T数据结构是WhereToList
	 * 
	 * @param paramsObject
	 *            查询条件及分页信息
	 * @return
	 */
	public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject) {
		return onQuery(session, paramsObject, true);
	}
	
	/**
	 * BaseServiceImpl 的查询方法 会执行拦截器的后处理 T数据结构是WhereToList
	 * 
	 * @param searchPluginFlag
	 *            是否需要执行拦截器
	 * @param paramsObject
	 *            查询条件及分页信息
	 * @return
	 */
	public ServiceResponse onQuery(boolean searchPluginFlag, ServiceSession session, JSONObject paramsObject) {
		paramsObject.put("searchPluginFlag", searchPluginFlag);
		return onQuery(session, paramsObject, true);
	}
	
	/**
	 * 通过会话及参数，构件并且执行查询
	 *
	 * @param session
	 * @param paramsObject
	 * @param callback
	 *            NULL ，也会查询所有
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ServiceResponse onQueryCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		// Builds and runs a paged query. A null session fails with 50001, and empty params fail
		// with 50003, before any store access.
		if (null == session) {
			return ServiceResponse.buildFailure(null, "50001");
		}
		if (StringUtils.isEmpty(paramsObject)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		X template = getTemplate();
		// Names the paging, sorting and projection keys; it is handed to the convert handler
		// together with the params.
		Map<String, Integer> keyMap = new HashMap<>();
		keyMap.put("fields", 1);
		keyMap.put("order_field", 1);
		keyMap.put("order_direction", 1);
		keyMap.put("page_no", 1);
		keyMap.put("page_size", 1);
		String entCol = BeanUtils.getBeanEntCol(this.beanClass);
		// The tenant filter applies when getBeanEntCol gives a column name and either the params
		// name that column or containEntId is set. A tenant mismatch ends in a 10000 failure
		// carrying its message.
		if (!StringUtils.isEmpty(entCol)
			&& (paramsObject.containsKey(entCol) || containEntId)) {
			try {
				onQueryForEntID(session, paramsObject, entCol);
			} catch (Exception e) {
				return ServiceResponse.buildFailure(session, "10000",e.getMessage());
			}
		}
		String keyfieldName = this.getKeyfieldName();
		if (paramsObject.containsKey(keyfieldName)) {
			Object keyValue = paramsObject.get(keyfieldName);
			if(keyValue!=null)
			if (keyValue instanceof Long) {
				paramsObject.put(keyfieldName, TypeUtils.castToLong(paramsObject.get(keyfieldName)));
			}else if(keyValue instanceof Map) {
				keyMap.remove(keyfieldName);
			}
		}
		Query query = new Query();
		// The hook runs before conversion, so a subclass can still change the params or the query
		// the criteria are added to.
		onBeforeQuery(session, query, paramsObject);
		List<Criteria> criteriaList = convertHandler.onConvert(paramsObject, keyMap, this.getBeanClass());
		query = convertHandler.baseCreateQuery(query, criteriaList);
		String collectionName = this.getCollectionName();
		// Counted before paging is added, so total_results is the number of all matching rows, not
		// of the page.
		long rowCount = onCount(session, template, query, collectionName);
		JSONObject response = new JSONObject();
		response.put("total_results", rowCount);
		rowCount = 1;
		if (rowCount > 0) {
			Sort order = null;
			Integer pageno = BeanConstant.QueryPage.DEFAULT_PAGENO;
			Integer pageSize = BeanConstant.QueryPage.DEFAULT_PAGESIZE;
			if (paramsObject.containsKey("page_no")) {
				// page_no is 1-based on input and 0-based for PageRequest; for example, page_no 3
				// with page_size 20 fetches rows 41 to 60. Values below 1 clamp to the first page.
				pageno = paramsObject.getInteger("page_no") - 1;
			}
			if (paramsObject.containsKey("page_size")) {
				pageSize = paramsObject.getInteger("page_size");
			}
			if (pageno < 0) {
				pageno = 0;
			}
			if (paramsObject.containsKey("order_field") && !StringUtils.isEmpty(paramsObject.get("order_field"))) {
				if (paramsObject.containsKey("order_direction") && !StringUtils.isEmpty(paramsObject.get("order_direction"))) {
					// Directions pair with fields by position, and extra fields sort ascending;
					// for example, "name,code" with "desc" sorts name descending, then code
					// ascending. Sort.Direction.fromString accepts only asc or desc, with case
					// ignored.
					String[] dirs = paramsObject.getString("order_direction").split(",");
					String[] flds = paramsObject.getString("order_field").split(",");
					List<Sort.Order> lst = new ArrayList<Sort.Order>();
					for (int i = 0; i < flds.length; i++) {
						if (i < dirs.length) {
							lst.add(new Sort.Order(Sort.Direction.fromString(dirs[i]), flds[i].trim()));
						} else {
							lst.add(Sort.Order.by(flds[i].trim()));
						}
					}
					order = Sort.by(lst);
				} else {
					// Without directions, every field sorts ascending.
					order = Sort.by(paramsObject.getString("order_field").split(","));
				}
			}
			// Includes are made on the query's own Field object, so they apply to the query
			// directly.
			org.springframework.data.mongodb.core.query.Field flds = query.fields();
			if (paramsObject.containsKey("fields") && !StringUtils.isEmpty(paramsObject.get("fields"))) {
				// checkFields receives the requested names and a set; any name it puts in the set
				// fails the query with 10014, listing those names.
				String[] paramFields = paramsObject.getString("fields").split(",");
				Set<String> set = new LinkedHashSet<String>();
				paramFields = checkFields(paramFields, set);
				if(set.size() > 0) {
					return ServiceResponse.buildFailureWithErrCode(session,"10014", new Object[] {"fields",String.join(",", set)});
				}
				for (int i = 0; i < paramFields.length; i++) {
					// Blank entries, such as the middle one in "a, ,b", are skipped.
					if (!StringUtils.isEmpty(paramFields[i].trim())) {
						flds.include(paramFields[i].trim());
					}
				}
			} else if (template instanceof FMybatisTemplate) {
				// A MyBatis template with no fields requested includes "*"; other templates get no
				// projection.
				flds.include("*");
			}
			// Paging and sort are attached after counting, so they shape only the page fetched.
			query.with(PageRequest.of(pageno, pageSize));
			if (order != null) {
				query.with(order);
			}
			// Rows are fetched as RowMap, whatever the bean class is.
			List<RowMap> dataList = this.onFind(session, template, query, RowMap.class, collectionName);
			// Plugins run only when the params contain no searchPluginFlag key, whatever its
			// value. An exception from one plugin is printed, and the others still run.
			if (!paramsObject.containsKey("searchPluginFlag")) {
				List<AnnotationService> tagPlugins = getPlugins();
				for (AnnotationService plugin : tagPlugins) {
					try {
						plugin.onAction(session, dataList, OperationFlag.afterQuery, this.getBeanClass());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Keys are turned into strings before the optional bean conversion below.
			this.onAfterQuery(dataList, keyfieldName);
			// The rows sit under the collection name; for example, {"total_results": 42,
			// "mydata.myuser": [...]} for the JDBC sample component.
			response.put(collectionName, dataList);
			// With queryBean set, the RowMaps are replaced by beans after their keys have become
			// strings.
			if(isQueryBean()) {
				List<Y> beanList = TypeUtils.getList(response, collectionName, getBeanClass());
				response.put(collectionName, beanList);
			}
		} else {
			response.put(collectionName, new ArrayList<RowMap>());
		}
		return ServiceResponse.buildSuccess(response);
	}
	
	/************************************** 修改扩展实现 ****************************************/
	
	/**
	 * 可修改更新条件，更新内容
	 * 
	 * @param session
	 * @param criteria
	 * @param update
	 */
	protected void onBeforeUpdate(ServiceSession session, Criteria criteria, Update update) {
	}

	/**
	 * 可以覆盖实现
	 * 
	 * @param session
	 *            用户会话
	 * @param query
	 *            更新条件
	 * @param update
	 *            影响列及状态
	 * @return
	 */
	protected int doUpdate(ServiceSession session, X template, Query query, Update update, BaseCallback callback) {
		// Writes through onUpsertd and returns its count, which onUpdateCallback and
		// onUpdateByUniqueKeySingle use to decide logging and the response. Subclasses may
		// override it to change how an update is written.
		String collectionName = this.getCollectionName();
		return onUpsertd(session, template, query, update, collectionName);
	}

	/**
	 * 对应单体实例过滤器
	 * 
	 * @param session
	 * @param params
	 * @throws Exception
	 */
	protected void onRowUpdateForEntID(ServiceSession session, JSONObject params) throws Exception {
		onDifferentWarning(session, params);
		// After the check, the session tenant is written into the params, so the tenant condition
		// later added to the update criteria matches only that tenant.
		params.put(this.getEntname(), session.getEnt_id());
	}

	/**
	 * 执行完更新逻辑后，回调该方法，可用于联动更新
	 * 
	 * @param template
	 * @param query
	 * @param params
	 */
	protected void onAfterRowUpdate(X template, Query query, JSONObject params) {
		
	}

	/**
	 * 推荐增加无会话入参的重载，在其它非基类方法中调用，无须传入会话独享
	 * 
	 * @param paramsObject
	 *            更新参数
	 * @return
	 */
	public ServiceResponse onUpdate(JSONObject paramsObject) {
		// Uses the thread's session from SpringContext.
		return onUpdate(SpringContext.getSession(), paramsObject);
	}

	/**
	 * 无批量操作支持，并且需要依赖主键有值
	 * 
	 * @param session
	 * @param paramsObject
	 *            业务参数
	 * @return
	 */
	public ServiceResponse onUpdate(ServiceSession session, JSONObject paramsObject) {
		//事务控制 修改失败时抛出异常 使得回滚
		ServiceResponse serviceResponse = onUpdateCallback(session, paramsObject, null);
		if(!"0".equals(serviceResponse.getReturncode())) {
			// The failure data's text becomes the exception message.
			throw new ServiceRuntimeException(serviceResponse.getData().toString());
		}
		return serviceResponse;
	}
	
	/**
	 * 无批量操作支持，并且需要依赖主键有值
	 * 
	 * @param session
	 * @param paramsObject
	 *            业务参数
	 * @param callback
	 *            处理器
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ServiceResponse onUpdateCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		// Updates by primary key. When the params hold the collection name with a list, each
		// element is one row, and the response is an array of keys with 0 for rows nothing
		// matched; a non-list value there gives an empty array. Otherwise the params are one row,
		// and the response holds its key.
		if (null == session) {
			return ServiceResponse.buildFailure(null, "50001");
		}
		if (StringUtils.isEmpty(paramsObject)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		X template = getTemplate();
		String collectionName = this.getCollectionName();
		String keyfieldName = this.getKeyfieldName();
		if (paramsObject.containsKey(collectionName)) {
			JSONArray response = new JSONArray();
			Object dataObject = paramsObject.get(collectionName);
			if (dataObject != null && dataObject instanceof List) {
				JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
				for (int i = 0; i < paramsArray.size(); i++) {
					JSONObject params = paramsArray.getJSONObject(i);
					// The callback sees each row before the tenant and key handling.
					if (callback != null) {
						callback.onBeforeAction(params);
					}
					if (containEntId) {
						try {
							onRowUpdateForEntID(session, params);
						} catch (Exception e) {
							return ServiceResponse.buildFailure(session, "10000", e.getMessage());
						}
					}
					// A row without the key field stops the batch with 10017; rows before it have
					// already been written.
					if (!params.containsKey(keyfieldName)) {
						return ServiceResponse.buildFailureWithErrCode(session, "10017", new Object[]{keyfieldName});
					}
					// An empty key value is replaced by a new unique id, and any other value is
					// cast to long; for example, "123" becomes 123.
					if (StringUtils.isEmpty(params.get(keyfieldName))) {
						params.put(keyfieldName, UniqueID.getUniqueID(true));
					} else {
						params.put(keyfieldName, TypeUtils.castToLong(params.get(keyfieldName)));
					}
					// Fields listed in keyMap form the filter only and are kept out of the Update.
					Map<String, Integer> keyMap = new HashMap<>();
					keyMap.put(keyfieldName, 1);
					Criteria criteria = Criteria.where(keyfieldName).is(params.get(keyfieldName));
					if (params.containsKey(getEntname()) && !getEntname().equals(keyfieldName)) { // 因为可更新，所有需要当前租户参与过滤
						criteria.and(getEntname()).is(params.get(getEntname()));
						keyMap.put(getEntname(), 1);
					}
					// The stored row is read before anything changes, for the modify-time check
					// and as the old row of the op log.
					Y oldModel = this.dataQueryFirst(session, new Query(criteria));
					//判断数据是否已经被更新
					checkDataIsModify(oldModel, params);
					// initModel must follow the modify check, because it replaces the modify-time
					// value that the check compares with the current time.
					initModel(session, params, OperationFlag.Update);
					Update update = new Update();
					Set<String> keySet = params.keySet();
					// Each remaining non-transient key is handed to onAssistMap to become part of
					// the Update.
					for (String keyName : keySet) {
						if (!keyMap.containsKey(keyName)
								&& !AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) { //判断对象是否标记不是该表字段
							onAssistMap(update, params, keyName, true, false);
						}
					}
					// In this batch path, plugins run after the Update has been built from the
					// row; an exception from one stops the batch with 10018.
					List<AnnotationService> tagPlugins = getPlugins();
					for (AnnotationService plugin : tagPlugins) {
						try {
							plugin.onAction(session, params, OperationFlag.Update, this.getBeanClass());
						} catch (Exception e) {
							return ServiceResponse.buildFailureWithErrCode(session, "10018", new Object[]{e.getMessage()});
						}
					}
					// The hook can still add conditions or values before the query is built.
					onBeforeUpdate(session, criteria, update);
					Query query = new Query(criteria);
					System.out.println(query.toString());
					int n = this.doUpdate(session, template, query, update, callback);
					if(n > 0) {
						// The key goes into the response, and the op log is written only when a
						// row was affected.
						response.add(params.get(keyfieldName));
						if (template instanceof FMybatisTemplate) {
							// A MyBatis template also hands its DataSource to the op log; other
							// templates log without one.
							opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), params, getBeanClass(), ((FMybatisTemplate) template).getSqlSessionTemplate().getConfiguration().getEnvironment().getDataSource(), OperationFlag.Update);
						} else {
							opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), params, getBeanClass(), OperationFlag.Update);
						}
					} else {
						response.add(0);
					}
					// Runs whether or not a row was affected.
					this.onAfterRowUpdate(template, query, params);
				}
			}
			// Example: two rows with keys 123 and 456, the second matching nothing, give [123, 0].
			return ServiceResponse.buildSuccess(response);
		}
		JSONObject response = new JSONObject();
		Map<String, Integer> keyMap = new HashMap<>();
		keyMap.put(keyfieldName, 1);
		if (callback != null) {
			callback.onBeforeAction(paramsObject);
		}
		// With containEntId, the tenant field is both forced to the session tenant and kept out of
		// the Update.
		if(containEntId) {
			try {
				onRowUpdateForEntID(session, paramsObject);
			} catch (Exception e) {
				return ServiceResponse.buildFailure(session, "10000", e.getMessage());
			}
			keyMap.put(getEntname(), 1);
		}
		if (paramsObject.containsKey(keyfieldName)) {
			if (StringUtils.isEmpty(paramsObject.get(keyfieldName))) {
				paramsObject.put(keyfieldName, UniqueID.getUniqueID(true));
			} else {
				paramsObject.put(keyfieldName, TypeUtils.castToLong(paramsObject.get(keyfieldName)));
			}
			Criteria criteria = Criteria.where(keyfieldName).is(paramsObject.get(keyfieldName));
			// Without containEntId, a tenant value sent in the params still joins the filter.
			if (paramsObject.containsKey(getEntname()) && !getEntname().equals(keyfieldName)) { // 因为可更新，所有需要当前租户参与过滤
				criteria.and(getEntname()).is(paramsObject.get(getEntname()));
				keyMap.put(getEntname(), 1);
			}
			// Here plugins run before the stored row is read and the Update is built, so changes a
			// plugin makes to the params reach the Update; a plugin failure returns 10018.
			List<AnnotationService> tagPlugins = getPlugins();
			for (AnnotationService plugin : tagPlugins) {
				try {
					plugin.onAction(session, paramsObject, OperationFlag.Update, this.getBeanClass());
				} catch (Exception e) {
					return ServiceResponse.buildFailureWithErrCode(session, "10018", new Object[]{e.getMessage()});
				}
			}
			// 判断数据是否已经被更新
			Y oldModel = this.dataQueryFirst(session,new Query(criteria));
			checkDataIsModify(oldModel, paramsObject);
			initModel(session, paramsObject, OperationFlag.Update);
			Update update = new Update();
			Set<String> keySet = paramsObject.keySet();
			for (String keyName : keySet) {
				if (!keyMap.containsKey(keyName)
						&& !AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) { // 判断对象是否标记不是该表字段
					onAssistMap(update, paramsObject, keyName, true, false);
				}
			}
			onBeforeUpdate(session, criteria, update);
			Query query = new Query(criteria);
			int n = doUpdate(session, template, query, update, callback);
			// A count of zero still returns the key, but only a positive count writes the op log;
			// a negative count returns an empty object.
			if (n >= 0) {
				response.put(keyfieldName, paramsObject.get(keyfieldName));
				if (n > 0) {
					if (template instanceof FMybatisTemplate) {
						opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), paramsObject,
								getBeanClass(),
								((FMybatisTemplate) template).getSqlSessionTemplate().getConfiguration().getEnvironment().getDataSource(),
								OperationFlag.Update);
					} else {
						opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), paramsObject,
								getBeanClass(), OperationFlag.Update);
					}
				}
			}
			// onAfterRowUpdate also runs when nothing was updated.
			this.onAfterRowUpdate(template, query, paramsObject);
			return ServiceResponse.buildSuccess(response);
		} else {
			// Params without the key field fail with 10017 without touching the store.
			return ServiceResponse.buildFailureWithErrCode(session, "10017", new Object[]{keyfieldName});
		}
	}

	/************************************** 添加扩展实现 ****************************************/

	/**
	 * 拦截重载
	 * 
	 * @param session
	 * @param dataRow
	 */
	protected void onBeforeInsert(ServiceSession session, JSONObject dataRow) {
	}
	
	/**
	 * The insert paths here use doInsertd, which returns a count; this form returns none.
	 */
	protected void doInsert(ServiceSession session, X template, JSONObject dataRow, BaseCallback callback) {
		String collectionName = this.getCollectionName();
		this.onInsert(session, template, dataRow, collectionName);
	}

	/**
	 * Returns the store's count; onInsertCallback treats a count of zero or less as a row not
	 * inserted.
	 */
	protected int doInsertd(ServiceSession session, X template, JSONObject dataRow, BaseCallback callback) {
		String collectionName = this.getCollectionName();
		return this.onInsertd(session, template, dataRow, collectionName);
	}

	/**
	 * 后置处理
	 * 
	 * @param template
	 * @param dataRow
	 */
	protected void onAfterRowInsert(X template, JSONObject dataRow) {
	}

	/**
	 * 推荐增加无会话入参的重载，在其它非基类方法中调用，无须传入会话独享
	 * 
	 * @param paramsObject
	 *            数据
	 * @return
	 */
	public ServiceResponse onInsert(JSONObject paramsObject) {
	    return onInsert(SpringContext.getSession(), paramsObject);
	}

	/**
	 * 若传入主键，将尝试使用该主键，否则对主键序列取下一个值放入
	 * 
	 * @param session
	 * @param paramsObject
	 * @return
	 */
	public ServiceResponse onInsert(ServiceSession session, JSONObject paramsObject) {
		ServiceResponse serviceResponse =  onInsertCallback(session, paramsObject, null);
		// A failure is raised as ServiceRuntimeException with the response data as its message, so
		// it propagates out of the batch loops that call this method.
		if(!"0".equals(serviceResponse.getReturncode())) {
			throw new ServiceRuntimeException(serviceResponse.getData().toString());
		}
		return serviceResponse;
	}

	
	/**
	 * 若传入主键，将尝试使用该主键，否则对主键序列取下一个值放入
	 * 
	 * @param session
	 * @param paramsObject
	 * @param callback
	 * @return
	 */
	public ServiceResponse onInsertCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		// Inserts one row or, when the params hold the collection name with a list, each element
		// of that list. The batch returns the keys, or the beans when insertReturnBean is set. A
		// row's own key is used when given; otherwise a new one is generated.
		if (null == session) {
			return ServiceResponse.buildFailure(null, "50001");
		}
		if (StringUtils.isEmpty(paramsObject)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		X template = getTemplate();
		String collectionName = this.getCollectionName();
		String keyfieldName = this.getKeyfieldName();
		long id = 0l;
		JSONArray idArray = new JSONArray();
		if (paramsObject.containsKey(collectionName)) {
			Object dataObject = paramsObject.get(collectionName);
			List<Y> beanList = new ArrayList<>();
			if (dataObject != null && dataObject instanceof List) {
				JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
				for (int i = 0; i < paramsArray.size(); i++) {
					JSONObject params = paramsArray.getJSONObject(i);
					// When containEntId is set, a missing or empty tenant is filled with the
					// session tenant under getBeanEntCol's spelling. A tenant value already in the
					// row is kept, with no mismatch check here. For example, {"code": "A01"} with
					// session tenant 10 gets entId 10.
					if((!params.containsKey(this.getEntname()) 
						|| (params.containsKey(this.getEntname()) && StringUtils.isEmpty(params.get(this.getEntname())))) 
						&& containEntId) {
						String entCol = this.getBeanEntCol();
						params.put(entCol, session.getEnt_id());
					}
					// Example: an empty seqno gets a new id from UniqueID, while seqno "88"
					// becomes 88; that id is what the response reports.
					if (StringUtils.isEmpty(params.get(keyfieldName))) {
						id = UniqueID.getUniqueID(true);
						params.put(keyfieldName, id);
					} else {
						id = TypeUtils.castToLong(params.get(keyfieldName));
						params.put(keyfieldName, id);
					}
					// Only non-transient keys are copied into dataRow, which is the row that is
					// stored, logged and returned.
					JSONObject dataRow = new JSONObject();
					Set<String> keySet = params.keySet();
					for (String keyName : keySet) {
						if (AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) {
							continue;
						}
						onAssistMap(dataRow, params, keyName, keyName);
					}
					// Plugins see dataRow before initModel, so the audit fields are not yet set
					// for them; an exception stops the batch with 10019 after earlier rows were
					// inserted.
					List<AnnotationService> tagPlugins = getPlugins();
					for (AnnotationService plugin : tagPlugins) {
						try {
							plugin.onAction(session, dataRow, OperationFlag.Insert, this.getBeanClass());
						} catch (Exception e) {
							return ServiceResponse.buildFailureWithErrCode(session, "10019", new Object[]{e.getMessage()});
						}
					}
					// Audit values are set before the callback and onBeforeInsert, so both see the
					// final row.
					this.initModel(session, dataRow, OperationFlag.Insert);
					if (callback != null) {
						callback.onBeforeAction(dataRow);
					}
					onBeforeInsert(session, dataRow);
					// A row the store reports as not inserted is listed as the string "0"; the op
					// log is written for it all the same.
					int n = doInsertd(session, template, dataRow, callback);
					if(n > 0) {
						idArray.add(id);
					} else {
						idArray.add("0");
					}
					if (template instanceof FMybatisTemplate) {
						opLogService.logger(session, null, dataRow, this.getBeanClass(), ((FMybatisTemplate) template).getSqlSessionTemplate().getConfiguration().getEnvironment().getDataSource(), OperationFlag.Insert);
					} else {
						opLogService.logger(session, null, dataRow, this.getBeanClass(), OperationFlag.Insert);
					}
					// onAfterRowInsert runs after the op log, whatever the count.
					onAfterRowInsert(template, dataRow);
					if (callback != null) {
						callback.onAfterAction(dataRow);
					}
					// Each bean is converted from dataRow after the store call and the hooks.
					if (isInsertReturnBean()) {
						beanList.add(TypeUtils.castToJavaBean(dataRow, this.getBeanClass()));
					}
				}
			}

			// insertReturnBean decides the whole batch's answer: either beans or keys.
			if (isInsertReturnBean()) {
				return ServiceResponse.buildSuccess(beanList);
			}
			return ServiceResponse.buildSuccess(idArray);
		}
		Map<String, Integer> keyMap = new HashMap<>();
		keyMap.put(keyfieldName, 1);
		if((!paramsObject.containsKey(this.getEntname()) 
			|| (paramsObject.containsKey(this.getEntname()) && StringUtils.isEmpty(paramsObject.get(this.getEntname())))) 
			&& containEntId) {
			String entCol = this.getBeanEntCol();
			paramsObject.put(entCol, session.getEnt_id());
		}
		// Same key rule as the batch; the id kept here is returned under the key field.
		if (StringUtils.isEmpty(paramsObject.get(keyfieldName))) {
			id = UniqueID.getUniqueID(true);
			paramsObject.put(keyfieldName, id);
		} else {
			id = TypeUtils.castToLong(paramsObject.get(keyfieldName));
			paramsObject.put(keyfieldName, id);
		}
		JSONObject dataRow = new JSONObject();
		Set<String> keySet = paramsObject.keySet();
		for (String keyName : keySet) {
			if (AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) {
				continue;
			}
			// A NullPointerException raised while copying is rethrown after the column that raised
			// it is printed.
			try {
				onAssistMap(dataRow, paramsObject, keyName, keyName);
			} catch (NullPointerException npe) {
				System.out.println(String.format("执行列[%1$s]类型转换空异常!", keyName));
				throw npe;
			}
		}
		List<AnnotationService> tagPlugins = getPlugins();
		for (AnnotationService plugin : tagPlugins) {
			try {
				plugin.onAction(session, dataRow, OperationFlag.Insert, this.getBeanClass());
			} catch (Exception e) {
				return ServiceResponse.buildFailureWithErrCode(session, "10019", new Object[]{e.getMessage()});
			}
		}
		this.initModel(session, dataRow, OperationFlag.Insert);
		if (callback != null) {
			callback.onBeforeAction(dataRow);
		}
		onBeforeInsert(session, dataRow);
		int n = doInsertd(session, template, dataRow, callback);
		// Unlike the batch, a single row that is not inserted fails with 10011, and no op log is
		// written.
		if (n <= 0) {
			return ServiceResponse.buildFailureWithErrCode(session, "10011", new Object[0]);
		}
		if (template instanceof FMybatisTemplate) {
			opLogService.logger(session, null, dataRow, getBeanClass(), ((FMybatisTemplate) template).getSqlSessionTemplate().getConfiguration().getEnvironment().getDataSource(), OperationFlag.Insert);
		} else {
			opLogService.logger(session, null, dataRow, getBeanClass(), OperationFlag.Insert);
		}
		onAfterRowInsert(template, dataRow);
		// The response holds the key plus every RETURN_FIELDS name with a non-empty value in
		// dataRow; for example, RETURN_FIELDS {"code"} gives {"seqno": id, "code": "A01"}. Errors
		// while reading RETURN_FIELDS are ignored.
		JSONObject response = new JSONObject();
		response.put(keyfieldName, id);
		try {
			String[] rtnfields = getReturnFields();
			if (!StringUtils.isEmpty(rtnfields)) {
				for (String rtnfield : rtnfields) {
					if (dataRow.containsKey(rtnfield) && !StringUtils.isEmpty(dataRow.get(rtnfield))) {
						Object obj = dataRow.get(rtnfield);
						response.put(rtnfield, obj);
					}
				}
			}
		} catch (Exception e) {
		}
		// With insertReturnBean set, the bean replaces the key-and-RETURN_FIELDS answer.
		if (isInsertReturnBean()) {
			return ServiceResponse.buildSuccess(TypeUtils.castToJavaBean(dataRow, this.getBeanClass()));
		}
		return ServiceResponse.buildSuccess(response);
	}

	/**
	 * 批量添加
	 * 
	 * @param jsonArray
	 * @return
	 * @throws Exception
	 */
	public JSONArray insertBatch(ServiceSession session, JSONArray jsonArray, Boolean isBatch) throws Exception {
		// With isBatch false, the rows go one by one through onInsertBatch, which throws on the
		// first failure.
		if (!isBatch) {
			return this.onInsertBatch(session, jsonArray);
		}
		return null;
	}

	/************************************** 删除扩展实现 ****************************************/

	/**
	 * 可以被重载扩展
	 * 
	 * @param session
	 * @param criteria
	 */
	protected void onBeforeDelete(ServiceSession session, Criteria criteria) {
	}

	protected int doDelete(ServiceSession session, X template, Query query, BaseCallback callback) {
		String collectionName = this.getCollectionName();
		// Returns the store's count, which onDeleteCallback and onDeleteByUniqueKeySingle compare
		// with zero before logging.
		return this.onRemoved(session, template, query, collectionName);
	}

	protected void onDeleteForEntID(ServiceSession session, JSONObject params) throws Exception {
		// After the check, the session tenant is put into the params, so it becomes one of the
		// delete conditions.
		onDifferentWarning(session, params);
		params.put(getEntname(), session.getEnt_id());
	}
	/**
	 * 推荐增加无会话入参的重载，在其它非基类方法中调用，无须传入会话独享
	 * 
	 * @param paramsObject
	 *            查询条件/更新内容/分页数据
	 * @return
	 */
	public ServiceResponse onDelete(JSONObject paramsObject) {
	    return onDelete(SpringContext.getSession(), paramsObject);
	}

	/**
	 * 删除，失败时抛出异常
	 * 
	 * @param session
	 * @param paramsObject
	 * @return
	 */
	public ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject) {
		//事务控制 删除失败时抛出异常 使得回滚
		ServiceResponse serviceResponse =  onDeleteCallback(session, paramsObject, null);
		if(!"0".equals(serviceResponse.getReturncode())) {
			// Any returncode other than "0" is raised with the response data as the message.
			throw new ServiceRuntimeException(serviceResponse.getData().toString());
		}
		return serviceResponse;
	}

	/**
	 * 以混合字段为查询条件 将在事务过程中多次调用
	 * 
	 * @param session
	 * @param callback
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	public ServiceResponse onDeleteCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		// Deletes by every parameter except the paging, sorting and projection keys and transient
		// fields, each turned into a condition by onParseParamsOne. For example, {"code":
		// "A01,A02"} with session tenant 10 deletes rows with code A01 or A02 and entId 10. Params
		// that yield no condition delete nothing and return an empty success.
		if (null == session) {
			return ServiceResponse.buildFailure(null, "50001");
		}
		if (StringUtils.isEmpty(paramsObject)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		X template = getTemplate();
		String collectionName = this.getCollectionName();
		String keyfieldName = this.getKeyfieldName();
		if (paramsObject.containsKey(collectionName)) {
			JSONArray response = new JSONArray();
			Object dataObject = paramsObject.get(collectionName);
			if (dataObject != null && dataObject instanceof List) {
				JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
				for (int i = 0; i < paramsArray.size(); i++) {
					// keyMap is rebuilt for every row of the batch.
					Map<String, Integer> keyMap = new HashMap<>();
					keyMap.put("fields", 1);
					keyMap.put("order_field", 1);
					keyMap.put("order_direction", 1);
					keyMap.put("page_no", 1);
					keyMap.put("page_size", 1);
					JSONObject params = paramsArray.getJSONObject(i);
					if (callback != null) {
						callback.onBeforeAction(params);
					}
					if (containEntId) {
						try {
							onDeleteForEntID(session, params);
						} catch (Exception e) {
							return ServiceResponse.buildFailure(session, "10000", e.getMessage());
						}
					}
					if (params.containsKey(keyfieldName)) {
						// The key value is cast to long before it becomes a condition.
						params.put(keyfieldName, TypeUtils.castToLong(params.get(keyfieldName)));
					}
					Set<String> keySet = params.keySet();
					Criteria criteria = null;
					for (String keyName : keySet) {
						if (keyMap.containsKey(keyName)) {
							continue;
						}
						if (AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) {
							continue;
						}
						// Conditions accumulate on one Criteria; for example, {"code": "A01",
						// "name": "X"} gives code = A01 and name = X.
						criteria = onParseParamsOne(criteria, keyName, params.get(keyName));

					}
					// A row that yields no condition is skipped and adds nothing to the response.
					if (criteria != null) {
						List<AnnotationService> tagPlugins = getPlugins();
						for (AnnotationService plugin : tagPlugins) {
							try {
								plugin.onAction(session, params, OperationFlag.Delete, this.getBeanClass());
							} catch (Exception e) {
								return ServiceResponse.buildFailureWithErrCode(session, "10020", new Object[]{e.getMessage()});
							}
						}
						this.onBeforeDelete(session, criteria);
						Query query = new Query(criteria);
						// Matching rows are read before the delete so that each can be logged as
						// an old row.
						List<Y> oldModelList = this.dataQuery(query);
						int n = this.doDelete(session, template, query, callback);
						if (n > 0) {
							// The response gets the row's key value, which is null when the row
							// was matched by other fields.
							response.add(params.get(keyfieldName));
							for (Y oldModel : oldModelList) {
								if (template instanceof FMybatisTemplate) {
									opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), null, this.getBeanClass(), ((FMybatisTemplate) template).getSqlSessionTemplate().getConfiguration().getEnvironment().getDataSource(), OperationFlag.Delete);
								} else {
									opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), null, this.getBeanClass(), OperationFlag.Delete);
								}
							}
						} else {
							response.add(0);
						}
					}
				}
			}
			return ServiceResponse.buildSuccess(response);
		}
		JSONObject response = new JSONObject();
		Map<String, Integer> keyMap = new HashMap<>();
		keyMap.put("fields", 1);
		keyMap.put("order_field", 1);
		keyMap.put("order_direction", 1);
		keyMap.put("page_no", 1);
		keyMap.put("page_size", 1);
		if (callback != null) {
			callback.onBeforeAction(paramsObject);
		}
		if (containEntId) {
			try {
				onDeleteForEntID(session, paramsObject);
			} catch (Exception e) {
				return ServiceResponse.buildFailure(session, "10000", e.getMessage());
			}
		}
		if (paramsObject.containsKey(keyfieldName)) {
			paramsObject.put(keyfieldName, TypeUtils.castToLong(paramsObject.get(keyfieldName)));
		}
		Set<String> keySet = paramsObject.keySet();
		Criteria criteria = null;
		for (String keyName : keySet) {
			if (keyMap.containsKey(keyName)) {
				continue;
			}
			if (AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) {
				continue;
			}
			criteria = onParseParamsOne(criteria, keyName, paramsObject.get(keyName));
		}
		if (criteria != null) {
			List<AnnotationService> tagPlugins = getPlugins();
			for (AnnotationService plugin : tagPlugins) {
				try {
					plugin.onAction(session, paramsObject, OperationFlag.Delete, this.getBeanClass());
				} catch (Exception e) {
					return ServiceResponse.buildFailureWithErrCode(session, "10020", new Object[]{e.getMessage()});
				}
			}
			// The hook can add conditions after the plugins have run.
			this.onBeforeDelete(session, criteria);
			Query query = new Query(criteria);
			List<Y> oldModelList = this.dataQuery(session,query);
			int n = this.doDelete(session, template, query, callback);
			if (n > 0) {
				// The response holds the key only when something was deleted; otherwise it is an
				// empty object.
				response.put(keyfieldName, paramsObject.get(keyfieldName));
				// One op log entry is written for each row read before the delete.
				for (Y oldModel : oldModelList) {
					if (template instanceof FMybatisTemplate) {
						opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), null, this.getBeanClass(), ((FMybatisTemplate) template).getSqlSessionTemplate().getConfiguration().getEnvironment().getDataSource(), OperationFlag.Delete);
					} else {
						opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), null, this.getBeanClass(), OperationFlag.Delete);
					}
				}
			}
		}
		return ServiceResponse.buildSuccess(response);
	}

	/************************* Excel导入导出 ******************************************/
	/**
	 * 解析文件
	 * 
	 * @param jsonparam
	 * @param file
	 * @return
	 * @throws Exception
	 */
	protected List<Map<String, Object>> onBeforeImportData(JSONObject jsonparam, MultipartFile file) throws Exception {
		// type is required. "plain" parses the data carried in the params; any other type needs an
		// uploaded file, and without one message 50018 is thrown.
		List<Map<String, Object>> dataList = null;
		String type = jsonparam.getString("type");
		if (!type.equals("plain")) {
			if (file == null) {
				throw new Exception(I18nUtil.getMessage("50018"));
			}
			dataList = FileProcessorUtils.parseFile(jsonparam, file.getInputStream());
		} else {
			dataList = FileProcessorUtils.parseFile(jsonparam);
		}
		return dataList;
	}

	/**
	 * 解析文件
	 * 
	 * @param params
	 * @param file
	 * @return
	 * @throws Exception
	 */
	protected List<Map<String, Object>> onBeforeImportData(String params, MultipartFile file) throws Exception {
		List<Map<String, Object>> dataList = null;
		// After parsing the params string, the flow is the same as the JSON form.
		JSONObject jsonparam = JSONObject.parseObject(params);
		String type = jsonparam.getString("type");
		if (!type.equals("plain")) {
			if (file == null) {
				throw new Exception(I18nUtil.getMessage("50018"));
			}
			dataList = FileProcessorUtils.parseFile(jsonparam, file.getInputStream());
		} else {
			dataList = FileProcessorUtils.parseFile(jsonparam);
		}
		return dataList;
	}

	/**
	 * 处理导入Excel 描述 params: { url: "/group/update", //如果type为plain,必须要有data参数 data:[],
	 * type:"xlsx", //xls, xlsx, plain params: { //called prefix, name, parmCount, param0,... //as
	 * parms for url请求参数 } }
	 * 
	 * @param params
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse onImportData(String params, MultipartFile file) throws Exception {
	    return onImportData(SpringContext.getSession(), params, file);
	}

	/**
	 * 处理导入Excel 描述 params: { url: "/group/update", //如果type为plain,必须要有data参数 data:[],
	 * type:"xlsx", //xls, xlsx, plain params: { //called prefix, name, parmCount, param0,... //as
	 * parms for url请求参数 } }
	 * 
	 * @param session
	 * @param params
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse onImportData(ServiceSession session, String params, MultipartFile file) throws Exception {
		ServiceResponse response = null;
		// Each parsed row goes through the throwing onUpdate, so rows need the key field, and the
		// first failure stops the import with earlier rows already updated.
		List<Map<String, Object>> dataList = this.onBeforeImportData(params, file);
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> map = dataList.get(i);
			JSONObject paramsObject = JSONObject.parseObject(JSON.toJSONString(map));
			this.onUpdate(session, paramsObject);
		}
		// The response carries an empty string; per-row results are not returned.
		response = ServiceResponse.buildSuccess("");
		return response;
	}

	/**
	 * 处理导入Excel 描述 params: { url: "/group/update", //如果type为plain,必须要有data参数 data:[],
	 * type:"xlsx", //xls, xlsx, plain params: { //called prefix, name, parmCount, param0,... //as
	 * parms for url请求参数 } }
	 * 
	 * @param session
	 * @param params
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse onImportData(ServiceSession session, JSONObject params, MultipartFile file) throws Exception {
		ServiceResponse response = null;
		List<Map<String, Object>> dataList = this.onBeforeImportData(params, file);
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> map = dataList.get(i);
			JSONObject paramsObject = JSONObject.parseObject(JSON.toJSONString(map));
			this.onUpdate(session, paramsObject);
		}
		response = ServiceResponse.buildSuccess("");
		return response;
	}

	/**
	 * xlsx，xls， data（导出后台模式）
	 * 
	 * @param params
	 * @return
	 * @throws Exception
	 */
	protected String onBeforeExportData(String params) throws Exception {
		// Hook to rewrite the export params before they are parsed; the default returns them
		// unchanged.
		return params;
	}

	/**
	 * 处理导出Excel
	 * 
	 * @param session
	 * @param params
	 * @param os
	 * @return
	 */
	public ServiceResponse onExportData(ServiceSession session, String params, OutputStream os) {
		try {
			// When a session is present, {session} in the url is expanded to the session's JSON
			// before the file is exported to os. Any failure returns code 50000 with message
			// 50019.
			JSONObject jsonparam = JSONObject.parseObject(onBeforeExportData(params));
			String type = jsonparam.getString("type");
			String url = jsonparam.getString("url");
			String jparams = jsonparam.getString("params");
			if (null != session) {
				Map<String, String> paramsMap = new HashMap<>();
				paramsMap.put("session", JSON.toJSONString(session));
				UriTemplate template = new UriTemplate(url);
				url = template.expand(paramsMap).toString();
			}
			String cols = jsonparam.getString("cols");
			String tname = jsonparam.getString("tname");
			String istree = jsonparam.getString("istree");
			String childname = jsonparam.getString("childname");
			String header = jsonparam.getString("header");
			FileProcessorUtils.exportFile(type, url, jparams, cols, tname, header, istree, childname, os);
			return ServiceResponse.buildSuccess("");
		} catch (Exception e) {
			ServiceResponse sr = new ServiceResponse();
			sr.setReturncode("50000");
			sr.setData(I18nUtil.getMessage("50019", new Object[] { e.getMessage() }, session.getLocale()));
			return sr;
		}
	}
	
	/**
	 * 处理导出Excel
	 * 
	 * @param session
	 * @param params
	 * @param os
	 * @return
	 */
	public ServiceResponse onExportDataDirect(ServiceSession session, String params, OutputStream os) {
		try {
			// Like onExportData, but the url is used as given, with no session expansion, and the
			// stack trace is printed on failure.
			JSONObject jsonparam = JSONObject.parseObject(params);
			String type = jsonparam.getString("type");
			String url = jsonparam.getString("url");
			String jparams = jsonparam.getString("params");
			String cols = jsonparam.getString("cols");
			String tname = jsonparam.getString("tname");
			String istree = jsonparam.getString("istree");
			String childname = jsonparam.getString("childname");
			String header = jsonparam.getString("header");
			FileProcessorUtils.exportFile(type, url, jparams, cols, tname, header, istree, childname, os);
			return ServiceResponse.buildSuccess("");
		} catch (Exception e) {
			e.printStackTrace();
			ServiceResponse sr = new ServiceResponse();
			sr.setReturncode("50000");
			sr.setData(I18nUtil.getMessage("50019", new Object[] { e.getMessage() }, session.getLocale()));
			return sr;
		}
	}

	/************************************** 混合操作**************************************/
	/**
	 * 保存至数据库
	 * 
	 * @param paramsObject
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse onSave(JSONObject paramsObject) throws Exception {
		return onSave(SpringContext.getSession(), paramsObject);
	}

	/**
	 * 保存至数据库
	 * 
	 * @param session
	 * @param paramsObject
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse onSave(ServiceSession session, JSONObject paramsObject) throws Exception {
		// A list under the collection name goes to onSaveBatch; anything else is treated as one
		// row whose flag picks the operation.
		Object params = paramsObject.get(this.getCollectionName());
		if (params != null && params instanceof List) {
			JSONArray dataList = paramsObject.getJSONArray(this.getCollectionName());
			return onSaveBatch(session, dataList);
		} else {
			return onSaveSingle(session, paramsObject);
		}
	}

	/**
	 * Hook that sees the whole list before it is split by flag.
	 */
	protected void onBeforeSaveBatch(ServiceSession session, JSONArray dataList) {
	}

	/**
	 * 保存至数据库
	 * 
	 * @param session
	 * @param dataList
	 * @return
	 */
	public ServiceResponse onSaveBatch(ServiceSession session, JSONArray dataList) {
		onBeforeSaveBatch(session, dataList);
		JSONArray deleteArray = new JSONArray();
		JSONArray insertArray = new JSONArray();
		JSONArray updateArray = new JSONArray();
		dataList.forEach(e -> {
			// Each element is converted to a JSONObject first, so bean elements are read by flag
			// as well.
			JSONObject dataMap = (JSONObject) JSON.toJSON(e);
			String dataFlag = getModelFlag(dataMap);
			if ("D".equalsIgnoreCase(dataFlag)) {
				deleteFilterPrimaryKey(dataMap);
				deleteArray.add(dataMap);
			} else if ("I".equalsIgnoreCase(dataFlag)) {
				insertArray.add(dataMap);
			} else if ("U".equalsIgnoreCase(dataFlag)) {
				updateArray.add(dataMap);
			}
		});
		JSONArray returnarray = new JSONArray();
		returnarray.addAll(onDeleteBatch(session, deleteArray));
		returnarray.addAll(onInsertBatch(session, insertArray));
		returnarray.addAll(onUpdateBatch(session, updateArray));
		return ServiceResponse.buildSuccess(returnarray);
	}

	public void onBeforeDeleteBatch(ServiceSession session, JSONArray dataList) {}
	/**
	 * 批量删除
	 * 
	 * @param session
	 * @param dataList
	 * @return
	 */
	public JSONArray onDeleteBatch(ServiceSession session, JSONArray dataList) {
		// The hook sees the whole list before any row is deleted, and each row then goes through
		// the throwing onDelete.
		this.onBeforeDeleteBatch(session, dataList);
		JSONArray returnarray = new JSONArray();
		for (int i = 0; i < dataList.size(); i++) {
			JSONObject dataMap = dataList.getJSONObject(i);
			returnarray.add(onDelete(session, dataMap));
		}
		return returnarray;
	}

	/**
	 * Hook over the list before any insert.
	 */
	public void onBeforeInsertBatch(ServiceSession session, JSONArray dataList) {}
	/**
	 * 批量新增
	 * 
	 * @param dataList
	 * @return
	 */
	public JSONArray onInsertBatch(JSONArray dataList) {
	    return onInsertBatch(SpringContext.getSession(), dataList);
	}

	/**
	 * 批量新增
	 * 
	 * @param session
	 * @param dataList
	 * @return
	 */
	public JSONArray onInsertBatch(ServiceSession session, JSONArray dataList) {
		// Each row goes through the throwing onInsert, so one failure ends the batch.
		this.onBeforeInsertBatch(session, dataList);
		JSONArray returnarray = new JSONArray();
		for (int i = 0; i < dataList.size(); i++) {
			JSONObject dataMap = dataList.getJSONObject(i);
			returnarray.add(onInsert(session,dataMap));
		}
		return returnarray;
	}
	
	/**
	 * Hook over the list before any update.
	 */
	public void onBeforeUpdateBatch(ServiceSession session, JSONArray dataList) {}
	/**
	 * 批量修改
	 * 
	 * @param session
	 * @param dataList
	 * @return
	 */
	public JSONArray onUpdateBatch(ServiceSession session, JSONArray dataList) {
		// Rows are updated one at a time through onUpdate, which throws on the first failure.
		this.onBeforeUpdateBatch(session, dataList);
		JSONArray returnarray = new JSONArray();
		for (int i = 0; i < dataList.size(); i++) {
			JSONObject dataMap = dataList.getJSONObject(i);
			returnarray.add(onUpdate(session,dataMap));
		}
		return returnarray;
	}
	
	/**
	 * 通过唯一键更新，间接更新不到主键自行生成，将当前生成的主键通过 collectionName =》[{key : value}]
	 * 换下来
	 * 
	 * @param paramsObject
	 * @return
	 */
	public ServiceResponse onUpdateInsertByUniqueKey(JSONObject paramsObject) {
		// A list under the collection name is processed row by row and answered with "success",
		// whatever each row gave. A single object there, or params without that key, is handled as
		// one row.
		if (paramsObject.containsKey(this.collectionName)) {
			Object dataObject = paramsObject.get(collectionName);
			if (dataObject != null && dataObject instanceof List) {
				JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
				this.onUpdateInsertByUniqueKey(paramsArray);
				return ServiceResponse.buildSuccess("success");
			} else {
				JSONObject params = TypeUtils.toJSONObj(dataObject, false, new SerializerFeature[0]);
				return this.onUpdateInsertByUniqueKeySingle(params);
			}
		} else {
			return this.onUpdateInsertByUniqueKeySingle(paramsObject);
		}
	}
	
	/**
	 * 批量按唯一键更新，更新不到时新增
	 * 
	 * @param dataList
	 */
	public void onUpdateInsertByUniqueKey( JSONArray dataList) {
		// Each element is handled separately, and the results are discarded.
		for (int i = 0; i < dataList.size(); i++) {
			JSONObject params = dataList.getJSONObject(i);
			this.onUpdateInsertByUniqueKeySingle(params);
		}
	}
	
	/**
	 * 通过唯一键更新，间接更新不到主键自行生成，将当前生成的主键通过 key : value 换下来
	 * 
	 * @param paramsObject
	 * @return
	 */
	public ServiceResponse onUpdateInsertByUniqueKeySingle(JSONObject paramsObject) {
		// Updates the row matched by the bean's unique keys, or inserts it when nothing matches.
		// Each unique key must have a value, or ServiceRuntimeException is thrown. The criteria
		// come from onParseParamsOne, so a comma value matches any of its parts. For example,
		// unique key code with params {"code": "A01", "name": "X"} and no row A01 inserts the row
		// and returns onInsert's response.
		ServiceSession session = SpringContext.getSession();
		List<String> uniqueKeys = this.getUniqueKeys();
		Map<String, Object> rtnMap = new HashMap<>();
		if (!StringUtils.isEmpty(uniqueKeys) && !uniqueKeys.isEmpty()) { // 实体类没有配置唯一键时 抛出异常
			Criteria criteria = null;
			for (String keyName : uniqueKeys) {
				// A unique key with an empty value stops the call before any read or write.
				if(StringUtils.isEmpty(paramsObject.get(keyName))) {
					throw new ServiceRuntimeException(String.format("表%1$s按唯一键修改时字段%2$s值为空", 
								this.getCollectionName(), keyName));
				}
				criteria = this.onParseParamsOne(criteria, keyName, paramsObject.get(keyName));
				rtnMap.put(keyName, paramsObject.get(keyName));
			}
			// 按唯一键修改，更新不到数据时新增
			Map<String, Integer> keyMap = new HashMap<>();
			// The primary key, and the tenant when it is sent and containEntId is set, are kept
			// out of the Update.
			keyMap.put(keyfieldName, 1);
			if (paramsObject.containsKey(getEntname()) && containEntId) {
				keyMap.put(getEntname(), 1);
			}
			// 判断数据是否已经被更新
			Y oldModel = this.dataQueryFirst(session,new Query(criteria));
			checkDataIsModify(oldModel, paramsObject);
			// initModel follows the modify check for the same reason as in onUpdateCallback.
			initModel(session, paramsObject, OperationFlag.Update);
			Update update = new Update();
			Set<String> keySet = paramsObject.keySet();
			for (String keyName : keySet) {
				if (!keyMap.containsKey(keyName) && !AbstractEntityBean.isTransientField(getBeanClass(), keyName)) {
					onAssistMap(update, paramsObject, keyName, true, false);
				}
			}
			onBeforeUpdate(session, criteria, update);
			Query query = new Query(criteria);
			// Goes straight to the store's onUpdate rather than through doUpdate.
			int n = this.onUpdate(session, this.getTemplate(), query, update, this.getCollectionName());
			// 有更新才记录日志，否则走新增
			if (n > 0) {
				if (this.getTemplate() instanceof FMybatisTemplate) {
					opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), paramsObject, this.getBeanClass(),
							((FMybatisTemplate) this.getTemplate()).getSqlSessionTemplate().getConfiguration().getEnvironment().getDataSource(),
							OperationFlag.Update);
				} else {
					opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), paramsObject, this.getBeanClass(), OperationFlag.Update);
				}
				// On success, the response holds the unique-key values that found the row.
				return ServiceResponse.buildSuccess(rtnMap);
			} else if (n <= 0) {// 没找到数据，走新增
				// With nothing updated, the same params, now carrying the update audit fields, are
				// inserted through the throwing onInsert.
				return this.onInsert(paramsObject);
			} else {
				return ServiceResponse.buildSuccess("success");
			}
		} else {
			throw new ServiceRuntimeException(String.format("表%1$s唯一键未设置", this.getCollectionName()));
		}
	}

	/**
	 * 根据唯一键，修改表中的其他字段;
	 * 唯一键配置在实体类的@UniqueKey注解的keys上
	 * 
	 * @param paramsObject
	 * @return
	 */
	public ServiceResponse onUpdateByUniqueKey(JSONObject paramsObject) {
		// Same list and single-object dispatch as onUpdateInsertByUniqueKey, but for update only.
		if (paramsObject.containsKey(this.collectionName)) {
			Object dataObject = paramsObject.get(collectionName);
			if (dataObject != null && dataObject instanceof List) {
				JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
				this.onUpdateByUniqueKey(paramsArray);
				return ServiceResponse.buildSuccess("success");
			} else {
				JSONObject params = TypeUtils.toJSONObj(dataObject, false, new SerializerFeature[0]);
				return this.onUpdateByUniqueKeySingle(params);
			}
		} else {
			return this.onUpdateByUniqueKeySingle(paramsObject);
		}
	}
	
	/**
	 * 批量按唯一键修改
	 * 
	 * @param dataList
	 */
	public void onUpdateByUniqueKey( JSONArray dataList) {
		for (int i = 0; i < dataList.size(); i++) {
			JSONObject params = dataList.getJSONObject(i);
			this.onUpdateByUniqueKeySingle(params);
		}
	}
	
	/**
	 * 根据唯一键，修改表中的其他字段;
	 * 唯一键配置在实体类的@UniqueKey注解的keys上
	 * 
	 * @param paramsObject
	 * @return
	 */
	public ServiceResponse onUpdateByUniqueKeySingle(JSONObject paramsObject) {
		// Like onUpdateInsertByUniqueKeySingle, but it never inserts; it returns the unique-key
		// values even when no row was changed.
		ServiceSession session = SpringContext.getSession();
		List<String> uniqueKeys = this.getUniqueKeys();
		Map<String, Object> rtnMap = new HashMap<>();
		if (!StringUtils.isEmpty(uniqueKeys) && !uniqueKeys.isEmpty()) { // 实体类没有配置唯一键时 抛出异常
			Criteria criteria = null;
			for (String keyName : uniqueKeys) {
				if(StringUtils.isEmpty(paramsObject.get(keyName))) {
					throw new ServiceRuntimeException(String.format("表%1$s按唯一键修改时字段%2$s值为空", 
							this.getCollectionName(), keyName));
				}
				criteria = this.onParseParamsOne(criteria, keyName, paramsObject.get(keyName));
				rtnMap.put(keyName, paramsObject.get(keyName));
			}
			Map<String, Integer> keyMap = new HashMap<>();
			keyMap.put(keyfieldName, 1);
			if (paramsObject.containsKey(getEntname()) && containEntId) {
				keyMap.put(getEntname(), 1);
			}
			// 判断数据是否已经被更新
			Y oldModel = this.dataQueryFirst(session,new Query(criteria));
			checkDataIsModify(oldModel, paramsObject);
			initModel(session, paramsObject, OperationFlag.Update);
			Update update = new Update();
			Set<String> keySet = paramsObject.keySet();
			for (String keyName : keySet) {
				if (!keyMap.containsKey(keyName) && !AbstractEntityBean.isTransientField(getBeanClass(), keyName)) {
					onAssistMap(update, paramsObject, keyName, true, false);
				}
			}
			onBeforeUpdate(session, criteria, update);
			Query query = new Query(criteria);
			// Goes through doUpdate, so overrides of doUpdate apply here.
			int n = this.doUpdate(session, this.getTemplate(), query, update, null);
			// 有更新才记录日志
			if (n > 0) {
				if (this.getTemplate() instanceof FMybatisTemplate) {
					opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), paramsObject, this.getBeanClass(),
							((FMybatisTemplate) this.getTemplate()).getSqlSessionTemplate().getConfiguration().getEnvironment().getDataSource(),
							OperationFlag.Update);
				} else {
					opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), paramsObject, this.getBeanClass(), OperationFlag.Update);
				}
			}
			return ServiceResponse.buildSuccess(rtnMap);
		} else {
			throw new ServiceRuntimeException(String.format("表%1$s唯一键未设置", this.getCollectionName()));
		}
	}

	/**
	 * 根据唯一健删除数据
	 * 
	 * @param paramsObject
	 * @return
	 */
	public ServiceResponse onDeleteByUniqueKey(JSONObject paramsObject) {
		// Same list and single-object dispatch as onUpdateInsertByUniqueKey, for deletes.
		if (paramsObject.containsKey(this.collectionName)) {
			Object dataObject = paramsObject.get(collectionName);
			if (dataObject != null && dataObject instanceof List) {
				JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
				this.onDeleteByUniqueKey(paramsArray);
				return ServiceResponse.buildSuccess("success");
			} else {
				JSONObject params = TypeUtils.toJSONObj(dataObject, false, new SerializerFeature[0]);
				return this.onDeleteByUniqueKeySingle(params);
			}
		} else {
			return this.onDeleteByUniqueKeySingle(paramsObject);
		}
	}
	
	/**
	 * 批量按唯一键删除
	 * 
	 * @param dataList
	 */
	public void onDeleteByUniqueKey( JSONArray dataList) {
		for (int i = 0; i < dataList.size(); i++) {
			JSONObject params = dataList.getJSONObject(i);
			this.onDeleteByUniqueKeySingle(params);
		}
	}
	
	/**
	 * 根据唯一健删除数据
	 * 
	 * @param paramsObject
	 * @return
	 */
	public ServiceResponse onDeleteByUniqueKeySingle(JSONObject paramsObject) {
		// Deletes the rows matched by the unique keys, each of which must have a value. Unlike
		// onDeleteCallback, no plugins run, and the op log records only the first matching row,
		// read before the delete.
		ServiceSession session = SpringContext.getSession();
		List<String> uniqueKeys = this.getUniqueKeys();
		Map<String, Object> rtnMap = new HashMap<>();
		if (!StringUtils.isEmpty(uniqueKeys) && !uniqueKeys.isEmpty()) { // 实体类没有配置唯一键时 抛出异常
			Criteria criteria = null;
			for (String keyName : uniqueKeys) {
				if(StringUtils.isEmpty(paramsObject.get(keyName))) {
					throw new ServiceRuntimeException(String.format("表%1$s按唯一键修改时字段%2$s值为空", 
							this.getCollectionName(), keyName));
				}
				criteria = this.onParseParamsOne(criteria, keyName, paramsObject.get(keyName));
				rtnMap.put(keyName, paramsObject.get(keyName));
			}
			this.onBeforeDelete(session, criteria);
			Query query = new Query(criteria);
			Y oldModel = (Y) this.dataQueryFirst(query);
			int n = this.doDelete(session, this.getTemplate(), query, null);
			// 有删除的数据才记录日志
			if (n > 0) {
				if (this.getTemplate() instanceof FMybatisTemplate) {
					opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), null, this.getBeanClass(),
							((FMybatisTemplate) this.getTemplate()).getSqlSessionTemplate().getConfiguration().getEnvironment().getDataSource(),
							OperationFlag.Delete);
				} else {
					opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), null, this.getBeanClass(), OperationFlag.Delete);
				}
			}
			return ServiceResponse.buildSuccess(rtnMap);
		} else {
			throw new ServiceRuntimeException(String.format("表%1$s唯一键未设置", this.getCollectionName()));
		}
	}
	
	/**
	 * 根据唯一健判断数据是新增，删除或更新
	 * 
	 * @param paramsObject
	 * @return
	 */
	public ServiceResponse onSaveByUniqueKey(JSONObject paramsObject) {
		// A list is sorted by flag as in onSaveBatch, so D rows still need a key value to pass
		// deleteFilterPrimaryKey even though they are then deleted by unique key. Inserts go
		// through onInsertBatch and updates by unique key; the per-row results are dropped, and
		// "success" is returned.
		if (paramsObject.containsKey(this.collectionName)) {
			Object dataObject = paramsObject.get(collectionName);
			if (dataObject != null && dataObject instanceof List) {
				JSONArray dataList = paramsObject.getJSONArray(this.getCollectionName());
				JSONArray deleteArray = new JSONArray();
				JSONArray insertArray = new JSONArray();
				JSONArray updateArray = new JSONArray();
				dataList.forEach(e -> {
					JSONObject dataMap = (JSONObject) JSON.toJSON(e);
					String dataFlag = getModelFlag(dataMap);
					if ("D".equalsIgnoreCase(dataFlag)) {
						this.deleteFilterPrimaryKey(dataMap);
						deleteArray.add(dataMap);
					} else if ("I".equalsIgnoreCase(dataFlag)) {
						insertArray.add(dataMap);
					} else if ("U".equalsIgnoreCase(dataFlag)) {
						updateArray.add(dataMap);
					}
				});
				// Deletes run first, then inserts, then updates.
				this.onDeleteByUniqueKey(deleteArray);
				this.onInsertBatch(insertArray);
				this.onUpdateByUniqueKey(updateArray);
				return ServiceResponse.buildSuccess("success");
			} else {
				JSONObject params = TypeUtils.toJSONObj(dataObject, false, new SerializerFeature[0]);
				return this.onSaveByUniqueKeySingle(params);
			}
		} else {
			return this.onSaveByUniqueKeySingle(paramsObject);
		}
	}
	
	/**
	 * 根据唯一健判断数据是新增，删除或更新
	 * 
	 * @param paramsObject
	 * @return
	 */
	public ServiceResponse onSaveByUniqueKeySingle(JSONObject paramsObject) {
		String dataFlag = getModelFlag(paramsObject);
		// Flags are compared case-sensitively here, unlike in onSaveSingle; for example, "i" falls
		// through to a query.
		if ("I".equals(dataFlag)) {
			return onInsert(paramsObject);
		} else if ("D".equals(dataFlag)) {
			return onDeleteByUniqueKeySingle(paramsObject);
		} else if ("U".equals(dataFlag)) {
			return onUpdateByUniqueKeySingle(paramsObject);
		} else {
			// A row with no I, D or U flag is run as a query on the thread's session.
			return onQuery(paramsObject);
		}
	}

	/**
	 * 根据标记，判断当前单点数据属于新增、更新、删除还是查询
	 * 
	 * @param paramsObject
	 *            参数
	 * @return
	 */
	public ServiceResponse onSaveSingle(ServiceSession session, JSONObject paramsObject) {
		String dataFlag = getModelFlag(paramsObject);
		// A D row must pass deleteFilterPrimaryKey before the delete; a row with no flag is run as
		// a query.
		if ("I".equalsIgnoreCase(dataFlag)) {
			return onInsert(session, paramsObject);
		} else if ("U".equalsIgnoreCase(dataFlag)) {
			return onUpdate(session, paramsObject);
		} else if ("D".equalsIgnoreCase(dataFlag)) {
			this.deleteFilterPrimaryKey(paramsObject);
			return onDelete(session, paramsObject);
		} else {
			return onQuery(session, paramsObject);
		}
	}

	/************************************** 转换服务 ****************************************/
	public Query transformJSON(JSONObject paramsObject,Map<String, Integer> keyMap) {
		// Builds a Query from the params with the caller's excluded keys; no paging or sorting is
		// applied.
		List<Criteria> criteriaList = this.convertHandler.onConvert(paramsObject, keyMap, this.getBeanClass());
		Query query = new Query();
		query = this.convertHandler.baseCreateQuery(query, criteriaList);
		return query;
	}
	
	public Query transformJSON(JSONObject paramsObject) {
		// Same as above, with the default paging, sorting and projection keys excluded.
		Map<String, Integer> keyMap = new HashMap<>();
		keyMap.put("fields", 1);
		keyMap.put("order_field", 1);
		keyMap.put("order_direction", 1);
		keyMap.put("page_no", 1);
		keyMap.put("page_size", 1);
		List<Criteria> criteriaList = this.convertHandler.onConvert(paramsObject, keyMap, this.getBeanClass());
		Query query = new Query();
		query = this.convertHandler.baseCreateQuery(query, criteriaList);
		return query;
	}
	
	public String getBeanEntCol() {
		// Other templates use the tenant field name as it is. A MyBatis template returns the bean
		// column that equals that name with case ignored, so if the list holds "ENTID", that
		// spelling is returned; otherwise it falls back to the field name.
		if (!(this.getTemplate() instanceof FMybatisTemplate)) {
			return this.getEntname();
		}
		StringBuffer sb = new StringBuffer();
		((FMybatisTemplate) this.getTemplate()).fetchAllDeclaredField(this.getBeanClass(), sb);
		String[] cols = sb.toString().split(",");
		for (String col : cols) {
			if (col.equalsIgnoreCase(this.getEntname())) {
				return col;
			}
		}
		return this.getEntname();
	}
	
	/**
	 * 删除时，按collectionName,keyfieldName对传入的参数进行过滤校验，无有效值时抛出异常，防止传入其它的值对除主键以外的表字段为空的数据进行删除
	 * @param paramsObject
	 */
	public void deleteFilterPrimaryKey(JSONObject paramsObject) {
		// The filter keeps only values named like the collection or the key field, with case
		// ignored, and treats an empty string as null. When nothing remains, the row is refused
		// with message 10024, so a delete row must carry a key value.
		paramsObject = (JSONObject)TypeUtils.filter(paramsObject, new ValueFilter() {
			@Override
			public Object process(Object object, String name, Object value) {
				if (!name.equalsIgnoreCase(getCollectionName()) && !name.equalsIgnoreCase(getKeyfieldName())) {
					return null;
				}
				if (value != null && value instanceof String && value.toString().isEmpty()) {
					value = null;
				}
				return value;
			}
		});
		if (StringUtils.isEmpty(paramsObject) || paramsObject.size()==0) {
			throw new ServiceRuntimeException(I18nUtil.getMessage("10024"));
		}
	}
	
	/**
	 * 判断数据是否被更改
	 * @param oldModel 
	 * @param newJson
	 */
	public void checkDataIsModify(Y oldModel, JSONObject newJson) {
		// Runs only after setCheckDataIsModify(true). The first @ModifyTime field, subclass first,
		// is compared between the stored row and the params as a Long or a Date. If both values
		// are present and differ, 50027 is thrown; if either is missing, the check passes. For
		// example, stored modifydate 1000 with 999 sent fails, while sending none passes. Read
		// errors are printed and skip the check.
		if (isCheckDataIsModify) {
			List<Field> fieldList = getFieldList();
			// 查找修改时间字段
			Field field = fieldList.stream().filter(f -> f.isAnnotationPresent(ModifyTime.class)).findFirst()
					.orElse(null);
			if (!StringUtils.isEmpty(field)) {
				String fieldName = field.getName();// 字段名
				Object obj = null;
				try {
					obj = AbstractEntityBean.getFieldValue(getBeanClass(), oldModel, fieldName);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// Fields of other types are not compared.
				Class<?> type = field.getType();
				if (type == Long.class || type == long.class) {
					Long oldValue = (Long) obj;
					Long newValue = newJson.getLong(fieldName);
					if (!StringUtils.isEmpty(oldValue) && !StringUtils.isEmpty(newValue)) {
						if (!oldValue.equals(newValue)) {
							throw new ServiceRuntimeException(I18nUtil.getMessage("50027"));
						}
					}
				} else if (type == Date.class) {
					Date oldValue = (Date) obj;
					Date newValue = newJson.getDate(fieldName);
					if (!StringUtils.isEmpty(oldValue) && !StringUtils.isEmpty(newValue)) {
						if (!oldValue.equals(newValue)) {
							throw new ServiceRuntimeException(I18nUtil.getMessage("50027"));
						}
					}
				}
			}
		}
	}
	
	/**
	 * 获取所有字段，包括父类
	 * @return
	 */
	private List<Field> getFieldList(){
		// Collects the declared fields of the bean class first, then those of each superclass up
		// to Object, static fields included.
		Class<?> tempClass = getBeanClass();
		// DeclaredFields为类声明的所有字段
		List<Field> fieldList = new ArrayList<>();
		while (tempClass != null) {
			fieldList.addAll(Arrays.asList(tempClass.getDeclaredFields()));
			tempClass = tempClass.getSuperclass();
		}
		return fieldList;
	}
	
}
