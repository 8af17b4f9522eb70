/*
 * Reads one menu value's settings from XML child elements, expands it through its type, and then
 * works out its derived state. deserializeNode matches on element name and fills the scalar
 * fields, the three constraint lists and the text, and passes any other element to MenuNode.
 * expandNode must run before processNode: it names and processes the type, then either
 * instantiates the root type's template values or falls back to the superclass expansion.
 * processNode processes the type, constraints and text, then sets inUse, storage and template. Two
 * static helpers sort arrays in descending order.
 */
package de.elvirix.menusystem;

import de.elvirix.xml.XmlSerializerException;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class MenuValue extends MenuNode {
	/**
	 * Codes returned by getStorage; processNode sets storage to the persistent, nonvolatile or
	 * volatile code.
	 */
	public final static int PERSISTENT_STORAGE = 1;
	public final static int NONVOLATILE_STORAGE = 2;
	public final static int VOLATILE_STORAGE = 3;
	public final static int EXTERNAL_STORAGE = 4;

	/**
	 * Created with this value as parent; expandNode sets its id before processing it.
	 */
	MenuType type = new MenuType(this);
	int priority;
	boolean forceUse;
	boolean isVolatile;
	boolean isPersistent;
	boolean isExternal;
	boolean externalDefaultFunc;
	/**
	 * Each list holds MenuValueConstraint objects, one per matching XML element, in document
	 * order.
	 */
	ArrayList lessThanConstraints = new ArrayList();
	ArrayList greaterThanConstraints = new ArrayList();
	ArrayList notEqualToConstraints = new ArrayList();
	MenuText text = new MenuText(this);
	MenuLine referencingLine;
	boolean inUse;
	int storage;
	MenuValue template;

	public MenuValue(MenuNode parent) {
		super(parent);
	}

	/**
	 * When a scalar element appears more than once, the later value overwrites the earlier one.
	 */
	protected void deserializeNode(Node node) throws XmlSerializerException {
		if (isNodeAvailable(node) == false) return;
		if (compareName(node, "menuType") || compareName(node, "type")) {
			type.deserializeChildNodes(node);
		} else if (compareName(node, "priority")) {
			priority = getInteger(node);
		} else if (compareName(node, "forceUse")) {
			forceUse = getBoolean(node);
		} else if (compareName(node, "volatile")) {
			isVolatile = getBoolean(node);
		} else if (compareName(node, "persistent")) {
			isPersistent = getBoolean(node);
		} else if (compareName(node, "external")) {
			isExternal = getBoolean(node);
		} else if (compareName(node, "externalDefaultFunc")) {
			externalDefaultFunc = getBoolean(node);
		} else if (compareName(node, "lessThan")) {
			MenuValueConstraint constraint = new MenuValueConstraint(this);
			constraint.deserializeChildNodes(node);
			lessThanConstraints.add(constraint);
		} else if (compareName(node, "greaterThan")) {
			MenuValueConstraint constraint = new MenuValueConstraint(this);
			constraint.deserializeChildNodes(node);
			greaterThanConstraints.add(constraint);
		} else if (compareName(node, "notEqualTo")) {
			MenuValueConstraint constraint = new MenuValueConstraint(this);
			constraint.deserializeChildNodes(node);
			notEqualToConstraints.add(constraint);
		} else if (compareName(node, "menuTexts") || compareName(node, "texts")) {
			deserializeChildNodes(node);
		} else if (compareName(node, "menuText") || compareName(node, "text")) {
			text.deserializeNode(node);
		} else {
			super.deserializeNode(node);
		}
	}

	protected void expandNode(ArrayList list) throws MenuSystemException {
		// Example: value id "speed" under a MenuType with id "T1" gives type id "T1_Vtspeed";
		// under any other parent it is "Vtspeed".
		String typeId = "Vt" + id;
		MenuNode parent = getParent();
		if (parent instanceof MenuType) {
			typeId = parent.id + "_" + typeId;
		}
		type.id = typeId;
		// The type is processed here so that rootType and isTemplate are ready for the branch
		// below.
		type.processNode();

		notEqualToConstraints = expandList(notEqualToConstraints);

		ArrayList values;
		// For a template root type, the copies built from its values become the expansion, and
		// each copy's type defaults get this value's type defaults appended.
		if (type.rootType.isTemplate) {
			values = instantiateList(type.rootType.values, this, type.index, this.index);
			ArrayList defaults = type.defaults;
			for (int i = 0; i < values.size(); i++) {
				MenuValue val = (MenuValue) values.get(i);
				val.type.defaults.addAll(defaults);
			}
		} else {
			values = new ArrayList();
			super.expandNode(values);
		}
		list.addAll(values);
	}

	protected MenuNode instantiateNode(MenuNode newParent, int nr, int index) throws MenuSystemException {
		// The superclass may return null, and the fields are copied only when it does not; each
		// part is instantiated with the copy as parent, the same nr and index 0.
		MenuValue node = (MenuValue) super.instantiateNode(newParent, nr, index);
		if (node != null) {
			node.type = (MenuType) type.instantiateNode(node, nr, 0);
			node.lessThanConstraints = instantiateList(lessThanConstraints, node, nr, 0);
			node.greaterThanConstraints = instantiateList(greaterThanConstraints, node, nr, 0);
			node.notEqualToConstraints = instantiateList(notEqualToConstraints, node, nr, 0);
			node.text = (MenuText) text.instantiateNode(node, nr, 0);
		}
		return node;
	}

	protected void processNode() throws MenuSystemException {
		super.processNode();
		type.processNode();
		processList(lessThanConstraints);
		processList(greaterThanConstraints);
		processList(notEqualToConstraints);
		text.processNode();
		// forceUse makes a non-instanced node used even when instanceOf is set; otherwise a
		// non-instanced node needs a null instanceOf to be used.
		if (forceUse && isInstanced == false) {
			inUse = true;
		} else if (isInstanced == false && instanceOf == null) {
			inUse = true;
		}
		// Persistent wins over volatile, and the default is nonvolatile; isExternal plays no part
		// in this choice.
		if (isPersistent) {
			storage = PERSISTENT_STORAGE;
		} else if (isVolatile) {
			storage = VOLATILE_STORAGE;
		} else {
			storage = NONVOLATILE_STORAGE;
		}
		// template is set only when the parent is a MenuValue and is left unchanged otherwise.
		MenuNode refTemplate = getParent();
		if (refTemplate instanceof MenuValue) {
			template = (MenuValue) refTemplate;
		}
	}

	/**
	 * In-place bubble sort by descending type.bitSize; it swaps only on strict less-than, so equal
	 * entries keep their order. Example: bit sizes [8,16,8] become [16,8,8].
	 */
	public static void sortByBitSize(MenuValue[] values) {
		for (int i = values.length - 1; i > 0; i--) {
			for (int j = 0; j < i; j++) {
				if (values[j].type.bitSize < values[j + 1].type.bitSize) {
					MenuValue swap = values[j];
					values[j] = values[j + 1];
					values[j + 1] = swap;
				}
			}
		}
	}

	/**
	 * Same bubble sort, keyed on descending priority.
	 */
	public static void sortByPriority(MenuValue[] values) {
		for (int i = values.length - 1; i > 0; i--) {
			for (int j = 0; j < i; j++) {
				if (values[j].priority < values[j + 1].priority) {
					MenuValue swap = values[j];
					values[j] = values[j + 1];
					values[j + 1] = swap;
				}
			}
		}
	}

	public boolean isExternalDefaultFunc() {
		return externalDefaultFunc;
	}

	public boolean isForceUse() {
		return forceUse;
	}

	/**
	 * Each call builds a new array, so changing it leaves the list untouched.
	 */
	public MenuValueConstraint[] getGreaterThanConstraints() {
		return (MenuValueConstraint[]) greaterThanConstraints.toArray(new MenuValueConstraint[greaterThanConstraints.size()]);
	}

	public boolean isInUse() {
		return inUse;
	}

	public boolean isExternal() {
		return isExternal;
	}

	public boolean isPersistent() {
		return isPersistent;
	}

	public boolean isVolatile() {
		return isVolatile;
	}

	public MenuValueConstraint[] getLessThanConstraints() {
		return (MenuValueConstraint[]) lessThanConstraints.toArray(new MenuValueConstraint[lessThanConstraints.size()]);
	}

	public MenuValueConstraint[] getNotEqualToConstraints() {
		return (MenuValueConstraint[]) notEqualToConstraints.toArray(new MenuValueConstraint[notEqualToConstraints.size()]);
	}

	public int getPriority() {
		return priority;
	}

	public int getStorage() {
		return storage;
	}

	public MenuText getText() {
		return text;
	}

	public MenuType getType() {
		return type;
	}

	public MenuValue getTemplateValue() {
		return template;
	}

	public MenuLine getReferencingLine() {
		return referencingLine;
	}
}
