/*
 * Base node for an XML-defined menu tree, holding an id, index, optional range text and built-in
 * flag. deserializeNode fills these from child elements, and isNodeAvailable filters them by
 * namespace and by the root MenuSystem's defines. expandList and expandNode turn a ranged node
 * into numbered clones through instantiateNode, which replaces the "{}" marker in the id.
 * processList then calls processNode on each node, and subclasses override it. Static helpers look
 * nodes up by id or index, sort them by index, and report errors as MenuSystemException.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;
import de.elvirix.xml.XmlSerializerNode;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MenuNode extends XmlSerializerNode implements Cloneable {

	public static final String NAMESPACE = "http://www.elvirix.de/xml/MenuSystem/";

	/** Identifier */
	protected String id;

	/** Index */
	protected int index;

	/** Range string */
	protected String rangeText;

	/** Flag for built-in node */
	protected boolean isBuiltIn;

	/** Node this node was instanciated from */
	protected MenuNode instanceOf;

	/** Flag for instanciated node */
	protected boolean isInstanced;

	public MenuNode(MenuNode parent) {
		super(parent);
	}

	/**
	 * Nodes rejected by isNodeAvailable are skipped entirely. "name" is accepted as a synonym for
	 * "id", and an "ifdef" child is consumed here without being passed to the superclass.
	 */
	protected void deserializeNode(Node node) throws XmlSerializerException {

		if (isNodeAvailable(node)) {

			if (compareName(node, "id") || compareName(node, "name"))
				id = getString(node);
			else if (compareName(node, "index"))
				index = getInteger(node);
			else if (compareName(node, "range"))
				rangeText = getString(node);
			else if (compareName(node, "isBuiltIn"))
				isBuiltIn = getBoolean(node);
			else if (!compareName(node, "ifdef"))
				super.deserializeNode(node);

		}

	}

	public MenuNode getParent() {

		return (MenuNode)super.getParentNode();

	}

	public MenuSystem getMenuSystem() {

		return (MenuSystem)getRootNode();

	}

	/**
	 * Non-element nodes always pass, and elements outside NAMESPACE are dropped. The ifdef
	 * attribute is read as a set of single characters, and the node is kept if any one of them
	 * occurs anywhere in the defines string. For example, ifdef "AB" with defines "XB" matches on
	 * 'B'. If ifdef is non-empty and defines is null, the node is rejected.
	 */
	protected boolean isNodeAvailable(Node node) {

		if (node.getNodeType() != Node.ELEMENT_NODE)
			return true;

		if (!compareNamespace(node, NAMESPACE))
			return false;

		String ifdef = ((Element)node).getAttribute("ifdef");
		if ((ifdef == null) || (ifdef.length() == 0))
			return true;

		String defines = getMenuSystem().defines;
		if (defines == null)
			return false;

		for (int i = 0; i < ifdef.length(); i++) {
			String def = ifdef.substring(i, i + 1);
			if (defines.indexOf(def) >= 0)
				return true;
		}

		return false;

	}

	/**
	 * Expand menu nodes, that have a range.
	 * This method will transform a node that has a range into
	 * multiple nodes (one node for each value in the range).
	 *
	 * @param input  Input list with nodes to be expanded
	 * @returns Output list with the result of the expansion
	 */
	protected final ArrayList expandList(ArrayList input) throws MenuSystemException {

		ArrayList output = new ArrayList();

		for (int i = 0; i < input.size(); i++) {
			MenuNode inNode = (MenuNode)input.get(i);
			inNode.expandNode(output);
		}

		return output;

	}

	/**
	 * The node itself is always added first, followed by one clone for each value in its range.
	 * Comma-separated parts are split on dots, and the first and last pieces become min and max.
	 * Clone indices count up from this node's index, so with index 10 the range "1..3,7" yields
	 * clones numbered 1,2,3,7 with indices 10,11,12,13. A part where min exceeds max adds nothing.
	 */
	protected void expandNode(ArrayList list) throws MenuSystemException {

		list.add(this);

		if (rangeText != null) {

			String[] rangeParts = rangeText.split(",");
			String[] parts;
			int min, max;
			int instIndex = index;

			for (int i = 0; i < rangeParts.length; i++) {

				parts = rangeParts[i].split("\\.");
				min = parseInteger(parts[0]);
				max = parseInteger(parts[parts.length - 1]);

				for (int j = min; j <= max; j++) {
					MenuNode node = instantiateNode(this, j, instIndex++);
					if (node != null)
						list.add(node);
				}

			}

		}

	}

	/**
	 * Instantiate a node to include it into the generated tree.
	 *
	 * @param newParent  The new parent node
	 * @param nr         Instance number
	 *
	 * @returns Instance node/s or <b>null</b>
	 */
	protected final MenuNode instantiateNode(MenuNode newParent, int nr) throws MenuSystemException {

		return instantiateNode(newParent, nr, index);

	}

	/**
	 * The clone records this node as its origin, and this node is flagged as instanced.
	 * reportError always throws, so an id without a "{}" marker stops the call, because it would
	 * give every clone the same id. A failed clone stops the call in the same way.
	 */
	protected MenuNode instantiateNode(MenuNode newParent, int nr, int index) throws MenuSystemException {

		MenuNode node = (MenuNode)this.clone(newParent);

		if (node != null) {
			node.instanceOf = this;
			node.isInstanced = false;
			this.isInstanced = true;

			if (id != null) {
				node.id = replaceMarker(id, nr);
				if (id.equals(node.id))
					reportError(this, null, "errInstancedIdNotUnique", null);
			}

			node.index = index;

		}
		else {
			reportError(this, null, "errCloneNotSupported", null);
		}

		return node;

	}

	protected final ArrayList instantiateList(ArrayList input, MenuNode newParent, int nr, int index) throws MenuSystemException {

		ArrayList output = new ArrayList();

		for (int i = 0; i < input.size(); i++) {
			MenuNode inNode = (MenuNode)input.get(i);
			// Each clone's index is the base index plus the node's own index, so a base of 100 and
			// a node index of 2 give 102.
			MenuNode outNode = inNode.instantiateNode(newParent, nr, index + inNode.index);
			output.add(outNode);
		}

		return output;

	}

	/**
	 * Process the given list of nodes.
	 *
	 * @param  list  List of nodes to be processed
	 */
	protected final void processList(ArrayList list) throws MenuSystemException {

		for (int i = 0; i < list.size(); i++) {
			MenuNode node = (MenuNode)list.get(i);
			node.processNode();
		}

	}

	protected void processNode() throws MenuSystemException {
	}

	/**
	 * Every literal "{}" in input is replaced through a regex, and a null input returns null. rep
	 * is used as a regex replacement string, so '$' and '\' in it have special meaning.
	 */
	public static String replaceMarker(String input, String rep) {

		if (input == null)
			return null;
		else
			return input.replaceAll("\\{\\}", rep);

	}

	public static String replaceMarker(String input, int nr) {

		return replaceMarker(input, Integer.toString(nr));

	}

	/**
	 * Strips all markers.
	 */
	public static String replaceMarker(String input) {

		return replaceMarker(input, "");

	}

	/**
	 * Always throws, unlike reportWarning, which only prints the message to standard error and
	 * returns.
	 */
	protected static void reportError(MenuNode node, Throwable t, String key, Object[] args) throws MenuSystemException {

		throw new MenuSystemException(node, t, key, args);

	}

	protected static void reportWarning(MenuNode node, Throwable t, String key, Object[] args) throws MenuSystemException {

		MenuSystemException ex = new MenuSystemException(node, t, key, args);
		System.err.println(ex.getMessage());

	}

	public String toString() {

		return "Type: " + getClass().getName() + ", Id: " + id + ", Index: " + index;

	}

	/**
	 * Sort an array of nodes by index.
	 *
	 * @param  nodes  The array of nodes to be sorted.
	 */
	public static void sortByIndex(MenuNode[] nodes) {

		// In-place ascending bubble sort. Because only strictly greater indices are swapped, nodes
		// with equal indices keep their relative order. A null element causes a
		// NullPointerException.
		for (int i = nodes.length - 1; i > 0; i--) {

			for (int j = 0; j < i; j++) {

				if (nodes[j].index > nodes[j + 1].index) {
					MenuNode swap = nodes[j];
					nodes[j] = nodes[j + 1];
					nodes[j + 1] = swap;
				}

			}

		}

	}

	/**************************************************************************************
	 * Built-in node handlers
	 **************************************************************************************/

	/**
	 * Get the built-in handler for this node.
	 *
	 * @return  Built-in handler or <b>null</b>
	 */
	protected Object getBuiltInHandler() throws MenuSystemException {

		return getNodeHandler(id);

	}

	/**
	 * The search walks from the runtime class up through its superclasses, looking for a declared
	 * inner class named "Outer$name". When one is found, the loop breaks before moving to the
	 * superclass, so thisClass is the enclosing class. Its constructor is then called with this as
	 * the enclosing instance. Both failure paths throw.
	 */
	protected Object getNodeHandler(String name) throws MenuSystemException {

		Class thisClass = getClass();
		Class handlerClass = null;

		// Search the class hierarchy for an inner class named after the handler
		while (thisClass != null) {
			String handlerName = thisClass.getName() + "$" + name;
			Class innerClasses[] = thisClass.getDeclaredClasses();

			for (int i = 0; i < innerClasses.length; i++) {
				Class cls = innerClasses[i];
				if (cls.getName().equals(handlerName)) {
					handlerClass = cls;
					break;
				}
			}
			if (handlerClass != null)
				break;

			thisClass = thisClass.getSuperclass();
		}

		Object handler = null;

		if (handlerClass != null) {
			try {
				Constructor ctor = handlerClass.getDeclaredConstructor(new Class[] { thisClass });
				handler = ctor.newInstance(new Object[] { this });
			}
			catch (Exception ex) {
				reportError(this, ex, "errHandlerInstantiation", null);
			}
		}
		else {
			reportError(this, null, "errUnknownHandler", new Object[] { name });
		}

		return handler;

	}

	/**
	 * Ids match case-insensitively, and nodes with a null id never match. A second match throws
	 * errNotUniqueNodeId. The list must contain only MenuNode objects, and a null id argument
	 * causes a NullPointerException.
	 */
	public static MenuNode getNodeById(ArrayList list, String id) throws MenuSystemException {

		MenuNode node = null;

		for (int i = 0; i < list.size(); i++) {
			MenuNode refNode = (MenuNode)list.get(i);
			if (id.equalsIgnoreCase(refNode.id)) {
				if (node != null) {
					reportError(node, null, "errNotUniqueNodeId", new Object[] { id });
					return node;
				}
				node = refNode;
			}
		}

		return node;

	}

	/**
	 * Matching is by exact index. A second node with the same index throws errNotUniqueNodeIndex,
	 * and no match returns null.
	 */
	public static MenuNode getNodeByIndex(ArrayList list, int index) throws MenuSystemException {

		MenuNode node = null;
		MenuNode refNode;

		for (int i = 0; i < list.size(); i++) {
			refNode = (MenuNode)list.get(i);
			if (index == refNode.index) {
				if (node != null) {
					reportError(node, null, "errNotUniqueNodeIndex", new Object[] { new Integer(index) });
					return node;
				}
				node = refNode;
			}
		}

		return node;

	}

	public String getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public MenuNode getInstanceOf() {
		return instanceOf;
	}

	public boolean isBuiltIn() {
		return isBuiltIn;
	}

	public boolean isInstanced() {
		return isInstanced;
	}

}
