/*
 * Immutable holder for the page cache, the model cache and the dimension's number, name and member
 * tree model, which DimMemImportBasePlugin builds for template generation and header checks.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import kd.bos.form.IPageCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class ImportContext {

    private final IPageCache pageCache;
    public IPageCache getPageCache() {
        return this.pageCache;
    }

    private final EpbsModelCache modelCache;

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    private final String dimNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    private final String dimName;

    public String getDimName() {
        return dimName;
    }

    private final String memberModel;

    public String getMemberModel() {
        return memberModel;
    }

    /**
     * Stores values as given, with no null checks; in the plugin, memberModel is always the
     * dimension type's member tree model.
     */
    public ImportContext(IPageCache pageCache,
                         EpbsModelCache modelCache,
                         String dimNumber,
                         String dimName,
                         String memberModel) {
        this.pageCache = pageCache;
        this.modelCache = modelCache;

        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.memberModel = memberModel;
    }
}
