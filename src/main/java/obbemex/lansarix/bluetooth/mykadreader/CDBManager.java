/*
 * Keeps a SQLite database file under the app storage folder and stores name/value pairs in its
 * SetMisc table. Building a manager loads the SQLDroid JDBC driver, creates the folder and file,
 * then makes sure the SetLicense and SetMisc tables exist with every listed column. Each query or
 * update opens its own connection through DriverManager on the jdbc:sqlite URL. SQL errors are
 * printed rather than thrown, so callers see null or no effect instead of an exception.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class CDBManager
{
  private static CDBManager m_DBManager = null;

  private final String SQLDROID_DRIVER = "org.sqldroid.SQLDroidDriver";



  /**
   * Column definitions in "name TYPE" form feed both CREATE TABLE and ALTER TABLE ADD, so an entry
   * added here is also added to an existing database on the next start.
   */
  private final String[] SetLicense_FIELD_NAME = new String[]
  {
      "License TEXT",
  };

  private final String[] SetMisc_FIELD_NAME = new String[]
  {
      "MiscName TEXT",
      "MiscValue TEXT ",
  };





  /**
   * Always discards the shared manager and builds a new one, so Initialize runs again and later
   * getInstance calls return this new manager.
   */
  public static CDBManager getNewInstance()
  {
    m_DBManager = null;
    if(m_DBManager == null)
      m_DBManager = new CDBManager();
    return m_DBManager;
  }

  /**
   * Builds the shared manager lazily on first use; the constructor does all the file and table
   * setup.
   */
  public static CDBManager getInstance()
  {
    if(m_DBManager == null)
      m_DBManager = new CDBManager();
    return m_DBManager;
  }

  public CDBManager()
  {
    Initialize();
  }

  private String getDbPath()
  {
    return "jdbc:sqlite:" + CConstant.DB_FILE;
  }


  private void Initialize()
  {

    try
    {
      // Registers the SQLDroid driver so that DriverManager can resolve jdbc:sqlite URLs; if the
      // class is missing, only the stack trace is printed.
      Class.forName(SQLDROID_DRIVER);
    }
    catch(ClassNotFoundException e1)
    {
      e1.printStackTrace();
    }
    System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXX Initializing Database!!!!!!!!!!!!!!!!!!!!!");
    createDBFile();
    // The stored version is only logged, and it is read before the tables are upgraded.
    String szDBVersion = retrieveMiscByMiscName("DBVersion");
    System.out.println("DBVersion = "+szDBVersion);

    upgradeSetLicenseTable();
    upgradeSetMiscTable();

  }

  private void createTable(final String szTable_Name, final String[] FieldName)
  {
    String sql = "";
    {

      // Builds, for example, "CREATE TABLE SetMisc (MiscName TEXT, MiscValue TEXT )", with a comma
      // before every field after the first.
      sql = "CREATE TABLE " + szTable_Name + " (";

      for(int i = 0; i < FieldName.length; i++)
      {
        if(i > 0)
          sql += ", ";
        sql += FieldName[i];
      }
      sql += ")";

      try 
      {
        Connection connection = DriverManager.getConnection(getDbPath());

        Statement statement = connection.createStatement();
        statement.executeUpdate(sql);
        connection.close();
        statement.close();
      } 
      catch(SQLException e)
      {
        e.printStackTrace();
      }

    }
  }

  private boolean addColumns(final String[] Field_Name, final String szTableName)
  {
    Statement stat = null;
    Connection connection = null;
    {

      try {
        connection = DriverManager.getConnection(getDbPath());
        stat = connection.createStatement();
      } 
      catch(Exception e)
      {
      }

      // Null or empty entries are skipped, and each ALTER runs on its own so one failure does not
      // stop the rest; the method returns true whatever happens.
      for(int i = 0; i < Field_Name.length; i++)
      {
        String sql = null;
        String field_name = Field_Name[i];
        if( field_name == null || field_name.equals("") )
          continue;
        sql = "ALTER TABLE " + szTableName;
        sql += " ADD " + field_name;

        // Fails silently when the column already exists
        try {
          stat.executeUpdate(sql);
        } 
        catch(Exception e)   
        {
        }
      }

      try
      {
        connection.close();
        stat.close();
      }
      catch(Exception er)
      {
      }
    }
    return true;

  }

  private boolean checkTableExist(final String TABLE_NAME)
  {
    boolean b_table_existed = false;
    try 
    {
      Connection connection = DriverManager.getConnection(getDbPath());
      Statement statement = connection.createStatement();

      // Looks the name up through JDBC metadata: any returned row means the table exists, and an
      // SQLException leaves the answer false.
      ResultSet resultSet = connection.getMetaData().getTables(null, null,TABLE_NAME,null);
      if (resultSet.next())
        b_table_existed = true;
      resultSet.close();
      connection.close();
      statement.close();

    }
    catch (SQLException e)
    {
      e.printStackTrace();

    }

    return b_table_existed;
  }

  private void upgradeSetLicenseTable()
  {
    if(!checkTableExist("SetLicense"))
    {
      createTable("SetLicense", SetLicense_FIELD_NAME);
    }
    // Running the column adds right after creation does no harm to a new table, because each add
    // then fails silently.
    addColumns(SetLicense_FIELD_NAME, "SetLicense");
  }


  private void upgradeSetMiscTable()
  {
    if(!checkTableExist("SetMisc"))
    {
      createTable("SetMisc", SetMisc_FIELD_NAME);
    }
    addColumns(SetMisc_FIELD_NAME, "SetMisc");
  }

  private void createDBFile()
  {
    File DBFolder = new File(CConstant.STORAGE_FOLDER);
    // mkdir creates only the last folder, so the parent storage path must already exist;
    // createNewFile leaves an existing database file untouched.
    if(!DBFolder.exists())
    {
      DBFolder.mkdir();
    }

    File DBFile = new File(CConstant.DB_FILE);
    try
    {
      DBFile.createNewFile();
    }
    catch(IOException e)
    {
      e.printStackTrace();
    }
  }
  private String formatSqlText(String szText)
  {
    // Turns a value into an SQL literal: null becomes an unquoted null, and quotes and backslashes
    // are doubled, so O'Neil becomes 'O''Neil'.
    if(szText == null)
      return "null";
    szText = "'"+szText.replace("'", "''").replace("\\", "\\\\")+"'";
    return szText;
  }

  


  /**
   * Upserts a name: if the SELECT finds a row, updateMisc rewrites its value, otherwise insertMisc
   * adds a row, and each of these opens a second connection. Always returns null.
   */
  public Integer updateMiscByMiscNameMiscValue(String MiscName, String MiscValue)
  {
    String sql = " SELECT MiscValue ";
    sql += " From SetMisc ";

    sql += " WHERE MiscName = " +formatSqlText(MiscName);

    try 
    {
      Connection connection = DriverManager.getConnection(getDbPath());
      Statement statement = connection.createStatement();

      ResultSet resultSet = statement.executeQuery(sql);
      if (resultSet.next()) 
      {
        updateMisc(MiscName, MiscValue);
      }
      else
      {
        insertMisc(MiscName, MiscValue);
      }
      resultSet.close();
      connection.close();
      statement.close();
    }
    catch (SQLException e)
    {
      e.printStackTrace();

    }
    return null;
  }


  private void updateMisc(final String szMiscName, final String szMiscValue)
  {
    String sql = "";

    sql += "UPDATE SetMisc ";
    sql += "SET MiscValue = "+ formatSqlText(szMiscValue) + " ";
    sql += "WHERE ";
    sql += "MiscName  = "+formatSqlText(szMiscName);

    try 
    {
      Connection connection = DriverManager.getConnection(getDbPath());
      Statement statement = connection.createStatement();
      statement.executeUpdate(sql);
      connection.close();
      statement.close();
    }
    catch (SQLException e)
    {
      e.printStackTrace();

    }
  }


  private void insertMisc(String szMiscName, String szMiscValue)
  {
    String sql = "";

    sql += "INSERT INTO SetMisc ";
    sql += "(MiscName, MiscValue) ";
    sql += "VALUES ";
    sql += "(" + formatSqlText(szMiscName)+", " + formatSqlText(szMiscValue) + ") ";



    try 
    {
      Connection connection = DriverManager.getConnection(getDbPath());
      Statement statement = connection.createStatement();
      statement.executeUpdate(sql);

      connection.close();
      statement.close();
    }
    catch (SQLException e)
    {
      e.printStackTrace();

    }

  }

  public String retrieveMiscByMiscName(final String Misc_Name)
  {
    String sql = "";
    String c_Name = "";
    String szValue = null;
    if(Misc_Name == null)
      return null;
    sql = "SELECT * FROM SetMisc WHERE MiscName = " + formatSqlText(Misc_Name);

    try
    {
      Connection connection = DriverManager.getConnection(getDbPath());
      Statement statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);
      ResultSetMetaData rsmd;

      if(rs != null)
      {
        rsmd = rs.getMetaData();
        if(rs.next())
        {
          // Scans the first row's columns for MiscValue, ignoring case; returns null if the name
          // is null, no row matches or the query fails.
          for(int j = 0; j < rsmd.getColumnCount(); j++)
          {
            c_Name = rsmd.getColumnName(j + 1);
            if(c_Name.equalsIgnoreCase("MiscValue"))
            {
              szValue = (String) rs.getObject(j + 1);
              break;

            }
          }
        } 
        rs.close();
     }
      connection.close();
      statement.close();
    } 
    catch (SQLException e)
    {
      e.printStackTrace();

    }

    return szValue;

  }


}
