/*
 * Maps file names to MIME types through a shared MimetypesFileTypeMap. The map is filled once,
 * when the class loads, with text, image, Microsoft Office and OpenDocument extensions. A separate
 * method guesses an image type from the first character of Base64 data. resolve lowercases the
 * name before lookup, so the uppercase extensions registered alongside never change its result.
 */
package com.talrarex.util;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.lang3.StringUtils;

public class MimeTypeResolver {

  /**
   * The map is public and shared by every caller. Each addMimeTypes string uses the mime.types
   * layout: one type followed by its extensions, separated by spaces.
   */
  public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();

  static {
    // TXT
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("text/plain txt text TXT");
    // HTML
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("text/html htm HTM html HTML");
    // XHTML
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/xhtml+xml xml XML");
    // PDF
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/pdf pdf PDF");
    // RTF
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/rtf rtf RTF");
    // JPG
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/jpeg jpg JPG");
    // PNG
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/png png PNG");
    // TIF
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/tiff tif tiff TIF TIFF");
    // GIF
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/gif gif GIF");

    // MICROSOFT WORD
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/msword doc DOC");
    // A further line for the same type adds more extensions to it, so both .doc and .dot resolve
    // to application/msword.
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/msword dot DOT");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document docx DOCX");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.openxmlformats-officedocument.wordprocessingml.template dotx DOTX");
    // M ENABLED
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.ms-word.document.macroEnabled.12 docm DOCM");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.ms-word.template.macroEnabled.12 dotm DOTM");

    // MICROSOFT EXCEL
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-excel xls XLS");
    // Template and add-in extensions share the plain Excel type with .xls.
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-excel xlt XLT");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-excel xla XLA");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet xlsx XLSX");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.template xltx XLTX");
    // M ENABLED
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.ms-excel.sheet.macroEnabled.12 xlsm XLSM");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.ms-excel.template.macroEnabled.12 xltm XLTM");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.ms-excel.addin.macroEnabled.12 xlam XLAM");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.ms-excel.sheet.binary.macroEnabled.12 xlsb XLSB");

    // MICROSOFT POWERPOINT
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint ppt PPT");
    // Show and add-in files resolve to the same PowerPoint type as .ppt.
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint pot POT");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint pps PPS");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint ppa PPA");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.openxmlformats-officedocument.presentationml.presentation pptx PPTX");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.openxmlformats-officedocument.presentationml.template potx POTX");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.openxmlformats-officedocument.presentationml.slideshow ppsx PPSX");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.ms-powerpoint.addin.macroEnabled.12 ppam PPAM");
    // M ENABLED
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.ms-powerpoint.presentation.macroEnabled.12 pptm PPTM");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.ms-powerpoint.template.macroEnabled.12 potm POTM");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.ms-powerpoint.slideshow.macroEnabled.12 ppsm PPSM");

    // MICROSOFT ONENOTE
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/onenote onetoc ONETOC");
    // All OneNote extensions map to one type, each registered by its own line.
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/onenote onetoc2 ONETOC2");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/onenote onetmp ONETMP");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/onenote onepkg ONEPKG");

    // OPENDOCUMENT TEXT
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.text odt ODT");
    // Template, web and master text documents each get their own OpenDocument type rather than the
    // plain text one.
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.oasis.opendocument.text-template ott OTT");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.text-web oth OTH");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.oasis.opendocument.text-master odm ODM");
    // OPENDOCUMENT GRAPHIC
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.graphics odg ODG");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.oasis.opendocument.graphics-template otg OTG");
    // OPENDOCUMENT PRESENTATION
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.oasis.opendocument.presentation odp ODP");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.oasis.opendocument.presentation-template otp OTP");
    // OPENDOCUMENT SPREADSHEET
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.spreadsheet ods ODS");
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes(
        "application/vnd.oasis.opendocument.spreadsheet-template ots OTS");
    // OPENDOCUMENT CHART
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.chart odc ODC");
    // OPENDOCUMENT FORMULA
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.formula odf ODF");
    // OPENDOCUMENT DATABASE
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.database odb ODB");
    // OPENDOCUMENT IMAGE
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.image odi ODI");

    // OPENDOCUMENT EXTENSION
    MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.openofficeorg.extension oxt OXT");
  }

  /**
   * Looks up the extension of the lowercased name, so Report.PDF resolves to application/pdf. A
   * name with no registered extension gets the map's default, application/octet-stream, and a null
   * name throws.
   */
  public static String resolve(String fileName) {
    return MIMETYPES_FILE_TYPE_MAP.getContentType(fileName.toLowerCase());
  }

  /**
   * Get MIME type for image types only based on first letter of Base64 image
   */
  public static String resolveImageMimeType(String value) {
    // Null, empty and whitespace-only input all return an empty string, as does any unrecognised
    // first character.
    if (StringUtils.isBlank(value)) {
      return "";
    }

    // The first Base64 character holds the top six bits of the data's first byte, so each format's
    // leading signature byte picks the case. A data URI prefix or leading whitespace falls to the
    // default.
    return switch (value.charAt(0)) {
      case '/' -> "image/jpeg";
      case 'R' -> "image/gif";
      case 'i' -> "image/png";
      case 'P' -> "image/svg+xml";
      case 'U' -> "image/webp";
      default -> "";
    };
  }
}
