/*
 * Spring placeholder configurer that, before placeholders are resolved, copies each property whose
 * key starts with the application name and a dot under the key without that prefix, and decrypts
 * values written as ENC(...) through a pluggable cipher. The application name comes from
 * setAppName or, failing that, from env.app.name, and the processed Properties are kept so
 * getProperty can read them afterwards.
 */
package we.cmmn.spring;

import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

import we.cmmn.cipher.WeCipher;
import we.cmmn.core.HasCipher;
import we.cmmn.core.PropsBean;

public class WePropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer{
    private static final Logger LOGGER = LoggerFactory.getLogger(WePropertyPlaceholderConfigurer.class);

    /**
     * Assigned only in convertProperties, so getProperty hits a null reference if called before
     * Spring has run the conversion.
     */
    private Properties props;
    private String appName;
    
    /**
     * Defaults to WeCipher; setCipher must run before convertProperties for its cipher to be used.
     */
    private HasCipher<String, String> propsCipher = new WeCipher();
    
    public String getProperty(String name) {
        return props.getProperty(name);
    }
    
    public void setAppName(String appName) {
        LOGGER.debug("setAppName:"+appName);
        this.appName = appName;
    }
    
    public void setCipher(HasCipher<String, String> cipher) {
    	LOGGER.debug("setCipher:"+cipher.getClass().getName());
        propsCipher = cipher;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected void convertProperties(Properties props) {
        this.props = props;
        if(this.appName==null) {
            // appName을 설정하지 않았으면 env에서 로딩
            appName = PropsBean.getEnv("env.app.name");
            LOGGER.debug("config/env.properties->env.app.name load:"+appName);
        }        
        // Checked after the env fallback, so a missing or empty name from either source stops
        // context startup.
        if(appName == null || appName.isEmpty())
            throw new RuntimeException("appName이 설정 되지 않았습니다.");
        
        Enumeration<String> en = (Enumeration<String>)props.propertyNames();
        while(en.hasMoreElements()) {
            String key = en.nextElement();
            String val = props.getProperty(key);
            String newKey = null;
            String newVal = null;
            
            // With appName "shop", "shop.db.url" becomes "db.url" (substring from index 5); the
            // prefixed key itself keeps its raw, undecrypted value.
            if(key.startsWith(this.appName+".")) {
                newKey = key.substring(this.appName.length()+1);
            } else {
                newKey = key;
            }
            
            newVal = parseValue(val);
            
            props.setProperty(newKey, newVal);
            LOGGER.debug("convertProperties {}->{}:{}",key,newKey,val);
        }
    }
    

    private String parseValue(String value) {
        String parseVal = value;
        if(value!=null && !value.isEmpty()) {
            // Only values starting with ENC( and ending in ) are decrypted, e.g. "ENC(xyz)" passes
            // "xyz" to the cipher; null, empty and other values come back unchanged.
            if(value.startsWith("ENC(") && value.lastIndexOf(")")==value.length()-1) {
                value = value.substring(4,value.length()-1);
                try {
                    parseVal = propsCipher.decrypt(value, null);
                } catch (Exception e) {
                    throw new RuntimeException("속성 복호화 실패:"+value);
                }
            }
        }
        return parseVal;
    }
}
