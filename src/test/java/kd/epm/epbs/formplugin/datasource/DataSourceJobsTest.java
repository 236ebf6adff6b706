/*
 * Tests the data-source form and list against an OlapServer started on a free port for each test,
 * which accepts user olap with one password. addDataSource goes through the list's add button and
 * the form, then leaves the list as the current view for the select, link and delete steps that
 * follow. The tests cover several cases: stored credentials differ from what was typed, and a
 * model reference locks editing or blocks deletion. They also cover the connection test and the
 * delete permission check. The server is stopped and the user-id property cleared after each test.
 */
package kd.epm.epbs.formplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.OlapServer;
import kd.epm.epbs.formplugin.HostTestSupport;

class DataSourceJobsTest extends HostTestSupport {

    private OlapServer olap;

    @BeforeEach
    void startOlap() throws IOException {
        // Port 0 lets the system choose a free port; getPort supplies it both to the form and to
        // the expected connect URL.
        olap = new OlapServer(Map.of("olap", "secret")).start(0);
    }

    @AfterEach
    void stopOlap() {
        olap.stop();
        // Cleared so the user id set in deleteNeedsTheDeletePermission does not carry over to
        // other tests.
        System.clearProperty("kd.bos.user.id");
    }

    private DynamicObject stored(String number) {
        return QueryServiceHelper.queryOne("epbs_datasource", "id,dataconnect,username,password", new QFilter("number", "=", number).toArray());
    }

    /** Adds a data source through the list's add button and its form. */
    private long addDataSource(String number, String password) {
        host.run("list epbs_datasource");
        assertSaw(host.run("item toolbarap btn_add"), "opened: epbs_datasource");
        host.run("set number " + number);
        host.run("set name 数据源" + number);
        host.run("set serveraddress 127.0.0.1");
        host.run("set port " + olap.getPort());
        host.run("set username olap");
        host.run("set password " + password);
        List<String> saved = host.run("item toolbarap baritemsave");
        assertSaw(saved, "closed: epbs_datasource");
        return stored(number).getLong("id");
    }

    @Test
    void addSaveAndOpenAgain() {
        long id = addDataSource("DS_ADD", "secret");
        DynamicObject ds = stored("DS_ADD");
        assertEquals("http://127.0.0.1:" + olap.getPort() + "/bos-olap-webserver/services/httpolap", ds.getString("dataconnect"));
        // The stored password and user name differ from the typed ones, yet reopening the form
        // shows the plain values.
        assertNotEquals("secret", ds.getString("password"));
        assertNotEquals("olap", ds.getString("username"));

        // link takes a row index, not an id, so the new record's position is found in the list's
        // query result.
        List<DynamicObject> rows = ((ListView) host.current()).getBillList().getListModel().getQueryResult().getCollection();
        int row = rows.indexOf(rows.stream().filter(r -> r.getLong("id") == id).findFirst().orElseThrow());
        List<String> opened = host.run("link number " + row);
        assertSaw(opened, "opened: epbs_datasource");
        List<String> form = host.run("show");
        assertSaw(form, "password = secret");
        assertSaw(form, "username = olap");
        assertFalse(form.stream().anyMatch(l -> l.contains("baritemsave disabled")));
    }

    @Test
    void aSourceUsedByAModelCannotBeEdited() {
        long id = addDataSource("DS_USED", "secret");
        // A model that references the source makes its edit form disable save and the password
        // field.
        host.run("data epbs_model {\"shownumber\": \"M_DS\", \"name\": \"引用体系\", \"srcappnum\": \"bcm\", \"datasource\": " + id + "}");
        host.run("open epbs_datasource status=edit pkId=" + id);
        List<String> form = host.run("show");
        assertSaw(form, "baritemsave disabled");
        assertSaw(form, "password disabled");
    }

    @Test
    void testConnection() {
        host.run("open epbs_datasource");
        // On a fresh empty form, the connection test stops at the required-fields tip.
        assertSaw(host.run("click baritemtest"), "tip: 必录项不能为空。");

        long id = addDataSource("DS_TEST", "secret");
        host.run("open epbs_datasource status=edit pkId=" + id);
        assertSaw(host.run("click baritemtest"), "success: 连接成功。");
        // With the server stopped, the same saved source now fails to connect.
        olap.stop();
        assertSaw(host.run("click baritemtest"), "tip: 连接失败。");
    }

    @Test
    void aWrongPasswordFailsTheConnection() {
        // The source is saved with a password the server does not accept, so the connection test
        // fails.
        long id = addDataSource("DS_PWD", "wrong");
        host.run("open epbs_datasource status=edit pkId=" + id);
        assertSaw(host.run("click baritemtest"), "tip: 连接失败。");
    }

    @Test
    void deleteFromTheList() {
        long id = addDataSource("DS_DEL", "secret");
        host.run("select billlistap " + id);
        // An unused source asks for confirmation; after yes, the row is gone from the table and
        // from the list.
        assertSaw(host.run("item toolbarap btn_del"), "confirm: 是否确认删除此数据源？");
        host.run("confirm yes");
        assertFalse(QueryServiceHelper.exists("epbs_datasource", new QFilter("id", "=", id).toArray()));
        assertFalse(host.run("show").stream().anyMatch(l -> l.contains("DS_DEL")));
    }

    @Test
    void aSourceInUseIsNotDeletedButItsModelsAreListed() {
        long id = addDataSource("DS_INUSE", "secret");
        host.run("data epbs_model {\"shownumber\": \"M_USE1\", \"name\": \"合并体系\", \"srcappnum\": \"bcm\", \"datasource\": " + id + "}");
        host.run("select billlistap " + id);
        List<String> lines = host.run("item toolbarap btn_del");
        // A source in use opens a tip grid instead of a confirmation, listing each referencing
        // model with its app type name, and the row is kept.
        assertSaw(lines, "opened: ebps_entrygridtip");
        List<String> tip = host.run("show");
        assertSaw(tip, "数据源被1个体系引用，不能删除！");
        assertSaw(tip, "tip[0]: number=M_USE1 apptype=合并报表 name=合并体系");
        assertTrue(QueryServiceHelper.exists("epbs_datasource", new QFilter("id", "=", id).toArray()));
    }

    @Test
    void deleteNeedsTheDeletePermission() {
        long id = addDataSource("DS_PERM", "secret");
        // User 2 lacks the delete right at first; after a permission row for this entity is added,
        // the same button reaches the confirmation.
        System.setProperty("kd.bos.user.id", "2");
        host.run("select billlistap " + id);
        assertSaw(host.run("item toolbarap btn_del"), "tip: 您没有删除数据源的操作权限。");
        host.run("data perm_userperm {\"user\": 2, \"app\": \"11H66HLOX4IC\", \"entity\": \"epbs_datasource\", \"permitem\": \"4715e1f1000000ac\"}");
        assertSaw(host.run("item toolbarap btn_del"), "confirm: 是否确认删除此数据源？");
    }
}
