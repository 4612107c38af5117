/*
 * Ships a prebuilt SQLite database in the app's assets and keeps its schema and data current. On
 * construction the helper checks whether the database file already exists in the app's databases
 * directory. If it does not, the helper copies it byte for byte from assets, then opens its own
 * read-write connection, myDB, which select, insert, delete, update and sqlCommand all run
 * against. Calling getWritableDatabase right after that lets SQLiteOpenHelper compare the stored
 * schema version with DB_VERSION and run onUpgrade. onUpgrade applies each versioned step in
 * ascending order, many of them by running SQL scripts read line by line from asset text files.
 * getInstance hands out one shared instance built from the application context.
 */
package com.norrino.CalTrackerApp.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Holds two handles: myDB, opened directly from DB_PATH + DB_NAME and used by every query and
 * write method, and the connection SQLiteOpenHelper opens for DB_NAME, which is used here only to
 * drive onCreate and onUpgrade.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = "DatabaseHelper";

    // VERSION 13 COL image_path in profile table
    // VERSION 11,12 collection,design,desing_item table
    // version 10 insert table config , info
    // version 8 insert log_activity table
    // version 5: add data for Starbuck
    // version 4: add new food data
    private static final String DB_NAME = "Diet123";
    /**
     * Raising this number makes the next getWritableDatabase call run onUpgrade with the stored
     * version as oldVersion. Each new step needs its own oldVersion guard in onUpgrade.
     */
    static final int DB_VERSION = 13;
    /**
     * Connection opened by openDataBase and shared by select, insert, delete, update and
     * sqlCommand; it stays null until the constructor reaches openDataBase, and close releases it.
     */
    private SQLiteDatabase myDB;
    /**
     * Used for asset access by copyDataBase and every script-loading upgrade step; through
     * getInstance it is the application context.
     */
    private final Context context;
    /**
     * Static, yet assigned on every constructor call, so all instances share whatever directory
     * the latest construction computed; it must end with a slash because the file name is appended
     * directly.
     */
    private static String DB_PATH = "";

    /**
     * Lazily created shared instance; getInstance is its only writer.
     */
    private static DatabaseHelper sInstance; //create singleton

    /**
     * Synchronized so two threads calling at once cannot both see null and build two helpers, each
     * copying and opening the database.
     */
    public static synchronized DatabaseHelper getInstance(Context context)
    {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null)
        {
            // Construction does the whole copy-open-upgrade sequence, so the first call may be
            // slow and may throw an Error when the asset copy fails.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Order matters here: DB_PATH must be set before checkDataBase and copyDataBase use it, and
     * the copy must finish before openDataBase opens the file.
     */
    public DatabaseHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        Log.d(TAG,"db version="+DB_VERSION);

            // Picks the databases directory: the first branch derives it from
            // ApplicationInfo.dataDir, the other builds it from the package name under /data/data.
            if (Build.VERSION.SDK_INT >= 4.2)
            {
                DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
                Log.d (TAG, "in dbHelper 4.2="+DB_PATH);
            }
            else
                {
                DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
                }
            Log.d (TAG, "dbpath="+DB_PATH);


        // checkDataBase succeeds only when the file already opens read-write, so an existing
        // database is never overwritten by the asset copy.
        if (checkDataBase())
            Log.d (TAG, "db exist");
        else
        {
            try
            {
                Log.d (TAG, "start to copy database");
                // Copies the asset named DB_NAME to DB_PATH + DB_NAME; the copied file's stored
                // version then decides whether onUpgrade runs.
                copyDataBase();
            } catch (IOException e2) {
                // Wraps the IOException in an unchecked Error, so a failed copy aborts
                // construction and getInstance leaves sInstance null.
                throw new Error("Error copying database:" + e2.getMessage());
            }
        }
        // Must follow the existence check and copy: openDataBase opens by path with
        // OPEN_READWRITE, which throws if the file is still absent.
        openDataBase();
        Log.d (TAG, "open database finished");
        // Reads the user_version SQLiteOpenHelper has written by now, so after an upgrade this
        // logs DB_VERSION.
        Log.d (TAG, "after open db version="+myDB.getVersion());
    }

    /**
     * Runs only when SQLiteOpenHelper sees a stored version of 0; the schema comes from the copied
     * asset file, so nothing is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d(TAG,"onCreate");
    }


    /**
     * Returns true only if the file at DB_PATH + DB_NAME opens read-write. Any exception, whether
     * a missing file or another error, is logged and treated as absent.
     */
    private boolean checkDataBase()
    {
        Log.d (TAG, "in check database");
        SQLiteDatabase checkDB = null;
        try
        {
            String myPath = DB_PATH + DB_NAME;
            Log.d(TAG,"my path = "+myPath);
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READWRITE);
            Log.d (TAG, "found db="+checkDB.getPath());
        }
        catch (SQLiteException e)
        {
            Log.d (TAG, "not found db:"+e.getMessage());
        }
        catch (Exception e2)
        {
            Log.d (TAG, "error not found db:"+e2.getMessage());
        }
        if (checkDB != null)
        {
            // The probe connection is closed right away; only its non-null reference is used for
            // the result.
            checkDB.close();
            Log.d (TAG, "before return="+checkDB.getPath());
        }
        return checkDB != null ? true : false;
    }

    /**
     * Streams the asset to DB_PATH + DB_NAME in 1024-byte chunks until read returns a non-positive
     * count. An existing file at that path is overwritten.
     */
    private void copyDataBase() throws IOException
    {

        Log.d (TAG, "in copy database");
        // DB not exist, so we copy from assets folder
        // Open your local db as the input stream

        InputStream myInput = context.getAssets().open(DB_NAME);
        OutputStream myOutput = null;
        try
        {

        String outFileName = DB_PATH + DB_NAME;   // destination path
		File f= context.getDatabasePath(DB_NAME);
        // Only the immediate parent directory is created, with mkdir rather than mkdirs. It is
        // taken from getDatabasePath, not from DB_PATH.
        if (!f.getParentFile().exists())
        {
            f.getParentFile().mkdir();
        }

        Log.d (TAG,"start to copy db to path:"+outFileName);


//		Open the empty db as the output stream
        myOutput = new FileOutputStream(outFileName);

//		 transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; each pass writes exactly the
        // bytes read, so a final partial buffer is not padded.
        while ((length = myInput.read(buffer)) > 0)
        {
            myOutput.write(buffer, 0, length);
        }

//		Close the streams
        myOutput.flush();
        }
        finally
        {
            // Nested finally blocks close the output first, yet still close the input even when
            // closing the output throws.
            try
            {
                if (myOutput != null)
                {
                    myOutput.close();
                }
            }
            finally
            {
                myInput.close();
            }
        }
    }

    /**
     * Opens myDB directly, then calls getWritableDatabase so SQLiteOpenHelper opens its own
     * connection and runs onCreate or onUpgrade as the stored version requires. An SQLException
     * from either open reaches the caller.
     */
    public void openDataBase() throws SQLException
    {
        //Open the database
        String myPath = DB_PATH + DB_NAME;
        myDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        getWritableDatabase();
    }


    /**
     * Runs the SQL text as given with no bound arguments, so values must already be escaped inside
     * it. The returned Cursor belongs to the caller, who must close it.
     */
    public Cursor select(String sql) throws SQLException
    {
        return myDB.rawQuery(sql, null);
    }

    /**
     * Each insert runs in its own transaction on myDB.
     */
    public long insert(String table_name, ContentValues cv) throws SQLException
    {
        // insert returns -1 on failure rather than throwing, and that value is passed back to
        // the caller.
        myDB.beginTransaction();
        long rowId = myDB.insert(table_name, null,cv);
        // Marked successful even when insert returned -1, because a failed insert reports that
        // value rather than throwing.
        myDB.setTransactionSuccessful();
        myDB.endTransaction();
        Log.d("insert","insert success");
        return rowId;
    }

    public void delete(String table_name,String whereClause) throws SQLException
    {
        // whereClause is used as the whole WHERE clause with no bound arguments; null deletes
        // every row of the table.
        myDB.delete(table_name, whereClause, null);
    }

    public void update(String table_name, ContentValues cv, String whereClause)
    {

        // whereClause is the whole WHERE clause with no bound arguments; null updates every row.
        myDB.update(table_name, cv, whereClause, null);

    }

    /**
     * Executes one non-query statement on myDB; SQL errors surface as SQLException to the caller.
     */
    public void sqlCommand(String statement)
    {
        myDB.execSQL(statement);
    } // end of execute database

    /**
     * Closes the directly opened connection first, then lets the superclass close the connection
     * SQLiteOpenHelper opened.
     */
    @Override
    public synchronized void close() {

        if(myDB != null) {
            myDB.close();
        }

        super.close();
    } // end of close database

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // SQLiteOpenHelper calls this inside its own transaction, so the beginTransaction calls in
        // the steps below nest within it. A nested transaction ended without
        // setTransactionSuccessful makes the whole outer transaction roll back when it ends.
        Log.d(TAG,"on upgrade="+oldVersion+", new = "+newVersion);
        // The guards are cumulative and checked in ascending order, so a database at one version
        // receives every later step. For example, oldVersion 8 runs the 9, 10, 12 and 13 blocks,
        // in that order.
        if (oldVersion < 2)
        {
            createFavoriteTable(db);
        }

        // This step only logs; no table is created for it.
        if (oldVersion < 3)
        {
            Log.d(TAG,"on Upgrade create app_log table");
        }

        if (oldVersion < 4)
        {
            Log.d(TAG,"insert food data1");
            insertNewFoodData1(db);
        }

        if (oldVersion < 5)
        {
            //insert Starbuck drinks
            Log.d(TAG,"insert food data2 - Starbuck");
            insertNewFoodData2(db);
        }

        // Rebuilds the food table: leftovers from a prior run are dropped first, a new table is
        // created and filled from an asset script, then the names are swapped. Any exception is
        // logged and the remaining upgrade steps still run.
        if (oldVersion < 6)
        {
            Log.d(TAG,"onUpgrade version 6");
            try
            {
                String temp_table_name = "food_new_v2";
                String old_table_name = "food_old_v1";
                // Dropping both work tables first means createTempFoodDataV2 starts from an empty
                // table and the rename target food_old_v1 is free.
                db.execSQL("DROP TABLE IF EXISTS "+temp_table_name+";");
                db.execSQL("DROP TABLE IF EXISTS "+old_table_name+";");
                Log.d(TAG,"after drop table");

                createTempFoodDataV2(db);
                Log.d(TAG,"after create table v2");
                insertFoodDataV2(db);
                Log.d(TAG,"after insert data");
                // Must come after the insert, because the filled temporary table becomes the live
                // food table; the previous table is kept as food_old_v1.
                renameFoodTableV2(db);
            } // end of try
            catch (Exception e)
            {
                Log.d(TAG,"error:"+e.getMessage());
            }
            finally
            {
                Log.d("DatabaseHelper","finish: create table");
            }
        }

        if (oldVersion <7)
        {
            Log.d(TAG,"update food data");
            updateFoodDataVersion7(db);
        }

        // Creates the activity tables first, then alters log_main and profile, then loads the new
        // food rows and food updates from their asset scripts.
        if (oldVersion < 8)
        {
            Log.d(TAG,"upgrade version 8");
            createActivityTable(db);
            createActivityLogTable(db);
            // Must precede any code reading eat_cal, burned_cal, weight or goal from log_main,
            // because those columns only exist after it.
            alterLogMainTableVersion8(db);
            alterUpdateProfileTableVersion8(db);
            insertNewFoodDataVersion8(db);
            updateFoodDataVersion8(db);
        }

        // The ingredient table must exist before its data script runs, so createIngredientTable
        // precedes insertIngredientDataVersion9.
        if (oldVersion < 9)
        {
            Log.d(TAG,"upgrade version 9");
            createRecipeTable(db);
            alterTableVersion9(db);
            createIngredientTable(db);
            insertIngredientDataVersion9(db);
            updateFoodDataVersion9(db);
            insertFoodDataVersion9(db);
        }

        if (oldVersion < 10)
        {
            Log.d(TAG,"upgrade version 10");
            createInfoTable(db);
            createConfigTable(db);
        }

        // Drops and recreates the collection, design and design_item tables, so any rows in them
        // are replaced by the asset data. Versions 11 and 12 are both handled by this one guard.
        if (oldVersion < 12)
        {
            Log.d(TAG,"upgrade db version 11 or 12");
            db.execSQL("DROP TABLE IF EXISTS collection;");
            db.execSQL("DROP TABLE IF EXISTS design;");
            db.execSQL("DROP TABLE IF EXISTS design_item;");

            // Each table is created right before its data script runs, because the scripts only
            // insert rows.
            createCollectionTable(db);
            insertCollectionDataVersion1(db);
            createDesignTable(db);
            insertDesignDataVersion1(db);
            createDesignItemTable(db);
            insertDesignItemDataVersion1(db);
            alterLogTable(db);
        }

        // Adds the image_path column to profile; a database that already has it makes the ALTER
        // fail, which is caught and logged inside the step.
        if (oldVersion < 13)
        {
            Log.d(TAG,"upgrade db version 13, fix image_path of Profile table");
            alterProfileTableV13FixError(db);
        }


    }

    /**
     * Uses IF NOT EXISTS, so running this against a database that already has a favorite table
     * changes nothing.
     */
    public void createFavoriteTable(SQLiteDatabase db)
    {
        String table_name = "favorite";
        db.execSQL("create table if not exists " + table_name + " (_id integer NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "food_id integer," +
                "food_type text, " +
                "food_subtype text," +
                "food_desc text, " +
                "food_desc2 text, " +
                "food_unit text, " +
                "food_cal integer, " +
                "food_img1 text, " +
                "food_img2 text)");
        Log.d("create table","finish");
    }

    /**
     * Executes each line of the asset food_update1.txt as one SQL statement, all inside one
     * transaction. A blank line or a statement split across lines would be passed to execSQL as
     * is.
     */
    public void insertNewFoodData1(SQLiteDatabase db)
    {

            Log.d("insert Food Data1 ", "insert" );

            BufferedReader sqlScript = null;
            try
            {
                AssetManager assetManager = context.getAssets();
                InputStream initFile = assetManager.open("food_update1.txt");
                sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

                String sqlCommand;
                // The transaction begins after the asset opens, so an IOException from open skips
                // the loop and setTransactionSuccessful.
                db.beginTransaction();
                while ((sqlCommand = sqlScript.readLine()) != null)
                {
                    db.execSQL(sqlCommand);
                }
            // Reached only when every line ran; an IOException or SQLiteException from any line
            // skips it, so endTransaction rolls back all lines of the script.
            db.setTransactionSuccessful();
            }
            catch (IOException e1)
            {
                Log.e("Error read file","read database init file error");
            } catch (SQLiteException ex)
            {
                Log.e("Error sqlite","sqlite exceptional");
            }
            finally
            {
            // Ends the transaction on every path, committing only if setTransactionSuccessful was
            // reached.
            db.endTransaction();
                if (sqlScript != null)
                {
                    try
                    {
                        sqlScript.close();
                    }
                    catch (IOException e1)
                    {
                        Log.e("Error io","buffer reader close error");
                    }
                }
            }



    }

    /**
     * Same line-per-statement loader as insertNewFoodData1, reading food_update2.txt and also
     * logging each statement it runs.
     */
    public void insertNewFoodData2(SQLiteDatabase db)
    {

        Log.d("insert Food Data2", "insert" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("food_update2.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
                Log.d("line",sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.d("DatabaseHelper","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.d("DatabaseHelper","sqlite exceptional:"+ex.getMessage());
        }
        finally
        {
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.d("DatabaseHelper","buffer reader close error");
                }
            }
        }

    }

    /**
     * Creates the temporary food table with the columns the new food data script fills. Its _id is
     * a plain integer key without AUTOINCREMENT, so the script supplies the ids.
     */
    public void createTempFoodDataV2(SQLiteDatabase db)
    {
        String table_name = "food_new_v2";
        db.execSQL("create table if not exists " + table_name + " (" +
                "_id integer NOT NULL PRIMARY KEY," +
                "food_type text," +
                "food_subtype text," +
                "food_subtype2 text," +
                "food_desc text," +
                "food_desc2 text," +
                "food_desc3 text," +
                "food_unit text," +
                "food_cal integer," +
                "food_img1 text," +
                "food_img2 text," +
                "status text)");
        Log.d("create temp food table","finish");
    }

    /**
     * Fills food_new_v2 from food_premium_final_1.txt, one statement per line in one transaction.
     * A failing line rolls back the whole script, leaving the temporary table empty.
     */
    public void insertFoodDataV2(SQLiteDatabase db)
    {

        Log.d(TAG, "update food data v2" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("food_premium_final_1.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;

            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
                Log.d(TAG, "line="+sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error sqlite","sqlite exceptional");
        }
        finally
        {
            Log.d(TAG,"finished insert food data v2");
            db.endTransaction();

            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * Swaps tables in one transaction: food becomes food_old_v1 first, which frees the name, then
     * food_new_v2 takes the name food. Reversing the order would fail because food would still
     * exist.
     */
    public void renameFoodTableV2(SQLiteDatabase db)
    {

        String table_name = "food";
        String temp_table_name = "food_new_v2";
        String old_table_name = "food_old_v1";
        // rename food -> food_old
        //rename temp table = food
        db.beginTransaction();
            try
            {
                db.execSQL("ALTER TABLE "+table_name+" RENAME TO "+old_table_name+";");
                db.execSQL("ALTER TABLE "+temp_table_name+ " RENAME TO "+table_name+";");
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                Log.d(TAG,"error rename:"+e.getMessage());
            }
            finally
            {
                db.endTransaction();
                Log.d(TAG,"rename finish");
            }
    }

    /**
     * Runs update_food_v7.txt line by line as SQL in one transaction; any failing line rolls back
     * the whole script.
     */
    public void updateFoodDataVersion7(SQLiteDatabase db)
    {

        Log.d(TAG, "update food data version7" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("update_food_v7.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error sqlite","sqlite exceptional");
        }
        finally
        {
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * Creates the activity table and loads activity_data_version8.txt in the same transaction, so
     * a failing data line also rolls back the table creation.
     */
    private void createActivityTable(SQLiteDatabase db)
    {

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("activity_data_version8.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            Log.d(TAG, "create activity table" );
            db.execSQL("CREATE TABLE IF NOT EXISTS activity (_id\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE," +
                    "activity_desc\tTEXT,"+
                    "activity_desc2\tTEXT,"+
                    "activity_met\tNUMERIC,"+
                    "activity_image\tTEXT,"+
                    "activity_flag\tTEXT)");

            Log.d(TAG, "start to insert activity table" );
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error sqlite","sqlite exceptional");
        }
        finally
        {
            Log.d(TAG, "finish added activity table" );
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * IF NOT EXISTS keeps this idempotent; the table starts empty, since no data script follows
     * it.
     */
    private void createActivityLogTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE IF NOT EXISTS log_activity (" +
                "_id\tinteger NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "log_date\tsmalldate," +
                "activity_id\tint," +
                "activity_desc\ttext," +
                "activity_met\ttext," +
                "weight\tint," +
                "duration\tint," +
                "burned_cal\tint)";
        db.execSQL(sql);
        Log.d(TAG, "create log activity table" );
    }

    /**
     * Adds four columns and backfills two in one transaction: goal is copied from bmr and eat_cal
     * from total_cal. The UPDATEs must follow the ALTERs because they write the new columns.
     */
    private void alterLogMainTableVersion8(SQLiteDatabase db)
    {
        Log.d(TAG, "alter log_main table" );
        db.beginTransaction();
        try
        {
            db.execSQL("ALTER TABLE log_main ADD COLUMN eat_cal int");
            // Existing rows read 0 for burned_cal, while eat_cal, weight and goal stay NULL until
            // the UPDATEs below fill eat_cal and goal.
            db.execSQL("ALTER TABLE log_main ADD COLUMN burned_cal int DEFAULT 0"); // default 0
            db.execSQL("ALTER TABLE log_main ADD COLUMN weight int");
            db.execSQL("ALTER TABLE log_main ADD COLUMN goal text");
            db.execSQL("UPDATE log_main SET goal = bmr"); // assume this is goal cal
            db.execSQL("UPDATE log_main SET eat_cal = total_cal"); // real eat cal

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.d(TAG,"error alter log_main:"+e.getMessage());
        }
        finally
        {
            db.endTransaction();
            Log.d(TAG,"alter log_main finish");
        }
    }

    /**
     * Adds profile_date, tdee, goal and goal_type, then copies the current bmr into tdee and goal
     * before bmr is recalculated, so both keep the pre-upgrade value.
     */
    private void alterUpdateProfileTableVersion8(SQLiteDatabase db)
    {
        Log.d(TAG, "alter & update profile table" );
        db.beginTransaction();
        try
        {
            db.execSQL("ALTER TABLE profile ADD COLUMN profile_date smalldate");
            db.execSQL("ALTER TABLE profile ADD COLUMN tdee int");
            db.execSQL("ALTER TABLE profile ADD COLUMN goal int"); // assume is goal cal
            db.execSQL("ALTER TABLE profile ADD COLUMN goal_type int DEFAULT 0");
            Log.d(TAG, "after alter table" );

            db.execSQL("UPDATE profile SET tdee = bmr");
            db.execSQL("UPDATE profile SET goal = bmr");
            Log.d(TAG, "after update tdee&goal table" );

            // Recomputes bmr for rows with sex exactly 'Female'. For weight 60, height 160 and age
            // 30 this gives 665 + 576 + 288 - 141 = 1388. The casts make text columns numeric,
            // truncating fractional parts.
            String sql = "Update profile set bmr = round(665 + (9.6 * cast(weight as int)) + (1.8 * cast(height as int)) - (4.7 * cast(age as int)))" +
                    " where sex = 'Female'";
            db.execSQL(sql);
            // Same for sex exactly 'Male'. Weight 70, height 175 and age 30 give 66 + 959 + 875 -
            // 204 = 1696. Rows with any other sex value keep their old bmr.
            sql = "Update profile set bmr = round(66 + (13.7 * cast(weight as int)) + (5 * cast(height as int)) - (6.8 * cast(age as int)))" +
                    " where sex = 'Male'";
            db.execSQL(sql);
            Log.d(TAG, "after update bmr" );
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.d(TAG,"error alter profile:"+e.getMessage());
        }
        finally
        {
            db.endTransaction();
            Log.d(TAG,"alter profile inish");
        }
    }

    /**
     * Runs insert_food_v8.txt as one statement per line in a single transaction, before
     * updateFoodDataVersion8 in the version 8 step.
     */
    public void insertNewFoodDataVersion8(SQLiteDatabase db)
    {

        Log.d(TAG, "update food data version8" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("insert_food_v8.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error sqlite","sqlite exceptional");
        }
        finally
        {
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * Runs update_food_v8.txt line by line in one transaction; it follows the inserts, so its
     * statements can reach rows added there.
     */
    public void updateFoodDataVersion8(SQLiteDatabase db)
    {

        Log.d(TAG, "update food data version8" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("update_food_v8.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error sqlite","sqlite exceptional");
        }
        finally
        {
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * Plain CREATE TABLE without IF NOT EXISTS, so the recipe table must not already exist. The
     * resulting SQLException is not caught here and leaves onUpgrade.
     */
    public void createRecipeTable(SQLiteDatabase db)
    {
        String table_name = "recipe";
      String sql = "CREATE TABLE `"+table_name+"` ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
              "`name` TEXT, `kcal` INTEGER DEFAULT 0, `type` TEXT, `unit` TEXT, `infoURL` TEXT, `imageURL` TEXT," +
              " `ownerURL` TEXT, `favorite` INTEGER DEFAULT 0, `priority` INTEGER DEFAULT 9, `status` TEXT, `ingredient` TEXT, `nutrition` TEXT," +
              " `created_by` TEXT, `created_by_id` TEXT, `created_date` INTEGER, `updated_date` smalldate, `firebase_id` TEXT, `how` TEXT )";
        db.execSQL(sql);
        Log.d(TAG,"create recipe table");
    }

    /**
     * Adds four text columns to the log table in one transaction. SQLite accepts ADD without the
     * COLUMN keyword, and any failure rolls back all four.
     */
    private void alterTableVersion9(SQLiteDatabase db)
    {
        Log.d(TAG, "alter log table" );
        db.beginTransaction();
        try
        {
            db.execSQL("ALTER TABLE log ADD food_type text");
            db.execSQL("ALTER TABLE log ADD firebase_id text");
            db.execSQL("ALTER TABLE log ADD oil_deduct text");
            db.execSQL("ALTER TABLE log ADD is_airfryer text");

            Log.d(TAG, "altered table log,food" );
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.d(TAG,"error alter log,food:"+e.getMessage());
        }
        finally
        {
            db.endTransaction();
            Log.d(TAG,"alter log,food finish");
        }
    }

    /**
     * Mirrors the column layout of the rebuilt food table, but with an AUTOINCREMENT key. Plain
     * CREATE TABLE, so it throws if ingredient already exists.
     */
    public void createIngredientTable(SQLiteDatabase db)
    {
        String table_name = "ingredient";
        String sql = "CREATE TABLE `"+table_name + "` ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "`food_type` TEXT, " +
                "`food_subtype` TEXT, " +
                "`food_subtype2` TEXT, " +
                "`food_desc` TEXT, " +
                "`food_desc2` TEXT, " +
                "`food_desc3` TEXT, " +
                "`food_unit` TEXT, " +
                "`food_cal` INTEGER, " +
                "`food_img1` TEXT, " +
                "`food_img2` TEXT, " +
                "`status` TEXT )";
        db.execSQL(sql);
        Log.d(TAG,"create ingredient table");
    }

    /**
     * Fills the ingredient table from insert_ingredient_v9.txt, one statement per line in one
     * transaction; it needs createIngredientTable to have run first.
     */
    private void insertIngredientDataVersion9(SQLiteDatabase db)
    {
        Log.d(TAG, "insert ingredient data version9" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("insert_ingredient_v9.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error sqlite","sqlite exceptional");
        }
        finally
        {
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * Runs insert_food_v9.txt line by line in one transaction. In the version 9 step it runs after
     * updateFoodDataVersion9, so those updates do not touch the rows inserted here.
     */
    private void insertFoodDataVersion9(SQLiteDatabase db)
    {
        Log.d(TAG, "insert food data version9" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("insert_food_v9.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error sqlite","sqlite exceptional");
        }
        finally
        {
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * Runs update_food_v9.txt line by line in one transaction; any failing line rolls back every
     * line of the script.
     */
    public void updateFoodDataVersion9(SQLiteDatabase db)
    {
        Log.d(TAG, "update food data version0" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("update_food_v9.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error sqlite","sqlite exceptional");
        }
        finally
        {
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * Plain CREATE TABLE, so info must not exist yet. The desc column name is quoted with
     * backticks because DESC is an SQL keyword.
     */
    public void createInfoTable(SQLiteDatabase db)
    {
        String table_name = "info";
        String sql = "CREATE TABLE `"+table_name+"` ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                "`type` TEXT, `topic` TEXT, `desc` TEXT, `url` TEXT, `image_url` TEXT," +
                " `priority` INTEGER, `status` TEXT , `target` TEXT)";

        db.execSQL(sql);
        Log.d(TAG,"create info table");
    }

    /**
     * Name/value table with two text values per name; like createInfoTable, it has no IF NOT
     * EXISTS guard.
     */
    public void createConfigTable(SQLiteDatabase db)
    {
        String table_name = "config";
        String sql = "CREATE TABLE `"+table_name+"` ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                "`config_name` TEXT, `config_value1` TEXT, `config_value2` TEXT )";
        db.execSQL(sql);
        Log.d(TAG,"create info table");
    }

    /**
     * IF NOT EXISTS here relies on the preceding DROP in onUpgrade to get a fresh table; the key
     * column is id, not _id.
     */
    public void createCollectionTable(SQLiteDatabase db)
    {
        String table_name = "collection";
        String sql = "CREATE TABLE IF NOT EXISTS `"+table_name+"` (\n" +
                "\t`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`sku`\tTEXT,\n" +
                "\t`name`\tINTEGER,\n" +
                "\t`type`\tTEXT,\n" +
                "\t`status`\tTEXT,\n" +
                "\t`image`\tTEXT,\n" +
                "\t`byorder`\tINTEGER\n" +
                ");";

        db.execSQL(sql);
        Log.d(TAG,"create collection table");
    }

    /**
     * Loads collection_insert_v1.txt one statement per line in a single transaction, logging the
     * SQLite message when a line fails.
     */
    private void insertCollectionDataVersion1(SQLiteDatabase db)
    {
        Log.d(TAG, "insert collection data version1" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("collection_insert_v1.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error collection sqlite","sqlite exceptional:"+ex.getMessage());
        }
        finally
        {
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * Design rows point to a collection through collection_id, but no foreign key is declared, so
     * SQLite does not enforce the link.
     */
    public void createDesignTable(SQLiteDatabase db)
    {
        String table_name = "design";
        String sql = "CREATE TABLE IF NOT EXISTS `"+table_name+"` (\n" +
                "\t`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`name`\tTEXT,\n" +
                "\t`image`\tTEXT,\n" +
                "\t`image_url`\tTEXT,\n" +
                "\t`collection_id`\tINTEGER,\n" +
                "\t`status`\tTEXT,\n" +
                "\t`theme`\tTEXT,\n" +
                "\t`logo_position`\tTEXT,\n" +
                "\t`type`\tTEXT,\n" +
                "\t`design_order`\tINTEGER\n" +
                ");";

        db.execSQL(sql);
        Log.d(TAG,"create design table");
    }

    /**
     * Runs design_insert_v1.txt line by line in one transaction, after createDesignTable in the
     * upgrade sequence.
     */
    private void insertDesignDataVersion1(SQLiteDatabase db)
    {
        Log.d(TAG, "insert design data version1" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("design_insert_v1.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error design sqlite","sqlite exceptional:"+ex.getMessage());
        }
        finally
        {
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * One row per visual element of a design, linked by design_id, which is NOT NULL, and
     * collection_id. Margins and paddings are stored as text, and text_ratio and textSpace as
     * REAL.
     */
    public void createDesignItemTable(SQLiteDatabase db)
    {
        String table_name = "design_item";
        String sql = "CREATE TABLE IF NOT EXISTS `"+table_name+"` (\n" +
                "\t`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`design_id`\tINTEGER NOT NULL,\n" +
                "\t`collection_id`\tINTEGER,\n" +
                "\t`item_type`\tTEXT,\n" +
                "\t`data_type`\tTEXT,\n" +

                "\t`margin_left`\tTEXT,\n" +
                "\t`margin_right`\tTEXT,\n" +
                "\t`margin_top`\tTEXT,\n" +
                "\t`margin_bottom`\tTEXT,\n" +

                "\t`padding_top`\tTEXT,\n" +
                "\t`padding_bottom`\tTEXT,\n" +
                "\t`padding_right`\tTEXT,\n" +
                "\t`padding_left`\tTEXT,\n" +

                "\t`text_ratio`\tREAL,\n" +
                "\t`item_color`\tTEXT,\n" +
                "\t`alignBottom`\tTEXT,\n" +
                "\t`alignLeft`\tTEXT,\n" +
                "\t`alignCenter`\tTEXT,\n" +
                "\t`alignTop`\tTEXT,\n" +
                "\t`alignRight`\tTEXT,\n" +
                "\t`item_order`\tINTEGER,\n" +
                "\t`font_path`\tTEXT,\n" +
                "\t`free_text`\tTEXT,\n" +
                "\t`text_type`\tTEXT,\n" +
                "\t`background`\tTEXT,\n" +
                "\t`alpha`\tINTEGER,\n" +
                "\t`textAlign`\tTEXT,\n" +
                "\t`textSpace`\tREAL,\n" +
                "\t`textPadding`\tTEXT,\n" +
                "\t`textBgCorner`\tINTEGER\n" +
                ");";

        db.execSQL(sql);
        Log.d(TAG,"create design item table");
    }

    /**
     * Runs design_item_insert_v1.txt line by line in one transaction; every insert must supply
     * design_id because of its NOT NULL constraint.
     */
    private void insertDesignItemDataVersion1(SQLiteDatabase db)
    {
        Log.d(TAG, "insert design item data version1" );

        BufferedReader sqlScript = null;
        try
        {
            AssetManager assetManager = context.getAssets();
            InputStream initFile = assetManager.open("design_item_insert_v1.txt");
            sqlScript = new BufferedReader(new InputStreamReader(initFile), 4096);

            String sqlCommand;
            db.beginTransaction();
            while ((sqlCommand = sqlScript.readLine()) != null)
            {
                db.execSQL(sqlCommand);
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e1)
        {
            Log.e("Error read file","read database init file error");
        } catch (SQLiteException ex)
        {
            Log.e("Error designitem","sqlite exceptional:"+ex.getMessage());
        }
        finally
        {
            db.endTransaction();
            if (sqlScript != null)
            {
                try
                {
                    sqlScript.close();
                }
                catch (IOException e1)
                {
                    Log.e("Error io","buffer reader close error");
                }
            }
        }
    }

    /**
     * Adds image_path to log inside its own transaction, so a failure is logged and the remaining
     * steps still run.
     */
    private void alterLogTable(SQLiteDatabase db)
    {
        Log.d(TAG, "alter log table" );
        db.beginTransaction();
        try
        {
            db.execSQL("ALTER TABLE log ADD COLUMN image_path TEXT");
            Log.d(TAG, "after alter table" );

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.d(TAG,"error alter log table:"+e.getMessage());
        }
        finally
        {
            db.endTransaction();
            Log.d(TAG,"alter log finish");
        }
    }

    /**
     * Same pattern for profile. A failure such as an existing column is logged, and the
     * transaction ends without setTransactionSuccessful.
     */
    private void alterProfileTableV13FixError(SQLiteDatabase db)
    {
        Log.d(TAG, "alter profile table" );
        db.beginTransaction();
        try
        {
            db.execSQL("ALTER TABLE profile ADD COLUMN image_path TEXT");
            Log.d(TAG, "after alter table profile" );

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.d(TAG,"error alter profile table:"+e.getMessage());
        }
        finally
        {
            db.endTransaction();
            Log.d(TAG,"alter log finish");
        }
    }

}
