/*
 * Configuration node that forms a tree. Each node holds a label, a level and a position that both
 * start at 1, a collapsed flag, and ordered lists of child nodes and parameters. Children can only
 * be appended, and the getters return the live lists rather than copies, so changes made through
 * them affect the node.
 */
package ValvoTo;

import java.util.Vector;

class TreeNode extends ConfigBase {
   private String label = "";
   private int level;
   private int position;
   private boolean collapsed;
   private Vector children = new Vector();
   private Vector parameters;

   public TreeNode() {
      this.parameters = new Vector();
      this.level = 1;
      this.position = 1;
      this.collapsed = false;
   }

   public String getLabel() {
      return this.label;
   }

   public void setLabel(String s) {
      this.label = s;
   }

   public int getLevel() {
      return this.level;
   }

   public void setLevel(int i) {
      this.level = i;
   }

   public int getPosition() {
      return this.position;
   }

   public void setPosition(int i) {
      this.position = i;
   }

   public boolean isCollapsed() {
      return this.collapsed;
   }

   public void setCollapsed(boolean b) {
      this.collapsed = b;
   }

   public Vector getChildren() {
      return this.children;
   }

   public void addChild(TreeNode node) {
      this.children.add(node);
   }

   public boolean hasChildren() {
      return this.children.size() > 0;
   }

   /**
    * Replaces the parameter list itself; getParameterCount reads whichever list is currently set,
    * so that list must not be null.
    */
   public void setParameters(Vector p) {
      this.parameters = p;
   }

   public Vector getParameters() {
      return this.parameters;
   }

   public int getParameterCount() {
      return this.parameters.size();
   }
}
