package com.valdador.pwfl.workflow.process.util;

public class ProcessBuilderDefinition {

}
