/*
 * Builds a dot-separated permission path such as system.admin.docclasses by chaining calls on one
 * mutable builder. Each call appends a fixed lower-case segment, or any value through custom.
 * Every chained method returns the same instance. build() returns the text so far without
 * resetting it, so later calls keep extending the same path. Segments follow call order, and
 * nothing checks that the resulting path is meaningful.
 */
package com.talrarex.database.authorization;

public class RightTreeBuilder {
    /**
     * Holds the whole path and is shared by all chained calls on this instance.
     */
    private final StringBuilder stringBuilder = new StringBuilder();

    public static RightTreeBuilder builder() {
        return new RightTreeBuilder();
    }

    /**
     * Can be called repeatedly, and each call returns the current text; a builder with no segments
     * returns an empty string.
     */
    public String build() {
        return stringBuilder.toString();
    }

    public RightTreeBuilder system() {
        append("system");
        return this;
    }

    public RightTreeBuilder admin() {
        append("admin");
        return this;
    }

    public RightTreeBuilder archive() {
        append("archive");
        return this;
    }

    public RightTreeBuilder workflow() {
        append("workflow");
        return this;
    }

    public RightTreeBuilder reports() {
        append("reports");
        return this;
    }

    public RightTreeBuilder plugins() {
        append("plugins");
        return this;
    }

    public RightTreeBuilder docClasses() {
        append("docclasses");
        return this;
    }

    public RightTreeBuilder links() {
        append("links");
        return this;
    }

    public RightTreeBuilder processes() {
        append("processes");
        return this;
    }

    public RightTreeBuilder view() {
        append("view");
        return this;
    }

    public RightTreeBuilder views() {
        append("views");
        return this;
    }

    public RightTreeBuilder history() {
        append("history");
        return this;
    }

    public RightTreeBuilder historyComments() {
        append("historycomments");
        return this;
    }

    public RightTreeBuilder processDashboard() {
        append("processdashboard");
        return this;
    }

    public RightTreeBuilder create() {
        append("create");
        return this;
    }

    public RightTreeBuilder read() {
        append("read");
        return this;
    }

    public RightTreeBuilder modify() {
        append("modify");
        return this;
    }

    public RightTreeBuilder delete() {
        append("delete");
        return this;
    }

    public RightTreeBuilder release() {
        append("release");
        return this;
    }

    public RightTreeBuilder calendar() {
        append("calendar");
        return this;
    }

    public RightTreeBuilder stats() {
        append("stats");
        return this;
    }

    public RightTreeBuilder userAccount() {
        append("useraccount");
        return this;
    }

    public RightTreeBuilder printing() {
        append("printing");
        return this;
    }

    public RightTreeBuilder process() {
        append("process");
        return this;
    }

    public RightTreeBuilder hideSystemDashboard() {
        append("hidesystemdashboard");
        return this;
    }

    public RightTreeBuilder processVisibility() {
        append("processvisibility");
        return this;
    }

    public RightTreeBuilder tasks() {
        append("tasks");
        return this;
    }

    public RightTreeBuilder showByLink() {
        append("showbylink");
        return this;
    }

    /**
     * The value is appended through String.valueOf, so null becomes the text null, and a value
     * containing dots adds several levels at once.
     */
    public RightTreeBuilder custom(Object value) {
        append(value);
        return this;
    }

    private void append(Object value) {
        // The separator is written only when something is already present, so
        // builder().system().admin() gives "system.admin" with no leading dot. An empty first
        // segment leaves the length at 0, so the next segment also gets no dot.
        if (stringBuilder.length() > 0) {
            stringBuilder.append(".");
        }
        stringBuilder.append(value);
    }
}
