package com.evmefen.eom.tickets;

import java.util.Date;

/**
 * Operations on an application ticket whose data is held as a tree. Nodes are passed in and out as
 * plain Object handles produced by the implementation. The expression syntax for the selecting
 * methods is described in the comment below. hashCode and equals are part of the declared
 * contract, so implementations must keep them consistent with each other.
 */
public interface UsageTicket {
	/**
	 * Enables performing certain operations specific to particular types of
	 * application tickets.
	 * <p>
	 * Each method that selects tree nodes takes a string expression as
	 * parameter.<br>
	 * The expression supported by <b>FusionEditTicket</b> implementation are
	 * defined according to the com.evmefen.xml.Xpath class and consist in a
	 * restricted set of the XPath syntax. The supported expressions are of the
	 * following types:
	 * <ul>
	 * <li><b>node</b> -regular node name. Retrieves child nodes with
	 * regular name (equal to the specified one)
	 * <li><b>node[@attr='value']</b> - regular node name with attribute
	 * selection. Retrieves child nodes with regular name (equal to the
	 * specified one) and whose specified attribute value is the same as
	 * the specified one
	 * <li><b>@attr</b> - attribute selection. Retrieves the message attribute
	 * whose name matches the expression
	 * <li><b>@field</b> - message field selection. Retrieves the message field
	 * whose name matches the expression
	 * </ul>
	 */
	
  /**
   * Returns a 32-bit integer hashcode for the application specific ticket.
   */
  public int hashCode();
  
  /**
   * Indicates whether some other application specific ticket is "equal to" this one.
   */
  public boolean equals(Object arg);
  
	/**
	 * Returns a valid message/ticket internal ID. It can be used as an
	 * application-wide reference to the message described by the message ticket.
	 * @return a valid ID.
	 */
	public int getId();
	/**
	 * Sets the message/ticket internal ID. It can be used as an application-wide
	 * reference to the message described by the message ticket. Once a valid ID
	 * has been set, it becomes read-only.
	 * @param id the ID to be assigned to the message/ticket.
	 */
	public void setId(int id);
	/**
	 * Returns the message's type.
	 * @return a string representing the message's type (e.g. "IMAGE",
	 * "VIDEO", etc. etc.)
	 */
	public String getType();
	/**
	 * Returns the user who created the message.
	 * @return a string representing the user who created the message.
	 */
	public String getCreator();
	/**
	 * Returns the message's creation time.
	 * @return a date representing the message's timestamp.
	 */
	public Date getCreated();
	
	/**
	 * Selects the specified tree node.
	 * @param expr expression specifying the target node.
	 * @return UsageTicket::TreeNode object representing the selected node.
	 */
	public Object selectSingleNode(String expr, Object parent);
	
	/**
	 * Selects all the tree nodes matched by the specified expression.
	 * @param expr expression specifying the target node/s.
	 * @return array of UsageTicket::TreeNode objects that matched the
	 * specified expression.
	 */
	public Object[] selectNodes(String expr, Object parent);
	
	/**
	 * Returns the string value of the specified tree node.
	 * @param expr the expression identifying the target node.
	 * @return string representation of the node's value.
	 */
	public String stringValueOf(String expr, Object parent);
	
	/**
	 * Returns the name of the specified tree node.
	 * @return string representation of the node's name.
	 */
	public String getNodeName(Object node);
	
	/**
	 * Returns the string value of the specified tree node.
	 * @return string representation of the node's value.
	 */
	public String getNodeStringValue(Object node);

	/**
	 * Sets the name of the specified tree node.
	 * @param name the name to be assigned to the node.
	 */
	public void setNodeName(Object node, String name);
	
	/**
	 * Sets the string value of the specified tree node.
	 * @param value the value to be assigned to the node.
	 */
	public void setNodeStringValue(Object node, String value);
	
	/**
	 * Returns the parent of the specified tree node.
	 * @return UsageTicket::TreeNode object representing the parent node.
	 */
	public Object getParentNode(Object node);
	
	/**
	 * Obtains the specified tree node relatively to the specified parent. If the parent
	 * already has a node whose name matches the specified name then such node is
	 * returned, otherwise a new one is created and returned.
	 * @param parent the parent node relatively to which the node has to be retrieved.
	 * @param name the name of the node. Any number of levels down is allowed, if
	 * they don't already exist they're will be automatically created.
	 * @return UsageTicket::TreeNode object representing the obtained node.
	 */
	public Object obtainNode(final Object parent, final String name);
	
	/**
	 * Creates a "free" node (not attached to the tree).
	 * @param name name of the new node.
	 * @param value string value of the new node.
	 * @return UsageTicket::TreeNode object representing the created node.
	 */
	public Object createNode(final String name, final String value);
	
	/**
	 * Inserts a node into the specified parent <b>before</b> the
	 * specified reference node. If the reference node is not specified
	 * the new node will be inserted at the end of the child list.
	 * @param parent parent node relatively to which the new node has to be
	 * inserted.
	 * @param nnode tree node to insert into the parent.
	 * @param refnode optional reference node. If specified the new node
	 * will be placed before such reference node.
	 * @return UsageTicket::TreeNode object representing the inserted node.
	 */
	public Object insertChild(final Object parent,
                             final Object nnode,
                             final Object refnode);
	
	/**
	 * Removes the specified tree node. The node is only detached from its
	 * parent node, so there is no "destruction" operation as in some xml
	 * DOM implementations.
	 * @param node node to be removed.
	 * @return UsageTicket::TreeNode object representing the removed node. The
	 * returned node can be re-inserted into the tree, if ever needed.
	 */
	public Object removeNode(final Object node);
	
	/**
	 * Gets the value of the attribute of the specified tree node.
	 * @param node node from which to retrieve the attribute value.
	 * @param name name of the attribute whose value has to be retrieved.
	 * @return string representing the attribute value.
	 */
	public String getAttribute(final Object node, final String name);
	
	/**
	 * Sets the value of the attribute of the specified tree node. If the
	 * specified attribute doesn't already exist, it will be created.
	 * @param node node on which the attribute value has to be set.
	 * @param name name of the attribute whose value has to be set.
	 * @param value value to set.
	 */
	public void setAttribute(final Object node, final String name, final String value);

	/**
	 * Removes the specified attribute from the specified tree node.
	 * @param node node from which to remove the attribute.
	 * @param name name of the attribute that has to be removed.
	 */
	public void removeAttribute(final Object node, final String name);
	
	public String getDataXMLString();
	
}
