/*
 * Lists saved locations from a local SQLite table, favorites or history, in a drag-sortable list
 * where the user can jump to a row, share, rename, delete or reorder it, and for favorites export
 * or import JSON files in external storage. The constructor opens the database and queries the
 * rows ordered by _id before any view exists. If the table is empty, the list is never shown;
 * favorites offer a JSON import instead and history only shows a toast. onCreate builds the
 * adapter over that same cursor, and each edit writes through db and then requeries the cursor so
 * the list refreshes. show only displays the dialog when rows exist, and onStop closes the cursor
 * and the database.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.garvibex.fakegps.app.ui.Main;
import com.garvibex.fakegps.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Also acts as the click listener for the favorites menu button.
 */
public final class SavedLocationsDialog extends Dialog implements View.OnClickListener {

    // ids are moved above this offset while reordering, then shifted back
    final static int TEMP_ID_OFFSET = 1000000;
    /**
     * Class name kept as a logging tag.
     */
    final String tag = getClass().getSimpleName();
    /**
     * Either "favorites" or "history"; queries, renames and deletes use it, while the reorder SQL
     * names the favorites table directly.
     */
    String tableName;
    LocationDatabase dbHelper;
    final SQLiteDatabase db;
    Handler handler = new Handler();
    /**
     * Toggled from the menu; EditModeBinder reads it to show or hide the drag handles.
     */
    boolean editMode = false;
    Main main;
    boolean favorites;
    SimpleCursorAdapter adapter;
    /**
     * Shared by the adapter, the drop listener and the import handlers, which requery it after
     * writing.
     */
    Cursor cursor;
    DragSortListView listView;

    /**
     * Everything here runs before onCreate, so the empty case is decided before any view is built.
     */
    public SavedLocationsDialog(Main main, boolean fav) {
        super(main);
        this.main = main;
        tableName = fav ? "favorites" : "history";
        favorites = fav;
        dbHelper = new LocationDatabase(getContext());
        // The same handle is used for updates, deletes and the reorder transaction, and stays open
        // until onStop.
        db = dbHelper.getReadableDatabase();
        // Column indexes used elsewhere are 0 _id, 1 name, 2 lat, 3 long, 4 zoom and 5 coord,
        // which SQL builds by concatenation, so lat 48.8 and long 2.3 give "48.8, 2.3"; ordering
        // by _id makes the ids the display order.
        cursor = db.query(tableName, new String[]{"_id","name","lat","long","zoom","lat||', '||long as coord"}, null,null, null,null, "_id");
        // With no rows, show refuses to display the dialog, so the user gets only a prompt or a
        // toast.
        if (cursor == null || cursor.getCount() == 0) {
            if (fav) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.favorites_empty)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only .json files directly in the external storage root are
                                // offered.
                                final File storageDir = Environment.getExternalStorageDirectory();
                                final String[] names = storageDir.list(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String filename) {
                                        return filename.endsWith(".json");
                                    }
                                });
                                // list returns null when the directory cannot be read, which is
                                // treated like finding no files.
                                if (names == null || names.length == 0) {
                                    Toast.makeText(getContext(), R.string.error_nothing_import, Toast.LENGTH_SHORT).show();
                                } else {
                                    new AlertDialog.Builder(getContext())
                                            .setTitle(R.string.select_file)
                                            .setItems(names, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    File file = new File(storageDir.getAbsolutePath() + "/" + names[which]);
                                                    // Lines are joined without separators, which the
                                                    // JSON parser accepts because line breaks between
                                                    // tokens are only whitespace.
                                                    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                                                        StringBuffer sb = new StringBuffer();
                                                        String line;
                                                        while ((line = br.readLine()) != null) {
                                                            sb.append(line);
                                                        }
                                                        dbHelper.importJson(sb.toString());
                                                        // Requerying picks up the imported rows, and show
                                                        // then displays the list only if the import produced
                                                        // any.
                                                        cursor.requery();
                                                        show();
                                                    } catch (JSONException e) {
                                                        // Each failure ends in a toast; the dialog stays
                                                        // hidden.
                                                        Toast.makeText(getContext(), "Import error: wrong JSON format", Toast.LENGTH_SHORT).show();
                                                    } catch (IOException e) {
                                                        Toast.makeText(getContext(), "Import error: can't read " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                                                    } catch (SQLiteException e) {
                                                        Toast.makeText(getContext(), "Import error: can't update DB", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }).show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is never shown, so onStop won't close these.
                                cursor.close();
                                // Releases the helper as well as the cursor, since the user
                                // declined the import.
                                dbHelper.close();
                            }
                        })
                        .show();
            } else {
                // History has no import path, so it only informs the user and releases the cursor
                // and helper at once.
                Toast.makeText(getContext(), getContext().getString(R.string.history_empty), Toast.LENGTH_SHORT).show();
                cursor.close();
                dbHelper.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_saved_locations);
        // setTitle is overridden to write into the layout's title view, so this call has to follow
        // setContentView.
        setTitle(favorites ? R.string.dialog_favorite_title : R.string.dialog_history_title);
        // The menu button is only visible for favorites, though its listener is set in both cases.
        findViewById(R.id.dialog_menu).setVisibility(favorites ? View.VISIBLE : View.GONE);
        findViewById(R.id.dialog_menu).setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        listView = (DragSortListView) findViewById(R.id.saved_locations_list);

        // The _id column goes to the drag handle, where EditModeBinder intercepts it; name and
        // coord go to the text views.
        adapter = new SimpleCursorAdapter(
                getContext(),
                R.layout.history_item,
                cursor,
                new String[] {"_id","name","coord"},
                new int[] { R.id.drag_handle, R.id.item_name, R.id.item_coord});
        adapter.setViewBinder(new EditModeBinder());
        listView.setAdapter(adapter);
        // History jumps to the last row, the one with the highest _id; any failure to select is
        // swallowed.
        if (!favorites) {
            try {
                listView.requestFocusFromTouch();
                listView.setSelection(adapter.getCount() - 1);
            } catch (Exception ignore) {
                // selection failures are ignored
            }
        }
        // Long-pressing a row opens the share, rename and delete menu built in
        // onCreateContextMenu.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads through the list's input adapter and takes lat, long and zoom from columns
                // 2, 3 and 4.
                Cursor cursor = ((SimpleCursorAdapter) listView.getInputAdapter()).getCursor();
                cursor.moveToPosition(position);
                main.goToLocation(cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
                dismiss();
            }
        });
        // Reordering rewrites _id values, since _id is the sort order.
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Dropping a row back on its own place changes nothing.
                if (from == to) {
                    return;
                }
                // Positions are turned into the _id values of the moved row and its target row.
                cursor.moveToPosition(from);
                int fromId = cursor.getInt(0);
                cursor.moveToPosition(to);
                int toId = cursor.getInt(0);
                // The three updates run in one transaction, so a failure partway leaves the ids
                // unchanged.
                db.beginTransaction();
                try {
                    // Rows between target and source are moved one step and parked above
                    // TEMP_ID_OFFSET so they cannot collide with ids still in place; e.g. ids
                    // 1..5, dragging id 4 up to id 2 turns ids 2 and 3 into 1000003 and 1000004.
                    if (from > to) {
                        String sql = "update favorites set _id=_id+1+" + TEMP_ID_OFFSET + " where _id between " + toId + " and " + (fromId - 1);
                        db.execSQL(sql);
                    } else {
                        // Dragging down moves the rows after the source one step back; e.g.
                        // dragging id 2 to id 4 turns ids 3 and 4 into 1000002 and 1000003.
                        String sql = "update favorites set _id=_id-1+" + TEMP_ID_OFFSET + " where _id between " + (fromId + 1) + " and " + toId;
                        db.execSQL(sql);
                    }
                    // The target id is free now, so the dragged row can take it; in the first
                    // example id 4 becomes 2.
                    db.execSQL("update favorites set _id=" + toId + " where _id=" + fromId);
                    // Brings the parked rows back, giving 3 and 4 in the first example; this
                    // relies on every real id being below TEMP_ID_OFFSET.
                    db.execSQL("update favorites set _id=_id-" + TEMP_ID_OFFSET + " where _id>=" + TEMP_ID_OFFSET);
                    db.setTransactionSuccessful();
                    // Refreshes the list with the new order while still inside the transaction.
                    cursor.requery();
                } catch (Exception e) {
                    // If any step throws, setTransactionSuccessful is skipped and endTransaction
                    // rolls everything back.
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    @Override
    public void show() {
        // Guards every caller, including the constructor's empty case and the import handlers,
        // against showing an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            super.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cursor may already be closed if an empty-table path released it.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        db.close();
        dbHelper.close();
    }

    @Override
    public void setTitle(int id) {
        // Writes into the layout's own title TextView, so calling it before setContentView finds
        // no view and fails.
        String title = getContext().getString(id);
        ((TextView) findViewById(R.id.dialog_saved_locations_title)).setText(title);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 1 to 3 match the cases in onContextItemSelected and the limit checked in
        // onMenuItemSelected.
        menu.add(0, 1, 0, R.string.menu_share);
        menu.add(0, 2, 0, R.string.dialog_edit_title);
        menu.add(0, 3, 0, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Identifies the long-pressed row by its list position and its _id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 1: // share
                int position = info.position;
                Context context = getContext();
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
                // The share text fills share_pattern with the name, latitude and longitude of the
                // chosen row.
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_pattern, cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3)));
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_title)));
                // The dialog closes a second after the chooser is launched.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 1000);
                return true;
            case 2: // rename
                position = info.position;
                Cursor cursorR = adapter.getCursor();
                cursorR.moveToPosition(position);
                // The row's _id is read as text because the update passes it as a selection
                // argument.
                final String rowId = cursorR.getString(0);
                final NameInputDialog nameInputDialog = new NameInputDialog(getContext(), new NameInputDialog.TextSubmitListener() {
                    @Override
                    public boolean onTextSubmit(String name) {
                        // Returning false rejects an empty name; returning true reports that the
                        // name was saved.
                        if (name.length() == 0){
                            return false;
                        } else {
                            ContentValues newName = new ContentValues();
                            newName.put("name", name);
                            db.update(tableName, newName, "_id=?", new String[]{rowId});
                            adapter.getCursor().requery();
                            return true;
                        }
                    }
                });
                nameInputDialog.titleRes = R.string.dialog_edit_title;
                nameInputDialog.hintRes = R.string.dialog_edit_hint;
                // The input starts with the row's current name.
                nameInputDialog.initialText = cursorR.getString(1);
                nameInputDialog.show();
                return true;
            case 3: // delete
                // The adapter's row id comes from the cursor's _id column, so it matches the table
                // key.
                long id = info.id;
                db.delete(tableName, "_id="+id, null);
                adapter.getCursor().requery();
                // Deleting the last row closes the dialog, as an empty list is never shown.
                if (adapter.getCount() == 0) {
                    dismiss();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Ids 1 to 3 are sent to the context menu handler, so both menus share one path.
        if (item.getItemId() <= 3) {
            return onContextItemSelected(item);
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
    }


    /**
     * The menu button opens a list of edit-mode toggle, export and import.
     */
    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(getContext())
                .setItems(R.array.saved_dialog_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // edit mode on-off
                                // Rebinding the rows makes EditModeBinder show or hide every drag
                                // handle.
                                editMode = !editMode;
                                adapter.notifyDataSetChanged();
                                break;
                            case 1: // export
                                // The JSON snapshot is taken when export is chosen, before the
                                // file name is entered.
                                final JSONArray array = dbHelper.exportJson();
                                // The default name is "fgps-" followed by today's day, month and
                                // year, in the form fgps-DD-MM-YYYY.
                                String defaultFileName = "fgps-" + (new SimpleDateFormat("dd-MM-yyyy")).format(new Date());
                                NameInputDialog nameDialog = new NameInputDialog(getContext(), new NameInputDialog.TextSubmitListener() {
                                    @Override
                                    public boolean onTextSubmit(String text) {
                                        // The entered text becomes a .json file in the storage
                                        // root; "trips" becomes <root>/trips.json.
                                        String fileName = String.format("%s/%s.json", Environment.getExternalStorageDirectory().getAbsolutePath(), text);
                                        final File file = new File(fileName);
                                        // An existing file is overwritten only after the user
                                        // confirms.
                                        if (file.exists()) {
                                            new AlertDialog.Builder(getContext())
                                                    .setMessage(getContext().getString(R.string.file_exists, file.getName()))
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file))) {
                                                                writer.write(array.toString());
                                                                writer.flush();
                                                                writer.close();
                                                                Toast.makeText(getContext(), "Exported to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                                                            } catch (Exception e) {
                                                                Toast.makeText(getContext(), "Export error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton(android.R.string.cancel, null)
                                                    .show();
                                        } else {
                                            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file))) {
                                                writer.write(array.toString());
                                                writer.flush();
                                                writer.close();
                                                Toast.makeText(getContext(), "Exported to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                Toast.makeText(getContext(), "Export error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        // Returns true whether or not the write succeeded, since
                                        // errors are reported by toast.
                                        return true;
                                    }
                                });
                                nameDialog.titleRes = R.string.file_name;
                                nameDialog.initialText = defaultFileName;
                                nameDialog.show();
                                break;
                            case 2: // import
                                // Same import flow as in the constructor's empty-favorites prompt.
                                final File storageDir = Environment.getExternalStorageDirectory();
                                final String[] names = storageDir.list(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String filename) {
                                        return filename.endsWith(".json");
                                    }
                                });
                                if (names == null || names.length == 0) {
                                    Toast.makeText(getContext(), R.string.error_nothing_import, Toast.LENGTH_SHORT).show();
                                } else {
                                    new AlertDialog.Builder(getContext())
                                            .setTitle(R.string.select_file)
                                            .setItems(names, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    File file = new File(storageDir.getAbsolutePath() + "/" + names[which]);
                                                    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                                                        StringBuffer sb = new StringBuffer();
                                                        String line;
                                                        while ((line = br.readLine()) != null) {
                                                            sb.append(line);
                                                        }
                                                        dbHelper.importJson(sb.toString());
                                                        // Requerying refreshes the list that is already
                                                        // showing with the imported rows.
                                                        cursor.requery();
                                                        show();
                                                    } catch (JSONException e) {
                                                        Toast.makeText(getContext(), "Import error: wrong JSON format", Toast.LENGTH_SHORT).show();
                                                    } catch (IOException e) {
                                                        Toast.makeText(getContext(), "Import error: can't read " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                                                    } catch (SQLiteException e) {
                                                        Toast.makeText(getContext(), "Import error: can't update DB", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }).show();
                                }
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Turns the _id column into drag-handle visibility instead of text; returning false for every
     * other column leaves the default text binding in place.
     */
    final class EditModeBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (columnIndex == 0) {
                view.setVisibility(editMode ? View.VISIBLE : View.GONE);
                return true;
            }
            return false;
        }
    }
}
