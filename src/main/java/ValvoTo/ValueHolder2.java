/*
 * Holds a SqlConnection set through setValue. getValue first passes it and the constructor's name
 * to apply, which is empty here but can be overridden.
 */
package ValvoTo;

class ValueHolder2 {
   private SqlConnection value;
   private String name;

   public ValueHolder2(String name) {
      this.name = name;
   }

   public void apply(SqlConnection value, String name) {
   }

   public void setValue(SqlConnection value) {
      this.value = value;
   }

   public SqlConnection getValue() {
      this.apply(this.value, this.name);
      return this.value;
   }
}
