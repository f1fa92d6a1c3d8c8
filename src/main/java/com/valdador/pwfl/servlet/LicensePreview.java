/*
 * Servlet that reads an uploaded license file for a logged-in session and replies with JSON
 * describing the file and the license limits. GET delegates to POST. A license whose decoded
 * parameter count matches the expected count has its encrypted data and public key stored in the
 * TempLicenseFile singleton and is described by getLicenseInfo. Otherwise, or on any exception,
 * badFileJson builds the reply. The upload stream is closed and the part deleted in finally,
 * before the JSON is written.
 */
package com.valdador.pwfl.servlet;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.InternalLicenseService;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.LicenseFile;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.TempLicenseFile;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.util.SpringContext;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Servlet odczytujący przesłany plik licencji i zwracający podgląd jego danych
 */
public class LicensePreview extends HttpServlet {

    private static final Logger log = Logger.getLogger(LicensePreview.class);

    private static final long serialVersionUID = 1L;

    @Override
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException {
        PrintWriter out = null;
        JSONObject answer = null;
        InputStream is = null;
        Part fileItem = null;

        HttpSession session = request.getSession(false);
        // Without a session or a username attribute the method returns at once, writing no body
        // and setting no status.
        if (session == null || session.getAttribute("username") == null) return;

        // Wysłanie pliku z licencją i odczytanie z niego danych
        try {
            Collection<Part> multipart = request.getParts();
            Iterator<Part> iterator = multipart.iterator();
            // Only the first multipart part is read; any further parts are ignored.
            if (iterator.hasNext()) {
                fileItem = iterator.next();
                is = fileItem.getInputStream();
            }

            LicenseFile license = new LicenseFile(is);
            InternalLicenseService ls = (InternalLicenseService) SpringContext.getBean("internalLicenseService");
            List<String> parameters = ls.readLicenseData(license);

            // The count check guards the fixed indexes 2, 3, 5, 6 and 7 read in getLicenseInfo.
            if (parameters.size() == LicenseData.getNumberOfParams()) {
                // Only the raw encrypted data and the encoded public key go into the shared
                // TempLicenseFile, not the decoded parameters.
                TempLicenseFile tlf = TempLicenseFile.getInstance();
                tlf.setLicenseData(license.getEncryptedData());
                tlf.setPublicKey(license.getPublicKey().getEncoded());

                answer = this.getLicenseInfo(parameters, fileItem);
            } else {
                answer = this.badFileJson(fileItem);
            }
        } catch (LicenseInvalidException e) {
            // Both catch blocks answer with the bad-file JSON.
            log.error(e.getMessage(), e);
            answer = this.badFileJson(fileItem);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            answer = this.badFileJson(fileItem);
        } finally {
            // The part is deleted only when a stream was opened from it.
            if (is != null) {
                is.close();
                fileItem.delete();
            }

            // Failures while writing the reply are only logged.
            try {
                // Wysłanie odpowiedzi JSON
                out = response.getWriter();
                out.print(answer);

            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Zwraca JSONa z informacjami o pliku i ograniczeniach licencji
     */
    private JSONObject getLicenseInfo(List<String> parameters, Part fileItem) throws JSONException {
        JSONArray restrictions = new JSONArray();

        JSONObject fileInfo = new JSONObject();
        // The submitted name is passed through the jsoup basic safelist, so markup outside that
        // list is stripped before it is echoed back.
        fileInfo.put("filename", Jsoup.clean(fileItem.getSubmittedFileName(), Safelist.basic()));
        restrictions.put(fileInfo);
        fileInfo = new JSONObject();
        fileInfo.put("filesize", fileItem.getSize());
        restrictions.put(fileInfo);

        JSONObject restriction = new JSONObject();
        restriction.put("type", MessageHelper.getMessage("Data_wygasniecia_licencji"));
        // A value of "0" means no limit and is shown as N/A; otherwise only the text before the
        // first space is kept.
        restriction.put("value", parameters.get(5).equals("0") ? "N/A" : parameters.get(5).split(" ")[0]);
        restrictions.put(restriction);

        restriction = new JSONObject();
        restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_uzytkownikow"));
        restriction.put("value", parameters.get(2).equals("0") ? "N/A" : parameters.get(2));
        restrictions.put(restriction);

        restriction = new JSONObject();
        restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_zalogowanych_uzytkownikow"));
        restriction.put("value", parameters.get(3).equals("0") ? "N/A" : parameters.get(3));
        restrictions.put(restriction);

        restriction = new JSONObject();
        restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_definicji_procesow"));
        restriction.put("value", parameters.get(6).equals("0") ? "N/A" : parameters.get(6));
        restrictions.put(restriction);

        // Semicolon-separated process ids are joined with ", ": "a;b;c" becomes "a, b, c". A lone
        // "0" stays "0" and is shown as N/A below.
        ArrayList<String> processesId = new ArrayList<>(Arrays.asList(parameters.get(7).split(";")));
        String processes = "";

        for (String process : processesId) {
            if (processes.equals("")) {
                processes += process;
            } else {
                processes += ", " + process;
            }
        }

        restriction = new JSONObject();
        restriction.put("type", MessageHelper.getMessage("Id_procesow"));
        restriction.put("value", (processes.equals("0") ? "N/A" : processes).toString());
        restrictions.put(restriction);

        JSONObject data = new JSONObject();
        data.put("success", true);

        // An empty string from the verificator means the license can be loaded; any other string
        // is shown as the error text.
        String canLicenseBeLoaded = LicenseVerificator.canLicenseBeLoaded(parameters);
        if (!canLicenseBeLoaded.equals("")) {
            data.put("canBeLoaded", false);
            data.put("errortext", canLicenseBeLoaded);
        } else {
            data.put("canBeLoaded", true);
        }

        // success is true in both reply shapes; badfile is what tells the client the file could
        // not be read.
        data.put("badfile", false);
        data.put("data", restrictions);

        return data;
    }

    /**
     * Zwraca JSONa odpowiadającego błędnie wczytanemu plikowi z licencją
     *
     * @return JSON dla błędnie wczytanego pliku.
     */
    @SuppressWarnings("unchecked")
    private JSONObject badFileJson(Part fileItem) {
        JSONObject data = new JSONObject();
        try {
            data.put("success", true);
            data.put("badfile", true);
            // The reply carries success true even here; the client tells the cases apart by
            // badfile and errortext.
            data.put("errortext", MessageHelper.getMessage("Plik_z_licencja_jest_uszkodzony") + ".");

            JSONArray fileInfo = new JSONArray();
            JSONObject info = new JSONObject();
            String fileName = fileItem.getSubmittedFileName();
            // A missing submitted file name is stored as null instead of being cleaned.
            info.put("filename", fileName == null ? null : Jsoup.clean(fileName, Safelist.basic()));
            fileInfo.put(info);
            info = new JSONObject();
            info.put("filesize", fileItem.getSize());
            fileInfo.put(info);

            data.put("data", fileInfo);
        } catch (JSONException e) {
            log.error(e.getMessage(), e);
        }

        return data;
    }
}
