/*
 * Controller for file-binder operations under one URL prefix: listing files, downloading,
 * uploading, cloning a binder and removing a file, all over POST. Each handler checks the session
 * and delegates to weFileSvc. The JSON handlers report failures inside the result map, while
 * download reports them as an HTTP 404.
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import we.cmmn.core.AbstractStdCtl;
import we.cmmn.core.HasValidator;
import we.cmmn.svc.WeFileSvc;

@Controller
public class StdFileCtl extends AbstractStdCtl {
	private final Logger LOGGER = LoggerFactory.getLogger(getClass());

	/**
	 * Shared by every mapping in this controller, so changing it moves all the endpoints together.
	 */
	private static final String URL_PREFIX = "/std/cmmn/fl";

	@Resource(name = "weFileSvc")
	private WeFileSvc weFileSvc;

	/**
	 * @brief 파일 목록 전송
	 * @param fileBinderNo
	 * @param param
	 * @param response
	 * @exception Exception
	 */
	@RequestMapping(value = URL_PREFIX + "/selFileList.do", method = RequestMethod.POST)
	public void selFileList(
			@RequestParam("FILE_BINDER_ID") String fileBinderNo,
			Map<String, Object> param, HttpServletResponse response)
			throws Exception {
		LOGGER.debug("##### selFileList- FILE_BINDER_ID:{}", fileBinderNo);

		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// The session check sits inside the try, so a missing session returns as a JSON error
			// rather than an exception.
			weSessionSvc.assertSession();

			List<Map<String, Object>> simpleFileMaps = weFileSvc
					.selCustFileList(fileBinderNo);

			result.put("success", simpleFileMaps);
		} catch (Exception e) {
			e.printStackTrace();

			setError(result, e);
		} finally {
			writeJson(response, result);
		}
	}

	/**
	 * @brief 파일 다운로드
	 * @param fileId
	 * @param param
	 * @param request
	 * @param response
	 * @exception Exception
	 */
	@RequestMapping(value = URL_PREFIX + "/download.do", method = RequestMethod.POST)
	public void download(@RequestParam("FILE_ID") String fileId,
			Map<String, Object> param, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		LOGGER.debug("##### download- FILE_ID:{}", fileId);

		// Placed outside the try, so a session failure propagates to Spring instead of becoming
		// the 404 below.
		weSessionSvc.assertSession();

		try {
			weFileSvc.download(fileId,
					"Y".equals(request.getParameter("inline")),
					new HasValidator<Map<String, Object>, Boolean>() {

						// Grants access when the file has no SECTR_ID or an empty one, or when it
						// equals the session's value: SECTR_ID "A" with session "A" gives true,
						// and "A" with "B" gives false.
						@Override
						public Boolean validate(Map<String, Object> fileMap)
								throws Exception {
							// 파일의 부서가 있으면 세션의 부서와 같아야 함 (파일목록과 같은 권한)
							String sectrId = (String) fileMap.get("SECTR_ID");
							return sectrId == null || sectrId.isEmpty()
									|| sectrId.equals(weSessionSvc.getSessionSectrId());
						}
					}, response);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the download becomes a 404 with the file id appended; if the
			// response has already been committed, sendError itself throws IllegalStateException.
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "요청파일에 접근 할 수 없습니다.-" + fileId);
		}

	}

	/**
	 * @brief 업로드
	 * @param request
	 * @param response
	 * @exception Exception
	 */
	@RequestMapping(value = URL_PREFIX + "/upload.do", method = RequestMethod.POST)
	public void upload(MultipartHttpServletRequest request,
			HttpServletResponse response) throws Exception {
		LOGGER.debug("##### upload");

		Map<String, Object> result = new HashMap<String, Object>();
		try {
			weSessionSvc.assertSession();

			List<Map<String, Object>> simpleFileMaps = weFileSvc
					.upload(request);

			result.put("success", simpleFileMaps);
		} catch (Exception e) {
			e.printStackTrace();

			// The error message is this fixed upload-failure text followed by getErrorMsg(e), with
			// no other error argument passed.
			setError(result, null,
					"파일업로드 처리에 실패 하였습니다.-" + getErrorMsg(e));
		} finally {
			writeJson(response, result);
		}
	}

	/**
	 * @brief 파일바인드 복제
	 * @param fileBinderNo
	 * @param response
	 * @exception Exception
	 */
	@RequestMapping(value = URL_PREFIX + "/cloneBinder.do", method = RequestMethod.POST)
	public void cloneBinder(
			@RequestParam("FILE_BINDER_ID") String fileBinderNo,
			HttpServletResponse response) throws Exception {
		LOGGER.debug("##### cloneBinder- FILE_BINDER_ID:{}", fileBinderNo);

		Map<String, Object> result = new HashMap<String, Object>();
		try {
			weSessionSvc.assertSession();

			// Whatever cloneBinder returns is sent back unchanged under "success".
			result.put("success", weFileSvc.cloneBinder(fileBinderNo));
		} catch (Exception e) {
			setError(result, null, "파일복제에 실패 하였습니다.-" + getErrorMsg(e));
		} finally {
			writeJson(response, result);
		}
	}

	/**
	 * @brief 파일제거
	 * @param fileId
	 * @param response
	 * @exception Exception
	 */
	@RequestMapping(value = URL_PREFIX + "/removeFile.do", method = RequestMethod.POST)
	public void removeFile(@RequestParam("FILE_ID") String fileId,
			HttpServletResponse response) throws Exception {
		LOGGER.debug("##### removeFile- FILE_ID:{}", fileId);

		Map<String, Object> result = new HashMap<String, Object>();
		try {
			weSessionSvc.assertSession();

			// On success nothing is added to the result, so the client receives an empty JSON
			// object; a failure carries the delete-failure message.
			weFileSvc.removeFile(fileId, true);
		} catch (Exception e) {
			setError(result, null,
					"파일삭제에 실패 하였습니다.-" + getErrorMsg(e));
		} finally {
			writeJson(response, result);
		}
	}

}
