-- 9.0_184 -> 185: bg_auth_param.PARAM_VALUE holds the bytes of AES_ENCRYPT for LDAP_PASS, which a utf8 text
-- column does not keep (AES_DECRYPT then gives NULL): a binary column, as schema.sql has it.
-- Run by SchemaMigratorUtil.updateSchema(conn, 185); statements are separated by the marker below.
ALTER TABLE bg_auth_param MODIFY PARAM_VALUE blob
