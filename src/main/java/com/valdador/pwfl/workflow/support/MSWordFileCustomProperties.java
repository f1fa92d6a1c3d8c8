/*
 * Writes or blanks one custom document property on Word .docx streams, holding a JSON record of
 * the file and the current session user. Both public methods check the MIME type from the file
 * name and send docx content through updateProperty, which copies the stream to a temp file, edits
 * the package with Apache POI and returns a new in-memory stream. Other files are returned as
 * passed in.
 */
package com.valdador.pwfl.workflow.support;

import com.talrarex.util.FullTextSearch.FileDocument;
import com.valdador.pwfl.SystemContext;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;
import jakarta.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ooxml.POIXMLProperties.CustomProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONObject;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

@Slf4j
public class MSWordFileCustomProperties {

  /**
   * Name of the single custom property that addProperties sets and clearProperties blanks.
   */
  private static final String PROP_NAME = "pwflProp";

  public static InputStream addProperties(InputStream is, WfFile file) {
    return Exceptions.safe(() -> {
      if (isDocxFile(file)) {
        HttpSession session = getSession();
        JSONObject jsObj = new JSONObject();
        jsObj.put("fileId",      file.getId());
        jsObj.put("fileName",    file.getFileName());
        // Without a session the three user fields become empty strings rather than being looked
        // up.
        jsObj.put("username",    session == null ? "" : resolveUserName());
        jsObj.put("domainName",  session == null ? "" : resolveDomainName());
        jsObj.put("domainId",    session == null ? "" : SessionUtils.getLoggedUserDomain());
        jsObj.put("baseUrl",     SystemContext.get().getBaseUrl());
        return updateProperty(is, PROP_NAME, jsObj.toString());
      } else {
        return is;
      }
    }, () -> is);
  }

  public static InputStream clearProperties(InputStream is, WfFile file) {
    return Exceptions.safe(() -> {
      if (isDocxFile(file)) {
        // A null value only overwrites an existing property; updateProperty adds no property for a
        // blank value, so clearing a document without it leaves its properties unchanged.
        return updateProperty(is, PROP_NAME, null);
      } else {
        return is;
      }
    }, () -> is);
  }

  private static HttpSession getSession() {
    return Exceptions.silent(() -> SessionUtils.getCurrentSession(), () -> null);
  }

  private static String resolveUserName() {
    String userName = SessionUtils.getLoggedUserName();
    if (isDomainLogin(userName)) {
      // Domain logins have the form domain/user, so index 1 is the user part: "dom/user1" gives
      // "user1"; with more slashes only the second segment is kept.
      return userName.split("/", -1)[1];
    }
    return userName;
  }

  private static String resolveDomainName() {
    String userName = SessionUtils.getLoggedUserName();
    String domainId = SessionUtils.getLoggedUserDomain();

    if (isDomainLogin(userName)) {
      DomainService domainService = SpringContext.getBean(DomainService.class);
      // The session domain id must be numeric text; Long.valueOf throws on null or other text.
      Domain domain = domainService.getDomain(Long.valueOf(domainId));
      if (domain != null) {
        return domain.getDomainName();
      }
    }
    // Plain logins, and domain logins whose domain is not found, get this fixed name.
    return "Plus Workflow";
  }

  private static boolean isDomainLogin(String userName) {
    return StringUtils.contains(userName, "/");
  }

  private static InputStream updateProperty(InputStream is, String propName, String propValue) throws IOException {
    File tempFile = FileDocument.createTempFile(is);
    // The incoming stream is fully copied and closed here, so every result below is rebuilt from
    // the temp file or from the rewritten document.
    is.close();

    OPCPackage opcPackage = null;
    try {
      opcPackage = OPCPackage.open(tempFile.getAbsolutePath());
      // Strict OOXML packages are handed back byte for byte without editing.
      if (FileDocument.isStrictOOXML(opcPackage)) {
        opcPackage.close();
        return new ByteArrayInputStream(FileUtils.readFileToByteArray(tempFile));
      }
      XWPFDocument document = new XWPFDocument(opcPackage);
      CustomProperties customProperties = document.getProperties().getCustomProperties();
      // A document without a custom properties part is still re-serialized, just with no property
      // change.
      if (customProperties != null) {
        boolean propAdded = false;
        List<CTProperty> ctProperties = customProperties.getUnderlyingProperties().getPropertyList();
        for (CTProperty customProperty : ctProperties) {
          if (customProperty.getName().equals(propName)) {
            customProperty.setLpwstr(propValue);
            propAdded = true;
            break;
          }
        }
        if (!propAdded && StringUtils.isNotBlank(propValue)) {
          customProperties.addProperty(propName, propValue);
        }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      document.write(out);
      document.close();
      return new ByteArrayInputStream(out.toByteArray());

    } catch (Exception e) {
      if (opcPackage != null) {
        opcPackage.close();
      }
      log.warn("Can't add pwfl custom properties to docx file: " + e.getMessage());
      // Any failure while opening, editing or writing yields the original bytes from the temp file
      // instead of an exception.
      return new ByteArrayInputStream(FileUtils.readFileToByteArray(tempFile));

    } finally {
      // Runs after the returned bytes have been read into memory, so deleting the temp file cannot
      // empty the returned stream.
      if (tempFile != null) {
        tempFile.delete();
      }
    }
  }

  /**
   * MimetypesFileTypeMap decides by file extension, so a .docx name is needed; the content itself
   * is not inspected.
   */
  private static boolean isDocxFile(WfFile file) {
    return new MimetypesFileTypeMap().getContentType(file.getFileName())
        .equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
  }

}
