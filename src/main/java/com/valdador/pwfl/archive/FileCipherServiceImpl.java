/*
 * Encrypts and decrypts stored files in place and also offers stream-level helpers for the same
 * ciphers. For a stored file, the content is copied to a temp file, read back from that copy,
 * unzipped and passed through the cipher. It is zipped again when the record says compressed and
 * written over the original path, and the record then gets the new size, encrypted flag and cipher
 * details. A failure copies the temp content back over the original and rethrows; the temp file is
 * deleted either way.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.exception.DocumentClassWontEncryptException;
import com.valdador.pwfl.archive.exception.FileAlreadyDecryptedException;
import com.valdador.pwfl.archive.exception.FileAlreadyEncryptedException;
import com.valdador.pwfl.util.TempFile;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.FileCipher;
import com.valdador.pwfl.workflow.cipher.FileCipherImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service
@Provides(FileCipherService.class)
public class FileCipherServiceImpl implements FileCipherService {

    @Autowired
    private FileService fileService;

    /**
     * Takes ownership of inputStream and closes it quietly before returning. The EncryptedFile
     * pairs the cipher's stream with the key read from that same cipher.
     */
    @Override
    public EncryptedFile encryptFile(InputStream inputStream, String algorithm, int keyLength) throws
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        FileCipherImpl fileCipher = new FileCipherImpl(algorithm, keyLength);
        InputStream encryptedInputStream = fileCipher.getEncrypted(inputStream);
        IOUtils.closeQuietly(inputStream);
        return new EncryptedFile(encryptedInputStream, fileCipher.getCipherKey());
    }

    /**
     * Also closes the caller's stream; only the algorithm and the given key configure the cipher.
     */
    @Override
    public InputStream decryptFile(InputStream inputStream, String algorithm, String key) throws
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        FileCipher fileCipher = new FileCipherImpl(algorithm);
        InputStream decryptedInputStream = fileCipher.getDecrypted(inputStream, key);
        IOUtils.closeQuietly(inputStream);
        return decryptedInputStream;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void encryptFile(Long fileId) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        WfFile file = fileService.getFile(fileId, "documentClass");
        Assert.notNull(file, "Can't find file with id " + fileId);

        File orgFile = new File(file.getFullPath());
        checkFileExistence(orgFile, file);

        // Checks run in a fixed order: the file is on disk, its document class allows encryption,
        // and it is not already encrypted. Each failure throws before any byte is written.
        checkFileEncodingPermission(file);

        if (file.isEncrypted()) {
            throw new FileAlreadyEncryptedException("File is already encrypted.");
        }

        // Algorithm and key length come from the document class. The algorithm and key are stored
        // on the file, and decryptFile reads them from there, not from the class.
        String cipherAlgorithm = file.getDocumentClass().getCipherAlgorithm();
        Integer keyLength = file.getDocumentClass().getKeyLength();
        FileCipher fileCipher = new FileCipherImpl(cipherAlgorithm, Math.toIntExact(keyLength));

        // Reading from a copy is needed because the output overwrites orgFile itself; the same
        // copy is the backup restored on failure.
        TempFile tempFile = createTempFile(orgFile);
        try (InputStream fileInputStream = new FileInputStream(tempFile.getFile());
             InputStream uncompressedInputStream = ZipArchiverManager.uncompress(fileInputStream, file);
             InputStream encryptedInputStream = fileCipher.getEncrypted(uncompressedInputStream);
             InputStream finalInputStream = compressIfRequired(encryptedInputStream, file)) {
            FileUtils.copyInputStreamToFile(finalInputStream, orgFile);

            file.setSize(FileUtils.sizeOf(orgFile));
            file.setEncrypted(true);
            file.setCipherKey(fileCipher.getCipherKey());
            file.setCipherAlgorithm(cipherAlgorithm);
        } catch (Exception e) {
            // Puts the original bytes back so a half-written result is not left at the file's
            // path.
            FileUtils.copyInputStreamToFile(tempFile.getInputStream(), orgFile);
            log.info("Something went wrong while encrypting file {}", e.getCause());
            throw e;
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Copies orgFile into a new TempFile; each caller deletes it in its finally block.
     */
    private TempFile createTempFile(File orgFile) throws IOException {
        TempFile tempFile = new TempFile();
        InputStream tempFileInputStream = new FileInputStream(orgFile);
        FileUtils.copyInputStreamToFile(tempFileInputStream, tempFile.getFile());
        return tempFile;
    }


    /**
     * Unlike encryption, this checks no document-class permission, so a file stays decryptable
     * after its class stops allowing encryption. On success the stored algorithm and key are
     * cleared.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void decryptFile(Long fileId) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        WfFile file = fileService.getFile(fileId, "documentClass");
        Assert.notNull(file, "Can't find file with id " + fileId);
        File orgFile = new File(file.getFullPath());
        checkFileExistence(orgFile, file);

        if (!file.isEncrypted()) {
            throw new FileAlreadyDecryptedException("File is already decrypted.");
        }

        String cipherAlgorithm = file.getCipherAlgorithm();

        TempFile tempFile = createTempFile(orgFile);

        try (InputStream fileInputStream = new FileInputStream(tempFile.getFile());
             InputStream uncompressedInputStream = ZipArchiverManager.uncompress(fileInputStream, file);
             InputStream encryptedInputStream = decryptFile(uncompressedInputStream, cipherAlgorithm, file.getCipherKey());
             InputStream finalInputStream = compressIfRequired(encryptedInputStream, file)) {
            FileUtils.copyInputStreamToFile(finalInputStream, orgFile);
            file.setSize(FileUtils.sizeOf(orgFile));
            file.setEncrypted(false);
            file.setCipherAlgorithm(null);
            file.setCipherKey(null);
        } catch (Exception e) {
            FileUtils.copyInputStreamToFile(tempFile.getInputStream(), orgFile);
            log.info("Something went wrong while decrypting file {}", e.getCause());
            throw e;
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Keeps the file in the compressed state its record already states, since neither encryptFile
     * nor decryptFile changes isCompressed. An uncompressed file gets the cipher stream back
     * unchanged.
     */
    private InputStream compressIfRequired(InputStream encryptedInputStream, WfFile file) throws IOException {
        if (file.isCompressed()) {
            // The compressed stream is returned open; the caller reads it and then closes it.
            return ZipArchiverManager.compress(encryptedInputStream, file);
        }
        return encryptedInputStream;

    }

    private void checkFileExistence(File orgFile, WfFile file) throws FileNotFoundException {
        if (!orgFile.exists()) {
            throw new FileNotFoundException("File with path " + file.getFullPath() + " doesn't exists on disk.");
        }
    }

    /**
     * Throws when the file's document class does not allow encryption; only encryptFile(Long)
     * calls it.
     */
    private void checkFileEncodingPermission(WfFile file) {
        if (!file.getDocumentClass().isEncoding()) {
            throw new DocumentClassWontEncryptException("Document class " + file.getDocumentClass().getName() + " is not encoding.");
        }
    }


}
