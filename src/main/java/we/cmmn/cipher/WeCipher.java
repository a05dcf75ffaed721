package we.cmmn.cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import we.cmmn.cipher.aria.AriaCipher;
import we.cmmn.cipher.hash.ShaCipher;
import we.cmmn.cipher.rsa.RsaCipher;
import we.cmmn.core.HasCipher;
import we.cmmn.core.PropsBean;

/**
 * ARIA, RSA, SHA등 이 클래스를 이용해 걍 암호화/복호화
 *
 */
public class WeCipher implements HasCipher<String,String>{

    /**
     * getClass() logs under the runtime subclass name.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    //ARIA 대칭키 마스터키 관리 (설정하지 않으면 config/env.properties 의 env.cipher.master.key)
    private String masterKey;
    private HasCipher<String,String> symmetricCipher;

    //SHA 알고리즘과 키
    private String hashKey;
    private String hashAlgorithm="SHA-256";
    private HasCipher<String,String> hashCipher;

    //RSA 비대칭키 관리
    private String publicKey;
    private String privateKey;
    private HasCipher<String,String> rsaCipher;


    /**
     * ARIA 암호화방식 마스터키 설정
     * @param key
     */
    public void setMasterKey(String key){
    		// Dropping the cached cipher makes the next call rebuild it with the new key. The
    		// setters below follow the same rule.
    		symmetricCipher=null;
    		masterKey=key;
    }
    /**
     * SHA 암호화방식 해시키 설정
     * @param key
     */
    public void setHashKey(String key){
    		hashCipher=null;
    		hashKey=key;
    }
    /**
     * SHA 알고리즘 설정
     * @param algorithm
     */
    public void setHashAlgorithm(String algorithm){
    		LOGGER.debug("#####setHashAlgorithm:{}",algorithm);
    		hashCipher=null;
		hashAlgorithm=algorithm;
    }

    /**
     * RSA 비대칭키 공개키 설정
     * @param key
     */
    public void setPublicKey(String key){
	LOGGER.debug("#####setPublicKey:{}",key);
		rsaCipher=null;
		publicKey=key;
    }
    /**
     * RSA 비대칭키 개인키 설정
     * @param key
     */
    public void setPrivateKey(String key){
    		rsaCipher=null;
		privateKey=key;
    }

    /**
     * 기본 종대칭키(ARIA)를 이용해 암호화
     * @param String plainText, 암호화할 문자열
     * @param Object ops, 추가옵션값들
     */
    public String encrypt(String plainText,Object opts) throws Exception{
        return getSymmetricCipher().encrypt(plainText,opts);
    }
    /**
     * 기본 종대칭키(마스터키)를 이용해 복호화
     * @param String cipherText, 복호화할 문자열
     * @param Object ops, 추가옵션값들
     */
    public String decrypt(String cipherText,Object opts) throws Exception{
        return getSymmetricCipher().decrypt(cipherText,opts);
    }
    /**
     * 암호문(password)을 해시(기본 sha-256)처리
     */
    public String encryptPassword(String plainText)throws Exception{
    		// Options are always null here, so only the algorithm and key set on this object shape
    		// the hash.
    		return getHashCipher().encrypt(plainText,null);
    }
    /**
     * 비대칭키 개인키를 이용해 암호화된 텍스트 복호화
     * @param String encryptText, 암호화된 문자열
     */
    public String decryptWithPrivateKey(String encryptText)throws Exception{
        return getAsymmetricCipher().decrypt(encryptText,null);
    }

    /**
     * 대칭키 암호화기인 aria 암복호화 관리자 얻기
     */
    private HasCipher<String,String> getSymmetricCipher() {
        if(symmetricCipher==null) {
        		// Without a master key, the key comes from env.cipher.master.key. It is read only
        		// when the cipher is built, so a later change to the property does not reach a
        		// cached instance.
        		symmetricCipher = new AriaCipher(masterKey!=null ? masterKey : PropsBean.getEnv("env.cipher.master.key"));
        }
        return symmetricCipher;
    }

    /**
     * 해시 암호화기인 sha 암복호화기 얻기
     */
    private HasCipher<String,String> getHashCipher() {
        if(hashCipher==null) {
        		ShaCipher cipher=new ShaCipher();
        		// A null or empty algorithm or key leaves ShaCipher's own default in place.
        		if(hashAlgorithm !=null && !hashAlgorithm.isEmpty()) {
        			cipher.setAlgorithm(hashAlgorithm);
        		}
        		if(hashKey !=null && !hashKey.isEmpty()) {
        			cipher.setKey(hashKey);
        		}
        		hashCipher=cipher;
        }
        return hashCipher;
    }

    /**
     * 비대칭키 암호화기인 rsa 암복호화 관리자 얻기
     */
    private HasCipher<String,String> getAsymmetricCipher() {
        // The cipher is built only after both keys are set. Until then this returns null, and
        // decryptWithPrivateKey throws NullPointerException.
        if(rsaCipher==null && publicKey!=null && privateKey!=null) {
	    	    	RsaCipher cipher = new RsaCipher();
	    	    	cipher.setPublickKey(publicKey);
	    	    	cipher.setPrivatekKey(privateKey);
	    	    	rsaCipher = cipher;
        }
        return rsaCipher;
    }
    public static void main(String[] args) {
		try {

	        WeCipher cipher = new WeCipher();
	        String plainText = "we.std.cipher.MASTER_KEY_PLACEHOLDER";
	        System.out.println("##########원문:\n"+plainText);

	        //aria암호화(마스터키로 두번 암호화)
	        cipher.setMasterKey("MASTER_KEY_PLACEHOLDER");
	        String cipherText = cipher.encrypt(plainText,null);
	        System.out.println("##########1차암호:\n"+cipherText);

	        // This encrypts the first ciphertext again, so decrypting takes two rounds with the
	        // same key.
	        cipherText = cipher.encrypt(cipherText,null);
	        System.out.println("-----------------------------------");
	        System.out.println("##########최종암호:\n"+cipherText);

	        System.out.println("-----------------------------------");
	        //aria복호화(마스터키로 두번 복호화)
	        plainText = cipher.decrypt(cipherText,null);
	        System.out.println("##########1차해제:\n"+plainText);

	        // Setting the same key again still drops the cached cipher, so the second decrypt runs
	        // on a freshly built one.
	        cipher.setMasterKey("MASTER_KEY_PLACEHOLDER");
	        plainText = cipher.decrypt(plainText,null);
	        System.out.println("##########최종해제:\n"+plainText);

	        //비대칭키 생성,rsa로 암호화,복호화 하는 예
	        System.out.println("----------------- 비대칭키 시작 --------------------");
	        // Element 0 is used as the public key and element 1 as the private key.
	        final String[] rsaKeys = RsaCipher.genKeyPairAsBase64();
	        System.out.println("-----------------------------------");
	        System.out.println("###########공개키:\n"+rsaKeys[0]);
	        System.out.println("###########비밀키:\n"+rsaKeys[1]);
	        System.out.println("-----------------------------------");
	        RsaCipher rsaCipher = new RsaCipher();
	        rsaCipher.setPublickKey(rsaKeys[0]);
	        rsaCipher.setPrivatekKey(rsaKeys[1]);

			plainText = "가나다123XYZ";
			System.out.println("plain text:" + plainText);
			String encryptText = rsaCipher.encrypt(plainText,null);
			System.out.println("encrypt text:" + encryptText);
			String decryptText = rsaCipher.decrypt(encryptText,null);
			System.out.println("decrypt text:" + decryptText);
			System.out.println("----------------- 비대칭키 종료 --------------------");
		}catch (Exception e) {
			e.printStackTrace();
		}


	}
}
