/*
 * Holds one account's privilege grants as a map from privilege to level, and any privilege not set
 * reads as NO. A static table turns privilege names into Privilege values case-insensitively, with
 * several names sharing one value; null or unknown names give Unknown_priv. clone gives the copy
 * its own grant map, so setting levels on one does not change the other.
 */
package ValvoTo;

import java.util.HashMap;

final class PrivilegeMap extends AccountBase {
	private static final HashMap<String, Privilege> nameToPrivilege =
			new HashMap<String, Privilege>();
	/**
	 * Individual privileges, without All_priv or Unknown_priv.
	 */
	public static final Privilege[] privileges = {
		Privilege.Alter_priv,
		Privilege.Alter_routine_priv,
		Privilege.Create_priv,
		Privilege.Create_routine_priv,
		Privilege.Create_tablespace_priv,
		Privilege.Create_tmp_table_priv,
		Privilege.Create_user_priv,
		Privilege.Create_view_priv,
		Privilege.Delete_priv,
		Privilege.Drop_priv,
		Privilege.Event_priv,
		Privilege.Execute_priv,
		Privilege.File_priv,
		Privilege.Grant_priv,
		Privilege.Index_priv,
		Privilege.Insert_priv,
		Privilege.Lock_tables_priv,
		Privilege.Proxies_priv,
		Privilege.References_priv,
		Privilege.Reload_priv,
		Privilege.Repl_client_priv,
		Privilege.Repl_slave_priv,
		Privilege.Select_priv,
		Privilege.Show_db_priv,
		Privilege.Show_view_priv,
		Privilege.Shutdown_priv,
		Privilege.Super_priv,
		Privilege.Trigger_priv,
		Privilege.Update_priv
	};
	static {
		// Keys are upper-case because fromName upper-cases its input before lookup. GRANT and
		// GRANT OPTION both give Grant_priv, and SHOW and SHOW DATABASES both give Show_db_priv.
		nameToPrivilege.put("ALL",				Privilege.All_priv);
		nameToPrivilege.put("ALTER",			Privilege.Alter_priv);
		nameToPrivilege.put("ALTER ROUTINE",	Privilege.Alter_routine_priv);
		nameToPrivilege.put("CREATE",			Privilege.Create_priv);
		nameToPrivilege.put("CREATE ROUTINE",	Privilege.Create_routine_priv);
		nameToPrivilege.put("CREATE TABLESPACE", Privilege.Create_tablespace_priv);
		nameToPrivilege.put("CREATE TEMPORARY TABLES", Privilege.Create_tmp_table_priv);
		nameToPrivilege.put("CREATE USER",		Privilege.Create_user_priv);
		nameToPrivilege.put("CREATE VIEW",		Privilege.Create_view_priv);
		nameToPrivilege.put("DELETE",			Privilege.Delete_priv);
		nameToPrivilege.put("DROP",				Privilege.Drop_priv);
		nameToPrivilege.put("EVENT",			Privilege.Event_priv);
		nameToPrivilege.put("EXECUTE",			Privilege.Execute_priv);
		nameToPrivilege.put("FILE",				Privilege.File_priv);
		nameToPrivilege.put("GRANT OPTION",		Privilege.Grant_priv);
		nameToPrivilege.put("GRANT",			Privilege.Grant_priv);
		nameToPrivilege.put("INDEX",			Privilege.Index_priv);
		nameToPrivilege.put("INSERT",			Privilege.Insert_priv);
		nameToPrivilege.put("LOCK TABLES",		Privilege.Lock_tables_priv);
		nameToPrivilege.put("PROXY",			Privilege.Proxies_priv);
		nameToPrivilege.put("REFERENCES",		Privilege.References_priv);
		nameToPrivilege.put("RELOAD",			Privilege.Reload_priv);
		nameToPrivilege.put("REPLICATION CLIENT",	Privilege.Repl_client_priv);
		nameToPrivilege.put("REPLICATION SLAVE",	Privilege.Repl_slave_priv);
		nameToPrivilege.put("SELECT",			Privilege.Select_priv);
		nameToPrivilege.put("SHOW",			Privilege.Show_db_priv);
		nameToPrivilege.put("SHOW DATABASES",	Privilege.Show_db_priv);
		nameToPrivilege.put("SHOW VIEW",		Privilege.Show_view_priv);
		nameToPrivilege.put("SHUTDOWN",			Privilege.Shutdown_priv);
		nameToPrivilege.put("SUPER",			Privilege.Super_priv);
		nameToPrivilege.put("TRIGGER",			Privilege.Trigger_priv);
		nameToPrivilege.put("UPDATE",			Privilege.Update_priv);
	}
	public static Privilege fromName(String name) {
		if (null == name)
			return Privilege.Unknown_priv;
		
		// Example: "lock tables" becomes LOCK TABLES and gives Lock_tables_priv, while "LOCK"
		// gives Unknown_priv.
		if (nameToPrivilege.containsKey(name.toUpperCase()))
			return nameToPrivilege.get(name.toUpperCase());
		else
			return Privilege.Unknown_priv;
	}
	private final HashMap<Privilege, PrivilegeLevel> grants;
	
	public PrivilegeMap(String name) {
		this(name, new HashMap<Privilege, PrivilegeLevel>());
	}
	/**
	 * Lets clone hand in a copied map instead of a fresh empty one.
	 */
	private PrivilegeMap(String name,
			HashMap<Privilege, PrivilegeLevel> grants) {
		super(name);
		
		this.grants = grants;
	}
	
	@Override
	public void setLevel(Privilege priv, PrivilegeLevel level) {
		grants.put(priv, level);
	}
	@Override
	public PrivilegeLevel getLevel(Privilege priv) {
		// A stored level is returned as set; a privilege never set reads as NO.
		if (grants.containsKey(priv))
			return grants.get(priv);
		
		return PrivilegeLevel.NO;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		// HashMap.clone gives a new map holding the same entries, so later setLevel calls on
		// either object stay separate.
		return new PrivilegeMap(
				getName(),
				(HashMap<Privilege, PrivilegeLevel>)grants.clone());
	}
}
