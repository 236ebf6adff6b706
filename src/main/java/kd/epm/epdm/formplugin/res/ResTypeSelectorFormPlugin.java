/*
 * Backs a type picker list. Before binding, it installs a custom data provider on the list control
 * and filters rows to those flagged for_module, optionally narrowed by a "group" custom parameter.
 * When a page of rows is fetched, the provider fills each row's icon_url from the domain context
 * URL and the row number, and replaces the stored group code with its localized text. On the
 * "next" operation, exactly one selected row is mapped through ResourceTypeEnum to an edit form
 * id, which is returned to the parent view before this view closes.
 */
package kd.epm.epdm.formplugin.res;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.ResourceTypeEnum;
import kd.epm.epdm.common.enums.ResourceTypeGroupEnum;

public class ResTypeSelectorFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // One instance serves as both listener and provider: createListDataProvider hands the
        // instance itself back, so getData below feeds this list.
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(new resourceTypeDataProvider());

        // The for_module filter always applies, and the group filter is added only when the custom
        // parameter is present. For the DataModel group, rows are further limited to numbers
        // defined in ResourceTypeEnum, so that group lists only types the enum knows.
        QFilter qFilter = new QFilter("for_module", QCP.equals, Boolean.TRUE);
        String group = D.s(this.getView().getFormShowParameter().getCustomParam("group"));
        if (group != null){
            qFilter.and(new QFilter("group",QCP.equals,group));
            if (ResourceTypeGroupEnum.DataModel.value().equals(group)) {
                qFilter.and(new QFilter("number", QCP.in, Arrays.stream(ResourceTypeEnum.values()).map(ResourceTypeEnum::getNumber).collect(Collectors.toList())));
            }
        }
        billList.setFilter(qFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if ("next".equals(eventArgs.getOperateKey())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectResources = billList.getSelectedRows();
            // Selecting no rows, or several, ends in the error notification. In that case nothing
            // is returned and the view stays open.
            if (selectResources.size() == 1) {
                String number = selectResources.get(0).getNumber();
                ResourceTypeEnum resource = ResourceTypeEnum.get(number);
                // The parent receives only the edit form id looked up from the enum, not the
                // selected row itself.
                this.getView().returnDataToParent(resource.getEditFormId());
                this.getView().close();
            }else{
                getView().showErrorNotification(ResManager.loadKDString("请先选择一种类型。","ResTypeSelectorFormPlugin_1",
                        "epm-epbs-formplugin", new Object[0]));
            }
        }
    }

    static class resourceTypeDataProvider extends ListDataProvider implements CreateListDataProviderListener {

        public resourceTypeDataProvider() {
            super();
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (!rows.isEmpty()) {
                DynamicObject dynamicObject = rows.get(0);
                // The first row's entity type decides for the whole page whether icon_url is
                // filled, so the field is only written when the queried entity exposes it.
                if (dynamicObject.getDataEntityType().getProperties().containsKey("icon_url")) {
                    try {
                        this.setFieldData(rows);
                    } catch (UnknownHostException e) {
                        // The checked UnknownHostException from resolving the domain URL is
                        // rethrown as a business exception carrying the same message.
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
            return rows;
        }

        private void setFieldData(DynamicObjectCollection rows) throws UnknownHostException {
            String url = UrlService.getDomainContextUrl();
            for (DynamicObject row : rows) {
                // The icon path is the domain context URL, then the fixed logo folder, then the
                // row number with ".png" appended.
                row.set("icon_url", url + "/kingdee/isc/isc_res_type_logo/" + D.s(row.get("number") + ".png"));
                // The group field is overwritten in place with display text, so after this call
                // the row no longer holds the group code.
                row.set("group",ResourceTypeGroupEnum.get(row.getString("group")).loadKDString());
            }
        }

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            args.setListDataProvider(this);
        }
    }

}
