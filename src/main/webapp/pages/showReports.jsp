<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Report type selection (ShowReportsAction without "type"): private and public reports, and
     whether the user may create reports. --%>
<html><body>
<ul id="reportTypes">
<li data-shown="${ReportPrivate}"><a href="ShowReports.do?type=private">private</a></li>
<li data-shown="${ReportPublic}"><a href="ShowReports.do?type=public">public</a></li>
</ul>
<p id="canCreateReport">${canCreateRaport}</p>
</body></html>
