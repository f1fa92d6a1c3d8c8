/*
 * Holds the relative action paths used to build links; constants containing %s are format
 * templates that need their arguments supplied in order, for example String.format(MYVIEW, viewId,
 * searchId).
 */
package com.valdador.pwfl.favourites.workflow.support;

public abstract class UrlMapping {

		/** Actions **/
		public static final String TASKS = "ShowWorkListAction.do";
		public static final String TASK = TASKS + "?activityState=%s";
		public static final String PROCESSES = "ViewProcessesToStart.do";
		public static final String CREATE_PROCESSES = "CreateProcess.do";
		public static final String ARCHIVE = "ShowArchiveViews.do";
		/**
		 * Document classes share the archive page rather than having their own path.
		 */
		public static final String DOCCLASSES = ARCHIVE;
		public static final String DOCCLASS = "ShowIndexesForArchiveSearch.do?docclassId=%s";
		/**
		 * Links open the archive page on its document-links tab.
		 */
		public static final String LINKS = ARCHIVE + "?tab=DOCUMENT_LINKS";
		public static final String LINK = "ShowIndexesForLinkSearch.do?linkId=%s";
		public static final String MYVIEWS = "WorkflowViews.do";
		public static final String MYVIEW = "AdvanceProcessSearchView.do?viewId=%s&searchId=%s";
		public static final String REPORTS = "ShowReports.do";
		public static final String REPORT = "CreateSavedReport.do?reportId=%s";
		public static final String DYNAMIC_VIEW = "ProcessSearchView.do?processDefId=%s&viewType=%s";
		public static final String DASHBOARD = "UserDashboard.do?id=%s";
		public static final String CALENDAR = "Calendar.do?tab=%s";
}
