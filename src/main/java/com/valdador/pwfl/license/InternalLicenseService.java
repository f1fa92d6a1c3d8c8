package com.valdador.pwfl.license;

import java.io.InputStream;
import java.util.List;

import org.springframework.core.io.Resource;

public interface InternalLicenseService {

    License getLicense();
    
    /**
     * adds license to the database.
     */
    public void saveLicense(Resource resource) throws Exception;
    
    public void saveLicense(LicenseFile licenseFile) throws Exception;

    /**
     * read license that is in the database.
     * 
     * @return list of strings from file if file was read successfully
     */
    public List<String> readLicenseDataFromDatabase() throws Exception;
    
    public List<String> readLicenseData(InputStream is) throws Exception;
    
    public List<String> readLicenseData(LicenseFile license) throws Exception;
}
