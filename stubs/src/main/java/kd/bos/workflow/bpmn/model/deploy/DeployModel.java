// Stand-in for the host platform's kd.bos.workflow.bpmn.model.deploy.DeployModel: a process model file read as plain XML (the host's own process format is not rebuilt).
package kd.bos.workflow.bpmn.model.deploy;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Read format: any XML; every element that has a child element {@code key} is one wf_model row, whose simple child
 * elements (key, entrabill, type, name, ...: those wf_model has) give its fields; its id is the element's {@code id}
 * attribute (or {@code id} child) when numeric, else a new id.
 */
public class DeployModel {
    private final String content;
    private final List<DynamicObject> models;

    public DeployModel(String content, List<DynamicObject> models) {
        this.content = content;
        this.models = models;
    }

    /** Binder reading a process file into a DeployModel (null when the text is not XML). */
    public static DcBinder getDCBinder() {
        return DeployModel::read;
    }

    public List<DynamicObject> getModels() {
        return models;
    }

    /** The text this model was read from. */
    public String getContent() {
        return content;
    }

    static DeployModel read(String content) {
        if (content == null || content.trim().isEmpty()) {
            return null;
        }
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null);
            root = b.parse(new InputSource(new StringReader(content.trim()))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
        List<DynamicObject> models = new ArrayList<>();
        collect(root, models);
        return new DeployModel(content, Collections.unmodifiableList(models));
    }

    private static void collect(Element e, List<DynamicObject> models) {
        if (child(e, "key") != null) {
            models.add(toModel(e));
            return;
        }
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element) {
                collect((Element) nl.item(i), models);
            }
        }
    }

    private static DynamicObject toModel(Element e) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("wf_model");
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element && !"id".equalsIgnoreCase(n.getNodeName()) && !hasElementChild((Element) n)
                    && m.containsProperty(n.getNodeName())) {
                m.set(n.getNodeName(), n.getTextContent().trim());
            }
        }
        String id = e.getAttribute("id");
        Element idChild = child(e, "id");
        if ((id == null || id.isEmpty()) && idChild != null) {
            id = idChild.getTextContent().trim();
        }
        m.set("id", id != null && id.matches("\\d{1,18}") ? Long.parseLong(id) : ID.genLongId());
        return m;
    }

    private static Element child(Element e, String name) {
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element && name.equalsIgnoreCase(nl.item(i).getNodeName())) {
                return (Element) nl.item(i);
            }
        }
        return null;
    }

    private static boolean hasElementChild(Element e) {
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element) {
                return true;
            }
        }
        return false;
    }
}
