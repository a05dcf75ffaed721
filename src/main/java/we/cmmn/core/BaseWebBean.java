/*
 * Supplies Spring-injected configuration and the session service to web beans, plus helpers for
 * the current request, cookies, JSON and XML conversion and session dumps. JSON work goes through
 * one Gson held per bean; XML conversion goes through org.json, with mapToXml passing the map
 * through Gson JSON first.
 */
package we.cmmn.core;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.json.XML;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import we.cmmn.spring.WePropertyPlaceholderConfigurer;
import we.cmmn.svc.WeSessionSvc;

/**
 * 공통 부모 클래스
 */
public class BaseWebBean {
	@Resource(name = "propertyHolder")
	protected WePropertyPlaceholderConfigurer propertyHolder;

	@Resource(name = "props")
	protected Properties props;
	
	/** 세션 처리 공통 */
	@Resource(name = "weSessionSvc")
	protected WeSessionSvc weSessionSvc;
	
	/**
	 * Gson instances are thread-safe, so one instance serves every call on the bean.
	 */
	private Gson gson = new Gson();
	
	
	/**
	 * 실행하는곳의 RequestScope의 request 얻어오기
	 * @return 없으면 null
	 */
	protected HttpServletRequest getRequest() {
		HttpServletRequest request = null;
		try {
			// Outside a request-bound thread currentRequestAttributes throws, which is swallowed
			// so callers get null instead.
			ServletRequestAttributes attrs = (ServletRequestAttributes)RequestContextHolder.currentRequestAttributes();
			request = attrs.getRequest();
		}catch(Exception e) {
		}
		return request;
	}
	
	/** 이름이 같은 쿠기값 반환 */
	protected String getCookieValue(HttpServletRequest request ,String name) {
		if(request != null && request.getCookies() != null) {
			for(Cookie cookie:request.getCookies()) {
				// The first cookie with a matching name wins; a request without cookies gives
				// null.
				if(cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
	
	/**  json String to Map */
	protected <M extends Map> M jsonToMap(String jsonStr,Class<M> clazz) {
		return gson.fromJson(jsonStr, clazz);
	}
	protected Map jsonToMap(String jsonStr) {
		// Parses into Gson's LinkedTreeMap, which keeps key order; numbers parse as Double, so a
		// JSON 1 comes back as 1.0.
		return jsonToMap(jsonStr, LinkedTreeMap.class);
	}
	
	/** Map to json String */
	protected String mapToJson(Map map) {
		return gson.toJson(map);
	}

	/**  xml String to Map */
	protected Map xmlToMap(String xmlStr) {
		JSONObject jsonObj = XML.toJSONObject(xmlStr);
		return jsonObj.toMap();
	}
	
	/** Map to xml String */
	protected String mapToXml(Map map){
		String jsonStr = mapToJson(map);
		
		// The map is turned into JSON text and reparsed, so values reach XML.toString as Gson
		// wrote them, and each key is rendered as an element.
		JSONObject jsonObj = new JSONObject(jsonStr);
		return XML.toString(jsonObj);
	}
	
	protected void printSession(HttpServletRequest request , PrintStream ps) throws Exception {
		// getSession creates a session when none exists, so calling this can start a new one.
		final HttpSession session = request.getSession();
		ps.println("===========================================================");
		ps.println("Session Info");
		ps.println("-----------------------------------------------------------");
		ps.println("RequestedSessionId:"+request.getRequestedSessionId());
		// Compares the id the client sent with the current one: equal means the session was kept,
		// and different, including no id sent, means a new or changed session.
		ps.println("Id:"+session.getId() + "-" +(session.getId().equals(request.getRequestedSessionId())?"세션유지":"세션변경"));
		ps.println("LastAccessedTime:"+session.getLastAccessedTime());
		ps.println("MaxInactiveInterval:"+session.getMaxInactiveInterval());
		ps.println("CreationTime:"+session.getCreationTime());
		ps.println("-----------------------------------------------------------");
		String[] names = session.getValueNames();
		for(String name:names) {
			ps.println("Value."+name + ":" + session.getValue(name));
		}
		ps.println("-----------------------------------------------------------");
		final Enumeration<String> attrEnum = session.getAttributeNames();
		while(attrEnum.hasMoreElements()) {
			final String key = attrEnum.nextElement();
			final Object val = session.getAttribute(key);
			ps.println("Attribute."+key + ":" + val);
		}
		ps.println("===========================================================");
	}
}
