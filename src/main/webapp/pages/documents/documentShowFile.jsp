<%@ page contentType="text/html;charset=UTF-8" %>
<%-- A document shown to the user (DocumentShowController): on success the file to show and its
     preview settings, else the error message. --%>
<html><body>
<% if (Boolean.TRUE.equals(request.getAttribute("success"))) { %>
<div id="document" data-file-id="${fileId}" data-document-id="${documentId}" data-document-class-id="${documentClassId}"
     data-guid="${guid}" data-process-id="${processId}" data-activity-id="${activityId}" data-sandbox="${sandbox}"
     data-one-drive="${oneDrivePreviewAvailable}" data-google-docs="${googleDocsPreviewAvailable}">${originalFilename}</div>
<% } else { %>
<p class="error">${errorMessage}</p>
<% } %>
</body></html>
