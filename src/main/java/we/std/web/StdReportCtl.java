/*
 * Spring controller for report endpoints under one URL prefix: PDF download, Excel download, Excel
 * upload parsing and text rendering from a template. Every handler first calls
 * weSessionSvc.assertSession(), then reads its input, either through getJsonParam or through
 * multipart parameters. Query data is gathered by weQuerySvc.parseQuerySet, and rendering goes to
 * weReportSvc, ExcelBuilder or JXLS. Two private helpers limit template paths: resolveWebFile
 * requires the canonical file to sit under the web root, and hasParentSegment rejects ".."
 * segments.
 */
package we.std.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.jxls.common.Context;
import org.jxls.util.JxlsHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import we.cmmn.core.AbstractStdCtl;
import we.cmmn.core.HasCipher;
import we.cmmn.excel.ExcelBuilder;
import we.cmmn.svc.WeQuerySvc;
import we.cmmn.svc.WeReportSvc;
import we.cmmn.utils.WeUtils;

@Controller
public class StdReportCtl extends AbstractStdCtl {
	private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
	/**
	 * Each endpoint is this prefix plus its own name, for example /std/cmmn/rpt/downloadPdf.do.
	 */
	private static final String URL_PREFIX = "/std/cmmn/rpt";

	@Resource(name = "weQuerySvc")
	protected WeQuerySvc weQuerySvc;
	
	@Resource(name = "weReportSvc")
	private WeReportSvc weReportSvc;

	/**
	 * 요청으로부터 PDF를 작성하여 응답한다.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(URL_PREFIX + "/downloadPdf.do")
	public void downloadPdf(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The session check runs before the try, so its failure is thrown as is rather than
		// wrapped in the PDF error message.
		weSessionSvc.assertSession();
		try {
			ServletContext servletContext = request.getSession().getServletContext();
			Map<String, Object> jsonMap = getJsonParam(request);
			String filename = (String) jsonMap.get("name");

			OutputStream out = response.getOutputStream();
			// Content type and headers are set before buildPdf writes to the stream, because
			// headers cannot change once the response is committed.
			response.setContentType("application/pdf");
			response.setHeader("Set-Cookie", "fileDownload=true; path=/");
			response.setHeader("Content-Disposition", WeUtils.getContentDisposition(false, filename));
			
			weReportSvc.buildPdf(servletContext, jsonMap, out);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including one from header setup, is rethrown with a fixed message and
			// keeps the original as its cause.
			throw new Exception("PDF 작성중 오류가 발생하였습니다", e);
		}
	}
		
	/**
	 * 요청으로부터 엑셀을 작성한다.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = URL_PREFIX + "/downloadExcel.do")
	public void downloadExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
		weSessionSvc.assertSession();

		ExcelBuilder excelBuilder = null;
		InputStream in = null;
		try {
			Map<String, Object> jsonMap = getJsonParam(request);
			String filename = (String) jsonMap.get("name");
			String template = (String) jsonMap.get("template");
			
			// A non-empty template selects a template-driven workbook; a null or empty one falls
			// through to the ExcelBuilder path driven by sheetConfigs.
			if (template != null && !template.isEmpty()) {
				String multiple = (String) jsonMap.get("multiple");
				// The template path is resolved against the web application root, and an
				// IOException is thrown if its canonical form escapes that root.
				File templateFile = resolveWebFile(request.getSession().getServletContext(), template);
				in = new FileInputStream(templateFile);
				
				response.setContentType("application/msexcel");
				response.setHeader("Set-Cookie", "fileDownload=true; path=/");
				response.setHeader("Content-Disposition", WeUtils.getContentDisposition(false, filename));
				OutputStream out = response.getOutputStream();

				// Only the exact string "Y" selects the multi-sheet build; any other value,
				// including null, uses the single JXLS context.
				if ("Y".equals(multiple)) {
					List<Map<String, Object>> sheets = (List<Map<String, Object>>) jsonMap.get("sheets");
					Workbook wb = weReportSvc.buildWorkbookWithTemplate(sheets, in);
					wb.write(out);
					out.flush();
				} else {
					Context context = new Context();
					List<Map<String, Object>> querySet = (List<Map<String, Object>>)jsonMap.get("querySet");
					Map<String, Object> dataMap = weQuerySvc.parseQuerySet(querySet, (String)jsonMap.get("dataHandler"));
					// Each dataMap key becomes a JXLS variable of the same name, so template
					// expressions refer to query results by those names.
					Iterator<String> it = dataMap.keySet().iterator();
					while (it.hasNext()) {
						String name = it.next();
						context.putVar(name, dataMap.get(name));
					}
					JxlsHelper.getInstance().processTemplate(in, out, context);
				}
			} else {
				// The builder is held in the outer variable so that the finally block can close
				// it.
				excelBuilder = new ExcelBuilder();
				List<Map<String, Object>> sheetConfigs = (List<Map<String, Object>>) jsonMap.get("sheetConfigs");
				weReportSvc.buildExcelAsSimple(excelBuilder, sheetConfigs, (String)jsonMap.get("dataHandler"));
				excelBuilder.download(filename, request, response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("엑셀 작성중 오류가 발생하였습니다", e);
		} finally {
			// Exceptions from closing are ignored, so the wrapped exception from the try block is
			// the one that propagates.
			try {
				if (excelBuilder != null) {
					excelBuilder.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * 업로드된 엑셀을 파싱하여 결과를 json으로 응답한다.<br/>
	 * @param mrequest
	 * @param response
	 * @param crypto
	 * @param decryptOpt
	 * @throws Exception
	 */
	@RequestMapping(value = URL_PREFIX + "/parseExcel.do")
	public void parseExcel(MultipartHttpServletRequest mrequest, HttpServletResponse response, HasCipher<InputStream, InputStream> crypto, Map<String, Object> decryptOpt) throws Exception {
		LOGGER.debug("##### /std/cmmn/parseExcel.do > lineStart : {}, mapping: {}", mrequest.getParameter("lineStart"), mrequest.getParameter("mapping"));
		weSessionSvc.assertSession();
		InputStream is = null;
		Map<String, Object> result = new HashMap<String, Object>();
		// Errors are not thrown: setError records them in result, and the finally block always
		// writes result as JSON.
		result.put("contentType", "text/json");
		try {
			mrequest.getFileMap();
			Iterator<String> it = mrequest.getFileNames();
			MultipartFile mFile = null;
			// Only the first uploaded file is read; any further files are ignored.
			if (it.hasNext()) {
				mFile = mrequest.getFile(it.next());
			}
			is = mFile.getInputStream();
			// Decryption happens only when a cipher is supplied, and decryptOpt is passed through
			// unchanged.
			if(crypto!=null){
				is = crypto.decrypt(is, decryptOpt);
			}
			// A missing lineStart means 0; a non-numeric value throws NumberFormatException, which
			// is reported through setError.
			int start = Integer.parseInt(mrequest.getParameter("lineStart") == null ? "0" : mrequest.getParameter("lineStart"));
			Map<String, Object> conf = new HashMap<String, Object>();
			conf.put("mapping", jsonToMap(mrequest.getParameter("mapping")));
			List<Map<String, Object>> list = weReportSvc.parseExcel(is, start, conf);
			result.put("success", list);
		} catch (Exception e) {
			e.printStackTrace();
			setError(result, e);
		} finally {
			writeJson(response, result);
		}
	}
	
	/**
	 * 전달된 파라미터로 결과을 작성하여 클라이언트에 전달한다.<br/>
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(URL_PREFIX + "/template.do")
	public void template(HttpServletRequest request, HttpServletResponse response) throws Exception {
		weSessionSvc.assertSession();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("contentType", "text/json");
		try {
			Map<String, Object> jsonParam = getJsonParam(request);
			List<Map<String, Object>> querySet = (List<Map<String, Object>>)jsonParam.get("querySet");
			Map<String, Object> dataMap = weQuerySvc.parseQuerySet(querySet, (String) jsonParam.get("dataHandler"));
			String contentType = (String) jsonParam.get("contentType");
			// The caller can override the default only with a text/ type; anything else leaves
			// text/json.
			if(contentType!=null && contentType.startsWith("text/")){
				result.put("contentType", contentType);
			}
			// The template is loaded from the classpath under /template/; for example
			// "mail/a.html" becomes "/template/mail/a.html".
			String path = "/template/" + jsonParam.get("template") ;
			LOGGER.debug("template:"+path);
			// A rejected path such as "/template/../x" throws here, and the catch block turns it
			// into an error response.
			if (hasParentSegment(path)) {
				throw new IllegalArgumentException("template:" + path);
			}
			String contents = WeUtils.fromTemplate(getClass().getResourceAsStream(path), dataMap);
			result.put("success", contents);
		} catch (Exception e) {
			e.printStackTrace();
			setError(result, e);
		} finally{
			// With text/json the envelope is written as JSON; otherwise raw text is printed with
			// the chosen type, namely rsltMsg when rsltCd is present and the rendered contents
			// when it is not.
			if("text/json".equals(result.get("contentType"))){
				writeJson(response, result);
			}else{
				response.setContentType((String)result.get("contentType"));
				if(result.get("rsltCd")==null){
					response.getWriter().println((String)result.get("success"));
				}else{
					response.getWriter().println((String)result.get("rsltMsg"));
				}
			}
		}
	}

	private File resolveWebFile(ServletContext servletContext, String path) throws IOException {
		// getCanonicalFile resolves "." and ".." and symbolic links, so the containment test below
		// compares real locations.
		File file = new File(servletContext.getRealPath(path)).getCanonicalFile();
		String rootPath = servletContext.getRealPath("/");
		// The containment check applies only when the container reports a real path for the root.
		if (rootPath != null) {
			File root = new File(rootPath).getCanonicalFile();
			// Path.startsWith compares whole name elements, so /app/web2/x does not count as
			// inside /app/web.
			if (!file.toPath().startsWith(root.toPath())) {
				throw new IOException("template:" + path);
			}
		}
		return file;
	}

	private static boolean hasParentSegment(String path) {
		// Splitting on both slash kinds catches "a\..\b" as well as "a/../b"; only an exact ".."
		// segment matches, not "..." or "a..".
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}
}
