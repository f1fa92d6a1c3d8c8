package com.valdador.pwfl.workflow.view;

public enum ViewEvaluatorForceSearchType {

}
