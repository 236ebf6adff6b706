/*
 * Builds the rows of a system-permission report for one model, in either a per-user or a per-role
 * layout. query reads the model, users, roles and permission items from the filter, resolves the
 * model's source app into two app ids and a set of dimension types, then hands off to
 * querySysPermByUser or querySysPermByRole. Both paths query the permission entities into algo
 * DataSets, join and group them, and drop permissions that appear in perm_disfunperm for the same
 * user. checkCount enforces a row limit read from a parameter setting and keeps a running total in
 * resCount across the steps of one build. GroupConcat joins grouped strings with SEPARATOR.
 */
package kd.epm.epbs.formplugin.permission.fun;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.PermCtrlTypeEnum;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class EpbsSystemPermData extends AbstractReportListDataPlugin {

    private static final Log log = LogFactory.getLog(EpbsSystemPermData.class);

    private static final String DIM_DM_MODEL = "DIM_DM_MODEL";

    private static final String DIM_EPM_MODEL = "DIM_EPM_MODEL";

    private static final String DM_MODEL = "fidm_model";


    /**
     * Used as the algo key for every queryDataSet call in this class.
     */
    private final String algoKey = this.getClass().getName();

    private static final String ID = "id";
    private static final String ISBYUSER = "isbyuser";
    private static final String MODEL = "model";
    private static final String USERS = "users";

    private static final String APPID = "appid";

    private static final String USERNUMBER = "usernumber";
    private static final String USERID = "userid";
    private static final String USERNAME = "username";
    private static final String ENTITYNAME = "entityname";
    private static final String PERMITEMID = "permitemid";
    private static final String PERMITEMNAME = "permitemname";
    private static final String SOURCEROLE = "sourcerole";
    private static final String TEMPID = "tempid";
    private static final String SOURCEUSERNAME = "sourceusername";
    private static final String ROLEREMARK = "roleremark";
    private static final String ROLENUMBER = "rolenumber";
    private static final String ROLENAME = "rolename";
    private static final String ROLEID = "roleid";
    private static final String DIMTYPE = "dimtype";
    private static final String BIZAPP ="bizapp";
    private static final String ORG ="org";
    private static final String USER_ID ="user.id";
    private static final String PERMITEM_ID ="permitem.id";
    private static final String PERM_DISFUNPERM = "perm_disfunperm";
    private static final String ISDISABLED ="isdisabled";
    private static final String SOURCEUSERNUMBER ="sourceusernumber";
    private static final String MODELNUMBER ="modelnumber";
    private static final String ROLE_ID = "role.id";
    private static final String ROLEPERM_BIZAPP = "roleperm.bizapp";
    private static final String ROLE_BIZDOMAIN = "role.bizdomain";
    private static final String PERM_USERROLE = "perm_userrole";
    private static final String PERM_ROLEPERM = "perm_roleperm";

    private static final String PERMITEMSEL = "permitemsel";
    private static final String ROLES = "roles";
    private static final String PERM_USERPERM = "perm_userperm";
    private static final String ENTRYENTITY_BIZAPP = "entryentity.bizapp";

    private static final String SEPARATOR = ";\n";
    private static final String BYUSER = "byuser";

    
    /**
     * Rewrites permitemid for display as "entitynumber (id)"; within the same select the
     * right-hand permitemid still refers to the raw input column.
     */
    private static final String PERMITEMIDEXPRESSION = "entitynumber+' '+'('+permitemid+')' as permitemid";
    /**
     * Role-mode join key built from raw columns, e.g. userid 100, entitynumber bd_a, permitemid P1
     * gives "100_bd_a_P1"; the disfunperm query builds it with the same expression, so the keys
     * line up.
     */
    private static final String TEMPIDEXPRESSION = "cast(userid as String)+'_'+entitynumber+'_'+permitemid as tempid";
    /**
     * Yields "rolenumber:starttime", or an empty string when starttime is null, so that a later
     * concatenation still gets one entry per role.
     */
    private static final String START_TIME_EXPRESSION = "case when starttime is null then '' else rolenumber+':' +cast(starttime as String) end as rolestarttime";
    private static final String END_TIME_EXPRESSION = "case when endtime is null then '' else rolenumber+':' + cast(endtime as String) end as roleendtime";

    private static final String ROLE_START_TIME = "rolestarttime";

    private static final String ROLE_END_TIME = "roleendtime";

    private static final String START_TIME = "starttime";

    private static final String END_TIME = "endtime";

    /**
     * Starts unbounded and is replaced on each checkCount call by the parameter value, when that
     * value parses.
     */
    private int maxCount = Integer.MAX_VALUE;
    /**
     * Running total of rows that checkCount was told to add; it is compared with maxCount after
     * each addition.
     */
    private int resCount = 0;

    /**
     * Reads a boolean flag from the parameters of the "base" app at the root org; an empty or
     * missing parameter map gives false.
     */
    private boolean getSystemParam(String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(AppMetadataCache.getAppInfoByNumber("base").getId());
        appParam.setViewType("15");
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // The value is read through toString and Boolean.parseBoolean, so only the text "true" (in
        // any letter case) gives true.
        return MapUtils.isNotEmpty(paramMap) && Boolean.parseBoolean(paramMap.get(key).toString());
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        // A model id of 0 ends the query with a data set that has no columns and no rows.
        long modelId = filterInfo.getDynamicObject(MODEL).getLong(ID);
        if(modelId == 0) return returnEmptyDataSet();

        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(USERS);
        // A null list means the filter was left empty; the query methods then leave out that
        // condition instead of matching nothing.
        List<Long> userIds = null;
        if(users != null && !users.isEmpty()) {
            userIds = getIdList(users);
        }

        DynamicObjectCollection roles = filterInfo.getDynamicObjectCollection(ROLES);
        List<String> roleIds = null;
        if(roles != null && !roles.isEmpty()){
            roleIds = getIdStirngList(roles);
        }
        DynamicObjectCollection permitemsels = filterInfo.getDynamicObjectCollection(PERMITEMSEL);
        List<String> permIds = null;
        if(permitemsels != null && !permitemsels.isEmpty()){
            permIds = getIdStirngList(permitemsels);
        }

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_model","shownumber,srcappnum", new QFilter[]{new QFilter("id", "=", modelId)});
        String modelShowNumber = "";
        String appNum = "";
        if (dynamicObject != null) {
            modelShowNumber = dynamicObject.getString("shownumber");
            // A BG source app is treated as the EB app for the permission lookup; any other source
            // app number is used as it stands.
            appNum = AppTypeEnum.BG.getAppNum().equals(dynamicObject.getString("srcappnum")) ? AppTypeEnum.EB.getAppNum() : dynamicObject.getString("srcappnum");
        }
        String isbyuser = (String)queryParam.getCustomParam().get(ISBYUSER);
        if(filterInfo.getDynamicObject(MODEL) == null) return null;

        List<String> appIds = new ArrayList<>();
        // Permissions are searched in two apps: the EPBS app itself and the model's source app.
        appIds.add(AppMetadataCache.getAppInfoByNumber(AppTypeEnum.EPBS.getAppNum()).getId());
        appIds.add(AppMetadataCache.getAppInfoByNumber(appNum).getId());

        // Each permission type is matched both by its enum name and by its business object id, so
        // records stored either way are found. The EPBS model type is always included, plus
        // exactly one of the BCM, DM or EPM model types, chosen by the kind of source app.
        List<String> dimTypes = new ArrayList<>();
        dimTypes.add(PermCtrlTypeEnum.DIM_EPBS_MODEL.name());
        dimTypes.add(PermCtrlTypeEnum.DIM_EPBS_MODEL.getBizObjectId());
        if(AppTypeEnum.isCMApp(appNum)){
            dimTypes.add(PermCtrlTypeEnum.DIM_BCM_MODEL.name());
            dimTypes.add(PermCtrlTypeEnum.DIM_BCM_MODEL.getBizObjectId());
        } else if(AppTypeEnum.isFarApp(appNum)) {
            dimTypes.add(PermCtrlTypeEnum.DIM_DM_MODEL.name());
            dimTypes.add(PermCtrlTypeEnum.DIM_DM_MODEL.getBizObjectId());
        }else {
            dimTypes.add(PermCtrlTypeEnum.DIM_EPM_MODEL.name());
            dimTypes.add(PermCtrlTypeEnum.DIM_EPM_MODEL.getBizObjectId());
        }

        // Only the exact custom parameter value "byuser" selects the per-user layout; any other
        // value, including null, gives the per-role layout.
        if(StringUtils.equals(BYUSER, isbyuser)) {
            return querySysPermByUser(modelId,userIds, permIds, appIds, modelShowNumber, dimTypes);
        }else {
            return querySysPermByRole(modelId, roleIds, permIds, appIds, modelShowNumber, dimTypes);
        }
    }

    /**
     * Result columns are user, permission item, sourcerole (roles or the direct-grant label,
     * joined by SEPARATOR) and, when the validity parameter is on, the role start and end times.
     * Rows come from three sources: direct grants, role grants and disabled permissions, taken in
     * that order.
     */
    private DataSet querySysPermByUser(Long modelId, List<Long> userIds, List<String> permIds, List<String> appIds,
                                       String modelShowNumber, List<String> dimTypes) {
        DataSet result = null;
        QFilter directPermFilter = new QFilter(DIMTYPE, "in", dimTypes);
        directPermFilter.and(ENTRYENTITY_BIZAPP,"in",appIds);
        // Direct grants are stored with the model id in org, so only grants on this model are
        // read.
        directPermFilter.and(ORG+".id","=",modelId);
        if(userIds != null && !userIds.isEmpty())
            directPermFilter.and(USER_ID,"in",userIds);
        if(permIds != null && !permIds.isEmpty())
            directPermFilter.and("entryentity.permitem.id","in",permIds);
        String userPermSelectFields = "id,org.id as sysid,user.id as userid,user.name as username,user.number" +
                " as usernumber,entryentity.entitytype.name as entityname," +
                "entryentity.permitem.name as permitemname,entryentity.entitytype.number as entitynumber," +
                "entryentity.permitem.id as permitemid";
        // Duplicates are removed before PERMITEMIDEXPRESSION reformats permitemid, so two rows
        // that differ only in the record id are still both kept.
        try (DataSet userPermDataSet = QueryServiceHelper.queryDataSet(algoKey, PERM_USERPERM, userPermSelectFields,
                new QFilter[]{directPermFilter}, null)
                .distinct()
                .select(USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, PERMITEMIDEXPRESSION)) {
            // Direct rows count toward resCount, so a limit of 1000 with 600 direct rows leaves
            // room for 400 more rows from later steps.
            this.checkCount(userPermDataSet, Boolean.TRUE);
            // Direct grants get a constant localized label in sourcerole, where role rows carry
            // their role number.
            result = userPermDataSet.addField(ResManager.loadKDString("'直接授权'","EpbsSystemPermData_1","epm-epbs-formplugin", new Object[0]), SOURCEROLE);
            result = result.select(USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE, PERMITEMID);
        }
        QFilter userRoleFilter = new QFilter(DIMTYPE, "in", dimTypes);
        userRoleFilter.and(ROLE_BIZDOMAIN,"in",appIds);
        // Only enabled roles are kept; the filter value is the text "1".
        userRoleFilter.and("role.enable", "=", "1");
        userRoleFilter.and(ORG,"=",modelId);
        if(userIds != null)
            userRoleFilter.and(USER_ID,"in",userIds);
        DataSet userRoleDetail = null;
        String userRoleSelectFields = "id,role.id as roleid,role.name as rolename," +
                "role.number as rolenumber,user.id as userid,user.name as username," +
                "user.number as usernumber,starttime,endtime";
        // userRole is used twice: once through copy() to collect role ids, and again in the join
        // below.
        try (DataSet userRole = QueryServiceHelper.queryDataSet(algoKey, PERM_USERROLE, userRoleSelectFields,
                new QFilter[]{userRoleFilter},
                null)
                .select("id", ROLEID, "rolenumber", "userid", "username", USERNUMBER, START_TIME, END_TIME);) {
            Set<String> rolesIdSet = new HashSet<>();
            for (Row row : userRole.copy()) {
                rolesIdSet.add(row.getString(ROLEID));
            }
            // When the user has no roles, the role permission query is skipped and userRoleDetail
            // stays null, so only direct grants remain.
            if(!rolesIdSet.isEmpty()){
                // Checks the number of distinct roles against the limit without adding it to
                // resCount.
                this.checkCount(rolesIdSet.size(), Boolean.FALSE);
                QFilter roleDetailFilter = new QFilter(ROLEID, "in", rolesIdSet);
                roleDetailFilter.and(ROLEPERM_BIZAPP, "in", appIds);
                if (permIds != null)
                    roleDetailFilter.and("roleperm.permitem.id", "in", permIds);
                String rolePermSelectFields = "id,roleperm.entity.name as entityname," +
                        "roleperm.permitem.name as permitemname,roleperm.permitem.id" +
                        " as permitemid,roleperm.entity.number as entitynumber," +
                        "roleid";
                try (DataSet rolePermDetail = QueryServiceHelper.queryDataSet(algoKey, PERM_ROLEPERM
                        , rolePermSelectFields,
                        new QFilter[]{roleDetailFilter}, null)) {
                    // The inner join keeps only role permissions whose roleid appears in the
                    // user's role assignments. finish() closes the join before distinct and the
                    // final select fix the column order used by the union below.
                    userRoleDetail = userRole
                            .select(USERID, USERNAME, USERNUMBER
                                    , "rolenumber", ROLEID, START_TIME, END_TIME)
                            .join(rolePermDetail, JoinType.INNER)
                            .on(ROLEID, ROLEID)
                            .select(USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME,
                                    "rolenumber as sourcerole", PERMITEMIDEXPRESSION
                                    , START_TIME_EXPRESSION
                                    , END_TIME_EXPRESSION)
                            .finish()
                            .distinct()
                            .select(USERID, USERNAME, USERNUMBER, ENTITYNAME,
                                    PERMITEMNAME, SOURCEROLE, PERMITEMID, ROLE_START_TIME, ROLE_END_TIME);
                }

            }

        }
        // Role rows are merged only if the role join produced at least one row.
        if (userRoleDetail != null){
            int mCount = userRoleDetail.copy().count(USERID, false);
            if(mCount > 0) {
                this.checkCount(mCount,Boolean.TRUE);
                // Direct rows get empty start and end time columns, in the same position as in
                // userRoleDetail, so that union sees the same column layout.
                result = result.addField("\"\"", ROLE_START_TIME);
                result = result.addField("\"\"", ROLE_END_TIME);
                // Grouping by user and permission turns one direct row plus role rows for the same
                // permission into one row. For example, a direct grant and role R1 with no start
                // time give sourcerole "label;\nR1" and rolestarttime ";\n" (empty plus separator
                // plus empty).
                result = result
                        .union(userRoleDetail)
                        .groupBy(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME,PERMITEMID})
                        .agg(new GroupConcat(SEPARATOR), SOURCEROLE, SOURCEROLE)
                        .agg(new GroupConcat(SEPARATOR) ,ROLE_START_TIME ,ROLE_START_TIME)
                        .agg(new GroupConcat(SEPARATOR) ,ROLE_END_TIME ,ROLE_END_TIME)
                        .finish()
                        .select(USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE, PERMITEMID,
                                ROLE_START_TIME, ROLE_END_TIME);
            }
        }

        // Disabled permissions are looked up with the same type, app and model limits as the
        // grants, and with the user and permission filters when these were given.
        QFilter disfunFilter = new QFilter(DIMTYPE, "in", dimTypes);
        disfunFilter.and(BIZAPP, "in", appIds);
        disfunFilter.and(ORG, "=", modelId);
        if(userIds != null)
            disfunFilter.and(USER_ID,"in",userIds);
        if (permIds != null)
            disfunFilter.and(PERMITEM_ID,"in",permIds);
        String disfunPermSelectFields = "id,user.id as userid," +
                "user.name as username,user.number as usernumber,entitytype.name as entityname,permitem.name as permitemname,entitytype.number as entitynumber,permitem.id as permitemid";
        try (DataSet disfunPerm = QueryServiceHelper.queryDataSet(algoKey, PERM_DISFUNPERM,
                disfunPermSelectFields
                , new QFilter[]{disfunFilter}, "")
                .distinct()
                .select(ID, USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, PERMITEMIDEXPRESSION,
                        "cast(userid as String)+'_'+entitynumber+' '+'('+permitemid+')' as tempid")
                .addField("1", ISDISABLED)){
            int mCount = disfunPerm.copy().count("id", false);
            if(mCount > 0) {
                this.checkCount(mCount,Boolean.TRUE);
                // The time columns may already exist from the role branch; they are added here
                // only when it was skipped, so the select below finds them.
                if (!Lists.newArrayList(result.getRowMeta().getFieldNames()).contains(ROLE_START_TIME)) {
                    result = result.addField("\"\"", ROLE_START_TIME);
                    result = result.addField("\"\"", ROLE_END_TIME);
                }
                result = result.select(USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME,
                        SOURCEROLE, PERMITEMID, "cast(userid as String)+'_'+permitemid as tempid", ROLE_START_TIME, ROLE_END_TIME);
                // The left join attaches isdisabled to each granted row by user and permission,
                // and the filter then removes rows whose isdisabled is 1.
                result = result
                        .leftJoin(disfunPerm)
                        .on(TEMPID, TEMPID)
                        .select(USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE, PERMITEMID, TEMPID, ISDISABLED, ROLE_START_TIME,ROLE_END_TIME)
                        .finish()
                        .filter(ISDISABLED + "<>1");
            }
        }



        // The model show number is added as a string-literal constant column on every row; when
        // the model was not found it is the empty string.
        result = result.addField(String.format("\"%s\"",modelShowNumber),MODELNUMBER);

        //系统参数：控制是否显示有效期字段
        if(!getSystemParam("enablepermvalidatetime")){
            // The field names are read once, before either removal, and both checks use that list.
            List<String> fields = Lists.newArrayList(result.getRowMeta().getFieldNames());
            if(fields.contains(ROLE_START_TIME)) result = result.removeFields(new String[]{ROLE_START_TIME});
            if(fields.contains(ROLE_END_TIME)) result = result.removeFields(new String[]{ROLE_END_TIME});
        }

        return result;
    }

    /**
     * Result rows hold one role and one permission, with the users holding that role joined by
     * SEPARATOR in sourceusername and sourceusernumber. The role assignments are read first, and
     * the user ids found there limit the disabled-permission lookup.
     */
    private DataSet querySysPermByRole(Long modelId, List<String> roleIds, List<String> permIds,
                                       List<String> appIds, String modelShowNumber, List<String> dimTypes) {
        // Role assignments use the same type, app, enabled and model limits as the user path,
        // narrowed to the chosen roles when there are any.
        QFilter userRoleFilter = new QFilter(DIMTYPE, "in", dimTypes)
                .and(ROLE_BIZDOMAIN,"in",appIds)
                .and("role.enable", "=", "1")
                .and(ORG,"=",modelId);

        if(roleIds != null)
            userRoleFilter.and(ROLE_ID,"in",roleIds);

        // Role permissions are not limited by model here; they reach the model only through the
        // inner join with role assignments.
        QFilter roleDetailFilter = new QFilter(ROLEPERM_BIZAPP, "in", appIds);
        if(roleIds != null)
            roleDetailFilter.and(ROLEID,"in",roleIds);
        if(permIds != null)
            roleDetailFilter.and("roleperm.permitem.id","in",permIds);
        DataSet result = null;
        Set<Long> userIds = new HashSet<>();
        String userRoleSelectFields = "id,role.id as roleid,role.name as rolename," +
                "role.number as rolenumber,role.remark as roleremark,user.id as userid,user.name as username," +
                "user.number as usernumber";
        try (DataSet userRole = QueryServiceHelper.queryDataSet(algoKey, PERM_USERROLE, userRoleSelectFields,
                new QFilter[]{userRoleFilter},
                null)
                .select(USERID , "username as sourceusername", "usernumber as sourceusernumber", "rolename", "rolenumber", ROLEID, ROLEREMARK);
             DataSet rolePermDetail = QueryServiceHelper.queryDataSet(algoKey, PERM_ROLEPERM,
                "id,roleperm.entity.name as entityname,roleperm.permitem.name as permitemname,roleperm.permitem.id as permitemid," +
                        "roleperm.entity.number as entitynumber,roleid",new QFilter[]{roleDetailFilter} , null)) {
            // Collects the distinct users who hold a matching role; their count is checked against
            // the limit but not added to resCount.
            for (Row row : userRole.copy()) {
                userIds.add(row.getLong("userid"));
            }
            this.checkCount(userIds.size(), Boolean.FALSE);

            // Each row pairs a user with one permission granted through one role. tempid uses raw
            // values, so it is comparable with the disabled-permission key.
            DataSet userRoleDetail = userRole
                    .join(rolePermDetail, JoinType.INNER)
                    .on(ROLEID, ROLEID)
                    .select(USERID, SOURCEUSERNAME,SOURCEUSERNUMBER
                            , ROLEID, ROLENAME , ROLENUMBER, ROLEREMARK , ENTITYNAME ,  PERMITEMNAME , PERMITEMIDEXPRESSION, TEMPIDEXPRESSION)
                    .finish()
                    .distinct();
            // Counts the joined rows against the limit without adding them to the total.
            this.checkCount(userRoleDetail, Boolean.FALSE);
            result = userRoleDetail;
        }

        QFilter disFunFilter = new QFilter(DIMTYPE, "in", dimTypes).and(BIZAPP, "in", appIds);
        if(modelId != 0)
            disFunFilter.and(ORG, "=", modelId);
        // When the role query found no users, no user condition is added, so disabled permissions
        // of all users in the model and apps are read.
        if(!userIds.isEmpty())
            disFunFilter.and(USER_ID,"in",userIds);
        if(permIds != null)
            disFunFilter.and(PERMITEM_ID,"in",permIds);
        String disFunPermSelectFields = "id,user.id as userid," +
                "user.name as username,user.number as usernumber,entitytype.name as entityname,permitem.name as permitemname,entitytype.number as entitynumber,permitem.id as permitemid";
        try (DataSet disfunPerm = QueryServiceHelper.queryDataSet(algoKey, PERM_DISFUNPERM, disFunPermSelectFields, new QFilter[]{disFunFilter}, "")
                .distinct()
                .select(USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, PERMITEMIDEXPRESSION, TEMPIDEXPRESSION)
                .addField("1", ISDISABLED)) {
        int mCount = disfunPerm.copy().count(USERID, true);
        if(mCount > 0) {
            this.checkCount(mCount,Boolean.TRUE);
            // Narrows result to the columns the join select below expects, keeping tempid for
            // matching.
            result = result.select(USERID, SOURCEUSERNAME,SOURCEUSERNUMBER
                    , ROLENAME, ROLEID, ROLENUMBER, ROLEREMARK , ENTITYNAME ,  PERMITEMNAME , PERMITEMID,TEMPID);
            // Rows whose user and permission match a disabled record carry isdisabled 1 and are
            // filtered out.
            result = result
                    .leftJoin(disfunPerm)
                    .on(TEMPID, TEMPID)
                    .select(USERID, SOURCEUSERNAME,
                            SOURCEUSERNUMBER, ROLEID, ROLENAME ,
                            ROLENUMBER, ROLEREMARK , ENTITYNAME ,
                            PERMITEMNAME , PERMITEMID,TEMPID,"roleid+'_'+permitemid as newtempid",
                            ISDISABLED)
                    .finish().
                    filter(ISDISABLED + "<>1");
        }
    }

        // distinct runs first, so a user who gets the same permission through the same role twice
        // appears once in the concatenated user list.
        result = result.distinct()
                .groupBy(new String[]{ROLENAME, ROLENUMBER, ROLEREMARK,
                        ENTITYNAME, PERMITEMNAME, PERMITEMID})
                .agg(new GroupConcat(SEPARATOR), SOURCEUSERNAME, SOURCEUSERNAME)
                .agg(new GroupConcat(SEPARATOR), SOURCEUSERNUMBER, SOURCEUSERNUMBER)
                .finish()
                .addField("\""+modelShowNumber+"\"",MODELNUMBER);
        return result;
    }

    /**
     * Returns a data set with no columns and no rows, under the same algo key name as the queries.
     */
    private DataSet returnEmptyDataSet() {
        List<Object[]> coll = new ArrayList<>();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[0], new DataType[0]);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * Reads each object's id as a long, in collection order; duplicates are kept.
     */
    private List<Long> getIdList(DynamicObjectCollection objList) {
        List<Long> idList = new ArrayList<>(objList.size());
        for (DynamicObject object : objList) {
            idList.add(object.getLong(ID));
        }
        return idList;
    }

    /**
     * Same as getIdList, but the ids are read as strings for filters on string-valued id fields.
     */
    private List<String> getIdStirngList(DynamicObjectCollection objList) {
        List<String> idList = new ArrayList<>(objList.size());
        for (DynamicObject object : objList) {
            idList.add(object.getString(ID));
        }
        return idList;
    }

    /**
     * Counts a copy of ds on its first field, so ds itself can still be used afterwards. A data
     * set with no columns is not checked at all.
     */
    private void checkCount(DataSet ds,boolean isAdd){
        RowMeta rowMeta = ds.getRowMeta();
        if(rowMeta.getFields().length > 0) {
            int count = ds.copy().count(ds.getRowMeta().getField(0).getName(), false);
            checkCount(count, isAdd);
        }
    }

    /**
     * Throws when a single count exceeds the limit, and again when the running total passes it
     * after an addition. With a limit of 1000, a call with count 1200 fails at once, while calls
     * adding 600 and then 500 fail on the second call with total 1100.
     */
    private void checkCount(int count,boolean isAdd){
        // The limit is reloaded on every check, so a changed parameter applies from the next check
        // on.
        this.maxCountHandler();
        if(count > this.maxCount)
            this.throwCountOutErr(count, this.maxCount);
        if(isAdd) this.resCount += count;
        if(resCount > this.maxCount)
            this.throwCountOutErr(this.resCount, this.maxCount);
    }

    private void maxCountHandler() {

        // The pattern allows digits only; an empty value never reaches it because of the
        // isNotEmpty check.
        Pattern pattern = Pattern.compile("[0-9]*");
        String textCfg = ParamSettingServiceHelper.getString(0L, "PSystemPermReportLimit");
        if(StringUtils.isNotEmpty(textCfg)) {
            Matcher isNum = pattern.matcher(textCfg);
            if(isNum.matches()) {
                // A value made only of digits can still be too large for an int, e.g.
                // "9999999999". parseInt then throws; the error is logged and the previous
                // maxCount stays.
                try {
                    this.maxCount = Integer.parseInt(textCfg);
                } catch (Exception e) {
                    log.error("字符串参数强转Integer数字错误，请检查参数内容：" + e.getMessage());
                }
            } else {
                log.error("参数内容包含非数字");
            }
        }
    }

    /**
     * Always throws; the message gives the count that was reached and the limit.
     */
    private void throwCountOutErr(int resCount,int maxCount){
        throw new KDBizException(String.format(ResManager.loadKDString("权限分配记录过多,请添加查询条件查询。(当前:%1$s,限制:%2$s)", "EpbsSystemPermData_2", "epm-epbs-formplugin", new Object[0]), resCount, maxCount));
    }

    /**
     * Accumulates strings with a leading separator on each value and removes the first separator
     * when the result is read.
     */
    static class GroupConcat extends CustomAggFunction<String> {

        private String separator;

        /**
         * The separator is fixed for the life of the instance; this class passes SEPARATOR.
         */
        public GroupConcat(String separator) {
            super("group_concat", DataType.StringType);
            this.separator = separator;
        }

        @Override
        public String newAggValue() {
            return "";
        }

        @Override
        public String addValue(String aggValue, Object value) {
            // Adding "R1" then "R2" to "" with separator ";\n" gives ";\nR1;\nR2". A null value is
            // appended as the text "null" by Java string concatenation.
            return aggValue + this.separator + value;
        }

        @Override
        public String combineAggValue(String aggValue, String aggValue2) {
            // Each partial value already starts with a separator, so plain concatenation keeps
            // exactly one separator between the items.
            return aggValue + aggValue2;
        }

        /**
         * Strips the first separator length, turning ";\nR1;\nR2" into "R1;\nR2". An empty
         * accumulator, meaning no values were added, is returned as it is.
         */
        @Override
        public Object getResult(String aggValue) {
            if (StringUtils.isEmpty(aggValue)) {
                return aggValue;
            } else {
                return aggValue.substring(this.separator.length());
            }

        }
    }
}
