package com.valdador.pwfl.workflow.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.workflow.view.ViewResultAction.ViewResultActionType;

import org.junit.jupiter.api.Test;

/**
 * The actions offered on view rows (workflow/view/action) as the search builds them through
 * ViewResultAction's factories: the link to the Struts action and its confirmation.
 */
class ViewResultActionTest {

	@Test
	void openActivityFromViewLinksToProcesActivityWithViewAndAcceptanceSource() {
		ViewResultAction action = ViewResultAction.ofOpenActivity("proc_1", "act 2", 7L);

		assertEquals(ViewResultActionType.OpenActivity, action.getType());
		assertEquals("ProcesActivity.do?processKey=proc_1&activityId=act+2&viewId=7&acceptanceSource=view", action.getLink());
		assertNull(action.getConfirmationKey());
	}

	@Test
	void openActivityWithoutViewHasNoViewParameters() {
		assertEquals("ProcesActivity.do?processKey=p&activityId=a", ViewResultAction.ofOpenActivity("p", "a", null).getLink());
	}

	@Test
	void processHistoryLeavesOutBlankToken() {
		assertEquals("ShowProcessHistory.do?ProcessId=p", ViewResultAction.ofShowProcessHistory("p", " ").getLink());
		assertEquals("ShowProcessHistory.do?ProcessId=p&key=k%26x", ViewResultAction.ofShowProcessHistory("p", "k&x").getLink());
	}

	@Test
	void destructiveActionsAskForConfirmation() {
		assertEquals("Czy_na_pewno_chcesz_anulowac", ViewResultAction.ofAbortProcess("p").getConfirmationKey());
		assertEquals("Czy_na_pewno_chcesz_usunac", ViewResultAction.ofDeleteProcess("p").getConfirmationKey());
		assertEquals("Czy_na_pewno_chcesz_zawiesic", ViewResultAction.ofSuspendActivity("p", "a").getConfirmationKey());
		assertNull(ViewResultAction.ofAbortActivity("p", "a").getConfirmationKey());
		assertEquals("AbortActivity.do?ProcessId=p&ActivityId=a", ViewResultAction.ofAbortActivity("p", "a").getLink());
	}
}
