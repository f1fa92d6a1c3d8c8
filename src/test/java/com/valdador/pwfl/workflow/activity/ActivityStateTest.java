package com.valdador.pwfl.workflow.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.workflow.process.ProcessState;

import org.junit.jupiter.api.Test;

/**
 * Engine states as the views, finders and activity services read them: by the engine's state
 * text, by the state number of the engine tables, or by name.
 */
class ActivityStateTest {

	@Test
	void readsEngineTextNumberAndName() {
		assertEquals(ActivityState.RUNNING, ActivityState.getState("open.running"));
		assertEquals(ActivityState.SUSPENDED, ActivityState.getState("1000005"));
		assertEquals(ActivityState.NOT_STARTED, ActivityState.getState("not_started"));
		assertEquals(ActivityState.COMPLETED, ActivityState.getState(1000007L));
		assertEquals(ProcessState.ABORTED, ProcessState.getState("closed.aborted"));
		assertNull(ActivityState.getState((String) null));
	}

	@Test
	void unknownStateIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> ActivityState.getState("open"));
		assertThrows(IllegalArgumentException.class, () -> ProcessState.getState("done"));
	}

	@Test
	void onlyOpenStatesAreOpen() {
		assertTrue(ActivityState.isOpen(ActivityState.SUSPENDED));
		assertTrue(ActivityState.isOpen(1000003L));
		assertFalse(ActivityState.isOpen(ActivityState.TERMINATED));
		assertFalse(ActivityState.isOpen((ActivityState) null));
		assertTrue(ProcessState.isOpen(ProcessState.RUNNING));
		assertFalse(ProcessState.isOpen(ProcessState.COMPLETED));
	}
}
