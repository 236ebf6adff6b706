// Stand-in for the Kingdee Cosmic platform: the data-transfer (.dts) import form; the uploaded file's main and referenced records are
// listed on parse (main_resources, ref_resources) and saved on btn_import (DtsImportOp), which tells how many.
package kd.bos.standin;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DtsImportPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        ((AttachmentPanel) getControl("attachmentpanel")).addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        getPageCache().put("dts_url", (String) ((Map<?, ?>) evt.getUrls()[0]).get("url"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("btn_import".equals(e.getOperateKey())) {
            getView().showSuccessNotification("导入成功" + e.getOperationResult().getSuccessPkIds().size() + "条数据。");
        }
        if (!"parse".equals(e.getOperateKey()) || getPageCache().get("dts_url") == null) {
            return;
        }
        JSONObject dts;
        try {
            dts = JSON.parseObject(new String(Files.readAllBytes(Paths.get(URI.create(getPageCache().get("dts_url")))), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        fill(dts.getJSONArray("main"), "main_");
        fill(dts.getJSONArray("refs"), "ref_");
        getView().updateView();
    }

    private void fill(JSONArray rows, String prefix) {
        DynamicObjectCollection entries = getModel().getEntryEntity(prefix + "resources");
        entries.clear();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DynamicObject entry = entries.addNew();
            entry.set(prefix + "res_pk", row.getString("id"));
            entry.set(prefix + "res_number", row.getString("number"));
            entry.set(prefix + "res_type", row.getString("entity"));
            entry.set(prefix + "res_data", row.toJSONString());
        }
    }
}
