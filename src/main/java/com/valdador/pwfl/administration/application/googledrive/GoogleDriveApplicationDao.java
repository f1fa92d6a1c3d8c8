package com.valdador.pwfl.administration.application.googledrive;

import com.valdador.pwfl.support.EditableDao;

public interface GoogleDriveApplicationDao extends EditableDao<GoogleDriveApplication, String> {

}
