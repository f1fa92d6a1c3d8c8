/*
 * Stores licenses in the database as encrypted data plus a public key, and reads them back. Saving
 * turns a resource into a LicenseFile and decrypts it to check its parameter count and
 * loadability. It then persists the license, resets the shared LicenseAccessor cache, stores
 * encrypted dates and asks the trial service to create a disabled license. Reading takes the row
 * with the highest id, decrypts it and splits the text into values.
 */
package com.valdador.pwfl.license;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.license.trial.service.TrialService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("internalLicenseService")
public class InternalLicenseServiceImpl implements InternalLicenseService {

    @Autowired
    private LicenseDecrypter decrypter;
    @Autowired
    private TrialService trialService;
    @Autowired
    private LicenseDao dao;
    
    @Override
    @Transactional
    public License getLicense() {
        License license = null;
        DetachedCriteria dc = DetachedCriteria.forClass(License.class);
        // Sorting by id descending and fetching one row from offset 0 picks the highest-id
        // license; other rows stay stored but are ignored.
        dc.addOrder(Order.desc("id"));
        List<License> licenses = dao.findByCriteria(dc, 0, 1);
        if (!licenses.isEmpty()) {
            license = licenses.get(0);
        }
        return license;
    }

    @Override
    @Transactional
    public void saveLicense(Resource resource) throws Exception {
        InputStream is = resource.getInputStream();
        try {
            LicenseFile license = new LicenseFile(is);
            saveLicense(license);
        } finally {
            // The stream is closed even when parsing or saving throws.
            IOUtils.closeQuietly(is);
        }
    }

    @Override
    @Transactional
    public void saveLicense(LicenseFile licenseFile) throws Exception {
        List<String> parameters = readLicenseData(licenseFile);
        // Any decrypted value count other than LicenseData's expected number rejects the file
        // before anything is saved.
        if (parameters.size() != LicenseData.getNumberOfParams()) {
            throw new LicenseInvalidException("Invalid license file");
        }
        LicenseVerificator.canLicenseBeLoad(parameters);

        License license = new License();
        license.setLicenseData(licenseFile.getEncryptedData());
        license.setPublicKey(licenseFile.getPublicKey().getEncoded());
        dao.save(license);

        // Cleared after the save so getInstance builds a new LicenseData instead of returning the
        // cached one; the created date below comes from that fresh instance.
        LicenseAccessor.resetLicenseData();
        String createdDate = LicenseAccessor.getInstance().getCreatedDate();
        // The dates field holds the created date twice around the dates separator, encrypted;
        // update then writes it to the row saved above.
        license.setDates(TextCipher.encrypt(createdDate
                + LicenseData.getDatesSeparator() + createdDate).getBytes());

        dao.update(license);
        trialService.createDisabledLicense();
    }

    @Override
    @Transactional
    public List<String> readLicenseDataFromDatabase() throws Exception {
        License license = getLicense();
        if (license == null) {
            throw new LicenseInvalidException();
        }

        byte[] licenseData = license.getLicenseData();
        byte[] publicKey = license.getPublicKey();
        LicenseFile licenseFile = new LicenseFile(licenseData, publicKey);
        return readLicenseData(licenseFile);
    }

    @Override
    public List<String> readLicenseData(InputStream is) throws Exception {
        LicenseFile licenseFile = new LicenseFile(is);
        return readLicenseData(licenseFile);
    }

    @Override
    public List<String> readLicenseData(LicenseFile license) throws Exception {
        String decryptedText = decrypter.decrypt(license);
        // Wrapped in an ArrayList so callers get a modifiable list; split treats the separator as
        // a regular expression and drops trailing empty values.
        return new ArrayList<String>(Arrays.asList(decryptedText.split(LicenseData.getValuesSeparator())));
    }
}
