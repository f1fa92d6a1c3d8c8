/*
 * Uses Javassist to rewrite classes of the Shark engine and DODS in the default ClassPool and then
 * define the rewritten classes. After SharkEngineManager.init, the XML interface is swapped for
 * LocalXmlInterface, and XML validation is switched off in the XMLInterfaceForJDK13 constructor.
 * StandardLogicalDatabase.getDriverProperty is routed through overriddenGetDriverProperty, which
 * substitutes the Oracle driver dependencies class above. SharkUtilities.synchronizeXPDLCache is
 * made to delegate to PlusworkflowXmlInterface. Each patch must run before its target class is
 * loaded, and running one twice fails because Javassist freezes a CtClass once toClass has been
 * called.
 */
package com.valdador.pwfl.xpdl;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.enhydra.dods.Common;

public class SharkOverwriteUtil {

    /**
     * Adds additional call after org.enhydra.shark.SharkEngineManager#init method.
     * In this call, the XmlInterface implementation is changed to LocalXmlInterface, the
     * PlusworkflowXmlInterface of a single node.
     */
    public static void overwriteSharkEngineManagerInit(Class<?> classPathClass) throws NotFoundException, CannotCompileException {
        ClassPool classPool = ClassPool.getDefault();
        // The class path of the given class lets the pool find the target classes through the
        // loader that loaded that class.
        ClassClassPath classPath = new ClassClassPath(classPathClass);
        classPool.insertClassPath(classPath); 
        CtClass sharkEngineManagerClass = classPool.get("org.enhydra.shark.SharkEngineManager");
        CtMethod initMethod = sharkEngineManagerClass.getDeclaredMethod("init");
        
        // insertAfter code runs only on a normal return from init. It assigns the manager's
        // xmlInterface field.
        initMethod.insertAfter("xmlInterface = new "+ LocalXmlInterface.class.getName() + "();");
        // Defining the class fails if a class with this name has already been loaded by the same
        // loader.
        sharkEngineManagerClass.toClass();
    }

    /**
     * Adds call that sets isValidationON flag to false in the XMLInterfaceForJDK13 constructor.
     */
    public static void overwriteXmlInterfaceConstructor(Class<?> classPathClass) throws NotFoundException, CannotCompileException {
        ClassPool classPool = ClassPool.getDefault();
        ClassClassPath classPath = new ClassClassPath(classPathClass);
        classPool.insertClassPath(classPath); 
        CtClass xmlInterfaceClass = classPool.get("org.enhydra.shark.xpdl.XMLInterfaceForJDK13");
        // Only the constructor at index 0 gets the change, so any other constructor keeps
        // validation as it was.
        CtConstructor constructor = xmlInterfaceClass.getConstructors()[0];
        constructor.insertAfter("this.isValidationON = false;");
        xmlInterfaceClass.toClass();
    }
    
    /**
     * Replaces the body of StandardLogicalDatabase#getDriverProperty so that it delegates
     * to {@link #overriddenGetDriverProperty(String, String, String)}.
     */
    public static void overwriteGetDriverPropertyMethod(Class<?> classPathClass) throws NotFoundException, CannotCompileException {
        ClassPool classPool = ClassPool.getDefault();
        ClassClassPath classPath = new ClassClassPath(classPathClass);
        classPool.insertClassPath(classPath); 
        CtClass standardLogicalDatabase = classPool.get("com.lutris.appserver.server.sql.standard.StandardLogicalDatabase");
        // The first overload named getDriverProperty is taken; $1 is its first parameter.
        CtMethod getDriverPropertyMethod = standardLogicalDatabase.getDeclaredMethods("getDriverProperty")[0];
        // The new body reads the instance's driverClassName and dbType fields and hands them to
        // the static method below.
        getDriverPropertyMethod.setBody("return " + SharkOverwriteUtil.class.getName() + ".overriddenGetDriverProperty($1, this.driverClassName, this.dbType);");        
        standardLogicalDatabase.toClass();
    }
    
    // Oracle driver dependencies are substituted with PlusWorkflowOracleDriverDependencies
    public static String overriddenGetDriverProperty(String paramName, String driverClassName, String dbType) {
        // For example, driver oracle.jdbc.OracleDriver with paramName DriverDependenciesClass
        // gives the key Drivers/oracle.jdbc.OracleDriver/DriverDependenciesClass.
        String key = "Drivers/" + driverClassName + "/" + paramName;
        String property = Common.getDodsConfProperty(key, dbType);
        // Matching is by substring, so any configured class name containing
        // OracleDriverDependencies is replaced. Null values and all other parameters pass through
        // unchanged.
        if (paramName.equals("DriverDependenciesClass") && property != null && property.contains("OracleDriverDependencies")) {
            return PlusWorkflowOracleDriverDependencies.class.getName();
        } else {
            return property;
        }
    }
    
    /**
     * Replaces the body of SharkUtilities.synchronizeXPDLCache so that it delegates
     * to PlusworkflowXmlInterface#synchronizePackages.
     */
    public static void overwriteSharkUtilities(Class<?> classPathClass) throws NotFoundException, CannotCompileException {
        ClassPool classPool = ClassPool.getDefault();
        ClassClassPath classPath = new ClassClassPath(classPathClass);
        classPool.insertClassPath(classPath); 
        // The cast throws ClassCastException at run time unless the engine's XML interface is a
        // PlusworkflowXmlInterface, such as the one installed by overwriteSharkEngineManagerInit.
        String synchronizeXpdlCacheMethodContent = "return ((com.valdador.pwfl.xpdl.PlusworkflowXmlInterface)org.enhydra.shark.SharkEngineManager.getInstance().getXMLInterface()).synchronizePackages($1);";
        CtClass sharkUtilitiesClass = classPool.get("org.enhydra.shark.SharkUtilities");
        CtMethod synchronizeXpdlCacheMethod = sharkUtilitiesClass.getDeclaredMethod("synchronizeXPDLCache");
        synchronizeXpdlCacheMethod.setBody(synchronizeXpdlCacheMethodContent);
        sharkUtilitiesClass.toClass();        
    }
}
