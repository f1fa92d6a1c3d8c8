package com.valdador.pwfl.util;

import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

/**
 * Sessions with the workflow engine (execution administrations and connections opened as a user or
 * as the engine's default administrator) and the names the engine settings give its columns.
 */
public final class SharkUtils {

    private SharkUtils() {
    }

    private static Properties sharkProperties() {
        return Shark.getInstance().getProperties();
    }

    /** A setting of the engine, without the quotes the configuration file may put around it. */
    private static String property(String key, String defaultValue) {
        String value = sharkProperties().getProperty(key);
        return value == null ? defaultValue : value.replaceAll("[\"]", "");
    }

    private static String administratorName() {
        return property("DEFAULT_ADMINISTRATOR_USERNAME", null);
    }

    private static String administratorPassword() {
        return property("DEFAULT_ADMINISTRATOR_PASSWORD", null);
    }

    /** An execution administration connected as the engine's default administrator. */
    public static ExecutionAdministration getExecutionAdministration() {
        return connect(administratorName(), administratorPassword());
    }

    /** An execution administration connected as the given user. */
    public static ExecutionAdministration createExecutionAdministration(String userName) {
        return connect(userName, userName.equals(administratorName()) ? administratorPassword() : null);
    }

    private static ExecutionAdministration connect(String userName, String password) {
        ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
        try {
            ea.connect(null, userName, password, "", "");
        } catch (BaseException | ConnectFailed e) {
            throw new IllegalStateException("Cannot connect to the workflow engine as " + userName, e);
        }
        return ea;
    }

    /**
     * A connection of the given user: processes it creates are requested by that user. NotEnabled
     * is the engine's refusal of a disabled process definition, which callers handle together.
     */
    public static SharkConnection createSharkConnection(String userName) throws BaseException, NotEnabled {
        SharkConnection connection = Shark.getInstance().getSharkConnection();
        String password = userName.equals(administratorName()) ? administratorPassword() : null;
        try {
            connection.connect(null, userName, password, "", "");
        } catch (ConnectFailed e) {
            throw new BaseException(e);
        }
        return connection;
    }

    /** A connection of the engine's default administrator. */
    public static SharkConnection getSharkConnection() throws BaseException, NotEnabled {
        return createSharkConnection(administratorName());
    }

    /** Name of the object id column of the engine tables (DatabaseManager.ObjectIdColumnName). */
    public static String getSharkIdColumn() {
        return property("DatabaseManager.ObjectIdColumnName", "objectid");
    }

    /** Name of the object version column of the engine tables (DatabaseManager.VersionColumnName). */
    public static String getSharkObjectValueColumn() {
        return property("DatabaseManager.VersionColumnName", "objectversion");
    }

    /** The engine's name of an activity state ("open.running", ...). */
    public static String getSharkState(ActivityState state) {
        return state.getStateText();
    }
}
