package we.cmmn.svc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.activation.MimetypesFileTypeMap;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import we.cmmn.core.AbstractStdSvc;
import we.cmmn.core.HasValidator;
import we.cmmn.dao.WeDao;
import we.cmmn.utils.WeUtils;

@Service
public class WeFileSvc extends AbstractStdSvc {

	private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

	@Resource(name = "weDao")
	private WeDao weDao;

	private final DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyyMMdd");

	private final MimetypesFileTypeMap mimeMap = new MimetypesFileTypeMap();

	public WeFileSvc() {
	}

	
	/**
	 * Returns an empty list when the binder is not found. Throws when the binder is not in use, is
	 * deleted, or has a SECTR_ID other than the session's. A binder with no SECTR_ID is listed for
	 * any session.
	 */
	public List<Map<String,Object>> selCustFileList(String fileBinderId) throws Exception{
		
		List<Map<String,Object>> resultMaps = new ArrayList<Map<String,Object>>();
		Map<String,Object> binderMap = selBinderInfo(fileBinderId);
		
		if(binderMap == null) return resultMaps;
		
		// Only USE_YN exactly "Y" with DEL_YN exactly "N" passes; null in either column is
		// rejected.
		if (!"Y".equals(binderMap.get("USE_YN")) || !"N".equals(binderMap.get("DEL_YN"))) {
			throw new Exception("파일바인더정보에 접근 할 수 없습니다.-" + binderMap);
		}
		
		String sectrId = (String) binderMap.get("SECTR_ID");
		
		if(sectrId!=null && !sectrId.isEmpty() && !sectrId.equals(weSessionSvc.getSessionSectrId())){
			throw new Exception("파일바인더정보에 접근 할 권한이 없습니다.-" + binderMap);
		}
		
		
		List<Map<String, Object>> fileMaps = selFileList(fileBinderId);
		
		for(Map<String,Object> fileMap : fileMaps){
			
			resultMaps.add(toSimpleFileMap(fileMap));
		}
		
		
		return resultMaps;
	}

	
	/**
	 * 
	 * 파일을 다운로드 한다.
	 * 
	 * @param fileId 파일번호
	 * @param inline 화면표시유무
	 * @param validator 파일접근권한확인객체
	 * @param response response
	 * @throws Exception 모든 예외
	 * 
	 * 
	 */
	public void download(final String fileId, boolean inline, HasValidator<Map<String, Object>, Boolean> validator, HttpServletResponse response) throws Exception {

		// All checks run before any header is set, so a rejected download writes nothing to the
		// response.
		Map<String, Object> fileMap = selFileInfo(fileId);

		if (fileMap == null) {
			throw new Exception("파일정보를 확인 할 수 없습니다.-" + fileId);
		}

		String orignlFileNm = (String) fileMap.get("ORIGNL_FILE_NM");
		String fileNm = (String) fileMap.get("FILE_NM");
		String filePath = (String) fileMap.get("FILE_PATH");
		String fileMime = (String) fileMap.get("FILE_MIME");

		if (!"Y".equals(fileMap.get("USE_YN")) || !"N".equals(fileMap.get("DEL_YN"))) {
			throw new Exception("파일정보에 접근 할 수 없습니다.-" + fileId);
		}

		// 파일 접근 확인
		if (!validator.validate(fileMap)) {
			throw new Exception("파일접근 권한이 없습니다.-" + fileId);
		}

		// A stored FILE_MIME is preferred; only when it is empty is the type derived from the
		// original file name.
		if (fileMime == null || fileMime.isEmpty()) {
			fileMime = getMimeType(orignlFileNm);
		}

		response.setContentType(fileMime);
		response.setHeader("Content-Disposition", getContentDisposition(inline, orignlFileNm));
		response.setHeader("Content-Transfer-Encoding", "binary");

		String fullPath = concatPath(getRootPath(), filePath);
		FileInputStream in = new FileInputStream(new File(fullPath, fileNm));
		OutputStream out = response.getOutputStream();

		FileCopyUtils.copy(in, out);
		out.flush();

	}

	/**
	 * 
	 * HttpServletRequest 로부터 파일 바인더, 파일을 파싱하여
	 * 파일을 서버에 저장하고 파일정보, 파일바인더를 디비에 저장한다.
	 * 
	 * @param request MultipartHttpServletRequest
	 * 
	 * @return 업로드된 파일정보 결과
	 * @throws Exception 모든 예외
	 * 
	 * 
	 */
	public List<Map<String, Object>> upload(final MultipartHttpServletRequest request) throws Exception {

		//파싱
		Map<String, Object> binderMap = parseBinderInfo(request);
		// The sector always comes from the session, overriding any SECTR_ID request parameter.
		binderMap.put("SECTR_ID", weSessionSvc.getSessionSectrId());
		LOGGER.debug("upload binderMap:{}", binderMap);

		List<Map<String, Object>> fileMaps = new ArrayList<Map<String, Object>>();
		List<MultipartFile> uploadFiles = new ArrayList<MultipartFile>();
		Iterator<String> nameIt = request.getFileNames();

		// Every file is parsed and its extension checked before any binder row or file is written.
		// One disallowed file therefore rejects the whole request with nothing stored.
		while (nameIt.hasNext()) {

			String name = nameIt.next();
			List<MultipartFile> multipartFiles = request.getFiles(name);
			for (MultipartFile multipartFile : multipartFiles) {
				Map<String, Object> fileMap = parseFileInfo(request, multipartFile);

				if (!isAllowedUpload((String) fileMap.get("ORIGNL_FILE_NM"))) {
					throw new Exception("업로드가 허용된 파일이 아닙니다.-" + fileMap.get("ORIGNL_FILE_NM"));
				}

				//SECTR_ID 업데이트
				fileMap.put("SECTR_ID", weSessionSvc.getSessionSectrId());
				fileMaps.add(fileMap);
				// uploadFiles and fileMaps are filled in the same order. The registration loop
				// below pairs them by index, so the two lists must always be added to together.
				uploadFiles.add(multipartFile);
			}
		}

		String fileBinderId = (String) binderMap.get("FILE_BINDER_ID");
		String fileBinderGb = (String) binderMap.get("FILE_BINDER_GB");

		// FILE_BINDER_GB 설정되어있는지 확인 
		if (fileBinderGb == null || fileBinderGb.isEmpty()) {
			fileBinderGb = "ATCH";
			binderMap.put("FILE_BINDER_GB", fileBinderGb);
			binderMap.put("FILE_BINDER_CN", "upload");
		}

		//파일바인더가 등록되어 있는지 확인
		if (fileBinderId != null && !fileBinderId.isEmpty()) {

			Map<String, Object> dbBinderMap = selBinderInfo(fileBinderId);
			if (dbBinderMap == null) {
				//등록된 바인더정보가 없고 FILE_BINDER_VALID 가 N 이 아니면 예외 발생.
				if (!"N".equals(request.getParameter("FILE_BINDER_VALID"))) {
					throw new Exception("파일바인더 정보가 존재 하지 않습니다.-" + fileBinderId + "," + request.getParameter("FILE_BINDER_VALID"));
				}

				binderMap.put("CNFM_YN", "Y");
				insBinderInfo(binderMap);
			} else {
				String dbSectrId = (String) dbBinderMap.get("SECTR_ID");
				if (dbSectrId != null && !dbSectrId.isEmpty() && !dbSectrId.equals(weSessionSvc.getSessionSectrId())) {
					throw new Exception("파일바인더정보에 접근 할 권한이 없습니다.-" + fileBinderId);
				}
				binderMap = dbBinderMap;
			}
		} else {
			//FILE_BINDER_ID 가 없어서 새로 생성
			fileBinderId = genBinderId(fileBinderGb);
			binderMap.put("FILE_BINDER_ID", fileBinderId);
			insBinderInfo(binderMap);
		}

		//파일 등록
		for (int i = 0; i < fileMaps.size(); i++) {
			fileMaps.get(i).put("SECTR_ID", weSessionSvc.getSessionSectrId());
			fileMaps.get(i).put("FILE_BINDER_ID", fileBinderId);

			LOGGER.debug("upload FileMap:{}", fileMaps.get(i));
			try (InputStream in = uploadFiles.get(i).getInputStream()) {
				registerFile(fileMaps.get(i), in);
			}
		}

		List<Map<String, Object>> resultMaps = new ArrayList<Map<String, Object>>();

		for (Map<String, Object> fileMap : fileMaps) {
			resultMaps.add(toSimpleFileMap(fileMap));
		}

		return resultMaps;
	}

	/**
	 * HttpServletRequest 에서 파일바인더 정보를 파싱한다.
	 * @param request HttpServletRequest
	 * @return map 파일바인더 정보
	 * @throws Exception 모든예외
	 */
	private Map<String, Object> parseBinderInfo(final HttpServletRequest request) throws Exception {

		// Parameters that are absent are stored as null values.
		Map<String, Object> binderMap = new HashMap<String, Object>();
		binderMap.put("SECTR_ID", request.getParameter("SECTR_ID"));
		binderMap.put("FILE_BINDER_ID", request.getParameter("FILE_BINDER_ID"));
		binderMap.put("FILE_BINDER_GB", request.getParameter("FILE_BINDER_GB"));
		binderMap.put("FILE_BINDER_CN", request.getParameter("FILE_BINDER_CN"));

		binderMap.put("OD_GB", request.getParameter("OD_GB"));
		binderMap.put("OD_NO1", request.getParameter("OD_NO1"));
		binderMap.put("OD_NO2", request.getParameter("OD_NO2"));
		binderMap.put("OD_NO3", request.getParameter("OD_NO3"));

		binderMap.put("CNFM_YN", request.getParameter("CNFM_YN"));

		return binderMap;
	}

	/**
	 * HttpServletRequest , MultipartFile 로 부터 파일정보를 파싱한다.
	 * @param request HttpServletRequest
	 * @param multipartFile MultipartFile
	 * @return map 파일정보
	 * @throws Exception 모든예외
	 */
	private Map<String, Object> parseFileInfo(final HttpServletRequest request, final MultipartFile multipartFile) throws Exception {

		Map<String, Object> fileMap = new HashMap<String, Object>();

		fileMap.put("SECTR_ID", request.getParameter("SECTR_ID"));
		fileMap.put("FILE_BINDER_ID", request.getParameter("FILE_BINDER_ID"));

		fileMap.put("ORIGNL_FILE_NM", multipartFile.getOriginalFilename());
		// FILE_SZ is the multipart size in bytes, as a Long.
		fileMap.put("FILE_SZ", multipartFile.getSize());

		return fileMap;
	}

	/**
	 * 파일바인더 복제
	 * 
	 * @param fileBinderId 파일바인더번호
	 * @return 파일바인더 번호 
	 * @throws Exception 모든 예외
	 */
	public String cloneBinder(String fileBinderId) throws Exception {
		// A null target makes cloneFileBinder create a new binder.
		return cloneFileBinder(fileBinderId, null);
	}

	/**
	 * 파일 정보를 등록하고 파일을 서버에 저장한다.
	 * 
	 * @param fileMap 파일정보
	 * @param in 업로드파일 인풋스트림
	 * @throws Exception 모든 예외
	 */
	private void registerFile(Map<String, Object> fileMap, InputStream in) throws Exception {

		// Fills FILE_ID, FILE_NM and FILE_PATH only when absent. The disk name defaults to the
		// file id, so the uploaded name never becomes a path part. The folder defaults to SECTR_ID
		// + "/" + today as yyyyMMdd, or the date alone when there is no sector.
		String fileId = (String) fileMap.get("FILE_ID");

		if (fileId == null || fileId.isEmpty()) {
			fileId = genFileNo();
			fileMap.put("FILE_ID", fileId);
		}

		String fileNm = (String) fileMap.get("FILE_NM");

		if (fileNm == null || fileNm.isEmpty()) {
			fileNm = fileId;
			fileMap.put("FILE_NM", fileId);
		}

		String filePath = (String) fileMap.get("FILE_PATH");

		if (filePath == null || filePath.isEmpty()) {
			String sectrId = (String) fileMap.get("SECTR_ID");
			if (sectrId != null && !sectrId.isEmpty()) {
				filePath = sectrId + "/" + df.format(LocalDate.now());
			} else {
				filePath = df.format(LocalDate.now());
			}
			fileMap.put("FILE_PATH", filePath);
		}

		String orignlFileNm = (String) fileMap.get("ORIGNL_FILE_NM");

		if (orignlFileNm != null && !orignlFileNm.isEmpty()) {
			String fileExt = FilenameUtils.getExtension(orignlFileNm);

			fileMap.put("FILE_EXT", fileExt);
			fileMap.put("FILE_MIME", getMimeType(orignlFileNm));

			String regId = (String) fileMap.get("REG_ID");
			// REG_ID and UPD_ID are set together only when REG_ID is absent. A supplied REG_ID
			// leaves UPD_ID as it was.
			if (regId == null || regId.isEmpty()) {
				regId = weSessionSvc.getSessionMemId();
				fileMap.put("REG_ID", regId);
				fileMap.put("UPD_ID", regId);
			}

			// The file is written to disk before its row is inserted, so a failed write throws
			// before any row exists.
			String fullPath = concatPath(getRootPath(), filePath);
			storeFile(fullPath, fileNm, in);

			insFileInfo(fileMap);
		} else {
			throw new Exception("원본파일명이 등록 되지 않았습니다.");
		}
	}

	/**
	 * 
	 * 파일을 삭제한다.
	 * 
	 * 	[flagOnly=true]  삭제 플래그와 수정자를 변경하여 파일리스트에서 제외시킨다. 
	 * 	[flagOnly=false] 디비의 파일정보를 삭제하고 서버경로의 파일을 삭제한다.
	 * 
	 * @param fileId 파일번호
	 * @param flagOnly 플래그로만 사용
	 * @throws Exception 모든예외
	 */
	public void removeFile(String fileId, boolean flagOnly) throws Exception {

		// With flagOnly, the row and the disk file stay and only DEL_YN changes, which removes the
		// file from selFileList results. Otherwise the row is deleted first and then the disk
		// file.
		Map<String, Object> fileMap = selFileInfo(fileId);

		if (fileMap == null) {
			throw new Exception("삭제 할 파일정보가 존재하지 않습니다.-" + fileId);
		}

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FILE_ID", fileId);

		if (flagOnly) {
			param.put("DEL_YN", "Y");
			param.put("UPD_ID", weSessionSvc.getSessionMemId());
			updFileInfo(param);
		} else {
			delFileInfo(param);
			String fullFilename = concatPath(getRootPath(), (String) fileMap.get("FILE_PATH"), (String) fileMap.get("FILE_NM"));
			removeFile(fullFilename);
		}
	}

	/**
	 * 파일바인더를 복제하고 복제된 파일바인더번호를 리턴한다. 
	 * 
	 * [ 절차]
	 * 1. src binder 정보를 select 해 온다.
	 * 2. target binder 정보를 생성한다.
	 * 3. 파일 리스트를 select 해 온다.
	 * 4. 파일리스트를 파일스트림을 날라와서 (파일업로드)
	 * 5. 서버에도 복사해주고, 디비데이터 추가 해주고,
	 * 6. binderNo 를 return 해 준다.
	 * 
	 * @param srcFileBinderNo 원본 파일바인더 번호
	 * @param tgtFileBinderNo 목적지 파일바인더 번호
	 * @return 복제된파일바인더 번호
	 * @throws Exception 모든 예외
	 */
	public String cloneFileBinder(String srcFileBinderNo, String tgtFileBinderNo) throws Exception {

		Map<String, Object> srcBinderMap = selBinderInfo(srcFileBinderNo);
		Map<String, Object> tgtBinderMap = null;

		if (srcBinderMap == null) {
			throw new Exception("복제 할 파일바인더 정보가 존재 하지 않습니다.-" + srcFileBinderNo);
		}

		// A new target takes the session's sector and the source's binder type. An explicitly
		// given target only has to exist.
		if (tgtFileBinderNo == null || tgtFileBinderNo.isEmpty()) {
			tgtFileBinderNo = genBinderId((String) srcBinderMap.get("FILE_BINDER_GB"));
			tgtBinderMap = new HashMap<String, Object>();
			tgtBinderMap.put("SECTR_ID", weSessionSvc.getSessionSectrId());
			tgtBinderMap.put("FILE_BINDER_ID", tgtFileBinderNo);
			tgtBinderMap.put("FILE_BINDER_GB", srcBinderMap.get("FILE_BINDER_GB"));
			tgtBinderMap.put("FILE_BINDER_CN", "복사 - " + srcFileBinderNo);

			insBinderInfo(tgtBinderMap);
		} else {
			tgtBinderMap = selBinderInfo(tgtFileBinderNo);

			if (tgtBinderMap == null) {
				throw new Exception("복제대상 할 파일바인더 정보가 존재 하지 않습니다.-" + tgtFileBinderNo);
			}
		}

		List<Map<String, Object>> fileMaps = selFileList(srcFileBinderNo);

		for (Map<String, Object> fileMap : fileMaps) {

			// Rows marked unused or deleted are never copied.
			if ("N".equals(fileMap.get("USE_YN")) || "Y".equals(fileMap.get("DEL_YN"))) {
				continue;
			}

			//up/download 를 하지 않고 바로 복사 구현
			String srcFullPath = concatPath(getRootPath(), (String) fileMap.get("FILE_PATH"));
			FileInputStream srcIn = new FileInputStream(new File(srcFullPath, (String) fileMap.get("FILE_NM")));

			// The copy gets a fresh id, which is also its disk name, so the source file is only
			// read. FILE_PATH and REG_ID are removed so that registerFile derives today's folder
			// and the current member. The original name and size carry over, and FILE_EXT and
			// FILE_MIME are derived again.
			String trgFileNo = genFileNo();
			fileMap.put("FILE_ID", trgFileNo);
			fileMap.put("FILE_NM", trgFileNo);
			fileMap.put("SECTR_ID", weSessionSvc.getSessionSectrId());
			fileMap.put("FILE_BINDER_ID", tgtFileBinderNo);

			fileMap.remove("FILE_PATH");
			fileMap.remove("REG_ID");

			// The source stream is closed even when registration throws.
			try {
				registerFile(fileMap, srcIn);
			} finally {
				srcIn.close();
			}
		}

		return tgtFileBinderNo;
	}

	/**
	 * 파일바인더 정보 조회
	 * @param fileBinderId 파일바인더 번호
	 * @return 파일바인더 정보
	 * @throws Exception 모든 예외
	 */
	public Map<String, Object> selBinderInfo(String fileBinderId) throws Exception {

		// Checked only when assertions are enabled; otherwise an empty id is passed to the query.
		assert fileBinderId != null && !fileBinderId.isEmpty();

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FILE_BINDER_ID", fileBinderId);

		return weDao.selOne("we.cmmn.base.FILE.selFileBinderInfo", param);
	}

	/**
	 * DB로부터 FILE_BINDER_ID 채번 후 리턴
	 * @param fileBinderGb 파일바인더 구분
	 * @return string 파일바인더 번호
	 * @throws Exception 모든 예외
	 */
	public String genBinderId(String fileBinderGb) throws Exception {
		assert fileBinderGb != null && !fileBinderGb.isEmpty();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FILE_BINDER_GB", fileBinderGb);
		return weDao.selOne("we.cmmn.base.FILE.genBinderId", param);
	}

	/**
	 * 파일바인더 정보 등록
	 * @param binderMap 파일바인더 맵
	 * @return result 영향 수
	 * @throws Exception 모든 예외 
	 */
	public int insBinderInfo(Map<String, Object> binderMap) throws Exception {
		String regId = (String) binderMap.get("REG_ID");
		if (regId == null || regId.isEmpty()) {
			binderMap.put("REG_ID", weSessionSvc.getSessionMemId());
		}

		// CNFM_YN ends up as either "Y" or "N"; null or any other value becomes "N".
		if (!"Y".equals(binderMap.get("CNFM_YN"))) {
			binderMap.put("CNFM_YN", "N");
		}

		return weDao.ins("we.cmmn.base.FILE.insFileBinder", binderMap);
	}

	/**
	 * 파일바인더 정보 업데이트
	 * @param binderMap 파일바인더맵
	 * @return result 영향 수 
	 * @throws Exception 모든 예외
	 */
	public int updBinderInfo(Map<String, Object> binderMap) throws Exception {
		return weDao.upd("we.cmmn.base.FILE.updFileBinder", binderMap);
	}

	/**
	 * 파일바인더 정보 삭제
	 * @param binderMap 파일바인더 맵 
	 * @return result 영향 수
	 * @throws Exception 모든 예외
	 */
	public int delBinderInfo(Map<String, Object> binderMap) throws Exception {
		return weDao.del("we.cmmn.base.FILE.delFileBinder", binderMap);
	}

	/**
	 * 파일번호로 파일 정보 조회
	 * @param fileId 파일번호
	 * @return map 파일정보맵
	 * @throws Exception 모든예외
	 */
	public Map<String, Object> selFileInfo(String fileId) throws Exception {

		assert fileId != null && !fileId.isEmpty();

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FILE_ID", fileId);

		return weDao.selOne("we.cmmn.base.FILE.selFileInfo", param);
	}

	/**
	 * 파일바인더 번호로 파일리스트 정보 조회
	 * @param fileBinderId 파일바인더 번호
	 * @return list 파일정보 맵 리스트
	 * @throws Exception 모든예외
	 */
	public List<Map<String, Object>> selFileList(String fileBinderId) throws Exception {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FILE_BINDER_ID", fileBinderId);
		param.put("USE_YN", "Y");
		param.put("DEL_YN", "N");
		return selFileList(param);
	}

	/**
	 * 파일리스트를 조회
	 * @param param 파라미터
	 * @return map list
	 * @throws Exception 모든예외
	 */
	public List<Map<String, Object>> selFileList(Map<String, Object> param) throws Exception {
		return weDao.selList("we.cmmn.base.FILE.selFileList", param);
	}

	/**
	 * 파일번호 생성(채번)
	 * 
	 * @return 파일번호
	 * @throws Exception 모든예외
	 * 
	 * 
	 */
	public String genFileNo() throws Exception {
		// A random UUID in 36-character text form, also used as the disk file name.
		return UUID.randomUUID().toString();
	}

	/**
	 * 파일 정보를 등록
	 * @param fileMap 파일정보맵
	 * @return result 영향 수
	 * @throws Exception 모든 예외
	 */
	public int insFileInfo(Map<String, Object> fileMap) throws Exception {
		String regId = (String) fileMap.get("REG_ID");

		if (regId == null || regId.isEmpty()) {
			fileMap.put("REG_ID", weSessionSvc.getSessionMemId());
		}

		// Same normalisation as for binders: anything but "Y" is stored as "N".
		if (!"Y".equals(fileMap.get("CNFM_YN"))) {
			fileMap.put("CNFM_YN", "N");
		}

		return weDao.ins("we.cmmn.base.FILE.insFile", fileMap);
	}

	/**
	 * 파일정보 업데이트
	 * @param fileMap 파일정보맵
	 * @return result 영향 수
	 * @throws Exception 모든예외
	 */
	public int updFileInfo(Map<String, Object> fileMap) throws Exception {
		return weDao.upd("we.cmmn.base.FILE.updFile", fileMap);
	}

	/**
	 * 파일정보삭제
	 * @param fileMap 파일삭제정보(맵)
	 * @return result 영향 수
	 * @throws Exception 모든예외
	 */
	public int delFileInfo(Map<String, Object> fileMap) throws Exception {
		return weDao.del("we.cmmn.base.FILE.delFile", fileMap);
	}

	/**
	 * 경로가 존재 하지 않을 경우 생성하고 실제파일을 복사한다.
	 * @param path 파일경로
	 * @param filename 파일이름
	 * @param in 서버에 복사될 파일
	 * @throws Exception 모든 예외
	 */
	private void storeFile(String path, String filename, InputStream in) throws Exception {
		assertPath(path);
		// An existing file with the same name in that folder is overwritten.
		FileOutputStream fos = new FileOutputStream(path + "/" + filename);
		FileCopyUtils.copy(in, fos);
		fos.flush();
		IOUtils.closeQuietly(fos);
	}

	/**
	 * 파일을 삭제한다.
	 * @param fullFilename 파일전체이름
	 * @throws Exception 모든예외
	 */
	private void removeFile(String fullFilename) throws Exception {
		File file = new File(fullFilename);
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * 파일 업/다운을 위해 경로의 존재유무 확인하고 없으면 생성. 
	 * @param path 경로
	 */
	private void assertPath(String path) {
		// mkdirs also creates any missing parent folders.
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
			LOGGER.debug("경로생성:" + path);
		}
	}

	/**
	 * 업/다운로드 위한 기준경로를 프로퍼티로부터 확인
	 * @return 기준 경로
	 * @throws Exception 모든예외
	 */
	public String getRootPath() throws Exception {
		return propertyHolder.getProperty("file.path.root");
	}

	/**
	 * String path 를 concat 한다. 
	 * @param paths String 목록 
	 * @return String 합성된 경로
	 * @throws Exception 모든예외
	 */
	public String concatPath(String... paths) throws Exception {
		// Joins the parts with single slashes and drops one trailing slash. For example ("/data",
		// "S01/", "a1") gives "/data/S01/a1". A null or empty part throws, so any path built from
		// a row missing FILE_PATH or FILE_NM fails here rather than pointing at the root.
		StringBuilder sb = new StringBuilder();

		for (String path : paths) {
			if (path == null || path.isEmpty()) {
				throw new Exception("경로가 비어 있습니다.");
			}
			if (path.lastIndexOf("/") == path.length() - 1) {
				sb.append(path);
			} else {
				sb.append(path + "/");
			}
		}

		String ret = sb.toString();

		//마지막에 / 가 있으면 제거
		if (ret.lastIndexOf("/") == ret.length() - 1) {
			ret = ret.substring(0, ret.length() - 1);
		}

		return ret;
	}

	/**
	 * 파일업로드를 허용하는 확장자를 확인하고 (프로퍼티로부터 가져옴)
	 * 허용된 확장자이면 true 아니면 false 를 리턴한다.
	 * @param filename 파일이름 
	 * @return true or false
	 */
	public boolean isAllowedUpload(final String filename) {

		// The extension is compared exactly, after trimming each entry of the comma-separated
		// property. With "jpg, png", "a.png" passes and "a.PNG" or "a" does not. Any exception,
		// such as an unset property, counts as not allowed.
		try {
			String fileExt = FilenameUtils.getExtension(filename);

			if (fileExt == null || fileExt.isEmpty()) {
				return false;
			}

			String allowedExtText = propertyHolder.getProperty("file.upload.allow");
			String[] allowExtList = allowedExtText.split(",");

			for (String ext : allowExtList) {
				if (ext.trim().equals(fileExt)) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * 파일의 확장자를 통해 mime/type 확인하고
	 * 매핑된 확장자가 없을 경우 application/octet-stream 리턴
	 * @param filename 파일이름
	 * @return String mime , type , default -> application/octet-stream;charset=UTF-8
	 */
	public String getMimeType(final String filename) {
		String mime = mimeMap.getContentType(filename) + ";charset=UTF-8";
		return mime == null ? "application/octet-stream;charset=UTF-8" : mime;
	}

	/**
	 * Content-Disposition 정보를 inline 유무와 파일명을 가지고 만들어서 리턴한다.
	 * 
	 * @param inline inline 여부
	 * @param filename 파일이름
	 * @return Content-Disposition 헤더 값
	 * @throws Exception 모든예외
	 */
	public String getContentDisposition(boolean inline, String filename) throws Exception {
		return WeUtils.getContentDisposition(inline, filename);
	}

	/**
	 * 파일정보맵을 웹으로 전송하기 위한 필터링
	 * @param fileMap 파일정보맵
	 * @return map 필요한 정보만 담은 맵
	 */
	public Map<String, Object> toSimpleFileMap(Map<String, Object> fileMap) {

		// Only these keys are returned. FILE_PATH and FILE_NM are left out, so the disk location
		// is not sent to the web.
		Map<String, Object> simpleMap = new HashMap<String, Object>();
		simpleMap.put("FILE_ID", fileMap.get("FILE_ID"));
		simpleMap.put("ORIGNL_FILE_NM", fileMap.get("ORIGNL_FILE_NM"));
		simpleMap.put("FILE_EXT", fileMap.get("FILE_EXT"));
		simpleMap.put("FILE_SZ", fileMap.get("FILE_SZ"));
		simpleMap.put("FILE_BINDER_ID", fileMap.get("FILE_BINDER_ID"));
		simpleMap.put("FILE_BINDER_SN", fileMap.get("FILE_BINDER_SN"));
		simpleMap.put("REG_DT", fileMap.get("REG_DT"));

		return simpleMap;
	}

}
