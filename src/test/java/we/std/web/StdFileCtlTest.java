/*
 * Drives the file endpoints as a user signed in to sector FS1. upload.do stores multipart files
 * into a binder, selFileList.do lists a binder, download.do streams one file, cloneBinder.do
 * copies a binder and removeFile.do deletes a file. Tests pass binder and file ids from one answer
 * into the next call.
 */
package we.std.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/** File binders: upload, list, download, clone and remove. */
@SuppressWarnings("unchecked")
class StdFileCtlTest extends WebTestBase {

	/**
	 * Every uploaded file carries these bytes, so each download is compared with them.
	 */
	private static final byte[] HELLO = "hello 파일".getBytes(StandardCharsets.UTF_8);

	@BeforeEach
	void signInToSector() throws Exception {
		signIn("file-user", "20", "FS1");
	}

	private Map<String, Object> upload(String... paramsAndFileNames) throws Exception {
		MockMultipartHttpServletRequestBuilder upload = multipartRequest("/std/cmmn/fl/upload.do");
		for (String item : paramsAndFileNames) {
			if (item.contains("=")) {
				// Splits at the first '=', so a value may itself contain '='. For example,
				// "FILE_BINDER_VALID=N" becomes parameter FILE_BINDER_VALID with value N.
				upload.param(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
			} else {
				// Any argument without '=' is taken as a file name, and all file parts share the
				// field name files.
				upload.file(new MockMultipartFile("files", item, "text/plain", HELLO));
			}
		}
		return answer(mvc.perform(upload).andReturn().getResponse().getContentAsString());
	}

	private Map<String, Object> post(String url, String name, String value) throws Exception {
		return answer(mvc.perform(request(url).param(name, value)).andReturn().getResponse().getContentAsString());
	}

	private List<Map<String, Object>> list(String binderId) throws Exception {
		return (List<Map<String, Object>>) post("/std/cmmn/fl/selFileList.do", "FILE_BINDER_ID", binderId).get("success");
	}

	private MockHttpServletResponse download(String fileId, String inline) throws Exception {
		return mvc.perform(request("/std/cmmn/fl/download.do").param("FILE_ID", fileId).param("inline", inline))
				.andReturn().getResponse();
	}

	@Test
	void uploadMakesABinderAndStoresTheFilesBySectorAndDate() throws Exception {
		List<Map<String, Object>> files = (List<Map<String, Object>>) upload("a.txt", "보고서.txt").get("success");
		assertEquals(2, files.size());
		String binderId = (String) files.get(0).get("FILE_BINDER_ID");
		// When no binder id is given, a new one beginning with ATCH_ is made and shared by every
		// file of that upload.
		assertTrue(binderId.startsWith("ATCH_"), binderId);
		assertEquals(binderId, files.get(1).get("FILE_BINDER_ID"));

		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The stored file lies under the sector's folder and today's yyyyMMdd folder, named by its
		// FILE_ID.
		assertTrue(new File("/tmp/we/files/FS1/" + day, (String) files.get(0).get("FILE_ID")).isFile());
		// The list keeps upload order, so index 1 is the second file.
		assertEquals("보고서.txt", list(binderId).get(1).get("ORIGNL_FILE_NM"));
	}

	@Test
	void uploadToANamedBinderNeedsValidNUnlessItExists() throws Exception {
		String binderId = "NAMED_" + System.nanoTime();
		// An unknown named binder is refused unless FILE_BINDER_VALID=N is sent; once the binder
		// exists, later uploads need no flag and add to it.
		assertEquals("hasError", upload("FILE_BINDER_ID=" + binderId, "a.txt").get("rsltCd"));
		assertEquals(binderId, ((List<Map<String, Object>>) upload("FILE_BINDER_ID=" + binderId, "FILE_BINDER_VALID=N",
				"a.txt").get("success")).get(0).get("FILE_BINDER_ID"));
		upload("FILE_BINDER_ID=" + binderId, "b.txt");
		assertEquals(2, list(binderId).size());
	}

	@Test
	void uploadRefusesAnExtensionNotAllowed() throws Exception {
		Map<String, Object> answer = upload("a.txt", "run.sh");
		assertEquals("hasError", answer.get("rsltCd"));
		assertTrue(((String) answer.get("rsltMsg")).contains("run.sh"));
	}

	@Test
	void fileListAndDownloadAreRefusedToAnotherSector() throws Exception {
		Map<String, Object> file = ((List<Map<String, Object>>) upload("a.txt").get("success")).get(0);
		newClient();
		signIn("file-user2", "20", "FS2");
		// A user of sector FS2 gets hasError for the list and 404 for the download of an FS1 file.
		assertEquals("hasError", post("/std/cmmn/fl/selFileList.do", "FILE_BINDER_ID", (String) file.get("FILE_BINDER_ID")).get("rsltCd"));
		assertEquals(404, download((String) file.get("FILE_ID"), "N").getStatus());
	}

	@Test
	void downloadGivesTheBytesWithTheUtf8Name() throws Exception {
		String fileId = (String) ((List<Map<String, Object>>) upload("보고서 1.txt").get("success")).get(0).get("FILE_ID");
		MockHttpServletResponse attachment = download(fileId, "N");
		assertArrayEquals(HELLO, attachment.getContentAsByteArray());
		// The uploaded name, space included, is sent through filename* as UTF-8 percent-encoding;
		// inline=Y switches the disposition type to inline.
		assertEquals("attachment; filename*=UTF-8''%EB%B3%B4%EA%B3%A0%EC%84%9C%201.txt",
				attachment.getHeader("Content-Disposition"));
		assertTrue(download(fileId, "Y").getHeader("Content-Disposition").startsWith("inline; "));
	}

	@Test
	void cloneBinderCopiesTheFilesToANewBinder() throws Exception {
		String binderId = (String) ((List<Map<String, Object>>) upload("a.txt", "b.txt").get("success")).get(0)
				.get("FILE_BINDER_ID");
		// success holds the new binder id. The copies carry the same bytes, and an unknown binder
		// id gives hasError.
		String cloneId = (String) post("/std/cmmn/fl/cloneBinder.do", "FILE_BINDER_ID", binderId).get("success");
		assertNotEquals(binderId, cloneId);
		List<Map<String, Object>> copies = list(cloneId);
		assertEquals(2, copies.size());
		assertArrayEquals(HELLO, download((String) copies.get(0).get("FILE_ID"), "N").getContentAsByteArray());

		assertEquals("hasError", post("/std/cmmn/fl/cloneBinder.do", "FILE_BINDER_ID", "NO_SUCH_BINDER").get("rsltCd"));
	}

	@Test
	void removedFileIsNotListedNorDownloaded() throws Exception {
		Map<String, Object> file = ((List<Map<String, Object>>) upload("a.txt", "b.txt").get("success")).get(0);
		// A successful remove answers with an empty map. The removed file then leaves the list and
		// its download gives 404, while the other file stays.
		assertTrue(post("/std/cmmn/fl/removeFile.do", "FILE_ID", (String) file.get("FILE_ID")).isEmpty());
		List<Map<String, Object>> left = list((String) file.get("FILE_BINDER_ID"));
		assertEquals(1, left.size());
		assertEquals("b.txt", left.get(0).get("ORIGNL_FILE_NM"));
		assertEquals(404, download((String) file.get("FILE_ID"), "N").getStatus());
	}
}
