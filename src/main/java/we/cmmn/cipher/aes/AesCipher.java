package we.cmmn.cipher.aes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import we.cmmn.core.HasCipher;
import we.cmmn.core.PropsBean;

/**
 * AES 대칭키 짝대칭키 암복호화기
 * 암호화 방식을 간단히 사용할 수 있도록 지원
 * MasterKey, Encoder, Decoder를 들고있어 주어지는 key 에 따라 encoder, decoder가 동작
 * transform="AES/CBC/PKCS5Padding"
 */
public class AesCipher implements HasCipher<String,String>{

	//키 없이 만들 때의 기본키: config/env.properties 의 설정값
	private static final String DEFAULT_KEY_PROP="env.cipher.aes.key";
	//마스터키 암호문은 openssl enc -pbkdf2 형식: "Salted__" + 8byte salt + 암호문
	private static final byte[] SALTED = "Salted__".getBytes(StandardCharsets.US_ASCII);
    //AES-256으로 암호화를 위한 알고리즘
    private final static String ALGORITHM_AES = "AES/CBC/PKCS5Padding";

    /** mater key **/
    private String masterKey;
    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    //encoder,decoder
    private Cipher encoder;
    private Cipher decoder;


    /**
     * Generates a key and an initialization vector (IV) with the given salt and password.
     * <p>
     * This method is equivalent to OpenSSL's EVP_BytesToKey function.
     * </p>
     * @param keyLength the length of the generated key (in bytes)
     * @param ivLength the length of the generated IV (in bytes)
     * @param iterations the number of digestion rounds
     * @param salt the salt data (8 bytes of data or <code>null</code>)
     * @param password the password data (optional)
     * @param md the message digest algorithm to use
     * @return an two-element array with the generated key and IV
     */
    public static byte[][] genKeyAndIV(int keyLength, int ivLength, int iterations, byte[] salt, byte[] password, MessageDigest md) {

        int digestLength = md.getDigestLength();
        // Rounds up to whole digest blocks. With key 32 and IV 16 that is 48 bytes: three 16-byte
        // MD5 blocks, or (48+19)/20*20=60 for a 20-byte digest.
        int requiredLength = (keyLength + ivLength + digestLength - 1) / digestLength * digestLength;
        byte[] generatedData = new byte[requiredLength];
        int generatedLength = 0;

        try {
            md.reset();

            // Repeat process until sufficient data has been generated
            while (generatedLength < keyLength + ivLength) {

                // Digest data (last digest if available, password data, salt if available)
                if (generatedLength > 0)
                    md.update(generatedData, generatedLength - digestLength, digestLength);
                md.update(password);
                // Only the first 8 salt bytes are used, and a shorter salt makes update throw.
                if (salt != null)
                    md.update(salt, 0, 8);
                md.digest(generatedData, generatedLength, digestLength);

                // Additional rounds
                for (int i = 1; i < iterations; i++) {
                    md.update(generatedData, generatedLength, digestLength);
                    md.digest(generatedData, generatedLength, digestLength);
                }

                generatedLength += digestLength;
            }

            // Copy key and IV into separate byte arrays
            byte[][] result = new byte[2][];
            result[0] = Arrays.copyOfRange(generatedData, 0, keyLength);
            // With ivLength 0, result[1] stays null.
            if (ivLength > 0)
            	  result[1] = Arrays.copyOfRange(generatedData, keyLength, keyLength + ivLength);

            return result;

        } catch (DigestException e) {
            throw new RuntimeException("aes key 생성 실패");

        } finally {
            // Clean out temporary data
            Arrays.fill(generatedData, (byte)0);
        }
    }



    public AesCipher() {
        this(PropsBean.getEnv(DEFAULT_KEY_PROP));
    }

    public AesCipher(String key) {
    		// A null or empty key falls back to env.cipher.aes.key.
    		if(key!=null && key.length()>0) {
    			setMasterKey(key);
    		}else {
    			setMasterKey(PropsBean.getEnv(DEFAULT_KEY_PROP));
    		}
    }

    public AesCipher(String pwd,String  salt) {
        setMasterKey(pwd,salt);
    }

    /**
     * 마스터키 설정
     * @param key
     */
    public void setMasterKey(String key){
    		//reset encoder decoder
		encoder=null;
		decoder=null;
		//키와 iv 는 암호화마다 새 salt 로 만든다 (setKeyAndIv)
		masterKey=key;
    }

    /**
     * 마스터키와 salt 로 키와 iv 생성 (openssl enc -pbkdf2: PBKDF2-HMAC-SHA256 10000회)
     * @param salt
     */
    private void setKeyAndIv(byte[] salt) throws Exception {
		// The cached ciphers hold the old key and IV, so they must be dropped before new ones are
		// made.
		encoder=null;
		decoder=null;
		//32byte==256bit key, 16byte==128bit iv
		byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(masterKey.toCharArray(), salt, 10000, (32+16)*8)).getEncoded();
		keySpec = new SecretKeySpec(keyAndIv, 0, 32, "AES");
		ivSpec = new IvParameterSpec(keyAndIv, 32, 16);
    }
    /**
     * 마스터키 설정
     * @param pwd
     * @param salt
     */
    public void setMasterKey(String pwd,String  salt) {
    		//reset encoder decoder
		encoder=null;
		decoder=null;
		// A null masterKey puts encrypt and decrypt in fixed key/IV mode, with no salt header.
		masterKey=null;
		try {
			// The salt is hex, so 16 hex characters give 8 bytes, the minimum genKeyAndIV accepts.
			byte[] saltBytes = DatatypeConverter.parseHexBinary(salt);
    			// One MD5 round with a 32-byte key and 16-byte IV, as in EVP_BytesToKey described
    			// above.
    			byte[][] keyAndIv = genKeyAndIV(32, 16, 1, saltBytes,  pwd.getBytes("UTF-8"), MessageDigest.getInstance("MD5"));

			keySpec = new SecretKeySpec(keyAndIv[0], "AES");
			ivSpec = new IvParameterSpec(keyAndIv[1]);
		}catch(Exception e) {
			throw new RuntimeException("AES 키 설정 오류-salt:"+salt,e);
		}
    }

	//get or new encoder
    private Cipher getOrNewEncoder() throws Exception{
    		if(encoder==null){
    		    	encoder = Cipher.getInstance(ALGORITHM_AES);
    		    	// In fixed key/IV mode this cipher is reused. doFinal returns it to this init
    		    	// state, so every call uses the same key and IV.
    		    	encoder.init(Cipher.ENCRYPT_MODE,keySpec,ivSpec);
    		}
    		return encoder;
    }
	//get or new decoder
    private Cipher getOrNewDecoder() throws Exception{
    		if(decoder==null){
    		    	decoder = Cipher.getInstance(ALGORITHM_AES);
    		    	decoder.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
    		}
    		return decoder;
    }

	public String encrypt(String plainText,Object opts) {
		String cipherText=null;
	    	try {
	    		//마스터키는 암호화마다 새 salt
	    		byte[] salt = null;
	    		if(masterKey!=null) {
	    			salt = new byte[8];
	    			// A fresh random salt on each call gives a new key and IV, so equal plaintexts
	    			// encrypt differently.
	    			new SecureRandom().nextBytes(salt);
	    			setKeyAndIv(salt);
	    		}
	    		//일반텍스트를 utf-8 byte[]로 변형
		    byte[] encBytes = getOrNewEncoder().doFinal(plainText.getBytes("UTF-8"));
		    if(salt!=null) {
		    		// The output is "Salted__" (8), then the salt (8), then the ciphertext. A
		    		// 5-byte UTF-8 input pads to 16, giving 32 bytes and 44 Base64 characters.
		    		encBytes = ByteBuffer.allocate(16+encBytes.length).put(SALTED).put(salt).put(encBytes).array();
		    }
		    //BASE64 인코딩
		    cipherText = Base64.getEncoder().encodeToString(encBytes);
	    	}catch(Exception e) {
	    		e.printStackTrace();
	    		// Every failure, including a null input, reaches the caller as an unchecked
	    		// RuntimeException.
	    		throw new RuntimeException("AES 암호화 오류",e);
	    	}
	    	return cipherText;
	}
	public String decrypt(String cipherText,Object opts) {
	    	String plainText=null;
	    	try {
			//BASE64 디코딩
	    		byte[] encBytes = Base64.getDecoder().decode(cipherText);
	    		//마스터키는 "Salted__" 다음 8byte 가 salt
	    		if(masterKey!=null) {
	    			// The 8-byte prefix is skipped without being checked. Input shorter than 16
	    			// bytes fails here and is rethrown as RuntimeException.
	    			setKeyAndIv(Arrays.copyOfRange(encBytes, 8, 16));
	    			encBytes = Arrays.copyOfRange(encBytes, 16, encBytes.length);
	    		}
	    		//복호화
		    byte[] plainBytes = getOrNewDecoder().doFinal(encBytes);

	    		plainText=new String(plainBytes,"UTF-8");
	    	}catch(Exception e) {
	    		e.printStackTrace();
	    		throw new RuntimeException("AES 복호화 오류",e);
	    	}
	    	return plainText;
	}

    public static void main(String[] args)throws Exception {
        Scanner scan = new Scanner(System.in);
        System.out.println("마스터 키 입력(기본키는 엔터):");
        String key=scan.nextLine();
        System.out.println("마스터키:["+key+"]");

        System.out.println("암호화할 값 입력:");
        String plainText=scan.nextLine();
        System.out.println("입력값:["+plainText+"]");

        // Just pressing enter gives an empty key, which falls back to the property key.
        AesCipher cipher = new AesCipher(key);
        String cipherText = cipher.encrypt(plainText,null);
        System.out.println("암호화된값:["+cipherText+"]");
        plainText = cipher.decrypt(cipherText,null);
        System.out.println("복호화된값:["+plainText+"]");

		String pwd = "password";
		String salt = "29407409b982d701";
		String iv = "e6b5ca11067fb52402a67df300e7b372";
		String ct = "Amb9v0hbQFMOW6jaGWFEy7YWbtCTCu8UHTVtLKSrI6mvwDajN2kGBZGaHzsdqm47";
		// This switches to fixed key/IV mode, so the ciphertext below must carry no salt header.
		cipher.setMasterKey(pwd, salt);
		System.out.println("\n\npassword:["+pwd+"]");
		System.out.println("salt:["+salt+"]");
		System.out.println("iv:["+iv+"]");
		System.out.println("복호화된값:["+cipher.decrypt(ct,null)+"]");
    }

}
