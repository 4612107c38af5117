/*
 * Checks the bundled food database. A fresh install has no database file until
 * DatabaseHelper.getInstance runs; after that the file exists at version 13 and holds food rows.
 * The name search dialog, shown straight from MainActivity, shows its list for part of a known
 * name and the no-data view for a name that matches nothing.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void freshInstallCopiesTheBundledDatabaseAtVersion13() throws Exception {
        Application app = AppHost.install();
        File file = app.getDatabasePath("Diet123");
        // The file must be absent first, so the later exists check proves that getInstance created
        // it.
        assertTrue(!file.exists());

        DatabaseHelper db = DatabaseHelper.getInstance(app);

        assertTrue(file.exists());
        // Version 13 and a non-empty food table show that the copy brought its data, not only a
        // schema.
        assertEquals(13, db.getReadableDatabase().getVersion());
        Cursor c = db.select("select count(*) from food");
        c.moveToFirst();
        assertTrue(c.getInt(0) > 0);
        c.close();
    }

    @Test
    public void foodSearchFindsASeededFoodByPartOfItsNameAndNothingForAnUnknownName() throws Exception {
        AppHost.install();
        MainActivity main = AppHost.launch(MainActivity.class, null);
        SearchFoodDialog dialog = SearchFoodDialog.newInstance();
        dialog.show(main.getSupportFragmentManager(), "search");
        AppHost.idle();
        View view = dialog.getView();
        SearchView box = view.findViewById(R.id.search_view);
        RecyclerView list = view.findViewById(R.id.recycler_view);

        // Passing true submits the query and runs the search; idling lets the results reach the
        // list.
        box.setQuery("มัสมั่น", true);
        AppHost.idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter().getItemCount() > 0);

        box.setQuery("ไม่มีอาหารนี้", true);
        AppHost.idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.no_data).getVisibility());
    }
}
