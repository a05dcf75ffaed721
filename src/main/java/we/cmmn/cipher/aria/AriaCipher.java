/*
 * Wraps an ARIAGen as a String-to-String cipher under HasCipher, using a master key from the
 * constructor or, when none is given, env.cipher.aria.key from config/env.properties. The ARIAGen
 * is built lazily on the first encrypt or decrypt and kept until setMasterKey clears it, so a key
 * change takes effect on the next call.
 */
package we.cmmn.cipher.aria;

import java.security.InvalidKeyException;
import java.util.Scanner;

import we.cmmn.core.HasCipher;
import we.cmmn.core.PropsBean;

public class AriaCipher implements HasCipher<String, String> {

	//키 없이 만들 때의 기본키: config/env.properties 의 설정값
	private static final String DEFAULT_KEY_PROP = "env.cipher.aria.key";
	
	private String masterKey ;
	private ARIAGen ariaGen;
	
	public AriaCipher() {
		// Reading the property here means a missing config/env.properties fails at construction,
		// wrapped in RuntimeException by PropsBean.getEnv.
		masterKey = PropsBean.getEnv(DEFAULT_KEY_PROP);
	}
	public AriaCipher(String masterKey) {
		// A null or empty key, such as just pressing Enter in main, falls back to the configured
		// default.
		if(masterKey != null && masterKey.length() > 0) {
			this.masterKey = masterKey;
		}else {
			this.masterKey = PropsBean.getEnv(DEFAULT_KEY_PROP);
		}
	}
	
	public void setMasterKey(String masterKey) {
		this.masterKey = masterKey;
		// Dropping the built ARIAGen forces getOrNewAria to rebuild it with the new key.
		this.ariaGen = null;
	}
	
	private void init(String masterKey){
		try {
			this.ariaGen = new ARIAGen(masterKey);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("ARIA 키 설정 오류", e);
		}
	}
	
	@Override
	public String encrypt(String plainText,Object opts) {
		String cipherText = null;
		try {
			cipherText = getOrNewAria().encryptString(plainText);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("ARIA 암호화 오류", e);
		}
		
		return cipherText;
	}
	
	@Override
	public String decrypt(String cipherText,Object opts) {
		String plainText = null;
		try {
			plainText = getOrNewAria().decryptString(cipherText);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("ARIA 복호화 오류", e);
		}
		return plainText;
	}
	
	
	private ARIAGen getOrNewAria() {
		if(ariaGen == null) {
			init(this.masterKey);
		}
		return ariaGen;
	}
	
	public static void main(String[] args) {
		Scanner scan = new Scanner(System.in);
		System.out.println("마스터 키 입력(기본키는 엔터):");
		String key = scan.nextLine();
		System.out.println("마스터키:["+key+"]");
		System.out.println("암호화할 값 입력:");
		String plainText = scan.nextLine();
		System.out.println("입력값:["+plainText+"]");
		
		
		AriaCipher ariaCipher = new AriaCipher(key);
		String cipherText = ariaCipher.encrypt(plainText, null);
		System.out.println("암호화된값:["+ cipherText+"]");
		plainText = ariaCipher.decrypt(cipherText, null);
		System.out.println("복호화된값:["+ plainText+"]");
		
	}
	
}
