/*
 * Edits one task held by a content provider. onCreate binds the form and fills the room spinner,
 * then takes the task URI from saved state first and intent extras second; with a URI, loadTask
 * fills the fields, last completed date and history list, and without one an optional zone extra
 * preselects the category. saveTask turns the form back into provider values (category labels to
 * English keywords, displayed date to milliseconds, room name to room id) and inserts or updates.
 * Complete now and undo go through TaskManager and then reload. A picked date comes back through
 * onDateSet.
 */
package uk.co.seltalin.cleaningorganiser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.rooms.DatePickerFragment;
import app.rooms.RoomRepository;
import app.rooms.TaskManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;

/**
 * Screen for creating or editing one task. With no task URI the task is new and gets inserted on
 * its first save. Saving runs on each pause and on saving instance state, until the task is
 * deleted.
 */
public class TaskDetailActivity extends android.support.v7.app.AppCompatActivity 
		implements DatePickerDialog.OnDateSetListener, DeleteTaskDialogFragment.DeleteTaskListener {
        public Spinner categorySpinner;
        
		public EditText summaryText;
		
		public EditText descriptionText;
		
		public TextView lastCompletedView;
		
		/**
		 * Null until the task is stored; it is filled from saved state, the intent, or the first
		 * insert in saveTask, and it chooses between insert and update there.
		 */
		public Uri taskUri;
		
		/**
		 * Read from the _id column in loadTask; stays 0 for a task that was never loaded.
		 */
		public int taskId;
		
		/**
		 * Used inside the anonymous listeners, where this would refer to the listener rather than
		 * the activity.
		 */
		public Activity hostActivity;
		
		/**
		 * Set by onConfirmDelete; once true, saveTask writes nothing, so the pause that follows
		 * finish() does not write the task back.
		 */
		public boolean deleted = false;
		
		/**
		 * Set by loadTask; loadRooms uses it to reselect the room after the spinner is refilled in
		 * onResume.
		 */
		public String roomName;
		
		public Spinner roomSpinner;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.task_edit);
			
			categorySpinner = (Spinner) findViewById(R.id.category);
			roomSpinner = (Spinner) findViewById(R.id.room_spinner);
			
			summaryText = (EditText) findViewById(R.id.task_edit_summary);
			descriptionText = (EditText) findViewById(R.id.task_edit_description);
			lastCompletedView = (TextView) findViewById(R.id.lastCompleted);
			
			hostActivity = this;
			
			Bundle extras = getIntent().getExtras();
			
			// Must run before loadTask so the room spinner already has items when the stored room
			// is selected.
			loadRooms();
			
			// Saved state takes priority over the intent, so after recreation the URI of a task
			// inserted during this session is reused and the task is not inserted a second time.
			taskUri = 
				(savedInstanceState == null) ? null 
						:  (Uri) savedInstanceState.getParcelable("vnd.android.cursor.item/task");
			
			// Only when extras are present is a task loaded or a zone preselected.
			if (extras != null) {		
				if (taskUri == null) {
					taskUri = extras.getParcelable("vnd.android.cursor.item/task");
				}
				
				if (taskUri != null) {
					Log.d(TaskDetailActivity.class.getSimpleName(), "Uri found: " + taskUri);
					loadTask(taskUri);
				} else {
					String zone = extras.getString("uk.co.seltalin.cleaningorganiser.zone");
					Log.d(TaskDetailActivity.class.getSimpleName(), "Zone: " + zone);
					if (zone != null) {
						// Compares against the translated label, so a zone of "Weekly" matches the
						// R.string.weekly entry; the loop does not stop, so the last matching
						// position is the one selected.
						for (int i = 0; i < categorySpinner.getCount(); i++) {
				            if (((String) categorySpinner.getItemAtPosition(i))
				            	.equalsIgnoreCase(categoryLabel(zone))) {
				            	categorySpinner.setSelection(i);
				            }
				        }
					}
				}
			}
			
			Button completedNowButton = (Button) findViewById(R.id.complete_now_button);
			completedNowButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// For an unsaved task only the shown date changes, to today in the device's
					// short date format; saveTask parses that text back to milliseconds.
					if (taskUri == null) {
						Long time = Calendar.getInstance().getTimeInMillis();
						Date date = new Date(time);
						java.text.DateFormat dateFormat = DateFormat.getDateFormat(getApplicationContext());

						lastCompletedView.setText(dateFormat.format(date));
					} else {
						String where = "_id = '" + taskId + "'";
				        Log.d(TaskDetailActivity.class.getSimpleName(), "Completing " + where);
				        // For a stored task TaskManager records the completion through the URI,
				        // and reloading refreshes the date and the history list.
				        TaskManager taskManager =  new TaskManager();
				        taskManager.markCompleted(taskUri, hostActivity);
					
						loadTask(taskUri);
					}
				}
			});
			
			Button addRoomButton = (Button) findViewById(R.id.add_room);
			addRoomButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A room added there shows up here because onResume calls loadRooms again.
					Intent intent = new Intent(hostActivity, EditRoomDetailActivity.class);
					startActivity(intent);
				}
			});
			
			Button undoButton = (Button) findViewById(R.id.undo_button);
			undoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
					builder.setTitle(getString(R.string.undo_complete_task));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// A task not stored yet has no completion to undo.
							if (taskUri == null) {
								dialog.dismiss();
								return;
							}
							// Undo goes through TaskManager, and the reload shows the date and
							// history that result.
							TaskManager taskManager =  new TaskManager();
					        taskManager.undoCompleted(taskUri, hostActivity);
							dialog.dismiss();
							loadTask(taskUri);
						}
					});
					
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					
					AlertDialog undoDialog = builder.create();
					undoDialog.show();
				}
			});
		}
		
		/**
		 * Queries the single task row, fills the form from it, then queries the history rows whose
		 * task_id matches, newest first by _id DESC, and lists their completion dates.
		 */
		public final void loadTask(Uri uri) {
	        String[] projection = { "_id", "summary",
	        		"description", "zone", "last_completed", 
	        			"room"
	        };
	        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
	        if (cursor != null) {
	            cursor.moveToFirst();
	            
	            // The stored keyword is turned into its shown label by categoryLabel before it is
	            // compared with the spinner items.
	            String zone = cursor.getString(cursor.getColumnIndexOrThrow("zone"));
	            
	            //loop adapter items
	            for (int i = 0; i < categorySpinner.getCount(); i++) {
	            	//compare item to database string
	                if (((String) categorySpinner.getItemAtPosition(i))
	                	.equalsIgnoreCase(categoryLabel(zone))) {
	                	//selects the item
	                	categorySpinner.setSelection(i);
	                }
	            }
	            
	            taskId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	            summaryText.setText(cursor.getString(cursor.getColumnIndexOrThrow("summary")));
	            descriptionText.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
	            
	            String roomId = cursor.getString(cursor.getColumnIndexOrThrow("room"));
	            
	            // The first element of the room details is taken as the room name.
	            roomName = new RoomRepository().getRoomDetails(roomId, this)[0];
	            
	            Log.d(TaskDetailActivity.class.getSimpleName(), "Room id: " + roomId);
	            Log.d(TaskDetailActivity.class.getSimpleName(), "Room: " + roomName);
	            
	            // A null or empty name leaves the room spinner where it was.
	            if (roomName != null && !roomName.isEmpty()) {	            
		            for (int i = 0; i < roomSpinner.getCount(); i++) {
			            if (((String) roomSpinner.getItemAtPosition(i))
			            	.equalsIgnoreCase(roomName)) {
			            	roomSpinner.setSelection(i);
			            }
		            }
	            }
	             
	            // Stored as milliseconds in text form: "0", which saveTask writes for an
	            // uncompleted task, or any value below 1 or any text that does not parse shows the
	            // uncompleted label, while a positive value is shown in the device's short date
	            // format. A null or empty value is set on the view unchanged.
	            String dateString = cursor.getString(cursor.getColumnIndexOrThrow("last_completed"));
				if (dateString != null && !dateString.isEmpty()) {
		    		Log.d(TaskDetailActivity.class.getSimpleName(), "Date last completed " + dateString);
		    		try {
						Long millis = Long.parseLong(dateString);
						if (millis < 1) {
							//Long not date.
							dateString = getString(R.string.uncompleted);
						} else {
							Date date = new Date(millis);
							java.text.DateFormat dateFormat = DateFormat.getDateFormat(getApplicationContext());
							dateString = dateFormat.format(date);
						}
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
						dateString = getString(R.string.uncompleted);
					}
		    	
				}
	            lastCompletedView.setText(dateString);
	            Log.d(TaskDetailActivity.class.getSimpleName(), "Date last completed " + dateString);
	            
	            // Read before the cursor is closed because the history query below needs it.
	            String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
	            cursor.close();
	            // fill history list
	            String[] historyProjection = { "completed" };
	            String where = "task_id='" + id + "'";
	            Cursor historyCursor = getContentResolver().query(MyTaskContentProvider.HISTORY_URI, 
	            		historyProjection, where, null, "_id DESC");

	            
	            List<String> historyList = new ArrayList<String>();
	            while (historyCursor.moveToNext()) {
	            	String historyDate = historyCursor.getString(
	            			historyCursor.getColumnIndexOrThrow("completed"));
	            	Log.d(TaskDetailActivity.class.getSimpleName(), "History found: " + historyDate);
	            	// Each history entry is a millisecond value and is shown in the same short
	            	// date format as the last completed date.
	            	Long millis = Long.parseLong(historyDate);
	            	Date date = new Date(millis);
		    		java.text.DateFormat dateFormat = DateFormat.getDateFormat(getApplicationContext());
	            	historyList.add(dateFormat.format(date));
	            }
	            
	            TextView historyTextView = (TextView) findViewById(R.id.history_text);
	            final int count = historyList.size();
	            // With no history the heading is hidden and the adapter cleared, so a list from an
	            // earlier load does not stay on screen after an undo.
	            if (count != 0) { 
	            	historyTextView.setVisibility(View.VISIBLE);
	            
	            	ListView historyView = (ListView) findViewById(R.id.historyView);	            
	            	ListAdapter historyViewAdapter = new ArrayAdapter<String>(
	    		            this,
	    		            android.R.layout.simple_list_item_1,
	    		            historyList);
	            
	            	historyView.setAdapter(historyViewAdapter);
	            } else {
	            	historyTextView.setVisibility(View.INVISIBLE);
	            	((ListView) findViewById(R.id.historyView)).setAdapter(null);
	            }
	            historyCursor.close();
	        }
		}
		
		/**
		 * Refills the room spinner from the repository with the not-set label appended last, then
		 * reselects roomName if one is known.
		 */
		public final void loadRooms() {
			RoomRepository repo = new RoomRepository();
			List<String> roomList = repo.getRoomNames(this);
			roomList.add(this.getString(R.string.not_set));
			Log.d(TaskDetailActivity.class.getSimpleName(), "Rooms: " + roomList);
			
			ArrayAdapter<String> roomAdapter = 
					new ArrayAdapter<String>(this, android.R.layout
							.simple_spinner_dropdown_item, roomList);
		    roomSpinner.setAdapter(roomAdapter);
		    
		    if (roomName != null && !roomName.isEmpty()) {
		    	//loop adapter items
		    	for (int i = 0; i < roomSpinner.getCount(); i++) {
		        	//compare item to database string
		            if (((String) roomSpinner.getItemAtPosition(i))
		            			.equalsIgnoreCase(roomName)) {
		            	//selects the item
		               	roomSpinner.setSelection(i);
		            }
		        }
		    }
		}
		
		/**
		 * Weekly and Daily are stored as English keywords; the category spinner shows their
		 * translated labels.
		 */
		private String categoryLabel(String zone) {
			// Any other value, including null, is returned unchanged.
			if ("Weekly".equals(zone)) {
				return getString(R.string.weekly);
			}
			return "Daily".equals(zone) ? getString(R.string.daily) : zone;
		}

		public final void showNameRequiredMessage() {
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, getString(R.string.please_insert_task_name), duration);
			toast.show();
		}

		/**
		 * Writes the form to the provider. Does nothing once deleted is true,
		 * or when both summary and description are empty.
		 */
		public final void saveTask() {
			// Writes nothing after a delete has been confirmed.
			if (!deleted) {
				Log.d(TaskDetailActivity.class.getSimpleName(), "Saving state uri: " + taskUri);
				String category = (String) categorySpinner.getSelectedItem();
				String room = (String) roomSpinner.getSelectedItem();
				String summary = summaryText.getText().toString();
				String description = descriptionText.getText().toString();
				String completed = lastCompletedView.getText().toString();
				
				// A form with both fields empty creates no row; either field alone is enough to
				// save.
				if (description.length() == 0 && summary.length() == 0) {
					return;
				}
				
				// Parse last completed date into Long for store in the db
				
			    if (completed != null && !completed.isEmpty()) {
				    // The uncompleted label is stored as "0", the value loadTask reads back as
				    // uncompleted.
				    if (completed.equals(getString(R.string.uncompleted))) {
						   completed = "0";
					   } else {
					    Log.d(TaskDetailActivity.class.getSimpleName(), "Completed is " + completed);
					    // Parsed with the same short date format used for display; if parsing
					    // fails, the shown text is stored unchanged.
					    java.text.DateFormat dateFormat = DateFormat.getDateFormat(getApplicationContext());
					    try {
						    Date parsedDate = dateFormat.parse(completed);
						    completed = String.valueOf(parsedDate.getTime());//convert to milliseconds
							
							Log.d(TaskDetailActivity.class.getSimpleName(), "Completed date is " + completed);
					    } catch(ParseException e) {
						    Log.e(TaskDetailActivity.class.getSimpleName(), "Error parsing date " + e);
					    }
				    }
			    }
			    
				RoomRepository roomRepo = new RoomRepository();
				// The selected room name, the not-set label included, is turned into a room id for
				// the room column.
				Long roomId = roomRepo.getRoomId(room, this);
				
				// Reverses categoryLabel so the provider keeps the English keyword whatever the
				// display language.
				if (category.equals(getString(R.string.weekly))) {
					category = "Weekly";
				}
				if (category.equals(getString(R.string.daily))) {
					category = "Daily";
				}
				
				ContentValues values = new ContentValues();
			    values.put("zone", category);
			    values.put("summary", summary);
			    values.put("description", description);
			    values.put("last_completed", completed);
			    values.put("room", roomId);

			    // The URI returned by insert is kept, so later pauses update that row instead of
			    // inserting again.
			    if (taskUri == null) {
			    	// New task
			    	taskUri = getContentResolver().insert(MyTaskContentProvider.TASKS_URI, values);
			    } else {
			    	// Update task
			    	getContentResolver().update(taskUri, values, null, null);
			    }
			}
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Both menu resources are inflated into the same menu, giving the delete and done
			// actions.
			getMenuInflater().inflate(R.menu.delete_icon, menu);
			getMenuInflater().inflate(R.menu.done_icon, menu);
			return true;
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months count from 0, so one is added before the text is built.
			month += 1;
			Log.d(TaskDetailActivity.class.getSimpleName(), "Date picked " + year + month + day);
			// Built as fixed dd/MM/yyyy text, parsed, then formatted again in the device's short
			// date format, so saveTask can parse the shown text with that same format.
			String newDate = String.format("%02d", day) + "/" + 
		    		String.format("%02d", month) + "/" + String.format("%02d", year);
			Log.d(TaskDetailActivity.class.getSimpleName(), "Which is: " + newDate);
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			Date converted = null;
			try {
				converted = format.parse(newDate);
			} catch(ParseException e) {
				Log.e(TaskDetailActivity.class.getSimpleName(), "Error parsing date");
			}
			java.text.DateFormat dateFormat = DateFormat.getDateFormat(getApplicationContext());
			String parsedDate = dateFormat.format(converted);
			TextView dateView = (TextView) findViewById(R.id.lastCompleted);
			dateView.setText(parsedDate);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();

			//respond to menu item selection
			if (id == R.id.action_delete) {
				// The dialog calls back onConfirmDelete on this activity when the user confirms.
				DeleteTaskDialogFragment dialog = new DeleteTaskDialogFragment();
				dialog.show(getFragmentManager(), "dialog");
				return true;
			} else if (id == R.id.action_done) {
				// Done needs a summary; the save itself happens in onPause after finish().
				if (TextUtils.isEmpty(summaryText.getText().toString())) {
					showNameRequiredMessage();
				} else {
					setResult(RESULT_OK);
					finish();
				}
				return true;
			}
			else {
				return super.onOptionsItemSelected(item);
			}
		}
		
		@Override
		public void onPause() {
			super.onPause();
			// Saving on every pause keeps the provider up to date when the user leaves by any
			// route, not just Done.
			saveTask();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Refreshes the rooms so one added in the room editor can be picked on return.
			loadRooms();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			
			// Saving first means a task inserted just now has its URI in taskUri before it is put
			// in the bundle.
			saveTask();
			
			outState.putParcelable("vnd.android.cursor.item/task", taskUri);
		}
		public void showDatePickerDialog(View v) {
		    DialogFragment newFragment = new DatePickerFragment();
		    newFragment.show(getFragmentManager(), "datePicker");
		}

		@Override
		public void onConfirmDelete() {
			// Set before finish() so the pause that follows skips saveTask and does not write the
			// task back.
			deleted = true;
			if (taskUri == null) {
				finish();
			} else {
				String where = "_id = '" + taskId + "'";
		        Log.d(TaskDetailActivity.class.getSimpleName(), "Deleting " + where);
				// Both the row URI and an _id condition built from taskId are passed to the
				// provider.
				getContentResolver().delete(taskUri, where, null);
				finish();
			}
			
		}
}
