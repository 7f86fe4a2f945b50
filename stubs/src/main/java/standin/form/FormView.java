// Stand-in runtime: one open form: its plugins, model, page cache and controls; fires the form events and records what the user sees.
package standin.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Rate;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.meta.EntryMeta;
import standin.meta.FieldMeta;
import standin.meta.FormMeta;
import standin.meta.Meta;
import standin.store.Operations;

public class FormView implements IFormView {
    /** A confirm box waiting for the user's answer. */
    public static class Confirm {
        public final String msg, title, customValue;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final Map<Integer, String> buttons;
        Confirm(String msg, String title, MessageBoxOptions options, ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue) {
            this.msg = msg; this.title = title; this.options = options; this.listener = listener; this.buttons = buttons; this.customValue = customValue;
        }
    }

    private static final List<String> STORED_OPS = Arrays.asList("save", "submit", "audit", "unaudit", "unsubmit", "delete");

    private final FormShowParameter param;
    private final FormMeta meta;
    private final String formId;
    private final boolean list;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Object> clientProps = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final Map<String, List<OperationColItem>> rowOperations = new LinkedHashMap<>();
    private DataModel model;
    private Object returnData;
    private boolean closed;
    private Confirm confirm;
    // list state
    private final Map<String, FilterColumn> filterColumns = new LinkedHashMap<>();
    private final List<QFilter> fastFilters = new ArrayList<>();
    private final List<Object[]> columnFilters = new ArrayList<>();
    private ListFilterParameter searchParameter = new ListFilterParameter();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private int rowCount;
    private int start;
    private int limit = 20;

    FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.list = param instanceof ListShowParameter;
        String id = param.getFormId();
        if (list && ((ListShowParameter) param).getBillFormId() != null) {
            id = ((ListShowParameter) param).getBillFormId();
        }
        this.formId = id;
        this.meta = id == null ? null : Meta.form(id);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + id);
        }
        if (param.getPageId() == null) param.setPageId(UUID.randomUUID().toString().replace("-", ""));
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
            param.setRootPageId(parent.param.getRootPageId() == null ? parent.getPageId() : parent.param.getRootPageId());
        }
        if (param.getAppId() == null) param.setAppId(meta.getAppId());
        if (param.getCaption() == null) param.setCaption(meta.getName());
        createControls();
    }

    // ------------------------------------------------------------------ setup and opening

    private void createControls() {
        for (Map.Entry<String, String> c : meta.getControls().entrySet()) {
            controls.put(c.getKey().toLowerCase(), newControl(c.getKey(), c.getValue()));
        }
        if (meta.getEntries() != null) {
            for (String entry : meta.getEntries().keySet()) {
                if (!controls.containsKey(entry.toLowerCase())) controls.put(entry.toLowerCase(), newControl(entry, "entrygrid"));
            }
        }
        if (list && billList() == null) controls.put("billlistap", newControl("billlistap", "billlist"));
    }

    private Control newControl(String key, String type) {
        String t = type == null ? "" : type.toLowerCase();
        int colon = t.indexOf(':');
        if (colon >= 0) t = t.substring(0, colon);
        Control c;
        switch (t) {
            case "label": c = new Label(); break;
            case "image": case "picture": c = new Image(); break;
            case "button": c = new Button(); break;
            case "entrygrid": c = new EntryGrid(); break;
            case "billlist": c = new BillList(); break;
            case "tab": c = new Tab(); break;
            case "tabpage": c = new TabPage(); break;
            case "rate": c = new Rate(); break;
            case "progressbar": c = new ProgressBar(); break;
            case "richtexteditor": c = new RichTextEditor(); break;
            case "attachmentpanel": c = new AttachmentPanel(); break;
            case "operationcolumn": c = new OperationColumn(); break;
            default: c = new Control(); break;
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    private void createPlugins() {
        List<String> names = new ArrayList<>(list ? meta.getListPlugins() : meta.getPlugins());
        names.addAll(param.getCustPlugins());
        for (String name : names) {
            try {
                Class<?> cls = Class.forName(name, true, Thread.currentThread().getContextClassLoader() != null
                        ? Thread.currentThread().getContextClassLoader() : FormView.class.getClassLoader());
                AbstractFormPlugin p = (AbstractFormPlugin) cls.getDeclaredConstructor().newInstance();
                p.setView(this);
                p.setPluginName(name);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + name + " of form " + formId, e);
            }
        }
    }

    /** Opens the form: plugins, initialize, registerListener, data (new or loaded), bind (a list loads its rows in it). */
    void open() {
        createPlugins();
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) p.initialize();
        for (AbstractFormPlugin p : plugins()) p.registerListener(e);
        if (closed) return;
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null && !list) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, formId);
            if (obj == null) throw new IllegalArgumentException("no " + formId + " with id " + pk);
            model = new DataModel(this, meta, obj);
            for (AbstractFormPlugin p : plugins()) { if (!closed) p.afterLoadData(e); }
        } else {
            model = new DataModel(this, meta, newEntity());
            for (AbstractFormPlugin p : plugins()) { if (!closed) p.afterCreateNewData(e); }
        }
        if (closed) return;
        if (list) {
            FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumnsView());
            for (AbstractFormPlugin p : plugins()) { if (p instanceof AbstractListPlugin) ((AbstractListPlugin) p).filterContainerInit(args); }
            for (FilterColumn c : filterColumns.values()) {
                if (c.getDefaultValue() != null) {
                    String v = c.getFieldName() + "#" + c.getDefaultValue();
                    fastFilters.add(new QFilter(c.getFieldName(), "like", v));
                }
            }
        }
        bind();
    }

    private DynamicObject newEntity() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
    }

    private void bind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) { if (!closed) p.beforeBindData(e); }
        if (list && !closed) loadList(); // a list binds its rows before afterBindData (the list plugins read the provider's outcome there)
        for (AbstractFormPlugin p : plugins()) { if (!closed) p.afterBindData(e); }
        if (!closed) packEntries(null);
    }

    private List<AbstractFormPlugin> plugins() { return new ArrayList<>(plugins); }

    /** Filter columns: every header and first-level entry field of the listed entity. */
    private Map<String, FilterColumn> filterColumnsView() {
        for (String f : meta.getFields().keySet()) filterColumns.putIfAbsent(f, new FilterColumn(f));
        if (meta.getEntries() != null) {
            for (EntryMeta em : meta.getEntries().values()) {
                for (String f : em.getFields().keySet()) filterColumns.putIfAbsent(f, new FilterColumn(f));
            }
        }
        return filterColumns;
    }

    // ------------------------------------------------------------------ entry grids: row operations

    private List<String> columnOperations(String key) {
        String type = meta.getControls().get(key);
        if (type == null) {
            for (Map.Entry<String, String> c : meta.getControls().entrySet()) if (c.getKey().equalsIgnoreCase(key)) type = c.getValue();
        }
        if (type != null && type.indexOf(':') >= 0) {
            List<String> ops = new ArrayList<>();
            for (String s : type.substring(type.indexOf(':') + 1).split(",")) if (!s.trim().isEmpty()) ops.add(s.trim());
            return ops;
        }
        return new ArrayList<>(meta.getOperations().keySet());
    }

    /** Packs the rows of the entry grids (all, or the one with this key): operation columns ask the grid's listeners which row operations show. */
    private void packEntries(String onlyKey) {
        if (model == null) return;
        for (Control c : new ArrayList<>(controls.values())) {
            if (!(c instanceof EntryGrid) || (onlyKey != null && !c.getKey().equalsIgnoreCase(onlyKey))) continue;
            EntryGrid grid = (EntryGrid) c;
            if (!model.isEntry(grid.getKey())) continue;
            DynamicObjectCollection entryRows = model.getEntryEntity(grid.getKey());
            for (Control oc : new ArrayList<>(controls.values())) {
                if (!(oc instanceof OperationColumn)) continue;
                for (int i = 0; i < entryRows.size(); i++) {
                    List<OperationColItem> items = new ArrayList<>();
                    for (String op : columnOperations(oc.getKey())) items.add(new OperationColItem(op));
                    PackageDataEvent pe = new PackageDataEvent(oc, entryRows.get(i), i, items);
                    for (PackageDataListener l : new ArrayList<>(grid.getPackageDataListeners())) l.packageData(pe);
                    rowOperations.put(grid.getKey() + "[" + i + "]." + oc.getKey(), items);
                }
            }
        }
    }

    // ------------------------------------------------------------------ lists

    public boolean isList() { return list; }

    public BillList billList() {
        for (Control c : controls.values()) if (c instanceof BillList) return (BillList) c;
        return null;
    }

    private List<QFilter> listFilters() {
        List<QFilter> all = new ArrayList<>(fastFilters);
        all.addAll(searchParameter.getQFilters());
        all.addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
        return all;
    }

    /** Loads the current page of a list through the data provider a plugin sets (else the default query). */
    public void loadList() {
        if (!list) return;
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (AbstractFormPlugin p : plugins()) { if (p instanceof AbstractListPlugin) ((AbstractListPlugin) p).beforeCreateListDataProvider(args); }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(formId);
        provider.setQFilters(listFilters());
        DynamicObjectCollection data = provider.getData(start, limit);
        rows = data == null ? new DynamicObjectCollection() : data;
        rowCount = provider.getRealCount();
        BillList grid = billList();
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent pe = new PackageDataEvent(grid, rows.get(i), i, null);
            for (AbstractFormPlugin p : plugins()) p.packageData(pe);
        }
    }

    public void setPage(int start, int limit) { this.start = start; this.limit = limit; }
    public DynamicObjectCollection getRows() { return rows; }
    public int getRowCount() { return rowCount; }

    public ListSelectedRow selectedRow(int i) {
        DynamicObject r = rows.get(i);
        ListSelectedRow s = new ListSelectedRow(r.get("id") != null ? r.get("id") : r.getPkValue());
        s.setBillNo(str(r.get("billno")));
        s.setName(str(r.get("name")));
        s.setNumber(str(r.get("number")));
        s.setRowKey(i);
        return s;
    }

    /** A user's selection of list rows. */
    public void selectListRows(int[] indexes) {
        ListSelectedRowCollection sel = new ListSelectedRowCollection();
        for (int i : indexes) sel.add(selectedRow(i));
        billList().setSelectedRows(sel);
    }

    /** A filter condition chosen in the filter panel (applied at the next search). */
    public void addColumnFilter(String field, String cp, Object value) { columnFilters.add(new Object[]{field, cp, value}); }
    public void clearColumnFilters() { columnFilters.clear(); }

    /** A user's search: fires filterContainerSearchClick with the keyword filter and the panel's conditions, then reloads. */
    public void search(String fields, String keyword) {
        fastFilters.clear();
        if (fields != null && keyword != null) fastFilters.add(new QFilter(fields, "like", fields + "#" + keyword));
        ListFilterParameter fp = new ListFilterParameter();
        List<QFilter> qf = new ArrayList<>();
        for (Object[] c : columnFilters) qf.add(new QFilter((String) c[0], (String) c[1], c[2]));
        fp.setQFilters(qf);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, new ArrayList<>(fastFilters), fp);
        for (AbstractFormPlugin p : plugins()) { if (p instanceof AbstractListPlugin) ((AbstractListPlugin) p).filterContainerSearchClick(args); }
        searchParameter = fp;
        start = 0;
        loadList();
    }

    /** A user's double click on a list row: opens the row's bill (plugins may change the parameter in beforeShowBill). */
    public void openRow(int i) {
        ListSelectedRow row = selectedRow(i);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(row.getPrimaryKeyValue());
        p.setBillStatus(OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (AbstractFormPlugin p2 : plugins()) { if (p2 instanceof AbstractListPlugin) ((AbstractListPlugin) p2).beforeShowBill(e); }
        showForm(p);
    }

    /** The OK of a lookup (F7) list: the selected rows go back to the parent and the list closes. */
    public void returnSelection() {
        BillList bl = billList();
        returnDataToParent(bl == null ? new ListSelectedRowCollection() : bl.getSelectedRows());
        close();
    }

    // ------------------------------------------------------------------ user actions

    public void addClickListener(String key, ClickListener l) {
        Control c = getControl(key);
        if (c == null) {
            c = newControl(key, "button");
            controls.put(key.toLowerCase(), c);
        }
        c.addClickListener(l);
    }

    /** A user's click on a control: fires its click listeners (an operation button is run with invokeOperation). */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) throw new IllegalArgumentException("no control " + key + " on " + formId);
        c.click();
    }

    public Confirm getConfirm() { return confirm; }

    /** The user's answer to the pending confirm box. */
    public void answer(boolean yes) {
        Confirm c = confirm;
        if (c == null) throw new IllegalStateException("no confirm pending on " + formId);
        confirm = null;
        MessageBoxResult r = yes ? MessageBoxResult.Yes : (c.options == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No);
        Forms.log(formId, "confirm answered " + r);
        String cb = c.listener == null ? null : c.listener.getCallBackId();
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, cb, r, c.customValue);
        for (AbstractFormPlugin p : target(c.listener == null ? null : c.listener.getClassName())) p.confirmCallBack(e);
    }

    private List<AbstractFormPlugin> target(String className) {
        List<AbstractFormPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (className != null && (className.equals(p.getClass().getName()) || className.equals(p.getPluginName()))) out.add(p);
        }
        return out.isEmpty() ? plugins() : out;
    }

    void closedCallBack(String className, String actionId, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        for (AbstractFormPlugin p : target(className)) p.closedCallBack(e);
    }

    // ------------------------------------------------------------------ IFormView

    @Override public FormShowParameter getFormShowParameter() { return param; }
    @Override public String getPageId() { return param.getPageId(); }
    @Override public IDataModel getModel() { return model; }
    @Override public PageCache getPageCache() { return pageCache; }
    public String getFormId() { return formId; }
    public FormMeta getMeta() { return meta; }
    public boolean isClosed() { return closed; }
    public Object getReturnData() { return returnData; }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (key == null) return null;
        Control c = controls.get(key.toLowerCase());
        if (c == null && model != null && model.fieldMeta(key) != null) {
            c = newControl(key, "field");
            controls.put(key.toLowerCase(), c);
        }
        return (T) c;
    }

    public Map<String, Control> getControls() { return controls; }
    @Override public IFormView getParentView() { return parent; }
    @Override public IFormView getMainView() { return null; }
    @Override public IFormView getViewNoPlugin(String pageId) { return Forms.view(pageId); }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                // The field and entry properties set through this proxy are only kept in
                // clientProps, which describe prints; nothing is sent to a client page.
                @Override public void setFieldProperty(String key, String property, Object value) { clientProps.put(key + "." + property, value); }
                @Override public void setEntryProperty(String key, String property, Object value) { clientProps.put(key + "." + property, value); }
            };
        }
        return null;
    }

    @Override public void sendFormAction(IFormView view) { }

    @Override
    public void showForm(FormShowParameter p) { Forms.show(p, this); }

    @Override
    public void close() {
        if (closed) return;
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins()) p.beforeClosed(e);
        if (e.isCancel()) {
            Forms.log(formId, "close cancelled");
            return;
        }
        closed = true;
        Forms.closed(this);
        if (parent != null && param.getCloseCallBack() != null && !parent.closed) {
            parent.closedCallBack(param.getCloseCallBack().getClassName(), param.getCloseCallBack().getActionId(), returnData);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        Forms.log(formId, "returns to parent: " + Forms.text(data));
    }

    @Override public void showTipNotification(String msg) { Forms.log(formId, "tip: " + msg); }
    @Override public void showSuccessNotification(String msg) { Forms.log(formId, "success: " + msg); }
    @Override public void showErrorNotification(String msg) { Forms.log(formId, "error: " + msg); }
    @Override public void showMessage(String msg) { Forms.log(formId, "message: " + msg); }

    @Override
    public void showConfirm(String msg, String title, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, title, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String title, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, title, options, type, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String msg, String title, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        confirm = new Confirm(msg, title, options, listener, btnNameMaps, customValue);
        StringBuilder buttons = new StringBuilder();
        if (btnNameMaps != null) {
            for (Map.Entry<Integer, String> b : btnNameMaps.entrySet()) {
                for (MessageBoxResult r : MessageBoxResult.values()) if (r.getValue() == b.getKey()) buttons.append(' ').append(r).append('=').append(b.getValue());
            }
        }
        Forms.log(formId, "confirm (" + options + (buttons.length() > 0 ? ":" + buttons : "") + "): "
                + (title == null || title.isEmpty() ? "" : title + " | ") + msg);
    }

    @Override
    public void showPictureView(String[] urls, int index) {
        Forms.log(formId, "picture view at " + index + " of " + Arrays.toString(urls)
                + (index < 0 || index >= urls.length ? " (no picture at that index)" : ": " + urls[index]));
    }

    @Override public void openUrl(String url) { Forms.log(formId, "opens url " + url); }

    /**
     * Visibility and enabled state are only recorded in these maps, which describe and getVisible
     * read; unlike the platform, nothing reaches a client page.
     */
    @Override
    public void setVisible(Boolean v, String... keys) { for (String k : keys) visible.put(k, v); }

    /** The visibility a plugin last set on a control (null: never set). */
    public Boolean getVisible(String key) { return visible.get(key); }

    @Override
    public void setEnable(Boolean v, String... keys) { for (String k : keys) enable.put(k, v); }

    @Override public void updateView() { packEntries(null); }

    @Override
    public void updateView(String key) {
        Control c = getControl(key);
        if (c instanceof BillList) loadList();
        else if (c instanceof EntryGrid) packEntries(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) { return invokeOperation(operateKey, OperateOption.create()); }

    /** beforeDoOperation (cancellable), the operation itself, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins()) p.beforeDoOperation(before);
        if (before.isCancel()) {
            Forms.log(formId, "operation " + operateKey + " cancelled");
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        OperationResult result = execute(operateKey, op.getOption());
        if (!closed) {
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
            for (AbstractFormPlugin p : plugins()) p.afterDoOperation(after);
        }
        return result;
    }

    private OperationResult execute(String key, OperateOption option) {
        List<String> bound = meta.getOperations().get(key);
        boolean stored = "bill".equals(meta.getType()) || "base".equals(meta.getType());
        if ((bound != null && !bound.isEmpty()) || (stored && STORED_OPS.contains(key))) {
            List<DynamicObject> objs = new ArrayList<>();
            if (list) {
                BillList bl = billList();
                for (ListSelectedRow r : bl.getSelectedRows()) {
                    DynamicObject o = BusinessDataServiceHelper.loadSingle(r.getPrimaryKeyValue(), formId);
                    if (o != null) objs.add(o);
                }
            } else {
                objs.add(model.getDataEntity());
            }
            OperationResult r = Operations.execute(key, formId, objs.toArray(new DynamicObject[0]), option);
            Forms.log(formId, "operation " + key + (r != null && r.isSuccess() ? " succeeded" : " failed" + (r == null ? "" : ": " + r.getMessage())));
            if (list) loadList();
            return r;
        }
        if ("refresh".equals(key)) {
            if (list) {
                loadList();
            } else {
                Object pk = model.getDataEntity().getPkValue();
                if (stored && pk != null && !"0".equals(pk.toString())) {
                    DynamicObject o = BusinessDataServiceHelper.loadSingle(pk, formId);
                    if (o != null) model.setDataEntity(o);
                }
                bind();
            }
        } else if ("close".equals(key)) {
            close();
        } else if ("returndata".equals(key) && list) {
            returnSelection();
        }
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        return r;
    }

    // ------------------------------------------------------------------ what the user sees

    static String str(Object v) { return v == null ? null : v.toString(); }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("form ").append(formId).append(list ? " (list)" : "").append(" \"").append(param.getCaption()).append("\" page ").append(getPageId());
        if (parent != null) sb.append(" parent ").append(parent.formId);
        sb.append(" [").append(param.getOpenStyle().getShowType()).append("]\n");
        if (!param.getCustomParams().isEmpty()) sb.append("  params: ").append(Forms.text(param.getCustomParams())).append('\n');
        if (model != null && !list) {
            StringBuilder f = new StringBuilder();
            for (Map.Entry<String, FieldMeta> e : meta.getFields().entrySet()) {
                Object v = model.getDataEntity().get(e.getKey());
                if (v != null && !"".equals(v) && !(v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty())) f.append(' ').append(e.getKey()).append('=').append(Forms.text(v));
            }
            if (f.length() > 0) sb.append("  fields:").append(f).append('\n');
            if (meta.getEntries() != null) {
                for (Map.Entry<String, EntryMeta> en : meta.getEntries().entrySet()) {
                    DynamicObjectCollection er = model.getEntryEntity(en.getKey());
                    if (er == null || er.isEmpty()) continue;
                    Control g = getControl(en.getKey());
                    sb.append("  entry ").append(en.getKey()).append(" (").append(er.size()).append(" rows");
                    if (g instanceof EntryGrid) sb.append(", selected ").append(Arrays.toString(((EntryGrid) g).getSelectRows())).append(", focus ").append(((EntryGrid) g).getFocusRow());
                    sb.append(")\n");
                    for (int i = 0; i < er.size(); i++) {
                        sb.append("    [").append(i).append(']');
                        for (String fk : en.getValue().getFields().keySet()) {
                            Object v = er.get(i).get(fk);
                            if (v != null && !"".equals(v)) sb.append(' ').append(fk).append('=').append(Forms.text(v));
                        }
                        for (Map.Entry<String, List<OperationColItem>> ro : rowOperations.entrySet()) {
                            if (!ro.getKey().startsWith(en.getKey() + "[" + i + "].")) continue;
                            for (OperationColItem it : ro.getValue()) if (!it.isVisible()) sb.append(" (row op ").append(it.getOperationKey()).append(" hidden)");
                        }
                        sb.append('\n');
                    }
                }
            }
        }
        for (Control c : controls.values()) {
            String d = c.describe();
            if (d != null) sb.append("  ").append(c.getKey()).append(": ").append(d).append('\n');
        }
        if (!visible.isEmpty()) {
            StringBuilder h = new StringBuilder(), v = new StringBuilder();
            for (Map.Entry<String, Boolean> e : visible.entrySet()) (Boolean.TRUE.equals(e.getValue()) ? v : h).append(' ').append(e.getKey());
            if (v.length() > 0) sb.append("  shown:").append(v).append('\n');
            if (h.length() > 0) sb.append("  hidden:").append(h).append('\n');
        }
        if (!enable.isEmpty()) sb.append("  enabled: ").append(enable).append('\n');
        if (!controlMetadata.isEmpty()) sb.append("  control styles: ").append(controlMetadata).append('\n');
        if (!clientProps.isEmpty()) sb.append("  client properties: ").append(Forms.text(clientProps)).append('\n');
        if (list) {
            for (FilterColumn c : filterColumns.values()) if (c.getDefaultValue() != null) sb.append("  filter default ").append(c.getFieldName()).append('=').append(c.getDefaultValue()).append('\n');
            sb.append(describeRows());
        }
        if (confirm != null) sb.append("  confirm pending: ").append(confirm.msg).append('\n');
        return sb.toString();
    }

    public String describeRows() {
        StringBuilder sb = new StringBuilder("  rows ").append(start).append("..").append(start + rows.size()).append(" of ").append(rowCount).append('\n');
        for (int i = 0; i < rows.size(); i++) {
            sb.append("    [").append(i).append("]").append(Forms.row(rows.get(i))).append('\n');
        }
        return sb.toString();
    }
}
