package com.ca.portal.base.database;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.util.i18n.Translator;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The entry point interface for all database migrations.
 * 
 * Example migrations include upgrades between database engines
 * and the addition of columns to existing tables. 
 * 
 * @see com.ca.portal.base.database.IndexMigrator
 * @see com.ca.portal.base.database.InformixMigrator
 */
public interface MetadataMigration
{
  /**
   * Runs one migration on the given connection; the shown migrations decide for themselves whether
   * anything needs doing.
   */
  public void migrate(Connection conn, Translator translator) throws SQLException, PortalException;
}
