package com.valdador.pwfl.workflow.form.datachooser;


public interface DataChooserCaller {

}
