/*
 * A built-in INFORMATION_SCHEMA database provider with fixed permissions. Grants are accepted and
 * ignored, no users are listed, and only a fixed set of privileges and mask bits is reported as
 * held, whatever the user.
 */
package ValvoTo;

final class InformationSchemaProvider extends DatabaseProvider {
   private final int allowedMask = 24;

   public InformationSchemaProvider() {
      super("INFORMATION_SCHEMA", "ProviderBase", "database=INFORMATION_SCHEMA");
   }

   public InformationSchemaProvider(String name) {
      super(name, "ProviderBase", "database=INFORMATION_SCHEMA");
   }

   @Override
   public void grantWithMask(String user, int mask) throws Exception {
   }

   @Override
   public void grantPrivilege(String user, Privilege privilege) throws Exception {
   }

   /**
    * True when the mask shares any bit with 24, that is bit 8 or bit 16, for any user. E.g. 8 or
    * 31 pass, while 4 and 0 fail.
    */
   @Override
   public boolean hasAllowedPrivilege(String user, int mask) throws Exception {
      return (24 & mask) > 0;
   }

   @Override
   public boolean hasPrivilege(String user, Privilege privilege) throws Exception {
      return privilege == Privilege.Select_priv || privilege == Privilege.Show_db_priv || privilege == Privilege.Show_view_priv || privilege == Privilege.Execute_priv;
   }

   @Override
   public String[] getUsers() {
      return new String[0];
   }
}
