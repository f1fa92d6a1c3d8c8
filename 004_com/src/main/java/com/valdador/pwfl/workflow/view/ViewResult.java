package com.valdador.pwfl.workflow.view;

public class ViewResult {

}
