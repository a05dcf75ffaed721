/*
 * Runs each test against the project's root and dispatcher contexts through MockMvc, acting as one
 * browser whose session and JSESSIONID cookie go with every request. Before each test a fresh
 * MockMvc and client are built, and on first use the test table and procedure are created in the
 * configured database. Requests are POSTs to the given url with a URL-encoded json parameter;
 * replies are parsed into maps. Signing in posts a user and menu list, so later requests on the
 * same session run as that user.
 */
package we.std.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.google.gson.Gson;

/**
 * The project's own contexts (root and dispatcher) on MariaDB; a client holding its JSESSIONID cookie.
 * The web root is target/webroot, where tests put the templates a request names.
 */
@SpringJUnitWebConfig(resourcePath = "target/webroot")
@ContextHierarchy({ @ContextConfiguration("classpath:spring/context-root.xml"),
		@ContextConfiguration("classpath:spring/context-servlet.xml") })
abstract class WebTestBase {

	// Static, so shared by every subclass in the JVM; it is set only after both statements
	// succeed, so a failure is retried by the next test.
	private static boolean tablesMade;

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;
	protected MockHttpSession session;
	protected Cookie jsid;

	@BeforeEach
	void setUpClient() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
		// Each test starts with a new session, so a sign-in never leaks from one test into
		// another.
		newClient();
		if (!tablesMade) {
			JdbcTemplate jdbc = new JdbcTemplate(wac.getBean(DataSource.class));
			// IF NOT EXISTS lets reruns against a database that already has the table pass.
			jdbc.execute("CREATE TABLE IF NOT EXISTS TB_TEST (ID VARCHAR(40) PRIMARY KEY, NAME VARCHAR(100), REG_ID VARCHAR(50))");
			// With P_NAME 'x' the procedure returns RS_MESSAGE 'hello x'; with '' it sets only
			// ER_MESSAGE.
			jdbc.execute("CREATE OR REPLACE PROCEDURE SP_TEST(IN P_NAME VARCHAR(100), OUT RS_MESSAGE VARCHAR(200), OUT ER_MESSAGE VARCHAR(200))"
					+ " BEGIN IF P_NAME = '' THEN SET ER_MESSAGE = 'name is empty';"
					+ " ELSE SET RS_MESSAGE = CONCAT('hello ', P_NAME); END IF; END");
			tablesMade = true;
		}
	}

	/** a new browser: its own session and cookie */
	protected void newClient() {
		session = new MockHttpSession(wac.getServletContext());
		// The cookie carries the session's own id, so cookie and session always agree.
		jsid = new Cookie("JSESSIONID", session.getId());
	}

	protected MockHttpServletRequestBuilder request(String url) {
		return asClient(post(url), url);
	}

	protected MockMultipartHttpServletRequestBuilder multipartRequest(String url) {
		return asClient(multipart(url), url);
	}

	private <B extends MockHttpServletRequestBuilder> B asClient(B builder, String url) {
		// Setting the servlet path to the whole url leaves no path info, as with a suffix mapping.
		builder.servletPath(url).session(session).cookie(jsid); // the dispatcher serves *.do
		return builder;
	}

	/** the json parameter, URL-encoded once more as the clients send it */
	protected MockHttpServletRequestBuilder jsonRequest(String url, String json) {
		// For example {"a":1} is sent as %7B%22a%22%3A1%7D.
		return request(url).param("json", URLEncoder.encode(json, StandardCharsets.UTF_8));
	}

	protected Map<String, Object> call(String url, String json) throws Exception {
		return answer(mvc.perform(jsonRequest(url, json)).andReturn().getResponse().getContentAsString());
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> answer(String body) {
		// Gson reads JSON numbers into such a map as Double, and an empty body gives null.
		return new Gson().fromJson(body, Map.class);
	}

	/** signs in through the stand-in of the host application's sign-in */
	protected Map<String, Object> signIn(String userId, String roles, String sectrId, String... menus) throws Exception {
		StringBuilder menuJson = new StringBuilder();
		for (String menu : menus) { // PGM_CMD, or PGM_CMD:PGM_TY
			// Appending ":10" supplies the default type: "A" splits to [A, 10], while "A:20"
			// splits to [A, 20, 10] and index 1 stays 20.
			String[] cmdAndTy = (menu + ":10").split(":");
			menuJson.append(menuJson.length() == 0 ? "" : ",").append("{\"MENU_GB\":\"20\",\"PGM_CMD\":\"")
					.append(cmdAndTy[0]).append("\",\"PGM_TY\":\"").append(cmdAndTy[1]).append("\"}");
		}
		// MEM_ID is derived from the user id, so "u1" gets "M-u1".
		return call("/stub/signIn.do", "{\"user\":{\"USER_ID\":\"" + userId + "\",\"MEM_ID\":\"M-" + userId
				+ "\",\"SECTR_ID\":\"" + sectrId + "\",\"MEM_ROLE_CDS\":\"" + roles + "\"},\"menus\":[" + menuJson + "]}");
	}
}
