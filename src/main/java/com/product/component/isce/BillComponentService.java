package com.product.component.isce;

import com.alibaba.fastjson.JSONObject;
import com.product.component.MasterSlaveComponentService;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

import java.util.List;

/**
 * <p>文件描述: 单据业务接口类</p>
*/
public interface BillComponentService extends MasterSlaveComponentService{
	

	
	/**
	 * 方法描述: 生成单据号
	 * 参数说明: 
	 * @param session
	 * @param jsonparam
	 * 返回类型: String
	 * @throws Exception 
	 */
	public String getSheetId(ServiceSession session,  JSONObject jsonparam) throws Exception;
	
	
	/**
	 * 方法描述: 生成单据号
	 * 参数说明: 
	 * @param session
	 * @param jsonparam
	 * 返回类型: ServiceResponse
	 * @throws Exception 
	 */
	public ServiceResponse generateSheetId(ServiceSession session,  JSONObject jsonparam) throws Exception;
	
	/**
	 * 方法描述：根据ID 审核单据通用方法
	 * 
	 * @param fcids
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse  audit(List<Long> fcids) throws Exception;
	
	/**
	 * 方法描述：根据ID 审核单据通用方法
	 * 
	 * @param fcid
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse  audit(Long fcid) throws Exception;
	
	/**
	 * 方法描述：根据ID 取消单据通用方法
	 * 
	 * @param fcids
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse invalid(List<Long> fcids) throws Exception;
	
	/**
	 * 方法描述：根据ID 取消单据通用方法
	 * 
	 * @param fcid
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse invalid(Long fcid) throws Exception;
}
