/*
 * Gives JSON controllers a shared way to read a request payload, decrypting it first when the enc
 * parameter asks for it, and to write a map back as JSON with rsltCd and rsltMsg set on errors.
 */
package we.cmmn.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URLDecoder;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import we.cmmn.cipher.WeCipher;
import we.cmmn.cipher.aes.AesCipher;
import we.cmmn.exception.SessionException;

/**
 * 기본 스펙으로 구조화된 형식의 도메인 Controller의 부모
 * 
 * - 입력값은 JSon 포맷으로 받는다
 * - 출력값은 Json 포맷이다
 *  - rsltCd : 결과 코드
 *  - rsltMsg : 결과 메시지
 */
public abstract class AbstractStdCtl extends BaseWebBean {
	/** 요청 복호화용 암호 모듈 */
	@Resource(name = "cipher")
	protected WeCipher cipher;

	/** REQ JSON 데이터 읽어오기 */
	protected Map<String, Object> getJsonParam(HttpServletRequest request) throws Exception{
		final String enc = request.getParameter("enc");
		String json = URLDecoder.decode(request.getParameter("json"),"UTF-8");
		// With enc "json", the key parameter is RSA-decrypted into a JSON object holding pwd and
		// salt, which build the AES cipher that decrypts the payload; with "R" the payload itself
		// is RSA-decrypted; any other value leaves it as plain JSON.
		if("json".equals(enc)) { // AES 대칭키
			final String key = request.getParameter("key");
			final String keyJson = cipher.decryptWithPrivateKey(key);
			// {"pwd":"df","salt":"asdf"}
			final Map<String,String> keyMap = jsonToMap(keyJson);
			final AesCipher aes = new AesCipher(keyMap.get("pwd"), keyMap.get("salt"));
			json = aes.decrypt(json, null);
		}else if("R".equals(enc)) { // RSA
			json = cipher.decryptWithPrivateKey(json);
		}
		return jsonToMap(json);
	}
	
	/** RES JSON 데이터 쓰기 */
	protected void writeJson(HttpServletResponse response, Map<String, Object> jsonMap) throws Exception{
		response.setContentType("text/json");
		response.setCharacterEncoding("UTF-8");
		// Dates in the map are written with millisecond precision and no time-zone offset.
		final Gson gson = new GsonBuilder()
			 	.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
			 	.create();
		response.getWriter().write(gson.toJson(jsonMap));
	}
	
	/** 에러처리 */
	protected void setError(Map<String, Object> resMap, Exception e) {
		String erCd = null;
		if(e instanceof SessionException) {
			erCd = "hasNotSession";
		}
		setError(resMap, erCd, getErrorMsg(e));
	}

	protected void setError(Map<String, Object> resMap, String erCd, String erMsg) {
		resMap.put("rsltCd", (erCd == null || erCd.isEmpty())?"hasError":erCd);
		resMap.put("rsltMsg", erMsg);
	}

	/** 에러메시지 풀기 */
	protected String getErrorMsg(Exception e) {
		// The cause's message wins when there is one, so a RuntimeException wrapping a decryption
		// failure reports the underlying error rather than its own wrapper text.
		return e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
	}

}
