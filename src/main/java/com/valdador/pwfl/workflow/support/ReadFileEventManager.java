/*
 * Builds the context for a file being opened: the content stream is passed through every
 * ReadFileEvent bean in turn, wrapped with the MIME type, workflow ids, user and extension, then
 * handed to the ReadFileHook. The request overload gathers these inputs from the file service, the
 * file name and the HTTP request before delegating.
 */
package com.valdador.pwfl.workflow.support;

import com.talrarex.util.MimeTypeResolver;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.InputStream;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

public class ReadFileEventManager {

  public static OpenedFileContext execute(InputStream is, WfFile wfFile, String mimeType,
      String processId, String activityId, String userName) throws Exception {
    ApplicationContext applicationContext = SpringContext.getInstance();
    Map<String, ReadFileEvent> events =
        BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, ReadFileEvent.class);
    ReadFileEvent readFileEvent = null;
    // Each event receives the stream returned by the previous one, so the events chain in the
    // map's iteration order; with no beans the stored stream passes through unchanged.
    for (String key : events.keySet()) {
      readFileEvent = events.get(key);
      is = readFileEvent.execute(is, wfFile, mimeType, processId, activityId, userName);
    }
    // "report.docx" gives "docx"; a name without a dot gives an empty string.
    String extension = FilenameUtils.getExtension(wfFile.getFileName());
    OpenedFileContext fileContext = new OpenedFileContext(is, mimeType, wfFile, processId,
        activityId, userName, extension);
    HookRegistry hookRegistry = SpringContext.getBean(HookRegistry.class);
    fileContext = hookRegistry.invoke(ReadFileHook.class).execute(fileContext);

    return fileContext;
  }

  public static OpenedFileContext execute(HttpServletRequest request, WfFile file) throws Exception {
    InputStream is = ServiceFactory.getFileService().getFileInputStream(file.getId());
    String mimeType = MimeTypeResolver.resolve(file.getFileName());
    // Missing request parameters leave the ids null.
    String processId = request.getParameter("processId");
    String activityId = request.getParameter("activityId");
    // getSession(false) returns null without an existing session, and the user name is then
    // left null.
    HttpSession httpSession = request.getSession(false);
    String userName = httpSession != null ? (String) httpSession.getAttribute("username") : null;

    return execute(is, file, mimeType, processId, activityId, userName);
  }

}
