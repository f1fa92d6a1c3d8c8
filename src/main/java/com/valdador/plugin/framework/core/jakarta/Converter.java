package com.valdador.plugin.framework.core.jakarta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassMap;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;

import lombok.extern.slf4j.Slf4j;

/**
 * Rewrites class files built against the Java EE (javax) servlet and persistence APIs to their
 * Jakarta EE names, so they link inside a Jakarta container (Tomcat 10+).
 */
@Slf4j
public final class Converter {

    private static final Pattern JAVAX_TYPE = Pattern.compile("javax/(servlet|persistence)/[\\w/$]+");

    private Converter() {
    }

    /**
     * @param bytecode the class file
     * @param name     name of the class, for the log
     * @return the class file with every javax.servlet / javax.persistence type renamed to jakarta;
     *         the same bytes when it refers to none
     */
    public static byte[] rewriteClass(byte[] bytecode, String name) {
        try {
            ClassFile classFile = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytecode)));
            ConstPool constPool = classFile.getConstPool();
            ClassMap renames = new ClassMap();
            for (int i = 1; i < constPool.getSize(); i++) {
                if (constPool.getTag(i) == ConstPool.CONST_Utf8) {
                    Matcher matcher = JAVAX_TYPE.matcher(constPool.getUtf8Info(i));
                    while (matcher.find()) {
                        String type = matcher.group();
                        renames.put(type, "jakarta" + type.substring("javax".length()));
                    }
                }
            }
            if (renames.isEmpty()) {
                return bytecode;
            }
            log.debug("Converting {} types of {} to jakarta", renames.size(), name);
            classFile.renameClass(renames);
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytecode.length);
            classFile.write(new DataOutputStream(out));
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not convert class " + name, e);
        }
    }
}
