/*
 * Runs configured database statements through a DAO and returns their results, each optionally
 * passed through a data handler. parseQuerySet loops over query descriptors, calls parseQuery for
 * each and merges the results into one map, then applies a root handler to that map. parseQuery
 * chooses a DAO by query id prefix and puts the session user map into the parameters for the
 * length of the call. It then dispatches on the query type and applies the per-query handler.
 * applyDataHandler accepts a handler instance or a class name.
 */
package we.cmmn.svc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import we.cmmn.core.AbstractStdSvc;
import we.cmmn.core.HasDataHandler;
import we.cmmn.dao.WeDao;
import we.cmmn.utils.WeUtils;

/**
 * @Class Name : WeQuerySvc.java
 * @Description : Db query 서비스
 *
 */
@Service
public class WeQuerySvc extends AbstractStdSvc {

	private final Logger LOGGER = LoggerFactory.getLogger(getClass());
	
	@Resource(name="weDao")
	protected WeDao weDao;
	

	/**
	 *
	 * @Method Name : parseQuerySet
	 * @param querySet
	 * @param rootHandlerName
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> parseQuerySet(List<Map<String,Object>> querySet, String rootHandlerName) throws Exception{
		// A null querySet throws NullPointerException here, before any query runs.
		LOGGER.debug("parseQuerySet- querySet:{}, rootHandler:{}", querySet.size(), rootHandlerName);
		
		Map<String,Object> resultSet = new HashMap<String,Object>();
		
		for(int i=0; i<querySet.size(); i++) {
			String dataName  = (String)querySet.get(i).get("dataName");
			String queryId   = (String)querySet.get(i).get("queryId");
			String queryType = (String)querySet.get(i).get("queryType");
			Map<String,Object> param = (Map<String,Object>)querySet.get(i).get("param");
			
			Object data = parseQuery(queryId, queryType, param, (String)querySet.get(i).get("dataHandler"));
			
			// A named result is stored under its dataName, so a later entry with the same name
			// replaces it.
			if( dataName!=null && !dataName.isEmpty() ) {
				resultSet.put(dataName, data);
			} else {
				//복수 데이터 중 dataName 이 비어 있을때
				if(data instanceof Map) {
					// Unnamed map results are merged key by key, with later keys winning; other
					// unnamed results go under "data" plus the index, e.g. the third entry becomes
					// "data2".
					resultSet.putAll( (Map)data );
				} else {
					resultSet.put("data"+i, data);
				}
			}
		}
		
		return applyDataHandler(rootHandlerName, resultSet);
	}
	
	
	/**
	 *
	 * @Method Name : parseQuery
	 * @param queryId
	 * @param queryType
	 * @param param
	 * @param handlerName
	 * @return
	 * @throws Exception
	 */
	public <M> M parseQuery(String queryId, String queryType, Map<String,Object> param, String handlerName) throws Exception{
		LOGGER.debug("parseQuery- type:{}, id:{}, handler:{}", queryType,queryId,handlerName);
		
		Object resultData = null;
		
		// Ids starting with "icube." look up the icubeDao bean on every call; all other ids use
		// the injected weDao.
		WeDao dao = queryId.startsWith("icube.") ? WeUtils.getBean("icubeDao") : weDao;
		Map<String,Object> ssUserMap = weSessionSvc.getSessionUserInfo();
		// The caller's param map is changed in place, so a null map is replaced to give the
		// session info a place to go.
		if(param == null) param = new HashMap<String,Object>();
		if(ssUserMap != null) param.put("SS_USER_INFO",ssUserMap);      //세션정보를 쿼리로 넘겨 줌
		
		//쿼리유형별 처리
		if( "selOne".equals(queryType) ){ // selectOne
			resultData = dao.selOne(queryId, param);
			
		} else if( "selList".equals(queryType) ){ // selectList
			resultData = dao.selList(queryId, param);
			
		} else if( "ins".equals(queryType) ){ // insert
			resultData = dao.ins(queryId, param);
			
		} else if( "upd".equals(queryType) ){ // update
			resultData = dao.upd(queryId, param);
			
		} else if( "del".equals(queryType) ){ // delete
			resultData = dao.del(queryId, param);
			
		} else if( "sp".equals(queryType) ){ // 프로시저 수행
			// The procedure's returned list is dropped; ER_MESSAGE and RS_MESSAGE are read back
			// from param after the call, and a non-empty ER_MESSAGE becomes an exception.
			dao.selList(queryId, param);
			
			String erMsg = (String)param.get("ER_MESSAGE");
			if(erMsg != null && !erMsg.isEmpty()){
				throw new Exception(erMsg);
			}
			
			Map<String,Object> map = new  HashMap<String,Object>();
			map.put("RS_MESSAGE", param.get("RS_MESSAGE"));
			resultData = map;
		} else {
			throw new Exception("unknown query type:"+queryType+","+queryId);
		}

		// Only reached when no exception was thrown above.
		if(ssUserMap != null) param.remove("SS_USER_INFO");
		
		return applyDataHandler(handlerName, resultData);
	}
	
	
	/**
	 *
	 * @Method Name : applyDataHandler
	 * @param handler
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public <M> M applyDataHandler(Object handler, Object data) throws Exception{
		// A null handler, an empty string, or any other type returns the data unchanged.
		Object resultData = data;
		if(handler instanceof HasDataHandler){
			resultData = ((HasDataHandler)handler).handle(data);
			
		} else if(handler instanceof String && !((String)handler).isEmpty() ){
			// The class is loaded without initialization and must implement HasDataHandler, or
			// asSubclass throws ClassCastException; a new instance is made on each call.
			Class<? extends HasDataHandler> handlerClass = Class.forName((String)handler, false, WeQuerySvc.class.getClassLoader()).asSubclass(HasDataHandler.class);
			resultData = handlerClass.newInstance().handle(data);
		}
		
		return (M)resultData;
	}
	
}
