/*
 * Drives the API test console form through the shared test host. It checks that the console lists
 * service methods in a tree, fills a parameter template when a node is picked, and then runs the
 * method with the run button, showing either its result or an error. Each test turns the dev-model
 * system property on before it runs. Both that property and the environment type are cleared
 * afterwards, so a test that changes them does not affect the next one.
 */
package kd.epm.epbs.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.epm.epbs.formplugin.HostTestSupport;

class ApiTestJobsTest extends HostTestSupport {

    /**
     * Key of the tree node for the int getter of parameter settings: the tests select this node
     * and expect the same text as the node's shown id.
     */
    private static final String GET_INT = "kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper.getInt(long,String)";

    @BeforeEach
    void devModel() {
        // Dev model is on by default, and outsideDevModelNoApiRuns switches it off inside its own
        // test.
        System.setProperty("epbs.devmodel", "true");
    }

    @AfterEach
    void devEnvironment() {
        System.clearProperty("kd.bos.env.type");
        System.clearProperty("epbs.devmodel");
    }

    /** The console behind its licence check, as the platform creates it after preOpenForm. */
    private void openConsole() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_apitest");
        // createView opens the form past the licence check, whereas the plain open command is
        // refused, as browseAndRunAnApi asserts before calling this.
        host.createView(parameter, null);
    }

    @Test
    void browseAndRunAnApi() {
        // The preset parameter has default 20, which the method run at the end of this test must
        // return.
        host.run("data epbs_preset_param {\"number\": \"PApiSize\", \"name\": \"页大小\", \"type\": 1, \"defaultparams\": \"20\"}");
        assertSaw(host.run("open epbs_apitest"), "refused: epbs_apitest");
        openConsole();
        List<String> tree = host.run("show");
        assertSaw(tree, "- 参数设置 (PARAM_SETTING)");
        assertSaw(tree, "- 整数参数 (" + GET_INT + ")");

        host.run("node treeviewap " + GET_INT);
        List<String> node = host.run("show");
        assertSaw(node, "methodname = getInt");
        assertSaw(node, "paramname=modelId");
        assertSaw(node, "\"number\":\"\"");
        assertSaw(node, "resptype=int");

        // With modelId 0 and number PApiSize, getInt answers the preset default, so the result
        // shows a cost line and 20.
        host.run("set paramvalue {\"modelId\": 0, \"number\": \"PApiSize\"}");
        host.run("item toolbarap bar_test");
        List<String> result = host.run("show");
        assertSaw(result, "jsonresult = cost:");
        assertSaw(result, "20");
    }

    @Test
    void anErrorOfTheMethodIsShown() {
        // A non-numeric default makes the int getter fail, and the console shows the error block
        // instead of a result.
        host.run("data epbs_preset_param {\"number\": \"PApiBad\", \"name\": \"坏值\", \"type\": 1, \"defaultparams\": \"abc\"}");
        openConsole();
        host.run("node treeviewap " + GET_INT);
        host.run("set paramvalue {\"modelId\": 0, \"number\": \"PApiBad\"}");
        host.run("item toolbarap bar_test");
        assertSaw(host.run("show"), "ERROR INFO:");
    }

    @Test
    void onlyAnnotatedMethodsRun() {
        openConsole();
        // The class and method are set by hand rather than picked from the tree, so the console
        // refuses to run them and the error names them.
        host.run("set classname java.lang.System");
        host.run("set methodname lineSeparator");
        host.run("set paramvalue {}");
        host.run("item toolbarap bar_test");
        assertSaw(host.run("show"), "ERROR INFO:java.lang.System.lineSeparator");
    }

    @Test
    void outsideDevModelNoApiRuns() {
        // Overrides the value set before each test: the run button shows as disabled and no cost
        // line appears.
        System.setProperty("epbs.devmodel", "false");
        host.run("data epbs_preset_param {\"number\": \"PApiOff\", \"name\": \"页大小\", \"type\": 1, \"defaultparams\": \"20\"}");
        openConsole();
        host.run("node treeviewap " + GET_INT);
        host.run("set paramvalue {\"modelId\": 0, \"number\": \"PApiOff\"}");
        host.run("item toolbarap bar_test");
        List<String> shown = host.run("show");
        assertSaw(shown, "bar_test disabled");
        assertFalse(shown.stream().anyMatch(l -> l.contains("cost:")));
    }

    @Test
    void noTreeInTheProductEnvironment() {
        // Product environment type hides the method tree; devEnvironment clears it after the test.
        System.setProperty("kd.bos.env.type", "Product");
        openConsole();
        assertFalse(host.run("show").stream().anyMatch(l -> l.contains("PARAM_SETTING")));
    }
}
