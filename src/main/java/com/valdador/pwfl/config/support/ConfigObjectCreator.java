package com.valdador.pwfl.config.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks public static method as object creator for Apache Commons Configuration
 * API. Method must take <b>single argument of type String</b> and can have any
 * return type (although matching to getter will be easiest with same return
 * type).<br>
 * <br>
 * Use this annotation with {@link ConversionPropertiesConfiguration}.<br>
 * <br>
 * For example Java enum can be created from <code>String native value</code>
 * property using <code>ConfigObjectCreator</code> annotation:
 * 
 * <pre>
 * // plusworkflow.properties
 * home.directory=/dir/dir/dir3
 * 
 * // name POJO
 * public class ProgramConfig {
 * 	private HomeDirectory homeDirectory;
 * 
 *  public HomeDirectory getHomeDirectory() {
 *  	return homeDirectory;
 *  }
 * }
 * 
 * // name HomeDirectory enum
 * public enum HomeDirectory {
 * 	NORTH(&quot;n&quot;), SOUTH(&quot;s&quot;), EAST(&quot;e&quot;), UNKNOWN(&quot;&quot;);
 * 
 * 	private String value;
 * 
 * 	private HomeDirectory(String value) {
 * 		this.value = value;
 * 	}
 * 
 * 	&#064;ConfigObjectCreator
 * 	public static HomeDirectory createFromValue(String adapterValue) {
 * 		return Stream.of(HomeDirectory.values()).filter(e -&gt; e.value.equals(adapterValue))
 * 				.findAny().orElse(UNKNOWN);
 * 	}
 * }
 * </pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigObjectCreator {

}
