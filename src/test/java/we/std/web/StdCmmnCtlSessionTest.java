/*
 * Covers sign-in and session handling through the web layer. It checks what validSession.do
 * reports, single-session mode, the super-user role, timeout mode, menu checks on forward URLs,
 * and the settings resolved by the property holder. Tests that flip app.session.timeout or
 * app.session.single write into the holder's props directly and restore them in finally, because
 * later tests share that object.
 */
package we.std.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import we.cmmn.spring.WePropertyPlaceholderConfigurer;

/** Sign-in, session modes, forward and start-up settings. */
class StdCmmnCtlSessionTest extends WebTestBase {

	private Object rsltCd(Map<String, Object> answer) {
		return answer.get("rsltCd");
	}

	/**
	 * Reads session values back through the whoAmI statement; the tests look only at MEM_ROLE_CDS.
	 */
	private Map<String, Object> whoAmI() throws Exception {
		return call("/std/cmmn/query.do", "{\"queryId\":\"test.whoAmI\",\"queryType\":\"selOne\",\"param\":{}}");
	}

	@Test
	void validSessionAnswersHasNotSessionUntilSignedIn() throws Exception {
		assertEquals("hasNotSession", rsltCd(call("/std/cmmn/validSession.do", "{}")));
		signIn("valid-user", "20", "S1");
		// A signed-in session answers with an empty map, not with a success entry.
		assertTrue(call("/std/cmmn/validSession.do", "{}").isEmpty());
	}

	@Test
	void singleSessionEndsTheFirstSignInOfTheSameUser() throws Exception {
		signIn("single-user", "20", "S1");
		newClient();
		signIn("single-user", "20", "S1");
		assertTrue(call("/std/cmmn/validSession.do", "{}").isEmpty());

		// the first client's session was ended by the second sign-in
		newClient();
		assertEquals("hasNotSession", rsltCd(call("/std/cmmn/validSession.do", "{}")));
	}

	@Test
	@SuppressWarnings("unchecked")
	void superUserGetsSuOnlyWithRole10() throws Exception {
		// SU is prefixed only for the user admin holding role 10, so "10,20" becomes "SU,10,20".
		// Admin with only role 20, and another user with role 10, keep their roles unchanged.
		signIn("admin", "10,20", "S1");
		assertEquals("SU,10,20", ((Map<String, Object>) whoAmI().get("success")).get("MEM_ROLE_CDS"));
		newClient();
		signIn("admin", "20", "S1");
		assertEquals("20", ((Map<String, Object>) whoAmI().get("success")).get("MEM_ROLE_CDS"));
		newClient();
		signIn("other", "10", "S1");
		assertEquals("10", ((Map<String, Object>) whoAmI().get("success")).get("MEM_ROLE_CDS"));
	}

	@Test
	void timeoutModeNeedsTheServerSession() throws Exception {
		signIn("timeout-user", "20", "S1");
		session.invalidate(); // the server session timed out; the client keeps its cookie
		// With timeout mode off, the sign-in still counts after the server session is gone.
		assertTrue(call("/std/cmmn/validSession.do", "{}").isEmpty());

		Properties props = (Properties) ReflectionTestUtils.getField(wac.getBean("propertyHolder"), "props");
		// With timeout mode on, the same call finds no session.
		props.setProperty("app.session.timeout", "true");
		try {
			assertEquals("hasNotSession", rsltCd(call("/std/cmmn/validSession.do", "{}")));
		} finally {
			props.setProperty("app.session.timeout", "false");
		}
	}

	@Test
	void forwardChecksTheMenuListUnlessThePathIsExcluded() throws Exception {
		signIn("menu-user", "20", "S1", "forward/menu/list.do", "forward/menu/tab.do?tab=1", "forward/su/admin.do:90");
		mvc.perform(request("/forward/menu/list.do")).andExpect(forwardedUrl("/WEB-INF/jsp/menu/list.jsp"));
		// The extra page=2 parameter is accepted beside the menu's tab=1 query.
		mvc.perform(request("/forward/menu/tab.do").queryParam("tab", "1").queryParam("page", "2"))
				.andExpect(forwardedUrl("/WEB-INF/jsp/menu/tab.jsp"));
		// A path ending in _POP is forwarded although it is not in the menu list.
		mvc.perform(request("/forward/menu/any_POP.do")).andExpect(forwardedUrl("/WEB-INF/jsp/menu/any_POP.jsp"));

		// a super user's program, for a user without SU: signed out
		assertThrows(Exception.class, () -> mvc.perform(request("/forward/su/admin.do")));
		assertEquals("hasNotSession", rsltCd(call("/std/cmmn/validSession.do", "{}")));
	}

	@Test
	void forwardOutsideTheMenuListSignsOut() throws Exception {
		signIn("menu-user2", "20", "S1", "forward/menu/list.do");
		// A path outside the menu list throws out of the request and ends the session.
		assertThrows(Exception.class, () -> mvc.perform(request("/forward/menu/other.do")));
		assertEquals("hasNotSession", rsltCd(call("/std/cmmn/validSession.do", "{}")));

		// a query that only begins with the menu's query is outside it
		newClient();
		signIn("menu-user2", "20", "S1", "forward/menu/tab.do?tab=1");
		assertThrows(Exception.class, () -> mvc.perform(request("/forward/menu/tab.do").queryParam("tab", "12")));
		assertEquals("hasNotSession", rsltCd(call("/std/cmmn/validSession.do", "{}")));

		// without single-session mode the client is signed out too
		Properties props = (Properties) ReflectionTestUtils.getField(wac.getBean("propertyHolder"), "props");
		props.setProperty("app.session.single", "false");
		try {
			newClient();
			signIn("menu-user2", "20", "S1", "forward/menu/list.do");
			assertThrows(Exception.class, () -> mvc.perform(request("/forward/menu/other.do")));
			assertEquals("hasNotSession", rsltCd(call("/std/cmmn/validSession.do", "{}")));
		} finally {
			props.setProperty("app.session.single", "true");
		}
	}

	@Test
	void settingsResolvePrefixedKeysAndEncryptedValues() {
		WePropertyPlaceholderConfigurer holder = wac.getBean("propertyHolder", WePropertyPlaceholderConfigurer.class);
		// db.url is read back through the holder, and db.password comes back already decrypted.
		assertEquals("jdbc:mariadb://localhost:3306/we", holder.getProperty("db.url"));
		assertEquals("we1234", holder.getProperty("db.password"));
	}
}
