/*
 * Lists room names from RoomRepository and opens EditRoomDetailActivity to edit a room or add one.
 * A tapped name is turned back into a room id before the launch. The list is rebuilt in onResume
 * each time the screen comes back.
 */
package uk.co.seltalin.cleaningorganiser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import app.rooms.RoomRepository;

/**
 * Lists the rooms. A tap opens the room in EditRoomDetailActivity; the add action opens it empty.
 */
public class EditRoomActivity extends AppCompatActivity {

    public ListView roomList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_rooms);

        roomList = (ListView) findViewById(R.id.room_list);
        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String roomName = (String) parent.getItemAtPosition(position);
                Intent intent = new Intent(EditRoomActivity.this, EditRoomDetailActivity.class);
                // The row shows only the name, so the id is looked up by name.
                // EditRoomDetailActivity casts this extra to Long, so getRoomId's result must stay
                // a long.
                intent.putExtra("roomId", new RoomRepository().getRoomId(roomName, EditRoomActivity.this));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload so rooms added, renamed or deleted in EditRoomDetailActivity show on return.
        List<String> rooms = new RoomRepository().getRoomNames(this);
        roomList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rooms));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_room_icon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_new_room) {
            // With no roomId extra, the detail screen starts empty and adds a new room on save.
            startActivity(new Intent(this, EditRoomDetailActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
