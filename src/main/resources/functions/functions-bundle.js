/* Browser side of the functions of CommonFunctions (web UI fragments FORM and HISTORY). The user interface that runs
   these scripts is not part of this back end; the server side evaluates the same functions in Java. */
