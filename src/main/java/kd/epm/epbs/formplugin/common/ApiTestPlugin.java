/*
 * Lets a developer browse methods marked for API testing and call one from the form. The left tree
 * is built from a scan of annotated classes, grouped by feature, then class, then method. Clicking
 * a method node fills the right panel with its parameter and return tables and a JSON template of
 * the arguments. The test button re-checks the selected class and method against a fresh scan,
 * turns the edited JSON into typed arguments by reflection, invokes the method and shows the
 * elapsed time with the pretty-printed result. The classname and methodname fields carry the
 * selection from the tree click to the test call.
 */
package kd.epm.epbs.formplugin.common;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.databind.JavaType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.apitest.utils.ApiInfoUtils;
import kd.epm.epbs.common.apitest.vo.ClassVO;
import kd.epm.epbs.common.apitest.vo.MethodVO;
import kd.epm.epbs.common.apitest.vo.ParameterVO;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreeContext;
import kd.epm.epbs.common.tree.TreeSearchHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class ApiTestPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    protected static final String TREE_NODE_CACHE = "treenode_cache";
    protected static final String SELECTED_TREE_NODE_CACHE = "selected_treenode_cache";

    /**
     * Entry keys of the parameter tree grid and the result tree grid; both are cleared and rebuilt
     * on every method selection.
     */
    private static final String PARAM_ENTITY = "pentryentity";
    private static final String RES_ENTITY = "rentryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // In the product environment the tree is never built and the test button's state is left
        // as it is.
        if (EnvTypeHelper.getCurrentEnvType() == EnvTypeHelper.EnvType.Product) {
            return;
        }
        // The button starts enabled only in development mode; treeNodeClick narrows this further
        // for each method.
        this.getView().setEnable(ParamSettingUtils.isDevModel(), "bar_test");
        initLeftTree();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The up/down arrows step through search matches; all three keys are handled in click.
        addClickListeners("vectorap_up", "vectorap_down", "bar_testrule");
        TreeView tree = this.getControl("treeviewap");
        tree.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        // Pressing Enter in the search box starts a new search over the tree with the typed text.
        search.addEnterListener((SearchEnterEvent event) -> {
            new TreeSearchHelper(tree, event.getText()).search();
        });
    }

    /**
     * 初始化左侧树
     */
    protected void initLeftTree() {
        TreeView treeView = this.getControl("treeviewap");
        // The tree is rebuilt from a fresh scan on each call; the currently focused node id is
        // handed to the builder through TreeContext, and nodeClick is chained after buildTree.
        new AbstractTreeBuilder<TreeContext>() {
            @Override
            protected TreeNode createTreeNode() {
                Map<ApiTestFeatureEnum, List<ClassVO>> map = ApiInfoUtils.scanBusinessPackageClassWithApiTestAnnotation();
                // Root node with id "0" and an empty parent id; feature nodes hang under it using
                // the enum name as id.
                TreeNode root = new TreeNode("", "0", ResManager.loadKDString("分类", "ApiTestPlugin_1", "epm-epbs-formplugin"));
                map.forEach((feature, classes) -> {
                    TreeNode treeNode = new TreeNode("0", feature.name(), feature.getBridge().loadKDString());
                    classes.forEach(classVO -> {
                        // Class nodes carry their ClassVO as data and method leaves carry their
                        // MethodVO; treeNodeClick reads both back from the cached tree.
                        TreeNode treeNode2 = new TreeNode(treeNode.getId(), classVO.getName(), classVO.getDescription(), classVO);
                        classVO.getMethods().forEach(method -> treeNode2.addChild(new TreeNode(treeNode2.getId(), method.getFullMethodInfo(), method.getDescription(), method)));
                        treeNode.addChild(treeNode2);
                    });
                    root.addChild(treeNode);
                });
                return root;
            }
        }.setContext(new TreeContext(treeView.getTreeState().getFocusNodeId()))
                .buildTree(treeView)
                .nodeClick();
    }

    /**
     * 控件点击事件-搜索上下移动
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("vectorap_up".equals(key) || "vectorap_down".equals(key)) {
            Search search = this.getControl("searchap");
            TreeView treeView = this.getControl("treeviewap");

            // Both arrows reuse the search box's current key; only the up arrow sets move-up
            // before searching.
            TreeSearchHelper builder = new TreeSearchHelper(treeView, search.getSearchKey());
            if ("vectorap_up".equals(key)) {
                builder.setMoveUp();
            }
            builder.search();
        }
        if ("bar_testrule".equals(key)) {

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_test":
                // Even if the button is clicked, nothing runs outside development mode.
                if (!ParamSettingUtils.isDevModel()) {
                    break;
                }
                long starttime = System.currentTimeMillis();

                // java程序调用
                Object object = executeApi();
                // The elapsed time covers the class check, argument parsing, reflection lookup and
                // the call itself.
                long executeTime = System.currentTimeMillis() - starttime;
                // PrettyFormat indents the output and WriteMapNullValue keeps null map entries, so
                // every key of the result is shown.
                String result = JSONObject.toJSONString(object, SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue);
                CodeEdit edit = (CodeEdit) this.getView().getControl("jsonresult");

                DynamicObject entryRowEntity = getModel().getEntryRowEntity("rentryentity", 0);
                // Row 0 of the result grid is the return value's row. A void method whose output
                // has no ERROR INFO: marker shows SUCCESS instead of the serialized null. An error
                // returned by executeApi always contains that marker and takes the else branch.
                if (entryRowEntity != null && "void".equals(entryRowEntity.getString("resptype")) && !result.contains("ERROR INFO:")) {
                    edit.setText(String.format("cost:%dms;%s\"SUCCESS\"", executeTime, System.lineSeparator()));
                } else {
                    // The inner format escapes the placeholders with %%, which yields
                    // "cost:%dms;<newline>%s"; for example, 12 ms and a result of {} become
                    // cost:12ms; followed by {} on the next line.
                    edit.setText(String.format(String.format("cost:%%dms;%s%%s", System.lineSeparator()), executeTime, result));
                }


                break;
            case "bar_refresh":
                refresh();
                break;
        }
    }

    /**
     * Rebuilds the whole tree from a new scan, picking up any changed annotations.
     */
    public void refresh() {
        initLeftTree();
    }

    /**
     * 节点点击事件-更新右侧
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        String focusNodeId = (String) evt.getNodeId();
        // The root comes from the builder's cache; if no tree is cached, the click does nothing.
        TreeNode root = AbstractTreeBuilder.getRootWithCache((TreeView) evt.getSource());
        if (root != null) {
            TreeNode treeNode = root.getTreeNode(focusNodeId);
            // Nodes with no data or with children, such as the root, feature nodes and class nodes
            // with methods, reset the right panel and disable testing; only leaf nodes with data
            // go on.
            if (treeNode.getData() == null || !CollectionUtils.isEmpty(treeNode.getChildren())) {
                this.getModel().setValue("classname", null);
                this.getModel().setValue("methodname", null);
                this.getModel().setValue("methoddec", null);
                this.getModel().deleteEntryData(PARAM_ENTITY);
                this.getModel().deleteEntryData(RES_ENTITY);
                this.getView().setEnable(false, "bar_test");
                CodeEdit edit = (CodeEdit) this.getView().getControl("paramvalue");
                edit.setText("");
                CodeEdit jsonresult = (CodeEdit) this.getView().getControl("jsonresult");
                jsonresult.setText("");
                return;
            }

            // A method leaf's parent is its class node, whose data supplies the ClassVO.
            TreeNode parentNode = root.getTreeNode(treeNode.getParentid());
            // Node data is read as a Map and converted back into the VO type.
            MethodVO methodVO = JSONUtils.parseFormMap((Map) treeNode.getData(), MethodVO.class);
            ClassVO classVO = JSONUtils.parseFormMap((Map) parentNode.getData(), ClassVO.class);
            refreshRightPanel(classVO, methodVO);
            // Testing needs both the method's canTest flag and development mode.
            this.getView().setEnable(methodVO.isCanTest() && ParamSettingUtils.isDevModel(), "bar_test");
        }

    }

    /**
     * 刷新右侧面板
     *
     * @param classVO
     * @param methodVO
     */
    protected void refreshRightPanel(ClassVO classVO, MethodVO methodVO) {
        this.getModel().setValue("classname", classVO.getName());
        this.getModel().setValue("methodname", methodVO.getName());
        this.getModel().setValue("methoddec", methodVO.getDescription());
        // 更新请求表格
        this.getModel().deleteEntryData(PARAM_ENTITY);
        // Each top-level parameter becomes a root row (parent -1) and an entry in param under its
        // name. The LinkedHashMap keeps the template in declaration order.
        List<ParameterVO> parameterNames = methodVO.getParameterNames();
        Map<String, Object> param = new LinkedHashMap<>(parameterNames.size());
        Set<Integer> paramExpands = new HashSet<>(parameterNames.size());
        for (ParameterVO parameterVO : parameterNames) {
            createParamRow(parameterVO, -1, param, paramExpands);
        }
        TreeEntryGrid pentryentity = this.getView().getControl(PARAM_ENTITY);
        // Expands every parameter row that has model fields, as collected by createParamRow.
        pentryentity.expand(paramExpands.stream().mapToInt(Integer::intValue).toArray());
        this.getView().updateView(PARAM_ENTITY);

        this.getModel().deleteEntryData(RES_ENTITY);
        ParameterVO returnModel = methodVO.getReturnParameter();
        Set<Integer> respExpands = new HashSet<>(16);
        // The return value forms a single tree; a null return parameter adds no rows.
        createRespRow(returnModel, -1, respExpands);
        TreeEntryGrid rentryentity = this.getView().getControl(RES_ENTITY);
        // Expands the rows that getEntryNextRows reports after row 0.
        rentryentity.expand(this.getModel().getEntryNextRows(RES_ENTITY, 0, true));
        this.getView().updateView(RES_ENTITY);

        CodeEdit edit = (CodeEdit) this.getView().getControl("paramvalue");
        // The template becomes the editable argument text that executeApi reads back. For example,
        // parameters (String code, Long id) give {"code":"","id":null}, and a model parameter
        // gives a nested object.
        edit.setText(JSONObject.toJSONString(param, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
        CodeEdit jsonresult = (CodeEdit) this.getView().getControl("jsonresult");
        jsonresult.setText("");
    }

    /**
     * 添加参数节点
     *
     * @param parameterVO
     * @param parentRow
     * @param param
     * @param expands
     */
    private void createParamRow(ParameterVO parameterVO, int parentRow, Map<String, Object> param, Set<Integer> expands) {
        // Root rows are appended at the end; nested rows are inserted under parentRow, which makes
        // them children in the tree grid.
        int row;
        if (parentRow == -1) {
            row = this.getModel().createNewEntryRow(PARAM_ENTITY);
        } else {
            row = this.getModel().insertEntryRow(PARAM_ENTITY, parentRow);
        }
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(PARAM_ENTITY, row);
        dynamicObject.set("paramname", parameterVO.getName());
        dynamicObject.set("paramtype", parameterVO.getClassName());
        dynamicObject.set("paramexample", parameterVO.getExample());
        dynamicObject.set("paramdec", parameterVO.getDescription());
        // The fully qualified type stored here is what executeApi passes to getBaseClassByName to
        // rebuild the method signature.
        dynamicObject.set("paramfullname", parameterVO.getFullClassName());

        // A model parameter records its row for expansion and recurses into its fields, each
        // written into a nested map placed in the template under the parameter's name.
        if (parameterVO.isModel()) {
            expands.add(row);
            List<ParameterVO> modelFields = parameterVO.getModelFields();
            HashMap<String, Object> childParam = new LinkedHashMap<>(modelFields.size());
            param.put(parameterVO.getName(), childParam);
            for (ParameterVO vo : modelFields) {
                createParamRow(vo, row, childParam, expands);
            }

        } else {
            // Only java.lang.String leaves get an empty-string placeholder; every other leaf,
            // primitives included, gets null.
            if ("java.lang.String".equals(parameterVO.getFullClassName())) {
                param.put(parameterVO.getName(), "");
            } else {
                param.put(parameterVO.getName(), null);
            }
        }
    }

    /**
     * 添加结果表格
     *
     * @param returnModel
     * @param parentRow
     * @param expands
     */
    private void createRespRow(ParameterVO returnModel, int parentRow, Set<Integer> expands) {
        // A null parameter adds no row, which also stops recursion on null fields.
        if (returnModel == null) {
            return;
        }
        int row;
        if (parentRow == -1) {
            row = this.getModel().createNewEntryRow(RES_ENTITY);
        } else {
            row = this.getModel().insertEntryRow(RES_ENTITY, parentRow);
        }
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(RES_ENTITY, row);
        dynamicObject.set("respname", returnModel.getName());
        // resptype holds the short class name; itemClick compares row 0's value with "void".
        dynamicObject.set("resptype", returnModel.getClassName());
        dynamicObject.set("respexample", returnModel.getExample());
        dynamicObject.set("respdec", returnModel.getDescription());

        // Model return types recurse into their fields under this row, like the parameter tree but
        // without building a template.
        if (returnModel.isModel()) {
            expands.add(row);
            List<ParameterVO> modelFields = returnModel.getModelFields();
            for (ParameterVO vo : modelFields) {
                createRespRow(vo, row, expands);
            }
        }
    }

    /**
     * 执行测试
     *
     * @return
     */
    private Object executeApi() {
        try {
            String className = (String) this.getModel().getValue("classname");
            String methodName = (String) this.getModel().getValue("methodname");
            // The names come from editable form fields, so they are checked against the scan and
            // the canTest flag before any reflection. A mismatch is raised as
            // NoSuchMethodException and ends up as an ERROR INFO string.
            if (!isTestableMethod(className, methodName)) {
                throw new NoSuchMethodException(className + "." + methodName);
            }

            CodeEdit edit = (CodeEdit) this.getView().getControl("paramvalue");
            String paramValue = edit.getText();
            JSONObject paramJson = JSONObject.parseObject(paramValue);

            // 只保留顶层参数行
            DynamicObjectCollection paramCollection = this.getModel().getEntryEntity(PARAM_ENTITY);
            // Root rows have pid 0, so what remains lists one row per method parameter in the
            // order the rows were created.
            paramCollection.removeIf(p -> !IDUtils.equals(p.getLong("pid"), 0L));

            List<Class<?>> paramClassList = new ArrayList<>(paramCollection.size());
            List<String> paramNameList = new ArrayList<>(paramCollection.size());
            for (DynamicObject dynamicObject : paramCollection) {
                String paramfullname = dynamicObject.getString("paramfullname");
                // Primitive type names map to their TYPE classes, so getDeclaredMethod can match
                // signatures such as (int, long).
                Class<?> clazz = getBaseClassByName(paramfullname);
                paramClassList.add(clazz);
                paramNameList.add(dynamicObject.getString("paramname"));
            }
            Class<?>[] parameterTypes = paramClassList.toArray(new Class<?>[0]);
            Object[] params = new Object[paramClassList.size()];

            Class<?> aClass = Class.forName(className);
            Object instance = null;
            // The no-arg constructor creates the instance. On IllegalAccessException the instance
            // stays null, and Method.invoke accepts a null target only for static methods.
            try {
                instance = aClass.newInstance();
            } catch (IllegalAccessException e) {
                // ignore
            }
            // getDeclaredMethod finds only methods declared on this class itself, not inherited
            // ones.
            Method method = aClass.getDeclaredMethod(methodName, parameterTypes);

            Parameter[] parameters = method.getParameters();

            // Arguments are matched by position: the i-th root row's name is looked up in the JSON
            // to fill the i-th parameter.
            for (int i = 0; i < parameters.length; i++) {
                Parameter parameter = parameters[i];
                Class<?> clazz = parameter.getType();
                ApiTestParam apiTestParam = parameter.getAnnotation(ApiTestParam.class);
                Type type = parameter.getParameterizedType();
                JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructType(type);
                Object param = paramJson.get(paramNameList.get(i));
                // String.valueOf turns a missing or null JSON value into the text "null"; a String
                // parameter receives that text unchanged.
                String paramString = String.valueOf(param);
                if (clazz == String.class) {
                    params[i] = paramString;
                } else {
                    Object realParam;
                    if (clazz == Date.class) {
                        // Dates are parsed with the format from the parameter's ApiTestParam
                        // annotation, or with yyyy-MM-dd when the annotation is absent.
                        String format = (apiTestParam != null) ? apiTestParam.dateTimeFormat() : "yyyy-MM-dd";
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        realParam = sdf.parse(paramString);
                    } else {
                        // Every other type is deserialized with Jackson from the JSON text using
                        // the full parameterized type, so a parameter such as List<Long> keeps its
                        // element type.
                        realParam = JSONUtils.parse(paramString, javaType);
                    }
                    params[i] = realParam;
                }
            }
            Object result = method.invoke(instance, params);
            return result;
        } catch (NoSuchMethodException | ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | ParseException e) {
            return "ERROR INFO:" + e.getMessage();
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the invoked method are unwrapped so that their own message is
            // shown.
            Throwable targetException = e.getTargetException();
            return "ERROR INFO:" + targetException.getMessage();
        }
    }

    /**
     * Rescans the annotated classes on every call. Returns true only when the class name matches
     * and some method of that name is marked testable; overloads are matched by name alone.
     */
    private static boolean isTestableMethod(String className, String methodName) {
        if (className == null || methodName == null) {
            return false;
        }
        for (List<ClassVO> classes : ApiInfoUtils.scanBusinessPackageClassWithApiTestAnnotation().values()) {
            for (ClassVO classVO : classes) {
                if (!className.equals(classVO.getName())) {
                    continue;
                }
                for (MethodVO methodVO : classVO.getMethods()) {
                    if (methodName.equals(methodVO.getName()) && methodVO.isCanTest()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Class.forName cannot load primitive type names, so the eight primitives map to their TYPE
     * constants. Any other name, for example java.lang.Long, is loaded normally, and a
     * ClassNotFoundException passes to the caller.
     */
    public static Class<?> getBaseClassByName(String typeName) throws ClassNotFoundException {

        switch (typeName) {
            case "boolean":
                return Boolean.TYPE;
            case "byte":
                return Byte.TYPE;
            case "short":
                return Short.TYPE;
            case "int":
                return Integer.TYPE;
            case "long":
                return Long.TYPE;
            case "char":
                return Character.TYPE;
            case "float":
                return Float.TYPE;
            case "double":
                return Double.TYPE;
            default:
                return Class.forName(typeName); // 非基本类型
        }
    }
}
