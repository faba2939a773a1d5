package com.ca.portal.base.database;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.merant.SlExtensionInterface;

import intersolv.jdbc.sequelink.SequeLinkConnection;

import java.sql.Connection;
import java.sql.SQLException;

/** A processor that sets the OEM id on SequeLink connections and unlocks DataDirect embedded connections.
  * The intent of this listener is that its called once when a new Connection is created
  */
public class SequeLinkConnectionProcessor implements ConnectionProcessor {
	private static final String OLD_SEQUELINK_OEM_ID="YOUR_SEQUELINK_OEM_ID"; 
	private static final String NEW_SEQUELINK_OEM_PWD="YOUR_SEQUELINK_OEM_PASSWORD";
	private static final String NEW_DATADIRECT_OEM_PWD="YOUR_DATADIRECT_UNLOCK_CODE";
	
  /** Process new connection given the connect string.
    * @param driver The JDBC Connect String
	* @param connection Java JDBC connection
	* @exception SQLException if its a SQL Issue
	* 
	*/
  @Override
  public void processNewConnection(String driver, Connection connection) throws SQLException {
  	// The checks run in order, so only the first matching type is configured.
  	if (connection instanceof SequeLinkConnection) {
			SequeLinkConnection con=(SequeLinkConnection)connection;
			con.setOemId(OLD_SEQUELINK_OEM_ID);
  	} else if (connection instanceof SlExtensionInterface) {
	  	SlExtensionInterface ew =  (SlExtensionInterface)connection;
	  	ew.setOemId(NEW_SEQUELINK_OEM_PWD);
	  	
  	} else
  	if (connection instanceof ExtEmbeddedConnection) {
  		ExtEmbeddedConnection ce=(ExtEmbeddedConnection)connection;
  		ce.unlock(NEW_DATADIRECT_OEM_PWD);
  	 }
  }

  public boolean equals(Object o) {
    // Every instance is equal to every other, so unregistering any instance removes the registered
    // one; hashCode is not overridden to match.
    return (o instanceof SequeLinkConnectionProcessor);
  }


}
