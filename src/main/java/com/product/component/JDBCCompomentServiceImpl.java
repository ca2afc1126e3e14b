/*
 * Generic service base that stores and reads one entity type X through an FMybatisTemplate, while
 * callers build filters with Mongo-style Query, Criteria and Update objects. Reads pass through
 * the dataQuery and dataQueryFirst overloads, which fill in the session from SpringContext, this
 * service's collection name and the resolved bean class, then hand off to the TemplateQuery built
 * in the constructor. The count, aggregate, insert, update, upsert and delete hooks each call
 * onSetContext on the template with the session first, then pass mycatState along with the call.
 * Bean and list overloads turn their input into a JSONObject, wrapping lists under the collection
 * name, before calling the JSON-based methods.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.product.annotation.ReferQueryImpl;
import com.product.annotation.ReferServiceImpl;
import com.product.annotation.UniqueKeyImpl;
import com.product.annotation.VerificationImpl;
import com.product.exception.ServiceException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.AbstractEntityBean;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.query.StorageQuery;
import com.product.query.TemplateQuery;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;
import com.product.util.TypeUtils;
import com.shiji.core.enums.AggregateFunc;
import com.shiji.core.util.I18nUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Subclasses must bind X to a concrete entity class, since beanClass is read from the subclass's
 * type argument, and must implement onBeforeRowInsert for upserts.
 */
public abstract class JDBCCompomentServiceImpl<X> extends BaseCompomentServiceImpl<FMybatisTemplate,X> {
	
	/**
	 * Spring injects this field after construction, so it is still null inside the constructor;
	 * the refer-service plugin reads it only when its getTemplate runs, which is after injection.
	 */
	@Autowired
	protected RestTemplate restTemplate;
	
	/**
	 * Set once by the constructor; every storage hook in this class receives it through
	 * getTemplate.
	 */
	private FMybatisTemplate mybatisTemplate;
	
	/**
	 * When true, onUpsert and onUpsertd fall back to an insert if the update matched no rows.
	 */
	private boolean upsert = true;
	
	/**
	 * Passed unchanged as an extra argument to every template call made here; it defaults to 0.
	 */
	private int mycatState = 0;
	

	/**
	 * Page size used by both dataQueryTotalPage overloads, so they return at most 999999 rows.
	 */
	private int maxCount=999999;

	/**
	 * Built once by onInitDataQuery during construction; all dataQuery and dataQueryFirst
	 * overloads read it through getDataQuery.
	 */
	protected TemplateQuery dataQuery;

	
	@Override
	public FMybatisTemplate getTemplate() {
		return mybatisTemplate;
	}
	
	/**
	 * Runs from the constructor, so a subclass override runs before the subclass's own field
	 * initializers.
	 */
	public void initUpsert()  {
		setUpsert(true);
	}
	
	
	public void setMycatState(int mycatState) {
		this.mycatState = mycatState;
	}
	
	public int getMycatState() {
		return mycatState;
	}

	/**
	 * The field initializer runs after the super constructor returns, so beanClass is still null
	 * while BaseCompomentServiceImpl's constructor runs; if X is left unbound, GenericTypeResolver
	 * returns null.
	 */
	@SuppressWarnings("unchecked")
	final Class<X> beanClass = (Class<X>) GenericTypeResolver.resolveTypeArgument(getClass(),   
			JDBCCompomentServiceImpl.class);

	@Override
	protected Class<X> getBeanClass(){   
		return beanClass;
	}
	
	@Autowired
	protected BatchInsService batchInsService;
	
	@Autowired
	protected BatchUptService batchUptService;
	

	protected String getMasterSlaveKey() throws IllegalArgumentException, IllegalAccessException {
		return getMasterSlaveKey(null);
	}
	
	/**
	 * Reads the MASTER_SLAVE_KEY field by reflection; get(null) needs that field to be static. A
	 * null argument means this service's own bean class.
	 */
	protected String getMasterSlaveKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {
		return (String) AbstractEntityBean.fetchDeclaredField(cl==null?getBeanClass():cl,"MASTER_SLAVE_KEY").get(null);
	}
	
	/**
	 * Called from the constructor before its four plugins are added, so StorageQuery receives the
	 * plugin collection as it stands at that point.
	 */
	protected void onInitDataQuery(FMybatisTemplate mybatisTemplate) {
		this.dataQuery = StorageQuery.with(mybatisTemplate,getPlugins());
	}
	
	protected TemplateQuery getDataQuery() {
		return dataQuery;
	}
	
	public  X viewWithBean(Long Id) {
		X bean = dataQueryById(Id);
		return bean;
	}
	

	/**
	 * Builds an equality filter on the key field, e.g. key field "id" and Id 7 gives where id is
	 * 7, and returns the first match for the current session.
	 */
	public X dataQueryById(Long Id) {
		Criteria criteria = Criteria.where(getKeyfieldName()).is(Id);
		Query query = new Query(criteria);
		return dataQueryFirst(SpringContext.getSession(),query);
	}
	
	@Override
	public X dataQueryFirst(Query query) {
		return dataQueryFirst(SpringContext.getSession(),query);
	}
	
	@Override
	public X dataQueryFirst(ServiceSession session, Query query) {
		return dataQueryFirst(session,query,getCollectionName(),getBeanClass());
	}
	
	/**
	 * 优先直接查询 不会去查询入参转查询条件映射
	 * @param paramsObject
	 * @return
	 */
	public X dataQueryFirst(JSONObject paramsObject) {
		return dataQueryFirst(SpringContext.getSession(),paramsObject);
	}
	
	/**
	 * 优先直接查询 不会去查询入参转查询条件映射
	 * @param session
	 * @param paramsObject
	 * @return
	 */
	public X dataQueryFirst(ServiceSession session, JSONObject paramsObject) {
		return dataQueryFirst(session, paramsObject, getCollectionName(),getBeanClass());
	}
	
	/**
	 * 优先直接查询 不会去查询入参转查询条件映射
	 * @param paramsObject
	 * @return
	 */
	public <T> T dataQueryFirst(JSONObject paramsObject,Class<T> classzz) {
		return dataQueryFirst(SpringContext.getSession(),paramsObject,classzz);
	}
	
	/**
	 * 优先直接查询 不会去查询入参转查询条件映射
	 * @param session
	 * @param paramsObject
	 * @return
	 */
	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject,Class<T> classzz) {
		// The collection is fixed to this service's, but the caller chooses the result class, so
		// rows can be mapped to types other than X.
		return getDataQuery().queryFirst(session, paramsObject, getCollectionName(),classzz);
	}
	
	/**
	 * 优先直接查询 不会去查询入参转查询条件映射
	 * @param paramsObject
	 * @return
	 */
	public <T> T dataQueryFirst(JSONObject paramsObject,String collectionName,Class<T> classzz) {
		return dataQueryFirst(SpringContext.getSession(),paramsObject,collectionName,classzz);
	}
	
	/**
	 * 优先直接查询 不会去查询入参转查询条件映射
	 * @param session
	 * @param paramsObject
	 * @return
	 */
	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject,String collectionName,Class<T> classzz) {
		return getDataQuery().queryFirst(session, paramsObject, collectionName,classzz);
	}
	
	
	public <T> T dataQueryFirst(ServiceSession session, Query query,String collectionName,Class<T> classzz) {
		return getDataQuery().queryFirst(session, query, collectionName,classzz);
	}
	
	
	/**
	 * Changes the caller's query in place: an unpaged Pageable, limit 0 and skip 0 together remove
	 * any paging, so every matching row is returned.
	 */
	public List<X> dataQueryTotal(Query query) {
		query.with(Pageable.unpaged());
		query.limit(0);
		query.skip(0);
		return dataQuery(SpringContext.getSession(),query);
	}
	
	public List<X> dataQueryTotal(JSONObject paramsObject) {
		// Unlike dataQuery(JSONObject), this calls the five-argument query with an explicit false
		// as its last argument.
		return getDataQuery().query(SpringContext.getSession(),paramsObject,getCollectionName(),getBeanClass(),false);
	}
	
	public List<X> dataQueryTotalPage(Query query) {
		// Replaces any paging on the caller's query with page 0 of maxCount rows, so it skips 0
		// and returns at most 999999 rows.
		query.with(PageRequest.of(0, maxCount));
		return dataQuery(SpringContext.getSession(),query);
	}
	
	public List<X> dataQueryTotalPage(JSONObject paramsObject) {
		// The clone keeps page_no and page_size out of the caller's object; the page number here
		// is 1-based, while PageRequest above is 0-based.
		JSONObject queryJson = paramsObject.clone();
		queryJson.put("page_no", 1);
		queryJson.put("page_size", maxCount);
		return dataQuery(queryJson);
	}
	
	@Override
	public List<X> dataQuery(Query query) {
		return dataQuery(SpringContext.getSession(),query);
	}

	@Override
	public List<X> dataQuery(ServiceSession session, Query query) {
		return dataQuery(session,query,getCollectionName(),getBeanClass());
	}
	
	public List<X> dataQuery(JSONObject paramsObject) {
		return dataQuery(SpringContext.getSession(),paramsObject);
	}
	
	public List<X> dataQuery(ServiceSession session,JSONObject paramsObject) {
		return dataQuery(session,paramsObject,getCollectionName(),getBeanClass());
	}
	
	
	public <T> List<T> dataQuery(JSONObject paramsObject,Class<T> classzz) {
		return dataQuery(SpringContext.getSession(),paramsObject,classzz);
	}
	
	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject,Class<T> classzz) {
		return getDataQuery().query(session, paramsObject, getCollectionName(),classzz);
	}
	
	public <T> List<T> dataQuery(JSONObject paramsObject,String collectionName,Class<T> classzz) {
		return dataQuery(SpringContext.getSession(),paramsObject,collectionName,classzz);
	}
	
	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject,String collectionName,Class<T> classzz) {
		return getDataQuery().query(session, paramsObject, collectionName,classzz);
	}
	
	public <T> List<T> dataQuery(Query query,String collectionName,Class<T> classzz) {
		return dataQuery(SpringContext.getSession(),query,collectionName,classzz);
	}
	
	/**
	 * All Query-based list overloads end here, with session, collection and class given
	 * explicitly.
	 */
	public <T> List<T> dataQuery(ServiceSession session, Query query,String collectionName,Class<T> classzz) {
		return getDataQuery().query(session, query, collectionName,classzz);
	}
	
	
	public X viewWithBean(JSONObject paramsObject) {
		return viewWithBean(SpringContext.getSession(),paramsObject);
	}
	
	public X viewWithBean(ServiceSession session,JSONObject paramsObject) {
		// Maps the first match to the bean class; the JSON params are used directly as query
		// input.
		X dataBean = dataQueryFirst(session,paramsObject,getBeanClass());
		return dataBean;
	}
	 
	
	/**
	 * Wraps the bean under the collection name; when nothing matches, the key is still put, with a
	 * null bean.
	 */
	public ServiceResponse view(ServiceSession session,JSONObject paramsObject) {
		X bean = viewWithBean(session,paramsObject);
		JSONObject json = new JSONObject();
		json.put(getCollectionName(), bean);
		return ServiceResponse.buildSuccess(json);
	}
	
	public ServiceResponse view(JSONObject paramsObject) {
		return view(SpringContext.getSession(),paramsObject);
	}

	
	/**
	 * Order matters: super sets the collection and key names, then the template is stored before
	 * onInitDataQuery uses it, then the upsert default is set, then four plugins are added in
	 * turn.
	 */
	public JDBCCompomentServiceImpl(FMybatisTemplate mybatisTemplate, String collectionName,String keyfieldName) {
		super(collectionName,keyfieldName);
		this.mybatisTemplate = mybatisTemplate;
		// Lets the anonymous plugin classes reach this instance's template and restTemplate.
		JDBCCompomentServiceImpl<X> self = this;
		onInitDataQuery(this.mybatisTemplate);
		initUpsert();
		
		// Added with no overridden members.
		VerificationImpl verificationPlugin = new VerificationImpl(){

		};
		
		addPlugins(verificationPlugin);
		
		// Reads use this service's template; each value get or set is first offered to
		// onAnnotationGet or onAnnotationSet.
		ReferQueryImpl<FMybatisTemplate> referQueryPlugin = new ReferQueryImpl<FMybatisTemplate>(){

			@Override
			protected FMybatisTemplate getTemplate() {
				return self.getTemplate();
			}
			
			@Override
			public void onValueSet(Object targetObject,String fieldname,Object fieldValue) {
				//注解值赋值
				Object response = JDBCCompomentServiceImpl.this.onAnnotationSet(targetObject,fieldname,fieldValue);
				// A non-null return from onAnnotationSet skips the plugin's own assignment, so an
				// override that assigns the value itself must return non-null.
				if(response==null) {
					super.onValueSet(targetObject,fieldname,fieldValue);
				}
			}
			
			@Override
			public Object onValueGet(Object targetObject,String fieldname) {
				//注解值获得
				Object response = JDBCCompomentServiceImpl.this.onAnnotationGet(targetObject,fieldname);
				// A null from onAnnotationGet falls back to the plugin's default lookup; any
				// non-null value is returned as is.
				if(response == null) {
					response = super.onValueGet(targetObject,fieldname);
				}
				return response;
			}
		};
		addPlugins(referQueryPlugin);
		
		// Same get and set delegation as the refer-query plugin, but its template is the
		// RestTemplate, read at call time.
		ReferServiceImpl<RestTemplate> referServicePlugin = new ReferServiceImpl<RestTemplate>(){

			@Override
			protected RestTemplate getTemplate() {
				return self.restTemplate;
			}
			
			@Override
			public void onValueSet(Object targetObject,String fieldname,Object fieldValue) {
				//注解值赋值
				Object response = JDBCCompomentServiceImpl.this.onAnnotationSet(targetObject,fieldname,fieldValue);
				if(response==null) {
					super.onValueSet(targetObject,fieldname,fieldValue);
				}
			}
			
			@Override
			public Object onValueGet(Object targetObject,String fieldname) {
				//注解值获得
				Object response = JDBCCompomentServiceImpl.this.onAnnotationGet(targetObject,fieldname);
				if(response==null) {
					response = super.onValueGet(targetObject,fieldname);
				}
				return response;
			}
			
		};
		addPlugins(referServicePlugin);
		
		// Works on the same FMybatisTemplate as the other storage plugins.
		UniqueKeyImpl<FMybatisTemplate> uniqueKeyPlugin = new UniqueKeyImpl<FMybatisTemplate>() {

			@Override
			protected FMybatisTemplate getTemplate() {
				return self.getTemplate();
			}
			
		};
		addPlugins(uniqueKeyPlugin);
	}
	
	/**
	 * The default returns null, so every plugin does its own assignment; override and return
	 * non-null to take over a field.
	 */
	public Object onAnnotationSet(Object targetObject,String fieldname,Object fieldValue) {
		return null;
	}
	
	/**
	 * The default returns null, so plugins fall back to their own value lookup.
	 */
	public Object onAnnotationGet(Object targetObject,String fieldname) {
		return null;
	}
	
	
	public boolean isUpsert() {
		return upsert;
	}
	public void setUpsert(boolean upsert) {
		this.upsert = upsert;
	}	
	
	@Override
	protected long onCount(ServiceSession session,FMybatisTemplate template,Query query,String collectionName) {
		template.onSetContext(session);
		System.out.println(query.toString());
		return template.count(query, collectionName,getMycatState(),getBeanClass());
	}
	
	
	/**
	 * Uses the current session, this service's template and collection.
	 */
	public Long count(Query query) {
		ServiceSession session= SpringContext.getSession();
		FMybatisTemplate template = this.getTemplate();
		String collectionName = getCollectionName();
		return onCount(session,template,query,collectionName);
	}
	
	
	public Long count(JSONObject jsonObject) {
		// transformJSON turns the JSON params into the Query that is counted.
		Query query = transformJSON(jsonObject);
		return count(query);
	}
	
	/**
	 * Shared by max, min, avg and sum; only the AggregateFunc differs.
	 */
	protected Object aggregateCalc(ServiceSession session,FMybatisTemplate template,Query query,String collectionName,String fieldName,AggregateFunc aggregateFunc) {
		template.onSetContext(session);
		return template.aggregateCalc(query, collectionName,getMycatState(),getBeanClass(),fieldName,aggregateFunc);
	}
	
	/**
	 * 计算最大值
	 * @param jsonObject
	 * @param fieldName
	 * @return
	 */
	public Object max(JSONObject jsonObject,String fieldName) {
		// StringUtils.isEmpty treats both null and "" as empty, so the call returns null without
		// touching the store or transforming the JSON.
		if(!StringUtils.isEmpty(fieldName)) {
			Query query = transformJSON(jsonObject);
			return aggregateCalc(SpringContext.getSession(),this.getTemplate(),query,getCollectionName(),fieldName,AggregateFunc.MAX);
		}else {
			return null;
		}
	}
	
	/**
	 * 计算最大值
	 * @param query
	 * @param fieldName
	 * @return
	 */
	public Object max(Query query,String fieldName) {
		// Takes a prepared Query, so no transformJSON step; same empty-field guard.
		if(!StringUtils.isEmpty(fieldName)) {
			return aggregateCalc(SpringContext.getSession(),this.getTemplate(),query,getCollectionName(),fieldName,AggregateFunc.MAX);
		}else {
			return null;
		}
	}
	
	/**
	 * 计算最小值
	 * @param jsonObject
	 * @param fieldName
	 * @return
	 */
	public Object min(JSONObject jsonObject,String fieldName) {
		// Same guard and flow as max, with AggregateFunc.MIN.
		if(!StringUtils.isEmpty(fieldName)) {
			Query query = transformJSON(jsonObject);
			return aggregateCalc(SpringContext.getSession(),this.getTemplate(),query,getCollectionName(),fieldName,AggregateFunc.MIN);
		}else {
			return null;
		}
	}
	
	/**
	 * 计算最小值
	 * @param query
	 * @param fieldName
	 * @return
	 */
	public Object min(Query query,String fieldName) {
		if(!StringUtils.isEmpty(fieldName)) {
			return aggregateCalc(SpringContext.getSession(),this.getTemplate(),query,getCollectionName(),fieldName,AggregateFunc.MIN);
		}else {
			return null;
		}
	}
	
	/**
	 * 计算平均值
	 * @param jsonObject
	 * @param fieldName
	 * @return
	 */
	public Object avg(JSONObject jsonObject,String fieldName) {
		// Same guard and flow as max, with AggregateFunc.AVG.
		if(!StringUtils.isEmpty(fieldName)) {
			Query query = transformJSON(jsonObject);
			return aggregateCalc(SpringContext.getSession(),this.getTemplate(),query,getCollectionName(),fieldName,AggregateFunc.AVG);
		}else {
			return null;
		}
	}
	
	/**
	 * 计算平均值
	 * @param query
	 * @param fieldName
	 * @return
	 */
	public Object avg(Query query,String fieldName) {
		if(!StringUtils.isEmpty(fieldName)) {
			return aggregateCalc(SpringContext.getSession(),this.getTemplate(),query,getCollectionName(),fieldName,AggregateFunc.AVG);
		}else {
			return null;
		}
	}
	
	/**
	 * 计算总和
	 * @param jsonObject
	 * @param fieldName
	 * @return
	 */
	public Object sum(JSONObject jsonObject,String fieldName) {
		// Same guard and flow as max, with AggregateFunc.SUM.
		if(!StringUtils.isEmpty(fieldName)) {
			Query query = transformJSON(jsonObject);
			return aggregateCalc(SpringContext.getSession(),this.getTemplate(),query,getCollectionName(),fieldName,AggregateFunc.SUM);
		}else {
			return null;
		}
	}
	
	/**
	 * 计算总和
	 * @param query
	 * @param fieldName
	 * @return
	 */
	public Object sum(Query query,String fieldName) {
		if(!StringUtils.isEmpty(fieldName)) {
			return aggregateCalc(SpringContext.getSession(),this.getTemplate(),query,getCollectionName(),fieldName,AggregateFunc.SUM);
		}else {
			return null;
		}
	}
	
	
	@Override
	protected <T> List<T> onFind(ServiceSession session,FMybatisTemplate template,Query query,Class<T> entityClass,String collectionName) {
		template.onSetContext(session);
		return  template.select(query, entityClass,collectionName,getMycatState());
	}
	
	protected <T> T onFindOne(ServiceSession session,FMybatisTemplate template,Query query,Class<T> entityClass,String collectionName) {
		template.onSetContext(session);
		return template.selectOne(query, entityClass,collectionName,getMycatState());
	}
	
	/**
	 * Builds the row to insert when an upsert's update matches nothing; onDefaultRowInsert is a
	 * ready-made implementation a subclass can return.
	 */
	protected abstract Document onBeforeRowInsert(Query query, Update update);
	
	/**
	 * Merges $set, then $setOnInsert, then the query criteria, with later keys overwriting earlier
	 * ones: $set {name:"a"}, $setOnInsert {name:"b"} and query {code:"X"} give {name:"b",
	 * code:"X"}. Only equality criteria contribute plain values.
	 */
	protected Document onDefaultRowInsert(Query query, Update update) {
		Document dbInsert = new Document();
		
		Document dbUpdateObject = update.getUpdateObject();
		Object oDataSet = dbUpdateObject.get("$set");
		Object oDataInsert = dbUpdateObject.get("$setOnInsert");
		if(oDataSet!=null&&oDataSet instanceof Document) {
			dbInsert.putAll((Document)oDataSet);
		}
		if(oDataInsert!=null&&oDataInsert instanceof Document) {
			dbInsert.putAll((Document)oDataInsert);
		}
		
		dbInsert.putAll(query.getQueryObject());
		return dbInsert;
	}
	
	@Override
	protected int onUpsertd(ServiceSession session,FMybatisTemplate template,Query query, Update update,String collectionName) {
		template.onSetContext(session);
		int n = template.update(query, update, collectionName,getMycatState());
		if(n<=0&&isUpsert()) {
			Document dbInsert = onBeforeRowInsert(query, update);
			n = (int)template.insert(dbInsert,collectionName,getMycatState());
		}
		return n;
	}
	
	@Override
	protected void  onUpsert(ServiceSession session,FMybatisTemplate template,Query query, Update update, String collectionName) {
		template.onSetContext(session);
		int n = template.update(query, update, collectionName,getMycatState());
		if(n<=0&&isUpsert()) {
			Document dbInsert = onBeforeRowInsert(query, update);
			template.insert(dbInsert,collectionName,getMycatState());
		}
	}

	

	@Override
	protected int onUpdate(ServiceSession session,FMybatisTemplate template,Query query, Update update,String collectionName) {
		template.onSetContext(session);
		return template.update(query, update, collectionName,getMycatState());
	}

	@Override
	protected void onInsert(ServiceSession session,FMybatisTemplate template,JSONObject dataRow,String collectionName) {
		template.onSetContext(session);
		 template.insert(dataRow,collectionName,getMycatState());
	}

	@Override
	protected int onInsertd(ServiceSession session,FMybatisTemplate template,JSONObject dataRow,String collectionName) {
		template.onSetContext(session);
		return (int) template.insert(dataRow,collectionName,getMycatState());
	}

	
	/**
	 * Public entry using the current session, own template and collection; it returns the number
	 * of deleted rows as an int.
	 */
	public int onRemoved(Query query) {
		return onRemoved(SpringContext.getSession(),this.getTemplate(),query,getCollectionName());
	}

	@Override
	protected int onRemoved(ServiceSession session,FMybatisTemplate template,Query query,String collectionName) {
		template.onSetContext(session);
		return (int) template.delete(query,collectionName,getMycatState());
	}
	
	
	@Override
	protected void onRemove(ServiceSession session,FMybatisTemplate template,Query query,String collectionName) {
		template.onSetContext(session);
		template.delete(query,collectionName,getMycatState());
	}

	
	/**
	 * Requires the key field in the params, otherwise it throws ServiceException 10005; it also
	 * filters by the session's entId, e.g. key "id" with value 5 and ent 100 gives where id is 5
	 * and entId is 100.
	 */
	protected X getBeanById(ServiceSession session,FMybatisTemplate template,JSONObject paramsObject) throws Exception {
		if (!paramsObject.containsKey(getKeyfieldName())) {
			throw new ServiceException("10005", "dependency {0} is illegal key",new Object[]{getKeyfieldName()});
		}
		Criteria criteria = Criteria.where(getKeyfieldName()).is(paramsObject.get(getKeyfieldName())).and("entId").is(session.getEnt_id());
		Query query = new Query(criteria);
		return template.selectOne(query, getBeanClass(),getCollectionName(),getMycatState());
	}
	
	
	

	@Override
	public String onBeforeExportData(String params) throws Exception {
		JSONObject jsonparam = JSONObject.parseObject(params);
		String tag = jsonparam.getString("tag");
		String token = jsonparam.getString("token");
		Criteria criteria = Criteria.where("tag").is(tag);
		Query query = new Query(criteria);
		Map<String,Object> tagUrlMap = getTemplate().selectOne(query,Map.class,"tagurl",getMycatState());
		if(tagUrlMap==null||StringUtils.isEmpty(tagUrlMap.get("url"))) {
			throw new Exception(I18nUtil.getMessage("50019", new Object[]{"没有配置导出标签对应的url！"}));
		}
		jsonparam.put("url", tagUrlMap.get("url")+"&token="+token);
		jsonparam.put("tname", tagUrlMap.get("tname"));
		return jsonparam.toJSONString();
	}
	
	
	/**
	 * List overloads wrap the list under the collection name, the shape the JSON-based methods
	 * read.
	 */
	public ServiceResponse onUpdate(List<X> list){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		return onUpdate(jsonObject);
	}
	
	public ServiceResponse onUpdate(ServiceSession session,List<X> list){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		return onUpdate(session,jsonObject);
	}
	
	
	public ServiceResponse onUpdate(X bean){
		return onUpdate(SpringContext.getSession(),bean);
	}
	
	/**
	 * Converts the bean with TypeUtils.toJSONObj, passing false and no serializer features, as
	 * every bean overload here does.
	 */
	public ServiceResponse onUpdate(ServiceSession session,X bean){
		JSONObject jsonparam = TypeUtils.toJSONObj(bean,false,new SerializerFeature[0]);
		return onUpdate(session,jsonparam);
	}
	
	public ServiceResponse onUpdateByUniqueKey(X bean){
		JSONObject jsonparam = TypeUtils.toJSONObj(bean,false,new SerializerFeature[0]);
		return onUpdateByUniqueKeySingle(jsonparam);
	}
	
	/**
	 * The JSON call's response is discarded, so this always returns a success carrying "success";
	 * failures show up only as exceptions.
	 */
	public ServiceResponse onUpdateByUniqueKey(List<X> list){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		onUpdateByUniqueKey(jsonObject);
		return ServiceResponse.buildSuccess("success");
	}
	
	public ServiceResponse onUpdateInsertByUniqueKey(X bean){
		JSONObject jsonparam = TypeUtils.toJSONObj(bean,false,new SerializerFeature[0]);
		return onUpdateInsertByUniqueKeySingle(jsonparam);
	}
	
	public ServiceResponse onUpdateInsertByUniqueKey(List<X> list){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		onUpdateInsertByUniqueKey(jsonObject);
		return ServiceResponse.buildSuccess("success");
	}
	
	public  ServiceResponse onInsert(X bean) {
		return onInsert(SpringContext.getSession(),bean);
	}
	
	public ServiceResponse onInsert(List<X> list){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		return onInsert(jsonObject);
	}	
	
	public ServiceResponse onInsert(ServiceSession session,List<X> list){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		return onInsert(session,jsonObject);
	}
	
	public ServiceResponse onInsert(ServiceSession session,X bean) {
		JSONObject jsonparam = TypeUtils.toJSONObj(bean,false,new SerializerFeature[0]);
		return onInsert(session,jsonparam);
	}
	
	public X onInsertRtnBean(X bean){
		return onInsertRtnBean(SpringContext.getSession(),bean);
	}
	
	public X onInsertRtnBean(ServiceSession session,X bean){
		// Sets the inherited return-bean flag before inserting so the response data can be cast
		// back to X.
		setInsertReturnBean(true);
		ServiceResponse response = onInsert(session,bean);
		return (X)response.getData();
	}
	
	public List<X> onInsertListRtnBean(List<X> list){
		return onInsertListRtnBean(SpringContext.getSession(),list);
	}
	
	public List<X> onInsertListRtnBean(ServiceSession session,List<X> list){
		// Same flag, but the data is cast to a list of beans.
		setInsertReturnBean(true);
		ServiceResponse response =  onInsert(session,list);
		return (List<X>)response.getData();
	}
	
	public X onInsertRtnBean(JSONObject paramsObject){
		return onInsertRtnBean(SpringContext.getSession(),paramsObject);
	}
	
	public X onInsertRtnBean(ServiceSession session,JSONObject paramsObject){
		// JSON input with the same return-bean flag; the data is cast to X without a check.
		setInsertReturnBean(true);
		ServiceResponse response = onInsert(session,paramsObject);
		return (X)response.getData();
	}
	
	public List<X> onInsertListRtnBean(JSONObject paramsObject){
		return onInsertListRtnBean(SpringContext.getSession(),paramsObject);
	}
	
	public List<X> onInsertListRtnBean(ServiceSession session,JSONObject paramsObject){
		// JSON input; the response data is cast to a list of X without a check.
		setInsertReturnBean(true);
		ServiceResponse response =  onInsert(session,paramsObject);
		return (List<X>)response.getData();
	}
	
	
	public  ServiceResponse onDelete(X bean) {
		return onDelete(SpringContext.getSession(),bean); 
	}
	
	public ServiceResponse onDeleteByUniqueKey(X bean){
    	JSONObject jsonObject = TypeUtils.toJSONObj(bean,false,new SerializerFeature[0]);
    	return onDeleteByUniqueKeySingle(jsonObject);
    }
    
	/**
	 * Wraps the list under the collection name and returns the JSON method's response, unlike the
	 * update-by-unique-key list overload.
	 */
	public ServiceResponse onDeleteByUniqueKey(List<X> list){
    	JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		return onDeleteByUniqueKey(jsonObject);
    }
	
	public ServiceResponse onDelete(ServiceSession session,X bean) {
		JSONObject jsonparam = TypeUtils.toJSONObj(bean,false,new SerializerFeature[0]);
		return onDelete(session,jsonparam);
	}
	
	public ServiceResponse onDelete(List<X> list){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		return onDelete(jsonObject);
	}
	
	
	public ServiceResponse onDelete(ServiceSession session,List<X> list){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		return onDelete(session,jsonObject);
	}
	
	public ServiceResponse onSave(List<X> list) throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		return onSave(jsonObject);
	}
	
	public ServiceResponse onSaveByUniqueKey(X bean){
		JSONObject jsonObject = TypeUtils.toJSONObj(bean,false,new SerializerFeature[0]);
		return onSaveByUniqueKeySingle(jsonObject);
	}
	
	public ServiceResponse onSaveByUniqueKey(List<X> list) throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(getCollectionName(), list);
		return onSaveByUniqueKey(jsonObject);
	}
	
	
	/**
	 * Delegates to batchUptService with the template, bean class, collection and key field name.
	 */
	public <T> int batchUpdateByIds(List<T> list) throws Exception{
		return batchUptService.batchUpdate(getTemplate(),beanClass,list,getCollectionName(),getKeyfieldName());
	}
	
	/**
	 * Passes the caller's key set on to batchUptService along with the list.
	 */
	public <T> int batchUpdateByIds(List<T> list,Set<String> keys) throws Exception{
		return batchUptService.batchUpdate(getTemplate(),beanClass, keys, list,getCollectionName(),getKeyfieldName());
	}
	
	
	public int onUpdateBean(X bean) {
		return onUpdateBean(bean,null);
	}
	
	
	/**
	 * A null keys set means every declared field; fetchAllDeclaredField appends names
	 * comma-separated to the buffer. Fields "id,entId,name,code" with key "id", entname "entId"
	 * and MASTER_SLAVE_KEY "code" leave {name}. A caller's set is changed in place.
	 */
	public int onUpdateBean(X bean,Set<String> keys) {
		if(keys==null) {
			keys = new HashSet<String>();
			StringBuffer sb = new StringBuffer();
			mybatisTemplate.fetchAllDeclaredField(beanClass, sb);
			String [] ss = sb.toString().split(",");
			for(int i=0;i<ss.length;i++) {
				keys.add(ss[i]);
			}
		}
		String idKey = getKeyfieldName();
		if(keys.contains(getEntname())) {
			keys.remove(getEntname());
		}
		keys.remove(idKey);
		//去掉master_slave_key
		try {
			String masterSlaveKey = getMasterSlaveKey(beanClass);
			String[] slaveKeys = masterSlaveKey.split(",");
			for(int i=0;i<slaveKeys.length;i++) {
				keys.remove(slaveKeys[i]);
			}
		}catch(Exception e) {}
		
		Update upt = createUpdateFormBean(bean,keys);
		JSONObject json = TypeUtils.toJSONObj(bean,false,new SerializerFeature[0]);
		// An empty or missing key value stops the update with ServiceRuntimeException 10028 before
		// any query runs.
		if(StringUtils.isEmpty(json.get(idKey))) {
			throw new ServiceRuntimeException(I18nUtil.getMessage("10028"));
		}
		Criteria criteria = Criteria.where(idKey).is(json.get(idKey));
		Query query = new Query(criteria);
		// Updates only the row whose key field equals the bean's key value, using the current
		// session and this service's template.
		int n = doUpdate(SpringContext.getSession(), getTemplate(), query, upt, null);
		return n;
	}
	
	
	/**
	 * A JSONObject is used as is; any other bean is converted first. Each key goes into the Update
	 * through onAssistMap.
	 */
	public Update createUpdateFormBean(Object bean,Set<String> keys) {
		JSONObject params = new JSONObject();
		if(bean instanceof JSONObject) {
			params = (JSONObject)bean;
		}else {
			params = TypeUtils.toJSONObj(bean,false,new SerializerFeature[0]);
		}
		
		Update upt = new Update();
		for(String key:keys) {
			AbstractEntityBean.fetchDeclaredField(bean.getClass(),key);
			// Transient fields are checked on this service's bean class, not on the passed
			// object's class, and are left out of the Update.
			if(AbstractEntityBean.isTransientField(getBeanClass(),key)){
				continue;
			}
			onAssistMap(upt,params,key);
		}
		return upt;
	}
	
	/**
	 * Delegates to batchInsService with the template, bean class, collection and key field name.
	 */
	public <T> void batchInsert(List<T> list) throws Exception{
		 batchInsService.batchInsert(getTemplate(),beanClass,getCollectionName(),list,getKeyfieldName());
	}
	
	/**
	 * batch_rows is passed through as the batch size argument.
	 */
	public <T> void batchInsert(List<T> list,int batch_rows) throws Exception{
		batchInsService.batchInsert(getTemplate(),beanClass,getCollectionName(),list,getKeyfieldName(),batch_rows);
	}
	
	/**
	 * Passes the caller's beanFields set on to batchInsService along with the list.
	 */
	public <T> void batchInsert(List<T> list,Set<String> beanFields) throws Exception{
		 batchInsService.batchInsert(getTemplate(),beanClass,beanFields,list,getCollectionName(),getKeyfieldName());
	}
	
	/**
	 * Combines the beanFields set and the batch_rows argument in one call.
	 */
	public <T> void batchInsert(List<T> list,Set<String> beanFields,int batch_rows) throws Exception{
		batchInsService.batchInsert(getTemplate(),beanClass,beanFields,list,getCollectionName(),getKeyfieldName(),batch_rows);
	}
	
}
