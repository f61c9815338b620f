/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase, whose native library can't load on a
 * desktop JVM. It hands the work on to SQLite3 Multiple Ciphers over JDBC
 * (io.github.willena:sqlite-jdbc), which reads and writes SQLCipher 4 files: the file is really
 * encrypted with the given password, and a wrong one fails on open. Only the members the app
 * calls are here.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import org.sqlite.mc.SQLiteMCSqlCipherConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    private static final Pattern NO_SUCH_COLUMN = Pattern.compile("no such column: ([^)]*)\\)");

    private final Connection connection;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /** SQLCipher loads its native libraries here; the JDBC driver loads its own. */
    public static void loadLibs(Context context) {
    }

    /** The factory is not used: cursors are always filled from the query's result. */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, Object factory) {
        Connection connection = null;
        try {
            // The key goes through the driver's config, which sets it before the file is read.
            connection = SQLiteMCSqlCipherConfig.getV4Defaults().withKey(password).build()
                    .createConnection("jdbc:sqlite:" + path);
            SQLiteDatabase database = new SQLiteDatabase(connection);
            // As in SQLCipher, reading the schema with a wrong key fails here.
            database.rawQuery("SELECT count(*) FROM sqlite_master", null).close();
            return database;
        } catch (SQLException | SQLiteException e) {
            try {
                if (connection != null) connection.close();
            } catch (SQLException ignored) {
            }
            throw e instanceof SQLiteException ? (SQLiteException) e : new SQLiteException(e.getMessage(), e);
        }
    }

    public int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        cursor.moveToFirst();
        int version = cursor.getInt(0);
        cursor.close();
        return version;
    }

    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    public void execSQL(String sql) {
        execSQL(sql, new Object[0]);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try (PreparedStatement statement = prepare(sql)) {
            for (int i = 0; i < bindArgs.length; i++) {
                statement.setObject(i + 1, bindArgs[i]);
            }
            statement.execute();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = prepare(sql)) {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
                statement.setString(i + 1, selectionArgs[i]);
            }
            ResultSet result = statement.executeQuery();
            ResultSetMetaData meta = result.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = meta.getColumnLabel(i + 1);
            }
            // All rows are copied into memory at once, where SQLCipher's cursor reads rows through
            // a window as it moves.
            MatrixCursor cursor = new MatrixCursor(columns);
            while (result.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = result.getObject(i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /**
     * SQLCipher's SQLite reads a double-quoted word that names no column as a string, as SQLite
     * did by default. The JDBC driver's build does not, so such a word is quoted as a string here.
     */
    private PreparedStatement prepare(String sql) throws SQLException {
        while (true) {
            try {
                return connection.prepareStatement(sql);
            } catch (SQLException e) {
                Matcher column = NO_SUCH_COLUMN.matcher(String.valueOf(e.getMessage()));
                if (!column.find() || !sql.contains("\"" + column.group(1) + "\"")) {
                    throw e;
                }
                sql = sql.replace("\"" + column.group(1) + "\"", "'" + column.group(1).replace("'", "''") + "'");
            }
        }
    }

    public boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
