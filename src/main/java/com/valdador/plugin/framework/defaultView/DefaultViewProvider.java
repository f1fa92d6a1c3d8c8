package com.valdador.plugin.framework.defaultView;

import java.util.List;

/**
 * Gives the default views a user may choose.
 */
public interface DefaultViewProvider {

    List<DefaultView> getDefaultViewsForUser(String userId);

}
