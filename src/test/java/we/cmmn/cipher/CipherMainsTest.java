/*
 * Runs the command-line mains of the cipher classes with scripted keyboard input and checks what
 * they print. run swaps System.in and System.out around each main, and printed pulls labelled
 * values out of the captured text. Some tests then call the cipher classes directly, to check that
 * a printed value agrees with them.
 */
package we.cmmn.cipher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import we.cmmn.cipher.aes.AesCipher;
import we.cmmn.cipher.aria.AriaCipher;
import we.cmmn.cipher.hash.ShaCipher;
import we.cmmn.cipher.rsa.RsaCipher;

/** The cipher mains as a user runs them: typed input, printed output. */
class CipherMainsTest {

	/**
	 * Lets a main that throws checked exceptions be passed as a lambda.
	 */
	interface Main {
		void run() throws Exception;
	}

	/**
	 * The real streams are restored in finally, so a failing main does not leave later tests on
	 * the fake input. Output is decoded as UTF-8, matching the PrintStream, so Korean text
	 * survives.
	 */
	private static String run(Main main, String typed) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			main.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	private static String printed(String out, String label) {
		// Reads the first value printed as label:[value]. The + 2 skips the colon and the bracket:
		// for output "x:[ab]" and label "x", start is 3 and the result is "ab".
		int start = out.indexOf(label + ":[") + label.length() + 2;
		return out.substring(start, out.indexOf("]", start));
	}

	@Test
	void aesMainDecryptsTypedTextAndTheOpenSslSample() throws Exception {
		String out = run(() -> AesCipher.main(new String[0]), "my key\n안녕 AES\n");
		assertNotEquals("안녕 AES", printed(out, "암호화된값"));
		assertTrue(out.contains("복호화된값:[안녕 AES]"), out);
		// a new salt each time: the same key and text give another cipher text, which the key still takes back
		String again = printed(run(() -> AesCipher.main(new String[0]), "my key\n안녕 AES\n"), "암호화된값");
		assertNotEquals(printed(out, "암호화된값"), again);
		assertEquals("안녕 AES", new AesCipher("my key").decrypt(again, null));
		// The same run also prints the decryption of a sample that the main decrypts by itself.
		assertTrue(out.contains("복호화된값:[안녕하세요1234abcdefghijklmn]"), out);
	}

	@Test
	void ariaMainRoundTripsWithDefaultAndTypedKey() throws Exception {
		// An empty first line leaves the key choice to the main's default, so the two runs encrypt
		// the same text under different keys.
		String byDefault = run(() -> AriaCipher.main(new String[0]), "\n아리아 text\n");
		String byTyped = run(() -> AriaCipher.main(new String[0]), "typed key\n아리아 text\n");
		assertEquals("아리아 text", printed(byDefault, "복호화된값"));
		assertEquals("아리아 text", printed(byTyped, "복호화된값"));
		assertNotEquals(printed(byDefault, "암호화된값"), printed(byTyped, "암호화된값"));
		// another key does not take the text back
		String cipherText = printed(byTyped, "암호화된값");
		// An AriaCipher built with no key argument cannot take back text made with the typed key,
		// and the failure surfaces as a RuntimeException.
		assertThrows(RuntimeException.class, () -> new AriaCipher().decrypt(cipherText, null));
	}

	@Test
	void shaMainPrintsSha256Base64() throws Exception {
		String out = run(() -> ShaCipher.main(new String[0]), "abc\n");
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", printed(out, "암호화된값"));
	}

	@Test
	void rsaMainMakesKeyPairAndDecryptsKoreanText() throws Exception {
		// No input is typed; only the start of the printed public key and the decrypted sample are
		// checked.
		String out = run(() -> RsaCipher.main(new String[0]), "");
		assertTrue(out.contains("public key:\nMII"), out);
		assertTrue(out.contains("decrypt text:가나다123XYZ"), out);
	}

	@Test
	void weCipherMainTakesOffBothAriaLayersAndRsa() throws Exception {
		String out = run(() -> WeCipher.main(new String[0]), "");
		assertTrue(out.contains("##########최종해제:\nwe.std.cipher.MASTER_KEY_PLACEHOLDER"), out);
		assertTrue(out.contains("decrypt text:가나다123XYZ"), out);

		// Hashing a password through WeCipher with hash key "salt" must equal ShaCipher keyed with
		// the same salt.
		WeCipher cipher = new WeCipher();
		cipher.setHashKey("salt");
		ShaCipher sha = new ShaCipher();
		sha.setKey("salt");
		assertEquals(sha.encrypt("pw", null), cipher.encryptPassword("pw"));
	}
}
