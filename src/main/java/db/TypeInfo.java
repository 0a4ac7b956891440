package db;

import java.sql.SQLException;

/**
 * The system table of column types, &lt;db&gt;$db$Types: one row for each type with its name,
 * its type code and its java.sql.Types code, from Column.typeNames and Column.SQL_TYPES.
 */
class TypeInfo extends Table
{
	TypeInfo(Database dbase, Transaction trans) throws SQLException {
		super(dbase.filename+"$db$Types", dbase, trans);
		new StringColumn(this, "TypeName", 16);
		new IntegerColumn(this, "TypeCode");
		new IntegerColumn(this, "SQLType");
		try {
			allColumnsAdded(trans);
		} catch (Exception e) {
			throw new SQLException("IO problem: "+e.toString());
		}
		// Index 0 is skipped, so the stored type codes start at 1.
		for (int i = 1; i < Column.typeNames.length; i++) {
			java.util.Vector v = new java.util.Vector(4);
			// The row vector starts with a value for column 0; the named columns follow from index
			// 1.
			v.addElement(new Integer(0));
			v.addElement(Column.typeNames[i]);
			v.addElement(new Integer(i));
			v.addElement(new Integer(Column.SQL_TYPES[i]));
			addRow(v, trans);
		}
	}
}
