/*
 * Builds Lucene documents for full-text search, either from a stored workflow file or from OCR
 * text. Every document carries physical_id, document_id and type_id as exact-match stored fields,
 * a tokenized content field, and an optional index field. For a file, the four-argument
 * NewDocument looks the file up by numeric physical_id and passes its stream through
 * ZipArchiverManager.uncompress and then CipherManager.decryptFile. The seven-argument NewDocument
 * then picks an extractor by the file name's suffix, and falls back to reading plain UTF-8 lines.
 * Strict-conformance Office Open XML files are read with regexes over their raw zip entries
 * instead of POI extractors.
 */
package com.talrarex.util.FullTextSearch;

import au.id.jericho.lib.html.Source;

import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hdgf.extractor.VisioTextExtractor;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.ZipPackage;
import org.apache.poi.openxml4j.util.ZipEntrySource;
import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.xssf.extractor.XSSFEventBasedExcelExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.xmlbeans.XmlException;

public class FileDocument {

  /**
   * Each pattern captures the text between a run or cell text tag in group 1. [^<]* stops at the
   * first '<', so tags nested inside the text break a match.
   */
  private static final Pattern WORD_DOCUMENT_TEXT_EXTRACT_PATTERN =
      Pattern.compile("<w:t[^>]*>([^<]*)</w:t>");
  private static final Pattern WORKSHEET_TEXT_EXTRACT_PATTERN =
      Pattern.compile("<is><t[^>]*>([^<]*)</t></is>");
  private static final Pattern SHARED_STRINGS_EXTRACT_PATTERN =
      Pattern.compile("<t[^>]*>([^<]*)</t>");

  /**
   * Not instantiable, since every member is static.
   */
  private FileDocument() {}

  public static Logger log = Logger.getLogger(FileDocument.class);

  /**
   * Trims, then repeatedly replaces pairs of spaces until none remain. Example: "  a    b " trims
   * to "a    b", one pass gives "a  b", and a second gives "a b". Tabs and newlines are left as
   * they are, and null becomes "".
   */
  private static String RemoveSpaces(String ekstrakt) {
    if (ekstrakt == null) {
      return "";
    }
    ekstrakt = ekstrakt.trim();
    boolean zamiana = true;

    // One replace pass only halves a run of spaces, because replace works on non-overlapping
    // pairs, so the loop repeats until no double space is left.
    while (zamiana) {
      if (ekstrakt.contains("  ")) {
        ekstrakt = ekstrakt.replace("  ", " ");
      } else {
        zamiana = false;
      }
    }

    return ekstrakt;
  }

  /**
   * Same as the full overload with no index field.
   */
  public static Document NewDocument(
      File f, String physical_id, String document_id, String type_id, InputStream is, WfFile wfFile)
      throws FileNotFoundException {

    return NewDocument(f, physical_id, document_id, type_id, is, wfFile, null);
  }

  /**
   * Fills in content from the stream, which must already be uncompressed and decrypted. The file f
   * is used only in log messages.
   */
  public static Document NewDocument(
      File f,
      String physical_id,
      String document_id,
      String type_id,
      InputStream is,
      WfFile wfFile,
      String documentIdxs)
      throws FileNotFoundException {

    Document doc = new Document();

    try {
      doc.add(new StringField("physical_id", physical_id, Field.Store.YES));
      doc.add(new StringField("document_id", document_id, Field.Store.YES));
      doc.add(new StringField("type_id", type_id, Field.Store.YES));
      String fileName = wfFile.getFileName();
      // Suffix checks are case-sensitive, so "A.DOC" falls through to the plain-text fallback.
      // "doc" is tested before "docx" without overlap, because a name ending in "docx" does not
      // end with "doc".
      if (fileName.endsWith("doc")) {

        WordExtractor extract = new WordExtractor(is);
        doc.add(new TextField("content", RemoveSpaces(extract.getText()), Field.Store.YES));

      } else if (fileName.endsWith("docx")) {
        // The stream is copied to disk because the package is opened by path and the same bytes
        // may be read a second time as a raw zip for strict files.
        File tempFile = createTempFile(is);
        // Both resources are closed when the try ends, before the finally block deletes the temp
        // file.
        try (OPCPackage opcPackage = OPCPackage.open(tempFile.getAbsolutePath());
            InputStream docxInputStream = new FileInputStream(tempFile.getAbsolutePath())) {
          if (!isStrictOOXML(opcPackage)) {
            XWPFWordExtractor extract = new XWPFWordExtractor(opcPackage);
            doc.add(new TextField("content", RemoveSpaces(extract.getText()), Field.Store.YES));
          } else {
            String content = extractTextFromStrictOOXML(docxInputStream);
            doc.add(new TextField("content", RemoveSpaces(content), Field.Store.YES));
          }
        } finally {
          if (tempFile != null) {
            tempFile.delete();
          }
        }
      } else if (fileName.endsWith("xls")) {
        ExcelExtractor extract = new ExcelExtractor(new HSSFWorkbook(is));
        doc.add(new TextField("content", RemoveSpaces(extract.getText()), Field.Store.YES));
      } else if (fileName.endsWith("xlsx")) {
        String content = getTextFromXlsx(wfFile, is);
        doc.add(new TextField("content", RemoveSpaces(content), Field.Store.YES));
      } else if (fileName.endsWith("ppt")) {
        SlideShow<?, ?> slideShow = SlideShowFactory.create(is);
        SlideShowExtractor<?, ?> slideShowExtractor = new SlideShowExtractor<>(slideShow);
        // Includes both slide text and speaker notes in the extracted text.
        slideShowExtractor.setSlidesByDefault(true);
        slideShowExtractor.setNotesByDefault(true);
        doc.add(
            new TextField(
                "content", RemoveSpaces(slideShowExtractor.getText()), Field.Store.YES));
      } else if (fileName.endsWith("vsd")) {

        VisioTextExtractor extract = new VisioTextExtractor(is);
        doc.add(new TextField("content", RemoveSpaces(extract.getText()), Field.Store.YES));
      } else if (fileName.endsWith("pdf")) {
        // A PDF failure is only logged. The null content then becomes "" through RemoveSpaces, so
        // the document still gets an empty content field.
        String content = null;
        try {
          content = readPdfDocumentContentUsingApachePdfBox(is);
        } catch (Exception e) {
          log.info("Wystąpił błąd podczas obsługi pliku pdf : " + e.getMessage());
        }
        doc.add(new TextField("content", RemoveSpaces(content), Field.Store.YES));
      } else if (fileName.endsWith("htm")
          || fileName.endsWith("html")
          || fileName.endsWith("php")
          || fileName.endsWith("jsp")
          || fileName.endsWith("asp")
          || fileName.endsWith("psp")) {

        String content = "";
        Source source = null;
        try {
          source = new Source(is);
          content = source.getTextExtractor().toString();
        } finally {
          if (source != null) {
            try {
              // clearCache failures are logged on their own, so they do not discard content that
              // was already extracted.
              source.clearCache();
            } catch (Exception e) {
              log.error("File: " + f.getAbsolutePath() + " caused: ", e);
            }
          }
        }

        doc.add(new TextField("content", RemoveSpaces(content), Field.Store.YES));
      } else {
        String content = generateContentForOtherFormats(is);
        doc.add(new TextField("content", RemoveSpaces(content), Field.Store.YES));
      }
      // An empty or null documentIdxs adds no index field.
      if (StringUtils.isNotEmpty(documentIdxs)) {
        doc.add(new TextField("index", documentIdxs, Field.Store.YES));
      }
    } catch (Exception e) {
      // Any extraction failure is logged and swallowed. The document returned keeps whichever
      // fields were added before the failure, often only the three ids.
      log.error("File: " + f.getAbsolutePath() + " caused: ", e);
    }

    return doc;
  }

  /**
   * Opens the workbook by file path. If the stored file is compressed or encrypted, the decoded
   * stream is first written to the stored path plus ".xlsx", and that copy is deleted in finally.
   * Otherwise the file at getFullPath is opened directly and the stream is left unread.
   */
  private static String getTextFromXlsx(WfFile wfFile, InputStream is)
      throws IOException, XmlException, OpenXML4JException {
    String path = wfFile.getFullPath();
    File tempFile = null;
    OutputStream os = null;
    OPCPackage op = null;
    try {
      if (wfFile.isCompressed() || wfFile.isEncrypted()) {
        path = path + ".xlsx";
        tempFile = new File(path);
        os = new FileOutputStream(tempFile);
        IOUtils.copy(is, os);
        // Closed here, before the package is opened, so every copied byte is on disk when
        // OPCPackage reads the path.
        os.close();
      }
      op = OPCPackage.open(path, PackageAccess.READ);
      if (isStrictOOXML(op)) {
        try (InputStream xlsxInputStream = new FileInputStream(path)) {
          return extractTextFromStrictOOXML(xlsxInputStream);
        }
      }
      // Non-strict workbooks go through the event-based extractor.
      try (XSSFEventBasedExcelExtractor extract = new XSSFEventBasedExcelExtractor(op)) {

        return extract.getText();
      }

    } finally {
      IOUtils.closeQuietly(os);
      if (op != null) {
        op.close();
      }
      if (tempFile != null) {
        tempFile.delete();
      }
    }
  }

  /**
   * PDFBox loads from a temp file, which is deleted in finally even when loading or stripping
   * throws.
   */
  private static String readPdfDocumentContentUsingApachePdfBox(InputStream is) throws Exception {
    File tempFile = createTempFile(is);
    PDDocument pdf = null;
    try {
      pdf = Loader.loadPDF(tempFile);
      StringWriter strWriter = new StringWriter();
      PDFTextStripper textStripper = new PDFTextStripper();
      textStripper.writeText(pdf, strWriter);
      return strWriter.toString();
    } finally {
      try {
        if (pdf != null) {
          pdf.close();
        }
      } catch (Exception e) {
        log.error("Error closing PDDocument", e);
      }
      tempFile.delete();
    }
  }

  /**
   * Returns an empty Document with no fields if the lookup, the open or the stream wrapping fails.
   * Example: a non-numeric physical_id makes Long.valueOf throw, and nothing is added.
   */
  public static Document NewDocument(File f, String physical_id, String document_id, String type_id)
      throws FileNotFoundException {
    Document doc = new Document();
    InputStream fileStream = null;

    try {
      FileService fs = ServiceFactory.getFileService();
      WfFile wfFile = fs.getFile(Long.valueOf(physical_id));
      // The stored location is getPath() concatenated directly with getFileName(), with no
      // separator added here.
      fileStream = new FileInputStream(new File(wfFile.getPath() + wfFile.getFileName()));
      InputStream is = fileStream;

      is = ZipArchiverManager.uncompress(is, wfFile);
      is = CipherManager.decryptFile(is, wfFile);

      doc = NewDocument(f, physical_id, document_id, type_id, is, wfFile);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      // Closes the raw file stream even if the wrapped streams were not closed by extraction.
      IOUtils.closeQuietly(fileStream);
    }

    return doc;
  }

  public static Document NewDocumentOCR(
      String content, String physical_id, String document_id, String type_id) {
    return NewDocumentOCR(content, physical_id, document_id, type_id, null);
  }

  /**
   * Builds the same field layout as the file path but takes already recognised text, and has no
   * exception handling of its own.
   */
  public static Document NewDocumentOCR(
      String content,
      String physical_id,
      String document_id,
      String type_id,
      String documentIdxs) {
    Document doc = new Document();

    doc.add(new StringField("physical_id", physical_id, Field.Store.YES));
    doc.add(new StringField("document_id", document_id, Field.Store.YES));
    doc.add(new StringField("type_id", type_id, Field.Store.YES));
    doc.add(new TextField("content", RemoveSpaces(content), Field.Store.YES));

    if (StringUtils.isNotEmpty(documentIdxs)) {
      doc.add(new TextField("index", documentIdxs, Field.Store.YES));
    }

    return doc;
  }

  /**
   * Joins the lines with a leading space each and drops line terminators. Example: "a\nb" becomes
   * " a b", and RemoveSpaces later trims the leading space. Closing the reader also closes the
   * given stream.
   */
  private static String generateContentForOtherFormats(InputStream is) throws IOException {
    BufferedReader br = null;
    InputStreamReader isr = null;
    String tmp = null;
    StringBuilder content = new StringBuilder();
    isr = new InputStreamReader(is, StandardCharsets.UTF_8);
    br = new BufferedReader(isr);
    while ((tmp = br.readLine()) != null) {
      content.append(" ").append(tmp);
    }
    IOUtils.closeQuietly(br);
    IOUtils.closeQuietly(isr);
    return content.toString();
  }

  /**
   * Text is taken with regexes over raw XML, so entity references such as &amp; stay as written.
   * Worksheets, the shared strings and the document body are joined in zip entry order, each
   * followed by a space.
   */
  private static String extractTextFromStrictOOXML(InputStream is) throws IOException {
    StringBuilder content = new StringBuilder();
    try (ZipInputStream zipStream = new ZipInputStream(is)) {
      ZipEntry entry;
      while ((entry = zipStream.getNextEntry()) != null) {
        // Names are lowercased, so "xl/sharedStrings.xml" matches the lowercase literal below.
        String entryName = entry.getName().toLowerCase();
        if (entryName.equals("word/document.xml")) {

          String xmlContent = IOUtils.toString(zipStream, StandardCharsets.UTF_8);
          content
              .append(extractTextFromXml(xmlContent, WORD_DOCUMENT_TEXT_EXTRACT_PATTERN))
              .append(" ");
        } else if (entryName.startsWith("xl/worksheets/") && entryName.endsWith(".xml")) {

          String xmlContent = IOUtils.toString(zipStream, StandardCharsets.UTF_8);
          content.append(extractTextFromXml(xmlContent, WORKSHEET_TEXT_EXTRACT_PATTERN)).append(" ");
        } else if (entryName.equals("xl/sharedstrings.xml")) {

          String xmlContent = IOUtils.toString(zipStream, StandardCharsets.UTF_8);
          content.append(extractTextFromXml(xmlContent, SHARED_STRINGS_EXTRACT_PATTERN)).append(" ");
        }

        // Entries that match no branch are skipped without being read.
        zipStream.closeEntry();
      }
    }
    return content.toString().trim();
  }

  /**
   * Appends each non-blank group 1 match followed by a space. Example: <w:t>Hi</w:t><w:t> </w:t>
   * yields "Hi ".
   */
  private static String extractTextFromXml(String xmlContent, Pattern pattern) {
    StringBuilder text = new StringBuilder();
    Matcher matcher = pattern.matcher(xmlContent);
    while (matcher.find()) {
      String textContent = matcher.group(1);
      if (textContent != null && !textContent.trim().isEmpty()) {
        text.append(textContent).append(" ");
      }
    }
    return text.toString();
  }

  /**
   * Checks only the first entry named word/document.xml or xl/workbook.xml, compared
   * case-insensitively. It returns true when that entry's text contains conformance="strict", and
   * false when neither entry exists. The package must be a ZipPackage or the cast throws.
   */
  public static boolean isStrictOOXML(OPCPackage opcPackage) throws IOException {
    ZipEntrySource source = ((ZipPackage) opcPackage).getZipArchive();
    Enumeration<? extends ZipArchiveEntry> entries = source.getEntries();
    while (entries.hasMoreElements()) {
      ZipArchiveEntry entry = entries.nextElement();
      if (entry.getName().equalsIgnoreCase("word/document.xml")
          || entry.getName().equalsIgnoreCase("xl/workbook.xml")) {
        try (InputStream stream = source.getInputStream(entry)) {
          String value = IOUtils.toString(stream, StandardCharsets.UTF_8.name());
          return value.contains("conformance=\"strict\"");
        }
      }
    }
    return false;
  }

  /**
   * Copies the stream into a new file in the default temp directory and closes the stream
   * afterwards. The caller owns the returned file and must delete it.
   */
  public static File createTempFile(InputStream is) throws IOException {

    // The ".docx" suffix is used whatever the content is, including for PDFs.
    File tempFile = File.createTempFile(UUID.randomUUID().toString(), ".docx");
    try (OutputStream os = new FileOutputStream(tempFile)) {
      IOUtils.copy(is, os);
      is.close();
      return tempFile;
    }
  }
}
