/*
 * Coordinates a master record with its slave records by forwarding each operation through
 * reflection to Spring beans, and never reads or writes storage directly. The master service class
 * comes from the subclass's type argument. Each slave service class is found by simple name in the
 * master service's package, and both are fetched from SpringContext on every call. Reads load the
 * master and then fill its slave fields; inserts, saves and deletes call the master first and take
 * each slave's link values from the stored master row, pairing the MASTER_SLAVE_KEY arrays by
 * position. Save paths route each slave row by its I, U or D flag, and empty hooks such as
 * onBeforeSave and onAfterSave let subclasses step in around the master call.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.AbstractEntityBean;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;
import com.product.util.TypeUtils;
import com.shiji.core.util.I18nUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

//Note: An order-like model, an order is a master object, and multiple order items are slave objects
public class MasterSlaveComponentServiceImpl<X> {
	private static final Logger log = LoggerFactory.getLogger(MasterSlaveComponentServiceImpl.class);
	
	/**
	 * Simple class names of the slave services. Each name is resolved by getServiceBean inside the
	 * master service's package, and every slave loop walks this array in order, so it must be set
	 * before any slave operation runs.
	 */
	public String[] slaveServiceNames = null;//Subordinate service name

	/**
	 * @return the slaveServiceNames
	 */
	public String[] getSlaveServiceNames() {
		return slaveServiceNames;
	}
	
	//Whether the child table inserts multiple pieces of data in batches, the default is false, and if it is set to true, all can use the batch method
	public boolean subInsertIsBatch = false;
	//initSubInsertIsBatch sets it to false by default. Override this method to enable batch inserts
	public void initSubInsertIsBatch() {
		// Called from the constructor, so an override runs before the subclass's own field
		// initializers and constructor body; it should rely only on state this class has already
		// set up.
		setSubInsertIsBatch(false);
	}
	
	/**
	 * Field initializers, including masterClass and masterBean, have already run when this body
	 * starts; the names are stored first and then initSubInsertIsBatch picks the slave insert
	 * mode.
	 */
	public MasterSlaveComponentServiceImpl(String[] slaveServiceNames) {
		this.slaveServiceNames = slaveServiceNames;
		initSubInsertIsBatch();//Set the default value of whether to operate in batches in the subtable, false is not in batches by default
	}
	
	/**
	 * @return the subInsertIsBatch
	 */
	public Boolean getSubInsertIsBatch() {
		return subInsertIsBatch;
	}

	/**
	 * @param subInsertIsBatch the subInsertIsBatch to set
	 */
	public void setSubInsertIsBatch(Boolean subInsertIsBatch) {
		// The argument is unboxed into the primitive field, so passing null throws a
		// NullPointerException.
		this.subInsertIsBatch = subInsertIsBatch;
	}

	/**
	 * Resolves X from the concrete subclass. For example, OrderService extends
	 * MasterSlaveComponentServiceImpl<OrderJdbcService> yields OrderJdbcService, the class every
	 * forwarded call looks up as a Spring bean. A raw subclass that binds no type argument leaves
	 * this null.
	 */
	protected final Class<X> masterClass = (Class<X>) GenericTypeResolver.resolveTypeArgument(getClass(), MasterSlaveComponentServiceImpl.class);
    /**
     * The entity class that the master service binds as its JDBCCompomentServiceImpl type
     * argument. It is used for MASTER_SLAVE_KEY lookups, bean property access and result
     * conversion throughout this class.
     */
    public Class masterBean = GenericTypeResolver.resolveTypeArgument(masterClass, JDBCCompomentServiceImpl.class);

    /**
     * Asks the master service bean for its collection name. Any failure is printed and null is
     * returned instead of thrown, so callers that use the result as a JSON key get null in that
     * case.
     */
    public String getCollectionName() {
    	String collectionName = null;
		try {
			collectionName = getCollectionName(masterClass);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return collectionName;
	}

    // Get the primary key attribute of a table
    public String getKeyfieldName() {
    	// Looks up the master service bean and calls its public no-argument getKeyfieldName. A
    	// missing method, a missing bean or a failing call becomes a ServiceRuntimeException with
    	// a localized message rather than a null result.
    	try {
	    	Method masterKeyMethod = masterClass.getMethod("getKeyfieldName");
			Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
	        Object data = masterKeyMethod.invoke(masterServiceObj);// Get data from the master service
	        return (String) data;
    	} catch(Exception e) {
    		e.printStackTrace();
    		throw new ServiceRuntimeException(I18nUtil.getMessage("10029"));
    	}
    }
    
    // Get the primary key attribute of a table
    public String getKeyfieldName(Class<?> cl) {
    	try {
	    	// Same lookup as the no-argument form, but for any service class; onSaveSlave and
	    	// onSaveSlaveByUniqueKey use it to get a slave service's key field.
	    	Method keyMethod = cl.getMethod("getKeyfieldName");
			Object serviceObj = SpringContext.getBean(cl);// Get the service
	        Object data = keyMethod.invoke(serviceObj);// Get data from the service
	        return (String) data;
    	} catch(Exception e) {
    		e.printStackTrace();
    		throw new ServiceRuntimeException(I18nUtil.getMessage("10029"));
    	}
    }
    
    /**
     * Returns the FMybatisTemplate held by the master service bean. Failure raises a
     * ServiceRuntimeException rather than returning null.
     */
    public FMybatisTemplate getTemplate() {
    	try {
	    	Method masterTemplateMethod = masterClass.getMethod("getTemplate");
			Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
	        Object data = masterTemplateMethod.invoke(masterServiceObj);// Get data from the master service
	        return (FMybatisTemplate) data;
    	} catch(Exception e) {
    		e.printStackTrace();
    		throw new ServiceRuntimeException(I18nUtil.getMessage("10030"));
    	}
    }

    // Business identification
    public String getBusinessIdentify() {
        return null;
    }
    
    // Row status flag taken from _flag or __flag, "#" when absent
    public String getModelFlag(JSONObject dataRow) {
		String dataFlag = "#";//Status flag bit: I-add, U-modify, D-delete
		// _flag takes precedence over __flag, and an empty value counts as absent. So {"_flag":"",
		// "__flag":"U"} gives "U". Callers compare the result with I, U and D, which means "#"
		// matches none of them and the row is skipped.
		if (dataRow.containsKey("_flag") && !StringUtils.isEmpty(dataRow.get("_flag"))) {
			dataFlag = dataRow.getString("_flag");
		} else if (dataRow.containsKey("__flag") && !StringUtils.isEmpty(dataRow.get("__flag"))) {
			dataFlag = dataRow.getString("__flag");
		}
		return dataFlag;
	}

    /**
     * Builds the fully qualified name from the master service's package, so every slave service
     * must live in that same package. For a master in com.x and the name ItemService, the class is
     * com.x.ItemService. Class.forName throws ClassNotFoundException when no such class exists.
     */
    public Class<?> getServiceBean(String serviceName) throws Exception {
    	Class c = Class.forName(masterClass.getPackage().getName() + "." + serviceName);
    	return c;
	}
    
    /**
     * The name comes from the Spring bean of the given service class, not from a static value. The
     * class must therefore be a registered bean with a public no-argument getCollectionName.
     */
    public String getCollectionName(Class<?> clazz) throws Exception {
        Method method = clazz.getMethod("getCollectionName");
        Object obj = SpringContext.getBean(clazz);
        String collectionName = (String) method.invoke(obj);
        return collectionName;
    }
    
    // Get the master and slave key properties of a table
  	protected Field getMasterSlaveField(Class<?> cl) {
  		// Callers read the returned field statically with get(null), and getSlaveBean treats a
  		// null Field as "no master-slave link".
  		return getModelField(cl, "MASTER_SLAVE_KEY");
  	}
    
    /**
     * Reads the static ORDER_FIELD string of an entity. If the field is absent (a null Field) or
     * the read fails, the catch returns null, which getSlaves takes to mean no explicit ordering.
     */
    protected String getOrderField(Class<?> cl) {
  		try {
  			Field fld = getModelField(cl, "ORDER_FIELD");
  			return (String)fld.get(null);
  		} catch (Exception e) {
  			return null;
  		}
  	}  
      
  	/**
  	 * Same pattern as getOrderField, for the static ORDER_DIRECTION string; null means no
  	 * direction is sent.
  	 */
  	protected String getOrderDirection(Class<?> cl) {
  		try {
  			Field fld = getModelField(cl, "ORDER_DIRECTION");
  			return (String)fld.get(null);
  		} catch (Exception e) {
  			return null;
  		}
  	}    
    
    // Get the properties of a model
   	protected Field getModelField(Class<?> cl, String fieldName) {
   		// All static configuration lookups in this class, namely MASTER_SLAVE_KEY, ORDER_FIELD and
   		// ORDER_DIRECTION, go through this single call.
   		return AbstractEntityBean.fetchDeclaredField(cl, fieldName);
   	}
       
    // Get the master and slave key attributes of a table
   	protected String[] getMasterSlaveFields(Class<?> cl) throws Exception {
   		// Reads the static MASTER_SLAVE_KEY array. If the lookup yields null, get throws a
   		// NullPointerException; getSlaves and onDeleteSlave wrap this call in try blocks and treat
   		// a failure as "not configured".
   		Field fld = getMasterSlaveField(cl);
   		return (String[])fld.get(null);
   	}    
   	
   	/**
   	 * Uses JavaBeans introspection, so the property named col must have both a getter and a setter
   	 * on clazz, or the PropertyDescriptor constructor throws IntrospectionException. The getter is
   	 * then invoked reflectively on bean.
   	 */
   	public static Object getFieldValue(Class clazz, Object bean, String col) throws Exception {
		PropertyDescriptor pd = new PropertyDescriptor(col, clazz);
    	Method getMethod = pd.getReadMethod();
		return getMethod.invoke(bean);
	}
	
	/**
	 * Same introspection as getFieldValue, but calls the setter. The value is passed through
	 * unchanged, so its type must match the setter's parameter.
	 */
	public static void setFieldValue(Class clazz, Object bean, String col, Object object) throws Exception {
		PropertyDescriptor pd = new PropertyDescriptor(col, clazz);
    	Method getMethod = pd.getWriteMethod();
		getMethod.invoke(bean, object);
	}   	
    
 // Get slave objects
    protected Map<String, Class<?>> getSlaveBean(Class<?> masterClazz) throws Exception {
    	// Resolves every slave entity class up front; only the non-generic branch below uses this
    	// list.
    	List<Class> classes  = getSlaveBeans();
        Map<String, Class<?>> map = new HashMap<>();
        // getDeclaredFields skips inherited fields, so a slave field declared on a superclass of
        // the master entity is never mapped here.
        Field[] fields = masterClazz.getDeclaredFields();
        for (Field field : fields) {
            Type type = field.getGenericType();
            // A generic field such as List<Item> is judged by its first type argument rather than
            // by the slave list.
            if(type instanceof ParameterizedType parameterizedType) {
            	Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
            	// Only a concrete class as the first type argument is considered; a wildcard or
            	// type-variable argument is skipped.
            	if(actualTypeArguments.length > 0 && actualTypeArguments[0] instanceof Class) {
            		Class<?> genericType = (Class<?>) actualTypeArguments[0];
            		 Field fld = getMasterSlaveField(genericType);
            		if(fld != null) {
            			// The isEmpty check uses Spring's object form, which for an array rejects
            			// only null. So an empty MASTER_SLAVE_KEY array still registers the field.
            			String[] slavekey = (String[])fld.get(null);
            			if(!StringUtils.isEmpty(slavekey)) {
            				map.put(field.getName(), genericType);
            			}
                	}
            	}
			} else {
				// contains relies on Class equality, so the field type must be exactly one of the
				// slave entity classes, not a supertype of one.
				if (classes.contains(type)) {
		      		map.put(field.getName(), (Class<?>) type);
		    	}
			}
        }
        // Keys are master field names, for example {items -> Item}. onInsert, onSave,
        // onDeleteSlave and the batch paths look this map up by slave collection name, so for
        // those paths each collection name must equal the master field that holds it.
        return map;
    } 
    
    /**
     * Keeps the order of slaveServiceNames. A service that binds no JDBCCompomentServiceImpl type
     * argument adds null to the list.
     */
    public List<Class> getSlaveBeans() throws Exception {
		List<Class> list = new ArrayList<Class>();
		for (String slaveService : slaveServiceNames) {
			Class slaveClass = getServiceBean(slaveService);
			Class slaveBean = GenericTypeResolver.resolveTypeArgument(slaveClass, JDBCCompomentServiceImpl.class);
			list.add(slaveBean);
		}
		return list;
	}
    
    /**
     * DbQuery
     */
    public <T> List<T> dataQuery(Query query) {
        // Takes the session bound to the current context; the session overload below does the
        // work.
        return dataQuery(SpringContext.getSession(), query);
    }

    /**
     * dataQuery
     */
    public <T> List<T> dataQuery(ServiceSession session, Query query) {
        try {
        	// Resolves the master's four-argument dataQuery on every call and passes the master
        	// collection name and masterBean, so the master service is told which collection and
        	// entity class to use.
        	Method masterKeyMethod = masterClass.getMethod("dataQuery", ServiceSession.class, Query.class, String.class, Class.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterKeyMethod.invoke(masterServiceObj, session, query, getCollectionName(), masterBean);// Get data from the master service
            return (List<T>) data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("50024", new Object[] {e.getMessage()}, session.getLocale()));
        }
    }
    
    /**
     * DbQuery returns list
     */
    public <T> List<T> dataQuery(JSONObject paramsObject) {
        return dataQuery(SpringContext.getSession(), paramsObject);
    }
    
    /**
     * dataQuery
     */
    public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject) {
        // Fills in the master collection name and masterBean, then uses the four-argument JSON
        // form.
        return (List<T>) dataQuery(session, paramsObject, getCollectionName(), masterBean);
    }
    
    /**
     * dataQuery
     */
    public <T> List<T> dataQuery(JSONObject paramsObject, Class<T> classzz) {
        return dataQuery(SpringContext.getSession(), paramsObject, classzz);
    }
    
    /**
     * dataQuery
     */
    public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, Class<T> classzz) {
        return dataQuery(session, paramsObject, getCollectionName(), classzz);
    }
    
    /**
     * dataQuery
     */
    public <T> List<T> dataQuery(JSONObject paramsObject, String collectionName, Class<T> classzz) {
        return dataQuery(SpringContext.getSession(), paramsObject, collectionName, classzz);
    }
    
    /**
     * dataQuery
     */
    public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, String collectionName,
                         Class<T> classzz) {
        try {
        	// Unlike the Query overloads, the collection name and target class come from the
        	// caller and are handed to the master service unchanged.
        	Method masterKeyMethod = masterClass.getMethod("dataQuery", ServiceSession.class, JSONObject.class, String.class, Class.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterKeyMethod.invoke(masterServiceObj, session, paramsObject, collectionName, classzz);// Get data from the master service
            return (List<T>) data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("50024", new Object[] {e.getMessage()}, session.getLocale()));
        }
    }

    /**
     * onQuery
     */
    public ServiceResponse onQuery(JSONObject paramsObject) {
        return onQuery(SpringContext.getSession(), paramsObject);
    }
    
    public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject) {
        try {
        	// Hands the request to the master service's onQuery unchanged; no slave rows are
        	// loaded here, unlike view.
        	Method masterQueryMethod = masterClass.getMethod("onQuery", ServiceSession.class, JSONObject.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterQueryMethod.invoke(masterServiceObj, session, paramsObject);// Get data from the master service
            return (ServiceResponse) data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
        	// Here the whole exception is wrapped, so the cause is kept rather than only its
        	// message.
        	throw new ServiceRuntimeException(e);
        }
    }
    
    /**
     * onView
     */
    public ServiceResponse view(JSONObject paramsObject) {
        return view(SpringContext.getSession(), paramsObject);
    }
    
    /**
     * onView
     */
    public ServiceResponse view(ServiceSession session, JSONObject paramsObject) {
    	JSONObject respdata = new JSONObject();
		try {
			// Wraps the loaded master, already carrying its slaves, under the master collection
			// name, for example {"orders": {...}}, before building a success response. Any failure
			// becomes a localized ServiceRuntimeException.
			respdata.put(getCollectionName(masterClass), viewWithBean(session, paramsObject));
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceRuntimeException(I18nUtil.getMessage("10031", new Object[] {e.getMessage()}, session.getLocale()));
		}
        return ServiceResponse.buildSuccess(respdata);
    }
    
    /**
	 * Get master-slave form data viewWithBean
	 */
    public <T> T viewWithBean(Long id) throws Exception {
    	return viewWithBean(SpringContext.getSession(), id);
    }
    
    /**
	 * Get master-slave form data viewWithBean
	 */
    public <T> T viewWithBean(ServiceSession session, Long id) throws Exception {
    	JSONObject jsonParam = new JSONObject();
        // Builds a one-key filter from the master key field, for example {"id": 42}, and loads
        // through the JSON form, so slaves are attached too.
        jsonParam.put(getKeyfieldName(), id);
        return viewWithBean(session, jsonParam);
    }
    
    /**
	 * viewWithBean
	 */
    public <T> T viewWithBean(JSONObject paramsObject) throws Exception {
    	return viewWithBean(SpringContext.getSession(), paramsObject);
    }
    
    /**
	 * viewWithBean
	 */
    public <T> T viewWithBean(ServiceSession session, JSONObject paramsObject) throws Exception {
    	// Reads a single master row through the master service's two-argument dataQueryFirst.
    	// Reflective failures are not wrapped here and reach the caller as checked exceptions.
    	Method masterQueryMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, JSONObject.class);
		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
        Object data = masterQueryMethod.invoke(masterServiceObj, session, paramsObject);// Get data from the master service
        
        // Slaves are attached only when a row came back. getSlaves writes them into data in place,
        // so it must run before the conversion below.
        if (!StringUtils.isEmpty(data)) {
	        getSlaves(session, data);
	    }
        return (T) TypeUtils.castToJavaBean(data, masterBean);
	}
    
 // Get slave object query data
    public void getSlaves(ServiceSession session, Object data) throws Exception {
        //Master table key attribute
        String[] masterSlaveFields = null;
		try {
			// A missing or unreadable master key configuration is logged and leaves
			// masterSlaveFields null, which skips all slave loading below.
			masterSlaveFields = getMasterSlaveFields(masterBean);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("\u4e3b\u8868\u672a\u914d\u7f6e\u4e3b\u4ece\u5173\u8054\uff0c\u6216\u8005\u914d\u7f6e\u9519\u8bef");
		}
        if (!StringUtils.isEmpty(masterSlaveFields)) {
        	// Built once per call and reused to find which master field receives each slave's
        	// rows.
        	Map<String, Class<?>> flds = getSlaveBean(masterBean);
        	
	        //Process each configured slave service
			for (String slaveService : slaveServiceNames) {
				Class slaveClass = getServiceBean(slaveService);//Get the slave object
				String slaveCollectionName = getCollectionName(slaveClass);
				// The slave entity is the slave service's JDBCCompomentServiceImpl type argument;
				// a service without one yields null and is skipped.
				Class<?> clazz = GenericTypeResolver.resolveTypeArgument(slaveClass, JDBCCompomentServiceImpl.class);
				
				if (!StringUtils.isEmpty(clazz)) {
					//Slave table key attribute
			        String[] masterSlaveFields_slave = null;
					try {
						// As with the master, a slave whose link configuration is missing or
						// unreadable is only logged, and is then skipped by the check below.
						masterSlaveFields_slave = getMasterSlaveFields(clazz);
					} catch (Exception e) {
						log.error("\u4ece\u8868" + slaveCollectionName + "\u672a\u914d\u7f6e\u4e3b\u4ece\u5173\u8054\uff0c\u6216\u8005\u914d\u7f6e\u9519\u8bef", e);
					}			        
			        if (!StringUtils.isEmpty(masterSlaveFields_slave)) {
			        	JSONObject slaveparam = new JSONObject();
				        // Keys are paired by position: slave key i gets the master's value for
				        // master key i. With master keys {orderNo} and slave keys {orderNo}, a
				        // master whose orderNo is A1 queries slaves where orderNo is A1. The slave
				        // array must not be longer than the master's.
				        for (int i = 0; i < masterSlaveFields_slave.length; i++) {
				        	String field = masterSlaveFields_slave[i];
				        	slaveparam.put(field, getFieldValue(masterBean, data, masterSlaveFields[i]) );
		                }
				        
				        // ORDER_FIELD and ORDER_DIRECTION on the slave entity, when present,
				        // become order_field and order_direction in the slave query.
				        String orderfields = getOrderField(clazz);
				        if (!StringUtils.isEmpty(orderfields)) {
				        	slaveparam.put("order_field", orderfields);
				        }
				        
				        String orderdir = getOrderDirection(clazz);
				        if (!StringUtils.isEmpty(orderdir)) {
				        	slaveparam.put("order_direction", orderdir);
				        }
				        
				        // Asks for page 1 with a page size of 999999, so up to that many slave
				        // rows come back in one call.
				        slaveparam.put("page_no", 1);
				        slaveparam.put("page_size", 999999);
				        
				        // Uses the slave service's two-argument dataQuery; unlike the master read,
				        // no collection name or class is passed.
				        Method slaveQueryMethod = slaveClass.getMethod("dataQuery", ServiceSession.class, JSONObject.class);
	        			Object slaveServiceObj = SpringContext.getBean(slaveClass);// Get the slave object
	        			Object list = slaveQueryMethod.invoke(slaveServiceObj, session, slaveparam);// Get slave object data
	        			
	        			// Finds the master field mapped to this slave entity by value, because the
	        			// map keys are field names. The first match wins when two fields share one
	        			// entity type, and key.get() requires that at least one field matches.
	        			Optional<String> key = flds.entrySet().stream().filter(kvEntry -> Objects.equals(kvEntry.getValue(), clazz)).map(Map.Entry::getKey).findFirst();
	        			Field field = AbstractEntityBean.fetchDeclaredField(masterBean, key.get());
	        		    Type type = field.getGenericType();
	                    // A generic field such as List<Item> takes the whole result list. A
	                    // single-object field takes only the first row and stays untouched when no
	                    // rows came back.
	                    if (type instanceof ParameterizedType) {
	                    	setFieldValue(masterBean, data, key.get(), list);
	                    } else {
	                    	List<Object> tmp = (List)list;
		        			if (!StringUtils.isEmpty(list) && tmp.size() > 0) {
		        				setFieldValue(masterBean, data, key.get(), tmp.get(0));
		        			}
	                    }
        			}
				}
			}
        }
    }
     
    
    /**
     * dataQueryFirst
     */
    public <T> T dataQueryFirst(Query query) {
        return dataQueryFirst(SpringContext.getSession(), query);
    }
    
    /**
     * dataQueryFirst
     */
    public <T> T dataQueryFirst(ServiceSession session, Query query) {
        try {
        	// Same master lookup as dataQuery, but for one row, which is converted to masterBean
        	// before it is returned; slaves are not loaded on this path.
        	Method masterKeyMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, Query.class, String.class, Class.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterKeyMethod.invoke(masterServiceObj, session, query, getCollectionName(), masterBean);// Get data from the master service
            
            return (T) TypeUtils.castToJavaBean(data, masterBean);
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("50024", new Object[] {e.getMessage()}, session.getLocale()));
        }
    }
    
    /**
     * dataQueryFirst
     */
    public <T> T dataQueryFirst(JSONObject paramsObject) {
        return dataQueryFirst(SpringContext.getSession(), paramsObject);
    }
    
    /**
     * dataQueryFirst
     */
    public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject) {
        // Fills in the master collection name and masterBean, then uses the four-argument form.
        return (T)dataQueryFirst(session, paramsObject, getCollectionName(), masterBean);
    }
    
    /**
     * dataQueryFirst
     */
    public <T> T dataQueryFirst(JSONObject paramsObject, Class<T> classzz) {
        return dataQueryFirst(SpringContext.getSession(), paramsObject, classzz);
    }
    
    /**
     * dataQueryFirst
     */
    public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject, Class<T> classzz) {
        return dataQueryFirst(session, paramsObject, getCollectionName(), classzz);
    }
    
    /**
     * dataQueryFirst
     */
    public <T> T dataQueryFirst(JSONObject paramsObject, String collectionName, Class<T> classzz) {
        return dataQueryFirst(SpringContext.getSession(), paramsObject, collectionName, classzz);
    }
    
    /**
     * dataQueryFirst
     */
    public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject, String collectionName,
    		Class<T> classzz) {
        try {
        	Method masterKeyMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, JSONObject.class, String.class, Class.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            // The caller's class both guides the master query and is the target of the conversion
            // below.
            Object data = masterKeyMethod.invoke(masterServiceObj, session, paramsObject, collectionName, classzz);// Get data from the master service
            
            return TypeUtils.castToJavaBean(data, classzz);
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("50024", new Object[] {e.getMessage()}, session.getLocale()));
        }
    }
    
    /**
     * Get data dataQueryById
     */
    public <T> T dataQueryById(Long id) {
        try {
        	// Goes through viewWithBean, so unlike dataQueryFirst this loads the slaves too. The
        	// fallback message is built without a session locale.
        	return (T)viewWithBean(id);
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("50024", new Object[] {e.getMessage()}));
        }
    }    
    
    /**
     * onBeforeInsert
     */
    public void onBeforeInsert(ServiceSession session, JSONObject paramsObject) {
    }

    /**
     * onAfterInsert
     */
    public void onAfterInsert(ServiceSession session, JSONObject paramsObject) {
    }
    
    /**
     * Insert master object
     */
    public ServiceResponse onInsert(JSONObject paramsObject) {
        return onInsert(SpringContext.getSession(), paramsObject);
    }   
    
    /**
     * Insert master object
     */
    public <T> ServiceResponse onInsert(ServiceSession session, T bean) {
    	// Converts the bean to JSON so that the same hooks and slave handling as the JSON form
    	// apply.
    	JSONObject jsonparam = TypeUtils.toJSONObj(bean, false);
    	return onInsert(session, jsonparam);
    }   
    
    /**
     * Insert master object
     */
    public <T> ServiceResponse onInsert(T bean) {
    	return onInsert(SpringContext.getSession(), bean);
    }   
    
    /**
     * Insert master object
     */
    public ServiceResponse insert(JSONObject paramsObject) {
    	return insert(SpringContext.getSession(), paramsObject);
    }
    
    /**
     * Insert master object
     */
    public ServiceResponse insert(ServiceSession session, JSONObject paramsObject) {
    	// insert is simply onInsert with the same arguments.
    	return onInsert(session, paramsObject);
    }    
    
    /**
     * onInsert
     */
    public <T> ServiceResponse onInsert(List<T> list) {
        try {
            // Inserts all master beans in one call to the master's single-argument onInsert,
            // sending {collectionName: list}, and then inserts each slave collection gathered from
            // every bean. No session is passed and no insert hooks run on this path.
            JSONObject paramsObject = new JSONObject();
            paramsObject.put(getCollectionName(), list);

            Method masterInsertMethod = masterClass.getMethod("onInsert", JSONObject.class);
            Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterInsertMethod.invoke(masterServiceObj, paramsObject);
            
            // flds is keyed by master field names, so a slave is handled only when its collection
            // name equals the master field that holds it; for example, collection items needs a
            // master field named items.
            Map<String, Class<?>> flds = getSlaveBean(masterBean);
          	for (String slaveService : slaveServiceNames) {
              	Class slaveClass = getServiceBean(slaveService);// Get the slave object
              	
              	String slaveCollectionName = getCollectionName(slaveClass);
              	Class<?> clazz = flds.get(slaveCollectionName);
              	if (!StringUtils.isEmpty(clazz)) {
              		// getSlaveList fills each slave's link fields from its own master bean. The
              		// values come from the beans in list, not from re-read rows.
              		List<?> slaveList = getSlaveList(list, slaveCollectionName, clazz);
            		// Slave collections with no rows are not sent.
            		if (!StringUtils.isEmpty(slaveList) && slaveList.size() > 0) {
            			JSONObject paramsSlave = new JSONObject();
                        paramsSlave.put(slaveCollectionName, slaveList);
                        
                        Method slaveInsertMethod = slaveClass.getMethod("onInsert", JSONObject.class);
        				Object slaveServiceObj = SpringContext.getBean(slaveClass);// Get the slave service
        				slaveInsertMethod.invoke(slaveServiceObj, paramsSlave);
            		}
              	}
         	}
            // Only the master response is returned; slave insert responses are not inspected.
            return (ServiceResponse) data;
        }  catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10032", new Object[] {e.getMessage()}));
        }
    }    

    /**
     * onInsert
     */
    public ServiceResponse onInsert(ServiceSession session, JSONObject paramsObject) {
        try {
        	// onBeforeInsert sees, and may change, the same paramsObject that is then sent to the
        	// master.
        	onBeforeInsert(session, paramsObject);
        	
            Method masterSaveMethod = masterClass.getMethod("onInsert", ServiceSession.class, JSONObject.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterSaveMethod.invoke(masterServiceObj, session, paramsObject);// Saving data to the master service
            
            String masterCollectionName = getCollectionName(masterClass);
    		String masterKeyField = getKeyfieldName();// Get the primary key attribute of a table
    		ServiceResponse response = (ServiceResponse)data;
    		
    		JSONObject queryParam = new JSONObject();
    		// The response data is turned into JSON to pick out the key; for example, data {"id":
    		// 7, ...} gives the filter {"id": 7}. The slave link values then come from the row the
    		// master service returns for that key, not from the request.
    		queryParam.put(masterKeyField, TypeUtils.toJSONObj(response.getData(), false).get(masterKeyField));
    		
    		Method masterViewMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, JSONObject.class);
            Object masterData = masterViewMethod.invoke(masterServiceObj, session, queryParam);
            
            Map<String, Class<?>> flds = getSlaveBean(masterBean);
          	for (String slaveService : slaveServiceNames) {
              	Class slaveClass = getServiceBean(slaveService);// Get the slave object
              	
              	String slaveCollectionName = getCollectionName(slaveClass);
              	// Same name match as onInsert(List): a slave is handled only when its collection
              	// name equals a master field.
              	Class<?> clazz = flds.get(slaveCollectionName);
              	if (!StringUtils.isEmpty(clazz)) {
              		Object slave = null;
              		// Slave rows may sit inside the master object, as in {"order": {"items":
              		// [...]}}, or at the top level, as in {"items": [...]}. The nested form is
              		// used whenever the master collection key is present.
              		if(paramsObject.containsKey(masterCollectionName)) {
              			slave = paramsObject.getJSONObject(masterCollectionName).get(slaveCollectionName);
              		} else {
              			slave = paramsObject.get(slaveCollectionName);
              		}
					Method slaveInsertMethod = slaveClass.getMethod("onInsert", ServiceSession.class, JSONObject.class);
					// Both slave methods are resolved before the value is inspected, so each slave
					// service must declare onInsert(ServiceSession, JSONObject) and
					// batchInsert(List) even when only one of them is used.
					Method slaveInsertBatchMethod = slaveClass.getMethod("batchInsert", List.class);
    				Object slaveServiceObj = SpringContext.getBean(slaveClass);// Get the slave service
    				if (slave != null && slave instanceof List) {
    					// Fills only link fields that are still empty on each row, keeping any
    					// values the caller sent.
    					setSlaveListBusinessKeys(slave, clazz, masterData);
    					
						JSONObject slaveparam = new JSONObject();
			    		slaveparam.put(slaveCollectionName, slave);
			    		
			    		// In batch mode the raw list goes straight to batchInsert, without the
			    		// session or the collection wrapper; otherwise it is wrapped as
			    		// {slaveCollection: rows}.
			    		if(subInsertIsBatch) {
			    			slaveInsertBatchMethod.invoke(slaveServiceObj, slave);
			    		} else {
			    			slaveInsertMethod.invoke(slaveServiceObj, session, slaveparam);
			    		}
			    	} else if (slave != null && slave instanceof Map) {
			    		// A single slave object is inserted as the map itself, not wrapped under
			    		// the collection name. A value that is neither a list nor a map is
			    		// skipped.
			    		Map slavemap = (Map)slave;
			    		setSlaveMapBusinessKeys(slavemap, clazz, masterData);
    					
			    		slaveInsertMethod.invoke(slaveServiceObj, session, slavemap);
			    	}
              	}
          	}
            
            // onAfterInsert runs only when every step above succeeded; any failure skips it and
            // surfaces as a ServiceRuntimeException.
            onAfterInsert(session, paramsObject);
            
            return response;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(e.getMessage());
        }
    }
    
    /**
     * onInsert
     */
    public <T> T onInsertRtnBean(JSONObject paramsObject) {
        return (T)onInsertRtnBean(SpringContext.getSession(), paramsObject);
    }
    
    /**
     * onInsert
     */
    public <T> T onInsertRtnBean(ServiceSession session, JSONObject paramsObject) {
    	return null;
    }
    
    public <T> List<T> onInsertListRtnBean(JSONObject paramsObject) {
       return onInsertListRtnBean(SpringContext.getSession(), paramsObject);
    }
    
    /**
     * onInsert
     */
    public <T> List<T> onInsertListRtnBean(ServiceSession session, JSONObject paramsObject) {
    	return null;
    }

    public void setSlaveListBusinessKeys(Object slave, Class<?> clazz, Object masterData) throws Exception {
    	// JSONArray is tested first because it is itself a List; its elements are read as
    	// JSONObject and filled as maps. In a plain List, an element whose class is exactly clazz
    	// is filled through its setters, and any other element must be a Map. Anything else,
    	// including null, is left unchanged.
    	if(slave instanceof JSONArray) {
    		JSONArray paramsArray = (JSONArray)slave;
    		
    		for (int i = 0; i < paramsArray.size(); i++) {
        		JSONObject params = paramsArray.getJSONObject(i);
        		setSlaveMapBusinessKeys(params, clazz, masterData);
        	}
    	} else if(slave instanceof List) {
    		List list = (List)slave;
    		
    		for (int i = 0; i < list.size(); i++) {
    			if(list.get(i).getClass().equals(clazz)) {
    				setSlaveBusinessKeys(list.get(i), clazz, masterData);
    			} else {
    				setSlaveMapBusinessKeys((Map)list.get(i), clazz, masterData);
    			}
        	}
    	} 
    	
    }

    public void setSlaveBusinessKeys(Object slave, Class<?> clazz, Object masterData) throws Exception {
    	// Runs only when slave is exactly of class clazz, so a subclass instance is left alone.
    	// Master key values are copied into empty slave key properties, paired by position.
    	if(slave.getClass().equals(clazz)) {
    		//Master table key attribute
            String[] masterSlaveFields = getMasterSlaveFields(masterBean);
            
            //The slave table key field attribute
            String[] masterSlaveFields_slave = getMasterSlaveFields(clazz);
            
            for (int j = 0; j < masterSlaveFields_slave.length; j++) {
            	String field = masterSlaveFields_slave[j];
            	// Existing non-empty values win; a slave whose orderNo is already B2 stays B2 even
            	// when the master's orderNo is A1.
            	if(StringUtils.isEmpty(getFieldValue(clazz, slave, field))) {
            		setFieldValue(clazz, slave, field, getFieldValue(masterBean, masterData, masterSlaveFields[j]));
            	}
			}
    	}
    }
    
    public void setSlaveMapBusinessKeys(Map slavemap, Class<?> clazz, Object masterData) throws Exception {
    	//Master table key attribute
        String[] masterSlaveFields = getMasterSlaveFields(masterBean);
        
        //The slave table key field attribute
        String[] masterSlaveFields_slave = getMasterSlaveFields(clazz);
        
        for (int j = 0; j < masterSlaveFields_slave.length; j++) {
        	String field = masterSlaveFields_slave[j];
        	// A key counts as empty when it is missing, null or the empty string. With slave keys
        	// {orderNo} and a master orderNo of A1, {"qty":1} becomes {"qty":1, "orderNo":"A1"}.
        	if(!slavemap.containsKey(field) || StringUtils.isEmpty(slavemap.get(field))) {
        		slavemap.put(field, getFieldValue(masterBean, masterData, masterSlaveFields[j]));
        	}
		}
    }
      
    
    /**
     * onUpdate
     */
    public ServiceResponse onUpdate(ServiceSession session, JSONObject paramsObject) {
        try {
        	// Updates only the master, through its onUpdate; any slave rows in paramsObject reach
        	// the master service as they are, and no slave service is called.
        	Method masterSaveMethod = masterClass.getMethod("onUpdate", ServiceSession.class, JSONObject.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterSaveMethod.invoke(masterServiceObj, session, paramsObject);// Saving data to the master service
            
            return (ServiceResponse)data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10033", new Object[] {e.getMessage()}, session.getLocale()));
        }
    }
    
    /**
     * onUpdate
     */
    public <T> ServiceResponse onUpdate(ServiceSession session, T bean) {
    	JSONObject jsonparam = TypeUtils.toJSONObj(bean, false);    	
    	return onUpdate(session, jsonparam);
    }
    
    /**
     * onUpdate
     */
    public ServiceResponse onUpdate(JSONObject paramsObject) {
    	return onUpdate(SpringContext.getSession(), paramsObject);    	
    }
    
    /**
     * onUpdateBean
     */
    public <T> int onUpdateBean(T bean) {
        return onUpdateBean(bean, null);
    }

    /**
     * onUpdateBean
     */
    public <T> int onUpdateBean(T bean, Set<String> keys) {
        try {
        	// Forwards the bean and keys to the master's onUpdateBean. A null keys set is passed
        	// as is, and the returned Integer is unboxed into the int result.
        	Method masterKeyMethod = masterClass.getMethod("onUpdateBean", Object.class, Set.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterKeyMethod.invoke(masterServiceObj, bean, keys);// Saving data to the master service
            return (int)data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10033", new Object[] {e.getMessage()}));
        }
    }    
    
    /**
     * onBeforeDelete
     */
    public void onBeforeDelete(ServiceSession session, JSONObject paramsObject) {
    }

    /**
     * onAfterDelete
     */
    public void onAfterDelete(ServiceSession session, JSONObject paramsObject) {
    }
    
    /**
     * Delete the master object
     */
    public <T> ServiceResponse onDelete(T bean) {
    	return onDelete(SpringContext.getSession(), bean);
    }
    
    /**
     * Delete the master object
     */
    public <T> ServiceResponse onDelete(ServiceSession session, T bean) {
    	JSONObject jsonparam = TypeUtils.toJSONObj(bean, false);
    	return onDelete(session, jsonparam);
    }
    
    /**
     * Delete the master object
     */
    public ServiceResponse onDelete(JSONObject paramsObject) {
    	return onDelete(SpringContext.getSession(), paramsObject);
    }
    
    /**
     * Delete the master object
     */
    public ServiceResponse delete(JSONObject paramsObject) {
    	return delete(SpringContext.getSession(), paramsObject);
    }
    
    /**
     * Delete the master object
     */
    public ServiceResponse delete(ServiceSession session, JSONObject paramsObject) {
    	return onDelete(session, paramsObject);
    }
    
    /**
     * onDelete
     */
    public ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject) {
        try {
        	// onBeforeDelete runs before anything is read or deleted.
        	onBeforeDelete(session, paramsObject);
        	
        	Method masterViewMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, JSONObject.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            // The master row is read first with the same parameters, because the slave link values
            // are taken from it before any deletion.
            Object data = masterViewMethod.invoke(masterServiceObj, session, paramsObject);
        	
        	onDeleteSlave(session, data);//When deleting master and slave data, before deleting the master subject, first delete the slave data
        	
        	//Delete the subject data
        	Method masterDeleteMethod = masterClass.getMethod("onDelete", ServiceSession.class, JSONObject.class);
            // Deletes the master with the caller's parameters, not with the row read above.
            Object object = masterDeleteMethod.invoke(masterServiceObj, session, paramsObject);// Delete the data in the master service
        	
        	onAfterDelete(session, paramsObject);
        	
        	return (ServiceResponse)object;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
        	// Only the message is kept here, not the cause.
        	throw new ServiceRuntimeException(e.getMessage());
        }    	
    }
    
    public void onDeleteSlave(ServiceSession session, Object data) throws Exception {
    	// Does nothing when no master row was found.
    	if (!StringUtils.isEmpty(data)) {
    		//Master table key attribute
            String[] masterSlaveFields = null;
    		try {
    			// A missing master link configuration is only logged; masterSlaveFields stays null
    			// and no slave is deleted.
    			masterSlaveFields = getMasterSlaveFields(masterBean);
    		} catch (Exception e) {
    			e.printStackTrace();
    			log.error("\u4e3b\u8868\u6a21\u578b\u4e2d\u672a\u914d\u7f6e\u4e3b\u4ece\u5173\u8054\uff0c\u6216\u8005\u914d\u7f6e\u9519\u8bef");
    		}
            
            if (!StringUtils.isEmpty(masterSlaveFields)) {
            	Map<String, Class<?>> flds = getSlaveBean(masterBean);
            	
            	//Process each configured slave service
    			for (String slaveService : slaveServiceNames) {
              		Class slaveClass = getServiceBean(slaveService);// Get the slave object
              		String slaveCollectionName = getCollectionName(slaveClass);
              		// Same name match as onInsert: only slaves whose collection name equals a
              		// master field are deleted.
              		Class<?> clazz = flds.get(slaveCollectionName);
              		if (!StringUtils.isEmpty(clazz)) {
              			
              			//The slave table key field attribute
		                String[] masterSlaveFields_slave = null;
		        		try {
		        			masterSlaveFields_slave = getMasterSlaveFields(clazz);
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        			log.error("\u4ece\u8868" + slaveCollectionName + "\u672a\u914d\u7f6e\u4e3b\u4ece\u5173\u8054\uff0c\u6216\u8005\u914d\u7f6e\u9519\u8bef");
		        		}
		                
		                if (!StringUtils.isEmpty(masterSlaveFields_slave)) {
		                	JSONObject slaveparam = new JSONObject();
		                	// Builds the delete filter by pairing keys by position, for example
		                	// {"orderNo": "A1"}, so the slave rows linked to this master are the
		                	// ones targeted.
		                	for (int i = 0; i < masterSlaveFields_slave.length; i++) {
		                		String field = masterSlaveFields_slave[i];
		                    	slaveparam.put(field, getFieldValue(masterBean, data, masterSlaveFields[i]) );
		                    }
		                
		                	Method slaveDeleteMethod = slaveClass.getMethod("onDelete", ServiceSession.class, JSONObject.class);
			    			Object slaveServiceObj = SpringContext.getBean(slaveClass);// Get the slave service
			    			slaveDeleteMethod.invoke(slaveServiceObj, session, slaveparam);// Delete the data in the slave service
		                }
              		}
              	}
            }
    	}
    }
    
    /**
     * onDelete
     */
    public <T> ServiceResponse onDelete(List<T> list) {
       // Deletes each bean through onDelete(bean), so every bean gets its own master read, slave
       // delete and master delete. The first failure stops the loop, and success is reported
       // regardless of the individual responses.
       list.forEach(e -> onDelete(e));
       return ServiceResponse.buildSuccess(I18nUtil.getMessage("99002"));
    }
    
    /**
     * Save subject objects
     */
    public ServiceResponse onSave(JSONObject paramsObject) throws Exception {
    	return onSave(SpringContext.getSession(), paramsObject);
	}
    
    /**
     * Save subject objects
     */
    public <T> ServiceResponse onSave(List<T> list) {
    	//Delete deletion data
    	List<T> deletelist = list.stream().filter(e -> "D".equals(getModelFlag((JSONObject) TypeUtils.toJSON(e, false)))).collect(Collectors.toList());
    	// Rows are grouped by flag through JSON conversion. Deletions run first, then the batch
    	// insert, then updates one at a time. A row flagged # or anything else falls into no group
    	// and is skipped.
    	if (!StringUtils.isEmpty(deletelist) && deletelist.size() > 0) {
			onDelete(deletelist);
		}
    	
    	//Insert new data
    	List<T> insertlist = list.stream().filter(e -> "I".equals(getModelFlag((JSONObject) TypeUtils.toJSON(e, false)))).collect(Collectors.toList());
    	if (!StringUtils.isEmpty(insertlist) && insertlist.size() > 0) {
			// Inserts go through onInsert(List), which sends all master rows in one call and then
			// their slaves.
			onInsert(insertlist);
		}
    	
    	//Modify the data one by one
    	List<T> updatelist = list.stream().filter(e -> "U".equals(getModelFlag((JSONObject) TypeUtils.toJSON(e, false)))).collect(Collectors.toList());
    	if (!StringUtils.isEmpty(updatelist) && updatelist.size() > 0) {
    		updatelist.forEach(e -> {
    			try {
					// Each update goes through onSave(JSONObject), so its slave rows are saved by
					// flag as well. A failure is rethrown with a localized message and stops the
					// remaining updates.
					onSave((JSONObject) TypeUtils.toJSON(e, false));
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new ServiceRuntimeException(I18nUtil.getMessage("10034", new Object[] {ex.getMessage()}));
				}
		    });
    	}
    	
    	return ServiceResponse.buildSuccess(I18nUtil.getMessage("99006"));
    }
    
    /**
     * onBeforeSave
     */
    public void onBeforeSave(ServiceSession session, JSONObject paramsObject) {
    }

    /**
     * onAfterSave
     */
    public void onAfterSave(ServiceSession session, JSONObject paramsObject) {
    }
    
    /**
     * beforeSave
     */
    public void beforeSave(ServiceSession session, org.apache.poi.ss.formula.functions.T bean) {
    } 
    
    
    /**
     * Save subject objects
     */
    public ServiceResponse save(ServiceSession session, org.apache.poi.ss.formula.functions.T bean) throws Exception {
    	// beforeSave sees the bean before conversion; onSave then also calls onBeforeSave, so both
    	// hooks run.
    	beforeSave(session, bean);
    	JSONObject jsonparam = TypeUtils.toJSONObj(bean, false);
    	return onSave(session, jsonparam);
	}
    
    /**
     * Save subject objects
     */
    public ServiceResponse onSave(ServiceSession session, JSONObject paramsObject) throws Exception {
    	// onBeforeSave can still change paramsObject before it reaches the master service's
    	// onSave.
    	onBeforeSave(session, paramsObject);
    	Method masterSaveMethod = masterClass.getMethod("onSave", ServiceSession.class, JSONObject.class);
		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
        Object data = masterSaveMethod.invoke(masterServiceObj, session, paramsObject);// Saving data to the master service
        
        String masterCollectionName = getCollectionName(masterClass);
		String masterKeyField = getKeyfieldName();// Get the primary key attribute of a table
		ServiceResponse response = (ServiceResponse)data;
		// Slaves and onAfterSave are handled only when the master returns code "0"; any other
		// response goes back unchanged and slave rows are not touched.
		if ("0".equals(response.getReturncode())) {
	        
	        Method masterViewMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, JSONObject.class);
	      
			JSONObject queryParam = new JSONObject();
			queryParam.put(masterKeyField, TypeUtils.toJSONObj(response.getData(), false).get(masterKeyField));
			
			// The master is re-read by the key from the save response, so the slaves' link values
			// come from the stored row for both inserted and updated masters.
			Object masterData = masterViewMethod.invoke(masterServiceObj, session, queryParam);
			
			Map<String, Class<?>> flds = getSlaveBean(masterBean);
	      	for (String slaveService : slaveServiceNames) {
	      		Class slaveClass = getServiceBean(slaveService);// Get the slave object
				String slaveCollectionName = getCollectionName(slaveClass);
				
				Class<?> clazz = flds.get(slaveCollectionName);
				if (!StringUtils.isEmpty(clazz)) {
					Object slave = null;
					
					// Nested rows under the master collection name are preferred; otherwise the
					// top-level key is read.
					if(paramsObject.containsKey(masterCollectionName)) {
						slave = paramsObject.getJSONObject(masterCollectionName).get(slaveCollectionName);
		          	} else {
		          		slave = paramsObject.get(slaveCollectionName);
		          		if(Character.isDigit(slaveCollectionName.charAt(slaveCollectionName.length() - 1)) && StringUtils.isEmpty(slave)) {//Fall back to the collection name without its trailing digit
	          				// For a slave collection named items2, an empty top-level items2 falls
	          				// back to items.
	          				slave = paramsObject.get(slaveCollectionName.substring(0, slaveCollectionName.length() - 1));
		          		}
		          	}
					// Runs for every mapped slave even when no rows were found; a null slave value
					// matches neither branch in onSaveSlave, so nothing is sent.
					onSaveSlave(slaveClass, masterData, slave, clazz);
				}
	      	}
	      	
	      	// The master key is written back into paramsObject, for example {"id": 7}, so
	      	// onAfterSave can see it even for a newly inserted master; the caller's object is
	      	// changed as well.
	      	paramsObject.put(masterKeyField, TypeUtils.toJSONObj(response.getData(), false).get(masterKeyField));
	      	onAfterSave(session, paramsObject);
		}
		
      	return response;
    }
    
  //Saves slave rows according to their I/U/D flags
    public void onSaveSlave(Class<?> clazz, Object masterData, Object slave, Class<?> entity) throws Exception {
    	// clazz here is the slave service and entity is the slave row class; the collection name
    	// and key field come from the service bean.
    	String slaveCollectionName = getCollectionName(clazz);
		String keyField = getKeyfieldName(clazz);// Get the primary key attribute of a table
		if (slave != null && slave instanceof List) {
			// The list branch casts to JSONArray, so a slave list here must be a JSONArray. Each
			// element is turned into a JSONObject before its flag is read, and flags match in
			// either case.
			JSONArray paramsArray = (JSONArray)slave;
			List<Object> deleteList = new ArrayList<Object>();
			JSONArray deleteArray = new JSONArray();
			JSONArray insertArray = new JSONArray();
			JSONArray updateArray = new JSONArray();
			
			List<Object> insList = new ArrayList<Object>();
			paramsArray.forEach(e -> {
				JSONObject dataMap = (JSONObject)JSON.toJSON(e);
				String dataFlag = getModelFlag(dataMap);//Status flag bit: I-add, U-modify, D-delete
				
				if ("D".equalsIgnoreCase(dataFlag)) {
					// Delete rows need a non-empty key. Each becomes a minimal row of only the key
					// and "_flag":"D", for example {"id": 5, "_flag":"D"}, and rows without a key
					// are dropped.
					if(!StringUtils.isEmpty(dataMap.get(keyField))) {
						deleteList.add(dataMap.get(keyField));
						JSONObject keys = new JSONObject();
						keys.put(keyField, dataMap.get(keyField));
						keys.put("_flag", "D");
						deleteArray.add(keys);		
					}
				} else if ("I".equalsIgnoreCase(dataFlag)) {
					try {
						// Insert rows get their link fields from masterData and are kept twice: as
						// JSON for onSave and as entity objects for batchInsert. A failure here is
						// printed, and the loop moves on to the next row.
						setSlaveMapBusinessKeys(dataMap, entity, masterData);//Complete the business key attributes according to the subject data
						insertArray.add(dataMap);
						insList.add(TypeUtils.toJavaObject(dataMap, entity));
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				} else if ("U".equalsIgnoreCase(dataFlag)) {
					// Update rows are sent as they arrived, with their link fields unchanged.
					updateArray.add(dataMap);
				} 
			});
			
			Object slaveServiceObj = SpringContext.getBean(clazz);// Get the slave service
			Method slaveSaveMethod = clazz.getMethod("onSave", JSONObject.class);
			// batchInsert(List) is resolved whether or not batch mode is on, so every slave
			// service needs it.
			Method slaveInsertBatchMethod = clazz.getMethod("batchInsert", List.class);
			
			JSONObject slaveDelParam = new JSONObject();
			JSONObject slaveInsParam = new JSONObject();
			JSONObject slaveUptParam = new JSONObject();
			Object slaveDelData=null, slaveInsData=null, slaveUptData=null;
			ServiceResponse slaveDelResponse=null, slaveInsResponse=null, slaveUptResponse=null;
			//Delete
			if (!StringUtils.isEmpty(deleteArray) && deleteArray.size() > 0) {
				// The three groups are sent in the order delete, insert, update, each as
				// {slaveCollection: rows} to the slave service's onSave. A code other than "0"
				// throws with the response data's text, and later groups are not sent.
				slaveDelParam.put(slaveCollectionName, deleteArray);
				
				slaveDelData = slaveSaveMethod.invoke(slaveServiceObj, slaveDelParam);// Saving data to the slave service
				slaveDelResponse = (ServiceResponse)slaveDelData;
				if (!"0".equals(slaveDelResponse.getReturncode())) {
					throw new ServiceRuntimeException(slaveDelResponse.getData().toString());
				}
			}
			
			//Add
			if (!StringUtils.isEmpty(insertArray) && insertArray.size() > 0) {
				if(subInsertIsBatch) {
					// Batch mode sends entity objects rather than JSON and has no response code to
					// check.
					slaveInsertBatchMethod.invoke(slaveServiceObj, insList);
				} else {
					slaveInsParam.put(slaveCollectionName, insertArray);
					
					slaveInsData = slaveSaveMethod.invoke(slaveServiceObj, slaveInsParam);// Saving data to the slave service
					slaveInsResponse = (ServiceResponse)slaveInsData;
					if (!"0".equals(slaveInsResponse.getReturncode())) {
						throw new ServiceRuntimeException(slaveInsResponse.getData().toString()); 
					}
				}
			}
			
			//Modify
			if (!StringUtils.isEmpty(updateArray) && updateArray.size() > 0) {
				slaveUptParam.put(slaveCollectionName, updateArray);
				
				slaveUptData = slaveSaveMethod.invoke(slaveServiceObj, slaveUptParam);// Saving data to the slave service
				slaveUptResponse = (ServiceResponse)slaveUptData;
				if (!"0".equals(slaveUptResponse.getReturncode())) {
					throw new ServiceRuntimeException(slaveUptResponse.getData().toString()); 
				}
			}
		} else if(slave != null && slave instanceof Map) {
			Map slavemap = (Map)slave;
			// A single slave object must be a JSONObject for this cast. Only an insert gets link
			// fields, and the whole object, whatever its flag, goes to the slave's onSave.
			String dataFlag = getModelFlag((JSONObject)slavemap);
			if ("I".equalsIgnoreCase(dataFlag)) {//Insert data
		    	setSlaveMapBusinessKeys(slavemap, entity, masterData);
		    }
			
			Method slaveSaveMethod = clazz.getMethod("onSave", JSONObject.class);
			Object slaveServiceObj = SpringContext.getBean(clazz);// Get the slave service
			Object slavedata = slaveSaveMethod.invoke(slaveServiceObj, slavemap);
			ServiceResponse slaveresponse = (ServiceResponse)slavedata;
		 	if (!"0".equals(slaveresponse.getReturncode())) {
		  		throw new ServiceRuntimeException(slaveresponse.getData().toString());
		 	}
		}
		
		
    }  
    
    /**************************************************************************************************************
                                                Data statistics query method
     **************************************************************************************************************/
    public <T> List<T> dataQueryTotal(Query query) {
    	try {
        	// Forwards the query to the master's dataQueryTotal without a session; the fallback
        	// message uses no session locale.
        	Method masterKeyMethod = masterClass.getMethod("dataQueryTotal", Query.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterKeyMethod.invoke(masterServiceObj, query);// Get data from the master service
            return (List<T>) data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("50024", new Object[] {e.getMessage()}));
        }
    }
    
    public <T> List<T> dataQueryTotal(JSONObject jsonObject) {
        try {
        	// JSON form of the same forward to the master's dataQueryTotal.
        	Method masterKeyMethod = masterClass.getMethod("dataQueryTotal", JSONObject.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterKeyMethod.invoke(masterServiceObj, jsonObject);// Get data from the master service
            return (List<T>) data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("50024", new Object[] {e.getMessage()}));
        }
    }
    
    public <T> List<T> dataQueryTotalPage(Query query) {
    	try {
        	// Forwards to the master's dataQueryTotalPage; failures are reported in the same way
        	// as dataQueryTotal.
        	Method masterKeyMethod = masterClass.getMethod("dataQueryTotalPage", Query.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterKeyMethod.invoke(masterServiceObj, query);// Get data from the master service
            return (List<T>) data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("50024", new Object[] {e.getMessage()}));
        }
    }
    
    public <T> List<T> dataQueryTotalPage(JSONObject jsonObject) {
        try {
        	Method masterKeyMethod = masterClass.getMethod("dataQueryTotalPage", JSONObject.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterKeyMethod.invoke(masterServiceObj, jsonObject);// Get data from the master service
            return (List<T>) data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("50024", new Object[] {e.getMessage()}));
        }
    }
    
    /**************************************************************************************************************
                                                    File import and export methods
     **************************************************************************************************************/
    
	/**
	 * Import data
	 * @param params Required parameters of the import method
	 * @param file Uploaded files
	 * @return ServiceResponse
	 * @throws Exception
	 */
	public ServiceResponse onImportData(String params, MultipartFile file) throws Exception {
		// Unlike most forwards here, failures are not wrapped, and an InvocationTargetException
		// reaches the caller as it is.
		Method masterKeyMethod = masterClass.getMethod("onImportData", String.class, MultipartFile.class);
		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
		Object data = masterKeyMethod.invoke(masterServiceObj, params, file);// Get data from the master service
		return (ServiceResponse) data;
	}
	
	/**
	 * Import data
	 * @param session ServiceSession
	 * @param params Required parameters of the import method
	 * @param file Uploaded files
	 * @return ServiceResponse
	 * @throws Exception
	 */
	public ServiceResponse onImportData(ServiceSession session, String params, MultipartFile file) throws Exception {
		// Session form of the same unwrapped forward to the master's onImportData.
		Method masterKeyMethod = masterClass.getMethod("onImportData", ServiceSession.class, String.class, MultipartFile.class);
		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
		Object data = masterKeyMethod.invoke(masterServiceObj, session, params, file);// Get data from the master service
		return (ServiceResponse) data;
	}
    
    /************************************************* data processing. . . *************************************************/
    
    public <T> List getSlaveList(List<T> list, String collectionName, Class<?> clazz) throws Exception {
    	// Collects the slave rows of every master bean into one flat list, filling link fields
    	// from each bean's own values first; two masters with 2 and 3 items give 5 rows. The
    	// master bean needs a property named after the slave collection, with both a getter and a
    	// setter.
    	List slaveList = new ArrayList();
    	for (T t : list) {
			List<?> tmp = (List)getFieldValue(masterBean, t, collectionName);
			// A null tmp matches neither branch of setSlaveListBusinessKeys, so nothing is filled
			// for that bean and nothing is added.
			setSlaveListBusinessKeys(tmp, clazz, t);
			if (!StringUtils.isEmpty(tmp) && tmp.size() > 0) {
				slaveList.addAll(tmp);
			}
    	}
    	return slaveList;
    }
    
    /**************************************************************************************************************
                                                    Batch insert methods
     **************************************************************************************************************/
    public <T> void batchInsert(List<T> list) throws Exception {
    	// Masters are batch-inserted before the slaves are gathered, and the slaves' link values
    	// come from the beans in list as passed.
    	batchInsert(masterClass, list);
    	
    	Map<String, Class<?>> flds = getSlaveBean(masterBean);
        //Process each configured slave service
		for (String slaveService : slaveServiceNames) {
			Class slaveClass = getServiceBean(slaveService);// Get the slave object
			
			String slaveCollectionName = getCollectionName(slaveClass);
			Class<?> clazz = flds.get(slaveCollectionName);
			if (!StringUtils.isEmpty(clazz)) {
				List<?> slaveList = getSlaveList(list, slaveCollectionName, clazz);
				if (!StringUtils.isEmpty(slaveList) && slaveList.size() > 0) {
					batchInsert(slaveClass, slaveList);
				}
			}
		}
    }
    
  //Specify the number of records inserted in each batch
    public <T> void batchInsert(List<T> list, int batch_rows) throws Exception {
    	// batch_rows is handed unchanged to both the master and the slave batch inserts.
    	batchInsert(masterClass, list, batch_rows);
    	
    	Map<String, Class<?>> flds = getSlaveBean(masterBean);
        //Process each configured slave service
		for (String slaveService : slaveServiceNames) {
			Class slaveClass = getServiceBean(slaveService);// Get the slave object
			
			String slaveCollectionName = getCollectionName(slaveClass);
			Class<?> clazz = flds.get(slaveCollectionName);
			if (!StringUtils.isEmpty(clazz)) {
				List<?> slaveList = getSlaveList(list, slaveCollectionName, clazz);
				if (!StringUtils.isEmpty(slaveList) && slaveList.size() > 0) {
					batchInsert(slaveClass, slaveList, batch_rows);
				}
			}
		}
    }
    
    /**
     * Batch insert of master data with its slave data
     * @param list Data list to be inserted
     * @param fields Fields passed to the master batch insert
     */
    public <T> void batchInsert(List<T> list, Set<String> fields) throws Exception {
        // fields applies to the master insert only; slaves use the plain batchInsert(Class, List).
        batchInsert(masterClass, list, fields);
        
        Map<String, Class<?>> flds = getSlaveBean(masterBean);
        //Process each configured slave service
		for (String slaveService : slaveServiceNames) {
			Class slaveClass = getServiceBean(slaveService);// Get the slave object
			
			String slaveCollectionName = getCollectionName(slaveClass);
			Class<?> clazz = flds.get(slaveCollectionName);
			if (!StringUtils.isEmpty(clazz)) {
				List<?> slaveList = getSlaveList(list, slaveCollectionName, clazz);
				if (!StringUtils.isEmpty(slaveList) && slaveList.size() > 0) {
					batchInsert(slaveClass, slaveList);
				}
			}
		}
    }
    
    public <T> void batchInsert(List<T> list, Set<String> fields, int batch_rows) throws Exception {
    	// Here too, fields reaches only the master, while batch_rows also reaches the slaves.
    	batchInsert(masterClass, list, fields, batch_rows);
    	
    	Map<String, Class<?>> flds = getSlaveBean(masterBean);
        //Process each configured slave service
		for (String slaveService : slaveServiceNames) {
			Class slaveClass = getServiceBean(slaveService);// Get the slave object
			
			String slaveCollectionName = getCollectionName(slaveClass);
			Class<?> clazz = flds.get(slaveCollectionName);
			if (!StringUtils.isEmpty(clazz)) {
				List<?> slaveList = getSlaveList(list, slaveCollectionName, clazz);
				if (!StringUtils.isEmpty(slaveList) && slaveList.size() > 0) {
					batchInsert(slaveClass, slaveList, batch_rows);
				}
			}
		}
    }
    
  //Specify the number of records inserted in each batch
    public <T> void batchInsert(Class<?> cl, List<T> list, Set<String> fields, int batch_rows) {
    	try {
        	// Each Class form looks up the matching batchInsert signature on cl's bean; int.class
        	// matches a primitive int parameter, not Integer.
        	Method batchInsertMethod = cl.getMethod("batchInsert", List.class, Set.class, int.class);
    		Object serviceObj = SpringContext.getBean(cl);// Get the service
    		batchInsertMethod.invoke(serviceObj, list, fields, batch_rows);
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10034", new Object[] {e.getMessage()}));
        }    	
    }
    
    public <T> void batchInsert(Class<?> cl, List<T> list, Set<String> fields) {
    	try {
        	Method batchInsertMethod = cl.getMethod("batchInsert", List.class, Set.class);
    		Object serviceObj = SpringContext.getBean(cl);// Get the service
    		batchInsertMethod.invoke(serviceObj, list, fields);
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10034", new Object[] {e.getMessage()}));
        }    	
    }
    
    public <T> void batchInsert(Class<?> cl, List<T> list) {
    	try {
        	Method batchInsertMethod = cl.getMethod("batchInsert", List.class);
    		Object serviceObj = SpringContext.getBean(cl);// Get the service
    		batchInsertMethod.invoke(serviceObj, list);
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10034", new Object[] {e.getMessage()}));
        }    	
    }
    
  //Specify the number of records inserted in each batch
    public <T> void batchInsert(Class<?> cl, List<T> list, int batch_rows) {
    	try {
        	Method batchInsertMethod = cl.getMethod("batchInsert", List.class, int.class);
    		Object serviceObj = SpringContext.getBean(cl);// Get the service
    		batchInsertMethod.invoke(serviceObj, list, batch_rows);
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10034", new Object[] {e.getMessage()}));
        }    	
    }
    
    public Long count(JSONObject jsonObject) {
    	try {
        	// Forwards the filter to the master's count. A result of a type other than Long fails
        	// the cast and is reported through the localized message.
        	Method countMethod = masterClass.getMethod("count", JSONObject.class);
    		Object serviceObj = SpringContext.getBean(masterClass);// Get the master service
    		Long count = (Long) countMethod.invoke(serviceObj, jsonObject);// Get data from the master service
    		return count;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10035", new Object[] {e.getMessage()}));
        }
    }
    
    public Long count(Query query) {
    	try {
        	// Query form of the same count forward to the master service.
        	Method countMethod = masterClass.getMethod("count", Query.class);
    		Object serviceObj = SpringContext.getBean(masterClass);// Get the master service
    		Long count = (Long) countMethod.invoke(serviceObj, query);// Get data from the master service
    		return count;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10035", new Object[] {e.getMessage()}));
        }
    }
    
    public Object max(JSONObject jsonObject, String fieldName) {
    	try {
        	// max, min, sum and avg forward the filter and field name to the master service only,
        	// and return its result untouched.
        	Method maxMethod = masterClass.getMethod("max", JSONObject.class, String.class);
    		Object serviceObj = SpringContext.getBean(masterClass);// Get the master service
    		Object max = maxMethod.invoke(serviceObj, jsonObject, fieldName);// Get data from the master service
    		return max;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10036", new Object[] {e.getMessage()}));
        }
    }
    
    public Object max(Query query, String fieldName) {
    	try {
        	// Query form of max, forwarded in the same way.
        	Method maxMethod = masterClass.getMethod("max", Query.class, String.class);
    		Object serviceObj = SpringContext.getBean(masterClass);// Get the master service
    		Object max = maxMethod.invoke(serviceObj, query, fieldName);// Get data from the master service
    		return max;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10036", new Object[] {e.getMessage()}));
        }
    }
    
    public Object min(JSONObject jsonObject, String fieldName) {
    	try {
        	// Forwards min to the master service; failures use their own localized message.
        	Method minMethod = masterClass.getMethod("min", JSONObject.class, String.class);
    		Object serviceObj = SpringContext.getBean(masterClass);// Get the master service
    		Object min = minMethod.invoke(serviceObj, jsonObject, fieldName);// Get data from the master service
    		return min;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10037", new Object[] {e.getMessage()}));
        }
    }
    
    public Object min(Query query, String fieldName) {
    	try {
        	Method minMethod = masterClass.getMethod("min", Query.class, String.class);
    		Object serviceObj = SpringContext.getBean(masterClass);// Get the master service
    		Object min = minMethod.invoke(serviceObj, query, fieldName);// Get data from the master service
    		return min;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10037", new Object[] {e.getMessage()}));
        }
    }
    
    public Object sum(JSONObject jsonObject, String fieldName) {
    	try {
        	// Forwards sum to the master service; failures use their own localized message.
        	Method sumMethod = masterClass.getMethod("sum", JSONObject.class, String.class);
    		Object serviceObj = SpringContext.getBean(masterClass);// Get the master service
    		Object sum = sumMethod.invoke(serviceObj, jsonObject, fieldName);// Get data from the master service
    		return sum;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10038", new Object[] {e.getMessage()}));
        }
    }
    
    public Object sum(Query query, String fieldName) {
    	try {
        	Method sumMethod = masterClass.getMethod("sum", Query.class, String.class);
    		Object serviceObj = SpringContext.getBean(masterClass);// Get the master service
    		Object sum = sumMethod.invoke(serviceObj, query, fieldName);// Get data from the master service
    		return sum;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10038", new Object[] {e.getMessage()}));
        }
    }
    
    public Object avg(JSONObject jsonObject, String fieldName) {
    	try {
        	// Forwards avg to the master service; failures use their own localized message.
        	Method avgMethod = masterClass.getMethod("avg", JSONObject.class, String.class);
    		Object serviceObj = SpringContext.getBean(masterClass);// Get the master service
    		Object avg = avgMethod.invoke(serviceObj, jsonObject, fieldName);// Get data from the master service
    		return avg;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10039", new Object[] {e.getMessage()}));
        }
    }
    
    public Object avg(Query query, String fieldName) {
    	try {
        	Method avgMethod = masterClass.getMethod("avg", Query.class, String.class);
    		Object serviceObj = SpringContext.getBean(masterClass);// Get the master service
    		Object avg = avgMethod.invoke(serviceObj, query, fieldName);// Get data from the master service
    		return avg;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10039", new Object[] {e.getMessage()}));
        }
    }
    
    
    public int onRemoved(Query query) {
 		return 0;
 	}
    
    public <T> int batchUpdateByIds(List<T> list, Set<String> keys) throws Exception {
 		return 0;
 	}
    
    public <T> ServiceResponse onUpdateByUniqueKey(T bean) {
    	// Converts the bean and updates it through the master's key-based single update only.
    	return onUpdateByUniqueKeySingle(TypeUtils.toJSONObj(bean, false));
    }
    
    /**
     * onUpdateByUniqueKey
     */
    public <T> ServiceResponse onUpdateByUniqueKey(List<T> list) {
    	// Each bean is updated in turn; the individual responses are discarded, and success is
    	// reported once all of them return without throwing.
    	for (T bean : list) {
    		onUpdateByUniqueKey(bean);
    	}
    	
    	return ServiceResponse.buildSuccess("success");
    }
    
    public void onUpdateArrayByUniqueKey(JSONArray dataList) {
    	for (int i = 0; i < dataList.size(); i++) {
    		// Each element must be a JSON object; a failing row stops the loop at that point.
    		JSONObject params = dataList.getJSONObject(i);
    		onUpdateByUniqueKeySingle(params);
    	}
	}
    
    public ServiceResponse onUpdateByUniqueKey(JSONObject paramsObject) {
    	String collectionName = getCollectionName();
    	// Accepts three shapes: {collection: [rows]}, {collection: {row}}, or the row itself at
    	// the top level, where collection is the master's collection name.
    	if (paramsObject.containsKey(collectionName)) {
    		Object dataObject = paramsObject.get(collectionName);
			// For the list shape, the per-row responses are dropped and a plain success is
			// returned.
			if(dataObject != null && dataObject instanceof List) {
				JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
				onUpdateArrayByUniqueKey(paramsArray);
				
				return ServiceResponse.buildSuccess("success");
			} else {
				return onUpdateByUniqueKeySingle(TypeUtils.toJSONObj(dataObject, false));
			}
		} else {
	    	return onUpdateByUniqueKeySingle(paramsObject);
		}
    }
    
    public ServiceResponse onUpdateByUniqueKeySingle(JSONObject paramsObject) {
        try {
			Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
        	// Only the master service's own onUpdateByUniqueKeySingle runs; no slave service is
        	// called here.
        	Method masterUpdateMethod = masterClass.getMethod("onUpdateByUniqueKeySingle", JSONObject.class);
			Object object = masterUpdateMethod.invoke(masterServiceObj, paramsObject);
  	      	return (ServiceResponse) object;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
			throw new ServiceRuntimeException(e.getMessage());
        }    	
    }
    
    public <T> ServiceResponse onDeleteByUniqueKey(T bean) {
    	// Converts the bean and deletes it through the master's key-based single delete.
    	return onDeleteByUniqueKeySingle(TypeUtils.toJSONObj(bean, false));
    }
    
    public <T> ServiceResponse onDeleteByUniqueKey(List<T> list) {
    	// Each bean is deleted in turn; success is reported once all of them return without
    	// throwing.
    	for (T bean : list) {
    		onDeleteByUniqueKey(bean);
    	}
    	
    	return ServiceResponse.buildSuccess("success");
    }
    
    public void onDeleteArrayByUniqueKey(JSONArray dataList) {
    	for (int i = 0; i < dataList.size(); i++) {
    		JSONObject params = dataList.getJSONObject(i);
    		onDeleteByUniqueKeySingle(params);
    	}
	}
    
    public ServiceResponse onDeleteByUniqueKey(JSONObject paramsObject) {
    	String collectionName = getCollectionName();
    	// Same three input shapes as onUpdateByUniqueKey, routed to the single-row key-based
    	// delete.
    	if (paramsObject.containsKey(collectionName)) {
    		Object dataObject = paramsObject.get(collectionName);
			if(dataObject != null && dataObject instanceof List) {
				JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
				onDeleteArrayByUniqueKey(paramsArray);
				
				return ServiceResponse.buildSuccess("success");
			} else {
				return onDeleteByUniqueKeySingle(TypeUtils.toJSONObj(dataObject, false));
			}
		} else {
	    	return onDeleteByUniqueKeySingle(paramsObject);
		}
    }
    
    public ServiceResponse onDeleteByUniqueKeySingle(JSONObject paramsObject) {
        try {
			Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
        	// Deletes through the master only; unlike onDelete, no slave rows are read or removed
        	// here.
        	Method masterDeleteMethod = masterClass.getMethod("onDeleteByUniqueKeySingle", JSONObject.class);
			Object object = masterDeleteMethod.invoke(masterServiceObj, paramsObject);
  	      	return (ServiceResponse) object;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
			throw new ServiceRuntimeException(e.getMessage());
        }    	
    }
    
    public <T> ServiceResponse onSaveByUniqueKey(T bean) {
    	// Converts the bean and saves it together with its slave rows by unique key.
    	return onSaveByUniqueKeySingle(TypeUtils.toJSONObj(bean, false));
    }
    
    /**
     * onSaveByUniqueKey
     */
    public <T> ServiceResponse onSaveByUniqueKey(List<T> list) {
    	//Delete deletion data
    	List<T> deletelist = list.stream().filter(e -> "D".equals(getModelFlag((JSONObject) TypeUtils.toJSON(e, false)))).collect(Collectors.toList());
    	// Same order as onSave(List): key-based deletes first, then onInsert(List) for new rows,
    	// then each update through onSaveByUniqueKeySingle.
    	if (!StringUtils.isEmpty(deletelist) && deletelist.size() > 0) {
    		// Deletes go through onDeleteByUniqueKey(List), which calls the master service only.
    		onDeleteByUniqueKey(deletelist);
		}
    	
    	//Insert new data
    	List<T> insertlist = list.stream().filter(e -> "I".equals(getModelFlag((JSONObject) TypeUtils.toJSON(e, false)))).collect(Collectors.toList());
    	if (!StringUtils.isEmpty(insertlist) && insertlist.size() > 0) {
			onInsert(insertlist);
		}
    	
    	//Modify the data one by one
    	List<T> updatelist = list.stream().filter(e -> "U".equals(getModelFlag((JSONObject) TypeUtils.toJSON(e, false)))).collect(Collectors.toList());
    	if (!StringUtils.isEmpty(updatelist) && updatelist.size() > 0) {
    		updatelist.forEach(e -> {
    			try {
					onSaveByUniqueKeySingle((JSONObject) TypeUtils.toJSON(e, false));
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new ServiceRuntimeException(I18nUtil.getMessage("10034", new Object[] {ex.getMessage()}));
				}
		    });
    	}
    	
    	return ServiceResponse.buildSuccess("success");    	
    }
    
    public ServiceResponse onSaveByUniqueKey(JSONObject paramsObject) {
		String collectionName = getCollectionName();
		if (paramsObject.containsKey(collectionName)) {
    		Object dataObject = paramsObject.get(collectionName);
			if(dataObject != null && dataObject instanceof List) {
				// Each row is saved with its slaves, as onUpdateByUniqueKey and onDeleteByUniqueKey
				// do with theirs.
				JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
				for (int i = 0; i < paramsArray.size(); i++) {
					// Rows are saved one at a time; a throw stops the remaining rows, and the
					// individual responses are not returned.
					onSaveByUniqueKeySingle(paramsArray.getJSONObject(i));
				}
		    	return ServiceResponse.buildSuccess("success");
			} else {
				return onSaveByUniqueKeySingle(TypeUtils.toJSONObj(dataObject, false));
			}
		} else {
	    	return onSaveByUniqueKeySingle(paramsObject);
		}
    }
    
    /**
     * onSaveByUniqueKeySingle
     */
    public ServiceResponse onSaveByUniqueKeySingle(JSONObject paramsObject) {
        // The session from the current context is used for the hooks and the master re-read; the
        // master save itself takes no session.
        ServiceSession session = SpringContext.getSession();
        try {
    		onBeforeSave(session, paramsObject);
        	// The master is saved through its own onSaveByUniqueKeySingle rather than onSave.
        	Method masterSaveMethod = masterClass.getMethod("onSaveByUniqueKeySingle", JSONObject.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterSaveMethod.invoke(masterServiceObj, paramsObject);// Saving data to the master service
            
            String masterCollectionName = getCollectionName(masterClass);
    		String masterKeyField = getKeyfieldName();// Get the primary key attribute of a table
    		ServiceResponse response = (ServiceResponse)data;
    		// Same gate as onSave: slaves and onAfterSave are handled only when the master returns
    		// code "0".
    		if ("0".equals(response.getReturncode())) {
    	        
    	        Method masterViewMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, JSONObject.class);
    	      
    			JSONObject queryParam = new JSONObject();
    			queryParam.put(masterKeyField, TypeUtils.toJSONObj(response.getData(), false).get(masterKeyField));
    			
    			Object masterData = masterViewMethod.invoke(masterServiceObj, session, queryParam);
    			
    			Map<String, Class<?>> flds = getSlaveBean(masterBean);
    	      	for (String slaveService : slaveServiceNames) {
    	      		Class slaveClass = getServiceBean(slaveService);// Get the slave object
    				String slaveCollectionName = getCollectionName(slaveClass);
    				
    				Class<?> clazz = flds.get(slaveCollectionName);
    				if (!StringUtils.isEmpty(clazz)) {
    					Object slave = null;
    					
    					if(paramsObject.containsKey(masterCollectionName)) {
    						slave = paramsObject.getJSONObject(masterCollectionName).get(slaveCollectionName);
    		          	} else {
    		          		slave = paramsObject.get(slaveCollectionName);
    		          		if(Character.isDigit(slaveCollectionName.charAt(slaveCollectionName.length() - 1)) && StringUtils.isEmpty(slave)) {//Fall back to the collection name without its trailing digit
    	          				// The same trailing-digit fallback as in onSave: an empty items2
    	          				// falls back to items.
    	          				slave = paramsObject.get(slaveCollectionName.substring(0, slaveCollectionName.length() - 1));
    		          		}
    		          	}
    					// The slave rows are then routed by flag through onSaveSlaveByUniqueKey.
    					onSaveSlaveByUniqueKey(slaveClass, masterData, slave, clazz);
    				}
    	      	}
    	      	
    	      	// The key is written back into the caller's paramsObject so that onAfterSave can
    	      	// see it.
    	      	paramsObject.put(masterKeyField, TypeUtils.toJSONObj(response.getData(), false).get(masterKeyField));
    	      	onAfterSave(session, paramsObject);
    		}
    		
          	return response;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            throw new ServiceRuntimeException(e.getMessage());
        }    	
    }
    
    public void onSaveSlaveByUniqueKey(Class<?> clazz, Object masterData, Object slave, Class<?> entity) throws Exception {
    	String slaveCollectionName = getCollectionName(clazz);
		String keyField = getKeyfieldName(clazz);// Get the primary key attribute of a table
		if (slave != null && slave instanceof List) {
			// The list branch casts to JSONArray, so a slave list must be a JSONArray here; flags
			// match in either case.
			JSONArray paramsArray = (JSONArray)slave;
			JSONArray deleteArray = new JSONArray();
			JSONArray insertArray = new JSONArray();
			JSONArray updateArray = new JSONArray();
			
			List<Object> insList = new ArrayList<Object>();
			paramsArray.forEach(e -> {
				JSONObject dataMap = (JSONObject)JSON.toJSON(e);
				String dataFlag = getModelFlag(dataMap);//Status flag bit: I-add, U-modify, D-delete
				
				if ("D".equalsIgnoreCase(dataFlag)) {
					// Delete rows are passed whole, not cut down to the key as in onSaveSlave, and
					// go to the slave's onDeleteByUniqueKey.
					deleteArray.add(dataMap);
				} else if ("I".equalsIgnoreCase(dataFlag)) {
					try {
						setSlaveMapBusinessKeys(dataMap, entity, masterData);//Complete the business key attributes according to the subject data
						insertArray.add(dataMap);
						insList.add(TypeUtils.toJavaObject(dataMap, entity));// Note: This needs to be updated synchronously with the insertArray
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				} else if ("U".equalsIgnoreCase(dataFlag)) {
					updateArray.add(dataMap);
				} 
			});
			
			Object slaveServiceObj = SpringContext.getBean(clazz);// Get the slave service
			Method slaveSaveMethod = clazz.getMethod("onSave", JSONObject.class);
			Method slaveDeleteMethod = clazz.getMethod("onDeleteByUniqueKey", JSONObject.class);
			Method slaveUpdateMethod = clazz.getMethod("onUpdateByUniqueKey", JSONObject.class);
			// All four slave methods are resolved up front, so the slave service must declare each
			// of them even when a group is empty.
			Method slaveInsertBatchMethod = clazz.getMethod("batchInsert", List.class);
			
			JSONObject slaveDelParam = new JSONObject();
			JSONObject slaveInsParam = new JSONObject();
			JSONObject slaveUptParam = new JSONObject();
			Object slaveDelData=null, slaveInsData=null, slaveUptData=null;
			ServiceResponse slaveDelResponse=null, slaveInsResponse=null, slaveUptResponse=null;
			//Delete
			if (!StringUtils.isEmpty(deleteArray) && deleteArray.size() > 0) {
				// Groups run in the order delete, insert, update. Deletes and updates use the
				// key-based slave methods with {collection: rows}, inserts use onSave or
				// batchInsert, and a code other than "0" throws before later groups are sent.
				slaveDelParam.put(slaveCollectionName, deleteArray);
				
				slaveDelData = slaveDeleteMethod.invoke(slaveServiceObj, slaveDelParam);// Deleting data in the slave service
				slaveDelResponse = (ServiceResponse)slaveDelData;
				if (!"0".equals(slaveDelResponse.getReturncode())) {
					throw new ServiceRuntimeException(slaveDelResponse.getData().toString());
				}
			}
			
			//Add
			if (!StringUtils.isEmpty(insertArray) && insertArray.size() > 0) {
				if(subInsertIsBatch) {
					slaveInsertBatchMethod.invoke(slaveServiceObj, insList);
				} else {
					slaveInsParam.put(slaveCollectionName, insertArray);
					
					slaveInsData = slaveSaveMethod.invoke(slaveServiceObj, slaveInsParam);// Saving data to the slave service
					slaveInsResponse = (ServiceResponse)slaveInsData;
					if (!"0".equals(slaveInsResponse.getReturncode())) {
						throw new ServiceRuntimeException(slaveInsResponse.getData().toString()); 
					}
				}
			}
			
			//Modify
			if (!StringUtils.isEmpty(updateArray) && updateArray.size() > 0) {
				slaveUptParam.put(slaveCollectionName, updateArray);
				
				slaveUptData = slaveUpdateMethod.invoke(slaveServiceObj, slaveUptParam);// Updating data in the slave service
				slaveUptResponse = (ServiceResponse)slaveUptData;
				if (!"0".equals(slaveUptResponse.getReturncode())) {
					throw new ServiceRuntimeException(slaveUptResponse.getData().toString()); 
				}
			}
		} else if(slave != null && slave instanceof Map) {
			Map slavemap = (Map)slave;
			// The single object is routed by its own flag and must be a JSONObject for this cast;
			// only an insert gets link fields from masterData.
			String dataFlag = getModelFlag((JSONObject)slavemap);
			Object slaveServiceObj = SpringContext.getBean(clazz);// Get the slave service
			Object slavedata = null;
			if ("I".equalsIgnoreCase(dataFlag)) {//Insert data
		    	setSlaveMapBusinessKeys(slavemap, entity, masterData);
		    	Method slaveSaveMethod = clazz.getMethod("onSave", JSONObject.class);
		    	slavedata = slaveSaveMethod.invoke(slaveServiceObj, slavemap);
		    } else if ("D".equalsIgnoreCase(dataFlag)) {//Delete data
		    	Method slaveDeleteMethod = clazz.getMethod("onDeleteByUniqueKeySingle", JSONObject.class);
		    	slavedata = slaveDeleteMethod.invoke(slaveServiceObj, slavemap);
		    } else if ("U".equalsIgnoreCase(dataFlag)) {//Update data
		    	Method slaveUpdateMethod = clazz.getMethod("onUpdateByUniqueKeySingle", JSONObject.class);
		    	slavedata = slaveUpdateMethod.invoke(slaveServiceObj, slavemap);
		    }
			
			// A slave with no flag, or another flag, is left out, as in the list above.
			ServiceResponse slaveresponse = (ServiceResponse)slavedata;
		 	// slaveresponse stays null when no branch ran, so the code check is skipped for an
		 	// object without a recognized flag.
		 	if (slaveresponse != null && !"0".equals(slaveresponse.getReturncode())) {
		  		throw new ServiceRuntimeException(slaveresponse.getData().toString());
		 	}
		}
    }
    
    public ServiceResponse onUpdateInsertByUniqueKey(JSONObject paramsObject) {
    	try {
        	// Forwards to the master only, and no slave rows are processed. The fallback message
        	// takes its locale from the current context's session.
        	Method masterSaveMethod = masterClass.getMethod("onUpdateInsertByUniqueKey", JSONObject.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterSaveMethod.invoke(masterServiceObj, paramsObject);// Saving data to the master service
            
            return (ServiceResponse)data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10033", new Object[] {e.getMessage()}, SpringContext.getSession().getLocale()));
        }
    }
    
    public ServiceResponse onUpdateInsertByUniqueKeySingle(JSONObject paramsObject) {
    	try {
        	// Single-row form of the same master-only forward, with the same error handling.
        	Method masterSaveMethod = masterClass.getMethod("onUpdateInsertByUniqueKeySingle", JSONObject.class);
    		Object masterServiceObj = SpringContext.getBean(masterClass);// Get the master service
            Object data = masterSaveMethod.invoke(masterServiceObj, paramsObject);// Saving data to the master service
            
            return (ServiceResponse)data;
        } catch(InvocationTargetException e) {
			throw new ServiceRuntimeException(e.getTargetException().getMessage());
		} catch (Exception e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(I18nUtil.getMessage("10033", new Object[] {e.getMessage()}, SpringContext.getSession().getLocale()));
        }
    }
    
}
