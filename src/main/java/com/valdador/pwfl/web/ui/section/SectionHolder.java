package com.valdador.pwfl.web.ui.section;

import org.springframework.stereotype.Component;

/**
 * The section (object of the page being built, e.g. a process) of the current request thread, kept
 * for the menu conditions evaluated while the page's menu is built.
 */
@Component
public class SectionHolder {

    private final ThreadLocal<Object> section = new ThreadLocal<>();

    public void save(Object section) {
        if (section == null) {
            this.section.remove();
            return;
        }
        this.section.set(section);
    }
}
