package com.talrarex.util.classLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ladowarka klas systemu: laduje klasy aplikacji i wdrozen (zadania, datachoosery, skrypty)
 * po nazwie i wywoluje ich metody przez refleksje.
 */
public class PlusClassLoader extends ClassLoader {

	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
	static {
		PRIMITIVES.put("boolean", boolean.class);
		PRIMITIVES.put("byte", byte.class);
		PRIMITIVES.put("char", char.class);
		PRIMITIVES.put("short", short.class);
		PRIMITIVES.put("int", int.class);
		PRIMITIVES.put("long", long.class);
		PRIMITIVES.put("float", float.class);
		PRIMITIVES.put("double", double.class);
		PRIMITIVES.put("void", void.class);
	}

	public PlusClassLoader() {
		super(PlusClassLoader.class.getClassLoader());
	}

	/**
	 * Klasa o podanej nazwie; obsluguje tez typy proste ("int") i tablice ("[Ljava.lang.String;").
	 */
	public Class<?> forName(String className) throws ClassNotFoundException {
		Class<?> primitive = PRIMITIVES.get(className);
		if (primitive != null) {
			return primitive;
		}
		return Class.forName(className, true, this);
	}

	/**
	 * Jak forName: typy proste ("int") po nazwie, pozostale klasy przez ladowarke nadrzedna.
	 */
	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		Class<?> primitive = PRIMITIVES.get(className);
		return primitive != null ? primitive : super.loadClass(className);
	}

	/**
	 * Nazwy publicznych metod klasy; gdy includeInherited = false - tylko metod zadeklarowanych
	 * w samej klasie.
	 */
	public Set<String> getClassMethodNames(String className, boolean includeInherited) throws ClassNotFoundException {
		Class<?> clazz = forName(className);
		Method[] methods = includeInherited ? clazz.getMethods() : clazz.getDeclaredMethods();
		Set<String> names = new LinkedHashSet<String>();
		for (Method method : methods) {
			if (Modifier.isPublic(method.getModifiers())) {
				names.add(method.getName());
			}
		}
		return names;
	}

	/**
	 * Wywoluje publiczna metode klasy; dla metody niestatycznej tworzy instancje konstruktorem
	 * bezargumentowym.
	 */
	public Object executeClassMethod(String className, String methodName, Object[] args, Class<?>[] argTypes) {
		try {
			Class<?> clazz = forName(className);
			Method method = clazz.getMethod(methodName, argTypes);
			Object instance = Modifier.isStatic(method.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
			return method.invoke(instance, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException("Blad wykonania metody " + className + "." + methodName, cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Nie mozna wywolac metody " + className + "." + methodName, e);
		}
	}
}
