/*
 * Checks the class-file rewrite of Converter by building classes in memory with Javassist, passing
 * their bytes through Converter.rewriteClass and reading the result back. One test gives a class
 * with fields of three javax types and compares the field descriptors afterwards. The other gives
 * a class with no javax types and expects identical bytes.
 */
package com.valdador.plugin.framework.core.jakarta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.TreeSet;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.bytecode.ClassFile;

import org.junit.jupiter.api.Test;

/**
 * The rewrite the simulation class loader applies to class files inside Tomcat: javax servlet and
 * persistence types become jakarta ones, other types stay.
 */
class ConverterTest {

    @Test
    void javaxServletAndPersistenceTypesBecomeJakarta() throws Exception {
        // The true flag adds the system class path to the pool, so standard types resolve when the
        // fields are compiled.
        ClassPool pool = new ClassPool(true);
        // The javax types need not be on the class path: only their names go into the class file.
        pool.makeClass("javax.servlet.http.HttpServletRequest");
        pool.makeClass("javax.persistence.EntityManager");
        pool.makeClass("javax.annotation.Resource");
        CtClass ctClass = pool.makeClass("test.Legacy");
        ctClass.addField(CtField.make("javax.servlet.http.HttpServletRequest request;", ctClass));
        ctClass.addField(CtField.make("javax.persistence.EntityManager entityManager;", ctClass));
        ctClass.addField(CtField.make("javax.annotation.Resource resource;", ctClass));

        // The rewrite works on raw bytes, so it is tested apart from any class loader.
        byte[] converted = Converter.rewriteClass(ctClass.toBytecode(), "test.Legacy@1");

        ClassFile classFile = new ClassFile(new DataInputStream(new ByteArrayInputStream(converted)));
        TreeSet<String> descriptors = new TreeSet<>();
        // The descriptors go into a TreeSet so that the comparison ignores field order.
        classFile.getFields().forEach(field -> descriptors.add(field.getDescriptor()));
        // javax.annotation.Resource keeps its javax descriptor: only the servlet and persistence
        // packages move to jakarta.
        assertEquals(new TreeSet<>(java.util.List.of("Ljakarta/servlet/http/HttpServletRequest;",
                "Ljakarta/persistence/EntityManager;", "Ljavax/annotation/Resource;")), descriptors);
    }

    @Test
    void aClassWithoutJavaxTypesIsGivenBackUnchanged() throws Exception {
        CtClass ctClass = new ClassPool(true).makeClass("test.Plain");
        ctClass.addField(CtField.make("java.lang.String name;", ctClass));
        byte[] bytecode = ctClass.toBytecode();

        assertArrayEquals(bytecode, Converter.rewriteClass(bytecode, "test.Plain@1"));
    }
}
