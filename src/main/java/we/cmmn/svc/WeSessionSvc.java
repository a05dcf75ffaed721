package we.cmmn.svc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import we.cmmn.core.AbstractStdSvc;
import we.cmmn.exception.AuthException;
import we.cmmn.exception.SessionException;

/**
 * @Class Name : WeSessionSvc.java
 * @Description : 세션 데이터 관리 서비스
 *
 */
@Service
public class WeSessionSvc extends AbstractStdSvc {

	/**
	 * One login entry, found by user id, by the JSESSIONID cookie value or by the container
	 * session id. properties holds the user map and the menu list.
	 */
	public static class SessionData {
		public final String uid;
		public final String jsid;
		public final String sid;
		public final Map<String,Object> properties = new HashMap<>();
		public final Date   createTime = new Date();
		public SessionData(String uid, String jsid, String sid){
			this.uid = uid;
			this.jsid = jsid;
			this.sid = sid;
		}
	}
	
	private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
	
	private static final String SS_DATA_STORE = "SS_DATA_STORE";
	public static final String SS_USER_INFO  = "SS_USER_INFO";
	public static final String SS_MENU_LIST  = "SS_MENU_LIST";
	
	@Autowired
	private ServletContext servletContext;
	
	
	/**
	 * 세션을 생성한다.
	 * @param request
	 * @param usrMap
	 * @param userMenuList
	 * @throws Exception
	 */
	public void setSession(HttpServletRequest request, Map<String,Object> usrMap, List<Map<String,Object>> userMenuList) throws Exception {
		
		if(usrMap!=null){
			//유저가 수퍼인경우 멤버 역할에 SU추가:: 이 아이디가 수퍼 아이디이고 정보관리(10) 권한이 있는 경우..!
			String suId = props.getProperty("app.su.id");
			String userId = (String)usrMap.get("USER_ID");
			if( suId!=null && !suId.isEmpty() ){
				String memRoleCds = (String)usrMap.get("MEM_ROLE_CDS");
				// contains is a substring test, so any role code text holding "10" qualifies.
				// Example: "A,10" becomes "SU,A,10".
				if( suId.equals( userId ) && memRoleCds!=null && memRoleCds.contains("10")){
					usrMap.put("MEM_ROLE_CDS", "SU,"+memRoleCds);
				}
			}
			
			SessionData sessionData = new SessionData( 
					/*uid*/userId, 
					/*jsid*/weSessionSvc.getJSID(request),
					/*sid*/request.getSession().getId()
			);
			sessionData.properties.put(SS_USER_INFO, usrMap);
			sessionData.properties.put(SS_MENU_LIST, userMenuList);
			handleLoginSession( sessionData );
		}
	}
	

	/**
	 * 세션처리 유효성 검사
	 	1:activity timeout 설정
	 	2:client 세션사용자 제한을 사용중인지
	 	3:server side 로그인 여부 처리
	 * @throws Exception
	 */
	public void assertSession() throws Exception{
		
		// In timeout mode the container session attribute USER_ID decides. Otherwise the shared
		// store, searched by cookie, decides.
		if( isUsedSessionTimeout() ){
			//세션의 유효시간을 이용한 timeout 이 설정 된 경우
			if( getRequest().getSession().getAttribute("USER_ID")==null ){
				//세션에서 USER_ID 가 없으면 invalidate되었거나 timeout 된 것임..!
				throw new SessionException("세션이 종료 되었습니다.", new Throwable("연결시간이 종료 되었습니다.") );
			}
			
			// In single mode a newer login by the same user removes this entry, so the lookup
			// comes back empty.
			if( isUsedSessionSingle() && findSessionDataListWithJsid(getJSID(getRequest())).size()==0 ){
				throw new SessionException("세션이 종료 되었습니다.", new Throwable("다른사용자가 로그인 하여 강제 종료 되었습니다.") );
			}
			
		} else {
			
			if( findSessionDataListWithJsid(getJSID(getRequest())).size()==0 ){
				
				if( isUsedSessionSingle() ){
					throw new SessionException("세션이 종료 되었습니다.", new Throwable("세션이 종료 되었거나 다른사용자가 로그인 하여 강제 종료 되었습니다.") );
				} else {
					throw new SessionException("세션이 종료 되었습니다.", new Throwable("연결시간이 종료 되었습니다.") );
				}
			}
			
		}
	}
	
	
	/**
	 * 시스템 관리자 수퍼권한 권한해당하면 실행
	 * @throws Exception
	 */
	public void assertSuSession() throws Exception{
		
		this.assertSession();
		
		if( ! this.isSu() ){
			throw new AuthException("보안에 위배 되었습니다.", new Throwable("시스템관리자가 아닙니다.") );
		}
	}
	
	
	/**
	 *
	 * @Method Name : getCurrentSessionDataProp
	 * @Method 설명 : 현재 세션의 데이터맵에서 속성을 조회 함
	 * @return
	 */
	public <M> M getCurrentSessionDataProp(String name){
		//유효성 검사 스킵.. 세션 없을때 null 리턴
		List<SessionData> list = findSessionDataListWithJsid( getJSID(getRequest()) );
		if( list.size()>0 ){
			// Only the first entry that matches the cookie is used.
			return (M)list.get(0).properties.get(name);
		} else {
			return null;
		}
	}
	
	
	/**
	 *
	 * @Method Name : getSessionUserInfo
	 * @Method 설명 : 유저정보 관련 추가속성 getter
	 * @return
	 */
	public Map<String,Object> getSessionUserInfo(){
		return getCurrentSessionDataProp(SS_USER_INFO);
	}
	
	private <M> M getSessionUserProp(String name){
		Map<String,Object> userMap = this.getSessionUserInfo();
		return userMap==null ? null : (M)userMap.get(name);
	}
	
	public String getSessionSectrId(){
		return this.getSessionUserProp("SECTR_ID");
	}
	
	
	public String getSessionMemId(){
		return this.getSessionUserProp("MEM_ID");
	}
	
	
	public String getSessionUserId(){
		return this.getSessionUserProp("USER_ID");
	}
	
	
	/**
	 *
	 * @Method Name : getSessionMenuLIst
	 * @Method 설명 : 유저의 메뉴 리스트가 있는 경우 리턴 함
	 * @return
	 */
	public List<Map<String,String>> getSessionMenuLIst(){
		return this.getCurrentSessionDataProp(SS_MENU_LIST);
	}
	
	
	/**
	 *
	 * @Method Name : isSu
	 * @Method 설명 : 로그인 유저가 수퍼유저인지 판별 후 리턴
	 * @return
	 */
	public boolean isSu(){
		boolean bSu = false;
		
		try{
			Map<String,Object> usrMap = getSessionUserInfo();
			String memRoleCds = (String)usrMap.get("MEM_ROLE_CDS");
			
			// Missing user info or role codes cause an exception that is caught, so the result is
			// false.
			bSu = memRoleCds.contains("SU");
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return bSu;
	}
	
	
	/**
	 *
	 * @Method Name : isAllowedMenu
	 * @Method 설명 : 메뉴 접근 유효성 검사
	 * @param request
	 */
	public boolean isAllowedMenu(HttpServletRequest request){
		boolean bAuth = false;
		
		try{
			
			//querystring까지 처리 함..
			if( this.getSessionMemId()!=null ){
				//멤버로그인 세션이 있는지 여부 조사
				
				String uri = request.getRequestURI().substring(1);
				String queryStr = request.getQueryString();
				if( queryStr!=null && !queryStr.isEmpty() ){
					uri += "?"+queryStr;
				}
				
				List<Map<String,String>> menuList = this.getSessionMenuLIst();
				// A null menu list throws; the exception is caught below and access is denied.
				for(Map<String,String> menuMap : menuList){
					
					if( "20".equals(menuMap.get("MENU_GB")) ){
						//프로그램 메뉴만 접근 판별
						String pgmCmd = menuMap.get("PGM_CMD");
						if( queryStr!=null && !queryStr.isEmpty() ){
							//메뉴의 경로 전체와, 메뉴에 쿼리가 있으면 그 파라미터 전체가 맞아야 함
							if( uri.startsWith(pgmCmd + (pgmCmd.contains("?") ? "&" : "?")) || pgmCmd.equals(uri) ){
								bAuth = true;
							}
						} else {
							if( pgmCmd.equals(uri) ){
								bAuth = true;
							}
						}
						
						if(bAuth){
							String pgmTy = menuMap.get("PGM_TY"); //프로그램 유형이 수퍼권한(pgmty=90)인경우 수퍼체크
							// The first matching menu decides. PGM_TY "90" additionally requires
							// SU.
							if( "90".equals(pgmTy) && !this.isSu() ){
								bAuth = false;
							}
							break;
						}
					}
				}
				
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return bAuth;
	}
	

	/**
	 * JSID(HTTP) get
	 * @param request
	 * @return String
	 */
	public String getJSID(HttpServletRequest request) {
		return getCookieValue(request, "JSESSIONID");
	}
	
	/**
	 * Synchronized so that only one list is ever created in the servlet context and shared by all
	 * sessions. Copy-on-write lets lookups iterate while other requests remove entries.
	 */
	public synchronized List<SessionData> getSesionDataList(){
		List<SessionData> sessionDataList = (List<SessionData>)servletContext.getAttribute(SS_DATA_STORE);
		if(sessionDataList==null){
			//여러 요청이 동시에 읽고 고치는 목록
			sessionDataList = new CopyOnWriteArrayList<>();
			servletContext.setAttribute(SS_DATA_STORE, sessionDataList);
		}
		LOGGER.debug("##### get SessionData cnt:{}", sessionDataList.size() );
		return sessionDataList;
	}
	
	//======================================================= privates
	
	private List<SessionData> findSessionDataListWithUid(String uid){
		List<SessionData> find = new ArrayList<>();
		if(uid != null){
			for(SessionData data : getSesionDataList()){
				if(uid.equals(data.uid)){
					find.add(data);
				}
			}
		}
		return find;
	}
	
	private List<SessionData> findSessionDataListWithJsid(String jsid){
		List<SessionData> find = new ArrayList<>();
		if(jsid != null){
			for(SessionData data : getSesionDataList()){
				if(jsid.equals(data.jsid)){
					find.add( data );
				}
			}
		}
		return find;
	}
	
	private List<SessionData> findSessionDataListWithSid(String sid){
		List<SessionData> find = new ArrayList<>();
		if(sid != null){
			for(SessionData data : getSesionDataList()){
				if(sid.equals(data.sid)){
					find.add(data);
				}
			}
		}
		return find;
	}

	private boolean isUsedSessionTimeout(){
		String prop = propertyHolder.getProperty("app.session.timeout");
		return "true".equals(prop);
	}

	
	private boolean isUsedSessionSingle(){
		String prop = propertyHolder.getProperty("app.session.single");
		return "true".equals(prop);
	}
	
	
	public void handleLoginSession(SessionData sessionData){

		// 멀티 사용자허용하지 않는경우 세션처리
		if( isUsedSessionSingle() ){
			// 이전 사용자 세션 모두 제거
			for(SessionData data : findSessionDataListWithUid(sessionData.uid)){
				LOGGER.debug("##### User({}) 가 이미 로그인 되어 있어서 이전 사용자의 사용을 중지 합니다.", sessionData.uid);
				getSesionDataList().remove(data);
			}
			for(SessionData data : findSessionDataListWithJsid(sessionData.jsid)){
				getSesionDataList().remove(data);
			}
		}
		// This is the attribute that assertSession checks in timeout mode.
		getRequest().getSession().setAttribute("USER_ID", sessionData.uid);
		
		getSesionDataList().add(sessionData);
	}
	
	
	public void handleLogoutSession(HttpServletRequest request){
		// 현재 세션 클라이언트 정보 제거 (멀티사용자 허용 여부와 관계없이)
		for(SessionData data : findSessionDataListWithSid( request.getSession().getId() )){
			getSesionDataList().remove(data);
		}
		
		for(SessionData data : findSessionDataListWithJsid( getJSID(request) )){
			getSesionDataList().remove(data);
		}
		
		request.getSession().invalidate();
	}
}
