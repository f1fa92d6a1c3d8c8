/*
 * Declares the operations on operation panels and their parameters: reading a panel by user or id,
 * creating and updating panels, listing user view data, and adding, changing, reading or deleting
 * parameters, which can also be listed by link id or view id.
 */
package com.valdador.pwfl.operationPanel;

import java.util.List;

public interface OperationPanelService {
    OperationPanelTableWrapper getOperationPanelForUser(String userId);
    OperationPanelTableWrapper getOperationPanel(Long id);
    void updateOperationPanel(Long id, OperationPanelTableWrapper operationPanel);
    long createOperationPanel(String user);
    List<UserViewDataDto> getUserViewData();
    void deleteParamsByDocClass(Long id);
    List<OperationPanelParameterTableWrapper> getOperationPanelParameters(Long id);
    OperationPanelParameterTableWrapper getOperationPanelParameter(Long id);
    void deleteParam(Long operationPanelId);
    long addParameter(OperationPanelParameterTableWrapper param);
    void changePanelParameter(Long id, OperationPanelParameterTableWrapper param);
    List<OperationPanelParameterTableWrapper> getOperationPanelParametersWithLinkId(Long linkId);
    List<OperationPanelParameterTableWrapper> getOperationPanelParametersWithViewId(Long viewId);
}
