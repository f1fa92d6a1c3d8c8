/*
 * Encrypts or decrypts file streams based on the document class settings and the cipher data
 * stored on the WfFile. encryptFile records the algorithm, key and IV on the file, and decryptFile
 * reads those same fields back, so they must be saved with the file between the two calls. When no
 * encryption applies, both methods return the source stream untouched.
 */
package com.valdador.pwfl.workflow.cipher;

import com.valdador.pwfl.archive.CipherMode;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.util.IOUtils;

@Slf4j
public class CipherManager {
	
	public static InputStream encryptFile(InputStream is, DocumentClass dc, WfFile file) throws 
		InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException{
		
		if(dc.isEncoding()){
			log.info("Encoding file with algorithm {} and mode {}", dc.getCipherAlgorithm(), dc.getCipherMode());
			String algorithm = dc.getCipherAlgorithm();
			// A document class with no cipher mode set is treated as GCM.
			CipherMode mode = dc.getCipherMode() != null ? dc.getCipherMode() : CipherMode.GCM;
			FileCipher fc = mode == CipherMode.GCM ? 

				new FileCipherGcmImpl(algorithm, dc.getKeyLength()) :
				new FileCipherImpl(algorithm, dc.getKeyLength());		
				// getEncrypted reads the source completely into memory, so the source can be
				// closed right after it.
				InputStream encryptedIs = fc.getEncrypted(is);
			
			IOUtils.closeQuietly(is);
			
			file.setEncrypted(true);
			file.setCipherAlgorithm(algorithm);
			file.setCipherKey(fc.getCipherKey());
			file.setCipherIV(fc.getCipherIV());
			return encryptedIs;
		}
		// Marking the file unencrypted makes decryptFile pass its stream through unchanged.
		file.setEncrypted(false);
		return is;
	
	}
	
	public static InputStream decryptFile(InputStream is, WfFile file) throws 
		InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException{
		
		if(file.isEncrypted()){
			String algorithm = file.getCipherAlgorithm();
			String cipherIV = file.getCipherIV();
			// A non-blank stored IV means GCM. FileCipherImpl reports a null IV, so files it
			// encrypted always reach the else branch.
			if (cipherIV != null && !cipherIV.trim().isEmpty()) {
				log.info("Decrypting file {} with GCM mode", file.getId());
				FileCipherGcmImpl gcmCipher = new FileCipherGcmImpl(algorithm);
				gcmCipher.setCipherIV(cipherIV);
				final InputStream decryptedIs = gcmCipher.getDecrypted(is, file.getCipherKey());
				IOUtils.closeQuietly(is);
				return decryptedIs;

			} else {
				log.info("Decrypting file {} with ECB mode", file.getId());
				FileCipher fc = new FileCipherImpl(algorithm);
				final InputStream decryptedIs = fc.getDecrypted(is, file.getCipherKey());
				IOUtils.closeQuietly(is);
				return decryptedIs;
			}
		}
		return is;
	
	}

}
