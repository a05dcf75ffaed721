/*
 * Encrypts and decrypts text with ARIA under one key fixed at construction. The constructor hashes
 * the master key, and both public methods convert between text and bytes around the shared process
 * step: plain text is UTF-8 and cipher text is Base64. An empty or null master key is refused
 * before any hashing.
 */
package we.cmmn.cipher.aria;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * ARIA-256 암복호화기 (BouncyCastle ARIAEngine, PKCS7 패딩)
 * 키는 마스터키 문자열의 SHA-256, 암호문은 Base64 텍스트
 */
public class ARIAGen {

	/**
	 * The 32-byte SHA-256 digest of the master key, so a nonempty master key of any length gives a
	 * 256-bit ARIA key, reused by every call.
	 */
	private final KeyParameter key;

	public ARIAGen(String masterKey) throws InvalidKeyException {
		if (masterKey == null || masterKey.isEmpty()) {
			throw new InvalidKeyException("ARIA 마스터키가 비어 있습니다.");
		}
		try {
			key = new KeyParameter(MessageDigest.getInstance("SHA-256").digest(masterKey.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new InvalidKeyException(e);
		}
	}

	public String encryptString(String plainText) throws InvalidKeyException {
		return Base64.getEncoder().encodeToString(process(true, plainText.getBytes(StandardCharsets.UTF_8)));
	}

	public String decryptString(String cipherText) throws InvalidKeyException {
		return new String(process(false, Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
	}

	/**
	 * A new padded cipher is built on each call, so calls share no cipher state. getOutputSize
	 * only bounds the output, so the buffer is trimmed to the bytes written; for example, 5 plain
	 * bytes pad to one 16-byte block.
	 */
	private byte[] process(boolean encrypt, byte[] in) throws InvalidKeyException {
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new ARIAEngine());
		cipher.init(encrypt, key);
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		try {
			int len = cipher.processBytes(in, 0, in.length, out, 0);
			len += cipher.doFinal(out, len);
			return Arrays.copyOf(out, len);
		} catch (Exception e) {
			// 키가 다르면 패딩이 맞지 않는다
			throw new InvalidKeyException("ARIA 처리 실패", e);
		}
	}
}
