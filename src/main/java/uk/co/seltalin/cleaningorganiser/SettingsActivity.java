/*
 * Hosts a preference screen built from R.xml.preferences and wires three of its entries to
 * actions. Export writes a backup and shows its path. Import lists the backup files in the app's
 * external files directory and restores the one chosen. Delete-all asks for confirmation first.
 * After an import or a delete the home-screen widgets are redrawn, because their counts come from
 * the tasks that changed.
 */
package uk.co.seltalin.cleaningorganiser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.rooms.TaskManager;
import database.BackupManager;

/**
 * The preferences the other screens read ("showdaily", "startDay", "showCompleted"), plus backup
 * export and import and deleting all tasks.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // Each key must exist in R.xml.preferences, since findPreference returns null for a
            // missing one.
            findPreference("exportBackup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // exportBackup returns the file it wrote, and its absolute path is appended to
                    // the message.
                    File file = new BackupManager().exportBackup(getActivity());
                    Toast.makeText(getActivity(), getString(R.string.backup_saved_to) + file.getAbsolutePath(),
                            Toast.LENGTH_LONG).show();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
            findPreference("importBackup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showImportDialog();
                    return true;
                }
            });
            findPreference("deleteAllTasks").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showDeleteAllDialog();
                    return true;
                }
            });
        }

        /**
         * Offers the backups exportBackup wrote, newest first; the chosen one is imported.
         */
        public final void showImportDialog() {
            final Context context = getActivity();
            List<String> backups = new ArrayList<String>();
            // list() returns null when the directory cannot be read; that case falls through to
            // the no-backups message below.
            String[] files = context.getExternalFilesDir(null).list();
            if (files != null) {
                for (String name : files) {
                    // Only names ending in backup.json are offered; any other file in the
                    // directory is skipped.
                    if (name.endsWith("backup.json")) {
                        backups.add(name);
                    }
                }
            }
            if (backups.isEmpty()) {
                Toast.makeText(context, getString(R.string.no_backups_found), Toast.LENGTH_LONG).show();
                return;
            }
            // The names start with yyyyMMddHHmmss, so reverse order is newest first.
            Collections.sort(backups, Collections.<String>reverseOrder());
            final String[] names = backups.toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.import_backup);
            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the file name from the listing is passed, together with the context.
                    new BackupManager().populateFromFile(names[which], context);
                    // Redrawn after the import so the widgets show the imported tasks' counts.
                    new TaskManager().updateWidgets(context);
                    Toast.makeText(context, getString(R.string.backup_imported), Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        }

        /**
         * Nothing is deleted unless OK is pressed; Cancel only closes the dialog.
         */
        public final void showDeleteAllDialog() {
            final Context context = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.are_you_sure_delete_all_tasks);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    TaskManager taskManager = new TaskManager();
                    // Deletion comes before the widget update so the widgets redraw from the
                    // emptied tasks.
                    taskManager.deleteAllTasks(context);
                    taskManager.updateWidgets(context);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
}
