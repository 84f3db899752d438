/*
 * Holds a name with a namespace prefix, a type string, a flag and a list of NamespaceDecl
 * children. getQualifiedName joins namespace and local name with a colon, so "xs" and "int" give
 * "xs:int", while an empty namespace gives just "int".
 */
package ValvoTo;

import java.util.Vector;

public class QualifiedName {
   public String namespace;
   public String localName;
   public String type;
   public boolean flag;
   public Vector children = new Vector();

   public QualifiedName() {
      this("", "", "");
   }

   public QualifiedName(String nsp, String ln, String v) {
      this.localName = ln;
      this.type = v;
      this.namespace = nsp;
   }

   public String getQualifiedName() {
      return this.namespace.length() > 0 ? this.namespace + ":" + this.localName : this.localName;
   }

   public NamespaceDecl addChild(String prefix, String namespace) {
      NamespaceDecl nsdecl = new NamespaceDecl(namespace, prefix);
      this.children.add(nsdecl);
      return nsdecl;
   }

   /**
    * Searches from the newest child, so a later declaration of the same prefix wins; returns null
    * when nothing matches.
    */
   public NamespaceDecl findChild(String prefix) {
      for(int i = this.children.size() - 1; i >= 0; --i) {
         NamespaceDecl nsd = (NamespaceDecl)this.children.get(i);
         if (nsd.getPrefix().equals(prefix)) {
            return nsd;
         }
      }

      return null;
   }
}
