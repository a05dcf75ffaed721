/*
 * Produces a one-way digest of a string, SHA-256 by default, optionally prefixed with a key, and
 * returns it as Base64 or lowercase hex. The MessageDigest is created on first use and reused
 * afterwards, and decrypt always throws.
 */
package we.cmmn.cipher.hash;

import java.security.MessageDigest;
import java.util.Scanner;

import org.apache.commons.codec.binary.Base64;

import we.cmmn.core.HasCipher;

/**
 * SHA(Secure Hash Algorithm) 알고리즘
 */
public class ShaCipher implements HasCipher<String, String> {

	// SHA-1 SHA-256 SHA-384 SHA-512
	private static final String DEFAULT_ALGORITHM = "SHA-256";

	private MessageDigest digest;
	private String algorithm = DEFAULT_ALGORITHM;
	private String key;
	private String textType = "BASE64";
	
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setTextType(String type) {
		this.textType = type.toUpperCase();
	}

	@Override
	public String encrypt(String plainText, Object opts) {

		// Null and empty input come back unchanged rather than being hashed.
		if(plainText == null || plainText.isEmpty()) {
			return plainText;
		}
		
		String cipherText = null;
		byte[] bytes = null;

		try {
			// The key is prepended before hashing, so key "k" and text "abc" digest the bytes of
			// "kabc" in the platform default charset.
			bytes = getOrNewDigest().digest(key == null ? plainText.getBytes() : (key + plainText).getBytes());
			if (this.textType.equals("HEX")) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < bytes.length; i++) {
					final String hex = Integer.toHexString(0xFF & bytes[i]);
					// Pads single-digit bytes so each byte yields two characters: byte 0x0A gives
					// "a", padded to "0a", and SHA-256's 32 bytes give 64 hex characters.
					if (hex.length() == 1) {
						sb.append("0");
					}
					sb.append(hex);
				}
				cipherText = sb.toString();
			} else {
				// Any textType other than HEX, which setTextType upper-cases, falls through to
				// Base64.
				cipherText = Base64.encodeBase64String(bytes);
			}

		} catch (Exception e) {
			throw new RuntimeException(algorithm + " 암호화 오류", e);
		}

		return cipherText;
	}
	
	@Override
	public String decrypt(String cipherText, Object opts) {
		throw new RuntimeException("decrypt method is not supported");
	}

	private MessageDigest getOrNewDigest() throws Exception {
		if (digest == null) {
			digest = MessageDigest.getInstance(algorithm);
		}
		return digest;
	}

	public static void main(String[] args) {
		Scanner scan = new Scanner(System.in);
		System.out.println("암호화 할 값 입력:");
		String plainText = scan.nextLine();
		System.out.println("입력값:[" + plainText + "]");
		ShaCipher cipher = new ShaCipher();
		String cipherText = cipher.encrypt(plainText, null);
		System.out.println("암호화된값:[" + cipherText + "]");
	}
}
