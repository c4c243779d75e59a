/*
 * Stand-in for the host platform's DCXML serializer. Reads objects from XML by a binder: the root and
 * list items are bound elements, a child element sets the property of its name (setX, or adds to the
 * list getX returns); the <Items> of a metadata are its items, one element each, with attributes
 * (Id, Key, Type, ...). Also builds the diff of two metadata (<Diff><Item Action="Add|Remove|Modify"
 * Id Type Key><Attr Name Old New/></Item></Diff>) and describes it through a diff plug-in.
 */
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.service.metadata.AbstractMetadataDiff;

public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean collectionIgnorePKValue;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public DcBinder getBinder() {
        return binder;
    }

    /** When set, the Id element of a list item is not read. */
    public void setColloctionIgnorePKValue(boolean ignore) {
        this.collectionIgnorePKValue = ignore;
    }

    public Object deserializeFromString(String xml, Object base) {
        return read(parse(xml).getRootElement(), base, false);
    }

    /** A metadata from its XML, over the items of a base (template) metadata when one is given; blank XML is an empty metadata. */
    public Object deserializeFromXml(String xml, Object base) {
        if (StringUtils.isBlank(xml)) {
            AbstractMetadata empty = new AbstractMetadata() {
            };
            copyItems(base, empty);
            return empty;
        }
        return read(parse(xml).getRootElement(), base, false);
    }

    /** An element the target has no property for; the platform refuses it. */
    protected void onUnknownElement(Object target, Element element) {
        throw new KDException(new ErrorCode("UnknownElement", target.getClass().getSimpleName() + " 不存在属性 " + element.getName()));
    }

    private static Document parse(String xml) {
        try {
            return DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new KDException(new ErrorCode("XmlError", "XML 解析失败：" + e.getMessage()));
        }
    }

    private static void copyItems(Object base, AbstractMetadata target) {
        if (base instanceof AbstractMetadata) {
            ((AbstractMetadata) base).getItems().forEach((id, item) -> target.getItems().put(id, new LinkedHashMap<>(item)));
        }
    }

    @SuppressWarnings("unchecked")
    private Object read(Element e, Object base, boolean listItem) {
        Class<?> type = binder.getType(e.getName());
        if (type == null) {
            throw new KDException(new ErrorCode("UnknownElement", "元素未绑定类型：" + e.getName()));
        }
        try {
            Object o = type.getDeclaredConstructor().newInstance();
            if (o instanceof AbstractMetadata) {
                copyItems(base, (AbstractMetadata) o);
            }
            for (Element c : e.elements()) {
                String name = c.getName();
                Method getter = method(type, "get" + name, 0);
                if (listItem && collectionIgnorePKValue && "Id".equals(name)) {
                    continue;
                } else if (getter != null && List.class.isAssignableFrom(getter.getReturnType())) {
                    List<Object> list = (List<Object>) getter.invoke(o);
                    for (Element item : c.elements()) {
                        list.add(read(item, null, true));
                    }
                } else if (o instanceof AbstractMetadata && "Items".equals(name)) {
                    readItems(c, ((AbstractMetadata) o).getItems());
                } else if (method(type, "set" + name, 1) != null) {
                    Method setter = method(type, "set" + name, 1);
                    setter.invoke(o, convert(c.getText(), setter.getParameterTypes()[0]));
                } else {
                    onUnknownElement(o, c);
                }
            }
            return o;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void readItems(Element items, Map<String, Map<String, String>> target) {
        for (Element item : items.elements()) {
            Map<String, String> attrs = new LinkedHashMap<>();
            attrs.put("ElementType", item.getName());
            for (Attribute a : item.attributes()) {
                attrs.put(a.getName(), a.getValue());
            }
            String id = attrs.containsKey("Id") ? attrs.get("Id") : attrs.get("Key");
            target.computeIfAbsent(id, k -> new LinkedHashMap<>()).putAll(attrs);
        }
    }

    private static Method method(Class<?> type, String name, int count) {
        for (Method m : type.getMethods()) {
            if (m.getName().equalsIgnoreCase(name) && m.getParameterCount() == count) {
                return m;
            }
        }
        return null;
    }

    private static Object convert(String text, Class<?> type) {
        text = text.trim();
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    /** The changes from the first metadata to the second, item by item. */
    public String buildDiffXml(Object meta1, Object meta2) {
        Map<String, Map<String, String>> left = ((AbstractMetadata) meta1).getItems();
        Map<String, Map<String, String>> right = ((AbstractMetadata) meta2).getItems();
        Element root = DocumentHelper.createDocument().addElement("Diff");
        left.forEach((id, item) -> {
            if (!right.containsKey(id)) {
                item(root, "Remove", id, item);
            }
        });
        right.forEach((id, item) -> {
            Map<String, String> old = left.get(id);
            if (old == null) {
                item(root, "Add", id, item);
                return;
            }
            Set<String> names = new LinkedHashSet<>(old.keySet());
            names.addAll(item.keySet());
            Element modify = null;
            for (String n : names) {
                if (!Objects.equals(old.get(n), item.get(n))) {
                    modify = modify == null ? item(root, "Modify", id, item) : modify;
                    modify.addElement("Attr").addAttribute("Name", n).addAttribute("Old", old.get(n)).addAttribute("New", item.get(n));
                }
            }
        });
        return root.asXML();
    }

    private static Element item(Element root, String action, String id, Map<String, String> item) {
        return root.addElement("Item").addAttribute("Action", action).addAttribute("Id", id)
                .addAttribute("Type", item.get("ElementType")).addAttribute("Key", item.get("Key"));
    }

    /** The description of a diff, one line a change, as the diff plug-in gives it (the plug-in also judges compatibility). */
    public String getDiffDesc(String diffXml, Object meta, AbstractMetadataDiff diffPlugin) {
        StringBuilder desc = new StringBuilder();
        for (Element item : parse(diffXml).getRootElement().elements()) {
            String action = item.attributeValue("Action");
            String type = item.attributeValue("Type");
            String key = item.attributeValue("Key") == null ? item.attributeValue("Id") : item.attributeValue("Key");
            if (item.elements("Attr").isEmpty()) {
                desc.append(desc.length() > 0 ? "\n" : "").append(diffPlugin.diff(action, type, key, null, null, null));
            }
            for (Element a : item.elements("Attr")) {
                desc.append(desc.length() > 0 ? "\n" : "").append(diffPlugin.diff(action, type, key, a.attributeValue("Name"),
                        a.attributeValue("Old"), a.attributeValue("New")));
            }
        }
        return desc.toString();
    }
}
