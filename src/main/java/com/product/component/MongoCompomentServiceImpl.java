/*
 * Gives MongoDB storage to the base component service by running count, find, upsert, remove and
 * update through the template against the named collection. Each of these first passes its query
 * through like(), which rebuilds it with every Pattern value turned into an anchored regex; insert
 * takes a row and no query, so it skips that step. The constructor registers a unique-key plugin
 * that reads its template through getTemplate, so the service and the plugin share one template.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.annotation.UniqueKeyByMongoImpl;
import com.product.model.ServiceSession;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public abstract class MongoCompomentServiceImpl<T> extends	BaseCompomentServiceImpl<MongoTemplate,T>{
	
	@Autowired
	MongoTemplate mongoTemplate;	
	
	/**
	 * Resolved from the type argument that the concrete subclass binds for T.
	 */
	final Class<T> beanClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(this.getClass(),	MongoCompomentServiceImpl.class);	

    @Override
    @SuppressWarnings("unchecked")
	protected Class<T> getBeanClass() {        
        return beanClass;
    }	
	
	public MongoCompomentServiceImpl(MongoTemplate mongoTemplate,String collectionName,String keyfieldName){		
		
		super(collectionName,keyfieldName);
		
		this.mongoTemplate = mongoTemplate;
		
		// Inside the anonymous plugin, this refers to the plugin itself, so the outer service is
		// captured here to reach its template.
		MongoCompomentServiceImpl<T> self = this;
		
		// unique-key plugin working on this service's template
		UniqueKeyByMongoImpl<MongoTemplate> plugin = new UniqueKeyByMongoImpl<MongoTemplate>(){

			@Override
			protected MongoTemplate getTemplate() {
				// Delegating keeps the plugin on the same template as the service, including any
				// subclass override of getTemplate.
				return self.getTemplate();
			}			
			
		};

		addPlugins(plugin);

	}

	@Override
	protected long onCount(ServiceSession session, MongoTemplate template, Query query, String collectionName) {
		return template.count(like(query), collectionName);
	}

	@Override
	protected <T> List<T> onFind(ServiceSession session, MongoTemplate template, Query query, Class<T> entityClass, String collectionName) {
		return template.find(like(query), entityClass,collectionName);
	}

	@Override
	protected void onUpsert(ServiceSession session, MongoTemplate template,Query query, Update update, String collectionName) {
		template.upsert(like(query), update, collectionName);
		
	}

	@Override
	protected void onInsert(ServiceSession session, MongoTemplate template, JSONObject dataRow, String collectionName) {
		template.insert(dataRow,collectionName);
		
	}

	@Override
	protected void onRemove(ServiceSession session, MongoTemplate template, Query query, String collectionName) {
		template.remove(like(query), collectionName);
		
	}

	/**
	 * Upsert and insert return 1; remove and update return the number of documents they removed or
	 * matched.
	 */
	@Override
	protected int onUpsertd(ServiceSession session, MongoTemplate template, Query query, Update update,
			String collectionName) {
	    this.onUpsert(session, template, query, update, collectionName);
        return 1;
	}

	@Override
	protected int onRemoved(ServiceSession session, MongoTemplate template, Query query, String collectionName) {
		// The deleted count is a long and is cast down to int.
		return (int) template.remove(like(query), collectionName).getDeletedCount();
	}

	@Override
	protected int onInsertd(ServiceSession session, MongoTemplate template, JSONObject dataRow, String collectionName) {
		this.onInsert(session, template, dataRow, collectionName);
        return 1;
	}

	@Override
	protected int onUpdate(ServiceSession session, MongoTemplate template, Query query, Update update,
			String collectionName) {
		// updateMulti changes every matching document, and the matched count is returned even when
		// a document was left unchanged.
		return (int) template.updateMulti(like(query), update, collectionName).getMatchedCount();
	}

	/**
	 * The query with each like pattern of the query convert (an SQL LIKE pattern, held as a
	 * Pattern) turned into the MongoDB regex of it: % any text, _ one character, anchored.
	 */
	private static Query like(Query query) {
		// BasicQuery is built fresh with the converted filter and the original projection. For
		// example, the LIKE pattern a%b_ becomes ^\Qa\E.*\Qb\E.$.
		BasicQuery mongo = new BasicQuery((Document) like((Object) query.getQueryObject()), query.getFieldsObject());
		mongo.setSortObject(query.getSortObject());
		// Sort, skip and limit are copied over because the new query would otherwise drop them.
		return mongo.skip(query.getSkip()).limit(query.getLimit());
	}

	private static Object like(Object value) {
		if (value instanceof Pattern) {
			// Splits the text into single % or _ characters and runs of other text; those runs are
			// quoted so that regex metacharacters match literally.
			Matcher matcher = Pattern.compile("[%_]|[^%_]+").matcher(((Pattern) value).pattern());
			StringBuilder regex = new StringBuilder("^");
			while (matcher.find()) {
				String part = matcher.group();
				regex.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
			}
			// The original flags are kept. DOTALL is added so that % and _ also match line breaks.
			return Pattern.compile(regex.append("$").toString(), ((Pattern) value).flags() | Pattern.DOTALL);
		}
		if (value instanceof Document) {
			// A new Document is built so the caller's query object is left unchanged, and
			// recursion reaches nested operators such as $and lists.
			Document document = new Document();
			((Document) value).forEach((key, item) -> document.put(key, like(item)));
			return document;
		}
		if (value instanceof List) {
			return ((List<?>) value).stream().map(MongoCompomentServiceImpl::like).collect(Collectors.toList());
		}
		// Strings, numbers and other values pass through unchanged.
		return value;
	}

    @SuppressWarnings("unchecked")
	@Override
    protected MongoTemplate getTemplate(){
    	
    	return this.mongoTemplate;
    	
    }

}
