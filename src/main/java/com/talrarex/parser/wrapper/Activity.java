package com.talrarex.parser.wrapper;

/**
 * Klucz tlumaczenia zadania w definicji procesu.
 */
public class Activity extends XpdlKey {

	Activity(Process process, String activityDefId) {
		super(process, "activity", activityDefId);
	}

	public XpdlKey forActionButton(String actionName) {
		return new XpdlKey(this, "button", actionName);
	}

	/**
	 * Tabela (grid) zadania wskazana identyfikatorem.
	 */
	public XpdlKey forVariableSet(String variableSetId) {
		return new XpdlKey(this, "variableset", variableSetId);
	}

	/**
	 * Tabela (grid) zadania wskazana numerem kolejnym na formularzu.
	 */
	public XpdlKey forVariableSet(int variableSetNumber) {
		return new XpdlKey(this, "variableset", variableSetNumber);
	}
}
