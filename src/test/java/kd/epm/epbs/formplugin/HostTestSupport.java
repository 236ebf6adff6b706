/*
 * Base for the form-plugin tests: each instance owns one form host and seeds it with two users, id
 * 1 an admin and id 2 not. Subclasses open lists by entity, assert that a text appears in the
 * host's output lines, and read a new id from the last data line.
 */
package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormHost;

/**
 * Opens forms in the form host as a user would; lists behind the licence check start after preOpenForm.
 */
public abstract class HostTestSupport {

    /**
     * JUnit makes a new test instance for each test by default, so each test gets its own host and
     * its own opened views.
     */
    protected final FormHost host = new FormHost();

    protected HostTestSupport() {
        host.run("data bos_user {\"id\": 1, \"number\": \"admin\", \"name\": \"管理员\", \"isadmin\": true}");
        host.run("data bos_user {\"id\": 2, \"number\": \"zhang\", \"name\": \"张三\"}");
    }

    protected FormView listBehindLicence(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return host.createView(parameter, null);
    }

    protected static void assertSaw(List<String> lines, String text) {
        assertTrue(lines.stream().anyMatch(l -> l.contains(text)), () -> "expected '" + text + "' in " + lines);
    }

    protected long newId(List<String> dataLines) {
        String line = dataLines.get(dataLines.size() - 1);
        // Parses the text after the last space, e.g. a last line ending in " 9001" gives 9001; an
        // empty list or a non-numeric tail throws.
        return Long.parseLong(line.substring(line.lastIndexOf(' ') + 1));
    }
}
