/*
 * Exercises the generic query endpoints on the test mapped statements over a signed-in session.
 * query.do runs one statement by type, mquery.do runs several under data names, and sp.do calls a
 * procedure. Setup signs in and deletes rows Q-1 and Q-2, so each test starts without them.
 * Numbers come back from JSON as doubles, so affected-row counts are compared with 1.0.
 */
package we.std.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import we.cmmn.cipher.aes.AesCipher;
import we.cmmn.cipher.rsa.RsaCipher;
import we.cmmn.core.HasDataHandler;

/** query.do, mquery.do and sp.do on the tests' own mapped statements. */
@SuppressWarnings("unchecked")
class StdCmmnCtlQueryTest extends WebTestBase {

	@BeforeEach
	void signInAndClear() throws Exception {
		signIn("query-user", "20", "S1");
		for (String id : new String[] { "Q-1", "Q-2" }) {
			// The answers are ignored, so a delete that finds no row does not stop setup.
			call("/std/cmmn/query.do", "{\"queryId\":\"test.del\",\"queryType\":\"del\",\"param\":{\"ID\":\"" + id + "\"}}");
		}
	}

	private Object query(String queryType, String queryId, String param) throws Exception {
		Map<String, Object> answer = call("/std/cmmn/query.do",
				"{\"queryId\":\"test." + queryId + "\",\"queryType\":\"" + queryType + "\",\"param\":" + param + "}");
		// An answer carrying rsltCd is an error or session result, so the caller gets the whole
		// map to read the code; otherwise it gets only the success payload.
		return answer.containsKey("rsltCd") ? answer : answer.get("success");
	}

	@Test
	void queryRunsEachTypeWithTheSessionUser() throws Exception {
		assertEquals(1.0, query("ins", "ins", "{\"ID\":\"Q-1\",\"NAME\":\"하나\"}"));
		assertEquals(1.0, query("ins", "ins", "{\"ID\":\"Q-2\",\"NAME\":\"둘\"}"));
		assertEquals(1.0, query("upd", "upd", "{\"ID\":\"Q-2\",\"NAME\":\"둘둘\"}"));

		Map<String, Object> one = (Map<String, Object>) query("selOne", "selOne", "{\"ID\":\"Q-1\"}");
		assertEquals("하나", one.get("NAME"));
		// REG_ID holds the signed-in user's id even though the request sends only ID and NAME.
		assertEquals("query-user", one.get("REG_ID"));

		List<Map<String, Object>> list = (List<Map<String, Object>>) query("selList", "selList", "{\"PREFIX\":\"Q-\"}");
		assertEquals(2, list.size());
		// The second entry is Q-2 with its updated name; this check depends on the list coming
		// back in that order.
		assertEquals("둘둘", list.get(1).get("NAME"));

		assertEquals(1.0, query("del", "del", "{\"ID\":\"Q-1\"}"));
		// selOne on a removed row answers with a null success.
		assertEquals(null, query("selOne", "selOne", "{\"ID\":\"Q-1\"}"));
	}

	/** a host application's data handler, named by class in the request */
	public static class SizeHandler implements HasDataHandler<List<?>, Integer> {
		@Override
		public Integer handle(List<?> data) {
			return data.size();
		}
	}

	@Test
	void queryHandsTheResultToTheNamedDataHandler() throws Exception {
		query("ins", "ins", "{\"ID\":\"Q-1\",\"NAME\":\"하나\"}");
		query("ins", "ins", "{\"ID\":\"Q-2\",\"NAME\":\"둘\"}");
		Map<String, Object> answer = call("/std/cmmn/query.do", "{\"queryId\":\"test.selList\",\"queryType\":\"selList\","
				+ "\"param\":{\"PREFIX\":\"Q-\"},\"dataHandler\":\"" + SizeHandler.class.getName() + "\"}");
		// Two rows matched the prefix, so the handler returns 2, which arrives as 2.0.
		assertEquals(2.0, answer.get("success"));
	}

	@Test
	void queryAnswersHasErrorForUnknownTypeAndHasNotSessionSignedOutUnlessPublic() throws Exception {
		// "select" is not a known query type, so the answer is hasError. After newClient, the same
		// selOne gives hasNotSession, while the statement whose id starts with OUT_ still answers.
		assertEquals("hasError", ((Map<String, Object>) query("select", "selOne", "{\"ID\":\"Q-1\"}")).get("rsltCd"));
		newClient();
		assertEquals("hasNotSession", ((Map<String, Object>) query("selOne", "selOne", "{\"ID\":\"Q-1\"}")).get("rsltCd"));
		assertEquals("hello", query("selOne", "OUT_hello", "{}"));
	}

	@Test
	void queryTakesRsaAndAesEncryptedRequests() throws Exception {
		RsaCipher rsa = new RsaCipher();
		// The public key is read from the props bean.
		rsa.setPublickKey(wac.getBean("props", java.util.Properties.class).getProperty("rsa.public.key"));
		query("ins", "ins", "{\"ID\":\"Q-1\",\"NAME\":\"암호\"}");
		String json = "{\"queryId\":\"test.selOne\",\"queryType\":\"selOne\",\"param\":{\"ID\":\"Q-1\"}}";

		// With enc=R, the whole JSON is RSA-encrypted, URL-encoded and sent in the json parameter.
		String rsaJson = URLEncoder.encode(rsa.encrypt(json, null), StandardCharsets.UTF_8);
		Map<String, Object> byRsa = answer(mvc.perform(request("/std/cmmn/query.do").param("enc", "R")
				.param("json", rsaJson)).andReturn().getResponse().getContentAsString());
		assertEquals("암호", ((Map<String, Object>) byRsa.get("success")).get("NAME"));

		// With enc=json, the key parameter carries an RSA-encrypted object holding the password
		// and salt, and json carries the AES encryption under that same password and salt. Both
		// routes return the same row.
		String key = rsa.encrypt("{\"pwd\":\"secret\",\"salt\":\"0a556373e4333dd4\"}", null);
		String aesJson = URLEncoder.encode(new AesCipher("secret", "0a556373e4333dd4").encrypt(json, null), StandardCharsets.UTF_8);
		Map<String, Object> byAes = answer(mvc.perform(request("/std/cmmn/query.do").param("enc", "json")
				.param("key", key).param("json", aesJson)).andReturn().getResponse().getContentAsString());
		assertEquals("암호", ((Map<String, Object>) byAes.get("success")).get("NAME"));
	}

	@Test
	void mqueryAnswersEachResultByDataNameAndEchoesParams() throws Exception {
		query("ins", "ins", "{\"ID\":\"Q-1\",\"NAME\":\"하나\"}");
		Map<String, Object> answer = call("/std/cmmn/mquery.do", "{\"querySet\":["
				+ "{\"dataName\":\"one\",\"queryId\":\"test.selOne\",\"queryType\":\"selOne\",\"param\":{\"ID\":\"Q-1\"}},"
				+ "{\"dataName\":\"list\",\"queryId\":\"test.selList\",\"queryType\":\"selList\",\"param\":{\"PREFIX\":\"Q-\"}}]}");
		Map<String, Object> success = (Map<String, Object>) answer.get("success");
		assertEquals("하나", ((Map<String, Object>) success.get("one")).get("NAME"));
		// The list holds one row because setup removed Q-2 and only Q-1 was inserted.
		assertEquals(1, ((List<Object>) success.get("list")).size());
		// request echoes each entry's param under its data name.
		Map<String, Object> request = (Map<String, Object>) answer.get("request");
		assertEquals("Q-", ((Map<String, Object>) request.get("list")).get("PREFIX"));
	}

	@Test
	void spAnswersRsMessageOrTheErMessageAsError() throws Exception {
		// A nonempty NAME puts the procedure's RS_MESSAGE at the top level of the answer. An empty
		// NAME makes the procedure report a message, which comes back as hasError with that
		// message in rsltMsg.
		Map<String, Object> answer = call("/std/cmmn/sp.do", "{\"queryId\":\"test.sp\",\"NAME\":\"we\"}");
		assertEquals("hello we", answer.get("RS_MESSAGE"));

		answer = call("/std/cmmn/sp.do", "{\"queryId\":\"test.sp\",\"NAME\":\"\"}");
		assertEquals("hasError", answer.get("rsltCd"));
		assertEquals("name is empty", answer.get("rsltMsg"));
	}
}
