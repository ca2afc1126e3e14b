/*
 * Generates business codes from per-tenant numbering rules held in the globrule collection,
 * keeping their running counters in globruledet. doGenRuleCodeBatch loads a rule,
 * getRuleCodeTemplate turns its definition into a template containing #SEQ plus a counter key and
 * a period, getlast reserves a block of numbers for that key, and getRuleCodeList zero-pads each
 * number into the template. Tokens such as #MON are resolved by INORule beans that
 * afterPropertiesSet registers in ruleHandles. Internal calls go through getInstance() so the
 * container bean, with the lock annotation on getlast, handles them.
 */
package com.product.component.globrule;

import com.alibaba.fastjson.JSONObject;
import com.product.annotation.redis.CacheLock;
import com.product.annotation.redis.CacheParam;
import com.product.component.JDBCCompomentServiceImpl;
import com.product.exception.ServiceException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.ParamValidateUtil;
import com.product.util.SpringContext;
import com.product.util.StaticVariable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

public class GlobRuleSrvimpl extends JDBCCompomentServiceImpl<GlobRuleModel> implements GlobRuleSrv ,ApplicationContextAware,InitializingBean{
	private static final Logger logger = LoggerFactory.getLogger(GlobRuleSrvimpl.class);
	public GlobRuleSrvimpl(FMybatisTemplate mybatisTemplate) {
		super(mybatisTemplate,"globrule", "ruleId");
	}

	/**
	 * 获取实例
	 * @return
	 */
	public static GlobRuleSrv getInstance() {
		// Self-calls use this container bean rather than this, so annotation-driven interception
		// such as the lock on getlast applies to them.
		return SpringContext.getContext().getBean(GlobRuleSrv.class);
	}
	/**
	 * 获取特殊编码规则的下一个可用值(对于顺序号可以使用) 为了提高效率,可以一次性申请多个编码.
	 * 
	 * @param entId
	 *            租户 ID
	 * @param ruleId
	 *            规则编号
	 * @param ruleTypeStr
	 *            规则类型串
	 * @param datestr
	 *            日期周期串
	 * @param keynum
	 *            需要申请的个数
	 * @return 申请前的起始顺序号
	 */
	@Override
	@CacheLock(prefix = "globrule")
	public long getlast(@CacheParam long entId, @CacheParam String ruleId, @CacheParam String ruleTypeStr,
			String datestr, long keynum) {
		// Reserves keynum numbers on one counter row and returns the value before them, so the
		// caller uses start+1 through start+keynum. Example: stored 41 with keynum 3 returns 41
		// and stores 44, giving 42, 43 and 44. The lock keys on the same three fields the row is
		// matched on.
		String globruledet = "globruledet";
		long startseqno = 0;
		long endseqno = 0;
		Criteria criteria = Criteria.where("entId").is(entId).and("ruleId").is(ruleId).and("ruleTypeStr").is(ruleTypeStr);
		Query query = new Query(criteria);
		Map<String, Object> map = this.getTemplate().selectOne(query, globruledet);

		// 已有顺序号记录时更新，否则新增
		if (map != null) {
			// A non-empty datestr that differs from the stored period restarts the count: 0 is
			// returned and keynum is stored. An empty datestr never resets the count.
			if (!StringUtils.isEmpty(datestr) && !datestr.equals(MapUtils.getString(map, "ruleTypeDay"))) {
				endseqno = keynum; // 新的一天，需要变更
			} else {
				startseqno = MapUtils.getLongValue(map, "ruleCurSeqno");
				endseqno = startseqno + keynum;
			}
			
			Update upt = new Update();
			// The counter is saved together with the current period so the next call can detect a
			// period change.
			upt.set("ruleCurSeqno", String.valueOf(endseqno));
			upt.set("ruleTypeDay", datestr);
			this.getTemplate().update(query, upt, globruledet);
		} else {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("entId", entId);
			data.put("ruleId", ruleId);
			data.put("ruleTypeStr", ruleTypeStr);
			// The first use of a key starts from zero, so the first reserved number is 1.
			endseqno = keynum;
			data.put("ruleCurSeqno", String.valueOf(endseqno));
			data.put("ruleTypeDay", datestr);
			this.getTemplate().insert(data, globruledet);
		}

		return startseqno;
	}

	/**
	 * 获取特殊编码规则的下一个可用值(对于顺序号可以使用) 为了提高效率,可以一次性申请多个编码.
	 */
	@Override
	public long getnext(long entId, String ruleId, String ruleTypeStr, String dateStr ) {
		long nextseqno = getInstance().getlast(entId, ruleId, ruleTypeStr,dateStr, 1);
		return nextseqno+1;
	}
	
	/**
	 * 获取规则对象信息
	 * @param entId
	 * @param ruleid
	 * @return
	 * @throws Exception
	 */
	@Override
	public GlobRuleModel getrule(long entId,String ruleid) throws Exception {
		Criteria criteria = Criteria.where("entId").is(entId).and("ruleid").is(ruleid);
		Query query = new Query(criteria);
		GlobRuleModel rule =  this.getTemplate().selectOne(query,GlobRuleModel.class , "globrule");
		if (rule == null ){
			throw new ServiceException("90001", "没有找到编码规则[{0}]",new Object[]{ruleid});
		}
		return rule;
	}

	/**
	 * 获取规则目录模版
	 * ruleId
	 */
	@Override
	public ServiceResponse getRuleDef(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		JSONObject jsonrtn = new JSONObject();
		
		//-------------------------------------------------------------
		// 取号规则，每个企业都不一样，根据传入的参数，获取企业的取号规则信息 
		//----------------------------------------------------------------
		ServiceResponse check = ParamValidateUtil.checkParam(session, jsonparam, "ruleId");
		// Return code 0 means ruleId was present; any other response is passed back unchanged.
		if (!check.getReturncode().equals("0")) {
			return check; // 返回错误
		}
		String ruleid = jsonparam.getString("ruleId");
		GlobRuleModel globrule = getInstance().getrule( session.getEnt_id(), ruleid );
		jsonrtn.put("globrule", globrule);
		return ServiceResponse.buildSuccess(jsonrtn);
	}

	/**
	 * 获取规则目录模版
	 * 
	 * @param session  会话
	 * @param jsonparam   ruleId
	 */
	@Override
	public ServiceResponse getRuleList(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		JSONObject jsonrtn = new JSONObject();
		
		//-------------------------------------------------------------
		// 取号规则，每个企业都不一样，根据传入的参数，获取企业的取号规则信息 
		//----------------------------------------------------------------
		ServiceResponse check = ParamValidateUtil.checkParam(session, jsonparam, "ruleId");
		if (!check.getReturncode().equals("0")) {
			return check; // 返回错误
		}
		String ruleId = jsonparam.getString("ruleId");
		// ruleId may list several ids separated by commas; because getrule throws on a missing
		// rule, one unknown id ends the whole request.
		String [] rules = ruleId.split(",");
		List<GlobRuleModel> ruleList = new ArrayList();
		
		for (String rid : rules) {
			GlobRuleModel globrule = getInstance().getrule( session.getEnt_id(), rid);
			if( globrule!=null ) {
				ruleList.add(globrule);
			}
		}
		jsonrtn.put("globrule", ruleList);
		return ServiceResponse.buildSuccess(jsonrtn);
	}
		
	/**
	 * Rule handlers keyed by lowercased rule code, filled once in afterPropertiesSet.
	 */
	public Map<String, INORule> ruleHandles = new HashMap<>();
	ApplicationContext applicationContext;
	/**
	 * 获取规则处理服务
	 * @param ruleCode 规则部件号
	 * @return
	 */
	private INORule getRuleHandle(String ruleCode){
		// Codes arrive lowercased from getRuleCodeTemplate and are stored lowercased, so token
		// matching ignores case; a code with no registered bean falls back to a new
		// MappedRuleImpl.
		INORule handle = this.ruleHandles.get(ruleCode);
		if(handle==null){
			//日期类型是取一组日志作为一段时间,例如:一个月,一天等,
			// 规则是否异常的,是否需要审核编码明细,等等, 
		    handle = new MappedRuleImpl(); //默认情况下,非日期类型,例如组织编码 000001 
		} 
		return handle;
	}
	/**
	 * 
	 * 功能描述: 初始化规则,获取类型编码及规则编码计算模版,即去掉具体的#SEQ规则表达式
	 * 				
	 * @param: rule(规则对象)
	 * @return:
	 */
	public void getRuleCodeTemplate(GlobRuleModel rule) throws Exception  {
		// Sets ruleCodeStr (the template with #SEQ left in place), ruleTypeStr (the key getlast
		// counts under) and ruleTypeDay (the period that resets that count). NOW (if absent),
		// PRESTR and LEVEL are added to the key map for token handlers.
		String prestr = rule.getPreStr(); //前缀
		String level = rule.getLevelStr(); // 层级/产品/等关键字
		Map<String,Object> keys = rule.getKeys();
		String [] ruledefs = rule.getRuleDef().split("\\|");
		StringBuilder ruleCodeStr = new StringBuilder();
		StringBuilder ruleTypeStr = new StringBuilder(); // 以前缀和层级为准
		if(keys==null){
			keys = new HashMap<>();
		}
		if(keys.get("NOW")==null){
		    keys.put("NOW", new Date());
		}
		if (!StringUtils.isEmpty(prestr)){
			ruleTypeStr.append(prestr);
			keys.put("PRESTR", prestr);
		}else{
			//-- 为了方便后面处理
			prestr = "#";
		}
		if (!StringUtils.isEmpty(level)){
			keys.put("LEVEL", level);
		}else{
			//-- 为了方便后面处理
			level = "#";
		}
		
		// 组织层次结构，需要特殊处理。
		String DateStr = null;
		// For L rules, ruleDef lists segment lengths separated by -, and level, 1-based and
		// required to parse as an integer, picks the segment whose length the sequence takes.
		// Example: ruleDef 3-5-7, level 2 and prefix 001 give template 001#SEQ and ruleSysLen
		// 5+7-4 = 8.
		if( rule.getRuleIsRule().equalsIgnoreCase("L") ) {
			if (!StringUtils.isEmpty(prestr) && !prestr.equalsIgnoreCase("#")){
				ruleCodeStr.append(prestr);
			}
			
			ruleCodeStr.append("#SEQ");
			
			String [] levels = rule.getRuleDef().toString().split("\\-"); // 不同层级
			int prelevel = 0;
			int seqlen = 0;
			for(int i=0; i<levels.length; i++) {
				if ( (i+1) == Integer.parseInt(level) ) {
					seqlen = Integer.parseInt(levels[i]);
					break;
				}
				
				prelevel = prelevel+ Integer.parseInt(levels[i]);
				
			}
			//如000        /      00000       /0000000
			//000/10000/1000000
			//000/10000/1000000
			//000/10000/1000000
			seqlen = seqlen + ruleCodeStr.length() - 4 ;
			rule.setRuleSysLen(seqlen);						//补到总长度
			// L rules count with an empty period, so their sequence never resets by date.
			rule.setRuleTypeDay( "" ); //周期参数,修正
			rule.setRuleCodeStr(ruleCodeStr.toString()); //规则编码
			rule.setRuleTypeStr(ruleTypeStr.toString()); //规则类型,注意去掉日期类型,作为一个整体, 
			return;
		}
		
		// Other rules split ruleDef on |. Example with no prefix: SO|#MON|#SEQ gives template SO,
		// then the month, then #SEQ; key SO; and the month as period, so all months share one row
		// that getlast restarts on a new month.
		for(String def : ruledefs){
			if("#SEQ".equalsIgnoreCase(def)){
				ruleCodeStr.append("#SEQ");
			}else if(def.startsWith("#")){
				String codeStr = def;
				String ruleCode = def.substring(1).toLowerCase();
				INORule handle = getRuleHandle(ruleCode);
				codeStr = handle.getCodeStr(ruleCode, keys); //传参,取值
				if(codeStr==null){
					codeStr=def;
				}

				if(handle.isDateRule()){ // 是否是日期类型,规则
					DateStr = codeStr;
				}else{
					// Non-date values join the counter key after a - unless they repeat the prefix
					// or level.
					if( !codeStr.equalsIgnoreCase(prestr) && !codeStr.equalsIgnoreCase(level) ) {
						ruleTypeStr.append("-"+codeStr);
					}
				}
				ruleCodeStr.append(codeStr);
			}else{
				ruleCodeStr.append(def);//常量固定串
				ruleTypeStr.append(def);				
			}
		}

		rule.setRuleTypeDay( DateStr ); //周期参数,修正,
		rule.setRuleCodeStr(ruleCodeStr.toString()); //规则编码
		rule.setRuleTypeStr(ruleTypeStr.toString()); //规则类型,注意去掉日期类型,作为一个整体, 只计算不是日期规则部分
	}
	
	/**
	 * 获取规则编码方法
	 * @param rule
	 * @param num
	 * @return
	 */
	private List<String> getRuleCodeList(GlobRuleModel rule,int num) throws Exception {
		List<String> rulecodelist = new ArrayList<String>();
		// The template is built first because it supplies the counter key and period passed to
		// getlast.
		getRuleCodeTemplate(rule);
		long startSeqNo = getInstance().getlast(
				rule.getEntId(), rule.getRuleId(), rule.getRuleTypeStr(), rule.getRuleTypeDay(),num);  
		String baseCode = rule.getRuleCodeStr();
		// Recovers the sequence width from the total length, counting the 4-character #SEQ
		// placeholder: ruleSysLen 8 with template 001#SEQ gives 8-7+4 = 5.
		int seqlen = rule.getRuleSysLen()-baseCode.length()+4;
		for (int i = 0;i<num;i++){
			startSeqNo+=1;
			String seqNo = String.valueOf(startSeqNo);
			String currentS = String.valueOf(startSeqNo);
			int len = seqlen - String.valueOf(currentS).length();
			// A number wider than the width raises error 10000 instead of being truncated.
			if( len<0 ){
				throw new ServiceException("10000", "seqno [{0}] length is max [{1}]", new Object[]{currentS,seqlen});
			}
			// len ends equal to seqlen, so the tail of the zero-padded string is the number padded
			// to that width; width 5 and number 42 give 00042.
			len = len+String.valueOf(seqNo).length();
			seqNo = "00000000000000000000" + seqNo;
			seqNo = seqNo.substring(seqNo.length() - len); //顺序号长度
			String code = rule.getRuleCodeStr().replace("#SEQ", seqNo);
			rulecodelist.add(code);
		}

		return rulecodelist;
	}
	
	/**
	 * 获取规则编码
	 */
	@Override
	public List<String> doGenRuleCodeBatch(long ent_id,String ruleid,
    		String prestr,String level, int num, Map<String, Object> fields) throws Exception{
		GlobRuleModel rule = getInstance().getrule(ent_id, ruleid);
		// The caller's prefix, level and fields override the stored rule's values before the
		// template is built.
		rule.setEntId(ent_id);
		rule.setPreStr(prestr);
		rule.setLevelStr(level);
		rule.setKeys(fields);
	    return 	getRuleCodeList(rule, num);
	}
	
	/**
	 * 直接返回单个产品编码
	 */
	@Override
    public String doGenRuleCode(long ent_id,String ruleid,String prestr ,
    		String level, Map<String, Object> fields) throws Exception{
    	List<String> codes = doGenRuleCodeBatch(ent_id,ruleid,prestr,level,1, fields);
    	return codes.get(0);
    }
    
    /**
     * 返回一个唯一id号
     * 
     * @param session
     * @param jsonparam
     * @throws Exception
     */
	@Override
    public String getSheetId(ServiceSession session, JSONObject jsonparam) throws Exception {
    	long startTimeMillis = System.currentTimeMillis();
        // The module code is added as menucode so the sheetid rule's tokens can read it; the whole
        // parameter object serves as the token key map.
        jsonparam.put("menucode", StaticVariable.get("context.moduleCode"));
				
        String sheetid = getInstance().doGenRuleCodeBatch(session.getEnt_id(), "sheetid",
                null , null, 1, jsonparam).get(0);
        long endTimeMillis = System.currentTimeMillis();
        long executeTime = endTimeMillis - startTimeMillis;
        logger.info("executeTime:"+executeTime);
        return sheetid;
    }
    
	@Override
	public void afterPropertiesSet() throws Exception {
		Objects.nonNull(this.applicationContext);
		// Runs after setApplicationContext in Spring's bean lifecycle; each INORule bean is
		// registered under its lowercased code, and a later bean with the same code replaces an
		// earlier one.
		Map<String, INORule> rules = this.applicationContext.getBeansOfType(INORule.class);
        // 如果上下文不为空
        if (Objects.nonNull(rules)) {
            // 迭代部件类
            for (INORule rule: rules.values()) {
                 //添加到类型集合中去
            	 logger.info("GlobRule注册规则编码生成器["+rule.getRuleCode()+"]");
                 this.ruleHandles.put(rule.getRuleCode().toLowerCase(), rule);
            }
        }
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	protected org.bson.Document onBeforeRowInsert(Query query, Update update) {
		// Contributes no document before a row insert.
		return null;
	}

}
