/*
 * Part of the host-platform stand-in: the runner's form command, as the platform drives a form plug-in:
 *   form PLUGIN ENTITY DATA.json EVENT...   DATA: {"<entity>": [rows], "sql": [...]}; the first row given for
 *   ENTITY is the form's data (not saved), the other entities are loaded. EVENT (KEY@ROW names an entry row):
 *     set:KEY[@ROW]=VALUE     property changed (VALUE is JSON: a number, "text", null; base data by id)
 *     addrow:ENTRY            a new entry row (after-add-row)
 *     row:ENTRY@ROW           the entry's current row        select:ENTRY=0,2   the grid's selected rows
 *     click:KEY               a control click                cellclick:GRID=FIELD@ROW   a grid cell click
 *     f7:KEY[@ROW]            before-F7-select; prints the list's filters and the base data it offers
 *     op:KEY                  before / after a form operation
 *     close:ACTION=JSON       the close callback of the last shown form, with the returned data
 * It prints the view's messages and shown forms as they come, then the form's data.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Drives one form plug-in through scripted events with no client. run loads every entity except
 * the form's own, then builds the form's data from the first row given for it, or from a new
 * instance. It wires the plug-in to a View and its Model and fires each event in order. View turns
 * fields into controls and records messages and shown forms as text lines. Model applies changes
 * to head or entry rows and calls the plug-ins' propertyChanged and afterAddRow. The form's data
 * is printed last.
 */
public final class FormCommand {
    private FormCommand() {
    }

    public static void main(String[] args) throws Exception {
        List<String> out = run(args[0], args[1], Runner.read(args[2]), java.util.Arrays.copyOfRange(args, 3, args.length));
        out.forEach(System.out::println);
    }

    /** Runs the events on a new form of the plug-in; returns the printed lines, the form's data last. */
    public static List<String> run(String pluginClass, String entity, JSONObject data, String... events) throws Exception {
        JSONObject rest = new JSONObject(new LinkedHashMap<>(data));
        JSONArray rows = (JSONArray) rest.remove(entity);
        Runner.load(rest);
        List<DynamicObject> objs = rows == null ? new ArrayList<>() : Runner.build(entity, rows);
        MainEntityType type = MetaLoader.get(entity);
        View view = new View(objs.isEmpty() ? (DynamicObject) type.createInstance() : objs.get(0));
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        plugin.setView(view);
        view.model.plugins.add(plugin);
        plugin.registerListener(new EventObject(view));
        for (String event : events) {
            view.fire(plugin, event);
        }
        view.out.add("data: " + Runner.print(view.model.data));
        return view.out;
    }

    /** The form's view: controls from the entity's fields and entries, messages and shown forms as printed lines. */
    static final class View implements IFormView {
        final Model model;
        final List<String> out = new ArrayList<>();
        final Map<String, Control> controls = new HashMap<>();
        final Map<String, String> pageCache = new HashMap<>();
        FormShowParameter shown;

        View(DynamicObject data) {
            model = new Model(data);
            addControls(data.getDynamicObjectType());
        }

        private void addControls(DynamicObjectType type) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    controls.put(p.getName(), new EntryGrid(p.getName()));
                    addControls(((EntryProp) p).getItemType());
                } else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                    controls.put(p.getName(), new BasedataEdit(p.getName()));
                } else {
                    controls.put(p.getName(), new Control(p.getName()));
                }
            }
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        public IPageCache getPageCache() {
            // Each call wraps the same map owned by the view, so a value put through one wrapper
            // can be read through any other.
            return new IPageCache() {
                public String get(String key) {
                    return pageCache.get(key);
                }

                public void put(String key, String value) {
                    pageCache.put(key, value);
                }
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Control> T getControl(String key) {
            return (T) controls.get(key);
        }

        /**
         * No form opens here, where the platform would show one to the user. The parameter is kept
         * for a later close event and printed, with string parameters cut to 120 characters.
         */
        @Override
        public void showForm(FormShowParameter p) {
            shown = p;
            Map<String, Object> params = new java.util.TreeMap<>(p.getCustomParams());
            params.replaceAll((k, v) -> v instanceof String && ((String) v).length() > 120 ? ((String) v).substring(0, 120) + "..." : v);
            out.add("SHOW " + p.getFormId() + " " + p.getOpenStyle().getShowType() + " callback="
                    + (p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId()) + " " + Runner.print(params));
        }

        @Override
        public void showTipNotification(String message) {
            out.add("TIP " + message);
        }

        @Override
        public void showMessage(String message) {
            out.add("MESSAGE " + message);
        }

        @Override
        public void sendFormAction(IFormView view) {
            out.add("SEND FORM ACTION");
        }

        @Override
        public void updateView(String key) {
        }

        @Override
        public void updateView(String key, int row) {
        }

        void fire(AbstractFormPlugin plugin, String event) {
            String kind = event.substring(0, event.indexOf(':'));
            String arg = event.substring(event.indexOf(':') + 1);
            String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
            String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            int row = -1;
            if (key.contains("@")) {
                row = Integer.parseInt(key.substring(key.indexOf('@') + 1));
                key = key.substring(0, key.indexOf('@'));
            }
            switch (kind) {
                case "set":
                    Object v = value == null || "null".equals(value) ? null : JSON.parse(value);
                    if (row < 0) {
                        model.setValue(key, v);
                    } else {
                        model.setValue(key, v, row);
                    }
                    break;
                case "addrow":
                    model.createNewEntryRow(key);
                    break;
                case "row":
                    model.setEntryCurrentRowIndex(key, row);
                    break;
                case "select":
                    ((EntryGrid) getControl(key)).selectRows(java.util.Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray());
                    break;
                case "click":
                    for (EventListener l : getControl(key).getListeners()) {
                        if (l instanceof AbstractFormPlugin) {
                            ((AbstractFormPlugin) l).click(new EventObject(getControl(key)));
                        }
                    }
                    break;
                case "cellclick":
                    for (EventListener l : getControl(key).getListeners()) {
                        if (l instanceof CellClickListener) {
                            ((CellClickListener) l).cellClick(new CellClickEvent(getControl(key), value.substring(0, value.indexOf('@')),
                                    Integer.parseInt(value.substring(value.indexOf('@') + 1))));
                        }
                    }
                    break;
                case "f7":
                    f7(key, Math.max(row, 0));
                    break;
                case "op":
                    BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(key));
                    plugin.beforeDoOperation(before);
                    out.add("OP " + key + (before.isCancel() ? " cancelled" : " done"));
                    if (!before.isCancel()) {
                        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate(key), key));
                    }
                    break;
                case "close":
                    CloseCallBack cb = shown == null ? null : shown.getCloseCallBack();
                    Object data = value == null ? null : JSON.parse(value);
                    // The close callback goes to the plug-in named by the last shown form's
                    // callback, and otherwise to the form's own plug-in.
                    AbstractFormPlugin target = cb != null && cb.getPlugin() instanceof AbstractFormPlugin ? (AbstractFormPlugin) cb.getPlugin() : plugin;
                    target.closedCallBack(new ClosedCallBackEvent(this, key, data instanceof JSONObject ? new HashMap<>((JSONObject) data) : data));
                    break;
                default:
                    throw new IllegalArgumentException("unknown event " + event);
            }
        }

        private void f7(String key, int row) {
            Control c = getControl(key);
            IDataEntityProperty p = Model.find(model.data.getDynamicObjectType(), key);
            String base = ((BasedataProp) p).getBaseEntityId();
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(base);
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(c, row, list);
            for (EventListener l : c.getListeners()) {
                if (l instanceof BeforeF7SelectListener) {
                    ((BeforeF7SelectListener) l).beforeF7Select(evt);
                }
            }
            if (evt.isCancel()) {
                out.add("F7 " + key + " cancelled");
                return;
            }
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : QueryServiceHelper.query(base, "id", list.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "id")) {
                ids.add(o.get("id"));
            }
            out.add("F7 " + key + " filters " + list.getListFilterParameter().getQFilters() + " offers " + ids);
        }
    }

    /** The form's data: head fields and entry rows, with each entry's current row; changes go to the plug-ins. */
    static final class Model implements IDataModel {
        final DynamicObject data;
        final List<AbstractFormPlugin> plugins = new ArrayList<>();
        final Map<String, Integer> currentRows = new HashMap<>();

        Model(DynamicObject data) {
            this.data = data;
        }

        static IDataEntityProperty find(DynamicObjectType type, String key) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p.getName().equals(key)) {
                    return p;
                }
                if (p instanceof EntryProp) {
                    IDataEntityProperty inner = find(((EntryProp) p).getItemType(), key);
                    if (inner != null) {
                        return inner;
                    }
                }
            }
            return null;
        }

        /** The object holding the field: the head, or the entry row (the current row when row < 0). */
        private DynamicObject owner(String key, int row) {
            IDataEntityProperty p = find(data.getDynamicObjectType(), key);
            if (p == null) {
                throw new IllegalArgumentException("no field " + key);
            }
            if (p.getParent() == data.getDynamicObjectType()) {
                return data;
            }
            String entry = p.getParent().getName();
            DynamicObjectCollection rows = getEntryEntity(entry);
            // With no row given, the entry's current row is used; an index out of range gives
            // null, and setValue then does nothing.
            int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
            return r >= 0 && r < rows.size() ? rows.get(r) : null;
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }

        @Override
        public Object getValue(String key) {
            return getValue(key, -1);
        }

        @Override
        public Object getValue(String key, int row) {
            DynamicObject o = owner(key, row);
            return o == null ? null : o.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            setValue(key, value, -1);
        }

        @Override
        public void setValue(String key, Object value, int row) {
            DynamicObject o = owner(key, row);
            if (o == null) {
                return;
            }
            Object old = o.get(key);
            Object v = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
            o.set(key, v);
            Object now = o.get(key);
            // Plug-ins hear of a change only when the value, or a base-data row's primary key,
            // differs after the set; setting the same id again fires nothing.
            if (!Objects.equals(idOf(old), idOf(now))) {
                DynamicProperty p = (DynamicProperty) find(data.getDynamicObjectType(), key);
                int r = o == data ? 0 : getEntryEntity(p.getParent().getName()).indexOf(o);
                ChangeData change = new ChangeData(r, o, old, now);
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.propertyChanged(new PropertyChangedArgs(p, new ChangeData[] {change}));
                }
            }
        }

        private static Object idOf(Object v) {
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entryKey) {
            return data.getDynamicObjectCollection(entryKey);
        }

        @Override
        public void deleteEntryData(String entryKey) {
            getEntryEntity(entryKey).clear();
            currentRows.remove(entryKey);
        }

        @Override
        public int createNewEntryRow(String entryKey) {
            return batchCreateNewEntryRow(entryKey, 1)[0];
        }

        @Override
        public int[] batchCreateNewEntryRow(String entryKey, int count) {
            DynamicObjectCollection rows = getEntryEntity(entryKey);
            int[] indexes = new int[count];
            RowDataEntity[] added = new RowDataEntity[count];
            for (int i = 0; i < count; i++) {
                DynamicObject row = rows.addNew();
                indexes[i] = rows.size() - 1;
                added[i] = new RowDataEntity(indexes[i], row);
            }
            // After rows are added, the entry's current row is the last row added.
            currentRows.put(entryKey, rows.size() - 1);
            EntryProp prop = (EntryProp) data.getDynamicObjectType().getProperty(entryKey);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterAddRow(new AfterAddRowEventArgs(prop, added));
            }
            return indexes;
        }

        @Override
        public int getEntryCurrentRowIndex(String entryKey) {
            return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
        }

        @Override
        public void setEntryCurrentRowIndex(String entryKey, int row) {
            currentRows.put(entryKey, row);
        }
    }
}
