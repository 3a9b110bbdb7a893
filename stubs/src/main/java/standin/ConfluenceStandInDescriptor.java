// Stand-in host implementation: reads the plug-in descriptor atlassian-plugin.xml into the lists of modules the start wires.
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ConfluenceStandInDescriptor {

	final String key;
	final Element root;
	/** "/<namespace>/<name>.action" -> the action element */
	final Map<String, Element> actions = new LinkedHashMap<>();

	ConfluenceStandInDescriptor(String resource) throws Exception {
		try (InputStream in = ConfluenceStandInDescriptor.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException("No " + resource + " on the class path");
			}
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		key = root.getAttribute("key");
		for (Element xwork : children(root, "xwork")) {
			for (Element pkg : children(xwork, "package")) {
				for (Element action : children(pkg, "action")) {
					actions.put(pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action", action);
				}
			}
		}
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(n.getNodeName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	List<Element> modules(String tag) {
		return children(root, tag);
	}

	/** the text of every <child> of every <tag> module, e.g. ("ao", "entity") */
	List<String> texts(String tag, String child) {
		List<String> list = new ArrayList<>();
		for (Element module : modules(tag)) {
			for (Element e : children(module, child)) {
				list.add(e.getTextContent().trim());
			}
		}
		return list;
	}

	/** the class attribute of every <tag> module */
	List<String> classes(String tag) {
		List<String> list = new ArrayList<>();
		for (Element module : modules(tag)) {
			list.add(module.getAttribute("class"));
		}
		return list;
	}
}
