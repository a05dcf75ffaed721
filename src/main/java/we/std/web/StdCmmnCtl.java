/*
 * Controller that forwards page requests and serves JSON endpoints, which run a set of named
 * queries, one query or a stored procedure, or check the session. Each JSON handler fills a result
 * map in a try block and records any exception with setError. Its finally block always writes the
 * map as JSON, so failures reach the client as a JSON body rather than an HTTP error. The session
 * check uses weSessionSvc from the parent class.
 */
package we.std.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import we.cmmn.core.AbstractStdCtl;
import we.cmmn.svc.WeCmmnSvc;
import we.cmmn.svc.WeQuerySvc;

@Controller
public class StdCmmnCtl extends AbstractStdCtl {
	private final Logger LOGGER = LoggerFactory.getLogger(getClass());

	@Resource(name = "weCmmnSvc")
	private WeCmmnSvc weCmmnSvc;

	@Resource(name = "weQuerySvc")
	private WeQuerySvc weQuerySvc;

	/**
	 * 지정한 패턴 접속시 대상 페이지 포워드
	 * 
	 * @param request
	 * @return ModelAndView
	 * @exception Exception
	 */
	@RequestMapping("/forward/**/*.do")
	public ModelAndView forward(HttpServletRequest request) throws Exception {
		LOGGER.debug("##### forward- path:{}", request.getServletPath());
		// This handler has no catch, so a failed session check propagates to Spring instead of
		// becoming a JSON error.
		weSessionSvc.assertSession();

		String[] excSuffixes = new String[] { "_POP", "_POPUP", "_DTL", "_REG" };
		return weCmmnSvc.forward(request, excSuffixes);
	}

	/**
	 * multi select query
	 * 
	 * <pre>
	 <strong>Request Format</strong>
	 {
	 "querySet" : [query info1, query info2, ... ]
	 }
	 
	 <strong>Response Format</strong>
	 {
	 "success" : { query results },
	 "request" : { "dataName" : param, ... }
	 }
	 * </pre>
	 * 
	 * @param request
	 * @param response
	 * @exception Exception
	 */
	@RequestMapping("/std/cmmn/mquery.do")
	public void mquery(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// Created before the try so that the finally block always has a map to write, even when
		// the first statement fails.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// A failed session check lands in the catch below and returns as a JSON error.
			weSessionSvc.assertSession();

			Map<String, Object> jsonParam = getJsonParam(request);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> querySet = (List<Map<String, Object>>) jsonParam
					.get("querySet");

			// The optional "dataHandler" name is passed through unchanged; a null value is handed
			// to the service as is.
			Map<String, Object> dataMap = weQuerySvc.parseQuerySet(querySet,
					(String) jsonParam.get("dataHandler"));

			result.put("success", dataMap);

			// Response 추가
			Map<String, Object> requestMap = new HashMap<String, Object>();
			// Echoes each query's "param" keyed by its "dataName"; when two queries share a
			// dataName, the later one wins.
			for (Map<String, Object> queryMap : querySet) {
				requestMap.put((String) queryMap.get("dataName"),
						queryMap.get("param"));
			}
			result.put("request", requestMap);

		} catch (Exception e) {

			setError(result, e);

		} finally {
			writeJson(response, result);
		}
	}

	/**
	 * <pre>
	 <strong>등록,수정,삭제 쿼리</strong>
	 <strong>Request Format</strong>
	 {
	 "queryId" : "query"
	 , "queryType" : "select|update|insert|delete"
	 , "param" : { param }
	 }
	 
	 <strong>Response Format</strong>
	 {
	 "success" : query result,
	 "request" : { request }
	 }
	 </pre>
	 */
	@RequestMapping("/std/cmmn/query.do")
	public void oquery(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Map<String, Object> jsonParam = getJsonParam(request);
			String queryId = (String) jsonParam.get("queryId");
			String queryType = (String) jsonParam.get("queryType");
			@SuppressWarnings("unchecked")
			Map<String, Object> param = (Map<String, Object>) jsonParam
					.get("param");

			// Query ids that contain ".OUT_" run without a session check, while any other id
			// requires one. A missing queryId throws here and becomes a JSON error.
			if (queryId.indexOf(".OUT_") == -1)
				weSessionSvc.assertSession();

			Object data = weQuerySvc.parseQuery(queryId, queryType, param,
					(String) jsonParam.get("dataHandler"));

			result.put("success", data);

			// Response 추가
			result.put("request", jsonParam);

		} catch (Exception e) {

			setError(result, e);

		} finally {
			writeJson(response, result);
		}
	}

	// Stored procedure 호출
	@RequestMapping("/std/cmmn/sp.do")
	public void sp(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Map<String, Object> result = new HashMap<String, Object>();
		try {
			weSessionSvc.assertSession();

			Map<String, Object> jsonParam = getJsonParam(request);
			String queryId = (String) jsonParam.get("queryId");

			// The whole request JSON, queryId included, is passed as the parameters. The returned
			// map replaces result, so this response carries the service's keys plus "request" and
			// has no "success" key set here.
			result = weQuerySvc.parseQuery(queryId, "sp",
					jsonParam, null);

			// Response 추가
			result.put("request", jsonParam);

		} catch (Exception e) {

			setError(result, e);

		} finally {
			writeJson(response, result);
		}
	}

	/**
	 * Pop 등의 화면에서 세션체킹 방안
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("/std/cmmn/validSession.do")
	public void validSession(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// On success the response is an empty JSON object; on failure it holds only what setError
		// adds.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			weSessionSvc.assertSession();
			LOGGER.debug("##### validSession:OK:"
					+ request.getSession().getId());
		} catch (Exception e) {
			// getSession() creates a session when none exists, so this log line always has an id,
			// even after a failed check.
			LOGGER.debug("##### validSession:FAIL:"
					+ request.getSession().getId());

			setError(result, e);

		} finally {
			writeJson(response, result);
		}
	}

}
