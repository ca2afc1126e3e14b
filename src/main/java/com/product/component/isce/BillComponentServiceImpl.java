/*
 * Base service for bills (sheet documents): it assigns a sheet number before a bill is inserted or
 * saved as new, and it refuses to delete a stored bill whose flag is above 0. It also runs the
 * audit and cancel workflows. Each workflow loads the bean by id, checks its flag, and then calls
 * overridable before, main and after hooks. The main hook returns the field names to persist, and
 * changeBillFlag adds flag, checker and checkdate to them before onUpdateBean. Flag 100 marks an
 * audited bill and 99 a cancelled one.
 */
package com.product.component.isce;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.product.component.MasterSlaveComponentServiceImpl;
import com.product.component.globrule.GlobRuleSrv;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.model.isce.BaseSheetHeadModel;
import com.product.util.SpringContext;
import com.product.util.TypeUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.core.GenericTypeResolver;
import org.springframework.util.StringUtils;

/**
 * <p>文件描述: 单据</p>
*/
public class BillComponentServiceImpl<X> extends MasterSlaveComponentServiceImpl<X>
		implements BillComponentService {

	public BillComponentServiceImpl(String[] slaveServiceNames) {
		super(slaveServiceNames);
	}

	/**
	 * Resolved from the runtime subclass, so it is a concrete class only when a subclass fixes X,
	 * e.g. a service declared as extending BillComponentServiceImpl<SomeBill>.
	 */
	final Class<X> masterClass = (Class<X>) GenericTypeResolver.resolveTypeArgument(getClass(),
			BillComponentServiceImpl.class);
	
	/**
	 * 单据号前缀 
	 */
	private String sheetPreStr = null;
	
	
	
	public String getSheetPreStr() {
		return sheetPreStr;
	}

	/**
	 * Optional prefix, applied only in onBeforeInsert and onBeforeSave; e.g. prefix "PO" and
	 * generated "0001" give "PO0001". When null or empty, the generated number is used unchanged.
	 */
	public void setSheetPreStr(String sheetPreStr) {
		this.sheetPreStr = sheetPreStr;
	}

	@Override
	public void onBeforeInsert(ServiceSession session, JSONObject paramsObject) {
		
		// A caller-supplied non-empty sheetid is kept. Any failure while generating is printed and
		// rethrown as ServiceRuntimeException, which aborts the insert.
		if(!paramsObject.containsKey("sheetid") || StringUtils.isEmpty(paramsObject.get("sheetid"))){
			try {
				String sheetId = getSheetId(session, paramsObject);
				
				
				if(!StringUtils.isEmpty(this.sheetPreStr)) {
					sheetId = this.sheetPreStr + sheetId;
				}
				
				paramsObject.put("sheetid", sheetId);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServiceRuntimeException("生成单据编号失败");
			}
		}
		
	}

	@Override
	public void onAfterInsert(ServiceSession session, JSONObject paramsObject) {
		 
	}

	@Override
	public void onBeforeSave(ServiceSession session, JSONObject paramsObject) {
		// Same numbering as onBeforeInsert, but only when getModelFlag reports "I"; saves with any
		// other flag never get a generated number.
		if((!paramsObject.containsKey("sheetid") || StringUtils.isEmpty(paramsObject.get("sheetid"))) && getModelFlag(paramsObject).equals("I")){
			try {
				
				String sheetId = getSheetId(session, paramsObject);
				
				if(!StringUtils.isEmpty(this.sheetPreStr)) {
					sheetId = this.sheetPreStr + sheetId;
				}
				
				paramsObject.put("sheetid", sheetId);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServiceRuntimeException("生成单据编号失败");
			}
		}
	}

	@Override
	public void onAfterSave(ServiceSession session, JSONObject jsonparam) {

	}

	@Override
	public void onBeforeDelete(ServiceSession session, JSONObject paramsObject) {
		// Reads the stored record that matches the parameters. A flag above 0, such as 99 or 100,
		// blocks deletion, while a record without a flag key may be deleted.
		JSONObject oldJson = TypeUtils.toJSONObj(this.dataQueryFirst(paramsObject), false, new SerializerFeature[0]);
		
		if(StringUtils.isEmpty(oldJson)){
			throw new ServiceRuntimeException("单据信息不存在");
		}
		
		if(oldJson.containsKey("flag") && oldJson.getInteger("flag") > 0){
			throw new ServiceRuntimeException("单据状态不正确，不允许删除");
		}
		
	}

	@Override
	public void onAfterDelete(ServiceSession session, JSONObject paramsObject) {

	}

	@Override
	public String getSheetId(ServiceSession session, JSONObject jsonparam) throws Exception{
		// The rule service is looked up in the Spring context on every call rather than held in a
		// field.
		GlobRuleSrv globRuleSrv = SpringContext.getContext().getBean(GlobRuleSrv.class);
		
		String sheetid = globRuleSrv.getSheetId(session, jsonparam);
		
		return sheetid;
		
	}

	@Override
	public ServiceResponse generateSheetId(ServiceSession session, JSONObject jsonparam) throws Exception{
		// Returns the bare generated number, without sheetPreStr.
		String sheetid =  getSheetId(session, jsonparam);
		
		JSONObject rtnObject = new JSONObject();
		rtnObject.put("sheetid", sheetid);
		
		return ServiceResponse.buildSuccess(rtnObject);
	}
	
	/**
	 * 
	 * 方法描述：onAudit 执行前校验
	 * @param bean 当前执行的单据内容
	 */
	public void onBeforeAudit(BaseSheetHeadModel bean){
		
	}

	/** 
	 * 方法描述：自定义onAudit 执行主体方法
	 * @param bean  当前执行的单据内容
	 */
	public Set<String> onAudit(BaseSheetHeadModel bean){
		return null;
	}
	
	/**
	 * 
	 * 方法描述：onAudit执行后方法
	 * @param bean
	 */
	public void onAfterAudit(BaseSheetHeadModel bean){

	}

	@Override
	public ServiceResponse audit(List<Long> ids) throws Exception{
		// Ids are audited one by one, so an exception on one id stops the loop after earlier ids
		// have already had their flag changed. A null or empty list gives failure code "10000"
		// instead of an exception.
		if(ids != null && ids.size() != 0){
			for (Long id : ids) {
				audit(id);
			}
			return ServiceResponse.buildSuccess("审核成功");
		}else{
			return ServiceResponse.buildFailure(SpringContext.getSession(), "10000", "单据ID为空！");
		}
	}

	@Override
	public ServiceResponse audit(Long id) throws Exception{
		BaseSheetHeadModel bean = (BaseSheetHeadModel) this.viewWithBean(id);
		if(StringUtils.isEmpty(bean) || StringUtils.isEmpty(bean.getSheetid()))
			throw new ServiceRuntimeException("单据sheetid为空，请检查");
		
		// The order matters. Validation runs before any hook, and onAudit sees the old flag, while
		// onAfterAudit sees flag 100 and the checker fields.
		this.validateBillAudit(bean);
		
		this.onBeforeAudit(bean);
		
		Set<String> keys = this.onAudit(bean);
		
		// A null return from onAudit means that only the three status fields are written.
		if(keys == null)
			keys = new HashSet<String>();
		
		this.changeBillAuditFlag(bean, keys);
		
		this.onAfterAudit(bean);
		
		return ServiceResponse.buildSuccess(String.format("单据编号%1$s审核成功", bean.getSheetid()));
	}

	@Override
	public ServiceResponse invalid(List<Long> fcids) throws Exception {
		if(fcids != null && fcids.size() != 0){
			for (Long fcid : fcids) {
				invalid(fcid);
			}
			return ServiceResponse.buildSuccess("取消成功");
		}else{
			return ServiceResponse.buildFailure(SpringContext.getSession(), "10000", "单据ID为空！");
		}
	}

	@Override
	public ServiceResponse invalid(Long fcid) throws Exception {
		BaseSheetHeadModel bean = (BaseSheetHeadModel) this.viewWithBean(fcid);
		if(StringUtils.isEmpty(bean) || StringUtils.isEmpty(bean.getSheetid()))
			throw new ServiceRuntimeException("单据sheetid为空，请检查");
		
		// Only flag 99 blocks cancelling, so an audited bill with flag 100 can still be cancelled.
		this.validateBillInvalid(bean);
		
		this.onBeforeInvalid(bean);
		
		//单据修改
		Set<String> keys = this.onInvalid(bean);
		
		if(keys == null)
			keys = new HashSet<String>();
		
		this.changeBillInvalidFlag(bean, keys);		
				
		this.onAfterInvalid(bean);
		
		return ServiceResponse.buildSuccess(String.format("单据编号%1$s取消成功", bean.getSheetid()));
	}
	
	public void validateBillAudit(BaseSheetHeadModel bean){

		// Flag 99 is cancelled and 100 is audited; any other value may be audited.
		if(bean.getFlag() == 99){
			throw new ServiceRuntimeException(String.format("单据[%1$s]已作废！", bean.getSheetid()));
		}
		
		if(bean.getFlag() == 100){
			throw new ServiceRuntimeException(String.format("单据[%1$s]已审核！", bean.getSheetid()));
		}
	}
	
	public void validateBillInvalid(BaseSheetHeadModel bean){
		
		if(bean.getFlag() == 99){
			throw new ServiceRuntimeException(String.format("单据[%1$s]已取消！", bean.getSheetid()));
		}
	}
	
	public void onBeforeInvalid(BaseSheetHeadModel bean){
		
	}

	/**
	 * Default hook returns null, so cancelling updates only flag, checker and checkdate.
	 */
	public Set<String> onInvalid(BaseSheetHeadModel bean) {
		return null;
	}
	
	public void onAfterInvalid(BaseSheetHeadModel bean){
		
	}

	/** 
	 * 方法描述：保存并更改单据状态
	 * <p>方法描述：更新检查信息</p>
	 * @param bean 当前需要更新的bean  
	 * @param keys 需要更新的公共属性
	 * @param flag 单据状态flag
	 */
	public void changeBillFlag(BaseSheetHeadModel bean, Set<String>keys, Integer flag){
		// The checker is the current session's user code. The keys set is modified in place, so it
		// must be mutable.
		bean.setChecker(SpringContext.getSession().getUser_code());
		bean.setCheckdate(new Date());
		bean.setFlag(flag);
		keys.add("flag");
		keys.add("checker");
		keys.add("checkdate");
		this.onUpdateBean(bean, keys);
	}
	
	public void changeBillInvalidFlag(BaseSheetHeadModel bean, Set<String>keys){
		changeBillFlag(bean, keys, 99);
	}
	
	public void changeBillAuditFlag(BaseSheetHeadModel bean, Set<String>keys){
		changeBillFlag(bean, keys, 100);
	}
}
