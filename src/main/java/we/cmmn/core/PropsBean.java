/*
 * Loads properties files from the classpath through MyBatis Resources and caches each by resource
 * name in the instance's map.
 */
package we.cmmn.core;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.io.Resources;

/**
 * Runtime properties 처리
 */

public class PropsBean {

	private final Map<String,Properties> propsMap = new HashMap<>();
	
	public String getProperty(String resource,String key) throws Exception{
		Properties properties = propsMap.get(resource);
		if(properties == null) {
			// A resource not loaded yet is read and cached by load; a missing key returns null
			// rather than failing.
			properties = load(resource);
		}
		return properties.getProperty(key);
	}
	
	public Properties load(String resource) throws Exception{
		Properties properties = new Properties();
		try (Reader reader = Resources.getResourceAsReader(resource)) {
			properties.load(reader);
		}
		propsMap.put(resource, properties);
		return properties;
	}

	/**
	 * config/env.properties 의 설정값 (암호화 기본키 등)
	 */
	public static String getEnv(String key) {
		try {
			// A fresh PropsBean per call means config/env.properties is read again every time.
			return new PropsBean().getProperty("config/env.properties", key);
		} catch (Exception e) {
			throw new RuntimeException("config/env.properties->" + key + " 확인 실패", e);
		}
	}
}
