/*
 * Encrypts strings with an RSA public key and decrypts them with the matching private key,
 * carrying ciphertext as Base64 text. Static helpers generate a 2048-bit key pair and export it as
 * Base64 of the standard encodings, which the setters read back: X.509 for the public key and
 * PKCS#8 for the private key. An instance holds at most one key of each kind, so callers set the
 * public key before encrypt and the private key before decrypt, as main shows.
 */
package we.cmmn.cipher.rsa;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

import we.cmmn.core.HasCipher;

public class RsaCipher implements HasCipher<String,String>{
	private PublicKey publicKey;
	private PrivateKey privateKey;
	
	
	/**
	 * 키 쌍 생성
	 * @return [publicKey, privateKey]
	 */
	public static String[] genKeyPairAsBase64() {
		final KeyPair keyPair = genKeyPair();
		String[] keys = new String[2];
		// Index 0 holds the X.509-encoded public key and index 1 the PKCS#8-encoded private key,
		// matching what setPublickKey and setPrivatekKey expect.
		keys[0] = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
		keys[1] = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());
		return keys;
	}
	
	/**
	 * 키 쌍 생성
	 * @return 생성 실패시 null
	 */
	public static KeyPair genKeyPair() {
		KeyPair keyPair =  null;
		try {
			final SecureRandom secureRandom = new SecureRandom();
			final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
			keyPairGenerator.initialize(2048, secureRandom);
			keyPair = keyPairGenerator.genKeyPair();
		}catch (Exception e) {
			// Failure is only printed, and the method then returns null.
			e.printStackTrace();
		}
		return keyPair;
	}
	
	/**
	 * Base64 인코딩된 공개키 설정
	 * @param base64PublicKey
	 */
	public void setPublickKey(String base64PublicKey) {
		setPublickKey(Base64.decodeBase64(base64PublicKey.getBytes()));
	}
	
	public void setPublickKey(byte[] bPublicKey) {
		try {
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bPublicKey);
			// Bytes not in X.509 form make generatePublic throw, rethrown as RuntimeException with
			// the cause kept.
			this.publicKey = keyFactory.generatePublic(keySpec);
		}catch(Exception e) {
			throw new RuntimeException("RSA 공개키 설정 오류", e);
		}
	}
	
	/**
	 * Base64 인코딩된 개인키 설정
	 * @param sPrivateKey
	 */
	public void setPrivatekKey(String sPrivateKey) {
		setPrivatekKey(Base64.decodeBase64(sPrivateKey.getBytes()));
	}
	
	public void setPrivatekKey(byte[] bPrivateKey) {
		try {
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bPrivateKey);
			// Bytes not in PKCS#8 form fail the same way as in the public-key setter.
			this.privateKey = keyFactory.generatePrivate(keySpec);
		}catch(Exception e) {
			throw new RuntimeException("RSA 개인키 설정 오류", e);
		}
	}

	
	@Override
	public String encrypt(String plainText,Object opts) {
		// Uses the platform default charset for the text bytes; decrypt rebuilds the string with
		// the default charset too, so both sides must share it.
		return Base64.encodeBase64String(encryptAsBytes(plainText.getBytes()));
	}
	
	public byte[] encryptAsBytes(byte[] bPlain) {  
		try {
			final Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// The whole input goes through a single doFinal with no chunking, so plaintext longer
			// than one RSA block for the key size fails and surfaces as RuntimeException.
			return cipher.doFinal(bPlain);
		}catch (Exception e) {
			throw new RuntimeException("RSA 암호화 오류", e);
		}
	}
	
	/**
	 * Base64 인코딩된 암호 문자열을 평문으로 복호화
	 * @param base64EncryptText
	 * @return
	 */
	@Override	
	public String decrypt(String base64EncryptText,Object opts) {
		// Reverses encrypt: Base64 text to bytes, RSA-decrypt with the private key, then bytes
		// back to a string.
		return new String(decryptAsBytes(Base64.decodeBase64(base64EncryptText)));
	}
	
	public byte[] decryptAsBytes(byte[] bEncrypt) {
		try {
			final Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			return cipher.doFinal(bEncrypt);
		}catch (Exception e) {
			throw new RuntimeException("RSA 복호화 오류", e);
		}
	}
	
	
	public static void main(String[] args) {
		
		// 1. 공개키,개인키 만들기
		final String[] keys = RsaCipher.genKeyPairAsBase64();
		final String sPublicKey = keys[0];
		final String sPrivateKey = keys[1];
        System.out.println("---------------------------------------");
        System.out.println("public key:\n" + sPublicKey);
		System.out.println("private key:\n" + sPrivateKey);
		System.out.println("---------------------------------------");
        
		// 2. 암호화/복호화 사용 
        final RsaCipher rsa = new RsaCipher();
        rsa.setPublickKey(sPublicKey);
        rsa.setPrivatekKey(sPrivateKey);
        
        System.out.println("------ test start ------");
        // 암호화 사용 
        String plainText = "가나다123XYZ";
        System.out.println("plain text:" + plainText);
        // 평문을 암호화하고 base64로 다시 인코딩
        String encryptText = rsa.encrypt(plainText, null);
        System.out.println("encrypt text:" + encryptText);
        
        // 복호화 사용 
        // base64로 인코딩된 암호값을 복호화하고->평문으로 복호화
        encryptText = rsa.decrypt(encryptText, null);
        System.out.println("decrypt text:" + encryptText);
        
        System.out.println("------ test done ------");
	}
}
