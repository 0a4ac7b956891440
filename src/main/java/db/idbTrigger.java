package db;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Subclass this and override the trigger methods required; constructing an
 * instance registers it with the named table of the open database.
 */
public class idbTrigger
{
	private String tableName, indexName;
	private int triggerEvents;
	private Database database;
	private Table theTable;

	/** define trigger types */
	public static final int TRIGGER_ON_UPDATE	= 1;
	/**
	 * Event values are distinct bits, so several can be OR-ed into one events mask; for example
	 * TRIGGER_ON_UPDATE | TRIGGER_ON_ADD gives 5.
	 */
	public static final int TRIGGER_ON_DELETE	= 2;
	public static final int TRIGGER_ON_ADD		= 4;
	public static final int TRIGGER_ON_ROLLBACK = 8;
	public static final int TRIGGER_ON_COMMIT	= 16;

	/**
	* load the table and assert the trigger.
	*/
	public idbTrigger(String theTable, int events)
		throws IllegalArgumentException, SQLException
	{
		tableName = theTable;
		triggerEvents = events;
		// The trigger binds to whichever database Database.db refers to when it is constructed.
		database = Database.db;

		if ( database == null )
			throw new SQLException( "No database open" );
		if ( database.getOpenCount() == 0 )
			throw new SQLException( "Database is closed" );

		this.theTable = database.getTable(theTable);
		if (this.theTable == null)
			throw new IllegalArgumentException("Table not found: " + theTable);
		// A zero events mask is checked only after the table lookup, so a missing table is
		// reported first.
		if (events == 0)
			throw new IllegalArgumentException("Must specify at least one event to trigger on");

		/* assert the trigger */
		this.theTable.addTrigger(this);
	}

	public String getTableName(){
		return tableName;
	}

	public int getEvents(){
		return triggerEvents;
	}

	// override these methods to monitor changes to the table.
	public void onUpdate(Vector values, long transID)
		throws SQLException
	{}

	public void onAdd(Vector values, long transID)
		throws SQLException
	{}

	public void onDelete(Vector values, long transID)
		throws SQLException
	{}

	public void onRollback(long transID)
	{}

	public void onCommit(long transID){}

	/*
	*******************************************************************************
	* Delete this trigger
	* Call this to remove the trigger
	*******************************************************************************
	*/
	public final void delete()
	{
		// Unregisters from the table found at construction; the fields of this object are left as
		// they are.
		theTable.removeTrigger(this);
	}
}
